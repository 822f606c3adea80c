/*
 * Lists a project's tasks, followed by one extra footer row that reports how many tasks are done.
 * Each task row shows the title, the manager's avatar, an optional end date, a completion checkbox
 * and a star checkbox. A user's tap on either box is sent to ProjectProgressFragment with the row
 * position, the task id and the new value. Whether the completion box can be used depends on the
 * Matter's status and on whether the current user created or manages the task. Both kinds of row
 * share one layout, switched by the visibility helpers at the end.
 */
package com.solsazo.jobchat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.entity.ProjectTaskInfo;
import com.solsazo.jobchat.fragment.ProjectProgressFragment;
import com.solsazo.jobchat.util.ImageLoaderUtil;
import com.solsazo.jobchat.util.TimeHelper;
import com.meg7.widget.CustomShapeImageView;

import java.util.ArrayList;

public class TaskProgressAdapter extends BaseAdapter {

	private Context context;
	private ProjectProgressFragment fragment;
	/**
	 * Its status decides, for every row, whether the completion box is locked.
	 */
	private Matter matter;
	private ArrayList<ProjectTaskInfo> data;

	public TaskProgressAdapter(Context context, ProjectProgressFragment fragment, Matter matter, ArrayList<ProjectTaskInfo> data) {
		super();
		this.context = context;
		this.fragment = fragment;
		this.matter = matter;
		if (data != null) {
			this.data = data;
		} else {
			this.data = new ArrayList<ProjectTaskInfo>();
		}
	}
	
