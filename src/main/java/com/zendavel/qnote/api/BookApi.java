/*
 * Wraps the server's book endpoints: create, edit, share, remove, list, read and reorder books,
 * each sending a request through HttpUtil and turning the JSON reply into a ReturnMessage. Every
 * method follows the same path: build a parameter map, call the endpoint built by getUrl, pass a
 * status of -2 through with the body as message, otherwise parse the body and let prepareResponse
 * fill status and message. The write methods report empty bodies and JSON errors as status -1,
 * while get_list and read throw IllegalStateException on bad JSON. The private converters map
 * nested JSON into output models, using the shared sdf to turn time strings into epoch
 * milliseconds.
 */
package com.zendavel.qnote.api;

import android.util.Log;

import com.zendavel.qnote.api.model.BookAddOutput;
import com.zendavel.qnote.api.model.BookEditInput;
import com.zendavel.qnote.api.model.CoAuthor;
import com.zendavel.qnote.api.model.GetBookListOutput;
import com.zendavel.qnote.api.model.GetBookListOutputNote;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReadBookOutput;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.SortInput;
import com.zendavel.qnote.api.util.HttpUtil;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookApi extends BaseApi {

	private final String TAG = "BOOK_API";

	public BookApi(String host) {
		super(host);
	}

	/**
	 * Creates a book by multipart POST with sid in the query string; book_name is sent only when
	 * non-null. The returned data holds the new book, note and page ids and names taken from the
	 * reply.
	 */
	public ReturnMessage<BookAddOutput> mk(String sid, String book_name) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (book_name != null) {
			params.put("book_name", book_name);
		}
		HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl("api/v1/book/mk?sid=" + sid), params);
		ReturnMessage<BookAddOutput> ret = null;
		// A status of -2 from HttpUtil skips parsing, and the response body becomes the message.
		if (response.getStatus() == -2) {
			ret = new ReturnMessage<BookAddOutput>(response.getStatus(),
					response.getContent());
		} else {
			// A blank or whitespace-only body is reported as status -1 rather than being handed to
			// the JSON parser, which would throw.
			if (response.getContent().trim()
					.equals(""))
				ret = new ReturnMessage<BookAddOutput>(-1, "response empty");
			else {
				try {
					Log.v("BookApi", response.toString());
					JSONObject obj = new JSONObject(response.getContent());
					BookAddOutput bkOutput = new BookAddOutput();
					// A missing status reads as 0 through optInt; on any other status the
					// BookAddOutput stays empty but is still attached as data.
					if (obj.optInt("status") == 0) {
						bkOutput.setBook_id(obj.optInt("book_id"));
						bkOutput.setBook_name(obj.optString("book_name"));
						bkOutput.setNote_id(obj.optInt("note_id"));
						bkOutput.setNote_name(obj.optString("note_name"));
						bkOutput.setPage_id(obj.optInt("page_id"));
						bkOutput.setPage_name(obj.optString("page_name"));
					}
					ret = prepareResponse(obj);
					ret.setData(bkOutput);
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					ret = new ReturnMessage<BookAddOutput>(-1, e.toString());
				}
			}
		}
		return ret;
	}

	/**
	 * Same flow and reply mapping as mk, posted to the book_only endpoint instead.
	 */
	public ReturnMessage<BookAddOutput> mk_only(String sid, String book_name) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (book_name != null) {
			params.put("book_name", book_name);
		}
		HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl("api/v1/book/mk/book_only?sid=" + sid), params);
		ReturnMessage<BookAddOutput> ret = null;
		if (response.getStatus() == -2) {
			ret = new ReturnMessage<BookAddOutput>(response.getStatus(),
					response.getContent());
		} else {
			if (response.getContent().trim()
					.equals(""))
				ret = new ReturnMessage<BookAddOutput>(-1, "response empty");
			else {
				try {
					Log.v("BookApi", response.toString());
					JSONObject obj = new JSONObject(response.getContent());
					BookAddOutput bkOutput = new BookAddOutput();
					if (obj.optInt("status") == 0) {
						bkOutput.setBook_id(obj.optInt("book_id"));
						bkOutput.setBook_name(obj.optString("book_name"));
						bkOutput.setNote_id(obj.optInt("note_id"));
						bkOutput.setNote_name(obj.optString("note_name"));
						bkOutput.setPage_id(obj.optInt("page_id"));
						bkOutput.setPage_name(obj.optString("page_name"));
					}
					ret = prepareResponse(obj);
					ret.setData(bkOutput);
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					ret = new ReturnMessage<BookAddOutput>(-1, e.toString());
				}
			}
		}
		return ret;
	}	

	/**
	 * Renames a book: sid and book_id go in the multipart body, not the query, and book_name is
	 * sent only when set. Success or failure is read from status alone; no data is attached.
	 */
	public ReturnMessage edit(String sid, int sbid, BookEditInput bkInupt) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		params.put("book_id", sbid);
		if (bkInupt.getBook_name() != null) {
			params.put("book_name", bkInupt.getBook_name());
		}

		HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl("api/v1/book/item-" + sbid + "/"
				+ "edit"), params);
		ReturnMessage ret = null;
		if (response.getStatus() == -2) {
			ret = new ReturnMessage(response.getStatus(), response.getContent());
		} else {
			if (response.getContent().trim()
					.equals(""))
				ret = new ReturnMessage(-1, "response empty");
			else {
				try {
					JSONObject obj = new JSONObject(response.getContent());
					ret = prepareResponse(obj);
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					ret = new ReturnMessage(-1, e.toString());
				}
			}
		}
		return ret;
	}
	
	/**
	 * Uses the same edit endpoint as edit but sends the co-author list as bracketed keys, e.g. two
	 * entries give coauthor_list[0][login_id], coauthor_list[0][share_type],
	 * coauthor_list[1][login_id] and coauthor_list[1][share_type]. A null list sends no co-author
	 * keys at all.
	 */
	public ReturnMessage share(String sid, int sbid, BookEditInput bkInupt) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		params.put("book_id", sbid);
		if (bkInupt.getCoauthor_list() != null) {			
			List<CoAuthor> list = bkInupt.getCoauthor_list();
			for (int i = 0; i < list.size(); i++) {
				CoAuthor coauthor = list.get(i);
				params.put("coauthor_list[" + i + "][login_id]", coauthor.getUser_name());
                params.put("coauthor_list[" + i + "][share_type]", coauthor.getShareType());
			}
			// An empty list sends coauthor_list as the string "false", so the request still
			// carries the key instead of dropping it like a null list does.
			if (list.size() <= 0) {
				params.put("coauthor_list", "false");
			}
		}

		HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl("api/v1/book/item-" + sbid + "/"
				+ "edit"), params);
		ReturnMessage ret = null;
		if (response.getStatus() == -2) {
			ret = new ReturnMessage(response.getStatus(), response.getContent());
		} else {
			if (response.getContent().trim()
					.equals(""))
				ret = new ReturnMessage(-1, "response empty");
			else {
				try {
					JSONObject obj = new JSONObject(response.getContent());
					ret = prepareResponse(obj);
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					ret = new ReturnMessage(-1, e.toString());
				}
			}
		}
		return ret;
	}

	/**
	 * Removes a book with HttpUtil.doPost rather than a multipart post; sid and book_id are body
	 * parameters, and the id also appears in the path.
	 */
	public ReturnMessage rm(String sid, int sbid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		params.put("book_id", sbid);

		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/book/item-" + sbid + "/"
				+ "rm"), params);
		ReturnMessage ret = null;
		if (response.getStatus() == -2) {
			ret = new ReturnMessage(response.getStatus(), response.getContent());
		} else {
			if (response.getContent().trim()
					.equals(""))
				ret = new ReturnMessage(-1, "response empty");
			else {
				try {
					JSONObject obj = new JSONObject(response.getContent());
					ret = prepareResponse(obj);
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					ret = new ReturnMessage(-1, e.toString());
				}
			}
		}
		return ret;
	}

	/**
	 * Fetches all books with sid in the query string. Unlike the write methods there is no
	 * blank-body check: unparsable content throws IllegalStateException carrying the whole
	 * response text.
	 */
	public ReturnMessage<List<GetBookListOutput>> get_list(String sid) {
		HttpResponseResult response = null;
		try {
			response = HttpUtil.doGET(getUrl("api/v1/book/list?sid=" + sid));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		ReturnMessage<List<GetBookListOutput>> ret;
		if (response.getStatus() == -2) {
			ret = new ReturnMessage<List<GetBookListOutput>>(response.getStatus(),
					response.getContent());
		} else {
			try {
				JSONObject obj = new JSONObject(response.getContent());
				ret = prepareResponse(obj);
				// book_list is read only on status 0, and getJSONArray throws if the key is
				// missing, which ends in the IllegalStateException below.
				if (ret.getStatus() == 0) {
					JSONArray array = obj.getJSONArray("book_list");
					List<GetBookListOutput> books = new ArrayList<GetBookListOutput>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonBookObj = array.getJSONObject(i);
						GetBookListOutput book = convertGetBookList(jsonBookObj);
						books.add(book);
					}
					ret.setData(books);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				throw new IllegalStateException(
						"not valid json response:\n" + response, e);
			}
		}
		return ret;
	}

	/**
	 * Reads one book. A 404 becomes its own ReturnMessage with the message "page not found" before
	 * any parsing, and -2 is passed through as in the other methods.
	 */
	public ReturnMessage<ReadBookOutput> read(String sid, int bookid) {
		HttpResponseResult response = null;
		try {
			response = HttpUtil
					.doGET(getUrl("api/v1/book/item-" + bookid + "/read?sid=" + sid));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		ReturnMessage<ReadBookOutput> ret;
		if (response != null && response.getStatus() == 404) {
			ret = new ReturnMessage<ReadBookOutput>(404, "page not found");
		} else if (response != null && response.getStatus() == -2) {
			ret = new ReturnMessage<ReadBookOutput>(response.getStatus(),
					response.getContent());
		} else {
			try {
				JSONObject obj = new JSONObject(response.getContent());
				ret = prepareResponse(obj);
				if (ret.getStatus() == 0) {
					// When book arrives as a JSON array, data is left unset even though status is
					// 0; only an object is converted.
					JSONArray ary = obj.optJSONArray("book");
					if (ary == null) {
						JSONObject jsonBookObj = obj.getJSONObject("book");
						ReadBookOutput book;
						try {
							// A time string that sdf cannot parse is rethrown as
							// IllegalStateException, whereas convertGetBookList only prints it and
							// moves on.
							book = conertReadBook(jsonBookObj);
						} catch (ParseException e) {
							throw new IllegalStateException(
									"error when parsing date from json below\n"
											+ response, e);
						}
						ret.setData(book);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				throw new IllegalStateException(
						"not valid json response:\n" + response, e);
			}
		}
		return ret;
	}

	/**
	 * Maps a single book object; book_name, color, creator, both times and coauthor_list are
	 * required (getString or getJSONArray throw if absent), while ids and numbers default to 0
	 * through optInt.
	 */
	private ReadBookOutput conertReadBook(JSONObject jsonBookObj)
			throws JSONException, ParseException {
		ReadBookOutput output = new ReadBookOutput();

		output.setBook_id(jsonBookObj.optInt("book_id"));
		output.setBook_name(jsonBookObj.getString("book_name"));
		output.setColor(jsonBookObj.getString("color"));

		// create_time
		output.setCreate_time(sdf.parse(jsonBookObj.getString("create_time")).getTime());

		// update_time
		output.setUpdate_time(sdf.parse(jsonBookObj.getString("update_time")).getTime());

		output.setCreator(jsonBookObj.getString("creator"));
		// is_default
		output.setIs_default(jsonBookObj.optInt("is_default") == 1 ? true
				: false);
		output.setSort(jsonBookObj.optInt("sort"));
		output.setAuthority(jsonBookObj.optInt("authority"));

		// coauthor_list
		JSONArray array = jsonBookObj.getJSONArray("coauthor_list");
		List<CoAuthor> coAuthorList = new ArrayList<CoAuthor>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject jsonCoAuthorObj = array.getJSONObject(i);
			CoAuthor coAuthor = new CoAuthor();
			// The server's login_id is stored as the co-author's user name, the same key share
			// sends back.
			coAuthor.setUser_name(jsonCoAuthorObj.optString("login_id"));
			coAuthor.setShareType(jsonCoAuthorObj.optInt("share_type"));
            coAuthorList.add(coAuthor);
		}
		output.setCoAuthorList(coAuthorList);
		return output;
	}

	/**
	 * Maps one list entry, including its notes. A bad time string is printed and that time is left
	 * unset rather than failing the whole list, but a missing required string or array still
	 * throws JSONException.
	 */
	private GetBookListOutput convertGetBookList(JSONObject jsonBookObj)
			throws JSONException {
		GetBookListOutput book = new GetBookListOutput();
		book.setBook_id(jsonBookObj.optInt("book_id"));
		book.setBook_name(jsonBookObj.getString("book_name"));
		book.setAuthority(jsonBookObj.optInt("authority"));
		book.setColor(jsonBookObj.getString("color"));

		// create_time
		try {
			book.setCreate_time(sdf.parse(jsonBookObj.getString("create_time")).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// update_time
		try {
			book.setUpdate_time(sdf.parse(jsonBookObj.getString("update_time")).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		book.setCreator(jsonBookObj.getString("creator"));
		// is_default
		book.setIs_default(jsonBookObj.optInt("is_default") == 1 ? true : false);
		book.setSort(jsonBookObj.optInt("sort"));
		// authority is read a second time from the same key, so the value matches the one set
		// above.
		book.setAuthority(jsonBookObj.optInt("authority"));
		book.setBook_type(jsonBookObj.optInt("book_type"));
		book.setVer(jsonBookObj.optInt("ver"));
		book.setCoauthor_count(jsonBookObj.optInt("coauthor_count"));

		JSONArray array = jsonBookObj.getJSONArray("coauthor_list");
		List<CoAuthor> coAuthorList = new ArrayList<CoAuthor>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject jsonCoAuthorObj = array.getJSONObject(i);
			CoAuthor coAuthor = new CoAuthor();
			coAuthor.setUser_name(jsonCoAuthorObj.optString("login_id"));
			coAuthor.setShareType(jsonCoAuthorObj.optInt("share_type"));
            coAuthorList.add(coAuthor);
		}
		book.setCoAuthorList(coAuthorList);

		// The key is "enabled" in JSON but stored through setEnable as an int, 0 when absent.
		book.setEnable(jsonBookObj.optInt("enabled"));

		// note_list is required for each book; every entry goes through convertNote in order.
		JSONArray jsonNotes = jsonBookObj.getJSONArray("note_list");
		List<GetBookListOutputNote> notes = new ArrayList<GetBookListOutputNote>();
		for (int i = 0; i < jsonNotes.length(); i++) {
			JSONObject jsonNoteObj = jsonNotes.getJSONObject(i);
			GetBookListOutputNote note = convertNote(jsonNoteObj);
			notes.add(note);
		}
		book.setNote_list(notes);
		return book;
	}

	/**
	 * Maps one note inside a book entry; note_name, creator, color, book_name and both time
	 * strings are required keys, and unparsable times are printed and left unset.
	 */
	private GetBookListOutputNote convertNote(JSONObject jsonNoteObj)
			throws JSONException {
		GetBookListOutputNote note = new GetBookListOutputNote();
		note.setNote_id(jsonNoteObj.optInt("note_id"));
		note.setNote_name(jsonNoteObj.getString("note_name"));
		note.setCreator(jsonNoteObj.getString("creator"));
		note.setShare_type(jsonNoteObj.optInt("share_type"));
		note.setNote_type(jsonNoteObj.optInt("note_type"));
		note.setDefault_page_type(jsonNoteObj.optInt("default_page_type"));
		// Compared directly with 1, the same rule as the book-level is_default.
		note.setIs_default(jsonNoteObj.optInt("is_default") == 1);
		try {
			note.setCreate_time(sdf.parse(jsonNoteObj.getString("create_time")).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		try {
			note.setUpdate_time(sdf.parse(jsonNoteObj.getString("update_time")).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		note.setPage_number(jsonNoteObj.optInt("page_number"));
		note.setColor(jsonNoteObj.getString("color"));
		note.setBook_id(jsonNoteObj.optInt("book_id"));
		note.setBook_name(jsonNoteObj.getString("book_name"));
		note.setSort(jsonNoteObj.optInt("sort"));
		return note;
	}

	/**
	 * Sends new positions as indexed pairs, e.g. two entries give book_sort[0][book_id],
	 * book_sort[0][sort], book_sort[1][book_id] and book_sort[1][sort]. An empty list sends only
	 * sid.
	 */
	public ReturnMessage<?> sort(String sid, ArrayList<SortInput> list) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		for (int i = 0; i < list.size(); i++) {
			params.put("book_sort[" + i + "][book_id]", list.get(i).getId());
			params.put("book_sort[" + i + "][sort]", list.get(i).getSort());
		}
		// Uses a plain doPost like rm, and the reply is checked only for status and message, with
		// no data attached.
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/book/sort"), params);
		ReturnMessage<?> ret = null;
		if (response.getStatus() == -2) {
			ret = new ReturnMessage<ReturnMessage<?>>(response.getStatus(),
					response.getContent());
		} else {
			if (response.getContent().trim()
					.equals(""))
				ret = new ReturnMessage<ReturnMessage<?>>(-1, "response empty");
			else {
				try {
					JSONObject obj = new JSONObject(response.getContent());
					ret = prepareResponse(obj);
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					ret = new ReturnMessage<ReturnMessage<?>>(-1, e.toString());
				}
			}
		}
		return ret;
	}
}
