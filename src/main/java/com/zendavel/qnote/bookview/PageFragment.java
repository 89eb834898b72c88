/*
 * Shows one note page in a WebView inside the tablet activity and keeps it current while the page,
 * its attachments and the sync state change. readPage loads the page row, sets the server cookies
 * and swaps every image for a loading placeholder while a DownloadThread fetches the real files.
 * handleXmlandLoadXmlData then wraps the body in an HTML template and loads it. bodyXmlString is
 * the shared state: each loader rewrites it before rendering, and onPageFinished can push it into
 * the page through a loadXML script call. Content observers registered in readPage and removed in
 * onPause re-run getPageContent or handleAttachment when the provider reports changes.
 * showDialogHandler, registered with SyncService2 on resume, reacts to encrypted-page messages by
 * checking or asking for a password.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QFragment;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.editor.QNoteEditorPartialEditorActivity;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.ui.QnotePopupWindow;
import com.zendavel.qnote.utility.AttachViewPagerFragment;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.DomBuilder;
import com.zendavel.qnote.utility.DownloadThread;
import com.zendavel.qnote.utility.GetAttachFileMachine;
import com.zendavel.qnote.utility.ImageFragment;
import com.zendavel.qnote.utility.ImageViewPagerFragment;
import com.zendavel.qnote.utility.MD5Enc;
import com.zendavel.qnote.utility.PageInfoData;
import com.zendavel.qnote.utility.Parameter;
import com.zendavel.qnote.utility.ReloginUtility;
import com.zendavel.qnote.utility.VersionUtility;
import com.zendavel.qnote.xmltransformer.XMLValidCheckMachine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.zendavel.qnote.sync.SyncParameter;

/**
 * Must be hosted by TabletMainActivity: readPage and MyWebChromeClient cast m_context to it
 * without checking, so any other host fails with a ClassCastException.
 */
public class PageFragment extends QFragment{

    private static final String TAG = "PageActivity";
    private GlobalSettingsApplication loginInfo = null;

    private ImageButton slide_btn = null;
    private ImageButton edit_btn  = null;

    private ImageView uploadImg = null;
    private ImageButton networkAbnormalImg = null;
    private ProgressBar progress = null;
    private ToggleButton attachButton = null;
    public static Activity mActivity = null;

    private WebView webview = null;
    private Context m_context = null;
    private HorizontalScrollView attachScroll = null;
    private LinearLayout attachLayout = null;
    private Handler attachHandler = null;

    private ImageFragment imageFragment		=	null;
    private PageContentObserver mPageContentObserver = null;
    private AttachContentObserver mAttachContentObserver = null;
    private TextView	pageName	=	null;

    private TextView pageSyncText = null;
    private RelativeLayout progressLayout = null;
    private RelativeLayout nullContentLayout = null;
    private TextView imgLoadingText = null;

    /**
     * Local page id, used as cp_id in every page query; readPage resets it to -1, and it stays -1
     * when no arguments bundle is given, which keeps the edit button from opening the editor.
     */
    private int pageID = -1;
    private int noteID = -1;
    private int bookID = -1;
    /**
     * Version of the displayed content, compared with p_ver in getPageContent so that a provider
     * notification reloads the page only when the stored version actually moved.
     */
    private int pageVer	= -1;
    /**
     * Body markup as currently displayed; null means no content has been loaded yet, which keeps
     * editing disabled and lets syncStatusChanged show the empty-page layout.
     */
    private String bodyXmlString = null;
    private String fullXmlString = null;
    private String noteName	=	null;
    private String bookName =	null;
    private Authority.AuthSetting	setting	=	null;
    private int bookType = -1;
    private int noteType = -1;
    boolean isSetCookie = true;
    /**
     * Set by handleAttachment; while true, attachHandler drops thumbnails whose tag says they came
     * from a local (from == 1) request.
     */
    boolean isAttachFromNetworkUpdate = false;
	private int mWidth = 0;
	private int mHeight = 0;

	/**
	 * Chooses the image path in readPage: true sends images through replaceTempImage and a
	 * DownloadThread, false only swaps in already cached files. It is set in onCreate and after
	 * the editor starts, and cleared when downloads finish or when the device is offline.
	 */
	boolean doItOnce = false;
	DownloadThread thread = null;
	Handler imgDowloadHandler = null;
	/**
	 * Absolute URLs of the page's images, in document order; filled by replaceTempImage, consumed
	 * by DownloadThread and handed to the image viewer.
	 */
	ArrayList<String> imgUrlList = null;
	/**
	 * Shallow clones of the original img elements, parallel to imgUrlList by index, so the
	 * three-argument imgReplace can rebuild each image after its download.
	 */
	ArrayList<Node> tempNodeList = null;
	private Handler imageShowHandler = null;
	/**
	 * WebView scale recorded when a page finishes loading; onTouch divides by it to map touches on
	 * a zoomed page back to unzoomed page coordinates.
	 */
	private float initWebViewScale = 0.0F;
	private ProgressBar progressbar = null;
	private TextView addText = null;

	boolean fullscreen = false;
	private View myView = null;
	private ViewGroup parent = null;
	private WebChromeClient.CustomViewCallback myCallback = null;
	boolean changeQuality = false;
	ImageButton quality_btn = null;
	ViewGroup videoLayout;
	RelativeLayout page_main;
	PopupWindow quality_pw = null;
	ListView quality_menu = null;
	/**
	 * Result of comparing the server's stored version with "2.0.0"; stays -2 until
	 * getNoteStationVer runs, and only 0, 1 or 3 keep the image quality button visible.
	 */
	int verCompare = -2;
	RelativeLayout grayLayout;
	int encrypt_type;
	String audioPath = null;
	String tmpPageEncryptCode = null;
	private MyWebChromeClient webChromeClient;
	/**
	 * Static, so the DOM rewriting in replaceTempImage and both imgReplace overloads is serialized
	 * across every PageFragment instance in the process, not just this one.
	 */
	private static Object mutex = new Object();
	public static boolean savePassword = true;
	private int THUMB_IMAGE_HEIGHT;
	/**
	 * Makes the first password-retry message (case 9) for this fragment silent; every later one
	 * shows the wrong-password toast.
	 */
	private boolean readfirst = true;
	private boolean readpageFirst = true;
	protected boolean imgShowing = false;
	private boolean isClick = false;
	RelativeLayout header,block;


    /**
     * When set, the next onResume runs the placeholder-and-download pipeline again on the loaded
     * body and queues an edit sync for the page.
     */
    public void setChangeQuality(boolean change){
    	changeQuality = change;
    }



    public void setImgShowing(boolean change){
    	imgShowing = change;
    }

    /**
     * Reads the stored server version for the current settings row and stores its comparison with
     * "2.0.0" in verCompare. It must run before setView, which uses verCompare to decide whether
     * the quality button is shown.
     */
    private void getNoteStationVer(Context context){

    	GlobalSettingsApplication loginInfo;
		// The context may be an Activity or a Service; a failed Activity cast falls back to the
		// Service cast, and any other context type throws.
		try
   		{
   			loginInfo = (GlobalSettingsApplication) ((Activity)context).getApplication();
   		}
   		catch(ClassCastException e)
   		{
   			loginInfo = (GlobalSettingsApplication) ((Service)context).getApplication();
   		}
   		String noteStationVer = null;
		// Without login info the version stays null and is still passed to versionCompare.
		if (loginInfo != null)
		{
			int settingID = loginInfo.getSettingID();
			Cursor settingCur = DBUtilityAP.querySettingsCursor(context, settingID);
			noteStationVer = DBUtilityAP.getFieldText(settingCur, "Settings_NoteStation_Ver");
			settingCur.close();
		}
    	verCompare = VersionUtility.versionCompare(noteStationVer, "2.0.0");

    }

    public WebChromeClient getWebChromeClient(){
	return webChromeClient;
    }

    public boolean isFullscreen(){
	return fullscreen;
    }

    @Override
    public void fragmentOnResume() {

    }

	/**
	 * Captures the host activity as m_context and creates both image lists here, so
	 * replaceTempImage never receives null lists; doItOnce starts true so the first readPage
	 * downloads the page images.
	 */
	@Override
	public void onCreate(Bundle savedInstaceState){
	    super.onCreate(savedInstaceState);
	    m_context = getActivity();
	    tempNodeList = new ArrayList<Node>();
	    imgUrlList = new ArrayList<String>();
	    doItOnce = true;
	}

	/**
	 * Stops reacting to provider changes while the page is hidden, then interrupts the image
	 * download and waits for it to end; join runs on the main thread, so the UI waits until the
	 * thread exits.
	 */
	@Override
	public void onPause(){
	    super.onPause();
	    
	    if(mPageContentObserver != null){
		m_context.getContentResolver().unregisterContentObserver(mPageContentObserver);
	    }
	    if(mAttachContentObserver != null){
		m_context.getContentResolver().unregisterContentObserver(mAttachContentObserver);
	    }

	    if(thread!=null&&thread.isAlive()){
			thread.interrupt();
			try {
			    thread.join();
			} catch (InterruptedException e) {
			    e.printStackTrace();
			}
	    }

	}

	/**
	 * Order matters here: loginInfo and verCompare must be ready before setView reads them, and
	 * setListener must create attachHandler, imgDowloadHandler and imageShowHandler before
	 * onResume calls readPage. The observers are only built here; readPage registers them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
	    final View	view	=	inflater.inflate(R.layout.page_fragment, container, false);

	    loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
	    getNoteStationVer(m_context);
	    setView(view);
	    ViewTreeObserver vto = view.getViewTreeObserver(); 
	    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		public void onGlobalLayout() { 
		    // Removing the listener on its first call makes it one-shot, so mWidth and mHeight
		    // hold the size from the first layout pass only.
		    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    mWidth = view.getWidth();
		    mHeight = view.getHeight();	
		} 
	    });
	    THUMB_IMAGE_HEIGHT = m_context.getResources().getDimensionPixelSize(R.dimen.attach_thumb_pic_size);
	    mPageContentObserver = new	PageContentObserver();
	    mAttachContentObserver = new AttachContentObserver();
	    setListener();

	    return view;
	}

    /**
     * Runs readPage on every resume with the fragment arguments, so each return to the page
     * registers the observers again and reloads the content; the arguments must carry is_click and
     * the page ids.
     */
    @Override
    public void onResume() {
	super.onResume();

	SyncService2.setShowEnterPasswordHandler(showDialogHandler);
	isClick = getArguments().getBoolean("is_click");
	readPage(getArguments());
	if(changeQuality){
		Log.d("pagefrag","onResume2");
		changeQuality = false;
	    // readPage has already loaded and rendered the body; this pass renders it again with fresh
	    // placeholders, then queues an edit sync built from the server id and the local id.
	    bodyXmlString = replaceTempImage(m_context, bodyXmlString, tempNodeList, imgUrlList);

		if(thread!=null&&thread.isAlive()){
			thread.resetList(imgUrlList);
		}else{
			thread = new DownloadThread(m_context,imgUrlList,pageID, imgDowloadHandler);
			if(imgUrlList.size()>0){
				imgLoadingText.setVisibility(View.VISIBLE);
			}
			thread.start();	    
		}
		generateNoteFile("notetesty.xml",bodyXmlString);
		handleXmlandLoadXmlData(); 


		int serverPageId = DBUtilityAP.queryServerPageId(m_context, pageID);
        QNoteSyncMachine2.addSyncAction(m_context, 
                String.valueOf(serverPageId), 
                String.valueOf(pageID), SyncParameter.SYNC_ACTION_EDIT_PAGE, -1, -1);
	}
    }

