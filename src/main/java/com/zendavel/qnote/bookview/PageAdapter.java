/*
 * Binds a cursor of pages to list rows showing title, update time, summary and a thumbnail picked
 * from the encryption state or a cover image cached in a thumb folder on external storage. The
 * constructor reads the book type, note type and note station version once, and bindView uses them
 * to decide which actions appear in each row's popup menu. On every bind it also queries the
 * page's book and settings rows for edit rights and the trial flag. Menu picks dispatch to
 * PageUtility; making or sharing a page public first runs ReadPublicAsyncTask, which fetches the
 * link and pass code from the server. Each row's holder remembers the page id and version it last
 * showed, so thumbnails reload only when these change or when setTrialRefreshPageId marks the
 * page.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.model.ReadPageOutput;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.ui.QnotePopupWindow;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.MD5Enc;
import com.zendavel.qnote.utility.VersionUtility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PageAdapter extends CursorAdapter {
	/**
	 * The popup shown by the latest settings click; all rows share this one field, and the item
	 * listener dismisses whatever it holds.
	 */
	QnotePopupWindow pw = null;

	File filePath;

	/**
	 * Width and height in pixels passed to the image downloader; both come from the same
	 * dimension, so thumbnails are square.
	 */
	float[] size = new float[2];
	Authority.AuthSetting setting;

	/**
	 * Stays -1 when cbid is negative or no book row matches; 60001 hides rename, public, quality,
	 * encryption and move items.
	 */
	int bookType = -1;
	/**
	 * Read only when cnid is non-negative; it matters only for a 60001 book, where 30002 offers
	 * restore.
	 */
	int noteType = -1;
	int cnid = -1;
	/**
	 * Page whose thumbnail must be redrawn on its next bind even if id and version are unchanged;
	 * any thumbnail refresh resets it to -1.
	 */
	int trialPageId = -1;
	String  noteStationVer = "";
	/**
	 * Holds -2 until the constructor calls getNoteStationVer, then the comparison of the stored
	 * version with "2.0.0"; menu items are gated on it being 1, 0 or 3.
	 */
	int verCompare = -2;

	/**
	 * The context must be an Activity or a Service whose application is GlobalSettingsApplication,
	 * because getNoteStationVer casts it to one of these.
	 */
	public PageAdapter(Context context, Cursor c, int cbid, int cnid) {
		super(context, c);
		init();
		size[0] = context.getResources().getDimensionPixelSize(R.dimen.page_thumb_pic_size);
		size[1] = context.getResources().getDimensionPixelSize(R.dimen.page_thumb_pic_size);
		if (cbid >= 0) {
			String[] prjBook = new String[] { "cb_id", "book_type" };
			Cursor bkCur = DBUtilityAP.queryBookByBookCID(context, cbid, prjBook);
			if (bkCur.getCount() > 0) {
				bookType = DBUtilityAP.getFieldID(bkCur, "book_type");
			}
			bkCur.close();
		}

		if (cnid >= 0) {
			Cursor bkCur = DBUtilityAP.queryNoteByNoteCID(context, cnid);
			if (bkCur.getCount() > 0) {
				noteType = DBUtilityAP.getFieldID(bkCur, "note_type");
			}
			bkCur.close();
		}
		this.cnid = cnid;
		getNoteStationVer(context);
	}

	/**
	 * Builds <external storage>/Qnotes/thumb from the storage directory's parent and name, and
	 * creates the folders when absent.
	 */
	public void init() {
		File SDCard = Environment.getExternalStorageDirectory();
		filePath = new File(SDCard.getParent() + "/" + SDCard.getName() + "/" + "Qnotes" + "/" + "thumb");
		if (!filePath.exists())
			filePath.mkdirs();
	}

	@Override
	protected void onContentChanged() {
		super.onContentChanged();
	}
	
	/**
	 * Tries the Activity cast first and falls back to Service on ClassCastException; any other
	 * context type throws from the second cast.
	 */
	private void getNoteStationVer(Context context){
		GlobalSettingsApplication loginInfo = null;
		try{
			loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
		} catch (ClassCastException ex) {
			loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
		}
		if (loginInfo != null) {
			int settingID = loginInfo.getSettingID();
			Cursor settingCur = DBUtilityAP.querySettingsCursor(context, settingID);
			noteStationVer = DBUtilityAP.getFieldText(settingCur, "Settings_NoteStation_Ver");
			settingCur.close();
		}
		// The comparison runs even when no setting row was read, in which case noteStationVer is
		// still the empty string.
		verCompare = VersionUtility.versionCompare(noteStationVer, "2.0.0");
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		PageListViewHolder holder = null;
		int curPageID = -1;
		// The holder is attached as the tag only at the end of this method, so a new view builds
		// its holder on first bind and reuses it afterwards.
		if (view.getTag() == null) {
			holder = new PageListViewHolder();
			holder.pageItem = (RelativeLayout) view.findViewById(R.id.page_list_item);
			holder.thumbImg = (ImageView) view.findViewById(R.id.drag_handle);
			holder.pageTitle = (TextView) view.findViewById(R.id.page_title);
			holder.pageDate = (TextView) view.findViewById(R.id.page_time);
			holder.pageContent = (TextView) view.findViewById(R.id.page_content);
			holder.settingLayout = (RelativeLayout) view.findViewById(R.id.page_setting_layout);
			holder.settingBtn = (Button) view.findViewById(R.id.btn_page_setting);
		} else {
			holder = (PageListViewHolder) view.getTag();
		}

		// Outside TabletMainActivity curPageID stays -1, so no row gets the current-page
		// background unless a page id is itself -1.
		if (context instanceof TabletMainActivity)
			curPageID = ((TabletMainActivity) context).getCurPageID();

		int ver = cursor.getInt(cursor.getColumnIndex("p_ver"));
		int pageType = cursor.getInt(cursor.getColumnIndex("p_type"));

		final int pageID = cursor.getInt(cursor.getColumnIndex("cp_id"));
		final String publicLink = cursor.getString(cursor.getColumnIndex("p_public_link"));
		final boolean isCurPage;
		if (pageID == curPageID)
			isCurPage = true;
		else
			isCurPage = false;

		if (isCurPage) {
			holder.pageItem.setBackgroundResource(R.drawable.bg_note_c);
		} else {
			holder.pageItem.setBackgroundResource(R.drawable.note_item);
		}

		String pgTitle = cursor.getString(cursor.getColumnIndex("page_name"));
		holder.pageTitle.setText(pgTitle);

		// p_update_time is a string of epoch milliseconds; Long.valueOf throws if it is null or
		// not numeric.
		Date date = new Date(Long.valueOf(cursor.getString(cursor.getColumnIndex("p_update_time"))));
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
		String pgTime = format.format(date);
		holder.pageDate.setText(pgTime);
		int encrypt_type=cursor.getInt(cursor.getColumnIndex("p_encrypt"));
		String originalContent= cursor.getString(cursor.getColumnIndex("p_summary"));
		String pageContent= cursor.getString(cursor.getColumnIndex("p_content"));
		holder.pageContentText=pageContent;
		String encrypt_code_MD5=cursor.getString(cursor.getColumnIndex("p_encrypt_code_md5"));
		holder.encrypt_code_md5=encrypt_code_MD5;
		// The summary is shown only for pages with p_encrypt 0; encrypted pages and missing
		// summaries show an empty line.
		if (originalContent != null && encrypt_type == 0){
			holder.pageContent.setText(originalContent);
		}
		else{
			holder.pageContent.setText("");
		}
		// Skips thumbnail work when this recycled view last showed the same page at the same
		// version. Example: after setTrialRefreshPageId(12), binding page 12 reloads its thumbnail
		// and resets trialPageId to -1.
		if ((pageID != holder.pageID) || (ver != holder.ver)||pageID==trialPageId) {
			final String coverUrl = cursor.getString(cursor.getColumnIndex("p_cover_url"));
			if(encrypt_type==1){
				if(pageContent!=null){
					holder.thumbImg.setImageDrawable(null);
					holder.thumbImg.setBackgroundResource(R.drawable.unlocked_notes);
				}
				else{
					holder.thumbImg.setImageDrawable(null);
					holder.thumbImg.setBackgroundResource(R.drawable.encrypted_notes);
				}
			}
			else{
				// A cover URL starting with http or / counts as an image source. An existing
				// <pageID>.jpg in the thumb folder is loaded with the tag cleared; otherwise the
				// URL is fetched with the cache path left in the tag.
				if (coverUrl != null && (coverUrl.startsWith("http") || coverUrl.startsWith("/"))) {
					File file = new File(filePath.getPath() + "/" + pageID + ".jpg");
					if (file.exists()) {
						holder.thumbImg.setTag(null);
						new PageListImageDownloader().download(context, file.getPath(), holder.thumbImg, size, -1);
					} else {
						holder.thumbImg.setTag(file.getPath());
						new PageListImageDownloader().download(context, coverUrl, holder.thumbImg, size, -1);
					}
				} else {
					holder.thumbImg.setImageDrawable(null);
					holder.thumbImg.setBackgroundResource(R.drawable.page_thumb);
				}
			}
			trialPageId = -1;
		}
		// Runs on every bind, even when the block above was skipped, and overrides its thumbnail.
		// An encrypted page shows unlocked only when content and code are present and the MD5 of
		// p_encrypt_code equals p_encrypt_code_md5.
		String encrypt_code = cursor.getString(cursor.getColumnIndex("p_encrypt_code"));
		if (encrypt_type == 1) {
			if(pageContent!=null &&encrypt_code!=null && encrypt_code_MD5!=null &&MD5Enc.getMD5Digest(encrypt_code).equals(encrypt_code_MD5)){
				holder.thumbImg.setImageDrawable(null);
				holder.thumbImg.setBackgroundResource(R.drawable.unlocked_notes);
			}else{
				holder.thumbImg.setImageDrawable(null);
				holder.thumbImg.setBackgroundResource(R.drawable.encrypted_notes);
			}
		}

		
		// get authority of current page
		int bookID = cursor.getInt(cursor.getColumnIndex("p_bookid"));
		// One book query and one settings query per bind: the book's settings row gives the trial
		// flag, and its authority value gives the edit rights.
		Cursor bkCur = DBUtilityAP.queryBookByBookCID(context, bookID);
		int settingID = DBUtilityAP.getFieldID(bkCur, "book_setingID");
		Cursor settingCur = 	DBUtilityAP.querySettingsCursor(context, settingID);
		final boolean isTrialVersion = DBUtilityAP.getFieldID(settingCur, "Settings_TrialVersion") > 0;
		settingCur.close();
		final Authority.AuthSetting setting = Authority.getAuthSetting(DBUtilityAP.getFieldID(bkCur, "book_authority"));
		bkCur.close();

		final int encrypt = cursor.getInt(cursor.getColumnIndex("p_encrypt"));
		holder.encryptType = encrypt;
		final String content = cursor.getString(cursor.getColumnIndex("p_content"));
		// Without edit rights the settings controls are hidden and their listeners cleared, so a
		// recycled view cannot keep another page's menu.
		if (setting.bEdit) {
			final PageListViewHolder holder2 = holder;

			View.OnClickListener ocl = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LayoutInflater mInflater = LayoutInflater.from(context);
					ListView menu = (ListView) mInflater.inflate(R.layout.custom_menu, null);

					// Each entry is a string resource id that serves as both label and action key;
					// the item listener reads the clicked view's tag back as that id.
					List<Integer> menus = new ArrayList<Integer>();
					if (bookType != 60001) {
						menus.add(R.string.rename);
					}
					if (pageType != 10007) {
						menus.add(R.string.page_delete);
					}
					if (bookType != 60001) {
						if(!isTrialVersion){
							String publicLink2 = publicLink;
							if (publicLink2 == null || publicLink2.trim().equals(""))
								menus.add(R.string.page_make_public);
							else
								menus.add(R.string.page_share_public);						
							if (bookType != 60001) {
								if(verCompare==1 || verCompare==0 || verCompare==3)
									menus.add(R.string.img_quality);
							}
							if (encrypt == 1) {
									if(verCompare==1 || verCompare==0 || verCompare==3){
										menus.add(R.string.change_pwd);
										menus.add(R.string.decrypt);
									}
							} else {
								if(verCompare==1 || verCompare==0 || verCompare==3)
									menus.add(R.string.encrypt_page);
							}
							
						}
						
					}
					if (bookType != 60001) {
						menus.add(R.string.move_to);
					} else if (noteType == 30002) {
						if(verCompare==1 || verCompare==0 || verCompare==3)
							menus.add(R.string.page_restore);
					}
					// For an encrypted page lacking content or code, only delete, restore and the
					// password actions can remain. remove((Object) id) removes by value, not by
					// index.
					if ((content == null || encrypt_code == null) && encrypt == 1) {
						menus.remove((Object) R.string.rename);
						menus.remove((Object) R.string.img_quality);
						menus.remove((Object) R.string.page_share_public);
						menus.remove((Object) R.string.page_make_public);
						menus.remove((Object) R.string.move_to);
					}
					MenuAdapter mAdapter = new MenuAdapter(context, R.layout.custom_menu_item, R.id.item_text, menus);
					menu.setAdapter(mAdapter);

					menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Dismissing first triggers the dismiss listener, which restores the
							// row background before the action runs.
							pw.dismiss();
							int action = (Integer) view.getTag();
							switch (action) {
							case R.string.rename:
								PageUtility.renamePage(context, pageID, holder2.pageTitle.getText().toString());
								break;
							case R.string.page_delete:
								PageUtility.deletePage(context, pageID);
								break;
							case R.string.page_make_public:
							case R.string.page_share_public:

								new ReadPublicAsyncTask(context, pageID).execute();

								break;
							case R.string.move_to:
								PageUtility.movePage(context, pageID);
								break;
							case R.string.page_restore:
								// Restore needs a network connection; offline it only shows a
								// toast.
								if (!Connectivity.isConnected(context)) {
									Toast.makeText(context, R.string.recovery_offline, Toast.LENGTH_SHORT).show();
								} else {
									PageUtility.restorePage(context, pageID);
								}
								break;
							case R.string.img_quality:
								PageUtility.adjustQualityPage(context, pageID);
								break;
							case R.string.encrypt_page:
								PageUtility.encryptPage(context, pageID);
								break;
							case R.string.decrypt:
								PageUtility.decryptPage(context, pageID);
								break;
							case R.string.change_pwd:
								PageUtility.changePagePassword(context, pageID);
								break;
							}
						}
					});

					// The popup is 60% of the left layout width, for example 500 px gives 300 px;
					// outside TabletMainActivity the width is 0.
					int w = 0;
					if (context instanceof TabletMainActivity)
						w = ((TabletMainActivity) context).getLeftLayoutWidth();
					pw = new QnotePopupWindow(menu, (int) (w * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT, true);
					// A background drawable is set together with outside-touchable so a touch
					// outside the popup can dismiss it.
					pw.setBackgroundDrawable(new BitmapDrawable());
					pw.setOutsideTouchable(true);

					// While the popup is open the row shows bg_note_s; closing it puts back the
					// current-page or normal background.
					pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							if (isCurPage) {
								holder2.pageItem.setBackgroundResource(R.drawable.bg_note_c);
							} else {
								holder2.pageItem.setBackgroundResource(R.drawable.note_item);
							}
						}
					});
					holder2.pageItem.setBackgroundResource(R.drawable.bg_note_s);
					pw.showAsDropDown(holder2.settingBtn);
				}
			};

			holder.settingLayout.setVisibility(View.VISIBLE);
			holder.settingBtn.setVisibility(View.VISIBLE);
			holder.settingLayout.setOnClickListener(ocl);
			holder.settingBtn.setOnClickListener(ocl);
		} else {
			holder.settingLayout.setVisibility(View.GONE);
			holder.settingBtn.setVisibility(View.GONE);
			holder.settingLayout.setOnClickListener(null);
			holder.settingBtn.setOnClickListener(null);
		}

		// Stored after binding so the next bind of this view can tell whether the thumbnail must
		// be reloaded.
		holder.pageID = pageID;
		holder.ver = ver;

		view.setTag(holder);
	}
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater mInflater = LayoutInflater.from(context);
		View v = mInflater.inflate(R.layout.page_list_item2, parent, false);
		return v;
	}
	/**
	 * The next bind of this page redraws its thumbnail even if its id and version match the
	 * holder's.
	 */
	public void setTrialRefreshPageId(int pageId){
		trialPageId=pageId;
	}
	/**
	 * Shows a spinner, reads the page from the server in the background, and on success passes the
	 * returned public link and pass code to PageUtility.publicPage.
	 */
	private class ReadPublicAsyncTask extends AsyncTask<Object, Object, Object> {
		private GlobalSettingsApplication loginInfo;
		private Context context;
		private ProgressDialog mDialog = null;
		private int pageID;
		private boolean success = false;

		private String public_link = null;
		private String pass_code = null;
		/**
		 * The dialog's Cancel button cancels the task; AsyncTask then skips onPostExecute, so
		 * publicPage is not called.
		 */
		private DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				ReadPublicAsyncTask.this.cancel(true);
				if (mDialog != null)
					mDialog.dismiss();
			}

		};

		/**
		 * Unlike the adapter, this constructor accepts only an Activity context.
		 */
		public ReadPublicAsyncTask(Context context, int pageID) {
			this.loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
			this.pageID = pageID;
			this.context = context;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The server page id and the encryption code are read from the local page row, because
			// the server call needs both.
			Cursor pgCur = DBUtilityAP.queryPageByPageCID(context, pageID);
			final int mServerPageID = DBUtilityAP.getFieldID(pgCur, "sp_id");
			final String encrypt_code = DBUtilityAP.getFieldText(pgCur, "p_encrypt_code");
			pgCur.close();

			// Without a logged-in user no request is made, success stays false, and the dialog
			// simply closes.
			if (loginInfo != null && loginInfo.getUser_2() != null) {
				PageApi pageApi = new PageApi(loginInfo.getHost());
				ReturnMessage<ReadPageOutput> response = pageApi.readWithEncryptCode(loginInfo.getUser_2().getSid(), mServerPageID, encrypt_code);
				
				// Only status 0 counts as success; any other status leaves the link and pass code
				// null.
				if(response.getStatus().intValue() == 0){
					success = true;
					public_link = response.getData().getPublic_link();
					pass_code = response.getData().getPass_code();
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mDialog = new ProgressDialog(context);
			mDialog.setMessage(context.getResources().getString(R.string.processing));
			// Back and outside touches cannot close the dialog; only the Cancel button or task
			// completion dismisses it.
			mDialog.setCancelable(false);
			mDialog.setButton(context.getResources().getString(R.string.cancel), cancelButtonListener);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (mDialog != null)
				mDialog.dismiss();

			// The page is made public only after a successful server read.
			if (success)
				PageUtility.publicPage(context, pageID, public_link, pass_code);
		}

	}
}
