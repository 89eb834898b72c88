/*
 * Runs a tablet note reader with three containers: a left list pane, a right page pane and a main
 * overlay, plus a sliding menu drawn behind the content. onCreate sizes the left and right panes
 * from the screen width and orientation, picks a first page through init, and wires up the sliding
 * menu; onResume opens a page that an intent asks for. The show methods build fragments with
 * argument bundles and hand them to putFragment, which waits for the sliding menu to close before
 * it commits. readPage fills the right pane and records the page id. expand and collapse animate
 * the right pane's left margin to hide or reveal the left pane.
 */
package com.zendavel.qnote.bookview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebChromeClient;
import android.widget.RelativeLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QFragment;
import com.zendavel.qnote.QSlidingFragmentActivity;
import com.zendavel.qnote.qcalendar.QCalendarFragment;
import com.zendavel.qnote.slidemenu.SlideMenuView;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.template.TemplateFragment;
import com.zendavel.qnote.todolist.TodoListFragment;

import java.util.Locale;
import com.zendavel.qnote.sync.SyncParameter;

public class TabletMainActivity extends QSlidingFragmentActivity {
	/**
	 * Multiplied by the slide_btn_size dimension to give the sliding menu's behind width, both in
	 * onCreate and in onConfigurationChanged; for example, a 60px button gives a 360px menu.
	 */
	public static final int SLIDE_MENU_MAGIC_SIZE = 6;
	
	/**
	 * Tags passed to putFragment and findFragmentByTag; several methods compare the current left
	 * or main fragment's tag with these to choose between rebuilding a fragment and only queuing a
	 * sync.
	 */
	private final String FRAGMENT_TAG_BOOK = "book_fragment";
	private final String FRAGMENT_TAG_PAGE_LIST = "page_list_fragment";
	private final String FRAGMENT_TAG_PAGE = "page_fragment";
	private final String FRAGMENT_TAG_TAG = "tag_fragment";
	private final String FRAGMENT_TAG_TEMPLATE = "template_fragment";
	private final String FRAGMENT_TAG_TODO = "todo_fragment";
	private final String FRAGMENT_TAG_FILE = "file_fragment";
	private final String FRAGMENT_TAG_CALENDAR = "calendar_fragment";
	private final String FRAGMENT_TAG_BOOK_SORT = "book_sort_fragment";
	private final String FRAGMENT_TAG_NOTE_SORT = "note_sort_fragment";
	private final String FRAGMENT_TAG_PAGE_SORT = "page_sort_fragment";
	
	private GlobalSettingsApplication loginInfo = null;
	private SlideMenuView slideMenuView = null;
	private View slideMenuLayout = null;
	/**
	 * The activity itself, used as the context for database queries and for the slide menu view.
	 */
	private Context m_context = this;
	/**
	 * Container views, not fragments: setView assigns them, rotation rewrites their layout params,
	 * and expand and collapse animate the right one's leftMargin.
	 */
	private View leftFragment = null;
	private View rightFragment = null;
	private DisplayMetrics metrics = null;
	/**
	 * Screen size in pixels, measured in onCreate and again on each configuration change; both are
	 * 0 before onCreate measures.
	 */
	private int mWidth = 0;
	private int mHeight = 0;

	/**
	 * Id of the page last opened in the right pane, or -1 until a real page is read; readPage
	 * compares against it to avoid rebuilding the page already shown.
	 */
	private int curPageID = -1;

	/**
	 * Kept in step by the sliding menu's open and close listeners; putFragment polls it so that
	 * fragment changes happen only after the menu is closed.
	 */
	private boolean bSlideMenuOpened = false;
	/**
	 * Calls fragmentOnResume on the main-layout fragment or, if there is none, on the left one
	 * whenever the back stack changes; putFragment detaches it while running its own transaction.
	 */
	private FragmentManager.OnBackStackChangedListener onBackStackChangedListener = null;
	
	private Locale mLocale = null;
	
	RelativeLayout page_main;
	ViewGroup videoLayout;
	/**
	 * Copied into each PageFragment bundle that readPage builds; it is set from intent extras in
	 * onResume, from onActivityResult, or through the setter.
	 */
	String encrypt_code_tmp = null;
	/**
	 * One-shot flag: readPage forwards it as "is_click" and then resets it, so only the next page
	 * that is built sees it.
	 */
	boolean isItemClick = false;
	
