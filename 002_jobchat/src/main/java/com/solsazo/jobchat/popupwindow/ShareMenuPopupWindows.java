/*
 * Shows a wrap-content popup with three text entries whose labels, icons and actions depend on
 * whether the share is the requester's own. initValues picks labels and icons from isMeShare,
 * isCollect and isFavour. onClick dismisses the window, then maps each entry to a
 * ShareMenuListener call: the first always comments, the second deletes or collects, and the third
 * edits or favours. The three flags are set only at construction, so a changed state needs a new
 * window.
 */
package com.solsazo.jobchat.popupwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.interfaces.ShareMenuListener;

public class ShareMenuPopupWindows extends PopupWindow implements View.OnClickListener{
	private View mMenuView;
	private TextView tv_menu1;
	private TextView tv_menu2;
	private TextView tv_menu3;

	private Context mContext;
	private ShareMenuListener shareMenuListener;

	// 是否是请求者的share
	private boolean isMeShare;
	// 是否已点赞
	private boolean isFavour;
	// 是否已收藏
	private boolean isCollect;

	/**
	 * initView must run before initValues, because initValues sets text and icons on the TextViews
	 * that initView looks up.
	 */
	public ShareMenuPopupWindows(Context context,
			ShareMenuListener shareMenuListener, boolean isMeshare, boolean isFavour, boolean isCollect){
		super(context);

		this.mContext = context;
		this.shareMenuListener = shareMenuListener;
		this.isCollect = isCollect;
		this.isFavour = isFavour;
		this.isMeShare = isMeshare;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popupwindow_sharemenu, null);

		initView();

		initValues();

		setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置窗体以外部分可点击
		this.setOutsideTouchable(true);
	}
	
	private void initView(){
		tv_menu1 = (TextView) mMenuView.findViewById(R.id.menu_1);
		tv_menu2 = (TextView) mMenuView.findViewById(R.id.menu_2);
		tv_menu3 = (TextView) mMenuView.findViewById(R.id.menu_3);
		tv_menu1.setOnClickListener(this);
		tv_menu2.setOnClickListener(this);
		tv_menu3.setOnClickListener(this);
	}
	
	private void initValues(){
		// For the requester's own share, the entries read comment, delete and edit, and only the
		// first one gets an icon.
		if(isMeShare){
			tv_menu1.setText("评论");
			tv_menu2.setText("删除");
			tv_menu3.setText("编辑");
			// The icons take their intrinsic size as bounds, without which nothing would be drawn.
			tv_menu1.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.comment_up),null,null,null);
			// Passing all nulls clears any icons the layout may have put on the second and third
			// entries.
			tv_menu2.setCompoundDrawables(null, null, null, null);
			tv_menu3.setCompoundDrawables(null, null, null, null);
		}else{
			tv_menu1.setText("评论");
			tv_menu2.setText("收藏");
			tv_menu3.setText("赞");
			int collect_bgID;
			int favour_bgID;
			// When the share is already collected, collect_down is chosen, otherwise collect_up.
			// isFavour chooses between favour_down and favour_up in the same way.
			if(isCollect)
				collect_bgID = R.drawable.collect_down;
			else
				collect_bgID = R.drawable.collect_up;
			if(isFavour){
				favour_bgID = R.drawable.favour_down;
			}else{
				favour_bgID = R.drawable.favour_up;
			}
			tv_menu1.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.comment_up),null,null,null);
			tv_menu2.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(collect_bgID),null,null,null);
			tv_menu3.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(favour_bgID),null,null,null);
		}

	}
	
	@Override
	public void onClick(View v) {
		// The menu closes before any listener runs, whichever entry was tapped.
		this.dismiss();
		switch (v.getId()) {
		case R.id.menu_1:
			shareMenuListener.comment();
			break;
		case R.id.menu_2:
			// The second entry's action follows isMeShare, matching the label initValues gave it:
			// delete for the requester's own share, collect for any other.
			if(isMeShare)
				shareMenuListener.delete();
			else
				shareMenuListener.collect();
			break;
		case R.id.menu_3:
			// The third entry works the same way: edit for the requester's own share, favour
			// otherwise.
			if(isMeShare){
				shareMenuListener.edit();
			}else{
				shareMenuListener.favour();
			}
			break;

		// Clicks on any other view id call no listener, but the window has already been dismissed.
		default:
			break;
		}
	}

}
