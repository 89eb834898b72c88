/*
 * Wraps the server's page endpoints: creating, editing, removing, listing and reading pages,
 * attachments, images, public and private links, sorting, moving, restoring, encryption and
 * passwords. Most public methods fill a HashMap of form fields, send it through HttpUtil to a URL
 * built by getUrl, and turn the reply into a ReturnMessage. An HttpUtil status of -2 is passed on
 * with its content as the message. Otherwise the body is parsed as JSON and handed to
 * prepareResponse for status and message, and typed data is attached mostly on status 0. Any
 * JSONException becomes status -1 with the exception text, and convertPage and convertReadPage are
 * the shared JSON-to-model mappers, using the sdf date format that BaseApi supplies.
 */
package com.zendavel.qnote.api;

import android.util.Base64;
import android.util.Log;

import com.zendavel.qnote.api.model.AttachFileOutput;
import com.zendavel.qnote.api.model.FileOutput;
import com.zendavel.qnote.api.model.GetPageFileOutput;
import com.zendavel.qnote.api.model.GetPageListOutput;
import com.zendavel.qnote.api.model.GetPageListTagOutput;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.HttpResponseStreamResult;
import com.zendavel.qnote.api.model.PageAddInput;
import com.zendavel.qnote.api.model.PageAddOutput;
import com.zendavel.qnote.api.model.PageEditInput;
import com.zendavel.qnote.api.model.PageEditOutput;
import com.zendavel.qnote.api.model.ReadPageOutput;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.SortInput;
import com.zendavel.qnote.api.util.HttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageApi extends BaseApi {
	/**
	 * Log tag for parse failures; edit and public_link also log under tags of their own.
	 */
	private final String TAG = "PAGE_API";
	private final String LUCKYNUM = "8888";

    /**
     * Only hands host to BaseApi; no request is made here.
     */
    public PageApi(String host){
    	super(host);
	}
	//mk
	public ReturnMessage<PageAddOutput> mk(String sid, PageAddInput input) { 
		HashMap<String, Object> params = new HashMap<String, Object>();
 
		params.put("sid", sid);
		if(input != null ){
			if(input.getPage_name() != null)
				params.put("page[page_name]", input.getPage_name());
			if(input.getSource_url() != null)
				params.put("page[source_url]", input.getSource_url());
			if(input.getSort() != null)
				params.put("page[sort]", input.getSort());
			if(input.getPage_type() != null)
				params.put("page[page_type]", input.getPage_type());
			if(input.getContent() != null){
				params.put("page[content]", input.getContent());
			}
			if(input.getNote_id() != null){
				params.put("page[note_id]", input.getNote_id());
			}
			if(input.getEncrypt_code() != null){
				params.put("page[encrypt_code]", input.getEncrypt_code());
			}
			if(input.getTag_list() != null && input.getTag_list().length >0 ){
    			String tag_list[] = input.getTag_list();
    			for(int i=0;i<tag_list.length;i++){
    				params.put("page[tag_list]["+i+"]", tag_list[i]);
    			}
    		}

			if(input.getMemo() != null){
				params.put("page[memo]", input.getMemo());
			}				
		}

		// Sent as a multipart form, as edit is, while most other calls here use doPost.
		HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl("api/v1/page/mk"), params);

		ReturnMessage returnMsg;
		// A -2 from HttpUtil is reported with the raw content as message and no JSON parsing is
		// tried.
		if(response.getStatus() == -2){
			returnMsg = new ReturnMessage(response.getStatus(), response.getContent());
        }else{
		    try {				
		        JSONObject obj = new JSONObject(response.getContent());
		        returnMsg = prepareResponse(obj);
				// On status 0 the returned ids fill a PageAddOutput; optInt gives 0 for any id
				// missing from the reply.
				if(returnMsg.getStatus() == 0){
					PageAddOutput pgOutput = new PageAddOutput();
						
					pgOutput.setBook_id(obj.optInt("book_id"));
					pgOutput.setNote_id(obj.optInt("note_id"));
					pgOutput.setPage_id(obj.optInt("page_id"));
					
					returnMsg.setData(pgOutput);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				returnMsg = new ReturnMessage(-1, e.toString());
        	}
        }
		return returnMsg;
	}
	//edit
	public ReturnMessage<PageEditOutput> edit(String sid, int spid, PageEditInput input) { 
		HashMap<String, Object> params = new HashMap<String, Object>();
 
		params.put("sid", sid);
		if(input != null ){
			if(input.getPage_name() != null)
				params.put("page[page_name]", input.getPage_name());
			if(input.getSource_url() != null)
				params.put("page[source_url]", input.getSource_url());
			if(input.getPage_type() != null)
				params.put("page[page_type]", input.getPage_type());
			if(input.getContent() != null){
				params.put("page[content]", input.getContent());
			}
			if(input.getNote_id() != null){
				params.put("page[note_id]", input.getNote_id());
			}
			// Tags go out as indexed keys because the params map is a HashMap with no order. The
			// index is the only thing that keeps the order, so {"a","b"} becomes
			// page[tag_list][0]=a and page[tag_list][1]=b. They go only with the content: a page
			// never read holds none of its tags here, and a tag field would clear them.
			if(input.getContent() != null && input.getTag_list() != null && input.getTag_list().length >0 ){
    			String tag_list[] = input.getTag_list();
    			for(int i=0;i<tag_list.length;i++){
    				params.put("page[tag_list]["+i+"]", tag_list[i]);
    			}
    		}else if(input.getContent() != null){
    			// Unlike mk, edit with content always sends a tag field. When there are no tags it sends the
    			// literal text "null" under the unindexed key, so a null array and an empty array
    			// look the same to the server.
    			params.put("page[tag_list]", "null");
    		}
			
			if(input.getPublic_type() != null)
				params.put("page[public_type]", input.getPublic_type());
			// The version goes with the edit; a 208 reply is read further down.
			if(input.getVer() != null){
				params.put("page[ver]", input.getVer());
			}	
		}

		// The page id is part of the path. The form carries only the fields set on the input, plus
		// the tag field when content goes.
		HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl("api/v1/page/item-" + spid +"/edit"), params);
				ReturnMessage returnMsg;
		if(response.getStatus() == -2){
			returnMsg = new ReturnMessage(response.getStatus(), response.getContent());
        }else{
		    try {
				// Logs the raw body under its own tag before parsing.
				Log.d("pageAPIedit",  "" + response.getContent());
		        JSONObject obj = new JSONObject(response.getContent());
		        returnMsg = prepareResponse(obj);
				if(returnMsg.getStatus() == 0){
					PageEditOutput pgOutput = new PageEditOutput();
						
					pgOutput.setBook_id(obj.optInt("book_id"));
					pgOutput.setNote_id(obj.optInt("note_id"));
					pgOutput.setPage_id(obj.optInt("page_id"));
					pgOutput.setVersion_id(obj.optInt("ver"));
					returnMsg.setData(pgOutput);
				}else if(returnMsg.getStatus() == 208){
					PageEditOutput pgOutput = new PageEditOutput();
						
					pgOutput.setVersion_id(obj.optInt("collision_ver"));
					returnMsg.setData(pgOutput);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				returnMsg = new ReturnMessage(-1, e.toString());
        	}
        }
		return returnMsg;
	}	
	
	//rm
	public ReturnMessage rm(String sid, int spid) {        
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		params.put("page_id", spid);
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/page/item-" + spid + "/rm"), params);		
		ReturnMessage returnMsg;
		if(response.getStatus() == -2){
			returnMsg = new ReturnMessage(response.getStatus(), response.getContent());
		}else{
			// A blank body such as "  " trims to "" and becomes -1 "response empty" rather than a
			// JSON parse error.
			if(response.getContent().trim().equals("")){
				 returnMsg = new ReturnMessage(-1, "response empty");
			}else{
				try {
					JSONObject obj = new JSONObject(response.getContent());
					returnMsg = prepareResponse(obj);
				}catch (JSONException e) {
					Log.e(TAG, e.toString());
					returnMsg = new ReturnMessage(-1, e.toString());
				}
		    }		
        }
        return returnMsg;
	}
	
	//get_list
	public ReturnMessage<List<GetPageListOutput>> get_list(String sid, int noteID) { 
		HttpResponseResult response = null;
		try {
			// A MalformedURLException is only printed, leaving response null.
			response = HttpUtil.doGET(getUrl("api/v1/note/item-" + noteID +"/page?sid=" + sid));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		
		ReturnMessage returnMsg;
		if(response.getStatus() == -2){
			returnMsg = new ReturnMessage(response.getStatus(), response.getContent());
        }else{
		    try {
		        JSONObject obj = new JSONObject(response.getContent());
		        returnMsg = prepareResponse(obj);
				if(returnMsg.getStatus() == 0){
					// getJSONArray throws when page_list is absent, so a status 0 reply without it
					// ends as -1. Each element goes through convertPage, and one element missing a
					// required field fails the whole list.
					JSONArray array = obj.getJSONArray("page_list");
					List<GetPageListOutput> pages = new ArrayList<GetPageListOutput>();
					for(int i=0; i < array.length(); i++) {
						JSONObject jsonPageObj = array.getJSONObject(i);
						GetPageListOutput page = convertPage(jsonPageObj);
						pages.add(page);
					}
					returnMsg.setData(pages);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				returnMsg = new ReturnMessage(-1, e.toString());
        	}
        }
		return returnMsg;
	}
	//read
	public ReturnMessage<ReadPageOutput> read(String sid, int page_id) { 
		HttpResponseResult response = null;
		try {
			response = HttpUtil.doGET(getUrl("api/v1/page/item-" + page_id + "/read?sid=" + sid));
			Log.e(TAG, response.getContent());
		} catch (MalformedURLException e1) {
			Log.e(TAG, e1.toString());
			e1.printStackTrace();
		}
		ReturnMessage returnMsg;
		// 404 is checked first and replaced by the fixed message "page not found", so that body is
		// never parsed.
		if(response != null && response.getStatus() == 404){
			returnMsg = new ReturnMessage(404, "page not found");
		}else if(response.getStatus() == -2){
			returnMsg = new ReturnMessage(response.getStatus(), response.getContent());
        }else{
		    try {
		        JSONObject obj = new JSONObject(response.getContent());
		        Log.e(TAG, response.getContent());
		        returnMsg = prepareResponse(obj);
				if(returnMsg.getStatus() == 0){
					// The page value may come back as an array; only the object form is converted,
					// and for an array the status 0 message returns with no data.
					JSONArray ary = obj.optJSONArray("page");
					if(ary == null){
						JSONObject jsonPageObj = obj.getJSONObject("page");
						ReadPageOutput readPage = convertReadPage(jsonPageObj);
						returnMsg.setData(readPage);
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				returnMsg = new ReturnMessage(-1, e.toString());
        	}
        }
		return returnMsg;
	}
	/**
	 * Same reply handling as read, but POSTs page_id and encrypt_code as form fields to the same
	 * read path.
	 */
	public ReturnMessage<ReadPageOutput> readWithEncryptCode(String sid, int page_id, String encrypt_code) { 
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		params.put("page_id", page_id);
		params.put("encrypt_code", encrypt_code);
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/page/item-" + page_id +"/read"), params);
		ReturnMessage returnMsg;
		if(response != null && response.getStatus() == 404){
			returnMsg = new ReturnMessage(404, "page not found");
		}else if(response.getStatus() == -2){
			returnMsg = new ReturnMessage(response.getStatus(), response.getContent());
        }else{
		    try {
		        JSONObject obj = new JSONObject(response.getContent());
		        Log.e(TAG, response.getContent());
		        returnMsg = prepareResponse(obj);
				if(returnMsg.getStatus() == 0){
					JSONArray ary = obj.optJSONArray("page");
					if(ary == null){
						JSONObject jsonPageObj = obj.getJSONObject("page");
						ReadPageOutput readPage = convertReadPage(jsonPageObj);
						returnMsg.setData(readPage);
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				returnMsg = new ReturnMessage(-1, e.toString());
        	}
        }
		return returnMsg;
	}
	//add attachement
	public ReturnMessage<AttachFileOutput> add_attachement(String sid, int spid, File file){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		params.put("files[]", file);
		HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl("api/v1/page/item-" + spid + "/attachement/add"), params);

		ReturnMessage returnMsg;
		if(response.getStatus() == -2){
			returnMsg = new ReturnMessage(response.getStatus(), response.getContent());
        }else{
		    try {				
		        JSONObject obj = new JSONObject(response.getContent());
				AttachFileOutput atOutput = new AttachFileOutput();
				returnMsg = prepareResponse(obj);

				JSONArray array = obj.getJSONArray("files");
				if(array != null){
					// Only the first file entry of the reply is used.
					JSONObject jsonAttachObj = array.getJSONObject(0);

					atOutput.setFile_name(jsonAttachObj.optString("name"));
					atOutput.setFile_size(jsonAttachObj.optInt("size"));
					atOutput.setFile_url(jsonAttachObj.optString("url"));

					// The file id is new_name without its last extension: "a1b2.tar.gz" gives
					// "a1b2.tar", and a name with no dot is kept whole.
					String newName = jsonAttachObj.optString("new_name");
					int pos = newName.lastIndexOf(".");
					atOutput.setFile_id(pos < 0 ? newName : newName.substring(0,pos));
				}
				// Data is attached even when the status is not 0.
				returnMsg.setData(atOutput);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				returnMsg = new ReturnMessage(-1, e.toString());
        	}
        }
        return returnMsg;
	}
	//rm attachement
	public ReturnMessage<AttachFileOutput> rm_attachement(String sid, int spid, String fileName){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
	
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/page/item-" + spid + "/attachement/rm/" + fileName), params);

		ReturnMessage returnMsg;
		if(response.getStatus() == -2){
			returnMsg = new ReturnMessage(response.getStatus(), response.getContent());
        }else{
		    try {
		        JSONObject obj = new JSONObject(response.getContent());
				AttachFileOutput atOutput = new AttachFileOutput();
				returnMsg = prepareResponse(obj);
				returnMsg.setData(atOutput);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				returnMsg = new ReturnMessage(-1, e.toString());
        	}
        }
        return returnMsg;
	}
	
	/**
	 * Uploads an image as multipart with pid, action and uploadpath, the last being the full URL
	 * that getUrl builds for data/page/spid. Returns the raw body unparsed, or "" when HttpUtil
	 * reports -2, so the caller does its own parsing.
	 */
	public String add_image(String sid, int spid, File file){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		params.put("imgfile", file);
		params.put("action", "img_upload");
		params.put("pid", spid);
		params.put("uploadpath", getUrl("data/page/" + spid));
		HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl("api/v1/page/item-" + spid + "/image/add"),params);
		
		String returnMsg;
		if(response.getStatus() == -2){
			returnMsg = "";
        }else{			
			returnMsg = response.getContent();
        }            
		return returnMsg;
	}
	/**
	 * Sends the image as base64 text in an ordinary POST rather than as a multipart file.
	 */
	public ReturnMessage<String> add_image_bybase64(String sid, int spid, File file){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);		
		ReturnMessage returnMessage;
		try{
			// loadFile reads the whole file into memory first, and Base64.DEFAULT inserts line
			// breaks into the encoded text.
			String base64_image = Base64.encodeToString(loadFile(file), Base64.DEFAULT);
			params.put("file_base64", base64_image);

			String name = file.getName();
			// The name is split at its last dot: "photo.jpg" gives photo and jpg, "a.b.png" gives
			// a.b and png, and "photo." gives an empty extension. The dot must sit past index 0,
			// so "noext" or ".png" return "File Name Error" before any request.
			int dot = name.lastIndexOf(".");
			if(dot > 0){
				params.put("file_name", name.substring(0, dot));
				params.put("file_ext", name.substring(dot+1, name.length()));
			}else{
				return new ReturnMessage(-1, "File Name Error");
			}

		}catch(IOException e){
			// A read failure returns -1 with the exception text and sends nothing.
			return new ReturnMessage(-1, e.toString());
		}

		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/page/item-" + spid + "/add_image/base64"),params);		
		
		if(response.getStatus() == -2){
			returnMessage = new ReturnMessage(response.getStatus(), response.getContent());
        }else{
			if(response.getContent().trim().equals("")){
				 returnMessage = new ReturnMessage(-1, "response empty");
			}else{
				try {
					JSONObject obj = new JSONObject(response.getContent());
					returnMessage = prepareResponse(obj);
					// image_url is copied whatever the status; optString gives "" when it is
					// absent.
					String url = obj.optString("image_url");
			
					returnMessage.setData(url);
				}catch (JSONException e) {
					Log.e(TAG, e.toString());
					returnMessage = new ReturnMessage(-1, e.toString());
				}
			}
        }            
		
		return returnMessage;
	}
	//get_file
	public ReturnMessage<GetPageFileOutput> get_file(String sid, int pageID) { 
		HttpResponseStreamResult response = null;
		try {
			response = HttpUtil.doGETStream(getUrl("api/v1/page/item-" + pageID + "/file?sid=" + sid));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		
		ReturnMessage<GetPageFileOutput> returnMsg = new ReturnMessage<GetPageFileOutput>();
		// Only HTTP 200 counts: status is set to 0 and the stream is wrapped. For any other status
		// the message comes back from the no-argument constructor, with no status or data set by
		// this method.
		if(response.getStatus() == 200){
			returnMsg.setStatus(0);
			returnMsg.setData(new GetPageFileOutput(response.getContent()));
		}
		
		return returnMsg;
	}
	//public link
	public ReturnMessage<String> public_link(String sid, int spid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		Log.v("public_link", getUrl("api/v1/page/item-" + spid +"/public"));
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/page/item-" + spid +"/public"), params);

		ReturnMessage returnMsg;
		if(response.getStatus() == -2){
			returnMsg = new ReturnMessage(response.getStatus(), response.getContent());
        }else{
        	Log.v("public_link", response.toString());
    		if(response.getContent().trim().equals("")){
    			 returnMsg = new ReturnMessage(-1, "response empty");
    		}else{
				try {
					JSONObject obj = new JSONObject(response.getContent());
					returnMsg = prepareResponse(obj);
					if(returnMsg.getStatus() == 0){
						returnMsg.setData(obj.optString("public_link"));
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					returnMsg = new ReturnMessage(-1, e.toString());
				}
			}		
        }
        return returnMsg;
	}
	
	/**
	 * Same endpoint and handling as public_link, with pass_code added to the form.
	 */
	public ReturnMessage<String> public_link_with_password(String sid, int spid, String password) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		params.put("pass_code", password);
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/page/item-" + spid +"/public"), params);
		ReturnMessage returnMsg;
		if(response.getStatus() == -2){
			returnMsg = new ReturnMessage(response.getStatus(), response.getContent());
        }else{
			if(response.getContent().trim().equals("")){
				 returnMsg = new ReturnMessage(-1, "response empty");
			}else{
				try {
					JSONObject obj = new JSONObject(response.getContent());
					returnMsg = prepareResponse(obj);
					if(returnMsg.getStatus() == 0){
						returnMsg.setData(obj.optString("public_link"));
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					returnMsg = new ReturnMessage(-1, e.toString());
				}
			}		
        }
        return returnMsg;
	}
	//private link
	public ReturnMessage private_link(String sid, int spid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/page/item-" + spid +"/private"), params);
		ReturnMessage returnMsg;
		if(response.getStatus() == -2){
			returnMsg = new ReturnMessage(response.getStatus(), response.getContent());
        }else{
			if(response.getContent().trim().equals("")){
				 returnMsg = new ReturnMessage(-1, "response empty");
			}else{
				try {
					JSONObject obj = new JSONObject(response.getContent());
					returnMsg = prepareResponse(obj);
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					returnMsg = new ReturnMessage(-1, e.toString());
				}
			}		
        }
        return returnMsg;
	}
	
	/**
	 * Maps one list entry. page_name, creator, source_url, cover_url, create_time, update_time and
	 * tag_list are read with getString or getJSONArray, so an absent one throws JSONException,
	 * which the caller turns into -1. The optInt fields read as 0 when absent.
	 */
	private GetPageListOutput convertPage(JSONObject jsonPageObj) throws JSONException{
		GetPageListOutput page = new GetPageListOutput();
		page.setPage_id(jsonPageObj.optInt("page_id"));
		page.setPage_name(jsonPageObj.getString("page_name"));
		page.setCreator(jsonPageObj.getString("creator"));
		page.setPage_type(jsonPageObj.optInt("page_type"));
		page.setSource_url(jsonPageObj.getString("source_url"));
		page.setCover_url(jsonPageObj.getString("cover_url"));
		// An absent or JSON-null encrypt value is stored as 0.
		if (!jsonPageObj.isNull("encrypt"))
			page.setEncrypt(jsonPageObj.optInt("encrypt"));
		else
			page.setEncrypt(0);
		try {
			// An unparsable date is only printed, and the time is then not set by this method.
			page.setCreate_time(sdf.parse(jsonPageObj.getString("create_time")).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			page.setUpdate_time(sdf.parse(jsonPageObj.getString("update_time")).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
			
		page.setBook_id(jsonPageObj.optInt("book_id"));
		page.setNote_id(jsonPageObj.optInt("note_id"));
		page.setSort(jsonPageObj.optInt("sort"));
		page.setAuthority(jsonPageObj.optInt("authority"));
		page.setVer(jsonPageObj.optInt("ver"));

		page.setApp_type(jsonPageObj.optInt("app_type"));
		
		// A null or absent summary becomes "", so this field is never null here.
		if (!jsonPageObj.isNull("summary"))
			page.setSummary(jsonPageObj.optString("summary"));
		else
			page.setSummary("");
		if (!jsonPageObj.isNull("encrypt"))
			page.setEncrypt(jsonPageObj.optInt("encrypt"));
		else
			page.setEncrypt(0);

		List<GetPageListTagOutput> list = new ArrayList<GetPageListTagOutput>();
		JSONArray ary = jsonPageObj.getJSONArray("tag_list");
		// Each tag object must carry tag_name; page_number and tag_id read as 0 when absent.
		for(int i=0 ; i< ary.length() ; i++) {
			JSONObject obj = ary.getJSONObject(i);
			GetPageListTagOutput author = new GetPageListTagOutput();
			author.setPage_number(obj.optInt("page_number"));
			author.setTag_id(obj.optInt("tag_id"));			
			author.setTag_name(obj.getString("tag_name"));
			list.add(author);
		}
		page.setTag_list(list);		
		
		return page;
	}
	
	/**
	 * Maps a read reply. Besides the required fields convertPage has, it needs the attachement
	 * array, and each attachment needs file_id, file_name, file_time as a long, ext and mime.
	 * public_link, pass_code and last_editor use optString and are "" when absent.
	 */
	private ReadPageOutput convertReadPage(JSONObject jsonPageObj) throws JSONException{
		ReadPageOutput page = new ReadPageOutput();
		page.setPage_id(jsonPageObj.optInt("page_id"));
		page.setPage_name(jsonPageObj.getString("page_name"));
		page.setContent(jsonPageObj.optString("content"));
		page.setCreator(jsonPageObj.getString("creator"));
		page.setPage_type(jsonPageObj.optInt("page_type"));
		page.setSource_url(jsonPageObj.getString("source_url"));
		page.setCover_url(jsonPageObj.getString("cover_url"));
		try {
			page.setCreate_time(sdf.parse(jsonPageObj.getString("create_time")).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			page.setUpdate_time(sdf.parse(jsonPageObj.getString("update_time")).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
			
		page.setBook_id(jsonPageObj.optInt("book_id"));
		page.setNote_id(jsonPageObj.optInt("note_id"));
		page.setSort(jsonPageObj.optInt("sort"));
		page.setVer(jsonPageObj.optInt("ver"));
		page.setApp_type(jsonPageObj.optInt("app_type"));
		page.setPublic_link(jsonPageObj.optString("public_link"));
		page.setPass_code(jsonPageObj.optString("pass_code"));
		page.setPublic_type(jsonPageObj.optInt("public_type"));
		page.setLast_editor(jsonPageObj.optString("last_editor"));	
		
		page.setContent(jsonPageObj.optString("content"));

		if (!jsonPageObj.isNull("summary"))
			page.setSummary(jsonPageObj.optString("summary"));
		else
			page.setSummary("");
		if (!jsonPageObj.isNull("encrypt"))
			page.setEncrypt(jsonPageObj.optInt("encrypt"));
		else
			page.setEncrypt(0);
		// A null or absent encrypt_code is stored as "".
		if (!jsonPageObj.isNull("encrypt_code"))
			page.setEncryptCode(jsonPageObj.optString("encrypt_code"));
		else
			page.setEncryptCode("");

		List<GetPageListTagOutput> list = new ArrayList<GetPageListTagOutput>();
		JSONArray ary = jsonPageObj.getJSONArray("tag_list");
		for(int i=0 ; i< ary.length() ; i++) {
			JSONObject obj = ary.getJSONObject(i);
			GetPageListTagOutput author = new GetPageListTagOutput();
			author.setPage_number(obj.optInt("page_number"));
			author.setTag_id(obj.optInt("tag_id"));			
			author.setTag_name(obj.getString("tag_name"));
			list.add(author);
		}
		page.setTag_list(list);
		
		List<FileOutput> attachList = new ArrayList<FileOutput>();
		
		ary = jsonPageObj.getJSONArray("attachement");
		for(int i=0 ; i< ary.length() ; i++) {
			JSONObject obj = ary.getJSONObject(i);
			FileOutput attach = new FileOutput();
			attach.setFile_id(obj.getString("file_id"));
			attach.setFile_name(obj.getString("file_name"));
			attach.setFile_size(obj.optInt("file_size"));
			attach.setFile_time(obj.getLong("file_time"));
			attach.setExt(obj.getString("ext"));
			attach.setMime(obj.getString("mime"));
			
			attachList.add(attach);
		}
		page.setAttach_list(attachList);
		return page;
	}



	/**
	 * Reads the whole file into an array sized by file.length().
	 */
	private static byte[] loadFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
	
		long length = file.length();
		byte[] bytes = new byte[(int)length];
	    
		int offset = 0;
	    int numRead = 0;
	    // read may return fewer bytes than asked, so the loop resumes at offset until the array is
	    // full or read returns -1; a 10-byte file read as 6 then 4 ends with offset 10.
	    while (offset < bytes.length
	           && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
	        offset += numRead;
	    }
	    
		// an incomplete read yields null
		if (offset < bytes.length) {
			bytes = null;
		}else{
			is.close();
		}
	    
		return bytes;
	}

	//updateSort
	public ReturnMessage<?> sort(String sid, ArrayList<SortInput> list) { 
		HashMap<String, Object> params = new HashMap<String, Object>();
 
		params.put("sid", sid);

    	for(int i=0;i<list.size();i++){
    		params.put("page_sorted_list["+i+"][page_id]", list.get(i).getId());
    		params.put("page_sorted_list["+i+"][sort]", list.get(i).getSort());
    	}
		
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/page/sort"), params);
		ReturnMessage returnMsg;
		if(response.getStatus() == -2){
			returnMsg = new ReturnMessage(response.getStatus(), response.getContent());
        }else{
			if(response.getContent().trim().equals("")){
				 returnMsg = new ReturnMessage(-1, "response empty");
			}else{
				try {
					JSONObject obj = new JSONObject(response.getContent());
					returnMsg = prepareResponse(obj);

				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					returnMsg = new ReturnMessage(-1, e.toString());
				}
			}		
        }
        return returnMsg;
	}	
	//move
	public ReturnMessage<?> move(String sid, int spid, int snid){        
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		params.put("note_id", snid);
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/page/item-" + spid + "/move"), params);
		ReturnMessage returnMsg;
		if(response.getStatus() == -2){
			returnMsg = new ReturnMessage(response.getStatus(), response.getContent());
		}else{
			if(response.getContent().trim().equals("")){
				 returnMsg = new ReturnMessage(-1, "response empty");
			}else{
				try {
					JSONObject obj = new JSONObject(response.getContent());
					returnMsg = prepareResponse(obj);

				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					returnMsg = new ReturnMessage(-1, e.toString());
				}
			}		
        }
        return returnMsg;
	}
	//restore
	public ReturnMessage<?> restore(String sid, int spid){
		HashMap<String, Object> params = new HashMap<String, Object>();
 
		params.put("sid", sid);
    	params.put("page_id", spid);

    	Log.v(TAG, "restore:" +spid);
		
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/page/restore"), params);
		ReturnMessage returnMsg;
		if(response.getStatus() == -2){
			returnMsg = new ReturnMessage(response.getStatus(), response.getContent());
        }else{
        	Log.v(TAG, response.toString());
    		if(response.getContent().trim().equals("")){
    			 returnMsg = new ReturnMessage(-1, "response empty");
    		}else{
				try {
					JSONObject obj = new JSONObject(response.getContent());
					returnMsg = prepareResponse(obj);
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					returnMsg = new ReturnMessage(-1, e.toString());
				}
			}
        }
        return returnMsg;
	}
	public ReturnMessage<?> restoreAll(String sid){
		HashMap<String, Object> params = new HashMap<String, Object>();
 
		params.put("sid", sid);
		
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/page/restore"), params);
		ReturnMessage returnMsg;
		if(response.getStatus() == -2){
			returnMsg = new ReturnMessage(response.getStatus(), response.getContent());
        }else{
        	Log.v(TAG, response.toString());
    		if(response.getContent().trim().equals("")){
    			 returnMsg = new ReturnMessage(-1, "response empty");
    		}else{
				try {
					JSONObject obj = new JSONObject(response.getContent());
					returnMsg = prepareResponse(obj);
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					returnMsg = new ReturnMessage(-1, e.toString());
				}
			}
        }
        return returnMsg;
	}

	//encrypt
	public ReturnMessage<?> encrypt(String sid, int spid, String encrypt_code, boolean isEncrypt){
		HashMap<String, Object> params = new HashMap<String, Object>();
 
		params.put("sid", sid);
		params.put("encrypt_code", encrypt_code);
		if(!isEncrypt){
			params.put("decrypt", true);
		}
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/page/item-" + spid +"/encrypt"), params);
		ReturnMessage returnMsg;
		if(response.getStatus() == -2){
			returnMsg = new ReturnMessage(response.getStatus(), response.getContent());
        }else{
        	Log.v(TAG, response.toString());
			try {
				JSONObject obj = new JSONObject(response.getContent());
				returnMsg = prepareResponse(obj);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				returnMsg = new ReturnMessage(-1, e.toString());
			}
		}
		return returnMsg;
	}
	//set password
	public ReturnMessage<?> set_password(String sid, int spid, String password, String new_password){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		params.put("password", password);
		params.put("new_password", new_password);
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/page/item-" + spid +"/set_password"), params);
		ReturnMessage returnMsg;
		if(response.getStatus() == -2){
			returnMsg = new ReturnMessage(response.getStatus(), response.getContent());
        }else{
        	Log.v(TAG, response.toString());
			try {
				JSONObject obj = new JSONObject(response.getContent());
				returnMsg = prepareResponse(obj);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				returnMsg = new ReturnMessage(-1, e.toString());
			}
		}
		return returnMsg;
	}	
}
