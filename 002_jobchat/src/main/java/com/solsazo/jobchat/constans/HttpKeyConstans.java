/*
 * Lists request parameter names, such as "uname" for the user name and "p" for the page, together
 * with the fixed values some of them take.
 */
package com.solsazo.jobchat.constans;

public class HttpKeyConstans {

	public static final String DEVICE = "device";

	public static final String ID = "id";

	public static final String SEKEY = "sekey";

	public static final String USERNAME = "uname";

	public static final String PASSWORD = "pwd";

	public static final String REAL_NAME = "real_name";

	public static final String COMPANY_NAME = "company_name";

	public static final String EMAIL = "email";
	public static final String MATTER_ID = "matter_id";

	public static final String TASK_FINAISH = "task_finish";

	/**
	 * The values "1" and "2" go with the task_finish key; PROJECT_TASK_FINAISH_1 and _2 repeat
	 * them for project_task_finish.
	 */
	public static final String TASK_FINAISH_1 = "1";

	public static final String TASK_FINAISH_2 = "2";
	
	public static final String OPERATE_ID = "operate_id";
	
	public static final String PROJECT_TASK_FINAISH = "project_task_finish";
	
	public static final String PROJECT_TASK_FINAISH_1 = "1";
	
	public static final String PROJECT_TASK_FINAISH_2 = "2";
	
	public static final String FILE_TYPE = "type";
	public static final String VERSION = "version";
	
	public static final String PAGE = "p";
	
	public static final String MOBILETYPE = "mobiletype";
}
