/*
 * Lets a user send invitations by email in one of three modes chosen by a radio group. Staff mode
 * sends emails plus a department picked from a spinner, customer mode sends emails plus a company
 * name, and company mode sends one company name and one email. The department list is fetched
 * through PubSendPacket.getDepartments when the screen opens, and again from a refresh button
 * after a failure; invitations go out through PubSendPacket.sendInvitation. Both network calls are
 * posted to askHandler, and each reports back to the UI handler with a Message whose what marks
 * success (1) or failure (2) and whose arg1 names the operation.
 */
package com.solsazo.jobchat.activity;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.solsazo.jobchat.R;
import com.solsazo.jobchat.adapter.DepartmentAdapter;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.entity.Department;
import com.solsazo.jobchat.util.JobChatLog;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.util.Worker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于公司管理者们发出邀请用的
 */
public class InvitationActivity extends AbsActionBarActivity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener{
    /**
     * Codes carried in Message.arg1. The handler reads them only after switching on Message.what,
     * so an OK code is acted on only under what 1 and a FAILURE code only under what 2.
     */
    private static final int SEND_INVITATION_OK = 10;
    private static final int SEND_INVITATION_FAILURE=11;
    private static final int ASK_DEPARTMENT_OK = 12;
    private static final int ASK_DEPARTMENT_FAILURE = 13;
    private RadioGroup rg_invite;

    private Spinner invite_department;
    private EditText invite_company_name;
    private LinearLayout invite_staff_allEmail,invite_customer_allEmail;
    private Button invite_commit;
    private DepartmentAdapter adapter;
    /**
     * Backing list shared with the adapter. It is only appended to, and checkInvitationBeforeSend
     * reads it by the spinner's selected position, so list positions and spinner positions match.
     */
    private List<Department> data_department;
    private RequestQueue mQueue;
    /**
     * Runs the PubSendPacket calls on the looper taken from a new Worker rather than on the UI
     * handler's looper; results come back through handler.
     */
    private Handler askHandler = new Handler(new Worker(JobChatApplication.getInstance()).getLooper());

    private AutoCompleteTextView invite_company_email;
    private ImageButton add_staff_email;
    private ImageButton add_customer_email;
    private Button invite_department_refresh;


