/*
 * Shows all books in a drag-sortable list so the user can reorder them, then saves the new order
 * when done is pressed. onCreateView inflates the layout and finds the views, then init queries
 * the books, builds the adapter, selects and highlights the book given in the arguments and
 * decides on fast scroll. setListener wires the done button. The fragment owns the books cursor
 * opened in init and closes it in onDestroy.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.mobeta.android.dslv.DragSortListView;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QFragment;
import com.zendavel.qnote.tablet.R;

public class BookSortFragment extends QFragment {
	private GlobalSettingsApplication loginInfo = null;
	private Context m_context;
	private DragSortListView listView;
	private Button doneButton;
	private BookSortAdapter adapter;
	private Cursor mBookCur;
	private DisplayMetrics metrics;
	private int mWidth;
	private int mHeight;
	private boolean bBookDeleteShow;
	
	/**
	 * Fields start at defaults here; real values come from onCreate and onCreateView.
	 */
	public BookSortFragment(){	
		loginInfo = null;
		m_context = null;
		listView = null;
		doneButton = null;
		adapter = null;
		mBookCur = null;
		metrics = null;
		mWidth = 0;
		mHeight = 0;
		bBookDeleteShow = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the books cursor that init opened and handed to the adapter.
		mBookCur.close();
	}
	
	public static void noteModify (){
		
	}

	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The host activity is cast to reach the application object that holds the current setting
		// id used by init.
		m_context =  this.getActivity();
		loginInfo =(GlobalSettingsApplication)((Activity) m_context).getApplication();
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.book_sort_fragment, container, false);
		setView(view);
		
		ViewTreeObserver vto = view.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override
			public void onGlobalLayout() {
				// The listener removes itself, so the size is recorded only after the first layout
				// pass; until then getWindowWidth returns 0.
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				mWidth = view.getWidth();
				mHeight = view.getHeight();
			} 
		});
		init();
        setListener();
        
		return view;
	}
	
	private void setView(final View view){
		listView = (DragSortListView) view.findViewById(R.id.booklistview);
		doneButton = (Button) view.findViewById(R.id.doneButton);
	}
	
	private void init(){
		
		Bundle bundle = this.getArguments();
		// Arguments must be present. A missing bookID gives -1, and when no row matches, pos stays
		// -1 and no row is selected.
		int cbid = bundle.getInt("bookID", -1);
		int listViewHeight = bundle.getInt("listView_height");
		
		int pos = -1;
		
		mBookCur = DBUtilityAP.queryAllBooksCursorForSort(m_context, loginInfo.getSettingID());
		mBookCur.moveToFirst();
		while (mBookCur.isAfterLast() == false) {
	    	if(cbid == mBookCur.getInt(mBookCur.getColumnIndex("cb_id"))) {
	    		pos = mBookCur.getPosition();
	    		
	    		break;
	    	}
	    	
	        mBookCur.moveToNext();
	    }
		
		String[] cols = { "book_name" };
		int[] ids = { R.id.bk_name };
		adapter = new BookSortAdapter (m_context, R.layout.book_list_item, mBookCur, cols, ids, 0);
		listView.setAdapter(adapter);
		adapter.setCurBook(cbid);
		if(pos >= 0)
			listView.setSelection(pos);
		
		// Enable fast scroll only when the items are taller than the list
		int listViewChildTotalHeight = 0;
		// Each row is bound and measured at its natural height, and the sum is compared with the
		// height passed in. Example: 10 rows of 80px total 800, which exceeds a 600px list and
		// turns fast scroll on. This binds every row once, so it also runs the adapter's per-row
		// queries.
		for(int i = 0; i < adapter.getCount(); i++){
			View mView = adapter.getView(i, null, listView);
			mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			listViewChildTotalHeight += mView.getMeasuredHeight();
		}
		if(listViewChildTotalHeight > listViewHeight){
			listView.setFastScrollAlwaysVisible(true);
			listView.setFastScrollEnabled(true);
		}
		
	}
	
	private void setListener(){
		doneButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Saves the order held by the adapter, then leaves the screen through back
				// navigation when the host is a TabletMainActivity.
				BookUtility.sortBook(adapter, m_context);
				
				if(m_context instanceof TabletMainActivity)
					((TabletMainActivity) m_context).onBackPressed();

			}	
		});
		
	}
	
	
	protected int getWindowWidth(){
		return mWidth;
	}
	
	public boolean isBookDeleteShow() {
		return bBookDeleteShow;
	}
}
