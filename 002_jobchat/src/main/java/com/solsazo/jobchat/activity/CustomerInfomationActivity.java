/*
 * Shows a contact's profile, passed in the intent under "contact", and lets the user edit its note
 * and phone, resend an invitation, share it to the public list or remove it. Edits go through a
 * PubInputDialog whose listener writes the new value into the User and reveals the save menu item.
 * Saving and the other server actions are posted as Runnables to askHandler. Each one calls a
 * PubSendPacket method, parses the JSON reply and sends a result Message to handler, which toasts
 * and updates the screen. The fields tag and type carry state between the click handlers, the
 * dialog listener and the requests.
 */
package com.solsazo.jobchat.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.dialog.PubInputDialog;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.ImageUtil;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.util.Worker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInfomationActivity extends AbsActionBarActivity {

	/**
	 * Contact being shown; edits change it in place, and editUser sends its current phone, note
	 * and id.
	 */
	private User user;

	private ImageView iv_userIcon;

	private TextView tv_account, tv_account_title, tv_email, tv_info, tv_phone,
			tv_form, tv_userRealName;

	private LinearLayout layout_share, layout_from;

	private Button btn_invitation, btn_delete;
	/**
	 * Defaults to 1; a value of 2 hides the invite and delete buttons, and any value other than 1
	 * is sent to the server as "2" when saving.
	 */
	private int type = 1;

	private MenuItem menu_save;

	/**
	 * Requests are posted here, so they run on the looper that Worker provides rather than through
	 * handler; each one reports back by sending a Message to handler.
	 */
	private Handler askHandler = new Handler(new Worker(
			JobChatApplication.getInstance()).getLooper());

	/**
	 * Message codes for handler, chained from 1011 so the four stay distinct: 1011, 1012, 1013 and
	 * 1014.
	 */
	private static final int REQUEST_SUCCESS = 1011;
	private static final int REQUEST_FAIL = REQUEST_SUCCESS + 1;
	private static final int EDIT_SUCCESS = REQUEST_FAIL + 1;
	private static final int DELETE_SUCCESS = EDIT_SUCCESS + 1;

	/**
	 * Created in a field initializer with no looper argument, so it binds to the looper of the
	 * thread that builds the activity and its cases run there; msg.obj carries the server's info
	 * text or is null.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages whose what matches no case are ignored without a toast, such as the empty
			// Message sent when a reply is null or lacks is_ok.
			switch (msg.what) {
			case REQUEST_SUCCESS:
				if (msg.obj != null) {
					ToastUtils.showToast(CustomerInfomationActivity.this,
							msg.obj.toString());
				} else {
					ToastUtils.showToast(CustomerInfomationActivity.this, "获取数据失败");
				}
				break;
			case REQUEST_FAIL:
				if (msg.obj != null) {
					ToastUtils.showToast(CustomerInfomationActivity.this,
							msg.obj.toString());
				} else {
					ToastUtils.showToast(CustomerInfomationActivity.this, "获取数据失败");
				}
				break;
			// Hides the save item again once the server accepts the edit; a failed save arrives as
			// REQUEST_FAIL, so the item stays visible for another try.
			case EDIT_SUCCESS:
				if (msg.obj != null) {
					ToastUtils.showToast(CustomerInfomationActivity.this,
							msg.obj.toString());
				}
				menu_save.setVisible(false);
				break;
			case DELETE_SUCCESS:
				if (msg.obj != null) {
					ToastUtils.showToast(CustomerInfomationActivity.this,
							msg.obj.toString());
				} else {
					ToastUtils.showToast(CustomerInfomationActivity.this, "获取数据失败");
				}
				// Closes the screen after removal, whether or not info text was present.
				finish();
				break;
			}

		};
	};
	private PubInputDialog.PubDialogListener dialogListener;
	private PubInputDialog inputDialog;
	/**
	 * Which field the input dialog is editing: 0 for the note held in region_lv1, 1 for the phone;
	 * onClick sets it before show so that ok() writes the right field.
	 */
	private int tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_info);
		setCenterTitle("个人资料");
		setActionBarTitle(this.getResources().getString(R.string.all_back));
		// When no contact is passed, views, values and the dialog are all skipped, so no click
		// listeners are attached.
		user = (User) getIntent().getSerializableExtra("contact");
		type = getIntent().getIntExtra("type", 1);
		if (user != null) {
			initView();
			initValues();
			// Must come after initView, because initView creates dialogListener; built any
			// earlier, the dialog would receive null.
			inputDialog = new PubInputDialog(this, dialogListener);
		}
	}

	private void initView() {

		iv_userIcon = (ImageView) findViewById(R.id.iv_personal_data_leaguer_Icon);
		tv_account = (TextView) findViewById(R.id.tv_personal_data_account_name);
		tv_account_title = (TextView) findViewById(R.id.tv_personal_data_account_title);
		tv_email = (TextView) findViewById(R.id.customer_info_email);
		tv_info = (TextView) findViewById(R.id.customer_info_info);
		tv_phone = (TextView) findViewById(R.id.customer_info_phone);
		tv_form = (TextView) findViewById(R.id.customer_info_from);
		tv_userRealName = (TextView) findViewById(R.id.tv_personal_data_leaguer_name);

		layout_share = (LinearLayout) findViewById(R.id.customer_info_share);
		layout_from = (LinearLayout) findViewById(R.id.layout_from);
		btn_invitation = (Button) findViewById(R.id.customer_info_invita);
		btn_delete = (Button) findViewById(R.id.customer_info_delete);
		// Contacts opened with type 2, or whose region_lv2 is exactly "1", get a read-only view:
		// the buttons are hidden and no click listeners are attached to the note, phone or share
		// rows.
		if (type == 2 || user.getRegion_lv2().equals("1")) {
			btn_invitation.setVisibility(View.GONE);
			btn_delete.setVisibility(View.GONE);
		} else {
			tv_info.setOnClickListener(this);
			tv_phone.setOnClickListener(this);
			layout_share.setOnClickListener(this);
			btn_invitation.setOnClickListener(this);
			btn_delete.setOnClickListener(this);
		}
		dialogListener = new PubInputDialog.PubDialogListener() {

			@Override
			public void ok(String string) {
				// Dismisses first, so the early returns below still close the dialog; entering the
				// value already stored changes nothing and leaves the save item as it was.
				inputDialog.dismiss();
				switch (tag) {
				case 0:// info
					if (string.equals(user.getRegion_lv1()))
						return;
					// Relies on menu_save, which is only assigned once onCreateOptionsMenu has
					// run.
					menu_save.setVisible(true);
					user.setRegion_lv1(string);
					tv_info.setText(string);
					break;
				case 1:// phone
					if (string.equals(user.getPhoneNumber()))
						return;
					menu_save.setVisible(true);
					user.setPhoneNumber(string);
					tv_phone.setText(string);
					break;
				}

			}

			@Override
			public void cancel() {

			}
		};

	}

	private void initValues() {
		ImageUtil.loadImage(user.getUserAvatar(), iv_userIcon,
				CustomerInfomationActivity.this);
		// Uses endsWith, unlike the equals check in initView. A value such as "11" therefore shows
		// the email as the account, while initView still keeps the buttons.
		if (user.getRegion_lv2().endsWith("1")) {
			tv_account.setText(user.getEmail());
		} else {
			tv_account_title.setText("未注册用户");
			tv_account.setVisibility(View.INVISIBLE);
		}
		tv_email.setText(user.getEmail());
		tv_phone.setText(user.getPhoneNumber());
		tv_userRealName.setText(user.getRealName());
		tv_info.setText(user.getRegion_lv1());

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.customer_info_share:
			// Passing 1 selects sharing in showMDialog; the delete button below passes 0.
			showMDialog(1);
			break;
		case R.id.customer_info_info:
			tag = 0;
			inputDialog.setStrTitle("备注");
			inputDialog.setStrHint("备注信息");
			// Prefills the dialog with the stored value so that ok() can tell whether it changed.
			inputDialog.setStrInput(user.getRegion_lv1());
			inputDialog.setPutType(InputType.TYPE_CLASS_TEXT);
			inputDialog.show();
			break;
		case R.id.customer_info_phone:
			tag = 1;
			inputDialog.setStrTitle("编辑电话");
			inputDialog.setStrHint("输入电话");
			inputDialog.setStrInput(user.getPhoneNumber());
			inputDialog.setPutType(InputType.TYPE_CLASS_PHONE);
			inputDialog.show();
			break;
		case R.id.customer_info_invita:
			invateAgain();
			break;
		case R.id.customer_info_delete:
			showMDialog(0);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_personal_center, menu);
		// Kept so that the dialog listener and EDIT_SUCCESS can show and hide the save item.
		menu_save = menu.findItem(R.id.menu_save);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_save:
			editUser();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 保存修改内容
	 */
	private void editUser() {
		askHandler.post(new Runnable() {

			@Override
			public void run() {
				DialogUtil.showProgressDialog(CustomerInfomationActivity.this,
						"数据保存中。。");
				// Sends the whole editable state each time (phone, note and id), not just the
				// field that changed.
				Map<String, String> params = new HashMap<String, String>();
				params.put("mobile", user.getPhoneNumber());
				params.put("note", user.getRegion_lv1());
				params.put("user_id", user.getUserId());
				// Example: type 1 sends "1"; type 2 or any other value sends "2".
				if (type == 1) {
					params.put("type", type + "");
				} else {
					params.put("type", "2");
				}

				Message msg = new Message();
				try {
					String json = PubSendPacket.editInvaterInfo(
							CustomerInfomationActivity.this, params);
					// Returning inside try still runs the finally block, so the progress dialog
					// closes and an empty Message with what 0 reaches handler, which no case
					// handles.
					if (json == null)
						return;
					JSONObject jsonObject = new JSONObject(json.toString());
					if (jsonObject.has("is_ok")) {
						String code = jsonObject.getString("is_ok");
						// info is read before the code is applied. If info is missing, getString
						// throws, the catch sets REQUEST_FAIL and obj stays null, so handler shows
						// its fallback text.
						msg.obj = jsonObject.getString("info");
						// Only the string "1" counts as success; for example,
						// {"is_ok":"0","info":"x"} becomes REQUEST_FAIL and toasts "x".
						if (code.equals("1")) {
							msg.what = EDIT_SUCCESS;
						} else {
							msg.what = REQUEST_FAIL;
						}
						msg.obj = jsonObject.getString("info");
					}
				} catch (JSONException e) {
					msg.what = REQUEST_FAIL;
					e.printStackTrace();
				} finally {
					// Runs on every exit from the try, including the null return, so the dialog is
					// closed and handler gets a Message on each path.
					DialogUtil.dissmissDialog();
					handler.sendMessage(msg);
				}

			}
		});
	}

	/**
	 * 重新发送邀请邮件
	 */
	private void invateAgain() {
		askHandler.post(new Runnable() {

			@Override
			public void run() {
				DialogUtil.showProgressDialog(CustomerInfomationActivity.this,
						"发送邮件中。。");
				Message msg = new Message();
				try {
					String json = PubSendPacket.sendInvitationAgain(
							CustomerInfomationActivity.this, user.getEmail());
					if (json == null)
						return;
					JSONObject jsonObject = new JSONObject(json.toString());
					if (jsonObject.has("is_ok")) {
						String code = jsonObject.getString("is_ok");
						msg.obj = jsonObject.getString("info");
						if (code.equals("1")) {
							// Success maps to REQUEST_SUCCESS, which only toasts and leaves the
							// screen unchanged.
							msg.what = REQUEST_SUCCESS;
						} else {
							msg.what = REQUEST_FAIL;
						}
						msg.obj = jsonObject.getString("info");
					}
				} catch (JSONException e) {
					msg.what = REQUEST_FAIL;
					e.printStackTrace();
				} finally {
					DialogUtil.dissmissDialog();
					handler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * 分到公共列表
	 */
	private void shareToPub() {

		askHandler.post(new Runnable() {

			@Override
			public void run() {
				DialogUtil.showProgressDialog(CustomerInfomationActivity.this,
						"发送邮件中。。");
				Message msg = new Message();

				try {
					// Parses the reply the same way as editUser; success becomes REQUEST_SUCCESS.
					String json = PubSendPacket.shareInvitation(
							CustomerInfomationActivity.this, user.getUserId());
					if (json == null)
						return;
					JSONObject jsonObject = new JSONObject(json.toString());
					if (jsonObject.has("is_ok")) {
						String code = jsonObject.getString("is_ok");
						msg.obj = jsonObject.getString("info");
						if (code.equals("1")) {
							msg.what = REQUEST_SUCCESS;
						} else {
							msg.what = REQUEST_FAIL;
						}
						msg.obj = jsonObject.getString("info");
					}
				} catch (JSONException e) {
					msg.what = REQUEST_FAIL;
					e.printStackTrace();

				} finally {
					DialogUtil.dissmissDialog();
					handler.sendMessage(msg);
				}
			}
		});

	}

	/**
	 * 移除该联系人
	 */
	private void delete() {

		askHandler.post(new Runnable() {

			@Override
			public void run() {
				DialogUtil.showProgressDialog(CustomerInfomationActivity.this,
						"发送邮件中。。");
				Message msg = new Message();

				try {
					// Passes type along with the id. Only DELETE_SUCCESS closes the screen; a
					// refusal stays as a REQUEST_FAIL toast.
					String json = PubSendPacket.deleteInvitation(
							CustomerInfomationActivity.this, user.getUserId(),
							type);
					if (json == null)
						return;
					JSONObject jsonObject = new JSONObject(json.toString());
					if (jsonObject.has("is_ok")) {
						String code = jsonObject.getString("is_ok");
						msg.obj = jsonObject.getString("info");
						if (code.equals("1")) {
							msg.what = DELETE_SUCCESS;
						} else {
							msg.what = REQUEST_FAIL;
						}
						msg.obj = jsonObject.getString("info");
					}
				} catch (JSONException e) {
					msg.what = REQUEST_FAIL;
					e.printStackTrace();
				} finally {
					DialogUtil.dissmissDialog();
					handler.sendMessage(msg);
				}
			}
		});

	}

	/**
	 * Asks for confirmation before either server action: isdelete 1 shares the contact to the
	 * public list and any other value removes it. The cancel button does nothing beyond closing
	 * the dialog.
	 */
	protected void showMDialog(final int isdelete) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("提示");
		if (isdelete == 1) {
			builder.setMessage("是否确认分享该联系人到公共列表？");
		} else {
			builder.setMessage("是否确认移除该联系人？");
		}
		// 设置按钮
		builder.setPositiveButton(R.string.version_Positive,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isdelete == 1) {
							shareToPub();
						} else {
							delete();
						}
					}
				});
		builder.setNegativeButton(R.string.version_cancle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 取消事件

					}

				});
		builder.show();
	}

}