    /**
     * Created without an explicit looper during field initialisation, so it binds to the looper of
     * the thread constructing the activity, and every view update below runs there. A message
     * whose what is neither 1 nor 2, such as a fresh Message with what 0, falls through both
     * switches and changes nothing.
     */
    private Handler handler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    switch (msg.arg1) {
                        case SEND_INVITATION_OK:
                            ToastUtils.showToast(InvitationActivity.this,"发送成功");
                            break;
                        case ASK_DEPARTMENT_OK:
                            // The addAll runnable was posted to this same handler before this
                            // message was sent, so it has already run and the adapter sees the new
                            // entries.
                            adapter.notifyDataSetChanged();
                            if(invite_department_refresh.getVisibility()==View.VISIBLE){
                                invite_department_refresh.setVisibility(View.GONE);
                            }
                            if(invite_department.getVisibility()==View.GONE){
                                invite_department.setVisibility(View.VISIBLE);
                            }
                            // After a successful load the hidden refresh button is also made
                            // unclickable, so a later tap cannot start another fetch that would
                            // append the same departments a second time.
                            invite_department_refresh.setClickable(false);
                            break;
                    }
                    break;
                case 2:
                    switch (msg.arg1) {
                        case SEND_INVITATION_FAILURE:
                            // Default text used when the worker put no server info into msg.obj,
                            // for example when the response was null or could not be parsed.
                            String info = "发送失败,请检查邮箱";
                            if (msg.obj != null) {
                                info = (String) msg.obj;
                            }
                            ToastUtils.showToast(InvitationActivity.this, info);
                            break;

                        case ASK_DEPARTMENT_FAILURE:
                            // Swaps the spinner for the refresh button, which the user can tap to
                            // call askForData again.
                            if(invite_department_refresh.getVisibility()==View.GONE){
                                invite_department_refresh.setVisibility(View.VISIBLE);
                            }
                            if(invite_department.getVisibility()==View.VISIBLE){
                                invite_department.setVisibility(View.GONE);
                            }
                            invite_department_refresh.setText("加载失败,单击刷新");
                            break;
                    }
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation);
        setCenterTitle("邀请");
        setActionBarTitle("联系人");
        // initViews must run first: initValues sets the adapter on the spinner found there, and
        // the fetch it starts reports back to views that must already be assigned.
        initViews();
        initValues();
    }


    private void initViews(){
        rg_invite= (RadioGroup) findViewById(R.id.rg_invite);
        rg_invite.setOnCheckedChangeListener(this);

        invite_department_refresh= (Button) findViewById(R.id.invite_department_refresh);
        invite_department= (Spinner) findViewById(R.id.invite_department);
        invite_company_name= (EditText) findViewById(R.id.invite_company_name);
        invite_company_email= (AutoCompleteTextView) findViewById(R.id.invite_company_email);

        // One LayoutTransition instance is shared by both email containers, so rows added to or
        // removed from either one are animated.
        LayoutTransition transitioner = new LayoutTransition();

        invite_staff_allEmail= (LinearLayout) findViewById(R.id.invite_staff_allEmail);
        invite_staff_allEmail.setLayoutTransition(transitioner);

        invite_customer_allEmail= (LinearLayout) findViewById(R.id.invite_customer_allEmail);
        invite_customer_allEmail.setLayoutTransition(transitioner);

        invite_commit= (Button) findViewById(R.id.invite_commit);
        invite_commit.setOnClickListener(this);

//        通过xml找到最开始的一个布局后，对其中的按钮进行监听；
        add_staff_email = (ImageButton) findViewById(R.id.invite_staff_email).findViewById(R.id.invite_add_email);

        // Same lookup for the customer section: its first email row holds the invite_add_email
        // button that adds further rows.
        add_customer_email= (ImageButton) findViewById(R.id.invite_customer_email).findViewById(R.id.invite_add_email);

        add_staff_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container is passed only for layout params (attachToRoot false), and addView
                // below attaches the row. The new row carries the same invite_add_email button,
                // but its background becomes the delete drawable and its listener removes exactly
                // this row, captured as the final view.
                final View view = getLayoutInflater().inflate(R.layout.item_email, invite_staff_allEmail, false);

                ImageButton img = (ImageButton) view.findViewById(R.id.invite_add_email);
                img.setBackgroundResource(R.drawable.delete);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        invite_staff_allEmail.removeView(view);
                    }
                });
                invite_staff_allEmail.addView(view);

            }
        });

        add_customer_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Mirrors the staff handler, but adds rows to and removes them from the customer
                // container.
                final View view = getLayoutInflater().inflate(R.layout.item_email, invite_customer_allEmail, false);

                ImageButton img = (ImageButton) view.findViewById(R.id.invite_add_email);
                img.setBackgroundResource(R.drawable.delete);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        invite_customer_allEmail.removeView(view);
                    }
                });
                invite_customer_allEmail.addView(view);
            }
        });

        // The refresh button becomes visible only after a failed department fetch. A tap while a
        // fetch is still pending queues a second fetch on askHandler.
        invite_department_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForData();
            }
        });
    }

    private void initValues(){
        // Starts empty and is filled only through askForData; checkInvitationBeforeSend refuses
        // staff invitations while it is still empty.
        data_department=new ArrayList<Department>();
        adapter=new DepartmentAdapter(this,data_department);
        invite_department.setAdapter(adapter);

        mQueue= JobChatApplication.getInstance().getmRequestQueue();



        askForData();
    }

    /**
     * Fetches the department list on the worker looper, appends the entries to data_department on
     * the UI thread, then reports to the UI handler. A null response sends a message with what 0,
     * which the handler ignores, so neither the spinner nor the refresh button changes. The same
     * happens when "is_ok" is "1" but there is no "list" key, or when "is_ok" is missing.
     */
    private void askForData(){
        askHandler.post(new Runnable() {
            @Override
            public void run() {
                String json=PubSendPacket.getDepartments(InvitationActivity.this);
                Message msg= Message.obtain();
                JobChatLog.d(json);
                if(json==null){
                    handler.sendMessage(msg);
                    return;
                }
                try {
                    JSONObject jsonObject= new JSONObject(json.toString());
                if(jsonObject.has("is_ok")){
                    if(jsonObject.getString("is_ok").equals("1")){
                        if(jsonObject.has("list")){
                            JSONArray jsonArray=jsonObject.getJSONArray("list");
                            final List<Department> departments=new ArrayList<Department>();
                            for(int i=0;i<jsonArray.length();i++){
                                JSONObject obj=jsonArray.getJSONObject(i);
                                Department department=new Department(obj);
                                departments.add(department);
                            }
                            // Appending is posted to handler instead of done here because
                            // data_department is the adapter's list, which the UI thread reads.
                            // The Department objects are built on this looper first.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    data_department.addAll(departments);
                                }
                            });
                            // what and arg1 are set only after every entry has parsed. An
                            // exception in the loop or in Department's constructor jumps to the
                            // catch, which reports failure, and nothing is appended.
                            msg.arg1=ASK_DEPARTMENT_OK;
                            msg.what=1;
                        }

                    }else{
                        // If the response has no info key, getString throws and the catch sets the
                        // same failure codes, so the user sees the same result.
                        msg.obj=jsonObject.getString("info");
                        msg.what = 2;
                        msg.arg1=ASK_DEPARTMENT_FAILURE;
                    }
                }
                }catch (Exception e){
                    msg.what = 2;
                    msg.arg1=ASK_DEPARTMENT_FAILURE;
                }finally{
                    // Together with the early return for a null response, this gives exactly one
                    // message to the UI handler for each fetch.
                    handler.sendMessage(msg);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.invite_commit:
                checkInvitationBeforeSend();
                break;
        }
    }

    /**
     * 将后面的email进行封装，并将对应的后面的显示的字给过来，方便进行发送，若为null,则必须填，并会进行判断；
     */
    public void checkInvitationBeforeSend(){
        String[] allEmails;
        // The checked radio button decides which fields are validated and which value goes with
        // the emails: the selected department's id for staff, and the typed name for customer and
        // company, each with its own type code. If no button is checked, no case matches and
        // nothing is sent.
        switch (rg_invite.getCheckedRadioButtonId()){
            case R.id.invite_staff:
                if(data_department==null || data_department.size()==0){
                    ToastUtils.showToast(this, R.string.invite_department_empty);
                    break;
                }
                // A department whose id is null or empty is treated the same as having no
                // department.
                String strDepartmentId=data_department.get(invite_department.getSelectedItemPosition()).getId();
                if(strDepartmentId==null || strDepartmentId.equals("")){
                    ToastUtils.showToast(this, R.string.invite_department_empty);
                    break;
                }
                allEmails=checkAllEmail(invite_staff_allEmail);
                if(allEmails!=null){
                    sendInvitation(allEmails,strDepartmentId,"yg");
                }

                break;

            case R.id.invite_customer:
                // Customer and company modes share invite_company_name; only its hint differs, as
                // set in onCheckedChanged.
                String strCustomerName=invite_company_name.getText().toString();
                if(strCustomerName==null || strCustomerName.equals("")){
                    ToastUtils.showToast(this,"公司名为空");
                    break;
                }
                allEmails=checkAllEmail(invite_customer_allEmail);
                if(allEmails!=null){
                    sendInvitation(allEmails,strCustomerName,"kf");
                }
                break;

            case R.id.invite_company:
                String strCompanyName=invite_company_name.getText().toString();
                if(strCompanyName==null || strCompanyName.equals("")){
                    ToastUtils.showToast(this,"企业名为空");
                    break;
                }
                 // Unlike checkAllEmail, this value is not trimmed. The pattern allows leading and
                 // trailing whitespace, so an address typed with surrounding spaces passes and is
                 // sent as typed.
                 String companyEmail = invite_company_email.getText().toString();
                if (companyEmail == null || "".equals(companyEmail)) {
                    ToastUtils.showToast(this, "企业邮箱为空");
                    break;
                }
                String check = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
                if (!companyEmail.matches(check)) {
                    ToastUtils.showToast(this, "请检查邮箱格式");
                    break;
                }
                // Company mode sends exactly one address, wrapped in a one-element array so it
                // goes through the same sendInvitation path.
                String[] companyEmails = new String[]{companyEmail};
                sendInvitation(companyEmails, strCompanyName, "qy");
                break;
        }
    }

    /**
     * Reports what 1 with SEND_INVITATION_OK when is_ok is "1". Any other is_ok value reports what
     * 2 with SEND_INVITATION_FAILURE and the server's info in msg.obj. If is_ok is absent, what
     * stays 0 and the handler shows nothing.
     */
    private void sendInvitation(final String[] allEmails,final String value,final String type){
        askHandler.post(new Runnable() {
            @Override
            public void run() {
                String json= PubSendPacket.sendInvitation(InvitationActivity.this,allEmails,value,type);
                Message msg=Message.obtain();

                JobChatLog.d(json);

                try {
                    // The return is inside try, so the finally block still sends this failure
                    // message. msg.obj stays null, and the handler shows its default text.
                    if(json==null){
                        msg.what=2;
                        msg.arg1=SEND_INVITATION_FAILURE;
                        return;
                    }

                    JSONObject jsonObject= new JSONObject(json.toString());
                    if(jsonObject.has("is_ok")){
                        if(jsonObject.getString("is_ok").equals("1")){
                            msg.what=1;
                            msg.arg1=SEND_INVITATION_OK;
                        }else{
                            // If info is missing, getString throws and the catch sends the same
                            // failure without obj, so the default text is shown.
                            msg.obj=jsonObject.getString("info");
                            msg.arg1=SEND_INVITATION_FAILURE;
                            msg.what = 2;
                        }
                    }
                }catch (Exception e){
                    msg.what = 2;
                    msg.arg1=SEND_INVITATION_FAILURE;
                }finally{
                    handler.sendMessage(msg);
                }
            }
        });

    }

    /**
     * 将后面的多个email框进行遍历，取出之后进行检查，若为空或格式不正确则报错；
     * @return null 不可发送
     * 所有数据 可发送
     */
    public String[] checkAllEmail(LinearLayout linearLayout ){
        // Each child of the container is cast to a LinearLayout row whose first child is cast to
        // the address TextView; a child of any other type makes the cast throw ClassCastException.
        int count=linearLayout.getChildCount();
        String check="^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
        // Sized to the row count up front. With zero rows the loop never runs and a zero-length,
        // non-null array is returned, which callers treat as sendable.
        String[] emails=new String[count];
        String strEmail;
        for(int i=0;i<count;i++){
            LinearLayout linearLayoutChild=(LinearLayout)linearLayout.getChildAt(i);
            TextView tvEmail=(TextView)linearLayoutChild.getChildAt(0);
            strEmail=tvEmail.getText().toString().trim();
            if(strEmail==null || strEmail.equals("")){
                ToastUtils.showToast(this, "邮箱为空");
                // Validation stops at the first bad row, so only one toast appears even when
                // several rows are wrong.
                emails=null;
                break;
            }
            if(!strEmail.matches(check)){
                ToastUtils.showToast(this, "邮箱格式不正确,请检查");
                emails=null;
                break;
            }
            emails[i]=strEmail;
        }
        return emails;
    }

    //监听
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each mode shows the inputs that checkInvitationBeforeSend reads for it and hides the
        // others. Each visibility is changed only when it differs from the target.
        switch (checkedId) {
            case R.id.invite_staff:
                if(invite_department.getVisibility()==View.GONE){
                    invite_department.setVisibility(View.VISIBLE);
                }
                if(invite_company_name.getVisibility()==View.VISIBLE){
                    invite_company_name.setVisibility(View.GONE);
                }
                if(invite_company_email.getVisibility()==View.VISIBLE){
                    invite_company_email.setVisibility(View.GONE);
                }
                if(invite_staff_allEmail.getVisibility()==View.GONE){
                    invite_staff_allEmail.setVisibility(View.VISIBLE);
                }
                if(invite_customer_allEmail.getVisibility()==View.VISIBLE){
                    invite_customer_allEmail.setVisibility(View.GONE);
                }
                break;

            case R.id.invite_customer:
                if(invite_department.getVisibility()==View.VISIBLE){
                    invite_department.setVisibility(View.GONE);
                }
                if(invite_company_name.getVisibility()==View.GONE){
                    invite_company_name.setVisibility(View.VISIBLE);
                }
                if(invite_company_email.getVisibility()==View.VISIBLE){
                    invite_company_email.setVisibility(View.GONE);
                }
                if(invite_staff_allEmail.getVisibility()==View.VISIBLE){
                    invite_staff_allEmail.setVisibility(View.GONE);
                }
                if(invite_customer_allEmail.getVisibility()==View.GONE){
                    invite_customer_allEmail.setVisibility(View.VISIBLE);
                }
                // Customer and company modes reuse invite_company_name; the hint is the only thing
                // that tells the user which name is expected.
                invite_company_name.setHint("公司名称");
                break;


            case R.id.invite_company:
                if (invite_department.getVisibility() == View.VISIBLE) {
                    invite_department.setVisibility(View.GONE);
                }
                if (invite_company_name.getVisibility() == View.GONE) {
                    invite_company_name.setVisibility(View.VISIBLE);
                }
                if (invite_company_email.getVisibility() == View.GONE) {
                    invite_company_email.setVisibility(View.VISIBLE);
                }
                if (invite_staff_allEmail.getVisibility() == View.VISIBLE) {
                    invite_staff_allEmail.setVisibility(View.GONE);
                }
                if (invite_customer_allEmail.getVisibility() == View.VISIBLE) {
                    invite_customer_allEmail.setVisibility(View.GONE);
                }
                invite_company_name.setHint("企业名称");
                break;
        }
    }
}
