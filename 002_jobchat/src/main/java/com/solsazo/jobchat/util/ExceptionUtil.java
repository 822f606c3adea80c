/*
 * Handles caught exceptions by build type. In release builds the stack trace goes into a local
 * StringWriter; otherwise it is printed to standard error.
 */
package com.solsazo.jobchat.util;

import com.solsazo.jobchat.application.JobChatApplication;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

	/**
	 * 处理异常的地方，根据不同的版本进行不同的处理
	 * @param e
	 * 正式版本，把异常堆栈写入字符串
	 * 其他版本，打印异常日志
	 */
	public static void handleException(Exception e){
		
		if(JobChatApplication.isRelease){
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
		}else {
			e.printStackTrace();
		}
	}
}
