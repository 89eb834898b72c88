/*
 * Lists tags, fetches the pages under a tag and renames a tag on the server. list uses a GET with
 * sid in the query string, while get_page and updateTagName post forms. Each method returns
 * HttpUtil's content directly under status -2, otherwise parses JSON and lets prepareResponse
 * build the message. Typed data is filled only on status 0, and JSON errors come back as status -1
 * with the exception text. convertTag and getDumpPageList map single JSON entries and arrays onto
 * the model objects.
 */
package com.zendavel.qnote.api;

import android.util.Log;

import com.zendavel.qnote.api.model.GetTagListOutput;
import com.zendavel.qnote.api.model.GetTagPageOutput;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.util.HttpUtil;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagApi extends BaseApi {

	public TagApi(String host) {
		super(host);
	}

	public ReturnMessage<List<GetTagListOutput>> list(String sid) {
		
		HttpResponseResult response = null;
		try {
			response = HttpUtil.doGET(getUrl("api/v1/tag/list?sid=" + sid));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		// The raw content is logged before the status check, so it appears even for status -2
		// responses.
		Log.d("TagApiTest",response.getContent());
		if(response.getStatus()==-2){
			return new ReturnMessage<List<GetTagListOutput>>(response.getStatus(),response.getContent());
		}else{
			try {
				JSONObject obj = new JSONObject(response.getContent());
				ReturnMessage<List<GetTagListOutput>> message = prepareResponse(obj);
				if (message.getStatus() == 0) {
					// tag_list is required on success, and any entry that convertTag cannot read
					// makes the whole list call return status -1.
					JSONArray array = obj.getJSONArray("tag_list");
					List<GetTagListOutput> tags = new ArrayList<GetTagListOutput>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonTagObj = array.getJSONObject(i);
						GetTagListOutput tag = convertTag(jsonTagObj);
						tags.add(tag);
					}
					message.setData(tags);
				}
				return message;
			} catch (JSONException e) {
				e.printStackTrace();
				return new ReturnMessage<List<GetTagListOutput>>(-1,e.toString());
			}
		}
		
	}
	
	/**
	 * stid goes into the path and taguid into the form, e.g. stid 7 posts to
	 * api/v1/tag/item-7/page with tag_uid set.
	 */
	public ReturnMessage<List<GetTagPageOutput>> get_page(String sid, int stid, int taguid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		params.put("tag_uid", taguid);
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/tag/item-" + stid + "/page"), params);
		Log.d("getTagList", response.getContent());
		if(response.getStatus()==-2){
			return new ReturnMessage<List<GetTagPageOutput>>(response.getStatus(),response.getContent());
		}else{
			try {
				JSONObject obj = new JSONObject(response.getContent());
				ReturnMessage<List<GetTagPageOutput>> message = prepareResponse(obj);
				if (message.getStatus() == 0) {
					JSONArray array = obj.getJSONArray("page_list");
					// getDumpPageList handles its own JSONException and returns null. A malformed
					// entry therefore leaves the data null while the status stays 0.
					List<GetTagPageOutput> pageList = getDumpPageList(array);
					message.setData(pageList);
				}
				return message;
			} catch (JSONException e) {
				e.printStackTrace();
				return new ReturnMessage<List<GetTagPageOutput>>(-1,e.toString());
			}
		}
		
	}
	
	/**
	 * tag_id is optional and defaults to 0, but tag_name, uid and page_number are required. A
	 * missing one throws JSONException to the caller.
	 */
	private GetTagListOutput convertTag(JSONObject jsonTagObj)
	throws JSONException {
		GetTagListOutput tag = new GetTagListOutput();
		tag.setTag_id(jsonTagObj.optInt("tag_id"));
		tag.setTag_name(jsonTagObj.getString("tag_name"));
		tag.setTag_user_id(jsonTagObj.getInt("uid"));
		tag.setTag_page_number(jsonTagObj.getInt("page_number"));
		return tag;
		}
	
	/**
	 * A null array yields an empty list, not null.
	 */
	private List<GetTagPageOutput> getDumpPageList(JSONArray pageArray) {
		List<GetTagPageOutput> pages = new ArrayList<GetTagPageOutput>();
		try {
			if (pageArray != null) {
				// load page meta
				for (int i = 0; i < pageArray.length(); i++) {
					JSONObject jsonPageObj = pageArray.getJSONObject(i);
					GetTagPageOutput pageMeta = new GetTagPageOutput();
					pageMeta.setPage_id(jsonPageObj.optInt("page_id"));
					// page_name, creator, source_url and cover_url are required. One missing key
					// in any entry drops the entire result to null.
					pageMeta.setPage_name(jsonPageObj.getString("page_name"));
					pageMeta.setCreator(jsonPageObj.getString("creator"));
					pageMeta.setPage_type(jsonPageObj.optInt("page_type"));
					pageMeta.setSource_url(jsonPageObj.getString("source_url"));
					pageMeta.setCover_url(jsonPageObj.getString("cover_url"));
					try {
						// Timestamps are parsed with the inherited sdf formatter into epoch
						// milliseconds. A ParseException is only logged, leaving that time unset
						// while the entry is still added.
						pageMeta.setCreate_time(sdf.parse(jsonPageObj.getString("create_time"))
								.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					try {
						pageMeta.setUpdate_time(sdf.parse(jsonPageObj.getString("update_time"))
								.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// The remaining fields use opt getters and default to empty or 0.
					pageMeta.setSummary(jsonPageObj.optString("summary"));
					pageMeta.setBook_id(jsonPageObj.optInt("book_id"));
					pageMeta.setNote_id(jsonPageObj.optInt("note_id"));
					pageMeta.setSort(jsonPageObj.optInt("sort"));
					pageMeta.setVer(jsonPageObj.optInt("ver"));
					pages.add(pageMeta);
				}
			}
		} catch (JSONException e) {
			// Entries collected before the failure are discarded too.
			pages = null;
		}
		return pages;
	}

	/**
	 * The tag is identified by its current name, not by an id.
	 */
	public ReturnMessage updateTagName(String sid,String tagName, String newTagName) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		params.put("tag_name",tagName);
		params.put("new_tag_name", newTagName);
		
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/tag/edit"), params);
		if(response.getStatus()==-2){
			return new ReturnMessage(response.getStatus(),response.getContent());
		}else{
			try {
				JSONObject obj = new JSONObject(response.getContent());
				ReturnMessage message = prepareResponse(obj);
				// new_tag_id is read only on status 0, so an error response keeps the server's
				// own status and message.
				if (message.getStatus() == 0) {
					// A missing new_tag_id throws JSONException and turns the result into status
					// -1.
					String newTagID=obj.getString("new_tag_id");
					message.setData(newTagID);
				}
				return message;
			} catch (JSONException e) {
				e.printStackTrace();
				return new ReturnMessage(-1,e.toString());
			}
		}
	}
}
