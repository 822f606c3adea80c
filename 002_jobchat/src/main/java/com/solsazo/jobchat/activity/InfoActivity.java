/*
 * Shows the assistant's items screen: onCreate sets the layout and titles, then initView places a
 * new InformFragment into the fg_info container through a fragment transaction. deleteMsg opens a
 * confirmation dialog with delete and cancel buttons, taking a position and an id.
 */
package com.solsazo.jobchat.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.fragment.InformFragment;

public class InfoActivity extends AbsActionBarActivity {
    FrameLayout fragment;
    InformFragment informFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        setCenterTitle("工作通助手");
        getActionBar().setTitle(" 事项");


        initView();

    }

    private void initView() {
        fragment = (FrameLayout) findViewById(R.id.fg_info);
        informFragment = new InformFragment();
        // replace swaps out any fragment already in fg_info, so the container holds just this
        // InformFragment; commit schedules the change rather than running it at once.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fg_info,informFragment)
                .commit();

    }


    public void deleteMsg(int position,String id){
        new AlertDialog.Builder(this).setTitle("提示").setMessage("确定要删除吗?")
                .setPositiveButton("删除",new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton("取消",new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    };
                }).create().show();
    }

}
