package com.zendavel.qnote.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QFragmentActivity;
import com.zendavel.qnote.bookview.MenuAdapter;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.media.FileUtility;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.ServerClientXmlMap;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.ui.QnotePopupWindow;
import com.zendavel.qnote.utility.AttachViewPagerFragment;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.ContactUtils;
import com.zendavel.qnote.utility.DomBuilder;
import com.zendavel.qnote.utility.EditorItemViewTag;
import com.zendavel.qnote.utility.GetAttachFileMachine;
import com.zendavel.qnote.utility.GetImageMachine;
import com.zendavel.qnote.utility.ImageFragment;
import com.zendavel.qnote.utility.ModelUtility;
import com.zendavel.qnote.utility.PageInfoData;
import com.zendavel.qnote.utility.Parameter;
import com.zendavel.qnote.utility.PathUtility;
import com.zendavel.qnote.xmltransformer.AttributePair;
import com.zendavel.qnote.xmltransformer.EditorViewerToXMLMachine;
import com.zendavel.qnote.xmltransformer.XMLParsingMachine;
import com.zendavel.qnote.xmltransformer.XMLToEditorViewerMachine;
import com.zendavel.qnote.xmltransformer.XMLValidCheckMachine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import com.zendavel.qnote.sync.SyncParameter;

public class QNoteEditorActivity extends QFragmentActivity
{
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult;
	 * SELECTATTACHEDFILE_RESULT_CODE (2) is the third code and must stay distinct from these two.
	 */
	private final        int                 GET_IMG_FROM_GALLERY    = 0;
	private final        int                 GET_IMG_FROM_CAMERA     = 1;
	/**
	 * Application object cast in onCreate; it supplies the setting ID, the trial flag, the user
	 * name and the all-upload switch used when saving.
	 */
	private              GlobalSettingsApplication loginInfo               = null;
	Context            m_context               = null;
	LayoutInflater     inflater                = null;
	ListView           settingMenu             = null;
	List<String>       autoCompleteTagList          = null;
	List<QNoteEditorTag.TagText>      allTagsList             = null;
	/**
	 * Screen size in pixels, captured once in onCreate and kept static, so every instance of the
	 * editor shares the last measured values. scanAllLayout and the image sizing read these
	 * values; a rotation does not re-measure them.
	 */
	static int mWidth                          = 0;
	static int mHeight                         = 0;
	/**
	 * Image ratio chosen in onCreate from the orientation: 10.0 when wider than tall and 5.0
	 * otherwise. It is reachable only through the two static accessors below.
	 */
	static double IMG_RATIO                         = 0;
	/**
	 * Side of the square attachment thumbnails: screen height divided by twelve, so a screen 1200
	 * px tall gives 100 px thumbnails.
	 */
	private int THUMB_IMAGE_HEIGHT;
	PageInfoData       mPageInfo;
	View.OnClickListener levelBtnOnClickListener;
	RelativeLayout     mainEditorLayout        = null;          // added layout
	RelativeLayout     editorToolBarLayout     = null;
	QNoteEditorPageLayout    editorPageLayout        = null;
	LinearLayout        attachScrollLayout      = null;
	/**
	 * Attachments to be written on save. m_attachHandler appends each thumbnail's tag, and
	 * getImgFromCamera appends inline photos directly, so this list can hold more entries than the
	 * thumbnail strip shows. It is also handed to EditorViewerToXMLMachine when the page is
	 * serialised.
	 */
	ArrayList<Parameter.AttachTag>      pathArray;
	Handler            m_focusHandler          = null;
	Handler            m_selectionHandler      = null;
	Handler            m_attachHandler         = null;
	Handler            m_textHandler           = null;
	Handler            m_pageScrollHandler     = null;

	HorizontalScrollView toolbarScrollView          = null;
	Button               toolbarLeft                = null;
	Button               toolbarRight               = null;
	ToggleButton         btnCheckbox                = null;
	ToggleButton         btnBullet                  = null;
	ToggleButton         btnNumBullet               = null;
	ToggleButton         btnBold                    = null;
	ToggleButton         btnItalic                  = null;
	ToggleButton         btnUnderLine               = null;
	PopupWindow          popupWindow                = null;


	TextView             bookTitle               = null;
	TextView             noteTitle               = null;
	EditText             pageTitle               = null;
	Button               btnToLeft               = null;
	Button               btnToRight              = null;
	Button               btnEditedOk             = null;
	Button               btnAddPhoto             = null;
	Button               btnAddVoice             = null;
	Button               btnAddCalendar          = null;
	Button               btnSetting              = null;
	Button               btnBack                 = null;
	RelativeLayout       backLayout              = null;
	QNoteEditorScrollView      pageScroll              = null;
	TextView             editorBottom            = null;
	private TextWatcher  pageTitleWatcher          = null;
	
