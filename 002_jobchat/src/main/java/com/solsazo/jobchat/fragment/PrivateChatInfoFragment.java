/*
 * Shows the other party of a private chat and offers actions on it: open their details, browse the
 * shared files, delete the chat history, or add contacts to turn the chat into a matter. The
 * Matter passed to newInstance supplies the room id, and the first '#'-separated part of that id
 * names the other user. That user and the logged-in account seed the users list. Picking contacts
 * returns through onActivityResult, which rebuilds users and asks for a matter name; createMatter
 * then sends the name and the member ids on a worker thread. Results of both deletion and creation
 * return through the shared handler, selected by msg.what.
 */
package com.solsazo.jobchat.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.activity.ContactDetailsActivity;
import com.solsazo.jobchat.activity.ContactsActivity;
import com.solsazo.jobchat.activity.PrivateChatActivity;
import com.solsazo.jobchat.activity.ProjectCommunicationActivity;
import com.solsazo.jobchat.activity.ProjectFileActivity;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.PrivateChatBiz;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.biz.implAsmack.UserBiz;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.ImageLoaderUtil;
import com.solsazo.jobchat.util.ToastUtils;
import com.meg7.widget.CustomShapeImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PrivateChatInfoFragment extends AbstractFragment implements
		View.OnClickListener {
	private View view;
	private LinearLayout llOther, llAdd;
	private TextView tvOtherName, tvFile, tvHistory, tvClean;
	private CustomShapeImageView ivOtherIcon;
	private Matter matter;
	private User user;
	/**
	 * Members for a new matter: first the logged-in account, then the other user. It is sent to
	 * ContactsActivity as the pre-checked list and rebuilt from the contacts picked there.
	 */
	private ArrayList<User> users;
	/**
	 * Created lazily by whichever runs first, deletePrivateFile or the handler's success branch.
	 */
	private PrivateChatBiz biz;

	/**
	 * Stores the matter in the arguments under "key", so onCreateView can read it back, including
	 * after the fragment is recreated.
	 */
	public static final PrivateChatInfoFragment newInstance(Matter matter) {
		PrivateChatInfoFragment fragmentInfo = new PrivateChatInfoFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("key", matter);
		fragmentInfo.setArguments(bundle);
		return fragmentInfo;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = (LinearLayout) inflater.inflate(R.layout.fragment_privatechat_info,
				container, false);
		// The matter must be read before initUser, which splits its room id.
		matter = (Matter) getArguments().getSerializable("key");
		initView();
		initValues();
		initUser();
		return view;
	}

	private void initView() {
		llOther = (LinearLayout) view.findViewById(R.id.ll_privatechat_otherone);
		ivOtherIcon = (CustomShapeImageView) view
				.findViewById(R.id.iv_privatechat_userIcon);
		tvOtherName = (TextView) view.findViewById(R.id.tv_privatechat_userName);

		llAdd = (LinearLayout) view.findViewById(R.id.ll_privatechat_add);

		tvFile = (TextView) view.findViewById(R.id.tv_privatechat_file);
		tvHistory = (TextView) view.findViewById(R.id.tv_privatechat_history);
		tvClean = (TextView) view.findViewById(R.id.tv_privatechat_clean);
	}

	private void initValues() {
		llOther.setOnClickListener(this);
		llAdd.setOnClickListener(this);

		tvFile.setOnClickListener(this);
		tvHistory.setOnClickListener(this);
		tvClean.setOnClickListener(this);

	}

	private void initUser() {
		// For a room id "abc#def", the other user's id is "abc". A room id with no '#' yields the
		// whole string.
		String userId = matter.getRoom_id().split("#")[0];
		UserBiz biz = Factory.newUserBiz(getActivity());
		user = biz.getUserById(userId);
		if (user != null) {
			if (!TextUtils.isEmpty(user.getUserAvatar())) {
				String imageUrl = user.getUserAvatar();
				// The cache name is the part after the last '/', so ".../img/a.png" gives "a.png".
				// With no '/', lastIndexOf returns -1 and the full URL is used.
				String imageName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
				ImageLoaderUtil.disPlayImage(getActivity(), imageUrl, imageName, ivOtherIcon);
			}
			if (!TextUtils.isEmpty(user.getRealName()))
				tvOtherName.setText(user.getRealName());
		}
		// 添加当前用户到用户列表
		User me = new User();
		me.setEmail(Account.getLoginEmail(getActivity()));
		me.setUserId(Account.getUserID(getActivity()));
		me.setRealName(Account.getRealName(getActivity()));
		me.setUserAvatar(Account.getUserIcon(getActivity()));
		users = new ArrayList<User>();
		users.add(me);
		users.add(user);

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// tv_privatechat_history has this listener but no case here, so it falls to default and
		// does nothing.
		switch (v.getId()) {
		case R.id.ll_privatechat_otherone:
			if (user != null) {
				intent = new Intent(getActivity(), ContactDetailsActivity.class);
				intent.putExtra("contact", user);
				startActivity(intent);
			}
			break;
		case R.id.ll_privatechat_add:
			intent = new Intent(getActivity(), ContactsActivity.class);
			// Asks for multiple selection with the current members pre-checked. The reply is
			// handled in onActivityResult.
			intent.putExtra("issingle", false);
			intent.putExtra("check_users", users);
			startActivityForResult(intent, CodeConstans.REQUEST_CODE_CONTANCTS);
			break;
		case R.id.tv_privatechat_file:
			intent = new Intent(getActivity(), ProjectFileActivity.class);
			intent.putExtra("matter", matter);
			startActivity(intent);
			break;
		case R.id.tv_privatechat_clean:
			showCleanDialog();
			break;
		default:
			break;
		}

	}

	private void showCleanDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle("\u63d0\u793a")
				.setMessage("\u786e\u5b9a\u8981\u5220\u9664\u5417?")
				.setPositiveButton("\u5220\u9664",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 删除私聊所有好友记录
								deletePrivateFile(matter.getRoom_id());
							}
						})
				.setNegativeButton("\u53d6\u6d88",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						}).create().show();

	}

	/***
	 * 删除私聊记录
	 * 
	 * @param uids
	 *          谁与谁之间发生的私聊
	 */
	private void deletePrivateFile(final String uids) {
		// The same instance is reused by the handler when it clears local records after a
		// successful delete.
		if (biz == null) {
			biz = Factory.newPrivateChatBiz(getActivity());
		}
		// The request waits for its reply, so it runs off the main thread; the result comes back
		// through the handler as what 95 or 96.
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				biz.deletePrivateChatHistory(handler, uids);
			}
		});
	}

	/**
	 * Asks for a matter name. Android dismisses the dialog after every button click; the
	 * reflective writes to Dialog's mShowing flag decide whether that dismissal takes effect.
	 */
	private void showCreateMatterDialog() {
		// 新建事项名称
		View textEntryView = View.inflate(getActivity(),
				R.layout.alert_dialog_create_task, null);
		TextView tvTitle = (TextView) textEntryView
				.findViewById(R.id.tv_alert_dialog_title);
		tvTitle.setText("\u65b0\u5efa\u4e8b\u9879");
		TextView tvHint = (TextView) textEntryView
				.findViewById(R.id.tv_alert_dialog_hint);
		tvHint.setText("\u4e24\u4eba\u4ee5\u4e0a\u7684\u6c9f\u901a,\u5c06\u4f1a\u4e3a\u60a8\u521b\u5efa\u4e00\u4e2a\u4e8b\u9879,\u8bf7\u8f93\u5165\u4e8b\u9879\u540d");
		final EditText etTaskName = (EditText) textEntryView
				.findViewById(R.id.et_alert_dialog_content);
		etTaskName.setHint("\u8bf7\u8f93\u5165\u4e8b\u9879\u540d");

		new AlertDialog.Builder(getActivity())
				.setView(textEntryView)
				.setPositiveButton(R.string.alert_dialog_positive,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// An empty name keeps the dialog open with a toast. A non-empty
								// name shows a progress dialog, which the handler later closes for
								// both outcomes.
								if (!TextUtils.isEmpty(etTaskName.getText().toString())) {
									DialogUtil.showProgressDialog(getActivity(),
											"\u6b63\u5728\u521b\u5efa");
									JobChatService.netWorkServices.execute(new Runnable() {
										@Override
										public void run() {
											createMatter(etTaskName.getText().toString());
										}
									});
									try {
										// Setting mShowing back to true lets the click's automatic
										// dismissal proceed. This undoes any earlier false left by
										// an empty submission. If the field cannot be reached, the
										// exception is only printed and the dialog closes
										// normally.
										Field field = dialog.getClass().getSuperclass()
												.getDeclaredField("mShowing");
										field.setAccessible(true);
										// 将mShowing变量设为true，让对话框正常关闭
										field.set(dialog, true);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									ToastUtils.showToast(getActivity(),
											"\u8bf7\u8f93\u5165\u4efb\u52a1\u540d\u79f0");
									try {
										// With mShowing false, the dialog treats itself as already
										// hidden and skips dismissing, so it stays on screen for
										// another try.
										Field field = dialog.getClass().getSuperclass()
												.getDeclaredField("mShowing");
										field.setAccessible(true);
										// 将mShowing变量设为false，阻止对话框关闭
										field.set(dialog, false);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							}

						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Restores true so Cancel still closes the dialog after an empty
								// submission set the flag to false.
								try {
									Field field = dialog.getClass().getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									// 将mShowing变量设为true，让对话框正常关闭
									field.set(dialog, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).create().show();

	}

	/**
	 * This runs on a worker thread. When the server returns null, what 2 is posted with no info.
	 */
	private void createMatter(String taskName) {
		// 创建事项
		String result = PubSendPacket.createMatter(getActivity(), taskName,
				getUserIDs(), null);
		if (result != null) {
			Message msg = new Message();
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(result.toString());
				if (jsonObj.has("is_ok")) {
					String is_ok = jsonObj.getString("is_ok");
					Bundle bundle = new Bundle();
					bundle.putString("info", jsonObj.getString("info"));
					msg.setData(bundle);
					// Only a reply such as {"is_ok":"1","info":"...","id":"42"} reaches what 1. A
					// missing "id", any other is_ok value, or a missing is_ok gives what 2. A
					// missing "info" throws and is caught, also giving what 2.
					if (is_ok.equals("1")) {
						// 成功创建事项
						if (jsonObj.has("id")) {
							String id = jsonObj.getString("id");
							// 创建房间
							PubSendPacket.createRoom(id);
							Matter matter = new Matter(Account.getUserID(getActivity()), id,
									taskName, "1", (System.currentTimeMillis() / 1000) + "");
							long row = JobChatService.matterDao.insert(matter);
							// The local database row id is kept on the object, so the activity
							// opened later receives the saved record.
							matter.setId(row);
							bundle.putSerializable("matter", matter);
							msg.what = 1;
						} else
							msg.what = 2;
					} else
						msg.what = 2;
				} else
					msg.what = 2;
			} catch (Exception e) {
				msg.what = 2;
				ExceptionUtil.handleException(e);
			} finally {
				// Sending from finally means the handler gets exactly one message even when
				// parsing fails. The progress dialog is therefore always dismissed.
				handler.sendMessage(msg);
			}

		} else {
			handler.sendEmptyMessage(2);
		}

	}

	/**
	 * Shared by both network paths. It binds to the looper of the thread that constructs the
	 * fragment and reads "info" only for the creation results.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String info = bundle.getString("info");
			switch (msg.what) {
			case CodeConstans.DELETE_CHAT_HISTORY_OK:
				// 私聊记录删除成功
				if (biz == null) {
					biz = Factory.newPrivateChatBiz(getActivity());
				}
				// The server-side history is already gone at this point, so this removes the local
				// records of the same room. The host must be a PrivateChatActivity for the cast
				// below.
				biz.clearPrivateChatByGroupName(matter.getRoom_id());
				ToastUtils.showToast(getActivity(),
						"\u5220\u9664\u6210\u529f");
				((PrivateChatActivity) getActivity()).setPage(0);

				break;
			case CodeConstans.DELETE_CHAT_HISTORY_FAIL:
				ToastUtils.showToast(getActivity(), "\u5220\u9664\u5931\u8d25");
				break;
			case 2:
				DialogUtil.dissmissDialog();
				if (info != null)
					ToastUtils.showToast(getActivity(), info);
				else
					ToastUtils.showToast(getActivity(),
							"\u4e8b\u9879\u672a\u80fd\u6210\u529f\u521b\u5efa,\u8bf7\u91cd\u8bd5");
				break;
			// On success the new matter's conversation opens and the host activity finishes,
			// replacing the private chat.
			case 1:
				DialogUtil.dissmissDialog();
				Matter matter = (Matter) bundle.getSerializable("matter");
				if (info != null)
					ToastUtils.showToast(getActivity(), info);
				else
					ToastUtils.showToast(getActivity(),
							"\u4e8b\u9879\u521b\u5efa\u6210\u529f");
				Intent intent = new Intent(getActivity(),
						ProjectCommunicationActivity.class);
				intent.putExtra("matter", matter);
				startActivity(intent);

				// Finishing the activity also removes this fragment, so nothing may touch
				// getActivity() after this.
				getActivity().finish();
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		// Reacts only to the contacts request finishing with result code 1000.
		if (reqCode == CodeConstans.REQUEST_CODE_CONTANCTS
				&& resCode == 1000) {
			if (users != null)
				users.clear();
			ArrayList<User> contacts = (ArrayList<User>) data
					.getSerializableExtra("check_users");
			ArrayList<User> newUsers = new ArrayList<User>();
			// users is emptied above, so the check against it runs on a list that holds no earlier
			// members. Contacts with an empty user id are skipped.
			for (int i = 0; i < contacts.size(); i++) {
				User u = contacts.get(i);
				if (!TextUtils.isEmpty(u.getUserId())) {
					boolean isAdd = true;
					for (int j = 0; j < users.size(); j++) {
						if (users.get(j).getUserId().equals(u.getUserId())) {
							isAdd = false;
							break;
						}
					}
					if (isAdd)
						newUsers.add(u);
				}
			}
			users.addAll(newUsers);
			// The name dialog opens only after the member list is rebuilt, because createMatter
			// reads the list through getUserIDs.
			showCreateMatterDialog();
		}
	}

	/**
	 * Returns the ids in list order, or null when users is null or empty; the result goes straight
	 * to PubSendPacket.createMatter.
	 */
	private List<String> getUserIDs() {
		if (users != null && users.size() > 0) {
			List<String> list = new ArrayList<String>();
			for (User u : users) {
				list.add(u.getUserId());
			}
			return list;
		}
		return null;
	}
}
