package com.solsazo.jobchat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 显示全部行的GridView，用在可滚动的页面里：it takes the height of all its rows instead of
 * scrolling inside itself.
 */
public class UserGridView extends GridView {

	public UserGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