	@Override
	public int getCount() {
		// One more than the task count, so the last position is the footer: 4 tasks give 5 rows,
		// with the footer at position 4. An empty list gives 0 rows and no footer.
		return data == null || data.size() == 0 ? 0 : data.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The footer position has no task behind it, so a placeholder object is returned.
		return position == data.size() ? new Object() : data.get(position);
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
			convertView = View.inflate(context, R.layout.item_project_progress_task, null);
			holder.rlTaskMsg = (RelativeLayout) convertView.findViewById(R.id.rl_item_project_progress_taskMsg);
			holder.tvAlreadyComplete = (TextView) convertView.findViewById(R.id.tv_item_project_progress_alreadyComplete);
			holder.cbComplete = (CheckBox) convertView.findViewById(R.id.cb_item_project_progress_complete);
			holder.tvTaskTitle = (TextView) convertView.findViewById(R.id.tv_item_project_progress_title);
			holder.rlDate = (RelativeLayout) convertView.findViewById(R.id.rl_item_project_progress_date);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_item_project_progress_date);
			holder.ivUserIcon = (CustomShapeImageView) convertView.findViewById(R.id.iv_item_project_progress_userIcon);
			holder.cbStick = (CheckBox) convertView.findViewById(R.id.cb_item_project_progress_stick);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// For these matter statuses the complete box is disabled, and the permission check below
		// does not enable it again.
		boolean ended = "0".equals(matter.getStatus()) || 
                "2".equals(matter.getStatus()) ||
                "3".equals(matter.getStatus());
		// Applies to the footer row as well. Later code turns the box back on only for the creator
		// or manager while the matter is not in these statuses.
		if(ended){
			holder.cbComplete.setEnabled(false);
		}
		if (position == data.size()) {
			// The footer shows only the count text. Task details are made INVISIBLE, not GONE, so
			// the row keeps its height.
			setLastVisibile(holder.tvAlreadyComplete, holder.rlTaskMsg);
			// Done tasks are counted over the whole list each time the footer row is bound.
			int completeCount = 0;
			for (ProjectTaskInfo task : data) {
				if ("0".equals(task.getStatus())) {
					completeCount++;
				}
			}
			// With two tasks done the text reads "已完成2个".
			holder.tvAlreadyComplete.setText("已完成" + completeCount + "个");
		} else {
			setLastInvisibile(holder.tvAlreadyComplete, holder.rlTaskMsg);
			final ProjectTaskInfo info = data.get(position);
			holder.tvTaskTitle.setText(info.getName());
			String iconUrl = info.getManager_avater();
			ImageLoaderUtil.disPlayCustomIcon(context, iconUrl, holder.ivUserIcon);
			String endTime = info.getEnd_time();
			// An empty or "0" end time hides the date. Any other value must parse as a long, or
			// Long.valueOf throws NumberFormatException.
			if (TextUtils.isEmpty(endTime) || "0".equals(endTime)) {
				setTaskDateGone(holder.rlDate);
			} else {
				setTaskDateVisibile(holder.rlDate);
				holder.tvDate.setText(TimeHelper.getStandardTimeWithYeay(Long.valueOf(endTime)));
			}
			String status = info.getStatus();
			// Status "0" means done; the box is checked.
			if ("0".equals(status)) {
				// The listener from the row's previous binding may still be attached at this
				// point. It ignores this change because the box is not pressed.
				holder.cbComplete.setChecked(true);
			} else {
				holder.cbComplete.setChecked(false);
			}
			// The listener captures this call's final position and info, so the fragment is told
			// about the task shown in this row.
			holder.cbComplete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (buttonView.isPressed()) {  // 手指按下进行的点击才为有效点击
						if (isChecked) {
							// 点击后完成任务
							fragment.changeProjectTaskStatu(position, info.getTask_id(), "0", info.getName());
						} else {
							// 点击后取消完成任务 
							fragment.changeProjectTaskStatu(position, info.getTask_id(), "1", info.getName());
						}
					}
				}
			});
			// 标星
			if(!TextUtils.isEmpty(info.getLevel())){
			       // A level of 1 or more checks the star. An empty level leaves the box
			       // unchanged, so a recycled row keeps the state it had before.
			       if(Integer.valueOf(info.getLevel()) >= 1){
			           holder.cbStick.setChecked(true);
			       }else{
			           holder.cbStick.setChecked(false);
			       }
			}
			// Replaces the previous listener. Like the completion box, it reacts only to presses,
			// so setChecked above does not call the fragment.
			holder.cbStick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.isPressed()) {  // 手指按下进行的点击才为有效点击
                        if (isChecked) {
                            // 点击后标星
                            fragment.changeTaskLevle(position, info.getTask_id(), "1");
                        } else {
                            // 点击后取消标星
                            fragment.changeTaskLevle(position, info.getTask_id(), "0");
                        }                      
                    }
                }
            });
		// 给创建者以及执行者提供权限 ，其他成员提供页面展示
		if((!Account.getUserID(context).equals(info.getCreateManagerId())) 
		        && (!Account.getUserID(context).equals(info.getManager_id()))){
		    // Anyone who is neither the creator nor the manager gets a disabled box. Creators and
		    // managers get it enabled only when the matter status did not lock it.
		    holder.cbComplete.setEnabled(false);
		}else if(!ended){
		    holder.cbComplete.setEnabled(true);
		}
		}
		return convertView;
	}
	
	class ViewHolder {
		private RelativeLayout rlTaskMsg;
		private TextView tvAlreadyComplete;
		private CheckBox cbComplete;
		private TextView tvTaskTitle;
		private RelativeLayout rlDate;
		private TextView tvDate;
		private CustomShapeImageView ivUserIcon;
		private CheckBox cbStick;
	}

	/**
	 * Switches a row to footer mode: the count text becomes VISIBLE and the task block INVISIBLE.
	 * Each view is changed only from its expected previous state.
	 */
	public void setLastVisibile(TextView textView, RelativeLayout rel) {
		if (textView.getVisibility() == View.GONE) {
			textView.setVisibility(View.VISIBLE);
		}
	    if (rel.getVisibility() == View.VISIBLE) {
			rel.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Switches back to task mode: the count text goes GONE and an INVISIBLE task block becomes
	 * VISIBLE again.
	 */
	public void setLastInvisibile(TextView textView, RelativeLayout rel) {
		if (textView.getVisibility() == View.VISIBLE) {
			textView.setVisibility(View.GONE);
		}
	    if (rel.getVisibility() == View.INVISIBLE) {
			rel.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Hides the date block entirely when it is visible, so it takes no space.
	 */
	public void setTaskDateGone(RelativeLayout rel) {
		if (rel.getVisibility() == View.VISIBLE) {
			rel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Brings back a date block that was hidden as GONE.
	 */
	public void setTaskDateVisibile(RelativeLayout rel) {
		if (rel.getVisibility() == View.GONE) {
			rel.setVisibility(View.VISIBLE);
		}
	}
}
