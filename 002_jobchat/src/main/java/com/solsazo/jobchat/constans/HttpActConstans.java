/*
 * Names the string action codes for server operations such as login, register, matters,
 * invitations and chat history. Most are decimal numerals; one is the non-numeric "msgpush".
 * Because the values are strings, compare them with equals, and their numeric order carries no
 * meaning in code. Every value is unique except "207", which two names share.
 */
package com.solsazo.jobchat.constans;

public class HttpActConstans {

	// 找回密码
	public static final String ACT_FINDPWD = "314";

	// 注册
 	public static final String ACT_REGISTER = "103";

	// 登陆
	public static final String ACT_LOGIN = "101";

	// 设置个人资料
	public static final String ACT_EDITPERSONALINFO = "207";

	/**
	 * Has the same value, "207", as ACT_EDITPERSONALINFO, so the two names are interchangeable and
	 * a switch over these strings cannot list both as cases.
	 */
	public static final String ACT_UPDATE_USERINFO = "207";

	// 获取个人资料
	public static final String ACT_GETPERSONALINFO = "209";

	// 获取进度
	public static final String ACT_GETPROGRESS = "106";

	// 消息推送
	public static final String ACT_MESSAGE_PUSH = "msgpush";

	// 创建一个事情
	public static final String ACT_CREATE_DAYLYWORK = "211";

	// 获取所有的项目
	public static final String ACT_GETALLPROJECT = "212";

	// 获取全部项目信息(智能排序)
	public static final String ACT_GETALLPROJECT_INFO = "302";
	/**
	 * Follows "302" in the 30x series, which continues below with 301 and 304 to 307.
	 */
	public static final String ACT_GETALLPROJECT_TASKINFO = "303";
	// 获取任务详细信息
	public static final String ACT_GET_TASKINFO = "301";
	// 更改项目中任务的信息
	public static final String ACT_CHANGE_PROJECTTASK = "304";
	// 操作项目：添加组员和删除
	public static final String ACT_PROJECT_OPERATE = "305";
	// 操作工作事项
	public static final String ACT_WORK_OPERATE = "306";
	// 获取任务完成模板
	public static final String ACT_GET_TEMPLATES = "307";

	// 创建一个项目
	public static final String ACT_CREATE_PROJECT = "213";

	// 获取群列表
	public static final String ACT_GETGROUP = "214";

	// 获取联系人
	public static final String ACT_GETCONTACTS = "218";

	// 获取已收藏
	public static final String ACT_GETCOLLECT = "219";

	// 删除已收藏的消息
	public static final String ACT_DELETE_COLLECT = "220";

	// 获取全部分享
	public static final String ACT_GETSHARE_ALL = "221";

	/**
	 * ACT_ADDSHARE, ACT_GETPLAN and ACT_DELETEPLAN take the consecutive codes 222 to 224, directly
	 * after the share list's 221.
	 */
	public static final String ACT_ADDSHARE = "222";

	public static final String ACT_GETPLAN = "223";

	public static final String ACT_DELETEPLAN = "224";

	// 获取邀请函
	public static final String ACT_GETINVITATIONS = "228";

	// 修改邀请函状态
	public static final String ACT_EDITINVATERINFO = "647";

	// 发送邀请函
	public static final String ACT_SENDINVITATIONS = "312";

	// 修改用户状态
	public static final String ACT_INFOMOPREA = "226";

	// 重置密码
	public static final String ACT_CHANGEPWD = "313";

	// 获取个人关注的事情总数
	public static final String ACT_GETATTENTIONWORK = "315";

	// 获取组织结构
	public static final String ACT_GETDEPARTMENT = "311";
	// 获取所有事情
	public static final String ACT_GETALLWORKS = "300";
	/**
	 * "310" sits in the 3xx block beside the department (311) and all-works (300) codes.
	 */
	public static final String ACT_ACCESS_TOKEN_LOGIN = "310";

	/**
	 * 发送群聊天
	 */
	public static final String ACT_SENDMESSGE = "215";

	// 编辑部门
	public static final String ACT_EDIT_DEPARTMENT = "654";

	// 增加部门
	public static final String ACT_ADD_DEPARTMENT = "655";

	// 删除部门
	public static final String ACT_DELETE_DEPARTMENT = "656";

	// 移动到其他部门
	public static final String ACT_MOVE_MEMBER = "657";

	// 根据搜索net_id查找到用户ID
	public static final String ACT_GET_USER_ID = "97";

	// 获取企业后台信息
	public static final String ACT_GETINFOM = "401";

	// 个人聊天记录
	public static final String ACT_PRIVATE_CHAT_HISTORY = "658";

	/**
	 * Chat-history code "643" is separate from the private history code "658" above and from the
	 * lookups "669" and "670" further down.
	 */
	public static final String ACT_GET_HISTORY_CHAT = "643";

