/*
 * A single click callback that receives the clicked View along with an int position.
 */
package com.solsazo.jobchat.interfaces;

import android.view.View;

public interface ShareMenuOnClickListener {

	void onClick(View v, int position);
}
