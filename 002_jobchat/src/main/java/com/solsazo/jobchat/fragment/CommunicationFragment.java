/*
 * Shows one matter's chat, group or private, in a list and lets the user send text, pictures,
 * files and voice recordings to it. Stored rows for the room are loaded into `data`, and a content
 * observer appends newer rows whenever the provider reports a change. Network work runs on
 * `JobChatService.netWorkServices` and reports back through `handler` by message code; the handler
 * then edits `data`, the local store, or shows a toast. Four bottom panels slide on `translationY`
 * with ObjectAnimators, and boolean flags record which panel is open. Outgoing rows still at send
 * status "0" are tracked in `sendMsg` and `sendMsgTime`, so that a 10-second timer can mark them
 * failed.
 */
package com.solsazo.jobchat.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.activity.ContactsActivity;
import com.solsazo.jobchat.activity.PrivateFileInfoActivity;
import com.solsazo.jobchat.activity.ProjectCommunicationActivity;
import com.solsazo.jobchat.activity.ProjectFileInfoActivity;
import com.solsazo.jobchat.activity.ProjectMsgTextActivity;
import com.solsazo.jobchat.activity.ShareMessageToWhereActivity;
import com.solsazo.jobchat.adapter.CommunicationChatAdapter;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.AtMeBiz;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.GroupChatMessage;
import com.solsazo.jobchat.dao.GroupChatMessageContentProvider;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.Compress;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.FileFromLocalUtil;
import com.solsazo.jobchat.util.TimeHelper;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.view.TextDrawable;
import com.solsazo.jobchat.view.XListView;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment is its own listener for every view it wires up, so `onClick`, `onTouch` and
 * `onCheckedChanged` switch on the view id. Create it with `newInstance`, because `onCreateView`
 * reads the Matter back from the arguments bundle and fails without it.
 */
