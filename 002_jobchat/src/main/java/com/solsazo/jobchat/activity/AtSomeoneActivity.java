/*
 * Shows a multiple-choice list backed by a LeaguerAdapter built with null data, with helpers that
 * check, uncheck or query rows by position. Tapping a row toggles its check state through the
 * ListView's choice mode and refreshes the adapter so rows redraw. The confirm menu item is
 * consumed without any further action.
 */
package com.solsazo.jobchat.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.adapter.LeaguerAdapter;

public class AtSomeoneActivity extends AbsActionBarActivity implements AdapterView.OnItemClickListener{
	private ListView listView;
	private LeaguerAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_at_someone);
		initViews();
		initValues();
	}
	private void initViews() {
		listView = (ListView) findViewById(R.id.lv_at_someone);
	}
	private void initValues() {
		setActionBarTitle(getResources().getString(R.string.all_back));
		setCenterTitle(R.string.at_someone_title);
		adapter = new LeaguerAdapter(this, null);
		listView.setAdapter(adapter);
		// Multiple choice makes the ListView keep each row's checked state itself, which the
		// helper methods below read and set.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(this);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Checks every position from 0 to the adapter's current count minus one.
	 */
	public void selectedAll(){
		for(int i= 0;i<adapter.getCount();i++){
			listView.setItemChecked(i, true);
		}
		
	}
	public void unSelectedAll(){
		listView.clearChoices();
	}
	public boolean isItemChecked(int position){
		return listView.isItemChecked(position);
	}
	public void setItemChecked(int position,boolean checked){
		listView.setItemChecked(position, checked);
	}

	public void getItem(){
		listView.getCheckedItemPositions();
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.at_someone, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Returning true marks the confirm item as handled, so the superclass never sees it.
		if (id == R.id.menu_at_someone_comfirm) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