    /**
     * Posts the status update through a Handler made on the calling thread, so that thread needs a
     * Looper. The states are: upload shows the animation, syncing or relogin shows the spinner,
     * connected and idle hides every indicator, and offline shows the network icon.
     */
    public void syncStatusChanged () {

	    	new Handler().post(new Runnable() {
				@Override
				public void run() {
					 AnimationDrawable animation = (AnimationDrawable)uploadImg.getBackground()	;

				    if (bodyXmlString != null)
					nullContentLayout.setVisibility(View.GONE);

				    if ( SyncService2.isUpload() ) {
					uploadImg.setVisibility(View.VISIBLE);
					animation.start();
					pageSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
					pageSyncText.setVisibility(View.VISIBLE);
					networkAbnormalImg.setVisibility(View.GONE);
					progress.setVisibility(View.GONE);
				    } else if ( SyncService2.isSyncing() || SyncService2.isRelogin() ){
					progress.setVisibility(View.VISIBLE);
					pageSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
					pageSyncText.setVisibility(View.VISIBLE);
					animation.stop();
					uploadImg.setVisibility(View.GONE);
					networkAbnormalImg.setVisibility(View.GONE);
				    }
				    else{
				    	if (Connectivity.isConnected(m_context) && SyncService2.isNetworkAvailable())
				    	{
				    		animation.stop();
				    		uploadImg.setVisibility(View.GONE);
				    		networkAbnormalImg.setVisibility(View.GONE);
				    		progress.setVisibility(View.GONE);
				    		pageSyncText.setVisibility(View.GONE);
				    	}
				    	else
				    	{
				    		networkAbnormalImg.setVisibility(View.VISIBLE);
				    		progressLayout.setVisibility(View.GONE);
				    		// Offline: clearing doItOnce makes the next readPage use only cached
				    		// images instead of starting a download that cannot succeed.
				    		doItOnce  = false;
				    		if(bodyXmlString == null){
				    		    nullContentLayout.setVisibility(View.VISIBLE);
				    		}

				    		animation.stop();
				    		uploadImg.setVisibility(View.GONE);
					    	progress.setVisibility(View.GONE);
					    	pageSyncText.setVisibility(View.GONE);

				    	}
				    }
					
				}
				
			});
	    	

    }

    /**
     * Loads the page named by the bundle and renders it. Steps: register the observers, put the
     * session and QNSID cookies into the WebView cookie store, read the page row, queue a read
     * sync, lock encrypted pages, rebuild the attachment thumbnails, set button states, then
     * render the body through the image pipeline.
     */
    protected void readPage(Bundle bundleEditor) {

	Log.d("Handleat", "Handle");
	isAttachFromNetworkUpdate = false;
	if(mPageContentObserver != null){
	    m_context.getContentResolver().registerContentObserver(QNoteProvider.uriPageTable, true, mPageContentObserver);
	}
	if(mAttachContentObserver != null){
	    m_context.getContentResolver().registerContentObserver(QNoteProvider.uriPageAttached, true, mAttachContentObserver);
	}

	// All existing cookies are removed before the session cookie and QNSID are set for the host,
	// so image and resource requests from the WebView carry only the current login.
	if (loginInfo != null && loginInfo.getUser_2() != null){

	    CookieSyncManager.createInstance(m_context);
	    // Package up cookie.
	    final Cookie sessionCookie = loginInfo.getUser_2().getCookie();
	    final CookieManager cookieManager = CookieManager.getInstance();
	    String cookieString;
	    cookieManager.removeAllCookie();
	    if (sessionCookie != null)
	    {
		Log.d("cookieString1", "session ================================");
		cookieString = sessionCookie.getName() + "=" + sessionCookie.getValue();			
		cookieManager.setCookie(loginInfo.getHost(), cookieString);
	    }
	    Log.d("cookieString1", "getCookie");
	    String QNSIDstr = "QNSID=" + loginInfo.getUser_2().getSid();
	    cookieManager.setCookie(loginInfo.getHost(), QNSIDstr);
	    CookieSyncManager.getInstance().sync();    
	    Log.d("cookieString1", "cookie synced");
	}
	// With a null bundle pageID stays -1 and a built-in demo body is rendered instead of a stored
	// page.
	pageID = -1;
	if(bundleEditor != null){
	    pageID = bundleEditor.getInt("pageID");
	    noteID = bundleEditor.getInt("noteID");
	    bookID = bundleEditor.getInt("bookID");
	    // A temporary password held by the activity takes priority over the one passed in the
	    // arguments.
	    if(((TabletMainActivity)m_context).getEncrypt_code_tmp()!=null){
	    	tmpPageEncryptCode = ((TabletMainActivity)m_context).getEncrypt_code_tmp();
            }else{
		tmpPageEncryptCode = bundleEditor.getString("encrypt_code_tmp", null);
	    }
	    Log.d("PageTrace", "page read");
	    Log.d("initCur", "" + pageID);
	    Cursor initCur = getPageInfoData(pageID);
	    if (initCur != null && initCur.getCount() != 0){		
		boolean	bRecent	=	bundleEditor.getBoolean("is_recent", false);
		if(bRecent)
		{
		    if(m_context instanceof TabletMainActivity)
		    {
		    	((TabletMainActivity)m_context).updateRecentRead();
		    }
		}
		// Notifies the widget page URI so anything observing it refreshes after this page is
		// opened.
		m_context.getContentResolver().notifyChange(QNoteProvider.uriPageTableForWidget, null);
		int spid = DBUtilityAP.getFieldID(initCur, "sp_id");
		String encrypt_code = DBUtilityAP.getFieldText(initCur, "p_encrypt_code");
		// Only pages that already have a server id (sp_id > 0) queue a read sync. The code sent is
		// the temporary password if any, else the stored p_encrypt_code, else an empty string.
		if (spid > 0)
		{
		    if(tmpPageEncryptCode != null){
			QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(spid), "-1", SyncParameter.SYNC_ACTION_READ_PAGE, -1, -1,tmpPageEncryptCode);
			
		    }else if(encrypt_code!=null){
			Log.d("PageTrace", "aaa");
			QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(spid), "-1", SyncParameter.SYNC_ACTION_READ_PAGE, -1, -1,encrypt_code);
			
		    }else{
			
			QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(spid), "-1", SyncParameter.SYNC_ACTION_READ_PAGE, -1, -1,"");
		    }
		}
		// The cursor has to be positioned before getInt and getString; the getField helpers are
		// called on it without moving it.
		initCur.moveToFirst();
		encrypt_type = initCur.getInt(initCur.getColumnIndex("p_encrypt"));
		// Encrypted page: editing, image quality and attachments are disabled and the gray overlay
		// covers the content until a password check in showDialogHandler or showCompareMD5Dialog
		// hides it.
		if(encrypt_type == 1){
		    edit_btn.setEnabled(false);
		    quality_btn.setEnabled(false);
		    attachButton.setEnabled(false);
		    grayLayout.setVisibility(View.VISIBLE);
		    grayLayout.bringToFront();
		    attachLayout.setVisibility(View.GONE);
		    attachScroll.setVisibility(View.GONE);
		}
		String content = initCur.getString(initCur.getColumnIndex("p_content"));
		noteID = initCur.getInt(initCur.getColumnIndex("p_noteid"));
		bookID = initCur.getInt(initCur.getColumnIndex("p_bookid"));
		Cursor  bkCur = DBUtilityAP.queryBookByBookCID(m_context, bookID);
		Cursor  ntCur = DBUtilityAP.queryNoteByNoteCID(m_context, noteID);