	public void setIsItemClick(boolean click) {
		isItemClick = click;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here balances the registerSyncReceiver call in onResume.
		if (slideMenuView != null) {
			slideMenuView.cleanRecentView();
			slideMenuView.unregisterSyncReceiver();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (slideMenuView != null) {
			slideMenuView.registerSyncReceiver();
			slideMenuView.handleDefaultSettings();
			slideMenuView.setLanguage();
		}
		// Extras are handled once: they are replaced by an empty bundle afterwards, so a later
		// onResume with the same intent does not reopen the page. onNewIntent stores newer
		// intents, so their extras are also read here.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// getInt yields 0 when the key is absent, so only an explicit index of 1 triggers the
			// page-opening branch.
			int index = bundle.getInt("tablet_show_index");
			encrypt_code_tmp = bundle.getString("encrypt_code_tmp", null);
			switch (index) {
			case 1:
				int cpid = bundle.getInt("pageID");
				// Acts only when the page row exists: it opens the page on the right, drops any
				// overlay in the main layout, and shows the page's note list on the left.
				Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, cpid);
				if (cur.getCount() > 0) {					
					readPage(cpid, true);
					if (getCurrentFragment(R.id.main_layout) != null) {
						getSupportFragmentManager()
								.beginTransaction()
								.remove(getCurrentFragment(R.id.main_layout))
								.commit();
					}
					// If the left pane already shows a page list, it is kept rather than having a
					// second list stacked on top of it.
					boolean bReplace = false;
					if (getCurrentFragment(R.id.left_layout) != null
							&& getCurrentFragment(R.id.left_layout)
									.getTag()
									.equals(FRAGMENT_TAG_PAGE_LIST)) {
						bReplace = true;
					}
				
					Log.d("12","bReplace --> called");
					// Passing false stacks the page list on the current left fragment with a back
					// stack entry, so Back returns to the previous list.
					if (!bReplace) {
						showPageListByNoteID(
								DBUtilityAP.getFieldID(cur, "p_noteid"), cpid, false);
					}
				}
				cur.close();
				break;
			}
			bundle = new Bundle();
			getIntent().replaceExtras(bundle);
		}
		// The topmost visible fragment is told it resumed: the main overlay first, otherwise the
		// left pane. The back stack listener uses the same rule.
		QFragment tmp = (QFragment) getCurrentFragment(R.id.main_layout);
		if (tmp != null) {
			tmp.fragmentOnResume();
		} else {
			tmp = (QFragment) getCurrentFragment(R.id.left_layout);
			if (tmp != null) {
				tmp.fragmentOnResume();
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The width changes on rotation, so the pane sizes must be recomputed from fresh metrics.
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mWidth = metrics.widthPixels;
		mHeight = metrics.heightPixels;
		
		SlidingMenu sm = getSlidingMenu();
		int slideButtonWidth = getResources().getDimensionPixelSize(
				R.dimen.slide_btn_size);
		// The behind width is set again here because the dimension resource may differ between
		// configurations.
		sm.setBehindWidth(slideButtonWidth * SLIDE_MENU_MAGIC_SIZE);

		// The left pane takes a third of the width in landscape and 0.53333336 of it in portrait.
		// The right pane fills the parent, offset by the left width plus one pixel, but stays at
		// margin 0 if expand had hidden the left pane. For example, at 1280px in landscape the
		// left pane is 426px and the margin is 427px.
		if (leftFragment != null && rightFragment != null) {

			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				RelativeLayout.LayoutParams paras = new RelativeLayout.LayoutParams(
						(int) (mWidth * 0.33333334f), RelativeLayout.LayoutParams.FILL_PARENT);
				leftFragment.setLayoutParams(paras);

				if (((RelativeLayout.LayoutParams) rightFragment
						.getLayoutParams()).leftMargin != 0) {
					paras = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.FILL_PARENT);
					paras.leftMargin = (int) ((mWidth * 0.33333334f) + 1);
					rightFragment.setLayoutParams(paras);
				} else {
					paras = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.FILL_PARENT);
					paras.leftMargin = 0;
					rightFragment.setLayoutParams(paras);
				}
			} else {
				RelativeLayout.LayoutParams paras = new RelativeLayout.LayoutParams(
						(int) (mWidth * 0.53333336f), RelativeLayout.LayoutParams.FILL_PARENT);
				leftFragment.setLayoutParams(paras);

				if (((RelativeLayout.LayoutParams) rightFragment
						.getLayoutParams()).leftMargin != 0) {
					paras = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.FILL_PARENT);
					paras.leftMargin = (int) ((mWidth * 0.53333336f) + 1);
					rightFragment.setLayoutParams(paras);
				} else {
					paras = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.FILL_PARENT);
					paras.leftMargin = 0;
					rightFragment.setLayoutParams(paras);
				}
			}

			// Requesting layout on both panes makes the new params take effect at once.
			leftFragment.requestLayout();
			rightFragment.requestLayout();

		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loginInfo = (GlobalSettingsApplication) getApplication();
		// The layout must be inflated before setView looks up the container views.
		setContentView(R.layout.tablet_main_activity_layout2);

		setView();
		init();
		// When the launching intent carries "show_mag" and init found no page, so curPageID is
		// still -1, an information dialog is shown; its button only dismisses it.
		if (getIntent().getBooleanExtra("show_mag", false)) {
			if (curPageID == -1) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				dialog.setTitle(R.string.system_book);
				dialog.setMessage(R.string.no_default_setting_message);
				dialog.setPositiveButton(R.string.no_default_setting_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				dialog.show();
			}
		}
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mWidth = metrics.widthPixels;
		mHeight = metrics.heightPixels;

		// At startup the right pane is always offset past the left pane; unlike
		// onConfigurationChanged, there is no collapsed state to preserve yet.
		if (leftFragment != null && rightFragment != null) {

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				RelativeLayout.LayoutParams paras = new RelativeLayout.LayoutParams(
						(int) (mWidth * 0.33333334f), RelativeLayout.LayoutParams.FILL_PARENT);
				leftFragment.setLayoutParams(paras);
				paras = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				paras.leftMargin = (int) ((mWidth * 0.33333334f) + 1);
				rightFragment.setLayoutParams(paras);
			} else {
				RelativeLayout.LayoutParams paras = new RelativeLayout.LayoutParams(
						(int) (mWidth * 0.53333336f), RelativeLayout.LayoutParams.FILL_PARENT);
				leftFragment.setLayoutParams(paras);
				paras = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				paras.leftMargin = (int) ((mWidth * 0.53333336f) + 1);
				rightFragment.setLayoutParams(paras);
			}
		}

		// The slide menu view becomes the content drawn behind the sliding menu.
		slideMenuView = new SlideMenuView(m_context);
		slideMenuLayout = slideMenuView.getView();
		setBehindContentView(slideMenuLayout);

		SlidingMenu sm = getSlidingMenu();
		int slideButtonWidth = getResources().getDimensionPixelSize(
				R.dimen.slide_btn_size);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindWidth(slideButtonWidth * SLIDE_MENU_MAGIC_SIZE);
		sm.setFadeDegree(0.35f);
		// These listeners are the only writers of bSlideMenuOpened, which putFragment polls before
		// it touches fragments.
		sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				bSlideMenuOpened = true;
			}
		});
		sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				bSlideMenuOpened = false;
			}
		});
		setListener();

		// This listener is registered here and is removed and re-added around each putFragment
		// transaction.
		onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				QFragment tmp = (QFragment) getCurrentFragment(R.id.main_layout);
				if (tmp != null) {
					tmp.fragmentOnResume();
				} else {
					tmp = (QFragment) getCurrentFragment(R.id.left_layout);
					if (tmp != null) {
						tmp.fragmentOnResume();
					}
				}
			}
		};
		getSupportFragmentManager().addOnBackStackChangedListener(
				onBackStackChangedListener);
	}

	@Override
	public void syncStatusChanged() {
		super.syncStatusChanged();

		// This local variable shadows the container-view field; here it holds the fragment in the
		// right container, and only a PageFragment is told the sync status changed.
		Fragment rightFragment = getCurrentFragment(R.id.right_layout);
		if (rightFragment != null) {
			if (rightFragment instanceof PageFragment) {
				((PageFragment) rightFragment).syncStatusChanged();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replacing the stored intent makes onResume read the extras of the newest intent rather
		// than those of the launching one.
		setIntent(intent);
	}

	@Override
	public void onBackPressed() {
		// When the right pane shows a PageFragment, Back either leaves the full-screen custom view
		// or falls back to the default handling; the other cases apply only when it does not show
		// one.
		if (getCurrentFragment(R.id.right_layout) instanceof PageFragment) {
			Fragment rightFragment = getCurrentFragment(R.id.right_layout);
			if (((PageFragment) rightFragment).isFullscreen()) {
				WebChromeClient webChromeClient = ((PageFragment) rightFragment)
						.getWebChromeClient();
				webChromeClient.onHideCustomView();
			} else {
				super.onBackPressed();
			}
		} else {
			// Order of the remaining cases: close the main overlay; use default handling when the
			// image layout holds a fragment; reopen a hidden left pane through the right
			// fragment's slidePage; otherwise go back to the book list or use the default
			// handling.
			if (getCurrentFragment(R.id.main_layout) != null) {
				getSupportFragmentManager()
						.beginTransaction()
						.remove(getCurrentFragment(R.id.main_layout)).commit();
			} else if (getCurrentFragment(R.id.image_layout) != null) {
				super.onBackPressed();
			} else if (leftFragment.getVisibility() == View.GONE) {
				Fragment rightFragment = getCurrentFragment(R.id.right_layout);
				if (rightFragment instanceof PageFragment) {
					((PageFragment) rightFragment).slidePage();
				} else if (rightFragment instanceof FileFragment) {
					((FileFragment) rightFragment).slidePage();
				}
			} else if (getSupportFragmentManager().getBackStackEntryCount() <= 0
					&& !getCurrentFragment(R.id.left_layout).getTag()
							.equals(FRAGMENT_TAG_BOOK)) {
				showBookList(true);
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Called from onCreate before any code reads these views.
	 */
	private void setView() {
		leftFragment = findViewById(R.id.left_layout);
		rightFragment = findViewById(R.id.right_layout);
		videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
		page_main = (RelativeLayout) findViewById(R.id.main_layout);
	}

	public RelativeLayout getPage_main() {
		return page_main;
	}

	public void setPage_main(RelativeLayout page_main) {
		this.page_main = page_main;
	}

	public ViewGroup getVideoLayout() {
		return videoLayout;
	}

	public void setVideoLayout(ViewGroup videoLayout) {
		this.videoLayout = videoLayout;
	}

	/**
	 * Picks a page only when the right pane is empty. It uses the page id stored in the
	 * application object if it is not negative, otherwise it falls back to the lookup chain below.
	 * Afterwards it shows the book list if an overlay is open or the left pane is empty.
	 */
	private void init() {
		if (getCurrentFragment(R.id.right_layout) == null) {
			int cpid = -1;
			if (loginInfo.getPageId() < 0) {
				// Prefer the most recently read page, then the most recently
				// updated one, then the first page found in any book.
				Cursor recentCur = DBUtilityAP.queryPageCursorByReadTime(
						m_context, loginInfo.getSettingID());
				if (recentCur.getCount() > 0) {
					recentCur.moveToFirst();
					cpid = recentCur.getInt(recentCur
							.getColumnIndex("cp_id"));
				}
				recentCur.close();

				if (cpid < 0) {
					cpid = DBUtilityAP.queryPageIdByUpdateTime(m_context,
							loginInfo.getSettingID());
					// Last fallback: walk the books in cursor order and each book's notes, and
					// take the first page of the first note that has any. The inner break leaves
					// the note loop, and cpid > 0 then leaves the book loop.
					if (cpid < 0) {
						Cursor bookCur = DBUtilityAP.queryAllBooksCursor(
								m_context, loginInfo.getSettingID());
						bookCur.moveToFirst();
						while (!bookCur.isAfterLast()) {
							int cbid = bookCur.getInt(bookCur
									.getColumnIndex("cb_id"));
							Cursor noteCur = DBUtilityAP
									.queryNotesCursorByBookID(m_context, cbid);
							noteCur.moveToFirst();
							while (!noteCur.isAfterLast()) {
								int cnid = noteCur.getInt(noteCur
										.getColumnIndex("cn_id"));
								Cursor pageCur = DBUtilityAP
										.queryPageCursorByNoteID(m_context,
												cnid);
								if (pageCur.getCount() > 0) {
									pageCur.moveToFirst();
									cpid = pageCur.getInt(pageCur
											.getColumnIndex("cp_id"));
									pageCur.close();
									break;
								} else {
									pageCur.close();
									noteCur.moveToNext();
								}
							}
							noteCur.close();
							if (cpid > 0)
								break;
							bookCur.moveToNext();
						}
						bookCur.close();
					}
				}

			} else {
				cpid = loginInfo.getPageId();
			}
			// readPage also runs when nothing was found, with -1, and then still builds a
			// PageFragment and tries to hide its progress bar.
			readPage(cpid, false);
		}
		if (getCurrentFragment(R.id.main_layout) != null
				|| getCurrentFragment(R.id.left_layout) == null) {
			showBookList(true);
		}
	}

	private void setListener() {

	}

	protected int getWindowWidth() {
		return mWidth;
	}

	protected int getWindowHeight() {
		return mHeight;
	}

	/**
	 * These are measured view sizes, so they are 0 before the first layout pass.
	 */
	public int getLeftLayoutWidth() {
		return leftFragment.getWidth();
	}

	public int getLeftLayoutHeight() {
		return leftFragment.getHeight();
	}

	public int getRightLayoutWidth() {
		return rightFragment.getWidth();
	}

	/**
	 * Returns false when no book fragment is found or the one found is not added.
	 */
	protected boolean isBookDeleteShow() {
		boolean retVal = false;
		BookFragment bookFragment = (BookFragment) getSupportFragmentManager()
				.findFragmentByTag(FRAGMENT_TAG_BOOK);
		if ((bookFragment != null) && (bookFragment.isAdded() == true)) {
			retVal = bookFragment.isBookDeleteShow();
		}
		return retVal;
	}

	protected void handleSlideDefaultSetting() {
		slideMenuView.handleDefaultSettings();
	}

	public void updateRecentRead() {
		slideMenuView.cleanRecentView();
		slideMenuView.updateRecentRead();
	}

	protected void noteModify() {

	}

	public void showTagList() {
		// If the tag list is already the left fragment and no overlay is open, a tag-list sync is
		// queued instead of rebuilding it. Otherwise any old TagFragment is removed and a new one
		// becomes the left pane's root, with the back stack cleared.
		if (getCurrentFragment(R.id.left_layout) != null
				&& getCurrentFragment(R.id.left_layout).getTag()
						.equals(FRAGMENT_TAG_TAG)
				&& getCurrentFragment(R.id.main_layout) == null) {
			QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_GET_TAG_LIST, -1, -1);
		} else {
			TagFragment tagFragment = (TagFragment) getSupportFragmentManager()
					.findFragmentByTag(FRAGMENT_TAG_TAG);
			if (tagFragment != null) {
				getSupportFragmentManager().beginTransaction()
						.remove(tagFragment).commit();
			}
			TagFragment currentTagFragment = new TagFragment();
			putFragment(R.id.left_layout, currentTagFragment, FRAGMENT_TAG_TAG,
					true, true);
		}
	}

	public void showTemplate(int cbid, int cnid) {
		// Rebuilt only when the main overlay is not already the template; the bundle carries the
		// book and note the template is for.
		if (getCurrentFragment(R.id.main_layout) == null
				|| !getCurrentFragment(R.id.main_layout).getTag()
						.equals(FRAGMENT_TAG_TEMPLATE)) {
			TemplateFragment templateFragment = (TemplateFragment) getSupportFragmentManager()
					.findFragmentByTag(FRAGMENT_TAG_TEMPLATE);
			if (templateFragment != null) {
				getSupportFragmentManager().beginTransaction()
						.remove(templateFragment).commit();
			}
			TemplateFragment currentTemplateFragment = new TemplateFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("bookID", cbid);
			bundle.putInt("noteID", cnid);
			currentTemplateFragment.setArguments(bundle);
			putFragment(R.id.main_layout, currentTemplateFragment,
					FRAGMENT_TAG_TEMPLATE, true, true);
		}
	}

	public void showCalendar() {
		// Rebuilt when the left pane is not the calendar or an overlay is open; there is no sync
		// branch, so a repeat call while the calendar is showing and no overlay is open does
		// nothing.
		if (getCurrentFragment(R.id.left_layout) == null
				|| !getCurrentFragment(R.id.left_layout).getTag()
						.equals(FRAGMENT_TAG_CALENDAR)
				|| getCurrentFragment(R.id.main_layout) != null) {
			QCalendarFragment calendarFragment = (QCalendarFragment) getSupportFragmentManager()
					.findFragmentByTag(FRAGMENT_TAG_CALENDAR);
			if (calendarFragment != null) {
				getSupportFragmentManager().beginTransaction()
						.remove(calendarFragment).commit();
			}
			QCalendarFragment currentCalendarFragment = new QCalendarFragment();
			putFragment(R.id.left_layout, currentCalendarFragment,
					FRAGMENT_TAG_CALENDAR, true, true);
		}
	}

	public void showTodoList() {
		if (getCurrentFragment(R.id.left_layout) == null
				|| !getCurrentFragment(R.id.left_layout).getTag()
						.equals(FRAGMENT_TAG_TODO)
				|| getCurrentFragment(R.id.main_layout) != null) {
			TodoListFragment todoListFragment = (TodoListFragment) getSupportFragmentManager()
					.findFragmentByTag(FRAGMENT_TAG_TODO);
			if (todoListFragment != null) {
				getSupportFragmentManager().beginTransaction()
						.remove(todoListFragment).commit();
			}
			TodoListFragment currentTodoListFragment = new TodoListFragment();
			putFragment(R.id.left_layout, currentTodoListFragment,
					FRAGMENT_TAG_TODO, true, true);
		}
	}

	/**
	 * Replaces the right pane directly instead of using putFragment, so it neither waits for the
	 * menu nor adds a back stack entry.
	 */
	public void showFileList() {
		FileFragment fileFragment = new FileFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.right_layout, fileFragment, FRAGMENT_TAG_FILE);
		ft.commit();
	}

	public void showBookList(boolean bNewBook) {
		// Same pattern as showTagList: a repeat call on a visible book list queues a book-list
		// sync, otherwise a new BookFragment becomes the left pane's root.
		if (getCurrentFragment(R.id.left_layout) != null
				&& getCurrentFragment(R.id.left_layout).getTag()
						.equals(FRAGMENT_TAG_BOOK)
				&& getCurrentFragment(R.id.main_layout) == null) {
			QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_GET_BOOK_LIST, -1, -1);
		} else {
			BookFragment bookFragment = (BookFragment) getSupportFragmentManager()
					.findFragmentByTag(FRAGMENT_TAG_BOOK);
			if (bookFragment != null) {
				getSupportFragmentManager().beginTransaction()
						.remove(bookFragment).commit();
			}
			BookFragment currentBookFragment = new BookFragment();
			putFragment(R.id.left_layout, currentBookFragment,
					FRAGMENT_TAG_BOOK, true, true);
		}
	}

	public void showPageListByNoteID(int noteID, int pageID, boolean bRepalce) {
		// The note's book id is read from its row. pageListIndex is 1 here and 2 in the tag
		// variant, and pageID is put in the bundle only when it is positive.
		Cursor noteCur = DBUtilityAP.queryNoteByNoteCID(m_context, noteID);
		int cbid = DBUtilityAP.getFieldID(noteCur, "n_bookid");
		int cnid = noteID;
		noteCur.close();

		Bundle bundle = new Bundle();
		bundle.putInt("pageListIndex", 1);
		bundle.putInt("bookID", cbid);
		bundle.putInt("noteID", cnid);
		if (pageID > 0) {
			bundle.putInt("pageID", pageID);
		}
		PageListFragment pageListFragment = new PageListFragment();
		pageListFragment.setArguments(bundle);

		// bRepalce serves as both flags: true replaces the left root and clears the back stack,
		// and false stacks the list with a back stack entry.
		putFragment(R.id.left_layout, pageListFragment, FRAGMENT_TAG_PAGE_LIST,
				bRepalce, bRepalce);
	}

	/**
	 * Defaults to stacking the list; the one-argument overload also selects no page.
	 */
	public void showPageListByNoteID(int noteID, int pageID) {
		showPageListByNoteID(noteID, pageID, false);
	}

	public void showPageListByNoteID(int noteID) {
		showPageListByNoteID(noteID, -1);
	}

	public void showPageListByTagName(String tagName, int ctid) {
		Bundle bundle = new Bundle();
		bundle.putInt("pageListIndex", 2);
		bundle.putString("tagString", tagName);
		bundle.putInt("tagCID", ctid);
		PageListFragment pageListFragment = new PageListFragment();
		pageListFragment.setArguments(bundle);

		putFragment(R.id.left_layout, pageListFragment, FRAGMENT_TAG_PAGE_LIST,
				false, false);
	}

	/**
	 * The sort fragments are stacked on the left pane, hiding the current list with a back stack
	 * entry, so Back returns to that list.
	 */
	public void showSortBook(int cbid, int height) {
		BookSortFragment bookSortFragment = new BookSortFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("bookID", cbid);
		bundle.putInt("listView_height", height);
		bookSortFragment.setArguments(bundle);
		putFragment(R.id.left_layout, bookSortFragment,
				FRAGMENT_TAG_BOOK_SORT, false, false);
	}

	public void showSortNote(int cbid, int cnid, int height) {
		NoteSortFragment noteSortFragment = new NoteSortFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("bookID", cbid);
		bundle.putInt("noteID", cnid);
		bundle.putInt("listView_height", height);
		noteSortFragment.setArguments(bundle);
		putFragment(R.id.left_layout, noteSortFragment,
				FRAGMENT_TAG_NOTE_SORT, false, false);
	}

	public void showSortPage(int cbid, int cnid, int cpid, int firstPos,
			int height) {
		PageListSortFragment pageSortFragment = new PageListSortFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("pageListIndex", 1);
		bundle.putInt("bookID", cbid);
		bundle.putInt("noteID", cnid);
		bundle.putInt("pageID", cpid);
		bundle.putInt("sortPosition", firstPos);
		bundle.putInt("listView_height", height);
		pageSortFragment.setArguments(bundle);
		putFragment(R.id.left_layout, pageSortFragment,
				FRAGMENT_TAG_PAGE_SORT, false, false);
	}

	public void readPage(int pageID, boolean bRecent) {
		String columns[] = new String[] { "sp_id", "p_bookid",
				"p_noteid", "p_encrypt" };
		Cursor pageCur = DBUtilityAP.queryPageByPageCID(m_context, pageID,
				columns);
		DBUtilityAP.getFieldID(pageCur, "sp_id");
		int encrypt_type = DBUtilityAP.getFieldID(pageCur, "p_encrypt");
		Fragment currentFragment = getCurrentFragment(R.id.right_layout);
		// The right pane is rebuilt when the page differs from curPageID, when the right pane is
		// not a PageFragment, or when p_encrypt is 1, so an encrypted page is rebuilt even if it
		// is already shown.
		if (pageID != curPageID || !(currentFragment instanceof PageFragment)
				|| encrypt_type == 1) {
			curPageID = pageID;

			int cbid = DBUtilityAP
					.getFieldID(pageCur, "p_bookid");
			int cnid = DBUtilityAP
					.getFieldID(pageCur, "p_noteid");

			Bundle bundle = new Bundle();
			bundle.putInt("bookID", cbid);
			bundle.putInt("noteID", cnid);
			bundle.putInt("pageID", curPageID);
			bundle.putString("encrypt_code_tmp", encrypt_code_tmp);
			Log.d("Morgan", "main read page tmp set:" + (encrypt_code_tmp != null));
			bundle.putBoolean("is_recent", bRecent);
			
			// Pass the one-shot item click flag to the page fragment.
			if(isItemClick){
				bundle.putBoolean("is_click", isItemClick);
				isItemClick = false;
			}
						
			PageFragment newPageFragment = new PageFragment();
			newPageFragment.setArguments(bundle);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.right_layout, newPageFragment, FRAGMENT_TAG_PAGE);
			ft.commit();
		}
		pageCur.close();

		// Stored even when no new fragment was built; init reads this value when the right pane
		// starts out empty.
		loginInfo.setPageId(pageID);
		// -1 means no page. The cast or the call can throw when the right pane holds no
		// PageFragment yet, and that case is caught and logged.
		if (pageID == -1) {
			try {
				PageFragment currentPageFragment = ((PageFragment) getCurrentFragment(R.id.right_layout));
				currentPageFragment.setProgressBarInvisible();
			} catch (Exception e) {
				Log.d("msg", "setProgressBarInvisible error");
			}
		}
	}

	public String getEncrypt_code_tmp() {
		return encrypt_code_tmp;
	}

	public void setEncrypt_code_tmp(String encrypt_code_tmp) {
		this.encrypt_code_tmp = encrypt_code_tmp;
	}

	/**
	 * Unlike readPage, this always replaces the right pane and never passes the encrypt code or
	 * the click flag.
	 */
	public void readPageForImageFragment(int pageID, boolean bRecent) {
		String columns[] = new String[] { "sp_id", "p_bookid",
				"p_noteid" };
		Cursor pageCur = DBUtilityAP.queryPageByPageCID(m_context, pageID,
				columns);
		int spid = DBUtilityAP.getFieldID(pageCur, "sp_id");
		// A page with a server id (sp_id > 0) also queues a READ_PAGE sync action.
		if (spid > 0) {
			// queue a sync action for the page on the server
			QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(spid),
					"-1", SyncParameter.SYNC_ACTION_READ_PAGE, -1, -1);
		}
		curPageID = pageID;

		int cbid = DBUtilityAP.getFieldID(pageCur,
				"p_bookid");
		int cnid = DBUtilityAP.getFieldID(pageCur,
				"p_noteid");

		Bundle bundle = new Bundle();
		bundle.putInt("bookID", cbid);
		bundle.putInt("noteID", cnid);
		bundle.putInt("pageID", curPageID);
		bundle.putBoolean("is_recent", bRecent);
		PageFragment newPageFragment = new PageFragment();
		newPageFragment.setArguments(bundle);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.right_layout, newPageFragment, FRAGMENT_TAG_PAGE);
		ft.commit();
		pageCur.close();

		loginInfo.setPageId(pageID);
	}

	public int getCurPageID() {
		return curPageID;
	}

	/**
	 * Runs after 50ms and re-posts itself every 50ms while the menu is open. It detaches the back
	 * stack listener so its own transaction does not trigger fragmentOnResume, and it removes any
	 * main overlay when the target is another container. With bRoot false it adds the fragment,
	 * hides the current one and records a back stack entry; with true it replaces. With bClear the
	 * whole back stack is popped right after the commit.
	 */
	private void putFragment(int container, Fragment f, String name,
			boolean bClear, boolean bRoot) {
		final int fContainer = container;
		final Fragment fFragment = f;
		final String fName = name;
		final boolean fClear = bClear;
		final boolean fRoot = bRoot;
		final Handler handler = new Handler();
		// Wait until the slide menu is closed before changing fragments.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (bSlideMenuOpened) {
					handler.postDelayed(this, 50);
				} else {
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();

					fm.removeOnBackStackChangedListener(onBackStackChangedListener);
					if (fContainer != R.id.main_layout
							&& getCurrentFragment(R.id.main_layout) != null) {
						ft.remove(getCurrentFragment(R.id.main_layout));
					}

					if (fRoot == false) {
						ft.add(fContainer, fFragment, fName);
						// The current fragment is looked up before the commit, so it is the one
						// being covered rather than the new one.
						if (getCurrentFragment(fContainer) != null)
							ft.hide(getCurrentFragment(fContainer));
						ft.addToBackStack(null);
					} else {
						ft.replace(fContainer, fFragment, fName);
					}

					ft.commit();

					if (fClear) {
						fm.popBackStackImmediate(null,
								FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}

					fm.addOnBackStackChangedListener(onBackStackChangedListener);
				}
			}
		}, 50);
	}

	/**
	 * Toggles the menu and refreshes its tag and book counts.
	 */
	public void slide() {
		toggle();
		slideMenuView.updateTagCount();
		slideMenuView.updateBookCount();
	}

	/**
	 * Hides the left pane by animating the right pane's margin from leftWidth down to 0, only when
	 * the pane is not already at 0. Content touch for the sliding menu is turned off meanwhile.
	 * The duration is leftWidth divided by density in ms, for example 426px at density 2 gives
	 * 213ms.
	 */
	private void expand(final View view, final int bkCollapse) {
		if (leftFragment == null || rightFragment == null)
			return;
		final int leftWidth = leftFragment.getLayoutParams().width;
		SlidingMenu sm = getSlidingMenu();
		if (((RelativeLayout.LayoutParams) rightFragment.getLayoutParams()).leftMargin != 0) {
			sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			Animation a = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime,
						Transformation t) {
					((RelativeLayout.LayoutParams) rightFragment
							.getLayoutParams()).leftMargin = (int) ((interpolatedTime == 1) ? 0
							: leftWidth - leftWidth * interpolatedTime);
					rightFragment.requestLayout();
				}

				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// Only when a view is given does the animation swap its background and set the
					// left pane to GONE.
					if (view != null) {
						view.setBackgroundResource(bkCollapse);
						leftFragment.setVisibility(View.GONE);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationStart(Animation animation) {

				}
			});
			int Duration = (int) (leftWidth / rightFragment.getContext()
					.getResources().getDisplayMetrics().density);
			a.setDuration(Duration);
			rightFragment.startAnimation(a);
		}
	}

	/**
	 * Reverses expand: it makes the left pane visible first, then grows the margin from 0, and the
	 * last frame sets leftWidth + 1 to match the startup layout. Margin touch mode is turned back
	 * on.
	 */
	private void collapse(final View view, final int bkExpand) {
		if (leftFragment == null || rightFragment == null)
			return;
		final int leftWidth = leftFragment.getLayoutParams().width;
		SlidingMenu sm = getSlidingMenu();
		if (((RelativeLayout.LayoutParams) rightFragment.getLayoutParams()).leftMargin == 0) {
			sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			leftFragment.setVisibility(View.VISIBLE);
			Animation a = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime,
						Transformation t) {
					((RelativeLayout.LayoutParams) rightFragment
							.getLayoutParams()).leftMargin = (int) ((interpolatedTime == 1) ? leftWidth + 1
							: leftWidth * interpolatedTime);
					rightFragment.requestLayout();
				}

				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					if (view != null) {
						view.setBackgroundResource(bkExpand);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationStart(Animation animation) {

				}
			});
			int Duration = (int) (leftWidth / rightFragment.getContext()
					.getResources().getDisplayMetrics().density);
			a.setDuration(Duration);
			rightFragment.startAnimation(a);
		}
	}

	/**
	 * Chooses the direction by the left pane's visibility: GONE reveals it with collapse, anything
	 * else hides it with expand.
	 */
	protected void pageSlide(View view, int bkExpand, int bkCollapse) {
		if (leftFragment == null) {
			return;
		}
		if (leftFragment.getVisibility() == View.GONE) {
			collapse(view, bkExpand);
		} else {
			expand(view, bkCollapse);
		}
	}

	/**
	 * Returns the fragment currently in that container id, or null when it is empty.
	 */
	public Fragment getCurrentFragment(int container) {
		FragmentManager fm = getSupportFragmentManager();
		return fm.findFragmentById(container);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK with extras, it stores the page id (0 if absent) and the encrypt code. When
		// the current setting id equals the trial setting id and the left pane is a page list,
		// that list is told the page item changed.
		if (resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				int pageId = bundle.getInt("pageID");
				encrypt_code_tmp = bundle.getString("encrypt_code_tmp");
				Log.d("Morgan", "tab main tmpPageEncryptCode set: "
						+ (encrypt_code_tmp != null));
				if (DBUtilityAP
						.getTrialSettingID(m_context) == loginInfo.getSettingID()) {
					
					Fragment currentFragment = getCurrentFragment(R.id.left_layout);
					if (currentFragment.getTag().equals(FRAGMENT_TAG_PAGE_LIST)) {
						((PageListFragment) currentFragment).notifyPageListItem(pageId);
					}
				}
			}

		}
	}

}
