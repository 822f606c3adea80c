/*
 * Shows system notices in a paged pull-to-refresh list, marks a notice as read on tap, deletes it
 * after a confirmed long press, and searches. refresh() and loadMore() set the page number and the
 * replace-or-append flag, then askForData fetches that page with PubSendPacket.getInfos on the
 * network executor. The worker parses the notices and posts them with REQUEST_SUCCESS; the handler
 * puts them into jobMessages, the list the adapter shows, and refreshes the view. Item operations
 * call infosOperate for the notice of the tapped row, and the handler applies the server's answer
 * to that notice. Search results from InformDetailsBiz arrive as codes 220 and 221 and replace the
 * whole list.
 */
package com.solsazo.jobchat.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SearchView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.activity.InformDetailsActivity;
import com.solsazo.jobchat.adapter.MessageAdapter;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.InformDetailsBiz;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.entity.JobInform;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.ToastUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * 系统消息
 */
public class InformFragment extends AbstractFragment implements
		SearchView.OnQueryTextListener, SearchView.OnCloseListener {

	private ZrcListView listView;

	/**
	 * Inflate出来的View,该界面以当前View为根布局
	 */
	private View mView;
	private SearchView searchView;
	private InformDetailsBiz biz;
	/**
	 * true after a pull-to-refresh, so the next page response replaces jobMessages; false after a
	 * load-more, so it appends.
	 */
	private boolean isRefresh;
	/**
	 * Page-size threshold: a page with at least 20 notices keeps load-more enabled, and fewer
	 * turns it off. For example, 20 rows calls startLoadMore, while 7 rows calls stopLoadMore.
	 */
	private int pageSize = 20;
	/**
	 * One-based page number sent to getInfos. refresh() resets it to 1 and each loadMore() adds
	 * one, so two load-mores after a refresh request page 3.
	 */
	private int pagePosition = 1;

	/**数据*/
	private List<JobInform> jobMessages;
	private List<JobInform> newProjects;
	private BaseAdapter adapter;
	private static final int REQUEST_SUCCESS = 1;
	private static final int REQUEST_FAIL = 2;
	private static final int SET_ISREAD_OK = 3;
	private static final int SET_ISREAD_FAIL = 4;
	private static final int SET_DELETE_OK = 5;
	private static final int SET_DELETE_FAIL = 6;
	/**
	 * The read and delete cases act on the notice the request was sent for, which they carry in
	 * obj. REQUEST_SUCCESS carries the parsed page in obj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_SUCCESS:
				List<JobInform> newJobMessages = (List<JobInform>) msg.obj;
				// The decision to keep paging is based on the size of the page just parsed, not
				// the total. A reply with no list field gives zero rows, which turns load-more off.
				if (newJobMessages.size() >= pageSize) {
					listView.startLoadMore();
				} else {
					listView.stopLoadMore();
				}
				// The list is cleared only here, after a successful reply, so a failed refresh
				// keeps the rows already shown.
				if (isRefresh) {
					jobMessages.clear();
				}
				jobMessages.addAll(newJobMessages);
				adapter.notifyDataSetChanged();
				listView.setRefreshSuccess("加载成功");
				break;
			case REQUEST_FAIL:
				listView.setRefreshFail("加载失败");
				break;
			case SET_ISREAD_OK:
				((JobInform) msg.obj).setIsRead(1);
				adapter.notifyDataSetChanged();
				break;
			case SET_DELETE_OK:
				jobMessages.remove(msg.obj);
				adapter.notifyDataSetChanged();
				ToastUtils.showToast(getActivity(), "删除成功");
				break;
			case SET_DELETE_FAIL:
				ToastUtils.showToast(getActivity(), "删除失败");
				break;
			// Code 220 replaces every row with the search results stored under key_data.
			case CodeConstans.SEARCH_INFORM_OK:
				jobMessages.clear();
				Bundle bundle = msg.getData();
				jobMessages.addAll((ArrayList<JobInform>) bundle
						.getSerializable("key_data"));
				adapter.notifyDataSetChanged();
				break;
			// Code 221 empties the list.
			case CodeConstans.SEARCH_INFORM_FAIL:
				jobMessages.clear();
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}

		}
	};

	public InformFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The inflated root is kept across view recreation. When it is reused, it is detached from
		// its old parent first, because Android throws if a view that still has a parent is added
		// to another container.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_inform, container, false);
			initViews();   	
			initValues();  
		} else {
			ViewGroup parent = (ViewGroup) mView.getParent();         	   
			if (parent != null) {
				parent.removeView(mView);
			}
		}
		return mView;
	}

	private void initViews() {
		listView = (ZrcListView) mView.findViewById(R.id.zListView);
		listView.setDivider(null);
		// The biz is created here so that searchInform can use it before any data has loaded.
		biz = Factory.newInformDetailsBiz(getActivity());
	}

	private void initValues() {
		jobMessages = new ArrayList<JobInform>();
		newProjects = new ArrayList<JobInform>();
		adapter = new MessageAdapter(getActivity(), this, jobMessages);
		listView.setAdapter(adapter);

		SimpleHeader header = new SimpleHeader(getActivity());
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		listView.setHeadable(header);

		SimpleFooter footer = new SimpleFooter(getActivity());
		footer.setCircleColor(0xff33bbee);
		listView.setFootable(footer);


		listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});
		listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				loadMore();
			}
		});
		// Fires the refresh listener attached above, so the first page is requested as soon as the
		// views are set up.
		listView.refresh();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_action_info:
			Intent intent = new Intent(this.getActivity(),
					InformDetailsActivity.class);
			// Request code 1000 is matched in onActivityResult to reload the list or reopen the
			// search view.
			startActivityForResult(intent, 1000);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_inform, menu);
		searchView = new SearchView(getActivity());
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		menu.findItem(R.id.menu_inform_search).setActionView(searchView);
	}
	
	/**
	 * The synchronized keyword covers only queuing the task. The request and the parsing run later
	 * on the executor thread, where pagePosition is read at that moment.
	 */
	protected synchronized void askForData() {
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				
				String json = PubSendPacket.getInfos(getActivity(),
						pagePosition);
				
				JSONObject jsonObject = null;
				try {

					// A null response, meaning no reply was obtained, is reported as a failed
					// load.
					if (json == null) {
						handler.sendEmptyMessage(REQUEST_FAIL);
					} else {

						jsonObject = new JSONObject(json.toString());

						// A reply counts as data only when is_ok equals "1". Any other value sends
						// REQUEST_FAIL with the server's info text, and a reply without is_ok
						// posts nothing.
						if (jsonObject.has("is_ok")) {
							if (jsonObject.getString("is_ok").equals("1")) {

								List<JobInform> newJobMessages = new ArrayList<JobInform>();

								if (jsonObject.has("list")) {

									JSONArray jsonArray = jsonObject
											.getJSONArray("list");

									for (int i = 0; i < jsonArray.length(); i++) {
										JobInform jobMessage = new JobInform(
												jsonArray.getJSONObject(i));
										newJobMessages.add(jobMessage);
									}
								}
								// The handler pages and fills the list on the UI thread.
								handler.obtainMessage(REQUEST_SUCCESS, newJobMessages).sendToTarget();

							} else {
								Message msg=new Message();
								msg.obj=jsonObject.getString("info");
								msg.what=REQUEST_FAIL;
								handler.sendMessage(msg);
							}
						}
					}

				} catch (JSONException e) {
					// Malformed JSON, a missing info field or a bad list entry all end here as a
					// failed load.
					e.printStackTrace();
					handler.sendEmptyMessage(REQUEST_FAIL);
				}
			}
		});
	}

	public void searchInform(final String search) {
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				// Searching runs off the UI thread. InformDetailsBiz answers through the handler
				// with code 220 or 221.
				biz.searchInform(handler, search);
			}
		});
	}

	private void refresh() {
		if (searchView != null) {
			// The query is cleared without being submitted and the search view is collapsed, so
			// the reload shows the full list rather than search results.
			searchView.setQuery("", false);
			searchView.setIconified(true);
		}
		isRefresh = true;
		pagePosition = 1;
		askForData();
	}

	private void loadMore() {
		isRefresh = false;
		// Advances to the next page; isRefresh is false, so the new rows are appended.
		pagePosition = pagePosition + 1;
		askForData();
	}
	
	public void deleteMsg(final JobInform inform) {
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				// Operation flag "1" deletes the notice; a null reply sends no message.
				String json = PubSendPacket.infosOperate(getActivity(), inform.getId(), "1");
				if (json != null) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(json.toString());
						if (jsonObject.has("is_ok")) {
							Message msg=new Message();
							msg.obj=jsonObject.getString("info");
							if (jsonObject.getString("is_ok").equals("1")) {
								msg.what = SET_DELETE_OK;
								msg.obj = inform;
							} else {
								msg.what = SET_DELETE_FAIL;
							}
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						handler.sendEmptyMessage(SET_DELETE_FAIL);
					}
				}
			}
		});
	}
	
	private void setFinishMsg(final JobInform inform) {
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				// Operation flag "0" marks the notice as read. On success the handler sets isRead
				// to 1 on that notice.
				String json = PubSendPacket.infosOperate(getActivity(), inform.getId(), "0");
				if (json != null) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(json.toString());
						if (jsonObject.has("is_ok")) {
							Message msg=new Message();
							msg.obj=jsonObject.getString("info");
							if (jsonObject.getString("is_ok").equals("1")) {
								msg.what = SET_ISREAD_OK;
								msg.obj = inform;
							} else {
								msg.what = SET_ISREAD_FAIL;
							}
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						handler.sendEmptyMessage(SET_ISREAD_FAIL);
					}
				}
			}
		});
	}
	
	/**
	 * 点击时将消息标记为已读
	 */
	public void onItemClick(int position) {
		// The notice is taken now and sent with the request, because the list may change before
		// the reply arrives.
		final JobInform inform=jobMessages.get(position);
		setFinishMsg(inform);
	}
	
	/**
	 * 长按删除消息
	 */
	public void onItemLongClick(int position) {
		final JobInform inform=jobMessages.get(position);
		AlertDialog.Builder dailog=new AlertDialog.Builder(getActivity());
		dailog.setTitle("提示")
		.setMessage("确定要删除吗?")
		.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes the notice that was long-pressed, even if the list changed meanwhile.
				deleteMsg(inform);
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {			
		// Result code 1108 from the details screen reloads from page 1.
		if ((requestCode == 1000)
				&& (resultCode == CodeConstans.RESULT_CODE_REFRESH)) {
			listView.refresh();
		}
		if (requestCode == 1000
				&& resultCode == Activity.RESULT_OK) {
			// Calls SearchView's non-public updateViewsVisibility(false) by reflection to show the
			// search view expanded, then focuses it. Any reflection failure, such as the method
			// being absent on a platform version, is printed and ignored.
			try {
				Class<? extends SearchView> mClass = searchView
						.getClass();
				Method updateViewsVisibility = mClass.getDeclaredMethod(
						"updateViewsVisibility", boolean.class);
				updateViewsVisibility.invoke(searchView, false);
				searchView.requestFocus();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onQueryTextSubmit(final String query) {
		if (!TextUtils.isEmpty(query)) {
			// Posted to the handler, then handed to the network executor by searchInform. An empty
			// query starts no search, and returning true marks the submit as handled.
			handler.post(new Runnable() {
				public void run() {
					searchInform(query);
				}
			});
		}
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onQueryTextChange(final String newText) {
		// Every non-empty edit starts its own search, so typing several characters sends several
		// requests.
		if (!TextUtils.isEmpty(newText)) {
			handler.post(new Runnable() {
				public void run() {
					searchInform(newText);
				}
			});
		}
		return true;
	}

	@Override
	public boolean onClose() {
		// Reloads the full notice list when search closes. Returning false lets SearchView go on
		// to clear and collapse itself.
		listView.refresh();
		return false;
	}

}
