/*
 * Shows the pages of either one note or one tag in a list, lets the user open a page, add a plain
 * or password-protected page, and long-press a page to reorder it. onCreate reads the
 * "pageListIndex" argument to choose the source, queries the page cursor, may queue a server
 * page-list sync, then init wraps the cursor in a PageAdapter and registers a content observer.
 * onCreateView inflates the layout, sets the title, and setListener wires the buttons and list,
 * whose behaviour depends on tag mode, trial status, the stored NoteStation version and the book's
 * authority. The observer requeries the shared cursor when the page table changes, and onDestroy
 * closes the cursor and unregisters the observer.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QFragment;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.ui.QnotePopupWindow;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.VersionUtility;

import java.util.ArrayList;
import java.util.List;
import com.zendavel.qnote.sync.SyncParameter;

public class PageListFragment extends QFragment {
	/**
	 * Static, so it is shared by every instance and holds the width of whichever fragment view
	 * finished layout last; getWindowWidth returns it, 0 before any layout.
	 */
	private static int mWidth = 0;

	private GlobalSettingsApplication loginInfo = null;

	private LinearLayout slide_btn = null;
	private Context m_context = null;
	private ImageButton addPageBtn = null;
	private ImageButton back_btn = null;
	private TextView listTitle = null;

	private ListView pageListView = null;
	private PageAdapter mPageAdapter = null;
	private Cursor mPageCur = null;
	private PageObserver mPageObserver = null;

	/**
	 * Both stay -1 outside note mode; the editor intents only get these ids when both are zero or
	 * more.
	 */
	int NoteID = -1;
	int BookID = -1;

	/**
	 * Non-null only in tag mode; it hides the add button, blocks long-press sorting and keeps
	 * observer refreshes going.
	 */
	String tagString = null;

	private String bookName = null;
	private String noteName = null;

	private PopupMenu popup = null;
	private DisplayMetrics metrics = null;
	private int mHeight = 0;

	/**
	 * Rebuilt on every add-button click in the menu branch; both menu items dismiss it before
	 * acting.
	 */
	private PopupWindow newPagePW = null;

	/**
	 * Stays -2 until getNoteStationVer runs; the add button offers the encrypted-page choice only
	 * when this is 0, 1 or 3 and the user is not on a trial.
	 */
	int verCompare = -2;

	@Override
	public void onPause() {
		super.onPause();
		// Cancels PageListImageDownloader whenever the fragment stops being visible.
		PageListImageDownloader.cancel();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws rows on return so changes made in the editor show; the check skips this before
		// onCreateView has found the list.
		if (pageListView != null) {
			mPageAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void fragmentOnResume() {
	}

	/**
	 * Gets the application from an Activity, falling back to a Service cast if that fails, reads
	 * "Settings_NoteStation_Ver" from the current settings row and stores its comparison with
	 * "2.0.0"; with no application the comparison is made on null.
	 */
	private void getNoteStationVer(Context context) {
		GlobalSettingsApplication loginInfo = null;
		try {
			loginInfo = (GlobalSettingsApplication)((Activity)context).getApplication();
		} catch (ClassCastException e) {
			loginInfo = (GlobalSettingsApplication)((Service)context).getApplication();
		}
		String noteStationVer = null;
		if (loginInfo != null) {
			int settingID = loginInfo.getSettingID();
			Cursor settingCur = DBUtilityAP.querySettingsCursor(context,
					settingID);
			noteStationVer = DBUtilityAP.getFieldText(settingCur,
					"Settings_NoteStation_Ver");
			settingCur.close();
		}
		verCompare = VersionUtility.versionCompare(noteStationVer,
				"2.0.0");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		m_context = getActivity();
		loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
		Bundle bundle = getArguments();
		if (bundle != null) {
			// 0 sets up no cursor, 1 lists a note's pages, 2 lists a tag's pages.
			switch (bundle.getInt("pageListIndex")) {
			case 0:
				break;
			case 1:
				NoteID = bundle.getInt("noteID");
				BookID = bundle.getInt("bookID");

				mPageCur = DBUtilityAP.queryPageCursorByNoteID(m_context,
						NoteID);

				Cursor cur;
				cur = DBUtilityAP.queryNoteByNoteCID(m_context, NoteID);

				// Only a note whose row has a positive sn_id gets a queued GET_PAGE_LIST sync
				// action; other notes are listed from local data only.
				if (cur.getCount() > 0) {
					int snid = DBUtilityAP.getFieldID(cur,
							"sn_id");
					if (snid > 0) {
						QNoteSyncMachine2.addSyncAction(m_context,
								String.valueOf(snid), "-1",
								SyncParameter.SYNC_ACTION_GET_PAGE_LIST, -1, -1);
					}
				}
				cur.close();
				break;
			case 2:
				tagString = bundle.getString("tagString");
				int tcid = bundle.getInt("tagCID");
				mPageCur = DBUtilityAP.queryPageCursorByTagID(m_context,
						tcid);
				break;
			}
			// Runs after the switch so the adapter wraps the cursor just chosen; in case 0 that
			// cursor is still null.
			init();
			getNoteStationVer(m_context);
		}

		if (tagString == null) {

		}

		super.onCreate(savedInstanceState);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closing here is why the observer's refresh checks isClosed before requerying.
		if (mPageCur != null) {
			mPageCur.close();
		}
		if (mPageObserver != null)
			m_context.getContentResolver().unregisterContentObserver(
					mPageObserver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.page_list_activity,
				container, false);

		setView(view);

		ViewTreeObserver vto = view.getViewTreeObserver();
		// The listener removes itself on its first call, so width and height are captured once per
		// inflated view.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				mWidth = view.getWidth();
				mHeight = view.getHeight();
			}
		});

		Bundle bundle = getArguments();
		if (bundle != null) {
			switch (bundle.getInt("pageListIndex")) {
			case 0:
				break;
			case 1:
				String[] bkProjection = { "book_name" };
				Cursor bkCur = DBUtilityAP.queryBookByBookCID(m_context,
						BookID, bkProjection);
				String[] ntProjection = { "note_name",
						"note_type" };
				Cursor ntCur = DBUtilityAP.queryNoteByNoteCID(m_context,
						NoteID, ntProjection);

				bookName = DBUtilityAP.getFieldText(bkCur, "book_name");
				noteName = DBUtilityAP.getFieldText(ntCur, "note_name");

				int noteType = DBUtilityAP.getFieldID(ntCur,
						"note_type");
				// Note types 30002 and 30003 show the system book name and a fixed resource title;
				// every other type shows the note's own name.
				if (noteType == 30002) {
					bookName = getResources().getString(R.string.system_book);
					listTitle.setText(R.string.trash_note);
				}else if(noteType == 30003){
					bookName = getResources().getString(R.string.system_book);
					listTitle.setText(R.string.conflicted_note);
				}else {
					listTitle.setText(noteName);
				}
				bkCur.close();
				ntCur.close();
				break;
			case 2:
				// Tag mode hides the back button and shows the tag in angle brackets, e.g. the
				// tag_title text followed by " <work>".
				back_btn.setVisibility(View.GONE);
				listTitle.setText(getResources().getString(R.string.tag_title) + " <" + tagString + ">");
				break;
			}
		}

		setListener();
		return view;
	}

	private void setView(View view) {
		pageListView = (ListView) view.findViewById(R.id.pagelistview);
		slide_btn = (LinearLayout) view.findViewById(R.id.page_list_slide_btn);
		addPageBtn = (ImageButton) view.findViewById(R.id.add_page_button);
		back_btn = (ImageButton) view.findViewById(R.id.page_list_back_button);
		listTitle = (TextView)view.findViewById(R.id.nas_page_list_title);

		// The back-button popup menu is inflated here, anchored to back_btn.
		popup = new PopupMenu(m_context, back_btn);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.page_list_back_select, popup.getMenu());
	}

	public void setListener() {
		slide_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sliding, reading pages and going back all act only when the host is a
				// TabletMainActivity.
				if (m_context instanceof TabletMainActivity) {
					((TabletMainActivity) m_context).slide();
				}
			}
		});

		addPageBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Trial users, and any version result other than 0, 1 or 3 (including -2 when the
				// version was never read), open the editor directly; otherwise a two-item popup
				// lets the user pick a plain or encrypted page.
				if (loginInfo.getIsTrialVersion() || (!(verCompare == 1 || verCompare == 0 || verCompare == 3))) {
					Intent intent = new Intent(m_context,
							QNoteEditorActivity.class);
					Bundle bundle = new Bundle();
					intent.putExtra("pageEditorBundle", bundle);
					// Tag mode sends no ids; putExtras also copies the same keys to the intent's
					// top-level extras.
					if (NoteID >= 0 && BookID >= 0) {
						bundle.putInt("noteID", NoteID);
						bundle.putInt("bookID", BookID);
					}
					intent.putExtras(bundle);
					m_context.startActivity(intent);
				}else {
					ListView menu = (ListView)LayoutInflater.from(m_context).inflate(R.layout.custom_menu, null);
					List<Integer> list = new ArrayList<Integer>();
					list.add(R.string.add_page);
					list.add(R.string.encrypt_page);
					MenuAdapter adapter = new MenuAdapter(m_context, R.layout.custom_menu_item, R.id.item_text, list);
					menu.setAdapter(adapter);

					menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View view, int position,
								long arg3) {
							// Each row's tag holds the string resource id of its label, which is
							// what the switch compares against.
							int action = (Integer) view.getTag();
							switch (action) {
							case R.string.add_page:{
								newPagePW.dismiss();
								Intent intent = new Intent(m_context, QNoteEditorActivity.class);
								Bundle bundle = new Bundle();
								intent.putExtra("pageEditorBundle", bundle);
								if (NoteID >= 0 && BookID >= 0) {
									bundle.putInt("noteID", NoteID);
									bundle.putInt("bookID", BookID);
								}
								intent.putExtras(bundle);
								m_context.startActivity(intent);
								break;
							}
							case R.string.encrypt_page:{
								newPagePW.dismiss();
								//  password dialog
								View dialoglayout = getActivity().getLayoutInflater().inflate(R.layout.add_encrypt_page_dialog, null);
								final EditText pwd_editText = (EditText)dialoglayout.findViewById(R.id.add_encrypt_page_pwd);
								final EditText pwd_editText_confirm = (EditText)dialoglayout.findViewById(R.id.add_encrypt_page_pwd_confirm);
								final CheckBox remember_password_checkBox = (CheckBox)dialoglayout.findViewById(R.id.remember_password_checkBox);
								// create dialog
								AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
								builder.setTitle(m_context.getResources().getString(R.string.encrypt_page));
								builder.setView(dialoglayout);
								builder.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										String pwd_str = pwd_editText.getText().toString();
										String pwd_str_confirm = pwd_editText_confirm.getText().toString();
										// The mismatch check runs first, so two empty fields count
										// as equal and reach the empty-password message; OK
										// dismisses the dialog in every case, so a failed check
										// means starting again from the menu.
										if(! pwd_str.equals(pwd_str_confirm)){
											Toast.makeText(m_context, 
													m_context.getResources().getString(R.string.pwd_not_equal_msg),
													Toast.LENGTH_LONG).show();
										}else if (pwd_str.equals("") || pwd_str_confirm.equals("")) {
											Toast.makeText(m_context, 
													m_context.getResources().getString(R.string.noPassword),
													Toast.LENGTH_LONG).show();
										}else {
											boolean rememberPassword = false;
											if (remember_password_checkBox.isChecked()) {
												rememberPassword = true;
											}
											Intent intent = new Intent(m_context, QNoteEditorActivity.class);
											Bundle bundle = new Bundle();
											intent.putExtra("pageEditorBundle", bundle);
											// The password and remember flag are only added
											// together with the note and book ids.
											if (NoteID >= 0 && BookID >= 0) {
												bundle.putInt("noteID", NoteID);
												bundle.putInt("bookID", BookID);
												bundle.putString("encrypt_code", pwd_str);
												if(rememberPassword){
													bundle.putBoolean("add_page_remember_code", true);
												}
											}
											intent.putExtras(bundle);
											m_context.startActivity(intent);
										}										
									}
								});

								builder.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								});
								AlertDialog dialog = builder.create();
								dialog.show();

								break;
							}
							}
						}

					});
					// The popup is 60% of the host's left layout width, e.g. 500 px gives 300 px;
					// for any other host w stays 0.
					int w = 0;
					if (m_context instanceof TabletMainActivity) {
						w = ((TabletMainActivity) m_context).getLeftLayoutWidth();
					}
					newPagePW = new QnotePopupWindow(menu, (int) (w * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT, true);
					// A background drawable is set so touches outside the popup can dismiss it.
					newPagePW.setBackgroundDrawable(new ColorDrawable());
					newPagePW.setOutsideTouchable(true);
					newPagePW.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {

						}
					});
					
					newPagePW.showAsDropDown(addPageBtn);
				}
			}

		});

		// Tag mode hides the add button; in note mode it is disabled when the book's authority
		// lacks edit rights or its book_type is 60001.
		if (tagString != null) {
			addPageBtn.setVisibility(View.INVISIBLE);
		} else if ((NoteID >= 0) && (BookID >= 0)) {
			Cursor bkCur = DBUtilityAP.queryBookByBookCID(m_context, BookID);
			int auth = DBUtilityAP.getFieldID(bkCur,
					"book_authority");
			Authority.AuthSetting setting = Authority.getAuthSetting(auth);
			if (!setting.bEdit
					|| DBUtilityAP.getFieldID(bkCur, "book_type") == 60001) {
				addPageBtn.setEnabled(false);
			}
			bkCur.close();
		}

		pageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (m_context instanceof TabletMainActivity) {
					// The row's tag is its PageListViewHolder carrying the page id; the host's
					// temporary encrypt code is cleared before readPage opens that page.
					PageListViewHolder pageViewHolder = (PageListViewHolder)view.getTag();
				
					int pageID = pageViewHolder.pageID;
					((TabletMainActivity)m_context).setEncrypt_code_tmp(null);
					((TabletMainActivity) m_context).setIsItemClick(true);
					((TabletMainActivity) m_context).readPage(pageID, true);
					
					if(mPageAdapter != null){
						mPageAdapter.notifyDataSetChanged();
					}
				}
			}
		});

		pageListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Long-press sorting works only in note mode with a positive NoteID; returning
				// false leaves the event unconsumed.
				if(tagString != null || NoteID <=0){
					return false;
				}
				
				Object tag = arg1.getTag();
				if(tag == null) return false;
				if(tag instanceof PageListViewHolder == false) return false;
				
				if (m_context instanceof TabletMainActivity) {
					PageListViewHolder viewHolder = (PageListViewHolder)tag;

					int firstPos = pageListView.getFirstVisiblePosition();
					int cnid = -1;
					int cbid = -1;
					String[] projection = {
							"p_noteid",
							"p_bookid"
					};
					// The note and book ids come from the pressed page's own row; if that row is
					// missing both stay -1 and the book query runs with -1.
					Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, viewHolder.pageID, projection);
					if (cur.getCount()>0) {
						cnid = DBUtilityAP.getFieldID(cur, "p_noteid");
						cbid = DBUtilityAP.getFieldID(cur, "p_bookid");
					}
					cur.close();
					
					
					String[] projection2 = {
							"book_authority"
					};
					Cursor bkCur = DBUtilityAP.queryBookByBookCID(m_context, cbid, projection2);
					int auth = DBUtilityAP.getFieldID(bkCur,
							"book_authority");
					Authority.AuthSetting setting = Authority.getAuthSetting(auth);
					
					bkCur.close();
					
					// Sorting opens only with edit authority on that book, passing the first
					// visible position and the list's measured height along with the ids.
					if(setting.bEdit){
						((TabletMainActivity) m_context).showSortPage(
								cbid, cnid, viewHolder.pageID, firstPos, pageListView.getMeasuredHeight());
					}else{
						Toast.makeText(m_context, R.string.page_sort_forbiiden, Toast.LENGTH_SHORT).show();
					}
					
					return true;
				}
				return false;
			}
		});
		
		back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (m_context instanceof TabletMainActivity) {
					((TabletMainActivity) m_context).onBackPressed();
				}
			}
		});

		// The adapter is attached after the listeners are set; it is the one built in init.
		pageListView.setAdapter(mPageAdapter);
	}

	private void init() {
		// The observer is registered with descendants included, so a change under any page-table
		// URI calls onChange.
		mPageAdapter = new PageAdapter(m_context, mPageCur, BookID, NoteID);
		mPageObserver = new PageObserver();
		m_context.getContentResolver().registerContentObserver(QNoteProvider.uriPageTable, true,
				mPageObserver);
	}

	public class PageObserver extends ContentObserver {

		public PageObserver() {
			// The Handler binds to the looper of the thread running onCreate, so onChange is
			// delivered there and can touch the adapter.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// A note list is refreshed only while a note with NoteID still exists, so a deleted
			// note stops updates. A tag list is always refreshed.
			int count = 0;
			Cursor cur = DBUtilityAP
					.queryNoteByNoteCID(m_context, NoteID);
			count = cur.getCount();
			cur.close();
			if (count > 0 || tagString != null) {
				refresh();
			}
		}

		private void refresh() {
			// Skips requerying when there is no cursor (case 0) or when onDestroy has already
			// closed it.
			if (mPageCur != null && !mPageCur.isClosed()) {
				mPageCur.requery();
				mPageAdapter.notifyDataSetChanged();
			}
		}
	}

	public int getWindowWidth() {
		return mWidth;
	}

	/**
	 * The page id goes to the adapter before the redraw so the next bind can use it.
	 */
	public void notifyPageListItem(int pageId) {
		mPageAdapter.setTrialRefreshPageId(pageId);
		mPageAdapter.notifyDataSetChanged();
	}



}
