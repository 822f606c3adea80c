/*
 * Shows matters as rows of logo and title, from the ArrayList given at construction, for picking a
 * share target; a null list yields no rows, and rows are recycled through a ViewHolder tag.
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
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.util.ImageLoaderUtil;

import java.util.ArrayList;

/**
 * 分享到事项时的事项列表，每行显示图标和标题。
 */
public class MattersSimpleAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<Matter> matters;

	public MattersSimpleAdapter(Context context, ArrayList<Matter> matters) {
		this.context = context;
		this.matters = matters;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return matters != null ? matters.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Has no null check; a null list already gives zero rows, so the list does not ask for
		// items then.
		return matters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with the parent but not attached, so the list supplies layout params; the
			// holder then caches both child views.
			convertView = inflater.inflate(R.layout.item_matter_simple, parent, false);
			holder = new ViewHolder();
			holder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_item_matter_simple_logo);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_item_matter_simple_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Matter matter = matters.get(position);
		// Both views are set on every bind, so a recycled row shows only the current matter.
		ImageLoaderUtil.disPlayCustomIcon(context, matter.getLogo(), holder.ivLogo);
		holder.tvTitle.setText(matter.getTitle());
		return convertView;
	}

	/**
	 * Holds the logo and title views of one row, stored as its tag.
	 */
	class ViewHolder {
		private ImageView ivLogo;
		private TextView tvTitle;
	}
}
