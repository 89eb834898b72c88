/*
 * Wraps the server's note endpoints: creating, editing, removing, moving, sorting and listing
 * notes, reading one note, and clearing the trash. Each public method sends its request through
 * HttpUtil to a URL built by getUrl, then turns the reply into a ReturnMessage via
 * prepareResponse. Apart from read, each returns early with a message for a -2 status or a blank
 * body, and turns a JSON parse failure into a -1 message. Methods that return data attach a model
 * object after prepareResponse, using the two private converters to map one note JSON object. read
 * differs: it uses GET, reports 404 itself and throws on bad JSON.
 */
package com.zendavel.qnote.api;

import android.util.Log;

import com.zendavel.qnote.api.model.GetNoteListOutput;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.NoteAddOutput;
import com.zendavel.qnote.api.model.ReadNoteOutput;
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

public class NoteApi extends BaseApi {
	private final String TAG = "NOTE_API";

	public NoteApi(String host) {
		super(host);
	}

	/**
	 * sid travels in the query string, and the note fields go as a multipart form. A non-zero
	 * reply status still attaches a NoteAddOutput, but with no ids set.
	 */
	public ReturnMessage<NoteAddOutput> mk(String sid, String note_name, String color, int sbid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("color", color);
		params.put("book_id", sbid);
		params.put("note_name", note_name);
		HttpResponseResult response = HttpUtil
				.doMultiPartPost(getUrl("api/v1/note/mk?sid=" + sid), params);
		ReturnMessage<NoteAddOutput> message = null;
		// -2: connection timeout
		if (response.getStatus() == -2) {
			message = new ReturnMessage<NoteAddOutput>(response.getStatus(), response.getContent());
			return message;
		} else if (response.getContent().trim().equals("")) {
			message = new ReturnMessage<NoteAddOutput>(-1, "response empty");
			return message;
		}
		else {
			try {
				JSONObject obj = new JSONObject(response.getContent());
				NoteAddOutput ntOutput = new NoteAddOutput();
				// Ids are only read when the reply's status field is 0; an absent key gives
				// optInt's 0.
				if (obj.optInt("status") == 0) {
					ntOutput.setNote_id(obj.optInt("note_id"));
					ntOutput.setPage_id(obj.optInt("page_id"));
				}
				message = prepareResponse(obj);
				message.setData(ntOutput);

			} catch (JSONException e) {
				Log.d(TAG, e.toString());
				message = new ReturnMessage<NoteAddOutput>(-1, e.toString());
			}
		}
		return message;
	}
	
	/**
	 * Same request shape and reply handling as mk, posted to the note_only path. page_id is read
	 * the same way here and is 0 if the reply omits it.
	 */
	public ReturnMessage<NoteAddOutput> mk_only(String sid, String note_name, String color, int sbid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("color", color);
		params.put("book_id", sbid);
		params.put("note_name", note_name);
		HttpResponseResult response = HttpUtil
				.doMultiPartPost(getUrl("api/v1/note/mk/note_only?sid=" + sid), params);
		ReturnMessage<NoteAddOutput> message = null;
		if (response.getStatus() == -2) {
			message = new ReturnMessage<NoteAddOutput>(response.getStatus(), response.getContent());
			return message;
		} else if (response.getContent().trim().equals("")) {
			message = new ReturnMessage<NoteAddOutput>(-1, "response empty");
			return message;
		} else {
			try {
				JSONObject obj = new JSONObject(response.getContent());
				NoteAddOutput ntOutput = new NoteAddOutput();
				if (obj.optInt("status") == 0) {
					ntOutput.setNote_id(obj.optInt("note_id"));
					ntOutput.setPage_id(obj.optInt("page_id"));
				}
				message = prepareResponse(obj);
				message.setData(ntOutput);

			} catch (JSONException e) {
				Log.d(TAG, e.toString());
				message = new ReturnMessage<NoteAddOutput>(-1, e.toString());
			}
		}
		return message;
	}

	/**
	 * noteName and noteColor are optional: a null leaves its key out of the form, so only the
	 * given fields are sent. snid goes both into the path and into the form as note_id.
	 */
	public ReturnMessage edit(String sid, int snid, String noteName,
			String noteColor) {
		HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("sid", sid);
		params.put("note_id", snid);
		if (noteName != null)
			params.put("note_name", noteName);
		if (noteColor != null)
		 params.put("color", noteColor);

		HttpResponseResult response = HttpUtil
				.doMultiPartPost(getUrl("api/v1/note/item-"+snid+"/edit"), params);
		ReturnMessage message = null;
		if (response.getStatus() == -2) {
			message = new ReturnMessage(response.getStatus(), response.getContent());
			return message;
		} else if (response.getContent().trim().equals("")) {
			message = new ReturnMessage(-1, "response empty");
			return message;
		}
		else {
			try {
				JSONObject obj = new JSONObject(response.getContent());
				message = prepareResponse(obj);

			} catch (JSONException e) {
				Log.d(TAG, e.toString());
				message = new ReturnMessage(-1, e.toString());
			}
		}
		return message;
	}
	
