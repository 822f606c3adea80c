/*
 * Stand-in for the CustomShapeImageView library (com.meg7.widget), written from the app's calls:
 * an ImageView inflated from layouts that shows its picture inside a circle.
 */
package com.meg7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomShapeImageView extends ImageView {

	private final Path shapePath = new Path();

	public CustomShapeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		shapePath.reset();
		shapePath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The picture is drawn through a circle the size of the smaller side.
		int save = canvas.save();
		canvas.clipPath(shapePath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
