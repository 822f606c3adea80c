/*
 * Adds pull-to-refresh and pull-to-load-more to a ListView by resizing two extra rows from
 * onTouchEvent. Moves at the top grow the header content's height; moves at the bottom, when
 * loading is enabled, grow the footer's bottom padding; on release each is checked against its
 * threshold and then reset. mPullRefreshing and mPullLoading keep the header open and the footer
 * in its loading text until stopRefresh or stopLoadMore.
 */
package com.solsazo.jobchat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的ListView。
 * Row 0 is the refresh header, added in the constructor, and the last row is the load-more footer,
 * added with the adapter, so adapter item i sits at list position i + 1. Pulling the header down
 * past its height, or startRefresh(), calls onRefresh; pulling the enabled footer up, or tapping
 * it, calls onLoadMore. stopRefresh and stopLoadMore end them.
 */
public class XListView extends ListView {

	/** 下拉时手指移动距离与头部增高的比例 */
	private static final float OFFSET_RADIO = 1.8f;

	private IXListViewListener mListViewListener;
	private OnIsCheckingHistoryListener mHistoryListener;

	// 头部
	private LinearLayout mHeaderContent;
	private TextView mHeaderHint, mHeaderTime;
	private ProgressBar mHeaderProgress;
	/** 头部完全展开的高度，也是松开即刷新的距离 */
	private int mHeaderHeight;
	private boolean mPullRefreshing = false;

	// 底部
	private LinearLayout mFooterView, mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	/** 上拉超过这个距离松开即加载更多 */
	private int mPullLoadDelta;
	private int mFooterPull = 0;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	private boolean mFooterAdded = false;

