/*
 * Shows a chat's messages as list rows: getView recycles a row through ViewHolder and sets the
 * send-status indicator. updateData then parses the message body with ChatMessageBody and shows
 * one of three sections (file, audio or task), along with the time, the sender's name and avatar,
 * and @mentions turned into links. Sender names and avatar addresses are cached per adapter in two
 * maps, so a user found through UserBiz is looked up only once. Messages still sending are
 * recorded by packet id with their row position, and StatuBroadcastReceiver later swaps the
 * updated message in at that position and refreshes the list. Tapping a failed message's hint
 * hands its position back to the fragment to resend.
 */
package com.solsazo.jobchat.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.UserBiz;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.dao.GroupChatMessage;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.fragment.CommunicationFragment;
import com.solsazo.jobchat.util.FileFromLocalUtil;
import com.solsazo.jobchat.util.ImageLoaderUtil;
import com.solsazo.jobchat.util.TimeHelper;
import com.meg7.widget.CustomShapeImageView;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommunicationChatAdapter extends BaseAdapter {
	public static final String SCHEMA = "solsazo://personal_data";
	
	public static final String PARAM_UID = "uid";

	private Context context;
	
	private Matter matter;

	private LinkedList<GroupChatMessage> data;

	/**
	 * Avatar address by user id; filled for the logged-in user and for users found through
	 * UserBiz, and only when an address was found.
	 */
	private HashMap<String, String> userIcons;

	/**
	 * Display name by user id; filled only for users found through UserBiz.
	 */
	private HashMap<String, String> userNames;

	/**
	 * Maps the packet id of each message still sending ("0") to the position it had when last
	 * bound; getView writes it, and StatuBroadcastReceiver reads and clears it.
	 */
	private ConcurrentHashMap<String, Integer> gcms;

	/**
	 * May stay null; then the retry tap does nothing and file rows never show the comment and like
	 * counters.
	 */
	private CommunicationFragment communicationFragment;


	/**
	 * The list is kept by reference, so the caller's later changes show once notifyDataSetChanged
	 * is called; a null list becomes an empty one, so getCount returns 0.
	 */
	public CommunicationChatAdapter(Context context,CommunicationFragment communicationFragment,Matter matter,LinkedList<GroupChatMessage> date) {
		this.context = context;
		if(communicationFragment != null){
			this.communicationFragment = communicationFragment;
		}
		this.matter = matter;
		userIcons = new HashMap<String, String>();
		userNames = new HashMap<String, String>();
		gcms = new ConcurrentHashMap<String, Integer>();
		if (date !=null) {
			this.data = date;
		}else {
			data = new LinkedList<GroupChatMessage>();
		}
	}

	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an id changes when messages are inserted before
		// it.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated, its child views are looked up once, and the holder is stored as
		// the tag; a recycled row reuses the stored holder, so every field below must be reset on
		// each bind or it keeps the previous message's state.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.item_project_communication_chat, null);
			holder.ivLeaguerIcon = (CustomShapeImageView) convertView
					.findViewById(R.id.iv_item_communication_leaguer_icon);
			holder.tvLeaguerName = (TextView) convertView
					.findViewById(R.id.tv_item_communication_leaguer_name);
			holder.tvMsgTime = (TextView) convertView
					.findViewById(R.id.tv_item_communication_time);
			//消息内容
			holder.tvMsgContent = (TextView) convertView
					.findViewById(R.id.tv_item_communication_content);
			//消息发送失败提示
			holder.tvIsCheck = (TextView) convertView
					.findViewById(R.id.iv_item_communication_isCheck);
			holder.pbSendStatu = (ProgressBar) convertView
					.findViewById(R.id.pb_item_communication_send_status);
			holder.flMsgAttachment = (FrameLayout) convertView
					.findViewById(R.id.fl_item_communication_all_type);
			/* 文件类型 */
			holder.rlTypeFile = (RelativeLayout) convertView.findViewById(R.id.rl_item_communication_type_file);
			holder.ivTypeFileImage = (ImageView) convertView.findViewById(R.id.iv_item_communication_type_file_image);
			holder.tvTypeFileCommentCount = (TextView) convertView .findViewById(R.id.tv_item_communication_type_comment_count);
			holder.ivTypeFileComment = (ImageView) convertView.findViewById(R.id.iv_item_communication_type_comment);
			holder.tvTypeFileCollectCount = (TextView) convertView .findViewById(R.id.tv_item_communication_type_collect_count);
			holder.ivTypeFileCollect = (ImageView) convertView .findViewById(R.id.iv_item_communication_type_collect);
			/* 音频类型 */
			holder.rlTypeAudio = (RelativeLayout) convertView.findViewById(R.id.rl_item_communication_type_audio);
			holder.ivTypeAudioBackground = (ImageView) convertView .findViewById(R.id.iv_item_communication_type_audio_background);
			holder.ivTypeAudioPlay = (ImageView) convertView .findViewById(R.id.iv_item_communication_type_audio_play);
			holder.tvTypeAudioDuration = (TextView) convertView .findViewById(R.id.tv_item_communication_type_audio_duration);
			/* 任务类型 */
			holder.rlTypeTask = (RelativeLayout) convertView.findViewById(R.id.rl_item_communication_type_task);
			holder.tvTypeTaskName = (TextView) convertView .findViewById(R.id.tv_item_communication_type_task_name);
			holder.tvTypeTaskContent = (TextView) convertView .findViewById(R.id.tv_item_communication_type_task_complete);
			holder.cbTypeTaskComplete = (CheckBox) convertView .findViewById(R.id.cb_item_communication_type_task_complete);
			holder.tvTypeTaskQuotaName = (TextView) convertView.findViewById(R.id.tv_item_communication_type_quota_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final GroupChatMessage item = data.get(position);
		
		// Send status strings: "0" (sending) shows the spinner and records the packet id with this
		// position; "1" hides both indicators; "-1" (failed) shows the retry hint; any other value
		// hides both.
		if("0".equals(item.getSend_statu())){
			setViewGone(holder.tvIsCheck);
			setViewVisible(holder.pbSendStatu);
			gcms.put(item.getPacket_id(), position);
		}else{
			if("1".equals(item.getSend_statu())){
				setViewGone(holder.tvIsCheck);
				setViewGone(holder.pbSendStatu);
			}else if("-1".equals(item.getSend_statu())){
				setViewGone(holder.pbSendStatu);
				setViewVisible(holder.tvIsCheck);
			}else{
				setViewGone(holder.tvIsCheck);
				setViewGone(holder.pbSendStatu);
			}
		}

		updateData(position, holder, item);
		
		// The listener is replaced on every bind, so it captures the current position rather than
		// the one the recycled row had before.
		holder.tvIsCheck.setOnClickListener(new View.OnClickListener() {
			
	        @Override
	        public void onClick(View v) {
	        	if (communicationFragment != null) {
	    			communicationFragment.deleteMsgAndSendAgain(position);
	    		}
			}
		});
		return convertView;
	}
	
	/**
	 * Changes only VISIBLE to GONE, so an INVISIBLE view is left as it is; setViewVisible likewise
	 * only turns GONE into VISIBLE.
	 */
	public void setViewGone(View view){
		if(view.getVisibility() == View.VISIBLE){
			view.setVisibility(View.GONE);
		}
	}
	
	public void setViewVisible(View view){
		if(view.getVisibility() == View.GONE){
			view.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 更新数据
	 * 
	 * @param itemIndex
	 * @param holder
	 * @param item
	 */
	public void updateData(final int itemIndex, ViewHolder holder,GroupChatMessage item) {
		// Routing by body type: "text", "file" and "img" use the file section, "voice" the audio
		// section and "task" the task section; anything else hides all three and shows the raw
		// body instead of the subject. Each branch hides the other sections because the row may
		// have been recycled from another type.
		ChatMessageBody cmb = new ChatMessageBody(item.getBody());
		if("text".equals(cmb.getType())|| "file".equals(cmb.getType())|| "img".equals(cmb.getType())){
			setFileVisible(holder.rlTypeFile);
			setFileGone(holder.rlTypeAudio);
			setFileGone(holder.rlTypeTask);
			setFileBackground(holder.ivTypeFileImage,cmb.getBody(),cmb.getSubject());
			holder.tvMsgContent.setText(cmb.getSubject());
			//如果是项目动态，则显示点赞，否则不显示
			if(communicationFragment != null && !"chat".equals(matter.getType())){
				if(holder.tvTypeFileCommentCount.getVisibility() == View.INVISIBLE){
					holder.tvTypeFileCommentCount.setVisibility(View.VISIBLE);				
				}
				if(holder.ivTypeFileComment.getVisibility() == View.INVISIBLE){
					holder.ivTypeFileComment.setVisibility(View.VISIBLE);
				}
				if(holder.tvTypeFileCollectCount.getVisibility() == View.INVISIBLE){
					holder.tvTypeFileCollectCount.setVisibility(View.VISIBLE);
				}
				if(holder.ivTypeFileCollect.getVisibility() == View.INVISIBLE){
					holder.ivTypeFileCollect.setVisibility(View.VISIBLE);
				}
			
			// An IsZan value of "1" picks the pressed like icon; any other value picks the normal
			// one.
			if("1".equals(cmb.getIsZan())){
				holder.ivTypeFileCollect.setBackgroundResource(R.drawable.share_favour_press);
			}else{
				holder.ivTypeFileCollect.setBackgroundResource(R.drawable.share_favour_up);
			}
			
			holder.tvTypeFileCommentCount.setText(cmb.getCommentCount());
			holder.tvTypeFileCollectCount.setText(cmb.getZanCount());
			}else{
				if(holder.tvTypeFileCommentCount.getVisibility() == View.VISIBLE){
					holder.tvTypeFileCommentCount.setVisibility(View.INVISIBLE);
				}
				if(holder.ivTypeFileComment.getVisibility() == View.VISIBLE){
					holder.ivTypeFileComment.setVisibility(View.INVISIBLE);				
				}
				if(holder.tvTypeFileCollectCount.getVisibility() == View.VISIBLE){
					holder.tvTypeFileCollectCount.setVisibility(View.INVISIBLE);
				}
				if(holder.ivTypeFileCollect.getVisibility() == View.VISIBLE){
					holder.ivTypeFileCollect.setVisibility(View.INVISIBLE);
				}
			}
		}else if("voice".equals(cmb.getType())){
			setFileVisible(holder.rlTypeAudio);
			setFileGone(holder.rlTypeFile);
			setFileGone(holder.rlTypeTask);
			holder.tvMsgContent.setText(cmb.getSubject());
			holder.tvTypeAudioDuration.setText(getSize(cmb.getSize()));
			// A recycled row may still carry the animation of a clip its previous message was
			// playing, so it is stopped before the new listener is bound. The listener uses this
			// animation's running state to tell a play tap from a stop tap.
			final AnimationDrawable animationDrawable = (AnimationDrawable) holder.ivTypeAudioPlay.getBackground(); // 得到动画
			if (animationDrawable.isRunning()) { // 假如正在播放
				animationDrawable.stop(); // 急停
			}
			setAudioPlayListener(cmb,animationDrawable,holder.ivTypeAudioBackground,holder.tvTypeAudioDuration);
		}else if("task".equals(cmb.getType())){
			setFileVisible(holder.rlTypeTask);
			setFileGone(holder.rlTypeAudio);
			setFileGone(holder.rlTypeFile);
			holder.tvMsgContent.setText(cmb.getSubject());
			holder.tvTypeTaskName.setText("任务:"+cmb.getSubject());
			holder.tvTypeTaskContent.setText(cmb.getBody());
		}else{
			setFileGone(holder.rlTypeAudio);
			setFileGone(holder.rlTypeFile);
			setFileGone(holder.rlTypeTask);
			holder.tvMsgContent.setText(cmb.getBody());
		}

	    // With no time in the body, the time text is not set here.
	    if(!TextUtils.isEmpty(cmb.getTime())){
			holder.tvMsgTime.setText(TimeHelper.friendlyWithTime(cmb.getTime()));
	    }
		displayIcom(holder.ivLeaguerIcon, holder.tvLeaguerName, cmb);
		extractMention2Link(holder.tvMsgContent,cmb.getCall());
	}
	
	
	/**
	 * Divides the numeric size string by 1000, rounds half-up to one decimal and appends a double
	 * quote. Example: "2560" gives 2.56, then 2.6, then 2.6". A non-numeric string makes
	 * Float.valueOf throw NumberFormatException.
	 */
	private String getSize(String size){
		float sizeTemp = Float.valueOf(size)/1000;
		BigDecimal b = new BigDecimal(sizeTemp);
		float s = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
		return String.valueOf(s)+"\"";
	}

	/**
	 * 显示头像和名称
	 * 
	 * @param ivLeaguerIcon
	 * @param textView
	 * @param cmb
	 */
	private void displayIcom(CustomShapeImageView ivLeaguerIcon,
			TextView textView, ChatMessageBody cmb) {
		// Nothing is set when the body has no user id.
		if (!TextUtils.isEmpty(cmb.getUserId())) {
			String userId = cmb.getUserId();
			String iconUrl = null;
			// 显示历史userid，如果缓存中没有则显示本地缓存
			if (userNames.containsKey(userId)) {
				textView.setText(userNames.get(userId));
			} else {
				// 当前登录用户
				if (Account.getUserID(context).equals(userId)) {
					// The logged-in user's name comes from Account on every bind and is not put
					// into userNames; a user UserBiz cannot find leaves the text unchanged.
					textView.setText(Account.getRealName(context));
				} else {
					// 历史用户，没有缓存则通过UserBiz获取
					UserBiz biz = Factory.newUserBiz(context);
					User user = biz.getUserById(userId);
					if (user != null) {
						textView.setText(user.getRealName());
						userNames.put(userId, user.getRealName());
					}
				}
			}

			// 显示头像，如果缓存中没有则显示本地缓存
			if (userIcons.containsKey(userId)) {
				iconUrl = userIcons.get(userId);
			} else {
				// 当前登录用户
				if (Account.getUserID(context).equals(userId)) {
					iconUrl = Account.getUserIcon(context);
				} else {
					// 历史用户，没有缓存则通过UserBiz获取
					UserBiz biz = Factory.newUserBiz(context);
					User user = biz.getUserById(userId);
					if (user != null) {
						iconUrl = user.getUserAvatar();
					}
				}
				// Only a found address is cached, so a user UserBiz cannot find is queried again
				// on the next bind.
				if (iconUrl != null) {
					userIcons.put(userId, iconUrl);
				}
			}
		    
			if (iconUrl != null) {
				// The image name is the text after the last "/", e.g. "a/b/c.png" gives "c.png";
				// with no "/", lastIndexOf returns -1 and the whole address is used.
				String imageName = iconUrl.substring(iconUrl
						.lastIndexOf("/")+1);
				ImageLoaderUtil.disPlayImage(context,iconUrl,imageName,ivLeaguerIcon);
			}
		}
	}
	
	/**
	 * 音频播放监听
	 * @param cmb
	 * @param animationDrawable
	 * @param imageView 
	 */
	public void setAudioPlayListener(final ChatMessageBody cmb, final AnimationDrawable animationDrawable, final ImageView imageView,final TextView textView){
		// The click listener goes on the audio background image, while the animation belongs to
		// the play icon.
		imageView.setOnClickListener(new View.OnClickListener() {
			// Each row's listener keeps its own player, so a stop tap stops the clip this row started.
			private MediaPlayer mp;
			
			@Override
			public void onClick(View v) {

				// A stopped animation means nothing plays, so a tap starts the looping animation
				// and a fresh player; a running animation means this row's clip is playing, so a
				// tap stops and releases it.
				if (animationDrawable.isRunning() == false) { // 假如没有播放
					animationDrawable.setOneShot(false); // 设置是否只播放一次
					animationDrawable.start(); // 播放
					// 开始播放录音
					try {
						// prepare() is synchronous, so the source is made ready on the calling
						// thread before start(); any exception is only printed.
						mp = new MediaPlayer();
						   //完成的监听
		               mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		                    @Override
		                    public void onCompletion(MediaPlayer mp) {
		                    	animationDrawable.stop();
		                    	// With the animation stopped, the next tap starts a new player rather
		                    	// than stopping this released one.
		                    	mp.release();
		                    }
		                });
						mp.reset(); // 重置音频文件
						mp.setDataSource(getAudioPath(cmb)); // 设置要播放的音频
						mp.prepare(); // 做播放的准备
						mp.start(); // 开始播放
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (mp != null) {
						mp.stop();
						mp.release();
						mp = null;
					}
					animationDrawable.stop(); // 急停
				}
			}
		});
	}
	
	
	/**
	 * 获得音乐文件本地或服务器地址
	 * @param cmb
	 * @return
	 */
	public String getAudioPath(ChatMessageBody cmb){
		// A locally cached copy, named by the message subject inside the audio cache directory, is
		// used when it exists; otherwise the body is returned as the address to play.
		if (!FileFromLocalUtil.checkAudioExist(cmb.getSubject())) {
			return cmb.getBody();
		} else {
			return FileFromLocalUtil.getAudioCachePath().getAbsolutePath()+"/"+cmb.getSubject();
		}
	}

	
	/**
	 * 设置文件背景
	 * @param imageView
	 * @param filePath
	 * @param fileName
	 */
	public void setFileBackground(ImageView imageView,String filePath,String fileName){
		// 音频
		if ("audio/*".equals(FileFromLocalUtil.getType(fileName))) {
			imageView.setImageResource(R.drawable.msg_type_file_mp3_bigimage);
		}
		// 图片
		else if ("image/*".equals(FileFromLocalUtil.getType(fileName)) || "image/*".equals(FileFromLocalUtil.getType(filePath))) {
			imageView.setImageResource(R.drawable.msg_type_file_jpg_bigimage);
			ImageLoaderUtil.disPlayImage(context,filePath,fileName,imageView);
		}
		// PPT
		else if ("application/vnd.ms-powerpoint".equals(FileFromLocalUtil
				.getType(fileName))) {
			imageView.setImageResource(R.drawable.msg_type_file_ppt_bigimage);
		} 
		// 表格
		else if ("application/vnd.ms-excel".equals(FileFromLocalUtil
				.getType(fileName))) {
			imageView.setImageResource(R.drawable.msg_type_file_xls_bigimage);
		}
		// word
		else if ("application/msword".equals(FileFromLocalUtil
				.getType(fileName))) {
			imageView.setImageResource(R.drawable.msg_type_file_word_bigimage);
		} 
		// pdf
		else if ("application/pdf".equals(FileFromLocalUtil
				.getType(fileName))) {
			imageView.setImageResource(R.drawable.msg_type_file_pdf_bigimage);
		}
		// txt
		else if ("text/plain".equals(FileFromLocalUtil.getType(fileName))) {
			imageView.setImageResource(R.drawable.msg_type_file_txt_bigimage);
		}
		// 位置及其它
	}
	
	public void setFileVisible(RelativeLayout rel){
		if(rel.getVisibility() == View.GONE ){
			rel.setVisibility(View.VISIBLE);
		}
	}
	
	public void setFileGone(RelativeLayout rel){
		if(rel.getVisibility() == View.VISIBLE ){
			rel.setVisibility(View.GONE);
		}
	}
	
    /**
     * 识别@处理成超链接
     * @param tv
     * @param call
     */
    public void extractMention2Link(TextView tv,String call) {
    	// A null or empty call leaves the text without mention links.
    	if(!TextUtils.isEmpty(call)){
    		final String[]calls=call.split("#");
	    	// A mention is "@" followed by one or more characters that are neither "@" nor
	    	// whitespace, so "@Ann," includes the comma.
	    	String p="@[^@\\s]+";
	      Pattern pattern = Pattern.compile(p); //Pattern是不能new的
	      Matcher m= pattern.matcher(tv.getText().toString());//返回的是一个中间类
	      int i=0;
	      final HashMap<String, String>map=new HashMap<String, String>();
	      while(i < calls.length && m.find()){
	    	  // Mentions are paired with ids by order: the n-th "@name" in the text takes the n-th
	    	  // "#"-separated value of call. Mentions past the last id get none, and a repeated
	    	  // name keeps only its last id.
	    	  map.put(m.group(), calls[i]);
	    	  i++;
	      }
	      // Clears any auto-link mask on the view so that only the mention links added below
	      // apply.
	      tv.setAutoLinkMask(0); //先取消默认
	      String scheme = String.format("%s/?%s=", SCHEMA,PARAM_UID);
	      Linkify.addLinks(tv, pattern, scheme, null, new Linkify.TransformFilter() {
	        @Override
	        public String transformUrl(Matcher match, String url) {
	          //将@名称对应到用户id，然后拼上房间id
	          return url+"/"+map.get(url)+"#"+matter.getRoom_id();
	        }
	      });
	      
    	}
    }
	
	/**
	 * Holds the row's child views looked up once at inflation, so rebinding a recycled row skips
	 * findViewById.
	 */
	class ViewHolder {
		private CustomShapeImageView ivLeaguerIcon;
		private TextView tvLeaguerName;
		/** 消息内容 */
		private TextView tvMsgContent;
		/** 消息时间 */
		private TextView tvMsgTime;
		/** 消息发送失败提示 */
		private TextView tvIsCheck;
		/**消息发送状态*/
		private ProgressBar pbSendStatu;
		/**所有文件类型的布局*/
		private FrameLayout flMsgAttachment;
		/***文件类型*/
		private RelativeLayout rlTypeFile;
		private ImageView ivTypeFileImage;
		private TextView tvTypeFileCommentCount;
		private ImageView ivTypeFileComment;
		private TextView tvTypeFileCollectCount;
		private ImageView ivTypeFileCollect;
		/***音频类型*/
		private RelativeLayout rlTypeAudio;
		private ImageView ivTypeAudioBackground;
		private ImageView ivTypeAudioPlay;
		private TextView tvTypeAudioDuration;
		/***任务类型*/
		private RelativeLayout rlTypeTask;
		private TextView tvTypeTaskName;
		private TextView tvTypeTaskContent;
		private CheckBox cbTypeTaskComplete;
		private TextView tvTypeTaskQuotaName;
	}
	
    /**
     * Non-static, so it can reach the adapter's list and gcms. It expects a serialized
     * GroupChatMessage under "gcm"; if that packet id is pending, the message at the recorded
     * position is replaced, the entry is dropped and the list is refreshed. A packet id not in
     * gcms is ignored.
     */
    public class StatuBroadcastReceiver extends BroadcastReceiver{
		@Override
	    public void onReceive(Context context,Intent intent) {
			GroupChatMessage gcm=(GroupChatMessage)intent.getSerializableExtra("gcm");
			if (gcms.containsKey(gcm.getPacket_id())) {
				int position=gcms.get(gcm.getPacket_id());
				// Removing and then adding at the same index replaces the element in place, at the
				// position recorded when the row was last bound.
				data.remove(position);
				data.add(position, gcm);
				gcms.remove(gcm.getPacket_id());
				notifyDataSetChanged();
			}
	   }
   }
	
}
