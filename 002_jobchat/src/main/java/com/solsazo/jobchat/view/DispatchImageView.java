package com.solsazo.jobchat.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 引导图：an ImageView laid over the screen that keeps no touch, so every touch reaches the views
 * below it.
 */
public class DispatchImageView extends ImageView {

	public DispatchImageView(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return false;
	}
}
