/*
 * Shows project members as rows of avatar, real name, department and job title. Each row's child
 * views are found once and cached in a ViewHolder stored as the row's tag. Every bind sets all
 * four views, so a recycled row is fully rewritten for its new user.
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
 * 事项成员列表：头像、姓名、部门和职位；列表为 null 时没有行。
 */
public class LeaguerAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<User> users;

	public LeaguerAdapter(Context context, List<User> users) {
		this.context = context;
		this.users = users;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return users != null ? users.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the User as is, and throws if the list is null, since only getCount guards
		// against that.
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// First use of a row: find the child views once and keep them in the tag, so scrolling
		// does not repeat findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_leaguer, parent, false);
			holder = new ViewHolder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_item_leaguer_icon);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_leaguer_name);
			holder.tvDepartment = (TextView) convertView.findViewById(R.id.tv_item_leaguer_department);
			holder.tvPosition = (TextView) convertView.findViewById(R.id.tv_item_leaguer_position);
			convertView.setTag(holder);
		} else {
			// Reused row: the holder stored at creation is read back from the tag.
			holder = (ViewHolder) convertView.getTag();
		}
		User user = users.get(position);
		ImageLoaderUtil.disPlayCustomIcon(context, user.getUserAvatar(), holder.ivIcon);
		holder.tvName.setText(user.getRealName());
		holder.tvDepartment.setText(user.getDepartmentName());
		holder.tvPosition.setText(user.getJobTitle());
		return convertView;
	}

	/**
	 * Per-row cache of the four child views, kept as the row's tag.
	 */
	class ViewHolder {
		private ImageView ivIcon;
		private TextView tvName;
		private TextView tvDepartment;
		private TextView tvPosition;
	}
}