	/**
	 * Uses a plain doPost rather than multipart, with snid both in the path and as note_id. The
	 * message carries only what prepareResponse reads, with no data attached.
	 */
	public ReturnMessage rm(String sid, int snid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("sid", sid);
		params.put("note_id", snid);

		HttpResponseResult response = HttpUtil
				.doPost(getUrl("api/v1/note/item-"+snid+"/rm"), params);
		ReturnMessage message = null;
		if (response.getStatus() == -2) {
			message = new ReturnMessage(response.getStatus(), response.getContent());
			return message;
		} else if (response.getContent().trim().equals("")) {
			message = new ReturnMessage(-1, "response empty");
			return message;
		}
		else {
			try {
				JSONObject obj = new JSONObject(response.getContent());
				message = prepareResponse(obj);

			} catch (JSONException e) {
				Log.d(TAG, e.toString());
				message = new ReturnMessage(-1, e.toString());
			}
		}
		return message;
	}
	
	/**
	 * Sends only the session id; no data is attached to the returned message.
	 */
	public ReturnMessage clear_trash(String sid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("sid", sid);

		HttpResponseResult response = HttpUtil
				.doPost(getUrl("api/v1/note/trash/clear"), params);
		ReturnMessage message = null;
		
		if (response.getStatus() == -2) {
			message = new ReturnMessage(response.getStatus(), response.getContent());
			return message;
		} else if (response.getContent().trim().equals("")) {
			message = new ReturnMessage(-1, "response empty");
			return message;
		}
		else {
			try {
				JSONObject obj = new JSONObject(response.getContent());
				message = prepareResponse(obj);

			} catch (JSONException e) {
				Log.d(TAG, e.toString());
				message = new ReturnMessage(-1, e.toString());
			}
		}
		return message;
	}
	
	/**
	 * Lists the notes of book sbid through the book path, sending sid as a form field. Parse
	 * failures here are logged at error level rather than debug.
	 */
	public ReturnMessage<List<GetNoteListOutput>> get_list(String sid, int sbid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		HttpResponseResult response = HttpUtil
				.doPost(getUrl("api/v1/book/item-" + sbid + "/note"), params);
		ReturnMessage<List<GetNoteListOutput>> message = null;

		if (response.getStatus() == -2) {
			message = new ReturnMessage<List<GetNoteListOutput>>(response.getStatus(), response.getContent());
			return message;
		} else if (response.getContent().trim().equals("")) {
			message = new ReturnMessage<List<GetNoteListOutput>>(-1, "response empty");
			return message;
		} else {
			try {
				JSONObject obj = new JSONObject(response.getContent());
				// a non-zero status returns the server's message with no data set
				if (obj.optInt("status") == 0) {
					// note_list is required on success. If it is missing, or any entry lacks a key
					// that convertNote reads with getString, the whole call yields a -1 message
					// with no list.
					JSONArray array = obj.getJSONArray("note_list");
					List<GetNoteListOutput> notes = new ArrayList<GetNoteListOutput>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonNoteObj = array.getJSONObject(i);
						GetNoteListOutput note = convertNote(jsonNoteObj);
						notes.add(note);
					}
					message = prepareResponse(obj);
					message.setData(notes);
				} else {
					message = prepareResponse(obj);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				message = new ReturnMessage<List<GetNoteListOutput>>(-1, e.toString());
			}
		}
		return message;
	}
	
