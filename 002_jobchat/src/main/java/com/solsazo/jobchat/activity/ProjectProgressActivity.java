/*
 * Shows how far today lies between a work item's start and end dates as an animated ring, and lets
 * the user change either date and save the pair. onCreate reads the dates (epoch seconds) from the
 * intent into the date labels, and getProgress turns the label text into a fraction. startAnima
 * and prepareStyleAnimation play that fraction on the drawable. Picking a valid date through
 * showDatePickerDialog recomputes the fraction, rewrites the second-valued fields and replays the
 * ring. The save menu item sends those fields on a background thread, and the handler later
 * returns them to the caller with result 1102.
 */
package com.solsazo.jobchat.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.JobChatLog;
import com.solsazo.jobchat.util.TimeHelper;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.view.CircularProgressDrawable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 工作通详情界面，进度的更改界面
 */
public class ProjectProgressActivity extends AbsActionBarActivity implements
		View.OnClickListener {

	private ImageView ivProgress;// 显示进度的环形imageview
	private CircularProgressDrawable drawable;// 画出进度的drawable
	private Animator currentAnimation;// 绘制的动画
	private TextView tvProgress;// 显示进度百分比
	private TextView tvBeginTime;// 开始时间
	private RelativeLayout rlBeginTime;// 点击开始时间
	private TextView tvEndTime;// 结束时间
	private RelativeLayout rlEndTime;// 点击结束时间
	private TextView tvTimeHint;// 时间提示，显示离时间结束有多少天

	/**
	 * Shared seed for every date picker: each dialog first tries to parse its label into it, so a
	 * label that fails to parse opens the dialog on whatever date was last set (today at first).
	 */
	private Calendar calendar = Calendar.getInstance();// 日期选择框的初始日期
	/**
	 * All labels are written and parsed in this pattern; getProgress, checkTime and the picker
	 * callback all depend on it matching.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	private boolean isAnimaStart = false;// 控制进度动画不执行两次

	private float progress = 0.0f;// 开始时间到结束时间进行的进度
	/**
	 * These stay as the intent's second strings until a valid pick replaces them, and they are
	 * what save sends and returns.
	 */
	private String beginTime;// 开始时间（秒），保存成功后返回给前一个界面
	private String endTime;// 结束时间（秒），保存成功后返回给前一个界面
	private String matterId;// 事项Id

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs before the branch so both outcomes close the "正在提交" dialog opened by the save
			// item.
			DialogUtil.dissmissDialog();
			switch (msg.what) {
			case CodeConstans.MATTER_CHANGE_TIME_OK:// 保存成功，回退到前一个界面，并传递数据
				Intent intent = new Intent();
				intent.putExtra("beginTime", beginTime);
				intent.putExtra("endTime", endTime);
				intent.putExtra("progress", progress);
				setResult(1102, intent);
				ToastUtils.showToast(ProjectProgressActivity.this, "保存成功");
				finish();
				break;
			case CodeConstans.MATTER_CHANGE_TIME_FAIL:// 保存失败
				ToastUtils.showToast(ProjectProgressActivity.this, "保存失败");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_progress);
		initViews();// 初始化控件
		initValues();// 获取事项id，开始时间，结束时间
		initListeners();// 事件处理
	}

	/**
	 * 初始化控件,创建环形画笔
	 */
	private void initViews() {
		ivProgress = (ImageView) findViewById(R.id.iv_projectProgress_progress);
		drawable = new CircularProgressDrawable.Builder()
				.setRingWidth(
						getResources().getDimensionPixelSize(
								R.dimen.project_progress_drawable_ring_size))
				.setOutlineColor(
						getResources()
								.getColor(R.color.all_background_white))
				.setRingColor(
						getResources().getColor(R.color.all_background_blue))
				.setCenterColor(
						getResources()
								.getColor(R.color.all_background_white))
				.create();
		ivProgress.setImageDrawable(drawable);
		tvProgress = (TextView) findViewById(R.id.tv_projectProgress_progress);
		tvBeginTime = (TextView) findViewById(R.id.tv_projectProgress_beginTime_value);
		rlBeginTime = (RelativeLayout) findViewById(R.id.rl_projectProgress_beginTime);
		tvEndTime = (TextView) findViewById(R.id.tv_projectProgress_endTime_value);
		rlEndTime = (RelativeLayout) findViewById(R.id.rl_projectProgress_endTime);
		tvTimeHint = (TextView) findViewById(R.id.tv_projectProgress_progress_remainDay);
	}

	/**
	 * 获取值，设置数据
	 */
	private void initValues() {
		setActionBarTitle(getResources().getString(
				R.string.project_progress_back_title));
		setCenterTitle("工作通新版本");
		Intent intent = getIntent();
		matterId = intent.getStringExtra("matterId");
		beginTime = intent.getStringExtra("beginTime");
		// 为 0时并不是正常时间
		if (beginTime != null && !"0".equals(beginTime)) {
			tvBeginTime.setText(TimeHelper.getStandardTimeWithYeay(Long
					.valueOf(beginTime)));
		}
		endTime = intent.getStringExtra("endTime");
		if (endTime != null && !"0".equals(endTime)) {
			tvEndTime
					.setText(TimeHelper.getStandardTimeWithYeay(Long
							.valueOf(endTime)));
		}

		// Progress is derived from the label text, not the raw seconds; a label left empty makes
		// parsing fail and gives 0.
		progress = getProgress(tvBeginTime.getText().toString(), tvEndTime
				.getText().toString());// 获取要显示的进度
	}

	/**
	 * 获取开始时间到结束时间所占的百分比
	 * 
	 * @param beginTime
	 * @param endTime
	 * @return
	 */
	private float getProgress(String beginTime, String endTime) {
		float progress = 0.0f;
		try {
			// Besides returning the fraction, each branch writes the remaining-day hint as a side
			// effect.
			JobChatLog.debug(beginTime + "/" + endTime);
			long begin = sdf.parse(beginTime).getTime();
			long end = sdf.parse(endTime).getTime();
			long today = (new Date()).getTime();
			if (today >= end) {
				// Past the end date the ring is full and no days remain.
				tvTimeHint.setText("0");
				return 1.0f;
			} else if (today < begin) {
				// Before the start, the whole span counts, in whole days plus one: a start and end
				// ten days apart show 11.
				tvTimeHint.setText((((end - begin) / (24 * 60 * 60 * 1000)) + 1)
						+ "");
				return 0.0f;
			} else {
				// Days left are truncated and then incremented, so 2.5 days left shows 3.
				tvTimeHint.setText((((end - today) / (24 * 60 * 60 * 1000)) + 1)
						+ "");
				// Elapsed share of the span: 3 of 10 days gone gives 0.3.
				progress = (float) (today - begin) / (end - begin);
			}
		} catch (Exception e) {
			// On a parse failure the hint keeps its old text and 0 is returned.
			e.printStackTrace();
		}
		return progress;
	}

	/**
	 * 点击事件处理
	 */
	private void initListeners() {
		ivProgress.setOnClickListener(this);
		rlBeginTime.setOnClickListener(this);
		rlEndTime.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Called on every resume; the flag stops the ring from replaying once it has played.
		startAnima();
	}

	private void startAnima() {
		if (!isAnimaStart) {
			currentAnimation = prepareStyleAnimation();
			// The flag is only set when the delayed runnable runs, not when it is posted.
			handler.postDelayed(new Runnable() {// 为了等Activity完全出现后延时启动动画
						@Override
						public void run() {
							currentAnimation.start();
							isAnimaStart = true;
						}
					}, 500);
		}
	}

	/**
	 * 设置一个动画
	 */
	private Animator prepareStyleAnimation() {
		AnimatorSet animation = new AnimatorSet();
		// Duration scales with the fraction, up to 3600 ms for a full ring: 0.5 gives 1800 ms, and
		// 0 gives an instant animation.
		long duration = Math.round(progress * 3600);
		ObjectAnimator pbOa = ObjectAnimator.ofFloat(drawable, "progress", 0,
				progress);
		pbOa.setDuration(duration);
		pbOa.setInterpolator(new AccelerateDecelerateInterpolator());
		pbOa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Turns the animated float into a whole percent: 0.456 rounds to "46%", and the
				// exact ends map to "0%" and "100%".
				String percent = animation.getAnimatedValue().toString().trim();
				if ("0.0".equals(percent)) {
					percent = "0";
				} else if ("1.0".equals(percent)) {
					percent = "100";
				} else {
					percent = Math.round(Float.valueOf(percent) * 100) + "";
				}
				tvProgress.setText(percent + "%");
			}
		});
		// The ring colour fades from green to the final blue over the same duration, using ARGB
		// interpolation.
		ObjectAnimator pbCa = ObjectAnimator.ofInt(drawable, "ringColor",
				getResources().getColor(android.R.color.holo_green_light),
				getResources().getColor(R.color.all_background_blue));
		pbCa.setDuration(duration);
		pbCa.setEvaluator(new ArgbEvaluator());
		// The centre grows from nothing to 0.75 scale alongside the sweep.
		ObjectAnimator pbOs = ObjectAnimator.ofFloat(drawable, "circleScale", 0,
				0.75f);
		pbOs.setDuration(duration);
		pbOs.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.playTogether(pbOa, pbCa, pbOs);
		return animation;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_projectProgress_progress:// 点击环形进度时执行一个动画
			// A tap replays the ring at once, without the 500 ms delay and without touching
			// isAnimaStart.
			if(currentAnimation != null){
				currentAnimation.cancel();
			}
			currentAnimation = prepareStyleAnimation();
			currentAnimation.start();
			break;
		case R.id.rl_projectProgress_beginTime:
			String beginTime = tvBeginTime.getText().toString();
			showDatePickerDialog(tvBeginTime, beginTime);
			break;
		case R.id.rl_projectProgress_endTime:
			String endTime = tvEndTime.getText().toString();
			showDatePickerDialog(tvEndTime, endTime);
			break;
		}
	}

	/**
	 * 选择日期的dialog
	 * 
	 * @param tv
	 *            显示时间的控件
	 * @param time
	 *            显示的日期时间
	 */
	private void showDatePickerDialog(final TextView tv, final String time) {
		try {
			// The "0" guard matches initValues; an empty label fails to parse and is caught,
			// leaving calendar unchanged.
			if (time != null && !"0".equals(time)) {
				Date dt = sdf.parse(time);
				calendar.setTime(dt);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// The month is 0-based and is padded to two digits, as is the day:
						// monthOfYear 2, day 5 gives year-03-05.
						String date = year
								+ "-"
								+ ((monthOfYear + 1) > 9 ? (monthOfYear + 1)
										: ("0" + (monthOfYear + 1)))
								+ "-"
								+ (dayOfMonth > 9 ? (dayOfMonth + "")
										: ("0" + dayOfMonth));
						String beginTime = null;// 开始时间
						String endTime = null;// 结束时间

						// Reference comparison decides which side of the range the picked date
						// fills; the other side comes from the other label.
						if (tv == tvBeginTime) {
							beginTime = date;
							endTime = tvEndTime.getText()
									.toString();
						} else if (tv == tvEndTime) {
							beginTime = tvBeginTime.getText()
									.toString();
							endTime = date;
						}

						// With one side still empty, only the label changes; progress, fields and
						// ring stay as they were.
						if ("".equals(beginTime) || beginTime == null|| "".equals(endTime) || endTime == null){
							tv.setText(date);
						} else if (checkTime(beginTime, endTime)) {
							tv.setText(date);
							// Clearing the flag lets startAnima replay the ring with the new
							// fraction after its delay.
							isAnimaStart = false;
							progress = getProgress(beginTime, endTime);
							try {
								// Midnight of each picked day in the local zone, in milliseconds,
								// divided into epoch seconds.
								ProjectProgressActivity.this.beginTime = sdf
										.parse(beginTime).getTime() / 1000 + "";
								ProjectProgressActivity.this.endTime = sdf
										.parse(endTime).getTime() / 1000 + "";
							} catch (Exception e) {
							}
							startAnima();
						} else {
							ToastUtils.showToast(ProjectProgressActivity.this,
									R.string.project_progress_time_hint);
						}
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String save = getResources()
				.getString(R.string.project_progress_menu_item_save);
		// Item id 2 is the value onOptionsItemSelected matches for saving.
		menu.add(0, 2, 0, save).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 2://保存
			// The check runs on the label text, but the values sent are the second-valued fields.
			if (!checkTime(tvBeginTime.getText().toString(), tvEndTime
					.getText().toString())) {
				ToastUtils.showToast(ProjectProgressActivity.this,
						R.string.project_progress_time_hint);
			} else {
				DialogUtil.showProgressDialog(ProjectProgressActivity.this, "正在提交");
				// The network call runs on the service's executor; the handler passed in here is
				// the one whose 40 and 41 cases finish or report the save.
				JobChatService.netWorkServices.execute(new Runnable() {

					@Override
					public void run() {
						PubSendPacket packet = Factory.newPubSendPacket();
						packet.setMatterTime(ProjectProgressActivity.this,
								handler, matterId, beginTime, endTime);
					}
				});
			}
			break;
		}
		return true;
	}

	/**
	 * 判断选择的时间段是否合法
	 * 
	 * @param beginTime
	 * @param endTime
	 * @return
	 */
	public boolean checkTime(String beginTime, String endTime) {
		try {
			long begin = sdf.parse(beginTime).getTime();
			long end = sdf.parse(endTime).getTime();
			// The comparison is strict, so an identical start and end day is rejected, as are
			// empty or unparseable labels.
			if (begin < end) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
