/*
 * Binds a list of Department objects to rows that show each name, and treats a null list as empty;
 * the fields are protected so a subclass can reach the same list and context.
 */
package com.solsazo.jobchat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.entity.Department;

import java.util.List;

/**
 * 部门列表（邀请界面的部门下拉框），每行显示部门名称；TemDepartmentAdapter 在它之上加删除按钮。
 */
public class DepartmentAdapter extends BaseAdapter {

	protected Context context;
	protected List<Department> departments;

	public DepartmentAdapter(Context context, List<Department> departments) {
		this.context = context;
		this.departments = departments;
	}

	@Override
	public int getCount() {
		return departments != null ? departments.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Has no null check, unlike getCount, so it throws if called while the list is null.
		return departments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The row layout's root must be a TextView, because the whole row is cast to one
			// below.
			convertView = View.inflate(context, R.layout.item_department_name, null);
		}
		((TextView) convertView).setText(departments.get(position).getName());
		return convertView;
	}
}
