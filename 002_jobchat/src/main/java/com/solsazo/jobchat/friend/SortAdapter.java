/*
 * Binds users, already sorted by sort letters, to rows with avatar, name, department and an
 * optional check box. Letter headers come from comparing each row's letter with the row before, so
 * the list order must match the grouping. Check state lives in checkFriens, not in the row views:
 * getView recomputes each box from it by userId, and each click edits it and redraws the whole
 * list so a single-choice change also clears the previous box. Callers read the selection back
 * through getCheckFriens.
 */
package com.solsazo.jobchat.friend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.util.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 按拼音排好序的成员列表：每组第一行显示首字母；显示勾选框时可单选或多选，
 * 勾选的成员按 userId 记录。
 */
public class SortAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * May be null; getCount then reports no rows.
	 */
	private List<User> list;
	/** 是否单选 */
	private boolean isRadio;
	/** 是否显示勾选框 */
	private boolean isShowCheckBox;
	/** 已勾选的成员 */
	private ArrayList<User> checkFriens = new ArrayList<User>();

	public SortAdapter(Context context, List<User> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	public void setRadio(boolean isRadio) {
		this.isRadio = isRadio;
	}

	public void setShowCheckBox(boolean isShowCheckBox) {
		this.isShowCheckBox = isShowCheckBox;
	}

	/**
	 * 预先勾选的成员
	 */
	public void setCheckFriens(List<User> users) {
		// Copies the users in, so later changes to the caller's list do not change the selection.
		checkFriens.clear();
		checkFriens.addAll(users);
	}

	/**
	 * Returns the adapter's own list, not a copy, so later check clicks keep changing what the
	 * caller holds.
	 */
	public ArrayList<User> getCheckFriens() {
		return checkFriens;
	}

	/**
	 * Only swaps the data; the caller must call notifyDataSetChanged to redraw, which
	 * updateListView does in one step.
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
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable ids; the position itself is used.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Row views are reused, so every field below is set on each bind, visibility included, to
		// clear what the previous user left.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_contacts_sort, parent, false);
			holder = new ViewHolder();
			holder.tvLetter = (TextView) convertView.findViewById(R.id.tv_contacts_sort_letter);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_contacts_sort_icon);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_contacts_sort_name);
			holder.tvDepartment = (TextView) convertView.findViewById(R.id.tv_contacts_sort_department);
			holder.cbCheck = (CheckBox) convertView.findViewById(R.id.cb_contacts_sort_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final User user = list.get(position);

		// 每组的第一行显示首字母
		if (position == 0 || !user.getSortLetters().equals(list.get(position - 1).getSortLetters())) {
			holder.tvLetter.setVisibility(View.VISIBLE);
			holder.tvLetter.setText(user.getSortLetters());
		} else {
			holder.tvLetter.setVisibility(View.GONE);
		}
		ImageLoaderUtil.disPlayCustomIcon(context, user.getUserAvatar(), holder.ivIcon);
		holder.tvName.setText(user.getRealName());
		holder.tvDepartment.setText(user.getDepartmentName());

		if (isShowCheckBox) {
			holder.cbCheck.setVisibility(View.VISIBLE);
			holder.cbCheck.setChecked(indexOfCheck(user) != -1);
			// A fresh listener per bind captures this row's user, so a reused view never toggles
			// the user it showed before.
			holder.cbCheck.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int index = indexOfCheck(user);
					// A click on a checked user removes it; otherwise the user is added, and in
					// single-choice mode the earlier pick is dropped first.
					if (index != -1) {
						checkFriens.remove(index);
					} else {
						// 单选时只保留这一个
						if (isRadio) {
							checkFriens.clear();
						}
						checkFriens.add(user);
					}
					// Redraws every row so boxes for users no longer in checkFriens show
					// unchecked.
					notifyDataSetChanged();
				}
			});
		} else {
			holder.cbCheck.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * 成员在已勾选列表中的位置，按 userId 比较，没有则为 -1
	 */
	private int indexOfCheck(User user) {
		// Linear scan of the selection; each checked user's userId must not be null, since equals
		// is called on it.
		for (int i = 0; i < checkFriens.size(); i++) {
			if (checkFriens.get(i).getUserId().equals(user.getUserId())) {
				return i;
			}
		}
		return -1;
	}

	class ViewHolder {
		private TextView tvLetter;
		private ImageView ivIcon;
		private TextView tvName;
		private TextView tvDepartment;
		private CheckBox cbCheck;
	}
}
