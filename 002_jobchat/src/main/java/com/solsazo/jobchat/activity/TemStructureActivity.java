/*
 * Shows the team's departments in a drag-sortable list and lets the user add, open, reorder and
 * delete them. Loading and deleting post a Runnable to askHandler, which calls PubSendPacket and
 * parses the JSON reply. It then posts the change to data_department onto handler and sends
 * handler a message code: 1 loaded, 2 failed with a toast, 3 deleted, and both 1 and 3 refresh the
 * adapter. data_department is the list shared by the adapter and these callbacks, so worker
 * results are applied to it only in Runnables posted to handler. Adding or editing opens
 * AdddepartmentActivity with REQUEST_CODE, and a RESULT_OK return reloads the whole list.
 */
package com.solsazo.jobchat.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.adapter.TemDepartmentAdapter;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.entity.Department;
import com.solsazo.jobchat.interfaces.DragItemChangeListener;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.JobChatLog;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.util.Worker;
import com.solsazo.jobchat.view.DragListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 组织结构
 */
public class TemStructureActivity extends AbsActionBarActivity implements DragItemChangeListener{
	
	private  DragListView dragSortListView;
	
	private  LinearLayout layout_add;
	
	/**
	 * Runs every server request of this activity on the Worker's looper; results come back only
	 * through handler.
	 */
	private Handler askHandler = new Handler(new Worker(JobChatApplication
			.getInstance()).getLooper());
	
	private List<Department> data_department;
	
	private TemDepartmentAdapter adapter;
	
