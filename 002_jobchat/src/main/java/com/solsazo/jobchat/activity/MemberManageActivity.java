/*
 * Shows members in a pull-to-refresh list that a search box filters by real name or pinyin prefix,
 * and lets the user move a member to another department or remove them. Each refresh posts network
 * calls to a background looper (askHandler), which has sourceDateList and departments refilled on
 * the main thread and then messages the main-thread handler to rebuild the sorted list and end the
 * refresh indicator. A member's menu button stores that member in mUser, and the move and remove
 * dialogs that follow both read it. After a successful move or removal, message 61 reloads the
 * member list.
 */
package com.solsazo.jobchat.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.adapter.MemberAdapter;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.dialog.FootMenuDialog;
import com.solsazo.jobchat.entity.Department;
import com.solsazo.jobchat.friend.CharacterParser;
import com.solsazo.jobchat.friend.PinyinComparator;
import com.solsazo.jobchat.interfaces.RefreshAndLoadMore;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.JobChatLog;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.util.Worker;
import com.solsazo.jobchat.view.ClearEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * 员工管理
 * <ul>
 * <li>按拼音排序</li>
 * <li>头部有搜索功能</li>
 * </ul>
 * */
public class MemberManageActivity extends AbsActionBarActivity implements RefreshAndLoadMore {
	
	/** 请求数据 成功 **/
	public static final int C_REQUEST_SUCCESS = 1001;
	/** 请求数据 失败 **/
	public static final int C_REQUEST_FAIL = 1002;
	
	/**
	 * Every text change in this box reruns filterData on the current sourceDateList.
	 */
	private ClearEditText mClearEditText;

	/** 汉字转换成拼音的类 */
	private CharacterParser characterParser;
	/**
	 * Given to the adapter at creation; each successful load refills it as a copy of
	 * sourceDateList, with sort letters set and pinyin order applied.
	 */
	private List<User> SourcePingyingDateList;
	/** 根据拼音来排列ListView里面的数据类 */
	private PinyinComparator pinyinComparator;
	private ZrcListView sortListView;
	private MemberAdapter adapter;
	private FootMenuDialog<String> footMenuDialog;
	private FootMenuDialog<Department> selectDepartment;

