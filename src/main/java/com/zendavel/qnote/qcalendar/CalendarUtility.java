/*
 * Records calendar events for notes: each public entry point starts an AsyncTask that writes the
 * event row to the database, rewrites the stored HTML of the owning page so it shows the event,
 * then queues a sync action. Adding always targets the default calendar page for the current
 * settings. Editing targets the given page id, and does nothing unless that page and a calendar
 * row with the tag's calID both exist. Both tasks show a non-cancelable spinner before the
 * background work and dismiss it afterward. The event markup is a div marked qn_calendar="event"
 * carrying calendar_id, holding a start span, an optional end span and a description span
 * separated by " - ".
 */
package com.zendavel.qnote.qcalendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.DomBuilder;
import com.zendavel.qnote.utility.PageInfoData;
import com.zendavel.qnote.utility.Parameter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.zendavel.qnote.sync.SyncParameter;

public class CalendarUtility {

	/**
	 * Returns immediately. The insert, page rewrite and sync queueing happen on the task's
	 * background thread, so callers cannot rely on them being done when this returns.
	 */
	public static void addCalendar(Context context, Parameter.CalendarTag tag) {
		AddCalendarMachine addCal = new AddCalendarMachine(context,tag);
		addCal.execute();
	}
	
	/**
	 * Works like addCalendar but for an existing event; cpid is the client page id used by both
	 * the calendar row update and the page rewrite.
	 */
	public static void editCalendar(Context context, Parameter.CalendarTag tag,int cpid) {	
		EditCalendarMachine editCal = new EditCalendarMachine(context,tag,cpid);
		editCal.execute();
	}
		
	/**
	 * Appends a new event div to the first body element of the page's HTML and saves the page. The
	 * page cursor is closed before parsing. Nothing is written if the content is null or does not
	 * parse.
	 */
	private static void contentAddCalendar(Context context, int cpid,Parameter.CalendarTag tag) {
        Cursor pgCur = DBUtilityAP.queryPageByPageCID(context, cpid);
        PageInfoData pgInfo = new PageInfoData(pgCur);
        pgCur.close();
        
        String content = pgInfo.getPageContent();
        if (content!=null) {
            DomBuilder domBuilder = new DomBuilder();
            Document doc = domBuilder.domBuildFromContent(content);
            if (doc!=null) {
                NodeList bodyNodeList = doc.getElementsByTagName("body");
                if (bodyNodeList.getLength()>0) {
                        Node bodyNode = bodyNodeList.item(0);
                        SimpleDateFormat sdf;
                        // All-day events show only the date; timed events show date plus hours and
                        // minutes, formatted in the default time zone from the millisecond values
                        // in the tag.
                        if(tag.allDay) {
                        	sdf = new SimpleDateFormat("yyyy-MM-dd");
                        }else {
                        	sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        }
                        Node newDivNode = domBuilder.createNewElementAndSet(doc,"div", null);
                        domBuilder.setAttribute(newDivNode, "qn_calendar", "event");
                        domBuilder.setAttribute(newDivNode, "class", "qn_calendar");
                        domBuilder.setAttribute(newDivNode, "calendar_id",tag.calID);
                        
                        Date startDate = new Date(tag.startTime);
                        Node startSpanNode = domBuilder.createNewElementAndSet(doc,"span", null);
                        domBuilder.setAttribute(startSpanNode, "class", "qn_calendar start");
                        
                        startSpanNode.setTextContent(sdf.format(startDate));
                        
                        // The end span is always built but only attached for timed events, so an
                        // all-day event renders as start - description.
                        Date endDate = new Date(tag.endTime);
                        Node endSpanNode = domBuilder.createNewElementAndSet(doc,"span", null);
                        domBuilder.setAttribute(endSpanNode, "class", "qn_calendar end");
               
                        endSpanNode.setTextContent(sdf.format(endDate));
                        
                        Node descSpanNode = domBuilder.createNewElementAndSet(doc,"span", null);
                        domBuilder.setAttribute(descSpanNode, "class", "qn_calendar desc");
                        descSpanNode.setTextContent(tag.event);
                        
                        newDivNode.appendChild(startSpanNode);
                        newDivNode.appendChild(doc.createTextNode(" - ")); 
                        

                        if(!tag.allDay ){
                        	newDivNode.appendChild(endSpanNode);
                        	newDivNode.appendChild(doc.createTextNode(" - "));
                        }
                        newDivNode.appendChild(descSpanNode);
                   
                        bodyNode.appendChild(newDivNode);
                }
                // Serialized and saved even when the document had no body element and nothing was
                // appended.
                String newContent = domBuilder.domtoString(doc);
                pgInfo.setPageContent(newContent);
                DBUtilityAP.updatePageByCID(context, pgInfo, true);
            }
        }		
        
        
	}
	
