package com.zendavel.qnote.todolist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zendavel.qnote.DataBase.DBInsertAPI;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.DomBuilder;
import com.zendavel.qnote.utility.DomUtils;
import com.zendavel.qnote.utility.MD5Enc;
import com.zendavel.qnote.utility.PageInfoData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.zendavel.qnote.sync.SyncParameter;

public class TodoUtility {
    /**
     * Waiting dialog from checkTask, held statically so the trial branch or the content observer
     * can dismiss it later and reset it to null.
     */
    static ProgressDialog mDialog = null;
    
	public static boolean disableSyncChanges = true;
	public static void addTask(final Context context){

		LayoutInflater inflate = LayoutInflater.from(context);
		View v = inflate.inflate(R.layout.todo_dialog,null);
		final CheckBox checkBox = (CheckBox)v.findViewById(R.id.childCheckBox);
		final EditText despEdit =(EditText)v.findViewById(R.id.descrption_edit);
		RelativeLayout checkboxLayout = (RelativeLayout)v.findViewById(R.id.checkbox_layout);
		// Makes the whole checkbox row toggle the checkbox when tapped.
		checkboxLayout.setClickable(true);
		checkboxLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	checkBox.setChecked(!checkBox.isChecked());
            }
        });
		
		final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context.getResources().getString(R.string.add_todo));
		dialog.setView(v);
		dialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// The description and checked state are read when OK is pressed, not when the
				// dialog is built.
				AddTaskMachine addTask = new AddTaskMachine(context,despEdit.getText().toString() ,checkBox.isChecked());
				addTask.execute();
				
			}
		});
		dialog.setNegativeButton(context.getResources().getString(R.string.cancel), null);
		dialog.show();
	}
	
	public static void editTask(final Context context,final String taskID, final int cpid){
	    Cursor taskCur = DBUtilityAP.queryTodoByTaskID(context, taskID);
		
	    if(taskCur.getCount()>0){
	            
    		LayoutInflater inflate = LayoutInflater.from(context);
    		View v = inflate.inflate(R.layout.todo_dialog,null);
    		final CheckBox checkBox = (CheckBox)v.findViewById(R.id.childCheckBox);
    		final EditText despEdit =(EditText)v.findViewById(R.id.descrption_edit);
    		// A stored value above zero counts as complete: for example, 1 checks the box and 0
    		// leaves it clear.
    		checkBox.setChecked(DBUtilityAP.getFieldID(taskCur, "todo_is_complete")>0);
    		despEdit.setText(DBUtilityAP.getFieldText(taskCur, "todo_description"));
    		
    		RelativeLayout checkboxLayout = (RelativeLayout)v.findViewById(R.id.checkbox_layout);
    		checkboxLayout.setClickable(true);
    		checkboxLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                	checkBox.setChecked(!checkBox.isChecked());
                }
            });
    		
    		final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    		dialog.setTitle(context.getResources().getString(R.string.add_todo));
    		dialog.setView(v);
    		dialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface dialog, int which) {

    				EditTaskMachine eidtTask = new EditTaskMachine(context, cpid,taskID ,checkBox.isChecked(),despEdit.getText().toString());
    				eidtTask.execute();
    				
    			}
    		});
    		dialog.setNegativeButton(context.getResources().getString(R.string.cancel), null);
    		dialog.show();
	    }
	    // Closed once show() returns; the dialog keeps only the values already copied into its
	    // views.
	    taskCur.close();
	}
	
	public static void checkTask(final Context context,final CheckBox checkBox,final int cpid,final String taskID){
		
	    if(disableSyncChanges){
    		mDialog = new ProgressDialog(context);
            mDialog.setMessage(context.getResources().getString(R.string.waiting));
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
	    }
	    
        Cursor pgCur = DBUtilityAP.queryPageByPageCID(context, cpid);
		final PageInfoData pgInfo = new PageInfoData(pgCur);
		pgCur.close();

		ContentValues cv = new ContentValues();
		// Stores 1 when the box is currently unchecked and 0 when it is checked.
		cv.put("todo_is_complete", !checkBox.isChecked()?1:0);
		DBUtilityAP.updateToDoByTaskID(context, cv, taskID, pgInfo.getPageID(), true);
		
		// On the trial version the page content is rewritten at once with the same inverted state,
		// and the flag is cleared. The waiting dialog is dismissed, so the observer below is not
		// registered.
		if(((GlobalSettingsApplication)context.getApplicationContext()).getIsTrialVersion()){
    		contentEditTask(context, taskID, !checkBox.isChecked(),null);
    		disableSyncChanges = false;
            if(mDialog!=null&&mDialog.isShowing()){
                mDialog.dismiss();
                mDialog = null;
            }
		}
		
		if(disableSyncChanges){
            // Once the todo list changes, write the checkbox state back and close the waiting dialog
            context.getContentResolver().registerContentObserver(QNoteProvider.uriTodoList
                    , true, new ContentObserver(new Handler()){
                @Override
                public void onChange(boolean selfChange){
                    // Unlike the write above, this value is taken from the checkbox as-is at the
                    // moment the change is reported, not inverted.
                    boolean changeValue = checkBox.isChecked();
                    // Unregistering before the update below makes this observer handle a single
                    // change, including any change its own update may trigger.
                    context.getContentResolver().unregisterContentObserver(this);
                    ContentValues cv = new ContentValues();
                    cv.put("todo_is_complete", changeValue?1:0);
                    DBUtilityAP.updateToDoByTaskID(context, cv, taskID, pgInfo.getPageID(), true);
                    disableSyncChanges = false;
                    
                    if(mDialog!=null&&mDialog.isShowing()){
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }
            });
        }

		// Only a task on a page that already has a server page ID above zero queues a check-task
		// sync action; on local-only pages the change stays local.
		if(pgInfo.getServerPageID()>0){
			QNoteSyncMachine2.addSyncAction(context, taskID, taskID, SyncParameter.SYNC_ACTION_CHECK_TASK, -1, -1);
		}
		
	}
	
	
	
	/**
	 * Asks for confirmation with an OK/cancel dialog that has a title but no message; OK starts
	 * RemoveTaskMachine for the given page and task.
	 */
	public static void removeTask(final Context context,final int cpid,final String taskID){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context.getResources().getString(R.string.add_todo));
		dialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RemoveTaskMachine removeTask = new RemoveTaskMachine(context, cpid , taskID);
				removeTask.execute();
			}
		});
		dialog.setNegativeButton(context.getResources().getString(R.string.cancel), null);
		dialog.show();
	}
	
	
	
	/**
	 * Inserts a new task off the UI thread, while a non-cancelable waiting dialog stays up from
	 * onPreExecute until onPostExecute.
	 */
	private static class AddTaskMachine extends AsyncTask<Object, Object, Object>{
		Context m_context = null;
		ProgressDialog mDialog;
		String desp = null;
		boolean isChecked = false;
		public AddTaskMachine(Context context,String desp,boolean isChecked){
			m_context = context;
			this.desp = desp;
			this.isChecked = isChecked;
		}
		
		@Override
		protected Object doInBackground(Object... arg0) {
			GlobalSettingsApplication loginInfo;
			// The context must be an Activity or a Service. For any other type the second cast
			// throws ClassCastException and the background work fails.
			try {
	            loginInfo = (GlobalSettingsApplication)((Activity) m_context).getApplication();
			} catch (ClassCastException e) {
				loginInfo = (GlobalSettingsApplication)((Service) m_context).getApplication();
			} 
			
			// A new task always goes to the default task page for the current setting ID, whatever
			// page is on screen.
			int defaultTaskcpid = DBUtilityAP.getDefaultTaskClientPageID(m_context, loginInfo.getSettingID());
			ContentValues cv = new ContentValues();
			// One generated ID links the row, the page markup entry and the sync action.
			String taskID = MD5Enc.genMD5ID(m_context);
			cv.put("todo_page_id", defaultTaskcpid);
			cv.put("todo_is_complete", isChecked?1:0);
			cv.put("todo_task_id", taskID);
			cv.put("todo_description", desp);
			
			DBInsertAPI.insertTodo(m_context,cv,true);
			
			// Must follow insertTodo, because contentAddTask reads the description and the complete
			// flag back from the row by taskID.
			TodoUtility.contentAddTask(m_context, defaultTaskcpid, taskID);
			
			// Queued as add-task with "-1" in the first ID slot, where edit and check actions pass
			// the task ID twice. It is queued without checking the page's server ID.
			QNoteSyncMachine2.addSyncAction(m_context, "-1", taskID, SyncParameter.SYNC_ACTION_ADD_TASK, -1, -1);
			
			return null;
		}

		@Override
		protected void onPostExecute(Object result){
			mDialog.dismiss();
		}
		
		@Override
		protected void onPreExecute(){
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}
	
	/**
	 * Background form of the check step: it does the same inverted write, the immediate content
	 * rewrite and the conditional sync, but without the observer or the shared static flag.
	 */
	private static class CheckTaskMachine extends AsyncTask<Object, Object, Object>{
		
		Context m_context = null;
		ProgressDialog mDialog = null;
		CheckBox checkBox = null;
		int cpid = -1;
		String taskID = null;
		
		public CheckTaskMachine(Context context,CheckBox checkBox,final int cpid,final String taskID){
			m_context = context;
			this.checkBox = checkBox;
			this.cpid = cpid;
			this.taskID = taskID;
		}
		
		@Override
		protected Object doInBackground(Object... arg0) {
			Cursor pgCur = DBUtilityAP.queryPageByPageCID(m_context, cpid);
			final PageInfoData pgInfo = new PageInfoData(pgCur);
			pgCur.close();

			ContentValues cv = new ContentValues();
			// The checkbox is read on the background thread, and the stored value is the inverse
			// of its state at that moment.
			cv.put("todo_is_complete", !checkBox.isChecked()?1:0);
			Log.d("Reynold2","put:"+(!checkBox.isChecked()?1:0));
			DBUtilityAP.updateToDoByTaskID(m_context, cv, taskID, pgInfo.getPageID(), true);
			
			contentEditTask(m_context, taskID, !checkBox.isChecked(),null);
			
			if(pgInfo.getServerPageID()>0){
				QNoteSyncMachine2.addSyncAction(m_context, taskID, taskID, SyncParameter.SYNC_ACTION_CHECK_TASK, -1, -1);
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Object result){
			mDialog.dismiss();
		}
		
		@Override
		protected void onPreExecute(){
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}
	
	/**
	 * Saves the edited completion state and description for one task in the background, updates
	 * the page markup to match, and queues an edit-task sync when the page has a server ID.
	 */
	private static class EditTaskMachine extends AsyncTask<Object, Object, Object>{
		
		Context m_context = null;
		ProgressDialog mDialog = null;
		int cpid = -1;
		String taskID = null;
		boolean isChecked = false;
		String newDesc = null;
		
		public EditTaskMachine(Context context,final int cpid,final String taskID,boolean isChecked,String newDesc){
			m_context = context;
			this.cpid = cpid;
			this.taskID = taskID;
			this.isChecked = isChecked;
			this.newDesc = newDesc;
		}
		
		@Override
		protected Object doInBackground(Object... arg0) {
			Cursor pgCur = DBUtilityAP.queryPageByPageCID(m_context, cpid);
			final PageInfoData pgInfo = new PageInfoData(pgCur);
			pgCur.close();

			ContentValues cv = new ContentValues();
			// Here the completion flag goes in as a boolean value, while the other writers in this
			// class put an int 1 or 0.
			cv.put("todo_is_complete", isChecked);
			cv.put("todo_description", newDesc);
			DBUtilityAP.updateToDoByTaskID(m_context, cv, taskID, pgInfo.getPageID(), true);
			
			// Passing newDesc makes contentEditTask replace the input's text as well as set its
			// checked attribute.
			contentEditTask(m_context,taskID,isChecked,newDesc);

			if(pgInfo.getServerPageID()>0){
				QNoteSyncMachine2.addSyncAction(m_context, taskID, taskID, SyncParameter.SYNC_ACTION_EDIT_TASK, -1, -1);
			}
			
			return 0;
		}

		@Override
		protected void onPostExecute(Object result){
			mDialog.dismiss();
		}
		
		@Override
		protected void onPreExecute(){
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}
	
private static class RemoveTaskMachine extends AsyncTask<Object, Object, Object>{
		
		Context m_context = null;
		ProgressDialog mDialog = null;
		int cpid = -1;
		String taskID = null;
		
		public RemoveTaskMachine(Context context,final int cpid,final String taskID){
			m_context = context;
			this.cpid = cpid;
			this.taskID = taskID;
		}
		
		@Override
		protected Object doInBackground(Object... arg0) {
			GlobalSettingsApplication loginInfo;
			try {
	            loginInfo = (GlobalSettingsApplication)((Activity) m_context).getApplication();
			} catch (ClassCastException e) {
				loginInfo = (GlobalSettingsApplication)((Service) m_context).getApplication();
			} 
			
			Cursor pgCur = DBUtilityAP.queryPageByPageCID(m_context, cpid);
			final PageInfoData pgInfo = new PageInfoData(pgCur);
			pgCur.close();

			// Page markup is updated before the row is deleted, because contentRemoveTask finds
			// the task's page through that row.
			TodoUtility.contentRemoveTask(m_context, taskID);
			DBUtilityAP.deleteTodoByTaskID(m_context, taskID, loginInfo.getSettingID(), true);
			
			if(pgInfo.getServerPageID()>0){
				// Removal is synced as an edit of the whole page, keyed by the server and local
				// page IDs, not as a task action.
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(pgInfo.getServerPageID()), String.valueOf(pgInfo.getPageID()), SyncParameter.SYNC_ACTION_EDIT_PAGE, -1, -1);
			}
			
			return 0;
		}

		@Override
		protected void onPostExecute(Object result){
			mDialog.dismiss();
		}
		
		@Override
		protected void onPreExecute(){
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}
	
	
	
	/**
	 * Appends a checkbox entry for taskID to the body of the page with client ID pageCID, reading
	 * the description and checked state back from the stored row. If the body's last child is a
	 * ul, the new div goes inside it. Otherwise a new ul wrapping the div is appended, so tasks
	 * added in a row share one list. The page is saved even when the document has no body, with
	 * its content only reserialized.
	 */
	private static void contentAddTask(Context context,int pageCID ,String taskID){
		Cursor pgCur = DBUtilityAP.queryPageByPageCID(context, pageCID);
		PageInfoData pgInfo = new PageInfoData(pgCur);
		pgCur.close();
		String content = pgInfo.getPageContent();
		if(content!=null){
			
			DomBuilder domBuilder = new DomBuilder();
			Document doc = domBuilder.domBuildFromContent(content);
			
			if(doc!=null){
				NodeList bodyNodeList = doc.getElementsByTagName("body");
				boolean ulExist = false;
				if(bodyNodeList.getLength()>0){
				    Node bodyNode = bodyNodeList.item(0);
				    Node lastNode = bodyNode.getLastChild();
	                // Only a ul that is the very last child counts. A ul followed by any other
	                // node, including text, gets a new ul added after it.
	                if(lastNode!=null&&lastNode.getNodeName().equalsIgnoreCase("ul"))
	                    ulExist = true;
	                
	                Cursor taskCur = DBUtilityAP.queryTodoByTaskID(context, taskID);
	                String taskDesc = DBUtilityAP.getFieldText(taskCur, "todo_description");
	                boolean isChecked = DBUtilityAP.getFieldID(taskCur, "todo_is_complete")>0;

            		Node newDivNode = domBuilder.createNewElementAndSet(doc,"div", null);
            		Node newinputNode = domBuilder.createNewElementAndSet(doc,"input", null);
            		// The description becomes the input's text content, which is where
            		// contentEditTask later replaces it.
            		newinputNode.setTextContent(taskDesc);
            		domBuilder.setAttribute(newinputNode, "type", "checkbox");
            		domBuilder.setAttribute(newinputNode, "class", "regular-checkbox big-checkbox");
            		domBuilder.setAttribute(newinputNode, "disabled", "disabled");
            		// task_id is the key that contentEditTask and contentRemoveTask match to find
            		// this entry again.
            		domBuilder.setAttribute(newinputNode, "task_id", taskID);
            		if(isChecked)
            			domBuilder.setAttribute(newinputNode, "checked", "checked");
            		
            		newDivNode.appendChild(newinputNode);
            		
            		if(ulExist){
            		    lastNode.appendChild(newDivNode);
            		}
            		else{
            			Node newUlNode = domBuilder.createNewElementAndSet(doc,"ul", null);
            			newUlNode.appendChild(newDivNode);
            			bodyNode.appendChild(newUlNode);
            		}    
        		
            		taskCur.close();
				}
				
        		String newContent = domBuilder.domtoString(doc);
        		pgInfo.setPageContent(newContent);
        		
        		DBUtilityAP.updatePageByCID(context, pgInfo, true);
			}
		}
	}
	
	public static void contentEditTask(Context context,String taskID,boolean isChecked, String newDesc){
		Cursor taskCur = DBUtilityAP.queryTodoByTaskID(context, taskID);
		int cpid = DBUtilityAP.getFieldID(taskCur, "todo_page_id");
		taskCur.close();
		
		Cursor pgCur = DBUtilityAP.queryPageByPageCID(context, cpid);
		PageInfoData pgInfo = new PageInfoData(pgCur);
		pgCur.close();
		String content = pgInfo.getPageContent();
		if(content!=null){
			
			DomBuilder domBuilder = new DomBuilder();
			Document doc = domBuilder.domBuildFromContent(content);
			
			if(doc!=null){
				NodeList divNodeList = doc.getElementsByTagName("div");
				for(int i=0;i<divNodeList.getLength();i++){
				    Node divNode = divNodeList.item(i);

				    Node inputNode = DomUtils.getFirstElement(divNode);
				    
				    // Divs whose first element is not an input are skipped.
				    if(inputNode!=null&&inputNode.getNodeName().equals("input")){
				        NamedNodeMap attr = inputNode.getAttributes();
					    Node checkedNode = attr.getNamedItem("checked");
					    Node taskIDNode = attr.getNamedItem("task_id");

					    if(taskID!=null&&taskIDNode!=null&&taskIDNode.getNodeValue().equals(taskID)){
					        Log.d("Reynold2","taskID:"+taskID);
				            // Only an attribute value of exactly "checked" counts as checked. If
				            // checked is present and isChecked is false, it is removed; if it is
				            // absent and isChecked is true, it is added; the other two cases leave
				            // it as it is.
				            if(checkedNode!=null&&checkedNode.getNodeValue().equals("checked")){
				            	Log.d("Reynold2","checkedNode:"+checkedNode.getNodeValue());
				                if(!isChecked){
				                	Log.d("Reynold2","remove checked "+inputNode.getTextContent());
				                    ((Element)inputNode).removeAttribute("checked");
				                }
				            }
				            else{  
				                if(isChecked){
				                	Log.d("Reynold2","set checked "+inputNode.getTextContent());
				                	((Element)inputNode).setAttribute("checked","checked");
				                }
				                    
				            }
				            if(newDesc!=null){
				            	inputNode.setTextContent(newDesc);
				            }

			        		String newContent = domBuilder.domtoString(doc);
			        		pgInfo.setPageContent(newContent);
			        		// Marks the page as updated, which contentAddTask and
			        		// contentRemoveTask don't do before saving.
			        		pgInfo.setPageUpdate(true);
			        		DBUtilityAP.updatePageByCID(context, pgInfo, true);
			        		Log.d("Reynold2","=========");
			        		return;
				        }
				    }
				}
			}

		}

	}
	
	/**
	 * Removes the entry for taskID from its page markup. The page is found through the task row,
	 * so this must run while the row still exists.
	 */
	private static void contentRemoveTask(Context context,String taskID){
		Cursor taskCur = DBUtilityAP.queryTodoByTaskID(context, taskID);
		int cpid = DBUtilityAP.getFieldID(taskCur, "todo_page_id");
		taskCur.close();
		
		Cursor pgCur = DBUtilityAP.queryPageByPageCID(context, cpid);
		PageInfoData pgInfo = new PageInfoData(pgCur);
		pgCur.close();
		
		String content = pgInfo.getPageContent();
		if(content!=null){
			
			DomBuilder domBuilder = new DomBuilder();
			Document doc = domBuilder.domBuildFromContent(content);
			
			if(doc!=null){
				NodeList divNodeList = doc.getElementsByTagName("div");
				for(int i=0;i<divNodeList.getLength();i++){
				    Node divNode = divNodeList.item(i);
				    
				    Node inputNode = DomUtils.getFirstElement(divNode);

				    if(inputNode!=null&&inputNode.getNodeName().equals("input")){
				        NamedNodeMap attr = inputNode.getAttributes();
					    Node taskIDNode = attr.getNamedItem("task_id");

					    if(taskID!=null&&taskIDNode!=null&&taskIDNode.getNodeValue().equals(taskID)){
					        Node ulNode = divNode.getParentNode();
					        // When the div's parent is not a ul nothing is removed, yet the page
					        // is still reserialized and saved below.
					        if(ulNode.getNodeName().equals("ul")){
					            // A ul with one child node or fewer is removed whole rather than
					            // left empty. Child nodes include text, so a ul holding one div
					            // between whitespace counts 3, and only the div is removed.
					            if(ulNode.getChildNodes().getLength()<=1){
					                ulNode.getParentNode().removeChild(ulNode);
					            }
					            else{
						            ulNode.removeChild(divNode);
					            }
					        }
			        		String newContent = domBuilder.domtoString(doc);
			        		pgInfo.setPageContent(newContent);
			        		DBUtilityAP.updatePageByCID(context, pgInfo, true);
			        		return;
					    }
				    }
				}
			}

		}
	}
	
}
