/*
 * Shows the notification switches and keeps them in step with locally stored settings. initValues
 * wires every toggle to onCheckedChanged, builds the biz object and asks it to fetch settings from
 * the server, passing handler. Any of the four setting result codes reaching handler makes
 * setStatu redraw all six toggles from Account values. A user tap on one of the first five toggles
 * sends that setting to the server on the network executor, while the app-update toggle is only
 * saved through Account.
 */
package com.solsazo.jobchat.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.implAsmack.InformDetailsBiz;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.server.JobChatService;

public class InformSettingActivity extends AbsActionBarActivity implements CompoundButton.OnCheckedChangeListener{
    /**
     * Created in initValues; setInformStatu's worker calls it, so it must be set before any toggle
     * sends an update.
     */
    private InformDetailsBiz biz;
    private ToggleButton tbSystem;
    private ToggleButton tbMatteNotice;
    private ToggleButton tbShareUpdateNotice;
    private ToggleButton tbShenpiNotice;
    private ToggleButton tbTaskShareComment;
    private ToggleButton tbUpdateApp;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inform_setting);
        setCenterTitle("通知设置");
        getActionBar().setTitle(getResources().getString(R.string.all_back));
        initView();
        initValues();
    }

    private void initView() {
        tbSystem = (ToggleButton) findViewById(R.id.tb_inform_setting_system);
        tbMatteNotice = (ToggleButton) findViewById(R.id.tb_inform_setting_matter_notice);
        tbShareUpdateNotice = (ToggleButton) findViewById(R.id.tb_inform_setting_share_update_notice);
        tbShenpiNotice = (ToggleButton) findViewById(R.id.tb_inform_setting_shenpi_notice);
        tbTaskShareComment = (ToggleButton) findViewById(R.id.tb_inform_setting_task_share_comment);
        tbUpdateApp = (ToggleButton) findViewById(R.id.tb_inform_setting_update_app);
    }

    private void initValues() {
        tbSystem.setOnCheckedChangeListener(this);
        tbMatteNotice.setOnCheckedChangeListener(this);
        tbShareUpdateNotice.setOnCheckedChangeListener(this);
        tbShenpiNotice.setOnCheckedChangeListener(this);
        tbTaskShareComment.setOnCheckedChangeListener(this);
        tbUpdateApp.setOnCheckedChangeListener(this);
        // Listeners are attached before the fetch, so setChecked calls made later by setStatu
        // still reach onCheckedChanged and set the label gravity.
        biz = Factory.newInformDetailsBiz(this);
        biz.getInformSettingFromServer(handler);
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Label side follows the state: checked puts the text on the left, unchecked on the right,
        // for taps and code-driven changes alike.
        if (buttonView.isChecked()) {
            buttonView.setGravity(Gravity.LEFT
                    | Gravity.CENTER_VERTICAL);
        } else {
            buttonView.setGravity(Gravity.RIGHT
                    | Gravity.CENTER_VERTICAL);
        }
        // Only a real touch reaches the server; setStatu's setChecked calls leave isPressed false,
        // so redrawing toggles from Account never sends updates back.
        if (buttonView.isPressed()) {
            switch (buttonView.getId()) {
                // Each case sends its own key with "1" when checked and "0" when unchecked; for
                // example, unchecking the matter toggle calls setInformStatu("matter_notice","0").
                case R.id.tb_inform_setting_system:
                    if (isChecked) {
                        setInformStatu("app_assistant","1");
                    } else {
                        setInformStatu("app_assistant","0");
                    }
                    break;
                case R.id.tb_inform_setting_matter_notice:
                    if (isChecked) {
                        setInformStatu("matter_notice","1");
                    } else {
                        setInformStatu("matter_notice","0");
                    }
                    break;
                case R.id.tb_inform_setting_share_update_notice:
                    if (isChecked) {
                        setInformStatu("share_update_notice","1");
                    } else {
                        setInformStatu("share_update_notice","0");
                    }
                    break;
                case R.id.tb_inform_setting_shenpi_notice:
                    if (isChecked) {
                        setInformStatu("shenpi_notice","1");
                    } else {
                        setInformStatu("shenpi_notice","0");
                    }
                    break;
                case R.id.tb_inform_setting_task_share_comment:
                    if (isChecked) {
                        setInformStatu("task_share_comment","1");
                    } else {
                        setInformStatu("task_share_comment","0");
                    }
                    break;
                // This toggle stays local: it writes the Account flag and sends nothing to the
                // server.
                case R.id.tb_inform_setting_update_app:
                    if (isChecked) {
                        Account.setIsReceiverUpdtaeApp(InformSettingActivity.this,true);
                    } else {
                       Account.setIsReceiverUpdtaeApp(InformSettingActivity.this,false);
                    }
                    break;
            }
        }

    }

    /**
     * Runs biz.setInformStatu on the shared network executor so the request stays off the main
     * thread; results come back only as messages to handler.
     */
    public void setInformStatu(final String tag,final String on) {
        JobChatService.netWorkServices.execute(new Runnable() {
            @Override
            public void run() {
                biz.setInformStatu(handler,tag,on);
            }
        });
    }

    /**
    * 辅助方法  设置通知开关的状态
    */
    public void setStatu() {
        // Each toggle takes its checked state from the matching Account getter; for example, if
        // getIsReceiverShenpiNotice returns false, tbShenpiNotice ends up unchecked.
        if (Account.getIsReceiverSystemInform(this)){
            tbSystem.setChecked(true);
        }else {
            tbSystem.setChecked(false);
        }
        if (Account.getIsReceiverMatterNotice(this)){
            tbMatteNotice.setChecked(true);
        }else {
            tbMatteNotice.setChecked(false);
        }
        if (Account.getIsReceiverShareUpdateNotice(this)){
            tbShareUpdateNotice.setChecked(true);
        }else {
            tbShareUpdateNotice.setChecked(false);
        }
        if (Account.getIsReceiverShenpiNotice(this)){
            tbShenpiNotice.setChecked(true);
        }else {
            tbShenpiNotice.setChecked(false);
        }
        if (Account.getIsReceiverTaskShareComment(this)){
            tbTaskShareComment.setChecked(true);
        }else {
            tbTaskShareComment.setChecked(false);
        }
        if (Account.getIsReceiverUpdtaeApp(this)){
            tbUpdateApp.setChecked(true);
        }else {
            tbUpdateApp.setChecked(false);
        }
    }

    /**
     * The default constructor binds to the looper of the thread building the activity, the main
     * thread, so setStatu can update views from messages sent by worker threads.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            // Success and failure codes are treated alike: the toggles are redrawn from Account
            // either way, so after any result they show whatever Account then holds.
            switch (msg.what) {

                case CodeConstans.INFORM_SETTING_INFO_OK:
                    setStatu();
                    break;
                case CodeConstans.INFORM_SETTING_INFO_FAIL:
                    setStatu();
                    break;
                case CodeConstans.INFORM_SETTING_UPDATE_OK:
                    setStatu();
                    break;
                case CodeConstans.INFORM_SETTING_UPDATE_FAIL:
                    setStatu();
                    break;
            }

        };
    };
}
