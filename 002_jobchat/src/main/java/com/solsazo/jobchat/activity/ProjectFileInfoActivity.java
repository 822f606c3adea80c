package com.solsazo.jobchat.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.adapter.TaskCommentAdapter;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.ProjectCommentBiz;
import com.solsazo.jobchat.biz.implAsmack.ProjectFileBiz;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.GroupChatMessage;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.entity.Comments;
import com.solsazo.jobchat.entity.ProjectFile;
import com.solsazo.jobchat.http.HttpDownloader;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.FileFromLocalUtil;
import com.solsazo.jobchat.util.ImageLoaderUtil;
import com.solsazo.jobchat.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 项目文件详情：打开/下载、重命名、删除、赞、讨论
 *
 * Extras "matter" and "cmb" (the file's chat message). Results: 102 deleted; 104 with "gcm" and
 * "projectFile" on leaving; 1101 with "result" passed on from the text screen.
 */
public class ProjectFileInfoActivity extends AbsActionBarActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private TextView tvFileName, tvFileSize;
	private CheckBox cbZan;
	private EditText etComment;
	private ChatMessageBody cmb;
	private Matter matter;
	private ProjectFileBiz biz;
	private ProjectCommentBiz commentBiz;
	private List<Comments> comments = new ArrayList<Comments>();
	private TaskCommentAdapter commentAdapter;
	private int zanCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_file_info);
		setCenterTitle(R.string.file_info_title);
		setActionBarTitle(getResources().getString(R.string.all_back));

		cmb = (ChatMessageBody) getIntent().getSerializableExtra("cmb");
		matter = (Matter) getIntent().getSerializableExtra("matter");
		biz = Factory.newProjectFileBiz(this);
		commentBiz = Factory.newProjectCommentBiz(this);

		tvFileName = (TextView) findViewById(R.id.tv_project_file_info_file_name);
		tvFileSize = (TextView) findViewById(R.id.tv_project_file_info_file_size);
		cbZan = (CheckBox) findViewById(R.id.cb_project_file_info_zan);
		etComment = (EditText) findViewById(R.id.et_project_file_info_comment);
		ListView lvComments = (ListView) findViewById(R.id.lv_project_file_info_comments);
		commentAdapter = new TaskCommentAdapter(this, comments);
		lvComments.setAdapter(commentAdapter);

		tvFileName.setText(cmb.getSubject());
		tvFileSize.setText(PrivateFileInfoActivity.getSize(cmb.getSize()));
		ImageView ivFileIcon = (ImageView) findViewById(R.id.iv_project_file_info_file_icon);
		setFileIcon(ivFileIcon, FileFromLocalUtil.getType(cmb.getSubject()));
		ivFileIcon.setOnClickListener(this);
		findViewById(R.id.tv_project_file_info_rename_file).setOnClickListener(this);
		findViewById(R.id.tv_project_file_info_delete_file).setOnClickListener(this);
		findViewById(R.id.btn_project_file_info_send).setOnClickListener(this);
		cbZan.setOnCheckedChangeListener(this);

		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				biz.getProjectFileInfo(handler, matter.getRoom_id(), cmb.getId());
			}
		});
		getComments();
	}

	private void getComments() {
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				commentBiz.getFileCommentList(handler, matter.getRoom_id(), cmb.getId(), "matter_speak");
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_project_file_info_file_icon:
			openFile(cmb.getBody(), cmb.getSubject());
			break;
		case R.id.tv_project_file_info_rename_file:
			// 只有上传者可以重命名、删除
			if (Account.getUserID(this).equals(cmb.getUserId())) {
				showRenameDialog();
			} else {
				ToastUtils.showToast(this, "你不是上传者,你没有权限重命名");
			}
			break;
		case R.id.tv_project_file_info_delete_file:
			if (Account.getUserID(this).equals(cmb.getUserId())) {
				showDeleteDialog();
			} else {
				ToastUtils.showToast(this, "你不是上传者,你没有权限删除");
			}
			break;
		case R.id.btn_project_file_info_send:
			final String content = etComment.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				return;
			}
			JobChatService.netWorkServices.execute(new Runnable() {
				@Override
				public void run() {
					commentBiz.commitTaskComment(handler, matter.getRoom_id(), cmb.getId(), content,
							"matter_speak");
				}
			});
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
		// 只响应用户点击，代码里的setChecked不发请求
		if (!buttonView.isPressed()) {
			return;
		}
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				if (isChecked) {
					biz.zanProjectFile(handler, cmb.getId());
				} else {
					biz.deleteZanProjectFile(handler, cmb.getId());
				}
			}
		});
	}

	private void showRenameDialog() {
		final EditText etName = new EditText(this);
		etName.setHint("请输入文件名");
		new AlertDialog.Builder(this).setTitle("修改文件名称").setView(etName)
				.setPositiveButton(R.string.alert_dialog_positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (TextUtils.isEmpty(etName.getText().toString())) {
							ToastUtils.showToast(ProjectFileInfoActivity.this, "请输入文件名");
							return;
						}
						// 保留原文件的扩展名
						String oldName = cmb.getSubject();
						int dotIndex = oldName.lastIndexOf(".");
						final String fileName = etName.getText().toString()
								+ (dotIndex >= 0 ? oldName.substring(dotIndex) : "");
						DialogUtil.showProgressDialog(ProjectFileInfoActivity.this, "正在修改");
						JobChatService.netWorkServices.execute(new Runnable() {
							@Override
							public void run() {
								biz.changeProjectFileName(handler, cmb.getFileId(), fileName);
							}
						});
					}
				}).setNegativeButton(R.string.alert_dialog_cancel, null).create().show();
	}

	private void showDeleteDialog() {
		new AlertDialog.Builder(this).setTitle("提示").setMessage("确定要删除吗?")
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DialogUtil.showProgressDialog(ProjectFileInfoActivity.this, "正在删除");
						JobChatService.netWorkServices.execute(new Runnable() {
							@Override
							public void run() {
								biz.deleteProjectFile(handler, matter.getRoom_id(), cmb.getFileId());
							}
						});
					}
				}).setNegativeButton("取消", null).create().show();
	}

	/** 按文件类型显示大图标，图片显示图片本身；其它类型显示文本图标 */
	private void setFileIcon(ImageView ivFileIcon, String type) {
		if ("image/*".equals(type)) {
			ivFileIcon.setImageResource(R.drawable.msg_type_file_jpg_bigimage);
			ImageLoaderUtil.disPlayImage(this, cmb.getBody(), cmb.getSubject(), ivFileIcon);
		} else {
			ivFileIcon.setImageResource("audio/*".equals(type) ? R.drawable.msg_type_file_mp3_bigimage
					: "application/vnd.ms-powerpoint".equals(type) ? R.drawable.msg_type_file_ppt_bigimage
					: "application/vnd.ms-excel".equals(type) ? R.drawable.msg_type_file_xls_bigimage
					: "application/msword".equals(type) ? R.drawable.msg_type_file_word_bigimage
					: "application/pdf".equals(type) ? R.drawable.msg_type_file_pdf_bigimage
					: R.drawable.msg_type_file_txt_bigimage);
		}
	}

	/** 本地有缓存则打开，txt用ProjectMsgTextActivity显示，否则下载 */
	private void openFile(final String fileUrl, final String fileName) {
		final File dir;
		if ("image/*".equals(FileFromLocalUtil.getType(fileName))) {
			dir = FileFromLocalUtil.getImageCachePath();
		} else if ("text/plain".equals(FileFromLocalUtil.getType(fileName))) {
			dir = FileFromLocalUtil.getTextCachePath();
		} else {
			dir = FileFromLocalUtil.getFileCachePath();
		}
		final File local = new File(dir, fileName);
		if (local.exists()) {
			if ("text/plain".equals(FileFromLocalUtil.getType(fileName))) {
				Intent intent = new Intent(this, ProjectMsgTextActivity.class);
				intent.putExtra("filePath", local.getAbsolutePath());
				intent.putExtra("matter", matter);
				intent.putExtra("cmb", cmb);
				startActivityForResult(intent, CodeConstans.REQUEST_CODE_COMMUNICATION_TEXT);
			} else {
				startActivity(FileFromLocalUtil.openFile(local.getAbsolutePath()));
			}
			return;
		}
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				int result = new HttpDownloader().downFile(fileUrl, dir.getAbsolutePath(), fileName);
				Message msg = Message.obtain();
				msg.what = result == 0 ? CodeConstans.DOWNLOAD_OK : result == 1 ? CodeConstans.DOWNLOAD_EXIST : CodeConstans.DOWNLOAD_FIAL;
				msg.getData().putString("key_data", local.getAbsolutePath());
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 文本界面的1101结果原样传给上一级
		if (requestCode == CodeConstans.REQUEST_CODE_COMMUNICATION_TEXT && resultCode == CodeConstans.RESULT_CODE_MSG_TEXT) {
			Intent intent = new Intent();
			if (data != null && data.getStringExtra("result") != null) {
				intent.putExtra("result", data.getStringExtra("result"));
			}
			setResult(CodeConstans.RESULT_CODE_MSG_TEXT, intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		Intent changeIntent = new Intent();
		changeIntent.putExtra("gcm", JobChatService.communicationBiz.queryGroupChatMessageByBody(cmb.getId()));
		changeIntent.putExtra("projectFile", bodyToFile(cmb));
		setResult(104, changeIntent);
		finish();
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			DialogUtil.dissmissDialog();
			Bundle bundle = msg.getData();
			String info = bundle.getString("key_data");
			GroupChatMessage gcm = JobChatService.communicationBiz.queryGroupChatMessageByBody(cmb.getId());
			switch (msg.what) {
			// 文件信息
			case CodeConstans.MATTER_FILE_INFO_OK:
				ProjectFile file = (ProjectFile) bundle.getSerializable("projectFile");
				if (file != null) {
					cmb.setFileId(file.getFile_id());
					cmb.setFileAllId(file.getId());
					cmb.setSize(file.getSize());
					cmb.setTime(file.getCreate_time());
					cmb.setUserId(file.getUpload_user_id());
					tvFileSize.setText(PrivateFileInfoActivity.getSize(file.getSize()));
					zanCount = TextUtils.isEmpty(file.getZan_count()) ? 0 : Integer.parseInt(file.getZan_count());
					cbZan.setChecked("1".equals(file.getIs_zan()));
					cbZan.setText(zanCount + "");
				}
				break;
			case CodeConstans.MATTER_FILE_INFO_FAIL:
				ToastUtils.showToast(ProjectFileInfoActivity.this, "文件异常,可能已被删除");
				finish();
				break;
			// 重命名
			case CodeConstans.MATTER_FILE_CHANGE_OK:
				cmb.setSubject(info);
				tvFileName.setText(info);
				if (gcm != null) {
					gcm.setBody(cmb.toJsonString());
					JobChatService.groupChatDao.update(gcm);
				}
				ToastUtils.showToast(ProjectFileInfoActivity.this, "修改成功");
				break;
			case CodeConstans.MATTER_FILE_CHANGE_FAIL:
				ToastUtils.showToast(ProjectFileInfoActivity.this, info != null ? info : "修改失败");
				break;
			// 删除
			case CodeConstans.MATTER_FILE_DELETE_OK:
				if (gcm != null) {
					JobChatService.communicationBiz.deleteGroupChatMessage(gcm);
				}
				ToastUtils.showToast(ProjectFileInfoActivity.this, "删除成功");
				setResult(102);
				finish();
				break;
			case CodeConstans.MATTER_FILE_DELETE_FAIL:
				ToastUtils.showToast(ProjectFileInfoActivity.this, info != null ? info : "删除失败");
				break;
			// 赞、取消赞
			case CodeConstans.ZAN_OK:
				cbZan.setText(++zanCount + "");
				break;
			case CodeConstans.ZAN_DELETE_OK:
				cbZan.setText(--zanCount + "");
				break;
			case CodeConstans.ZAN_FAIL:
				cbZan.setChecked(false);
				ToastUtils.showToast(ProjectFileInfoActivity.this, "赞失败");
				break;
			case CodeConstans.ZAN_DELETE_FAIL:
				cbZan.setChecked(true);
				ToastUtils.showToast(ProjectFileInfoActivity.this, "取消赞失败");
				break;
			// 讨论
			case CodeConstans.COMMENT_LIST_OK:
				comments.clear();
				comments.addAll((ArrayList<Comments>) bundle.getSerializable("comments"));
				commentAdapter.notifyDataSetChanged();
				break;
			case CodeConstans.COMMENT_COMMIT_OK:
				etComment.setText("");
				getComments();
				break;
			case CodeConstans.COMMENT_COMMIT_FAIL:
				ToastUtils.showToast(ProjectFileInfoActivity.this, "评论失败");
				break;
			// 下载
			case CodeConstans.DOWNLOAD_OK:
				ToastUtils.showToast(ProjectFileInfoActivity.this, "已下载至: " + info);
				break;
			case CodeConstans.DOWNLOAD_EXIST:
				ToastUtils.showToast(ProjectFileInfoActivity.this, "请前往" + info + "查看");
				break;
			case CodeConstans.DOWNLOAD_FIAL:
				ToastUtils.showToast(ProjectFileInfoActivity.this, "下载失败");
				break;
			}
		}
	};

	private ProjectFile bodyToFile(ChatMessageBody body) {
		ProjectFile projectFile = new ProjectFile();
		projectFile.setFile_id(body.getFileId());
		projectFile.setId(body.getFileAllId());
		projectFile.setLog_id(body.getId());
		projectFile.setTitle(body.getSubject());
		projectFile.setFile_path(body.getBody());
		projectFile.setType(body.getSubject().substring(body.getSubject().lastIndexOf(".") + 1));
		projectFile.setUpload_user_id(body.getUserId());
		projectFile.setUpload_user_name(body.getUserName());
		projectFile.setUpload_user_avater(body.getUserAvater());
		projectFile.setSize(body.getSize());
		projectFile.setCreate_time(body.getTime());
		projectFile.setZan_count(zanCount + "");
		return projectFile;
	}
}
