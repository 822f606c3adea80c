/*
 * Shows the members of a matter's chat room in a pull-to-refresh list, lets the user pick a new
 * member set from the contacts screen, and sends that set to the server. Loading and inviting run
 * on JobChatService.netWorkServices and report back through handler using CodeConstans codes. The
 * handler rewrites the users list that the adapter shows. onActivityResult fills newUsers and
 * removeUsers before inviting, and showInviteToast reads them after a successful add and posts a
 * summary chat message through the host ProjectCommunicationActivity.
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
import android.widget.RelativeLayout;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.activity.ContactDetailsActivity;
import com.solsazo.jobchat.activity.ContactsActivity;
import com.solsazo.jobchat.activity.ProjectCommunicationActivity;
import com.solsazo.jobchat.adapter.LeaguerAdapter;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.ProjectLeaguerBiz;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.SharedPreferencesHelper;
import com.solsazo.jobchat.util.ToastUtils;

import java.util.ArrayList;

import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class ProjectLeaguerFragment extends Fragment implements View.OnClickListener,ZrcListView.OnItemClickListener{
	
	private View view;
	private Matter matter;
	private ZrcListView listView;
	private RelativeLayout rlInviteLeaguer;
	
	
	/**
	 * users is the same list object given to the adapter, so every change to it is followed by
	 * notifyDataSetChanged.
	 */
	private LeaguerAdapter adapter;
	private ProjectLeaguerBiz biz;
	private ArrayList<User> users;
	private ArrayList<User> newUsers;
	private ArrayList<User> removeUsers;//被提出的成员
	/**
	 * Holds the current user when they unchecked themselves, so the creator's rebuilt list can
	 * still put them first.
	 */
	private User user;
	
	/**
	 * onCreateView reads the matter back from the "key" argument, so the fragment has to be
	 * created through this factory.
	 */
	public static final ProjectLeaguerFragment newInstance(Matter matter){
		ProjectLeaguerFragment fragment = new ProjectLeaguerFragment();
		Bundle bundle = new Bundle();
        bundle.putSerializable("key",matter);
        fragment.setArguments(bundle);
        return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_project_leaguer, container, false);
		matter = (Matter) getArguments().getSerializable("key");
		initViews();
		initValues();
		return view;
	}
	
	
	private void initViews(){
		listView = (ZrcListView) view.findViewById(R.id.lv_projectProgress_leaguer);
		rlInviteLeaguer = (RelativeLayout) view.findViewById(R.id.rl_projectProgress_inviteLeaguer);
	}
	
	private void initValues(){
		
		SimpleHeader header = new SimpleHeader(getActivity());
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		listView.setHeadable(header);

		listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});
		rlInviteLeaguer.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		
		users = new ArrayList<User>();
		adapter = new LeaguerAdapter(getActivity(), users);
		listView.setAdapter(adapter);
		// Statuses "0", "2" and "3" hide the invite row; any other status keeps it visible.
		if(("0").equals(matter.getStatus()) || ("2").equals(matter.getStatus()) || ("3").equals(matter.getStatus())){
			setInviteGone();
		}
		

		// Starts a refresh right after setup; the onStart listener registered above is what loads
		// the members.
		listView.refresh();
	}
	
	/**
	 * Created on the main thread, so result codes posted by the biz from worker threads are
	 * handled on the UI thread.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CodeConstans.LEAGUER_ADD_OK:
				// The list already shows the change, so success only clears the pending sets;
				// showInviteToast must run first because it reads them.
				showInviteToast();
				removeUsers.clear();
				newUsers.clear();
				break;
			case CodeConstans.LEAGUER_ADD_FAIL:
				ToastUtils.showToast(getActivity(), "邀请失败");
				// Only the users added here are taken back out; the list is not otherwise
				// restored.
				users.removeAll(newUsers);
				removeUsers.clear();
				newUsers.clear();
				adapter.notifyDataSetChanged();
				break;
			case CodeConstans.LEAGUER_LIST_OK:
				listView.setRefreshSuccess("加载成功");
				users.clear();
				// Replaces the whole list with the server copy, then caches each member's avatar
				// in preferences keyed by user name.
				users.addAll((ArrayList<User>) msg.getData().getSerializable("key_data"));
				adapter.notifyDataSetChanged();
				for (int i = 0; i < users.size(); i++) {
					User user = users.get(i);
					SharedPreferencesHelper.getInstance(getActivity()).putValue(user.getUname(), user.getUserAvatar());
				}
				break;
			case CodeConstans.LEAGUER_LIST_FAIL:
				listView.setRefreshFail("加载失败");
				break;
			default:
				break;
			}
			
		};
	};
	
	protected void refresh() {
		getLeaguersFromServer(matter.getRoom_id());
	}
	
	public void setInviteGone(){
		if(rlInviteLeaguer.getVisibility() == View.VISIBLE){
			rlInviteLeaguer.setVisibility(View.GONE);
		}
	}
	
	private void getLeaguersFromServer(final String matterId) {
		// biz is assigned only here, so inviteNewUsers depends on a refresh having run first.
		biz = Factory.newProjectLeaguerBiz(getActivity());
		//向服务器端请求成员信息
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				biz.getMatterLeaguer(handler,matter.getRoom_id());
			}
		});
	}

	@Override
	public void onItemClick(ZrcListView parent, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(),ContactDetailsActivity.class);
		intent.putExtra("contact", users.get(position));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_projectProgress_inviteLeaguer:
			Intent intent = new Intent(getActivity(),ContactsActivity.class);
			intent.putExtra("issingle", false);//启动多选
			// Passes the current members so the contacts screen can show them already checked.
			intent.putExtra("check_users", users);
			startActivityForResult(intent, CodeConstans.REQUEST_CODE_CONTANCTS);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1000 for the contacts request is handled; any other result leaves the
		// members unchanged.
		if(requestCode == CodeConstans.REQUEST_CODE_CONTANCTS && resultCode == 1000){
			ArrayList<User> list = (ArrayList<User>) data.getSerializableExtra("check_users");
			//加入的新成员,存在于新选择的成员集合,不存在于老成员集合
			newUsers = new ArrayList<User>();
			//被移出的成员
			removeUsers = new ArrayList<User>();
			//获取加入的新成员
			for (int i = 0; i < list.size(); i++) {
				User user = list.get(i);
				// Entries with an empty user id are skipped when comparing, in both loops.
				if(TextUtils.isEmpty(user.getUserId())){
					continue;
				}else{
					boolean isAdd = true;
					for (int j = 0; j < users.size(); j++) {
						if(users.get(j).getUserId().equals(user.getUserId())){
							isAdd = false;
							break;
						}
					}
					if(isAdd){
						newUsers.add(user);
					}
				}
			}
			//获取被移除的成员,移出自己,但是不能被添加
			for (int i = 0; i < users.size(); i++) {
				User user = users.get(i);
				if(TextUtils.isEmpty(user.getUserId())){
					continue;
				}else{
					boolean isAdd = true;
					for (int j = 0; j < list.size(); j++) {
						if(user.getUserId().equals(list.get(j).getUserId())){
							isAdd = false;
							break;
						}
					}
					if(isAdd){
						if(user.getUserId().equals(Account.getUserID(getActivity()))){
							this.user = user;
						}else{
							removeUsers.add(user);
						}
					}
				}
			}
			// Example: old users [A, B, me], picked [B, C]: newUsers is [C], removeUsers is [A],
			// and me goes into this.user. If both sets are empty, nothing is sent.
			if(newUsers.size()<=0 && removeUsers.size()<=0){
				//没有人员发生变化不需要更新显示
				return;
			}else{
				// A non-creator's removals are ignored here, so the example list becomes [A, B,
				// me, C].
				if(!matter.getUser_id().equals(Account.getUserID(getActivity()))){
					//老成员只能不能移除成员,只能添加新成员
					users.addAll(newUsers);
				}else{
					//创建者按新选择的成员重建列表
					users.clear();
					if(this.user != null){
						//添加自己
						users.add(0, this.user);
						this.user = null;
					}
					// The creator's list becomes [me, B, C]; every picked entry is added,
					// including those with empty ids skipped above.
					users.addAll(list);
				}
				adapter.notifyDataSetChanged();
				
				// Sends the whole member list, not just the newcomers.
				inviteNewUsers(users);
			}
		}
	}
	
	/**
	 * Each real name is followed by a space, so the result ends with a trailing space; an empty
	 * list gives "".
	 */
	public String appendUserName(ArrayList<User> users){
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < users.size(); i++) {
			builder.append(users.get(i).getRealName()).append(" ");
		}
		return builder.toString();
	}


	/**
	 * 把用户加入到事情聊天室
	 * @param users
	 */
	public void inviteNewUsers(ArrayList<User> users) {
	
		// Joins ids with "#" and no trailing separator: [u1, u2, u3] gives "u1#u2#u3".
		StringBuilder members = new StringBuilder();
		for (int i = 0; i < users.size(); i++) {
			User user = users.get(i);
			if(i == users.size() - 1){
				members.append(user.getUserId());
			}else{
				members.append(user.getUserId() + "#");
			}
		}

		final String mem = members.toString();
		//向服务器端申请添加联系人
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				biz.addLeaguer(handler,matter.getRoom_id(),mem);
			}
		});
	}
	

	/**
	 * Relies on newUsers and removeUsers still holding this round's changes; the handler clears
	 * them only after this returns.
	 */
	private void showInviteToast(){
		String msg = "";
		if(!matter.getUser_id().equals(Account.getUserID(getActivity()))){
			if(removeUsers.size() > 0){
				//非创建者不能移除成员
				String removeUser = appendUserName(removeUsers);
				ToastUtils.showToast(getActivity(), "邀请成功,但是您没有权限移除:" + removeUser + "这些成员");
			}else{
				ToastUtils.showToast(getActivity(), "邀请成功");
			}

			// The chat text is built even when no one new was invited.
			msg += "邀请了:"+appendUserName(newUsers) + "加入";
		}else{
			//创建者能添加数据
			String info = "";
			
			if(removeUsers.size() > 0){
				String removerUser = appendUserName(removeUsers);
				info += "已经为您移除成员:"+removerUser;
				msg += "移除了:"+removerUser;
			}
			
			// The removal and invite lines are joined by a newline only when there is a removal
			// line; if nothing changed, no toast is shown.
			if(!TextUtils.isEmpty(info)){
				info += "\n";
			}
			
			if(newUsers.size() > 0){
				String inviteUser = appendUserName(newUsers);
				info += "已经为您邀请成员:"+inviteUser;
				msg += "邀请了:"+inviteUser;
			}
			if(!TextUtils.isEmpty(info)){
				ToastUtils.showToast(getActivity(), info);
			}
		}
		
		// The chat text is the current user's real name followed directly by msg. It is sent as a
		// "word" message through the host activity, which must be a ProjectCommunicationActivity
		// or the cast fails.
		ChatMessageBody cmb  = new ChatMessageBody();
		cmb.setType("word");
		cmb.setBody(Account.getRealName(getActivity()) + msg);
		((ProjectCommunicationActivity)getActivity()).sendTask(cmb);
		
	}


}
