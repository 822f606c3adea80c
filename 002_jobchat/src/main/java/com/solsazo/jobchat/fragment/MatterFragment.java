/*
 * Shows the list of matters held in the shared JobChatService.matters list, with an account header
 * row above it, and keeps that list in step with the local stores. askForData runs on
 * JobChatService.localService and queries the matters and the latest group chat message per room.
 * It posts the result to the main-thread handler, which refills the shared list and message map,
 * sorts by newest time unless unread mode is on, and notifies the adapter. Pull-to-refresh,
 * load-more, search close, activity results and content observer changes all lead to that load.
 * Search filtering runs on the main thread over the list already shown. Star changes go through
 * SetStarListener to a background request whose reply appears as a toast.
 */
package com.solsazo.jobchat.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.activity.AddMatterActivty;
import com.solsazo.jobchat.activity.PersonalCenterActivity;
import com.solsazo.jobchat.activity.PrivateChatActivity;
import com.solsazo.jobchat.activity.ProjectCommunicationActivity;
import com.solsazo.jobchat.adapter.MattersAdapter;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.MatterBiz;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.GroupChatMessage;
import com.solsazo.jobchat.dao.GroupChatMessageContentProvider;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.dao.MatterContentProvider;
import com.solsazo.jobchat.friend.CharacterParser;
import com.solsazo.jobchat.interfaces.RefreshAndLoadMore;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.ImageUtil;
import com.solsazo.jobchat.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * The fragment is itself the listener for refresh, load-more, item clicks, header clicks and the
 * search view, so this one instance is wired to both the list and the search box.
 */
public class MatterFragment extends AbstractFragment implements SearchView.OnQueryTextListener, RefreshAndLoadMore, ZrcListView.OnItemClickListener,View.OnClickListener,SearchView.OnCloseListener{
    private ZrcListView listView;
    private MattersAdapter mattersAdapter;
    private MatterBiz matterBiz;
    private boolean isRefresh = false;
    /**
     * Reset to 1 by refresh and by an empty search, and incremented by each load-more.
     */
    private int pagePosition = 1;
    private CharacterParser characterParser;
    private RelativeLayout rlNoMatter;
    private SearchView searchView;
    /**
     * The same map instance is handed to the adapter in initValues, so the handler clears and
     * refills it in place instead of replacing it. It is keyed by room id, as showUnread reads it.
     */
    private HashMap<String,GroupChatMessage> groupChatMessages;
    /**
     * Set by selectItem. When true, loads keep only matters whose room's latest message has
     * is_read "0", and the time sort is skipped.
     */
    private boolean isUnread = false;
    private LinearLayout mAccountInfoView;
    private ImageView iv_UserIcon;
    private TextView tv_UserName,tv_UserPosition;
    /**
     * Passed unchanged to queryStatusMatter; it stays null until selectItem sets it from its
     * Bundle.
     */
    private String  is_star;

    public MatterFragment( ) {
    }

    /**
     * Orders matters newest first by one integer time per matter: change_time, else create_time,
     * else begin_time, else the current time in seconds. For example, an item with change_time
     * "200" compared with one that has only create_time "150" gives 150 - 200 = -50, so the first
     * sorts ahead. Times are parsed with Integer.valueOf, so a non-numeric value throws
     * NumberFormatException out of the sort.
     */
    private Comparator<Matter> comparator = new Comparator<Matter>() {
        @Override
        public int compare(Matter lhs, Matter rhs) {
            int lhsTime = 0;
            if (TextUtils.isEmpty(lhs.getChange_time())) {
                if (TextUtils.isEmpty(lhs.getCreate_time())) {
                    if (!TextUtils.isEmpty(lhs.getBegin_time())) {
                        lhsTime = Integer.valueOf(lhs.getBegin_time());
                    } else {
                        // A matter with no time fields counts as created now, which places it at
                        // or near the top.
                        lhsTime = (int) (System.currentTimeMillis() / 1000);
                    }
                } else {
                    lhsTime = Integer.valueOf(lhs.getCreate_time());
                }
            } else {
                lhsTime = Integer.valueOf(lhs.getChange_time());
            }
            int rhsTime = 0;
            if(TextUtils.isEmpty(rhs.getChange_time())) {
                if (TextUtils.isEmpty(rhs.getCreate_time())) {
                    if (!TextUtils.isEmpty(rhs.getBegin_time())) {
                        rhsTime = Integer.valueOf(rhs.getBegin_time());
                    } else {
                        rhsTime = (int) (System.currentTimeMillis() / 1000);
                    }
                } else {
                    rhsTime = Integer.valueOf(rhs.getCreate_time());
                }
            }else {
                rhsTime = Integer.valueOf(rhs.getChange_time());
            }
            // Descending order: when rhs is later, the result is positive and lhs moves after rhs.
            return rhsTime - lhsTime;
        }
    };


