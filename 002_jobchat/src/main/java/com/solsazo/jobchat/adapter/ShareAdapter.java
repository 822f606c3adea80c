/*
 * Shows a feed of MShare posts: poster icon and name, text, time, a grid of attached images and a
 * list of comments. getView recycles rows through a ViewHolder, then empties and refills both
 * dynamic containers for the current post. Tapping the icon opens the poster's shares, and the
 * menu button forwards the row position to an optional ShareMenuOnClickListener supplied through
 * setClickListener.
 */
package com.solsazo.jobchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.activity.MainActivity;
import com.solsazo.jobchat.activity.UserAllShareActivity;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.entity.MShare;
import com.solsazo.jobchat.interfaces.ShareMenuOnClickListener;
import com.solsazo.jobchat.util.ImageLoaderUtil;
import com.solsazo.jobchat.util.ImageUtil;
import com.solsazo.jobchat.view.TitleAndNameView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ShareAdapter extends BaseAdapter {
	private List<MShare> list;
	private LayoutInflater inflater;
	private ShareMenuOnClickListener clickListener;
	private Context context;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * The current user's id is read once at construction, so an account change afterwards is not
	 * seen by this adapter instance.
	 */
	String mId ;

	public ShareAdapter(List<MShare> list, Context context) {
		mId = Account.getUserID(context);
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
		options = new DisplayImageOptions.Builder().cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
				.build();
	}

	@Override
	public int getCount() {

		return list != null && list.size() != 0 ? list.size() : 0;

	}

	@Override
	public Object getItem(int position) {
		return list != null && list.size() != 0 ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_share, null);
			holder.userName = (TextView) convertView
					.findViewById(R.id.username);
			holder.userIcon = (ImageView) convertView
					.findViewById(R.id.usericon);
			holder.creatTime = (TextView) convertView
					.findViewById(R.id.creat_time);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.btn_menue = (Button) convertView.findViewById(R.id.menue);
			holder.linearLayout = (LinearLayout) convertView
					.findViewById(R.id.layout_sharecomment);
			holder.gridLayout = (GridLayout) convertView
					.findViewById(R.id.layout_shareimage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final MShare entity = list.get(position);
		String iconUrl = entity.getUserIcon();
		// The text after the last slash names the image, so "icons/u7.jpg" gives "u7.jpg"; an icon
		// URL with no slash yields index 0 and the whole URL.
		String imageName = iconUrl.substring(iconUrl.lastIndexOf("/") + 1);
		ImageLoaderUtil.disPlayImage(context, iconUrl, imageName, holder.userIcon);
		holder.userIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String id = entity.getUserId();
				// Tapping one's own icon does nothing, and the screen opens only when the adapter
				// runs inside MainActivity; the whole post goes along as the "entity" extra.
				if(!id.equals(mId) && context instanceof MainActivity){
					Intent intent = new Intent(context,
							UserAllShareActivity.class);
					intent.putExtra("entity", entity);
					context.startActivity(intent);
				}
			}
		});
		holder.userName.setText(entity.getUserName());
		// Each literal backslash followed by n in the stored text becomes a real line break, so
		// text stored as a\nb shows on two lines.
		holder.content.setText(entity.getContent().replace("\\n", "\n"));

		holder.creatTime.setText(entity.getCreatTime());
		// A recycled row still holds the previous post's images and comments, so both containers
		// are emptied first; without this they would pile up across binds.
		holder.gridLayout.removeAllViews();
		holder.linearLayout.removeAllViews();

		if (entity.getImages() != null && entity.getImages().size() > 0) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// A new ImageView is created for each image URL on every bind, with the launcher icon
			// as background until ImageUtil.loadImage fills it.
			for (int i = 0; i < entity.getImages().size(); i++) {
				ImageView imageView = new ImageView(context);
				imageView.setBackgroundDrawable(context.getResources()
						.getDrawable(R.drawable.ic_launcher));
				holder.gridLayout.addView(imageView);
				ImageUtil.loadImage(entity.getImages().get(i), imageView,
						context);
			}
		}

		if (entity.getShareComments() != null
				&& entity.getShareComments().size() > 0) {
			// Each comment becomes a TitleAndNameView of commenter name and text, stacked in list
			// order.
			for (int i = 0; i < entity.getShareComments().size(); i++) {
				TitleAndNameView commentView = new TitleAndNameView(context,
						entity.getShareComments().get(i).getUser_name(), entity
								.getShareComments().get(i).getContent());
				holder.linearLayout.addView(commentView);
			}
		}

		holder.btn_menue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is read at click time, so one set after the rows were bound still
				// gets clicks; with none set the tap is ignored. The position is the one captured
				// when this row was bound.
				if (clickListener != null) {
					clickListener.onClick(v, position);
				}
			}
		});
		return convertView;
	}

	public ShareMenuOnClickListener getClickListener() {
		return clickListener;
	}

	public void setClickListener(ShareMenuOnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	class ViewHolder {
		ImageView userIcon;
		TextView userName;
		TextView creatTime;
		TextView content;
		Button btn_menue;
		LinearLayout linearLayout;
		GridLayout gridLayout;
	}

}
