/*
 * Shows one book's notes in a DragSortListView for reordering and saves the order when Done is
 * pressed. onCreate captures the activity and the application object. onCreateView inflates the
 * layout, then init reads the book id, note id and available list height from the arguments and
 * opens the note cursor. It builds a NoteSortAdapter that highlights the current note and scrolls
 * to it. The fragment holds that cursor and closes it in onDestroy.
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

public class NoteSortFragment extends QFragment {

	private GlobalSettingsApplication loginInfo = null;
	private Context m_context = null;
	private DragSortListView listView = null;
	private Button doneButton = null;
	private NoteSortAdapter adapter = null;
	private Cursor mNoteCur = null;
	private DisplayMetrics metrics = null;
	/**
	 * Recorded once after the first layout; both stay 0 until then, so getWindowWidth returns 0
	 * before layout.
	 */
	private int mWidth = 0, mHeight = 0;
	private int cbid = -1, cnid = -1;
	private boolean bBookDeleteShow = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
		mNoteCur.close();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		m_context = getActivity();
		loginInfo = (GlobalSettingsApplication) ((Activity) m_context).getApplication();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.note_sort_fragment, container, false);
		setView(view);

		ViewTreeObserver vto = view.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				mWidth = view.getWidth();
				mHeight = view.getHeight();
			}
		});

		init();
		setListener();

		return view;
	}

	private void setView(View view) {
		listView = (DragSortListView) view.findViewById(R.id.notelistview);
		doneButton = (Button) view.findViewById(R.id.doneButton);
	}

	private void init() {

		Bundle bundle = getArguments();
		// A missing bookID or noteID falls back to -1; a missing listView_height reads as 0, which
		// turns on fast scroll as soon as any row has height.
		cbid = bundle.getInt("bookID", -1);
		cnid = bundle.getInt("noteID", -1);
		int listViewHeight = bundle.getInt("listView_height");
		int pos = -1;

		mNoteCur = DBUtilityAP.queryNotesCursorByBookID(m_context, cbid);
		// On an empty cursor the loop never runs and pos stays -1, so no row is selected.
		mNoteCur.moveToFirst();
		while (!mNoteCur.isAfterLast()) {
			if (mNoteCur.getInt(mNoteCur.getColumnIndex("cn_id")) == cnid) {
				pos = mNoteCur.getPosition();
				break;
			}
			mNoteCur.moveToNext();
		}

		String[] cols = { "note_name" };
		int[] ids = { R.id.note_name };
		// Rows are inflated from note_list_item2 by the adapter's newView; the layout passed here
		// goes to the superclass.
		adapter = new NoteSortAdapter(m_context, R.layout.note_list_item, mNoteCur, cols, ids, 0, cbid);
		adapter.setCurNote(cnid);
		listView.setAdapter(adapter);
		if (pos >= 0) {
			listView.setSelection(pos);
		}

		int listViewChildTotalHeight = 0;
		// Each row is built off-screen, measured with no size limit and summed; for example 12
		// rows of 80px total 960, which exceeds a 700px list height and turns on an always-visible
		// fast scroll bar.
		for (int i = 0; i < adapter.getCount(); i++) {
			View mView = adapter.getView(i, null, listView);
			mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			listViewChildTotalHeight += mView.getMeasuredHeight();
		}
		if (listViewChildTotalHeight > listViewHeight) {
			listView.setFastScrollAlwaysVisible(true);
			listView.setFastScrollEnabled(true);
		}
	}

	private void setListener() {
		doneButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Passes the adapter, holding the user's new order, to NoteUtility.sortNote for
				// this book, then leaves the screen through the activity's back handling when the
				// host is a TabletMainActivity.
				NoteUtility.sortNote(cbid, m_context, adapter);

				if (m_context instanceof TabletMainActivity) {
					((TabletMainActivity) m_context).onBackPressed();
				}
			}
		});
	}

	protected int getWindowWidth() {
		return mWidth;
	}

	public static void noteModify() {
	}

	public boolean isBookDeleteShow() {
		return this.bBookDeleteShow;
	}
}