    /**
     * Message codes for the handler below; the three success/fail pairs come from askForData, the
     * setStar reply and refreshNewMessage, in that order.
     */
    private final static int M_REQUEST_SUCCESS = 100; // 发送成功的标志
    private final static int M_REQUEST_FAIL = 101; // 发送失败的标志
    private final static int M_OPERT_RECODE_SUCCESS = 102; // 操作成功的标志
    private final static int M_OPERT_RECODE_FAIL = 103;
    private final static int M_NEW_MSG_SUCCESS = 104; // 更新群聊信息成功的标志
    private final static int M_NEW_MSG_FAIL = 105; // 更新群聊信息失败的标志



    private SetStarListener setStarListener;
    /**
     * Created with the thread's own looper during fragment construction, so every background
     * runnable hands its UI work to this handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case M_REQUEST_SUCCESS:
                    // The shared list object is kept and refilled rather than replaced, because
                    // the adapter holds that same reference.
                    JobChatService.matters.clear();
                    JobChatService.matters.addAll((ArrayList<Matter>) bundle.getSerializable("list"));
                    groupChatMessages.clear();
                    groupChatMessages.putAll((ConcurrentHashMap<String,GroupChatMessage>) bundle.getSerializable("map"));
                    // In unread mode the list keeps the order showUnread left it in.
                    if(!isUnread){
                        Collections.sort(JobChatService.matters,comparator);
                    }
                    listView.setRefreshSuccess("加载成功");
                    mattersAdapter.notifyDataSetChanged();
                    // Hides the empty-state view once there is data. initViews shows that view
                    // when matterDao has a count of exactly 1, so only a count above 1 or a
                    // non-empty list counts as having matters here.
                    if (JobChatService.matterDao.count()> 1 || JobChatService.matters.size()>0) {
                        if (rlNoMatter.getVisibility() == View.VISIBLE) {
                            rlNoMatter.setVisibility(View.GONE);
                        }
                    }

                    break;
                case M_REQUEST_FAIL:
                    // A failed load ends the refresh indicator and leaves the current list
                    // untouched.
                    listView.setRefreshFail("加载失败");
                    if (JobChatService.matterDao.count()> 1 || JobChatService.matters.size()>0 ) {
                        if (rlNoMatter.getVisibility() == View.VISIBLE) {
                            rlNoMatter.setVisibility(View.GONE);
                        }
                    }
                    break;
                case M_OPERT_RECODE_SUCCESS:
                    // msg.obj is the server's info text. When the JSON parse fails in setStar, the
                    // message is sent empty, so obj is null in that case.
                    ToastUtils.showToast(getActivity(), msg.obj);
                    break;
                case M_OPERT_RECODE_FAIL:
                    ToastUtils.showToast(getActivity(), msg.obj);
                    break;
                case M_NEW_MSG_SUCCESS: //有新的群聊消息
                    // Only the latest-message map changes; the matter list and its order stay as
                    // they were.
                    groupChatMessages.clear();
                    groupChatMessages.putAll((ConcurrentHashMap<String,GroupChatMessage>) bundle.getSerializable("map"));
                    mattersAdapter.notifyDataSetChanged();
                    break;
                case M_NEW_MSG_FAIL:
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener handed to the adapter. Each call runs the star request on localService and
        // reports back through the handler.
        setStarListener = new SetStarListener() {
            @Override
            public void setStar(final String matterId, final String  is_star) {
                JobChatService.localService.execute(new Runnable() {
                    @Override
                    public void run() {
                        String json = PubSendPacket.setMatterStar(getActivity(),matterId,is_star);
                        // A null reply, or a reply without is_ok, sends no message, so no toast
                        // appears.
                        if (json != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(json.toString());
                                if (jsonObject.has("is_ok")) {
                                    String code = jsonObject.getString("is_ok");
                                    Message msg = new Message();
                                    msg.obj = jsonObject.getString("info");
                                    // Only an is_ok of "1" counts as success; any other value
                                    // shows the failure toast with the same info text.
                                    if (code.equals("1")) {
                                        Matter starred = matterBiz.queryMatterById(matterId);
                                        starred.setIs_star(is_star);
                                        matterBiz.updateMatter(starred);
                                        msg.what = M_OPERT_RECODE_SUCCESS;
                                    } else {
                                        msg.what = M_OPERT_RECODE_FAIL;
                                    }
                                    handler.sendMessage(msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(M_OPERT_RECODE_FAIL);
                            }
                        }
                    }
                });
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_matter, container, false);
        // The account row is inflated with no parent and later added as the list's header view,
        // which makes it list position 0.
        mAccountInfoView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_accont_info, null);
        initViews();
        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // A new SearchView is built each time the menu is created and is stored in the field that
        // onRefresh clears.
        searchView = new android.widget.SearchView(getActivity());
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        item.setActionView(searchView);
    }

    private void initViews() {
        listView = (ZrcListView) mView.findViewById(R.id.matter_list);
        rlNoMatter = (RelativeLayout) mView.findViewById(R.id.ll_matter_no_matter);
        iv_UserIcon = (ImageView) mAccountInfoView.findViewById(R.id.matter_userIcon);
        iv_UserIcon.setOnClickListener(this);
        tv_UserName = (TextView) mAccountInfoView.findViewById(R.id.matter_userName);
        tv_UserPosition = (TextView) mAccountInfoView.findViewById(R.id.matter_userPosition);
        // Added as a header, this row takes position 0, which is why onItemClick subtracts 1 from
        // every other position.
        listView.addHeaderView(mAccountInfoView);
        // A matterDao count of exactly 1 shows the empty-state view; any other count, or a null
        // dao, hides it.
        if(JobChatService.matterDao != null && JobChatService.matterDao.count()==1) {
            if (rlNoMatter.getVisibility() == View.GONE) {
                rlNoMatter.setVisibility(View.VISIBLE);
            }
        } else {
            if (rlNoMatter.getVisibility() == View.VISIBLE) {
                rlNoMatter.setVisibility(View.GONE);
            }
        }
        initValues();
    }


    /**
     * Order matters: the map must exist before the adapter takes it, and the adapter must be set
     * before initListView starts the first refresh.
     */
    private void initValues() {
        initUser();
        matterBiz = Factory.newMatterBiz(getActivity());
        groupChatMessages = new HashMap<>();
        mattersAdapter = new MattersAdapter(JobChatService.matters, groupChatMessages, getActivity(),setStarListener);
        listView.setAdapter(mattersAdapter);
        initListView();
    }