		bookName = DBUtilityAP.getFieldText(bkCur, "book_name");	    	    
		noteName = DBUtilityAP.getFieldText(ntCur, "note_name");	    	    
		bookType = DBUtilityAP.getFieldID(bkCur, "book_type");
		noteType = DBUtilityAP.getFieldID(ntCur, "note_type");
		// Note types 30003 and 30002 display the system book name together with the
		// conflicted-note or trash-note name instead of the stored names.
		if(noteType == 30003){
			bookName = m_context.getResources().getString(R.string.system_book);
		    	noteName = m_context.getResources().getString(R.string.conflicted_note);
		}else if(noteType == 30002){
			bookName = m_context.getResources().getString(R.string.system_book);
		    	noteName = m_context.getResources().getString(R.string.trash_note);
		}
		int auth = DBUtilityAP.getFieldID(bkCur, "book_authority");
		// The book's authority value becomes the AuthSetting whose bEdit flag decides, here and in
		// several other places, whether the edit button may be enabled.
		setting	= Authority.getAuthSetting(auth);
		bkCur.close();
		ntCur.close();
		pageVer = initCur.getInt(initCur.getColumnIndex("p_ver"));
		pageName.setText(initCur.getString(initCur.getColumnIndex("page_name")));
		Log.d("initCur", "" + content);
		bodyXmlString = content;
	    }
	    // Old thumbnails are cleared first. Each attachment row is then sent to
	    // GetAttachFileMachine, which delivers each thumbnail view back through attachHandler,
	    // which adds it to attachLayout.
	    attachLayout.removeAllViews();
	    Cursor attachCur = DBUtilityAP.queryAttachByPageCID(m_context, pageID);
	    attachCur.moveToFirst();
	    for(int i = 0 ; i < attachCur.getCount(); i++){

		float imgSize[] = new float[2];
		imgSize[0] = THUMB_IMAGE_HEIGHT;
		imgSize[1] = THUMB_IMAGE_HEIGHT;
		Parameter.AttachTag tag = new Parameter.AttachTag(attachCur);
		tag.bAttached = true;
		GetAttachFileMachine.getAttach(m_context, attachHandler, THUMB_IMAGE_HEIGHT, tag);
		attachCur.moveToNext();
	    }
	    if(attachCur.getCount() == 0)
	    {
	    	attachButton.setEnabled(false);
	    }
	    else
	    {
	    	attachButton.setEnabled(true);
	    }

	    // Both buttons start disabled and are enabled again only when a body exists, the book
	    // allows editing, the book type is not 60001 and the page is not encrypted.
	    edit_btn.setEnabled(false);
	    quality_btn.setEnabled(false);

	    if(bodyXmlString!=null&&setting.bEdit&&bookType!=60001){
		edit_btn.setEnabled(true);
		quality_btn.setEnabled(true);
		if(encrypt_type == 1){
		    edit_btn.setEnabled(false);
		    quality_btn.setEnabled(false);
		    attachButton.setEnabled(false);
		    attachLayout.setVisibility(View.GONE);
		    attachScroll.setVisibility(View.GONE);
		    grayLayout.setVisibility(View.VISIBLE);
		    grayLayout.bringToFront();
		}
		// When offline, message 7 lets showDialogHandler unlock an encrypted page from its stored
		// password, or record the read time for a plain page, without waiting for the server.
		if ( (!Connectivity.isConnected(m_context) || !SyncService2.isNetworkAvailable() )
			&& showDialogHandler != null)
		{
		    Message message = new Message();
		    message.what = 7;
		    int spid = initCur.getInt(initCur.getColumnIndex("sp_id"));
		    message.arg1 = spid;
		    Log.d("spid", "spid" + spid);
		    showDialogHandler.sendMessage(message);
		}	    	
	    }
	    attachCur.close();
	    initCur.close();

	}else{
	    bodyXmlString = "<body><h1> Test for QNote. XML from java Bridge   </h1><p id=\"demo\">demo</p><p>My first paragraph.</p><p>My first paragraph.</p><p>My first paragraph.</p><p>My first paragraph.</p><p>My first paragraph.</p><p>My first paragraph.</p><p>My first paragraph.</p><p>My first paragraph.</p></body>";
	}
	if(bodyXmlString != null){

		// First load: replaceTempImage fills imgUrlList, and a running DownloadThread receives the
		// new list, otherwise a new thread starts. When it finishes, imgDowloadHandler puts the
		// real images back. The loading text appears only when there is at least one URL.
		if(doItOnce){
	    	bodyXmlString = replaceTempImage(m_context, bodyXmlString, tempNodeList, imgUrlList);

			if(thread!=null&&thread.isAlive()){
				thread.resetList(imgUrlList);
			}else{
				thread = new DownloadThread(m_context,imgUrlList,pageID, imgDowloadHandler);
				if(imgUrlList.size()>0){
					imgLoadingText.setVisibility(View.VISIBLE);
				}
				thread.start();	    
			}
		}else{
	    	// Later loads skip the download and only point each image at a cached local file when
	    	// one exists.
	    	bodyXmlString = imgReplace(m_context, bodyXmlString);
		}
	    generateNoteFile("notetesty.xml",bodyXmlString);
	    handleXmlandLoadXmlData(); 
	}else{
		// No body: the loading layout is hidden only when the offline icon is showing, because
		// otherwise a sync may still deliver the content.
		if(networkAbnormalImg.getVisibility() != View.GONE)
			progressLayout.setVisibility(View.GONE);
		doItOnce = false;
	}
    }

    /**
     * Only refreshes the recent-read list when the host is TabletMainActivity.
     */
    private void updateRecents()
    {
		if(m_context instanceof TabletMainActivity)
		{
			((TabletMainActivity)m_context).updateRecentRead();
		}
    }

    /**
     * Checks a typed password locally by comparing its MD5 digest with the stored digest. A match
     * enables editing, reloads the attachments, hides the overlay and stamps the last read time.
     * An empty or wrong entry shows a toast and opens the dialog again, so it repeats until the
     * password is right or the user cancels; cancel leaves the page locked.
     */
    private void showCompareMD5Dialog(final String encrypt_code_MD5,final int cpid){

	View dialoglayout = getActivity().getLayoutInflater().inflate(R.layout.encrypt_page_dialog, null);
	final EditText pwd_editText = (EditText)dialoglayout.findViewById(R.id.encrypted_page_pwd);
	pwd_editText.setTypeface(Typeface.DEFAULT);
	pwd_editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	pwd_editText.setTransformationMethod(new PasswordTransformationMethod ());
	    Cursor cursor = DBUtilityAP.queryPageByPageCID(m_context, cpid);
	    cursor.moveToFirst();
	    cursor.close();
	    final CheckBox remember_password_checkBox = (CheckBox) dialoglayout.findViewById(R.id.remember_password_checkBox);
	    // The remember option is hidden because this check does not store the password.
	    remember_password_checkBox.setVisibility(View.GONE);
	    AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
	    builder.setTitle(m_context.getResources().getString(R.string.encrypt_page));
	    builder.setView(dialoglayout);
	    builder.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    String encrypt_code = pwd_editText.getText().toString();
		    Log.d("PageTrace", "comparing password digest");
		    if(!encrypt_code.equals("")){

			if(MD5Enc.getMD5Digest(encrypt_code).equals(encrypt_code_MD5)){
			    
			    edit_btn.setEnabled(true);
			    quality_btn.setEnabled(true);
			    handleAttachment(false);
			    grayLayout.setVisibility(View.GONE);
			    Log.d("readtime", "pageID:"+pageID);
			    Cursor initCurForTime = PageFragment.this.getPageInfoData(pageID);
			    PageInfoData pgInfoForTime = new PageInfoData(initCurForTime);

			    pgInfoForTime.setLastReadTime(String.valueOf(new Date().getTime()));
			    DBUtilityAP.updatePageByCID(m_context, pgInfoForTime, false);
			    initCurForTime.close();
			    updateRecents();
			    
			}else{
			    Toast.makeText(m_context, m_context.getResources().getString(R.string.error_pwd), Toast.LENGTH_LONG).show();
			    PageFragment.this.showCompareMD5Dialog(encrypt_code_MD5,cpid);
			}
		    }else{
			Toast.makeText(m_context, m_context.getResources().getString(R.string.noPassword), Toast.LENGTH_LONG).show();
			PageFragment.this.showCompareMD5Dialog(encrypt_code_MD5,cpid);
		    }
		}
	    });
	    builder.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
		
	        }
	    });
	    AlertDialog dialog = builder.create();
	    // Not cancelable, so only the OK or Cancel button closes the dialog.
	    dialog.setCancelable(false);
	    dialog.show();

    }

    /**
     * Locks the page and asks for its password so the server can unlock it. The page's current
     * p_encrypt and sp_id are read first; if the page is no longer encrypted (0), the dialog shows
     * a changed-state message and the stored password is cleared. The result comes back through
     * showDialogHandler as message 2 or 9.
     */
    private void showTypePasswordDialog(){
		
	grayLayout.setVisibility(View.VISIBLE);
	grayLayout.bringToFront();
	edit_btn.setEnabled(false);
	quality_btn.setEnabled(false);
	attachButton.setEnabled(false);
	attachLayout.setVisibility(View.GONE);
	attachScroll.setVisibility(View.GONE);
	View dialoglayout = getActivity().getLayoutInflater().inflate(R.layout.encrypt_page_dialog, null);
	final EditText pwd_editText = (EditText)dialoglayout.findViewById(R.id.encrypted_page_pwd);
	pwd_editText.setTypeface(Typeface.DEFAULT);
	pwd_editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	pwd_editText.setTransformationMethod(new PasswordTransformationMethod ());

	TextView msgText = (TextView) dialoglayout.findViewById(R.id.encrypted_page_msg);
	Cursor cursor = DBUtilityAP.queryPageByPageCID(m_context, pageID);
	cursor.moveToFirst();
	final int pageType = cursor.getInt(cursor.getColumnIndex("p_encrypt"));
	// if close page encrypt, clear password
	final int spid = cursor.getInt(cursor.getColumnIndex("sp_id"));
	cursor.close();
	if(pageType == 0){
	    msgText.setText(m_context.getResources().getString(R.string.change_encrypted_page_msg));
	    DBUtilityAP.updateEncryptPageByServerPageId(m_context, spid, "");
	}
	final CheckBox remember_password_checkBox = (CheckBox) dialoglayout.findViewById(R.id.remember_password_checkBox);
	AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
	builder.setTitle(m_context.getResources().getString(R.string.encrypt_page));
	builder.setView(dialoglayout);
	builder.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {

	    @Override
	    public void onClick(DialogInterface dialog, int which) {
			
		// With remember checked the password is stored against the server page id; otherwise it is
		// kept only in tmpPageEncryptCode for this fragment, and any stored password is cleared.
		// Either way a read sync is queued with the typed password.
		String encrypt_code = pwd_editText.getText().toString();
		if(!encrypt_code.equals("")){
		    if(remember_password_checkBox.isChecked()){
			DBUtilityAP.updateEncryptPageByServerPageId(m_context, spid, encrypt_code);
		    }
		    else{

			tmpPageEncryptCode = encrypt_code;
			DBUtilityAP.updateEncryptPageByServerPageId(m_context, spid, "");
		    }
		    Cursor initCur = PageFragment.this.getPageInfoData(pageID);
		    if (initCur != null && initCur.getCount() != 0){		
			int serverPageId = DBUtilityAP.getFieldID(initCur, "sp_id");
			if (serverPageId > 0)
			    QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(serverPageId), "-1", SyncParameter.SYNC_ACTION_READ_PAGE, -1, -1,encrypt_code);	
		    }
		    
		    initCur.close();
		}else{
		    // An empty entry opens the dialog again before this one is dismissed.
		    showTypePasswordDialog();
		    Toast.makeText(m_context, m_context.getResources().getString(R.string.noPassword), Toast.LENGTH_LONG).show();
		}
		dialog.dismiss();
	    }
	});
	builder.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which)
		{
			
		}
	});
	builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
		public void onCancel(DialogInterface dialog){

		}
	});
	AlertDialog dialog = builder.create();
	dialog.setCancelable(false);	
	dialog.show();

    }

    /**
     * Runs script that finds the element at the given point in page coordinates and, when it has a
     * src, passes that URL to the imageClick bridge (JsInterface.click). The coordinates must
     * already be divided by density and zoom, as onTouch does.
     */
    private void clickImage(float x,float y){
	String js = "javascript:(function(){var  obj=document.elementFromPoint("+x+","+y+");if(obj.src!=null){ window.imageClick.click(obj.src);}})()";
	webview.loadUrl(js);
    }

    /**
     * Reads the HTML template asset and normalizes the body through DomBuilder. Relative image
     * sources get the login's protocol prefix, XML declarations, the doctype and line breaks are
     * removed, and the inner body content is put in place of the template token. It also replaces
     * bodyXmlString with the normalized single-line form.
     */
    private String buildContentPageHtmlAndSetBodyXmlString(String m_xmlString){
	String XHTMLBASE_CONTENT = getAssetFileStr("XHTML_BASE_DATA.html");
	Log.d("buildContentPageHtml", "" + XHTMLBASE_CONTENT);
	DomBuilder domer = new DomBuilder();
	Document doc = domer.domBuildFromContent(m_xmlString);
	if(doc!=null){
	    String str = domer.domtoString(doc.getElementsByTagName("body").item(0));
	    Log.d("domer", "domtoString:"+ str);
	    if(str!=null)
		m_xmlString = str;
	}
	
	if(doc !=null){
	    NodeList imgNodeList = doc.getElementsByTagName("img");
	    for(int i = 0 ; i < imgNodeList.getLength() ; i ++){
		Node imgNode = imgNodeList.item(i);
		NamedNodeMap attr = imgNode.getAttributes();
		if(attr != null){
		    Node srcNode = attr.getNamedItem("src");
		    if(srcNode != null){
			String imgUrl = srcNode.getNodeValue();
			// A src that does not start with http but forms a valid URL once the protocol prefix
			// is added is rewritten with a plain string replace, so every occurrence of that text
			// anywhere in the body changes, not just the attribute.
			if(!TextUtils.isEmpty(imgUrl)&&!imgUrl.startsWith("http")&&URLUtil.isValidUrl(loginInfo.getHttpProtocol()+imgUrl)){

			    m_xmlString = m_xmlString.replace(imgUrl, loginInfo.getHttpProtocol()+imgUrl);

			    
			}
		    }
		}
	    }
	}
	m_xmlString = m_xmlString.replace("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>", "");	
	m_xmlString = m_xmlString.replace("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\" \"http://www.w3.org/TR/REC-html40/loose.dtd\">", "");
	m_xmlString = m_xmlString.replace("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\" ??>", "");	
	Log.d("m_xmlString", m_xmlString);
	m_xmlString = m_xmlString.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
	// Line breaks are removed because bodyXmlString later goes into loadXML('...') in
	// onPageFinished, where a raw line break would end the script string.
	m_xmlString = m_xmlString.replace("\n", "");	
	m_xmlString = m_xmlString.replace("\r", "");
	bodyXmlString = m_xmlString;
	XHTMLBASE_CONTENT = XHTMLBASE_CONTENT.replace("@BODY$%58$$$", (m_xmlString != null ? filterBodyTag(m_xmlString) : m_xmlString));
	Log.d("filterBodyTag", "XHTMLBASE_CONTENT" + XHTMLBASE_CONTENT);

	return XHTMLBASE_CONTENT;
    }

    /**
     * Returns the text between the opening body tag and the first "</body>". Example: for <body
     * class="a"><p>x</p></body>, "<body" is at 0, the search for ">" starts at 1 and finds 15, so
     * startIdx is 16; "</body>" is at 24, giving "<p>x</p>". If there is no "</body>", ednIdx is
     * -1 and the result is empty.
     */
    private String filterBodyTag(String xml)
    {
	int bodyopenidx = xml.indexOf("<body") + 1;
	int startIdx = xml.indexOf(">", bodyopenidx) + 1;
	int ednIdx = xml.indexOf("</body>");	

	Log.d("filterBodyTag123456", "bodyopenidx:" + bodyopenidx + "   ednIdx:" + ednIdx + " startIdx:" + startIdx);
	return  ednIdx >= startIdx ? xml.substring(startIdx, ednIdx) : "";
    }

    /**
     * Sizes the buffer from available() and reads once; returns null if the asset cannot be opened
     * or read.
     */
    private String getAssetFileStr(String path) {
	String s = null;
	try {
	    InputStream open = m_context.getAssets().open(path);
	    int size = open.available();
	    byte[] buffer = new byte[size];
	    open.read(buffer);
	    open.close();
	    s = new String(buffer);
	} catch (IOException e) {				
	    e.printStackTrace();
	}
	return s;
    }

    /**
     * Escapes single quotes so the body can sit inside a single-quoted script string; for example
     * it's becomes it\'s.
     */
    private String replaceQuotation(String originalXml) {
	return originalXml.replace("'", "\\'");
    }
 
    /**
     * Writes sBody into the qnote directory under the app's files directory, creating the
     * directory if needed and overwriting any file with the same name. The platform default
     * charset is used, and write errors are ignored.
     */
    public void generateNoteFile(String sFileName, String sBody) { 
	String filename = sFileName;
	File filesDir = m_context.getFilesDir();
	Log.d("sdcard", "sdCard.toString():"+filesDir.toString());
	Log.d("sdcard", "Environment getExternalStoragePublicDirectory: "+Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString());

	File dir = new File (filesDir.getPath() + "/qnote");  
	Log.d("sdcard", "sdCard.getPath() /qnote  " + filesDir.getPath() + "/qnote");
	if(!dir.isDirectory())
	    dir.mkdirs(); 
	File file = new File(dir, filename);
	byte[] data = new String(sBody).getBytes();	
	try {
	    FileOutputStream fos = new FileOutputStream(file);
	    fos.write(data);
	    fos.flush();
	    fos.close();
	} catch (FileNotFoundException e) {
	} catch (IOException e) {
	}
    }

   /**
    * Binds the views and configures the WebView: script and DOM storage on, file access on, a 5 MB
    * app cache in the app cache directory, wide viewport and pinch zoom without on-screen
    * controls. The activity is exposed to scripts as "android" and JsInterface as "imageClick".
    * The quality button and its popup menu are also set up here.
    */
   private void setView(View view) {
       boolean	isTrialVersion	=	false;
       slide_btn = (ImageButton)view.findViewById(R.id.page_slide_btn);
	edit_btn = (ImageButton) view.findViewById(R.id.edit_button);
	edit_btn.setOnLongClickListener(new View.OnLongClickListener() {
	    
	    @Override
	    public boolean onLongClick(View v) {
		return false;
	    }
	});
	uploadImg = (ImageView) view.findViewById(R.id.page_upload);
	uploadImg.setBackgroundResource(R.anim.upload);
	networkAbnormalImg = (ImageButton) view.findViewById(R.id.page_network_abnormal);
	progress = (ProgressBar) view.findViewById(R.id.page_progress);
	addText = (TextView) view.findViewById(R.id.add_new_note_text);
	progressbar = (ProgressBar) view.findViewById(R.id.progress_bar);
	attachButton = (ToggleButton) view.findViewById(R.id.attachButton);	
	attachLayout = (LinearLayout) view.findViewById(R.id.attach_layout);
	attachScroll =(HorizontalScrollView) view.findViewById(R.id.attach_scroll);
	progressLayout = (RelativeLayout) view.findViewById(R.id.webview_loading);
	nullContentLayout = (RelativeLayout) view.findViewById(R.id.webview_null);
	imgLoadingText = (TextView) view.findViewById(R.id.webview_img_loading);

	grayLayout = (RelativeLayout) view.findViewById(R.id.grayLayout);
	grayLayout.setBackgroundColor(Color.GRAY);

	pageName = (TextView) view.findViewById(R.id.page_view_page_name);
	pageName.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    Log.d("pageName", "logout");
		}
	});
	pageSyncText =(TextView) view.findViewById(R.id.page_sync_text);
	webview = (WebView)view.findViewById(R.id.page_webview);

	webChromeClient = new MyWebChromeClient();
	webview.setWebChromeClient(webChromeClient);

	webview.setInitialScale(100);
	webview.getSettings().setAppCacheMaxSize(5 * 1024 * 1024); // 5MB
	webview.getSettings().setAppCachePath(m_context.getApplicationContext().getCacheDir().getAbsolutePath());	
	webview.getSettings().setAllowFileAccess(true);
	webview.getSettings().setAppCacheEnabled(true);
	webview.getSettings().setJavaScriptEnabled(true);
	webview.getSettings().setDomStorageEnabled(true);
	webview.addJavascriptInterface(m_context, "android");
	webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	webview.getSettings().setUseWideViewPort(true);
	webview.getSettings().setSupportZoom(true);
	webview.getSettings().setBuiltInZoomControls(true);
	webview.getSettings().setDisplayZoomControls(false);

	// With no active network the WebView prefers cached resources over network loads.
	if(!isNetworkAvailable())
	{
	    webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	}

	// ask the user how to handle certificate errors
	webview.setWebViewClient(new WebViewClient() {
	    @Override
	    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) 
	    {
		new AlertDialog.Builder(getActivity())
		.setTitle(getActivity().getString(R.string.certificate_error_title))
		.setMessage(R.string.certificate_error_message)
		.setPositiveButton(R.string.certificate_error_positive_button, new DialogInterface.OnClickListener() {
		    
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			handler.proceed();    
			
		    }
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		    
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			handler.cancel();   
			
		    }
		})
		.show();	
	    }

	    @Override
	    public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
		Log.d("WebViewClient", "onLoadResource: " + url);
	    }

	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		super.onReceivedError(view, errorCode, description, failingUrl);
		Log.d("WebViewClient", "onReceivedError:description:" + description);
		Log.d("WebViewClient", "onReceivedError:failingUrl:" + failingUrl);
		Log.d("WebViewClient", "onReceivedError:errorCode:" + errorCode);
		Log.d("WebViewClient", "onReceivedError:view:" + view);
	    }

	    // Always returns true, so the WebView never navigates away from the page itself. http and
	    // https links open in an external viewer after the user confirms, and links with any other
	    // scheme are dropped.
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	
	    	final String url_final = url;
	    	Log.d("shouldOverrideUrlLoading", "url:" + url_final);
	    	if (url_final != null && (url_final.startsWith("http://") || url_final.startsWith("https://")))
			{
	        	final Context m_context = PageFragment.this.m_context;
	        	
				AlertDialog alertDialog = getAlertDialog(
										m_context.getResources().getString(R.string.page_click_hyperlink_title), 
										m_context.getResources().getString(R.string.page_click_hyperlink_content), 
										url_final, 
										m_context);

	        	alertDialog.show();
			}
	        return true;
	    }

	    // Records the scale used for tap mapping, hides the loading layout and re-enables editing
	    // under the same rules as readPage. The posted runnable injects the body through loadXML
	    // only when the bare XHTML_BASE.html asset was loaded, which handleXmlandLoadXmlData does
	    // when the built HTML is null.
	    @Override
	    public void onPageFinished(WebView view, final String url) {
		super.onPageFinished(view, url);
		initWebViewScale = webview.getScale();
		progressLayout.setVisibility(View.GONE);
		if(bodyXmlString!=null&&setting!=null&&setting.bEdit&&bookType!=60001){
		    edit_btn.setEnabled(true);
		}
		Log.d("WebViewClient", "onPageFinished:" + url);
		Handler handler = new Handler();
		handler.post(new Runnable() {
		    public void run() {
			Log.d("domer", "url:" + url);
			if(!url.equalsIgnoreCase("file:///android_asset/XHTML_BASE.html")){
			    Log.d("WebViewClient", "return:" + url);
			}else{
			    DomBuilder domer = new DomBuilder();
			    Document doc = domer.domBuildFromContent(bodyXmlString);
			    if(doc!=null){
				String str = domer.domtoString(doc.getElementsByTagName("body").item(0));
				if(str!=null)
				    bodyXmlString = str;
			    }
			    // Same declaration and line-break stripping as in
			    // buildContentPageHtmlAndSetBodyXmlString, because the result goes into a
			    // single-quoted script argument.
			    bodyXmlString = bodyXmlString.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
			    bodyXmlString = bodyXmlString.replace("\n", "");	
			    bodyXmlString = bodyXmlString.replace("\r", "");
			    generateNoteFile("onpageContent.xml",bodyXmlString );
			    webview.loadUrl("javascript:loadXML('"+replaceQuotation(bodyXmlString)+"')");
			}
		    }
		});
	        
	    }

		private AlertDialog getAlertDialog(String title,
										   String message,
										   final String url,
										   final Context m_context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton("OK",
									  new DialogInterface.OnClickListener() {
										  public void onClick(DialogInterface dialog, int which) {
											  Uri uri = Uri.parse(url);
											  m_context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
										  }
									  });
			builder.setNegativeButton("Cancel",
									  new DialogInterface.OnClickListener() {
										  public void onClick(DialogInterface dialog, int which) {
										  }
									  });
			return builder.create();
		}

		// Editing is disabled for the whole load so the editor cannot open on a page that is still
		// rendering; onPageFinished turns it back on when the rules allow.
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
		    super.onPageStarted(view, url, favicon);
		    edit_btn.setEnabled(false);
		}

	    });

	// Converts touches to page coordinates by dividing by screen density and treats a press and
	// release that move less than 10/density in both axes as a tap. Example: at density 2, 10
	// physical pixels become 5 page units, and the tap limit is also 5 units. Returning false
	// leaves scrolling and zooming to the WebView.
	webview.setOnTouchListener(new View.OnTouchListener() {
		float x	=	0;
		float y	=	0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
		    float density = getResources().getDisplayMetrics().density;
		    float touchX = event.getX()/density;
		    float touchY = event.getY()/density;

		    if(event.getAction() == MotionEvent.ACTION_DOWN){
			x = touchX;
			y = touchY;
		    }
		    if(event.getAction() == MotionEvent.ACTION_UP){

			float dx  = Math.abs(touchX - x);
			float dy = Math.abs(touchY - y);
			if(dx < 10/density && dy < 10/density){
			    // Undoes zoom relative to the load-time scale: zoomed to twice the initial scale,
			    // a touch at x 300 maps to 150 in the page.
			    float scale = 1;
			    if(initWebViewScale > 0){
				scale = webview.getScale()/initWebViewScale;
			    }

			    clickImage(touchX/scale , touchY/scale);
			}
		    }
		    return false;
		}	    
	    });

	webview.addJavascriptInterface(new JsInterface(m_context), "imageClick" );
	Log.d("initCur", "loadUrl =" + bodyXmlString);
	quality_btn = (ImageButton)view.findViewById(R.id.page_img_quality);
	// Trial installs, and servers whose verCompare is not 0, 1 or 3, never see the image quality
	// button.
	int settingID = loginInfo.getSettingID();
	if(DBUtilityAP.getFieldID(DBUtilityAP.querySettingsCursor(m_context, settingID), "Settings_TrialVersion")>0)
	    isTrialVersion = true;
	if(isTrialVersion||!(verCompare == 1 || verCompare == 0 || verCompare == 3)){

	    quality_btn.setVisibility(View.GONE);

	}   

	// Builds a quality menu from five string ids, the first acting as its title, and measures each
	// row to size the popup. The popup is 60 percent of the host's left panel width and as tall as
	// the rows plus 5 dp.
	quality_btn.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View view) {
		    ListView menu = (ListView)LayoutInflater.from(m_context).inflate(R.layout.quality_custom_menu, null);
		    final List<Integer> list = new ArrayList<Integer>();
		    list.add(R.string.img_quality);
		    list.add(R.string.img_original);
		    list.add(R.string.img_high);
		    list.add(R.string.img_middle);   
		    list.add(R.string.img_low);
		    final ImgQualityAdapter adapter = new ImgQualityAdapter(m_context,R.layout.quality_custom_menu_item,R.id.item_text, list,-1);
		    menu.setAdapter(adapter);
		    int height = 0;
		    for(int i = 0 ; i < list.size(); i++){
			View temp = adapter.getView(i, null, menu);
			temp.measure(0, 0);
			height += temp.getMeasuredHeight();
		    }

		    menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parentView, View itemView, int pos, long id)
			    {
				// Rows whose background is #C0C0C0 are ignored. Any other row reloads the stored
				// page content and rewrites its image quality; the row tag holds the string id
				// that picks the quality word.
				if(((ColorDrawable)itemView.getBackground()).getColor()!= Color.parseColor("#C0C0C0")){
				    final Cursor initCur = DBUtilityAP.queryPageByPageCID(m_context, pageID);
				    initCur.moveToFirst();
				    String p_content = initCur.getString(initCur.getColumnIndex("p_content"));
				    initCur.close();
				    switch((Integer)itemView.getTag()){
				    case R.string.img_original:
					quality_pw.dismiss();
					replaceImageQuality(p_content,"origin");	
					break;
				    case R.string.img_high:
					quality_pw.dismiss();
					replaceImageQuality(p_content,"large");
					break;
				    case R.string.img_middle:
					quality_pw.dismiss();
					replaceImageQuality(p_content,"middle");	
					break;
				    case R.string.img_low:
					quality_pw.dismiss();
					replaceImageQuality(p_content,"small");
					break;
				    default:
					break;
				    }

				}
			    }
			});
		    float d = m_context.getResources().getDisplayMetrics().density;
		    int w = 0;
		    // Outside TabletMainActivity the width stays 0, so the popup gets zero width.
		    if(m_context instanceof TabletMainActivity)
		    	w = ((TabletMainActivity)m_context).getLeftLayoutWidth();
		    quality_pw = new QnotePopupWindow(menu,(int)(w*0.6),(int) (height+5*d),true);
			    
		    quality_pw.getContentView().measure(0, 0); 
		    quality_pw.getHeight(); 
		    // The empty background drawable lets outside touches dismiss the popup, since
		    // PopupWindow needs a background for outside touch handling on older platform
		    // versions.
		    quality_pw.setBackgroundDrawable(new BitmapDrawable()); 
		    quality_pw.setOutsideTouchable(true); 


		    quality_pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

			    @Override
			    public void onDismiss() {

			    }
			});
		    quality_pw.showAsDropDown(quality_btn);
			
		}	
	    });

    }


    /**
     * Points every image at the chosen quality by replacing everything after the first "?" in its
     * src; for example a/b.jpg?type=small&x=1 becomes a/b.jpg?type=large. When at least one image
     * changed, the content is saved, the body is rendered again through the
     * placeholder-and-download pipeline, and an edit sync is queued so the server gets the new
     * sources.
     */
    private void replaceImageQuality(final String p_content,final String imgQuality){
	String content = p_content;
	boolean hasImg = false;
	if (content != null)
	{
	    DomBuilder domBuilder = new DomBuilder();
	    Document doc = domBuilder.domBuildFromContent(content);
	    if (doc != null)
	    {
		NodeList imgNodeList = doc.getElementsByTagName("img");
		for(int i = 0 ; i < imgNodeList.getLength() ; i ++){
		    Node imgNode = imgNodeList.item(i);
		    NamedNodeMap attr = imgNode.getAttributes();
		    if(attr != null){

			Node srcNode = attr.getNamedItem("src");
			if(srcNode != null){
			    String imgUrl = srcNode.getNodeValue();
			    String[] pureImgUrl = imgUrl.split("\\?");
			    imgUrl = pureImgUrl[0] + "?type=" + imgQuality;

			    srcNode.setNodeValue(imgUrl);
			    hasImg = true;
			}
		    }
		}
	    }

	    content = domBuilder.domtoString(doc);
	}

	if(hasImg){

	    Cursor initCur = DBUtilityAP.queryPageByPageCID(m_context, pageID);
	    initCur.moveToFirst();
	    PageInfoData pgInfo = new PageInfoData(initCur);
	    pgInfo.setPageContent(content);
	    DBUtilityAP.updatePageByCID(m_context, pgInfo, true);
	    initCur.close();			   

	    bodyXmlString = content;
	    bodyXmlString = replaceTempImage(m_context, bodyXmlString, tempNodeList, imgUrlList);
	    if(thread!=null && thread.isAlive()){
		thread.resetList(imgUrlList);
	    }else{
		thread = new DownloadThread(m_context,imgUrlList,pageID, imgDowloadHandler);
		if(imgUrlList.size()>0){
		    imgLoadingText.setVisibility(View.VISIBLE);
		}
		thread.start();	    
	    }
	    generateNoteFile("notetesty.xml",bodyXmlString);
	    handleXmlandLoadXmlData(); 

	    int serverPageId = DBUtilityAP.queryServerPageId(m_context, pageID);
	    QNoteSyncMachine2.addSyncAction(m_context, 
					    String.valueOf(serverPageId), 
					    String.valueOf(pageID), SyncParameter.SYNC_ACTION_EDIT_PAGE, -1, -1);
	}
    }

    /**
     * True when any active network exists, whether or not it is actually connected.
     */
    private boolean isNetworkAvailable() 
    {  
	ConnectivityManager connectivityManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);    
	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();   
	return activeNetworkInfo != null;
    }  

    public void slidePage(){
	if(m_context instanceof TabletMainActivity)
	{
		((TabletMainActivity)m_context).pageSlide(slide_btn, R.drawable.menu_sidebars_off, R.drawable.menu_sidebars_open);
	}
    }

    /**
     * Wires the buttons and creates the three handlers that readPage, DownloadThread,
     * GetAttachFileMachine and JsInterface post to, so it must run before the first readPage.
     */
    private void setListener() {
	slide_btn.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    slidePage();
		}
	});

	networkAbnormalImg.setOnClickListener(new	View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    // Tapping the offline icon starts a new login attempt.
		    ReloginUtility.tryRelogin(m_context);
		}
	    });

	edit_btn.setOnLongClickListener(new View.OnLongClickListener() {
	    
	    @Override
	    public boolean onLongClick(View v) {
		return false;
	    }
	});
	edit_btn.setOnClickListener(new	View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    Log.d("edit", "bodyXmlString:"+bodyXmlString);
		    // With nothing loaded, a fixed error dialog is shown instead of opening the editor.
		    if(bodyXmlString == null){
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
			dialog.setTitle("操作錯誤");
			dialog.setMessage("你尚無法編輯此文章");
			dialog.show();
			return;
		    }
		    if(pageID	>=	0)
		    {
			// A valid page id starts the editor through StartEditorAsyncTask, which checks the XML
			// off the main thread first.
			new StartEditorAsyncTask().execute();
		    }
		}
	    });

	// The toggle state decides whether the thumbnail row slides in from the right or is hidden.
	attachButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    Animation am;
		    if(attachButton.isChecked()){
			am = AnimationUtils.loadAnimation(m_context,R.anim.in_from_right);
			attachLayout.setAnimation(am);
			attachLayout.setVisibility(View.VISIBLE);	
			attachScroll.setVisibility(View.VISIBLE);	
			am.startNow();
		    }
		    else{
			attachLayout.setVisibility(View.GONE);
			attachScroll.setVisibility(View.GONE);
		    }	   
		}
	    });


	// Receives each finished thumbnail view, carrying its AttachTag, from GetAttachFileMachine and
	// appends it to the attachment row. After a network refresh, views tagged from == 1 are
	// dropped so the rebuilt row does not gain entries from an earlier local request.
	attachHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
		final RelativeLayout attachItemLayout = (RelativeLayout)msg.obj;
		Parameter.AttachTag tag = (Parameter.AttachTag)attachItemLayout.getTag();
		if(!isAttachFromNetworkUpdate || tag.from != 1)
		{
		    ImageView attachImg = (ImageView)attachItemLayout.findViewById(R.id.ic_attachment);
		    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(THUMB_IMAGE_HEIGHT, THUMB_IMAGE_HEIGHT);
		    layoutParams.setMargins(6, 0, 6, 0);
		    attachImg.setLayoutParams(layoutParams);	
		    // Only attachments of type 1 show the attachment icon.
		    if (tag.type == 1)
		    {
			attachImg.setVisibility(View.VISIBLE);
		    }
		    else
		    {
			attachImg.setVisibility(View.GONE);
		    }
		    attachLayout.addView(attachItemLayout);
		    attachItemLayout.setOnClickListener(new View.OnClickListener(){
			    @Override
			    public void onClick(View v){
				// Tapping a thumbnail opens AttachViewPagerFragment in image_layout with the
				// screen size, page id and attachment path; adding it to the back stack lets Back
				// close it.
				DisplayMetrics dm = new DisplayMetrics();
				((Activity)m_context).getWindowManager().getDefaultDisplay().getMetrics(dm);

				Parameter.AttachTag vTag = (Parameter.AttachTag)v.getTag();
			    
			    
				FragmentManager fragmentManager = ((FragmentActivity)m_context).getSupportFragmentManager();
		    
		    
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				AttachViewPagerFragment	fragment = new AttachViewPagerFragment();
			    
				Bundle	bundle	=	new	Bundle();
				bundle.putInt("image_widht", dm.widthPixels);
				bundle.putInt("image_height", dm.heightPixels);
				bundle.putInt("pageID", pageID);
				bundle.putString("attach_url", vTag.path);
				fragment.setArguments(bundle);
				fragmentTransaction.add(R.id.image_layout, fragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();

			    }
			});
		}
	    }
	};
	
	// Called by DownloadThread once its list is done; the message content is not read. The saved
	// original img elements replace the placeholders, pointing at cached files where they exist,
	// then the page is rendered again and the loading text hidden; clearing doItOnce makes later
	// reads use the cache only.
	imgDowloadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
		    if(bodyXmlString!=null){
			generateNoteFile("notetesty.xml",bodyXmlString);
			bodyXmlString = imgReplace(m_context, bodyXmlString, tempNodeList);
					    	
			handleXmlandLoadXmlData();			    
		    }
		    imgLoadingText.setVisibility(View.GONE);
		    doItOnce = false;

		}
	};


	// Opens the full-screen image viewer for a tapped image, unless the gray overlay shows the
	// page is locked. A local file path is mapped back to its source URL through the image cache,
	// so it can be found in imgUrlList; the viewer opens only when that URL is in the list.
	imageShowHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
		    if(grayLayout.getVisibility() != View.VISIBLE){		    
			String url = (String) msg.obj;
			String mappingUrl = url;

			if(url.startsWith("/")){ 
			    Cursor cur = DBUtilityAP.queryImgCacheByFile(m_context, url);
			    if(cur.getCount() > 0){
				mappingUrl = DBUtilityAP.getFieldText(cur, "img_cache_url");
			    }
			    cur.close();
			}

			int w = ((TabletMainActivity)m_context).getWindowWidth();
			int h = ((TabletMainActivity)m_context).getWindowHeight();

			FragmentManager fragmentManager = ((FragmentActivity)m_context).getSupportFragmentManager();
		    
		    
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			ImageViewPagerFragment	fragment = new ImageViewPagerFragment();
			
			Bundle	bundle	=	new	Bundle();
			bundle.putInt("image_widht", w);
			bundle.putInt("image_height", h);
			bundle.putInt("pageID", pageID);

			bundle.putStringArrayList("image_array", imgUrlList);
			for(int i = 0 ; i < imgUrlList.size() ; i++){
			    String imgUrl = imgUrlList.get(i);
			    if(imgUrl.equals(mappingUrl)){
				bundle.putInt("image_pos", i);
				break;
			    }
			}
		    
			if(bundle.getInt("image_pos",-1)!=-1){
			    fragment.setArguments(bundle);
			    fragmentTransaction.add(R.id.image_layout, fragment);
			    fragmentTransaction.addToBackStack(null);
			    fragmentTransaction.commit();
			    imgShowing = true;
			}
		    }
		}
	    };
    }

    /**
     * Releases the WebView and removes the password handler from SyncService2 so sync messages no
     * longer reach this fragment after it is gone.
     */
    @Override
    public void onDestroy(){
	super.onDestroy();
	webview.destroy();
	SyncService2.setShowEnterPasswordHandler(null);
	Log.d("pagefrag", "ondestroy");	

    } 


    /**
     * Reads the full PageTable row for a local page id through the provider's raw query URI; the
     * id is an int, so only digits are appended to the SQL. An empty result swaps the progress bar
     * for the add-text prompt.
     */
    public Cursor getPageInfoData(int cpId){
	String sql = "SELECT *       from PageTable where cp_id="+cpId;
	Log.d("getPageInfoData", ""+sql);
	Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
	Cursor cur =  m_context.getContentResolver().query(url, null, null, null, null );
	Log.d("getPageInfoData", "cur size " +cur.getCount());
	if (cur.getCount() == 0)	
	{
	    setProgressBarInvisible();
	}
	
	return	cur;
    }

    /**
     * Page observer refresh. It re-sets the login cookies and re-reads the row, always updates the
     * title, and reloads the body only when p_ver differs from pageVer or the row's update flag is
     * set. It then rebuilds attachments from the network and records the new version.
     */
    public void getPageContent() throws InterruptedException{
	
	if(loginInfo != null && loginInfo.getUser_2() != null)
	{		
	    CookieSyncManager.createInstance(m_context);		
	    // Package up cookie.
	    final Cookie sessionCookie = loginInfo.getUser_2().getCookie();
	    final CookieManager cookieManager = CookieManager.getInstance();	
	    cookieManager.removeAllCookie();
	    String cookieString;
	    if (sessionCookie != null)
	    {
		cookieString = sessionCookie.getName() + "=" + sessionCookie.getValue();			
		cookieManager.setCookie(loginInfo.getHost(), cookieString);
		Log.d("getPagecookieString", "session cookie set");
	    }
	    Log.d("getPagecookieString", "getCookie");
	    String QNSIDstr = "QNSID=" + loginInfo.getUser_2().getSid();
	    cookieManager.setCookie(loginInfo.getHost(), QNSIDstr);
	    CookieSyncManager.getInstance().sync();     
	    Log.d("getPagecookieString", "getPageContent ============");
	    Log.d("getPagecookieString", "cookie synced");
	}

	Cursor pgCur = DBUtilityAP.queryPageByPageCID(m_context, pageID);
	if(pgCur.getCount()>0){
	    PageInfoData pgInfo = new PageInfoData(pgCur);

	    pgCur.moveToFirst();
	    int newVer = pgCur.getInt(pgCur.getColumnIndex("p_ver"));
	    pageName.setText(pgCur.getString(pgCur.getColumnIndex("page_name")));
	    if ( pageVer != newVer || pgInfo.getPageUpdate())
	    {
		bodyXmlString = pgCur.getString(pgCur.getColumnIndex("p_content"));
		Log.d("getPageContent123", "pageID " + pageID);
		if(bodyXmlString!=null&&setting!=null&&setting.bEdit&&bookType!=60001){
		    edit_btn.setEnabled(true);
		}
		if(bodyXmlString != null){
		    bodyXmlString = replaceTempImage(m_context, bodyXmlString, tempNodeList, imgUrlList);
		    if(thread!=null&&thread.isAlive()){
			thread.resetList(imgUrlList);
		    }else{
			thread = new DownloadThread(m_context,imgUrlList,pageID, imgDowloadHandler);
			if(imgUrlList.size()>0){
			    imgLoadingText.setVisibility(View.VISIBLE);
			}
			thread.start();	    
		    }
		    // Clearing the update flag writes the row, which notifies the page observer again;
		    // with the flag cleared and pageVer updated below, that second pass skips the reload.
		    if(pgInfo.getPageUpdate())
		    {
			pgInfo.setPageUpdate(false);
			DBUtilityAP.updatePageByCID(m_context, pgInfo, false);
		    }
		    Log.d("getPageContent123", "bodyXmlString " + pageID);	
		    generateNoteFile("notetesty.xml",bodyXmlString);
		    handleXmlandLoadXmlData(); 
		}	    
		handleAttachment(true);
		pageVer	=	newVer;
	    }
	}
	pgCur.close();	
    }

    /**
     * Rebuilds the attachment row from the database; fromNetwork both tags each request (2 for
     * network, 1 for local) and sets the filter flag read by attachHandler. The attach button is
     * enabled only when there are attachments.
     */
    private void handleAttachment(boolean fromNetwork)
    {
	isAttachFromNetworkUpdate = fromNetwork;
	attachLayout.removeAllViews();
	Cursor attachCur = DBUtilityAP.queryAttachByPageCID(m_context, pageID);
	attachCur.moveToFirst();
	Log.d("getPageContent123", "attachCur.getCount() " + attachCur.getCount());
	for(int i = 0 ; i < attachCur.getCount(); i++)
	{
	    float[] fs = new float[]{THUMB_IMAGE_HEIGHT, THUMB_IMAGE_HEIGHT};
	    Parameter.AttachTag tag = new Parameter.AttachTag(attachCur);
	    tag.bAttached = true;
	    tag.from = (fromNetwork ? 2 : 1);
	    GetAttachFileMachine.getAttach(m_context, attachHandler, THUMB_IMAGE_HEIGHT, tag);
	    attachCur.moveToNext();
	}
	attachButton.setEnabled(attachCur.getCount()>0);
	attachCur.close();	
    }

    /**
     * Under the shared lock, clears both lists, then for each img with a src saves a shallow clone
     * and its absolute URL and swaps the element for a 340 by 210 loading.gif image. The
     * replacement is also an img at the same position, so the live NodeList keeps its length and
     * order and index i stays aligned with both lists.
     */
    private String replaceTempImage(Context context, String content, ArrayList<Node> list, ArrayList<String> urlList){
        synchronized(mutex){
	if(content != null){
	    DomBuilder domBuilder = new DomBuilder();
	    Document doc = domBuilder.domBuildFromContent(content);
	    if(doc != null){
		NodeList imgNodeList = doc.getElementsByTagName("img");
		if(list != null && urlList != null){
		    list.clear();
		    urlList.clear();
		}
		for(int i = 0 ; i < imgNodeList.getLength(); i++){
		    Node imgNode = imgNodeList.item(i);
		    NamedNodeMap attr = imgNode.getAttributes();
		    if(attr != null){
			Node srcNode = attr.getNamedItem("src");
			if(srcNode != null && list != null && urlList != null)
			{
			    list.add(imgNode.cloneNode(false));
			    // A relative src gets the login protocol prefix when that yields a valid URL; any
			    // other src is stored as it is.
			    if(!TextUtils.isEmpty(srcNode.getNodeValue())&&!srcNode.getNodeValue().startsWith("http")
			    		&&URLUtil.isValidUrl(loginInfo.getHttpProtocol()+srcNode.getNodeValue()))
			    {
			    	urlList.add(loginInfo.getHttpProtocol()+srcNode.getNodeValue());
			    }else{
				urlList.add(srcNode.getNodeValue());
			    }

			    Node newImgNode = domBuilder.createNewElementAndSet(doc, "img", null);				    
			    domBuilder.setAttribute(newImgNode, "src", "file:///android_asset/loading.gif");
			    domBuilder.setAttribute(newImgNode, "width", "340");
			    domBuilder.setAttribute(newImgNode, "height", "210");
			    imgNode.getParentNode().replaceChild(newImgNode, imgNode);
			}
		    }
		}
		content = domBuilder.domtoString(doc);
	    }

	}
	return content;
        }
    }

  /**
   * Points each image at its cached local file when the cache has a row for the src URL and the
   * file still exists; other sources stay as they are.
   */
  private String imgReplace(Context m_context, String content){
      synchronized(mutex){
	  if(content != null){
	      DomBuilder domBuilder = new DomBuilder();
	      Document doc = domBuilder.domBuildFromContent(content);
	      if(doc != null){
		  NodeList imgNodeList = doc.getElementsByTagName("img");
		  for(int i = 0 ; i < imgNodeList.getLength(); i++){
		      Node imgNode = imgNodeList.item(i);
		      NamedNodeMap attr = imgNode.getAttributes();
		      if(attr != null){
			  Node srcNode = attr.getNamedItem("src");
			  if(srcNode != null){
			      String url = srcNode.getNodeValue();
			      Cursor cur = DBUtilityAP.queryImgCacheByURL(m_context, url);
			      if(cur.getCount() > 0){
				  String localPath = DBUtilityAP.getFieldText(cur, "img_cache_file");
				  File file = new File(localPath);
				  if(file.exists())
				      srcNode.setNodeValue(localPath);
			      }
			      cur.close();
			  }
		      }
		  }

		  content = domBuilder.domtoString(doc);
	      }
	  }
	  return content;
       }
  }

  /**
   * Rebuilds the i-th img from the i-th saved clone, copying every attribute, and points it at the
   * cached file for the clone's original src when that file exists, otherwise at the original URL.
   * This relies on the images keeping the order replaceTempImage saw; images past the end of the
   * list are left unchanged.
   */
  private String imgReplace(Context m_context, String content, ArrayList<Node> nodeList){
        synchronized(mutex){
	  if(content != null && nodeList != null){
	      DomBuilder domBuilder = new DomBuilder();
	      Document doc = domBuilder.domBuildFromContent(content);
	      if(doc != null){
		  NodeList imgNodeList = doc.getElementsByTagName("img");
		  for(int i = 0 ; i < imgNodeList.getLength(); i++){
		      Node imgNode = imgNodeList.item(i);
		      NamedNodeMap attr = imgNode.getAttributes();
		      if(attr != null){
			  Node srcNode = attr.getNamedItem("src");
			  if(srcNode != null && nodeList.size() > i){
			      Node node = nodeList.get(i);
			      String url = node.getAttributes().getNamedItem("src").getNodeValue();
			      Node newImgNode = domBuilder.createNewElementAndSet(doc, node.getNodeName(), null);
			      for(int j = 0 ; j < node.getAttributes().getLength(); j ++){
				  domBuilder.setAttribute(newImgNode, node.getAttributes().item(j).getNodeName(), node.getAttributes().item(j).getNodeValue());	
			      }

			      Cursor cur = DBUtilityAP.queryImgCacheByURL(m_context, url);
			      if(cur.getCount() > 0){
				  String localPath = DBUtilityAP.getFieldText(cur, "img_cache_file");
				  File file = new File(localPath);
				  if(file.exists())
				      newImgNode.getAttributes().getNamedItem("src").setNodeValue(localPath);
			      }
			      imgNode.getParentNode().replaceChild(newImgNode, imgNode);
			      cur.close();
			  }
		      }
		  }

		  content = domBuilder.domtoString(doc);
	      }
	  }
	  return content;
        }
  }

    /**
     * Builds the full HTML from bodyXmlString, which also normalizes the body. If the HTML is
     * null, the bare base page is loaded and onPageFinished injects the body by script. Otherwise
     * the HTML is loaded with the asset folder as base URL so asset references such as loading.gif
     * resolve, with third-party cookies allowed from Lollipop on.
     */
    private void handleXmlandLoadXmlData(){
	fullXmlString	=	buildContentPageHtmlAndSetBodyXmlString(bodyXmlString);
	generateNoteFile("notetestyWithBaseContent",bodyXmlString);	
	Log.d("handleXmlandLoadXmlData", "bodyXmlString new: " + bodyXmlString);		
	Log.d("handleXmlandLoadXmlData", "fullXmlString new: " + fullXmlString);	
	if(fullXmlString == null){
	    webview.loadUrl("file:///android_asset/XHTML_BASE.html");
	}else{
	    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
		CookieManager	cookieManager	=	CookieManager.getInstance();
		cookieManager.setAcceptThirdPartyCookies(webview, true);
	    }

	    webview.loadDataWithBaseURL("file:///android_asset/",fullXmlString,null,"UTF-8",null);
	}	
    }

    class JsInterface {
  	Context context;

  	public JsInterface(Context context) {
  	    this.context = context;
  	}

  	@JavascriptInterface
  	public void click(String url) {
  	    if(!url.startsWith("file:///android_asset") && !url.trim().equals("")){
  		if(url.startsWith("file://"))
  		    url = url.substring(7);
  		Message msg = new Message();
  		msg.obj = url;
  		imageShowHandler.sendMessage(msg);
  	    }
  	    return;
  	}

    }

    /**
     * Full-screen video and page progress for the WebView. The activity field is cast when the
     * client is built in setView, so the host must be TabletMainActivity by then.
     */
    private class MyWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener  {

	TabletMainActivity activity = (TabletMainActivity) m_context;
	int currentOrientation;

	/**
	 * Remembers the current orientation, hides the WebView, brings the activity's video layout to
	 * the front at full size and adds the player view to the page's main layout. The view and
	 * callback are kept so onHideCustomView can undo each step.
	 */
	@Override
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

	    currentOrientation = activity.getResources().getConfiguration().orientation;
	    fullscreen = true;

	    final WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
	    // Both the fullscreen and keep-screen-on flags are cleared, and from API 14 the system UI
	    // is reset to visible.
	    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
	    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;            
	    activity.getWindow().setAttributes(attrs);


	    if (Build.VERSION.SDK_INT >= 14) {
		activity.getWindow().getDecorView().setSystemUiVisibility(0);
	    }

	    parent = (ViewGroup) webview.getParent();
	    webview.setVisibility(View.INVISIBLE);

	    videoLayout = ((TabletMainActivity)m_context).getVideoLayout();
	    videoLayout.setVisibility(View.VISIBLE);
	    videoLayout.bringToFront();

	    DisplayMetrics dm = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

	    RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
	    videoLayout.setLayoutParams(vParams);

	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);  
	    page_main = ((TabletMainActivity)m_context).getPage_main();
	    page_main.addView(view,params); 
	    myView = view;
	    myCallback = callback;
	    webChromeClient = this; 
	}

	/**
	 * Does nothing unless a custom view is showing; the callback is told once and dropped, then
	 * the layout changes from onShowCustomView are reversed.
	 */
	@Override
	public void onHideCustomView() {
	    if (myView == null) {
		return;
	    }

	    if (myCallback != null) {
		myCallback.onCustomViewHidden();
		myCallback = null;
	    }
 
	    fullscreen = false;
	    final WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
	    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
	    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;            
	    activity.getWindow().setAttributes(attrs);


	    if (Build.VERSION.SDK_INT >= 14) {
		activity.getWindow().getDecorView().setSystemUiVisibility(0);
	    }
	    videoLayout.setVisibility(View.INVISIBLE);
	    page_main.removeView(myView);
	    webview.setVisibility(View.VISIBLE);
	    myView = null;
	}


	/**
	 * An empty full-size frame serves as the video loading view.
	 */
	@Override
	public View getVideoLoadingProgressView() {
	    FrameLayout frameLayout = new FrameLayout(m_context);
	    frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT)); 
	    return frameLayout;
	}


	/**
	 * Shows a waiting title and maps WebView progress (0 to 100) to the window progress scale (0
	 * to 10000); for example 50 becomes 5000. At 100 the title returns to the app name.
	 */
	@Override  
	public void onProgressChanged(WebView view, int progress){
	    ((Activity) m_context).setTitle(m_context.getResources().getString(R.string.waiting));
	    ((Activity) m_context).setProgress(progress * 100);
	    if(progress == 100){
		((Activity) m_context).setTitle(com.zendavel.common.R.string.app_name);
	    }
	}


	/**
	 * Script alerts appear as a toast, and the result is confirmed so the script continues without
	 * a native dialog.
	 */
	@Override  
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {  
 
	    Toast.makeText(m_context, message, 2*1000).show();  
	    result.confirm();  
	    return true;  
	}


	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
	    return false;
	}


	/**
	 * When playback ends the full-screen view closes.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {

	    onHideCustomView();
	}
    }


    /**
     * Its Handler is created on the thread that builds it, which is the main thread in
     * onCreateView, so onChange runs there and can touch views. If the page row is gone the
     * activity is told to show no page; otherwise getPageContent reloads it when its version or
     * update flag changed.
     */
    public class PageContentObserver extends ContentObserver {     
	public PageContentObserver() 
	{     
	    super(new Handler());    
	}     
	@Override    
	public void onChange(boolean selfChange) 
	{     
	    super.onChange(selfChange);   
	    Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, pageID);
	    Cursor ntCur = DBUtilityAP.queryNoteByNoteCID(m_context, DBUtilityAP.getFieldID(cur, "p_noteid"));
	    DBUtilityAP.getFieldID(ntCur, "note_type");
	    int count = cur.getCount();
	    ntCur.close();
	    cur.close();
	    if (count <= 0)
	    {
		if(m_context instanceof TabletMainActivity)
		    ((TabletMainActivity)m_context).readPage(-1,false);   	  
	    }	
	    else
	    {
		refresh();
	    }
	}     
	private void refresh() 
	{
	    try {
		getPageContent();
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }    
	}
    }

    /**
     * Checks the body XML in the background behind a non-cancelable spinner. Valid XML opens the
     * full editor with the page version; invalid XML opens the partial editor. Both use request
     * code 1 and receive the temporary password, and doItOnce is set so the next readPage
     * downloads images again.
     */
    class StartEditorAsyncTask extends AsyncTask<Object, Object, Boolean>
    {
	ProgressDialog mDialog = null;

	@Override
	protected Boolean doInBackground(Object ... params)
	{
	    return XMLValidCheckMachine.check(PageFragment.this.bodyXmlString);
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
	    final boolean XMLvalid = result;
	    if(XMLvalid)
	    {

		Intent intent = new Intent(m_context, QNoteEditorActivity.class);
				
		Bundle bundle = new Bundle();
		intent.putExtra("pageEditorBundle", bundle);
		bundle.putInt("pageID", pageID);
		bundle.putInt("noteID", noteID);
		bundle.putInt("bookID", bookID);
		bundle.putInt("pageVersion", pageVer);
		bundle.putString("encrypt_code_tmp",tmpPageEncryptCode);
		Log.d("PageTrace", "page fragment opens editor");
		intent.putExtras(bundle);
				
		startActivityForResult(intent, 1);

	    }
	    else
	    {
		Intent intent = new Intent(m_context, QNoteEditorPartialEditorActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtra("pageEditorBundle", bundle);
		bundle.putInt("pageID", pageID);
		bundle.putInt("noteID", noteID);
		bundle.putInt("bookID", bookID);
		bundle.putString("encrypt_code_tmp",tmpPageEncryptCode);
		intent.putExtras(bundle);
				
		startActivityForResult(intent, 1);
	    }
	    doItOnce = true;
	    mDialog.dismiss();
	}

	@Override
	protected void onPreExecute()
	{
	    mDialog = new ProgressDialog(m_context);
	    mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
	    mDialog.setCancelable(false);
	    mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    mDialog.show();
	}
    }

    /**
     * Rebuilds the attachment row from the network whenever the attachment table changes; any
     * exception is logged and the row may stay partly built.
     */
    public	class	AttachContentObserver	extends	ContentObserver
    {
	public	AttachContentObserver()
	{
	    super(new Handler());
	}

	@Override
	public	void	onChange(boolean	selfChange)
	{
	    super.onChange(selfChange);
	    refresh();
	}

	private	void	refresh()
	{
	    Log.d("AttachContentObserver","refresh");
	    try
	    {
		handleAttachment(true);
	    }
	    catch(Exception	e)
	    {
		e.printStackTrace();
	    }
	}
    }

   /**
    * Replaces the progress bar with the add-text prompt; getPageInfoData calls it when the
    * requested page row does not exist.
    */
   public void setProgressBarInvisible(){
	Log.d("msg","setProgressBarInvisible");
	progressbar.setVisibility(View.GONE);
	addText.setVisibility(View.VISIBLE);
	Log.d("msg","progressbar:"+String.valueOf(progressbar.getVisibility()));
	Log.d("msg","addText:"+String.valueOf(addText.getVisibility()));
	Log.d("msg","addText text:"+addText.getText().toString());
    }

    /**
     * Handles page messages from SyncService2 and readPage, where arg1 is the server page id. Case
     * 2 reloads the attachments, hides the overlay if that page is the one shown, stamps the read
     * time and re-enables editing when allowed. Case 9 prompts for the password again. Case 7
     * unlocks or prompts for an encrypted page, or stamps the read time for a plain page.
     */
    private Handler showDialogHandler = new Handler() {
	public void handleMessage(Message msg) 
	{
	    switch(msg.what)
	    {
	    case 2:
	    {
		handleAttachment(true);
		int spid = msg.arg1;
		Cursor cursor = DBUtilityAP.queryPageByPageSID(m_context, spid);
		if(cursor.getCount()>0){
		    cursor.moveToFirst();
		    int cpid = cursor.getInt(cursor.getColumnIndex("cp_id"));
		    if(cpid == pageID){
			grayLayout.setVisibility(View.GONE);
		    }
		}
		cursor.close();
		// update the last read time
		Log.d("readtime", "pageID:"+pageID);
		Cursor initCur = PageFragment.this.getPageInfoData(pageID);
		PageInfoData pgInfo = new PageInfoData(initCur);

		pgInfo.setLastReadTime(String.valueOf(new Date().getTime()));
		DBUtilityAP.updatePageByCID(m_context, pgInfo, false);
		initCur.close();
		updateRecents();

		if (	setting!= null && setting.bEdit && bookType!=60001)
		{
		    edit_btn.setEnabled(true);
		    quality_btn.setEnabled(true);
		}
		
	    }
	    break;
	    case 9:
	    {
		
		int spid = msg.arg1;
		Cursor cursor = DBUtilityAP.queryPageByPageSID(m_context, spid);
		cursor.moveToFirst();
		int cpid = cursor.getInt(cursor.getColumnIndex("cp_id"));
		cursor.close();
		Log.d("PageTrace", "cpid:" + cpid+","+"pageID:"+pageID);
		Fragment leftFragment = ((TabletMainActivity)m_context).getCurrentFragment(R.id.left_layout);

		// The retry prompt applies only to the page shown here while the left panel is a
		// PageListFragment, and the dialog opens only when the page was opened by a click.
		if(cpid == pageID && leftFragment instanceof PageListFragment)
		{
		    if(!readfirst)
			Toast.makeText(m_context, m_context.getResources().getString(R.string.error_pwd), Toast.LENGTH_LONG).show();
		    readfirst = false;
		    if(isClick)
			showTypePasswordDialog();
		}

	    }
	    break;
	    case 7:
	    {
		int m_spid = msg.arg1;
		String content = null;
		String encrypt_code = null;
		String encrypt_code_MD5 = null;
		Cursor m_cursor = DBUtilityAP.queryPageByPageSID(m_context, m_spid);
		m_cursor.moveToFirst();
		int m_cpid = m_cursor.getInt(m_cursor.getColumnIndex("cp_id"));
		int encrypt_type = m_cursor.getInt(m_cursor.getColumnIndex("p_encrypt"));
		// Encrypted page: empty content only shows a toast. When both the stored password and its
		// digest exist, the digest of the stored password is compared with the digest to unlock
		// without asking; a mismatch, or a digest with no stored password, opens the local
		// password dialog.
		if(encrypt_type == 1){
		    content = m_cursor.getString(m_cursor.getColumnIndex("p_content"));
		    if(content == null || content.equals("")){
			Toast.makeText(m_context, m_context.getResources().getString(R.string.null_content), Toast.LENGTH_LONG).show();
		    }else{
			encrypt_code = m_cursor.getString(m_cursor.getColumnIndex("p_encrypt_code"));
			encrypt_code_MD5 = m_cursor.getString(m_cursor.getColumnIndex("p_encrypt_code_md5"));
			if(encrypt_code_MD5!=null&&encrypt_code!=null){
			    
			    if(encrypt_code!=null&&MD5Enc.getMD5Digest(encrypt_code).equals(encrypt_code_MD5)){
				edit_btn.setEnabled(true);
				quality_btn.setEnabled(true);
				handleAttachment(true);
				grayLayout.setVisibility(View.GONE);
			    }else{
				showCompareMD5Dialog(encrypt_code_MD5,m_cpid);
			    }
			}else if(encrypt_code_MD5!=null)
			    showCompareMD5Dialog(encrypt_code_MD5,m_cpid);
		    }
		}else{
		    // update the last read time
		    Log.d("readtime", "pageID:"+pageID);
		    Cursor initCurForTime = PageFragment.this.getPageInfoData(pageID);
		    PageInfoData pgInfoForTime = new PageInfoData(initCurForTime);

		    pgInfoForTime.setLastReadTime(String.valueOf(new Date().getTime()));
		    DBUtilityAP.updatePageByCID(m_context, pgInfoForTime, false);
		    initCurForTime.close();
		    updateRecents();
		}
		m_cursor.close();
	    }	    
	    break;
	    default:
	    break;
	    }
	}
    };
}
