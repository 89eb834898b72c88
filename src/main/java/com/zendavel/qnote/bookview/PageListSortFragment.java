/*
 * Screen for reordering the pages of one note, or listing the pages that carry a tag, in a
 * drag-sortable list. onCreate picks the cursor from the "pageListIndex" argument and builds the
 * adapter through init(). onCreateView binds the views and wires the list and the done button, so
 * it relies on the adapter already existing. Pressing done saves the new order and goes back, and
 * pausing cancels pending thumbnail loads.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QFragment;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.sync.SyncParameter;

public class PageListSortFragment extends QFragment {
	
	private GlobalSettingsApplication loginInfo = null;
	private Context 		m_context 		= null;
	private ListView 		pageListView 	= null;
	private PageSortAdapter   mPageAdapter 	= null;
	private Cursor 			mPageCur 		= null;
	private Button 			doneButton 		= null;

	int NoteID = -1;
	int BookID = -1;
	int PageID = -1;
	String tagString = null;
	private int mWidth = 0;
	private int mHeight = 0;


	/*
	 * (non-Javadoc)
	 * @see com.zendavel.qnote.QFragment#fragmentOnResume()
	 */
	@Override
	public void fragmentOnResume() {
	
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Stops queued thumbnail downloads from every list, since the downloader's task list is
		// static.
		PageListImageDownloader.cancel();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Rebinds rows on return so changed thumbnails or titles show up.
		if(pageListView != null) mPageAdapter.notifyDataSetChanged();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		m_context = getActivity();

		loginInfo = (GlobalSettingsApplication)(((Activity)m_context).getApplication());

		Bundle bundle = getArguments();
		if (bundle != null) {

			// Index 1 shows a note's pages and also queues a server page-list sync when the note
			// has a positive server id; index 2 shows the pages carrying a named tag. For any
			// other value, mPageCur stays null.
			switch (bundle.getInt("pageListIndex")) {
				case 1: {

					NoteID = bundle.getInt("noteID");
					BookID = bundle.getInt("bookID");
					PageID = bundle.getInt("pageID");

					mPageCur = DBUtilityAP.queryPageCursorByNoteID(m_context, NoteID);

					Cursor cur = DBUtilityAP.queryNoteByNoteCID(m_context, NoteID);
					if (cur.getCount() > 0) {
						int snid = DBUtilityAP.getFieldID(cur, "sn_id");
						if(snid > 0)
							QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(snid),"-1", SyncParameter.SYNC_ACTION_GET_PAGE_LIST,-1, -1);
					}
					cur.close();
					break;
				}
				case 2: {
					tagString = bundle.getString("tagString");
                    int tagID = DBUtilityAP.queryTagIDbyTagName(m_context, tagString, loginInfo.getSettingID());
                    mPageCur = DBUtilityAP.queryPageCursorByTagID(m_context, tagID);
					break;
				}
			}
			// Runs only when arguments exist; without them mPageAdapter stays null and setListener
			// would fail.
			init();
		}
		
		if(tagString == null) {
			
		}
		
		super.onCreate(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The fragment owns the page cursor, so it closes it once the adapter is gone.
		if(mPageCur != null) mPageCur.close();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.page_list_sort_fragment, container, false);

		setView(view);

		ViewTreeObserver vto = view.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Removed on its first call so the size is read once, after the first layout;
				// getWindowWidth returns 0 before then.
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				mWidth = view.getWidth();
				mHeight = view.getHeight();
			}
		});
		setListener();
		return view;
	}

	private void setView(View view) {

		doneButton = (Button) view.findViewById(R.id.doneButton);
        pageListView = (ListView) view.findViewById(R.id.pagelistview);

    }

    public void setListener() {
		
		Bundle bundle = getArguments();
		// The expected list height comes from the caller's arguments and defaults to 0 when
		// missing, which turns the fast scroller on for any non-empty list.
		int pos = bundle.getInt("sortPosition", 0);
        int listViewHeight = bundle.getInt("listView_height");
        Log.d("msg",""+listViewHeight);
		
		doneButton.setOnClickListener(new View.OnClickListener(){
	    	@Override
	    	public void onClick(View clickView) {

	    		// Saves the order held by the adapter for this note and then goes back, only when
	    		// hosted by the tablet activity.
	    		PageUtility.sortBook(m_context, mPageAdapter, NoteID);
                if(m_context instanceof TabletMainActivity){
                    ((TabletMainActivity)m_context).onBackPressed();
                }
	    	}
	    });
    	
    	pageListView.setAdapter(mPageAdapter);

		mPageAdapter.setCurPage(PageID);
		pageListView.setSelection(pos);

        // show the fast scroller only when the items are taller than the list
        int listViewChildTotalHeight = 0;
        for (int i = 0; i < mPageAdapter.getCount(); i++) {
            // Builds and measures every row with an unspecified size to sum their natural heights;
            // this binds each row once, so cost grows with the page count.
            View mView = mPageAdapter.getView(i, null, pageListView);

            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            listViewChildTotalHeight += mView.getMeasuredHeight();
        }
        if(listViewChildTotalHeight> listViewHeight){
            pageListView.setFastScrollAlwaysVisible(true);
            pageListView.setFastScrollEnabled(true);
        }
	}

    /**
	 * init list view content
	 */
	private void init() {
		String from[] = new String[] { "page_name"};
		int to[] = new int[] { R.id.page_title };
		
		mPageAdapter = new PageSortAdapter(m_context,R.layout.page_list_item2,mPageCur,from,to,0,BookID,NoteID);
	}
	public int getWindowWidth()
	{
		return mWidth;
	}

}
