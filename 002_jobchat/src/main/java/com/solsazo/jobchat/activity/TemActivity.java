/*
 * Shows the user's team id, team name and a grid of managers, and lets the user rename the team,
 * open the structure and member screens, and pick new managers. Each server call (load, rename,
 * save managers) is posted to askHandler. It parses a JSON reply carrying is_ok and info, then
 * posts a result code to handler, which updates the views or shows a toast. The users list is
 * shared by the adapter, the contacts picker and the save request. Picking managers only sets
 * isChange; the list is sent on the next back press, and the activity finishes once that save
 * succeeds.
 */
package com.solsazo.jobchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.adapter.UserAdapter;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.dialog.PubInputDialog;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.util.Worker;
import com.solsazo.jobchat.view.UserGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemActivity extends AbsActionBarActivity {

	private TextView tv_temId;

	private TextView tv_temName;
	private TextView layout_temStructure;
	private TextView layout_mangeMember;
	private Button btn_addManger;
	private UserGridView userGridView;
	private UserAdapter userAdapter;
	private PubInputDialog.PubDialogListener dialogListener;
	private PubInputDialog inputDialog;
	/**
	 * Managers shown in the grid; the adapter holds this same list, so it is only changed in place
	 * and followed by notifyDataSetChanged, never reassigned.
	 */
	List<User> users = new ArrayList<User>();
	String temId;
	String temName;
	/**
	 * Set after the picker returns in onActivityResult; onBackPressed clears it and saves once
	 * instead of leaving.
	 */
	private boolean isChange = false;
	/**
	 * Handler code for a successful manager save; codes 1, 2 and 3 mean load done, failure and
	 * rename done.
	 */
	private final int SAVE_MANAGERS_SUCCES = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tem);
		setCenterTitle("团队");
		setActionBarTitle("我");
		initView();

	}

	private void initView() {
		tv_temId = (TextView) findViewById(R.id.tem_id);
		tv_temName = (TextView) findViewById(R.id.tem_name);
		layout_temStructure = (TextView) findViewById(R.id.tem_structure);
		layout_mangeMember = (TextView) findViewById(R.id.tem_manger);
		btn_addManger = (Button) findViewById(R.id.tem_addManger);
		userGridView = (UserGridView) findViewById(R.id.tem_managers);

		// The activity is the click listener for these views; onClick hands each click to the
		// superclass before its own switch.
		layout_temStructure.setOnClickListener(this);
		layout_mangeMember.setOnClickListener(this);
		btn_addManger.setOnClickListener(this);
		tv_temName.setOnClickListener(this);

		userAdapter = new UserAdapter(users, this);
		userGridView.setAdapter(userAdapter);

		dialogListener = new PubInputDialog.PubDialogListener() {

			@Override
			public void ok(String string) {
				inputDialog.dismiss();
				if (!string.equals(tv_temName.getText().toString())) {
					temName = string;
					editName(string);
				}

			}

			@Override
			public void cancel() {
			}
		};

		inputDialog = new PubInputDialog(this, dialogListener);

		// Loading starts only once the views and the dialog exist, because handler's code 1 writes
		// into these views.
		askForDate();

	}

	private void initValues() {
		if (temId != null) {
			// A null id or name leaves the text already shown in place.
			tv_temId.setText(temId);
		}
		if (temName != null) {
			tv_temName.setText(temName);
		}

		userAdapter.notifyDataSetChanged();
	}

	/**
	 * Code 2 toasts the server's info text, code 3 shows the new name, and SAVE_MANAGERS_SUCCES
	 * toasts and then finishes; any other code, such as the 0 left by a reply without is_ok, is
	 * ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				initValues();
				break;
			case 2: {
				if (msg.obj != null) {
					ToastUtils.showToast(TemActivity.this, msg.obj);
				}
				break;
			}

			case 3:
				tv_temName.setText(temName);
				if (msg.obj != null) {
					ToastUtils.showToast(TemActivity.this, msg.obj);
				}
				break;
			case SAVE_MANAGERS_SUCCES:
				if (msg.obj != null) {
					ToastUtils.showToast(TemActivity.this, msg.obj);
				}
				finish();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Each request runs as a Runnable on the looper taken from a Worker for the application, one
	 * at a time in posting order, and reports back through handler.
	 */
	private Handler askHandler = new Handler(new Worker(JobChatApplication
			.getInstance()).getLooper());

	private void askForDate() {
		askHandler.post(new Runnable() {

			@Override
			public void run() {
				DialogUtil.showProgressDialog(TemActivity.this, "获取数据中。。");
				Message msg = new Message();
				String json;
				try {
					json = PubSendPacket.getTemInfo(TemActivity.this);
					// Returning here still runs the finally block, so the dialog is dismissed and
					// a message with what 0 is sent, which handler ignores.
					if (json == null) {
						return;
					}
					JSONObject jsonObject = new JSONObject(json.toString());
					if (jsonObject.has("is_ok")) {

						String code = jsonObject.getString("is_ok");
						// info is required for both outcomes; if it is missing, getString throws
						// JSONException and even a successful reply becomes code 2.
						msg.obj = jsonObject.getString("info");
						if (code.equals("1")) {

							if (jsonObject.has("team_id")) {
								temId = jsonObject.getString("team_id");
							}
							if (jsonObject.has("team_name")) {
								temName = jsonObject.getString("team_name");
							}
							if (jsonObject.has("list")) {
								JSONArray array = jsonObject.getJSONArray("list");
								// An empty or absent list leaves the current users untouched.
								if (array != null && array.length() > 0) {
									// users is shared with the adapter, so it is refilled on the
									// UI thread, before the what = 1 message redraws the grid.
									final List<User> fetched = new ArrayList<User>();
									for (int i = 0; i < array.length(); i++) {
										JSONObject object = array.getJSONObject(i);
										User user = new User(object);
										fetched.add(user);
									}
									handler.post(new Runnable() {
										@Override
										public void run() {
											users.clear();
											users.addAll(fetched);
										}
									});
								}
							}
							msg.what = 1;
						} else {
							msg.what = 2;
						}
						msg.obj = jsonObject.getString("info");
					}

				} catch (JSONException e) {
					msg.what = 2;
					e.printStackTrace();
				} finally {
					DialogUtil.dissmissDialog();
					handler.sendMessage(msg);
				}
			}
		});
	}

	private void editName(final String name) {
		askHandler.post(new Runnable() {

			@Override
			public void run() {
				DialogUtil.showProgressDialog(TemActivity.this, "数据保存中。。");
				Message msg = new Message();
				String json;
				try {
					// The name is captured when the task is posted, so later changes to temName do
					// not alter what is sent.
					json = PubSendPacket.editTemName(TemActivity.this, name);
					if (json == null) {
						return;
					}
					JSONObject jsonObject = new JSONObject(json.toString());
					if (jsonObject.has("is_ok")) {

						String code = jsonObject.getString("is_ok");
						msg.obj = jsonObject.getString("info");
						if (code.equals("1")) {

							msg.what = 3;
						} else {
							msg.what = 2;
						}
						msg.obj = jsonObject.getString("info");
					}

				} catch (JSONException e) {
					msg.what = 2;
					e.printStackTrace();
				} finally {
					DialogUtil.dissmissDialog();
					handler.sendMessage(msg);
				}
			}
		});
	}

	private void editManagers() {
		askHandler.post(new Runnable() {

			@Override
			public void run() {
				DialogUtil.showProgressDialog(TemActivity.this, "数据保存中。。");
				Message msg = new Message();
				String json;
				try {
					// users is read when the task runs, not when it is posted, so it carries the
					// picker result current at that moment.
					json = PubSendPacket.editTemManager(TemActivity.this, users);
					if (json == null) {
						return;
					}
					JSONObject jsonObject = new JSONObject(json.toString());
					if (jsonObject.has("is_ok")) {

						String code = jsonObject.getString("is_ok");
						msg.obj = jsonObject.getString("info");
						if (code.equals("1")) {
							msg.what = SAVE_MANAGERS_SUCCES;

						} else {
							msg.what = 2;
						}
						msg.obj = jsonObject.getString("info");
					}

				} catch (JSONException e) {
					msg.what = 2;
					e.printStackTrace();
				} finally {
					DialogUtil.dissmissDialog();
					handler.sendMessage(msg);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tem_name:
			inputDialog.setStrTitle("团队名称");
			inputDialog.setStrHint("输入名称");
			// Prefills the dialog with the name from the last load or rename, which is still null
			// if loading has not finished.
			inputDialog.setStrInput(temName);
			inputDialog.setPutType(InputType.TYPE_CLASS_TEXT);
			inputDialog.show();
			break;
		case R.id.tem_structure: {
			Intent intent = new Intent(this, TemStructureActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.tem_manger: {
			Intent intent = new Intent(this, MemberManageActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.tem_addManger:
			Intent intent = new Intent(this, ContactsActivity.class);
			// The current managers go to the picker preselected; onActivityResult expects them
			// back under the same key with result code 1000.
			intent.putExtra("check_users", (ArrayList<User>) users);
			intent.putExtra("issingle", false);
			startActivityForResult(intent, 1111);
			break;

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 1111 && resultCode == 1000) {

			List<User> list = (List<User>) data
					.getSerializableExtra("check_users");
			if (list != null) {
				users.clear();
				// The signed-in user is always put first, and any picked entry with the same id is
				// dropped, so picks 7 and 3 made by user 3 give 3, then 7.
				User user = new User(Account.getUserID(this) + "",
						Account.getRealName(this), Account.getUserIcon(this));
				users.add(user);
				for (User mUser : list) {
					if (!mUser.getUserId().equals(user.getUserId())) {
						users.add(mUser);
					}
				}

			}
			// isChange is set even when no list came back, so the next back press still sends the
			// unchanged users.
			isChange = true;
			if (list != null) {
				list.clear();
			}
			userAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		// With unsaved changes, the first back press saves instead of leaving; on success handler
		// finishes the activity, and on failure isChange is already false, so the next back press
		// leaves.
		if (isChange) {
			isChange = false;
			editManagers();
		} else {
			super.onBackPressed();
		}
	}

}
