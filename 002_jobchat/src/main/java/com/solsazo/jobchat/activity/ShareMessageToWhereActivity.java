/*
 * Lets the user forward the chat message passed in the "cmb" extra to the dynamic feed, to
 * contacts, or into one of the listed matters. A feed share is built as an MShare and sent by
 * PubSendPacket on the shared network executor. A matter share re-stamps cmb and sends it to that
 * matter's room through communicationBiz. Both paths show a progress dialog and report through
 * handler, which dismisses the dialog, shows a toast, and finishes the activity on success. The
 * three contact rows open ContactsActivity with request code 1004, and onActivityResult reads the
 * chosen users back.
 */
package com.solsazo.jobchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.adapter.MattersSimpleAdapter;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.entity.MShare;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.ToastUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareMessageToWhereActivity extends AbsActionBarActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private RelativeLayout rlDynamic;
	private RelativeLayout rlCompany;
	private RelativeLayout rlCustom;
	private RelativeLayout rlPrivate;
	private ListView listView;
	private MattersSimpleAdapter adapter;
	private ArrayList<Matter> matters;
	/**
	 * The message being shared, read from the "cmb" extra in initValues; every share path reads
	 * it, and onItemClick overwrites its id, user and time before sending.
	 */
	private ChatMessageBody cmb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_message_to_where);

		initViews();
		initValues();
	}

	private void initViews() {

		rlDynamic = (RelativeLayout) findViewById(R.id.rl_share_message_to_where_dynamic);
		rlCompany = (RelativeLayout) findViewById(R.id.rl_share_message_to_where_company);
		rlCustom = (RelativeLayout) findViewById(R.id.rl_share_message_to_where_custom);
		rlPrivate = (RelativeLayout) findViewById(R.id.rl_share_message_to_where_private);
		listView = (ListView) findViewById(R.id.lv_share_message_to_where_matter);

	}

	private void initValues() {
		setCenterTitle("分享到");
		getActionBar().setDisplayHomeAsUpEnabled(false);
		cmb = (ChatMessageBody) getIntent().getSerializableExtra("cmb");
		rlDynamic.setOnClickListener(this);
		rlCompany.setOnClickListener(this);
		rlCustom.setOnClickListener(this);
		rlPrivate.setOnClickListener(this);
		listView.setOnItemClickListener(this);

		// Only matters with status "1" are listed; onItemClick indexes this same list by row
		// position, so the adapter must keep its order.
		matters = Factory.newMatterBiz(this).queryStatusMatter("1", null);
		adapter = new MattersSimpleAdapter(this, matters);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 唱活
		case R.id.rl_share_message_to_where_dynamic:
			sendShare();
			break;
		// 公司
		case R.id.rl_share_message_to_where_company:
			Intent companyIntent = new Intent(this, ContactsActivity.class);
			// All three contact rows start the same screen with request code 1004, the code
			// onActivityResult checks for.
			startActivityForResult(companyIntent, 1004);
			break;
		// 分组
		case R.id.rl_share_message_to_where_custom:

			Intent customIntent = new Intent(this, ContactsActivity.class);
			startActivityForResult(customIntent, 1004);
			break;
		// 私人
		case R.id.rl_share_message_to_where_private:
			Intent privateIntent = new Intent(this, ContactsActivity.class);
			startActivityForResult(privateIntent, 1004);
			break;

		default:
			break;
		}
	}

	public void sendShare() {
		final MShare share = new MShare();
		// The content depends on the type: "word" shares only the body; "text" and unrecognised
		// types share subject and body joined by a colon, so subject "A" and body "B" give "A:B";
		// when the type derived from the subject is "img", the subject becomes the text and the
		// body is the single image entry.
		if ("word".equals(cmb.getType())) {// 文字
			share.setContent(cmb.getBody());
		} else if ("text".equals(cmb.getType())) {
			share.setContent(cmb.getSubject() + ":" + cmb.getBody());
		} else if ("img".equals(ChatMessageBody.getType(cmb.getSubject()))) {// 图片
			share.setContent(cmb.getSubject());
			ArrayList<String> images = new ArrayList<String>();
			images.add(cmb.getBody());
			share.setImages(images);
		} else {
			share.setContent(cmb.getSubject() + ":" + cmb.getBody());
		}

		DialogUtil.showProgressDialog(this, "正在分享");

		JobChatService.netWorkServices.execute(new Runnable() {

			@Override
			public void run() {

				// Runs on the network executor, off the UI thread; the reply is a JSON string or
				// null.
				String json = PubSendPacket.sendShare(
						ShareMessageToWhereActivity.this, share.getContent(),
						share.getImages(), share.getId());

				Message msg = Message.obtain();
				try {

					// The return still runs the finally block, so a null reply is posted to
					// handler as failure code 2.
					if (json == null) {
						msg.what = 2;
						return;
					}
					JSONObject jsonObject = new JSONObject(json.toString());
					// A reply without is_ok leaves what at 0, which handler only uses to dismiss
					// the dialog.
					if (jsonObject.has("is_ok")) {
						if (jsonObject.getString("is_ok").equals("1")) {
							msg.what = 1;

						} else {
							msg.obj = jsonObject.getString("info");
							msg.what = 2;

						}

					}

				} catch (JSONException e) {
					msg.what = 2;
					e.printStackTrace();
				} finally {
					handler.sendMessage(msg);
				}
			}
		});

	}

	/**
	 * Created while the activity is constructed, so it handles messages on the UI thread; codes 1
	 * and 2 come from sendShare, and onItemClick passes this same handler to
	 * communicationBiz.sendMessage.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			DialogUtil.dissmissDialog();
			switch (msg.what) {
			case 1:
				ToastUtils.showToast(ShareMessageToWhereActivity.this, "分享成功");
				finish();
				break;
			case 2:
				ToastUtils.showToast(ShareMessageToWhereActivity.this, "分享失败");
				break;
			case CodeConstans.SEND_GROUPCHAT_MESSAGE_OK:
				ToastUtils.showToast(ShareMessageToWhereActivity.this, "分享成功");
				finish();
				break;
			case CodeConstans.SEND_GROUPCHAT_MESSAGE_FAIL:
				ToastUtils.showToast(ShareMessageToWhereActivity.this, "分享失败");
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		final Matter matter = matters.get(position);
		// 转发是该事项里的一条新消息：自己的 id、发送人和时间
		cmb.setId(cmb.getRandomId());
		cmb.setUserId(Account.getUserID(this));
		// The time is stored as whole seconds in a string, so 12345678 ms becomes "12345".
		cmb.setTime(System.currentTimeMillis() / 1000 + "");
		DialogUtil.showProgressDialog(this, "正在分享");
		JobChatService.netWorkServices.execute(new Runnable() {

			@Override
			public void run() {
				
				JobChatService.communicationBiz.sendMessage(
						handler, matter.getRoom_id(), cmb.toJsonString());

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Only a 1004 request answered with result code 1000 is read; any other pair goes straight
		// to the superclass.
		if (requestCode == 1004
				&& resultCode == 1000) {
			ArrayList<User> users = (ArrayList<User>) intent
					.getSerializableExtra("check_users");
			atSomeOne(users);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void atSomeOne(final ArrayList<User> users) {
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				// Joins the chosen user ids with "#" and no trailing separator, so ids 3, 5 and 9
				// give "3#5#9"; an empty list gives "".
				String members = "";
				for (int i = 0; i < users.size(); i++) {
					if (i == users.size() - 1) {
						members = members + users.get(i).getUserId();
					} else {
						members = members + users.get(i).getUserId() + "#";
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.share_message_to_where, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		int id = item.getItemId();

		// The cancel menu item behaves like the back key; every other item is left to the
		// superclass.
		if (id == R.id.menu_share_menu_to_where_cancle) {

			onBackPressed();
			result = true;

		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;

	}

}
