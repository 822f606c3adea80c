/*
 * Shows a text message from a file and turns edited text into a new .txt file for the chat to
 * send. onCreate reads the file named by the "filePath" extra into the editor as UTF-8 and keeps
 * that text in shownText. onClick compares the editor against shownText and writes a file only
 * when the text is non-blank and changed, then finishes with the same result code either way.
 */
package com.solsazo.jobchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.FileFromLocalUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;

/**
 * 文本消息：写一段文字存为txt，或显示已下载的txt(extra "filePath")
 *
 * Sending finishes with result 1101 and "result" = the path of the .txt written, which the chat
 * uploads. An unchanged text from "filePath" finishes with 1101 and no "result".
 */
public class ProjectMsgTextActivity extends AbsActionBarActivity implements View.OnClickListener {
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private EditText etText;
	/**
	 * Holds the text loaded from "filePath", or stays empty when no file was given, so without a
	 * file any non-blank text counts as changed.
	 */
	private String shownText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_msg_text);
		setActionBarTitle(getResources().getString(R.string.all_back));
		etText = (EditText) findViewById(R.id.et_project_msg_text);
		findViewById(R.id.btn_project_msg_text_send).setOnClickListener(this);

		String filePath = getIntent().getStringExtra("filePath");
		if (filePath != null) {
			try {
				FileInputStream in = new FileInputStream(filePath);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				// Collects the whole file in 4 KB chunks before decoding, so a multi-byte UTF-8
				// character split across two reads is still decoded whole.
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				in.close();
				shownText = new String(out.toByteArray(), UTF_8);
				etText.setText(shownText);
			} catch (Exception e) {
				// A missing or unreadable file leaves the editor empty and shownText unchanged.
				ExceptionUtil.handleException(e);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Whitespace-only text is treated as empty, but the change check below compares untrimmed
		// text, so adding a trailing space counts as a change.
		String text = etText.getText().toString();
		Intent intent = new Intent();
		// 内容有改动才写新的txt并上传
		if (!TextUtils.isEmpty(text.trim()) && !text.equals(shownText)) {
			try {
				// The file name is the current time in milliseconds, so each send creates a new
				// file in the text cache directory.
				File file = new File(FileFromLocalUtil.getTextCachePath(), System.currentTimeMillis() + ".txt");
				FileOutputStream out = new FileOutputStream(file);
				out.write(text.getBytes(UTF_8));
				out.close();
				intent.putExtra("result", file.getAbsolutePath());
			} catch (Exception e) {
				// If writing fails, the result is still returned, but without "result", just as
				// for unchanged text.
				ExceptionUtil.handleException(e);
			}
		}
		setResult(CodeConstans.RESULT_CODE_MSG_TEXT, intent);
		finish();
	}
}
