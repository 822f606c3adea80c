/*
 * Offers three actions on the assistant's message details: return to the caller to view history,
 * open the notification settings, or delete all history. onClick dispatches by view id, and
 * deleting asks for confirmation first. deleteMsg then sends the request on the shared network
 * executor and parses the JSON reply off the main thread. The worker reports back only through
 * handler messages. handler dismisses the progress dialog, shows a toast and, on success, finishes
 * with the refresh result code so the caller can reload.
 */
package com.solsazo.jobchat.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InformDetailsActivity extends AbsActionBarActivity implements View.OnClickListener{
    private RelativeLayout rlFindHistory;//消息记录
    private RelativeLayout rlSetting;//消息设置
    private RelativeLayout rlDelete;//删除全部历史消息
    /**
     * Message codes the worker posts to handler; only these two values are handled.
     */
    private static final int SET_DELETE_OK = 0x0;
    private static final int SET_DELETE_FAIL = 0x2;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inform_details);
        setCenterTitle("详细资料");
        getActionBar().setTitle(getResources().getString(R.string.all_back));
        initView();
        initValues();
    }

    private void initView() {
        rlFindHistory = (RelativeLayout) findViewById(R.id.rl_inform_details_find_history);
        rlSetting = (RelativeLayout) findViewById(R.id.rl_inform_details_setting);
        rlDelete = (RelativeLayout) findViewById(R.id.rl_inform_details_delete);
    }

    private void initValues() {
        rlFindHistory.setOnClickListener(this);
        rlSetting.setOnClickListener(this);
        rlDelete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_inform_details_find_history:
                // The caller receives RESULT_OK when the user asks to see the message history.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.rl_inform_details_setting:
                Intent intent = new Intent(InformDetailsActivity.this,InformSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_inform_details_delete:
                // Nothing is sent until the user confirms; cancel just closes the dialog.
                new AlertDialog.Builder(InformDetailsActivity.this).setTitle("提示").setMessage("确定要删除全部吗?")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                deleteMsg("all");
                            }
                        })
                        .setNegativeButton("取消",new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            };
                        }).create().show();
                break;
        }
        // Every click, whatever its id, is also passed on to the base activity's onClick.
        super.onClick(v);
    }

    /**
     * Created when the activity is constructed on the main thread, so handleMessage runs there and
     * may touch views and finish the activity, even though deleteMsg's worker sends the messages.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            // Runs first for both codes, closing the progress dialog that deleteMsg opened.
            DialogUtil.dissmissDialog();
            switch (msg.what) {
                case SET_DELETE_OK:
                    ToastUtils.showToast(InformDetailsActivity.this, "清除成功");
                    setResult(CodeConstans.RESULT_CODE_REFRESH);
                    finish();
                    break;
                case SET_DELETE_FAIL:
                    ToastUtils.showToast(InformDetailsActivity.this, "清除失败");
                    break;

            }
        }
    };
    /**
     * Called with "all" from the confirmation dialog; the id goes to PubSendPacket.infosOperate
     * unchanged. The progress dialog is shown before the work is queued, so it is up while the
     * request runs.
     */
    public void deleteMsg(final String id) {
        DialogUtil.showProgressDialog(InformDetailsActivity.this, "正在清除");
        JobChatService.netWorkServices.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = null;
                Message msg = null;
                String responseString = null;
                responseString = PubSendPacket.infosOperate(InformDetailsActivity.this, id,"1");
                // 把接受到的数据转换成json
                if (responseString != null) {

                    try {
                        jsonObject = new JSONObject(responseString
                                .toString());
                        // Only the string "1" counts as success; any other value, or no is_ok
                        // at all, is a failure.
                        if (jsonObject.has("is_ok")) {
                            msg = new Message();
                            // getString throws JSONException if info is missing, so a reply with
                            // is_ok but no info lands in the catch and counts as a failure even
                            // when is_ok is "1".
                            msg.obj = jsonObject.getString("info");

                            // Android's org.json getString coerces non-string values, so a numeric
                            // is_ok of 1 also reads as "1" and succeeds, while "0" or "true" fail.
                            if (jsonObject.getString("is_ok").equals("1")) {
                                msg.what = SET_DELETE_OK;
                            } else {
                                msg.what = SET_DELETE_FAIL;
                            }
                            handler.sendMessage(msg);
                        } else {
                            handler.sendEmptyMessage(SET_DELETE_FAIL);
                        }
                    } catch (JSONException e) {
                        handler.sendEmptyMessage(SET_DELETE_FAIL);
                    }

                } else {
                    // No reply is a failure too, so the dialog is dismissed.
                    handler.sendEmptyMessage(SET_DELETE_FAIL);
                }

            }
        });
    }

}
