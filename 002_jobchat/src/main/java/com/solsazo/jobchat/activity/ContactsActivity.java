/*
 * Lets the user pick one or several members from a list sorted by pinyin initials, and returns the
 * checked users to the caller. onCreate reads the optional extras (matterId, issingle,
 * check_users), builds the adapter and the pull-to-refresh list, then starts a refresh. onRefresh
 * posts askForDate to a background looper. askForDate either hands the work to ProjectLeaguerBiz
 * when matterId is set, or fetches and parses the contact list itself, and reports back through
 * messages to the main-thread handler. That handler refills SourcePingyingDateList, gives each
 * user a sort letter, sorts the list and redraws.
 */
package com.solsazo.jobchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.ProjectLeaguerBiz;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.friend.CharacterParser;
import com.solsazo.jobchat.friend.PinyinComparator;
import com.solsazo.jobchat.friend.SortAdapter;
import com.solsazo.jobchat.interfaces.RefreshAndLoadMore;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.util.Worker;
import com.solsazo.jobchat.view.ClearEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class ContactsActivity extends AbsActionBarActivity implements RefreshAndLoadMore { 
	/** 字符解析 */
	private CharacterParser characterParser;

	/** 来源数据集 */
	private List<User> SourceDateList;
	/** 数据加上了拼音改后的集合 */
	private List<User> SourcePingyingDateList; 
	
	/** ABCD排序比较器 */
	private PinyinComparator pinyinComparator;

	/** 成员列表的适配器 */
	private SortAdapter adapter;

	/** 成员列表控件 */
	private ZrcListView sortListView;

	/** 成员过滤文本框 */
	private ClearEditText mClearEditText;

	/** 字母提醒文本框 */
	private TextView tv_dialog;

	/** 是否单选 */
	private boolean isSingle;

	/** 是否按部门排序 */
	private boolean isSortdepartmentName = false;	
	
	/** 初始化显示成员列表 */
	private List<User> users ;
	/**
	 * Stays null unless the caller passes "matterId"; when it is set, askForDate loads that
	 * matter's members instead of the general contact list.
	 */
	private String matterId;
	
	
	/**
	 * These are message codes for handler: askForDate sends them, and handleMessage switches on
	 * them.
	 */
	public static final int C_REQUEST_SUCCESS = 1001;
	public static final int C_REQUEST_FAIL = 1002;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends);
		setCenterTitle("选择成员");
		getActionBar().setTitle(getResources().getString(R.string.all_back));
		if(getIntent().getStringExtra("matterId")!=null){
			matterId = getIntent().getStringExtra("matterId");
		}
		isSingle = getIntent().getBooleanExtra("issingle", false);
		
		// Users that the caller checked earlier are preselected in the adapter; an empty list
		// stands in when none are passed, so the adapter never gets null.
		users = (List<User>)getIntent().getSerializableExtra("check_users");
		if(users==null){
			users = new ArrayList<User>();
		}
		
		initViews();
		initValues();
		
	}

	private void initViews() {
		// 实例化类
		characterParser = CharacterParser.getInstance();
		// 实例化成员拼音比较器
		pinyinComparator = new PinyinComparator();
		// 成员列表及相应控件
		sortListView = (ZrcListView)findViewById(R.id.country_lvcountry);
		// A tap on a row does nothing here; the checked users are read from the adapter when the
		// done menu item is chosen.
		sortListView.setOnItemClickListener(new ZrcListView.OnItemClickListener() {
			@Override
			public void onItemClick(ZrcListView parent, View view, int position, long id) {
			}
		});
		SourceDateList = new ArrayList<User>();
		SourcePingyingDateList = new ArrayList<User>();
		// The adapter holds SourcePingyingDateList itself, so handler can clear and refill that
		// list and then just call notifyDataSetChanged.
		adapter = new SortAdapter(this, SourcePingyingDateList);
		adapter.setRadio(isSingle);
		adapter.setShowCheckBox(true);
		adapter.setCheckFriens(users);
		sortListView.setAdapter(adapter);
		
		initListView();
		// 获取成员的过滤器控件
		mClearEditText = (ClearEditText)findViewById(R.id.filter_edit);
		// 根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The list is filtered again on every text change, including when the text is
				// cleared.
				filterData(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

	}

	private void initListView(){
		//设置刷新时动画的颜色
        SimpleHeader header = new SimpleHeader(this);
        header.setTextColor(0xff0066aa);
        header.setCircleColor(0xff33bbee);
        sortListView.setHeadable(header);
        
        //设置加载更多的样式
        SimpleFooter footer = new SimpleFooter(this);
        footer.setCircleColor(0xff33bbee);
        sortListView.setFootable(footer);
        
        // Only pull-to-refresh is used; onLoadMore is empty.
        sortListView.stopLoadMore();
        sortListView.setOnRefreshStartListener(new ZrcListView.OnStartListener()
        {
            @Override
            public void onStart() {
            	onRefresh();
            }
        });
        sortListView.stopLoadMore();

	}
	
	private void initValues() {
        // Starting the header refresh in code fires the OnStartListener and so onRefresh; this is
        // how the first load happens.
        sortListView.refresh();
	}
        
	/**
	 * 为ListView填充数据
	 * 
	 * @param date
	 * @return
	 */
	private List<User> filledData(List<User> date) {
		// Tags each user in place and returns the same list. For example, if getSelling gives
		// "zhangsan", the first letter "Z" matches [A-Z] and becomes the sort letter. A name whose
		// pinyin starts with a digit, or has no pinyin, gets "#".
		for (int i = 0; i < date.size(); i++) {
			User sortModel = date.get(i);
			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(sortModel.getRealName());
			if (pinyin != null && pinyin.length() > 0) {
				String sortString = pinyin.substring(0, 1).toUpperCase();
				/** 正则表达式，判断首字母是否是英文字母 */
				if (sortString.matches("[A-Z]"))
					sortModel.setSortLetters(sortString.toUpperCase());
				else
					sortModel.setSortLetters("#");
			} else
				sortModel.setSortLetters("#");
		}
		return date;
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		List<User> filterDateList = new ArrayList<User>();
		// An empty filter shows every contact. Any other filter keeps a user whose real name
		// contains it, or whose pinyin starts with it; the match is case-sensitive, so "zh"
		// matches the pinyin "zhangsan" but "ZH" does not.
		if (TextUtils.isEmpty(filterStr))
			filterDateList = SourceDateList;
		else {
			filterDateList.clear();
			for (User sortModel : SourceDateList) {
				String name = sortModel.getRealName();
				if (name.indexOf(filterStr.toString()) != -1
						|| characterParser.getSelling(name).startsWith(
								filterStr.toString()))
					filterDateList.add(sortModel);
			}
		}
		// Filtered entries keep SourceDateList's order, so they are sorted again before being
		// shown.
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_checkfriend_finsh, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.select_friend_ok:
			Intent intent = new Intent();
			// The list goes into the Intent as a Serializable extra; the caller reads it back under
			// "check_users" with result code 1000.
			intent.putExtra("check_users",  adapter.getCheckFriens());
			setResult(1000, intent);
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The Handler runs on the Worker's looper, so askForDate's network and JSON work stays off the
	 * UI thread, and refreshes posted here run one after another.
	 */
	private Handler  askHandler = new Handler(new Worker(JobChatApplication.getInstance()).getLooper());
	
	@Override
	public void onRefresh() {
		askHandler.post(new Runnable() {
			@Override
			public void run() {
				askForDate();
			}
		});
		
	}
	
	/**
	 * The handler is created on the main thread, so all list, adapter and refresh-state changes in
	 * it happen on the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 61 carries its own user list in the message Bundle under "key_data"; it fills
			// the list the filter reads as well, and shows the sorted list again even after a
			// filter. After it is handled, control falls through into default, which only breaks.
			case CodeConstans.LEAGUER_LIST_OK:
				List<User> users = (ArrayList<User>)(msg).getData().getSerializable("key_data");
				SourceDateList.clear();
				SourceDateList.addAll(users);
				SourcePingyingDateList.clear();
				SourcePingyingDateList.addAll(users);				 
				filledData(SourcePingyingDateList);  
				Collections.sort(SourcePingyingDateList, pinyinComparator);				  
				adapter.setList(SourcePingyingDateList);
				adapter.notifyDataSetChanged();
				sortListView.setRefreshSuccess("加载成功");
			default:
				break;
			// The runnable askForDate posted first has already refilled SourceDateList; here that
			// list is copied into the displayed list, tagged and sorted.
			case C_REQUEST_SUCCESS:
				SourcePingyingDateList.clear();
				SourcePingyingDateList.addAll(SourceDateList);
				filledData(SourcePingyingDateList);  
				Collections.sort(SourcePingyingDateList, pinyinComparator);
				adapter.setList(SourcePingyingDateList);
				adapter.notifyDataSetChanged();
				sortListView.setRefreshSuccess("加载成功");
			    break;
			case CodeConstans.LEAGUER_LIST_FAIL:
			case C_REQUEST_FAIL:
				// msg.obj holds the server's "info" text when the server refused; it is null when
				// the failure came from sendEmptyMessage or ProjectLeaguerBiz (62).
				ToastUtils.showToast(ContactsActivity.this, msg.obj);
				sortListView.setRefreshFail("加载失败");
				break;
			}
		}
	};
	
	/**
	 * Runs on the Worker looper. When matterId is set it returns right after handing the handler
	 * to ProjectLeaguerBiz, which is expected to answer with its own message.
	 */
	private void askForDate(){
		try {
			if (matterId != null) {
				ProjectLeaguerBiz biz = Factory.newProjectLeaguerBiz(this);
				biz.getMatterLeaguer(handler, matterId);
				return;
			}
			String departInfo = PubSendPacket.getContacts(this,0);
			if (departInfo == null) {
				handler.sendEmptyMessage(C_REQUEST_FAIL);
				return;
			} else if (departInfo != null) {
				JSONObject jsonObject;
				jsonObject = new JSONObject(departInfo.toString());
				// The request counts as a success only when "is_ok" equals "1". A missing or empty
				// "contents" still sends C_REQUEST_SUCCESS, so the previous SourceDateList is
				// shown again.
				if(jsonObject.has("is_ok")){
					if(jsonObject.getString("is_ok").equals("1")){
						if (jsonObject.has("contents")) {
							JSONArray arryList = jsonObject.getJSONArray("contents");
							if (arryList != null && arryList.length() > 0) {
								final List<User> users = new ArrayList<User>();
								for (int i = 0; i < arryList.length(); i++) {
									JSONObject object = arryList.getJSONObject(i);
									User user = new User(object);
									users.add(user);
								}
								// SourceDateList is read by the filter and may back the adapter,
								// so it is refilled on the main thread before C_REQUEST_SUCCESS.
								handler.post(new Runnable() {
									@Override
									public void run() {
										SourceDateList.clear();
										SourceDateList.addAll(users);
									}
								});
							}
						}
						handler.sendEmptyMessage(C_REQUEST_SUCCESS);
					}else{
						Message msg = new Message();
						msg.obj = jsonObject.getString("info");
						msg.what = C_REQUEST_FAIL;
						handler.sendMessage(msg);
					}
				}
			}
		} catch (Exception e) {
			// Any network or JSON exception becomes a C_REQUEST_FAIL with a null obj, so the
			// refresh header still stops, showing the fail state.
			handler.sendEmptyMessage(C_REQUEST_FAIL);
			ExceptionUtil.handleException(e);
		}

	}

	@Override
	public void onLoadMore() {
		
	}
}
