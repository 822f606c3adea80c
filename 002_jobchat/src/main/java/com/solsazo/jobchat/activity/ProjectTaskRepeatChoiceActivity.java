/*
 * Lets the user pick the weekdays on which a task repeats and hands the choice back to the calling
 * activity. Each day has a checkbox inside a row. Tapping the row flips the checkbox, and every
 * checkbox change, whether from the row or the box itself, goes through onCheckedChanged into
 * setRepeat, which stores that day's number in a seven-slot array. When the complete menu item is
 * chosen, getRepeat joins the stored numbers with commas, and the result goes back in the "repeat"
 * extra with result code 1104 before the activity finishes. initViews must run before initValues,
 * because initValues attaches listeners to the views it finds.
 */
package com.solsazo.jobchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.constans.CodeConstans;

public class ProjectTaskRepeatChoiceActivity extends AbsActionBarActivity implements CompoundButton.OnCheckedChangeListener{

	/**
	 * cb1 through cb7 run from Monday to Sunday, matching slots 0 to 6 of repeat.
	 */
	private CheckBox cb1, cb2, cb3, cb4, cb5, cb6, cb7;
	private RelativeLayout rl1, rl2, rl3, rl4, rl5, rl6, rl7;
	/**
	 * Slot i holds the string i+1 while that day is checked and an empty string once it is
	 * unchecked; a day never touched stays null.
	 */
	private String[] repeat;//记录每个星期选择哪几天重复
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_task_repeat_choice);
		initViews();
		initValues();
	}

	private void initViews() {
		cb1 = (CheckBox) findViewById(R.id.cb_project_task_repeat_choice_monday);
		cb2 = (CheckBox) findViewById(R.id.cb_project_task_repeat_choice_tuesday);
		cb3 = (CheckBox) findViewById(R.id.cb_project_task_repeat_choice_wednesday);
		cb4 = (CheckBox) findViewById(R.id.cb_project_task_repeat_choice_thursday);
		cb5 = (CheckBox) findViewById(R.id.cb_project_task_repeat_choice_firday);
		cb6 = (CheckBox) findViewById(R.id.cb_project_task_repeat_choice_saturday);
		cb7 = (CheckBox) findViewById(R.id.cb_project_task_repeat_choice_sunday);
		
		rl1 = (RelativeLayout) findViewById(R.id.rl_project_task_repeat_choice_monday);
		rl2 = (RelativeLayout) findViewById(R.id.rl_project_task_repeat_choice_tuesday);
		rl3 = (RelativeLayout) findViewById(R.id.rl_project_task_repeat_choice_wednesday);
		rl4 = (RelativeLayout) findViewById(R.id.rl_project_task_repeat_choice_thursday);
		rl5 = (RelativeLayout) findViewById(R.id.rl_project_task_repeat_choice_firday);
		rl6 = (RelativeLayout) findViewById(R.id.rl_project_task_repeat_choice_saturday);
		rl7 = (RelativeLayout) findViewById(R.id.rl_project_task_repeat_choice_sunday);
	}

	private void initValues() {
		setActionBarTitle(getResources().getString(R.string.all_back));
		setCenterTitle(R.string.project_task_repeat_choice_title);
		
		// Allocated before any listener is registered, because the first checkbox change writes
		// into this array.
		repeat = new String[7];
		
		cb1.setOnCheckedChangeListener(this);
		cb2.setOnCheckedChangeListener(this);
		cb3.setOnCheckedChangeListener(this);
		cb4.setOnCheckedChangeListener(this);
		cb5.setOnCheckedChangeListener(this);
		cb6.setOnCheckedChangeListener(this);
		cb7.setOnCheckedChangeListener(this);
		
		// this is accepted as a click listener through the base class, whose onClick is overridden
		// below.
		rl1.setOnClickListener(this);
		rl2.setOnClickListener(this);
		rl3.setOnClickListener(this);
		rl4.setOnClickListener(this);
		rl5.setOnClickListener(this);
		rl6.setOnClickListener(this);
		rl7.setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Sunday maps to slot 6 here, so the stored numbers run from 1 for Monday to 7 for Sunday.
		switch (buttonView.getId()) {
		case R.id.cb_project_task_repeat_choice_sunday:
			setRepeat(isChecked,6);
			break;
		case R.id.cb_project_task_repeat_choice_monday:
			setRepeat(isChecked,0);
			break;
		case R.id.cb_project_task_repeat_choice_tuesday:
			setRepeat(isChecked,1);
			break;
		case R.id.cb_project_task_repeat_choice_wednesday:
			setRepeat(isChecked,2);
			break;
		case R.id.cb_project_task_repeat_choice_thursday:
			setRepeat(isChecked,3);
			break;
		case R.id.cb_project_task_repeat_choice_firday:
			setRepeat(isChecked,4);
			break;
		case R.id.cb_project_task_repeat_choice_saturday:
			setRepeat(isChecked,5);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Flipping the checkbox here fires onCheckedChanged, so a row tap updates repeat exactly
		// as a tap on the box would.
		switch (v.getId()) {
		case R.id.rl_project_task_repeat_choice_sunday:
			if(cb7.isChecked()){
				cb7.setChecked(false);
			}else{
				cb7.setChecked(true);
			}
			break;
		case R.id.rl_project_task_repeat_choice_monday:
			if(cb1.isChecked()){
				cb1.setChecked(false);
			}else{
				cb1.setChecked(true);
			}
			break;
		case R.id.rl_project_task_repeat_choice_tuesday:
			if(cb2.isChecked()){
				cb2.setChecked(false);
			}else{
				cb2.setChecked(true);
			}
			break;
		case R.id.rl_project_task_repeat_choice_wednesday:
			if(cb3.isChecked()){
				cb3.setChecked(false);
			}else{
				cb3.setChecked(true);
			}
			break;
		case R.id.rl_project_task_repeat_choice_thursday:
			if(cb4.isChecked()){
				cb4.setChecked(false);
			}else{
				cb4.setChecked(true);
			}
			break;
		case R.id.rl_project_task_repeat_choice_firday:
			if(cb5.isChecked()){
				cb5.setChecked(false);
			}else{
				cb5.setChecked(true);
			}
			break;
		case R.id.rl_project_task_repeat_choice_saturday:
			if(cb6.isChecked()){
				cb6.setChecked(false);
			}else{
				cb6.setChecked(true);
			}
			break;
		}
		// The base class still receives every click after the row handling.
		super.onClick(v);
	}
	
	public void setRepeat(boolean isChecked,int position){
		if(isChecked){
			// Position 0 (Monday) stores "1" and position 6 (Sunday) stores "7".
			repeat[position] = (position + 1) + "";
		}else{
			repeat[position] = "";
		}
	}

	public String getRepeat(){
		StringBuilder sb = new StringBuilder();
		int m  = 0;
		// Finds m, the highest non-empty slot, so the last number appended gets no trailing comma;
		// the loop stops above slot 0, leaving m at 0 when nothing after Monday is checked.
		for(int j = repeat.length - 1; j > 0;j--){
			if(!TextUtils.isEmpty(repeat[j])){
				m = j;
				break;
			}
		}
		// TextUtils.isEmpty skips both null and empty slots. Example: Monday, Wednesday and Sunday
		// checked gives m = 6 and the result "1,3,7"; nothing checked gives m = 0, an empty slot 0
		// and an empty string.
		for(int i = 0; i <= m; i++){
			if(!TextUtils.isEmpty(repeat[i])){
				if(i == m){
					sb.append(repeat[i]);
				}else{
					sb.append(repeat[i] + ",");
				}
			}
		}
		return sb.toString();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.project_task_repeat_choice, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		if (item.getItemId() == R.id.menu_project_task_repeat_choice_complete) {
			Intent intent = new Intent();
			intent.putExtra("repeat", getRepeat());
			// The caller reads the joined string from the "repeat" extra when its result arrives
			// under code 1104.
			setResult(CodeConstans.RESULT_CODE_REPEAT, intent);
			finish();
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

}