	private float mLastY = -1;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeaderHeight = dp2px(60);
		mPullLoadDelta = dp2px(50);
		initHeader(context);
		initFooter(context);
		// This is the list's one scroll listener and it only forwards to mHistoryListener; a later
		// setOnScrollListener call would replace it.
		super.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mHistoryListener != null) {
					mHistoryListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (mHistoryListener != null) {
					mHistoryListener.onScroll(view, firstVisibleItem,
							visibleItemCount, totalItemCount);
				}
			}
		});
	}

	private void initHeader(Context context) {
		LinearLayout headerView = new LinearLayout(context);
		headerView.setOrientation(LinearLayout.VERTICAL);
		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setOrientation(LinearLayout.HORIZONTAL);
		mHeaderContent.setGravity(Gravity.CENTER);
		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderContent.addView(mHeaderProgress);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER_HORIZONTAL);
		mHeaderHint = new TextView(context);
		mHeaderHint.setText("下拉刷新");
		texts.addView(mHeaderHint);
		mHeaderTime = new TextView(context);
		texts.addView(mHeaderTime);
		LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textsParams.leftMargin = dp2px(8);
		mHeaderContent.addView(texts, textsParams);
		// 头部内容高度为0时不可见，下拉时增高
		headerView.addView(mHeaderContent, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Added as an unselectable header so it is always list position 0, which the touch code
		// tests with getFirstVisiblePosition() == 0.
		addHeaderView(headerView, null, false);
	}

	private void initFooter(Context context) {
		mFooterView = new LinearLayout(context);
		mFooterView.setOrientation(LinearLayout.VERTICAL);
		mFooterContent = new LinearLayout(context);
		mFooterContent.setOrientation(LinearLayout.HORIZONTAL);
		mFooterContent.setGravity(Gravity.CENTER);
		// The minimum height gives the footer a fixed tap area once it is shown.
		mFooterContent.setMinimumHeight(dp2px(50));
		mFooterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mFooterProgress.setVisibility(View.GONE);
		mFooterContent.addView(mFooterProgress);
		mFooterHint = new TextView(context);
		mFooterHint.setText("查看更多");
		mFooterContent.addView(mFooterHint);
		// 上拉加载默认关闭
		mFooterContent.setVisibility(View.GONE);
		mFooterView.addView(mFooterContent, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部放在最后一行，只添加一次
		if (!mFooterAdded) {
			mFooterAdded = true;
			// Added before super.setAdapter, it becomes the last row at getCount() - 1, which the
			// bottom test in onTouchEvent relies on.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void setOnIsCheckingHistoryListener(OnIsCheckingHistoryListener l) {
		mHistoryListener = l;
	}

	/**
	 * 开启或关闭上拉加载更多；关闭时底部不占高度。
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!enable) {
			mFooterContent.setVisibility(View.GONE);
			mFooterContent.setOnClickListener(null);
		} else {
			// Enabling clears any unfinished load state so the footer starts with its idle text.
			mPullLoading = false;
			setFooterLoading(false);
			mFooterContent.setVisibility(View.VISIBLE);
			mFooterContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	/**
	 * 显示刷新中的头部并调用onRefresh，正在刷新时也会再调用一次。
	 */
	public void startRefresh() {
		mPullRefreshing = true;
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderHint.setText("正在加载...");
		// Opening the header to mHeaderHeight here is the height resetHeaderHeight holds while
		// mPullRefreshing is set.
		setHeaderVisibleHeight(mHeaderHeight);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	/**
	 * 结束刷新，收起头部。
	 */
	public void stopRefresh() {
		// The guard makes extra calls harmless and leaves the header alone when no refresh is
		// running.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderHint.setText("下拉刷新");
			resetHeaderHeight();
		}
	}

	/**
	 * 结束加载更多，底部恢复为“查看更多”。
	 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterLoading(false);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	private void startLoadMore() {
		// Returning while a load runs stops repeated taps or pulls from calling onLoadMore again
		// before stopLoadMore.
		if (mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterLoading(true);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private void setFooterLoading(boolean loading) {
		mFooterProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		mFooterHint.setText(loading ? "正在加载..." : "查看更多");
	}

	private int getHeaderVisibleHeight() {
		// The visible height is the content's layout height, not its measured height, so it reads
		// back exactly what setHeaderVisibleHeight stored.
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		// Pushing up past the top would give a negative height; it is clamped so the header just
		// hides.
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		lp.height = height;
		mHeaderContent.setLayoutParams(lp);
	}

	private void updateHeaderHeight(float delta) {
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		if (!mPullRefreshing) {
			// The hint flips only while not refreshing, so an open refreshing header keeps its
			// loading text.
			mHeaderHint.setText(getHeaderVisibleHeight() > mHeaderHeight ? "松开刷新数据" : "下拉刷新");
		}
		// 下拉时保持在顶部
		setSelection(0);
	}

	/**
	 * 刷新中头部停在完全展开的高度，否则收起。
	 */
	private void resetHeaderHeight() {
		setHeaderVisibleHeight(mPullRefreshing ? mHeaderHeight : 0);
	}

	private void updateFooterPull(float delta) {
		// Bottom padding makes the footer taller as it is pulled; it never drops below 0.
		mFooterPull = Math.max(0, mFooterPull + (int) delta);
		mFooterContent.setPadding(0, 0, 0, mFooterPull);
		if (!mPullLoading) {
			mFooterHint.setText(mFooterPull > mPullLoadDelta ? "松开载入更多" : "查看更多");
		}
	}

	private void resetFooterPull() {
		mFooterPull = 0;
		mFooterContent.setPadding(0, 0, 0, 0);
		if (!mPullLoading) {
			mFooterHint.setText("查看更多");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// -1 means no last position yet, so a gesture whose first event here is not ACTION_DOWN
		// starts measuring from that event.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Example: with the header closed, a 90 px downward move adds 90 / 1.8 = 50 px; at
			// density 3 the header must pass 180 px, about 324 px of finger travel. While the
			// header is open, upward moves shrink it before the list scrolls.
			if (getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// 在顶部：头部随手指增高
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& (mFooterPull > 0 || deltaY < 0)) {
				// 在底部：底部随手指上拉增高
				updateFooterPull(-deltaY / OFFSET_RADIO);
			}
			break;
		default:
			// Every action other than down and move lands here, including another finger going
			// down or up, so the pull ends and the last position is cleared.
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// Only a real ACTION_UP past the full header height starts a refresh; a cancel
				// just closes the header.
				if (!mPullRefreshing && getHeaderVisibleHeight() > mHeaderHeight
						&& ev.getActionMasked() == MotionEvent.ACTION_UP) {
					startRefresh();
				}
				// While refreshing this holds the header at full height; otherwise it collapses to
				// 0.
				resetHeaderHeight();
			}
			if (mFooterPull > 0) {
				if (mEnablePullLoad && mFooterPull > mPullLoadDelta
						&& ev.getActionMasked() == MotionEvent.ACTION_UP) {
					startLoadMore();
				}
				resetFooterPull();
			}
			break;
		}
		// The event still goes to ListView so normal scrolling and taps keep working.
		return super.onTouchEvent(ev);
	}

	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	/**
	 * 下拉刷新与加载更多的回调
	 */
	public interface IXListViewListener {
		/**
		 * Called from startRefresh, whether by a pull or by the caller; the header stays open
		 * until stopRefresh.
		 */
		void onRefresh();

		/**
		 * Called from startLoadMore, by a pull or a footer tap; the footer keeps its loading text
		 * until stopLoadMore.
		 */
		void onLoadMore();
	}

	/**
	 * 列表滚动的回调，用来判断是否在查看历史消息
	 */
	public interface OnIsCheckingHistoryListener {
		/**
		 * Receives every scroll state change and scroll from the list's own listener.
		 */
		void onScrollStateChanged(AbsListView view, int scrollState);

		void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount);
	}
}
