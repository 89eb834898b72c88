/*
 * Plain package-visible fields that group the child views of one book row with its book id, its
 * note id and a system flag; the class has no behavior.
 */
package com.zendavel.qnote.bookview;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BookViewHolder {
	RelativeLayout bookItem;
	RelativeLayout dragHandle;
	RelativeLayout settingLayout;
	LinearLayout shareBlock;
	TextView textBookName;
	TextView textNoteCount;
	TextView shareAuthor;
	ImageView bookIcon;
	ImageView systemIcon;
	ImageView shareIcon;
	Button btnBookSetting;
	int bookID;
	int noteID;
	boolean isSystem;
	
}
