/*
 * Shows the user's tags in an expandable list grouped by first letter, and lets the user open a
 * tag's pages or rename a tag. A background task reads all tags from the database, drops tags with
 * a zero page count, sorts them case-insensitively and splits them into letter groups; its
 * onPostExecute copies the lists into the fragment's fields and calls init, which feeds the
 * adapter. A content observer registered on the tag URI re-runs the same task whenever tags
 * change. Renaming runs in a separate static task that either updates the tag in place or merges
 * it into an existing tag of the same name, then queues a sync action.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QFragment;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.ui.QnotePopupWindow;
import com.zendavel.qnote.utility.TagInfoData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.zendavel.qnote.sync.SyncParameter;

public class TagFragment extends QFragment{
	
	/**
	 * The rename popup currently on screen; the menu's item click dismisses it through this shared
	 * field, so each new popup replaces it.
	 */
	private PopupWindow pw = null;
	private LinearLayout slide_btn = null;
	private Context m_context = null;
	private GlobalSettingsApplication loginInfo =null;
	private TagsContentObserver mTagsContentObserver = null;
	private ExpandableListView tagList = null;
	private ExpandableAdapter expandableAdapter = null;
	/**
	 * Letter groups, one map per group holding the uppercase prefix under the key "group";
	 * replaced as a whole by each TagInitializeASyncTask run.
	 */
	List<Map<String, String>> groupData = null;
    /**
     * Tag rows per group, in the same order as groupData; each row is a map holding a ChildTagItem
     * under the key "child".
     */
    List<List<Map<String, ChildTagItem>>> childData = null;
    private TextView tagTitle = null;

	/**
	 * Queues a sync request to fetch the tag list; any change it writes to the tag table reaches
	 * the content observer, which reloads the list.
	 */
	public void fragmentOnResume() {
		QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_GET_TAG_LIST, -1, -1);	
	}
	
	/**
	 * The observer exists only after init has run at least once, hence the null check before
	 * unregistering.
	 */
	public void onDestroy(){
        if(mTagsContentObserver != null){
        	m_context.getContentResolver().unregisterContentObserver(mTagsContentObserver);
        }
        super.onDestroy();
    }
	
	public void onPause() {
		super.onPause();
	}
	
    /**
     * Reloads the tag list on every resume; onCreate also starts a load, so the first display
     * triggers two runs, and init registers the observer just once.
     */
    public void onResume() {
    	m_context = getActivity();
		loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
		TagInitializeASyncTask task = new TagInitializeASyncTask();
        task.execute();
		super.onResume();
	}
    
    /**
     * Context and application are read here because the background task needs them before any view
     * exists.
     */
    public void onCreate(Bundle savedInstanceState) {
    	m_context = getActivity();
		loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
		TagInitializeASyncTask task = new TagInitializeASyncTask();
        task.execute();
        super.onCreate(savedInstanceState);
    }
    
    public View onCreateView(LayoutInflater inflater, 
							ViewGroup container,
							Bundle savedInstanceState) {
	     	 
      View view = inflater.inflate(R.layout.tag_list_activity,container,false);
      setView(view);
      setListener();
      return view;
    }
    
    /**
     * Looks up the slide button, the expandable list and the title; setListener relies on these
     * being set first.
     */
    private void setView(View view){
    	slide_btn=(LinearLayout)view.findViewById(R.id.tag_slide_btn);
    	tagList = (ExpandableListView)view.findViewById(R.id.tag_expandable_lsit);
    	tagTitle = (TextView)view.findViewById(R.id.tag_list_title);
    }

    public void setListener(){
    	slide_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Sliding is only possible when the host is the tablet main activity; any other
				// host ignores the click.
				if(m_context instanceof TabletMainActivity){
					((TabletMainActivity)m_context).slide();
				}
			}
    	});
    	
    	tagList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
				// Rows are stored as maps, so the ChildTagItem is taken out of the row map under
				// the key "child".
				final ChildTagItem item = ((Map<String, ChildTagItem>) expandableAdapter.getChild(groupPosition, childPosition)).get("child");
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... args) {
						// Loads the tag's page list off the UI thread, using the tag's st_id
						// value, before the page list is shown.
						QNoteSyncMachine2.getTagPageList(getActivity(), item.tagID, true, null);
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if(m_context instanceof TabletMainActivity){
							// Nothing is shown when the grouped data is empty.
							if(childData.size() > 0){
								String tag = item.tagName;
								// Outside trial mode names are stored HTML-encoded, so the name is
								// decoded before display; for example "a&amp;b" becomes "a&b".
								if(!loginInfo.getIsTrialVersion()){
									tag = Html.fromHtml(item.tagName).toString();
								}
								((TabletMainActivity)m_context).showPageListByTagName(tag, item.ctid);
							}
						}
					}
				};
				task.execute();			
				// Returning false leaves the click unconsumed, so the list keeps its default child
				// click handling.
				return false;
			}
		});
    }
    
    /**
     * Builds the grouped data off the UI thread and hands it over in onPostExecute; its own fields
     * shadow the fragment's lists so a running load never touches the lists the adapter is
     * showing.
     */
    class TagInitializeASyncTask extends AsyncTask<Object, Object, Object>{
    	List<Map<String, String>> groupData = null;
    	List<List<Map<String, ChildTagItem>>> childData = null;

		@Override
		protected Object doInBackground(Object... arg0) {
			// Fresh lists are built on each run in this task and handed to the fragment's fields
			// on the UI thread in onPostExecute. The adapter only receives them when init runs.
			groupData = new ArrayList<Map<String, String>>();
            childData = new ArrayList<List<Map<String, ChildTagItem>>>();
            // Reads every tag for the current setting ID; the cursor is walked by count and closed
            // once the loop finishes.
            Cursor allTagCur = DBUtilityAP.queryAllTags(m_context, loginInfo.getSettingID());
            
            List<ChildTagItem> list = new ArrayList<ChildTagItem>();
            allTagCur.moveToFirst();
            for (int i=0;i< allTagCur.getCount();i++)
            {
            	ChildTagItem tagItem = new ChildTagItem();
            	tagItem.tagName = allTagCur.getString(allTagCur.getColumnIndex("tag_name"));
            	tagItem.ctid = allTagCur.getInt(allTagCur.getColumnIndex("ct_id"));
            	tagItem.tagCount = allTagCur.getInt(allTagCur.getColumnIndex("page_number"));  
            	tagItem.tagID    = allTagCur.getInt(allTagCur.getColumnIndex("st_id"));
            	// Tags whose page_number is zero are left out, so only tags attached to at least
            	// one page are listed.
            	if(tagItem.tagCount != 0){
            		list.add(tagItem);
            	}
            	allTagCur.moveToNext();
            }
            allTagCur.close();
            
            // Sorting comes before grouping so rows with the same first letter are adjacent, which
            // the single-pass grouping below needs.
            Comparator<ChildTagItem> c = new IgnoreCaseComparator();
            Collections.sort(list, c);
                  
            // group the sorted tags by their first letter
            String lastPrefix = "";
            List<Map<String, ChildTagItem>> curChildrenList = null;
            for(int i=0;i<list.size();i++){
            	String tagName = "";
            	
            	// A name is decoded only outside trial mode and only when it holds no "<"; if
            	// decoding yields an empty string, the raw name is used instead.
            	if(!loginInfo.getIsTrialVersion() && !list.get(i).tagName.contains("<") && !list.get(i).tagName.contains("</")){
            		tagName = Html.fromHtml(list.get(i).tagName).toString();
            	}else{
            		tagName = list.get(i).tagName;
            	}
            	if(TextUtils.isEmpty(tagName)){
            		tagName = list.get(i).tagName;
            	}
            	
        		// Group key is the first character in upper case; for example the sorted names
        		// "apple", "Banana", "bee" give groups A:[apple] and B:[Banana, bee].
        		String curPrefix = tagName.substring(0, 1).toUpperCase();
        		// A new group and a new child list start only when the prefix changes; rows with
        		// the same prefix go into the current child list.
        		if(!lastPrefix.equals(curPrefix)){
        			Map<String, String> curGroup = new HashMap<String, String>();
        			groupData.add(curGroup);
                    curGroup.put("group", curPrefix);
                
                    curChildrenList = new ArrayList<Map<String,ChildTagItem>>();
                    childData.add(curChildrenList);
                    lastPrefix = curPrefix;
        		}
        		// Each row wraps the original ChildTagItem, raw name included, so display and
        		// rename still see the stored form.
        		Map<String, ChildTagItem> curChild = new HashMap<String, ChildTagItem>();
                curChildrenList.add(curChild);
                curChild.put("child", list.get(i));    
        		
            }
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread, so the fragment's lists are swapped in before init posts the
			// adapter update.
			TagFragment.this.groupData = groupData;
			TagFragment.this.childData = childData;
			// init registers the tag observer on its first call and refreshes the adapter on every
			// call.
			init();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
    	
    }
    
    /**
     * Orders tags case-insensitively by their decoded display text, not by the stored encoded
     * form.
     */
    class IgnoreCaseComparator implements Comparator<ChildTagItem>{

		@Override
		public int compare(ChildTagItem tagA, ChildTagItem tagB) {
			return getActualTag(tagA.tagName).compareToIgnoreCase(getActualTag(tagB.tagName));
		}
		
		private String getActualTag(String tag){
			String actualTag = "";
			// This mirrors the decoding in doInBackground, so sorting and grouping see the same
			// text. For example, a stored "&amp;b" sorts as "&b".
			if(!loginInfo.getIsTrialVersion() && !tag.contains("<") && !tag.contains("</")){
				actualTag = Html.fromHtml(tag).toString();
				if(!TextUtils.isEmpty(actualTag)){
					 tag = actualTag;
				}
			}
			return tag;
		}
    }
    
    /**
     * Observer for the tag URI whose callbacks are posted to a Handler created on the constructing
     * thread; each change reloads the whole list.
     */
    public class TagsContentObserver extends ContentObserver {

		public TagsContentObserver() {
			super(new Handler());
			}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Every change, self-caused or not, starts a full reload.
			refresh();
			}

		private synchronized void refresh(){
			TagInitializeASyncTask task = new TagInitializeASyncTask();
			task.execute();
		}
		}
	
	/**
	 * Registers the observer once, with descendant URIs included, then posts the adapter update
	 * 100 ms later through a Handler on the calling thread.
	 */
	private synchronized void init(){
		if(mTagsContentObserver == null){
			mTagsContentObserver = new TagsContentObserver();
			m_context.getContentResolver().registerContentObserver(QNoteProvider.uriTag, true, mTagsContentObserver);
			}
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){

			public void run() {
				// The first run creates the adapter and attaches it to the list; later runs swap
				// the lists into the same adapter.
				if(expandableAdapter==null){
					expandableAdapter = new ExpandableAdapter(groupData,childData);
					tagList.setAdapter(expandableAdapter);
					// Every group is expanded after each load, so all letters appear open.
					for(int i=0; i<expandableAdapter.getGroupCount(); i++){
						tagList.expandGroup(i);
					}
				}else{
					// The adapter keeps the new lists directly, so groupData and childData must
					// not be changed after this hand-over.
					expandableAdapter.updateDataSet(groupData, childData);
					expandableAdapter.notifyDataSetChanged();
					for(int i=0; i<expandableAdapter.getGroupCount(); i++){
						tagList.expandGroup(i);
					}
				}
			}
		}, 100);
	}
    
    /**
     * Adapter over the letter groups and their tag rows; group and child IDs are plain positions,
     * so they are not stable across reloads.
     */
    class ExpandableAdapter extends BaseExpandableListAdapter{
    	
    	List<Map<String, String>> groups;
        List<List<Map<String, ChildTagItem>>> childs; 
        
        public ExpandableAdapter(List<Map<String, String>> groups, List<List<Map<String, ChildTagItem>>> childs){  
            this.groups = groups;  
            this.childs = childs;  
        }
        	
        /**
         * Returns the row map, not the ChildTagItem; callers read it under the key "child".
         */
        public Object getChild(int groupPosition, int childPosition) {
			return (Map<String, ChildTagItem>)(childs.get(groupPosition).get(childPosition));
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Builds a tag row with its name, page count, divider and a settings button that opens a
		 * one-entry rename menu in a popup.
		 */
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			final ChildTagItem item = (ChildTagItem)((Map<String, ChildTagItem>) getChild(groupPosition, childPosition)).get("child");
			final ChildTagItemViewHolder holder;
			final View view1;
			// A fresh row gets a new holder, which is stored on the view by setTag near the end so
			// a recycled row returns it here.
			if(convertView == null){
				convertView = LayoutInflater.from(m_context).inflate(R.layout.tag_expandable_list_item, parent, false);
				holder = new ChildTagItemViewHolder();
				holder.tagItem = (RelativeLayout)convertView.findViewById(R.id.text_block);
				holder.tagText = (TextView)convertView.findViewById(R.id.tag_expandable_item);
				holder.tagCount = (TextView)convertView.findViewById(R.id.tag_item_count);
				holder.divider = (TextView)convertView.findViewById(R.id.tag_list_item_divider);
				holder.tagSetting = (Button)convertView.findViewById(R.id.btn_tag_setting);
				holder.tagSettingLayout = (RelativeLayout)convertView.findViewById(R.id.tag_setting_layout);
			}else{
				holder = (ChildTagItemViewHolder)convertView.getTag();
			}
			
			view1 = convertView;
			
			// The divider is hidden under the last row of each group.
			if(isLastChild){
				holder.divider.setVisibility(View.INVISIBLE);
			}else{
				holder.divider.setVisibility(View.VISIBLE);
			}
			
			// Same decode rule as when grouping: decode outside trial mode when the name has no
			// "<", and fall back to the raw name if the result is empty.
			if(!loginInfo.getIsTrialVersion() && !item.tagName.contains("<") && !item.tagName.contains("</")){
				String tmp = Html.fromHtml(item.tagName).toString();
				if(TextUtils.isEmpty(tmp)){
					tmp = item.tagName;
				}
				holder.tagText.setText(tmp);
			}else{
				holder.tagText.setText(item.tagName);
			}
			
			holder.tagCount.setText(String.valueOf(item.tagCount));
			// The holder keeps the item's ctid; the rename path later reads it back from the row
			// and passes it as the tag CID.
			holder.tagID = item.ctid;
			holder.groupPosition = groupPosition;
			holder.childPosition = childPosition;
			
			// Shared by the settings button and its surrounding layout, so a tap on either opens
			// the same menu.
			View.OnClickListener ocl = new View.OnClickListener(){
				
				public void onClick(View v) {
					ListView menu = (ListView)LayoutInflater.from(m_context).inflate(R.layout.custom_menu, null);
					List<Integer> list = new ArrayList<Integer>();
					list.add(R.string.rename);
					MenuAdapter adapter = new MenuAdapter(m_context, R.layout.custom_menu_item, R.id.item_text, list);
					menu.setAdapter(adapter);
					menu.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						public void onItemClick(AdapterView<?> arg0,
												View view,
												int position,
												long id) {
							
							pw.dismiss();
							// The switch expects the clicked menu row's tag to hold the string
							// resource ID of its action.
							int action = (Integer)view.getTag();
							switch(action){
								case R.string.rename:
									final int groupPosition = holder.groupPosition;
									final int childPosition = holder.childPosition;
									// Renaming needs loaded data; with no groups the menu choice
									// does nothing.
									if(childData.size() > 0){
										final String tagName;
										// The edit box starts with the decoded name outside trial
										// mode and the raw name in trial mode.
										if(!loginInfo.getIsTrialVersion()){
											tagName = Html.fromHtml(item.tagName).toString();
										}else{
											tagName = item.tagName;
										}
										// The tag CID is taken from the row's holder at the moment
										// of the click.
										final ChildTagItemViewHolder viewHolder = (ChildTagItemViewHolder)view1.getTag();
										final int tagID = viewHolder.tagID;
										android.app.AlertDialog.Builder renameTagDialog = new android.app.AlertDialog.Builder(m_context);
										View dialoglayout = ((Activity)m_context).getLayoutInflater().inflate(R.layout.rename_dialog_layout, null);
										final EditText edittext=(EditText)dialoglayout.findViewById(R.id.rename_edittext);
										edittext.setText(tagName);
										edittext.setHint(R.string.edit_tag_message);
										final TextView message = (TextView)dialoglayout.findViewById(R.id.rename_message);
										message.setText(m_context.getResources().getString(R.string.edit_tag_message));
										renameTagDialog.setTitle(m_context.getResources().getString(R.string.rename));
										renameTagDialog.setView(dialoglayout);
										renameTagDialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new android.content.DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												String newTagName = edittext.getText().toString().trim();
												
												// An empty or unchanged name closes the dialog
												// without renaming; the new name is compared before
												// it is encoded.
												if (newTagName.equals("") || newTagName.equals(tagName)) {
													return;
												}
												
												// Outside trial mode the new name is HTML-encoded to
												// match how names are stored, for example "a&b"
												// becomes "a&amp;b".
												if(!loginInfo.getIsTrialVersion()){
													newTagName = TextUtils.htmlEncode(newTagName);
												}
												
												RenameTagTask executePin = new RenameTagTask(m_context, tagName, newTagName, tagID);
												executePin.execute();
											}
										});
										
										renameTagDialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										});
										final android.app.AlertDialog renameDialog=renameTagDialog.show();
										// Enter works like the OK button, but it dismisses the
										// dialog itself and then applies the same checks and
										// encoding.
										edittext.setOnKeyListener(new View.OnKeyListener()
										{
											public boolean onKey(View v, int keyCode, KeyEvent event)
											{
												if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
													renameDialog.dismiss();
													
													String newTagName = edittext.getText().toString().trim();
													String oldTagName = tagName;
													if (newTagName.equals("") || newTagName.equals(tagName)) {
														return false;
													}
													
													if(!loginInfo.getIsTrialVersion()){
														newTagName = TextUtils.htmlEncode(newTagName);
													}
													
													RenameTagTask executePin = new RenameTagTask(m_context, oldTagName, newTagName, tagID);
													executePin.execute();
												}
												// Returning false leaves every key, Enter included,
												// to the edit box's normal handling.
												return false;
											}
										});
										edittext.requestFocus();
									}
									break;
								default:
									break;
							}
						}});
					
					int w = 0;
					
					/**
					 * popup width follows the left layout width on tablets.
					 */
					if(m_context instanceof TabletMainActivity){
						w = ((TabletMainActivity)m_context).getLeftLayoutWidth();
					}
					
					// The popup is 60 percent of the left layout width, for example 500 px gives
					// 300 px; on other hosts w stays 0.
					pw = new QnotePopupWindow(menu, (int)(w*0.6), ViewGroup.LayoutParams.WRAP_CONTENT, true);
					// A background drawable is set on the popup along with outside-touch, so a tap
					// outside the popup can close it.
					pw.setBackgroundDrawable(new BitmapDrawable());
					pw.setOutsideTouchable(true);
					pw.setOnDismissListener(new PopupWindow.OnDismissListener(){

						public void onDismiss() {
							view1.setBackgroundResource(0);
						}});

					// The row is highlighted while the popup is open, and the dismiss listener
					// above clears the highlight.
					view1.setBackgroundResource(R.color.listview_select);
					pw.showAsDropDown(holder.tagSetting);
				}
			};		
			
			holder.tagSetting.setOnClickListener(ocl);
			holder.tagSettingLayout.setOnClickListener(ocl);
					
			// The holder is stored on every bind, for new and recycled rows alike.
			convertView.setTag(holder);
			return convertView;		
		}

		public int getChildrenCount(int groupPosition) {
			return childs.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		public int getGroupCount() {
			return groups.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View view;
			if(convertView == null){
				view = LayoutInflater.from(m_context).inflate(R.layout.tag_expandable_list_group, parent, false);
			}else{
				view = convertView;
			}
			
			TextView prefixText = (TextView)view.findViewById(R.id.tag_expandable_group);
			String text = groups.get(groupPosition).get("group");
			prefixText.setText(text);
			return view;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		/**
		 * Swaps in the new lists without copying; the caller must call notifyDataSetChanged
		 * afterwards.
		 */
		public void updateDataSet(List<Map<String, String>> groups, List<List<Map<String, ChildTagItem>>> childs){
			this.groups = groups;
			this.childs = childs;
		}
	}
    
    /**
     * One tag row: tagName is the stored name, HTML-encoded outside trial mode; ctid, tagID and
     * tagCount come from ct_id, st_id and page_number.
     */
    class ChildTagItem{
    	String tagName;
    	int ctid;
    	int tagID;
    	int tagCount;
    }
    
    /**
     * Per-row view cache; tagID holds the row's ctid and the positions are refreshed on each bind.
     */
    class ChildTagItemViewHolder{
    	RelativeLayout tagItem;
    	TextView tagText;
    	TextView tagCount;
    	int tagID;
    	int groupPosition;
    	int childPosition;
    	TextView divider;
    	Button tagSetting;
    	RelativeLayout tagSettingLayout;
    }

    /**
     * Renames a tag off the UI thread, showing a non-cancelable spinner while it runs; static, so
     * it only uses the context it was given.
     */
    private static class RenameTagTask extends AsyncTask<Object, Object, Object> {
		ProgressDialog mDialog = null;
		Context m_context = null; 
		String tagName = null;
		String newTagName = null;
		int tagCID = -1;
		public RenameTagTask(Context context, String tagName, String newTagName, int tagCID){
			m_context = context;
			this.tagName = tagName;
			this.newTagName = newTagName;
			this.tagCID = tagCID;
		}
			
		@Override
		protected Object doInBackground(Object... params) {
			// The context may be an Activity or a Service; the cast to Activity is tried first and
			// the Service cast is used if it fails.
			GlobalSettingsApplication loginInfo = null;
			try{
				loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
			}catch(ClassCastException e){
				loginInfo = (GlobalSettingsApplication)((Service)m_context).getApplication();
			}
			
			// Keeps the tag's current record, including its server ID, before any change is made.
			Cursor tagCursor = DBUtilityAP.queryTagByTagCID(m_context, tagCID);
			TagInfoData tagInfo = new TagInfoData(tagCursor);
			tagCursor.close();
				
			Cursor allTagCur=DBUtilityAP.queryAllTags(m_context,loginInfo.getSettingID());
			boolean ischange = false;
				
			// Looks for an existing tag whose stored name equals the new, already encoded name; if
			// several match, the last one in the cursor wins.
			int sameNameTagCID = -1;	
			allTagCur.moveToFirst();
			for(int i=0;i<allTagCur.getCount();i++)
			{
				String tagName = allTagCur.getString(allTagCur.getColumnIndex("tag_name"));
				if(newTagName.equals(tagName)){
					ischange = true;
					sameNameTagCID = allTagCur.getInt(allTagCur.getColumnIndex("ct_id"));
					Log.d("msg","tagName: "+tagName);
				}
				allTagCur.moveToNext();
			}	
			allTagCur.close();
					
			// a tag with the new name already exists: move the pages over and drop the renamed tag
			if(ischange){
				Cursor tagCur = DBUtilityAP.queryPageMapCursorByCTagIDFromTagMap(m_context, tagCID);
				tagCur.moveToFirst();
				Log.d("msg","count:"+tagCur.getCount());
				
				// Each page of the renamed tag is linked to the same-name tag unless that page is
				// already linked, so no page is mapped twice.
				for(int j = 0; j < tagCur.getCount(); j++){
					int tmppageID = tagCur.getInt(tagCur.getColumnIndex("page_id"));
					Cursor chkOldPageCur = DBUtilityAP.queryPageMapCursorByCTagIDFromTagMapBycTagIdAndMapPageId(m_context, sameNameTagCID, tmppageID);
					chkOldPageCur.moveToFirst();
					if(chkOldPageCur.getCount() <= 0){
						DBUtilityAP.insertTagMap(m_context, sameNameTagCID, tmppageID);
					}
					chkOldPageCur.close();
					tagCur.moveToNext();
				}
				tagCur.close();
				// The renamed tag and all its page links are removed once its pages have moved
				// over.
				DBUtilityAP.deleteTagByTagCID(m_context, tagCID);
				DBUtilityAP.deleteTagMapByTagCID(m_context, tagCID);
				
				// A sync action is queued only when the tag has a server ID above zero; it names
				// the surviving tag's CID and passes the old name held in the task's field.
				if(tagInfo.getTagSID()>0)
				{
					QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_EDIT_TAG, sameNameTagCID, -1, tagName);
				}			
			} else {
				// With no name clash, the existing record is renamed in place and saved.
				tagInfo.setTagName(newTagName);
				DBUtilityAP.updateTagByCID(m_context, tagInfo,true);	
					
				if(tagInfo.getTagSID()>0)
				{
					QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_EDIT_TAG, tagCID, -1, tagName);
				}			
			}	
			return null;
		}
	
		/**
		 * The progress dialog shown in onPreExecute is closed once the work finishes.
		 */
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
		}
		
		/**
		 * Runs on the UI thread before doInBackground, so the spinner is on screen for the whole
		 * rename.
		 */
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}		
	}

}
