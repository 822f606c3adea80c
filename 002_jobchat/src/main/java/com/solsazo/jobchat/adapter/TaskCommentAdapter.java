/*
 * Shows task comments, one row for each Comments entry with the sender name, a friendly-formatted
 * time and the text. The sender icon is read from the local image cache when a file named after
 * the last segment of its URL exists; otherwise it is loaded from the network with that cache
 * directory and name. A null list is replaced by an empty one, so the count and lookups always
 * have a list.
 */
package com.solsazo.jobchat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.entity.Comments;
import com.solsazo.jobchat.util.FileFromLocalUtil;
import com.solsazo.jobchat.util.ImageLoaderUtil;
import com.solsazo.jobchat.util.TimeHelper;
import com.meg7.widget.CustomShapeImageView;

import java.util.ArrayList;
import java.util.List;

public class TaskCommentAdapter extends BaseAdapter {
	private Context context;
	private List<Comments> data;
	
	public TaskCommentAdapter(Context context, List<Comments> data) {
		super();
		this.context = context;
		// A non-null list is kept by reference, so later changes to it show up after a refresh.
		if (data != null) {
			this.data = data;
		} else {
			this.data = new ArrayList<Comments>();
		}
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_project_task_comment, null);
			holder = new ViewHolder();
			holder.ivLeaguerIcon = (CustomShapeImageView) convertView.findViewById(R.id.tv_project_task_comment_leaguer_icon);
			holder.tvLeaguerName = (TextView) convertView.findViewById(R.id.tv_project_task_comment_leaguer_name);
			holder.tvCommentTime = (TextView) convertView.findViewById(R.id.tv_project_task_comment_time);
			holder.tvCommentContent = (TextView) convertView.findViewById(R.id.tv_project_task_comment_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Comments comment = data.get(position);
		holder.tvLeaguerName.setText(comment.getSenderName());
		holder.tvCommentTime.setText(TimeHelper.friendlyWithTime(comment.getDate()));
		holder.tvCommentContent.setText(comment.getCommentContent());
		
		String iconUrl = comment.getSenderIcon();
		// The cache file name is the text after the last slash; a URL ending in "/img/a.png" gives
		// "a.png". If there is no slash, lastIndexOf returns -1 and the whole string is used.
		// getSenderIcon must not be null.
		String imageName = iconUrl.substring(iconUrl.lastIndexOf("/") + 1);
		if (FileFromLocalUtil.checkImageExist(imageName)) {
			ImageLoaderUtil.displaySdcardImage(context, FileFromLocalUtil.getImageCachePath().getAbsolutePath() + "/" + imageName, holder.ivLeaguerIcon);
		} else {
			// Passes the same directory and file name that the existence check above looks for.
			ImageLoaderUtil.displayNetworkImage(context, iconUrl, FileFromLocalUtil.getImageCachePath().getAbsolutePath(), imageName, holder.ivLeaguerIcon);
		}
		
		return convertView;
	}
	
	class ViewHolder {
		private CustomShapeImageView ivLeaguerIcon;
		private TextView tvLeaguerName;
		private TextView tvCommentTime;
		private TextView tvCommentContent;
	}
}
