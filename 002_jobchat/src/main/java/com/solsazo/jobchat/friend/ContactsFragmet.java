/*
 * Loads contacts on a pool thread through PubSendPacket.getContacts, saves each one to the local
 * user table, and hands the list to handler. The handler sets each user's letter group, sorts the
 * full list with PinyinComparator, then re-applies the current filter text, so the adapter only
 * receives a filtered copy. The first refresh on view creation and every pull-to-refresh go
 * through askForDate. Typing in the filter box re-filters sourceDateList without a new request.
 * Row clicks and the header buttons open other screens and pass type along.
 */
package com.solsazo.jobchat.friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.activity.ContactDetailsActivity;
import com.solsazo.jobchat.activity.CustomerInfomationActivity;
import com.solsazo.jobchat.activity.InvitationActivity;
import com.solsazo.jobchat.activity.PrivateContactsActivity;
import com.solsazo.jobchat.activity.PrivateInviterActivity;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.fragment.AbstractFragment;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.view.ClearEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * 通讯录页：act 218 取联系人，按拼音首字母排序，输入框按姓名或拼音过滤。
 * type 0 是主界面的同事通讯录，点击打开联系人信息；1 个人通讯录，2、3 客户通讯录（全部、我的），
 * 点击打开客户资料。
 */
public class ContactsFragmet extends AbstractFragment implements ZrcListView.OnItemClickListener, View.OnClickListener {

	/**
	 * What codes posted from the pool thread to handler: success carries a List<User>, failure
	 * carries the server's info string or nothing.
	 */
	private static final int C_REQUEST_SUCCESS = 1001;
	private static final int C_REQUEST_FAIL = 1002;

	/** 通讯录类型，0 时请求不带 type */
	private int type;

	private ZrcListView sortListView;
	private ClearEditText mClearEditText;
	private SortAdapter adapter;
	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;
	/** 取到的全部联系人，已排序 */
	private List<User> sourceDateList = new ArrayList<User>();

	/**
	 * The system recreates fragments through this constructor, which leaves type at 0, the
	 * colleague view.
	 */
	public ContactsFragmet() {
	}

