/*
 * Binds a list of MShare share posts to list rows, reusing each row's views through a ViewHolder
 * kept as the row's tag. getView fills in the author, text and time. It also builds a grid of
 * square images a third of the screen wide and one colored line per comment, then tags each action
 * view with its row position as a string. The adapter is itself the click listener for those
 * views: onClick turns the tag back into a position, looks the entry up in the same list, and
 * either opens the author's share page or passes the position to the ShareMenuListener2.
 */
package com.solsazo.jobchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.activity.MainActivity;
import com.solsazo.jobchat.activity.UserAllShareActivity;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.entity.MShare;
import com.solsazo.jobchat.interfaces.ShareMenuListener2;
import com.solsazo.jobchat.util.FileFromLocalUtil;
import com.solsazo.jobchat.util.ImageLoaderUtil;
import com.solsazo.jobchat.util.ImageUtil;

import java.util.List;

/**
 * 分享列表的适配器
 */
public class ShareAdapter2 extends BaseAdapter implements View.OnClickListener {

	/**
	 * Kept as given, not copied. onClick sets the collected and liked flags on these entries in
	 * place, and the next getView reads those flags.
	 */
	private List<MShare> list;// 分享信息
	private Context context;
	/**
	 * Called from onClick for edit, collect, comment and favour taps, each time with the row
	 * position.
	 */
	ShareMenuListener2 shareMenuListener;// 设置监听接口
	private LayoutInflater inflater;
	/** 当前用户的 id，构造函数里读取 */
	String mId;
	/**
	 * Side length in pixels of each image cell, set once in the constructor. Integer division by
	 * three gives 360 for a display 1080 pixels wide, so each image is 360 by 360.
	 */
	private int imageWidth=0;
	/**
	 * 构造函数
	 * 
	 * @param list
	 * @param context
	 * @param shareMenuListener
	 */
	public ShareAdapter2(List<MShare> list, Context context,
			ShareMenuListener2 shareMenuListener) {
		this.list = list;
		this.context = context;
		// Read once, so getView and onClick compare each post's user id against this cached value.
		mId=Account.getUserID(context);
		this.shareMenuListener = shareMenuListener;
		inflater=LayoutInflater.from(context);
		WindowManager wm=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        imageWidth=wm.getDefaultDisplay().getWidth()/3;
	}

