/*
 * Shows another member's profile and lets the viewer assign that member a task within a matter.
 * The screen is opened by an intent whose data URI ends in "userId#matterId". onCreate binds the
 * views and sets the titles, then handleIntent parses the URI. If the id is the current account,
 * it redirects to PersonalCenterActivity; otherwise it loads the User and fills the views. Task
 * assignment runs addProjectTask on JobChatService.netWorkServices and reports back through the
 * handler, which on success posts a "task" chat message to the matter room. Every later step reads
 * the user and matterId fields that handleIntent sets.
 */
package com.solsazo.jobchat.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.MatterBiz;
import com.solsazo.jobchat.biz.implAsmack.ProjectProgressBiz;
import com.solsazo.jobchat.biz.implAsmack.UserBiz;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.dao.MatterDao;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.ImageLoaderUtil;
import com.solsazo.jobchat.util.ToastUtils;
import com.meg7.widget.CustomShapeImageView;

public class PersonalDataActivity extends AbsActionBarActivity implements View.OnClickListener {
	private CustomShapeImageView ivLeaguerIcon;
	private TextView tvLeaguerName;
	private TextView tvAccountName;
	private TextView tvDepartmentName;
	private TextView tvJobName;
	private TextView tvPhoneNumber;
	private TextView tvEmail;
	private Button btnSendMessage;
	private Button btnAllocateTask;
	
    private User user;
    private String matterId;//项目ID

	/**
	 * Created on the thread that builds the activity, so handleMessage runs there. It is passed to
	 * both addProjectTask and communicationBiz.sendMessage, and it dismisses the progress dialog
	 * on every message it receives, whatever its what value.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DialogUtil.dissmissDialog();
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case CodeConstans.TASK_ADD_OK:// 添加任务成功
				// Builds the announcement for the matter room. The subject is the task name only
				// when the bundle carries a non-empty one, and the body names the current
				// account's real name and the assignee from the user field.
				ChatMessageBody cmb = new ChatMessageBody();
				cmb.setType("task");
				if(!TextUtils.isEmpty(bundle.getString("taskName"))){
					cmb.setSubject(bundle.getString("taskName"));
				}
				if(!TextUtils.isEmpty(bundle.getString("taskId"))){
					cmb.setTaskId(bundle.getString("taskId"));
				}
				cmb.setBody(Account.getRealName(PersonalDataActivity.this)
						+ "创建了一个任务" + "\n" + "分配给了:"
						+ user.getRealName());
				// matterId is the room target here; it is the second part of the intent URI parsed
				// in handleIntent.
				JobChatService.communicationBiz.sendMessage(handler, matterId,
						cmb.toJsonString());
				ToastUtils.showToast(PersonalDataActivity.this,
						R.string.project_progress_fragment_add_task_ok);
				break;
			case CodeConstans.TASK_ADD_FAIL:// 添加任务失败
				ToastUtils.showToast(PersonalDataActivity.this,
						R.string.project_progress_fragment_add_task_fail);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_personal_data);
	    initViews();
	    initValues();
	    handleIntent();
    }
	
	private void initViews(){
		ivLeaguerIcon = (CustomShapeImageView) findViewById(R.id.iv_personal_data_leaguer_Icon);
		tvLeaguerName = (TextView) findViewById(R.id.tv_personal_data_leaguer_name);
		tvAccountName = (TextView) findViewById(R.id.tv_personal_data_account_name);
		tvDepartmentName = (TextView) findViewById(R.id.tv_personal_data_department_name);
		tvJobName = (TextView) findViewById(R.id.tv_personal_data_job_name);
		tvPhoneNumber = (TextView) findViewById(R.id.tv_personal_data_phone_name);
		tvEmail = (TextView) findViewById(R.id.tv_personal_data_email_name);
		btnSendMessage = (Button) findViewById(R.id.bt_personal_data_send_msg);
		btnSendMessage.setOnClickListener(this);
		btnAllocateTask = (Button) findViewById(R.id.bt_personal_data_allocate_task);
		btnAllocateTask.setOnClickListener(this);
	}
	
	private void initValues(){
		setCenterTitle("成员信息");
		setActionBarTitle(getResources().getString(R.string.all_back));
	}
	
	/**
	 * Precondition: intent data must be present and its last path segment must contain "#", or
	 * getData().toString() or data[1] throws. Example: a URI ending ".../15#302" gives url
	 * "15#302", data[0] "15" (the member) and matterId "302".
	 */
	private void handleIntent(){
		Intent intent = getIntent();
		String url = intent.getData().toString();
		url = url.substring(url.lastIndexOf("/")+1);
		String[] data = url.split("#");
		matterId = data[1];
		// Viewing one's own id opens PersonalCenterActivity instead and finishes this screen, so
		// this path never reaches updateViews for the current account.
		if(Account.getUserID(this).equals(data[0])){
			Intent intent2 = new Intent(this,PersonalCenterActivity.class);
			intent2.putExtra("uid", Account.getUserID(this));
			startActivity(intent2);
			finish();
		} else {
			UserBiz biz = Factory.newUserBiz(this);
			user = biz.getUserById(data[0]);
			// When getUserById finds no member, the screen closes, so later code can assume user
			// is non-null.
			if(user!=null){
				updateViews();
			} else {
				finish();
			}
		}
	}
	
