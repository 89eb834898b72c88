package com.zendavel.qnote.todolist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.tablet.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpandableListAdapter extends BaseExpandableListAdapter
{
	private Context mContext;
	private ArrayList<Integer> mGroupPageIdList; 
	private HashMap<Integer, ArrayList<TodoItem>> mChildList;

	/**
	 * The pair -1/-1 matches no position, so no settings panel shows until setShowSettingID is
	 * called.
	 */
	private int showSettingGroupID = -1;
	private int showSettingChildID = -1;
	private Handler handler = null;
	
	@SuppressLint("UseSparseArrays")
	public ExpandableListAdapter(Context context,  ArrayList<Integer> groupPageIdList, HashMap<Integer, ArrayList<TodoItem>> mChildData,Handler handler)
	{
		mContext = context;
		mGroupPageIdList = groupPageIdList;
		mChildList = mChildData;
		this.handler = handler;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosititon) {

		// Group position maps to a page id, and that id picks the page's list; e.g. if group 0
		// holds page 12, this reads mChildList.get(12).get(childPosititon).
		return  mChildList.get(mGroupPageIdList.get(groupPosition)).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {

		TodoItem item =  mChildList.get(mGroupPageIdList.get(groupPosition)).get(childPosition);
		return item.getId();
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		final TodoItem childTodoItem = (TodoItem) getChild(groupPosition, childPosition);
		if (convertView == null)
		{
			LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.todolist_listview_item, parent, false);
		}
		
		final TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);

		final CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.childCheckBox);
		// The box is reset first because a recycled row may still show the previous item's checked
		// state.
		checkBox.setChecked(false);
		if(childTodoItem.isComplete()){
			checkBox.setChecked(true);
		}

		RelativeLayout checkboxLayout = (RelativeLayout) convertView.findViewById(R.id.checkbox_layout);
		checkboxLayout.setClickable(true);
		checkboxLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new state is the inverse of the box as shown: a checked box stores "0" and
				// an unchecked one stores "1". It is written to the item before checkTask gets the
				// checkbox, page id and task id.
				childTodoItem.setComplete(!checkBox.isChecked()?"1":"0");
				int cpid =(Integer)getGroup(groupPosition);
				String taskID = childTodoItem.getTaskID();
				TodoUtility.checkTask(mContext, checkBox,cpid,taskID);
			}
		});
		
		View settingLayout = convertView.findViewById(R.id.task_setting);

		// Both positions must match; e.g. after setShowSettingID(2, 0) only the first child of the
		// third group shows its panel, and every other row hides it.
		if(showSettingGroupID == groupPosition && showSettingChildID == childPosition){
			settingLayout.setVisibility(View.VISIBLE);
		}else{
			settingLayout.setVisibility(View.GONE);
		}
		
		txtListChild.setText(childTodoItem.getDescription());

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		
		return mChildList.get(mGroupPageIdList.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupPageIdList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		Log.v("getGroupCount",""+mGroupPageIdList.size());
		return mGroupPageIdList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return mGroupPageIdList.get(groupPosition);
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		final int headerPageId = (Integer)getGroup(groupPosition);
		if (convertView == null)
		{
			LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.todolist_listview_header, parent, false);
		}
		ImageView indicator = (ImageView)convertView.findViewById(R.id.todo_group_indicator);
		
	    // Collapsed groups get the list_open drawable and expanded ones list_close, set on each
	    // bind so recycled headers stay correct.
	    if(!isExpanded){
	    	indicator.setBackgroundResource(R.drawable.list_open);
	    	
	    }else{
	    	indicator.setBackgroundResource(R.drawable.list_close);
	    }
	    
	    Button btnViewPage = (Button)convertView.findViewById(R.id.view_task_btn);
	    // The listener is replaced on every bind so a recycled header opens the page it now shows,
	    // captured through the final headerPageId.
	    btnViewPage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewTaskPage(headerPageId);
				
			}
		});
	    
		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		TextView countText = (TextView) convertView.findViewById(R.id.lblListHeaderCount);
		lblListHeader.setText(DBUtilityAP.getBookNotePageNameByPageId(headerPageId,mContext));
		// The count is read from the map directly rather than through getChildrenCount, with the
		// same result.
		countText.setText(String.valueOf(mChildList.get(headerPageId).size()));
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * The arguments are group and child positions, not ids. The adapter does not redraw itself, so
	 * the new pair takes effect at the next getChildView.
	 */
	public void setShowSettingID(int groupID,int childID){
		showSettingGroupID = groupID;
		showSettingChildID = childID;
	}
	/**
	 * The page id is passed as a string to both lookups. The confirmation dialog appears only when
	 * both the book id and the note id are found; otherwise the click does nothing.
	 */
	private void viewTaskPage(int pid) {
		String bid = DBUtilityAP.getBookIdByPageId(String.valueOf(pid), mContext);
		String nid = DBUtilityAP.getNoteIdByPageId(String.valueOf(pid), mContext);
		if(bid!=null&&nid!=null){
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext).setMessage(mContext.getResources().getString(R.string.todolist_open_page));
			dialog.setPositiveButton(mContext.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Pressing OK opens the page only when the context is a TabletMainActivity;
					// otherwise the dialog just closes.
					if (mContext instanceof TabletMainActivity) {
						((TabletMainActivity) mContext).readPage(pid, true);
					}
				}
			});
			dialog.setNegativeButton(mContext.getResources().getString(R.string.cancel), null);
			dialog.create().show();
		}
	}

}
