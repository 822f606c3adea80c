/*
 * Shows staff as rows of avatar, name, department and job title, plus a menu icon whose clicks all
 * go to one listener shared by every row. Because that listener receives only the clicked view,
 * each menu icon carries its row position as a String tag, which the listener can parse and look
 * up in the list. The list can be replaced with setList, which does not redraw, or with
 * updateListView, which redraws at once.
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
 * 员工管理列表：头像、姓名、部门和职位，每行的菜单按钮（member_menu）以行号文字为 tag，
 * 点击交给调用方的监听。
 */
public class MemberAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<User> list;
	private View.OnClickListener clickListener;

	public MemberAdapter(Context context, List<User> list, View.OnClickListener clickListener) {
		this.context = context;
		this.list = list;
		this.clickListener = clickListener;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the data without notifying, so visible rows stay stale until notifyDataSetChanged
	 * is called.
	 */
	public void setList(List<User> list) {
		this.list = list;
	}

	/**
	 * 换成新的数据并刷新列表
	 */
	public void updateListView(List<User> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list, from the constructor or from either setter, gives no rows.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_member, parent, false);
			holder = new ViewHolder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_item_member_icon);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_member_name);
			holder.tvDepartment = (TextView) convertView.findViewById(R.id.tv_item_member_department);
			holder.tvPosition = (TextView) convertView.findViewById(R.id.tv_item_member_position);
			holder.ivMenu = (ImageView) convertView.findViewById(R.id.member_menu);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		User user = list.get(position);
		ImageLoaderUtil.disPlayCustomIcon(context, user.getUserAvatar(), holder.ivIcon);
		holder.tvName.setText(user.getRealName());
		holder.tvDepartment.setText(user.getDepartmentName());
		holder.tvPosition.setText(user.getJobTitle());
		// Set on every bind, e.g. the fourth row is tagged "3", so a recycled icon reports its
		// current position rather than the one it was created for.
		holder.ivMenu.setTag(position + "");
		// One listener instance serves every row; it tells rows apart only by the tag set above.
		holder.ivMenu.setOnClickListener(clickListener);
		return convertView;
	}

	class ViewHolder {
		private ImageView ivIcon;
		private TextView tvName;
		private TextView tvDepartment;
		private TextView tvPosition;
		private ImageView ivMenu;
	}
}