	public ContactsFragmet(int type) {
		this.type = type;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread constructing the fragment,
	 * normally the main thread, so messages sent from the pool thread in askForDate are handled
	 * where the views can be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case C_REQUEST_SUCCESS:
				// The list is replaced rather than appended, so a reload never duplicates
				// contacts.
				sourceDateList.clear();
				sourceDateList.addAll((List<User>) msg.obj);
				// Sort letters must be filled before sorting because PinyinComparator reads them,
				// and sorting must come before filtering so the adapter's letter headers fall on
				// group boundaries.
				filledData(sourceDateList);
				Collections.sort(sourceDateList, pinyinComparator);
				// Re-applying the current filter keeps what the user typed in effect after a
				// reload.
				filterData(mClearEditText.getText().toString());
				sortListView.setRefreshSuccess("加载成功");
				break;
			case C_REQUEST_FAIL:
				// obj 是服务器返回的 info，请求失败时为 null
				ToastUtils.showToast(getActivity(), msg.obj);
				sortListView.setRefreshFail("加载失败");
				break;
			default:
				break;
			}
		}
	};

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_contacts, container, false);
		initViews();
		return mView;
	}

	private void initViews() {
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();

		sortListView = (ZrcListView) mView.findViewById(R.id.lv_contacts_list);
		mClearEditText = (ClearEditText) mView.findViewById(R.id.et_contacts_filter);
		View llCompany = mView.findViewById(R.id.ll_contacts_company);
		View tvPrivateInvite = mView.findViewById(R.id.tv_contacts_private_invite);
		// 同事通讯录下有邀请同事、个人通讯录、客户通讯录；其它通讯录下只有邀请联系人
		if (type == 0) {
			llCompany.setVisibility(View.VISIBLE);
			tvPrivateInvite.setVisibility(View.GONE);
			mView.findViewById(R.id.tv_contacts_invite).setOnClickListener(this);
			mView.findViewById(R.id.tv_contacts_private).setOnClickListener(this);
			mView.findViewById(R.id.tv_contacts_customer).setOnClickListener(this);
		} else {
			llCompany.setVisibility(View.GONE);
			tvPrivateInvite.setVisibility(View.VISIBLE);
			tvPrivateInvite.setOnClickListener(this);
		}

		// The adapter starts empty and is filled only by filterData after a successful load.
		adapter = new SortAdapter(getActivity(), new ArrayList<User>());
		// Contacts here are only browsed, so no check boxes are shown and nothing is recorded as
		// checked.
		adapter.setShowCheckBox(false);
		sortListView.setAdapter(adapter);
		sortListView.setOnItemClickListener(this);

		SimpleHeader header = new SimpleHeader(getActivity());
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		sortListView.setHeadable(header);
		// Each pull-to-refresh starts a new request through askForDate; onStart returns at once
		// and the result arrives later through handler.
		sortListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				askForDate();
			}
		});

		// 根据输入框输入值的改变来过滤
		mClearEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Starts the header's refresh as soon as the views are built, so the first load needs no
		// pull gesture.
		sortListView.refresh();
	}

	/**
	 * 在线程池里请求联系人，存入本地用户表，结果交给 handler
	 */
	private void askForDate() {
		// getActivity is read on the calling thread before the task is queued, and that one
		// context serves both the request and the local user table.
		final Context context = getActivity();
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String json = PubSendPacket.getContacts(context, type);
					// null means no usable response came back, which is reported as a failure with
					// no message.
					if (json == null) {
						handler.sendEmptyMessage(C_REQUEST_FAIL);
						return;
					}
					JSONObject jsonObject = new JSONObject(json);
					Message msg = Message.obtain();
					// Only is_ok equal to "1" counts as success; any other value takes the
					// server's info text as the failure message.
					if ("1".equals(jsonObject.getString("is_ok"))) {
						List<User> users = new ArrayList<User>();
						// A success without contents still reports success, with an empty list,
						// which clears the shown contacts.
						if (jsonObject.has("contents")) {
							JSONArray array = jsonObject.getJSONArray("contents");
							for (int i = 0; i < array.length(); i++) {
								users.add(new User(array.getJSONObject(i)));
								// users.get(i) is the user just added, since exactly one user is
								// added per pass; each contact is saved locally as soon as it is
								// parsed.
								Factory.newUserBiz(context).updateUser(users.get(i));
							}
						}
						msg.what = C_REQUEST_SUCCESS;
						msg.obj = users;
					} else {
						msg.what = C_REQUEST_FAIL;
						msg.obj = jsonObject.getString("info");
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					// Any request or parse error, including a missing is_ok or info key, ends as a
					// failure without a message.
					handler.sendEmptyMessage(C_REQUEST_FAIL);
					ExceptionUtil.handleException(e);
				}
			}
		});
	}

	/**
	 * 设置拼音首字母，非英文字母开头的为 "#"
	 */
	private void filledData(List<User> date) {
		for (User user : date) {
			String pinyin = characterParser.getSelling(user.getRealName());
			// For example "张三" gives "zhangsan" and so "Z", while a name starting with "3" gives
			// "3", which fails the [A-Z] test and becomes "#"; an empty name also gives "#".
			String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
			if (sortString.matches("[A-Z]")) {
				user.setSortLetters(sortString);
			} else {
				user.setSortLetters("#");
			}
		}
	}

	/**
	 * 姓名包含输入的文字或拼音以它开头的联系人；输入为空时显示全部
	 */
	private void filterData(String filterStr) {
		List<User> filterDateList = new ArrayList<User>();
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList.addAll(sourceDateList);
		} else {
			for (User user : sourceDateList) {
				String name = user.getRealName();
				// For a user named "张三", the input "三" matches by substring and "zhang" by pinyin
				// prefix, but "san" and "Zhang" do not, because the pinyin "zhangsan" is lowercase
				// and only its start is compared.
				if (name.indexOf(filterStr) != -1 || characterParser.getSelling(name).startsWith(filterStr)) {
					filterDateList.add(user);
				}
			}
		}
		adapter.updateListView(filterDateList);
	}

	@Override
	public void onItemClick(ZrcListView parent, View view, int position, long id) {
		// The position indexes the adapter's filtered list, so a click opens the contact shown in
		// that row even while a filter is active.
		User user = (User) adapter.getItem(position);
		Intent intent;
		if (type == 0) {
			intent = new Intent(getActivity(), ContactDetailsActivity.class);
		} else {
			intent = new Intent(getActivity(), CustomerInfomationActivity.class);
			// The customer screen receives this fragment's own type, 1, 2 or 3.
			intent.putExtra("type", type);
		}
		intent.putExtra("contact", user);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.tv_contacts_invite:
			startActivity(new Intent(getActivity(), InvitationActivity.class));
			break;
		case R.id.tv_contacts_private:
			intent = new Intent(getActivity(), PrivateContactsActivity.class);
			// Opens the same contacts screen with type 1 for the personal book; the next case
			// opens it with type 2 for customers.
			intent.putExtra("type", 1);
			startActivity(intent);
			break;
		case R.id.tv_contacts_customer:
			intent = new Intent(getActivity(), PrivateContactsActivity.class);
			intent.putExtra("type", 2);
			startActivity(intent);
			break;
		case R.id.tv_contacts_private_invite:
			intent = new Intent(getActivity(), PrivateInviterActivity.class);
			// Forwards this fragment's type, so the invite screen gets the contact book it was
			// opened from.
			intent.putExtra("type", type);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
