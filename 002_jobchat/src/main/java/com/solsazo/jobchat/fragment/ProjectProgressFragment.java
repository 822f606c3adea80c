/*
 * Shows one matter's task list, with a header giving the matter's time range and a 0–100 progress
 * bar, and sends task edits to the server. Each request runs on JobChatService.netWorkServices and
 * calls a biz method that posts its result back to handler. The handler then updates date, sorts
 * it, refreshes the adapter and sends chat notices through the host activity, which must be a
 * ProjectCommunicationActivity because it is cast to that type. currentItem is shared state:
 * request methods set it before starting work, and the handler later reads it as an index into
 * date. Every request except the list load uses biz, which only askForData assigns, so a list load
 * must start before any other request.
 */
package com.solsazo.jobchat.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.activity.ProjectCommunicationActivity;
import com.solsazo.jobchat.activity.ProjectProgressActivity;
import com.solsazo.jobchat.adapter.TaskProgressAdapter;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.MatterBiz;
import com.solsazo.jobchat.biz.implAsmack.ProjectProgressBiz;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.entity.ProjectTaskInfo;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.TimeHelper;
import com.solsazo.jobchat.util.ToastUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * 项目管理界面,列表fragment
 * */
public class ProjectProgressFragment extends Fragment implements
		View.OnClickListener, ZrcListView.OnItemClickListener {

	/**
	 * Root view inflated in onCreateView; the list and the create-task row are looked up from it.
	 */
	private View fragmentView;
	/** 项目进度和标题栏的父布局 */
	private RelativeLayout rlTitle;
	/** 项目进度的父布局 */
	private RelativeLayout rlProgressTitle;
	/** 进度条的父布局 */
	private RelativeLayout rlTaskDuration;
	/** 项目时间的title and 项目进度的title */
	private TextView tvTimeTitle;
	/** 项目时间 */
	private TextView tvTaskDuration;
	/** 无时间显示栏 */
	private TextView tvTaskNoDuration;
	private ProgressBar pbTaskProgress;
	private ImageButton ibNext;
	private ZrcListView fragmentListView;
	private RelativeLayout rlCreateNewTask;
	/**
	 * Given this fragment, the matter and date itself, so it reads the same list instance the
	 * handler changes in place.
	 */
	private TaskProgressAdapter adapter;
	/**
	 * Backing list of the adapter. The handler only clears and refills it and never replaces the
	 * instance, so the adapter keeps seeing current data.
	 */
	private ArrayList<ProjectTaskInfo> date;
	/**事项对象*/
	private Matter matter;
	private ProjectProgressBiz biz;
	/**选中的项目*/
	private int currentItem;

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the fragment; worker threads post to it and each case runs there.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Runs for every message, including list results that never opened a dialog.
			DialogUtil.dissmissDialog();
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case CodeConstans.TASK_LIST_OK:
				fragmentListView.setRefreshSuccess("加载成功");
				ArrayList<ProjectTaskInfo> infos = (ArrayList<ProjectTaskInfo>) bundle
						.getSerializable("tasks");
				// A null payload leaves the previous list on screen.
				if (infos != null) {
					date.clear();
					date.addAll(infos);
					Collections.sort(date, comparator);
					adapter.notifyDataSetChanged();
				}
				break;
			case CodeConstans.TASK_LIST_FAIL:
				fragmentListView.setRefreshFail("加载失败");
				break;
			// 获取到任务详情，开启编辑任务PopupWindow
			case CodeConstans.TASK_INFO_OK:
				// currentItem here was set by onItemClick or getProjectTaskInfo(int, String) and
				// is handed to the popup so it can refer back to that row.
				ProjectTaskInfo info = (ProjectTaskInfo) bundle
						.getSerializable("task");
				((ProjectCommunicationActivity) getActivity())
						.shwoEditTaskPopupWindow(currentItem, info);
				break;
			case CodeConstans.TASK_ADD_OK:
				// Reloads the whole list so the new task appears, then sends a chat notice
				// carrying the name and id when the bundle has them.
				fragmentListView.refresh();
				ChatMessageBody cmb = new ChatMessageBody();
				cmb.setType("task");//"任务"
				if(!TextUtils.isEmpty(bundle.getString("taskName"))){
					cmb.setSubject(bundle.getString("taskName"));
				}
				if(!TextUtils.isEmpty(bundle.getString("taskId"))){
					cmb.setTaskId(bundle.getString("taskId"));
				}
				cmb.setBody(Account.getRealName(getActivity())+"创建了一个任务");
				((ProjectCommunicationActivity) getActivity()).sendTask(cmb);
				ToastUtils.showToast(getActivity(),
						R.string.project_progress_fragment_add_task_ok);
				break;
			case CodeConstans.TASK_ADD_FAIL:
				ToastUtils.showToast(getActivity(),
						R.string.project_progress_fragment_add_task_fail);
				break;
			case CodeConstans.TASK_CHANGE_OK:
				ProjectTaskInfo currentInfo = (ProjectTaskInfo) bundle
						.getSerializable("key_data");
				// The returned task carries a manager id but the avatar is filled from the local
				// user lookup; if no user is found the avatar is left unchanged.
				if (!TextUtils.isEmpty(currentInfo.getManager_id())) {
					User user = Factory.newUserBiz(getActivity())
							.getUserById(currentInfo.getManager_id());
					if (user != null) {
						currentInfo.setManager_avater(user.getUserAvatar());
					}
				}
				// Removing and then inserting at the same index replaces the row without moving
				// others. changeProjectTask does not set currentItem, so this relies on an earlier
				// row selection.
				date.remove(currentItem);
				date.add(currentItem, currentInfo);
				ToastUtils.showToast(getActivity(),
						R.string.project_progress_fragment_change_task_ok);
				adapter.notifyDataSetChanged();
				break;
			case CodeConstans.TASK_CHANGE_FAIL:
				ToastUtils.showToast(getActivity(),
						R.string.project_progress_fragment_change_task_fail);
				break;
			case CodeConstans.TASK_DELETE_OK:
				((ProjectCommunicationActivity) getActivity())
						.dismissEditTaskPopupWindow();
				ToastUtils
						.showToast(
								getActivity(),
								R.string.project_progress_fragment_delete_task_ok);
				fragmentListView.refresh();
				break;
			case CodeConstans.TASK_DELETE_FAIL:
				ToastUtils
						.showToast(
								getActivity(),
								R.string.project_progress_fragment_delete_task_fail);
				break;
			case CodeConstans.TASK_CHANGE_STATU_OK:
				String statu = bundle.getString("key_data");
				// Per the branch below, status "0" means completed and any other value means
				// reopened; the chat text is chosen the same way.
				date.get(currentItem).setStatus(statu);
				adapter.notifyDataSetChanged();
				ToastUtils.showToast(getActivity(),	R.string.project_progress_fragment_change_task_ok);
				
				ChatMessageBody statuCmb = new ChatMessageBody();
				statuCmb.setType("task");//"任务"
				if(!TextUtils.isEmpty(bundle.getString("taskName"))){
					statuCmb.setSubject(bundle.getString("taskName"));
				}
				if(!TextUtils.isEmpty(bundle.getString("taskId"))){
					statuCmb.setTaskId(bundle.getString("taskId"));
				}
				if("0".equals(statu)){//已完成
					statuCmb.setBody("被"+Account.getRealName(getActivity())+"设为完成");
				}else{//重新开启-未完成
					statuCmb.setBody("被"+Account.getRealName(getActivity())+"重新开启");
				}
				
				((ProjectCommunicationActivity) getActivity()).sendTask(statuCmb);
				break;
			case CodeConstans.TASK_CHANGE_STATU_FAIL:
				ToastUtils.showToast(getActivity(),
						R.string.project_progress_fragment_change_task_fail);
				break;
			case CodeConstans.TASK_CHANGE_MARK_STATU_OK:
				ToastUtils.showToast(getActivity(),
						R.string.project_progress_fragment_change_task_ok);
				break;
			case CodeConstans.TASK_CHANGE_MARK_STATU_FAIL:
			case CodeConstans.TASK_CHANGE_LEVEL_FAIL:
				ToastUtils.showToast(getActivity(),
						R.string.project_progress_fragment_change_task_fail);
				break;
			case CodeConstans.TASK_INFO_FAIL:
				ToastUtils.showToast(getActivity(), R.string.project_progress_fragment_task_info_fail);
				break;
			case CodeConstans.TASK_CHANGE_LEVEL_OK:
				// After the re-sort the changed task may sit at another index, so currentItem can
				// point at a different row; getCurrentItemPosition finds a task by id.
				date.get(currentItem).setLevel(bundle.getString("key_data"));
				Collections.sort(date,comparator);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rlTitle is inflated with no parent because initViews adds it to the list as a header
		// view.
		fragmentView = inflater.inflate(R.layout.fragment_project_progress,
				container, false);
		rlTitle = (RelativeLayout) getActivity().getLayoutInflater().inflate(
				R.layout.item_progress, null);
				// Read before initViews and initValues because both use matter; it is stored under
				// "key" by newInstance.
				matter = (Matter) getArguments().getSerializable("key");
		initViews();
		initValues();
		return fragmentView;
	}

	private void initViews() {
		// 项目进度父布局
		rlProgressTitle = (RelativeLayout) rlTitle
				.findViewById(R.id.rl_projectProgress_title);
		// 进度条和时间范围父布局
		rlTaskDuration = (RelativeLayout) rlTitle
				.findViewById(R.id.rl_projectProgress_duration);
		// 项目进度
		tvTimeTitle = (TextView) rlTitle
				.findViewById(R.id.tv_projectProgress_title);
		// 项目时间
		tvTaskDuration = (TextView) rlTitle
				.findViewById(R.id.tv_projectprogress_duration);
		// 进度条
		pbTaskProgress = (ProgressBar) rlTitle
				.findViewById(R.id.pb_projectprogress_progress);
		// The bar is measured in percent; initValues and onActivityResult pass a fraction
		// multiplied by 100.
		pbTaskProgress.setMax(100);
		// 无时间布局
		tvTaskNoDuration = (TextView) rlTitle
				.findViewById(R.id.tv_projectProgress_noduration);
		// 展开按钮
		ibNext = (ImageButton) rlTitle
				.findViewById(R.id.ib_projectProgress_nextBig);
		// The list comes from fragmentView while the header views above come from rlTitle.
		fragmentListView = (ZrcListView) fragmentView
				.findViewById(R.id.lv_projectProgress_content);
		fragmentListView.addHeaderView(rlTitle);
		// 创建新任务父布局
		rlCreateNewTask = (RelativeLayout) fragmentView
				.findViewById(R.id.rl_projectProgress_addTask);
	}

	private void initValues() {
		// Times are numeric strings parsed with Long.valueOf. Empty or "0" means no range, and
		// values shorter than 9 characters are also treated as no range.
		String beginTime = matter.getBegin_time();
		String endTime = matter.getEnd_time();
		if (!TextUtils.isEmpty(beginTime) && !"0".equals(beginTime)
				&& !TextUtils.isEmpty(endTime) && !"0".equals(endTime)) {
			if(beginTime.length() >= 9 && endTime.length() >= 9){
			beginTime = TimeHelper.getStandardTimeWithYeay(Long
					.valueOf(beginTime));
			endTime = TimeHelper.getStandardTimeWithYeay(Long.valueOf(endTime));
			pbTaskProgress.setMax(100);
			// getProgress returns a fraction; for example 0.456 becomes (int) 45.6 = 45 percent.
			pbTaskProgress.setProgress((int) (TimeHelper.getProgress(beginTime,
					endTime) * 100));
			tvTaskDuration.setText(beginTime + "至" + endTime);
			initTitle(true);
			}else{
				initTitle(false);
			}
		} else {
			initTitle(false);
		}
		// 创建listview下拉刷新的 Header
		SimpleHeader header = new SimpleHeader(getActivity());
		// 下拉刷新字体颜色
		header.setTextColor(0xff0066aa);
		// 下拉刷新圆形图影底色
		header.setCircleColor(0xff33bbee);
		// 设置下拉刷新的 Header
		fragmentListView.setHeadable(header);
		// 下来刷新响应事件
		fragmentListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});
		fragmentListView.setOnItemClickListener(this);
		// 左上方进度监听事件
		rlProgressTitle.setOnClickListener(this);
		// 新建任务监听
		rlCreateNewTask.setOnClickListener(this);
		// The list and adapter are built before the first refresh so the handler has a target for
		// results.
		date = new ArrayList<ProjectTaskInfo>();
		adapter = new TaskProgressAdapter(getActivity(), this,matter,date);
		fragmentListView.setAdapter(adapter);
		fragmentListView.refresh();
		// Statuses "0", "2" and "3" (ended, delayed, paused in onClick's messages) hide task
		// creation and make the progress header unclickable; only "1" keeps both.
		if ("0".equals(matter.getStatus()) || "2".equals(matter.getStatus())
				|| "3".equals(matter.getStatus())) {
			setNewTaskGone();
			rlProgressTitle.setClickable(false);
		}
	}

	public static final ProjectProgressFragment newInstance(Matter matter) {
		ProjectProgressFragment fragment = new ProjectProgressFragment();
		Bundle bundle = new Bundle();
		// The matter must be Serializable to go into the arguments bundle; onCreateView reads it
		// back under the same key.
		bundle.putSerializable("key", matter);
		fragment.setArguments(bundle);
		return fragment;
	}

	protected void refresh() {
		// 请求服务器获取任务列表
		askForData();
	}

	private void askForData() {
		// A new biz is made on each load, and every later request method uses this instance.
		biz = Factory.newProjecetProgressBiz(getActivity());
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				// The matter's room id identifies which task list to load.
				biz.getProjectTaskList(handler,matter.getRoom_id());
			}
		});
	}

	public void changeProjectTaskStatu(final int currentItem,final String taskId
			,final String status,final String taskName) {
		// Stored before the request so the TASK_CHANGE_STATU handler case knows which row to
		// update.
		this.currentItem = currentItem; 
		DialogUtil.showProgressDialog(getActivity(), "正在操作");
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				biz.changeProjectTaskStatu(handler, matter.getRoom_id(), taskId,
						status,taskName);
			}
		});
	}

	public void changeProjectTaskMarkStatu(final String status, final String indicatorId) {
		// Leaves currentItem and the list alone; the handler only shows a toast for this result.
		DialogUtil.showProgressDialog(getActivity(), "正在操作");
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				biz.changeProjectTaskMarkStatu(handler, matter.getRoom_id(), indicatorId, status);
			}});
	}

	public void changeProjectTask(final String taskId,
			final ProjectTaskInfo projectTaskInfo) {
		// The result is applied at currentItem, so callers should already have selected the row.
		DialogUtil.showProgressDialog(getActivity(), "正在提交");
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				biz.changeProjectTask(handler, matter.getRoom_id(), taskId, projectTaskInfo);
			}
		});
	}

	public void getProjectTaskInfo(final String taskId) {
		DialogUtil.showProgressDialog(getActivity(), "获取任务详情");
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				// Only the task id is sent, not the room id.
				biz.getProjectTaskInfo(handler, taskId);
			}
		});
	}

	public void deleteTask(final String taskId) {
		// On success the handler closes the edit popup and reloads the list instead of removing
		// the row locally.
		DialogUtil.showProgressDialog(getActivity(), "删除任务");
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				biz.deleteProjectTask(handler, matter.getRoom_id(), taskId);
			}
		});
	}
	
	public void changeTaskLevle(final int currentItem,final String taskId,final String level) {
		// Kept for the TASK_CHANGE_LEVEL handler case, which changes date.get(currentItem).
		this.currentItem = currentItem;
		DialogUtil.showProgressDialog(getActivity(), "正在修改");
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				biz.changeProjectTaskLevel(handler, matter.getRoom_id(), taskId, level);
			}
		});
	}
	
	// 设置项目进度布局是否存在进度
	private void initTitle(boolean isHasProgress) {
		// Each view changes only when it is in the opposite state, so a view that is GONE stays
		// GONE. With a range, the no-duration text is hidden only if the duration text is visible.
		if (isHasProgress == true) {
			if (tvTaskDuration.getVisibility() == View.VISIBLE) {
				tvTaskNoDuration.setVisibility(View.INVISIBLE);
			}
			if (ibNext.getVisibility() == View.VISIBLE) {
				ibNext.setVisibility(View.INVISIBLE);
			}
			if (rlTaskDuration.getVisibility() == View.INVISIBLE) {
				rlTaskDuration.setVisibility(View.VISIBLE);
			}
		} else {
			if (tvTaskNoDuration.getVisibility() == View.INVISIBLE) {
				tvTaskNoDuration.setVisibility(View.VISIBLE);
			}
			if (ibNext.getVisibility() == View.INVISIBLE) {
				ibNext.setVisibility(View.VISIBLE);
			}
			if (rlTaskDuration.getVisibility() == View.VISIBLE) {
				rlTaskDuration.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_projectProgress_addTask:
			// Only status "1" opens the dialog; the other listed statuses explain why and hide the
			// row, and any other status does nothing.
			if ("1".equals(matter.getStatus())) {
				showCreateNewTaskDialog();
			} else if ("0".equals(matter.getStatus())) {
				ToastUtils.showToast(getActivity(),"事项已结束,请查看聊天记录");
				setNewTaskGone();
			} else if ("2".equals(matter.getStatus())) {
				ToastUtils.showToast(getActivity(),"事项被延期");
				setNewTaskGone();
			} else if ("3".equals(matter.getStatus())) {
				ToastUtils.showToast(getActivity(),"事项已暂停,请查看聊天记录");
				setNewTaskGone();
			}
			break;
		case R.id.rl_projectProgress_title://跳至项目进度详情
			Intent intent = new Intent(getActivity(),
					ProjectProgressActivity.class);
			// Passes the raw time strings; onActivityResult reads edited values back under the
			// same extra names.
			intent.putExtra("matterId", matter.getRoom_id());
			intent.putExtra("beginTime", matter.getBegin_time());
			intent.putExtra("endTime", matter.getEnd_time());
			startActivityForResult(intent, CodeConstans.REQUEST_CODE_PROJECT_PROGRESS);
			break;
		}
	}

	public void setNewTaskGone() {
		// GONE, unlike INVISIBLE, frees the row's space in the layout.
		if (rlCreateNewTask.getVisibility() == View.VISIBLE) {
			rlCreateNewTask.setVisibility(View.GONE);
		}
	}

	private void showCreateNewTaskDialog() {
		View textEntryView = View.inflate(getActivity(),
				R.layout.alert_dialog_create_task, null);
		final EditText etTaskName = (EditText) textEntryView
				.findViewById(R.id.et_alert_dialog_content);
		new AlertDialog.Builder(getActivity())
				.setView(textEntryView)
				.setPositiveButton(R.string.alert_dialog_create,
						new DialogInterface.OnClickListener() {
							// An empty name shows a prompt and sends nothing.
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (!TextUtils.isEmpty(etTaskName.getText()
										.toString())) {
									JobChatService.netWorkServices
											.execute(new Runnable() {
												@Override
												public void run() {
													// The name is read from the EditText when the
													// runnable runs on the worker thread, not at click
													// time; the last argument is passed as null.
													biz.addProjectTask(
															handler,
															matter.getRoom_id(),
															etTaskName
																	.getText()
																	.toString(),
															null);
												}
											});
									// Reflection reaches the mShowing field declared in the dialog
									// class's superclass. If the lookup or set throws, the trace
									// is printed and the click goes on.
									try {
										Field field = dialog.getClass()
												.getSuperclass()
												.getDeclaredField("mShowing");
										field.setAccessible(true);
										// 将mShowing变量设为true，使对话框可以正常关闭
										field.set(dialog, true);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									ToastUtils.showToast(getActivity(), "请输入任务名称");
									try {
										Field field = dialog.getClass()
												.getSuperclass()
												.getDeclaredField("mShowing");
										field.setAccessible(true);
										// 将mShowing变量设为true，使对话框可以正常关闭
										field.set(dialog, true);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								// The same field change runs for cancel, so both buttons take the
								// same closing path.
								try {
									Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
									field.setAccessible(true);
									// 将mShowing变量设为true，使对话框可以正常关闭
									field.set(dialog, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).create().show();
	}

	@Override
	public void onItemClick(ZrcListView parent, View view, int position,
			long id) {
		// position 0 为列表头部
		if (position >= 1 && position - 1 != date.size()) {
			currentItem = position - 1;
			String taskId = ((ProjectTaskInfo) adapter.getItem(position-1)).getTask_id();
			getProjectTaskInfo(taskId);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs only when ProjectProgressActivity returns with its progress result code.
		if (requestCode == CodeConstans.REQUEST_CODE_PROJECT_PROGRESS && resultCode == CodeConstans.RESULT_CODE_PROJECT_PREGRESS) {
			// Both extras must be numeric strings, or Long.valueOf throws. The matter keeps the
			// raw values while the display uses the formatted ones.
			String beginTime = TimeHelper.getStandardTimeWithYeay(Long
					.valueOf(data.getStringExtra("beginTime")));
			matter.setBegin_time(data.getStringExtra("beginTime"));
			String endTime = TimeHelper.getStandardTimeWithYeay(Long.valueOf(data
					.getStringExtra("endTime")));
			matter.setEnd_time(data.getStringExtra("endTime"));
			// -1 marks a missing progress extra. The header is then left as it was, but the new
			// times are still saved and announced.
			float progress = data.getFloatExtra("progress", -1);
			if (progress != -1) {
				pbTaskProgress.setMax(100);
				pbTaskProgress.setProgress((int) (progress * 100));
				tvTaskDuration.setText(beginTime + "至" + endTime);
				initTitle(true);
			}
			MatterBiz biz = Factory.newMatterBiz(getActivity());
			// Writes the updated times to the local store before sending a chat message with the
			// new range.
			biz.updateMatter(matter);//更新数据库
			ChatMessageBody cmb = new ChatMessageBody();
			cmb.setBody(Account.getRealName(getActivity()) + "将事项时间设置为:"
					+ beginTime + "到" + endTime);
			((ProjectCommunicationActivity) getActivity()).sendMessage(cmb);
			// Tells the host activity's caller that the matter changed.
			getActivity().setResult(CodeConstans.RESULT_CODE_CHANGE_MATTER);
		}
	}

	public void getProjectTaskInfo(int position,String taskId){
		// Sets the row first so that the TASK_INFO_OK case hands the popup the right index.
		this.currentItem = position;
		getProjectTaskInfo(taskId);
	}
	
	public int getCurrentItemPosition(String taskId) {
		// Linear search by task id that returns the first match or -1. taskId must not be null,
		// because equals is called on it.
		for (int i=0;i<date.size();i++) {
			if(taskId.equals(date.get(i).getTask_id())){
				return i;
			}
		}
		return -1;
	}
	
	//按照优先级排序
	private Comparator<ProjectTaskInfo> comparator = new Comparator<ProjectTaskInfo>() {
		@Override
		public int compare(ProjectTaskInfo lhs, ProjectTaskInfo rhs) {
			// Descending by level, compared as strings, so "9" sorts above "10". It returns 0 only
			// for equal levels. A missing level counts as "0".
			String l = lhs.getLevel() == null ? "0" : lhs.getLevel();
			String r = rhs.getLevel() == null ? "0" : rhs.getLevel();
			// Collections.sort is stable, so tasks with equal level keep the order they already
			// had.
			return (l.compareTo(r) > 0)? -1
					:(l.compareTo(r) < 0)?1:0;
		}
	};
}
