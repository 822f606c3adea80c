package com.solsazo.jobchat.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task detail built from a response object. Several response keys can feed one field, and in the
 * JSON constructor the key read last wins.
 */
public class ProjectTaskInfo extends MEntity {

	private static final long serialVersionUID = 1L;
	/**
	 * Field task_id : 任务ID
	 */
	private String task_id;
	/**
	 * Field project_name : 项目名称
	 */
	private String project_name;
	/**
	 * Field name : 任务名称
	 */
	private String name;
	/**
	 * Field create_time : 发布时间
	 */
	private String create_time;
	/**
	 * Field begin_time : 开始时间
	 */
	private String begin_time;
	/**
	 * Field end_time : 结束时间
	 */
	private String end_time;
	/**
	 * Field begin_to_end_time_extra_title : 开始至结束时间
	 */
	private String begin_to_end_time_extra_title;
	/**
	 * Field finish_time : 完成时间
	 */
	private String finish_time;
	/**
	 * Field status : 当前状态
	 */
	private String status;
	/**
	 * Field manager_id : 管理者ID
	 */
	private String manager_id;
	/**
	 * Filled from the response key "user_id", not from a key of its own name.
	 */
	private String create_manager_id;
	/**
	 * Field manager_name : 管理者名字
	 */
	private String manager_name;
	/**
	 * Field manager_avater : 管理者头像
	 */
	private String manager_avater;
	/**
	 * Stored as given and never read by the JSON constructor itself.
	 */
	private String client;
	/**
	 * Field proccess : 项目进度
	 */
	private int proccess;
	/**
	 * Field content : 任务内容
	 */
	private String content;
	/**
	 * Stays 0 when "proccess_check" is absent, so 0 cannot tell a missing value from a real 0.
	 */
	private int proccess_check;
	/**
	 * Field executors : 执行人列表
	 */
	private ArrayList<Executor> executors;
	/**
	 * Field comments : 评论列表
	 */
	private ArrayList<Comments> comments;
	/**
	 * Field newComment : 最新一条评论
	 */
	private Comments newComment;
	/**
	 * Field indicators : 任务指标列表
	 */
	private ArrayList<TaskIndicators> indicators;
	/**
	 * Field operate : 可操作列表
	 */
	private List<String> operate;
	/**
	 * Never filled by the JSON constructor, so it stays null unless set from outside.
	 */
	private ArrayList<ProjectTaskInfo> projectTaskInfos;
	private String level;
	private String check_time;
	private String check_week;

	public ProjectTaskInfo() {
		super();
	}

