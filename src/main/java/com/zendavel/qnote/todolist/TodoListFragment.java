/*
 * Shows the user's to-do items in an expandable list with one group per page, and supports keyword
 * search, filtering by all, book, note or page, and hiding completed items. Reloads run from
 * onResume, search edits, the search button, the "not complete" checkbox, and a content observer
 * on the to-do URI. Each reload clears groupIdList and childMap, refills them, and then calls
 * notifyDataSetChanged on the adapter built over them. onCreate must run before onCreateView,
 * because it sets m_context and loginInfo, which view creation reads. Tapping a group or an item
 * opens its page through TabletMainActivity, but only when the page's book and note ids are still
 * found.
 */
package com.zendavel.qnote.todolist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QFragment;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.tablet.R;

import java.util.ArrayList;
import java.util.HashMap;

public class TodoListFragment extends QFragment {
	/**
	 * BOOK, NOTE and PAGE are the type tags passed to showChoseDialog and its adapter, and
	 * DialogListener compares against them.
	 */
	public static final String ALL = "all";
	public static final String BOOK = "book";
	public static final String NOTE = "note";
	public static final String PAGE = "page";
	
	private Context m_context = null;
	private GlobalSettingsApplication loginInfo = null;
	
	//layout
	private LinearLayout slide_btn = null;
	private ImageButton filterBtn = null;
	private ImageButton searchBtn = null;
	private ImageButton addTaskBtn = null;
	private PopupWindow mFilterPopupWindow = null;
	
	private EditText searchBar = null;
	
	private ExpandableListView expListView = null;
	private ExpandableListAdapter listAdapter = null;
	/**
	 * Page ids in display order, one per group; childMap maps each of these ids to that page's
	 * items. Both stay the same objects for the fragment's lifetime and are refilled in place.
	 */
	private ArrayList<Integer> groupIdList = null;
	private HashMap<Integer,ArrayList<TodoItem>> childMap = null;
	
	private MyTodoListObserver myTodoListObserver = null;
	private AlertDialog dialog = null;
	
	private View curShowSettingView = null;
	private View preShowSettingView = null;
	
	/**
	 * Stays -1 until onCreateView reads it, and the add-task button does nothing unless it is
	 * positive.
	 */
	private int defaultTaskServerPageID = -1;
	
	private Handler settingHandler = null;
	
	/**
	 * Passed to every query, so toggling it affects whichever filter is active.
	 */
	private boolean bOnlyShowNotComplete = false;
	/**
	 * 0 means all, 1 book, 2 note and 3 page, matching the positions in the filter popup; filterID
	 * holds the chosen book, note or page id, or -1.
	 */
	private int filterIdx = 0;
	private int filterID = -1;
	
	@Override
	public void onDestroy() {
		if(myTodoListObserver != null){
			m_context.getContentResolver().unregisterContentObserver(myTodoListObserver);
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.todolist_view, container, false);
		
		slide_btn = (LinearLayout) view.findViewById(R.id.todolist_slide_btn);
		filterBtn = (ImageButton) view.findViewById(R.id.search_filter);
		searchBar = (EditText) view.findViewById(R.id.searchItem);
		searchBtn = (ImageButton) view.findViewById(R.id.searchButton);
		addTaskBtn = (ImageButton) view.findViewById(R.id.add_task);
		
		expListView = (ExpandableListView) view
				.findViewById(R.id.explistview);
	
		// Trial users get no add button, so the filter button is aligned to the parent's right
		// edge to take its place.
		if ( loginInfo.getIsTrialVersion()) {
			addTaskBtn.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) filterBtn.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			filterBtn.setLayoutParams(params);
		}
		
		defaultTaskServerPageID = DBUtilityAP.getDefaultTaskServerPageID(m_context, loginInfo.getSettingID());
		
		groupIdList = new ArrayList<Integer>();
		childMap = new HashMap<Integer,ArrayList<TodoItem>>();

