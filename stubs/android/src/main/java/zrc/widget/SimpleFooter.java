/*
 * Stand-in for the zrc.widget pull-to-refresh library, written from the app's calls: the look of
 * ZrcListView's load-more footer. It is no view; the list draws it, a ring, in the space it keeps
 * under its last row while loading more is on.
 */
package zrc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

public class SimpleFooter {

	private final int height;
	private final float radius;
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SimpleFooter(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		height = (int) (50 * dm.density + 0.5f);
		radius = 8 * dm.density;
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(2 * dm.density);
		circlePaint.setColor(0xff666666);
	}

	public void setCircleColor(int color) {
		circlePaint.setColor(color);
	}

	/** Height of the space kept under the last row. */
	int getHeight() {
		return height;
	}

	void draw(Canvas canvas, int left, int top, int right, int bottom) {
		canvas.drawCircle((left + right) / 2f, (top + bottom) / 2f, radius, circlePaint);
	}
}
