/*
 * Shows details for one of the user's own files and lets them open, download, favourite, share,
 * rename or delete it. The intent supplies a ChatMessageBody and a Matter. The body fills the
 * screen at once, and a background fetch then refreshes it through fileInfoHandler. Network work
 * runs on JobChatService.netWorkServices. The biz layer reports back to the main-thread handler by
 * message code, which updates the views, the cached ChatMessageBody and the stored
 * GroupChatMessage. A slide-down panel opened from the menu holds rename, delete and cancel, and
 * isOperationShow tracks whether it is open.
 */
package com.solsazo.jobchat.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.ProjectFileBiz;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.GroupChatMessage;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.entity.ProjectFile;
import com.solsazo.jobchat.http.HttpDownloader;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.FileFromLocalUtil;
import com.solsazo.jobchat.util.ImageLoaderUtil;
import com.solsazo.jobchat.util.TimeHelper;
import com.solsazo.jobchat.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;

/**
 * 我的文件信息
 */

public class PrivateFileInfoActivity extends AbsActionBarActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Created lazily in initValues. Every network call hands it one of the two handlers so results
	 * come back on the main thread.
	 */
	private ProjectFileBiz biz;

	private ImageView ivFileIcon;
	private TextView tvFileName;
	private TextView tvFileSize;
	private TextView tvFileDate;

	private CheckBox cbCollect;
	private CheckBox cbShare;
	private CheckBox cbDownload;

	private RelativeLayout rlFileOperation;
	private TextView tvOperationCancle;
	private TextView tvOperationDelete;
	private TextView tvOperationReName;

	private InputMethodManager inputMethodManager;
	/**
	 * Set as soon as a slide animation starts, not when it ends. The menu, the back key and the
	 * panel buttons all read it to decide which way to slide.
	 */
	private boolean isOperationShow = false;
	private ObjectAnimator operationInAnimator;
	private ObjectAnimator operationOutAnimator;

	/**
	 * The file record shown on screen. It comes from the "cmb" extra, is updated in place by
	 * fileToBody and by the rename result, and is what onBackPressed returns.
	 */
	private ChatMessageBody cmb;
	/**
	 * Only forwarded to ProjectMsgTextActivity when a text file is opened.
	 */
	private Matter matter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_file_info);

		// Views must be looked up before initValues fills them and attaches listeners.
		initViews();
		initValues();
		// Runs last because both animators target rlFileOperation, which initViews assigns.
		initAnim(rlFileOperation);
	}

	private void initViews() {
		ivFileIcon = (ImageView) findViewById(R.id.iv_private_file_info_file_icon);
		tvFileName = (TextView) findViewById(R.id.tv_private_file_info_file_name);
		tvFileSize = (TextView) findViewById(R.id.tv_file_info_file_size);
		tvFileDate = (TextView) findViewById(R.id.tv_private_file_info_date);

		cbCollect = (CheckBox) findViewById(R.id.cb_private_file_collect);
		cbShare = (CheckBox) findViewById(R.id.cb_private_file_share);
		cbDownload = (CheckBox) findViewById(R.id.cb_private_file_download);

		rlFileOperation = (RelativeLayout) findViewById(R.id.rl_private_file_info_file_operation);
		tvOperationCancle = (TextView) findViewById(R.id.tv_private_file_info_cancle);
		tvOperationDelete = (TextView) findViewById(R.id.tv_private_file_info_delete_file);
		tvOperationReName = (TextView) findViewById(R.id.tv_privte_file_info_rename_file);

	}

	private void initValues() {
		setCenterTitle(R.string.file_info_title);
		setActionBarTitle(getResources().getString(R.string.all_back));
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Both extras are expected. The lines below dereference cmb straight away, and its time
		// must parse as a long.
		cmb = (ChatMessageBody) getIntent().getSerializableExtra("cmb");
		matter = (Matter) getIntent().getSerializableExtra("matter");
		if (biz == null) {
			biz = Factory.newProjectFileBiz(this);
		}

		// setFileIcon also sets the download checkbox from the local cache before any listener is
		// attached.
		setFileIcon(cmb);
		tvFileName.setText(cmb.getSubject());
		tvFileSize.setText(getSize(cmb.getSize()));
		tvFileDate.setText(TimeHelper.getStandardTimeWithYeay(Long
				.valueOf(cmb.getTime())));

		ivFileIcon.setOnClickListener(this);
		rlFileOperation.setOnClickListener(this);
		tvOperationCancle.setOnClickListener(this);
		tvOperationDelete.setOnClickListener(this);
		tvOperationReName.setOnClickListener(this);

		cbCollect.setOnCheckedChangeListener(this);
		cbShare.setOnCheckedChangeListener(this);
		cbDownload.setOnCheckedChangeListener(this);

		// The fetch is keyed by cmb.getId(), which fileToBody later fills from the server's
		// log_id. The reply goes to fileInfoHandler, not to handler.
		getFileInfo(cmb.getId());

	}

	/**
	 * Picks the large icon from the message type and ticks cbDownload when a cached copy already
	 * exists. A null type is derived from the file name. For "file" messages the MIME type is read
	 * from the body URL. A MIME type that matches none of the checks keeps the layout's default
	 * icon and leaves the checkbox unchanged.
	 */
	public void setFileIcon(ChatMessageBody cmb) {
		String type;
		if (cmb.getType() == null) {
			type = ChatMessageBody.getType(cmb.getSubject());
		} else {
			type = cmb.getType();
		}
		// These setChecked calls come from code, not a press, so onCheckedChanged ignores them.
		if ("text".equals(type)) {
			ivFileIcon.setImageResource(R.drawable.msg_type_file_txt_bigimage);
			if (FileFromLocalUtil.checkTextExist(cmb.getSubject())) {
				cbDownload.setChecked(true);
			} else {
				cbDownload.setChecked(false);
			}
		} else if ("file".equals(type)) {
			// 类型：audio image powerpoint excel word pdf plain
			if ("audio/*".equals(FileFromLocalUtil.getType(cmb.getBody()))) {
				ivFileIcon.setImageResource(R.drawable.msg_type_file_mp3_bigimage);
				if (FileFromLocalUtil.checkAudioExist(cmb.getSubject())) {
					cbDownload.setChecked(true);
				} else {
					cbDownload.setChecked(false);
				}
			}
			if ("image/*".equals(FileFromLocalUtil.getType(cmb.getBody()))) {
				ivFileIcon.setImageResource(R.drawable.msg_type_file_jpg_bigimage);
				if (FileFromLocalUtil.checkImageExist(cmb.getSubject())) {
					cbDownload.setChecked(true);
				} else {
					cbDownload.setChecked(false);
				}
			}
			if ("application/vnd.ms-powerpoint".equals(FileFromLocalUtil
					.getType(cmb.getBody()))) {
				ivFileIcon.setImageResource(R.drawable.msg_type_file_ppt_bigimage);
				if (FileFromLocalUtil.checkFileExist(cmb.getSubject())) {
					cbDownload.setChecked(true);
				} else {
					cbDownload.setChecked(false);
				}
			}
			if ("application/vnd.ms-excel".equals(FileFromLocalUtil
					.getType(cmb.getBody()))) {
				ivFileIcon.setImageResource(R.drawable.msg_type_file_xls_bigimage);
				if (FileFromLocalUtil.checkFileExist(cmb.getSubject())) {
					cbDownload.setChecked(true);
				} else {
					cbDownload.setChecked(false);
				}
			}
			if ("application/msword".equals(FileFromLocalUtil.getType(cmb
					.getBody()))) {
				ivFileIcon
						.setImageResource(R.drawable.msg_type_file_word_bigimage);
				if (FileFromLocalUtil.checkFileExist(cmb.getSubject())) {
					cbDownload.setChecked(true);
				} else {
					cbDownload.setChecked(false);
				}
			}
			if ("application/pdf".equals(FileFromLocalUtil.getType(cmb
					.getBody()))) {
				ivFileIcon.setImageResource(R.drawable.msg_type_file_pdf_bigimage);
				if (FileFromLocalUtil.checkFileExist(cmb.getSubject())) {
					cbDownload.setChecked(true);
				} else {
					cbDownload.setChecked(false);
				}
			}
			if ("text/plain".equals(FileFromLocalUtil.getType(cmb.getBody()))) {
				ivFileIcon.setImageResource(R.drawable.msg_type_file_txt_bigimage);
				if (FileFromLocalUtil.checkFileExist(cmb.getSubject())) {
					cbDownload.setChecked(true);
				} else {
					cbDownload.setChecked(false);
				}
			}
		} else if ("img".equals(type)) {
			// The placeholder icon shows until ImageLoaderUtil loads the real picture into the
			// same view.
			ivFileIcon
					.setImageResource(R.drawable.msg_type_file_jpg_bigimage);
			ImageLoaderUtil.disPlayImage(this, cmb.getBody(), cmb.getSubject(),
					ivFileIcon);
			if (FileFromLocalUtil.checkImageExist(cmb.getSubject())) {
				cbDownload.setChecked(true);
			} else {
				cbDownload.setChecked(false);
			}
		}
	}

	/** 字节数转换成B、KB或M */
	static String getSize(String size) {
		// Worked cases: "2097152" has 7 digits, so 2097152/1048576 gives "2.0M". "1536" has 4
		// digits, so 1.5 rounds half-up to 2 and gives "2.0kb". "512" gives "512.0B".
		// String.valueOf on a float always adds a ".0" or the decimals.
		String s;
		// The unit is chosen by digit count, not by value. So 999999 bytes becomes about 977kb,
		// while 1000000 bytes becomes 0.95M.
		if (size.length() > 6) {
			float f = Float.valueOf(size) / (1024 * 1024);
			BigDecimal b = new BigDecimal(f);
			float fileSize = b.setScale(2, BigDecimal.ROUND_HALF_UP)
					.floatValue();
			s = String.valueOf(fileSize) + "M";
		} else if (size.length() > 3) {
			float f = Float.valueOf(size) / 1024;
			BigDecimal b = new BigDecimal(f);
			float fileSize = b.setScale(0, BigDecimal.ROUND_HALF_UP)
					.floatValue();
			s = String.valueOf(fileSize) + "kb";

		} else {
			float f = Float.valueOf(size);
			BigDecimal b = new BigDecimal(f);
			float fileSize = b.setScale(0, BigDecimal.ROUND_HALF_UP)
					.floatValue();
			s = String.valueOf(fileSize) + "B";
		}
		return s;

	}

	// 动画
	private void initAnim(RelativeLayout rl) {
		// The panel's height is the slide distance. The "in" animation moves it down by that much,
		// and the "out" animation moves it back to 0.
		float totalHeight = getResources().getDimension(
				R.dimen.file_info_file_operation_height);
		operationInAnimator = ObjectAnimator.ofFloat(rlFileOperation,
				"translationY", 0f, totalHeight);
		operationInAnimator.setInterpolator(new DecelerateInterpolator());
		operationInAnimator.setDuration(200);
		operationInAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The panel is made visible before it moves, so the slide-in can be seen.
				if (rlFileOperation.getVisibility() == View.GONE) {
					rlFileOperation.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The panel's own click listener only takes effect once it has fully arrived. A
				// tap on it then closes it.
				rlFileOperation.setClickable(true);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});

		// This runs the reverse path. It blocks clicks while sliding and hides the panel with GONE
		// at the end, so it takes up no space.
		operationOutAnimator = ObjectAnimator.ofFloat(rlFileOperation,
				"translationY", totalHeight, 0f);
		operationOutAnimator.setInterpolator(new DecelerateInterpolator());
		operationOutAnimator.setDuration(200);
		operationOutAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				rlFileOperation.setClickable(false);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (rlFileOperation.getVisibility() == View.VISIBLE) {
					rlFileOperation.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
	}

	/**
	 * Has no effect if the panel is already open, so the slide-in animation never restarts.
	 */
	private void setOperationShow() {
		if (!isOperationShow) {
			operationInAnimator.start();
			isOperationShow = true;
		}
	}

	/**
	 * Has no effect when the panel is closed. Dialogs and result handlers call it freely for this
	 * reason.
	 */
	private void setOperationCancle() {
		if (isOperationShow) {
			operationOutAnimator.start();
			isOperationShow = false;
		}
	}

	/**
	 * Hides the keyboard only when a focused view with a window token exists. Otherwise
	 * getWindowToken would have nothing to act on.
	 */
	private void closeInputMethod() {
		if (inputMethodManager.isActive() && getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null) {
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.project_file_info, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// The menu item toggles the panel and also closes any open keyboard.
		if (item.getItemId() == R.id.menu_file_info_file_operation) {
			if (!isOperationShow) {
				setOperationShow();
			} else {
				setOperationCancle();
			}
			closeInputMethod();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_private_file_info_file_icon:
			openFile(cmb.getBody(), cmb.getSubject());
			break;
		case R.id.rl_private_file_info_file_operation:
			setOperationCancle();
			break;
		case R.id.tv_private_file_info_cancle:
			setOperationCancle();
			break;
		case R.id.tv_private_file_info_delete_file:
			// Only the uploader may delete or rename. The rule compares the logged-in user ID with
			// the uploader ID stored in cmb.
			if (Account.getUserID(this).equals(cmb.getUserId())) {
				showDeleteDialog();
			} else {
				ToastUtils.showToast(this, "你不是上传者,你没有权限删除");
			}
			break;
		case R.id.tv_privte_file_info_rename_file:
			if (Account.getUserID(this).equals(cmb.getUserId())) {
				showRenameDialog();
			} else {
				ToastUtils.showToast(this, "你不是上传者,你没有权限重命名");
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only reacts to a real user press. The many setChecked calls from code (file state,
		// handler results, the download blink) therefore never trigger a request or a loop.
		if (!buttonView.isPressed()) {
			return;
		}
		switch (buttonView.getId()) {
		case R.id.cb_private_file_collect:
			if (isChecked) {
				collectPrivateFile(cmb.getFileId());
			} else {
				deleteCollectPrivateFile(cmb.getFileId());
			}
			break;
		case R.id.cb_private_file_share:
			// Share acts like a button. It opens the share screen with cmb and then clears the
			// box, so the box never stays checked.
			Intent intent = new Intent(this, ShareMessageToWhereActivity.class);
			intent.putExtra("cmb", cmb);
			startActivity(intent);
			cbShare.setChecked(false);
			break;
		case R.id.cb_private_file_download:
			// Tapping the download box does the same as tapping the icon. It opens the cached
			// copy, or starts a download.
			openFile(cmb.getBody(), cmb.getSubject());
			break;
		}

	}

	private void openFile(String fileUrl, String fileName) {
		// Here the type comes from the file name (subject), while setFileIcon uses the body URL.
		// An image, text or other file is looked for in its own cache directory.
		if ("image/*".equals(FileFromLocalUtil.getType(fileName))) {
			// A file counts as cached only if it exists and isInDir confirms the name resolves
			// inside the cache directory.
			if (FileFromLocalUtil.checkImageExist(fileName)
					&& isInDir(FileFromLocalUtil.getImageCachePath(), fileName)) {
				cbDownload.setChecked(true);
				String filePath = FileFromLocalUtil.getImageCachePath()
						.getAbsolutePath() + "/" + fileName;
				Intent intent = FileFromLocalUtil.openFile(filePath);
				startActivity(intent);
			} else {
				// For images that are not cached, nothing is downloaded. The picture is just
				// loaded into the icon view.
				ImageLoaderUtil.disPlayImage(this, cmb.getBody(),
						cmb.getSubject(), ivFileIcon);
			}
		} else if ("text/plain".equals(FileFromLocalUtil.getType(fileName))) {
			if (FileFromLocalUtil.checkTextExist(fileName)
					&& isInDir(FileFromLocalUtil.getTextCachePath(), fileName)) {
				cbDownload.setChecked(true);
				String filePath = FileFromLocalUtil.getTextCachePath()
						.getAbsolutePath() + "/" + fileName;
				// 跳转新界面显示txt全部内容
				Intent intent = new Intent(this, ProjectMsgTextActivity.class);
				intent.putExtra("filePath", filePath);
				intent.putExtra("matter", matter);
				intent.putExtra("cmb", cmb);
				// The request code 1000 is matched in onActivityResult so the text screen's result
				// can be passed back up.
				startActivityForResult(intent, CodeConstans.REQUEST_CODE_COMMUNICATION_TEXT);
			} else {
				downLoadFile(fileUrl, fileName);
			}

		} else {
			// Every other type is opened with the intent FileFromLocalUtil builds for the cached
			// path.
			if (FileFromLocalUtil.checkFileExist(fileName)
					&& isInDir(FileFromLocalUtil.getFileCachePath(), fileName)) {
				cbDownload.setChecked(true);
				String filePath = FileFromLocalUtil.getFileCachePath()
						.getAbsolutePath() + "/" + fileName;
				Intent intent = FileFromLocalUtil.openFile(filePath);
				startActivity(intent);
			} else {
				downLoadFile(fileUrl, fileName);
			}
		}
	}

	private void downLoadFile(final String fileUrl, final String fileName) {
		// While a download runs, the icon and checkbox take no clicks. Only the handler's 82, 83
		// and 84 branches turn clicks back on and clear isDownLoading.
		ivFileIcon.setClickable(false);
		cbDownload.setClickable(false);
		isDownLoading = true;
		// The checkbox blinks on the main thread, flipping every 500 ms and posting itself again
		// while isDownLoading stays true.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isDownLoading) {
					if (cbDownload.isChecked()) {
						cbDownload.setChecked(false);
					} else {
						cbDownload.setChecked(true);
					}
					handler.postDelayed(this, 500);
				}
			}
		});
		// The download runs on the network pool. Its cache directory is chosen by MIME type, the
		// same way openFile chooses it.
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				HttpDownloader downLoader = new HttpDownloader();
				File downDir;
				if ("image/*".equals(FileFromLocalUtil.getType(fileName))) {
					downDir = FileFromLocalUtil.getImageCachePath();
				} else if ("text/plain".equals(FileFromLocalUtil
						.getType(fileName))) {
					downDir = FileFromLocalUtil.getTextCachePath();
				} else {
					downDir = FileFromLocalUtil.getFileCachePath();
				}
				String downPath = downDir.getAbsolutePath();

				// A name that leaves the cache directory is never downloaded and is reported as
				// -1. Results map as 0 to 82, 1 to 84 and -1 to 83, and the full target path goes
				// under "key_data".
				int result = isInDir(downDir, fileName) ? downLoader.downFile(
						fileUrl, downPath, fileName) : -1;
				Message msg = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString("key_data", downPath + "/" + fileName);
				msg.setData(bundle);
				if (result == 0) {
					msg.what = CodeConstans.DOWNLOAD_OK;
				} else if (result == 1) {
					msg.what = CodeConstans.DOWNLOAD_EXIST;
				} else if (result == -1) {
					msg.what = CodeConstans.DOWNLOAD_FIAL;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Compares canonical paths, so "..", "." and symlinks are resolved first. "a.pdf" gives
	 * base/a.pdf, which starts with base plus the separator, so the result is true. "../a.pdf"
	 * resolves to the parent directory, so the result is false. A null argument or an IOException
	 * gives false.
	 */
	private static boolean isInDir(File dir, String name) {
		if (dir == null || name == null) {
			return false;
		}
		try {
			String base = dir.getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			// The trailing separator stops a sibling such as "cache2" from matching "cache". A
			// name that resolves to the directory itself is also rejected.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void showDeleteDialog() {
		// The panel is closed before any dialog appears, and the delete or rename result handler
		// closes it again.
		setOperationCancle();
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("确定要删除吗?")
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletion is keyed by the server file ID, not the message ID.
						deletePrivateFile(cmb.getFileId());
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}

	private void showRenameDialog() {
		setOperationCancle();
		// Reuses the task-creation dialog layout, retitled, with its hint line hidden.
		View textEntryView = View.inflate(this,
				R.layout.alert_dialog_create_task, null);
		((TextView) textEntryView.findViewById(R.id.tv_alert_dialog_title))
				.setText("修改文件名称");
		((TextView) textEntryView.findViewById(R.id.tv_alert_dialog_hint))
				.setVisibility(View.GONE);
		final EditText etTaskName = (EditText) textEntryView
				.findViewById(R.id.et_alert_dialog_content);
		etTaskName.setHint("请输入文件名");

		new AlertDialog.Builder(this)
				.setView(textEntryView)
				.setPositiveButton(R.string.alert_dialog_positive,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// An empty entry only shows a toast. No request is sent.
								if (!TextUtils.isEmpty(etTaskName.getText()
										.toString())) {
									String oldName = tvFileName.getText()
											.toString();
									// 保留原文件的扩展名
									int dotIndex = oldName.lastIndexOf(".");
									// Keeps the extension from the name on screen. "report.pdf"
									// with "final" typed becomes "final.pdf". A name with no dot
									// adds nothing.
									String format = dotIndex >= 0 ? oldName
											.substring(dotIndex) : "";
									renameFile(cmb.getFileId(), etTaskName
											.getText().toString() + format);

									// Sets the private mShowing field found on the dialog class's
									// superclass. Any reflection failure is only printed.
									try {
										Field field = dialog.getClass()
												.getSuperclass()
												.getDeclaredField("mShowing");
										field.setAccessible(true);
										// 将mShowing变量设为true，使对话框正常关闭
										field.set(dialog, true);

									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									ToastUtils.showToast(
											PrivateFileInfoActivity.this,
											"请输入任务名称");

									try {
										Field field = dialog.getClass()
												.getSuperclass()
												.getDeclaredField("mShowing");
										field.setAccessible(true);
										// 将mShowing变量设为true，使对话框正常关闭
										field.set(dialog, true);

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									// 将mShowing变量设为true，使对话框正常关闭
									field.set(dialog, true);

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
				.create().show();
	}

	/**
	 * A progress dialog is shown here. handler.handleMessage dismisses it first for every code.
	 */
	private void renameFile(final String fileId, final String fileName) {
		DialogUtil.showProgressDialog(this, "正在修改");
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				// The biz call runs on the pool thread and reports to handler. The 104 branch
				// reads the new name from "fileName".
				biz.changePrivateFileName(handler, fileId, fileName);
			}
		});
	}

	private void deletePrivateFile(final String fileId) {
		DialogUtil.showProgressDialog(this, "正在删除");
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				biz.deletePrivateFile(handler, fileId);
			}
		});
	}

	/**
	 * Unlike the other requests, this one shows no progress dialog.
	 */
	public void getFileInfo(final String logId) {
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				// Results go to fileInfoHandler, which handles only codes 106 and 107.
				biz.getPrivateFileInfo(fileInfoHandler, logId);
			}
		});
	}

	public void collectPrivateFile(final String fileId) {
		DialogUtil.showProgressDialog(this, "正在收藏");
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				biz.collectPrivateFileName(handler, fileId);
			}
		});
	}

	public void deleteCollectPrivateFile(final String fileId) {
		DialogUtil.showProgressDialog(this, "正在取消收藏");
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				biz.deleteCollectPrivateFileName(handler, fileId);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the text screen's 1101 result is passed on. Its optional "result" extra is copied
		// and this screen closes with the same code.
		if (requestCode == CodeConstans.REQUEST_CODE_COMMUNICATION_TEXT && resultCode == CodeConstans.RESULT_CODE_MSG_TEXT) {
			String result = data.getStringExtra("result");
			Intent intent = new Intent();
			if (result != null) {
				intent.putExtra("result", result);
			}
			setResult(CodeConstans.RESULT_CODE_MSG_TEXT, intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the panel first. Only a second press leaves the screen.
		if (isOperationShow) {
			setOperationCancle();
		} else {
			Intent changeIntent = new Intent();
			// The stored message is looked up by cmb's ID so the caller gets both it and a
			// ProjectFile rebuilt from the updated cmb.
			GroupChatMessage gcm = JobChatService.communicationBiz
					.queryGroupChatMessageByBody(cmb.getId());
			if (gcm != null) {
				changeIntent.putExtra("gcm", gcm);
			}
			changeIntent
					.putExtra("projectFile", bodyToFile(cmb, new ProjectFile()));

			// Code 104 carries the possibly renamed or refreshed file back to the caller. Delete
			// instead finishes with 102 from the handler.
			setResult(104, changeIntent);
			finish();
		}
	}

	/**
	 * 处理下载、收藏、删除、重命名及文件信息的结果
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every code, including downloads, which never showed a dialog. The stored
			// message is looked up on the main thread before the switch.
			DialogUtil.dissmissDialog();
			GroupChatMessage gcm = JobChatService.communicationBiz
					.queryGroupChatMessageByBody(cmb.getId());

			Bundle bundle = msg.getData();
			String info = bundle.getString("key_data");
			switch (msg.what) {
			case CodeConstans.MATTER_FILE_CHANGE_FAIL:
				setOperationCancle();
				if (info != null) {
					ToastUtils.showToast(PrivateFileInfoActivity.this, info);
				} else {
					ToastUtils.showToast(PrivateFileInfoActivity.this, "修改失败");
				}
				break;
			// On a successful rename, the label, cmb and the stored message body JSON are all
			// updated, so later screens see the new name.
			case CodeConstans.MATTER_FILE_CHANGE_OK:
				setOperationCancle();
				String fileName = bundle.getString("fileName");
				tvFileName.setText(fileName);
				cmb.setSubject(fileName);
				if (gcm != null) {
					// This only changes the database when a matching GroupChatMessage exists.
					gcm.setBody(cmb.toJsonString());
					JobChatService.groupChatDao.update(gcm);
				}

				ToastUtils.showToast(PrivateFileInfoActivity.this, "修改成功");
				break;
			case CodeConstans.MATTER_FILE_DELETE_FAIL:
				setOperationCancle();
				if (info != null) {
					ToastUtils.showToast(PrivateFileInfoActivity.this, info);
				} else {
					ToastUtils.showToast(PrivateFileInfoActivity.this, "删除失败");
				}
				break;
			// On a successful delete, the local message is removed too and the screen finishes
			// with 102.
			case CodeConstans.MATTER_FILE_DELETE_OK:
				setOperationCancle();
				if (info != null) {
					ToastUtils.showToast(PrivateFileInfoActivity.this, info);
				} else {
					ToastUtils.showToast(PrivateFileInfoActivity.this, "删除成功");
				}
				if (gcm != null) {
					JobChatService.communicationBiz.deleteGroupChatMessage(gcm);
				}
				setResult(102);
				finish();
				break;
			// Each download outcome stops the blink and turns clicks back on. The box is left
			// checked when the file is cached (82, 84) and unchecked on failure (83); 82 and 84
			// include the saved path in their toast.
			case CodeConstans.DOWNLOAD_FIAL:
				isDownLoading = false;
				cbDownload.setChecked(false);
				cbDownload.setClickable(true);
				ivFileIcon.setClickable(true);
				ToastUtils.showToast(PrivateFileInfoActivity.this, "下载失败");
				break;
			case CodeConstans.DOWNLOAD_OK:
				isDownLoading = false;
				cbDownload.setChecked(true);
				cbDownload.setClickable(true);
				ivFileIcon.setClickable(true);
				if (info != null) {
					ToastUtils.showToast(PrivateFileInfoActivity.this,
							"已下载至: " + info);
				} else {
					ToastUtils.showToast(PrivateFileInfoActivity.this, "下载成功");
				}
				break;
			case CodeConstans.DOWNLOAD_EXIST:
				isDownLoading = false;
				cbDownload.setChecked(true);
				cbDownload.setClickable(true);
				ivFileIcon.setClickable(true);
				if (info != null) {
					ToastUtils.showToast(PrivateFileInfoActivity.this, "请前往"
							+ info + "查看");
				} else {
					ToastUtils.showToast(PrivateFileInfoActivity.this, "文件已经下载过");
				}
				break;
			// Codes 89 to 92 force the favourite box to the server's answer. A failed favourite
			// unticks it and a failed unfavourite ticks it again.
			case CodeConstans.COLLECT_GROUPCHAT_MESSAGE_OK:
				cbCollect.setChecked(true);
				ToastUtils.showToast(PrivateFileInfoActivity.this, "收藏成功");
				break;
			case CodeConstans.COLLECT_GROUPCHAT_MESSAGE_FAIL:
				cbCollect.setChecked(false);
				ToastUtils.showToast(PrivateFileInfoActivity.this, "收藏失败");
				break;
			case CodeConstans.DELETE_COLLECT_OK:
				cbCollect.setChecked(false);
				ToastUtils.showToast(PrivateFileInfoActivity.this, "取消收藏成功");
				break;
			case CodeConstans.DELETE_COLLECT_FAIL:
				cbCollect.setChecked(true);
				ToastUtils.showToast(PrivateFileInfoActivity.this, "取消收藏失败");
				break;
			// Unlike fileInfoHandler's 106, this branch reads the ProjectFile from "key_data",
			// refreshes the size label and saves the merged body to the database.
			case CodeConstans.MATTER_FILE_INFO_OK:
				ProjectFile projectFile = (ProjectFile) bundle
						.getSerializable("key_data");
				// getSize is only called on a non-empty size, because it parses the string as a
				// float.
				if (!TextUtils.isEmpty(projectFile.getSize())) {
					String size = getSize(projectFile.getSize());
					tvFileSize.setText(size);
				}
				if (!TextUtils.isEmpty(projectFile.getIs_fav())) {
					if ("1".equals(projectFile.getIs_fav())) {
						cbCollect.setChecked(true);
					} else {
						cbCollect.setChecked(false);
					}
				}

				// fileToBody changes cmb in place. The reassignment keeps the same object.
				cmb = fileToBody(projectFile, cmb);
				if (gcm != null) {
					gcm.setBody(cmb.toJsonString());
					JobChatService.groupChatDao.update(gcm);
				}
				break;
			case CodeConstans.MATTER_FILE_INFO_FAIL:
				finish();
				break;
			}

		}
	};

	/**
	 * Written from handler callbacks and read by the blink runnable. Both run on the main thread.
	 */
	private boolean isDownLoading = false;// 正在下载文件
	/**
	 * Handles only the initial info fetch. 107 shows the server text or a default and closes the
	 * screen. 106 syncs the favourite box and merges the IDs, size and time into cmb without
	 * touching the database.
	 */
	private Handler fileInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case CodeConstans.MATTER_FILE_INFO_FAIL:
				String info = bundle.getString("key_data");
				if (info != null) {
					ToastUtils.showToast(PrivateFileInfoActivity.this, info);
				} else {
					ToastUtils
							.showToast(PrivateFileInfoActivity.this, "文件异常,可能已被删除");
				}
				finish();
				break;
			case CodeConstans.MATTER_FILE_INFO_OK:
				// The ProjectFile arrives under "privateFile" here, not "key_data".
				ProjectFile privateFile = (ProjectFile) bundle
						.getSerializable("privateFile");
				if (!TextUtils.isEmpty(privateFile.getIs_fav())) {
					String isFav = privateFile.getIs_fav();
					if ("1".equals(isFav)) {
						cbCollect.setChecked(true);
					} else {
						cbCollect.setChecked(false);
					}
				}
				cmb = fileToBody(privateFile, cmb);
				break;
			}
		}
	};

	/**
	 * Copies only the server's ID, size and creation-time fields into the existing body. Name, URL
	 * and uploader stay as they were.
	 */
	private ChatMessageBody fileToBody(ProjectFile projectFile,
			ChatMessageBody body) {
		body.setFileId(projectFile.getFile_id());
		body.setFileAllId(projectFile.getId());
		body.setId(projectFile.getLog_id());
		body.setSize(projectFile.getSize());
		body.setTime(projectFile.getCreate_time());
		return body;
	}

	/**
	 * Fills the given ProjectFile from the body. It is used only to build the result for
	 * onBackPressed.
	 */
	private ProjectFile bodyToFile(ChatMessageBody body, ProjectFile projectFile) {
		projectFile.setFile_id(body.getFileId());
		projectFile.setId(body.getFileAllId());
		projectFile.setLog_id(body.getId());
		projectFile.setTitle(body.getSubject());
		projectFile.setFile_path(body.getBody());
		// The type is the current file name's extension, as the file list reads it.
		projectFile.setType(body.getSubject().substring(body.getSubject().lastIndexOf(".") + 1));
		projectFile.setUpload_user_id(body.getUserId());
		projectFile.setSize(body.getSize());
		projectFile.setCreate_time(body.getTime());
		projectFile.setUpload_user_name(body.getUserName());
		projectFile.setUpload_user_avater(body.getUserAvater());
		return projectFile;
	}
}
