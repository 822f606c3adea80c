/*
 * Stand-in for the zrc.widget pull-to-refresh library, written from the app's calls: the look of
 * ZrcListView's refresh header. It is no view; the list draws it in the space it opens above its
 * first row, as a growing arc while pulled, a ring while refreshing and the result text after.
 */
package zrc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;

public class SimpleHeader {

	private final int height;
	private final float radius;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public SimpleHeader(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		height = (int) (50 * dm.density + 0.5f);
		radius = 8 * dm.density;
		textPaint.setTextSize(15 * dm.scaledDensity);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(0xff666666);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(2 * dm.density);
		circlePaint.setColor(0xff666666);
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
	}

	public void setCircleColor(int color) {
		circlePaint.setColor(color);
	}

	/** Height of the space the list opens for a refresh, and the pull that starts one. */
	int getHeight() {
		return height;
	}

	/**
	 * Draws the header into the given rectangle. fraction is how far the pull has got towards
	 * starting a refresh (only for STATE_PULL); msg is the result text (only for STATE_RESULT).
	 */
	void draw(Canvas canvas, int left, int top, int right, int bottom, int state, float fraction,
			String msg) {
		float cx = (left + right) / 2f;
		float cy = (top + bottom) / 2f;
		if (state == ZrcListView.STATE_RESULT) {
			if (msg != null) {
				canvas.drawText(msg, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2,
						textPaint);
			}
			return;
		}
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		if (state == ZrcListView.STATE_REFRESHING) {
			canvas.drawCircle(cx, cy, radius, circlePaint);
		} else if (state == ZrcListView.STATE_PULL) {
			canvas.drawArc(oval, -90, 360 * Math.min(1f, fraction), false, circlePaint);
		}
	}
}
