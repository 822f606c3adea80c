/*
 * Shows a paged, pull-to-refresh list of matters. Refresh and load-more reset or advance
 * pagePosition and post askForData to a Handler on a Worker looper. That task fetches JSON through
 * PubSendPacket.getMatters, turns each "list" entry into a Matter and adds it to the matters list
 * the adapter was given. Results reach the UI thread as M_REQUEST_* messages on handler. A page of
 * 20 or more entries turns load-more on, and fewer turns it off. Tapping a row opens
 * ProjectCommunicationActivity with that Matter.
 */
package com.solsazo.jobchat.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.adapter.MattersAdapter;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.implAsmack.MatterBiz;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.dao.GroupChatMessage;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.interfaces.RefreshAndLoadMore;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.util.Worker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class MatterActivity extends AbsActionBarActivity implements
		RefreshAndLoadMore, ZrcListView.OnItemClickListener {

	// 成功或失败的Message
	private static final int M_REQUEST_SUCCESS = 100;
	/**
	 * The M_OPERT_RECODE_* codes only show msg.obj as a toast.
	 */
	private static final int M_REQUEST_FAIL = 101;
	private static final int M_OPERT_RECODE_SUCCESS = 102;
	private static final int M_OPERT_RECODE_FAIL = 103;

	// 事项列表
	private ZrcListView listView;
	// 是否下拉刷新
	private boolean isRefresh = false;
	// 页数
	private int pagePosition = 1;
	// 请求数据Handler
	private Handler askHandler;
	// 适配器
	private MattersAdapter mattersAdapter;
	// 事项的数据
	private List<Matter> matters;

	/**
	 * Passed unchanged as the status argument of getMatters.
	 */
	private String status = "0";

	// 最新消息
	private HashMap<String, GroupChatMessage> groupChatMessage;
	// 广播接收者
	private BroadcastReceiver receiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Success ends the refresh animation and redraws the list; failure shows a fixed text.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case M_REQUEST_SUCCESS:
				listView.setRefreshSuccess("加载成功");
				mattersAdapter.notifyDataSetChanged();
				break;
			case M_REQUEST_FAIL:
				listView.setRefreshFail("加载失败");
				break;
			case M_OPERT_RECODE_SUCCESS:
				ToastUtils.showToast(MatterActivity.this, msg.obj);
				break;
			case M_OPERT_RECODE_FAIL:
				ToastUtils.showToast(MatterActivity.this, msg.obj);
				break;
			default:
				break;
			}
		}
	};

	private MatterBiz matterBiz;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_matter);
		setCenterTitle("我的事项");
		setActionBarTitle(getResources().getString(R.string.all_back));
		// 初始化数据
		initViews();

	}

	private void initViews() {

		// 初始化Handler
		askHandler = new Handler(new Worker(JobChatApplication.getInstance())
				.getLooper());

		// 绑定listView
		listView = (ZrcListView) findViewById(R.id.matter_list);

		// 初始化事项数据
		matters = new ArrayList<Matter>();

		groupChatMessage = new HashMap<String, GroupChatMessage>();

		// 初始化适配器
		mattersAdapter = new MattersAdapter(matters, groupChatMessage, this);
		// 加载匹配器
		listView.setAdapter(mattersAdapter);
		// 初始化listView
		initListView();

	}

	private void initListView() {
		listView.setOnItemClickListener(this);
		// 设置listView的头部
		SimpleHeader header = new SimpleHeader(this);
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		// 加载listView的头
		listView.setHeadable(header);

		SimpleFooter footer = new SimpleFooter(this);
		footer.setCircleColor(0xff33bbee);
		listView.setFootable(footer);

		// 设置下拉刷新的执行方法
		listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {

			@Override
			public void onStart() {
				onRefresh();
			}
		});

		// 设置上拉刷新的执行方法
		listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				onLoadMore();
			}
		});
		// 刷新适配器
		mattersAdapter.notifyDataSetChanged();
		// 启动刷新界面
		listView.refresh();

	}

	@Override
	public void onRefresh() {
		isRefresh = true;
		// Example: after two load-mores pagePosition is 3; a pull sets it back to 1 and replaces
		// the list.
		pagePosition = 1;
		askForData();

	}

	@Override
	public void onLoadMore() {
		isRefresh = false;
		pagePosition++;
		askForData();
	}

	/**
	 * 在后台线程按页请求事项数据
	 */
	private void askForData() {
		askHandler.post(new Runnable() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				List<Matter> newMatters;
				JSONObject jsonObject;
				JSONArray jsonArray;
				// The page goes out as a decimal string, so page 2 is sent as "2".
				String json = PubSendPacket.getMatters(MatterActivity.this,
						pagePosition + "", MatterActivity.this.status);
				try {
					// A null response is reported as a failed load.
					if (json == null)
						MatterActivity.this.handler
								.sendEmptyMessage(M_REQUEST_FAIL);
					else {
						jsonObject = new JSONObject(json.toString());
						if (jsonObject.has("is_ok")) {
							if (jsonObject.getString("is_ok").equals("1")) {
								newMatters = new ArrayList<Matter>();
								if (jsonObject.has("list")) {
									jsonArray = jsonObject.getJSONArray("list");

									for (int i = 0; i < jsonArray.length(); i++) {
										Matter matter = null;
										try {
											matter = new Matter(
													jsonArray.getJSONObject(i));
										} catch (Exception e) {
											e.printStackTrace();
										}
										newMatters.add(matter);
									}
								}
								// Example: a page of 20 entries turns load-more on, and a page of
								// 19 turns it off as the last page.
								MatterActivity.this.handler.post(new Runnable() {
									public void run() {
										if (newMatters.size() >= 20) {
											listView.startLoadMore(); // 开启LoadingMore功能
										} else {
											listView.stopLoadMore();
										}
										// A refresh replaces the list, while a load-more appends to it.
										if (isRefresh)
											matters.clear();
										matters.addAll(newMatters);
									}
								});
								MatterActivity.this.handler
										.sendEmptyMessage(M_REQUEST_SUCCESS);
							} else {
								msg.obj = jsonObject.getString("info");
								msg.what = M_REQUEST_FAIL;
								MatterActivity.this.handler.sendMessage(msg);
							}
						}
					}
				} catch (JSONException e) {
					// A malformed response is passed to ExceptionUtil and reported as a failed
					// load.
					ExceptionUtil.handleException(e);
					MatterActivity.this.handler
							.sendEmptyMessage(M_REQUEST_FAIL);
				}
			}
		});

	}

	/**
	 * 从数据库中拿出最新的消息
	 */
	private void refreshNewMessage() {
		// Runs getNewMessage on the UI thread through handler.
		handler.post(new Runnable() {

			@Override
			public void run() {
				getNewMessage();
			}
		});

	}

	private void getNewMessage() {

		// Does nothing while JobChatService.matters is null or no matters are loaded. Otherwise it
		// replaces the map with the last group-chat message from communicationBiz.
		if (JobChatService.matters == null || matters.size() <= 0)
			return;
		groupChatMessage.clear();
		groupChatMessage.putAll(JobChatService.communicationBiz
				.queryAllGroupChatMessageLastOne());

	}

	// 点击item跳转到讨论项目界面
	@Override
	public void onItemClick(ZrcListView parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, ProjectCommunicationActivity.class);
		// The position indexes matters directly. The Matter travels as an intent extra, so it must
		// be Serializable or Parcelable.
		intent.putExtra("matter", matters.get(position));
		startActivity(intent);
	}
}
