/*
 * Shows one toast at a time through a static Handler. Each showToast stores the context and text
 * in static fields, posts a cancel message if a toast exists, then posts a show message. The
 * handler builds the toast from those fields when it runs, so two quick calls both show the later
 * text.
 */
package com.solsazo.jobchat.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class ToastUtils {

	private static final int SHOW_TOAST = 1;
	private static final int CANCEL_TOAST = 2;
	private static Context context;
	private static String message;
	private static Toast toast;
	/**
	 * The no-argument constructor binds the handler to the looper of the thread that first
	 * initialises this class.
	 */
	private final static Handler handler = new Handler() {
		public void handleMessage(final android.os.Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case SHOW_TOAST:
					try {
						toast = Toast.makeText(context, message,100);
						
						toast.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case CANCEL_TOAST:
					try {
						toast.cancel();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	
	public static void initToast(){
		// Code 0 matches no case, so this only forces the class and its handler to be created on
		// the calling thread.
		handler.sendEmptyMessage(0);
	}
	
	public static void showToast(Context context,String message){
		
		ToastUtils.context=context;
		ToastUtils.message=message;
		
		if(toast!=null){
			handler.sendEmptyMessage(CANCEL_TOAST);
		}
		handler.sendEmptyMessage(SHOW_TOAST);
	}
	
	public static void showToast(Context context,Object message){
		
		ToastUtils.context=context;
		// A null message keeps the earlier text and shows nothing, though a toast on screen is
		// still cancelled.
		if(message!=null){
			ToastUtils.message=message.toString();
		}
		
		if(toast!=null){
			handler.sendEmptyMessage(CANCEL_TOAST);
		}
		if(message!=null){
			handler.sendEmptyMessage(SHOW_TOAST);
		}
	}
	
	public static void showToast(Context context,int id){

		ToastUtils.context=context;
		ToastUtils.message=context.getString(id);
		
		if(toast!=null){
			handler.sendEmptyMessage(CANCEL_TOAST);
		}
		handler.sendEmptyMessage(SHOW_TOAST);
	}
	
}
