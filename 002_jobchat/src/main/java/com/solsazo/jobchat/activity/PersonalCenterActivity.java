/*
 * Lets a user view and edit a profile. It loads the record for the "uid" intent extra on a
 * background handler and shows it in text rows and an avatar. Name, phone, position and sex are
 * edited in memory through an input dialog and a bottom menu, and any real change sets isChange.
 * The server is updated when back is pressed, and the screen finishes once that save succeeds. A
 * picked or camera photo is written to a timestamped cache file, cropped and uploaded at once, and
 * background work reports back to the UI handler by message code.
 */
package com.solsazo.jobchat.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.dialog.FootMenuDialog;
import com.solsazo.jobchat.dialog.PubInputDialog;
import com.solsazo.jobchat.http.HttpCreater;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.FileFromLocalUtil;
import com.solsazo.jobchat.util.ImageUtil;
import com.solsazo.jobchat.util.JobChatLog;
import com.solsazo.jobchat.util.TimeHelper;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.util.Worker;
import com.meg7.widget.CustomShapeImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心
 */
public class PersonalCenterActivity extends AbsActionBarActivity {
	private LinearLayout layout_header, layout_gender, layout_name,
			layout_position, layout_email, layout_phone;
	private TextView tv_userGender, tv_userEmail, tv_userPhone,
			tv_userPosition, tv_userName;
	private CustomShapeImageView userIcon;

	/**
	 * One input dialog serves name, phone and position; onClick retitles it and sets tag before
	 * each show.
	 */
	private PubInputDialog inputDialog;
	private PubInputDialog.PubDialogListener dialogListener;
	/**
	 * Which field the input dialog is editing: 0 name, 1 phone, 2 position. It is set in onClick
	 * and read in dialogListener.ok.
	 */
	private int tag;

	/**
	 * True once a local edit differs from the loaded value, so onBackPressed saves instead of
	 * leaving; only EDIT_SUCCESS clears it.
	 */
	private boolean isChange;

	private FootMenuDialog<String> footMenuDialog;
	private AdapterView.OnItemClickListener itemClickListener;
	private List<String> strings;
	/**
	 * Target file for the next avatar. It is set when a photo source is picked and read again in
	 * onActivityResult and uploadFile, so it must keep its value between those calls.
	 */
	private String imageFilePath = null;
	private User user;

	/**
	 * Message codes for the UI handler, used alongside CodeConstans.UPLOAD_OK and UPLOAD_FAIL from
	 * the upload path.
	 */
	private static final int REQUEST_SUCCESS = 1011;
	private static final int REQUEST_FAIL = 1012;
	private static final int EDIT_SUCCESS = 1013;
	/**
	 * askDate, editUser and uploadFile post their network work here, on the looper from Worker,
	 * and never to the UI handler.
	 */
	private Handler askHandler;
	Handler handler;
	private String uid;

