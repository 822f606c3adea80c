package com.solsazo.jobchat.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.application.JobChatApplication;

import java.util.ArrayList;

/**
 * 所有带ActionBar界面的基类：左边返回标题，中间标题（可带下拉标记，点击回调 onTitleCilck），
 * 把自己登记到 JobChatApplication.allActivity，并在 onResume/onPause 时通知 mListeners。
 */
public class AbsActionBarActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * 界面前后台切换的监听者（JobChatService）
	 */
	public interface BackPressHandler {
		void activityOnResume();

		void activityOnPause();
	}

	public static ArrayList<BackPressHandler> mListeners = new ArrayList<BackPressHandler>();

	/**
	 * ActionBar中间标题的容器
	 */
	protected ViewGroup rl_centerLayout;
	private TextView tv_centerTitle;
	private ImageView iv_centerTitleIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JobChatApplication.allActivity.add(this);
		initActionBar();
	}

	/**
	 * 初始化ActionBar：返回键和中间标题
	 */
	protected void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		View view = getLayoutInflater().inflate(R.layout.actionbar_center_title, null);
		rl_centerLayout = (ViewGroup) view.findViewById(R.id.rl_actionbar_center);
		tv_centerTitle = (TextView) view.findViewById(R.id.tv_actionbar_center_title);
		iv_centerTitleIcon = (ImageView) view.findViewById(R.id.iv_actionbar_center_icon);
		rl_centerLayout.setOnClickListener(this);
		actionBar.setCustomView(view, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}

	public void setActionBarTitle(String title) {
		getActionBar().setTitle(title);
	}

	public void setCenterTitle(int resId) {
		tv_centerTitle.setText(resId);
	}

	public void setCenterTitle(CharSequence title) {
		tv_centerTitle.setText(title);
	}

	/**
	 * 中间标题旁的下拉标记
	 */
	public void showCenterTitleIcon(boolean show) {
		iv_centerTitleIcon.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * 点击了中间标题
	 */
	public void onTitleCilck(View v) {
	}

	@Override
	public void onClick(View v) {
		if (v == rl_centerLayout) {
			onTitleCilck(v);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (BackPressHandler listener : mListeners) {
			listener.activityOnResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (BackPressHandler listener : mListeners) {
			listener.activityOnPause();
		}
	}

	@Override
	protected void onDestroy() {
		JobChatApplication.allActivity.remove(this);
		super.onDestroy();
	}
}