	private void updateViews() {
		String iconUrl = user.getUserAvatar();
		// The image name is the text after the last "/", so ".../avatar/u15.png" gives "u15.png".
		// It is passed to ImageLoaderUtil together with the full URL.
		String imageName = iconUrl.substring(iconUrl.lastIndexOf("/") + 1);
		ImageLoaderUtil.disPlayImage(this, iconUrl, imageName, ivLeaguerIcon);
		tvLeaguerName.setText(user.getRealName());
		tvAccountName.setText(user.getEmail());
		tvDepartmentName.setText(user.getDepartmentName());
		tvJobName.setText(user.getJobTitle());
		tvPhoneNumber.setText(user.getPhoneNumber());
		tvEmail.setText(user.getEmail());
		if(user.getUserId().equals(Account.getUserID(this))){
			if(btnSendMessage.getVisibility()==View.VISIBLE){
				btnSendMessage.setVisibility(View.GONE);
			}
		}else{
			if(btnSendMessage.getVisibility() == View.GONE){
				btnSendMessage.setVisibility(View.VISIBLE);
			}
		}
		//发送消息按钮始终隐藏
		btnSendMessage.setVisibility(View.GONE);
	}
	
	/**
	 * super.onClick runs after either case, including after finish() in the send-message case.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_personal_data_send_msg:
			MatterBiz matterBiz = Factory.newMatterBiz(this);
			// Reuses the existing one-to-one chat matter with this member; a new one is built and
			// stored only when none exists.
			Matter matter = matterBiz.queryPrivateMatter(user);
			if(matter==null){
				matter = new Matter();
				// Times are stored as Unix seconds in string form, so 12345678 ms gives "12345".
				matter.setCreate_time(String.valueOf(System.currentTimeMillis()/1000));
				matter.setBegin_time(String.valueOf(System.currentTimeMillis()/1000));
				matter.setMember_list(user.getUserId());
				matter.setUser_id(Account.getUserID(this));
				matter.setLogo(user.getUserAvatar());
				// The room id puts the other member first, as "theirId#myId". PrivateChatActivity
				// reads the part before "#" as the chat partner, so this order must be kept.
				matter.setRoom_id(user.getUserId()+"#"+Account.getUserID(this));
				matter.setStatus("1");
				matter.setTitle(user.getRealName());
				matter.setType("chat");
				MatterDao dao = JobChatService.matterDao;
				dao.insert(matter);
			}
			// The Matter, new or found, travels as a Serializable extra under "matter", the key
			// PrivateChatActivity reads; this screen then finishes.
			Intent intent = new Intent(this,PrivateChatActivity.class);
			intent.putExtra("matter", matter);
			startActivity(intent);
			finish();
			break;
		case R.id.bt_personal_data_allocate_task:
			showAllocateTaskDialog();
			break;
		}
		super.onClick(v);
	}
	
	/**
	 * The dialog reuses the create-task layout with its hint hidden and a title naming the member.
	 * The positive button checks the entered name and starts the work; the negative one only
	 * closes the dialog.
	 */
	private void showAllocateTaskDialog() {
		final View textEntryView = View.inflate(this,
				R.layout.alert_dialog_create_task, null);
		final TextView textTitleView = (TextView) textEntryView
				.findViewById(R.id.tv_alert_dialog_title);
		textTitleView.setText("给"+user.getRealName()+"分配任务");
		final TextView textView = (TextView) textEntryView
				.findViewById(R.id.tv_alert_dialog_hint);
		textView.setVisibility(View.GONE);
		final EditText etTaskName = (EditText) textEntryView
				.findViewById(R.id.et_alert_dialog_content);
		new AlertDialog.Builder(this)
				.setView(textEntryView)
				.setPositiveButton(R.string.alert_dialog_positive,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// An empty task name shows a prompt and sends nothing, so no
								// progress dialog is left open waiting for a handler message to
								// dismiss it.
								if (!TextUtils.isEmpty(etTaskName.getText()
										.toString())) {
									DialogUtil.showProgressDialog(
											PersonalDataActivity.this, "正在分配");
									// The request runs on the shared network executor, and the
									// EditText text is read inside the task. The outcome comes
									// back to handler as what 24 or 25.
									JobChatService.netWorkServices
											.execute(new Runnable() {
												@Override
												public void run() {
													ProjectProgressBiz biz = Factory
															.newProjecetProgressBiz(PersonalDataActivity.this);
													biz.addProjectTask(
															handler,
															matterId,
															etTaskName
																	.getText()
																	.toString(),
															user.getUserId());
												}
											});
								} else {
									ToastUtils.showToast(
											PersonalDataActivity.this, "请输标题");
								}
							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create().show();
	}
}
