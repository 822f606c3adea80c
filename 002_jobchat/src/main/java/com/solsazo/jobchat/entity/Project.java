/*
 * Represents a project as built from a server JSON object, including its tasks, remarks, related
 * projects and discussion group. The JSON constructor reads each key only when it is present.
 * Several keys differ from the field names: project_name fills name, project_id fills id,
 * leader_id fills user_id, desc fills info and is_guanzhu fills is_attention. The constructor
 * turns nested arrays into lists of their own entity types, and parses relate_project through this
 * same constructor. It never fills link_project_id, company_id, user_id_configs, client,
 * userlevel, finish_time, create_time, is_delete, follow_id_configs, iscreate or
 * proccess_extra_title; only the setters fill them.
 */
package com.solsazo.jobchat.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solsazo.jobchat.dao.User;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Project extends MEntity {

	private static final long serialVersionUID = 1L;

	String id; // "项目主键",

	private String link_project_id;//: "关联项目主键",
	String name; // "项目名称",

	String company_id; // "公司"
	String user_id; // "领导",
	String user_id_configs;
	String info; // "客情",
	String begin_time; // "开始时间",
	String end_time; // "结束时间",
	String finish_time; // "实际完成时间",
	/**
	 * An int, so when project_level is absent it stays 0 and cannot be told apart from a level of
	 * 0 sent by the server; status and proccess behave the same way.
	 */
	int level; // "项目级别",
	String client; // "客户",
	String userlevel;
	int status; // "项目状态",
	String create_time; // "创建时间",
	String is_delete; // "是否删除标识"
	private List<User> follow_id_configs; // "成员列表",
	private List<ProjectTaskInfo> task; // "任务列表",
	/**
	 * The field initializer runs before either constructor body, and the JSON constructor never
	 * overwrites this value, so a parsed project always starts at "1".
	 */
	private String is_effect = "1";
	private String iscreate;
	String project_leader;
	private int proccess;
	private String proccess_extra_title;
	private String project_level_extra_title;
	private String project_begin_end_extra_title;
	private String status_extra_title;
	private List<String> operates;
	private List<Remark> remarks;
	private List<Project> relate_project;
	private Group group;
	private String leader_avater;
	private String is_attention;

	public Project(){
	}
	/**
	 * A present key that cannot be read as the requested type throws JSONException. This includes
	 * a non-numeric value read with getInt or a non-array value for task_list, and it aborts the
	 * whole parse, including the parse of any nested related project.
	 */
	public Project(JSONObject obj) throws JSONException{
		if(obj.has("project_name"))
			this.setName(obj.getString("project_name"));//name
		if(obj.has("project_id"))
			this.setId(obj.getString("project_id"));//id
		if(obj.has("leader_id"))
			this.setUser_id(obj.getString("leader_id"));//user_id
		if(obj.has("project_leader"))
			this.setProject_leader(obj.getString("project_leader"));
		if(obj.has("project_level"))
			this.setLevel(obj.getInt("project_level"));
		if(obj.has("status"))
			this.setStatus(obj.getInt("status"));
		if(obj.has("begin_time"))
			this.setBegin_time(obj.getString("begin_time"));
		if(obj.has("end_time"))
			this.setEnd_time(obj.getString("end_time"));
		if(obj.has("proccess"))
			this.setProccess(obj.getInt("proccess"));
		if(obj.has("project_level_extra_title"))
			this.setProject_level_extra_title(obj.getString("project_level_extra_title"));
		if(obj.has("project_begin_end_extra_title"))
			this.setProject_begin_end_extra_title(obj.getString("project_begin_end_extra_title"));
		if(obj.has("desc"))
			this.setInfo(obj.getString("desc"));
		if(obj.has("is_guanzhu"))
			this.setIs_attention(obj.getString("is_guanzhu"));
		// task stays null both when task_list is absent and when it is an empty array, so callers
		// must check for null rather than for an empty list.
		if(obj.has("task_list")){

			JSONArray taskList = obj.getJSONArray("task_list");
			if(taskList!=null&&taskList.length()>0){
				task = new ArrayList<ProjectTaskInfo>();
				for(int index=0;index<taskList.length();index++){
					ProjectTaskInfo projectTaskInfo = new ProjectTaskInfo(taskList.getJSONObject(index));
					task.add(projectTaskInfo);
				}
			}
		}
		if(obj.has("status_extra_title"))
			this.setStatus_extra_title(obj.getString("status_extra_title"));
		if(obj.has("button_array")){
			// The button_array JSON is turned back into text and read by Gson into a List<String>.
			// For example ["a","b"] becomes a two-element list, and an absent key leaves operates
			// null.
			Gson gson = new Gson();
			Type type = new TypeToken<List<String>>(){}.getType();
			String operatesStr = obj.getJSONArray("button_array").toString();
			operates = gson.fromJson(operatesStr,type);
		}
		if(obj.has("remark")){
			JSONArray array = obj.getJSONArray("remark");
			// Unlike task, remarks becomes an empty list whenever the remark key is present, even
			// if its array is empty.
			remarks = new ArrayList<Remark>();
			if(array!=null&&array.length()>0){
				for(int index=0;index<array.length();index++){
					Remark remark = new Remark(array.getJSONObject(index));
					remarks.add(remark);
				}
			}
		}
		if(obj.has("relate_project")){
			// Each related project is parsed by this same constructor, so its own relate_project
			// entries are parsed in turn. The recursion goes only as deep as the JSON nesting.
			relate_project = new ArrayList<Project>();
			JSONArray array = obj.getJSONArray("relate_project");
			for(int index=0;index<array.length();index++){
				Project project = new Project(array.getJSONObject(index));
				relate_project.add(project);
			}
		}

		if(obj.has("relate_discuss")){
			// relate_discuss must be a JSON object, which Group parses. If the key is absent,
			// group stays null.
			JSONObject groupObj = obj.getJSONObject("relate_discuss");
			group = new Group(groupObj);
		}
		if(obj.has("leader_avater"))
			setLeader_avater(obj.getString("leader_avater"));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLink_project_id() {
		return link_project_id;
	}

	public void setLink_project_id(String link_project_id) {
		this.link_project_id = link_project_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompany_id() {
		return company_id;
	}

	public void setCompany_id(String company_id) {
		this.company_id = company_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUser_id_configs() {
		return user_id_configs;
	}

	public void setUser_id_configs(String user_id_configs) {
		this.user_id_configs = user_id_configs;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getBegin_time() {
		return begin_time;
	}

	public void setBegin_time(String begin_time) {
		this.begin_time = begin_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getFinish_time() {
		return finish_time;
	}

	public void setFinish_time(String finish_time) {
		this.finish_time = finish_time;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getUserlevel() {
		return userlevel;
	}

	public void setUserlevel(String userlevel) {
		this.userlevel = userlevel;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getIs_delete() {
		return is_delete;
	}

	public void setIs_delete(String is_delete) {
		this.is_delete = is_delete;
	}

	public List<User> getFollow_id_configs() {
		return follow_id_configs;
	}

	public void setFollow_id_configs(List<User> follow_id_configs) {
		this.follow_id_configs = follow_id_configs;
	}

	public List<ProjectTaskInfo> getTask() {
		return task;
	}

	public void setTask(List<ProjectTaskInfo> task) {
		this.task = task;
	}

	public String getIs_effect() {
		return is_effect;
	}

	public void setIs_effect(String is_effect) {
		this.is_effect = is_effect;
	}

	public String getIscreate() {
		return iscreate;
	}

	public void setIscreate(String iscreate) {
		this.iscreate = iscreate;
	}

	public String getProject_leader() {
		return project_leader;
	}

	public void setProject_leader(String project_leader) {
		this.project_leader = project_leader;
	}

	public int getProccess() {
		return proccess;
	}

	public void setProccess(int proccess) {
		this.proccess = proccess;
	}

	public String getProccess_extra_title() {
		return proccess_extra_title;
	}

	public void setProccess_extra_title(String proccess_extra_title) {
		this.proccess_extra_title = proccess_extra_title;
	}

	public String getProject_level_extra_title() {
		return project_level_extra_title;
	}

	public void setProject_level_extra_title(String project_level_extra_title) {
		this.project_level_extra_title = project_level_extra_title;
	}

	public String getProject_begin_end_extra_title() {
		return project_begin_end_extra_title;
	}

	public void setProject_begin_end_extra_title(
			String project_begin_end_extra_title) {
		this.project_begin_end_extra_title = project_begin_end_extra_title;
	}

	public String getStatus_extra_title() {
		return status_extra_title;
	}

	public void setStatus_extra_title(String status_extra_title) {
		this.status_extra_title = status_extra_title;
	}

	/**
	 * Returns the stored list itself, so changes made by callers show up in this project.
	 */
	public List<String> getOperates() {
		return operates;
	}

	public void setOperates(List<String> operates) {
		this.operates = operates;
	}

	public List<Remark> getRemarks() {
		return remarks;
	}

	public void setRemarks(List<Remark> remarks) {
		this.remarks = remarks;
	}

	public List<Project> getRelate_project() {
		return relate_project;
	}

	public void setRelate_project(List<Project> relate_project) {
		this.relate_project = relate_project;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}
	public String getLeader_avater() {
		return leader_avater;
	}
	public void setLeader_avater(String leader_avater) {
		this.leader_avater = leader_avater;
	}

	/**
	 * Filled from the is_guanzhu key by the JSON constructor and kept as the raw string.
	 */
	public String getIs_attention() {
		return is_attention;
	}


	public void setIs_attention(String is_attention) {
		this.is_attention = is_attention;
	}
}
