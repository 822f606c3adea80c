/*
 * Stand-in for the zrc.widget pull-to-refresh library, written from the app's calls: a ListView
 * with a refresh header and a load-more footer. The header and footer take no rows, so positions
 * are those of the adapter and of the views added with addHeaderView. A pull down at the top of
 * the list, or refresh() when no refresh runs, opens the header and calls the refresh listener; setRefreshSuccess or
 * setRefreshFail shows the given text there for a moment and closes it. While loading more is on
 * (startLoadMore), reaching the last row calls the load-more listener once; the next
 * startLoadMore allows another call, stopLoadMore ends it.
 */
package zrc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

public class ZrcListView extends ListView {

	static final int STATE_NORMAL = 0;
	static final int STATE_PULL = 1;
	static final int STATE_REFRESHING = 2;
	static final int STATE_RESULT = 3;

	/** How long, in ms, the text of a finished refresh stays shown. */
	private static final int RESULT_SHOW_TIME = 800;

	public interface OnStartListener {
		void onStart();
	}

	public interface OnItemClickListener {
		void onItemClick(ZrcListView parent, View view, int position, long id);
	}

	private SimpleHeader header;
	private SimpleFooter footer;
	private OnStartListener refreshStartListener;
	private OnStartListener loadMoreStartListener;

	private int state = STATE_NORMAL;
	private String resultMsg;
	/** Space opened above the first row for the header, and kept under the last for the footer. */
	private int topSpace = 0;
	private int bottomSpace = 0;
	private final int basePaddingTop;
	private final int basePaddingBottom;

	// startLoadMore and stopLoadMore may be called from other threads.
	private volatile boolean loadMoreOn = false;
	private volatile boolean loadingMore = false;

	private final int touchSlop;
	private float downY;
	private boolean pulling = false;
	private boolean keepAtTop = false;

	private final Runnable hideResult = new Runnable() {
		@Override
		public void run() {
			state = STATE_NORMAL;
			resultMsg = null;
			setTopSpace(0);
		}
	};

	private final Runnable updateFooterSpace = new Runnable() {
		@Override
		public void run() {
			setBottomSpace(loadMoreOn && footer != null ? footer.getHeight() : 0);
		}
	};

	private final Runnable callLoadMore = new Runnable() {
		@Override
		public void run() {
			if (loadMoreStartListener != null) {
				loadMoreStartListener.onStart();
			}
		}
	};

	public ZrcListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		basePaddingTop = getPaddingTop();
		basePaddingBottom = getPaddingBottom();
		// The header and footer are drawn in the padding, which the rows may scroll over.
		setClipToPadding(false);
	}

	public void setHeadable(SimpleHeader header) {
		this.header = header;
		invalidate();
	}

	public void setFootable(SimpleFooter footer) {
		this.footer = footer;
		post(updateFooterSpace);
	}

	public void setOnRefreshStartListener(OnStartListener listener) {
		refreshStartListener = listener;
	}

	public void setOnLoadMoreStartListener(OnStartListener listener) {
		loadMoreStartListener = listener;
	}

	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(ZrcListView.this, view, position, id);
			}
		});
	}

	/**
	 * Opens the header in its refreshing state and then, once the header is open (on the next
	 * turn of the UI thread), calls the refresh listener. While a refresh runs (until
	 * setRefreshSuccess or setRefreshFail) another refresh() does nothing.
	 */
	public void refresh() {
		if (state == STATE_REFRESHING) {
			return;
		}
		removeCallbacks(hideResult);
		state = STATE_REFRESHING;
		resultMsg = null;
		setTopSpace(header != null ? header.getHeight() : 0);
		post(new Runnable() {
			@Override
			public void run() {
				if (refreshStartListener != null) {
					refreshStartListener.onStart();
				}
			}
		});
	}

	public void setRefreshSuccess(String msg) {
		showResult(msg);
	}

	public void setRefreshFail(String msg) {
		showResult(msg);
	}

	/**
	 * Turns loading more on: the footer shows under the last row, and reaching that row calls the
	 * load-more listener once more.
	 */
	public void startLoadMore() {
		loadMoreOn = true;
		loadingMore = false;
		post(updateFooterSpace);
	}

	/**
	 * Turns loading more off and hides the footer.
	 */
	public void stopLoadMore() {
		loadMoreOn = false;
		loadingMore = false;
		post(updateFooterSpace);
	}

	/**
	 * Ends a running refresh: the header shows msg, then closes. Outside a refresh it does
	 * nothing.
	 */
	private void showResult(String msg) {
		if (state != STATE_REFRESHING) {
			return;
		}
		state = STATE_RESULT;
		resultMsg = msg;
		invalidate();
		removeCallbacks(hideResult);
		postDelayed(hideResult, RESULT_SHOW_TIME);
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= basePaddingTop);
	}

	private void setTopSpace(int space) {
		if (space == topSpace) {
			invalidate();
			return;
		}
		// A list at its top keeps its first row right under the space (see layoutChildren).
		keepAtTop = isAtTop();
		topSpace = space;
		setPadding(getPaddingLeft(), basePaddingTop + space, getPaddingRight(), getPaddingBottom());
		invalidate();
	}

	private void setBottomSpace(int space) {
		if (space == bottomSpace) {
			return;
		}
		bottomSpace = space;
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), basePaddingBottom + space);
		invalidate();
	}

	private void checkLoadMore() {
		if (loadMoreOn && !loadingMore && loadMoreStartListener != null
				&& state != STATE_REFRESHING
				&& getLastVisiblePosition() == getCount() - 1) {
			loadingMore = true;
			post(callLoadMore);
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		if (keepAtTop) {
			keepAtTop = false;
			if (getChildCount() > 0 && getFirstVisiblePosition() == 0) {
				// The rows are moved by the change of the top space.
				scrollListBy(getChildAt(0).getTop() - getListPaddingTop());
			}
		}
		checkLoadMore();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The list calls this whenever its rows have moved.
		super.onScrollChanged(l, t, oldl, oldt);
		checkLoadMore();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			pulling = false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!pulling && header != null && state != STATE_REFRESHING
					&& ev.getY() - downY > touchSlop && isAtTop()) {
				pulling = true;
				downY = ev.getY();
				removeCallbacks(hideResult);
				state = STATE_PULL;
				resultMsg = null;
				// The list stops treating this gesture as a scroll or a tap.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (pulling) {
				setTopSpace(Math.max(0, (int) ((ev.getY() - downY) / 2)));
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling) {
				pulling = false;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP
						&& topSpace >= header.getHeight()) {
					refresh();
				} else {
					state = STATE_NORMAL;
					setTopSpace(0);
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (header != null && topSpace > 0 && getFirstVisiblePosition() == 0) {
			int bottom = getChildCount() > 0 ? getChildAt(0).getTop() : basePaddingTop + topSpace;
			header.draw(canvas, 0, bottom - topSpace, getWidth(), bottom, state,
					(float) topSpace / header.getHeight(), resultMsg);
		}
		if (footer != null && bottomSpace > 0 && getChildCount() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			int top = getChildAt(getChildCount() - 1).getBottom();
			footer.draw(canvas, 0, top, getWidth(), top + bottomSpace);
		}
	}
}