    /**
     * Called when the view is created, and again from onStart whenever
     * CodeConstans.IS_CHANGE_MATTER_USER flags changed account data.
     */
    private void initUser() {
        ImageUtil.loadImage(Account.getUserIcon(getActivity()), iv_UserIcon, getActivity());
        tv_UserName.setText(Account.getRealName(getActivity()));
        if (!TextUtils.isEmpty(Account.getUserPosition(getActivity()))) {
            tv_UserPosition.setText(Account.getUserPosition(getActivity()));
        } else {
            // Shows a tap-to-set prompt when the stored position is empty.
            tv_UserPosition.setText("点击设置");
        }
    }

    private void initListView() {
        listView.setOnItemClickListener(this);
        SimpleHeader header = new SimpleHeader(getActivity());
        header.setTextColor(0xff0066aa);
        header.setCircleColor(0xff33bbee);
        listView.setHeadable(header);
        SimpleFooter footer = new SimpleFooter(getActivity());
        footer.setCircleColor(0xff33bbee);
        listView.setFootable(footer);
        listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                onRefresh();
            }
        });
        listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                onLoadMore();
            }
        });
        mattersAdapter.notifyDataSetChanged();
        // listView.refresh() is how the rest of the fragment asks for a reload; selectItem,
        // onClose and onActivityResult call it as well.
        listView.refresh();
    }

    @Override
    public void onItemClick(ZrcListView parent, View view, int position, long id) {
        // Position 0 is the account header row, which opens the current user's personal center.
        if (position == 0) {
            Intent intent = new Intent(getActivity(), PersonalCenterActivity.class);
            intent.putExtra("uid", Account.getUserID(getActivity()));
            startActivity(intent);
            return;
        }
        Matter matter = JobChatService.matters.get(position - 1);
        Intent intent;
        // Matters of type "chat" open a private chat; every other type, including null, opens the
        // project communication screen.
        if("chat".equals(matter.getType())) {
            intent = new Intent(getActivity(), PrivateChatActivity.class);
        }else{
            intent = new Intent(getActivity(), ProjectCommunicationActivity.class);
        }
        intent.putExtra("matter", matter);
        // Request code 1000 is shared with openAddMatter, and onActivityResult handles results
        // from both the same way.
        startActivityForResult(intent, 1000);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                openAddMatter();
                break;
            default:
                break;
        }
        // Returns true for every item, so every menu click counts as consumed here.
        return true;
    }


    public void openAddMatter() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), AddMatterActivty.class);
        startActivityForResult(intent, 1000);
    }



    @Override
    public boolean onQueryTextChange(String newText) {
        // Non-empty text filters the visible list in place; clearing the text reloads the full
        // list from the store.
        if (!TextUtils.isEmpty(newText)) {
            filterData(newText);
        } else {
            pagePosition = 1;
            askForData();
        }
        return true;
    }

    /**
     * Behaves exactly like onQueryTextChange.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (!TextUtils.isEmpty(query)) {
            filterData(query);
        } else {
            pagePosition = 1;
            askForData();
        }
        return true;
    }

    @Override
    public void onRefresh() {
        // Clears and collapses the search box before reloading, so the refreshed list is shown
        // without a search term.
        searchView.setQuery("",false);
        searchView.setIconified(true);
        isRefresh = true;
        pagePosition = 1;
        askForData();
    }

    @Override
    public void onLoadMore() {
        isRefresh = false;
        // Advances the page counter before the load.
        pagePosition++;
        askForData();
    }


    /**
     * Runs both queries on localService and always posts exactly one message. On success it sends
     * M_REQUEST_SUCCESS with the list and map in its Bundle; if either query throws, it sends
     * M_REQUEST_FAIL with no data.
     */
    private void askForData() {
        JobChatService.localService.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                try {
                    ArrayList<Matter> list =
                            matterBiz.queryStatusMatter("1",is_star);
                    ConcurrentHashMap<String, GroupChatMessage> map = JobChatService.communicationBiz.queryAllGroupChatMessageLastOne();
                    // Unread filtering happens here on the background thread, before the list is
                    // handed to the handler.
                    if(isUnread) {
                        showUnread(list,map);
                    }
                    bundle.putSerializable("list", list);
                    bundle.putSerializable("map", map);
                    msg.setData(bundle);
                    msg.what = M_REQUEST_SUCCESS;
                } catch (Exception e) {
                    msg.what = M_REQUEST_FAIL;
                } finally {
                    // The finally block makes sure the handler always hears back, so the list's
                    // refresh indicator is always ended.
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Filters the list in place to matters whose room has a latest message with is_read equal to
     * "0", keeping their original order. Matters with no map entry or an empty is_read are
     * dropped. For example, rooms A (is_read "0"), B ("1") and C (no message) leave only A.
     */
    private void showUnread(List<Matter> list,Map<String, GroupChatMessage> map) {
        List<Matter> mMatters = new ArrayList<Matter>();
        for(Matter m:list) {
            if(map.get(m.getRoom_id()) != null) {
                String is_read = map.get(m.getRoom_id()).getIs_read();
                if(!TextUtils.isEmpty(is_read) && is_read.equals("0")) {
                    mMatters.add(m);
                }
            }
        }
        // The caller's list object is cleared and refilled, because askForData sends that same
        // list on.
        list.clear();
        list.addAll(0,mMatters);
    }

    @Override
    public void onStart() {
        super.onStart();
       // Reloads the header only when another screen has set the flag, then clears the flag so the
       // reload happens once per change.
       if (CodeConstans.IS_CHANGE_MATTER_USER) {//判断用户信息是否被修改
            CodeConstans.IS_CHANGE_MATTER_USER = false;
            initUser();
        }
        // Both URIs notify the same observer, with descendants included. onChange tells them apart
        // by exact URI equality, so changes reported on child URIs match neither branch.
        getActivity().getContentResolver().registerContentObserver(MatterContentProvider.CONTENT_URI, true, matterObserver);
        getActivity().getContentResolver().registerContentObserver(GroupChatMessageContentProvider.CONTENT_URI,true,matterObserver);
    }

    @Override
    public void onStop() {
        // This one call removes the observer from both registrations that onStart made.
        getActivity().getContentResolver().unregisterContentObserver(matterObserver);
        super.onStop();
    }


    /**
     * Built with the fragment's handler, so onChange runs on that handler's thread.
     */
    private ContentObserver matterObserver = new ContentObserver(handler) {
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @SuppressLint("NewApi")
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // A change to the matter table reloads everything.
            if (MatterContentProvider.CONTENT_URI.equals(uri)) {
                askForData();
            }
            if(GroupChatMessageContentProvider.CONTENT_URI.equals(uri)) {
                // A chat message change refreshes only the latest-message map, and only when there
                // are matters to show it against.
                if(JobChatService.matters.size()>0){
                    refreshNewMessage();
                }
            }
        }
    };

    /**
     * Checks the list size again on the background thread. If the list has emptied in the
     * meantime, no message is posted at all.
     */
    private void refreshNewMessage() {
        JobChatService.localService.execute(new Runnable() {
            @Override
            public void run() {
                if (JobChatService.matters.size() > 0) {
                    Message msg = Message.obtain();
                    try {
                        ConcurrentHashMap<String, GroupChatMessage> map = JobChatService.communicationBiz.queryAllGroupChatMessageLastOne();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("map", map);
                        msg.setData(bundle);
                        msg.what = M_NEW_MSG_SUCCESS;
                    } catch (Exception e) {
                        // The failure is passed to ExceptionUtil. The handler ignores
                        // M_NEW_MSG_FAIL, so the list keeps its old message map.
                        msg.what = M_NEW_MSG_FAIL;
                        ExceptionUtil.handleException(e);
                    } finally {
                        handler.sendMessage(msg);
                    }
                }
            }
        });

    }

    /**
     * Switches the filter mode from the caller's Bundle, then reloads. An absent "unread" defaults
     * to false and an absent "is_star" gives null. The view must already exist, because this
     * method uses listView.
     */
    public void selectItem(Bundle args) {
        isUnread = args.getBoolean("unread", false);
        is_star = args.getString("is_star");
        listView.refresh();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the matter screens and from the add screen all arrive with request code
        // 1000.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK carries the new matter, which is stored locally before the reload. If
                // the extra is missing, the method returns early and skips super.onActivityResult.
                Matter matter = (Matter) data.getSerializableExtra("matter");
                if (matter == null) return;
                Factory.newMatterBiz(getActivity()).insertMatter(matter);
                listView.refresh();
            }
            // Result code 1103 reloads through the list view, while 1106 calls askForData
            // directly.
            if (resultCode == CodeConstans.RESULT_CODE_MATTER_OVER) {
                listView.refresh();
            }
            if(resultCode == CodeConstans.RESULT_CODE_CHANGE_MATTER){
                askForData();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     *
     * @param filterStr
     */
    private void filterData(final String filterStr) {
        // Runs through the handler and filters the list currently shown. Successive searches
        // therefore narrow an already filtered list until the text is cleared and askForData
        // reloads it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<Matter> filterDateList = new ArrayList<>();
                if (characterParser == null) {
                    characterParser = CharacterParser.getInstance();
                }
                // An empty filter reloads the full list straight from matterBiz on this thread.
                if (TextUtils.isEmpty(filterStr)) {
                    JobChatService.matters.clear();
                    List<Matter> list = matterBiz.queryStatusMatter("1",is_star);
                    JobChatService.matters.addAll(list);
                } else {
                    filterDateList.clear();
                    for (Matter matter : JobChatService.matters) {
                        String name = matter.getTitle();
                            // A matter matches when its title contains the text anywhere or when
                            // getSelling of the title starts with it. For example, "pro" matches a
                            // title containing "pro", or one whose getSelling result begins with
                            // "pro".
                            if (name.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(name).startsWith(filterStr.toString())) {
                            filterDateList.add(matter);
                        }
                    }
                    JobChatService.matters.clear();
                    JobChatService.matters.addAll(filterDateList);
                }
                // Tells the list view its data is invalid, so it rebuilds from the refilled shared
                // list.
                mattersAdapter.notifyDataSetInvalidated();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.matter_userIcon:
                Intent intent = new Intent(getActivity(), PersonalCenterActivity.class);
                intent.putExtra("uid", Account.getUserID(getActivity()));
                startActivity(intent);
                break;
        }
    }

    /**
     * Closing the search reloads the full list; returning false lets the SearchView carry out its
     * own default close handling.
     */
    @Override
    public boolean onClose() {
        listView.refresh();
        return false;
    }


    /**
     * Implemented in onCreate and passed to MattersAdapter; matterId and is_star go to
     * PubSendPacket.setMatterStar unchanged.
     */
    public interface SetStarListener{
        public void setStar(String matterId,String is_star);
    }

}