	// 请求码
	private final int REQUEST_CODE = 1000;
	
	
	/**
	 * Bound to the main looper because it is created while the activity is constructed. Codes
	 * other than 1 to 3 are ignored, such as the 0 left in a message when a reply is null or has
	 * no usable flag.
	 */
	private  Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 加载成功
				adapter.notifyDataSetChanged();
				break;
			case 2:
				// 加载失败
				ToastUtils.showToast(TemStructureActivity.this, msg.obj);
				break;
			case 3:
				// 删除成功
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_tem_structure);
		this.setCenterTitle("组织结构管理");
		this.setActionBarTitle("团队");
		initView();
	}
	
	
	

	private void initView() {
		
		this.dragSortListView = (DragListView)this.findViewById(R.id.department_list);
		
		this.layout_add = (LinearLayout)this.findViewById(R.id.department_add);
		
		// The activity itself is the click listener, and onClick tells the add row apart from the
		// delete buttons by view id.
		this.layout_add.setOnClickListener(this);
		
		this.initValues();
	}

	private void initValues() {
		
		this.data_department = new ArrayList<Department>();
		
		this.adapter = new TemDepartmentAdapter(this, this.data_department, this);
		
		this.dragSortListView.setAdapter(adapter);
		this.dragSortListView.setDragImageSourceId(R.id.depatment_name);
		this.dragSortListView.setDragItemChangeListener(this);
		
		this.dragSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent intent = new Intent(TemStructureActivity.this,AdddepartmentActivity.class);
				// The clicked Department is passed as a Serializable extra, while the add row
				// starts the same activity without it.
				intent.putExtra("department", (Serializable)data_department.get(position));
				startActivityForResult(intent, REQUEST_CODE);
			}
			
		});
		
		askForData();
	}
	
	
	@Override
	  public void onClick(View v) {
	    super.onClick(v);
	    switch (v.getId()) {
	    case R.id.department_add:
	    	
	    	Intent intent = new Intent(this,AdddepartmentActivity.class);
			startActivityForResult(intent, REQUEST_CODE);
			
	      break;
	    case R.id.depatment_delete:
	    	try {
				// Each delete button carries its row index as a tag. A missing tag, a non-number
				// or an index outside data_department throws, and the exception goes to
				// ExceptionUtil instead of opening the dialog.
				int position = Integer.valueOf(v.getTag().toString());
				showDialog(this.data_department.get(position));
			} catch (Exception e) {
				ExceptionUtil.handleException(e);
			}
	    	
	    	break;
	    }
	  }
	
	
	private void askForData(){
		this.askHandler.post(new Runnable(){

			@Override
			public void run() {
				String json = PubSendPacket.getDepartments(TemStructureActivity.this);

				Message msg = Message.obtain();

				JobChatLog.d(json);
				
				if (json == null) {
					handler.sendMessage(msg);
				} else {
					try {
						JSONObject jsonObject = new JSONObject(json.toString());

						// A reply is applied only when is_ok is the string "1" and a list array is
						// present. is_ok "1" without a list, or no is_ok at all, leaves what at 0,
						// so handler ignores it.
						if (jsonObject.has("is_ok")) {
							
							if(jsonObject.getString("is_ok").equals("1")){
								if (jsonObject.has("list")) {
									
									// The list is parsed off the main thread, then the adapter's
									// list is refilled on the UI thread before message 1 arrives.
									final List<Department> departments = new ArrayList<Department>();
				                    
									JSONArray jsonArray = jsonObject.getJSONArray("list");
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject obj = jsonArray.getJSONObject(i);
										Department department = new Department(obj);
										departments.add(department);
									}
									handler.post(new Runnable() {
										public void run() {
											data_department.clear();
											data_department.addAll(departments);
										}
									});
									// The return below still runs the finally block, so message 1
									// is sent after the Runnable posted just above.
									msg.what = 1;
									
									return;
								}
							}else{
								// Any other is_ok value shows the server's info text as a toast
								// through message 2.
								msg.obj = jsonObject.getString("info");
								msg.what = 2;
							}
							
						}
						
						
					} catch (Exception e) {
						// Malformed JSON, a missing info field or a bad list entry all end as
						// message 2 with no obj.
						msg.what = 2;
						ExceptionUtil.handleException(e);

					} finally {
						handler.sendMessage(msg);
					}
				}
			}
			
		});
	}

	
	private void deleteDepartment(final Department department){
		
		// Shown before the request is posted and dismissed on every reply path below.
		DialogUtil.showProgressDialog(this, "删除中!");
		
		askHandler.post(new Runnable(){
			@Override
			public void run() {
				String json = PubSendPacket.deleteDepartment(
						TemStructureActivity.this, department.getId());
				
				Message msg = Message.obtain();
				
				JobChatLog.d(json);
				
				
				// A null reply dismisses the dialog and sends a message with what 0, which handler
				// ignores, so nothing is removed.
				if (json == null) {
					DialogUtil.dissmissDialog();
					handler.sendMessage(msg);
				} else {

					try {
						JSONObject jsonObject = new JSONObject(json.toString());

						if (jsonObject.has("is_ok")) {
							
							// The info text is read before the flag check, so it is attached on
							// both success and failure.
							msg.obj = jsonObject.getString("info");
							
							if (jsonObject.getString("is_ok").equals("1")) {
								handler.post(new Runnable() {
									public void run() {
										// List.remove(Object) drops the first element equal to the
										// Department passed to the dialog.
										data_department.remove(department);
									}
								});
								msg.what = 3;
							}else{
								msg.what = 2;
							}
							
						}else{
							msg.what = 2;
						}

					} catch (Exception e) {
						msg.what = 2;
						ExceptionUtil.handleException(e);
					}
					finally{
						DialogUtil.dissmissDialog();
						handler.sendMessage(msg);
					}
				}
			}
			
		});
	}
	
	
	
	
	@Override
	public void onDragItemChange(int from, int dragPosition) {
		// The item is read before adapter.remove(from), because after removal index from no longer
		// holds it.
		Department department = data_department.get(from);
		adapter.remove(from);
		adapter.insert(department, dragPosition);
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Adding and editing share REQUEST_CODE, so any RESULT_OK return reloads every department
		// from the server. A cancelled screen keeps the current list.
		if (requestCode == this.REQUEST_CODE&& resultCode == RESULT_OK) {
			askForData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Deletion starts only from the positive button; the negative button just closes the dialog.
	 */
	private void showDialog(final Department department){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("是否确认删除该分组？");
		builder.setPositiveButton(R.string.version_Positive,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteDepartment(department);
					}
				});
		builder.setNegativeButton(R.string.version_cancle,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.show();
	}

	
	
	

}
