/*
 * Models tags shown as a checkable list, together with the adapter that displays them. TagAdapter
 * sorts the caller's list in place, ignoring case, and keeps it as tagList, which is the same list
 * handed to ArrayAdapter. As a result, addTag and recoverTag change what the list shows. saveTag
 * copies tagList into a backup and recoverTag restores it, which rolls back added tags. The backup
 * holds the same TagText objects, so checkbox changes written to them are not rolled back.
 */
package com.zendavel.qnote.editor;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.tablet.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QNoteEditorTag {
	public static class TagText
	{
		int tagId;
		String tagText;
		boolean checked;
		boolean bNeedInsert;
		boolean originalChecked;
		
		public TagText()
		{
			this.tagId = -1;
			this.tagText = "";
			this.checked = false;
			this.bNeedInsert = false;
			this.originalChecked = false;
		}
		
		@Override
		public boolean equals(Object o) {
			// Equality uses the exact text only while sorting ignores case, so "Work" and "work"
			// are unequal yet sort next to each other. The argument must be a TagText.
			return tagText.equals(((TagText)o).tagText);
		}
	}
	
	public static class IgnoreCaseComparator implements Comparator<TagText>
	{
	  	public int compare(TagText a, TagText b)
	  	{
	  		return a.tagText.compareToIgnoreCase(b.tagText);
		}
	}
	
	public static class TagAdapter extends ArrayAdapter<TagText>
	{
		Context m_context = null;
		List <TagText> tagList = null;
		List <TagText> backupTagList = null;
		Comparator<TagText> comparator = new IgnoreCaseComparator();
		
		public TagAdapter(Context context, int resource, int textViewResourceId, List<TagText> objects) 
		{
			super(context, resource, textViewResourceId, objects);
			Collections.sort(objects,comparator);
			tagList = objects;
			// The backup starts as a copy of the sorted list, so calling recoverTag before any
			// saveTag restores the initial tags.
			backupTagList = new ArrayList<TagText>(objects);
			m_context = context;
		}
		
		public int addTag(TagText tagString)
		{
			tagList.add(tagString);
			Collections.sort(tagList,comparator);
			// Returns the index of the first tag with exactly this text after sorting; when the
			// text is duplicated, that may be an earlier entry.
			return getTagPos(tagString.tagText);
		}
		
		public int getTagPos(String name)
		{
			// Stays -1 when no tag matches; matching is case-sensitive.
			int pos = -1;
			for(int i = 0; i < tagList.size(); i ++)
			{
				if(tagList.get(i).tagText.equals(name))
				{
					pos = i;
					break;
				}
			}
			return pos;
		}
		
		public void saveTag()
		{
			backupTagList.clear();
			backupTagList.addAll(tagList);
		}
		
		public void recoverTag()
		{
			tagList.clear();
			tagList.addAll(backupTagList);
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{	
			final TagText item = getItem(position);
			View view = null;
			if(convertView == null)
			{
				convertView = LayoutInflater.from(m_context).inflate(R.layout.tag_list_item, parent,false);
			}
			view = convertView;
			TextView text = (TextView)view.findViewById(R.id.tag_listitem_text);
			CheckBox cb = (CheckBox)view.findViewById(R.id.tag_listitem_checkbox);	
			
			// The listener is replaced before setChecked so that, in a recycled row, setChecked
			// writes to the current item rather than to the item the row showed before.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					item.checked= isChecked;					
				}
			});
			// m_context must be an Activity whose application is GlobalSettingsApplication. In
			// trial mode the tag text is always shown literally.
			GlobalSettingsApplication loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
			// Text containing "<" is shown literally; otherwise it is rendered as HTML, so
			// entities such as &amp; display decoded.
			if(loginInfo.getIsTrialVersion()|| item.tagText.contains("<") || item.tagText.contains("</"))
					text.setText(item.tagText);
			else
					text.setText(Html.fromHtml(item.tagText));
			
			cb.setChecked(item.checked);		
			return view;
		}
	}
}
