/*
 * Shows users in a grid as avatar and real name, with cells recycled through a ViewHolder and a
 * null list giving an empty grid.
 */
package com.solsazo.jobchat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.util.ImageLoaderUtil;

import java.util.List;

/**
 * 团队管理员的网格，每格显示头像和姓名。
 */
public class UserAdapter extends BaseAdapter {

	private List<User> users;
	private Context context;
	private LayoutInflater inflater;

	public UserAdapter(List<User> users, Context context) {
		this.users = users;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return users != null ? users.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this assumes the list is not null.
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// New cell: inflated with the parent for layout params but not attached, since the
			// grid attaches it itself.
			convertView = inflater.inflate(R.layout.item_user_grid, parent, false);
			holder = new ViewHolder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_item_user_icon);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_user_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		User user = users.get(position);
		// Both views are set on each bind, so a recycled cell does not keep the previous user's
		// name.
		ImageLoaderUtil.disPlayCustomIcon(context, user.getUserAvatar(), holder.ivIcon);
		holder.tvName.setText(user.getRealName());
		return convertView;
	}

	/**
	 * Caches the avatar and name views as the cell's tag.
	 */
	class ViewHolder {
		private ImageView ivIcon;
		private TextView tvName;
	}
}