	QnotePopupWindow     settingPopupWindow      = null;
	/**
	 * Set true by m_textHandler after it has applied pending styles; no code in this class reads
	 * it.
	 */
	boolean              bNotDetectText          = false;
	/**
	 * prePos holds the caret position recorded when a style button is pressed with no selection;
	 * m_textHandler later styles the text from it to the new caret, then resets it to -1.
	 */
	int                  preItemIdx              = -1;
	int                  preLength               = -1;
	int                  prePos                  = -1;
	/**
	 * Version number of the page passed in by the caller. The "keep" branch of the version dialog
	 * replaces it with the stored version, and the "cover" branch passes it on to the reopened
	 * editor.
	 */
	int                  pageVer                 = -1;
	/**
	 * Scroll offset seen on the previous poll of m_pageScrollHandler. Two equal readings in a row
	 * mean scrolling has stopped. It starts at -1, which no real offset equals, so the first poll
	 * always polls again.
	 */
	int                  lastScrollY             = -1;
	/**
	 * Cache folder for downloaded images, created fresh by findViews. It stays null when external
	 * storage is removed or the folder can't be made, and then downloadImage and
	 * ImagePreDownloadTask assign no cache names.
	 */
	String               temp_file_folder        = null;
	/**
	 * Maps each image URL to the local file name it is cached under. Every read and write goes
	 * through `mutex`, because both the background pre-download task and the UI thread use it.
	 */
	HashMap<String,String>     tempImgMap              = new HashMap<String, String>();
	QNoteEditorEditItemLayout topItem                 = null;
	QNoteEditorEditItemLayout bottomItem              = null;
	/**
	 * Cleared in onDestroy; ImagePreDownloadTask checks it on every loop step and stops walking
	 * the page once the activity is gone.
	 */
	boolean              isEditorExist           = false;
	private ImageFragment         imageFragment           = null;
    private CalendarFragment      calendarFragment        = null;
    private GetImgFromInternetTask imgFromInternetTask;
    private Authority.AuthSetting            setting                 = null;
    private AttachViewPagerFragment attachViewPagerFragment;
    long                 escapeTime              = 0;
    /**
     * Lock guarding tempImgMap between ImagePreDownloadTask.doInBackground and downloadImage.
     */
    Object               mutex                   = new Object();
    int                  currentFocusItemPosition= 0;
    /**
     * Encryption code supplied for a new page. handleSavePage stores it on the page only when
     * add_page_remember_code is set; otherwise it is copied into encrypt_code_tmp and returned to
     * the caller in the result bundle.
     */
    String               add_page_encrypt_code   = null;
    String               encrypt_code_tmp        = null;
    boolean              add_page_remember_code  = false;
    /**
     * Page ID from the launching bundle, or -1 for a new page. It is passed to the attachment
     * viewer fragment.
     */
    private int                  mPageID                 = -1;
    /**
     * Entries shown by the attachment viewer. onCreate adds one per stored attachment row, and
     * m_attachHandler adds one for each new tag whose path is not already listed. The click
     * handler of a non-absolute-path thumbnail looks up its file name here by its position in the
     * strip.
     */
    public final ArrayList<AttachViewPagerFragment.AttachItem> attachItemList          = new ArrayList<AttachViewPagerFragment.AttachItem>();
    /**
     * Upload limit checked before saving: 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    private long TEN_MB_IN_BYTE= 10 * 1024 * 1024;
    private static final int SELECTATTACHEDFILE_RESULT_CODE = 2;
    /**
     * Set by the over-10-MB dialog when the user picks saving the page alone; handleSavePage then
     * skips writing attachment rows.
     */
    private boolean onlySavePage = false;
    /**
     * Orientation code kept by onCreate and onConfigurationChanged: 0 for landscape, 1 otherwise.
     */
    int                  currentConfigure                = -1;
    String               m_content                       = null;
	/**
	 * Back closes the top-most overlay first. The image and calendar fragments are added without a
	 * back stack entry, so they are removed here by hand. The attachment viewer is added with
	 * addToBackStack, so the default back handling pops it. With no overlay open, back asks before
	 * leaving the editor.
	 */
	@Override
	public void onBackPressed()
	{
		FragmentManager fragmentManager = ((FragmentActivity) m_context).getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if(imageFragment!=null&&imageFragment.isAdded())
		{
			fragmentTransaction.remove(imageFragment);
			fragmentTransaction.commit();
		}
		else if(calendarFragment!=null&&calendarFragment.isAdded())
		{
			fragmentTransaction.remove(calendarFragment);
			fragmentTransaction.commit();
		}
		else if(attachViewPagerFragment!=null && attachViewPagerFragment.isAdded())
		{
			super.onBackPressed();
		}
		else
		{
			// Leaving from here never saves: OK only finishes the activity, and Cancel keeps the
			// editor open.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this.m_context);
	  		dialog.setTitle(this.m_context.getResources().getString(R.string.save_handle_title));
	  		dialog.setMessage(this.m_context.getResources().getString(R.string.save_handle_msg));
	  		dialog.setPositiveButton(this.m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			});
	  		dialog.setNegativeButton(this.m_context.getResources().getString(R.string.cancel), null);
	  		dialog.show();
		}
	}
   
	/**
	 * Records the new orientation code and rescans the items, because the visible bounds change
	 * and images may now need loading or clearing.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d("orientation","ORIENTATION_LANDSCAPE");
            currentConfigure = 0;
        } else {
        	Log.d("orientation","ORIENTATION_VERTICAL");
            currentConfigure = 1;
        }
		scanAllLayout();
	}
	 

	@Override
    protected void onResume()
    {
		super.onResume();
		
	}
	/**
	 * Unregisters the version handler by passing -1 and null, deletes the image cache folder, and
	 * clears isEditorExist so a running pre-download loop stops at its next step.
	 */
	@Override
    protected void onDestroy()
    {
		super.onDestroy();
		QNoteSyncMachine2.setVerSetting(-1,null);
		if(temp_file_folder != null){
			File file = new File(temp_file_folder);
			FileUtility.deleteFile(file);
		}
		isEditorExist = false;
    }
	
	/**
	 * Static, so the ratio set by the latest editor instance is what every reader sees.
	 */
	public static void setImageIMG_RATIO(double k)
	{
		IMG_RATIO = k;
	}
	
	public static double getImageIMG_RATIO()
	{
		return IMG_RATIO;
	}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	    // Builds the editor in a fixed order: bind views, create the handlers, measure the screen,
	    // then fill the editor from the launching bundle. A bundle with a page ID loads that page;
	    // one without prepares a new page and may start a camera, voice, attachment or template
	    // flow. initListener runs after the book query so the menu can depend on the book's
	    // authority, and initEditText runs last to ensure at least one text item exists.
	    super.onCreate(savedInstanceState);
	    this.setContentView(R.layout.qnote_editor_layout);
	    this.isEditorExist = true;
	    this.loginInfo     = (GlobalSettingsApplication)this.getApplication();
	    this.m_context     = this;
	    findViews();
	    initHandler();
	    
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
         
        // 於是我們就可以透過 DisplayMetrics 物件的成員變數值，取得螢幕的高、寬與解析度。
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;
        
        // Example: a 1280 x 800 screen is landscape, giving code 0 and ratio 10.0; an 800 x 1280
        // screen gives code 1 and ratio 5.0.
        if (mWidth > mHeight)
        {
        	currentConfigure = 0;
        	setImageIMG_RATIO(10.0);
        }
        else
        {
        	currentConfigure = 1;
        	setImageIMG_RATIO(5.0);
        }
        
        THUMB_IMAGE_HEIGHT = mHeight/12;
        
        // Starts from an empty layout and attachment list, so only the loaded XML and attachment
        // rows fill them.
        editorPageLayout.removeAllViews();
        pathArray.clear();
        
        this.mPageInfo       = new PageInfoData();
        
        autoCompleteTagList       = new ArrayList<String>();
        allTagsList          = new ArrayList<QNoteEditorTag.TagText>();
        
        ArrayList<Parameter.AttachTag> attachList = new ArrayList<Parameter.AttachTag>();

        // Every value read from this bundle has a default, so a missing key makes the editor
        // behave as if there were no book, note or page.
        Bundle editorBundle = this.getIntent().getBundleExtra("pageEditorBundle");    //get Bundled extra value from page list
        if(editorBundle != null)
        {
            mPageID            = editorBundle.getInt("pageID",-1);
            int noteID         = editorBundle.getInt("noteID",-1);
            int bookID       = editorBundle.getInt("bookID",-1);
            int pageID           = mPageID;
            add_page_encrypt_code        = editorBundle.getString("encrypt_code", null);
            encrypt_code_tmp             = editorBundle.getString("encrypt_code_tmp", null);
            add_page_remember_code       = editorBundle.getBoolean("add_page_remember_code", false);

            // Loads the tag lists before any dialog can use them; with pageID -1 no stored tag is
            // marked as checked.
            this.getAllTags(pageID);

            // The book's authority value becomes `setting`, and initListener shows the tag menu
            // entry only when that setting marks the user as owner.
            if(bookID != -1)
            {
                Cursor bookCur = DBUtilityAP.queryBookByBookCID(m_context, bookID);
                bookCur.moveToFirst();
                if(bookCur.getCount() != 0)
                {
                    bookTitle.setText(bookCur.getString(bookCur.getColumnIndex("book_name")));
                    int auth = bookCur.getInt(bookCur.getColumnIndex("book_authority"));
                    setting = Authority.getAuthSetting(auth);
                }
                bookCur.close();
            }
            if(noteID != -1)
            {
                Cursor noteCur = DBUtilityAP.queryNoteByNoteCID(m_context,noteID);
                noteCur.moveToFirst();
                if(noteCur.getCount() != 0)
                {
                    noteTitle.setText(noteCur.getString(noteCur.getColumnIndex("note_name")));
                }
                noteCur.close();
            }
            // For an existing page the stored XML is rendered into the layout. Its attachment rows
            // are fed to GetAttachFileMachine, which builds each thumbnail and hands it to
            // m_attachHandler. A version handler is also registered for this page.
            if(pageID != -1)
            {
                pageVer = editorBundle.getInt("pageVersion", -1);
                Cursor pageCur = DBUtilityAP.queryPageByPageCID(m_context, pageID);
                if(pageCur != null && pageCur.getCount() != 0)
                {
                    pageCur.moveToFirst();

                    String content = pageCur.getString(pageCur.getColumnIndex("p_content"));
                    
                    m_content = content;

                    mPageInfo = new PageInfoData(pageCur);

                    if(mPageInfo.getPageName() != null && !mPageInfo.getPageName().equals(""))
                    {
                    	pageTitle.setText(mPageInfo.getPageName());
                    }
                    
                    // A failed conversion calls finish(), but the rest of onCreate still runs to
                    // the end before the activity closes.
                    if(XMLToEditorViewerMachine.convert(content, editorPageLayout, attachList) == false)
                    {
                    	Toast.makeText(m_context, m_context.getResources().getString(R.string.content_transform_fail), Toast.LENGTH_LONG).show();
                    	finish();
                    }

                    // Each row becomes a tag marked as attached. GetAttachFileMachine builds its
                    // thumbnail and posts it to m_attachHandler, which adds the tag to pathArray.
                    // The viewer entry is built here straight from the same row.
                    Cursor attachCur = DBUtilityAP.queryAttachByPageCID(m_context, pageID);
                    attachCur.moveToFirst();
                    for(int i=0;i<attachCur.getCount();++i)
                    {
                    	float[] size = {THUMB_IMAGE_HEIGHT,THUMB_IMAGE_HEIGHT};
                    	Parameter.AttachTag tag = new Parameter.AttachTag(attachCur);
                    	tag.bAttached = true;
                    	GetAttachFileMachine.getAttach(m_context, m_attachHandler, THUMB_IMAGE_HEIGHT, tag);
                    	AttachViewPagerFragment.AttachItem attachItem = new AttachViewPagerFragment().new AttachItem(attachCur);
                    	attachItemList.add(attachItem);
                    	attachCur.moveToNext();
                    }
                    attachCur.close();
                    
                    // Registered with the sync machine for this page; on any message it re-reads
                    // the stored page row and asks the user how to proceed. "Cover" reopens the
                    // editor on the stored content, and "edit" offers saving as a new page or
                    // keeping this edit on top of the stored version.
                    Handler versionHandelr = new Handler(){
                        @Override
                        public void handleMessage(Message msg)
                        {
                            Cursor pgCur = DBUtilityAP.queryPageByPageCID(m_context, mPageInfo.getPageID());
                            
                    		final int pageID = DBUtilityAP.getFieldID(pgCur, "cp_id");
            	    		final int noteID = DBUtilityAP.getFieldID(pgCur, "p_noteid");
            	    		final int bookID = DBUtilityAP.getFieldID(pgCur, "p_bookid");
            	    		final int ver = DBUtilityAP.getFieldID(pgCur, "p_ver");
            	    		final String content = DBUtilityAP.getFieldText(pgCur, "p_content");
            	    		
                            AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
                            dialog.setTitle(m_context.getResources().getString(R.string.version_update_title));
                            dialog.setMessage(m_context.getResources().getString(R.string.version_update_msg));

                            dialog.setPositiveButton(m_context.getResources().getString(R.string.version_update_cover),
                                    new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Chooses the editor for the stored content: if its
                                            // body passes XMLValidCheckMachine the full editor
                                            // reopens the page, otherwise the partial editor opens
                                            // it. This editor then finishes, so the unsaved edits
                                            // are dropped.
                                            if (mPageInfo.getPageID() >= 0)
                                            {
                                            	String bodyXmlString = content;
                                                if (bodyXmlString != null)
                                                {
                                                   // Reduces the stored document to its body element
                                                   // before validation; see
                                                   // buildContentPageHtmlAndSetBodyXmlString.
                                                   bodyXmlString = buildContentPageHtmlAndSetBodyXmlString(bodyXmlString);
                                                }
                                                if(XMLValidCheckMachine.check(bodyXmlString)){
                                                	Intent intent = new Intent(m_context, QNoteEditorActivity.class);
                                                    Bundle bundle = new Bundle();
                                                    intent.putExtra("pageEditorBundle", bundle);
                                                    bundle.putInt("pageID", pageID);
                                                    bundle.putInt("noteID", noteID);
                                                    bundle.putInt("bookID", bookID);
                                                    bundle.putInt("pageVersion", pageVer);
                                                    intent.putExtras(bundle);
                                                    m_context.startActivity(intent);
                                                }else{
                                                	Intent intent = new Intent(m_context, QNoteEditorPartialEditorActivity.class);
                                                    Bundle bundle = new Bundle();
                                                    intent.putExtra("pageEditorBundle", bundle);
                                                    bundle.putInt("pageID", pageID);
                                                    bundle.putInt("noteID", noteID);
                                                    bundle.putInt("bookID", bookID);
                                                    intent.putExtras(bundle);
                                                    m_context.startActivity(intent);
                                                }
                                                ((Activity)m_context).finish();
                                            }
                                        }
                                    });

                            dialog.setNegativeButton(m_context.getResources().getString(R.string.version_update_edit),
                                    new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            AlertDialog.Builder dialogEdit = new AlertDialog.Builder(m_context);
                                            dialogEdit.setTitle(m_context.getResources().getString(R.string.version_update_edit_title));
                                            dialogEdit.setMessage(m_context.getResources().getString(R.string.version_update_edit_msg));

                                            dialogEdit.setPositiveButton(m_context.getResources().getString(R.string.version_update_edit_new_page),
                                                    new DialogInterface.OnClickListener(){
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            // Swaps in a fresh page info that keeps only the
                                                            // book, note and setting IDs, the same state
                                                            // onCreate builds for a page opened without an ID,
                                                            // so the current text is saved as a separate page.
                                                            mPageInfo = new PageInfoData();
                                                            mPageInfo.setBookID(bookID);
                                                            mPageInfo.setNoteID(noteID);
                                                            mPageInfo.setSettingID(loginInfo.getSettingID());
                                                        }
                                                    });

                                            dialogEdit.setNegativeButton(m_context.getResources().getString(R.string.version_update_edit_keep),
                                                    new DialogInterface.OnClickListener(){
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            // "Keep" takes the stored version number as the base
                                                            // for this edit; the save writes mPageInfo's version.
                                                            pageVer = ver;
                                                            mPageInfo.setVer(ver);
                                                        }
                                                    });
                                            dialogEdit.setCancelable(false);

                                            dialogEdit.show();
                                        }
                                    });
                            dialog.setCancelable(false);
                            dialog.show();
                            pgCur.close();
                        }
                    };
                    // From now on the sync machine can reach versionHandelr for this page;
                    // onDestroy undoes this registration.
                    QNoteSyncMachine2.setVerSetting(pageID,versionHandelr);
                }

                pageCur.close();
                // Starts caching remote images in the background once the layout holds the loaded
                // items.
                new ImagePreDownloadTask().execute();
            }
            else
            //(pageID == -1)
            {
                // New page: only the owning book, note and setting are known until the first save
                // inserts the row.
                this.mPageInfo.setBookID(bookID);
                this.mPageInfo.setNoteID(noteID);
                this.mPageInfo.setSettingID(loginInfo.getSettingID());
                // check the requested page type and start the matching action
                int type = editorBundle.getInt("pageType", -1);
                // Page types above 0 start the matching flow at once; results come back through
                // onActivityResult or m_attachHandler. A template page is rendered from the XML
                // passed in the bundle.
                if (type > 0) {
                	
                	switch (type) {
					case Parameter.TYPE_CAMERA_PAGE:
						 initCamera();
						break;
					case Parameter.TYPE_VOICE_PAGE:
						 this.doVoiceRecord();
						break;
					case Parameter.TYPE_ATTACHMENT_PAGE:
						addAttach();
						break;
					case Parameter.TYPE_TEMPLATE_PAGE:
						String xml = editorBundle.getString("templateXML");
	                    if(XMLToEditorViewerMachine.convert(xml, editorPageLayout, attachList) == false)
	                    {
	                    	Toast.makeText(m_context, m_context.getResources().getString(R.string.content_transform_fail), Toast.LENGTH_LONG).show();
	                		finish();
	                    }
						break;
					default:
						break;
					}
                }

                // Trial sessions reset the widget type to -1 whenever a new page is started.
                if(loginInfo.getIsTrialVersion()) {
                    loginInfo.setWidgetType(-1);
                }
            }
        }

        initListener();
        Log.d("oncreate","initEditText");
        initEditText(this.currentConfigure);

    }
	
    /**
     * Returns true without adding any items, so the options menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}
	
	/**
	 * Cancelled results end here, so the branches below assume `data` is present. Gallery and
	 * camera results ask whether the image goes into the page body or into the attachments; a
	 * picked file always becomes an attachment.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		
		switch(requestCode)
		{
			// Local gallery picks are resolved to a file path first so videos can be refused; the
			// two remote content prefixes skip this test, because their files are only copied
			// locally later by GetImgFromInternetTask.
			case GET_IMG_FROM_GALLERY:
			{
				final Uri uri = data.getData();
				if (!uri.toString().startsWith("content://com.google.android.apps.photos.content")
					&& !uri.toString().startsWith("content://com.google.android.apps.docs.storage")) 
				{
					String picturePath = PathUtility.getPathFromUri(m_context, uri);
					if (picturePath != null ? checkIsVideo(picturePath) : false) {
						AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		    			builder.setTitle(m_context.getResources().getString(R.string.file_not_support_title));
		    			builder.setMessage(m_context.getResources().getString(R.string.video_not_support_msg));
		    			builder.setPositiveButton(m_context.getResources().getString(R.string.str_ok), null);
		    			final AlertDialog dialog = builder.create();
		    			dialog.show();
		    			break;
					}
				}
				// The positive button places the image inline in the page, the negative one adds
				// it as an attachment; both go through getImgFromGallery.
				AlertDialog.Builder dialog = new AlertDialog.Builder(this.m_context);
				if(uri!=null){
			        dialog.setTitle(m_context.getResources().getString(R.string.img_handle_title));
					dialog.setMessage(m_context.getResources().getString(R.string.img_handle_msg));
					dialog.setPositiveButton(m_context.getResources().getString(R.string.img_handle_in_content), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							getImgFromGallery(data, false);
						}
					});
					dialog.setNegativeButton(m_context.getResources().getString(R.string.img_handle_in_attach), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							getImgFromGallery(data, true);
						}
					});
					dialog.show();
				}
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						imgFromInternetTask.cancel(true);
					};
				});
				break;
			}
			// Same choice for camera shots; getImgFromCamera reads the list of file paths the
			// camera activity returned.
			case GET_IMG_FROM_CAMERA:
				AlertDialog.Builder dialog = new AlertDialog.Builder(this.m_context);
				dialog.setTitle(this.m_context.getResources().getString(R.string.img_handle_title));
				dialog.setMessage(this.m_context.getResources().getString(R.string.img_handle_msg));
				dialog.setPositiveButton(this.m_context.getResources().getString(R.string.img_handle_in_content), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						getImgFromCamera(data,false);
					}
				});
				dialog.setNegativeButton(this.m_context.getResources().getString(R.string.img_handle_in_attach), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						getImgFromCamera(data,true);
					}
				});
				dialog.show();
				
				break;
				
			// The remote prefixes are downloaded as attachments. Contact lookup URIs are turned
			// into a vCard file by ContactUtils, and other URIs are resolved to a path. A null
			// path from either route shows the invalid-URL dialog and adds nothing.
			case SELECTATTACHEDFILE_RESULT_CODE:
				
				Uri selectedUri = data.getData();
				
				if(selectedUri != null && (selectedUri.toString().startsWith("content://com.google.android.apps.photos.content")
						|| selectedUri.toString().startsWith("content://com.google.android.apps.docs.storage"))) {
					getImgFromGallery(data, true);
				} 
				else {
					String FilePath = null;
						if (selectedUri.toString().startsWith("content://com.android.contacts/contacts/lookup/")) {
							try {
								FilePath = ContactUtils.createVCard(this, selectedUri);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							FilePath = PathUtility.getPathFromUri(m_context, selectedUri);
						}
					if (FilePath == null) {
						invalidUrlDialog(m_context);
						break;
					}

					// The attachment type comes from the file extension through
					// QNoteSyncMachine2.getFileType. The size is read only for absolute paths, so
					// other paths keep the tag's default size. The finished tag reaches pathArray
					// through m_attachHandler.
					final Parameter.AttachTag tag = new Parameter.AttachTag();
					String ext = FilenameUtils.getExtension(FilePath);
					Log.d("SELECTATTACHEDFILE_RESULT_CODE", "  FilePath:::ext "+ext);
					if(ext.equals(""))
					{
						Log.d("SELECTATTACHEDFILE_RESULT_CODE", "  FilePath:::ext \"\"" +ext);
					}
					final String name = FilenameUtils.getName(FilePath);
					tag.type = QNoteSyncMachine2.getFileType(ext);
					tag.path = FilePath;
					tag.bAttached = true;
					if(tag.path.startsWith("/")){
						File file = new File(tag.path);
						if(file!=null)
						tag.size = (int)file.length();
					}
					tag.filename= name;
					tag.ext=ext;
					GetAttachFileMachine.getAttach(m_context, m_attachHandler, THUMB_IMAGE_HEIGHT, tag);
				}
			// The file case has no break, so it runs on into this default, which does nothing
			// more.
			default:
				break;
		}
	}
	
	public String getRealPathFromURI(Context context, Uri contentUri) 
	{
		Cursor cursor = null;
		String path;
	    if(contentUri.toString().startsWith("content://"))
	    {
		    try 
		    { 
		    	final String[] proj = { MediaStore.Images.Media.DATA };
		    	cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
		    	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    	cursor.moveToFirst();
		    	Log.d("SELERESULT_CODE", "  FilePath:::::::::"+cursor.getString(column_index));
		    	path = cursor.getString(column_index);
		    } 
		    finally 
		    {
		    	if (cursor != null) 
		    	{
		    		cursor.close();
		    	}
		    }
	    }
	    else
	    {
	    	Log.d("SELERESULT_CODE", "  contentUri.getPath():: :::"+contentUri.getPath());
	    	path = contentUri.getPath();
	    }
	    return path;
	}
	/**
	 * Last path segment only, e.g. /sdcard/Qnotes/a.txt gives a.txt.
	 */
	public String getFileName(String filePath) {
		final File f = new File(filePath);
		String filename = f.getName();
	    return filename;
	}
	
	/**
	 * The remote prefixes are copied to local storage by GetImgFromInternetTask, and only while
	 * the device is connected; other URIs are resolved to a path and placed directly. A null path
	 * ends at the invalid-URL dialog in setImgToEditor.
	 */
	private void getImgFromGallery(Intent data, boolean bAttach)
	{
		Uri uri = data.getData();
		if (uri.toString().startsWith("content://com.google.android.apps.photos.content")
				|| uri.toString().startsWith("content://com.google.android.apps.docs.storage")) {
			if (Connectivity.isConnected(m_context)) {
				imgFromInternetTask = new GetImgFromInternetTask(uri, bAttach);
				imgFromInternetTask.execute();
			}
			else {
				Toast.makeText(m_context, m_context.getResources().getString(R.string.no_Network_to_download_photo), Toast.LENGTH_LONG).show();
			}
		} else {
			String picturePath = PathUtility.getPathFromUri(m_context, uri);
			setImgToEditor(picturePath,bAttach);
			
		}
	}
	
	/**
	 * Case-insensitive suffix test on the path, e.g. /x/Clip.MP4 matches ".mp4"; a null path is
	 * not a video.
	 */
	private boolean checkIsVideo(String picturePath) {
		String[] videoFormat = new String[] {".avi", ".divx", ".mp4", ".mkv", ".xvid", ".mpg", ".mpeg", "m4v", ".mov",	".rm", ".rmvb", ".wmv"};
		if (picturePath != null) {
			for(String str : videoFormat) {
				if (picturePath.toLowerCase().endsWith(str))
					return true;
			}
		}
		return false;
	}
	
	 /**
	  * Reads the provider's display name for the URI. It returns null when the provider has none
	  * or the query throws, and the cursor is closed in both cases.
	  */
	 private String getDocName(Uri uri) {
	    
	    Cursor cursor = null;
	    String fileName = null;
	    
	    try {
	        cursor =  getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME}, null, null,null);
	        if (cursor != null && cursor.moveToFirst()) {
	            fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    if (cursor != null) {
	        cursor.close();
	    }
	    return fileName;
	}
	   
	/**
	 * Takes the text after the last dot and asks MimeTypeMap whether it is known, e.g. report.pdf
	 * checks "pdf". A name with no dot is looked up whole, so "notes" is tested as the extension
	 * "notes".
	 */
	private boolean hasValidExtension(String filename){
		String[] filenameArray = filename.split("\\.");
	    String extension = filenameArray[filenameArray.length-1];
	    MimeTypeMap mime = MimeTypeMap.getSingleton();
	    return mime.hasExtension(extension);
	}
	
	/**
	 * Attach mode sends a type-3 tag through GetAttachFileMachine. Inline mode adds an image item
	 * whose attributes are src = path and width = 90%, the same attributes setImgToEditor writes.
	 */
	private void setVideoToEditor(String picturePath, boolean inAttach){
		if (picturePath == null){
			invalidUrlDialog(m_context);
		} else {
			if(inAttach) {
				Parameter.AttachTag tag = new Parameter.AttachTag();
		
				Log.d("picturePath", ""+picturePath);
				tag.path = picturePath;
				tag.type=3;
				tag.bAttached = inAttach;
				if(tag.path.startsWith("/")){
					File file = new File(tag.path);
					if(file!=null)
					tag.size = (int)file.length();
				}
				GetAttachFileMachine.getAttach(m_context, m_attachHandler, THUMB_IMAGE_HEIGHT, tag);
			} else {
				
				final float[] fs = {mWidth  * 0.8f, mHeight * 0.6f};
				QNoteEditorEditItemLayout itemImageEditor = (QNoteEditorEditItemLayout) this.inflater.inflate(R.layout.edit_item_img, null);
				ArrayList<AttributePair> list = new ArrayList<AttributePair>();
				AttributePair attr1 = new AttributePair();
				attr1.name="src";
				attr1.value=picturePath;
				AttributePair attr2 = new AttributePair();
				attr2.name="width";
				attr2.value="90%";
				list.add(attr1);
				list.add(attr2);
				itemImageEditor.setTag(R.string.img_attribute,list);
				itemImageEditor.setTag(R.string.img_url, picturePath);
				this.editorPageLayout.addEditItem(itemImageEditor);
				// The listener removes itself after the first layout pass, so scanAllLayout runs
				// once, at a point where the new item already has real bounds.
				itemImageEditor.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
					@Override
					public void onLayoutChange(View v, int left,
							int top, int right, int bottom, int oldLeft,
							int oldTop, int oldRight, int oldBottom) {
						scanAllLayout();
						v.removeOnLayoutChangeListener(this);
					}});
			}
		}
	}
	
	/**
	 * Documents always go to the attachment strip with type 4, never into the page body.
	 */
	private void setDocToEditor(String path){
		Parameter.AttachTag tag = new Parameter.AttachTag();
		Log.d("path", ""+path);
		tag.path = path;
		tag.type = 4;
		tag.bAttached = true;
		if(tag.path.startsWith("/")){
			File file = new File(tag.path);
			if(file!=null)
			tag.size = (int)file.length();
		}
		GetAttachFileMachine.getAttach(m_context, m_attachHandler, THUMB_IMAGE_HEIGHT, tag);
	}
	
	/**
	 * Audio always goes to the attachment strip with type 2.
	 */
	private void setAudioToEditor(String path){
		Parameter.AttachTag tag = new Parameter.AttachTag();
		Log.d("path", ""+path);
		tag.path = path;
		tag.type = 2;
		tag.bAttached = true;
		if(tag.path.startsWith("/")){
			File file = new File(tag.path);
			if(file!=null)
			tag.size = (int)file.length();
		}
		GetAttachFileMachine.getAttach(m_context, m_attachHandler, THUMB_IMAGE_HEIGHT, tag);
	}
	/**
	 * A null path shows the invalid-URL dialog and adds nothing. Attach mode sends a type-1 tag
	 * through GetAttachFileMachine to m_attachHandler. Inline mode adds an image item carrying src
	 * and width attributes, which EditorViewerToXMLMachine later serialises.
	 */
	private void setImgToEditor(String picturePath, boolean inAttach)
	{
		if (picturePath == null){
			invalidUrlDialog(m_context);
		} else {
			if(inAttach) {
				Parameter.AttachTag tag = new Parameter.AttachTag();
		
				Log.d("picturePath", ""+picturePath);
				tag.path = picturePath;
				tag.type=1;
				tag.bAttached = inAttach;
				if(tag.path.startsWith("/")){
					File file = new File(tag.path);
					if(file!=null)
					tag.size = (int)file.length();
				}
				GetAttachFileMachine.getAttach(m_context, m_attachHandler, THUMB_IMAGE_HEIGHT, tag);
			} else {
				
				final float[] fs = {mWidth  * 0.8f, mHeight * 0.6f};
				QNoteEditorEditItemLayout itemImageEditor = (QNoteEditorEditItemLayout) this.inflater.inflate(R.layout.edit_item_img, null);
				ArrayList<AttributePair> list = new ArrayList<AttributePair>();
				AttributePair attr1 = new AttributePair();
				attr1.name="src";
				attr1.value=picturePath;
				AttributePair attr2 = new AttributePair();
				attr2.name="width";
				attr2.value="90%";
				list.add(attr1);
				list.add(attr2);
				itemImageEditor.setTag(R.string.img_attribute,list);
				itemImageEditor.setTag(R.string.img_url, picturePath);
				// If the title holds focus, focus moves to the last body item first, so the image
				// is added from a body item and not from the title.
				if(this.pageTitle.hasFocus()) {
					this.editorPageLayout.getLastChild().requestFocus();
				}
				this.editorPageLayout.addEditItem(itemImageEditor);
				itemImageEditor.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
					@Override
					public void onLayoutChange(View v, int left,
							int top, int right, int bottom, int oldLeft,
							int oldTop, int oldRight, int oldBottom) {
						scanAllLayout();
						v.removeOnLayoutChangeListener(this);
					}});
			}
		}
	}
	
	/**
	 * Timestamp.toString() has a space between date and time; replacing it with an underscore
	 * makes the result usable as a file name in GetImgFromInternetTask.
	 */
	private String getTimestamp() {
		Date date= new Date();
		Timestamp ts = new Timestamp(date.getTime());
		return ts.toString().replace(" ", "_");
	}
	
	/**
	 * Each returned path is handled on its own. Attach mode builds its thumbnail through
	 * m_attachHandler. Inline mode adds the tag straight to pathArray, with no thumbnail in the
	 * strip, and appends an image item, rescanning after each one.
	 */
	private void getImgFromCamera(Intent data, boolean bAttach)
	{
		@SuppressWarnings("unchecked")
		ArrayList<String> camerPicArray = (ArrayList<String>) data.getSerializableExtra("picPath");
		
		float[] fs = {THUMB_IMAGE_HEIGHT,THUMB_IMAGE_HEIGHT};
		if(camerPicArray != null)
		{
			for(int i = 0;i < camerPicArray.size();++i)
			{
				if(bAttach)
				{
					Parameter.AttachTag tag = new Parameter.AttachTag();
					tag.path = camerPicArray.get(i);
					tag.type = 1;
					tag.bAttached = bAttach;
					if(tag.path.startsWith("/")){
						File file = new File(tag.path);
						if(file!=null)
						tag.size = (int)file.length();
					}
					GetAttachFileMachine.getAttach(m_context, m_attachHandler, THUMB_IMAGE_HEIGHT, tag);
				}
				else
				{
					Parameter.AttachTag tag = new Parameter.AttachTag();
					tag.path = camerPicArray.get(i);
					tag.type = 1;
					tag.bAttached = bAttach;
					pathArray.add(tag);
					
					float[] fs1 = {mWidth * 0.8f,mWidth * 0.8f};
					QNoteEditorEditItemLayout itemImageEditor = (QNoteEditorEditItemLayout) this.inflater.inflate(R.layout.edit_item_img, null);
	                ArrayList<AttributePair> list = new ArrayList<AttributePair>();
	                AttributePair attr1 = new AttributePair();
	                attr1.name="src";
	                attr1.value= camerPicArray.get(i);
	                AttributePair attr2 = new AttributePair();
	                attr2.name="width";
	                attr2.value="90%";
	                list.add(attr1);
	                list.add(attr2);
	                itemImageEditor.setTag(R.string.img_attribute,list);
					
					itemImageEditor.setTag(R.string.img_url, camerPicArray.get(i));
					this.editorPageLayout.addEditItem(itemImageEditor);
					scanAllLayout();
				}
			}
		}
	}
	
	/**
	 * Binds the views and creates pathArray, which onCreate and the handlers rely on. It also
	 * recreates the image cache folder Qnotes/EditorTemp, deleting any leftovers from an earlier
	 * session first.
	 */
	public void findViews(){
		this.pathArray       = new ArrayList<Parameter.AttachTag>();
		this.inflater = this.getLayoutInflater();
		// Inflates a second, detached copy of the editor layout into mainEditorLayout; the views
		// bound below come from the content view set in onCreate.
		this.mainEditorLayout = (RelativeLayout) inflater.inflate(R.layout.qnote_editor_layout, null);
		this.editorPageLayout = (QNoteEditorPageLayout) this.findViewById(R.id.editor_content);
		this.editorToolBarLayout = (RelativeLayout) this.findViewById(R.id.editor_toolbar);
		this.attachScrollLayout = (LinearLayout) this.findViewById(R.id.editor_image_layout);
		this.bookTitle = (TextView) this.findViewById(R.id.book_name);
		this.noteTitle = (TextView) this.findViewById(R.id.note_name);
		this.pageTitle = (EditText) this.findViewById(R.id.page_title);
		this.toolbarScrollView = (HorizontalScrollView) this.findViewById(R.id.editor_toolbar_scrollview);
		this.toolbarLeft = (Button) this.findViewById(R.id.editor_btn_toolbar_left);
		this.toolbarRight = (Button) this.findViewById(R.id.editor_btn_toolbar_right);
		this.btnBold = (ToggleButton) this.findViewById(R.id.editor_btn_bold);
		this.btnItalic = (ToggleButton) this.findViewById(R.id.editor_btn_italic);
		this.btnUnderLine = (ToggleButton) this.findViewById(R.id.editor_btn_underline);
		this.btnCheckbox = (ToggleButton) this.findViewById(R.id.editor_btn_checkbox);
		this.btnBullet = (ToggleButton) this.findViewById(R.id.editor_btn_bullet);
		this.btnNumBullet = (ToggleButton) this.findViewById(R.id.editor_btn_numBullet);
		this.btnToLeft = (Button) this.findViewById(R.id.editor_btn_toLeft);
		this.btnToRight = (Button) this.findViewById(R.id.editor_btn_toRight);
		// The settings list is inflated without a parent, because it is shown later inside a popup
		// window.
		this.settingMenu = (ListView) this.inflater.inflate(R.layout.custom_menu, null);	
		this.btnSetting = (Button) this.findViewById(R.id.editor_btn_setting);
		this.btnAddPhoto = (Button) this.findViewById(R.id.editor_btn_add_photo);
        this.btnAddVoice = (Button) this.findViewById(R.id.editor_btn_add_voice);
        // On TAS models the voice button is hidden and the photo button gets its own background.
        if(ModelUtility.isTAS()){
            this.btnAddVoice.setVisibility(View.GONE);
			this.btnAddPhoto.setBackgroundResource(R.drawable.btn_editor_add_photo_tas);
		}
        this.btnAddCalendar = (Button) this.findViewById(R.id.editor_btn_add_calendar);
        this.btnEditedOk = (Button) this.findViewById(R.id.editor_btn_test);
        this.btnBack = (Button) this.findViewById(R.id.editor_btn_back);
        this.backLayout = (RelativeLayout) this.findViewById(R.id.editor_back_layout);
        this.editorBottom = (TextView) this.findViewById(R.id.editor_bottom);
        this.pageScroll = (QNoteEditorScrollView) this.findViewById(R.id.editor_page_scroll);
        
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
		{
			File SDCard = Environment.getExternalStorageDirectory();
			// Parent plus name of the storage directory is the storage path itself, so this is
			// <storage>/Qnotes/EditorTemp.
			File filePath = new File(SDCard.getParent() + "/" + SDCard.getName() + "/" + "Qnotes" + "/EditorTemp");
			if(filePath.exists()){
				FileUtility.deleteFile(filePath);
			}
	    	// mkdir makes only the last folder, so if Qnotes is missing the folder isn't created
	    	// and temp_file_folder stays null.
	    	filePath.mkdir();	    
	    	if(filePath.exists())
	    		temp_file_folder = filePath.getPath();
		}
	}
	
	/**
	 * Wires every button to its action. It must run after initHandler, because the title listener
	 * uses the watcher that initHandler builds, and after the bundle is read, because the menu
	 * entries depend on `setting`.
	 */
	public void initListener(){
		
		// Tapping empty page space or the area below the items focuses the focused item or,
		// failing that, the last item, then toggles the soft keyboard.
		View.OnClickListener getFocusListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)editorPageLayout.getFocusedChild();
				if (focusedItem != null)
					focusedItem.requestFocus();
				else {
					focusedItem = (QNoteEditorEditItemLayout)editorPageLayout.getChildAt(editorPageLayout.getChildCount() - 1);
					focusedItem.requestFocus();
				}
				
				InputMethodManager imm = (InputMethodManager) focusedItem.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		};
		
		editorPageLayout.setClickable(true);
		editorPageLayout.setOnClickListener(getFocusListener);
		
		this.editorBottom.setClickable(true);
		this.editorBottom.setOnClickListener(getFocusListener);
		// Any focus change on the title turns off the formatting toolbar and the calendar button;
		// m_focusHandler turns them back on when a body item takes focus.
		pageTitle.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View arg0, boolean arg1)
			{
				setAllToolBarBtnEnable(false);
				btnAddCalendar.setEnabled(false);
			}
		});
		
		pageTitle.addTextChangedListener(this.pageTitleWatcher);
		
		this.toolbarLeft.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// fullScroll runs 100 ms after the click instead of at once.
				Handler handler = new Handler();
			    handler.postDelayed(new Runnable() {
			        public void run() {
			        	toolbarScrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
			        }
			    }, 100L);
			}
		});
		this.toolbarRight.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				Handler handler = new Handler();
			    handler.postDelayed(new Runnable() {
			        public void run() {
			        	toolbarScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			        }
			    }, 100L);
			}
		});
		
		// With a selection, bold is applied to that range right away. With only a caret, the
		// position is saved in prePos and text detection is turned on, so m_textHandler later
		// styles whatever is typed from there.
		this.btnBold.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)editorPageLayout.getFocusedChild();
				if(focusedItem.getSelectionStart() != focusedItem.getSelectionEnd())
					editorPageLayout.setBold(btnBold.isChecked(), focusedItem.getSelectionStart(),focusedItem.getSelectionEnd());
				else
				{
					prePos = focusedItem.getSelectionStart();
					focusedItem.setTextDetect(true);
				}
			}
		});
		
		this.btnItalic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)editorPageLayout.getFocusedChild();
				if(focusedItem.getSelectionStart() != focusedItem.getSelectionEnd())
					editorPageLayout.setItalic(btnItalic.isChecked(), focusedItem.getSelectionStart(),focusedItem.getSelectionEnd());
				else
				{
					prePos = focusedItem.getSelectionStart();
					focusedItem.setTextDetect(true);
				}
			}
		});

		this.btnUnderLine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)editorPageLayout.getFocusedChild();
				if(focusedItem.getSelectionStart() != focusedItem.getSelectionEnd())
					editorPageLayout.setUnderline(btnUnderLine.isChecked(), focusedItem.getSelectionStart(),focusedItem.getSelectionEnd());
				else
				{
					prePos = focusedItem.getSelectionStart();
					focusedItem.setTextDetect(true);
				}
			}
		});
		
		// Checking adds a new checkbox item; unchecking calls removeFrontView(null) on the layout.
		// The bullet and numbered-bullet buttons below follow the same pattern.
		this.btnCheckbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				QNoteEditorEditItemLayout itemCheckboxEditor = (QNoteEditorEditItemLayout) inflater.inflate(R.layout.edit_item_checkbox, null);
				if(btnCheckbox.isChecked())
					editorPageLayout.addEditItem(itemCheckboxEditor);
				else
					editorPageLayout.removeFrontView(null);
			}
			
		});
		
		this.btnBullet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				QNoteEditorEditItemLayout itemBulletEditor = (QNoteEditorEditItemLayout) inflater.inflate(R.layout.edit_item_bullet, null);
				if(btnBullet.isChecked())
					editorPageLayout.addEditItem(itemBulletEditor);
				else
					editorPageLayout.removeFrontView(null);
			}
			
		});
		
		this.btnNumBullet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				QNoteEditorEditItemLayout itemCheckboxEditor = (QNoteEditorEditItemLayout) inflater.inflate(R.layout.edit_item_numbullet, null);
				
				if(btnNumBullet.isChecked())
					editorPageLayout.addEditItem(itemCheckboxEditor);
				else
					editorPageLayout.removeFrontView(null);
			}
			
		});
		
		this.btnToLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editorPageLayout.levelModify(1);
			}
			
		});
		
		this.btnToRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editorPageLayout.levelModify(0);
			}
			
		});
		
		// The tag entry is listed only for an owner setting; the attach entry is always listed.
		// The click handler reads each row's view tag as one of these string IDs.
		List<Integer> list = new ArrayList<Integer>();
		if(this.setting!=null && this.setting.bOwner)
			list.add(R.string.tag_title);
		list.add(R.string.tag_attached);
        MenuAdapter adapter = new MenuAdapter(this.m_context, R.layout.custom_menu_item, R.id.item_text, list);
       
        this.settingMenu.setAdapter(adapter);

		this.settingMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				QNoteEditorActivity.this.settingPopupWindow.dismiss();
				int action = (Integer)view.getTag();
				switch(action){
				case R.string.tag_title:{
					QNoteEditorActivity.this.showTagDialog();
				}
				break;
				case R.string.tag_attached:{
					try{
		    			// Any file type may be picked, and the result arrives as
		    			// SELECTATTACHEDFILE_RESULT_CODE. Without a picker app, a toast is shown
		    			// instead.
		    			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		    		    intent.setType("*/*"); 
		    		    QNoteEditorActivity.this.startActivityForResult(intent, SELECTATTACHEDFILE_RESULT_CODE);
		    		}catch(ActivityNotFoundException ex){
		    		    Toast.makeText(QNoteEditorActivity.this.getBaseContext(), 
		    		    "No File (Manager / Explorer)etc Found In Your Device", 
		    		    5000).show();
		    		}
				}
				break;
				}
			}
		});
		
		this.btnSetting.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                // The popup is 20% of the screen width on TAS models and 60% otherwise, e.g. 256
                // px or 768 px on a 1280 px wide screen.
                if(ModelUtility.isTAS())
                    settingPopupWindow = new QnotePopupWindow(settingMenu, (int)(mWidth * 0.2), RelativeLayout.LayoutParams.WRAP_CONTENT, true);
                else
				    settingPopupWindow = new QnotePopupWindow(settingMenu, (int)(mWidth * 0.6), RelativeLayout.LayoutParams.WRAP_CONTENT, true);
                // On PopupWindow, outside touches close the window only when a background drawable
                // is set, so an empty BitmapDrawable is supplied.
                settingPopupWindow.setBackgroundDrawable(new BitmapDrawable());
				settingPopupWindow.setOutsideTouchable(true);
				settingPopupWindow.setOutsideTouchable(true);
				settingPopupWindow.showAsDropDown(btnSetting);
			}
		});
		
		this.btnAddPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Non-TAS models choose between gallery and camera from a popup menu; TAS models
				// go straight to the gallery picker.
				if (!ModelUtility.isTAS()){
					PopupMenu popup = new PopupMenu(m_context, v);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.picture_select, popup.getMenu());
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
								case R.id.from_gallery: {
									Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
									getImage.addCategory(Intent.CATEGORY_OPENABLE);
									getImage.setType("image/*");
									startActivityForResult(getImage, GET_IMG_FROM_GALLERY);
									break;
								}
								case R.id.from_camera: {
									initCamera();
									break;
								}
								default:
									return false;
							}
							return true;
						}
					});
					popup.show();
				}
				else{
					Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);            
					getImage.addCategory(Intent.CATEGORY_OPENABLE);            
					getImage.setType("image/*");            
					startActivityForResult(getImage, GET_IMG_FROM_GALLERY);
				}
			}
		});
		
		this.btnAddVoice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doVoiceRecord();
				
			}
			
		});
        
        this.btnAddCalendar.setOnClickListener(new View.OnClickListener() {

                   @Override
                   public void onClick(View v) {
                       // Hides the keyboard and lays the calendar fragment over the editor,
                       // handing it the layout and the focused item. No back stack entry is added,
                       // so onBackPressed removes it by hand.
                       QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)editorPageLayout.getFocusedChild();
                       InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                       imm.hideSoftInputFromWindow(btnAddCalendar.getWindowToken(),0);
	                   FragmentManager fragmentManager = ((FragmentActivity) m_context).getSupportFragmentManager(); 
	                   FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();  
	                   calendarFragment = new CalendarFragment(m_context,editorPageLayout,focusedItem);  
	                   fragmentTransaction.add(R.id.qnote_editor_main, calendarFragment);  
	                   fragmentTransaction.commit();
                   }
               });
		
		
		this.btnEditedOk.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Outside trial mode, the sizes of attached entries not yet stored (cid < 0) are
				// added up. For example, 6 MB plus 5 MB gives 11,534,336 bytes, which is over
				// 10,485,760, so the choice dialog appears. Otherwise all-upload is switched on
				// before saving. Trial sessions save without the check.
				if(!loginInfo.getIsTrialVersion()) {
					int totalsize = 0;
					for(int i = 0 ; i < pathArray.size() ; i++) {
						if(pathArray.get(i).bAttached) {
							if(pathArray.get(i).cid<0)
							totalsize += pathArray.get(i).size;
						}
					}
					if(totalsize > TEN_MB_IN_BYTE) {
						showAttachMoreThenTenMbDialog();
					}
					else {
						loginInfo.setAllupload(true);
			    		handleSavePage();
					}
				} else {
					handleSavePage();
				}
			}
		});
		
		this.btnBack.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		this.backLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		// Each finger lift starts a 5 ms poll through m_pageScrollHandler, which repeats until the
		// scroll offset stops changing. Returning false leaves the touch to the scroll view.
		this.pageScroll.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					Message message = new Message();
					m_pageScrollHandler.sendMessageDelayed(message, 5L);
				}
				return false;
			}
		});
	}
	
	/**
	 * Offers "upload all" or "save page only" when the new attachments exceed 10 MB. The radio
	 * buttons sit inside separately inflated rows, so the RadioGroup cannot make them exclusive;
	 * onChangeListener does that by hand. The first row is checked at build time, so Confirm
	 * always finds a checked button.
	 */
	private void showAttachMoreThenTenMbDialog() {
		
		CompoundButton.OnCheckedChangeListener onChangeListener = null;
		LayoutInflater inflater = LayoutInflater.from(m_context);
	    AlertDialog.Builder warnningDialog = new AlertDialog.Builder(m_context);
	    View view = inflater.inflate(R.layout.handle_attachment_dialog, null);
	    RadioGroup handleBlock = (RadioGroup)view.findViewById(R.id.handle_select);
	    
	    TextView message = (TextView) view.findViewById(R.id.message);
	    message.setText(m_context.getResources().getString(R.string.attach_more_than_tenMB_message));

	    final List<View> itemList = new ArrayList<View>();
	    final List<String> handleList = new ArrayList<String>();
	    handleList.add(m_context.getResources().getString(R.string.all_upload));
	    handleList.add(m_context.getResources().getString(R.string.only_page));
	    
	    String msg = m_context.getResources().getString(R.string.notice);
	    
	    warnningDialog.setTitle(msg);
	    
		warnningDialog.setPositiveButton(m_context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String option = null;
				for(int i = 0; i<itemList.size(); i++) {
					RadioButton btn = (RadioButton)itemList.get(i).findViewById(R.id.public_link_radio_btn);
					if(btn.isChecked()){
						option = (String)btn.getTag();
						break;
					}
				}
				// Upload-all switches on all-upload; page-only sets onlySavePage so handleSavePage
				// skips the attachment rows. Both then run the same save.
				if(option.equals(m_context.getResources().getString(R.string.all_upload))){
					loginInfo.setAllupload(true);
		    		handleSavePage();
				}
				else if(option.equals(m_context.getResources().getString(R.string.only_page))){
					onlySavePage = true;
					handleSavePage();
				}
			}
		});
		warnningDialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {}
	    });
	    
	    onChangeListener = new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				for(int i = 0; i<itemList.size(); i++) {
					RadioButton btn = (RadioButton)itemList.get(i).findViewById(R.id.public_link_radio_btn);
					TextView text = (TextView)itemList.get(i).findViewById(R.id.public_link_text);
					if(btn != buttonView){
						// The listener is taken off while a button is unchecked, so
						// setChecked(false) does not call back into this method, and is put back
						// afterwards.
						btn.setOnCheckedChangeListener(null);
						btn.setChecked(false);
						btn.setOnCheckedChangeListener(this);
						text.setSelected(false);
					} else {
						text.setSelected(true);
					}
				}
			}
	    };
	    
	    for(int i = 0; i<handleList.size(); i++) {
	    	View item = inflater.inflate(R.layout.public_link_item, null);
	    	String link = handleList.get(i);
	    	TextView linkText = (TextView)item.findViewById(R.id.public_link_text);
	    	linkText.setText(link);
	    	TextView line = (TextView)item.findViewById(R.id.line);
	    	line.setVisibility(View.GONE);
	    	RadioButton radioBtn = (RadioButton)item.findViewById(R.id.public_link_radio_btn);
	    	radioBtn.setTag(handleList.get(i));
	    	itemList.add(item);
	    	radioBtn.setOnCheckedChangeListener(onChangeListener);
			handleBlock.addView(item);
	    }
	    ((RadioButton)itemList.get(0).findViewById(R.id.public_link_radio_btn)).setChecked(true);
	    warnningDialog.setView(view);
		warnningDialog.show();
	}

	/**
	 * Saves in a fixed order. A new page is inserted first, so it has an ID and its temp files,
	 * with their paths, are moved before the XML is built. The layout is then serialised, cover
	 * and flags are derived, and the page row is written again. Attachments, tags and calendar
	 * events follow, then a sync action is queued, and the activity finishes with the page ID as
	 * its result.
	 */
	private void handleSavePage() {
		boolean bNewPage;
		
		// The new-page state is taken before the first savePage call, which gives the page an ID.
		if (this.mPageInfo.getPageID() < 0)	bNewPage = true;
		else bNewPage = false;
		if(this.mPageInfo.getPageID()<0)
			savePage();
		ArrayList<Parameter.CalendarTag> calendarList = new ArrayList<Parameter.CalendarTag>();
		// viewTraverse fills calendarList with the calendar items found in the layout; those
		// events are written further down.
		EditorViewerToXMLMachine viewToXML = new EditorViewerToXMLMachine(editorPageLayout, pathArray, calendarList);
		viewToXML.viewTraverse();
		
		String xmlContent = viewToXML.getEditorXml();
		Log.d("msg", "xmlContent:"+xmlContent);
		
		if("".equals(this.pageTitle.getText().toString()))
			this.mPageInfo.setPageName(this.m_context.getResources().getString(R.string.default_page_name));
		else
			this.mPageInfo.setPageName(this.pageTitle.getText().toString());
		
		this.mPageInfo.setPageContent(xmlContent);
		
		try
		{
			// The summary is the page XML read as HTML with its markup stripped; if conversion
			// throws, the summary is empty.
			this.mPageInfo.setSummary(Html.fromHtml(xmlContent).toString());
		}
		catch(Exception e)
		{
			this.mPageInfo.setSummary("");
		}
		
		PageInfoData.PageAttribute pageAttr = new PageInfoData.PageAttribute();
	
		// Parsing with the checkbox and image flags fills list[0] with image tags and list[1] with
		// checkbox entries; list[2] is never set.
		ArrayList[] list = new ArrayList[3];
		list[0] = new ArrayList<Parameter.AttachTag>();
		list[1] = new ArrayList<String>();
		
		if(XMLParsingMachine.parse(xmlContent, list, Parameter.XML_PARSING_TYPE_GET_CHECKBOX
        		| Parameter.XML_PARSING_TYPE_GET_IMAGE) == true)
		{
	    	File SDCard = Environment.getExternalStorageDirectory();
	    	// Cached cover thumbnail for this page. It is deleted whenever the first image changes
	    	// or the page has no images, so a new one can be made from the current cover.
	    	File file = new File(SDCard.getParent() + "/" + SDCard.getName() + "/" + "Qnotes" + "/"+"thumb"+"/"+mPageInfo.getPageID()+".jpg");
	    	
	    	if(list[0].size() > 0)
	    	{
	    		String cover = ((Parameter.AttachTag)list[0].get(0)).path;
	    		// The cover is the first image. A null stored cover counts as different, so the
	    		// cached thumbnail is dropped then as well.
	    		if(mPageInfo.getCoverUrl() == null ? true : !mPageInfo.getCoverUrl().equals(cover))
				{
					mPageInfo.setCoverUrl(cover);
					
					FileUtility.deleteFile(file);
				}
	    		
	    		pageAttr.bImg = true;
			}
			else
			{
				mPageInfo.setCoverUrl("");
				FileUtility.deleteFile(file);
			}
			
			if(list[1].size() > 0)
			{
				pageAttr.bToDo = true;
			}
			
			// The attribute value encodes whether the page has images (bImg) and to-do checkboxes
			// (bToDo).
			mPageInfo.setPageAttribute(PageInfoData.PageAttribute.getEncodePageAttribute(pageAttr));
		}
		
		this.mPageInfo.setSyncDone(false);
		
		// Second write: for a new page this updates the row inserted above, now with content,
		// name, summary, cover and attributes.
		int pageID = this.savePage();
        if (!this.onlySavePage)
        {
	        // Marks all of the page's attachment rows with check flag 0, then writes every
	        // attached entry with flag 1. Entries with a positive cid update their row; the rest
	        // are inserted.
	        DBUtilityAP.updateAllPageAttachCheckUpdate(m_context,pageID, 0);
	        for(int i=0; i<pathArray.size(); i++)
	        {
	        	if(pathArray.get(i).bAttached)
	        	{      		
	        		ContentValues cv = new ContentValues();
	        	
	        		String path = pathArray.get(i).path;
	        		int index = path.lastIndexOf("/");
	        		cv.put("file_name", pathArray.get(i).filename);
					cv.put("file_url", pathArray.get(i).path);
					cv.put("type", pathArray.get(i).type);
					cv.put("ext", pathArray.get(i).ext);
					cv.put("mime", pathArray.get(i).mime);
					cv.put("sa_id", pathArray.get(i).sid);
					cv.put("file_size", pathArray.get(i).size);
					cv.put("file_time", String.valueOf(pathArray.get(i).time));
					cv.put("page_id", pageID);
		        	cv.put("file_check_update", 1);
	        		if(pathArray.get(i).cid > 0)
	        			 DBUtilityAP.updatePageAttachByCID(m_context, pathArray.get(i).cid, cv);
	        		else{
	        			DBUtilityAP.insertAttach(m_context, cv);
	        		}
	        	}
	        }
        }
        Log.d("deleteAllNonUpdateAttach",""+pageID);
    	
    	// Tags created in the dialog (bNeedInsert) are inserted, and empty text is skipped.
    	// Outside trial mode the HTML-encoded dialog text is decoded before storing. A checked new
    	// tag is mapped to the page at once. For stored tags, the page map changes only when the
    	// checked state differs from the loaded one.
    	boolean newTagAdded = false;
        for(int i = 0; i < allTagsList.size(); i++) {
        	QNoteEditorTag.TagText t = allTagsList.get(i);
        	if (t.bNeedInsert) {
        		ContentValues cv = new ContentValues();
        		if(t.tagText.equals(""))
        			continue;
        		else
                {
                    if(loginInfo.getIsTrialVersion()) {
                        cv.put("tag_name", t.tagText);
                    }else {
                        cv.put("tag_name", Html.fromHtml(t.tagText).toString());
                    }
					
					cv.put("st_id", -1);
					cv.put("tag_setting_id", QNoteEditorActivity.this.loginInfo.getSettingID());
					cv.put("tag_check_update", 1);
					Cursor memberCur = DBUtilityAP.queryShareMemberByUserName(
							m_context,loginInfo.getUserName(),QNoteEditorActivity.this.loginInfo.getSettingID());
					// The tag's user ID is taken from the share member row matching the logged-in
					// user name and setting.
					cv.put("tag_user_id",DBUtilityAP.getFieldID(memberCur,"share_uid"));
					memberCur.close();
					int tagID = (int)DBUtilityAP.insertTag(m_context, cv);
					if(t.checked){
						DBUtilityAP.insertTagMap(QNoteEditorActivity.this.m_context, tagID, pageID);
					}
					newTagAdded = true;
        		}
			} else if (t.checked != t.originalChecked) {
				int tagID = t.tagId;
				if (t.checked) {
					// insert into page_tagmap
					DBUtilityAP.insertTagMap(QNoteEditorActivity.this.m_context, tagID, pageID);
				}else {
					DBUtilityAP.deleteSpecificTagMap(QNoteEditorActivity.this.m_context, pageID, tagID);
				}
			}
		}
        // Any newly inserted tag queues a tag-list sync action.
        if (newTagAdded)
            QNoteSyncMachine2.addSyncAction(m_context, "-1","-1", SyncParameter.SYNC_ACTION_GET_TAG_LIST, -1, -1);
        
	    // Same flag sweep as the attachments: reset to 0, then each event in the page updates its
	    // row by calendar ID or is inserted when no row changed. The rows still at 0, which are
	    // events no longer in the page, are deleted just after.
	    DBUtilityAP.updatePageCalendarCheckUpdate(m_context,pageID, 0);
		for(int i = 0; i<calendarList.size(); i++)
		{
			Parameter.CalendarTag tag = calendarList.get(i);
	        ContentValues cv = new ContentValues();
			cv.put("pageid", pageID);
			cv.put("starttime", String.valueOf(tag.startTime));
			cv.put("endtime", String.valueOf(tag.endTime));
			cv.put("descript", tag.event);
			cv.put("c_calendar_id", tag.calID);
			cv.put("c_all_day", (tag.allDay?1:0));
	        cv.put("c_check_update", 1);
	    	if(DBUtilityAP.updateCalendarByCalID(m_context,cv,tag.calID,pageID) <= 0)
				DBUtilityAP.insertCalendar(this.m_context, cv,false);
		}
    	
		DBUtilityAP.deletePageNonUpdateCalendar(m_context, pageID);
		
		ServerClientXmlMap.ParseCXmlTagToDB(xmlContent, pageID, this.m_context);
		int serverId = DBUtilityAP.queryServerPageId(m_context, pageID);
		Log.d("serverId","server id = "+serverId);
		// Removes every tag of this setting that no page uses any more, together with its map
		// rows.
		Cursor allTagCur = DBUtilityAP.queryAllTags(m_context, this.loginInfo.getSettingID());
    	allTagCur.moveToFirst();
    	for (int i=0 ; i<allTagCur.getCount() ; i++) {
    		int ctid =  allTagCur.getInt(allTagCur.getColumnIndex("ct_id"));
    		Cursor tagCur = DBUtilityAP.queryPageCursorByTagID(m_context, ctid);
    		if (tagCur.getCount() == 0) {
    			DBUtilityAP.deleteTagByTagCID(m_context, ctid);
        		DBUtilityAP.deleteTagMapByTagCID(m_context, ctid);
    		}
    		tagCur.close();
    		allTagCur.moveToNext();
    	}
		allTagCur.close();

		// A remembered code is stored on the page; otherwise the stored code is cleared and the
		// code is passed back only through the result bundle's encrypt_code_tmp.
		if (this.add_page_encrypt_code != null) {
			if (this.add_page_remember_code) {
				DBUtilityAP.updateEncryptPageByClientPageId(this.m_context, pageID, this.add_page_encrypt_code);
			} else {
				DBUtilityAP.updateEncryptPageByClientPageId(this.m_context, pageID, null);
				this.encrypt_code_tmp = this.add_page_encrypt_code ;
			}
		}

		// A page without a server ID (-1) is queued as an add, carrying the encryption code; one
		// with a server ID is queued as an edit.
		if(serverId == -1){
			QNoteSyncMachine2.addSyncAction(m_context, "-1", String.valueOf(pageID), SyncParameter.SYNC_ACTION_ADD_PAGE, -1,-1, this.add_page_encrypt_code);
		} else {
			QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(serverId), String.valueOf(pageID), SyncParameter.SYNC_ACTION_EDIT_PAGE, -1,-1);
		}

		// A new page also brings TabletMainActivity to the front with index 1 and the new page ID.
		if(bNewPage)
		{
			Intent new_intent = new Intent(m_context, TabletMainActivity.class);
			new_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Bundle bundle = new Bundle();
			bundle.putInt("pageID", pageID);
			bundle.putInt("tablet_show_index",1);
			if (this.encrypt_code_tmp != null) {
				bundle.putString("encrypt_code_tmp", this.encrypt_code_tmp);
			}
			new_intent.putExtras(bundle);
			this.setResult(Activity.RESULT_OK, new_intent);
			m_context.startActivity(new_intent);
		}

		// The result always carries the page ID, plus encrypt_code_tmp when set, and the editor
		// then finishes.
		Intent intent = new Intent(m_context, TabletMainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("pageID", pageID);
		if (this.encrypt_code_tmp != null) {
			bundle.putString("encrypt_code_tmp", this.encrypt_code_tmp);
			Log.d("EditorLog", "editor tmpPageEncryptCode"+this.encrypt_code_tmp);
		}
		intent.putExtras(bundle);
		this.setResult(Activity.RESULT_OK, intent);
		((Activity)m_context).finish();

	}
	
	/**
	 * Creates the handlers that the page layout and background helpers post to. Focus, selection
	 * and text messages keep the toolbar in step with the focused item. Attachment messages fill
	 * the thumbnail strip and pathArray, and scroll messages decide when to rescan images.
	 */
	public void initHandler(){
		// All three callbacks are empty; initListener attaches this watcher to the page title.
		this.pageTitleWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable e) {
			}
		};
		
		// On focus changes, no focused item turns the toolbar off. Otherwise the toolbar is turned
		// on and the list-style buttons are set to match the item type. The selection is
		// refreshed, and prePos is set to the selection end.
		this.m_focusHandler = new Handler(){
			@Override
	        public void handleMessage(Message msg) 
	        {
				QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)editorPageLayout.getFocusedChild();
				if(focusedItem == null)
					setAllToolBarBtnEnable(false);
				else{
					btnAddCalendar.setEnabled(true);
					setAllToolBarBtnEnable(true);
					if (focusedItem != null) {
						switch (focusedItem.getEditItemType()) 
						{
							case 2: // numbered bullet
								setLayoutBtnChecked(false);
								btnNumBullet.setChecked(true);
								break;
								
							case 3: // bullet
								setLayoutBtnChecked(false);
								btnBullet.setChecked(true);
								break;
								
							case 1: // checkbox
								setLayoutBtnChecked(false);
								btnCheckbox.setChecked(true);
								break;
								
							case 0: // regular text
								setLayoutBtnChecked(false);
								break;
								
							default : 
								break;
						}
					}
					focusedItem.textSelectionChange();
					QNoteEditorActivity.this.prePos = focusedItem.getSelectionEnd();
				}
	        }
		};
		editorPageLayout.setFocusHandler(m_focusHandler);
		// msg.obj must be a QNoteEditorSelectionHandlerObj. Its bold, italic and underline states
		// set the toggles, and prePos moves to the selection start.
		this.m_selectionHandler = new Handler(){
			@Override
	        public void handleMessage(Message msg) 
	        {
				QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)editorPageLayout.getFocusedChild();
				if(focusedItem != null)
				{
					QNoteEditorSelectionHandlerObj obj = (QNoteEditorSelectionHandlerObj)msg.obj;    	
			    	btnBold.setChecked(obj.getBold());
			    	btnItalic.setChecked(obj.getItalic());
			    	btnUnderLine.setChecked(obj.getUnderline());
			    	QNoteEditorActivity.this.prePos = focusedItem.getSelectionStart();
				}
	        }
		};
		editorPageLayout.setSelectionHandler(m_selectionHandler);
		// Applies the current toggle states to the text typed since a style button was pressed
		// with only a caret, from prePos to the caret. Text detection is then turned off and
		// prePos reset to -1.
		this.m_textHandler = new Handler(){
			@Override
	        public void handleMessage(Message msg) 
	        {
				Log.d("msg","textHandler");
				QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)editorPageLayout.getFocusedChild();
				if(focusedItem != null)
				{
					editorPageLayout.setBold(btnBold.isChecked(), QNoteEditorActivity.this.prePos, focusedItem.getSelectionEnd());
					editorPageLayout.setItalic(btnItalic.isChecked(), QNoteEditorActivity.this.prePos, focusedItem.getSelectionEnd());
					editorPageLayout.setUnderline(btnUnderLine.isChecked(), QNoteEditorActivity.this.prePos, focusedItem.getSelectionEnd());
					focusedItem.setTextDetect(false);
					QNoteEditorActivity.this.prePos = -1;
					QNoteEditorActivity.this.bNotDetectText = true;
					focusedItem.textSelectionChange();
				}
	        }
		};
		editorPageLayout.setTextHandler(m_textHandler);
		// Receives each attachment thumbnail layout built by GetAttachFileMachine, both for
		// existing attachments loaded in onCreate and for newly added ones. The tag is appended to
		// pathArray in the same order as the thumbnail is added to attachScrollLayout.
		this.m_attachHandler = new Handler()
		{
			@Override
            public void handleMessage(Message msg) 
            {
				// Each thumbnail layout carries its AttachTag as its view tag. Thumbnails are
				// THUMB_IMAGE_HEIGHT squares with 6 px side margins; the image view shows only for
				// type 1. The strip becomes visible with the first thumbnail.
				final RelativeLayout attachLayout = (RelativeLayout) msg.obj;
				Parameter.AttachTag tag = (Parameter.AttachTag) attachLayout.getTag();
				ImageView attachImg = (ImageView) attachLayout.findViewById(R.id.ic_attachment);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(THUMB_IMAGE_HEIGHT, THUMB_IMAGE_HEIGHT);
				
				layoutParams.setMargins(6, 0, 6, 0);
				attachImg.setLayoutParams(layoutParams);
				if (tag.type == 1)
					attachImg.setVisibility(View.VISIBLE);
				else
					attachImg.setVisibility(View.GONE);
				if (attachScrollLayout.getVisibility() == View.GONE)
					attachScrollLayout.setVisibility(View.VISIBLE);
				pathArray.add(tag);
				
				AttachViewPagerFragment fragment = new AttachViewPagerFragment();
				AttachViewPagerFragment.AttachItem attachItem = fragment.new AttachItem(tag);
				// Viewer entries are deduplicated by path, but the tag itself is always appended
				// to pathArray above.
				boolean isContained = isContainAttach(attachItem);
				if (!isContained) {
					attachItemList.add(attachItem);
				}
				
				attachScrollLayout.addView(attachLayout);
				attachLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						// The dialog shows the file's name and size. An absolute path gives the
						// text after the last slash. Other paths use the thumbnail's position in
						// the strip as an index into attachItemList, so that list must be kept in
						// the strip's order.
						final Parameter.AttachTag vTag = (Parameter.AttachTag) v.getTag();
						AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				  		dialog.setTitle(m_context.getResources().getString(R.string.attach_function_title));
				  		String dialogMsg = "";
				  		dialogMsg += m_context.getResources().getString(R.string.attach_function_file_name);
				  		String fileName = "";
				  		if (vTag.path.startsWith("/")) {
				  			int index = vTag.path.lastIndexOf("/");
				  			fileName = " "+vTag.path.substring(index + 1, vTag.path.length());
				  		} else {
				  			int index = attachScrollLayout.indexOfChild(v);
				  			fileName = " "+attachItemList.get(index).filename;
				  		}
				  		
				  		dialogMsg += fileName; 
				  		dialogMsg += "\n\n";
				  		dialogMsg += m_context.getResources().getString(R.string.attach_function_file_size);
				  		dialogMsg += " ";
				  		double size = vTag.size;
				  		String sizeString = "--";
				  		String unit = "";
				  		// Size formatting: 512 gives "512" bytes, 2048 gives "2" KB, and 3,670,016
				  		// gives 3.5, shown as "3.50" MB. A size of 0 or less shows "--" with no
				  		// unit.
				  		if (size > 0) {
				  			if(size < 1024) {
				  				unit = m_context.getResources().getString(R.string.attach_function_file_Bytes);
				  				sizeString = String.valueOf((int)size);
				  			} else if (size < 1024*1024) {
				  				unit = m_context.getResources().getString(R.string.attach_function_file_KB);
				  				sizeString = String.valueOf((int)(size/1024));
				  			}
				  			else {
				  				unit = m_context.getResources().getString(R.string.attach_function_file_MB);
				  				size = size/(1024*1024);
				  				DecimalFormat df = new DecimalFormat("#.00");
				  				sizeString = df.format(size);
				  			}
				  		}
				  		dialogMsg += sizeString;
				  		dialogMsg += " ";
				  		dialogMsg += unit;
				  		
				  		dialog.setMessage(dialogMsg);
				  		dialog.setPositiveButton(m_context.getResources().getString(R.string.attach_function_delete), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletion asks once more before removing anything; see
								// deleteAttach.
								deleteAttach(attachLayout);
							}
						});
				  		dialog.setNegativeButton(m_context.getResources().getString(R.string.attach_function_check), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, int which) {
								Parameter.AttachTag vTag = (Parameter.AttachTag) v.getTag();
								
								// Opens the viewer over the editor with the whole attachment list,
								// the screen size, the page ID and the tapped path. Because it is
								// back-stacked, back closes it through the default handling.
								FragmentManager fragmentManager = ((QNoteEditorActivity) m_context).getSupportFragmentManager(); 
								FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
								attachViewPagerFragment = new AttachViewPagerFragment();
								attachViewPagerFragment.setAttachList(attachItemList);
								Bundle bundle = new Bundle();
								bundle.putInt("image_widht", mWidth);
								bundle.putInt("image_height", mHeight);
								bundle.putInt("pageID", mPageID);
								bundle.putString("attach_url", vTag.path);
								attachViewPagerFragment.setArguments(bundle);
								fragmentTransaction.add(R.id.qnote_editor_main, attachViewPagerFragment);  
								fragmentTransaction.addToBackStack(null);
								fragmentTransaction.commit();
							}
						});
				  		dialog.show();
					}
				});
			}
		};
		// Compares the offset with the last poll. While it still changes, the new offset is stored
		// and another poll is posted 5 ms later; for example 300, then 340, then 340 again. Once
		// two polls match, pending downloads are cancelled and scanAllLayout runs for the settled
		// position.
		m_pageScrollHandler = new Handler()
		{
			@Override
            public synchronized void handleMessage(Message msg) 
            {
			    // once scrolling has stopped, refresh the visible images; otherwise check again shortly
			    int scrollY = pageScroll.getScrollY();
			    if(scrollY == lastScrollY) {
					QnoteEditorImageDownloader.cancel();
			    	scanAllLayout();
			    } else {
			    	Message message = new Message();
			    	lastScrollY = scrollY;
			    	m_pageScrollHandler.sendMessageDelayed(message, 5L);
			    }
			}
		};
	}
	
	/**
	 * Linear search by path; returns false for an empty list.
	 */
	private boolean isContainAttach(AttachViewPagerFragment.AttachItem item) {
		
		for (AttachViewPagerFragment.AttachItem attachItem : attachItemList) {
			if (item.getPath().equals(attachItem.getPath())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Converts the viewport into page-layout coordinates: topBound = scrollY - layout top,
	 * bottomBound = topBound + viewport height. For items of type 4, images are loaded within one
	 * viewport height of the view, kept up to two screen heights away, and cleared beyond that.
	 */
	protected void scanAllLayout() {
		int pageHeight = pageScroll.getHeight();
		int topBound = pageScroll.getScrollY() - editorPageLayout.getTop();
		int bottomBound  = topBound + pageScroll.getHeight();
		

		Log.d("scanAllLayout", " editorPageLayout.getTop():"+editorPageLayout.getTop());
		Log.d("scanAllLayout", " pageScroll.getScrollY():"+pageScroll.getScrollY());
		Log.d("scanAllLayout", "bottomBound:"+bottomBound);
		Log.d("scanAllLayout", " topBound():"+topBound);
		for (int i = 0; i < editorPageLayout.getChildCount(); i++) {
			QNoteEditorEditItemLayout item = (QNoteEditorEditItemLayout) editorPageLayout.getChildAt(i);
			Log.d("scanAllLayout", "item.getTop():" + item.getTop());
			if (item.getEditItemType() == 4) {
				View rl_front = item.findViewById(R.id.item_img);
				item.getWindowWidth();
				Object tagValue = rl_front.getTag(R.string.img_view_width);
				int imageWidth = -1;
				if(tagValue!=null && (tagValue instanceof Integer)){
					Log.d("inttag", ""+(Integer)tagValue);
					imageWidth = (Integer)tagValue;
				}
				Log.d("getWindowWidth", "imageWidth:" + imageWidth);
				Log.d("getWindowWidth", "item.getWindowWidth():"+item.getWindowWidth());
				// load images within one page height of the visible area, drop those far outside it
				if (item.getTop() >= (topBound-pageHeight) && item.getBottom() <= (bottomBound+pageHeight)
						|| item.getTop() <= topBound && item.getBottom() >= topBound
						|| item.getTop() <= bottomBound && item.getBottom() >= bottomBound) {
					downloadImage(item);
				} else {
					// The keep zone is two screen heights beyond each bound, clamped to 0 and to
					// the layout height. With mHeight 800 and the bounds above it spans 1300 to
					// 5500, so an item at 6000 to 6400 has its image cleared.
					int dropTopBound;
					int dropBottomBound;
					
					if(topBound - mHeight*2 > 0) {
						dropTopBound = topBound - mHeight*2;
					}
					else {
						dropTopBound = 0;
					}
					if(mHeight*2 + bottomBound < editorPageLayout.getHeight()) {
						dropBottomBound = bottomBound + mHeight*2;
					}
					else {
						dropBottomBound = editorPageLayout.getHeight();
					}
					
					if(item.getTop() >= dropTopBound && item.getBottom() <= dropBottomBound
							|| item.getTop() <= dropTopBound && item.getBottom() >= dropTopBound
							|| item.getTop() <= dropBottomBound && item.getBottom() >= dropBottomBound){
						Log.d("scanAllLayout", "reserved  do nothing");
					}
					else {
						item.clearImage();
					}
				}
			}
		}
	}

	/**
	 * Assigns the item's local cache name under `mutex` before loading. A URL already in
	 * tempImgMap reuses its name. An absolute path is its own name, with its thumbnail in the
	 * cache folder. A remote URL gets <cache>/<millis><map size>.jpg; the map size keeps names
	 * apart within one millisecond. item.downloadImage runs even when no URL tag is set.
	 */
	private void downloadImage(QNoteEditorEditItemLayout item) {
		String url = (String) item.getTag(R.string.img_url);
		if(url != null)
		{
			Log.d("downloadImage", "url:"+url);
			synchronized(mutex) {
				if(tempImgMap.get(url) != null)
				{
					item.setTag(R.string.img_local_url, tempImgMap.get(url));
				}
				else
				{
					if(temp_file_folder != null) 
					{
						Date date= new Date();
						Log.d("filepath", "url "+url);
						String name;
						if(url.startsWith("/")){
							File file = new File(url);
							name = url;
							item.setThumbUrl(temp_file_folder+"/"+file.getName()+"_thumb.jpg");
						}
						else {
							name = temp_file_folder + "/"+date.getTime()+tempImgMap.size()+".jpg";
						}
						
						tempImgMap.put(url, name);
						item.setTag(R.string.img_local_url, name);
					}
				}
			}
		}
		item.downloadImage();
	}

	/**
	 * Static, so any context can show the same invalid-URL alert.
	 */
	public static void invalidUrlDialog(Context context)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
  		dialog.setTitle(context.getResources().getString(R.string.invalid_url_title));
  		dialog.setMessage(context.getResources().getString(R.string.invalid_url_msg));
  		dialog.setPositiveButton(context.getResources().getString(R.string.str_ok), null);
  		dialog.show();
	}
	public QNoteEditorPageLayout getQNoteEditorPageLayout()
	{
		return this.editorPageLayout;
	}
	
	public Button getBtnToRight()
	{
		return this.btnToRight;
	}
	
	public Button getBtnToLeft()
	{
		return this.btnToLeft;
	}
	
	/**
	 * Adds one empty text item only when the layout has no items, so a new page or a page with
	 * empty content still has an item to type into.
	 */
	private void initEditText(int c_configure)
	{
		if(this.editorPageLayout.getChildCount() == 0)
		{
			QNoteEditorEditItemLayout item_edittext = (QNoteEditorEditItemLayout) this.inflater.inflate(R.layout.edit_item_edittext, null);
			item_edittext.itemInit();
			Log.d("initEditText","initEditText");
	    	this.editorPageLayout.handleAddedItem(item_edittext,0,0);
		}
	}
	
	/**
	 * Stamps the update time in milliseconds. An existing page is updated in place. A new page
	 * gets the next sort value in its note, is inserted, and takes the returned ID. If files were
	 * collected, the Qnotes/temp folder is then renamed to Qnotes/<pageID> and every path into it
	 * is rewritten. Returns the page ID, or -1 when there is no page info.
	 */
	private int savePage()
	{
	
		int pageID = -1;
		if(this.mPageInfo != null)
		{
			Date date = new Date();
			long createTime = date.getTime();
			this.mPageInfo.setUpdateTime(new StringBuilder(String.valueOf(createTime)).toString());
			
			if(this.mPageInfo.getPageID() >= 0)
			{
				DBUtilityAP.updatePageByCID(this.m_context, this.mPageInfo, true);
				pageID = this.mPageInfo.getPageID();
			}
			else
			{
				createTime = date.getTime();
				// A new page is sorted after all others in its note: the highest sort value plus
				// one.
				this.mPageInfo.setPageSort(DBUtilityAP.getMaxPageSort(this.m_context, mPageInfo.getNoteID()) + 1);
				this.mPageInfo.setLastReadTime(new StringBuilder(String.valueOf(createTime)).toString());
			
				pageID = (int)DBUtilityAP.insertPage(this.m_context, this.mPageInfo, false);
				this.mPageInfo.setPageID(pageID);
				this.mPageInfo.setCreateTime(new StringBuilder(String.valueOf(createTime)).toString());
			
				// move files from the temp folder into the new page's folder
				if(pathArray.size() > 0)
				{
					// A path is rewritten only when its grandparent folder is temp, e.g.
					// /sdcard/Qnotes/temp/abc/p.jpg becomes /sdcard/Qnotes/12/abc/p.jpg for page
					// 12. Each path must be non-empty, because its first character is read.
					File SDCard = Environment.getExternalStorageDirectory();
	    			File tempPath = new File(SDCard.getParent() + "/" + SDCard.getName() + "/" + "Qnotes"+ "/"+"temp");
	    			File newPath = new File(SDCard.getParent() + "/" + SDCard.getName() + "/" + "Qnotes" + "/" + String.valueOf(pageID));
	    			if(tempPath.exists())
	    			{
	    				for(int i = 0; i < pathArray.size();++i)
	    				{
	    					if(pathArray.get(i).path.substring(0, 1).equals("/")) {
	    						File file = new File(pathArray.get(i).path);
		    					File parentFile = new File(file.getParent());
		    					
		    					if(parentFile.getParent().equals(tempPath.getPath()))
		    					{
		    						pathArray.get(i).path = newPath.getPath() + "/" + parentFile.getName() + "/" + file.getName();
		    					}
	    					}
	    				}
		    			// Clears any folder already named after this page ID so the rename can
		    			// take its place.
		    			if(newPath.exists())
		    			{
		    				deleteFolderFiles(newPath.getPath());
		    			}
						tempPath.renameTo(newPath);
						transformNewPhotoUrl(pageID);
					}
				}
			}
		}
		return pageID;
	}
	
	/**
	 * Rewrites the src attribute of items whose EditorItemViewTag is 5 when the file sits two
	 * levels under Qnotes/temp, matching the folder moved by savePage. handleSavePage serialises
	 * the layout after this, so the saved XML carries the new paths.
	 */
	private void transformNewPhotoUrl(int pageID)
	{
		File SDCard = Environment.getExternalStorageDirectory();
		File tempPath = new File(SDCard.getParent() + "/" + SDCard.getName() + "/" + "Qnotes"+ "/"+"temp");
		File newPath = new File(SDCard.getParent() + "/" + SDCard.getName() + "/" + "Qnotes" + "/" + String.valueOf(pageID));
		for(int i = 0; i < this.editorPageLayout.getChildCount();++i)
		{
			QNoteEditorEditItemLayout curView = (QNoteEditorEditItemLayout)this.editorPageLayout.getChildAt(i);
			EditorItemViewTag viewTag = (EditorItemViewTag) curView.getTag();
			if(viewTag.tag == 5)
			{
				if(curView.getTag(R.string.img_attribute) != null && curView.getTag(R.string.img_attribute) instanceof ArrayList)
				{
					@SuppressWarnings("unchecked")
					ArrayList<AttributePair> list = (ArrayList<AttributePair>)curView.getTag(R.string.img_attribute);
					
					for(int j = 0;j < list.size();++j)
					{
						if(list.get(j).name.equals("src"))
						{
							File file = new File(list.get(j).value);
	    					File parentFile = new File(file.getParent());
	    					
	    					if(parentFile.getParent().equals(tempPath.getPath()))
	    					{
	    						list.get(j).value = list.get(j).value.replace(tempPath.getPath(), newPath.getPath());
	    					}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Turns the scroll view, both scroll arrows and every direct child of the toolbar layout on or
	 * off together.
	 */
	private void setAllToolBarBtnEnable(boolean enabled)
	{
		toolbarScrollView.setEnabled(enabled);
		toolbarLeft.setEnabled(enabled);
		toolbarRight.setEnabled(enabled);
		for(int i = 0; i<editorToolBarLayout.getChildCount(); i++)
		{
			View view = editorToolBarLayout.getChildAt(i);
			view.setEnabled(enabled);
		}
	}
	/**
	 * Clears or sets the three list-style toggles together; the focus handler clears them and then
	 * checks the one matching the focused item.
	 */
	private void setLayoutBtnChecked(boolean checked)
	{
		btnCheckbox.setChecked(checked);
		btnNumBullet.setChecked(checked);
		btnBullet.setChecked(checked);
	}
	
	/**
	 * The recorder gets the page info and m_attachHandler, so a finished recording reaches the
	 * strip and pathArray like any other attachment.
	 */
	private void doVoiceRecord()
	{
		QNoteEditorAudioRecoder rec = new QNoteEditorAudioRecoder(m_context, this.mPageInfo, this.m_attachHandler, this.THUMB_IMAGE_HEIGHT);
		rec.doVoiceRecord();
	}
	
	/**
	 * Creates the Qnotes folder if needed and starts the camera activity with the page ID; the
	 * shots return as GET_IMG_FROM_CAMERA. The missing-storage alert appears only when the folder
	 * could not be made. When the storage state is MEDIA_REMOVED, neither happens.
	 */
	private void initCamera()
	{
		boolean bNoExternalStorage = false;
	    
	    if(!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
		{
			File SDCard = Environment.getExternalStorageDirectory();
			File filePath = new File(SDCard.getParent() + "/" + SDCard.getName() + "/" + "Qnotes");
			
			if(!filePath.exists())
	    		filePath.mkdir();
	    	
	    	if(filePath.exists())
	    	{
	    		Bundle bundle = new Bundle();
	    		bundle.putInt("pageID", this.mPageInfo.getPageID());
	    		Intent intent = new Intent(m_context,QNoteEditorCamera.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, GET_IMG_FROM_CAMERA);
	    	}
		    else
		    {
		    	bNoExternalStorage = true;
		    }
		}
		
		if(bNoExternalStorage)
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this.m_context);
	  		dialog.setTitle(m_context.getResources().getString(R.string.no_sdcard_for_camera_title));
	  		dialog.setMessage(m_context.getResources().getString(R.string.no_sdcard_for_camera_message));
	  		dialog.setPositiveButton(m_context.getResources().getString(R.string.no_sdcard_for_camera_confirm), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
	  		dialog.show();
		}
	}

	
	/**
	 * Loads every tag of the setting with its page relation. A tag counts as checked when the
	 * row's page_id equals this page. Outside trial mode, text without '<' is HTML-decoded for the
	 * autocomplete list, and an empty decode falls back to the raw text, e.g. a&amp;b shows as
	 * a&b. A repeated display text replaces the earlier tag at the same index, so the two lists
	 * stay aligned by position.
	 */
	private void getAllTags(int pageID)
	{
		Cursor cur = DBUtilityAP.queryAllTagsByPageID(this.m_context,pageID, this.loginInfo.getSettingID());
		cur.moveToFirst();
		
		for(int i = 0;i < cur.getCount();++i)
		{
			QNoteEditorTag.TagText  tag = new QNoteEditorTag.TagText();
			boolean tempBool;
			if(cur.getInt(cur.getColumnIndex("page_id")) == pageID)
				tempBool = true;
			else
				tempBool = false;
			tag.checked = tempBool;
			tag.originalChecked = tempBool;
			tag.tagText = cur.getString(cur.getColumnIndex("tag_name"));
			tag.tagId = cur.getInt(cur.getColumnIndex("ct_id"));
			String tagData;
			if(!this.loginInfo.getIsTrialVersion() && !tag.tagText.contains("<") && !tag.tagText.contains("</")){
				tagData = Html.fromHtml(tag.tagText).toString();
				if(TextUtils.isEmpty(tagData)){
					tagData = tag.tagText;
				}
			}else
				tagData = tag.tagText;
			
			if (autoCompleteTagList.contains(tagData)){
				allTagsList.set(autoCompleteTagList.indexOf(tagData), tag);
			}else{
				autoCompleteTagList.add(tagData);
				allTagsList.add(tag);
			}
			tag.bNeedInsert = false;
			cur.moveToNext();
		}
		cur.close();
	}
	
	/**
	 * Builds the tag dialog: an autocomplete field over the known tag texts and a list of all
	 * tags. Adding text either checks the matching tag or creates a new one marked for insertion,
	 * then scrolls to it and highlights it. Closing the dialog in any way calls recoverTag on the
	 * adapter.
	 */
	private void showTagDialog() {
		
		final AutoCompleteTextView tagEdit;
		final ListView listView;
		Button btnTagCommit;
		
		final RelativeLayout dialogContent = (RelativeLayout) LayoutInflater.from(m_context).inflate(R.layout.tag_dialog_content, null);
		final QNoteEditorTag.TagAdapter tagAdapter;
		
		tagEdit = (AutoCompleteTextView) dialogContent.findViewById(R.id.tag_edittext);
		listView = (ListView) dialogContent.findViewById(R.id.tag_listview);
		tagAdapter = new QNoteEditorTag.TagAdapter(m_context, R.layout.tag_list_item, R.id.tag_listitem_text, allTagsList);
		
		final ArrayAdapter<String> autoTagAdapter = new ArrayAdapter<String>(this.m_context, android.R.layout.simple_spinner_item, android.R.id.text1, autoCompleteTagList);
		tagEdit.setAdapter(autoTagAdapter);
		listView.setAdapter(tagAdapter);
		listView.setTextFilterEnabled(true);
		
		btnTagCommit = (Button) dialogContent.findViewById(R.id.btn_add_tag);
		btnTagCommit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				final String text = tagEdit.getText().toString().trim();
				if(!"".equals(text))
				{
					int pos = -1;
					
					if (!loginInfo.getIsTrialVersion()) {
						// Outside trial mode, tags are stored HTML-encoded, so the trimmed input
						// is encoded before the lookup; trial mode compares the raw text.
						pos = tagAdapter.getTagPos(TextUtils.htmlEncode(tagEdit.getText().toString().trim()));
					} else {
						pos = tagAdapter.getTagPos(tagEdit.getText().toString().trim());
					}
					if(pos == -1)
					{
						QNoteEditorTag.TagText tagText = new QNoteEditorTag.TagText();
						
						if(loginInfo.getIsTrialVersion()){
							tagText.tagText = tagEdit.getText().toString().trim();
						}
						else {
							tagText.tagText = TextUtils.htmlEncode(tagEdit.getText().toString().trim());
						}
						// A new tag starts checked, and bNeedInsert makes handleSavePage insert it
						// into the database.
						tagText.bNeedInsert = true;
						tagText.originalChecked = true;
						pos = tagAdapter.addTag(tagText);	
						if(!autoCompleteTagList.contains(tagText.tagText))
							autoTagAdapter.add(tagText.tagText);
					}
					allTagsList.get(pos).checked = true;
					tagAdapter.notifyDataSetChanged();
					tagAdapter.saveTag();
					
					listView.smoothScrollToPosition(pos);
					final int itemPos = pos;
					Handler handler = new Handler();
				    // highlight the selected tag row once scrolling has settled
				    handler.postDelayed(new Runnable() {
				        public void run() {
				        	// The highlight waits 50 ms per row between the first visible row and
				        	// the target, e.g. target 12 with first visible 4 waits 400 ms. The
				        	// view is looked up again when the timer fires and skipped if it is
				        	// not on screen.
				        	int firstPosition  = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
				        	int wantedChild = itemPos - firstPosition;
				    	    View view = listView.getChildAt(wantedChild);
				    	    if (view != null) {
				    	    	
				    	    	view.setBackgroundResource(R.drawable.animation_bk);
					    		TransitionDrawable drawable = (TransitionDrawable) view.getBackground();
					    		drawable.startTransition(1500);
				    	    }
				        }
				    }, (itemPos - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount()))*(50));
				    
					tagEdit.setText("");
				}
			}
			
		});
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
		dialog.setView(dialogContent);
		dialog.setTitle(m_context.getResources().getString(R.string.tag_manage));
		dialog.setPositiveButton(m_context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(m_context, R.string.tag_add_done, Toast.LENGTH_SHORT).show();
			}
		});
		dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		
		AlertDialog ad = dialog.show();
		ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				tagAdapter.recoverTag();
			}
		});
	}
	
	/**
	 * Deletes depth-first: children go before their folder, because File.delete cannot remove a
	 * folder that still has entries.
	 */
	private void deleteFolderFiles(String path)
	{
		File file = new File(path);
		if(file.isDirectory())
		{
			String[] list = file.list();
			if(list != null)
			{
				for(int i = 0; i < list.length; i++)
				{
					deleteFolderFiles(path + "/" + list[i]);
				}
			}
		}
		file.delete();
	}
	
	/**
	 * Asks before removing. Confirming drops the thumbnail's tag from pathArray and the thumbnail
	 * from the strip, and hides the strip once it is empty.
	 */
	private void deleteAttach(final RelativeLayout attachLayout)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
  		dialog.setTitle(m_context.getResources().getString(R.string.delete_attach_title));
  		dialog.setMessage(m_context.getResources().getString(R.string.delete_attach_message));
  		dialog.setPositiveButton(m_context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The thumbnail's tag is its entry in pathArray. Inline camera photos sit in
				// pathArray without a thumbnail, so the strip position is not the list position.
				pathArray.remove(attachLayout.getTag());
				attachScrollLayout.removeView(attachLayout);
				if(attachScrollLayout.getChildCount() == 0)
					attachScrollLayout.setVisibility(View.GONE);
			}
		});
  		dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
  		dialog.show();
	}
	
	/**
	 * Parses the stored content, keeps only the first body element serialised back to a string,
	 * and strips the UTF-8 XML declaration and all CR and LF characters. When parsing fails, the
	 * original string is only stripped.
	 */
	private String buildContentPageHtmlAndSetBodyXmlString(String m_xmlString)
	{
		DomBuilder domer = new DomBuilder();
		Document doc = domer.domBuildFromContent(m_xmlString);
		if(doc != null)
		{
			String str = domer.domtoString(doc.getElementsByTagName("body").item(0));
			Log.d("domer", "domtoString:"+str);
			if(str != null)
				m_xmlString = str;
		}
		return m_xmlString.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "").replace("\n", "").replace("\r", "");
	}
	
	/**
	 * Plays a local or http audio file in a dialog; http paths get the session ID appended as an
	 * sid query parameter. The dialog's only button stops and releases the player and halts the
	 * timer; the dialog cannot be cancelled.
	 */
	private void playAudio(String path)
	{
		if(path.startsWith("http"))
		{
			path = path + "?sid=" + loginInfo.getUser_2().getSid();
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
		LayoutInflater inflater = LayoutInflater.from(m_context);
		RelativeLayout contentView = (RelativeLayout) inflater.inflate(R.layout.qnote_editor_player, null, false);
		final TextView current_time = (TextView) contentView.findViewById(R.id.current_time);
		final TextView total_time = (TextView) contentView.findViewById(R.id.total_time);
		final ToggleButton btnPlay = (ToggleButton) contentView.findViewById(R.id.btn_play);
		final MediaPlayer mp = new MediaPlayer();
		final Handler handler = new Handler();
		// refreshes the elapsed time label every half second
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				int curTime = mp.getCurrentPosition();
				// Time as minutes and seconds with two-digit padding: 125,000 ms gives "02 : 05".
				// Minutes above 99 show all their digits.
				int cSec = curTime / 1000 % 60;
				int cMin = curTime / 1000 / 60;
				String cSecDisplay = String.valueOf(cSec);
				if(cSecDisplay.length() == 1)
					cSecDisplay = "0" + cSecDisplay;
				String cMinDisplay = String.valueOf(cMin);
				if(cMinDisplay.length() == 1)
					cMinDisplay = "0" + cMinDisplay;
				current_time.setText(cMinDisplay + " : " + cSecDisplay);
				handler.postDelayed(this, 500L);
			}
		};
		current_time.setText("00 : 00");
		total_time.setText("00 : 00");
		dialog.setTitle(path);
		dialog.setView(contentView);
		dialog.setPositiveButton(R.string.voice_record_confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				mp.stop();
				mp.release();
				handler.removeCallbacks(runnable);
			}
		});
		dialog.setCancelable(false);
		dialog.show();
		try
		{
			mp.setDataSource(path);
			mp.prepare();
			// On completion the play toggle is set to checked, the state in which the next tap
			// restarts playback.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					btnPlay.setChecked(true);
				}
			});
			int duration = mp.getDuration();
			int tSec = duration / 1000 % 60;
			int tMin = duration / 1000 / 60;
			String tSecDisplay = String.valueOf(tSec);
			if(tSecDisplay.length() == 1)
				tSecDisplay = "0" + tSecDisplay;
			String tMinDisplay = String.valueOf(tMin);
			if(tMinDisplay.length() == 1)
				tMinDisplay = "0" + tMinDisplay;
			total_time.setText(tMinDisplay + " : " + tSecDisplay);
			// A checked toggle means paused: tapping pauses and stops the timer when checked, and
			// resumes and restarts the timer otherwise.
			btnPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mp != null)
					{
						if(btnPlay.isChecked())
						{
							mp.pause();
							handler.removeCallbacks(runnable);
						}
						else
						{
							mp.start();
							handler.post(runnable);
						}
					}
				}
			});
			mp.start();
			handler.post(runnable);
		}
		catch(IllegalArgumentException | SecurityException | IllegalStateException | IOException e1)
		{
			Toast.makeText(this, getResources().getString(R.string.media_error), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Same picker as the attach menu entry; used when a page of the attachment type is started.
	 */
	private void addAttach()
	{
		try{
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		    intent.setType("*/*"); 
		    startActivityForResult(intent, SELECTATTACHEDFILE_RESULT_CODE);
		}catch(ActivityNotFoundException ex){
		    Toast.makeText(getBaseContext(), 
		    "No File (Manager / Explorer)etc Found In Your Device", 
		    5000).show();
		}
	}

	/**
	 * Caches remote images of the loaded page in the background. For each item of type 4, a name
	 * is reserved in tempImgMap under `mutex` for a remote URL not yet mapped, or reused when its
	 * mapped file is missing. The download and the file writes happen outside the lock. It stops
	 * early once isEditorExist is cleared.
	 */
	class ImagePreDownloadTask extends AsyncTask<Object, Object, Object>{

		@Override
		protected Object doInBackground(Object... arg0) {
			float[] imgSize = {mWidth  * 0.8f, mHeight * 0.6f};
			for(int i = 0; i < QNoteEditorActivity.this.editorPageLayout.getChildCount() && QNoteEditorActivity.this.isEditorExist; i++) {
				QNoteEditorEditItemLayout item = (QNoteEditorEditItemLayout) QNoteEditorActivity.this.editorPageLayout.getChildAt(i);
				if(item.getEditItemType() == 4){
					String url = (String) item.getTag(R.string.img_url);
					if(url != null)
					{
						boolean bDownload = false;
						String localFileName = null;
						synchronized(mutex) {
							if(tempImgMap.get(url) != null)
							{
								File localFile = new File(tempImgMap.get(url));
								if(!localFile.exists()){
									localFileName = tempImgMap.get(url);
									bDownload = true;
								}
							}
							else
							{
								if(temp_file_folder != null && !url.startsWith("/")) 
								{
									Date date= new Date();
									String name = temp_file_folder + "/"+date.getTime()+tempImgMap.size()+".jpg";
									tempImgMap.put(url, name);
									localFileName = name;
									bDownload = true;
								}
							}
						}
						// Bitmaps are requested at 80% of screen width by 60% of screen height and
						// written as PNG under the reserved .jpg name; PNG ignores the quality
						// value.
						if(bDownload && localFileName != null) {
							Bitmap bitmap = new GetImageMachine().getBitmap(QNoteEditorActivity.this.m_context, url, imgSize, null);
							
							if(bitmap!=null)
				            {
				            	try {
				            		File f = new File(localFileName);
									if(!f.exists()){
										FileOutputStream out = new FileOutputStream(localFileName);
										bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
										out.close();
									}
									String thumbUrl = localFileName+"_thumb.jpg";
									FileOutputStream out2 = new FileOutputStream(thumbUrl);
									Log.d("bugpagecrash", "bugpagecrash:"+((int)(bitmap.getHeight()*(10.0/bitmap.getWidth()))));
									Log.d("bugpagecrash", "getHeight:"+bitmap.getHeight());
									Log.d("bugpagecrash", "bitmap.getWidth():"+bitmap.getWidth());
									// The thumbnail is 10 px wide with the aspect kept and at
									// least 1 px tall, e.g. 800 x 600 gives 10 x 7.
									Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 10, Math.max(1, (int)(bitmap.getHeight()*(10.0/bitmap.getWidth()))), false);
									thumb.compress(Bitmap.CompressFormat.PNG, 90, out2);
									out2.close();
									bitmap.recycle();
									thumb.recycle();
									item.setThumbUrl(thumbUrl);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} catch(Exception e) {
									e.printStackTrace();
									String thumbUrl = localFileName+"_thumb.jpg";
									item.setThumbUrl(thumbUrl);
								}
				            }
						}
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * Copies a remote content URI to external storage and then places it like a local pick. The
	 * folder comes from the MIME top-level type, e.g. image/png goes to <storage>/qnotesImages/.
	 * The file name is the provider's display name, or a timestamp when there is none.
	 */
	class GetImgFromInternetTask extends AsyncTask<Object, Void, Boolean>{
		File sdPicture;
		ProgressDialog dialog;
		boolean inAttach;
		Uri uri;
		String fileType;
		public GetImgFromInternetTask(Uri uri, boolean bAttach) {
			inAttach = bAttach;
			this.uri = uri;
		}

		/**
		 * Shows a progress dialog; dismissing it cancels this task.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(QNoteEditorActivity.this);
			dialog.setMessage(QNoteEditorActivity.this.m_context.getResources().getString(R.string.download_photo_progress));
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					imgFromInternetTask.cancel(true);
				};
			});
		}

		@Override
		protected Boolean doInBackground(Object... arg0) {
			InputStream in;
			try {
				in = getContentResolver().openInputStream(uri);
				// Without mounted external storage, the stream is closed and false is returned;
				// the toast is posted to the UI thread.
				boolean sdCardExist = Environment.getExternalStorageState()
						.equals(android.os.Environment.MEDIA_MOUNTED);
				if (sdCardExist) {
					File sdDir = Environment.getExternalStorageDirectory();
					String mimeType = getContentResolver().getType(uri);
					// An unknown MIME extension falls back to "txt", and "jpeg" becomes "jpg".
					fileType = mimeType.split("/")[0];
					String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
					if (TextUtils.isEmpty(ext))
						ext = "txt";
					fileType = Character.toUpperCase(fileType.charAt(0)) + fileType.substring(1);

					File qnotesImgDir = new File(
							sdDir.getPath() + "/qnotes" + fileType + "s/");
					String fileName = getDocName(uri);
					if (fileName != null) {
						// Only the base name is kept, and "." or ".." are dropped, so the copy
						// always lands directly in the chosen folder.
						fileName = FilenameUtils.getName(fileName);
						if (".".equals(fileName) || "..".equals(fileName))
							fileName = null;
					}

					if (!qnotesImgDir.exists())
						qnotesImgDir.mkdir();
					if (ext.equals("jpeg"))
						ext = "jpg";

					if (TextUtils.isEmpty(fileName)) {
						fileName = getTimestamp() + "." + ext;
					}else{
						// A name without a known extension gets the MIME extension appended, and
						// spaces become underscores, e.g. "my photo" with image/jpeg gives
						// my_photo.jpg.
						if(!hasValidExtension(fileName)){
							fileName += "." + ext;
						}
					}
					fileName = fileName.replace(" ", "_");
					sdPicture = new File(qnotesImgDir + "/" + fileName);
				} else {
					// Without a card nothing is copied; the message is shown on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(m_context,
									m_context.getResources().getString(R.string.no_SDCard),
									Toast.LENGTH_LONG).show();
						}
					});
					in.close();
					return false;
				}

				OutputStream out = new FileOutputStream(sdPicture);

				// Copies in 1 KB chunks until read returns -1.
				byte[] buffer = new byte[1024];
				while (true) {
					int bytesRead = in.read(buffer);
					if (bytesRead == -1)
						break;
					out.write(buffer, 0, bytesRead);
				}
				in.close();
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				sdPicture = null;
			} catch (IOException e) {
				e.printStackTrace();
				sdPicture = null;
			}
			// A failed copy leaves sdPicture null, and onPostExecute decides by it. False means
			// there was no card, which has been told already.
			return true;
		}

		/**
		 * Offline at the end shows the no-network message. A failed copy (sdPicture null) shows it
		 * too unless the result is false, since the no-card case was already reported. A copied
		 * file goes to the image, video, audio or document placement by its MIME top-level type,
		 * compared case-insensitively.
		 */
		@Override
		protected void onPostExecute(Boolean bool) {
			super.onPostExecute(bool);
			if(!Connectivity.isConnected(m_context)){
				Toast.makeText(m_context, m_context.getResources().getString(R.string.no_Network_to_download_photo), Toast.LENGTH_LONG).show();
			}
			else if(sdPicture == null) {
				if(bool)
					Toast.makeText(m_context, m_context.getResources().getString(R.string.no_Network_to_download_photo), Toast.LENGTH_LONG).show();
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
			else {
	            if (sdPicture.getPath()!=null) {
	            	String picturePath = sdPicture.getPath();

					if (fileType.toUpperCase().equals("IMAGE"))
						setImgToEditor(picturePath, inAttach);
					else if (fileType.toUpperCase().equals("VIDEO"))
						setVideoToEditor(picturePath, inAttach);
					else if (fileType.toUpperCase().equals("AUDIO"))
						setAudioToEditor(picturePath);
					else
						setDocToEditor(picturePath);

	            	if(dialog.isShowing())
					{
						dialog.dismiss();
					}
				}
			}
			
		}
	}
}
