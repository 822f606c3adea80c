/*
 * Stand-in for the GridPasswordView library (com.jungly.gridpasswordview), written from the app's
 * calls: a view inflated from layouts that takes up to six typed digits, hidden until
 * togglePasswordVisibility shows them.
 */
package com.jungly.gridpasswordview;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

public class GridPasswordView extends LinearLayout {

	private static final int PASSWORD_LENGTH = 6;

	private final EditText inputView;
	private boolean passwordVisible = false;

	public GridPasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		inputView = new EditText(context);
		inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
		inputView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(PASSWORD_LENGTH) });
		inputView.setGravity(Gravity.CENTER);
		inputView.setSingleLine(true);
		inputView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		addView(inputView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
	}

	/**
	 * The digits typed so far; "" when none.
	 */
	public String getPassWord() {
		return inputView.getText().toString();
	}

	/**
	 * Switches between showing the digits and hiding them behind dots.
	 */
	public void togglePasswordVisibility() {
		passwordVisible = !passwordVisible;
		inputView.setTransformationMethod(passwordVisible ? null
				: PasswordTransformationMethod.getInstance());
		inputView.setSelection(inputView.getText().length());
	}
}