	/**
	 * Rebuilds in place every div whose class is exactly qn_calendar, whose qn_calendar attribute
	 * is event and whose calendar_id equals tag.calID; a div with extra classes or a missing
	 * attribute is left alone. The document is saved after the scan even if no div matched.
	 */
	private static void contentEditCalendar(Context context, int cpid,
			Parameter.CalendarTag tag) {
		Cursor pgCur = DBUtilityAP.queryPageByPageCID(context, cpid);
        PageInfoData pgInfo = new PageInfoData(pgCur);
        pgCur.close();
        
        String content = pgInfo.getPageContent();
        if (content!=null) {
            DomBuilder domBuilder = new DomBuilder();
            Document doc = domBuilder.domBuildFromContent(content);
            if (doc!=null) {
                NodeList divNodeList = doc.getElementsByTagName("div");
                for(int i=0;i<divNodeList.getLength();i++) {
                	Node divNode = divNodeList.item(i);
					NamedNodeMap attr = divNode.getAttributes();
						
					Node divAttr = attr.getNamedItem("class");
					Node qnCalendar = attr.getNamedItem("qn_calendar");				
					Node calId = attr.getNamedItem("calendar_id");
					
					boolean isCalendar = false;
					if ( ( divAttr != null  && divAttr.getNodeValue().equals("qn_calendar") ) &&
								(qnCalendar != null && qnCalendar.getNodeValue().equals("event")) && 
								(calId !=  null && calId.getNodeValue().equals(tag.calID))) {
						isCalendar = true;				
					}
	                
					if(isCalendar) {
                    	// clear the old event content before rebuilding it
                    	while(divNode.getFirstChild() != null) {
                    		divNode.removeChild(divNode.getFirstChild());
                    	}
                    	Node endSpanNode=null;
                    	SimpleDateFormat  sdf;
                    	
                    	// Unlike the add path, the end span is only created for timed events, and
                    	// its null check below decides whether the end span and its separator are
                    	// appended.
                    	if(!tag.allDay) {
                    		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    		Date endDate = new Date(tag.endTime);
                            endSpanNode = domBuilder.createNewElementAndSet(doc,"span", null);
                            domBuilder.setAttribute(endSpanNode, "class", "qn_calendar end");                 
                            endSpanNode.setTextContent(sdf.format(endDate));
                        }else {
                        	sdf = new SimpleDateFormat("yyyy-MM-dd");
                        }
						Date startDate = new Date(tag.startTime);
                        Node startSpanNode = domBuilder.createNewElementAndSet(doc,"span", null);
                        domBuilder.setAttribute(startSpanNode, "class", "qn_calendar start");                       
                        startSpanNode.setTextContent(sdf.format(startDate));
						
                        Node descSpanNode = domBuilder.createNewElementAndSet(doc,"span", null);
                        domBuilder.setAttribute(descSpanNode, "class", "qn_calendar desc");
                        descSpanNode.setTextContent(tag.event); 
                        
                        // Child order matches contentAddCalendar: start, " - ", then end and " - "
                        // for timed events, then the description.
                        divNode.appendChild(startSpanNode);
						divNode.appendChild(doc.createTextNode(" - "));
						if(endSpanNode != null){
	                        divNode.appendChild(endSpanNode);
	                        divNode.appendChild(doc.createTextNode(" - "));
						}
                        divNode.appendChild(descSpanNode);                        
                        
                       
                    }
                }
                
                String newContent = domBuilder.domtoString(doc);
                pgInfo.setPageContent(newContent);
                DBUtilityAP.updatePageByCID(context, pgInfo, true);
            }
		}
	}
	
	/**
	 * Runs the add flow; the constructor sets the fields on the caller's thread and the background
	 * thread reads them.
	 */
	private static class AddCalendarMachine extends AsyncTask<Object, Object, Object> {
		ProgressDialog mDialog;
		Context m_context = null;
		Parameter.CalendarTag tag = null;
		
