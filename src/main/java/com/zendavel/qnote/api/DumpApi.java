/*
 * Fetches a metadata dump of books, notes and pages from the server and turns the JSON reply into
 * a GetDumpMetaOutput wrapped in a ReturnMessage. dump_meta builds the request, returns early on a
 * -2 status or a blank body, and otherwise hands each of the three JSON arrays to its own private
 * converter. Each converter walks its array, copies fields into a model object and runs a nested
 * loop for co-authors or tags. A missing required key makes that converter return null instead of
 * a partial list. Timestamps are parsed with the inherited sdf formatter, and an unparsable date
 * only skips that one setter.
 */
package com.zendavel.qnote.api;

import android.util.Log;

import com.zendavel.qnote.api.model.CoAuthor;
import com.zendavel.qnote.api.model.DumpBookMetaOutput;
import com.zendavel.qnote.api.model.DumpNoteMetaOutput;
import com.zendavel.qnote.api.model.DumpPageMetaOutput;
import com.zendavel.qnote.api.model.GetDumpMetaOutput;
import com.zendavel.qnote.api.model.GetPageListTagOutput;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.util.HttpUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DumpApi extends BaseApi {
	private final String TAG = "DUMP_API";

	public DumpApi(String host) {
		super(host);
	}
	
	/**
	 * Passing 0 or a negative last_dump_time leaves the parameter out of the request. On the JSON
	 * path the data is always a GetDumpMetaOutput, even when the reply's status field is not 0. In
	 * that case its lists are never set, so callers should check the message status before reading
	 * them.
	 */
	public ReturnMessage<GetDumpMetaOutput> dump_meta(String sid, long last_dump_time) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		if(last_dump_time > 0)
			params.put("last_dump_time", last_dump_time);
		HttpResponseResult response = HttpUtil.doPostDumpMeta(getUrl("api/v1/dump/meta"), params, true);
		ReturnMessage<GetDumpMetaOutput> message = null;
		// -2: connection timeout
		if (response.getStatus() == -2) {
			// Status and content are passed through unchanged, so callers see -2 and whatever text
			// came back as the body.
			message = new ReturnMessage<GetDumpMetaOutput>(response.getStatus(), response.getContent());
			return message;
		} else if (response.getContent().trim().equals("")) {
			message = new ReturnMessage<GetDumpMetaOutput>(-1, "response empty");
			return message;
		}
		else {
			try {
				JSONObject obj = new JSONObject(response.getContent());
				Log.d("GetDumpMetaOutput1q23", "" + response.getContent());
				GetDumpMetaOutput dumpMeta = new GetDumpMetaOutput();
				if (obj.optInt("status") == 0) {
					// getJSONArray throws if any of the three keys is missing. That lands in the
					// catch below and turns the whole reply into a -1 message with no data.
					JSONArray bookArray = obj.getJSONArray("book_list");
					JSONArray noteArray = obj.getJSONArray("note_list");
					JSONArray pageArray = obj.getJSONArray("page_list");
					
					// The converters catch their own JSON errors and return null, so a malformed
					// entry gives a null list here rather than an exception.
					List<DumpBookMetaOutput> books = getDumpBookList(bookArray);
					dumpMeta.setBookList(books);
					
					List<DumpNoteMetaOutput> notes = getDumpNoteList(noteArray);
					dumpMeta.setNoteList(notes);
					
					List<DumpPageMetaOutput> pages = getDumpPageList(pageArray);
					dumpMeta.setPageList(pages);
					
				}
				// The parsed data can only be attached once prepareResponse has built the message
				// from the reply object, so this order must stay.
				message = prepareResponse(obj);
				message.setData(dumpMeta);
			} catch (JSONException e) {
				Log.d(TAG, e.toString());
				message = new ReturnMessage<GetDumpMetaOutput>(-1, e.toString());
			}
		}
		return message;
	}
	
	/**
	 * Get dump book meta list
	 * @param bookArray 
	 *               Dump book meta list json array
	 * @return
	 *           Dump book meta list, or null if the json is malformed
	 */
	private List<DumpBookMetaOutput> getDumpBookList(JSONArray bookArray)
	{
		// Starts as an empty list, so a null array yields an empty list. Only a JSONException
		// replaces the result with null, discarding any books already converted.
		List<DumpBookMetaOutput> books = new ArrayList<DumpBookMetaOutput>();
		try {
			if (bookArray != null) {
				for (int i = 0;i<bookArray.length();i++) {
					JSONObject jsonBookObj = bookArray.getJSONObject(i);
					DumpBookMetaOutput bookMeta = new DumpBookMetaOutput();
					bookMeta.setBook_id(jsonBookObj.optInt("book_id"));
					bookMeta.setBook_name(jsonBookObj.optString("book_name"));
					bookMeta.setColor(jsonBookObj.optString("color"));
					// Each time has its own try, so an unparsable create_time does not stop
					// update_time from being read. A missing key still throws JSONException from
					// getString and fails the whole list.
					try {
						bookMeta.setCreate_time(sdf.parse(jsonBookObj.getString("create_time"))
								.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					try {
						bookMeta.setUpdate_time(sdf.parse(jsonBookObj.getString("update_time"))
								.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}

					bookMeta.setCreator(jsonBookObj.optString("creator"));

					// Only the integer 1 counts as default; a missing key gives optInt's 0 and so
					// false.
					bookMeta.setIs_default(jsonBookObj.optInt("is_default") == 1 ? true : false);

					bookMeta.setSort(jsonBookObj.optInt("sort"));
					bookMeta.setAuthority(jsonBookObj.optInt("authority"));
					bookMeta.setBook_type(jsonBookObj.optInt("book_type"));
					bookMeta.setVer(jsonBookObj.optInt("ver"));
					bookMeta.setCoauthor_count(jsonBookObj.optInt("coauthor_count"));
					// coauthor_list must be present as an array even when coauthor_count is 0,
					// because getJSONArray throws on a missing key.
					JSONArray array = jsonBookObj.getJSONArray("coauthor_list");
					List<CoAuthor> coAuthorList = new ArrayList<CoAuthor>();
					for (int j = 0; j < array.length(); j++)
					{
						JSONObject jsonCoAuthorObj = array.getJSONObject(j);
						CoAuthor coAuthor = new CoAuthor();
						// The login_id field is stored as the co-author's user name.
						coAuthor.setUser_name(jsonCoAuthorObj.optString("login_id"));
						coAuthor.setShareType(jsonCoAuthorObj.optInt("share_type"));
						coAuthorList.add(coAuthor);
					}
					bookMeta.setCoAuthorList(coAuthorList);
					bookMeta.setEnable(jsonBookObj.optInt("enabled"));
					books.add(bookMeta);
				}
			}
		}  catch (JSONException e) {
			Log.d(TAG, e.toString());
			books = null;
		}
		return books;
	}
	
	/**
	 * Get dump note meta list
	 * @param noteArray 
	 *               Dump note meta list json array
	 * @return
	 *           Dump note meta list, or null if the json is malformed
	 */
	private List<DumpNoteMetaOutput> getDumpNoteList(JSONArray noteArray)
	{
		List<DumpNoteMetaOutput> notes = new ArrayList<DumpNoteMetaOutput>();
		try {
			if (noteArray != null) {
				for (int i = 0;i<noteArray.length();i++) {
					JSONObject jsonNoteObj = noteArray.getJSONObject(i);
					DumpNoteMetaOutput noteMeta = new DumpNoteMetaOutput();
					noteMeta.setNote_id(jsonNoteObj.optInt("note_id"));
					// Unlike the book converter, note_name, creator, color and book_name use
					// getString. If any one of them is missing, the whole note list becomes null.
					noteMeta.setNote_name(jsonNoteObj.getString("note_name"));
					noteMeta.setCreator(jsonNoteObj.getString("creator"));
					noteMeta.setNote_type(jsonNoteObj.optInt("note_type"));
					noteMeta.setDefault_page_type(jsonNoteObj.optInt("default_page_type"));
					noteMeta.setIs_default(jsonNoteObj.optInt("is_default") == 1 ? true : false);
					try {
						noteMeta.setCreate_time(sdf.parse(jsonNoteObj.getString("create_time")).getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					try {
						noteMeta.setUpdate_time(sdf.parse(jsonNoteObj.getString("update_time")).getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					noteMeta.setPage_number(jsonNoteObj.optInt("page_number"));
					noteMeta.setColor(jsonNoteObj.getString("color"));
					noteMeta.setBook_id(jsonNoteObj.optInt("book_id"));
					noteMeta.setBook_name(jsonNoteObj.getString("book_name"));
					noteMeta.setSort(jsonNoteObj.optInt("sort"));
					noteMeta.setVer(jsonNoteObj.optInt("ver"));
					noteMeta.setEnable(jsonNoteObj.optInt("enabled"));
					notes.add(noteMeta);
				}
			}
		}  catch (JSONException e) {
			Log.d(TAG, e.toString());
			notes = null;
		}
		return notes;
	}
	
	/**
	 * Get dump page meta list
	 * @param pageArray 
	 *               Dump page meta list json array
	 * @return
	 *           Dump page meta list, or null if the json is malformed
	 */
	private List<DumpPageMetaOutput> getDumpPageList(JSONArray pageArray)
	{
		List<DumpPageMetaOutput> pages = new ArrayList<DumpPageMetaOutput>();
		try {
			if (pageArray != null) {
				for (int i = 0;i<pageArray.length();i++) {
					JSONObject jsonPageObj = pageArray.getJSONObject(i);
					DumpPageMetaOutput pageMeta = new DumpPageMetaOutput();
					
					// page_name, creator, source_url, cover_url, tag_list and each tag's tag_name
					// are required here. The numeric fields fall back to 0 through optInt.
					pageMeta.setPage_id(jsonPageObj.optInt("page_id"));
					pageMeta.setPage_name(jsonPageObj.getString("page_name"));
					pageMeta.setCreator(jsonPageObj.getString("creator"));
					pageMeta.setPage_type(jsonPageObj.optInt("page_type"));
					pageMeta.setSource_url(jsonPageObj.getString("source_url"));
					pageMeta.setCover_url(jsonPageObj.getString("cover_url"));
					try {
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
					pageMeta.setBook_id(jsonPageObj.optInt("book_id"));
					pageMeta.setNote_id(jsonPageObj.optInt("note_id"));
					pageMeta.setSort(jsonPageObj.optInt("sort"));
					pageMeta.setAuthority(jsonPageObj.optInt("authority"));
					pageMeta.setVer(jsonPageObj.optInt("ver"));
					pageMeta.setApp_type(jsonPageObj.optInt("app_type"));
					
					List<GetPageListTagOutput> list = new ArrayList<GetPageListTagOutput>();
					JSONArray ary = jsonPageObj.getJSONArray("tag_list");

					for (int j = 0; j < ary.length(); j++) {
						JSONObject obj = ary.getJSONObject(j);
						GetPageListTagOutput author = new GetPageListTagOutput();
						author.setPage_number(obj.optInt("page_number"));
						author.setTag_id(obj.optInt("tag_id"));
						author.setTag_name(obj.getString("tag_name"));
						list.add(author);
					}
					pageMeta.setTag_list(list);
					
					pageMeta.setEnable(jsonPageObj.optInt("enabled"));
					// isNull is true for both a missing key and a JSON null, and either case
					// stores an empty summary.
					if (!(jsonPageObj.isNull("summary")))
						pageMeta.setSummary(jsonPageObj.optString("summary"));
					else
						pageMeta.setSummary("");
					
					// encrypt falls back to 0 in the same two cases.
					if (!(jsonPageObj.isNull("encrypt")))
						pageMeta.setEncrypt(jsonPageObj.optInt("encrypt"));
					else
						pageMeta.setEncrypt(0);
					pages.add(pageMeta);
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, e.toString());
			pages = null;
		}
		return pages;
	}
}
