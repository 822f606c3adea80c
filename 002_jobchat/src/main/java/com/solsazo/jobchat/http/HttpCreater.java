/*
 * Builds request URLs from the saved host and port and sends multipart/form-data POSTs whose
 * response is the server's JSON. requestWithoutSecretUrl reads the application's SharedPreferences
 * on every call, so a changed host or port applies to the next URL built. post2Json writes all
 * text fields first, then each file, then the closing boundary, and only after closing the output
 * does it read and parse the response.
 */
package com.solsazo.jobchat.http;

import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.util.SharedPreferencesHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP请求：拼接接口地址，multipart/form-data 上传文件并解析返回的JSON
 * 
 * 地址为 http://host:port/?act=..&参数..，host取自SharedPreferences中的CodeConstans.HOST
 * (没有时用CodeConstans.DEFAULT_HOST)，端口取自HTTP_PORT(没有时用DEFAULT_HTTP_PORT)
 */
public class HttpCreater {

	/** SharedPreferences中HTTP端口的键 */
	public static final String HTTP_PORT = "http_port";
	/** 默认HTTP端口 */
	public static final String DEFAULT_HTTP_PORT = "80";

	private static final String CHARSET = "UTF-8";
	private static final String LINE_END = "\r\n";
	/**
	 * Each part starts with "--" plus the boundary, and the body ends with "--", the boundary and
	 * "--".
	 */
	private static final String PREFIX = "--";

	/**
	 * 不带sekey的接口地址：http://host:port/?act=act&key=value...(参数已URL编码)
	 */
	public static String requestWithoutSecretUrl(String act,
			Map<String, String> params) {
		SharedPreferencesHelper preferences = SharedPreferencesHelper
				.getInstance(JobChatApplication.getInstance());
		String host = preferences.getStringValue(CodeConstans.HOST);
		String port = preferences.getStringValue(HTTP_PORT);
		StringBuilder url = new StringBuilder("http://");
		url.append(host == null ? CodeConstans.DEFAULT_HOST : host);
		url.append(":").append(port == null ? DEFAULT_HTTP_PORT : port);
		url.append("/?act=").append(encode(act));
		// Keys and values are form-encoded as UTF-8, so a value "a b" appears as "a+b" and "&" as
		// "%26"; a null key or value throws.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			url.append("&").append(encode(entry.getKey())).append("=")
					.append(encode(entry.getValue()));
		}
		return url.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, CHARSET);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available on the platform, so this only turns the checked exception
			// into an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 以multipart/form-data POST表单字段和文件(字段名为files的键)，返回服务器的JSON
	 */
	public static JSONObject post2Json(String url, Map<String, String> params,
			Map<String, File> files) throws IOException, JSONException {
		// The current time makes the boundary unlikely to appear inside the uploaded data.
		String boundary = "----JobChat" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		try {
			// Waits at most 10 s to connect and 30 s on any single read.
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", CHARSET);
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// 表单字段
			for (Map.Entry<String, String> entry : params.entrySet()) {
				StringBuilder sb = new StringBuilder();
				// Per field: boundary line, Content-Disposition with the field name, a text/plain
				// content type, a blank line, then the value and CRLF.
				sb.append(PREFIX).append(boundary).append(LINE_END);
				sb.append("Content-Disposition: form-data; name=\"")
						.append(entry.getKey()).append("\"").append(LINE_END);
				sb.append("Content-Type: text/plain; charset=").append(CHARSET)
						.append(LINE_END);
				sb.append(LINE_END);
				sb.append(entry.getValue()).append(LINE_END);
				out.write(sb.toString().getBytes(CHARSET));
			}
			// 文件
			for (Map.Entry<String, File> entry : files.entrySet()) {
				File file = entry.getValue();
				StringBuilder sb = new StringBuilder();
				sb.append(PREFIX).append(boundary).append(LINE_END);
				// The map key is the form field name, and the file's own name is sent as filename.
				sb.append("Content-Disposition: form-data; name=\"")
						.append(entry.getKey()).append("\"; filename=\"")
						.append(file.getName()).append("\"").append(LINE_END);
				sb.append("Content-Type: application/octet-stream")
						.append(LINE_END);
				sb.append(LINE_END);
				out.write(sb.toString().getBytes(CHARSET));
				// The file is streamed in 8 KB chunks instead of being loaded whole into memory.
				InputStream in = new FileInputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					in.close();
				}
				// The CRLF after the file bytes separates them from the next boundary line.
				out.write(LINE_END.getBytes(CHARSET));
			}
			out.write((PREFIX + boundary + PREFIX + LINE_END).getBytes(CHARSET));
			out.flush();
			// The body must be complete and closed before the response is read below.
			out.close();

			// HttpURLConnection throws an IOException here for status 400 and above, so only a
			// success body reaches the JSON parse.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					result.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			// The whole body is decoded as UTF-8 and must be a single JSON object, or
			// JSONException is thrown.
			return new JSONObject(result.toString(CHARSET));
		} finally {
			// Runs on every path, a failed upload or parse included, so the connection is released
			// each time.
			conn.disconnect();
		}
	}
}
