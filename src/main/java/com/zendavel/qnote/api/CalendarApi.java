/*
 * Wraps the calendar endpoints of the server at host. query and query_by_month each build a GET
 * path and share list(), and mk and edit send the same form fields through set(). Both helpers
 * return a transport status of -2 as it is, with the response body as the message text. Otherwise
 * they parse the body as JSON, let prepareResponse set the status, and read the payload only when
 * that status is 0. A JSON parse failure becomes status -1 with the exception text, and so does a
 * malformed URL in list.
 */
package com.zendavel.qnote.api;

import com.zendavel.qnote.api.model.CalendarQueryInput;
import com.zendavel.qnote.api.model.CalendarQueryOutput;
import com.zendavel.qnote.api.model.CalendarSetInput;
import com.zendavel.qnote.api.model.CalendarSetOutput;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.util.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calendar endpoints. Queries use GET with sid in the query string; mk and edit post multipart form
 * data. Entry times in replies are epoch milliseconds.
 */
public class CalendarApi extends BaseApi {

	public CalendarApi(String host) {
		super(host);
	}

	/**
	 * Entries between start_date and end_date (yyyy-MM-dd).
	 */
	public ReturnMessage<List<CalendarQueryOutput>> query(String sid, CalendarQueryInput input) {
		// Both dates are URL-encoded as UTF-8, and a null date is sent empty. For example, a null
		// end_date ends the path with "&end_date=". sid is appended as given.
		return list("api/v1/calendar/list?sid=" + sid + "&start_date=" + encode(input.getStart_date())
				+ "&end_date=" + encode(input.getEnd_date()));
	}

	/**
	 * Entries of one month; month counts from 1.
	 */
	public ReturnMessage<List<CalendarQueryOutput>> query_by_month(String sid, CalendarQueryInput input, int year, int month) {
		// year and month are appended as plain decimal numbers.
		return list("api/v1/calendar/list?sid=" + sid + "&year=" + year + "&month=" + month);
	}

	/**
	 * Creates an entry. start_date and end_date are yyyy-MM-dd for all-day entries, else
	 * yyyy-MM-dd HH:mm; all_day is sent as TRUE or FALSE.
	 */
	public ReturnMessage<CalendarSetOutput> mk(String sid, CalendarSetInput input) {
		return set("api/v1/calendar/mk", sid, input);
	}

	/**
	 * Replaces the entry with the input's calendar_id; same fields as mk.
	 */
	public ReturnMessage<CalendarSetOutput> edit(String sid, CalendarSetInput input) {
		return set("api/v1/calendar/edit", sid, input);
	}

	private ReturnMessage<List<CalendarQueryOutput>> list(String apiString) {
		HttpResponseResult response = null;
		try {
			// A MalformedURLException returns -1 with its text before any response is looked at.
			response = HttpUtil.doGET(getUrl(apiString));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return new ReturnMessage<List<CalendarQueryOutput>>(-1, e1.toString());
		}
		// -2 skips JSON parsing entirely, so a non-JSON error body still reaches the caller as the
		// message text.
		if (response.getStatus() == -2) {
			return new ReturnMessage<List<CalendarQueryOutput>>(response.getStatus(), response.getContent());
		} else {
			try {
				JSONObject obj = new JSONObject(response.getContent());
				ReturnMessage<List<CalendarQueryOutput>> message = prepareResponse(obj);
				// calendar_list is read only on success. If that key is missing, JSONException is
				// thrown, and the whole call returns -1.
				if (message.getStatus() == 0) {
					JSONArray array = obj.getJSONArray("calendar_list");
					List<CalendarQueryOutput> calendars = new ArrayList<CalendarQueryOutput>();
					for (int i = 0; i < array.length(); i++) {
						calendars.add(convertCalendar(array.getJSONObject(i)));
					}
					message.setData(calendars);
				}
				return message;
			} catch (JSONException e) {
				e.printStackTrace();
				return new ReturnMessage<List<CalendarQueryOutput>>(-1, e.toString());
			}
		}
	}

	private ReturnMessage<CalendarSetOutput> set(String apiString, String sid, CalendarSetInput input) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		params.put("start_date", input.getStart_date());
		params.put("end_date", input.getEnd_date());
		params.put("description", input.getDesc());
		// calendar_id is sent for mk as well, because one map serves both endpoints.
		params.put("calendar_id", input.getCalendar_id());
		params.put("all_day", input.getAll_day() ? "TRUE" : "FALSE");
		HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl(apiString), params);
		if (response.getStatus() == -2) {
			return new ReturnMessage<CalendarSetOutput>(response.getStatus(), response.getContent());
		} else {
			try {
				JSONObject obj = new JSONObject(response.getContent());
				ReturnMessage<CalendarSetOutput> message = prepareResponse(obj);
				if (message.getStatus() == 0) {
					CalendarSetOutput output = new CalendarSetOutput();
					// optInt gives 0 when page_id or ver is missing or not a number, so a reply
					// without them still counts as success.
					output.setPage_id(obj.optInt("page_id"));
					output.setVer(obj.optInt("ver"));
					message.setData(output);
				}
				return message;
			} catch (JSONException e) {
				e.printStackTrace();
				return new ReturnMessage<CalendarSetOutput>(-1, e.toString());
			}
		}
	}

	/**
	 * The opt getters turn a missing key into 0, 0L, an empty string or false instead of throwing.
	 * As a result, one incomplete entry does not fail the whole list.
	 */
	private CalendarQueryOutput convertCalendar(JSONObject jsonCalObj) {
		CalendarQueryOutput calendar = new CalendarQueryOutput();
		calendar.setPage_id(jsonCalObj.optInt("page_id"));
		calendar.setStart_time(jsonCalObj.optLong("start_time"));
		calendar.setEnd_time(jsonCalObj.optLong("end_time"));
		calendar.setDescription(jsonCalObj.optString("description"));
		calendar.setCalendar_id(jsonCalObj.optString("calendar_id"));
		calendar.setAll_day(jsonCalObj.optBoolean("all_day"));
		return calendar;
	}

	/**
	 * Null becomes an empty string, so the parameter is present but empty. For example, "a b&c"
	 * becomes "a+b%26c".
	 */
	private static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