	/**
	 * Keys are read in a fixed order. When several keys map to one field, the later key overwrites
	 * the earlier, so reordering these checks changes which value survives.
	 */
	public ProjectTaskInfo(JSONObject jsonObject) throws JSONException {
		if (jsonObject.has("project_name"))
			setProject_name(jsonObject.getString("project_name"));
		if (jsonObject.has("name"))
			setName(jsonObject.getString("name"));
		if (jsonObject.has("create_time"))
			setCreate_time(jsonObject.getString("create_time"));
		if (jsonObject.has("begin_time"))
			setBegin_time(jsonObject.getString("begin_time"));
		if (jsonObject.has("end_time"))
			setEnd_time(jsonObject.getString("end_time"));
		if (jsonObject.has("begin_to_end_time_extra_title"))
			setBegin_to_end_time_extra_title(jsonObject.getString("begin_to_end_time_extra_title"));
		if (jsonObject.has("finish_time"))
			setFinish_time(jsonObject.getString("finish_time"));
		if (jsonObject.has("status"))
			setStatus(jsonObject.getString("status"));
		if (jsonObject.has("manager_id"))
			setManager_id(jsonObject.getString("manager_id"));
		// The "user_id" key goes to create_manager_id, not manager_id.
		if (jsonObject.has("user_id"))
			setCreateManagerId(jsonObject.getString("user_id"));
		// Comes after "manager_id", so "assigner_id" wins when both keys are present.
		if(jsonObject.has("assigner_id"))
			setManager_id(jsonObject.getString("assigner_id"));
		if (jsonObject.has("manager_name"))
			setManager_name(jsonObject.getString("manager_name"));
		// Priority for the name, lowest to highest: "manager_name", "user_name",
		// "assigner_real_name".
		if (jsonObject.has("user_name"))
			setManager_name(jsonObject.getString("user_name"));
		if (jsonObject.has("assigner_real_name"))
			setManager_name(jsonObject.getString("assigner_real_name"));
		if (jsonObject.has("manager_avater"))
			setManager_avater(jsonObject.getString("manager_avater"));
		// Priority for the avatar, lowest to highest: "manager_avater", "user_avater",
		// "assigner_logo".
		if (jsonObject.has("user_avater"))
			setManager_avater(jsonObject.getString("user_avater"));
		if (jsonObject.has("assigner_logo"))
			setManager_avater(jsonObject.getString("assigner_logo"));
		if (jsonObject.has("client"))
			setClient(jsonObject.getString("client"));
		// getInt throws JSONException when the value cannot be read as a number, and that aborts
		// the whole constructor.
		if (jsonObject.has("proccess"))
			setProccess(jsonObject.getInt("proccess"));
		if (jsonObject.has("content"))
			setContent(jsonObject.getString("content"));
		// "info" overrides "content" when both keys are present.
		if (jsonObject.has("info"))
			setContent(jsonObject.getString("info"));
		if (jsonObject.has("proccess_check"))
			setProccess_check(jsonObject.getInt("proccess_check"));
		// The task id comes from the "id" key.
		if (jsonObject.has("id"))
			setTask_id(jsonObject.getString("id"));
		if (jsonObject.has("level"))
			setLevel(jsonObject.getString("level"));

		// 执行人列表
		if (jsonObject.has("execute_user")) {
			JSONArray jsonArray = jsonObject.getJSONArray("execute_user");
			// An empty array leaves executors null rather than an empty list, so callers must
			// null-check the list.
			if (jsonArray != null && jsonArray.length() > 0) {
				executors = new ArrayList<Executor>();
				for (int i = 0; i < jsonArray.length(); i++) {
					// The cast throws ClassCastException if an element is not an object. The
					// failing element stops the whole parse.
					executors.add(new Executor((JSONObject) jsonArray.get(i)));
				}
			}
		}
		// 可操作列表
		if (jsonObject.has("button_array")) {
			JSONArray array = jsonObject.getJSONArray("button_array");
			// Unlike the other lists, this one is created even for an empty array. A present but
			// empty "button_array" gives an empty list, and a missing one gives null.
			operate = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				operate.add(array.getString(i));
			}
		}
		// 评论列表
		if (jsonObject.has("comments")) {
			JSONArray jsonArray = jsonObject.getJSONArray("comments");
			if (jsonArray != null && jsonArray.length() > 0) {
				// An empty array leaves comments null rather than an empty list.
				comments = new ArrayList<Comments>();
				for (int i = 0; i < jsonArray.length(); i++) {
					comments.add(new Comments((JSONObject) jsonArray.get(i)));
				}
			}
		}
		// 最新一条评论
		if (jsonObject.has("dp")) {
			JSONObject jsonObj = jsonObject.getJSONObject("dp");

			setNewComment(new Comments(jsonObj));
		}

		// 指标列表
		if (jsonObject.has("benchmarks")) {
			JSONArray jsonArray = jsonObject.getJSONArray("benchmarks");
			if (jsonArray != null && jsonArray.length() > 0) {
				// An empty array leaves indicators null rather than an empty list.
				indicators = new ArrayList<TaskIndicators>();
				for (int i = 0; i < jsonArray.length(); i++) {
					indicators.add(new TaskIndicators((JSONObject) jsonArray.get(i)));
				}
			}
		}
		if (jsonObject.has("check_time"))
			setCheckTime(jsonObject.getString("check_time"));
		if (jsonObject.has("check_week"))
			setCheckWeek(jsonObject.getString("check_week"));
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	/**
	 * @return the newComment
	 */
	public Comments getNewComment() {
		return newComment;
	}

	/**
	 * @param newComment the newComment to set
	 */
	public void setNewComment(Comments newComment) {
		this.newComment = newComment;
	}

	/**
	 * @return the project_name
	 */
	public String getProject_name() {
		return project_name;
	}

