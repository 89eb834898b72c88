/*
 * Sends the client's sync metadata to the server and uploads data items, turning each JSON reply
 * into a ReturnMessage. sync_meta flattens a list of SyncMetaInput into indexed form keys and
 * posts them with the session id in the query string. On status 0 it reads the modified_data array
 * back into SyncMetaOutput objects. upload_data posts a multipart form and reads back the assigned
 * server_id. Times are sent in seconds and returned in milliseconds, and JSON parse failures are
 * rethrown as IllegalStateException rather than returned in a message.
 */
package com.zendavel.qnote.api;

import android.util.Log;

import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.SyncMetaInput;
import com.zendavel.qnote.api.model.SyncMetaOutput;
import com.zendavel.qnote.api.model.UploadDataInput;
import com.zendavel.qnote.api.model.UploadDataOutput;
import com.zendavel.qnote.api.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncApi extends BaseApi {

	public SyncApi(String host) {
		super(host);
	}
	
	public ReturnMessage<List<SyncMetaOutput>> sync_meta(String sid, String deviceID, Long lastsync, List<SyncMetaInput> syncmetas) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("device_id", deviceID);
		// A null lastsync is sent as 0.
		params.put("last_sync_time", lastsync == null ? 0L : lastsync.longValue());

		if (syncmetas != null) {
			// Each entry becomes a group of keys with its list index, so two metas produce
			// sync_meta[0][data_type] … and sync_meta[1][data_type] ….
			for (int i = 0; i < syncmetas.size(); i++) {
				SyncMetaInput meta = syncmetas.get(i);
				params.put("sync_meta[" + i + "][data_type]", meta.getData_type());
				params.put("sync_meta[" + i + "][server_id]", meta.getServer_id());
				// The boolean is sent as 1 or 0, matching how enabled is read back below.
				params.put("sync_meta[" + i + "][enabled]", meta.getEnabled() ? 1 : 0);
				// This throws inside the loop before any request is made, so the keys already
				// added for earlier entries are simply discarded.
				if (meta.getUpdate_time() == null) {
					throw new IllegalArgumentException("no update time for given syncmetas. ");
				}
				// Milliseconds become whole seconds by integer division, e.g. 5999 becomes 5 and
				// the sub-second part is lost.
				params.put("sync_meta[" + i + "][update_time]", meta.getUpdate_time() / 1000);
				params.put("sync_meta[" + i + "][file_feature]", meta.getFile_feature());
			}
		}
		
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/sync?sid=" + sid), params);
		try {
			Log.d("syncjson", response.getContent());
			JSONObject obj = new JSONObject(response.getContent());
			ReturnMessage<List<SyncMetaOutput>> message = prepareResponse(obj);

			// modified_data is read only on success; on any other status the message carries no
			// data.
			if (message.getStatus() == 0) {
				JSONArray array = obj.getJSONArray("modified_data");
				List<SyncMetaOutput> metas = new ArrayList<SyncMetaOutput>();
				for (int i=0;i< array.length(); i++) {
					JSONObject jsonMetaObj = array.getJSONObject(i);
					SyncMetaOutput meta= new SyncMetaOutput();
					meta.setData_type(jsonMetaObj.getString("data_type"));
					// server_id is parsed only when it is present, not JSON null and not blank;
					// otherwise it keeps the output's default. A non-numeric value throws
					// NumberFormatException, which the JSONException handler below does not catch.
					if (!jsonMetaObj.isNull("server_id") && !"".equals(jsonMetaObj.getString("server_id").trim())) {
						System.out.println(jsonMetaObj.getString("server_id"));
						meta.setServer_id(Integer.parseInt(jsonMetaObj.getString("server_id")));
					}
					// optInt yields 0 for a missing key, so an absent enabled reads as false.
					meta.setEnabled(jsonMetaObj.optInt("enabled") == 1);
					// Seconds go back to milliseconds, e.g. 5 becomes 5000.
					meta.setUpdate_time(jsonMetaObj.getLong("update_time") * 1000);
					meta.setFile_feature(jsonMetaObj.getString("file_feature"));
					meta.setAction(jsonMetaObj.getString("action"));
					metas.add(meta);
				}
				message.setData(metas);
			}
			return message;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalStateException("not valid json response:\n" + response, e);
		}
	}
	
	/**
	 * The multipart fields come entirely from input.getParams(), and the session id travels in the
	 * query string.
	 */
	public ReturnMessage<UploadDataOutput> upload_data(String sid, UploadDataInput input) {
		HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl("api/v1/sync/upload?sid=" + sid), input.getParams());
		try {
			JSONObject obj = new JSONObject(response.getContent());
			ReturnMessage<UploadDataOutput> message = prepareResponse(obj);
			
			if (message.getStatus() == 0) {
				// optInt returns 0 when server_id is missing, so the output holds 0 rather than
				// null.
				Integer server_id = obj.optInt("server_id");
				UploadDataOutput output = new UploadDataOutput();
				output.setServer_id(server_id);
				message.setData(output);
			}
			return message;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalStateException("not valid json response:\n" + response, e);
		}
	}
}
