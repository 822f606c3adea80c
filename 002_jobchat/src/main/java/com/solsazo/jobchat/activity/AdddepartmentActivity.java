/*
 * Creates a department, or renames the Department passed in as the "department" extra, by sending
 * the name through PubSendPacket.editDepartment on a Worker looper. The commit menu item checks
 * the name and skips the request when it is unchanged; otherwise askForDate posts the call. The
 * worker parses "is_ok" and "info" and messages handler, which finishes with RESULT_OK on success
 * or shows the info text on failure.
 */
package com.solsazo.jobchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.entity.Department;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.util.Worker;

import org.json.JSONException;
import org.json.JSONObject;

public class AdddepartmentActivity extends AbsActionBarActivity {
    private static final int REQUEST_SUCCESS=10001;
    private static final int REQUEST_FAIL=10002;
    private Handler askHandler = new Handler(new Worker(JobChatApplication.getInstance()).getLooper());
    private EditText editText;
    private Department department;
    /**
     * Built on the main thread, so finish and toasts run there while askForDate's work runs on
     * askHandler's looper.
     */
    Handler handler =new Handler(){
	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case REQUEST_SUCCESS:
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
		break;
	    case REQUEST_FAIL:
		ToastUtils.showToast(AdddepartmentActivity.this, msg.obj);
		break;
		default:
		    break;
	    }
	}
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adddepartment);
		setCenterTitle("组别");
		setActionBarTitle("取消");
		department = (Department) getIntent().getSerializableExtra("department");
		initView();
	}

	//添加顶部菜单
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.menu_commit, menu);
			return super.onCreateOptionsMenu(menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean result = false;
			switch (item.getItemId()) {

			case R.id.action_commit: {
				// An empty name stops here, and the method then returns false.
				if (editText.getText().length()==0) {
				    ToastUtils.showToast(this, "名称不能为空");
				    break;
				}
				if (department!=null) {
				    // An unchanged name on an existing department closes the screen without
				    // contacting the server.
				    if (editText.getText().toString().equals(department.getName())) {
					finish();
					break;
				    }
				}
				// After posting the request, control continues into default so the superclass
				// result is returned.
				askForDate();
			}
			default: {
				result = super.onOptionsItemSelected(item);
				break;
			}
			}

			return result;
		}
		
	private void initView() {
	    editText = (EditText) findViewById(R.id.add_department_name);
	    initValues();
	}
	
	private void initValues() {
	    if (department!=null) {
	        editText.setText(department.getName());
	    }
	}

	private void askForDate() {
		DialogUtil.showProgressDialog(this, "提交数据中");
		// A null departmentId requests a new department. The dialog is closed in finally, so it
		// also closes when the result is null or parsing fails; "info" rides along on both success
		// and failure messages.
		askHandler.post(new Runnable() {
			@Override
			public void run() {
			    try {
				String departmentId = null;
				if (department!=null) {
				    departmentId = department.getId();
				}
				String result = PubSendPacket.editDepartment(AdddepartmentActivity.this, departmentId, editText.getText().toString());
				if (result==null) {
				    return;
				}
				JSONObject jsonObject = new JSONObject(result.toString());
				if (jsonObject.has("is_ok")) {
				    String code = jsonObject.getString("is_ok");
				    Message msg = new Message();
					msg.obj = jsonObject.getString("info");
					if (code.equals("1")) {
					    msg.what = REQUEST_SUCCESS;
					} else {
					    msg.what = REQUEST_FAIL;
					}
					handler.sendMessage(msg);
				}
			    } catch (JSONException e) {
					ExceptionUtil.handleException(e);
				handler.sendEmptyMessage(REQUEST_FAIL);
			    }  catch (Exception e) {
					ExceptionUtil.handleException(e);
					handler.sendEmptyMessage(REQUEST_FAIL);
			    } finally {
					DialogUtil.dissmissDialog();
			    }
			}
		});
	    }


}
