package com.solsazo.jobchat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solsazo.jobchat.interfaces.DragItemChangeListener;

/**
 * 拖动排序的ListView。
 * A press on a row's drag handle (the view whose id was given to setDragImageSourceId) followed by
 * a move of more than the touch slop picks the row up: an image of it follows the finger, and on
 * release the listener gets the row's position and the position of the row under the finger (the
 * first or last visible row when the finger is above or below them). A press that does not move
 * stays a normal tap.
 */
public class DragListView extends ListView {

	private int mDragImageSourceId;
	private DragItemChangeListener mDragItemChangeListener;

	private final int mTouchSlop;
	private final Paint mDragPaint = new Paint();

	/** 按下的行，不在拖动柄上按下时为INVALID_POSITION */
	private int mDragSrcPosition = INVALID_POSITION;
	private boolean mDragging = false;
	private Bitmap mDragBitmap;
	/** 按下点到该行顶部的距离 */
	private int mDragOffsetY;
	private float mDownY;
	private int mDragY;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mDragPaint.setAlpha(180);
	}

	public void setDragImageSourceId(int id) {
		mDragImageSourceId = id;
	}

	public void setDragItemChangeListener(DragItemChangeListener listener) {
		mDragItemChangeListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			prepareDrag(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && mDragSrcPosition != INVALID_POSITION
					&& Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				startDrag(ev);
			}
			break;
		}
		if (mDragging) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && mDragSrcPosition != INVALID_POSITION
					&& Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				startDrag(ev);
			}
			if (mDragging) {
				mDragY = (int) ev.getY();
				invalidate();
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				int to = positionAt((int) ev.getY());
				int from = mDragSrcPosition;
				endDrag();
				if (to != from && mDragItemChangeListener != null) {
					mDragItemChangeListener.onDragItemChange(from, to);
				}
				return true;
			}
			mDragSrcPosition = INVALID_POSITION;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				endDrag();
				return true;
			}
			mDragSrcPosition = INVALID_POSITION;
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 记下在拖动柄上按下的行
	 */
	private void prepareDrag(MotionEvent ev) {
		mDragSrcPosition = INVALID_POSITION;
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return;
		}
		View item = getChildAt(position - getFirstVisiblePosition());
		View handle = item.findViewById(mDragImageSourceId);
		if (handle == null) {
			return;
		}
		Rect rect = new Rect();
		handle.getDrawingRect(rect);
		if (handle != item) {
			((ViewGroup) item).offsetDescendantRectToMyCoords(handle, rect);
		}
		rect.offset(item.getLeft(), item.getTop());
		if (rect.contains(x, y)) {
			mDragSrcPosition = position;
			mDownY = ev.getY();
			mDragOffsetY = y - item.getTop();
		}
	}

	/**
	 * 拿起该行：the list drops its own handling of the gesture and draws the row's image instead.
	 */
	private void startDrag(MotionEvent ev) {
		View item = getChildAt(mDragSrcPosition - getFirstVisiblePosition());
		if (item == null || item.getWidth() == 0 || item.getHeight() == 0) {
			mDragSrcPosition = INVALID_POSITION;
			return;
		}
		mDragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
		item.draw(new Canvas(mDragBitmap));
		mDragging = true;
		mDragY = (int) ev.getY();
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		invalidate();
	}

	private void endDrag() {
		mDragging = false;
		mDragSrcPosition = INVALID_POSITION;
		if (mDragBitmap != null) {
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		invalidate();
	}

	/**
	 * 手指所在的行：the first visible row whose bottom lies below y, else the last visible row.
	 */
	private int positionAt(int y) {
		for (int i = 0; i < getChildCount(); i++) {
			if (y < getChildAt(i).getBottom()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return getLastVisiblePosition();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragging && mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffsetY, mDragPaint);
		}
	}
}