	public ReturnMessage<ReadNoteOutput> read(String sid, int note_id) {
        HttpResponseResult response = null;
        try {
            // A MalformedURLException is only printed, leaving response null.
            response = HttpUtil.doGET(getUrl("api/v1/note/item-" + note_id + "/read?sid=" + sid));
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }

        ReturnMessage<ReadNoteOutput> message = null;
        // A 404 gets its own fixed message and is checked before the -2 case; no blank-body check
        // is made on this path.
        if (response != null && response.getStatus() == 404) {
            message = new ReturnMessage<ReadNoteOutput>(404, "page not found");
            return message;
        }
        else if (response.getStatus() == -2) {
			message = new ReturnMessage<ReadNoteOutput>(response.getStatus(), response.getContent());
			return message;
		}
        else {
            try {
                JSONObject obj = new JSONObject(response.getContent());
                message = prepareResponse(obj);
                // Data is only attached when the status from prepareResponse is 0.
                if (message.getStatus() == 0) {
                    // "note" is only read when it is an object, not an array
                    JSONArray ary = obj.optJSONArray("note");
                    if (ary == null) {
                        JSONObject jsonNoteObj = obj.getJSONObject("note");
                        ReadNoteOutput readNote = convertReadNote(jsonNoteObj);
                        message.setData(readNote);
                    }
                }
            } catch (JSONException e) {
            	e.printStackTrace();
                // Unlike the other methods, bad JSON is rethrown as IllegalStateException carrying
                // the response text, so callers get an exception instead of a -1 message.
                throw new IllegalStateException("not valid json response:\n" + response, e);
            }
        }
        return message;
    }
	
	/**
	 * Throws JSONException when note_name, creator, color, book_name, create_time or update_time
	 * is missing, because those use getString. The numeric fields default to 0 through optInt, and
	 * an unparsable date only skips its setter.
	 */
	private GetNoteListOutput convertNote(JSONObject jsonNoteObj) throws JSONException {
        GetNoteListOutput note = new GetNoteListOutput();
        note.setNote_id(jsonNoteObj.optInt("note_id"));
        note.setNote_name(jsonNoteObj.getString("note_name"));
        note.setCreator(jsonNoteObj.getString("creator"));
        note.setNote_type(jsonNoteObj.optInt("note_type"));
        note.setDefault_page_type(jsonNoteObj.optInt("default_page_type"));
        note.setIs_default(jsonNoteObj.optInt("is_default") == 1 ? true : false);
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
        note.setVer(jsonNoteObj.optInt("ver"));
        return note;
    }

    /**
     * Maps the same fields and has the same required keys as convertNote, except that ver is not
     * set on this result.
     */
    private ReadNoteOutput convertReadNote(JSONObject jsonNoteObj) throws JSONException {
        ReadNoteOutput note = new ReadNoteOutput();
        note.setNote_id(jsonNoteObj.optInt("note_id"));
        note.setNote_name(jsonNoteObj.getString("note_name"));
        note.setCreator(jsonNoteObj.getString("creator"));
        note.setNote_type(jsonNoteObj.optInt("note_type"));
        note.setDefault_page_type(jsonNoteObj.optInt("default_page_type"));
        note.setIs_default(jsonNoteObj.optInt("is_default") == 1 ? true : false);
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
	 * The result carries only status and message; no data is attached.
	 */
	public ReturnMessage<?> sort(String sid, ArrayList<SortInput> list) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("sid", sid);
        for (int i = 0; i < list.size(); i++) {
            // Flattens the list into indexed form keys. For example, entry 0 with id 5 and sort 2
            // becomes note_sort[0][note_id]=5 and note_sort[0][sort]=2. An empty list sends only
            // sid.
            params.put("note_sort[" + i + "][note_id]", list.get(i).getId());
            params.put("note_sort[" + i + "][sort]", list.get(i).getSort());
        }
        HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/note/sort"), params);
        ReturnMessage<?> message = null;

        if (response.getStatus() == -2) {
			message = new ReturnMessage(response.getStatus(), response.getContent());
			return message;
		} else if (response.getContent().trim().equals("")) {
			message = new ReturnMessage(-1, "response empty");
			return message;
		}
        else {
            try {
                JSONObject obj = new JSONObject(response.getContent());
                message = prepareResponse(obj);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                message = new ReturnMessage(-1, e.toString());
            }
        }
        return message;
    }
	
	/**
	 * The note id travels only in the path, while the target book goes in the form as book_id.
	 */
	public ReturnMessage<?> move(String sid, int snid, int sbid){
		HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("sid", sid);
		params.put("book_id", sbid);

		HttpResponseResult response = HttpUtil
				.doPost(getUrl("api/v1/note/item-"+snid+"/move"), params);
		ReturnMessage message = null;
		if (response.getStatus() == -2) {
			message = new ReturnMessage(response.getStatus(), response.getContent());
			return message;
		} else if (response.getContent().trim().equals("")) {
			message = new ReturnMessage(-1, "response empty");
			return message;
		}
		else {
			try {
				JSONObject obj = new JSONObject(response.getContent());
				message = prepareResponse(obj);

			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				message = new ReturnMessage(-1, e.toString());
			}
		}
		return message;
	}
}
