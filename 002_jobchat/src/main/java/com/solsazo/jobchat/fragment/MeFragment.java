/*
 * Shows the signed-in account's icon, login email and real name, and sends taps on its rows to
 * other screens. Views are bound and filled in onCreateView. onStart refills them only when
 * CodeConstans.IS_CHANGE_ME_USER has been set elsewhere, and clears the flag so each change
 * reloads once. Both the icon and the user message row open the personal center for the current
 * user's id. The collect, matter, approve and setting rows each start their own activity with no
 * extras.
 */
package com.solsazo.jobchat.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.activity.CollectMsgActivity;
import com.solsazo.jobchat.activity.MatterActivity;
import com.solsazo.jobchat.activity.PersonalCenterActivity;
import com.solsazo.jobchat.activity.SettingActivity;
import com.solsazo.jobchat.activity.TemActivity;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.util.ImageUtil;
import com.meg7.widget.CustomShapeImageView;

public class MeFragment extends AbstractFragment implements View.OnClickListener{
    CustomShapeImageView imageView;
    /**
     * Despite the layout_ prefix, these are all TextViews and are cast that way in iniViews.
     */
    TextView tv_account, tv_userName, layout_me_collect,layout_me_matter,layout_me_approve,layout_me_setting;
    LinearLayout userMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views must be bound before iniValue fills them.
        mView = inflater.inflate(R.layout.fragment_me, container, false);
        iniViews();
        iniValue();
        return mView;
    }

    private void iniViews() {
        userMessage = (LinearLayout) mView.findViewById(R.id.ll_user_message);
        imageView = (CustomShapeImageView) mView.findViewById(R.id.user_icon);
        tv_account = (TextView) mView.findViewById(R.id.me_account);
        tv_userName = (TextView) mView.findViewById(R.id.me_realName);
        layout_me_collect = (TextView) mView.findViewById(R.id.me_collect);
        layout_me_approve = (TextView) mView.findViewById(R.id.me_approve);
        layout_me_matter = (TextView) mView.findViewById(R.id.me_matter);
        layout_me_setting = (TextView)mView.findViewById(R.id.me_setting);
        userMessage.setOnClickListener(this);
        layout_me_collect.setOnClickListener(this);
        layout_me_approve.setOnClickListener(this);
        layout_me_matter.setOnClickListener(this);
        layout_me_setting.setOnClickListener(this);
        imageView.setOnClickListener(this);
    }

    /**
     * Reads fresh values from Account on every call, so calling it again picks up changed account
     * data.
     */
    private void iniValue() {
        ImageUtil.loadImage(Account.getUserIcon(getActivity()), imageView, getActivity());
        tv_account.setText(Account.getLoginEmail(getActivity()));
        tv_userName.setText(Account.getRealName(getActivity()));
    }


    /**
     * Adds no menu items of its own; only the superclass behaviour runs.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This static flag is separate from the one MatterFragment checks, so each screen consumes
        // its own notice of a change.
        if (CodeConstans.IS_CHANGE_ME_USER) {//判断用户信息是否被修改
            CodeConstans.IS_CHANGE_ME_USER = false;
            iniValue();
        }
    }

    @Override
    public void onClick(View v) {
        // Views with no matching case do nothing when tapped.
        switch (v.getId()){
            case R.id.user_icon://根据用户id 跳转个人中心
                Intent intent = new Intent(getActivity(), PersonalCenterActivity.class);
                intent.putExtra("uid", Account.getUserID(getActivity()));
                startActivity(intent);
                break;
            case R.id.ll_user_message://根据用户id 跳转个人中心
                Intent intentP = new Intent(getActivity(), PersonalCenterActivity.class);
                intentP.putExtra("uid", Account.getUserID(getActivity()));
                startActivity(intentP);
                break;
            case R.id.me_collect:
                Intent intentC = new Intent(getActivity(), CollectMsgActivity.class);
                startActivity(intentC);
                break;
            case R.id.me_matter:
                Intent intentM = new Intent(getActivity(), MatterActivity.class);
                startActivity(intentM);
                break;
            // The me_approve row starts TemActivity.
            case R.id.me_approve:
                Intent intentTem = new Intent(getActivity(), TemActivity.class);
                startActivity(intentTem);
                break;
            case R.id.me_setting:
                Intent intentS = new Intent(getActivity(), SettingActivity.class);
                startActivity(intentS);
                break;
        }
    }
}
