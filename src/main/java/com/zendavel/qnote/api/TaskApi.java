/*
 * Creates, lists, toggles and edits tasks on the server. mk and edit send multipart forms with
 * is_done as the text TRUE or FALSE. set uses a GET with done or notdone in the path, and list
 * uses a GET with sid in the query. Each call returns HttpUtil's content directly under status -2,
 * otherwise parses JSON through prepareResponse and turns JSON errors into status -1. On status 0,
 * mk, set and edit read the same five fields into a TaskSetOutput. list reads pages of tasks
 * through convertTaskList and convertTask.
 */
package com.zendavel.qnote.api;

import com.zendavel.qnote.api.model.GetTaskListOutput;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.TaskOutput;
import com.zendavel.qnote.api.model.TaskSetOutput;
import com.zendavel.qnote.api.util.HttpUtil;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskApi extends BaseApi {

	public TaskApi(String host) {
		super(host);
	}
	
	/**
	 * The caller supplies task_id in the form, unlike edit and set, which put the id into the URL
	 * path.
	 */
	public ReturnMessage<TaskSetOutput> mk(String sid, String taskID, String description, boolean isChecked) {
		String apiString = "api/v1/task/mk";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		params.put("task_id", taskID);
		params.put("description", description);
		// The flag is sent as upper-case text, not as 1 or 0.
		params.put("is_done", isChecked ? "TRUE" : "FALSE");
		HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl(apiString), params);
		if(response.getStatus()==-2){
			return new ReturnMessage<TaskSetOutput>(response.getStatus(),response.getContent());
		}else{
			try {
				JSONObject obj = new JSONObject(response.getContent());
				ReturnMessage<TaskSetOutput> message = prepareResponse(obj);
				// The five fields are read with opt getters, so a missing one becomes 0 or an
				// empty string rather than failing.
				if (message.getStatus() == 0) {
					TaskSetOutput output = new TaskSetOutput();
					
					output.setBook_id(obj.optInt("book_id"));
					output.setNote_id(obj.optInt("note_id"));
					output.setPage_id(obj.optInt("page_id"));
					output.setTask_id(obj.optString("task_id"));
					output.setVer(obj.optInt("ver"));
					
					message.setData(output);
				}
				return message;
			} catch (JSONException e) {
				e.printStackTrace();
				return new ReturnMessage<TaskSetOutput>(-1,e.toString());
			}
		}
		
	}
	
	public ReturnMessage<List<GetTaskListOutput>> list(String sid) {
		
		HttpResponseResult response = null;
		try {
			response = HttpUtil.doGET(getUrl("api/v1/task/list?sid=" + sid));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		if(response.getStatus()==-2){
			return new ReturnMessage<List<GetTaskListOutput>>(response.getStatus(),response.getContent());
		}else{
			try {
				JSONObject obj = new JSONObject(response.getContent());
				ReturnMessage<List<GetTaskListOutput>> message = prepareResponse(obj);
				if (message.getStatus() == 0) {
					// task_by_page is required on success. Each element groups one page's tasks,
					// and a missing array yields status -1.
					JSONArray array = obj.getJSONArray("task_by_page");
					List<GetTaskListOutput> taskList = new ArrayList<GetTaskListOutput>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonTaskListObj = array.getJSONObject(i);
						GetTaskListOutput task = convertTaskList(jsonTaskListObj);
						taskList.add(task);
					}
					message.setData(taskList);
				}
				return message;
			} catch (JSONException e) {
				e.printStackTrace();
				return new ReturnMessage<List<GetTaskListOutput>>(-1,e.toString());
			}
		}
		
	}
	
	public ReturnMessage<TaskSetOutput> set(String sid, String task_id, boolean isChecked) {
		HttpResponseResult response = null;
		try {
			
			// For example, task_id t1 with isChecked true requests api/v1/task/item-t1/done?sid=…,
			// and no body is sent.
			String apiString = "api/v1/task/item-" + task_id + "/" + (isChecked ? "done": "notdone") + "?sid=" + sid;
			response = HttpUtil.doGET(getUrl(apiString));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		if(response.getStatus()==-2){
			return new ReturnMessage<TaskSetOutput>(response.getStatus(),response.getContent());
		}else{
			try {
				JSONObject obj = new JSONObject(response.getContent());
				ReturnMessage<TaskSetOutput> message = prepareResponse(obj);
				if (message.getStatus() == 0) {
					TaskSetOutput output = new TaskSetOutput();
					
					output.setBook_id(obj.optInt("book_id"));
					output.setNote_id(obj.optInt("note_id"));
					output.setPage_id(obj.optInt("page_id"));
					output.setTask_id(obj.optString("task_id"));
					output.setVer(obj.optInt("ver"));
					
					message.setData(output);
				}
				return message;
			} catch (JSONException e) {
				e.printStackTrace();
				return new ReturnMessage<TaskSetOutput>(-1,e.toString());
			}
		}
		
	}
	
	/**
	 * The task id sits in the path, while the description and done flag go in the multipart body.
	 */
	public ReturnMessage<TaskSetOutput> edit(String sid, String task_id,
			boolean isChecked,
			String desc) {
		String apiString = "api/v1/task/item-" + task_id + "/edit";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		params.put("description", desc);
		params.put("is_done", isChecked ? "TRUE" : "FALSE");
		
		HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl(apiString), params);
		if(response.getStatus()==-2){
			return new ReturnMessage<TaskSetOutput>(response.getStatus(),response.getContent());
		}else{
			try {
				JSONObject obj = new JSONObject(response.getContent());
				ReturnMessage<TaskSetOutput> message = prepareResponse(obj);
				if (message.getStatus() == 0) {
					TaskSetOutput output = new TaskSetOutput();
					
					output.setBook_id(obj.optInt("book_id"));
					output.setNote_id(obj.optInt("note_id"));
					output.setPage_id(obj.optInt("page_id"));
					output.setTask_id(obj.optString("task_id"));
					output.setVer(obj.optInt("ver"));
					
					message.setData(output);
				}
				return message;
			} catch (JSONException e) {
				e.printStackTrace();
				return new ReturnMessage<TaskSetOutput>(-1,e.toString());
			}
		}
		
	}
	
	/**
	 * The page fields are optional and default to 0 or empty. A missing or malformed task_list is
	 * only logged, so the page is still returned.
	 */
	private GetTaskListOutput convertTaskList(JSONObject jsonTaskListObj) {
		GetTaskListOutput taskList = new GetTaskListOutput();
		taskList.setBook_id(jsonTaskListObj.optInt("book_id"));
		taskList.setNote_id(jsonTaskListObj.optInt("note_id"));
		taskList.setPage_id(jsonTaskListObj.optInt("page_id"));
		taskList.setPage_name(jsonTaskListObj.optString("page_name"));
		
		List<TaskOutput> list = new ArrayList<TaskOutput>();
		try {
			JSONArray array = jsonTaskListObj.getJSONArray("task_list");
			for (int j = 0; j < array.length(); j++) {
				JSONObject jsonTaskObj = array.getJSONObject(j);
				TaskOutput task = convertTask(jsonTaskObj);
				list.add(task);
			}
		} catch (JSONException e) {
			// Tasks converted before the error stay in the list, so a page can hold a partial task
			// list.
			e.printStackTrace();
		}
		
		// The list is always set, even when empty, so callers get a non-null task list for every
		// page.
		taskList.setTask_list(list);
		return taskList;
	}

	/**
	 * Every field is optional. is_done stays an int, and a missing value reads as 0.
	 */
	private TaskOutput convertTask(JSONObject jsonTaskObj) {
		TaskOutput task = new TaskOutput();
		task.setIs_done(jsonTaskObj.optInt("is_done"));
		task.setDescription(jsonTaskObj.optString("description"));
		task.setTaskID(jsonTaskObj.optString("task_id"));
		return task;
	}
}
