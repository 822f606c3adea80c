/*
 * Key strings naming a task, its id and an "issingle" flag, kept together for code that passes
 * task data by key.
 */
package com.solsazo.jobchat.constans;

public class TaskConstans {
	
	public static final String TASK = "task";
	public static final String TASK_ID = "taskId";
	public static final String IS_SINGLE = "issingle";	
	
	
	//跳转指标需要的，参与人信息
	public static final String CHECK_USERS = "check_users";

}