	/**
	 * @param project_name the project_name to set
	 */
	public void setProject_name(String project_name) {
		this.project_name = project_name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the create_time
	 */
	public String getCreate_time() {
		return create_time;
	}

	/**
	 * @param create_time the create_time to set
	 */
	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	/**
	 * @return the begin_time
	 */
	public String getBegin_time() {
		return begin_time;
	}

	/**
	 * @param begin_time the begin_time to set
	 */
	public void setBegin_time(String begin_time) {
		this.begin_time = begin_time;
	}

	/**
	 * @return the end_time
	 */
	public String getEnd_time() {
		return end_time;
	}

	/**
	 * @param end_time the end_time to set
	 */
	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	/**
	 * @return the begin_to_end_time_extra_title
	 */
	public String getBegin_to_end_time_extra_title() {
		return begin_to_end_time_extra_title;
	}

	/**
	 * @param begin_to_end_time_extra_title the begin_to_end_time_extra_title to set
	 */
	public void setBegin_to_end_time_extra_title(String begin_to_end_time_extra_title) {
		this.begin_to_end_time_extra_title = begin_to_end_time_extra_title;
	}

	/**
	 * @return the finish_time
	 */
	public String getFinish_time() {
		return finish_time;
	}

	/**
	 * @param finish_time the finish_time to set
	 */
	public void setFinish_time(String finish_time) {
		this.finish_time = finish_time;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the manager_id
	 */
	public String getManager_id() {
		return manager_id;
	}

	/**
	 * @param manager_id the manager_id to set
	 */
	public void setManager_id(String manager_id) {
		this.manager_id = manager_id;
	}

	/**
	 * @return the manager_name
	 */
	public String getManager_name() {
		return manager_name;
	}

	/**
	 * @param manager_name the manager_name to set
	 */
	public void setManager_name(String manager_name) {
		this.manager_name = manager_name;
	}

	/**
	 * @return the manager_avater
	 */
	public String getManager_avater() {
		return manager_avater;
	}

	/**
	 * @param manager_avater the manager_avater to set
	 */
	public void setManager_avater(String manager_avater) {
		this.manager_avater = manager_avater;
	}
	
	/**
	 * @return the create_manager_id
	 */
	public String getCreateManagerId() {
		return create_manager_id;
	}

	/**
	 * @param managerId the create_manager_id to set
	 */
	public void setCreateManagerId(String managerId) {
		this.create_manager_id = managerId;
	}

	/**
	 * @return the client
	 */
	public String getClient() {
		return client;
	}

	/**
	 * @param client the client to set
	 */
	public void setClient(String client) {
		this.client = client;
	}

	/**
	 * @return the proccess
	 */
	public int getProccess() {
		return proccess;
	}

	/**
	 * @param proccess the proccess to set
	 */
	public void setProccess(int proccess) {
		this.proccess = proccess;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return the proccess_check
	 */
	public int getProccess_check() {
		return proccess_check;
	}

	/**
	 * @param proccess_check the proccess_check to set
	 */
	public void setProccess_check(int proccess_check) {
		this.proccess_check = proccess_check;
	}

	/**
	 * @return the executors
	 */
	public List<Executor> getExecutors() {
		return executors;
	}

	/**
	 * @param executors the executors to set
	 */
	public void setExecutors(ArrayList<Executor> executors) {
		this.executors = executors;
	}

	/**
	 * @return the comments
	 */
	public List<Comments> getComments() {
		return comments;
	}

	/**
	 * @param comments the comments to set
	 */
	public void setComments(ArrayList<Comments> comments) {
		this.comments = comments;
	}

	/**
	 * @return the indicators
	 */
	public List<TaskIndicators> getIndicators() {
		return indicators;
	}

	/**
	 * @param indicators the indicators to set
	 */
	public void setIndicators(ArrayList<TaskIndicators> indicators) {
		this.indicators = indicators;
	}

	/**
	 * @return the task_id
	 */
	public String getTask_id() {
		return task_id;
	}

	/**
	 * @param task_id the task_id to set
	 */
	public void setTask_id(String task_id) {
		this.task_id = task_id;
	}

	/**
	 * @return the operate
	 */
	public List<String> getOperate() {
		return operate;
	}

	/**
	 * @param operate the operate to set
	 */
	public void setOperate(List<String> operate) {
		this.operate = operate;
	}

	public void setCheckTime(String checkTime) {
		this.check_time = checkTime;
	}

	public String getCheckTime() {
		return check_time;
	}
	
	public void setCheckWeek(String checkWeek) {
		this.check_week = checkWeek;
	}

	public String getCheckWeek() {
		return check_week;
	}
}