	// 设为重点
	public static final String ACT_SET_MATTER_STAR = "642";

	// @某人
	public static final String ACT_AT_SOMEONE = "641";

	// 获取@的历史记录
	public static final String ACT_GET_SPEAT_HISTORY = "640";

	// 获取个人收藏的消息
	public static final String ACT_GET_MSG_COLLECT = "318";

	// 获取项目参与人
	public static final String ACT_GET_PROJECT_LEAGUER = "636";

	// 增加项目参与者
	public static final String ACT_ADD_PROJECT_LEAGUER = "637";

	// 获取项目中@我的记录
	public static final String ACT_GET_PROJECT_AT_ME = "638";

	// 获取项目详细信息中他的参与者@记录
	public static final String ACT_GET_PROJECT_ITEM_AT = "639";

	// 获取项目总体事情
	public static final String ACT_GET_PROJECT_TASK_LIST = "630";

	// 获取项目任务详细信息
	public static final String ACT_GET_PROJECT_TASK_INFO = "631";

	// 修改项目任务的状态
	public static final String ACT_PROJECT_TASK_OPERATION = "632";

	// 获取项目任务的综合评论
	public static final String ACT_GET_PROJECT_TASK_COMMENT = "633";

	// 综合评论
	public static final String ACT_COMMIT_PROJECT_TASK_COMMENT = "634";

	// 删除综合评论
	public static final String ACT_COMMIT_PROJECT_TASK_DELETE_COMMENT = "635";

	// 获取信息推送设置
	public static final String ACT_GET_INFORM_SETTING_LIST = "651";
	
	//设置消息推送
	public static final String ACT_SET_INFORM_SETTING  ="652";
	
	//私密邀请函
	public static final String ACT_SEND_PRIVATE_INVITATIONS = "646" ;
	/**
	 * The private-invitation codes are declared out of order (646, 649, 650, 648), with the
	 * file-like code 645 placed among them, so look codes up by name, not by position.
	 */
	public static final String ACT_SEND_PRIVATE_INVITATIONS_AGAIN = "649" ;
	public static final String ACT_SHARE_PRIVATE_INVITATIONS = "650" ;
	public static final String ACT_PROJECT_FILE_ZAN = "645" ;
	public static final String ACT_DELETE_PRIVATE_INVITATIONS = "648" ;
	
	/**
	 * Project file listing and deletion use the adjacent pair 607 and 608.
	 */
	public static final String ACT_GET_PROJECTFILE = "607";
	public static final String ACT_DEL_PROJECTFILE = "608";
	
	public static final String ACT_DELETE_PROJECT = "604";
	
	public static final String ACT_QUIT_MATTERS = "606";// 退出事情
	
	//关于成员的
	//广播音频文件
	public static final String ACT_PRIVATE_CHAT_FILE = "660" ;
	/**
	 * Private chat files use 660 and 661, and member and team operations continue through 659 and
	 * 662 to 664.
	 */
	public static final String ACT_PRIVATE_CHAT_FILE_DELETE = "661" ;
	public static final String ACT_DELETE_MEMBER = "659";
	public static final String ACT_GET_TEMINFO = "662";
	public static final String ACT_EDIT_TEMNAME = "663";
	public static final String ACT_EDIT_TEMMANAGER = "664";
	
	//创建新事情
	public static final String ACT_CREATE_MATTER = "602" ;
	public static final String ACT_GET_FILE_INFO = "644" ;
	
	//获取事情列表
	  public static final String ACT_GET_MATTERS = "601" ;
	  public static final String ACT_RECEIPT = "105";//消息回执
	  
	  //删除聊天历史
	  public static final String ACT_DELETE_PRIVATE_CHAT_HISTORY = "671" ;
	  /**
	   * Matter chat history lookup is "669", next to the private-history deletions 671 and 672.
	   */
	  public static final String ACT_FIND_MATTER_CHAT_HISTORY = "669";
	  
	  /**
	   * The remaining codes mix low 1xx values (104, 100, 102) with the 665 to 672 block, so
	   * numeric grouping here does not follow feature.
	   */
	  public static final String ACT_UPDATEAPK = "104";
	  public static final String ACT_SETICON = "100";
	  public static final String ACT_REGISTER_BYEPHONE = "665";
	  public static final String ACT_PHONE_REGISTER = "666";
	  public static final String ACT_PRIVATE_FILE_INFO = "668";
	  //匿名用户相关
	  public static final String ACT_CHECK_AUTHCODE = "667";
	  public static final String ACT_FIND_PRIVATE_CHAT_HISTORY = "670";
	  public static final String ACT_DELETE_ONE_CHAT= "672";
	  public static final String ACT_LOGOUT = "102" ;
	
}
