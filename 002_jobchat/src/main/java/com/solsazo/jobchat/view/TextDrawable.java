/*
 * Renders a piece of text as a Drawable through a single StaticLayout sized to the text's width.
 * Changing the text or the alignment rebuilds the layout, and draw positions that layout inside
 * the bounds; color, alpha and filter go on the shared TextPaint the layout draws with.
 */
package com.solsazo.jobchat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * 把文字画成drawable（如@某人后插入输入框的名字）。
 * The text is drawn in one line at 15sp, aligned within the bounds by the text alignment and
 * centred vertically. Its intrinsic size is that of the text.
 */
public class TextDrawable extends Drawable {

	private final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
	private CharSequence text = "";
	private Layout.Alignment textAlign = Layout.Alignment.ALIGN_NORMAL;
	private StaticLayout textLayout;

	public TextDrawable(Context context) {
		// Density and size are set before the first buildLayout because the measured width depends
		// on them, and the intrinsic size getters need a built layout.
		textPaint.density = context.getResources().getDisplayMetrics().density;
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
				context.getResources().getDisplayMetrics()));
		textPaint.setColor(0xff000000);
		buildLayout();
	}

	public void setText(CharSequence text) {
		this.text = text;
		buildLayout();
	}

	public void setTextColor(int color) {
		// A color change does not change the width, so the layout is kept and only a redraw is
		// asked for.
		textPaint.setColor(color);
		invalidateSelf();
	}

	public void setTextAlign(Layout.Alignment align) {
		textAlign = align;
		buildLayout();
	}

	private void buildLayout() {
		// Rounding the desired width up keeps a fractional width from pushing the last character
		// onto a new line. As the layout is exactly as wide as the text, alignment inside it has
		// no visible effect; draw does the aligning.
		int width = (int) Math.ceil(Layout.getDesiredWidth(text, textPaint));
		textLayout = new StaticLayout(text, textPaint, width, textAlign, 1.0f, 0f, false);
		invalidateSelf();
	}

	@Override
	public int getIntrinsicWidth() {
		return textLayout.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return textLayout.getHeight();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float dx = bounds.left;
		if (textAlign == Layout.Alignment.ALIGN_CENTER) {
			// Example: bounds 100 px wide and text 60 px wide give dx = left + 20 when centred,
			// left + 40 when opposite.
			dx += (bounds.width() - textLayout.getWidth()) / 2f;
		} else if (textAlign == Layout.Alignment.ALIGN_OPPOSITE) {
			dx += bounds.width() - textLayout.getWidth();
		}
		float dy = bounds.top + (bounds.height() - textLayout.getHeight()) / 2f;
		// Saving and restoring keeps the translation from leaking into whatever the canvas draws
		// next.
		int save = canvas.save();
		canvas.translate(dx, dy);
		textLayout.draw(canvas);
		canvas.restoreToCount(save);
	}

	@Override
	public void setAlpha(int alpha) {
		textPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		textPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
