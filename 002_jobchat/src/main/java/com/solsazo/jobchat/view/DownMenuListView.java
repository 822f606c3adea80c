package com.solsazo.jobchat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 底部弹出菜单的列表：it takes the height of all its items, so the menu dialog is as tall as its
 * content.
 */
public class DownMenuListView extends ListView {

	public DownMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
