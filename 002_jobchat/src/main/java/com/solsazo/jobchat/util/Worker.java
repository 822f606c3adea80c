/*
 * A HandlerThread that starts itself in its constructor, so getLooper, which waits for the
 * thread's looper, can be called right after construction.
 */
package com.solsazo.jobchat.util;

import android.content.Context;
import android.os.HandlerThread;

/**
 * 后台工作线程：创建即启动，通过getLooper()取得它的Looper，
 * 用 new Handler(worker.getLooper()) 把任务放到这个线程上执行
 */
public class Worker extends HandlerThread {

	public Worker(Context context) {
		this(context, "Worker");
	}

	public Worker(Context context, String name) {
		super(name);
		start();
	}
}