	/**
	 * The first handles the move/remove/cancel menu, the second the department picker.
	 */
	private AdapterView.OnItemClickListener itemClickListener,itemSelectClickListener;
	private List<String> strings;
	/**
	 * Set in onClick from the tapped row's tag and read later by both dialogs, so it holds the
	 * last member whose menu was opened.
	 */
	private User mUser;
	private Department mDepartment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tem_manger);
		setCenterTitle("员工管理");
		getActionBar().setTitle(getResources().getString(R.string.all_back));
		initViews();
		initValues();
		initMenuFootDialog();
		initSelectDepartmentFootDialog();
	}

	private void initViews() {
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		sortListView = (ZrcListView) findViewById(R.id.country_lvcountry);
		SourcePingyingDateList = new ArrayList<User>();
		sourceDateList = new ArrayList<User>();
		adapter = new MemberAdapter(this, SourcePingyingDateList, this);
		sortListView.setAdapter(adapter);
		initListView();
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);

		// 根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/** 列表 上拉加载跟下拉刷新 */
	private void initListView() {
		SimpleHeader header = new SimpleHeader(this);
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		sortListView.setHeadable(header);

		// 设置加载更多的样式（可选）
		SimpleFooter footer = new SimpleFooter(this);
		footer.setCircleColor(0xff33bbee);
		sortListView.setFootable(footer);

		// 禁用上拉加载功能
		sortListView.stopLoadMore();
		sortListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			
			@Override
			public void onStart() {
				MemberManageActivity.this.onRefresh();
			}
		});

		sortListView.stopLoadMore();
	}

	private void initValues() {
		sortListView.refresh();
	}

	/**
	 * 为列表数据设置拼音首字母
	 */
	private List<User> filledData(List<User> date) {
		for (int i = 0; i < date.size(); i++) {
			User sortModel = date.get(i);
			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(sortModel.getRealName());
			if(pinyin!=null&&pinyin.length()>0){
				String sortString = pinyin.substring(0, 1).toUpperCase();
				// 正则表达式，判断首字母是否是英文字母
				if (sortString.matches("[A-Z]")) {
					sortModel.setSortLetters(sortString.toUpperCase());
				} else {
					sortModel.setSortLetters("#");
				}
			}else{
				sortModel.setSortLetters("#");
			}

			
		}
		return date;

	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 */
	private void filterData(String filterStr) {
		List<User> filterDateList = new ArrayList<User>();

		// An empty filter uses sourceDateList itself rather than a copy, so the sort below
		// reorders the source list in place.
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = sourceDateList;
		} else {
			filterDateList.clear();
			for (User sortModel : sourceDateList) {
				String name = sortModel.getRealName();
				// Matching is case-sensitive: the text must appear anywhere in the real name or
				// start its pinyin, e.g. "zh" matches a name whose pinyin is "zhangsan".
				if (name.indexOf(filterStr.toString()) != -1
						|| characterParser.getSelling(name).startsWith(
								filterStr.toString())) {
					filterDateList.add(sortModel);
				}
			}
		}

		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
	}
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.member_menu:
			// The tag holds the row position as text, and that position is the row of the list the
			// adapter shows (filtered or not); a non-numeric tag throws NumberFormatException.
			int position = Integer.valueOf(v.getTag().toString());
			mUser = (User) adapter.getItem(position);
			footMenuDialog.show();
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	

	/**
	 * Created on the main thread, so every UI update from the worker's results happens here.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case C_REQUEST_SUCCESS:
				// The copy shares the User objects with sourceDateList, so the sort letters set by
				// filledData also show on sourceDateList's users.
				SourcePingyingDateList.clear();
				SourcePingyingDateList.addAll(sourceDateList);
				filledData(SourcePingyingDateList);
				Collections.sort(SourcePingyingDateList, pinyinComparator);
				adapter.setList(SourcePingyingDateList);
				adapter.notifyDataSetChanged();
				sortListView.setRefreshSuccess("加载成功");
				break;
			case C_REQUEST_FAIL:
				sortListView.setRefreshFail("加载失败");
				break;
				
			// Sent by askOpera on success: shows the server's info text, then reloads the member
			// list on the worker looper.
			case 61:
				if(msg.obj!=null)
				ToastUtils.showToast(MemberManageActivity.this, msg.obj);
				onRefresh();
				break;
				
			// Sent by askOpera when the server rejects the operation or its reply cannot be
			// parsed.
			case 62:
				if(msg.obj!=null)
				ToastUtils.showToast(MemberManageActivity.this, msg.obj);
				break;
				
			default:
				break;
			}
			
		}

	};
	private List<Department> departments = new ArrayList<Department>();
	/**
	 * A Looper serves one thread, so every network task posted here runs in order, one at a time,
	 * off the main thread.
	 */
	private Handler askHandler = new Handler(new Worker(JobChatApplication.getInstance()).getLooper());
	/**
	 * Replaced only when a successful reply carries a non-empty contents array; otherwise it keeps
	 * the previous entries.
	 */
	private List<User> sourceDateList;
	
	
	@Override
	public void onRefresh() {
		askHandler.post(new Runnable() {

			@Override
			public void run() {
				askForDate();
			}
		});
		
		// Departments are fetched only while the list is empty, so a failed or empty reply is
		// retried on the next refresh.
		if(departments.size()==0){
			askForDepartment();
		}
		
	}

	@Override
	public void onLoadMore() {
		// 暂时不需要加载更多
	}
	
	
	
	
	/** 请求部门 **/
	private void askForDepartment() {
		
		// On is_ok "1" with a list, departments is cleared and refilled on the main thread; the
		// picker dialog holds this same list. On an exception it sends message 2, which falls to
		// the handler's default branch.
		askHandler.post(new Runnable() {
			String json = null;
			
			
			@Override
			public void run() {

				json = PubSendPacket.getDepartments(MemberManageActivity.this);
				Message msg = Message.obtain();
				JobChatLog.d(json);
				if(json!=null){
					try {
						JSONObject jsonObject = new JSONObject(json.toString());
						if(jsonObject.has("is_ok")&&jsonObject.getString("is_ok").equals("1")){
							if(jsonObject.has("list")){
								final List<Department> list = new ArrayList<Department>();
								JSONArray jsonArray = jsonObject.getJSONArray("list");
								for(int i = 0 ; i < jsonArray.length() ; i++){
									JSONObject obj = jsonArray.getJSONObject(i);
									Department department = new Department(obj);
									list.add(department);
								}
								handler.post(new Runnable() {
									@Override
									public void run() {
										departments.clear();
										departments.addAll(list);
									}
								});
							}
							
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(2);
						ExceptionUtil.handleException(e);
					} 
				}
				
			}
		});
	}
	
	
	
	
	
	/** 请求列表数据 **/
	private void askForDate() {
		// A null reply sends C_REQUEST_FAIL. is_ok "1" sends C_REQUEST_SUCCESS even when contents
		// is missing or empty. Any other is_ok sends C_REQUEST_FAIL with the info text attached,
		// and a reply without is_ok sends nothing.
		try {
			String result = PubSendPacket.getContacts(this,0);
			if (result == null) {
				handler.sendEmptyMessage(C_REQUEST_FAIL);
			} else if (result != null) {
				JSONObject jsonObject = new JSONObject(result.toString());
				if (jsonObject.has("is_ok")) {
					if (jsonObject.getString("is_ok").equals("1")) {
						// 列表数据
						if (jsonObject.has("contents")) {
							JSONArray array = jsonObject
									.getJSONArray("contents");
							if (array != null && array.length() > 0) {
								final List<User> users = new ArrayList<User>();
								for(int i =0;i<array.length();i++){
									JSONObject object = array.getJSONObject(i);
									User user = new User(object);
									users.add(user);
								}
								// The list is swapped on the main thread, where it is read and
								// may back the adapter, before C_REQUEST_SUCCESS is handled.
								handler.post(new Runnable() {
									@Override
									public void run() {
										sourceDateList.clear();
										sourceDateList.addAll(users);
									}
								});
							}
						}
						handler.sendEmptyMessage(C_REQUEST_SUCCESS);
					} else {
						Message msg = new Message();
						msg.obj = jsonObject.getString("info");
						msg.what = C_REQUEST_FAIL;
						handler.sendMessage(msg);
					}
				}
			}

		} catch (Exception e) {
			handler.sendEmptyMessage(C_REQUEST_FAIL);
			ExceptionUtil.handleException(e);
		}

	}
	
	/**
	 * type 1 removes the user; any other value moves the user to the given department. The
	 * progress dialog is shown on the calling thread and dismissed on every path of the worker
	 * task.
	 */
	private void askOpera(final int type,final User user,final Department department) {
		
		DialogUtil.showProgressDialog(this, "提交数据中！");
		
		askHandler.post(new Runnable() {
			String json = null;
			@Override
			public void run() {
				if(type==1){
					json = PubSendPacket.removeMember(MemberManageActivity.this, user.getUserId());
				}else{
					json = PubSendPacket.moveMember(MemberManageActivity.this, user.getUserId(),department.getId());
				}
				
				Message msg = Message.obtain();
				JobChatLog.d(json);
				// With no reply, the message keeps what 0 and reaches the handler's default
				// branch.
				if(json==null){
					DialogUtil.dissmissDialog();
					handler.sendMessage(msg);
				}else{
					try {
						JSONObject jsonObject = new JSONObject(json.toString());
						if(jsonObject.has("is_ok")&&jsonObject.has("is_ok")){
							String code = jsonObject.getString("is_ok");
							msg.obj = jsonObject.getString("info");
							// is_ok "1" maps to 61, which reloads the list; any other code maps to
							// 62, which only shows the info text.
							if (code.equals("1")) {
								msg.what = 61;
							} else {
								msg.what = 62;
							}
							
							msg.obj = jsonObject.getString("info");
						}
					} catch (JSONException e) {
						ExceptionUtil.handleException(e);
						msg.what = 62;
						e.printStackTrace();
					} finally {
						DialogUtil.dissmissDialog();
						handler.sendMessage(msg);
					}
				}
				
			}
		});
	}
	
	
	private void initMenuFootDialog(){
		itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				footMenuDialog.dismiss();
				// Positions follow the order of strings below: 0 opens the department picker, 1
				// asks to confirm removal, and 2 ("取消") only closes the menu.
				switch (position) {
					case 0:
						selectDepartment.show();
						break;
						
					case 1:
						if(mUser!=null)
						showDialog();
						
						break;
					default:
						break;
					}
				}
		};
		strings = new ArrayList<String>();
		strings.add("移动分组");
		strings.add("设为离职");
	    strings.add("取消");
	    footMenuDialog = new FootMenuDialog<String>(this, strings, itemClickListener);
	}
	
	
	private void initSelectDepartmentFootDialog(){
		
		itemSelectClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectDepartment.dismiss();
				// The position indexes departments directly because the picker was built from that
				// same list object.
				mDepartment = departments.get(position);
				if(mUser!=null&&mDepartment!=null){
					
					askOpera(0, mUser,mDepartment);

				}
				
			}
		};
		
		// The picker gets the departments list itself, so departments loaded after this point
		// appear in it.
		selectDepartment = new FootMenuDialog<Department>(this, departments, itemSelectClickListener);
	}
	
	
	/**
	 * Confirms removal of mUser by name; the positive button sends askOpera type 1, and the
	 * negative button only closes the dialog.
	 */
	protected void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("是否确认移除 " + mUser.getRealName() + " ?");
		
		builder.setPositiveButton(R.string.version_Positive,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						
						askOpera(1, mUser, null);
						
						
					}
				});
		builder.setNegativeButton(R.string.version_cancle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();

	}
}
