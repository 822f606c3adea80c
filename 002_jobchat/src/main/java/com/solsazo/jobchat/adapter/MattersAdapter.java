/*
 * Renders matters as rows and joins each Matter to its latest GroupChatMessage through the room_id
 * key of the map given at construction. The message body is parsed with ChatMessageBody to pick
 * the preview text, its date becomes a friendly time, and an unread dot appears when is_read is
 * "0". When a SetStarListener is given, tapping the star flips is_star on the Matter in place,
 * redraws the list, and passes the room and new value to the listener.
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
import com.solsazo.jobchat.dao.GroupChatMessage;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.fragment.MatterFragment;
import com.solsazo.jobchat.util.ImageLoaderUtil;
import com.solsazo.jobchat.util.TimeHelper;

import java.util.List;
import java.util.Map;

/**
 * 事项列表：图标、标题，以及该事项房间（room_id）的最新一条消息、时间和未读标记。
 * 有 SetStarListener 时显示重点星标，点击切换并交给监听去请求。
 */
public class MattersAdapter extends BaseAdapter {

	private List<Matter> matters;
	/** 每个房间的最新消息，键为 room_id */
	private Map<String, GroupChatMessage> groupChatMessages;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Null when the three-argument constructor is used; whether it is set decides on its own
	 * whether rows show a star.
	 */
	private MatterFragment.SetStarListener setStarListener;

	/**
	 * Builds a list with no star controls.
	 */
	public MattersAdapter(List<Matter> matters, Map<String, GroupChatMessage> groupChatMessages, Context context) {
		this(matters, groupChatMessages, context, null);
	}

	public MattersAdapter(List<Matter> matters, Map<String, GroupChatMessage> groupChatMessages, Context context,
			MatterFragment.SetStarListener setStarListener) {
		this.matters = matters;
		this.groupChatMessages = groupChatMessages;
		this.context = context;
		this.setStarListener = setStarListener;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return matters != null ? matters.size() : 0;
	}

	@Override
	public Object getItem(int position) {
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
			convertView = inflater.inflate(R.layout.item_matter, parent, false);
			holder = new ViewHolder();
			holder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_item_matter_logo);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_item_matter_title);
			holder.tvMessage = (TextView) convertView.findViewById(R.id.tv_item_matter_message);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_item_matter_time);
			holder.vUnread = convertView.findViewById(R.id.v_item_matter_unread);
			holder.ivStar = (ImageView) convertView.findViewById(R.id.iv_item_matter_star);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Matter matter = matters.get(position);
		ImageLoaderUtil.disPlayCustomIcon(context, matter.getLogo(), holder.ivLogo);
		holder.tvTitle.setText(matter.getTitle());

		// The map must not be null; a matter with no entry for its room gets an empty preview,
		// empty time and no dot below.
		GroupChatMessage gcm = groupChatMessages.get(matter.getRoom_id());
		if (gcm != null) {
			// Parses the stored body string once per bind to read its type, body and subject.
			ChatMessageBody cmb = new ChatMessageBody(gcm.getBody());
			// 文字消息显示内容，文件、图片、语音、任务显示名称
			if (cmb.getType() == null || "word".equals(cmb.getType())) {
				holder.tvMessage.setText(cmb.getBody());
			} else {
				holder.tvMessage.setText(cmb.getSubject());
			}
			// The date is divided by 1000 and passed on as a decimal string, e.g. 1500000000123
			// becomes "1500000000".
			holder.tvTime.setText(TimeHelper.friendlyWithTime(gcm.getDate() / 1000 + ""));
			// Only the exact string "0" shows the dot; null or any other value hides it.
			holder.vUnread.setVisibility("0".equals(gcm.getIs_read()) ? View.VISIBLE : View.GONE);
		} else {
			// Rows are recycled, so clearing here keeps a previous matter's message, time and dot
			// from showing.
			holder.tvMessage.setText("");
			holder.tvTime.setText("");
			holder.vUnread.setVisibility(View.GONE);
		}

		if (setStarListener != null) {
			holder.ivStar.setVisibility(View.VISIBLE);
			// Only "1" counts as starred; any other value, including null, shows the empty star.
			holder.ivStar.setImageResource("1".equals(matter.getIs_star()) ? android.R.drawable.btn_star_big_on
					: android.R.drawable.btn_star_big_off);
			// A new listener is set on every bind, so a recycled row's star acts on the matter now
			// bound to it, which is captured by the final local.
			holder.ivStar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Flips locally first, e.g. "1" becomes "0" and anything else becomes "1", so
					// the icon changes before the listener is called; the listener gets only the
					// new value.
					String isStar = "1".equals(matter.getIs_star()) ? "0" : "1";
					matter.setIs_star(isStar);
					notifyDataSetChanged();
					setStarListener.setStar(matter.getRoom_id(), isStar);
				}
			});
		} else {
			// Hidden on every bind when there is no listener, so recycled rows do not keep a star.
			holder.ivStar.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		private ImageView ivLogo;
		private TextView tvTitle;
		private TextView tvMessage;
		private TextView tvTime;
		private View vUnread;
		private ImageView ivStar;
	}
}
