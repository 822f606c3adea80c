/*
 * Lists the comments on one task of a work item, and lets the user post a comment or swipe-delete
 * one. initValues reads the Matter and ProjectTaskInfo from the intent, binds the list to the
 * adapter and starts a fetch. The fetch, post and delete calls all run on the service's executor
 * through the same ProjectCommentBiz. Their results return to the main thread through the handler,
 * which rewrites the shared list and notifies the adapter. On back, the newest comment and the
 * total count are handed to the caller.
 */
package com.solsazo.jobchat.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.adapter.TaskCommentAdapter;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.ProjectCommentBiz;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.entity.Comments;
import com.solsazo.jobchat.entity.ProjectTaskInfo;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.view.swipemenulistview.SwipeMenu;
import com.solsazo.jobchat.view.swipemenulistview.SwipeMenuCreator;
import com.solsazo.jobchat.view.swipemenulistview.SwipeMenuItem;
import com.solsazo.jobchat.view.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProjectTaskCommentActivity extends AbsActionBarActivity implements View.OnClickListener,SwipeMenuListView.OnMenuItemClickListener{

	private SwipeMenuListView lvComment;
	private RelativeLayout rlEditComment;
	private EditText etEditComment;
	private Button btnCommitComment;
	
	private TaskCommentAdapter adapter;
	/**
	 * Backing list shared with the adapter; it is changed only in the handler, on the main thread,
	 * followed by a notify.
	 */
	private ArrayList<Comments> data;
	/**
	 * Comments whose delete request has gone out, in order; a delete reply carries its request's
	 * index here, because the rows of data may have moved by the time it arrives.
	 */
	private ArrayList<Comments> deleting = new ArrayList<Comments>();
	
	private Matter matter;
	private ProjectTaskInfo info;
	
	private ProjectCommentBiz biz;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_task_comment);
		initViews();
		initValues();
	}
	
	private void initViews() {
		lvComment = (SwipeMenuListView)findViewById(R.id.lv_project_task_comment);
		rlEditComment = (RelativeLayout)findViewById(R.id.rl_project_task_comment_content);
		etEditComment = (EditText)findViewById(R.id.et_project_task_comment_content);
		btnCommitComment = (Button)findViewById(R.id.bt_project_task_comment);
		btnCommitComment.setOnClickListener(this);
	}

	private void initValues() {
		setActionBarTitle(getResources().getString(R.string.all_back));
		setCenterTitle(R.string.project_task_comment_title);
		
		Intent intent = getIntent();
		matter = (Matter)intent.getSerializableExtra("matter");
		info = (ProjectTaskInfo)intent.getSerializableExtra("projectTaskInfo");
		
		if(data == null){
			data = new ArrayList<Comments>();
		}
		adapter = new TaskCommentAdapter(this,data);
		
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.all_background_red)));
				// Swipe button width in pixels: 90 dp at density 2 is 180 px.
				deleteItem.setWidth(dp2px(90));
				deleteItem.setIcon(R.drawable.popupwindow_delete_icon);
				menu.addMenuItem(deleteItem);
			}
		};
		lvComment.setMenuCreator(creator);
		lvComment.setOnMenuItemClickListener(this);
		lvComment.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		// For statuses 0, 2 and 3 the input row is hidden, so the page becomes read-only.
		if(("0".equals(matter.getStatus()) || "2".equals(matter.getStatus()) || "3".equals(matter.getStatus())) 
				&& rlEditComment.getVisibility() == View.VISIBLE) {
			rlEditComment.setVisibility(View.GONE);
		}
		
		askForData();
	}
	
	private void askForData() {
		// The biz created here is reused by commitComment and deleteComment, so this fetch must
		// run before either of them.
		biz = Factory.newProjectCommentBiz(this);
		JobChatService.netWorkServices.execute(new Runnable() {
			
			@Override
			public void run() {
				biz.getTaskCommentList(handler, matter.getRoom_id(), info.getTask_id(), "matter_task");
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.bt_project_task_comment:
			if(checkText()) {
				commitComment();
			}
			break;
		}
		super.onClick(v);
	}
	
	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
		switch (index) {
		case 0:
			// The same three statuses block deletion, matching the hidden input row.
			if("0".equals(matter.getStatus()) || "2".equals(matter.getStatus())|| "3".equals(matter.getStatus())) {
				ToastUtils.showToast(this, "所属事项不在进行当中,您只能查看");
				break;
			}
			// Deletion is allowed to the comment's sender or to the work item's owner; anyone else
			// gets a toast.
			if(!Account.getUserID(this).equals(data.get(position).getSenderId()) && 
					!Account.getUserID(this).equals(matter.getUser_id())) {//既不是自己评论的内容，也不是事项所属用户，不能删除
				ToastUtils.showToast(this, "这不是你评论的内容,不能删除");
			} else {
				showDeleteDialog(position);
			}
			break;
		}
		return false;
	}
	
	private void showDeleteDialog(final int position) {
		final Comments comment = data.get(position);
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage("确定要删除吗?")
		.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The comment is taken when the dialog is built, so rows that move while it is
				// open do not change which comment is deleted.
				deleteComment(comment);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
		dialog.show();
	}
	
	public boolean checkText() {
		String content = etEditComment.getText().toString();
		// Only length is checked, so a whitespace-only comment still gets posted.
		if(!TextUtils.isEmpty(content)){
			return true;
		}
		return false;
	}
	
	public void commitComment() {
		JobChatService.netWorkServices.execute(new Runnable() {
			
			@Override
			public void run() {
				biz.commitTaskComment(handler, matter.getRoom_id(), info.getTask_id(), etEditComment.getText().toString(),
						"matter_task");
			}
		});
	}
	
	public void deleteComment(final Comments comment){
		final int request = deleting.size();
		deleting.add(comment);
		JobChatService.netWorkServices.execute(new Runnable() {
			
			@Override
			public void run() {
				// The request's index in deleting travels with it so the reply can say which
				// comment to remove.
				biz.deleteTaskComment(handler, matter.getRoom_id(), comment.getCommentId(), request);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.project_task_comment, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_project_task_comment_complete:
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		// With no comments no result is set, and the caller sees a plain cancel.
		if(data.size() > 0){
			Intent intent = new Intent();
			// After sorting, index 0 is the newest comment; it carries the list size as its total.
			Comments comment = data.get(0);
			comment.setTotal(data.size() + "");
			intent.putExtra("comment", comment);
			setResult(CodeConstans.RESULT_CODE_COMMENT, intent);
		}
		super.onBackPressed();
	}

	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	
	/**
	 * 处理获取、提交、删除评论的结果
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// Optional server text, shown in place of the default failure toast in cases 53 and
			// 55.
			String info  = bundle.getString("key_data");
			switch (msg.what) {
			case CodeConstans.COMMENT_LIST_OK:
				data.clear();
				// The whole list is replaced by the fetched comments and then sorted newest first.
				data.addAll((ArrayList<Comments>)bundle.getSerializable("comments"));
				Collections.sort(data,comparator);
				adapter.notifyDataSetChanged();
				break;
			case CodeConstans.COMMENT_COMMIT_OK:
				etEditComment.setText("");
				// After a successful post the input is cleared and the full list is fetched again
				// rather than inserted into.
				askForData();
				ToastUtils.showToast(ProjectTaskCommentActivity.this, "评论成功");
				break;
			case CodeConstans.COMMENT_COMMIT_FAIL:
				if(info != null) {
					ToastUtils.showToast(ProjectTaskCommentActivity.this, info);
				} else {
					ToastUtils.showToast(ProjectTaskCommentActivity.this, "评论失败");
				}
				break;
			case CodeConstans.COMMENT_DELETE_OK:
				// On delete success the same key holds the request's index in deleting; that
				// comment's row is removed wherever it now is.
				Comments deleted = deleting.get(bundle.getInt("key_data"));
				for (int i = 0; i < data.size(); i++) {
					if (TextUtils.equals(deleted.getCommentId(), data.get(i).getCommentId())) {
						data.remove(i);
						break;
					}
				}
				adapter.notifyDataSetChanged();
				ToastUtils.showToast(ProjectTaskCommentActivity.this, "删除成功");
				break;
			case CodeConstans.COMMENT_DELETE_FAIL:
				if(info != null) {
					ToastUtils.showToast(ProjectTaskCommentActivity.this, info);
				} else {
					ToastUtils.showToast(ProjectTaskCommentActivity.this, "删除失败");
				}
				break;
			}
		};
	};
	
	Comparator<Comments> comparator = new Comparator<Comments>() {

		@Override
		public int compare(Comments lhs, Comments rhs) {
			// Sorts in descending order of the integer-parsed date: for dates 100 and 200,
			// compare(100, 200) returns 100, so 200 comes first.
			return Integer.valueOf(rhs.getDate()) - Integer.valueOf(lhs.getDate());
		}
		
	};
}