		public AddCalendarMachine(Context context, Parameter.CalendarTag t) {
			m_context = context;
			tag = t;
		}
		
		/**
		 * Runs in order: resolve the default calendar page for the current settings, insert the
		 * calendar row, append the event to that page's HTML, then queue an add-calendar sync
		 * action keyed by calID.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			GlobalSettingsApplication loginInfo = null;
			try {
				// The application object is read through Activity first, then through Service if
				// the context is not an Activity; any other Context type makes the second cast
				// throw.
				loginInfo = (GlobalSettingsApplication) ((Activity)m_context).getApplication();
			}catch(ClassCastException e) {
				loginInfo = (GlobalSettingsApplication) ((Service)m_context).getApplication();
			}
			
			int defaultCalcpid = DBUtilityAP.getDefaultCalendarClientPageID(m_context, loginInfo.getSettingID());
			
	        ContentValues cv = new ContentValues();
	        cv.put("pageid", defaultCalcpid);
	        cv.put("starttime", tag.startTime);
	        cv.put("endtime", tag.endTime);
	        cv.put("descript", tag.event);
	        cv.put("c_check_update", tag.event);
	        cv.put("c_calendar_id", tag.calID);
	        cv.put("c_all_day", tag.allDay?1:0);
	        
	        // pageid links the row to the default calendar page; c_all_day stores the boolean as 1
	        // or 0.
	        DBUtilityAP.insertCalendar(m_context, cv, true);	        
	        
	    	contentAddCalendar(m_context,defaultCalcpid,tag);
	    	// The first argument is "-1" here, while the edit task passes calID in that position.
	    	QNoteSyncMachine2.addSyncAction(m_context, "-1", tag.calID, SyncParameter.SYNC_ACTION_ADD_CALENDAR, -1, -1);	      
			return null;
		}

		/**
		 * Relies on onPreExecute having created mDialog; AsyncTask runs onPreExecute,
		 * doInBackground and onPostExecute in that order, the first and last on the UI thread.
		 */
		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			// Non-cancelable, so the user cannot dismiss it and interact while the background work
			// is running.
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}	

	/**
	 * Runs the edit flow for an existing event on page cpid, which stays -1 until the constructor
	 * sets it.
	 */
	private static class EditCalendarMachine extends AsyncTask<Object, Object, Object> {
		ProgressDialog mDialog;
		Context m_context = null;
		Parameter.CalendarTag tag = null;
		int cpid=-1;
		
		public EditCalendarMachine(Context context, Parameter.CalendarTag t,int cid) {
			m_context = context;
			tag = t;
			cpid = cid;
		}
		
		@Override
		protected Object doInBackground(Object... params) {						
			// Checks only that the page exists; the cursor is closed right away because only its
			// row count is needed.
			Cursor pgCursor = DBUtilityAP.queryPageByPageCID(m_context, cpid);
			boolean hasPage = pgCursor.getCount()>0;
			pgCursor.close();
            if (hasPage) {
            	
            	Cursor cur = DBUtilityAP.queryCalendarByCalID(m_context,tag.calID);
            	
            	// With no calendar row for calID, nothing is updated, rewritten or queued, but the
            	// dialog still closes in onPostExecute.
            	if(cur.getCount() > 0) {
    		        ContentValues cv = new ContentValues();
    		        cv.put("pageid", cpid);
    		        cv.put("starttime", tag.startTime);
    		        cv.put("endtime", tag.endTime);
    		        cv.put("descript", tag.event);
    		        cv.put("c_check_update", tag.event);
    		        cv.put("c_calendar_id", tag.calID);
    		        cv.put("c_all_day", tag.allDay?1:0);
    		        
                	// The same column set as the insert, including pageid, is written to the row
                	// matched by calID and cpid.
                	DBUtilityAP.updateCalendarByCalID(m_context, cv, tag.calID, cpid);
                	
                	contentEditCalendar(m_context,cpid,tag);
                	QNoteSyncMachine2.addSyncAction(m_context, tag.calID, tag.calID, SyncParameter.SYNC_ACTION_EDIT_CALENDAR, -1, -1);
            	}
            	// Closed on both paths, after the update when a row was found.
            	cur.close();        		
            }	        	    		
			return null;
		}

		/**
		 * Same dialog lifecycle as AddCalendarMachine.
		 */
		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}	
}
