/*
 * Shows the user's collected messages in a pull-to-refresh list with paging, plus an edit mode for
 * forwarding or deleting a checked item. Refresh and load-more set isRefresh and pagePosition and
 * then call askForData, which posts the request through askHandler. The parsed results go into
 * collectMessages, the list shared with CollectMessageAdapter, and are reported to handler with
 * the C_REQUEST_* codes. The edit menu item puts the adapter into check mode and shows the bottom
 * menu; back leaves check mode before it leaves the screen. Delete asks for confirmation, then
 * deleteMeg sends the first checked id and, on success, starts a fresh refresh.
 */
package com.solsazo.jobchat.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.adapter.CollectMessageAdapter;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.entity.CollectMessage;
import com.solsazo.jobchat.interfaces.RefreshAndLoadMore;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.util.Worker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class CollectMsgActivity extends AbsActionBarActivity implements RefreshAndLoadMore {
	private ZrcListView listView;
	private CollectMessageAdapter adapter;
	private LinearLayout layout_menu;
	private TextView tv_transpond,// 转发
			tv_edit,// 编辑
			tv_delete;// 删除

	/**
	 * True means the next page replaces the list; false means it is appended.
	 */
	private boolean isRefresh = false;// 刷新方式
	/**
	 * onRefresh resets this to 1, and onLoadMore increments it before the request.
	 */
	private int pagePosition = 1;// 当前的页码

	/**
	 * The same list instance the adapter displays, so it is filled in place rather than replaced.
	 */
	private List<CollectMessage> collectMessages;
	/**
	 * Requests run on the looper of a Worker built from the application instance; results come
	 * back through handler instead.
	 */
	private Handler askHandler = new Handler(new Worker(JobChatApplication.getInstance()).getLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me_collect);
		setActionBarTitle("我");
		setCenterTitle("我的收藏");
		initView();
	}

	private void initView() {
		listView = (ZrcListView) findViewById(R.id.collect_list);
		tv_transpond = (TextView) findViewById(R.id.collect_transpond);
		tv_edit = (TextView) findViewById(R.id.collect_edit);
		tv_delete = (TextView) findViewById(R.id.collect_delete);
		layout_menu = (LinearLayout) findViewById(R.id.collect_menu);
		tv_transpond.setOnClickListener(this);
		tv_edit.setOnClickListener(this);
		tv_delete.setOnClickListener(this);
		initValues();
	}

	private void initValues() {

		collectMessages = new ArrayList<CollectMessage>();
		adapter = new CollectMessageAdapter(this, collectMessages);
		listView.setAdapter(adapter);
		initListView();
	}

	private void initListView() {
		SimpleHeader header = new SimpleHeader(this);
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		listView.setHeadable(header);
		SimpleFooter footer = new SimpleFooter(this);
		footer.setCircleColor(0xff33bbee);
		listView.setFootable(footer);

		// 下拉刷新事件回调
		listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				onRefresh();
			}
		});

		// 加载更多事件回调
		listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				onLoadMore();
			}
		});
		// Starts the first load through the refresh listener, so onRefresh fetches page 1 as soon
		// as the screen opens.
		listView.refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_collect_edit, menu);
		menuItem = menu.findItem(R.id.action_edit);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Entering edit mode hides the edit item, uses the action bar title as a cancel label,
	 * switches the adapter to check mode and shows the forward/edit/delete bar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_edit:
			menuItem.setVisible(false);
			setActionBarTitle("取消");
			isCheck = true;
			if (adapter != null) {
				adapter.setCheck(isCheck);
			}
			layout_menu.setVisibility(View.VISIBLE);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private MenuItem menuItem;
	private boolean isCheck = false;

	/**
	 * Back first undoes exactly what onOptionsItemSelected set up, and leaves the activity only
	 * when check mode is off.
	 */
	@Override
	public void onBackPressed() {
		if (isCheck) {
			menuItem.setVisible(true);
			setActionBarTitle("我");
			isCheck = false;
			if (adapter != null) {
				adapter.setCheck(isCheck);
			}
			layout_menu.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	};

	/**
	 * Forward and delete use only the first checked id, even when several are checked. For
	 * forward, the matching message body is looked up by id in collectMessages and passed as the
	 * extra "cmb", which stays null if no id matches. The edit view has no case here.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.collect_transpond:
			if (adapter.getCheckCollectMessages().size() != 0) {
				String cmId = adapter.getCheckCollectMessages().get(0);
				ChatMessageBody chatMessageBody = null;
				for (CollectMessage collectMessage : collectMessages) {
					if (collectMessage.getId().equals(cmId)) {
						chatMessageBody = collectMessage.getChatMessageBody();
						break;
					}
				}
				Intent intent = new Intent(this, ShareMessageToWhereActivity.class);
				intent.putExtra("cmb", chatMessageBody);
				startActivity(intent);
			}
			break;
		case R.id.collect_delete:
			if (adapter.getCheckCollectMessages().size() != 0) {
				showDialog();
			}
			break;
		}
	}

	@Override
	public void onRefresh() {
		isRefresh = true;
		pagePosition = 1;
		askForData();
	}

	/**
	 * Increments before the request, so after page 1 has loaded the next call asks for page 2.
	 */
	@Override
	public void onLoadMore() {
		isRefresh = false;
		pagePosition++;
		askForData();
	}

	/**
	 * Fetches pagePosition, parses the "list" entries into CollectMessage objects, decides whether
	 * more pages exist, then merges the entries into collectMessages and signals handler.
	 */
	private void askForData() {
		askHandler.post(new Runnable() {

			@Override
			public void run() {

				String json = PubSendPacket.getCollects(CollectMsgActivity.this, pagePosition);

				Message msg = Message.obtain();
				try {
					if (json == null) {
						handler.sendEmptyMessage(C_REQUEST_FAIL);
					} else {
						JSONObject jsonObject = new JSONObject(json.toString());
						// A reply without is_ok sends no message at all, so the list is left in
						// its current refresh state.
						if (jsonObject.has("is_ok")) {

							if (jsonObject.getString("is_ok").equals("1")) {
								List<CollectMessage> newCollectMessages = new ArrayList<CollectMessage>();
								if (jsonObject.has("list")) {
									JSONArray jsonArray = jsonObject.getJSONArray("list");
									for (int i = 0; i < jsonArray.length(); i++) {
										CollectMessage collectMessage = null;

										try {
											collectMessage = new CollectMessage(jsonArray.getJSONObject(i));
										} catch (Exception e) {
											e.printStackTrace();
										}
										newCollectMessages.add(collectMessage);
									}
								}
								// A page of 20 entries is treated as full. With 20 or more,
								// load-more stays enabled; with fewer, for example 7, it is
								// stopped because this was the last page.
								handler.post(new Runnable() {
									public void run() {
										if (newCollectMessages.size() >= 20) {// 可以加载更多
											listView.startLoadMore();
										} else {
											listView.stopLoadMore();
										}
										// On refresh, the old items are cleared only after the new page
										// has been parsed, just before the new entries are added.
										if (isRefresh) {
											collectMessages.clear();
										}
										collectMessages.addAll(newCollectMessages);
									}
								});
								handler.sendEmptyMessage(C_REQUEST_SUCCESS);
							} else {
								msg.obj = jsonObject.getString("info");
								msg.what = C_REQUEST_FAIL;
								handler.sendMessage(msg);
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(C_REQUEST_FAIL);
				}
			}
		});
	}

	/**
	 * Codes read by handler: 300/301 report list loads, and 302/303 report deletions.
	 */
	private static final int C_REQUEST_SUCCESS = 300;
	private static final int C_REQUEST_FAIL = 301;
	private static final int C_OPERT_RECODE_FAIL = 303;
	private static final int C_OPERT_RECODE_SUCCESS = 302;
	/**
	 * A load success ends the refresh and redraws from collectMessages. A delete success reloads
	 * page 1 via listView.refresh and clears the checked ids before toasting.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case C_REQUEST_SUCCESS:
				listView.setRefreshSuccess("加载成功");
				adapter.notifyDataSetChanged();
				break;
			case C_REQUEST_FAIL:
				listView.setRefreshFail("加载失败");
				break;

			case C_OPERT_RECODE_SUCCESS:
				listView.refresh();
				adapter.getCheckCollectMessages().clear();
				ToastUtils.showToast(CollectMsgActivity.this, msg.obj);
				break;

			case C_OPERT_RECODE_FAIL:
				ToastUtils.showToast(CollectMsgActivity.this, msg.obj);
				break;

			}
		}
	};

	/**
	 * Only the positive button triggers deleteMeg; the negative button just closes the dialog.
	 */
	protected void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(CollectMsgActivity.this);
		builder.setTitle("提示");
		builder.setMessage("是否确认删除该收藏？");
		builder.setPositiveButton(R.string.version_Positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteMeg();
			}
		});
		builder.setNegativeButton(R.string.version_cancle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Deletes the first checked id. info is read before is_ok, so a reply without info ends in the
	 * JSONException branch with C_OPERT_RECODE_FAIL and no text. Success is sent as an empty
	 * message, so only failures carry info in obj.
	 */
	private void deleteMeg() {
		askHandler.post(new Runnable() {

			@Override
			public void run() {
				String json = PubSendPacket.deleteCollect(CollectMsgActivity.this, adapter
						.getCheckCollectMessages().get(0));
				Message msg = Message.obtain();
				try {
					if (json == null) {
						handler.sendEmptyMessage(C_OPERT_RECODE_FAIL);
					} else {
						JSONObject jsonObject = new JSONObject(json.toString());
						msg.obj = jsonObject.getString("info");

						if (jsonObject.has("is_ok")) {

							if (jsonObject.getString("is_ok").equals("1")) {
								handler.sendEmptyMessage(C_OPERT_RECODE_SUCCESS);
							} else {
								msg.what = C_OPERT_RECODE_FAIL;
								handler.sendMessage(msg);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(C_OPERT_RECODE_FAIL);
				}
			}
		});
	}

}
