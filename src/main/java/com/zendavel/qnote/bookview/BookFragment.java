/*
 * Shows books as groups of an expandable list, with each book's notes as children, backed by a
 * cursor over the books table. onCreateView inflates the layout and finds the views. init then
 * queries the books, attaches the adapter and registers observers on the book and note tables, so
 * provider changes requery or redraw the list. onDestroy unregisters the observers and closes the
 * cursor. Expanding a book queues a note-list sync, resuming queues a book-list sync, and long
 * presses open sorting when the host is TabletMainActivity.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QFragment;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.sync.SyncParameter;

public class BookFragment extends QFragment {

	private static Handler noteModifyHandler = null;
	private static Handler slideDefaultSettingHandler = null;
	
	private GlobalSettingsApplication loginInfo = null;
	
	private LinearLayout slide_btn = null;
	private Context m_context = null;
	private ImageButton addBookBtn = null;
	private ExpandableListView listView = null;
	private BookNoteCursorTreeAdapter adapter = null;
	/**
	 * Owned by this fragment: BookObserver requeries it and onDestroy closes it.
	 */
	private Cursor mBookCur = null;
	private BookObserver mBookObserver = null;
	private Cursor mNoteCur = null;
	private NoteObserver mNoteObserver = null;
	
	private DisplayMetrics metrics = null;
	
	/**
	 * Root view size, set after the first layout pass and 0 until then, which is also what
	 * getWindowWidth returns before layout.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	
	private boolean bBookDeleteShow = false;
	
	/**
	 * Built in init on the main thread, so its Handler delivers onChange there, where requery and
	 * adapter notification may run.
	 */
	private class BookObserver extends ContentObserver{

		public BookObserver() {
			super(new Handler());
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			refresh();
		}
		
		private void refresh() {
			// The closed check makes a late notification do nothing once onDestroy has closed the
			// cursor.
			if( mBookCur != null && mBookCur.isClosed() == false  ) {
				mBookCur.requery();
				adapter.notifyDataSetChanged();
				Log.d("BookObserver", "refresh");
			}
		}
	}
	
	private class NoteObserver extends ContentObserver{

		public NoteObserver() {
			super(new Handler());
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			refresh();
		}
		
		/**
		 * Note changes only redraw the rows; the book cursor is not requeried.
		 */
		private void refresh() {
			adapter.notifyDataSetChanged();
			Log.d("NoteObserver", "refresh");
		}
	}
	
	@Override
	public void fragmentOnResume() {
		// Runs on every resume: it queues a book-list sync request and then redraws any existing
		// rows.
		QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_GET_BOOK_LIST, -1, -1);
		if( adapter != null )
			adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroy() {
		// Unregistering before the close stops further refresh calls. The null checks cover a
		// fragment whose view was never created.
		if( mBookObserver != null )
			m_context.getContentResolver().unregisterContentObserver(mBookObserver);
		if( mNoteObserver != null )
			m_context.getContentResolver().unregisterContentObserver(mNoteObserver);
		if( mBookCur != null && !mBookCur.isClosed() )
			mBookCur.close();
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// m_context is set before super.onCreate and used by every later method; the cast requires
		// the application object to be a GlobalSettingsApplication.
		m_context = getActivity();
		loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.book_fragment, container, false);
		setView(view);
		ViewTreeObserver vto = view.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@Override
			public void onGlobalLayout() {
				// The listener removes itself on its first call, so mWidth and mHeight keep the
				// size from the first layout only.
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				mWidth = view.getWidth();
				mHeight = view.getHeight();
			}
        	
        });
		// init and setListener use the views found by setView, so this order must stay.
		init();
		setListener();
		return view;
	}
	
	private void setView(View view) {
		listView = (ExpandableListView)view.findViewById(R.id.booklistview);
		slide_btn = (LinearLayout)view.findViewById(R.id.book_slide_btn);
		addBookBtn = (ImageButton)view.findViewById(R.id.add_book_button);
	}
	
	private void init() {
		mBookCur = DBUtilityAP.queryAllBooksCursor(m_context,loginInfo.getSettingID());
		adapter = new BookNoteCursorTreeAdapter(mBookCur, m_context);
		listView.setAdapter(adapter);
		
		mBookObserver = new BookObserver();
		// Passing true also reports changes to URIs below each table URI.
		m_context.getContentResolver().registerContentObserver(QNoteProvider.uriBookTable, true, mBookObserver);
		mNoteObserver = new NoteObserver();
		m_context.getContentResolver().registerContentObserver(QNoteProvider.uriNoteTable, true, mNoteObserver);
	}
	
	private void setListener() {
		
		slide_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if( m_context instanceof TabletMainActivity ) {
					((TabletMainActivity)m_context).slide();
				}
			}
			
		});
		
		addBookBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				BookUtility.addBook(m_context);
			}
			
		});
		
		// keep only one book expanded at a time
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener(){

			@Override
			public void onGroupExpand(int groupPosition) {
				for(int i=0; i<adapter.getGroupCount(); i++) {
					if( i != groupPosition )
						listView.collapseGroup(i);
				}
			}
		});
		
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// A sync is queued only when a book row is about to expand and its sb_id is
				// positive. Returning false lets the list handle the click and expand as usual.
				if( listView.isGroupExpanded(groupPosition) == false 
						&& v.getTag() instanceof BookViewHolder ) {
					BookViewHolder tag = (BookViewHolder)v.getTag();
					Cursor cur = DBUtilityAP.queryBookByBookCID(m_context, tag.bookID);
					if( DBUtilityAP.getFieldID(cur, "sb_id") > 0 ) {
						int sid = DBUtilityAP.getFieldID(cur, "sb_id");
						int cid = DBUtilityAP.getFieldID(cur, "cb_id");
						QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(sid), String.valueOf(cid), 
								SyncParameter.SYNC_ACTION_GET_NOTE_LIST, -1, -1);
					}
					cur.close();
				}
				return false;
			}
		});

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The child view's tag is cast to Integer and passed on as the note ID.
				if( m_context instanceof TabletMainActivity ) {
					((TabletMainActivity)m_context).showPageListByNoteID((Integer)v.getTag());
				}
				return false;
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The tag type tells the row kind: BookViewHolder for a book, Integer for a note.
				// The press is consumed only when the host is TabletMainActivity; otherwise false
				// leaves it to the list.
				Object tag = arg1.getTag();
				if( tag != null ) {
					if( tag instanceof BookViewHolder ) {
						if( m_context instanceof TabletMainActivity ) {
							// System books cannot be reordered, so they get a toast instead.
							if( !((BookViewHolder)tag).isSystem ) {
								listView.smoothScrollToPosition(arg2);
								((TabletMainActivity)m_context).showSortBook(((BookViewHolder)tag).bookID, listView.getMeasuredHeight());
							} else {
								Toast.makeText(m_context, R.string.system_book_sort, Toast.LENGTH_SHORT).show();
							}	
							return true;
						}
					} else if( tag instanceof Integer ) {
						if( m_context instanceof TabletMainActivity ) {
							
							int cnid = (Integer)tag;
							String[] projection = {"note_type","n_bookid"};
							Cursor cur = DBUtilityAP.queryNoteByNoteCID(m_context,cnid,projection);
							if( cur.getCount() > 0 ) {
								int type = DBUtilityAP.getFieldID(cur,"note_type");
								int cbid = DBUtilityAP.getFieldID(cur,"n_bookid");
								String[] projection2 = {"book_authority"};
								Cursor bkCur = DBUtilityAP.queryBookByBookCID(m_context,cbid,projection2);
								int auth = DBUtilityAP.getFieldID(bkCur,"book_authority");
								Authority.AuthSetting setting = Authority.getAuthSetting(auth);
								bkCur.close();
								// Edit permission from book_authority is checked first, and then
								// only notes of type 30001 open the sorter; any other type gets a
								// toast.
								if( !setting.bEdit ) {
									Toast.makeText(m_context, R.string.note_sort_forbiiden, Toast.LENGTH_SHORT).show();
								} else if( type == 30001 ) {
									listView.smoothScrollToPosition(arg2);
									((TabletMainActivity)m_context).showSortNote(cbid,cnid,listView.getMeasuredHeight());
								} else {
									Toast.makeText(m_context, R.string.system_note_sort, Toast.LENGTH_SHORT).show();
								}	
							}
							cur.close();
							return true;
						}		
					}
				}
				return false;
			}
			
		});
	}

	protected int getWindowWidth() {
		return mWidth;
	}
	
	public boolean isBookDeleteShow() {
		return bBookDeleteShow;
	}
	
	public static void noteModify() {
	}
	
	/**
	 * Static, so it needs no fragment instance; it does nothing while the handler is null.
	 */
	public static void handleSlideDefaultSetting() {
		if( slideDefaultSettingHandler != null )
			slideDefaultSettingHandler.sendEmptyMessage(0);
	}
}
