/*
 * Shows a paged, pull-to-refresh list of the files for one matter passed in the launching intent,
 * with a radio toggle between files uploaded by the current user and all files. Refresh and
 * load-more set the page cursor and post a fetch to a background executor, and the biz call is
 * given the handler, which merges each page into two backing lists and copies one of them into the
 * list the adapter shows. Tapping a row opens a detail screen for a result: code 102 removes that
 * file from all three lists, and code 104 replaces it in place, matched by file id.
 */
package com.solsazo.jobchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.adapter.ProjectFileAdapter;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.ProjectFileBiz;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.entity.ProjectFile;
import com.solsazo.jobchat.server.JobChatService;

import java.util.ArrayList;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * 项目文件列表
 */
public class ProjectFileActivity extends AbsActionBarActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener, ZrcListView.OnItemClickListener {
	private RadioGroup rgTitle;
	private RadioButton rbMyFile, rbAllFile;
	private ZrcListView listView;
	private ProjectFileBiz biz;
	/**
	 * projectFiles is the instance handed to the adapter, so it is only cleared and refilled from
	 * myProjectFiles or allProjectFiles, never reassigned.
	 */
	private ArrayList<ProjectFile> projectFiles, myProjectFiles, allProjectFiles;

	private int pageSize = 20;
	/**
	 * Page numbers start at 1: refresh resets the cursor to 1, loadMore increments it before
	 * fetching, and it is sent to biz as a string.
	 */
	private int pagePosition = 1;
	/**
	 * 是否为刷新，如果是加载更多则为false
	 */
	protected boolean isRefresh = false;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so list
	 * and adapter updates from background results run on the UI thread.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {

			Bundle bundle = msg.getData();
			switch (msg.what) {
			// 获取项目文件列表成功的情况
			case CodeConstans.MATTER_FILE_LIST_OK:

				listView.setRefreshSuccess("加载成功");

				ArrayList<ProjectFile> newFileList = (ArrayList<ProjectFile>) bundle
						.getSerializable("key_data");

				// A full page of 20 means more may exist, so load-more stays enabled; a shorter
				// page, including an empty one, stops it. For example, 20 items call startLoadMore
				// and 7 call stopLoadMore.
				if (newFileList.size() == pageSize) {
					listView.startLoadMore();
				} else {
					listView.stopLoadMore();
				}
				
				// On a refresh the backing lists are emptied so page 1 replaces the old content;
				// on load-more the page is appended after the rows already held.
				if(isRefresh){
					allProjectFiles.clear();
					myProjectFiles.clear();
				}
				projectFiles.clear();
				allProjectFiles.addAll(newFileList);

				String userId = Account.getUserID(ProjectFileActivity.this);
				// Only files whose uploader id equals the logged-in user's id join myProjectFiles,
				// so a null uploader id never matches.
				for (ProjectFile file : newFileList) {
					if (userId.equals(file.getUpload_user_id())) {
						myProjectFiles.add(file);
					}
				}

				// If neither radio button is checked, projectFiles stays empty until the user
				// picks a tab.
				if (rbMyFile.isChecked()) {
					projectFiles.addAll(myProjectFiles);
				} else if (rbAllFile.isChecked()) {
					projectFiles.addAll(allProjectFiles);
				}

				adapter.notifyDataSetChanged();
				break;
			// 获取项目文件列表失败的情况
			case CodeConstans.MATTER_FILE_LIST_FAIL:
				listView.setRefreshFail("加载失败");
				break;

			default:
				break;
			}
		};
	};
	private ProjectFileAdapter adapter;
	private Matter matter;
	/**
	 * currentItem is the index in projectFiles of the last tapped row, so it refers to whichever
	 * tab was shown at tap time and is reused in onActivityResult.
	 */
	private int currentItem;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_file);

		initViews();
		initValues();
	}

	private void initViews() {
		rgTitle = (RadioGroup) findViewById(R.id.rg_file_title);
		rbMyFile = (RadioButton) findViewById(R.id.rb_file_my_file);
		rbAllFile = (RadioButton) findViewById(R.id.rb_file_all_file);
		listView = (ZrcListView) findViewById(R.id.lv_file_list);

		rgTitle.setOnCheckedChangeListener(this);
		listView.setOnItemClickListener(this);
	}

	private void initValues() {
		setActionBarTitle(getResources().getString(R.string.all_back));
		setCenterTitle(R.string.file_title);

		// matter must be present, because getFileList and onItemClick dereference it; a type of
		// "chat" switches both to the private-file variants.
		matter = (Matter) getIntent().getSerializableExtra("matter");

		rbMyFile.setOnClickListener(this);
		rbAllFile.setOnClickListener(this);

		SimpleHeader header = new SimpleHeader(this);
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		listView.setHeadable(header);

		// 设置加载更多样式
		SimpleFooter footer = new SimpleFooter(this);
		footer.setCircleColor(0xff33bbee);
		listView.setFootable(footer);

		// 设置下拉刷新的监听
		listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});
		// 设置加载更多的监听
		listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				loadMore();
			}
		});

		projectFiles = new ArrayList<ProjectFile>();
		myProjectFiles = new ArrayList<ProjectFile>();
		allProjectFiles = new ArrayList<ProjectFile>();
		adapter = new ProjectFileAdapter(this, projectFiles);
		listView.setAdapter(adapter);

		// biz must be set before the listView.refresh call below, because that refresh leads to
		// refresh() and getFileList, which call biz.
		biz = Factory.newProjectFileBiz(this);

		// 主动调用刷新
		listView.refresh();
	}

	/**
	 * Setting isRefresh makes the handler clear both backing lists before adding the first page.
	 */
	protected void refresh() {
		isRefresh = true;
		pagePosition = 1;
		getFileList();
	}

	protected void loadMore() {
		isRefresh = false;
		pagePosition++;
		getFileList();
	}

	/**
	 * 获取文件列表数据
	 */
	public void getFileList() {
		// pagePosition is read when the runnable runs on the executor, not when it is posted.
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				if ("chat".equals(matter.getType())) {
					// 请求私聊文件列表
					biz.getPrivateFile(handler, matter.getRoom_id(), pagePosition
							+ "");
				} else {
					// 请求项目文件列表
					biz.getProjectFile(handler, matter.getRoom_id(), pagePosition
							+ "");
				}
			}
		});
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Switching tabs only re-copies a cached backing list and makes no network request.
		switch (checkedId) {
		case R.id.rb_file_my_file:
			projectFiles.clear();
			projectFiles.addAll(myProjectFiles);
			adapter.notifyDataSetChanged();
			break;
		case R.id.rb_file_all_file:
			projectFiles.clear();
			projectFiles.addAll(allProjectFiles);
			adapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(ZrcListView parent, View view, int position,
			long id) {
		currentItem = position;
		ProjectFile projectFile = projectFiles.get(position);
		Intent intent;
		if ("chat".equals(matter.getType())) {
			intent = new Intent(ProjectFileActivity.this,
					PrivateFileInfoActivity.class);
		} else {
			intent = new Intent(ProjectFileActivity.this,
					ProjectFileInfoActivity.class);
		}
		// The detail screen gets the file as a ChatMessageBody together with the matter, and
		// request code 0 is what onActivityResult checks.
		ChatMessageBody body = fileToBody(projectFile);
		intent.putExtra("cmb", body);
		intent.putExtra("matter", matter);
		startActivityForResult(intent, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.project_file, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The file is looked up by file id in each backing list because its index there can differ
		// from currentItem; row 0 of the "my" tab may be row 5 of the full list.
		if (requestCode == 0 && resultCode == 102) {
			ProjectFile file = projectFiles.get(currentItem);
			int position = -1;
			for (int i = 0; i < allProjectFiles.size(); i++) {
				if (file.getFile_id()
						.equals(allProjectFiles.get(i).getFile_id())) {
					position = i;
					break;
				}
			}
			if (position != -1) {
				allProjectFiles.remove(position);
			}
			position = -1;
			for (int i = 0; i < myProjectFiles.size(); i++) {
				if (file.getFile_id()
						.equals(myProjectFiles.get(i).getFile_id())) {
					position = i;
					break;
				}
			}
			if (position != -1) {
				myProjectFiles.remove(position);
			}
			projectFiles.remove(currentItem);
			adapter.notifyDataSetChanged();
		}
		if (requestCode == 0 && resultCode == 104) {
			// The updated file is put back at the index the old one held, so each list keeps its
			// order after the replacement.
			ProjectFile file = (ProjectFile) data
					.getSerializableExtra("projectFile");
			int position = -1;
			for (int i = 0; i < allProjectFiles.size(); i++) {
				if (file.getFile_id()
						.equals(allProjectFiles.get(i).getFile_id())) {
					position = i;
					break;
				}
			}
			if (position != -1) {
				allProjectFiles.remove(position);
				allProjectFiles.add(position, file);
			}
			position = -1;
			for (int i = 0; i < myProjectFiles.size(); i++) {
				if (file.getFile_id()
						.equals(myProjectFiles.get(i).getFile_id())) {
					position = i;
					break;
				}
			}
			if (position != -1) {
				myProjectFiles.remove(position);
				myProjectFiles.add(position, file);
			}
			projectFiles.remove(currentItem);
			projectFiles.add(currentItem, file);
			adapter.notifyDataSetChanged();
			
		}
	}

	/**
	 * The file's type is derived from the body's subject through ChatMessageBody.getType, and the
	 * filled-in projectFile is returned.
	 */
	private ProjectFile bodyToFile(ChatMessageBody body, ProjectFile projectFile) {
		projectFile.setFile_id(body.getFileId());
		projectFile.setId(body.getFileAllId());
		projectFile.setLog_id(body.getId());
		projectFile.setTitle(body.getSubject());
		projectFile.setFile_path(body.getBody());
		projectFile.setType(ChatMessageBody.getType(body.getSubject()));
		projectFile.setUpload_user_id(body.getUserId());
		projectFile.setSize(body.getSize());
		projectFile.setCreate_time(body.getTime());
		projectFile.setUpload_user_name(body.getUserName());
		projectFile.setUpload_user_avater(body.getUserAvater());
		return projectFile;
	}
	private ChatMessageBody fileToBody(ProjectFile projectFile){
		ChatMessageBody body = new ChatMessageBody();
		body.setFileId(projectFile.getFile_id());
		body.setFileAllId(projectFile.getId());
		body.setId(projectFile.getLog_id());
		body.setSubject(projectFile.getTitle());
		body.setBody(projectFile.getFile_path());
		body.setZanCount(projectFile.getZan_count());
		// A dot is prepended to the stored type before ChatMessageBody.getType is called, so "pdf"
		// is passed as ".pdf".
		body.setType(ChatMessageBody.getType("." + projectFile.getType()));
		body.setUserId(projectFile.getUpload_user_id());
		body.setSize(projectFile.getSize());
		body.setTime(projectFile.getCreate_time());
		body.setUserName(projectFile.getUpload_user_name());
		body.setUserAvater(projectFile.getUpload_user_avater());
		return body;
	}
}
