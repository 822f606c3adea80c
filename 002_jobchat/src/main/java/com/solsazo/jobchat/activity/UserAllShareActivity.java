/*
 * Lists one user's shares in a pull-to-refresh ZrcListView with paging, and lets the viewer like,
 * collect, comment on, edit or delete a share. The user id comes from the launching Intent.
 * askForData fetches pages through PubSendPacket.getShares on askHandler's looper and posts list
 * changes and message codes back to handler on the main thread. Menu callbacks from ShareAdapter2
 * store the tapped row in currentPosition, which shareOpert, the comment box and the INPUT_METHEOD
 * scroll all read. A successful operation hides the comment box and reloads from page 1.
 */
package com.solsazo.jobchat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.solsazo.jobchat.R;
import com.solsazo.jobchat.adapter.ShareAdapter2;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.entity.MShare;
import com.solsazo.jobchat.interfaces.MsgAndListener;
import com.solsazo.jobchat.interfaces.ShareMenuListener2;
import com.solsazo.jobchat.util.DefaultDialog;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.util.Worker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * 用户全部分享列表
 */
public class UserAllShareActivity extends AbsActionBarActivity implements
		View.OnClickListener, View.OnTouchListener {
	private User user;
	private String uId;
	private MShare userMShare;
	private List<MShare> shares;

	private ShareAdapter2 adapter;
	/**
	 * True for a pull refresh, which replaces shares; false for load more, which appends to it.
	 */
	private boolean isRefresh;
	private List<MShare> newShares;
	/**
	 * 每页展示数量
	 **/

	private int pageSize = 20;

	/**
	 * A 1-based page index sent to getShares. refresh resets it to 1 and each loadMore adds one,
	 * so the first load more after page 1 asks for page 2.
	 */
	private int pagePosition = 1;

	/**
	 * 执行数据请求的Handler
	 **/
	private Handler askHandler = new Handler(new Worker(
			JobChatApplication.getInstance()).getLooper());

	private ZrcListView listView;
	// 输入法控制
	private InputMethodManager inputMethodManager;

	private RequestQueue mQueue;

	private LinearLayout layout_commment;
	private EditText et_comment;
	private Button btn_send;

	/**
	 * These codes sit apart from the load codes 1 and 2 that handler also receives.
	 */
	private static final int INPUT_METHEOD = 1000;

	private static final int OPERT_RECODE_SUCCESS = 1001;

	private static final int OPERT_RECODE_FAIL = 1002;

	/** 当前位置 **/
	private int currentPosition;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 加载成功
				listView.setRefreshSuccess("加载成功");
				adapter.notifyDataSetChanged();
				break;
			case 2:
				// 加载失败
				listView.setRefreshFail("加载失败");
				break;
			case INPUT_METHEOD:
				listView.setSelection(currentPosition);
				break;
			case OPERT_RECODE_SUCCESS:// 操作成功
				layout_commment.setVisibility(View.GONE);
				// Reloads from page 1 so the list shows the liked, collected, commented or deleted
				// share as the server now returns it.
				refresh();
				ToastUtils.showToast(UserAllShareActivity.this, msg.obj);
				break;
			case OPERT_RECODE_FAIL:
				ToastUtils.showToast(UserAllShareActivity.this, msg.obj);
				break;
			default:
				break;
			}

		};
	};

	/**
	 * Every callback first records currentPosition. shareOpert reads the share at it when the
	 * operation is posted, so a second tap before the request runs does not change it.
	 */
	private ShareMenuListener2 listener = new ShareMenuListener2() {
		@Override
		public void favour(int positon) {
			currentPosition = positon;
			// Like is opertype 4 and is sent at once, with no confirmation.
			shareOpert(4);
		}

		@Override
		public void edit(int positon) {
			currentPosition = positon;
			// 编辑
			Intent intent = new Intent(UserAllShareActivity.this,
					AddShareActivity.class);
			intent.putExtra("mShare", (Serializable) shares.get(currentPosition));
			startActivity(intent);

		}

		@Override
		public void delete(int positon) {
			currentPosition = positon;
			// 删除
			DefaultDialog.DefaultDialogListener dialogListener = new DefaultDialog.DefaultDialogListener() {
				@Override
				public void confirm() {
					// The delete request is sent only on confirm; cancel leaves the list as it is.
					shareOpert(5);
				}

				@Override
				public void cancel() {
				}
			};
			MsgAndListener msgAndListener = new MsgAndListener("确定删除该分享？",
					dialogListener);
			DefaultDialog defaultDialog = new DefaultDialog(
					UserAllShareActivity.this, msgAndListener, false);
			defaultDialog.show();
		}

		@Override
		public void comment(int positon) {
			currentPosition = positon;
			// 评论
			layout_commment.setVisibility(View.VISIBLE);
			// The box is cleared for each comment because shareOpert sends whatever text it holds.
			et_comment.setText("");
			et_comment.setFocusable(true);
			et_comment.setFocusableInTouchMode(true);
			et_comment.requestFocus();
			// Posted so the keyboard is requested after this callback and the focus request
			// finish. The manager is kept for onTouch to hide the keyboard, and INPUT_METHEOD then
			// scrolls the list back to the row being commented on.
			handler.post(new Runnable() {
				@Override
				public void run() {
					inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(et_comment, 0);
					handler.sendEmptyMessage(INPUT_METHEOD);

				}
			});
		}

		@Override
		public void collect(int positon) {
			currentPosition = positon;
			shareOpert(2);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_userallshare);
		this.getActionBar().setTitle(
				this.getResources().getString(R.string.all_back));
		initViews();
		setupListeners();
		initValues();
	}

	private void initViews() {
		mQueue = JobChatApplication.getInstance().getmRequestQueue();
		listView = (ZrcListView) findViewById(R.id.xlv_userAllShare_content);
		layout_commment = (LinearLayout) findViewById(R.id.edit_layout);
		et_comment = (EditText) findViewById(R.id.comment_content);
		btn_send = (Button) findViewById(R.id.comment_send);
	}

	private void setupListeners() {
		btn_send.setOnClickListener(this);
	}

	private void initValues() {
		Intent intent = this.getIntent();
		this.userMShare = (MShare) intent.getSerializableExtra("entity");
		this.user = (User) intent.getSerializableExtra("contact");
		if (this.userMShare != null) {
			this.setCenterTitle(this.userMShare.getUserName() + "的分享");
			uId = this.userMShare.getUserId();
		}
		// If both extras are present, the contact's name and id win because they are read last.
		// With neither, uId stays null.
		if (user != null) {
			this.setCenterTitle(this.user.getRealName() + "的分享");
			uId = user.getUserId();
		}
		shares = new ArrayList<MShare>();
		newShares = new ArrayList<MShare>();
		adapter = new ShareAdapter2(shares, this, listener);
		listView.setAdapter(adapter);
		listView.setOnTouchListener(this);
		listView.setOnItemClickListener(new ZrcListView.OnItemClickListener() {

			@Override
			public void onItemClick(ZrcListView parent, View view,
					int position, long id) {

			}
		});
		// 设置下拉刷新的样式（可选，但如果没有Header则无法下拉刷新）
		SimpleHeader header = new SimpleHeader(this);
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		listView.setHeadable(header);

		// 设置加载更多的样式（可选）
		SimpleFooter footer = new SimpleFooter(this);
		footer.setCircleColor(0xff33bbee);
		listView.setFootable(footer);

		// 下拉刷新事件回调（可选）
		listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {

			@Override
			public void onStart() {
				refresh();
			}
		});

		// 加载更多事件回调（可选）
		listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {

			@Override
			public void onStart() {
				loadMore();
			}
		});

		// Starts the header refresh at once; the start listener set above calls refresh() to load
		// page 1.
		listView.refresh(); // 主动下拉刷新
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/** 分享评论 **/
		case R.id.comment_send:
			// Only non-blank text is sent; for example "  " trims to length 0 and is skipped.
			if (et_comment.getText() != null
					&& et_comment.getText().toString() != null
					&& et_comment.getText().toString().trim().length() > 0) {
				shareOpert(3);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The keyboard is hidden only once comment() has created inputMethodManager; before that
		// the null check skips it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(et_comment
							.getWindowToken(), 0);
				}
			}
		});
		et_comment.setFocusable(false);
		layout_commment.setVisibility(View.GONE);
		// Returning false lets the list still scroll and handle item taps after the comment box is
		// hidden.
		return false;
	}

	public void refresh() {
		isRefresh = true;
		pagePosition = 1;
		askForData();
	}

	private void loadMore() {
		isRefresh = false;
		pagePosition++;
		askForData();
	}

	/**
	 * Reads pagePosition and isRefresh when the worker runs, not when the request is posted.
	 * startLoadMore, stopLoadMore and the change of shares are posted to the UI thread before
	 * message 1 tells the adapter.
	 */
	protected void askForData() {
		// pagePosition and isRefresh are read when the worker runs, so they reflect the latest
		// refresh or loadMore call.
		askHandler.post(new Runnable() {
			@Override
			public void run() {
				String json = PubSendPacket.getShares(UserAllShareActivity.this,
						pagePosition, uId, null);
				try {
					if (json == null) {
						// A null reply ends as a failed refresh in the list header.
						handler.sendEmptyMessage(2);
					} else {
						JSONObject jsonObject = new JSONObject(json.toString());
						// When is_ok is absent, no message is sent at all.
						if (jsonObject.has("is_ok")) {
							if (jsonObject.getString("is_ok").equals("1")) {
								List<MShare> pageShares = new ArrayList<MShare>();
								if (jsonObject.has("msglist")) {
									JSONArray jsonArray = jsonObject
											.getJSONArray("msglist");
									for (int i = 0; i < jsonArray.length(); i++) {
										MShare share = new MShare(jsonArray
												.getJSONObject(i));
										pageShares.add(share);
									}
								}

								// 当取出的任务等于预定的切页大小时，继续允许加载更多
								final boolean refresh = isRefresh;
								handler.post(new Runnable() {
									@Override
									public void run() {
								// A full page of pageSize (20) means more may follow: 20 items
								// keep load more on, while 7 items stop it.
								if (pageShares.size() == pageSize) {
									listView.startLoadMore(); // 开启LoadingMore功能
								} else {
									listView.stopLoadMore();
								}

								/** 当前为刷新状态就把任务集合清空 **/
								if (refresh) {
									shares.clear();
								}
								shares.addAll(pageShares);

								handler.sendEmptyMessage(1);
									}
								});
							} else {
								// Case 2 in handler shows fixed failure text, so the info put in
								// obj is not displayed.
								Message msg = new Message();
								msg.obj = jsonObject.getString("info");
								msg.what = 2;
								handler.sendMessage(msg);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		});
	}

	/**
	 * 对当前位置的分享执行操作（收藏、评论、点赞、删除）
	 * 
	 * @param opertype
	 *            2收藏，3评论分享，4点赞，5删除分享
	 */
	private void shareOpert(final int opertype) {
		// The share id and comment are read on the calling thread when the operation is requested.
		// The comment is sent for every opertype, not only for 3.
		final String shareId = shares.get(currentPosition).getId();
		final String comment = et_comment.getText().toString();
		askHandler.post(new Runnable() {
			@Override
			public void run() {
				String json = PubSendPacket
						.sendShareOpert(UserAllShareActivity.this, opertype,
								shareId, comment);
				// A null reply sends nothing, so no toast appears and the comment box stays open.
				if (json != null) {
					try {
						JSONObject jsonObject = new JSONObject(json.toString());
						if (jsonObject.has("is_ok")) {
							String code = jsonObject.getString("is_ok");
							Message msg = new Message();
							msg.obj = jsonObject.getString("info");
							if (code.equals("1")) {
								msg.what = OPERT_RECODE_SUCCESS;
							} else {
								msg.what = OPERT_RECODE_FAIL;
							}
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed reply reuses load-failure code 2, which marks the list
						// refresh as failed instead of showing a toast.
						handler.sendEmptyMessage(2);
					}
				}
			}
		});
	}
}
