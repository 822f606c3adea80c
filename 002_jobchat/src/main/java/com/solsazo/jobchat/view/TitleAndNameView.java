/*
 * Compound view that inflates view_title_val into itself and shows a title, with a colon appended,
 * beside a value. The code-built constructor chains to the XML constructor, so the layout is
 * inflated and both TextViews are found before the text is set.
 */
package com.solsazo.jobchat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsazo.jobchat.R;

public class TitleAndNameView extends LinearLayout {

    private TextView tv_title,tv_val;

    public TitleAndNameView(Context context, String title,String val) {
        this(context,null);
        setTitle(title,val);
    }

    public TitleAndNameView( Context context, AttributeSet attrs) {
        super(context, attrs);

        // Passing true attaches the inflated children to this view, so the findViewById calls
        // below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_title_val, this,true);
        tv_title = (TextView) findViewById(R.id.title);
        tv_val = (TextView) findViewById(R.id.val);

    }

    public void setTitle(String title,String val) {
        // For example, "Name" shows as "Name:", and a null title shows as "null:".
        tv_title.setText(title+":");
        tv_val.setText(val);
    }

}
