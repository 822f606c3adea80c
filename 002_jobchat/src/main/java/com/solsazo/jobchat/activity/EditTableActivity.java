/*
 * Lets the user edit tags shown in a FlowLayout, capped at MAX_TAG_CNT. The editor's done action
 * trims the typed text and adds it through addTag unless indexCotain finds it among tags. addTag
 * inflates a view for a new tag and appends it after the existing ones, refusing with a toast once
 * the cap is reached.
 */
package com.solsazo.jobchat.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.entity.Tag;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.view.FlowLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EditTableActivity extends AbsActionBarActivity {

	private FlowLayout flowLayout;
	private EditText editText;
	/**
	 * addTag refuses only when tags.size() equals this value, so with 10 tags already present a
	 * new one is rejected.
	 */
	private final int MAX_TAG_CNT = 10;
	private List<Tag> tags;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edittable);
		tags = new ArrayList<Tag>();
		initView();
	}

	private void initView() {
		editText = (EditText) findViewById(R.id.tag_edit);
		flowLayout = (FlowLayout) findViewById(R.id.tag_flowlayout);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Reacts only to the keyboard's done action; returning false leaves the event
				// unconsumed so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String text = editText.getText().toString().trim();
					if (text.length() > 0 && indexCotain(text) == -1) {
						addTag(text);
					}
				}
				return false;
			}
		});
	}

	/**
	 * 检测是否已包含标签
	 */
	private int indexCotain(String text) {
		// Stays -1 when no tag has this text.
		int index = -1;
		Iterator<Tag> iterator = tags.iterator();
		while (iterator.hasNext()) {
			Tag tag = iterator.next();
			if (text.equals(tag.getTagText())) {
				index = tags.indexOf(tag);
			}
		}
		return index;
	}

	/**
	 * 添加标签
	 */
	private boolean addTag(String text) {
		int index = tags.size();
		if (index == MAX_TAG_CNT) {
			ToastUtils.showToast(EditTableActivity.this, "标签数已到上限。");
			return false;
		}
		Tag tag = new Tag();
		tag.setTagText(text);

		TextView textView = (TextView) LayoutInflater.from(EditTableActivity.this).inflate(R.layout.activity_edittag,
				flowLayout, false);
		textView.setText(text);
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.isActivated();
			}
		});
		// Inserting at tags.size() places the new view after the existing tags.
		flowLayout.addView(textView, index);
		tags.add(tag);
		return true;
	}

}
