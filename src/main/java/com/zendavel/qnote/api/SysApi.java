/*
 * Reads system information and network settings from the server and asks it to initialise its
 * database. Each method posts a form through HttpUtil.doPost with the extra flag true, and info
 * and network also include sid. When HttpUtil reports status -2, its content is returned directly
 * without JSON parsing. Otherwise prepareResponse builds the message from the parsed object, and
 * typed data is filled in only when that status is 0. A JSONException becomes a message with
 * status -1 and the exception text, so callers never see it thrown.
 */
package com.zendavel.qnote.api;

import com.zendavel.qnote.api.model.GetSysInfoOutput;
import com.zendavel.qnote.api.model.GetSysNetworkOutput;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysApi extends BaseApi {

	public SysApi(String host) {
		super(host);
	}
	
	public ReturnMessage<GetSysInfoOutput> info(String sid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/sys/info"), params, true);
		// Under status -2 the raw content becomes the message text, and no JSON parsing is
		// attempted.
		if(response.getStatus()==-2){
			return new ReturnMessage<GetSysInfoOutput>(response.getStatus(),response.getContent());
		}else{
			try {
				JSONObject obj = new JSONObject(response.getContent());
				ReturnMessage<GetSysInfoOutput> message = prepareResponse(obj);
				if (message.getStatus() == 0) {
					// The fields live in a nested sys_info object. If that object is missing,
					// getJSONObject throws and the call returns status -1.
					JSONObject info = obj.getJSONObject("sys_info");
					GetSysInfoOutput sys = convertSysInfo(info);
					message.setData(sys);
				}
				return message;
			} catch (JSONException e) {
				return new ReturnMessage<GetSysInfoOutput>(-1,e.toString());
			}
		}
	}
	
	public ReturnMessage<GetSysNetworkOutput> network(String sid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/sys/network"), params, true);
		if(response.getStatus()==-2){
			return new ReturnMessage<GetSysNetworkOutput>(response.getStatus(),response.getContent());
		}else{
			try {
				JSONObject obj = new JSONObject(response.getContent());
				ReturnMessage<GetSysNetworkOutput> message = prepareResponse(obj);
				if (message.getStatus() == 0) {
					GetSysNetworkOutput output = new GetSysNetworkOutput();
					output.setServer_name(obj.optString("server_name"));
					// Both IP lists are required. A missing list makes getJSONArray throw, which
					// turns the whole call into status -1 even though the server reported success.
					JSONArray publicJASONArray=obj.getJSONArray("public_ip_list");
					ArrayList<String> public_ip_list=new ArrayList<String>();
					for(int i=0;i<publicJASONArray.length();i++){
						public_ip_list.add(publicJASONArray.optString(i));
					}
					output.setPublic_ip_list(public_ip_list);
					JSONArray privateJASONArray=obj.getJSONArray("private_ip_list");
					ArrayList<String> private_ip_list=new ArrayList<String>();
					for(int i=0;i<privateJASONArray.length();i++){
						private_ip_list.add(privateJASONArray.optString(i));
					}
					output.setPrivate_ip_list(private_ip_list);
					// dns_list is optional. When it is absent or JSON null, no DNS list is set on
					// the output.
					if(!obj.isNull("dns_list")){
						JSONArray dnsJASONArray=obj.getJSONArray("dns_list");
						ArrayList<String> dns_list=new ArrayList<String>();
						for(int i=0;i<dnsJASONArray.length();i++){
							dns_list.add(dnsJASONArray.optString(i));
						}
						output.setDns_list(dns_list);
					}
					// Ports are kept as strings, and optString gives an empty string when one is
					// missing.
					output.setDefault_port(obj.optString("default_port"));
					output.setExternal_port(obj.optString("external_port"));
					message.setData(output);
				}
				return message;
			} catch (JSONException e) {
				return new ReturnMessage<GetSysNetworkOutput>(-1,e.toString());
			}
		}
		
	}

	/**
	 * Every field is read with opt getters, so missing ids become 0 and a missing version becomes
	 * an empty string; no call here actually throws.
	 */
	private GetSysInfoOutput convertSysInfo(JSONObject jsonInfoObj)
			throws JSONException {
		GetSysInfoOutput sys = new GetSysInfoOutput();
		sys.setSys_book_id(jsonInfoObj.optInt("sys_book_id"));
		sys.setTrash_note_id(jsonInfoObj.optInt("trash_note_id"));
		sys.setCollision_note_id(jsonInfoObj.optInt("collision_note_id"));
		sys.setVersion(jsonInfoObj.optString("version"));
		return sys;
	}
	
	/**
	 * initdb posts an empty form with no sid and returns only the status and message, with no
	 * typed data.
	 */
	public ReturnMessage initdb() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/sys/initdb"), params, true);
		if(response.getStatus()==-2){
			return new ReturnMessage(response.getStatus(),response.getContent());
		}else{
			try {
				JSONObject obj = new JSONObject(response.getContent());
				ReturnMessage message = prepareResponse(obj);
				return message;
			} catch (JSONException e) {
				return new ReturnMessage(-1,e.toString());
			}
		}
		
	}
}
