/*
 * Performs project task operations over XMPP and hands each outcome to a caller-supplied Handler.
 * Every method follows one path. It puts the session key and request fields into a string map,
 * encodes it with Gson into a JobchatIQ with an act code, and sends it through a new XMPPBiz from
 * Factory. It then maps the reply to an OK or FAIL code in Message.what plus a Bundle of results.
 * Listing uses act 630 and single-task lookup 631. Creating, editing, deleting, and changing
 * status, mark status or priority all share act 632, told apart by the is_create and operatype
 * fields. The finally block sends the Message once on every path out of try.
 */
package com.solsazo.jobchat.biz.implAsmack;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.entity.ProjectTaskInfo;
import com.solsazo.jobchat.entity.TaskIndicators;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.JobChatLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectProgressBiz {
	private Context context;
	
	public ProjectProgressBiz(Context context){
		this.context = context;
	}
	
	/**
	 * Lists one project's tasks; on success the Bundle holds an ArrayList<ProjectTaskInfo> under
	 * "tasks", in the order the reply lists them.
	 */
	public void getProjectTaskList(Handler handler, String matterId){
		
		Message msg = Message.obtain();
		try {
			JobchatIQ iq = new JobchatIQ();
			iq.setAct("630");
			

			HashMap<String, String> valueMap = new HashMap<String, String>();
			valueMap.put("matter_id", matterId);
			valueMap.put("sekey", Account.getSekey(context));
			

			Gson gson = new Gson();
			String jsonStr = gson.toJson(valueMap);
			iq.setJson(jsonStr);

			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			JobchatIQ result = xmppBiz.sendPacket(iq);
			
			// The early return still goes through finally, so the Handler gets TASK_LIST_FAIL.
			if(result == null){
				msg.what = CodeConstans.TASK_LIST_FAIL;
				return ;
			}
			
			if(result.getType() == IQ.Type.RESULT){
				Bundle dataMap = new Bundle();
				ArrayList<ProjectTaskInfo> projectTaskList = new ArrayList<ProjectTaskInfo>();
				
				JSONObject json = new JSONObject(result.getJson());
				if(json.has("is_ok")){
				String is_ok = json.getString("is_ok");
					if(is_ok.equals("1")){
						msg.what = CodeConstans.TASK_LIST_OK;
						JSONArray taskArray = json.getJSONArray("list");
						for (int i = 0; i < taskArray.length(); i++) {
							JSONObject taskObj = taskArray.getJSONObject(i);
							ProjectTaskInfo task = new ProjectTaskInfo(taskObj);
							projectTaskList.add(task);
						}	
						// Stored only on success, so a failure message carries a Bundle with no
						// "tasks" key.
						dataMap.putSerializable("tasks", projectTaskList);	
					}else{
						msg.what = CodeConstans.TASK_LIST_FAIL;
					}
				}
					msg.setData(dataMap);	
			}else{
				msg.what = CodeConstans.TASK_LIST_FAIL;
				if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d( "prjectProgressBizIQ.Type.ERROR: " + result.getError().toString());
				} else {
					JobChatLog.d( "prjectProgressBizIQ.Type.ERROR: " + result.getError().toString());
				}
			}
		} catch (Exception e) {
			// Any exception, including JSONException from a missing list or a malformed entry,
			// sets TASK_LIST_FAIL even if TASK_LIST_OK was already set.
			msg.what = CodeConstans.TASK_LIST_FAIL;
			ExceptionUtil.handleException(e);
		} finally{
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Fetches one task by its id; the task object is read from the reply's matter_task field.
	 */
	public void getProjectTaskInfo(Handler handler, String taskId){
		Message msg = Message.obtain();
		try {
			JobchatIQ iq = new JobchatIQ();
			iq.setAct("631");
			

			HashMap<String, String> valueMap = new HashMap<String, String>();
			valueMap.put("id", taskId);
			valueMap.put("sekey", Account.getSekey(context));
			

			Gson gson = new Gson();
			String jsonStr = gson.toJson(valueMap);
			iq.setJson(jsonStr);

			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			JobchatIQ result = xmppBiz.sendPacket(iq);
			
			if(result == null){
				msg.what = CodeConstans.TASK_INFO_FAIL;
				return ;
			}
			
			if(result.getType() == IQ.Type.RESULT){
				Bundle dataMap = new Bundle();
				ProjectTaskInfo task = null;
				
				JSONObject json = new JSONObject(result.getJson());
				if(json.has("is_ok")){
				String is_ok = json.getString("is_ok");
					if(is_ok.equals("1")){
						msg.what = CodeConstans.TASK_INFO_OK;
						JSONObject infoObj = json.getJSONObject("matter_task");
						task = new ProjectTaskInfo(infoObj);
					}else{
						msg.what = CodeConstans.TASK_INFO_FAIL;
					}
				}else{
					// A RESULT reply without is_ok also counts as failure here.
					msg.what = CodeConstans.TASK_INFO_FAIL;
				}
					// Put even when parsing failed, so handlers of 23 must allow a null "task".
					dataMap.putSerializable("task", task);	
					msg.setData(dataMap);	
			}else{
				msg.what = CodeConstans.TASK_INFO_FAIL;
				if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d( "prjectProgressBizIQ.Type.ERROR: " + result.getError().toString());
				} else {
					JobChatLog.d( "prjectProgressBizIQ.Type.ERROR: " + result.getError().toString());
				}
			}
		} catch (Exception e) {
			msg.what = CodeConstans.TASK_INFO_FAIL;
			ExceptionUtil.handleException(e);
		} finally{
			handler.sendMessage(msg);
		}
	}

	/**
	 * 添加項目子任務
	 * @param handler
	 * @param matterId
	 * @param taskName
	 * @param leaguer
	 */
	public void addProjectTask(Handler handler, String matterId, String taskName, String leaguer) {
		
		Message msg = Message.obtain();
		try {
			JobchatIQ iq = new JobchatIQ();
			iq.setAct("632");
			

			HashMap<String, String> valueMap = new HashMap<String, String>();
			valueMap.put("sekey", Account.getSekey(context));
			// is_create "1" marks this act-632 request as a creation; changeProjectTask sends "0"
			// with operatype save.
			valueMap.put("is_create", "1");
			valueMap.put("name", taskName);
			valueMap.put("matter_id", matterId);
			// assigner_id is left out only for a null leaguer; an empty string is still sent.
			if(leaguer!=null){
				valueMap.put("assigner_id", leaguer);
			}
			

			Gson gson = new Gson();
			String jsonStr = gson.toJson(valueMap);
			iq.setJson(jsonStr);

			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			JobchatIQ result = xmppBiz.sendPacket(iq);
			
			if(result == null){
				msg.what = CodeConstans.TASK_ADD_FAIL;
				return ;
			}
			
			if(result.getType() == IQ.Type.RESULT){
				Bundle dataMap = new Bundle();
				
				JSONObject json = new JSONObject(result.getJson());
				if(json.has("is_ok")){
				String is_ok = json.getString("is_ok");
					if(is_ok.equals("1")){
						msg.what = CodeConstans.TASK_ADD_OK;
						// The new task's id is stored only if the reply carries it, so handlers
						// must allow a missing taskId. taskName is echoed from the argument, not
						// read from the reply.
						if(json.has("id")){
							String taskId = json.getString("id");
							dataMap.putString("taskId",taskId);
						}
						dataMap.putString("taskName", taskName);
					}else{
						msg.what = CodeConstans.TASK_ADD_FAIL;
					}
				}
					msg.setData(dataMap);	
			}else{
				msg.what = CodeConstans.TASK_ADD_FAIL;
				if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d( "FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());
				} else {
					JobChatLog.d( "FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());
				}
			}
		} catch (Exception e) {
			msg.what = CodeConstans.TASK_ADD_FAIL;
			ExceptionUtil.handleException(e);
		} finally{
			handler.sendMessage(msg);
		}
	}

	/**
	 * 修改項目子任務
	 * @param handler
	 * @param matterId
	 * @param taskId
	 * @param projectTaskInfo
	 */
	public void changeProjectTask(Handler handler, String matterId, String taskId ,ProjectTaskInfo projectTaskInfo) {
	
		Message msg = Message.obtain();
		try {
			JobchatIQ iq = new JobchatIQ();
			iq.setAct("632");
			

			HashMap<String, String> valueMap = new HashMap<String, String>();
			valueMap.put("sekey", Account.getSekey(context));
			valueMap.put("matter_id", matterId);
			// This request names the task with matter_task_id, whereas delete and the status and
			// level calls use id.
			valueMap.put("matter_task_id", taskId);
			valueMap.put("operatype", "save");
			valueMap.put("is_create", "0");
			

			Gson gson = new Gson();
			// Each optional field is added only when non-empty (TextUtils.isEmpty covers both null
			// and ""), so a blank field is left out rather than sent empty.
			if(!TextUtils.isEmpty(projectTaskInfo.getManager_id())){
				valueMap.put("assigner_id", projectTaskInfo.getManager_id());
			}
			if(!TextUtils.isEmpty(projectTaskInfo.getEnd_time())){
				valueMap.put("end_time", projectTaskInfo.getEnd_time());
			}
			if(!TextUtils.isEmpty(projectTaskInfo.getCheckTime())){
				valueMap.put("check_time", projectTaskInfo.getCheckTime());
			}
			if(!TextUtils.isEmpty(projectTaskInfo.getCheckWeek())){
				valueMap.put("check_week", projectTaskInfo.getCheckWeek());
			}
			// Indicators travel as one string field holding a JSON array. Because the map holds
			// strings, Gson writes it as an escaped, quoted string inside the outer object, not as
			// a nested array.
			if(projectTaskInfo.getIndicators()!=null && projectTaskInfo.getIndicators().size()!=0){
				List<TaskIndicators> indicators = projectTaskInfo.getIndicators();
				StringBuilder builder = new StringBuilder();
				builder.append("[");
				// drop new indicators that have no title
				for (int j = 0; j < indicators.size(); j++) {
					// An entry is dropped only when it has no task id and its title is empty or
					// the literal text "null". After remove, the next element shifts into index j,
					// so j-- makes the loop test it. For example, [A(no id, ""), B(no id, "null"),
					// C(id "5", "")] ends as [C].
					if(TextUtils.isEmpty(indicators.get(j).getTaskId()) && (TextUtils.isEmpty(indicators.get(j).getTitle()) || "null".equals(indicators.get(j).getTitle()))){
						indicators.remove(j);
						j--;
					}
				}
				for (int i = 0; i < indicators.size(); i++) {
					String indicator = indicators.get(i).toJsonString();
					// Appending a null String would add the text "null", so null becomes "". An
					// empty entry still keeps its comma, e.g. "[a,,c]".
					if(TextUtils.isEmpty(indicator)){
						indicator = "";
					}
					// The comma follows every entry but the last: three entries give "[a,b,c]". If
					// the filter removed every entry, the field is still sent as "[]", because the
					// size check ran before filtering.
					if(i==indicators.size()-1){
						builder.append(indicator);
					}else{
						builder.append(indicator).append(",");
					}
				}
				builder.append("]");
				
				valueMap.put("matter_task_benchmark", builder.toString());
			}
			// Unlike the fields above, content is sent even when empty; only null leaves info out.
			if(projectTaskInfo.getContent() != null){
				valueMap.put("info", projectTaskInfo.getContent());
			}
			String jsonStr = gson.toJson(valueMap);
			iq.setJson(jsonStr);

			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			JobchatIQ result = xmppBiz.sendPacket(iq);
			
			if(result == null){
				msg.what = CodeConstans.TASK_CHANGE_FAIL;
				return ;
			}
			
			if(result.getType() == IQ.Type.RESULT){
				Bundle dataMap = new Bundle();
				
				JSONObject json = new JSONObject(result.getJson());
				if(json.has("is_ok")){
				String is_ok = json.getString("is_ok");
					if(is_ok.equals("1")){
						msg.what = CodeConstans.TASK_CHANGE_OK;
						// On success the caller's projectTaskInfo object is handed back under
						// key_data; nothing from the reply is merged into it.
						dataMap.putSerializable("key_data", projectTaskInfo);
						
					}else{
						msg.what = CodeConstans.TASK_CHANGE_FAIL;
					}
				}
					msg.setData(dataMap);	
			}else{
				msg.what = CodeConstans.TASK_CHANGE_FAIL;
				if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d( "FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());
				} else {
					JobChatLog.d( "FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());
				}
			}
		} catch (Exception e) {
			msg.what = CodeConstans.TASK_CHANGE_FAIL;
			ExceptionUtil.handleException(e);
		} finally{
			handler.sendMessage(msg);
		}
	}
	
	
	/**
	 * 刪除項目子任務
	 * @param handler
	 * @param matterId
	 * @param taskId
	 */
	public void deleteProjectTask(Handler handler, String matterId,
			String taskId) {
		Message msg = Message.obtain();
		try {
			JobchatIQ iq = new JobchatIQ();
			iq.setAct("632");
			

			HashMap<String, String> valueMap = new HashMap<String, String>();
			valueMap.put("sekey", Account.getSekey(context));
			valueMap.put("matter_id", matterId);
			valueMap.put("id", taskId);
			// operatype del selects deletion; the task is named by id and no is_create is sent.
			valueMap.put("operatype", "del");
			

			Gson gson = new Gson();
			String jsonStr = gson.toJson(valueMap);
			iq.setJson(jsonStr);

			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			JobchatIQ result = xmppBiz.sendPacket(iq);
			
			if(result == null){
				msg.what = CodeConstans.TASK_DELETE_FAIL;
				return ;
			}
			
			if(result.getType() == IQ.Type.RESULT){
				Bundle dataMap = new Bundle();
				
				JSONObject json = new JSONObject(result.getJson());
				if(json.has("is_ok")){
				String is_ok = json.getString("is_ok");
					if(is_ok.equals("1")){
						msg.what = CodeConstans.TASK_DELETE_OK;
					}else{
						msg.what = CodeConstans.TASK_DELETE_FAIL;
					}
				}
					msg.setData(dataMap);	
			}else{
				msg.what = CodeConstans.TASK_DELETE_FAIL;
				if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d( "FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());
				} else {
					JobChatLog.d( "FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());
				}
			}
		} catch (Exception e) {
			msg.what = CodeConstans.TASK_DELETE_FAIL;
			ExceptionUtil.handleException(e);
		} finally{
			handler.sendMessage(msg);
		}
	}

	/**
	 * 修改子任務的狀態
	 * @param handler
	 * @param matterId
	 * @param taskId
	 * @param statu
	 * @param taskName
	 */
	public void changeProjectTaskStatu(Handler handler, String matterId,
			String taskId, String statu, String taskName) {

		Message msg = Message.obtain();
		try {
			JobchatIQ iq = new JobchatIQ();
			iq.setAct("632");
			

			HashMap<String, String> valueMap = new HashMap<String, String>();
			valueMap.put("sekey", Account.getSekey(context));
			valueMap.put("matter_id", matterId);
			valueMap.put("id", taskId);
			valueMap.put("operatype", "taskset");
			valueMap.put("status", statu);
			

			Gson gson = new Gson();
			String jsonStr = gson.toJson(valueMap);
			iq.setJson(jsonStr);

			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			JobchatIQ result = xmppBiz.sendPacket(iq);
			
			if(result == null){
				msg.what = CodeConstans.TASK_CHANGE_STATU_FAIL;
				return ;
			}
			
			if(result.getType() == IQ.Type.RESULT){
				Bundle dataMap = new Bundle();
				
				JSONObject json = new JSONObject(result.getJson());
				if(json.has("is_ok")){
				String is_ok = json.getString("is_ok");
					if(is_ok.equals("1")){
						msg.what = CodeConstans.TASK_CHANGE_STATU_OK;
						// On success the Bundle echoes the inputs: taskName, taskId and the new
						// status under key_data, so a handler has them without another request.
						dataMap.putString("taskName", taskName);
						dataMap.putString("taskId", taskId);
						dataMap.putString("key_data", statu);
					}else{
						msg.what = CodeConstans.TASK_CHANGE_STATU_FAIL;
					}
				}
					msg.setData(dataMap);	
			}else{
				msg.what = CodeConstans.TASK_CHANGE_STATU_FAIL;
				if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d( "prjectProgressBizIQ.Type.ERROR: " + result.getError().toString());
				} else {
					JobChatLog.d( "prjectProgressBizIQ.Type.ERROR: " + result.getError().toString());
				}
			}
		} catch (Exception e) {
			msg.what = CodeConstans.TASK_CHANGE_STATU_FAIL;
			ExceptionUtil.handleException(e);
		} finally{
			handler.sendMessage(msg);
		}
	}

	/**
	 * 改變子任務的提醒狀態
	 * @param handler
	 * @param matterId
	 * @param taskId
	 * @param statu
	 */
	public void changeProjectTaskMarkStatu(Handler handler, String matterId,
			String taskId, String statu) {
		
		Message msg = Message.obtain();
		try {
			JobchatIQ iq = new JobchatIQ();
			iq.setAct("632");
			

			HashMap<String, String> valueMap = new HashMap<String, String>();
			valueMap.put("sekey", Account.getSekey(context));
			valueMap.put("matter_id", matterId);
			valueMap.put("id", taskId);
			// Same fields as the status call but with operatype markset; on success the Bundle
			// stays empty.
			valueMap.put("operatype", "markset");
			valueMap.put("status", statu);
			

			Gson gson = new Gson();
			String jsonStr = gson.toJson(valueMap);
			iq.setJson(jsonStr);

			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			JobchatIQ result = xmppBiz.sendPacket(iq);
			
			if(result == null){
				msg.what = CodeConstans.TASK_CHANGE_MARK_STATU_FAIL;
				return ;
			}
			
			if(result.getType() == IQ.Type.RESULT){
				Bundle dataMap = new Bundle();
				
				JSONObject json = new JSONObject(result.getJson());
				if(json.has("is_ok")){
				String is_ok = json.getString("is_ok");
					if(is_ok.equals("1")){
						msg.what = CodeConstans.TASK_CHANGE_MARK_STATU_OK;
					}else{
						msg.what = CodeConstans.TASK_CHANGE_MARK_STATU_FAIL;
					}
				}
					msg.setData(dataMap);	
			}else{
				msg.what = CodeConstans.TASK_CHANGE_MARK_STATU_FAIL;
				if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d( "prjectProgressBizIQ.Type.ERROR: " + result.getError().toString());
				} else {
					JobChatLog.d( "prjectProgressBizIQ.Type.ERROR: " + result.getError().toString());
				}
			}
		} catch (Exception e) {
			msg.what = CodeConstans.TASK_CHANGE_MARK_STATU_FAIL;
			ExceptionUtil.handleException(e);
		} finally{
			handler.sendMessage(msg);
		}
	
	}

	/**
	 * 修改子任務的優先級
	 * @param handler
	 * @param matterId
	 * @param taskId
	 * @param level
	 */
	public void changeProjectTaskLevel(Handler handler, String matterId,
			String taskId, String level) {
		
		Message msg = Message.obtain();
		try {
			JobchatIQ iq = new JobchatIQ();
			iq.setAct("632");
			

			HashMap<String, String> valueMap = new HashMap<String, String>();
			valueMap.put("sekey", Account.getSekey(context));
			valueMap.put("matter_id", matterId);
			valueMap.put("id", taskId);
			// Uses operatype save like changeProjectTask but without is_create, and changes only
			// level; on success the level is echoed under key_data.
			valueMap.put("operatype", "save");
			valueMap.put("level", level);
			

			Gson gson = new Gson();
			String jsonStr = gson.toJson(valueMap);
			iq.setJson(jsonStr);

			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			JobchatIQ result = xmppBiz.sendPacket(iq);
			
			if(result == null){
				msg.what = CodeConstans.TASK_CHANGE_LEVEL_FAIL;
				return ;
			}
			
			if(result.getType() == IQ.Type.RESULT){
				Bundle dataMap = new Bundle();
				
				JSONObject json = new JSONObject(result.getJson());
				if(json.has("is_ok")){
				String is_ok = json.getString("is_ok");
					if(is_ok.equals("1")){
						msg.what = CodeConstans.TASK_CHANGE_LEVEL_OK;
						dataMap.putString("key_data", level);
					}else{
						msg.what = CodeConstans.TASK_CHANGE_LEVEL_FAIL;
					}
				}
					msg.setData(dataMap);	
			}else{
				msg.what = CodeConstans.TASK_CHANGE_LEVEL_FAIL;
				if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d( "prjectProgressBizIQ.Type.ERROR: " + result.getError().toString());
				} else {
					JobChatLog.d( "prjectProgressBizIQ.Type.ERROR: " + result.getError().toString());
				}
			}
		} catch (Exception e) {
			msg.what = CodeConstans.TASK_CHANGE_LEVEL_FAIL;
			ExceptionUtil.handleException(e);
		} finally{
			handler.sendMessage(msg);
		}
	
		
	}

}