		// Hides the setting view that is currently shown, clears the adapter's selection with -1,
		// -1, and keeps that view as the previous one.
		settingHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				curShowSettingView.setVisibility(View.GONE);
				listAdapter.setShowSettingID(-1, -1);
				preShowSettingView = curShowSettingView;
				curShowSettingView = null;

			}

		};
		listAdapter = new ExpandableListAdapter(m_context, groupIdList,
				childMap, settingHandler);
		expListView.setAdapter(listAdapter);
		
		myTodoListObserver = new MyTodoListObserver();
		// Passing true also delivers changes on URIs below uriTodoList; onDestroy unregisters this
		// observer.
		m_context.getContentResolver().registerContentObserver(QNoteProvider.uriTodoList, true, myTodoListObserver);

		// Each new view starts on the "all" filter; filterID is not reset here.
		filterIdx = 0;
		setListener();
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_context = this.getActivity();
		loginInfo = (GlobalSettingsApplication)((Activity) m_context).getApplication();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		refreshExpanListView();
	}

	public void setListener() {
		slide_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hidenKeyBoard();
				if ( m_context instanceof TabletMainActivity ) {
					((TabletMainActivity)m_context).slide();
				}
			}
		});
		
		filterBtn.setOnClickListener(filterBtnListener);

		searchBtn.setOnClickListener(searchBtnListener);

		searchBar.addTextChangedListener(textWatcher);
		addTaskBtn.setOnClickListener(addTaskBtnListener);
		expListView.setOnTouchListener(expListOnTouchListener);
		expListView.setOnChildClickListener(expListChildClickListener);
		expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning false keeps the default expand and collapse, and expanding then runs
				// the listener below.
				return false;
			}
		});
		
		expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener(){

			@Override
			public void onGroupExpand(int groupPosition) {
				// The group position indexes groupIdList, so the expanded group's page id is found
				// directly.
				int pageId = groupIdList.get(groupPosition);
				String bookId = DBUtilityAP.getBookIdByPageId(String.valueOf(pageId), m_context);
				String noteId = DBUtilityAP.getNoteIdByPageId(String.valueOf(pageId), m_context);

				if (bookId != null && noteId != null) {
					if (m_context instanceof TabletMainActivity) {
						((TabletMainActivity)m_context).readPage(pageId,true);
					}
				}
			}
		});
	}

	public void hidenKeyBoard() {
		InputMethodManager imm = (InputMethodManager) m_context
				.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
	}

	private void getListDataFromDB() {
		int CurrentID = -1;
		int cpid = -1;
		ArrayList<TodoItem> todoItem_list = null;
		if(loginInfo != null){
			Cursor cur = DBUtilityAP.queryAllToDoList(m_context, loginInfo.getSettingID(), bOnlyShowNotComplete);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					cpid = cur.getInt(cur
							.getColumnIndex("todo_page_id"));

					// A new page closes the previous run: its list is stored under the old id
					// before a new list starts.
					if (cpid != CurrentID) {
						groupIdList.add(cpid);
						if (todoItem_list != null)
							childMap.put(CurrentID, todoItem_list);
						CurrentID = cpid;
						todoItem_list = new ArrayList<TodoItem>();
					}
					TodoItem todoItem = new TodoItem(
							cur.getInt(cur
									.getColumnIndex("todo_id")),
							cur.getInt(cur
									.getColumnIndex("todo_page_id")),
							cur.getString(cur
									.getColumnIndex("todo_description")),
							cur.getString(cur
									.getColumnIndex("todo_is_complete")),

							cur.getLong(cur
									.getColumnIndex("todo_start_time")),

							cur.getLong(cur
									.getColumnIndex("todo_end_time")),
							cur.getString(cur
									.getColumnIndex("todo_task_id")));
					todoItem_list.add(todoItem);
					cur.moveToNext();
				}
				// The loop never stores the final run, so it is saved here, and only when its page
				// id is positive.
				if (CurrentID > 0 && todoItem_list != null && todoItem_list.size() > 0) {
					childMap.put(CurrentID, todoItem_list);
				}
			}
			cur.close();
		}
	}

	/**
	 * Reloads with the current search text, filterIdx, filterID and completion flag; any other
	 * filterIdx leaves the list empty but still notifies.
	 */
	private void refreshExpanListView() {
		groupIdList.clear();
		childMap.clear();
		
		int pageId = 0;
		
		switch (filterIdx) {
		case 0:
		case 1:
		case 2:
		case 3:
			ArrayList<TodoItem> allList = DBUtilityAP.getTodoListBykeyWord(searchBar
							.getText().toString(), m_context, filterIdx, filterID, loginInfo.getSettingID(), bOnlyShowNotComplete);

			// Groups appear in the order their page first occurs, and each group collects every
			// matching item. For example, page ids 3, 8, 3 give groups [3, 8], with items 0 and 2
			// under page 3.
			for (int i = 0; i < allList.size(); i++) {
				pageId = allList.get(i).getPageId();
				if(groupIdList.contains(pageId) == false){
					groupIdList.add(pageId);
					ArrayList<TodoItem> list = new ArrayList<TodoItem>();
					for(int j = 0; j < allList.size(); j++){
						if (allList.get(j).getPageId() == pageId )
							list.add(allList.get(j));
					}
					childMap.put(pageId, list);
				}
			}

			break;
		default:

			break;
		}

		listAdapter.notifyDataSetChanged();
	}

	public View.OnClickListener filterBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// the list data for the popup window
			final ArrayList<String> mList = new ArrayList<String>();
			
			mList.add(m_context.getResources().getString(R.string.chose_all));
			mList.add(m_context.getResources().getString(R.string.chose_book));
			mList.add(m_context.getResources().getString(R.string.chose_note));
			mList.add(m_context.getResources().getString(R.string.chose_page));

			LayoutInflater mLayoutInflater = (LayoutInflater) m_context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupWindow = mLayoutInflater.inflate(R.layout.todo_filter_dialog, null);
			CheckBox showNotCompleteCheckBox = (CheckBox) popupWindow.findViewById(R.id.not_complete_checkbox);
			// The checkbox reflects the current flag, and each toggle reloads at once under the
			// active filter.
			showNotCompleteCheckBox.setChecked(bOnlyShowNotComplete);
			showNotCompleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					bOnlyShowNotComplete = isChecked;
					refreshExpanListView();
				}
			});

			ListView mFilterPopupListView = (ListView) popupWindow.findViewById(R.id.filter_listview);
			
			PopupWindowAdapter mPopupWindowAdapter = new PopupWindowAdapter(m_context,mList);
			mPopupWindowAdapter.setIdx(filterIdx);
			mFilterPopupListView.setAdapter(mPopupWindowAdapter);

			mFilterPopupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> adapterView, View view,
								int position, long id) {
							Log.v("mFilterPopupListView",position+"");
							
							mFilterPopupWindow.dismiss();
							// Clearing the text fires the text watcher, which reloads with the
							// previous filter before this choice is applied.
							searchBar.setText("");
							switch (position) {
							case 0:
								groupIdList.clear();
								childMap.clear();

								// "All" rebuilds the list from the plain query that ignores search
								// and filter ids, then resets filterID and filterIdx so later
								// reloads also show everything.
								getListDataFromDB();
								listAdapter.notifyDataSetChanged();
								filterID = -1;
								filterIdx = 0;
								break;
							case 1:
										// Book, note and page choices open a second dialog listing
										// the ids of that type; the filter changes only when an
										// entry there is picked.
										showChoseDialog(
												view,
												DBUtilityAP.getAllBookId(m_context,loginInfo.getSettingID()),
												BOOK);
								break;
							case 2:
								showChoseDialog(
										view,
										DBUtilityAP.getAllNoteId(m_context,loginInfo.getSettingID()),
										NOTE);
								break;
							case 3:
											showChoseDialog(
													view,
													DBUtilityAP.getAllPageId(m_context,loginInfo.getSettingID()),
													PAGE);
								break;
							default:
								break;
							}
						}

					});

			int w = 0;
			
			if ( m_context instanceof TabletMainActivity)
				w = ((TabletMainActivity) m_context).getLeftLayoutWidth();
			
			// The popup is 60 percent of the left layout's width, so 500 px gives 300 px. Outside
			// TabletMainActivity, w stays 0.
			mFilterPopupWindow = new PopupWindow(popupWindow, (int) (w * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT);
			mFilterPopupWindow.setFocusable(true);
			mFilterPopupWindow.setOutsideTouchable(true);
			
			// A background drawable is set so that, with outside touch enabled, tapping outside
			// the popup dismisses it.
			mFilterPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	
			mFilterPopupWindow.showAsDropDown(v);
		}
	};

	/**
	 * The dialog is kept in a field so that DialogListener can dismiss it after a pick.
	 */
	public void showChoseDialog(View parent, ArrayList<Integer> list, String type) {
		LayoutInflater mLayoutInflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout linearLayout = (LinearLayout) mLayoutInflater.inflate(	R.layout.todo_listview_dialog, null);
		ListView mDialogListView = null;
		
		mDialogListView = (ListView) linearLayout.findViewById(R.id.dialog_listview);
		
		mDialogListView.setOnItemClickListener(new DialogListener(type));
		DialogListViewAdapter choseAdapter = new DialogListViewAdapter(m_context, list, type);
		mDialogListView.setAdapter(choseAdapter);
		
		dialog = new AlertDialog.Builder(m_context)
							.setView(linearLayout)
							.create();
		
		dialog.show();
	}

	public class DialogListener implements
			android.widget.AdapterView.OnItemClickListener {

		private String mType = null;

		public DialogListener(String type) {
			mType = type;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			DialogListViewAdapter.DialogViewTag tag = (DialogListViewAdapter.DialogViewTag) view.getTag();
			ArrayList<TodoItem> allList = new ArrayList<TodoItem>();

			// Rows without a tag are ignored and leave the current list and filter as they are.
			if (tag == null)
				return;
			else {

				int pageId = 0;
				groupIdList.clear();
				childMap.clear();
				// Storing the id and index here makes later search, checkbox and observer reloads
				// keep this filter through refreshExpanListView.
				filterID = tag.id;

				if (mType.equals(BOOK)) {
					allList = DBUtilityAP.getTodoListByBookId(tag.id, m_context, bOnlyShowNotComplete);
					filterIdx = 1;
				} else if (mType.equals(NOTE)) {
					allList = DBUtilityAP.getTodoListByNoteId(tag.id, m_context, bOnlyShowNotComplete);
					filterIdx = 2;
				} else if (mType.equals(PAGE)) {
					allList = DBUtilityAP.getTodoListByPageId(tag.id, m_context, bOnlyShowNotComplete);
					filterIdx = 3;
				}

				// Groups are formed the same way as in refreshExpanListView, by first appearance
				// of each page id.
				for (int i = 0; i < allList.size(); i++) {
					pageId = allList.get(i).getPageId();
					if(groupIdList.contains(pageId) == false){
						groupIdList.add(pageId);
						ArrayList<TodoItem> list = new ArrayList<TodoItem>();
						for(int j = 0; j < allList.size(); j++){
							if (allList.get(j).getPageId() == pageId )
								list.add(allList.get(j));
						}
						childMap.put(pageId, list);
					}
				}
				
				listAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		}
		
		

	}

	public View.OnClickListener searchBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.v("searchBar","::"+searchBar.getText().toString());
			refreshExpanListView();
		}
	};
	
	public View.OnClickListener addTaskBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The add-task action runs only when a default task page was found when the view was
			// created.
			if ( defaultTaskServerPageID > 0) {
				TodoUtility.addTask(m_context);
			}
		}
	};

	public TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Every edit of the search field reloads the list, so typing filters as it goes.
			refreshExpanListView();
		}

	};
	
	public View.OnTouchListener expListOnTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			hidenKeyBoard();
			// Returning false lets the list still scroll and handle clicks after the keyboard is
			// hidden.
			return false;
		}
	};

	public ExpandableListView.OnChildClickListener expListChildClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			
		
			// only open the page if its book and note still exist
			int pageId = groupIdList.get(groupPosition);
			String bookId = DBUtilityAP.getBookIdByPageId(String.valueOf(pageId), m_context);
			String noteId = DBUtilityAP.getNoteIdByPageId(String.valueOf(pageId), m_context);

			if (bookId != null && noteId != null) {
				if (m_context instanceof TabletMainActivity) {
					((TabletMainActivity)m_context).readPage(pageId,true);
				}
			}
			// The click is not consumed, so default list handling still runs.
			return false;
		}
	};

	public class MyTodoListObserver extends ContentObserver {

		public MyTodoListObserver() {
			// The Handler binds to the thread that creates the observer, which is the one running
			// onCreateView, so onChange updates the list on that thread.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {

			Log.v("MyTodoListObserver", "onChange");
			super.onChange(selfChange);
			refreshExpanListView();

		}

	}
}