public class CommunicationFragment extends Fragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener,
		XListView.OnIsCheckingHistoryListener, View.OnTouchListener {

	private RelativeLayout fragmentView, rlMsg, rlEditMsg, rlRecorder;
	private LinearLayout llMsgType1, llMsgType2, llOperation;
	private ImageButton ibSpread, ibRecorderDown;
	private TextView tvOperationCollect, tvOperationAtLeaguer,
			tvOperationShare, tvOperationCancle, tvOperationDelete,
			tvGrayBackground, tvRecorderState, tvRecorderDown;
	private XListView fragmentListView;
	private EditText etEditMsg;
	private CheckBox cbMsgText, cbMsgImage, cbMsgCamera, cbMsgFile, cbMsgAudio;
	private Button btSendMsg, btnRecorder;
	/**
	 * `data` holds the adapter's rows in display order, oldest first: `loadNewMessage` appends at
	 * the end, and history is inserted at index 0. `newData` is a scratch batch that is filled
	 * before being merged into `data`.
	 */
	private LinkedList<GroupChatMessage> data, newData;
	/**
	 * Count of stored messages for the room, read in `initValues` and `dateChanged`.
	 * `loadNewMessage` uses it to decide when to trim the local store.
	 */
	private long groupChatMessagecount;
	private CommunicationChatAdapter adapter;
	private String audioFilePath;
	/**
	 * Index into `data` of the row last clicked or long-pressed. List positions run one ahead of
	 * `data` indices, so it is always set to `position - 1`.
	 */
	private int currentItem;
	
	/**
	 * Scroll state saved on each item click or long-press. After a row is edited or removed,
	 * `setSelectionFromTop` uses it to put the list back where the user was.
	 */
	private int firstVisiblePosition;
	private int firstSelectionTop;

	/**
	 * Panel flags. The show and cancel helpers flip them when an animation starts, not when it
	 * ends. `isOpenRecorder` and `isOpenEdit` request a follow-up panel once `recorderOutAnimator`
	 * ends.
	 */
	private boolean isMsgTypeShow = false, isOperationShow = false,
			isCheckHistory = false, isRecordershow = false,
			isEditShow = true, isOpenRecorder = false,
			isOpenEdit = false;

	private int right, left, bottom, top;

	/**
	 * Body of the message being acted on. It is set by item click, long-press and
	 * `sendMsgBeforeCheck`, and read by the operation buttons, the delete dialog, `atSomeOne` and
	 * the at-callback.
	 */
	private ChatMessageBody cmb;

	/**
	 * Panel offsets read from dimension resources in `initValues`. `initAnim` needs them already
	 * set, because the animators copy these values when they are built.
	 */
	private float msgTypeHeight, recorderHeight;

	private Matter matter;
	/**
	 * How many older stored rows `onRefresh` pulls from the local store per pull-down.
	 */
	private int loadHistoryCount = 30;
	private ContentResolver contentResolver;
	/**
	 * Users picked in the contacts screen for an @-mention. It is replaced on each contacts
	 * result, and cleared after the at-request reports back.
	 */
	private ArrayList<User> needAtUser;
	
	private int x,y;
	
	private CommunicationChatAdapter.StatuBroadcastReceiver statuBroadcastReceiver;

	private ObjectAnimator msgTypeInAnimator, msgTypeOutAnimator,
			recorderInAnimator, recorderOutAnimator, editInAnimator,
			operationInAnimator, operationOutAnimator;
	private InputMethodManager inputMethodManager;
	private MediaRecorder mediaRecorder;
	/**
	 * Outgoing rows still awaiting confirmation, keyed by packet id, plus the time each was first
	 * seen. Handler runnables and `timeHandler` both read and remove entries.
	 */
	private ConcurrentHashMap<String, GroupChatMessage> sendMsg;
	private ConcurrentHashMap<String, Long> sendMsgTime;

	/**
	 * Stores the Matter as a Serializable under "key"; `onCreateView` reads it back with the same
	 * key.
	 */
	public static final CommunicationFragment newInstance(Matter matter) {
		CommunicationFragment fragment = new CommunicationFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("key", matter);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The order of calls matters. `initViews` must come before `initValues`, which attaches
		// listeners to those views. `initAnim` must come after `initValues`, which reads the
		// heights the animators copy; run earlier, every offset would be 0.
		fragmentView = (RelativeLayout) inflater.inflate(
				R.layout.fragment_communication, container, false);
		matter = (Matter) getArguments().getSerializable("key");
		initViews();
		initValues();
		initAnim();
		return fragmentView;
	}

	/**
	 * 初始化views
	 */
	private void initViews() {
		rlMsg = (RelativeLayout) fragmentView
				.findViewById(R.id.rl_communication_msg);
		rlEditMsg = (RelativeLayout) fragmentView
				.findViewById(R.id.rl_communication_msg_edit);
		ibSpread = (ImageButton) fragmentView
				.findViewById(R.id.ib_communication_spread_operation);
		etEditMsg = (EditText) fragmentView
				.findViewById(R.id.et_communication_editmsg);
		btSendMsg = (Button) fragmentView
				.findViewById(R.id.btn_communication_sendmsg);
		fragmentListView = (XListView) fragmentView
				.findViewById(R.id.lv_communication_chat_content);

		llMsgType1 = (LinearLayout) fragmentView
				.findViewById(R.id.ll_communication_msg_type1);
		llMsgType2 = (LinearLayout) fragmentView
				.findViewById(R.id.ll_communication_msg_type2);
		cbMsgText = (CheckBox) fragmentView
				.findViewById(R.id.cb_communication_msg_text);
		cbMsgImage = (CheckBox) fragmentView
				.findViewById(R.id.cb_communication_msg_image);
		cbMsgCamera = (CheckBox) fragmentView
				.findViewById(R.id.cb_communication_msg_camera);
		cbMsgFile = (CheckBox) fragmentView
				.findViewById(R.id.cb_communication_msg_file);
		cbMsgAudio = (CheckBox) fragmentView
				.findViewById(R.id.cb_communication_msg_audio);

		rlRecorder = (RelativeLayout) fragmentView
				.findViewById(R.id.rl_communication_chat_recorder);
		btnRecorder = (Button) fragmentView
				.findViewById(R.id.btn_communication_chat_recorder);
		ibRecorderDown = (ImageButton) fragmentView
				.findViewById(R.id.ib_communication_recorder_down);
		tvRecorderDown = (TextView) fragmentView
				.findViewById(R.id.tv_communication_chat_recorder_down);
		tvRecorderState = (TextView) fragmentView
				.findViewById(R.id.tv_communication_recorder_hint);

		llOperation = (LinearLayout) fragmentView
				.findViewById(R.id.ll_communication_operation);
		tvOperationCollect = (TextView) fragmentView
				.findViewById(R.id.tv_communication_operation_collect);
		tvOperationAtLeaguer = (TextView) fragmentView
				.findViewById(R.id.tv_communication_operation_atLeaguer);
		tvOperationShare = (TextView) fragmentView
				.findViewById(R.id.tv_communication_operation_share);
		tvOperationCancle = (TextView) fragmentView
				.findViewById(R.id.tv_communication_operation_cancle);
		tvOperationDelete = (TextView) fragmentView
				.findViewById(R.id.tv_communication_operation_delete);
		tvGrayBackground = (TextView) fragmentView
				.findViewById(R.id.tv_communication_gray_background);
	}

	/**
	 * 初始化参数，注册监听
	 */
	private void initValues() {
		// The observer is registered with `notifyForDescendants` true, so changes to any URI under
		// `CONTENT_URI` trigger it. `onDestroyView` removes it again.
		contentResolver = getActivity().getContentResolver();
		contentResolver.registerContentObserver(
				GroupChatMessageContentProvider.CONTENT_URI, true, observable);
		inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 这个属性是开启fragment中list跟editText联动，（listview可以和editText交互）
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		ibSpread.setOnClickListener(this);
		etEditMsg.setOnFocusChangeListener(this);
		etEditMsg.setOnClickListener(this);
		// Private chats ("chat") hide collect, at and share, and get no text watcher. Typing "@"
		// therefore opens the contacts picker only for other matter types.
		if ("chat".equals(matter.getType())) {
			tvOperationCollect.setVisibility(View.GONE);
			tvOperationAtLeaguer.setVisibility(View.GONE);
			tvOperationShare.setVisibility(View.GONE);
		} else {
			etEditMsg.addTextChangedListener(watcher);
		}
		btSendMsg.setOnClickListener(this);
		cbMsgText.setOnCheckedChangeListener(this);
		cbMsgImage.setOnCheckedChangeListener(this);
		cbMsgCamera.setOnCheckedChangeListener(this);
		cbMsgFile.setOnCheckedChangeListener(this);
		cbMsgAudio.setOnCheckedChangeListener(this);
		ibRecorderDown.setOnClickListener(this);
		tvRecorderDown.setOnClickListener(this);
		btnRecorder.setOnTouchListener(this);
		tvOperationCollect.setOnClickListener(this);
		tvOperationAtLeaguer.setOnClickListener(this);
		tvOperationShare.setOnClickListener(this);
		tvOperationCancle.setOnClickListener(this);
		tvOperationDelete.setOnClickListener(this);
		tvGrayBackground.setOnClickListener(this);

		fragmentListView.setOnItemClickListener(this);
		fragmentListView.setOnItemLongClickListener(this);
		fragmentListView.setOnTouchListener(this);
		fragmentListView.setXListViewListener(this);
		fragmentListView.setOnIsCheckingHistoryListener(this);
		// 底部加载更多 关闭
		fragmentListView.setPullLoadEnable(false);
		// Only the newest 100 stored rows are loaded at first. Older ones come in through
		// `onRefresh`.
		groupChatMessagecount = JobChatService.communicationBiz
				.queryGroupChatMessageCount(matter.getRoom_id());
		
		data = JobChatService.communicationBiz
				.queryGroupChatMessageLast100(matter.getRoom_id());
		newData = new LinkedList<GroupChatMessage>();
		sendMsg = new ConcurrentHashMap<String, GroupChatMessage>();
		sendMsgTime = new ConcurrentHashMap<String, Long>();

		adapter = new CommunicationChatAdapter(getActivity(), this, matter,
				data);
		fragmentListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Selecting position `data.size()` scrolls the list to its newest row.
		fragmentListView.setSelection(data.size());

		msgTypeHeight = getResources().getDimension(
				R.dimen.communication_msgtype_hide_height);
		recorderHeight = getResources().getDimension(
				R.dimen.communication_recorder_hide_height);
		
		// For status "0", "2" or "3" the edit bar is hidden at start. `onClick` shows a toast for
		// each of these statuses and hides it too; status "1" is the only one that sends.
		if("0".equals(matter.getStatus())
				|| "2".equals(matter.getStatus())
				|| "3".equals(matter.getStatus())){
			setSendMsgGone();
		}
		
		// With no stored rows, a refresh is started on the list so that history can be fetched.
		if(data.size() == 0){
			fragmentListView.startRefresh();
		}
	}

	/**
	 * 动画
	 */
	private void initAnim() {
		// Slides the message bar from 0 to `msgTypeHeight` to reveal the type rows. The shared
		// update listener keeps the list's top padding equal to minus the current offset while it
		// is negative. At the end, the padding is fixed at `-msgTypeHeight`: a height of -120 px
		// gives a padding of 120.
		msgTypeInAnimator = ObjectAnimator.ofFloat(rlMsg, "translationY",
				new float[] { 0, msgTypeHeight });
		msgTypeInAnimator
				.setInterpolator(new AccelerateDecelerateInterpolator());
		msgTypeInAnimator.addUpdateListener(animatorUpdateListenernew);
		msgTypeInAnimator.setDuration(200);
		msgTypeInAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				ibSpread.setImageResource(R.drawable.msg_type_icon_down_press);
				fragmentListView.setPadding(
						fragmentListView.getPaddingLeft(),
						-((int) msgTypeHeight),
						fragmentListView.getPaddingRight(),
						fragmentListView.getPaddingBottom());
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationStart(Animator arg0) {
				// The type rows must be visible before the slide starts, or the bar would move
				// over empty space.
				if (llMsgType1.getVisibility() == View.INVISIBLE) {
					llMsgType1.setVisibility(View.VISIBLE);
					llMsgType2.setVisibility(View.VISIBLE);
				}
			}
		});

		// Reverse slide back to 0. The type rows are hidden only after it ends, and the padding
		// then returns to 0.
		msgTypeOutAnimator = ObjectAnimator.ofFloat(rlMsg, "translationY",
				new float[] { msgTypeHeight, 0 });
		msgTypeOutAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		msgTypeOutAnimator.addUpdateListener(animatorUpdateListenernew);
		msgTypeOutAnimator.setDuration(200);
		msgTypeOutAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				if (llMsgType1.getVisibility() == View.VISIBLE) {
					llMsgType1.setVisibility(View.INVISIBLE);
					llMsgType2.setVisibility(View.INVISIBLE);
				}
				ibSpread.setImageResource(R.drawable.msg_type_icon_loadmore_press);
				fragmentListView.setPadding(
						fragmentListView.getPaddingLeft(),
						0,
						fragmentListView.getPaddingRight(),
						fragmentListView.getPaddingBottom());
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationStart(Animator arg0) {
			}
		});

		// Starts exactly where `recorderOutAnimator` ends (`msgTypeHeight - recorderHeight`) and
		// returns to `msgTypeHeight`. It is only started from `recorderOutAnimator`'s end handler,
		// with `rlRecorder` made visible first.
		recorderInAnimator = ObjectAnimator.ofFloat(rlMsg, "translationY",
				new float[] { msgTypeHeight - recorderHeight, msgTypeHeight });
		recorderInAnimator
				.setInterpolator(new AccelerateDecelerateInterpolator());
		recorderInAnimator.addUpdateListener(animatorUpdateListenernew);
		recorderInAnimator.setDuration(200);
		recorderInAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				fragmentListView.setPadding(
						fragmentListView.getPaddingLeft(),
						-((int) msgTypeHeight),
						fragmentListView.getPaddingRight(),
						fragmentListView.getPaddingBottom());
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationStart(Animator arg0) {
				if (rlRecorder.getVisibility() == View.INVISIBLE) {
					rlRecorder.setVisibility(View.VISIBLE);
				}
			}
		});

		// Used both to close the recorder and as the first half of a panel switch. Its end hides
		// the recorder, edit bar and type rows, then opens whichever panel `isOpenRecorder` or
		// `isOpenEdit` asked for.
		recorderOutAnimator = ObjectAnimator.ofFloat(rlMsg, "translationY",
				new float[] { msgTypeHeight, msgTypeHeight - recorderHeight });
		recorderOutAnimator
				.setInterpolator(new AccelerateDecelerateInterpolator());
		recorderOutAnimator.addUpdateListener(animatorUpdateListenernew);
		recorderOutAnimator.setDuration(200);
		recorderOutAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				if (rlRecorder.getVisibility() == View.VISIBLE) {
					rlRecorder.setVisibility(View.INVISIBLE);
				}
				if (rlEditMsg.getVisibility() == View.VISIBLE) {
					rlEditMsg.setVisibility(View.INVISIBLE);
				}
				if (llMsgType1.getVisibility() == View.VISIBLE) {
					llMsgType1.setVisibility(View.INVISIBLE);
					llMsgType2.setVisibility(View.INVISIBLE);
				}

				// Coming from the audio checkbox: `isRecordershow` is already false here, so
				// `setRecorderShow` starts the slide-in. `isEditShow` is set false so that a later
				// `setEditShow` really runs `editInAnimator`.
				if (isOpenRecorder) {
					setRecorderShow();
					isOpenRecorder = false;
					isEditShow = false;
				}
				if (isOpenEdit) {
					setEditShow();
					isOpenEdit = false;
				}
				fragmentListView.setPadding(
						fragmentListView.getPaddingLeft(),
						0,
						fragmentListView.getPaddingRight(),
						fragmentListView.getPaddingBottom());
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationStart(Animator arg0) {
			}
		});

		// Slides from the recorder-closed offset back to 0 to bring back the edit bar. Its own
		// update listener pins the top padding at 0 throughout, instead of following the offset.
		editInAnimator = ObjectAnimator.ofFloat(rlMsg, "translationY",
				new float[] { msgTypeHeight - recorderHeight, 0 });
		editInAnimator
				.setInterpolator(new AccelerateDecelerateInterpolator());
		editInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator arg0) {
				fragmentListView.setPadding(
						fragmentListView.getPaddingLeft(),
						0,
						fragmentListView.getPaddingRight(),
						fragmentListView.getPaddingBottom());
			}
		});
		editInAnimator.setDuration(200);

		editInAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// The end restores the default state: only the edit bar is open, and the spread
				// icon is back to its closed image.
				isEditShow = true;
				isRecordershow = false;
				isMsgTypeShow = false;
				ibSpread.setImageResource(R.drawable.msg_type_icon_loadmore_press);
				fragmentListView.setPadding(
						fragmentListView.getPaddingLeft(),
						0,
						fragmentListView.getPaddingRight(),
						fragmentListView.getPaddingBottom());
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationStart(Animator arg0) {
				if (rlEditMsg.getVisibility() == View.INVISIBLE) {
					rlEditMsg.setVisibility(View.VISIBLE);
				}
			}
		});

		// The operations panel slides up from `totalHeight` to 0 and back. The gray backdrop
		// accepts clicks only once the slide-in has ended, and stops accepting them as soon as the
		// slide-out starts.
		float totalHeight = getResources().getDimension(
				R.dimen.communication_operation_totalheight);
		operationInAnimator = ObjectAnimator.ofFloat(llOperation,
				"translationY", new float[] { totalHeight, 0 });
		operationInAnimator.setInterpolator(new DecelerateInterpolator());
		operationInAnimator.setDuration(200);
		operationInAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				tvGrayBackground.setClickable(true);
			}

			@Override
			public void onAnimationStart(Animator arg0) {
				if (llOperation.getVisibility() == View.GONE) {
					llOperation.setVisibility(View.VISIBLE);
				}
				if (tvGrayBackground.getVisibility() == View.GONE) {
					tvGrayBackground.setVisibility(View.VISIBLE);
				}
			}
		});
		operationOutAnimator = ObjectAnimator.ofFloat(llOperation,
				"translationY", new float[] { 0, totalHeight });
		operationOutAnimator.setInterpolator(new DecelerateInterpolator());
		operationOutAnimator.setDuration(200);
		operationOutAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				if (tvGrayBackground.getVisibility() == View.VISIBLE) {
					tvGrayBackground.setVisibility(View.GONE);
				}
				if (llOperation.getVisibility() == View.VISIBLE) {
					llOperation.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationStart(Animator arg0) {
				tvGrayBackground.setClickable(false);
			}
		});
	}

	/**
	 * Created as a field, so it is bound to the looper of the thread that builds the fragment.
	 * Worker threads post their results to it. Every message first dismisses the progress dialog,
	 * even codes the switch ignores.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			DialogUtil.dissmissDialog();
			Bundle bundle = msg.getData();
			switch (msg.what) {
			/* 上传文件之后成功时的回调 */
			case CodeConstans.UPLOAD_OK:
				// Builds the outgoing body from the upload reply. "fileName" gives the subject,
				// and also the type through `ChatMessageBody.getType`. "filePath" becomes the body
				// and "msgId" the id. The size starts as the local file's length in bytes.
				ChatMessageBody chatMessagebody = new ChatMessageBody();
				chatMessagebody.setSubject(bundle.getString("fileName"));
				chatMessagebody.setType(ChatMessageBody.getType(bundle
						.getString("fileName")));
				chatMessagebody.setBody(bundle.getString("filePath"));
				chatMessagebody.setId(bundle.getString("msgId"));
				final String filePath = bundle.getString("file");
				chatMessagebody.setSize(new File(filePath).length() + "");
				// The recorder uploads with actType "5". For those uploads the size is replaced by
				// the clip's duration in milliseconds from MediaPlayer, or "0" if the file cannot
				// be opened. The work is posted rather than done inline.
				if ("5".equals(bundle.getString("actType"))) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							MediaPlayer mediaPlayer = MediaPlayer.create(
									getActivity(),
									Uri.fromFile(new File(filePath)));
							if (mediaPlayer != null) {
								int duration = mediaPlayer.getDuration();
								mediaPlayer.stop();
								mediaPlayer.reset();
								mediaPlayer.release();
								chatMessagebody.setSize(duration + "");
							}else{
								chatMessagebody.setSize("0");
							}
							sendGroupChatMessage(chatMessagebody);
						}
					});
				} else {
					sendGroupChatMessage(chatMessagebody);
				}
				break;
			case CodeConstans.UPLOAD_FAIL:
				ToastUtils.showToast(getActivity(), "上传失败");
				break;
			/* 下载文件的回调 */
			case CodeConstans.DOWNLOAD_OK:
				ToastUtils.showToast(getActivity(), "下载成功");
				break;
			case CodeConstans.DOWNLOAD_FIAL:
				ToastUtils.showToast(getActivity(), "下载失败");
				break;
			/* 收藏的回调 */
			case CodeConstans.COLLECT_GROUPCHAT_MESSAGE_OK:
				setOperationCancle();
				ToastUtils.showToast(getActivity(), "收藏成功");
				break;
			case CodeConstans.COLLECT_GROUPCHAT_MESSAGE_FAIL:
				ToastUtils.showToast(getActivity(), "收藏失败");
				break;
			/* at成员的回调 */
			case CodeConstans.AT_SOMEONE_OK:
				// With reply type "append", the picked users are added to the shown message: their
				// ids go onto `call`, joined with "#", and their "@name " onto the body. For
				// example, call "u1" plus users u2 and u3 gives "u1#u2#u3". The row at
				// `currentItem` is rewritten with the new JSON, saved, and the scroll restored.
				if ("append".equals(bundle.getString("type"))) {
					if(TextUtils.isEmpty(cmb.getCall())){
						cmb.setCall(appendUserId(needAtUser));
					}else{
						cmb.setCall(cmb.getCall() + "#" + appendUserId(needAtUser));
					}
					cmb.setBody(cmb.getBody() + " " + appendUserName(needAtUser));
					GroupChatMessage gcm = data.get(currentItem);
					gcm.setBody(cmb.toJsonString());
					data.remove(currentItem);
					data.add(currentItem, gcm);
					JobChatService.communicationBiz.updataMessageForAt(gcm);
					adapter.notifyDataSetChanged();
					fragmentListView.setSelectionFromTop(firstVisiblePosition,
							firstSelectionTop);
				}
				needAtUser.clear();
				ToastUtils.showToast(getActivity(), "@成功");
				break;
			case CodeConstans.AT_SOMEONE_FAIL:
				needAtUser.clear();
				ToastUtils.showToast(getActivity(), "@失败");
				break;
			/* 删除消息的回调 */
			case CodeConstans.DELETE_MSG_FROM_SERVER_OK:
				// Removes the row at `currentItem` from the store and from the list. `onClick`
				// also sends this code directly for rows that were never confirmed, so those skip
				// the server entirely.
				JobChatService.groupChatDao.delete(data.get(currentItem));
				data.remove(currentItem);
				adapter.notifyDataSetChanged();
				ToastUtils.showToast(getActivity(), "删除成功");
				break;
			case CodeConstans.DELETE_MSG_FROM_SERVER_FAIL:
				String failInfo = bundle.getString("key_data");
				if(failInfo != null){
					ToastUtils.showToast(getActivity(), failInfo);
				}else{
					ToastUtils.showToast(getActivity(), "删除失败");
				}
				break;
			/* 消息发送失败 */
			case CodeConstans.SEND_GROUPCHAT_MESSAGE_FAIL:
				// After 100 ms, a row is marked failed only if its packet is still in `sendMsg`. A
				// confirmation handled in that window removes it, so nothing happens. A failed row
				// gets send status "-1" and the id of the tracked row, and is saved. A broadcast
				// then lets the adapter's receiver redraw it.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						GroupChatMessage gcm = (GroupChatMessage) bundle.getSerializable("key_data");
						if(sendMsg != null && sendMsg.containsKey(gcm.getPacket_id())){
							gcm.setSend_statu("-1");
							gcm.setId(sendMsg.get(gcm.getPacket_id()).getId());
							JobChatService.communicationBiz.updataGroupChatMessageSendFail(gcm);
							sendMsg.remove(gcm.getPacket_id());
							Intent intent = new Intent("com.solsazo.jobchat.action_send");
							intent.putExtra("gcm", gcm);
							JobChatApplication.getInstance().sendBroadcast(intent);
							// `arg1` picks one of three toasts. Any other value, including the 0
							// left by `timeHandler`'s message, shows no toast.
							switch (msg.arg1) {
							case 1:
								ToastUtils.showToast(getActivity(), R.string.login_network_error);
								break;
							case 2:
								ToastUtils.showToast(getActivity(), R.string.login_fail);
								break;
							case 3:
								ToastUtils.showToast(getActivity(), "聊天房间异常");
								break;
							default:
								break;
							}
						}
					}
				}, 100);
				// The service is told the connection failed at once, without waiting for the
				// delayed check above.
				JobChatApplication.getServiceInstance().postConnectionFailed("disconnected without warning");
				break;
			/* 历史消息加载完成 */
			case CodeConstans.GROUPCHAT_MESSAGE_HISTORY_OK:
				// Server history is inserted above the current rows. An empty or missing list
				// still ends the refresh animation.
				ArrayList<GroupChatMessage> groupChatMessages = (ArrayList<GroupChatMessage>) bundle
						.getSerializable("gcms");
				newData.clear();
				if (groupChatMessages != null && groupChatMessages.size() > 0) {
					data.addAll(0, groupChatMessages);
				}
				adapter.notifyDataSetChanged();
				onLoadFinish();
				break;
			case CodeConstans.GROUPCHAT_MESSAGE_HISTORY_FAIL:
				onLoadFinish();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Fires 10 s after `loadNewMessage` sees a row with send status "0". If the row is still in
	 * `sendMsg`, no confirmation has arrived, and a send-failure message is made from the tracked
	 * row. The time entry is removed in either case.
	 */
	private Handler timeHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			String packId = (String) msg.obj;
			if(sendMsgTime.containsKey(packId)){
				if(sendMsg.containsKey(packId)){
					Bundle bundle = new Bundle();
					bundle.putSerializable("key_data", sendMsg.get(packId));
					android.os.Message message = android.os.Message.obtain();
					message.setData(bundle);
					message.what = CodeConstans.SEND_GROUPCHAT_MESSAGE_FAIL;
					handler.sendMessage(message);
				}
				sendMsgTime.remove(packId);
			}
		};
	};
	/**
	 * Runs `onChange` through `handler`, and waits a further 50 ms before querying, so that
	 * `loadNewMessage` reads the store after the write that caused the change.
	 */
	private ContentObserver observable = new ContentObserver(handler) {

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					loadNewMessage();
				}
			}, 50);
		};
	};

	/**
	 * The top padding follows minus the bar's offset while the offset is negative; otherwise it
	 * stays at 0. An offset of -80.5 gives a padding of 80.
	 */
	private ValueAnimator.AnimatorUpdateListener animatorUpdateListenernew = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			float value = Float.valueOf(animation.getAnimatedValue().toString());
			if (value >= 0) {
				fragmentListView.setPadding(
						fragmentListView.getPaddingLeft(),
						0,
						fragmentListView.getPaddingRight(),
						fragmentListView.getPaddingBottom());
			} else {
				fragmentListView.setPadding(
						fragmentListView.getPaddingLeft(), -(int) value,
						fragmentListView.getPaddingRight(),
						fragmentListView.getPaddingBottom());
			}
		}
	};

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (before == 0 && s.toString().substring(start).equals("@")) {
				Intent intent = new Intent(getActivity(), ContactsActivity.class);
				intent.putExtra("matterId", matter.getRoom_id());
				startActivityForResult(intent, CodeConstans.REQUEST_CODE_EIDT_AT_CONTANCTS);
				closeInputMethod();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * The adapter's receiver listens for "com.solsazo.jobchat.action_send" only between `onStart`
	 * and `onStop`. Status broadcasts sent while stopped are not seen.
	 */
	@Override
	public void onStart() {
		super.onStart();
		statuBroadcastReceiver = adapter.new StatuBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.solsazo.jobchat.action_send");
        getActivity().registerReceiver(statuBroadcastReceiver, filter);
	}
	
	@Override
	public void onStop() {
		getActivity().unregisterReceiver(statuBroadcastReceiver);
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		// The observer is registered in initValues, which runs with each onCreateView.
		contentResolver.unregisterContentObserver(observable);
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// While the recorder is open, the spread button closes it instead of toggling the type
		// rows.
		case R.id.ib_communication_spread_operation:
			closeInputMethod();
			if (isRecordershow) {
				setRecorderCancle();
				return;
			}
			if (!isMsgTypeShow) {
				setMsgTypeShow();
			} else {
				setMsgTypeCancle();
			}
			break;
		case R.id.btn_communication_sendmsg:
			// Only status "1" sends. The button is disabled for 300 ms so that a double tap cannot
			// send the same text twice.
			if("1".equals(matter.getStatus())){
				btSendMsg.setClickable(false);
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						btSendMsg.setClickable(true);
					}
				}, 300);
				sendMsgBeforeCheck();
				return;
			}
			if("0".equals(matter.getStatus())){
				ToastUtils.showToast(getActivity(), "事项已结束,请查看聊天记录");
				setSendMsgGone();
				return;
			}
			if("2".equals(matter.getStatus())){
				ToastUtils.showToast(getActivity(), "事项被延期");
				setSendMsgGone();
				return;
			}
			if("3".equals(matter.getStatus())){
				ToastUtils.showToast(getActivity(), "事项已暂停,请查看聊天记录");
				setSendMsgGone();
				return;
			}
			break;
		// Tapping the input field closes every other panel.
		case R.id.et_communication_editmsg:
			setMsgTypeCancle();
			setOperationCancle();
			setRecorderCancle();
			break;
		// Setting `isOpenEdit` first makes `recorderOutAnimator`'s end bring the edit bar back.
		case R.id.ib_communication_recorder_down:
		case R.id.tv_communication_chat_recorder_down:
			isOpenEdit = true;
			setRecorderCancle();
			break;
		case R.id.tv_communication_gray_background:
			setOperationCancle();
			break;
		case R.id.tv_communication_operation_collect:
			// A task message can be collected only if it has a task id and the host activity still
			// lists that task, meaning its position is not -1. In any other host, collecting a
			// task does nothing.
			if("task".equals(cmb.getType())){
				if(TextUtils.isEmpty(cmb.getTaskId())){
					ToastUtils.showToast(getActivity(), "任务不存在");
					return;
				}
				if(getActivity() instanceof ProjectCommunicationActivity){
					if(((ProjectCommunicationActivity)getActivity()).getProjectTaskPostion(cmb.getTaskId()) != -1){
						collectMessage(matter.getRoom_id(), cmb.getId());
					}else{
						ToastUtils.showToast(getActivity(), "任务已经被删除");
					}
				}
			}else{
				collectMessage(matter.getRoom_id(), cmb.getId());
			}
			break;
		case R.id.tv_communication_operation_atLeaguer:
			Intent intent = new Intent(getActivity(), ContactsActivity.class);
			intent.putExtra("matterId", matter.getRoom_id());
			startActivityForResult(intent, CodeConstans.REQUEST_CODE_AT_CONTANCTS);
			break;
		case R.id.tv_communication_operation_share:
			Intent shareIntent = new Intent(getActivity(), ShareMessageToWhereActivity.class);
			shareIntent.putExtra("cmb", cmb);
			startActivity(shareIntent);
			setOperationCancle();
			break;
		case R.id.tv_communication_operation_cancle:
			setOperationCancle();
			break;
		case R.id.tv_communication_operation_delete:
			// Deleting is allowed to the message's author and to the matter's owner
			// (`matter.getUser_id`). Anyone else gets a toast and the panel closes.
			if(!cmb.getUserId().equals(Account.getUserID(getActivity()))
					&& !Account.getUserID(getActivity()).equals(matter.getUser_id())){
				ToastUtils.showToast(getActivity(), "该条消息不是您发表的");
				setOperationCancle();
				return;
			}
			GroupChatMessage gcm = data.get(currentItem);
			// Rows with send status "-1" or "0" were never confirmed, so they are removed locally
			// by sending the success code directly. All other rows ask for confirmation and go
			// through the server.
			if(!"-1".equals(gcm.getSend_statu()) && !"0".equals(gcm.getSend_statu())){
				showDeleteMessageDialog();
			}else{
				handler.sendEmptyMessage(CodeConstans.DELETE_MSG_FROM_SERVER_OK);
			}
			setOperationCancle();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Hides the edit bar. It is called from `initValues` and `onClick` for the non-sending
	 * statuses, and is public.
	 */
	public void setSendMsgGone(){
		if(rlEditMsg.getVisibility() == View.VISIBLE){
			rlEditMsg.setVisibility(View.GONE);
		}
	}
	
	private void showDeleteMessageDialog(){
		new AlertDialog.Builder(getActivity())
		.setTitle("提示")
		.setMessage("确定要删除吗?")
		.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteMessageFromServer(cmb.getId());
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.create()
		.show();
	}
	
	/**
	 * Runs the delete on the worker pool behind a progress dialog. The result comes back as
	 * `DELETE_MSG_FROM_SERVER_OK` or `_FAIL`.
	 */
	private void deleteMessageFromServer(final String logId){
		DialogUtil.showProgressDialog(getActivity(), "正在删除");
		JobChatService.netWorkServices.execute(new Runnable() {
			
			@Override
			public void run() {
				JobChatService.communicationBiz.deleteGroupChatMessageFromServer(handler, logId);
			}
		});
	}

	private void sendMsgBeforeCheck() {
		String body = etEditMsg.getText().toString();
		if (!TextUtils.isEmpty(body)) {
			ArrayList<User> users = new ArrayList<User>();
			if (needAtUser != null && needAtUser.size() > 0) {
				Pattern p = Pattern.compile("@[^@\\s]+");
				Matcher m = p.matcher(body);
				ArrayList<String> ss = new ArrayList<String>();
				while (m.find()) {
					ss.add(m.group().substring(1));
				}
				for (int i = 0; i < needAtUser.size(); i++) {
					for (int j = 0; j < ss.size(); j++) {
						if (needAtUser.get(i).getRealName().equals(ss.get(j))) {
							users.add(needAtUser.get(i));
							break;
						}
					}
				}
			}else{
				// Ensures `needAtUser` is non-null for the size check after sending.
				needAtUser = new ArrayList<User>();
			}
			cmb = new ChatMessageBody();
			cmb.setBody(body);
			cmb.setCall(appendUserId(users));
			cmb.setType("word");
			sendGroupChatMessage(cmb);
			etEditMsg.getText().clear();
			// The at-request uses type "normal". The handler rewrites the shown row only for
			// "append".
			if (needAtUser.size() > 0) {
				atSomeOne(users, "normal");
			}
		}
	}

	/**
	 * 重新发送失败消息...
	 * 
	 * @param position
	 */
	public void deleteMsgAndSendAgain(int position) {
		JobChatService.communicationBiz.deleteGroupChatMessage(data
				.get(position));
		GroupChatMessage gcm = data.remove(position);
		adapter.notifyDataSetChanged();
		sendGroupChatMessage(new ChatMessageBody(gcm.getBody()));
	}

	/**
	 * 更新事项的change_time之后发送信息
	 * 
	 * @param body
	 */
	public void sendGroupChatMessage(ChatMessageBody body) {		
		String changeTime = System.currentTimeMillis() / 1000 + "";
		matter.setChange_time(changeTime);
		JobChatService.matterDao.update(matter);
		if("chat".equals(matter.getType())){
			JobChatService.privateChatBiz.sendPrivateChatMessage(handler, matter.getMember_list(), body.toJsonString());
		}else{
			JobChatService.communicationBiz.sendMessage(handler, matter.getRoom_id(), body.toJsonString());
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The checkboxes are used as buttons: each case acts, then unchecks its box.
		switch (buttonView.getId()) {
		case R.id.cb_communication_msg_audio:
			// Setting `isRecordershow` true lets `setRecorderCancle` run `recorderOutAnimator`.
			// With `isOpenRecorder` also set, that animator's end then slides the recorder in.
			isOpenRecorder = true;
			isRecordershow = true;
			setRecorderCancle();
			cbMsgAudio.setChecked(false);
			break;
		case R.id.cb_communication_msg_text:
			Intent intent = new Intent(getActivity(),
					ProjectMsgTextActivity.class);
			startActivityForResult(intent, CodeConstans.REQUEST_CODE_COMMUNICATION_TEXT);
			cbMsgText.setChecked(false);
			break;
		case R.id.cb_communication_msg_image:
			FileFromLocalUtil.locationImage(this);
			cbMsgImage.setChecked(false);
			break;
		case R.id.cb_communication_msg_camera:
			// The camera writes to this path, and the camera result (request 10) compresses the
			// file in place, so the path must survive in the field until then.
			imageFilePath = getRandomImagePath();
			FileFromLocalUtil.cameraImage(this, imageFilePath);
			cbMsgCamera.setChecked(false);
			break;
		case R.id.cb_communication_msg_file:
			FileFromLocalUtil.locationFile(this);
			cbMsgFile.setChecked(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focus on the input closes the panels; losing focus hides the keyboard.
		if (hasFocus) {
			setMsgTypeCancle();
			setOperationCancle();
			setRecorderCancle();
		} else {
			closeInputMethod();
		}
	}

	/**
	 * 隐藏输入法
	 */
	public void closeInputMethod() {
		// Hides the keyboard only when a focused view with a window token exists. With nothing
		// focused, the call is skipped.
		if (inputMethodManager.isActive()
				&& getActivity().getCurrentFocus() != null
				&& getActivity().getCurrentFocus().getWindowToken() != null) {
			inputMethodManager.hideSoftInputFromWindow(getActivity()
					.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * These show and cancel helpers flip their flag as soon as the animator starts. A repeat call
	 * during the 200 ms slide is therefore a no-op, and cancels can be called freely when nothing
	 * is open.
	 */
	private void setMsgTypeCancle() {
		if (isMsgTypeShow) {
			msgTypeOutAnimator.start();
			isMsgTypeShow = false;
		}
	}

	private void setMsgTypeShow() {
		if (!isMsgTypeShow) {
			msgTypeInAnimator.start();
			isMsgTypeShow = true;
		}
	}

	private void setOperationShow() {
		if (!isOperationShow) {
			operationInAnimator.start();
			isOperationShow = true;
		}
	}

	private void setOperationCancle() {
		if (isOperationShow) {
			operationOutAnimator.start();
			isOperationShow = false;
		}
	}

	private void setRecorderShow() {
		if (!isRecordershow) {
			recorderInAnimator.start();
			isRecordershow = true;
		}
	}

	private void setRecorderCancle() {
		if (isRecordershow) {
			recorderOutAnimator.start();
			isRecordershow = false;
		}
	}

	private void setEditShow() {
		if (!isEditShow) {
			editInAnimator.start();
			isEditShow = true;
		}
	}

	/**
	 * `cmb.getId()` is read when the runnable runs on the worker, not when `atSomeOne` is called.
	 * A `cmb` replaced in between changes which message gets the mention.
	 */
	private void atSomeOne(final ArrayList<User> users, final String type) {
		DialogUtil.showProgressDialog(getActivity(), "正在at");
		JobChatService.netWorkServices.execute(new Runnable() {
			
			@Override
			public void run() {
				AtMeBiz biz = Factory.newAtMeBIZ(getActivity());
				biz.AtSomeone(handler, matter.getRoom_id(), cmb.getId(), appendUserId(users), type);
			}
		});
	}

	/**
	 * 把at到的成员id拼装成id1#id2#id3...这样的格式
	 * 
	 * @param users
	 * @return
	 */
	public String appendUserId(ArrayList<User> users) {
		if (users == null || users.size() == 0)
			return "";
		StringBuilder members = new StringBuilder();
		for (int i = 0; i < users.size(); i++) {
			if (i == users.size() - 1) {
				members.append(users.get(i).getUserId());
			} else {
				members.append(users.get(i).getUserId()).append("#");
			}
		}
		return members.toString();
	}

	/**
	 * 组成at到的成员name
	 * 
	 * @param users
	 * @return
	 */
	public String appendUserName(ArrayList<User> users) {
		if (users == null || users.size() == 0)
			return "";
		StringBuilder members = new StringBuilder();
		for (int i = 0; i < users.size(); i++) {
			members.append("@").append(users.get(i).getRealName()).append(" ");
		}
		return members.toString();
	}

	/**
	 * 上传文件
	 * 
	 * @param filePath
	 */
	public void uploadFile(final String filePath, final String actType) {
		DialogUtil.showProgressDialog(getActivity(), "正在发送");
		JobChatService.netWorkServices.execute(new Runnable() {
			
			@Override
			public void run() {
				if("chat".equals(matter.getType())){
					JobChatService.communicationBiz.uploadFile(handler, new File(filePath),
							"private_file", matter.getRoom_id().split("#")[0], new ChatMessageBody().getRandomId(), actType);
				}else{
					JobChatService.communicationBiz.uploadFile(handler, new File(filePath),
							"matter_file", matter.getRoom_id(), new ChatMessageBody().getRandomId(), actType);
				}
			}
		});
	}

	/**
	 * Runs the collect request on the worker pool. On success the handler closes the operations
	 * panel.
	 */
	public void collectMessage(final String matterId, final String msgId) {
		DialogUtil.showProgressDialog(getActivity(), "正在添加收藏");
		JobChatService.netWorkServices.execute(new Runnable() {
			
			@Override
			public void run() {
				JobChatService.communicationBiz.collectMessage(handler, matterId, msgId);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing closes the type rows and the recorder. If the edit bar was hidden, `isOpenEdit`
		// makes the recorder slide-out reopen it.
		setMsgTypeCancle();
		if (!isEditShow) {
			isOpenEdit = true;
		}
		setRecorderCancle();

	}

	@Override
	public void onResume() {
		super.onResume();
		setMsgTypeCancle();
		if (!isEditShow) {
			isOpenEdit = true;
		}
		setRecorderCancle();
		// Only the newest row is marked read here; scrolling marks the others.
		if(data.size()>0 && "0".equals(data.getLast().getIs_read())){
			JobChatService.communicationBiz.updataMessageIsRead(data.getLast());
		}
	}

	/**
	 * Fetches the stored rows dated after the newest shown row. A row with send status "0" is a
	 * local send awaiting confirmation: it is shown, tracked and timed. A status "1" row whose
	 * packet is tracked confirms a row already shown, so the row is untracked and broadcast
	 * instead of being added twice. Rows with other statuses are not added.
	 */
	private void loadNewMessage() {
		newData.clear();
		if(data.size() > 0) {
			long lastMsgData = data.getLast().getDate();
			LinkedList<GroupChatMessage> newMsg = JobChatService.communicationBiz.
					queryGroupChatMessageLast(matter.getRoom_id(), lastMsgData);
			for (int j = 0; j < newMsg.size(); j++) {
				GroupChatMessage gcm = newMsg.get(j);
				if("0".equals(gcm.getSend_statu())){
					sendMsg.put(gcm.getPacket_id(), gcm);
					sendMsgTime.put(gcm.getPacket_id(), System.currentTimeMillis());
					android.os.Message msg = android.os.Message.obtain();
					msg.obj = gcm.getPacket_id();
					timeHandler.sendMessageDelayed(msg, 10000);
					newData.add(gcm);
				}else if("1".equals(gcm.getSend_statu())){
					if(sendMsg.containsKey(gcm.getPacket_id())){
						sendMsg.remove(gcm.getPacket_id());
						Intent intent = new Intent("com.solsazo.jobchat.action_send");
						intent.putExtra("gcm", gcm);
						JobChatApplication.getInstance().sendBroadcast(intent);
					}else{
						newData.add(gcm);
					}
				}
			}
		}else{
			// An empty list reloads the last 100 rows. Only a single pending row is tracked and
			// timed in this case.
			newData.addAll(JobChatService.communicationBiz
					.queryGroupChatMessageLast100(matter.getRoom_id()));
			if(newData.size() == 1 && "0".equals(newData.getFirst().getSend_statu())){
				sendMsg.put(newData.getFirst().getPacket_id(), newData.getFirst());
				sendMsgTime.put(newData.getFirst().getPacket_id(), System.currentTimeMillis());
				android.os.Message msg = android.os.Message.obtain();
				msg.obj = newData.getFirst().getPacket_id();
				timeHandler.sendMessageDelayed(msg, 10000);
			}
		}
		if (newData.size() > 0) {
			data.addAll(data.size(), newData);
			adapter.notifyDataSetChanged();
			// While the user is reading older messages, new rows are appended without scrolling or
			// trimming.
			if (!isCheckHistory) {
				fragmentListView.setSelection(data.size());
				// The local store is trimmed once the room's stored message count (as counted when
				// the fragment loaded), plus what this list has gained past its first 100, exceeds
				// 2500. For example, count 2480 and 230 in the list gives 2480 + 230 - 100 = 2610.
				// Once the list has an entry 200, messages older than its date are then deleted.
				if (groupChatMessagecount+data.size()-100>2500 && data.size() > 200) {
					JobChatService.communicationBiz.deleteGroupChatMessageBefore(matter.getRoom_id(), data.get(200).getDate());
				}
				// Drops the oldest rows until 150 remain: a list of 230 loses 80.
				if(data.size() > 200){
					for (int i = data.size(); i > 150; i--) {
						data.removeFirst();
					}
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		// Looks first for up to `loadHistoryCount` older rows in the local store. Only when none
		// are found does it ask the server for history before the oldest shown row.
		newData.clear();
		if(data.size() > 0){
			newData = JobChatService.communicationBiz
					.queryGroupChatMessageLastByDate(matter.getRoom_id(), data
							.getFirst().getDate(), loadHistoryCount);
		}
		if (newData.size() == 0) {
			JobChatService.netWorkServices.execute(new Runnable() {
				
				@Override
				public void run() {
					String time = "";
					if(data != null && data.size() > 0){
						// The oldest shown date is in milliseconds and the server gets seconds:
						// 1234567 becomes "1234". An empty list sends "".
						time = (data.getFirst().getDate() / 1000)+"";
					}
					if("chat".equals(matter.getType())){
						JobChatService.privateChatBiz.getPrivateHistoryMessage(handler, 
								matter.getRoom_id(), time);
					}else{
						JobChatService.communicationBiz.getHistoryMessage(handler,
								matter.getRoom_id(), time);
					}
				}
			});
		} else {
			// Local history is inserted at the top after 1 s, so the refresh header stays visible.
			// It is kept apart from newData, which loadNewMessage refills meanwhile.
			final LinkedList<GroupChatMessage> history = newData;
			newData = new LinkedList<GroupChatMessage>();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (history.size() != 0) {
						data.addAll(0, history);
						adapter.notifyDataSetChanged();
						onLoadFinish();
					}
				}
			}, 1000);
		}
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Ends the pull-down animation and sets the refresh time text.
	 */
	private void onLoadFinish() {
		if (fragmentListView != null) {
			fragmentListView.stopRefresh();
			fragmentListView.setRefreshTime("刚刚");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Saves the scroll position so that a result of 102 or 104 can restore it after the row
		// changes.
		firstVisiblePosition = fragmentListView.getFirstVisiblePosition();
		View v = fragmentListView.getChildAt(0);
		firstSelectionTop = v == null ? 0 : v.getTop();
		setMsgTypeCancle();
		setOperationCancle();
		// Setting `isOpenEdit` when the edit bar is hidden makes the recorder slide-out bring it
		// back.
		if (!isEditShow) {
			isOpenEdit = true;
		}
		setRecorderCancle();
		closeInputMethod();
		GroupChatMessage gcm = data.get(position - 1);	
		currentItem = position -1;
		cmb = new ChatMessageBody(gcm.getBody());
		// "text", "file" and "img" rows open the matching info screen, private or project, under
		// `REQUEST_CODE_OPEN_FILE`. In project matters a "task" row asks the host activity for the
		// task's details.
		if("chat".equals(matter.getType())){
			if(("text".equals(cmb.getType()))
					|| ("file".equals(cmb.getType()))
					|| ("img".equals(cmb.getType()))){
				Intent intent = new Intent(getActivity(), PrivateFileInfoActivity.class);
				intent.putExtra("cmb", cmb);
				intent.putExtra("matter", matter);
				startActivityForResult(intent, CodeConstans.REQUEST_CODE_OPEN_FILE);
			}
		}else{
			if(("text".equals(cmb.getType()))
					|| ("file".equals(cmb.getType()))
					|| ("img".equals(cmb.getType()))){
				Intent intent = new Intent(getActivity(), ProjectFileInfoActivity.class);
				intent.putExtra("matter", matter);
				intent.putExtra("cmb", cmb);
				startActivityForResult(intent, CodeConstans.REQUEST_CODE_OPEN_FILE);
			}
			if("task".equals(cmb.getType())){
				if(TextUtils.isEmpty(cmb.getTaskId())){
					ToastUtils.showToast(getActivity(), "任务不存在");
					return;
				}
				if(getActivity() instanceof ProjectCommunicationActivity){
					((ProjectCommunicationActivity)getActivity()).getProjectTaskInfo(cmb.getTaskId());
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		firstVisiblePosition = fragmentListView.getFirstVisiblePosition();
		View v = fragmentListView.getChildAt(0);
		firstSelectionTop = v == null ? 0 : v.getTop();
		// The row's body is parsed before the operations panel opens, because its buttons act on
		// `cmb` and `currentItem`. Returning true consumes the long-press, so no click follows it.
		cmb = new ChatMessageBody(data.get(position - 1).getBody());
		currentItem = position - 1;
		setMsgTypeCancle();
		setOperationShow();
		if (!isEditShow) {
			isOpenEdit = true;
		}
		setRecorderCancle();
		closeInputMethod();
		return true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// A drag by the user closes every panel and hides the keyboard.
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			setOperationCancle();
			setMsgTypeCancle();
			closeInputMethod();
			if (!isEditShow) {
				isOpenEdit = true;
			}
			setRecorderCancle();
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Within one row of the bottom counts as being at the latest message: first 10, visible 8
		// and total 19 gives 18 >= 18. There the transcript mode is 2 (always scroll); elsewhere
		// it is 1 (normal), and `isCheckHistory` pauses auto-scroll and trimming.
		if (firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
			if (isCheckHistory) {
				isCheckHistory = false;
			}
			if (fragmentListView.getTranscriptMode() == 1) {
				fragmentListView.setTranscriptMode(2);
			}
		} else {
			// 没有滚动到最新信息时视为正在查看历史消息
			if (!isCheckHistory) {
				isCheckHistory = true;
			}
			if (fragmentListView.getTranscriptMode() == 2) {
				fragmentListView.setTranscriptMode(1);
			}
		}
		// Once `lastVisiblePosition` exceeds 2, the row at `data` index `lastVisiblePosition - 2`
		// is marked read if it is still unread.
		if(fragmentListView.getLastVisiblePosition()>2 
				&& "0".equals(data.get(fragmentListView.getLastVisiblePosition()-2).getIs_read())){
			JobChatService.communicationBiz.updataMessageIsRead(data.get(fragmentListView.getLastVisiblePosition()-2));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The parameter `data` shadows the list field, so the list is reached as `this.data`. Each
		// block tests its own request and result pair, so one result can match several blocks.
		if (requestCode == CodeConstans.REQUEST_CODE_COMMUNICATION_TEXT && resultCode == CodeConstans.RESULT_CODE_MSG_TEXT) {
			String filePath = data.getStringExtra("result");
			if (!TextUtils.isEmpty(filePath)) {
				uploadFile(filePath, "1");
			}
		}
		// Result 1000 from the operations at-button replaces the picks and mentions them on the
		// selected message with type "append".
		if(requestCode == CodeConstans.REQUEST_CODE_AT_CONTANCTS && resultCode == 1000){
			setOperationCancle();
			if(needAtUser != null && needAtUser.size() != 0){
				needAtUser.clear();
			}
			needAtUser = (ArrayList<User>) data.getSerializableExtra("check_users");
			if(needAtUser != null && needAtUser.size() != 0){
				atSomeOne(needAtUser, "append");
			}
		}
		// Deletes the "@" that opened the picker, which is the character just before the cursor.
		// Each picked user is then inserted at the cursor as "@name " drawn by an ImageSpan of a
		// 40-pixel-high TextDrawable. The text underneath stays "@name ", so `sendMsgBeforeCheck`
		// can still match it.
		if(requestCode == CodeConstans.REQUEST_CODE_EIDT_AT_CONTANCTS && resultCode == 1000){
			if(needAtUser != null && needAtUser.size() != 0){
				needAtUser.clear();
			}
			needAtUser = (ArrayList<User>) data.
					getSerializableExtra("check_users");
			int index = etEditMsg.getSelectionStart();
			Editable editable = etEditMsg.getText();
			// 删除我们手动加入的@
			editable.delete(index - 1, index);
			for (int i = 0; i < needAtUser.size(); i++) {
				int index1 = etEditMsg.getSelectionStart();
				SpannableString ss = new SpannableString( "@"
						+ needAtUser.get(i).getRealName() + " ");
				TextDrawable drawable = new TextDrawable(getActivity());
				drawable.setText("@" + needAtUser.get(i).getRealName() + " ");
				drawable.setTextColor(getResources().getColor(R.color.all_background_blue));
				drawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), 40);
				ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
				ss.setSpan(imageSpan, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				editable.insert(index1,ss);
			}
		}
		// From the info screen, result 102 removes the row, and 104 replaces it with the returned
		// GroupChatMessage. Both restore the saved scroll.
		if(requestCode == CodeConstans.REQUEST_CODE_OPEN_FILE && resultCode == 102){
			this.data.remove(currentItem);
			adapter.notifyDataSetChanged();
			fragmentListView.setSelectionFromTop(firstVisiblePosition, firstSelectionTop);
		}
		if(requestCode == CodeConstans.REQUEST_CODE_OPEN_FILE && resultCode == CodeConstans.RESULT_CODE_MSG_TEXT){
			String filePath = data.getStringExtra("result");
			if (!TextUtils.isEmpty(filePath)) {
				uploadFile(filePath, "1");
			}
		}
		if(requestCode == CodeConstans.REQUEST_CODE_OPEN_FILE && resultCode == 104){
			GroupChatMessage gcm = (GroupChatMessage) data.getSerializableExtra("gcm");
			this.data.remove(currentItem);
			this.data.add(currentItem, gcm);
			adapter.notifyDataSetChanged();
			fragmentListView.setSelectionFromTop(firstVisiblePosition, firstSelectionTop);
		}
		// The picker and camera results below are handled only for `RESULT_OK`.
		if (resultCode != Activity.RESULT_OK)
			return;
		String filePath = null;
		try {
			if (data != null) {
				Uri uri = data.getData();
				filePath = uri.toString();
				if (filePath.startsWith("content://")) {
					filePath = FileFromLocalUtil.getPath(getActivity(), uri);
				}
				if (filePath.startsWith("file://")) {
					filePath = filePath.replace("file://", "");
				}
				filePath = URLDecoder.decode(filePath, "UTF-8");
			}
			switch (requestCode) {
			// 拍照
			case 10:
				// The camera photo is compressed in place and sent with actType "3". Picked images
				// (request 11) are compressed into a new cache file and sent with "2".
				compressImageToSend(imageFilePath, imageFilePath, "3", 2048);
				break;
			// 选择图片
			case 11:
				imageFilePath = getRandomImagePath();
				compressImageToSend(filePath, imageFilePath, "2", 2048);
				break;
			// 选择文件
			case 12:
				// For the file picker (request 12), supported images are compressed and sent with
				// "4". Other supported files must exist and be under 2 MB. An unsupported file
				// gets a toast naming the text from its last ".", so "a.tar.gz" shows ".gz".
				if (FileFromLocalUtil.checkFileFormat(filePath)) {
					if ("image/*".equals(FileFromLocalUtil.getType(filePath))) {
						imageFilePath = getRandomImagePath();
						compressImageToSend(filePath, imageFilePath, "4", 2048);
					} else {
						if (!checkFile(filePath)) {
							ToastUtils.showToast(getActivity(), "不支持大于2M文件");
							return;
						}
						uploadFile(filePath, "4");
					}
				} else {
					String fileFormat = filePath.substring(filePath.lastIndexOf("."), filePath.length());
					ToastUtils.showToast(getActivity(), "不支持" + fileFormat + "格式文件");
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			ExceptionUtil.handleException(e);
		}
	}

	/**
	 * Compresses on the worker pool, then uploads the compressed copy exactly as `uploadFile`
	 * does. Exceptions are passed to `ExceptionUtil`.
	 */
	private void compressImageToSend(final String filePath, final String imagePath, final String actType, final int size) {
		DialogUtil.showProgressDialog(getActivity(), "正在发送");
		JobChatService.netWorkServices.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					Compress.compressImage(filePath, imagePath, size);
					if("chat".equals(matter.getType())){
						JobChatService.communicationBiz.uploadFile(handler, new File(imagePath),
								"private_file", matter.getRoom_id().split("#")[0], new ChatMessageBody().getRandomId(), actType);
					}else{
						JobChatService.communicationBiz.uploadFile(handler, new File(imagePath),
								"matter_file", matter.getRoom_id(), new ChatMessageBody().getRandomId(), actType);
					}
				} catch (Exception e) {
					ExceptionUtil.handleException(e);
				}
			}
		});
	}
	/**
	 * Set when a camera capture starts or a picked image is about to be compressed, and read by
	 * the camera result and `compressImageToSend`.
	 */
	private String imageFilePath = null;

	/**
	 * Builds "<image cache>/<timestamp><n>.jpg". The timestamp is `TimeHelper`'s text with "-", "
	 * " and ":" removed. n is 10000 to 99999: `nextDouble` times 90000, truncated to 0–89999, plus
	 * 10000.
	 */
	public String getRandomImagePath() {
		Random random = new Random();
		String num1 = ((int) (random.nextDouble() * 90000) + 10000)
				+ "";
		return FileFromLocalUtil.getImageCachePath()
				+ "/"
				+ TimeHelper
						.getStandardTimeWithYeayAndDate(
								System.currentTimeMillis() / 1000)
						.replace("-", "").replace(" ", "").replace(":", "")
				+ num1 + ".jpg";
	}

	public boolean checkFile(String filePath) {
		File f = new File(filePath);
		long size = f.length();
		// True only for an existing file under 2,097,152 bytes; a missing file also fails.
		if (f.exists() && size < 1024 * 1024 * 2) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A touch on the list hides the keyboard and returns false, so the list still scrolls.
		// Touches on the record button return true so the button keeps the whole gesture.
		boolean b = false;
		int action = event.getAction();
		switch (v.getId()) {
		case R.id.lv_communication_chat_content:
			closeInputMethod();
			break;
		case R.id.btn_communication_chat_recorder:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// The "-" characters are stripped from the created audio file's name (not from its
				// folder) before recording to it.
				audioFilePath = new File(FileFromLocalUtil.getAudioCachePath(), FileFromLocalUtil.createAudioPath()
						.getName().replaceAll("-", "")).getAbsolutePath();
				btnRecorder
						.setBackgroundResource(R.drawable.msg_type_icon_recorder_press);
				tvRecorderState.setText(getResources().getString(
						R.string.communication_fragment_recording));
				left = v.getLeft();
				right = v.getRight();
				top = v.getTop();
				bottom = v.getBottom();

				try {
					// A recorder is built only if none exists, so a second press while one is
					// running reuses it. Recording stops by itself after 60,000 ms.
					if (mediaRecorder == null) {
						mediaRecorder = new MediaRecorder();
						// 设置麦克风
						mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						// 设置输出格式
						mediaRecorder
								.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
						// 设置编码格式
						mediaRecorder
								.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
						mediaRecorder
								.setMaxDuration(1 * 60 * 1000);
						mediaRecorder.setOutputFile(audioFilePath);
						mediaRecorder.prepare();
						mediaRecorder.start();
					}

				} catch (Exception e) {
					ExceptionUtil.handleException(e);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				tvRecorderState.setText(getResources().getString(
						R.string.communication_fragment_recording));
				break;
			case MotionEvent.ACTION_UP:
				// Releasing the button stops and frees the recorder. 500 ms later, the file's
				// duration is read, and only clips longer than 200 ms are uploaded with actType
				// "5".
				btnRecorder
						.setBackgroundResource(R.drawable.msg_type_icon_recorder_normal);
				tvRecorderState
						.setText(getResources()
								.getString(
										R.string.communication_fragment_recorder_over));
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						tvRecorderState
								.setText(getResources()
										.getString(
												R.string.communication_fragment_press_recorder));
					}
				}, 500);
				try {
					// stop() throws when nothing was recorded, as after a very short press.
					mediaRecorder.stop();
				} catch (RuntimeException e) {
					ExceptionUtil.handleException(e);
				}
				mediaRecorder.reset();
				mediaRecorder.release();
				mediaRecorder = null;

				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						MediaPlayer mediaPlayer = MediaPlayer.create(
								getActivity(),
								Uri.fromFile(new File(audioFilePath)));
						if (mediaPlayer != null) {
							int duration = mediaPlayer.getDuration();
							mediaPlayer.stop();
							mediaPlayer.reset();
							mediaPlayer.release();
							if (duration > 200) {
								uploadFile(audioFilePath, "5");
							}
						}
					}
				}, 500);
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture frees the recorder without uploading, and only shows a
				// toast.
				btnRecorder
						.setBackgroundResource(R.drawable.msg_type_icon_recorder_normal);
				tvRecorderState
						.setText(getResources()
								.getString(
										R.string.communication_fragment_recorder_over));
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						tvRecorderState
								.setText(getResources()
										.getString(
												R.string.communication_fragment_press_recorder));
					}
				}, 500);
				try {
					// stop() throws when nothing was recorded, as after a very short press.
					mediaRecorder.stop();
				} catch (RuntimeException e) {
					ExceptionUtil.handleException(e);
				}
				mediaRecorder.reset();
				mediaRecorder.release();
				mediaRecorder = null;
				ToastUtils.showToast(getActivity(), "已取消录音");
				break;
			default:
				break;
			}
			b = true;
			break;
		default:
			break;
		}
		return b;
	}

	/**
	 * 清空当前消息列表并重新从本地加载
	 */
	public void dateChanged() {
		// Rebuilds the list from the store: the room count is refreshed, and the last 100 rows are
		// loaded only when the count is above zero.
		data.clear();
		groupChatMessagecount = JobChatService.communicationBiz
				.queryGroupChatMessageCount(matter.getRoom_id());
		if(groupChatMessagecount > 0){
			data.addAll(JobChatService.communicationBiz
					.queryGroupChatMessageLast100(matter.getRoom_id()));
		}
		adapter.notifyDataSetChanged();
	}
}
