/*
 * Shows a paged list of shares in an XListView and lets the user act on each entry. Pages are
 * fetched on a background looper, and the results reach the screen through a main-thread handler.
 * A refresh resets to page 1 and replaces the list, while load-more moves to the next page and
 * appends to it. Each item action first records currentPosition, then posts a numbered operation
 * to the server for the item at that index. A successful operation hides the comment box and
 * reloads the list. Editing opens AddShareActivity with the item and puts the returned object back
 * at the same index.
 */
package com.solsazo.jobchat.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.activity.AddShareActivity;
import com.solsazo.jobchat.adapter.ShareAdapter2;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dialog.FootMenuDialog;
import com.solsazo.jobchat.entity.MShare;
import com.solsazo.jobchat.interfaces.ShareMenuListener2;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.util.Worker;
import com.solsazo.jobchat.view.XListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareFragment extends AbstractFragment implements XListView.IXListViewListener, View.OnClickListener, View.OnTouchListener {

    /**
     * These are message codes handled by handler alongside REQUEST_SUCCESS (1) and REQUEST_FAIL
     * (2), so they must stay distinct from those values.
     */
    private static final int INPUT_METHEOD = 1000;
    private static final int OPERT_RECODE_SUCCESS = 1001;
    private static final int OPERT_RECODE_FAIL = 1002;

    XListView listView;
	private ShareAdapter2 adapter;
	private RelativeLayout layout_commment;
	/** 输入框 */
	private EditText et_comment;
	/** 发送消息 */
	private Button btn_send;
	private View mView ;


	/**
	 * The same list instance is handed to ShareAdapter2, so clearing or adding here followed by
	 * notifyDataSetChanged is what changes the visible rows.
	 */
	private List<MShare> shares;
	private List<MShare> newProjects; // 新加载的project
	private static final int REQUEST_SUCCESS = 0x1;
	private static final int REQUEST_FAIL = 0x2;

	/**
	 * A page returning at least this many entries enables load-more; a shorter page disables it.
	 */
	private int pageSize = 20;
	/**
	 * A 1-based page number that onRefresh resets and onLoadMore increments before each fetch.
	 */
	private int pagePosition = 1;
	/**
	 * uid and act stay null until selectItem sets them, and they are passed unchanged to every
	 * page request.
	 */
	String uid;
	String act;
	/**
	 * Tells askDate whether to replace the list (refresh) or append to it (load-more).
	 */
	private boolean isRefresh;

	/**
	 * Request code for adding a share; editing uses REQUEST_CODE_SHARE, so onActivityResult
	 * can tell the two apart.
	 */
	private final int REQUESTCODE = 4001;

	/**
	 * Work posted here runs on the Worker's looper rather than the UI thread, one task after
	 * another in posting order.
	 */
	private Handler askHandler = new Handler(new Worker(
			JobChatApplication.getInstance()).getLooper());

    /**
     * The index shared by the item callbacks, the foot menu, the delete dialog, shareOpert and
     * onActivityResult; each new action overwrites it.
     */
    private int currentPosition;

	private FootMenuDialog  footMenuDialog;
	InputMethodManager inputMethodManager;

    private AdapterView.OnItemClickListener itemClickListener;


	/**
	 * The listener is built in the constructor because initValues hands it to the adapter during
	 * onCreateView. Operation codes used: collect 2, comment 3, favour 4, delete 5.
	 */
	public ShareFragment() {
		listener = new ShareMenuListener2() {
			@Override
			public void favour(int position) {
				currentPosition = position;
				shareOpert(4, null);
			}

			@Override
			public void edit(int position) {
				currentPosition = position;
				// footMenuDialog stays null until onCreateView has run.
				if(footMenuDialog != null){
					footMenuDialog.show();
				}


			}

			@Override
			public void delete(int position) {
				currentPosition = position;
				showDialog();

			}

			@Override
			public void comment(int position) {
				currentPosition = position;
				layout_commment.setVisibility(View.VISIBLE);
				et_comment.setText("");
				et_comment.setFocusable(true);
				et_comment.setFocusableInTouchMode(true);
				et_comment.requestFocus();
				// Showing the keyboard is posted rather than done inline; the INPUT_METHEOD
				// message that follows then scrolls the list to the commented item.
				handler.post(new Runnable() {
					@Override
					public void run() {
						inputMethodManager = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(et_comment, 0);
						handler.sendEmptyMessage(INPUT_METHEOD);
					}
				});
			}

			@Override
			public void collect(int position) {
				currentPosition = position;
                shareOpert(2, null);
			}
		};

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}


	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// mView must exist before initViews, which looks up every child through it.
		mView =  inflater.inflate(R.layout.fragment_share, container, false);
		initViews();
		initValues();
		// The order matters because the click switch uses the index: 0 edits, 1 deletes, and 2
		// (cancel) falls through to default and only dismisses the menu.
		List<String> strings = new ArrayList<>();
		strings.add("编辑");
		strings.add("删除");
		strings.add("取消");
		itemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
									int arg2, long arg3) {
				footMenuDialog.dismiss();

				switch (arg2) {

					case 0:

                        Intent intent = new Intent(getActivity(), AddShareActivity.class);
						// Edit result code 1110 comes back in onActivityResult and replaces this
						// same index.
						intent.putExtra("mShare", (Serializable) shares.get(currentPosition));
						startActivityForResult(intent, CodeConstans.REQUEST_CODE_SHARE);
						break;
					case 1:
						showDialog();
						break;

					default:
						break;
				}
			}
		};
		footMenuDialog = new FootMenuDialog<String>(getActivity(), strings, itemClickListener);

		return mView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_share_add, menu);

	}


	private void initViews() {
		listView = (XListView) mView.findViewById(R.id.share_list);
		listView.setXListViewListener(this);
		layout_commment = (RelativeLayout) mView
				.findViewById(R.id.rl_communication_msg_edit);
		et_comment = (EditText) mView
				.findViewById(R.id.et_communication_editmsg);
		btn_send = (Button) mView
				.findViewById(R.id.btn_communication_sendmsg);
		btn_send.setOnClickListener(this);

	}

	private void initValues() {
		shares = new ArrayList<MShare>();

		newProjects = new ArrayList<MShare>();

		adapter = new ShareAdapter2(shares, getActivity(), listener);
		listView.setAdapter(adapter);
		listView.setOnTouchListener(this);
		listView.startRefresh();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btn_communication_sendmsg:
				// Blank or whitespace-only text is ignored; the text actually sent is untrimmed.
				if(et_comment.getText()!=null&&et_comment.getText().toString()!=null && !et_comment.getText().toString().trim().isEmpty() ){
					shareOpert(3, et_comment.getText().toString());

				}

				break;

			default:
				break;
		}

	}

	protected int getNewCount() {

		// Returns 0 for a null or empty list, otherwise its size.
		return ((newProjects == null || newProjects.size() == 0) ? 0
				: newProjects.size());
	}

	/**
	 * listView must already exist, so call this only after onCreateView; args must not be null.
	 */
	public void selectItem(Bundle args) {
		uid = args.getString("uid");
		act = args.getString("act");
		listView.startRefresh();
	}

	protected void askForData() {
		askHandler.post(new Runnable() {

			@Override
			public void run() {
				// getActivity() is read on the worker thread at the moment the task runs.
				String json = PubSendPacket.getShares(getActivity(),
                        pagePosition, uid, act);
				askDate(json);
			}
		});
	}

	private void askDate(String json) {
		try {
			// A null response stops the loading indicators through REQUEST_FAIL. A reply without
			// an is_ok key sends no message at all.
			if (json == null) {
				handler.sendEmptyMessage(REQUEST_FAIL);
			} else {
				JSONObject jsonObject = new JSONObject(json.toString());
				if (jsonObject.has("is_ok")) {
					if (jsonObject.getString("is_ok").equals("1")) {
						List<MShare> newShares = new ArrayList<MShare>();

						MShare share;
						if (jsonObject.has("msglist")) {
							JSONArray jsonArray = jsonObject.getJSONArray("msglist");
							for (int i = 0, c = jsonArray.length(); i < c; i++) {
								share = new MShare(jsonArray.getJSONObject(i));
								newShares.add(share);
							}
						}
						// View changes are posted to the UI thread. For example, a page of 20
						// entries keeps load-more enabled, while 7 entries turns it off.
						if (newShares.size() >= pageSize)
							handler.post(new Runnable() {
								@Override
								public void run() {
									listView.setPullLoadEnable(true);
								}
							});
						else{
							handler.post(new Runnable() {
								@Override
								public void run() {
									listView.setPullLoadEnable(false);
								}
							});
						}

						// Example: a refresh returning 20 items leaves 20 rows; a later load-more
						// of page 2 with 20 more leaves 40. The adapter's list changes on the UI thread.
						final boolean refresh = isRefresh;
						handler.post(new Runnable() {
							@Override
							public void run() {
						if (refresh) {

							shares.clear();

						}
						shares.addAll(newShares);
						handler.sendEmptyMessage(REQUEST_SUCCESS);
							}
						});
					} else {
						// On a server refusal, the info text is attached here, but the
						// REQUEST_FAIL branch only stops the loading indicators.
						Message msg = new Message();
						msg.obj = jsonObject.getString("info");
						msg.what = REQUEST_FAIL;
						handler.sendMessage(msg);

					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(REQUEST_FAIL);
		}
	}

	private ShareMenuListener2 listener;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
	 * every view update in this class goes through it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case REQUEST_SUCCESS:

					adapter.notifyDataSetChanged();
					onLoad();
					break;

				case REQUEST_FAIL:
					onLoad();
					break;

				case INPUT_METHEOD:

					listView.setSelection(currentPosition);
					break;

				case OPERT_RECODE_SUCCESS:
					layout_commment.setVisibility(View.GONE);
					// After a successful operation the list reloads from page 1, so the changed
					// item shows its new state.
					listView.startRefresh();
					ToastUtils.showToast(getActivity(), msg.obj);
					break;
				case OPERT_RECODE_FAIL:
						ToastUtils
								.showToast(getActivity(), msg.obj);

					break;
				default:
					break;
			}

		}

	};

	// asynchronous thread
	private void shareOpert(final int opertype, final String comment) {
		// The item id is read when the operation is posted, so a later tap on another item does
		// not change it. A null response ends the task with no message, and a parse error sends
		// REQUEST_FAIL, which only stops the loading indicators.
		final String shareId = shares.get(currentPosition).getId();
		askHandler.post(new Runnable() {
			@Override
			public void run() {
				String json = PubSendPacket.sendShareOpert(getActivity(), opertype, shareId, comment);


				if (json == null) {
					return;
				}
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(json.toString());
					if (jsonObject.has("is_ok")) {

						String code = jsonObject.getString("is_ok");

						Message msg = new Message();
						msg.obj = jsonObject.getString("info");
						if(code.equals("1"))
							msg.what = OPERT_RECODE_SUCCESS;
						else
							msg.what = OPERT_RECODE_FAIL;

						handler.sendMessage(msg);

					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(REQUEST_FAIL);
				}
			}
		});

	}

	/**
	 * Any touch on the list hides the keyboard and the comment box. Returning false lets the list
	 * still handle the touch for scrolling and clicks.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		handler.post(new Runnable() {

			@Override
			public void run() {
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(
							et_comment.getWindowToken(), 0); // 强制隐藏键盘
				}
			}
		});
		et_comment.setFocusable(false);
		layout_commment.setVisibility(View.GONE);
		return false;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_share_add:
                Intent intent = new Intent(getActivity(), AddShareActivity.class);
				startActivityForResult(intent, REQUESTCODE);

				break;
            default:
                break;

		}

		return super.onOptionsItemSelected(item);
	}



	@Override
	public void onRefresh() {
		isRefresh = true;
		pagePosition = 1;
		askForData();

	}

	@Override
	public void onLoadMore() {
		isRefresh = false;
		pagePosition += 1;
		askForData();
	}



	private void onLoad() {
		// Ends both loading animations whichever kind of request finished, and sets the refresh
		// label.
		if (listView != null) {
			listView.stopRefresh();
			listView.stopLoadMore();
			listView.setRefreshTime("刚刚");
		}
	}

    private int getHeightItem() {
        View view;
        int height = 0;
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            // Measuring with 0, 0 passes an unspecified spec, so the height is the row's natural
            // height; the result is 0 when the list has no adapter.
            view = listAdapter.getView(currentPosition, null, listView);
            view.measure(0, 0);
            height = view.getMeasuredHeight();
        }
        return height;
    }

    /**
     * Confirming sends operation 5 (delete) for currentPosition; cancel only closes the dialog.
     */
    protected void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("提示");
		builder.setMessage("是否确认删除该动态？");
		builder.setPositiveButton(R.string.version_Positive,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						shareOpert(5, null);
					}

				});
		builder.setNegativeButton(R.string.version_cancle, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data must be non-null with RESULT_OK, and the list reloads only when the add screen
		// reports ischange as true.
		if(requestCode == REQUESTCODE && resultCode == Activity.RESULT_OK){
			boolean isChange = data.getBooleanExtra("ischange", false);
			if(isChange){
				listView.startRefresh();
			}

		}
		// The edited object replaces the old one at the same index without a server reload.
		if (requestCode == CodeConstans.REQUEST_CODE_SHARE && resultCode == CodeConstans.RESULT_CODE_SHARE) {
			MShare mShare = (MShare) data.getSerializableExtra("mShare");
			shares.remove(currentPosition);
			shares.add(currentPosition, mShare);
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
