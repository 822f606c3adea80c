/*
 * Lists a project's uploaded files, one row each with a type icon, title, uploader name and upload
 * time. getView recycles rows through a ViewHolder in the view tag and passes the icon choice to
 * disPlayFileIcon, which maps the MIME-style type returned by FileFromLocalUtil to a drawable or,
 * for images, loads the file itself as the thumbnail.
 */
package com.solsazo.jobchat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.entity.ProjectFile;
import com.solsazo.jobchat.util.FileFromLocalUtil;
import com.solsazo.jobchat.util.ImageLoaderUtil;
import com.solsazo.jobchat.util.TimeHelper;

import java.util.ArrayList;

public class ProjectFileAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<ProjectFile> projectFiles;

	public ProjectFileAdapter(Context context,
			ArrayList<ProjectFile> projectFiles) {
		super();
		this.context = context;
		// A null list is swapped for an empty one, so getCount and getItem need no null check and
		// an absent list shows zero rows.
		if (projectFiles != null) {
			this.projectFiles = projectFiles;
		} else {
			this.projectFiles = new ArrayList<ProjectFile>();
		}
	}

	@Override
	public int getCount() {
		return projectFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return projectFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_project_file,null);
			viewHolder = new ViewHolder();
			viewHolder.ivFileIcon = (ImageView) convertView.findViewById(R.id.iv_item_project_file_icon);
			viewHolder.tvFileName = (TextView) convertView.findViewById(R.id.tv_item_project_file_name);
			viewHolder.tvLeaguerName = (TextView) convertView.findViewById(R.id.tv_item_project_file_leaguer_name);
			viewHolder.tvCreateTime = (TextView) convertView.findViewById(R.id.tv_item_project_file_time);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final ProjectFile projectFile = projectFiles.get(position);
		disPlayFileIcon(projectFile, viewHolder.ivFileIcon);
		viewHolder.tvFileName.setText(projectFile.getTitle());
		viewHolder.tvLeaguerName.setText(projectFile.getUpload_user_name());
		// create_time must hold a decimal long; any other text makes Long.valueOf throw
		// NumberFormatException and the row fails to bind. The formatted time follows the label
		// meaning "uploaded at".
		viewHolder.tvCreateTime.setText("上传于:"+ TimeHelper.getStandardTimeWithYeayAndDate(Long.valueOf(projectFile.getCreate_time())));
		return convertView;
	}

	/**
	 * 根据文件类型，显示对应的文件图标
	 * @param projectFile
	 * @param ivFileIcon
	 */
	private void disPlayFileIcon(ProjectFile projectFile,ImageView ivFileIcon) {
		String type = FileFromLocalUtil.getType(projectFile.getFile_path());
		if ("audio/*".equals(type)) {
			ivFileIcon.setImageResource(R.drawable.msg_type_file_mp3_smallimage);
		} else if ("image/*".equals(type)) {
			// Images show the file itself; the title is passed where the other adapters pass the
			// file name cut from the URL.
			ImageLoaderUtil.disPlayImage(context,projectFile.getFile_path(),projectFile.getTitle(),ivFileIcon);
		} else if ("application/vnd.android.package-archive".equals(type)) {
			// 无对应图标
		} else if ("application/vnd.ms-powerpoint".equals(type)) {
			ivFileIcon.setImageResource(R.drawable.msg_type_file_ppt_smallimage);
		} else if ("application/vnd.ms-excel".equals(type)) {
			ivFileIcon.setImageResource(R.drawable.msg_type_file_xls_smallimage);
		} else if ("application/msword".equals(type)) {
			ivFileIcon.setImageResource(R.drawable.msg_type_file_word_smallimage);
		} else if ("application/pdf".equals(type)) {
			ivFileIcon.setImageResource(R.drawable.msg_type_file_pdf_smallimage);
		} else if ("application/x-chm".equals(type)) {
			// 无对应图标
		} else if ("text/plain".equals(type)) {
			ivFileIcon.setImageResource(R.drawable.msg_type_file_txt_smallimage);
		} else if ("*/*".equals(type)) {
			// 无对应图标
		}
	}

	class ViewHolder {
		private ImageView ivFileIcon;
		private TextView tvFileName;
		private TextView tvLeaguerName;
		private TextView tvCreateTime;
	}

}