	public PersonalCenterActivity() {
		isChange = false;
		askHandler = new Handler(new Worker(JobChatApplication.getInstance())
				.getLooper());
		imageFilePath = null;
		// Created in the constructor, so it is bound to the looper of the thread that builds the
		// activity, and results are handled there one at a time.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case CodeConstans.UPLOAD_OK:
					DialogUtil.dissmissDialog();
					// The upload path has already stored the new avatar address on user, so
					// reloading the rows shows the new picture.
					initValues();
					CodeConstans.IS_CHANGE_MATTER_USER = true;
					CodeConstans.IS_CHANGE_ME_USER = true;
					Toast.makeText(PersonalCenterActivity.this, "修改成功", Toast.LENGTH_LONG).show();
					break;
				case CodeConstans.UPLOAD_FAIL:
					DialogUtil.dissmissDialog();
					Toast.makeText(PersonalCenterActivity.this, "上传失败", Toast.LENGTH_LONG).show();
					break;
				case REQUEST_SUCCESS:
					// The load path sends empty messages, so obj is null here and only the rows
					// refresh.
					if (msg.obj != null)
						ToastUtils.showToast(PersonalCenterActivity.this,
								msg.obj.toString());
					initValues();
					break;
				// A failed load or save leaves isChange as it was, so the next back press tries
				// the save again.
				case REQUEST_FAIL:
					if (msg.obj != null)
						ToastUtils.showToast(PersonalCenterActivity.this,
								msg.obj.toString());
					else
						ToastUtils.showToast(PersonalCenterActivity.this,
								"获取数据失败");
					break;
				case EDIT_SUCCESS:
					if (msg.obj != null)
						ToastUtils.showToast(PersonalCenterActivity.this,
								msg.obj.toString());
					CodeConstans.IS_CHANGE_MATTER_USER = true;
					CodeConstans.IS_CHANGE_ME_USER = true;
					isChange = false;
					// Leaves through finish rather than onBackPressed, so the save is not started
					// a second time.
					finish();
					break;
				}
			};
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		setCenterTitle("个人信息");
		getActionBar().setTitle(getResources().getString(R.string.all_back));
		uid = getIntent().getStringExtra("uid");
		// userIcon 显示的是自己的图片，可以使用iamgeUtil方法imageload()。
		initViews();
		// initViews must run first because it creates dialogListener; the dialog keeps the
		// listener passed here, and reversing the order would hand it null.
		inputDialog = new PubInputDialog(this, dialogListener);
		// Without a uid nothing is loaded, user stays null, and onClick ignores every row.
		if (uid != null) {
			this.askDate();
		}
	}

	private void initViews() {

		tv_userGender = (TextView) findViewById(R.id.user_gender);
		tv_userEmail = (TextView) findViewById(R.id.user_email);
		tv_userName = (TextView) findViewById(R.id.user_name);
		tv_userPhone = (TextView) findViewById(R.id.user_phone);
		tv_userPosition = (TextView) findViewById(R.id.user_position);
		userIcon = (CustomShapeImageView) findViewById(R.id.user_icon);
		layout_header = (LinearLayout) findViewById(R.id.layout_header);// 头像布局
		layout_email = (LinearLayout) findViewById(R.id.layout_email);
		layout_gender = (LinearLayout) findViewById(R.id.layout_gender);
		layout_name = (LinearLayout) findViewById(R.id.layout_name);
		layout_phone = (LinearLayout) findViewById(R.id.layout_phone);
		layout_position = (LinearLayout) findViewById(R.id.layout_position);

		layout_header
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						// The click in onClick opens this menu too; its two items are handled in
						// onContextItemSelected.
						getMenuInflater().inflate(R.menu.menu_photo_select,
								menu);
					}
				});

		// All rows route to onClick by view id; the email row has no case there, so it is shown
		// but cannot be edited.
		layout_header.setOnClickListener(this);
		layout_email.setOnClickListener(this);
		layout_gender.setOnClickListener(this);
		layout_name.setOnClickListener(this);
		layout_phone.setOnClickListener(this);
		layout_position.setOnClickListener(this);

		dialogListener = new PubInputDialog.PubDialogListener() {

			@Override
			public void ok(String string) {
				inputDialog.dismiss();
				switch (tag) {
				case 0:
					// Text equal to the stored value is ignored, so isChange turns true only on a
					// real change. A name of 11 or more characters is rejected with a toast and
					// leaves both user and the row unchanged.
					if (!string.equals(user.getRealName())) {
						if (string.length() > 10) {
							ToastUtils
									.showToast(PersonalCenterActivity.this, "姓名不能超过十个字符");
						} else {
							isChange = true;
							user.setRealName(string);
							tv_userName.setText(string);
						}
					}

					break;
				case 1:
					// Phone and position have no length limit; the only check is inequality with
					// the stored value.
					if (!string.equals(user.getPhoneNumber())) {
						isChange = true;
						user.setPhoneNumber(string);
						tv_userPhone.setText(string);
					}
					break;
				case 2:
					if (!string.equals(user.getJobTitle())) {
						isChange = true;
						user.setJobTitle(string);
						tv_userPosition.setText(string);
					}
					break;
				default:
					break;
				}
			}

			@Override
			public void cancel() {

			}
		};
	}

	/**
	 * Built on the first gender click and reused for later ones.
	 */
	private void initFootDialog() {
		itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				footMenuDialog.dismiss();
				// Positions match the strings below: 0 sets sex "0" (男), 1 sets sex "1" (女), and 2
				// (取消) only closes the menu.
				switch (position) {
				case 0:
					String gender = "0";
					// The change is recorded only when the stored sex differs from the chosen
					// code.
					if (!gender.endsWith(user.getSex())) {
						isChange = true;
						user.setSex(gender);
						tv_userGender.setText("男");
					}
					break;
				case 1:
					gender = "1";
					if (!gender.endsWith(user.getSex())) {
						isChange = true;
						user.setSex(gender);
						tv_userGender.setText("女");
					}
					break;
				default:
					break;
				}
			}
		};
		strings = new ArrayList<String>();
		strings.add("男");
		strings.add("女");
		strings.add("取消");
		footMenuDialog = new FootMenuDialog<String>(this, strings,
				itemClickListener);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Every row edits the user that askDate loads, so the rows wait until it has come back.
		if (user == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.layout_header://修改头像
			// Opens the photo menu inflated by the listener registered in initViews.
			layout_header.showContextMenu();
			break;
		case R.id.layout_gender://修改性别
			if (footMenuDialog == null) {
				initFootDialog();
			}
			footMenuDialog.show();
			break;
		case R.id.layout_name://修改姓名
			tag = 0;
			inputDialog.setStrTitle("编辑姓名");
			inputDialog.setStrHint("输入姓名");
			inputDialog.setStrInput(user.getRealName());
			inputDialog.setPutType(InputType.TYPE_CLASS_TEXT);
			inputDialog.show();
			break;
		case R.id.layout_position://修改职位
			tag = 2;
			inputDialog.setStrTitle("编辑职位");
			inputDialog.setStrHint("输入职位");
			inputDialog.setStrInput(user.getJobTitle());
			inputDialog.setPutType(InputType.TYPE_CLASS_TEXT);
			inputDialog.show();
			break;
		case R.id.layout_phone://修改电话
			tag = 1;
			inputDialog.setStrTitle("编辑电话");
			inputDialog.setStrHint("输入电话");
			inputDialog.setStrInput(user.getPhoneNumber());
			inputDialog.setPutType(InputType.TYPE_CLASS_PHONE);
			inputDialog.show();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.photo_pick_photo:
			// The file name comes from the current time in seconds, with spaces and colons turned
			// into dashes, so a time string "A B:C" gives "A-B-C.jpg" under the cache path. Both
			// items build the name the same way and differ only in whether they start the gallery
			// clip or the camera.
			imageFilePath = FileFromLocalUtil.getImageCachePath()
					+ "/"
					+ TimeHelper.getStandardTimeWithYeayAndDate(
							System.currentTimeMillis() / 1000).replace(" ", "-")
							.replace(":", "-") + ".jpg";
			FileFromLocalUtil.locationImageForClip(this, imageFilePath);
			break;
		case R.id.photo_take_photo:
			imageFilePath = FileFromLocalUtil.getImageCachePath()
					+ "/"
					+ TimeHelper.getStandardTimeWithYeayAndDate(
							System.currentTimeMillis() / 1000).replace(" ", "-")
							.replace(":", "-") + ".jpg";
			FileFromLocalUtil.cameraImage(this, imageFilePath);
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Needs user to be loaded. Any sex other than "0" shows 女, and the avatar is loaded from its
	 * stored address.
	 */
	private void initValues() {
		if (user.getSex().equals("0")) {
			tv_userGender.setText("男");
		} else {
			tv_userGender.setText("女");
		}
		tv_userEmail.setText(user.getEmail());
		tv_userName.setText(user.getRealName());
		tv_userPhone.setText(user.getPhoneNumber());
		tv_userPosition.setText(user.getJobTitle());
		ImageUtil.loadImage(user.getUserAvatar(), userIcon, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {// 返回按钮发生改变
		// With unsaved edits, back starts a save instead. The activity then finishes from
		// EDIT_SUCCESS, or stays open with a toast on failure.
		if (isChange) {
			editUser();
		} else
			super.onBackPressed();
	}

	/**
	 * user is assigned on the worker looper, and the UI reads it only after REQUEST_SUCCESS
	 * arrives. A null result or a JSON error reports REQUEST_FAIL.
	 */
	private void askDate() {
		askHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					user = PubSendPacket.getUserInfo(PersonalCenterActivity.this, uid+"");
					handler.sendEmptyMessage(user != null ? REQUEST_SUCCESS : REQUEST_FAIL);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(REQUEST_FAIL);
				}
			}
		});

	}

	/**
	 * Sends the four editable fields as mobile, position, real_name and sex. On is_ok "1" it
	 * refreshes the stored login user from the server with the saved email and password, then
	 * reports EDIT_SUCCESS; any other is_ok reports REQUEST_FAIL. The server's info text travels
	 * in msg.obj for the toast.
	 */
	private void editUser() {
		askHandler.post(new Runnable() {

			@Override
			public void run() {
				DialogUtil.showProgressDialog(PersonalCenterActivity.this, "数据保存中。。");
				Map<String, String> params = new HashMap<String, String>();
				params.put("mobile", user.getPhoneNumber());
				params.put("position", user.getJobTitle());
				params.put("real_name", user.getRealName());
				params.put("sex", user.getSex());
				Message msg = new Message();
				try {
					String jsonResult = PubSendPacket.editUserInfo(PersonalCenterActivity.this, params);
					// The return still passes through finally, so the dialog closes and
					// REQUEST_FAIL is delivered.
					if (jsonResult == null) {
						msg.what = REQUEST_FAIL;
						return;
					}
					JSONObject jsonObject = new JSONObject(jsonResult.toString());
					if (jsonObject.has("is_ok")) {
						String is_ok = jsonObject.getString("is_ok");
						msg.obj = jsonObject.getString("info");
						if (is_ok.equals("1")) {
							Factory.newLoginBiz(PersonalCenterActivity.this).getUserInfoFromServer(PersonalCenterActivity.this, Account.getLoginEmail(PersonalCenterActivity.this),
									Account.getLoginPassWord(PersonalCenterActivity.this));
							msg.what = EDIT_SUCCESS;

							if (jsonObject.has("user_avatar")) {

								user.setUserAvatar(jsonObject
										.getString("user_avatar"));
							}

						} else {
							msg.what = REQUEST_FAIL;
						}
						msg.obj = jsonObject.getString("info");
					}

				} catch (JSONException e) {
					msg.what = REQUEST_FAIL;
					e.printStackTrace();
				} finally {
					// Runs after success, failure and the early return alike, dismissing the
					// progress dialog and sending the one message to the UI handler.
					DialogUtil.dissmissDialog();
					handler.sendMessage(msg);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, leaving imageFilePath set but not uploaded.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request code 10 crops the file already at imageFilePath. Code 11 first passes the
			// returned data and the path to checkImage, then crops the returned Uri into the same
			// path.
			case 10:
				try {
					FileFromLocalUtil.startPhotoZoom(this,
							Uri.fromFile(new File(imageFilePath)), imageFilePath);
				} catch (Exception e) {
					ExceptionUtil.handleException(e);
				}
				break;
			case 11:
				FileFromLocalUtil.checkImage(data, imageFilePath);
				FileFromLocalUtil.startPhotoZoom(this, data.getData(),
						imageFilePath);

				break;

			// Request code 3 uploads whatever is at imageFilePath, the path given to
			// startPhotoZoom; the bitmap in the extras is not sent.
			case 3:
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap photo = extras.getParcelable("data");
						uploadFile(imageFilePath);
					}
				} else {
					Log.d("img", "data is null  .... ");
				}
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Posts a multipart upload of filePath as the FileData part, using the request built by
	 * requestWithoutSecretUrl for "100" with the login email, password and type "user". On is_ok
	 * "1" it stores the returned img as the avatar and puts info, img and file_name into the
	 * message bundle. It then refreshes the login user from the server and reports UPLOAD_OK. Any
	 * other is_ok, or any exception, reports UPLOAD_FAIL.
	 */
	private void uploadFile(final String filePath) {
		askHandler.post(new Runnable() {

			@Override
			public void run() {
				DialogUtil
						.showProgressDialog(PersonalCenterActivity.this, "头像上传中");
				Map<String, String> params = new HashMap<String, String>();
				params.put("email",
						Account.getLoginEmail(PersonalCenterActivity.this));
				params.put("pwd",
						Account.getLoginPassWord(PersonalCenterActivity.this));
				params.put("type", "user");

				Map<String, File> files = new HashMap<String, File>();
				files.put("FileData", new File(filePath));
				Message msg = Message.obtain();

				try {
					JobChatLog.d("*---开始上传--");
					JSONObject json = HttpCreater.post2Json(
							HttpCreater.requestWithoutSecretUrl("100", params),
							new HashMap<String, String>(), files);

					JobChatLog.d("*---上传结束--" + json.toString());
					if (json != null) {
						if (json.has("is_ok")) {
							String is_ok = json.getString("is_ok");
							Bundle b = new Bundle();
							if (is_ok.equals("1")) {
								msg.what = CodeConstans.UPLOAD_OK;
								if (json.has("info")) {
									b.putString("info", json.getString("info"));
								}
								if (json.has("img")) {
									b.putString("filePath",
											json.getString("img"));

									user.setUserAvatar(json
											.getString("img"));

								}
								if (json.has("file_name")) {
									b.putString("fileName",
											json.getString("file_name"));
								}
								msg.setData(b);
								
								Factory.newLoginBiz(PersonalCenterActivity.this)
								.getUserInfoFromServer(PersonalCenterActivity.this, Account.getLoginEmail(PersonalCenterActivity.this),
										Account.getLoginPassWord(PersonalCenterActivity.this));
								
							} else {
								msg.what = CodeConstans.UPLOAD_FAIL;
							}
						}
					}

				} catch (Exception e) {
					msg.what = CodeConstans.UPLOAD_FAIL;
					ExceptionUtil.handleException(e);
				} finally {
					// The message is sent from finally on every path, so the UI handler can close
					// the progress dialog shown at the start.
					handler.sendMessage(msg);
				}
			}
		});
	}

}
