/*
 * Collects the JSON keys for task data: task lists and their projects, benchmark lists, creator
 * and participant details, progress and result entries, review state, and time ranges. Keys ending
 * in "_extra_title" name display rows that are added on top of the stored data when a task is
 * created, edited or has its progress changed. Some constants share a value with JsonConstans,
 * such as CONTENT. USER_ID here is "user_id" rather than the "id" used by JsonConstans.USER_ID, so
 * the right class must be picked for each payload.
 */
package com.solsazo.jobchat.constans;

/**
 * json返回数据 信息
 * 
 */
public class JsonTaskConstans {

	/* task列表，项目名称*/
	public static final String PROJECT_NAME = "project_name";	
	
	// 任务指标数据
	public static final String BENCHMARK_LIST = "benchmarks";	
	
	// 指标数据,是否管理界面使用
	public static final String CAN_DEL_BANCHMARK = "can_del_benchmark";	
	
	// 创建人名字
	public static final String MANAGER_NAME = "manager_name";
	// 创建人头像
	public static final String MANAGER_AVATER = "manager_avater";
	
	public static final String PROCCESS_CHECK = "proccess_check";
	
	public static final String ON_CHECK = "on_check";	 // 是否处于审核状态的任务 0-正常状态（正常进展数据） 1-待审核状态
	
	public static final String CLIENT = "client";
	
	public static final String ID = "id";   // task的Id
	
	public static final String TASK = "task";
	
	// 执行用户列表
	public static final String EXECUTE_USER = "execute_user";
	
	public static final String RESULTS = "results";
	
	public static final String TITLE = "title"; 
	
	public static final String COMMENTS = "comments"; 
	
	public static final String CONTENT = "content"; 
	
	public static final String STATUS = "status"; 
	
	public static final String PROCCESS = "proccess";
	
	public static final String NAME_TITLE = "name_title";   // 左边名字标题
	
	public static final String TASK_EXCEPT = "task_except";
	
	/**
	 * Singular "result", distinct from RESULTS above and from JsonConstans.RESULT, whose value is
	 * "is_ok".
	 */
	public static final String RESULT = "result"; 
	
	// 更改进展使用，再原来进展的基础上添加状态数据
	public static final String TASK_EXCEPT_EXTRA_TITLE = "task_except_extra_title"; 
	/**
	 * The constant name repeats PROCCESS but the value is "proccess_extra_title"; lookups match on
	 * the value only.
	 */
	public static final String PROCCESS_PROCCESS_EXTRA_TITLE = "proccess_extra_title"; 
	public static final String RESULTS_EXTRA_TITLE = "results_extra_title"; 
	
//------------新建，或者修改task数据-----------------------
	// 参与人
	public static final String USER_NAME = "user_name"; 
	public static final String USER_ID = "user_id"; 
	public static final String USER_AVATER = "user_avater"; 
	
	// extra_title，所有确定选择的任务数据
	public static final String USER_EXTRA_TITLE = "user_extra_title"; 
	public static final String MANAGER_EXTRA_TITLE = "manager_extra_title"; 
	public static final String CONTENT_EXTRA_TITLE = "content_extra_title"; 
	public static final String TASK_TYPE_EXTRA_TITLE = "task_type_extra_title"; 
	
	
	/**
	 * Paired with END_TIME; BEGIN_END_TIME below names the combined display row for the two.
	 */
	public static final String BEGIN_TIME = "begin_time"; 
	public static final String END_TIME = "end_time"; 
	
	//开始结束时间展示数据
	public static final String BEGIN_END_TIME = "begin_to_end_time_extra_title"; 
	
	
	public static final String MANAGER_ID = "manager_id"; 
	
	
	public static final String FINISH_TIME = "finish_time"; 
	public static final String DATE = "date"; 
}
