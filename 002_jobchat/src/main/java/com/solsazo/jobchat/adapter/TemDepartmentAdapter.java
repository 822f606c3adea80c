/*
 * Extends DepartmentAdapter to show department names, each with a delete icon, and lets callers
 * remove or insert entries at a position. The delete icon's tag holds the row position, and its
 * click goes to the listener given in the constructor, which can pass that position to remove.
 * Both edits change the inherited departments list and then refresh the list view.
 */
package com.solsazo.jobchat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.entity.Department;

import java.util.List;

public class TemDepartmentAdapter extends DepartmentAdapter {
	View.OnClickListener clickListener;

	public TemDepartmentAdapter(Context context, List<Department> departments, View.OnClickListener clickListener) {
		super(context, departments);
		this.clickListener = clickListener;
	}
	 @Override
	public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(context, R.layout.item_depatment, null);
				viewHolder.tv = (TextView) convertView.findViewById(R.id.depatment_name);
				viewHolder.iv_delete = (ImageView) convertView.findViewById(R.id.depatment_delete);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// A null item blanks the name.
			if (this.getItem(position) != null) {
				viewHolder.tv.setText(((Department) this.getItem(position)).getName());	
				// The tag is an Integer boxed from position, not a string.
				viewHolder.iv_delete.setTag(position);
				viewHolder.iv_delete.setOnClickListener(clickListener);
			} else {
				viewHolder.tv.setText("");
			}
		return convertView;
	}
	 public void remove(int position) {
		 // Removes by index and throws if the index is out of range. Later entries shift down by
		 // one, and notifyDataSetChanged rebinds the rows so their delete tags match again.
		 departments.remove(position);
		 notifyDataSetChanged();
	 }
	 
	 public void insert(Department item, int index) {
		 // The index may run from 0 to the current size; inserting at the size appends to the end.
		 departments.add(index, item);
		 notifyDataSetChanged();
	 }
	class ViewHolder {
		private TextView tv;
		private ImageView iv_delete;
	}

}