	@Override
	public int getCount() {
		// A null or empty list gives 0 rows, so getView is never asked for a position.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView=inflater.inflate(R.layout.item_share_2, null);
			holder.userName=(TextView) convertView.findViewById(R.id.username);
			holder.userIcon=(ImageView) convertView.findViewById(R.id.usericon);
			holder.creatTime=(TextView) convertView.findViewById(R.id.creat_time);
			holder.content = (TextView) convertView.findViewById(R.id.share_context);
			holder.btn_menue = (ImageView) convertView.findViewById(R.id.share_eidit);
			holder.tv_collect = (TextView) convertView.findViewById(R.id.share_collect);
			holder.tv_comment = (TextView) convertView.findViewById(R.id.share_comment);
			holder.tv_zan = (TextView) convertView.findViewById(R.id.share_favour);
			holder.tv_userPosition = (TextView)convertView.findViewById(R.id.user_position);
			holder.linearLayout=(LinearLayout) convertView.findViewById(R.id.layout_sharecomment);
			holder.gridLayout=(GridLayout) convertView.findViewById(R.id.layout_shareimage);
			convertView.setTag(holder);
		} else {
			holder=(ViewHolder) convertView.getTag();
		}
		//逐条处理数据
		MShare entity=list.get(position);
		ImageUtil.loadImage(entity.getUserIcon(),holder.userIcon,context);
		// Stored as a string because onClick rebuilds the position with
		// Integer.valueOf(v.getTag().toString()).
		holder.userIcon.setTag(position+"");
		holder.userIcon.setOnClickListener(this);
		holder.userName.setText(entity.getUserName());
		holder.tv_userPosition.setText(entity.getUser_department_name());
		// Replaces each backslash-plus-n pair in the stored text with a real line break.
		holder.content.setText(entity.getContent().replace("\\n", "\n"));//处理内容中换行
		holder.creatTime.setText(entity.getCreatTime());
		// Both containers still hold the images and comments of the post this row showed before,
		// so they are emptied before new children are added.
		holder.gridLayout.removeAllViews();
		holder.linearLayout.removeAllViews();
		//处理图片
		if (entity.getImages()!=null&&entity.getImages().size()>0) {
			// One LayoutParams object is shared by every image in this row, so each image gets the
			// same square of side imageWidth.
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(imageWidth, imageWidth);
			for(int i=0;i<entity.getImages().size();i++){
				
				ImageView imageView=new ImageView(context);
				imageView.setLayoutParams(params);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Each image view holds its own URL as its tag (set just below), so a tap
						// opens the picture that was touched.
						String url=(String) v.getTag();
						Intent intent=FileFromLocalUtil.getImageURLIntent(url);
						context.startActivity(intent);
					}
				});
				holder.gridLayout.addView(imageView);
				imageView.setTag(entity.getImages().get(i));
				ImageLoaderUtil.disPlayImage(context, entity.getImages().get(i), imageView);
			}
		}
		//处理文字评论
		if (entity.getShareComments()!=null&&entity.getShareComments().size()>0) {
		for (int i=0;i<entity.getShareComments().size();i++) {
			TextView textView = new TextView(context);
			textView.setTextColor(context.getResources().getColor(R.color.all_textcolor_808080));
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setPadding(0, 5,0, 5);			
				String commenter=entity.getShareComments().get(i).getUser_name();
				String content=entity.getShareComments().get(i).getContent();
				// If the commenter is "Li" and the content is "ok", the text is "Li:ok". The span
				// from 0 to 2 colors only the name, and the colon and the content keep the gray
				// set on the view.
				SpannableString ss=new SpannableString(commenter+":"+content);
				ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.all_background_blue))
						, 0, commenter.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				textView.setText(ss);
			holder.linearLayout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		}
		//判断是否是自己，展示编辑功能
		if (entity.getUserId().equals(mId)) {		
			holder.btn_menue.setVisibility(View.VISIBLE);
		} else {
			holder.btn_menue.setVisibility(View.GONE);
		}
		//更新按钮状态
		holder.tv_zan.setText("("+entity.getZan_count()+")");
		holder.tv_comment.setText("("+entity.getDp_count()+")");
		// The selected state marks a post as already collected. Clickable is set here but must be
		// set again after the listeners below.
		if (entity.getIs_fav()==0) {
			holder.tv_collect.setClickable(true);
			holder.tv_collect.setSelected(false);
		} else {
			holder.tv_collect.setClickable(false);
			holder.tv_collect.setSelected(true);
		}
		
		if (entity.getIs_zan()==0) {
			holder.tv_zan.setClickable(true);
			holder.tv_zan.setSelected(false);
		} else {
			holder.tv_zan.setClickable(false);
			holder.tv_zan.setSelected(true);
		}
		//设置监听
		holder.btn_menue.setTag(position+"");
		holder.tv_collect.setTag(position+"");
		holder.tv_comment.setTag(position+"");
		holder.tv_zan.setTag(position+"");
		holder.btn_menue.setOnClickListener(this);
		holder.tv_collect.setOnClickListener(this);
		holder.tv_comment.setOnClickListener(this);
		holder.tv_zan.setOnClickListener(this);
		// Setting a listener makes a view clickable again, so a collected or liked button is
		// turned off once more.
		holder.tv_collect.setClickable(entity.getIs_fav()==0);
		holder.tv_zan.setClickable(entity.getIs_zan()==0);
		return convertView;
	}

	/**
	 * Holds one row's views, found once when the row is inflated, so a recycled row skips
	 * findViewById.
	 */
	class ViewHolder {
		TextView userName;//用户名字
		ImageView userIcon;//用户头像
		TextView creatTime;//创建时间
		TextView tv_userPosition; //用户岗位
		TextView content; // 内容
		TextView tv_collect;// 收藏
		TextView tv_comment;// 评论
		TextView tv_zan;// 支持
		ImageView btn_menue;// 编辑
		LinearLayout linearLayout;//评论
		GridLayout gridLayout;//图片
	}

	@Override
	public void onClick(View v) {
		// Assumes the tag set in getView, a decimal position string, is still valid for the list.
		int mPosition = Integer.valueOf(v.getTag().toString());
		MShare entity=list.get(mPosition);
		switch (v.getId()) {
		case R.id.usericon:
			String id=entity.getUserId();
			//不是自己时，跳转到该用户的分享页面
			if(!id.equals(mId)){
				if (context instanceof MainActivity) {
				//跳转界面
				Intent intent=new Intent(context, UserAllShareActivity.class);
				// The whole MShare goes in the intent, so it must be a type that putExtra accepts.
				intent.putExtra("entity", entity);
				context.startActivity(intent);
			}
			}
			
			break;
		case R.id.share_eidit:			
			shareMenuListener.edit(mPosition);
			break;
		case R.id.share_collect:
			 // The entry is marked before the listener runs, so the next getView shows this button
			 // as selected and not clickable.
			 entity.setIs_fav(1);
			shareMenuListener.collect(mPosition);
			break;
		case R.id.share_comment:
			shareMenuListener.comment(mPosition);
			break;
		case R.id.share_favour:
			// Same pattern as collect: the liked flag is set first, so the rebound row disables
			// the like button.
			entity.setIs_zan(1);
			shareMenuListener.favour(mPosition);
			break;
		default:
			break;
		}

	}



}
