/*
 * Shows a full-width, white-backed, focusable popup whose ListView lists the strings of a
 * string-array resource and passes item clicks to a supplied listener. The main constructor
 * inflates the layout, finds the list in initView, fills it in initValues, then sets the content
 * view and attaches the listener. initView must run before initValues, because the adapter is set
 * on the list that initView looks up.
 */
package com.solsazo.jobchat.popupwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solsazo.jobchat.R;

public class MainTitleSeletPopupWindow extends PopupWindow {
	/* context */
	private Context mContext;

	/* String array resource id */
	private int stringId;

	/* Listener for ListView */
	private AdapterView.OnItemClickListener itemClickListener;

	/* View */
	private View mMenuView;
	private ListView listView;

	/**
	 * This constructor only passes its arguments through to PopupWindow. It inflates no layout, so
	 * listView stays null and no menu content is built.
	 */
	public MainTitleSeletPopupWindow(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

/**
 * 构造函数参数中的item_id为字符串数组资源的ID
 * @param context
 * @param item_id
 * @param itemsOnClick
 */
	public MainTitleSeletPopupWindow(Context context, int item_id, AdapterView.OnItemClickListener itemsOnClick) {
		super(context);
		this.stringId = item_id;
		this.itemClickListener = itemsOnClick;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 获取and引入布局
		mMenuView = inflater.inflate(R.layout.popupwindow_maintiitle_selet, null);
		this.mContext = context;
		initView();
		initValues();
		setContentView(mMenuView);
		
		// The constructor's listener is attached to the list only here. setItemClickListener later
		// changes only the field, not the listener already on the ListView.
		listView.setOnItemClickListener(itemClickListener);

		/* setting Window Parameters */
		// 设置宽
		this.setWidth(LayoutParams.FILL_PARENT);// 设置布局宽和父窗口满屏
		// 设置高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置可获取焦点
		this.setFocusable(true);
		// 设置白色背景
		this.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 255, 255)));
		// Together with focus and the background drawable set above, this lets a touch outside the
		// window dismiss it.
		this.setOutsideTouchable(true);

	}

	private void initView(){
		listView = (ListView) mMenuView.findViewById(R.id.menu_titles);
	}
	private void initValues(){
		// The entries come from getStringArray(stringId). Each row uses the app's own
		// simple_list_item_1 layout, not the android.R one.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.simple_list_item_1, mContext.getResources().getStringArray(stringId));
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	public AdapterView.OnItemClickListener getItemClickListener() {
		return itemClickListener;
	}

	public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}
}
