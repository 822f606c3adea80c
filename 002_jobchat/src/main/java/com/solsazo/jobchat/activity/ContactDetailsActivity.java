/*
 * Shows the details of one contact, passed in by the launching Intent under "contact", and offers
 * two actions: dial the contact's number, or open UserAllShareActivity for the same user. onCreate
 * reads the User first, and only when one is present does it bind the views (initView) and fill
 * them (iniValus). onClick depends on that order, because the button listeners are registered only
 * inside initView.
 */
package com.solsazo.jobchat.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.util.ImageUtil;
import com.solsazo.jobchat.util.ToastUtils;
import com.meg7.widget.CustomShapeImageView;

public class ContactDetailsActivity extends AbsActionBarActivity {

	private TextView tv_account;
	private TextView tv_department;
	private TextView tv_email; 
	private TextView tv_name; 
	private TextView tv_position; 
	private TextView tv_phone;

	private Button btn_callPhone;
	private Button btn_visitShare;
	private CustomShapeImageView iv_icon;
	
	private User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactsdeteils);
		// The User arrives as a Serializable extra, so whatever starts this screen must put it
		// under the same "contact" key.
		user = (User)getIntent().getSerializableExtra("contact");
		setCenterTitle("联系人信息");
		getActionBar().setTitle(getResources().getString(R.string.all_back));
		// With no contact the views are never bound and no click listeners are set, so onClick
		// cannot run with a null user.
		if(user == null){
			return;
		}
		initView();
		iniValus();
	}
		
	private void initView() {
		tv_account =(TextView)findViewById(R.id.tv_personal_data_account_name);
		tv_department =(TextView)findViewById(R.id.tv_personal_data_department_name);
		tv_email =(TextView)findViewById(R.id.tv_personal_data_email_name);
		tv_name =(TextView)findViewById(R.id.tv_personal_data_leaguer_name);
		tv_position =(TextView)findViewById(R.id.tv_personal_data_job_name);
		tv_phone =(TextView)findViewById(R.id.tv_personal_data_phone_name);
		btn_callPhone = (Button)findViewById(R.id.bt_personal_data_send_phone);
		btn_visitShare = (Button)findViewById(R.id.bt_personal_data_visit_share);
		iv_icon = (CustomShapeImageView)findViewById(R.id.iv_personal_data_leaguer_Icon);

		btn_callPhone.setOnClickListener(this);
		btn_visitShare.setOnClickListener(this);
	}
	
	private void iniValus(){
		// The account row shows the email, read through the same getter as tv_email.
		tv_account.setText(user.getEmail());
		tv_department.setText(user.getDepartmentName());
		tv_email.setText(user.getEmail());
		tv_name.setText(user.getRealName());
		tv_phone.setText(user.getPhoneNumber());
		tv_position.setText(user.getJobTitle());
		ImageUtil.loadImage(user.getUserAvatar(), iv_icon, this);
	}
	
	@Override
	public void onClick(View v) {
		// The base class handles its own clicks first; only the two buttons bound in initView
		// reach the cases below.
		super.onClick(v);
        switch (v.getId()) {
		case R.id.bt_personal_data_send_phone:
			if(user.getPhoneNumber() == null){
				ToastUtils.showToast(this, "号码为空");
				break;
			}
			// ACTION_DIAL opens the dialer with the number filled in, but does not place the call.
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL,
			Uri.parse("tel:" + user.getPhoneNumber()));
			startActivity(phoneIntent);
			break;
		case R.id.bt_personal_data_visit_share:
			user.getUserId();
			Intent  intent = new Intent(this,UserAllShareActivity.class);
			// The whole User is forwarded under the same "contact" key this screen reads.
			intent.putExtra("contact", user);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
}
