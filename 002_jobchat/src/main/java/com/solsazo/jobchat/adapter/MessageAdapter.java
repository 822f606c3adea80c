/*
 * Binds a list of JobInform notices to rows for InformFragment inside InfoActivity. getView reuses
 * rows through a ViewHolder kept in the view tag, shows the time and an unread marker, then picks
 * a content block by origin type: the matter block for "matter" and "matter_file", the remind
 * block for everything else. Each branch installs a click listener on the content frame that first
 * reports the position to the fragment, then per type finishes InfoActivity with a result, opens
 * the project screen or opens a user's page.
 */
package com.solsazo.jobchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.activity.InfoActivity;
import com.solsazo.jobchat.activity.PersonalCenterActivity;
import com.solsazo.jobchat.activity.ProjectCommunicationActivity;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.MatterBiz;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.entity.JobInform;
import com.solsazo.jobchat.fragment.InformFragment;
import com.solsazo.jobchat.util.ImageLoaderUtil;

import java.util.List;

public class MessageAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private InformFragment informFragment;
	private Context mContext;
	/**
	 * The caller's list object is stored as is, so edits to it appear once the caller notifies the
	 * adapter; null is allowed and counts as empty.
	 */
	private List<JobInform> messages;

	public MessageAdapter(Context context, InformFragment fragment,
			List<JobInform> messages) {
		super();
		this.mContext = context;
		this.informFragment = fragment;
		this.messages = messages;
		layoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// A null list and an empty list both give 0 rows, so getView is never asked to read from a
		// null list.
		return messages != null && messages.size() != 0 ? messages.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return messages != null && messages.size() != 0 ? messages
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A fresh row is inflated and its views found once; a recycled row comes in as convertView
		// and only needs its holder back from the tag.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_message, null);
			viewHolder = new ViewHolder();
			viewHolder.ivInformIcon = (ImageView) convertView
					.findViewById(R.id.iv_inform_icon);
			viewHolder.tvInformName = (TextView) convertView
					.findViewById(R.id.tv_inform_name);
			viewHolder.tvInformTime = (TextView) convertView
					.findViewById(R.id.tv_inform_time);
			viewHolder.tvInfromRead = (TextView) convertView
					.findViewById(R.id.tv_inform_read);
			viewHolder.flInfrom = (FrameLayout) convertView
					.findViewById(R.id.fl_inform_content);

			viewHolder.rlInformRemind = (RelativeLayout) convertView
					.findViewById(R.id.rl_inform_remind_ok);
			viewHolder.tvInformRemindTitle = (TextView) convertView
					.findViewById(R.id.tv_inform_remind_title);
			viewHolder.tvInformRemindContent = (TextView) convertView
					.findViewById(R.id.tv_inform_remind_content);

			viewHolder.rlInformMatter = (RelativeLayout) convertView
					.findViewById(R.id.rl_inform_matter);
			viewHolder.ivInformMatterIcon = (ImageView) convertView
					.findViewById(R.id.iv_inform_matter_icon);
			viewHolder.tvInformMatterTitle = (TextView) convertView
					.findViewById(R.id.tv_inform_matter_title);
			viewHolder.tvInformMatterContent = (TextView) convertView
					.findViewById(R.id.tv_inform_matter_content);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// 根据position取出Inform对象
		final JobInform inform = messages.get(position);

		viewHolder.tvInformTime.setText(inform.getCreate_time());

		// Only the value 1 hides the unread marker; 0 or any other value shows it.
		if (inform.getIsRead() == 1) {   //已读
			setViewGone(viewHolder.tvInfromRead);
		} else {
			setViewVisible(viewHolder.tvInfromRead);
		}
		// Rows are recycled, so every branch sets the visibility of both content blocks and
		// replaces the frame's click listener; otherwise a row would keep the block and click
		// action of the notice it showed before.
		if ("share".equals(inform.getOrgin_type())) {
			setViewVisible(viewHolder.rlInformRemind);
			setViewGone(viewHolder.rlInformMatter);
			viewHolder.tvInformRemindTitle.setText(inform.getTitle());
			viewHolder.tvInformRemindContent.setText(inform.getContent());
			viewHolder.flInfrom.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The fragment hears of the click before the activity closes; the cast
					// requires the adapter's context to be an InfoActivity, and
					// RESULT_CODE_OPEN_SHARE goes back to whoever started it.
					informFragment.onItemClick(position);
					((InfoActivity) mContext).setResult(CodeConstans.RESULT_CODE_OPEN_SHARE);
					((InfoActivity) mContext).finish();
				}
			});
		} else if ("matter".equals(inform.getOrgin_type())
				|| "matter_file".equals(inform.getOrgin_type())) {
			setViewVisible(viewHolder.rlInformMatter);
			setViewGone(viewHolder.rlInformRemind);
			viewHolder.tvInformMatterTitle.setText(inform.getTitle());
			viewHolder.tvInformMatterContent.setText(inform.getContent());
			// The matter is queried on every bind and captured as final so the click handler opens
			// the same object that was looked up here.
			MatterBiz matterBiz = Factory.newMatterBiz(mContext);
			final Matter matter = matterBiz.queryMatterById(inform
					.getOrgin_id());
			// No icon is loaded when the matter is missing or its logo is empty. The cache name is
			// the text after the last slash: "a/b/logo.png" gives "logo.png", and a logo with no
			// slash gives lastIndexOf -1, so the whole string.
			if (matter != null && !TextUtils.isEmpty(matter.getLogo())) {
				String url = matter.getLogo();
				String imageName = url.substring(url.lastIndexOf("/") + 1);
				ImageLoaderUtil.disPlayImage(mContext, url, imageName,
						viewHolder.ivInformMatterIcon);
			}
			viewHolder.flInfrom.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					informFragment.onItemClick(position);
					// Without a stored matter the click only reaches the fragment; otherwise the
					// matter travels as the "matter" extra, and request code 1000 returns the
					// project screen's result to InfoActivity.
					if (matter != null) {
						Intent projectCommunication = new Intent(
								(InfoActivity) mContext,
								ProjectCommunicationActivity.class);
						projectCommunication.putExtra("matter", matter);
						((InfoActivity) mContext).startActivityForResult(
								projectCommunication, 1000);
					}
				}
			});
		} else if ("user".equals(inform.getOrgin_type())) {
			setViewVisible(viewHolder.rlInformRemind);
			setViewGone(viewHolder.rlInformMatter);
			viewHolder.tvInformRemindTitle.setText(inform.getTitle());
			viewHolder.tvInformRemindContent.setText(inform.getContent());
			viewHolder.flInfrom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					informFragment.onItemClick(position);
					Intent intent = new Intent((InfoActivity) mContext,
							PersonalCenterActivity.class);
					// Opens the user the notice is about: its origin id is that user's id.
					intent.putExtra("uid", inform.getOrgin_id());
					((InfoActivity) mContext).startActivity(intent);

				}
			});
		} else {
			// Any other origin type, including null since equals is called on the constant, shows
			// the remind block and only tells the fragment of the click.
			setViewVisible(viewHolder.rlInformRemind);
			setViewGone(viewHolder.rlInformMatter);
			viewHolder.tvInformRemindTitle.setText(inform.getTitle());
			viewHolder.tvInformRemindContent.setText(inform.getContent());
			viewHolder.flInfrom.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					informFragment.onItemClick(position);
				}
			});
		}

		// Returning true consumes the long press, so the frame's click listener does not also fire
		// when the press ends.
		viewHolder.flInfrom.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				informFragment.onItemLongClick(position);
				return true;
			}
		});

		return convertView;

	}

	/**
	 * 当前控件处于显示状况的时候，隐藏当前控件
	 * 
	 * @param view
	 */
	public void setViewGone(View view) {
		// Only a VISIBLE view is hidden; an INVISIBLE view stays INVISIBLE rather than collapsing.
		if (view.getVisibility() == View.VISIBLE) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * 当前控件处于隐藏状况的时候，显示当前控件
	 * 
	 * @param view
	 */
	public void setViewVisible(View view) {
		// Only GONE becomes VISIBLE, so the two helpers switch just between the two states getView
		// uses.
		if (view.getVisibility() == View.GONE) {
			view.setVisibility(View.VISIBLE);
		}
	}

	class ViewHolder {

		private ImageView ivInformIcon;
		private TextView tvInformName;
		private TextView tvInformTime;
		private TextView tvInfromRead;
		private FrameLayout flInfrom;

		private RelativeLayout rlInformRemind;
		private TextView tvInformRemindTitle;
		private TextView tvInformRemindContent;

		private RelativeLayout rlInformMatter;
		private ImageView ivInformMatterIcon;
		private TextView tvInformMatterTitle;
		private TextView tvInformMatterContent;
	}
}
