/*
 * Shows a pull-to-refresh list of group chat messages for the room of the Matter passed in the
 * fragment arguments. A pull, the first display and every resume start a reload that runs
 * AtMeBiz.getAtMeList on the service's network executor. The biz reports back through the handler,
 * which replaces the shared message list and tells the adapter. Tapping a text, file or image
 * message opens ProjectFileInfoActivity. When that activity returns an updated message, it is
 * written through the group chat DAO before the next resume reloads the list.
 */
package com.solsazo.jobchat.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.activity.ProjectCommunicationActivity;
import com.solsazo.jobchat.activity.ProjectFileInfoActivity;
import com.solsazo.jobchat.adapter.CommunicationChatAdapter;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.AtMeBiz;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.GroupChatMessage;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedList;

import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class AtMeFragment extends Fragment implements ZrcListView.OnItemClickListener {

	private Matter matter;
	private AtMeBiz biz;
	private View fragmentView;
	private ZrcListView listView;
	/**
	 * The adapter and the handler share this one list; a successful load clears it and refills it,
	 * so the adapter keeps the same reference.
	 */
	private LinkedList<GroupChatMessage> data;
	private CommunicationChatAdapter adapter;
	/**
	 * Created with the default constructor, so results posted from the network thread are handled
	 * on the looper of the thread that constructs the fragment, where the views can be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
			// Code 71 is a successful load. The indicator always shows success, but the list is
			// replaced only when the bundle carries a key_data payload, so a success without a
			// payload leaves the old rows in place.
			case CodeConstans.AT_ME_LIST_OK:
				listView.setRefreshSuccess("加载成功"); // 通知加载成功
				if (bundle.getSerializable("key_data") != null) {
					data.clear();
					data.addAll((ArrayList<GroupChatMessage>) bundle
							.getSerializable("key_data"));
					adapter.notifyDataSetChanged();
				}
				break;
			case CodeConstans.AT_ME_LIST_FAIL:
				listView.setRefreshFail("加载失败");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Puts the Matter in the arguments under "key" so that onCreateView can read it back,
	 * including after the fragment is recreated.
	 */
	public static final AtMeFragment newInstance(Matter matter) {
		AtMeFragment fragment = new AtMeFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("key", matter);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = (FrameLayout) inflater.inflate(
				R.layout.fragment_at_me, container, false);
		Bundle bundle = getArguments();
		// Must be read before initViews, because the adapter built there is given matter, and
		// askForData later reads its room id.
		matter = (Matter) bundle.getSerializable("key");
		initViews();
		initValues();
		return fragmentView;
	}

	public void initViews() {
		listView = (ZrcListView) fragmentView.findViewById(R.id.lv_at_me);
		listView.setOnItemClickListener(this);
		data = new LinkedList<GroupChatMessage>();
		adapter = new CommunicationChatAdapter(getActivity(), null, matter, data);
		listView.setAdapter(adapter);
	}

	public void initValues() {
		// The biz must exist before listView.refresh() below fires the start listener, since
		// refresh() leads to biz.getAtMeList.
		biz = Factory.newAtMeBIZ(getActivity());
		SimpleHeader header = new SimpleHeader(getActivity());
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		listView.setHeadable(header);
		listView.setDivider(null);
		listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});
		// Triggers the OnStartListener set just above, which calls refresh(). The listener is
		// attached first so this initial pull loads data.
		listView.refresh();
	}

	protected void refresh() {
		askForData();
	}

	/*
	 * 查询所有@我的消息
	 */
	private void askForData() {
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on a network executor thread. The result reaches the UI only through the
				// handler messages the biz sends.
				biz.getAtMeList(handler, matter.getRoom_id());
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the list each time the fragment resumes. Because onActivityResult is delivered
		// before onResume, a message saved there is already in the DAO when this reload starts.
		listView.refresh();
	}

	@Override
	public void onItemClick(ZrcListView parent, View view, int position,
			long id) {
		final GroupChatMessage gcm = data.get(position);
		ChatMessageBody cmb = new ChatMessageBody(gcm.getBody());
		// Text, file and image messages all open the same detail screen. Any other type except
		// task is ignored on tap.
		if ("text".equals(cmb.getType())
				|| "file".equals(cmb.getType())
				|| "img".equals(cmb.getType())) {
			Intent intent = new Intent(getActivity(), ProjectFileInfoActivity.class);
			intent.putExtra("matter", matter);
			intent.putExtra("cmb", cmb);
			startActivityForResult(intent, CodeConstans.REQUEST_CODE_OPEN_FILE);
		} else if ("task".equals(cmb.getType())) {
			// A task message without a task id only shows a toast. With an id, it opens the task
			// only when the host is ProjectCommunicationActivity.
			if (!TextUtils.isEmpty(cmb.getTaskId())) {
				if (getActivity() instanceof ProjectCommunicationActivity) {
					((ProjectCommunicationActivity) getActivity())
							.getProjectTaskInfo(cmb.getTaskId());
				}
			} else {
				ToastUtils.showToast(getActivity(), "任务不存在");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CodeConstans.REQUEST_CODE_OPEN_FILE
				&& resultCode == 104) {
			// Here data is the returned Intent, which shadows the message list field. Result code
			// 104 from request 1008 means it carries the edited message under "gcm".
			GroupChatMessage gcm = (GroupChatMessage) data
					.getSerializableExtra("gcm");
			try {
				JobChatService.groupChatDao.update(gcm);
			} catch (Exception e) {
				ExceptionUtil.handleException(e);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}
