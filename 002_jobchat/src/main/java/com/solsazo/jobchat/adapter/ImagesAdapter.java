/*
 * Feeds a list of image address strings to ImageLoaderUtil, one grid cell per string, recycling
 * cells and treating a null list as empty.
 */
package com.solsazo.jobchat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.util.ImageLoaderUtil;

import java.util.List;

/**
 * 发布分享时已添加图片的网格，每格按地址显示一张图片。
 */
public class ImagesAdapter extends BaseAdapter {

	private List<String> urls;
	private Context context;
	private LayoutInflater inflater;

	public ImagesAdapter(List<String> urls, Context context) {
		this.urls = urls;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return urls != null ? urls.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The cell's root is cast to ImageView below, so it must be one; inflating with the
			// parent but without attaching gives the cell the grid's layout params.
			convertView = inflater.inflate(R.layout.item_share_image, parent, false);
		}
		// Every bind passes the current position's address, including for recycled cells.
		ImageLoaderUtil.disPlayImage(context, urls.get(position), (ImageView) convertView);
		return convertView;
	}
}
