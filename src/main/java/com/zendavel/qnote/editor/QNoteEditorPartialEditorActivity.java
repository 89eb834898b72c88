/*
 * Edits one stored note page by showing its XHTML body in a WebView and, when the page's script
 * asks, a native styled-text overlay for a single element. Page XML is read from the database in
 * onCreate, cleaned and pushed into the base HTML page once it loads. The script later sends the
 * content back through js_saveXml into mPageInfo. Images, files and voice clips arrive
 * asynchronously through m_attachHandler, which keeps pathArray in step with the thumbnail strip.
 * Saving writes attachments, tags, page content, calendar rows and a sync action, then finishes;
 * findViews must run before initHandler and initListener.
 */
package com.zendavel.qnote.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QFragmentActivity;
import com.zendavel.qnote.bookview.MenuAdapter;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.ServerClientXmlMap;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.ui.QnotePopupWindow;
import com.zendavel.qnote.utility.AttachViewPagerFragment;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.CalendarDomParser;
import com.zendavel.qnote.utility.ContactUtils;
import com.zendavel.qnote.utility.DomBuilder;
import com.zendavel.qnote.utility.GetAttachFileMachine;
import com.zendavel.qnote.utility.ImageFragment;
import com.zendavel.qnote.utility.ModelUtility;
import com.zendavel.qnote.utility.PageInfoData;
import com.zendavel.qnote.utility.Parameter;
import com.zendavel.qnote.utility.PathUtility;
import com.zendavel.qnote.xmltransformer.XMLValidCheckMachine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.zendavel.qnote.sync.SyncParameter;

public class QNoteEditorPartialEditorActivity extends QFragmentActivity{

    /**
     * Request code for picking an image through ACTION_GET_CONTENT; onActivityResult switches on
     * it to offer the inline-or-attachment choice.
     */
    private final int GET_IMG_FROM_GALLERY = 0;
    /**
     * Request code for the in-app camera activity, whose result carries a "picPath" list of saved
     * photo files.
     */
    private final int GET_IMG_FROM_CAMERA = 1;
    /**
     * Request code for the generic file picker opened from the settings menu; every result it
     * returns becomes an attachment.
     */
    private static final int SELECTATTACHEDFILE_RESULT_CODE = 2;
    private GlobalSettingsApplication loginInfo = null;
    Context m_context = null;
    LayoutInflater   inflater = null;
    ListView settingMenu = null;
    List<String> autoCompleteTagList = null;
    List<QNoteEditorTag.TagText> allTagsList = null;

    RelativeLayout editorToolBarLayout = null;

    LinearLayout attachScrollLayout = null;

    Handler m_selectionHandler = null;
    Handler m_attachHandler = null;
    Handler m_textHandler = null;

    private WebView webview = null;
    private RelativeLayout partialEditorLayout = null;

    private Button btnPartialEditorDone = null;
    private Button btnPartialEditorCancel = null;
    private ToggleButton btnPartialEditorBold = null;
    private ToggleButton btnPartialEditorItalic = null;
    private ToggleButton btnPartialEditorUnderline = null;
    private QNoteEditorEditItemLayout partialEditText = null;

    private GetImgFromInternetTask imgFromInternetTask;


    /**
     * Page body markup: read raw from p_content, quote-escaped in onCreate, then reduced to its
     * body element in onPageFinished before being handed to the script's loadXML.
     */
    private String     xmlString = null;
    TextView bookTitle = null;
    TextView noteTitle = null;
    EditText pageTitle = null;

    Button btnEditedOk = null;
    Button btnAddPhoto = null;
    Button btnAddVoice = null;
    Button btnSetting = null;
    Button btnBack = null;
    RelativeLayout backLayout = null;
    boolean bNotDetectText = false;

    int preItemIdx = -1;
    int preLength = -1;
    /**
     * Caret position recorded when a style toggle is pressed with no selection; m_textHandler
     * styles from here to the current selection end and then resets it to -1.
     */
    int prePos = -1;

    private AttachViewPagerFragment attachViewPagerFragment;
    private ScrollView editorScrollView;
    /**
     * Working copy of the page row; js_saveXml replaces its content and the save button writes it
     * back.
     */
    PageInfoData mPageInfo;

    private int THUMB_IMAGE_HEIGHT; //Height pixels for the thumbnail image and voice image
    int mWidth = 0, mHeight = 0; //screen's width&height
    /**
     * Version number from the launching bundle, replaced by the stored version if the user keeps
     * editing after a version conflict.
     */
    int pageVer = -1;
    private ImageFragment imageFragment = null;
    /**
     * Permission set derived from the book's authority column; it stays null when no book row is
     * found, and then the tag-title menu entry is not offered.
     */
    private Authority.AuthSetting setting = null;
    PopupWindow settingPopupWindow = null;
    private TextWatcher pageTitleWatcher;
    private int mPageID = -1;


    /**
     * One AttachTag per thumbnail in attachScrollLayout, appended in the same order as the views,
     * so list index and child index match.
     */
    ArrayList<Parameter.AttachTag> pathArray;
    public QNoteEditorPartialEditorActivity() {
        loginInfo = null;
        m_context = null;
        inflater = null;
        settingMenu = null;
        autoCompleteTagList = null;
        allTagsList = null;
        editorToolBarLayout = null;
        attachScrollLayout = null;
        m_selectionHandler = null;
        m_attachHandler = null;
        m_textHandler = null;
        webview = null;
        partialEditorLayout = null;
        btnPartialEditorDone = null;
        btnPartialEditorCancel = null;
        btnPartialEditorBold = null;
        btnPartialEditorItalic = null;
        btnPartialEditorUnderline = null;
        partialEditText = null;
        xmlString = null;

        bookTitle = null;
        noteTitle = null;
        pageTitle = null;


        btnEditedOk = null;
        btnAddPhoto = null;
        btnAddVoice = null;
        btnSetting = null;
        btnBack = null;
        backLayout = null;
    }

    //use for exit this activity
    @Override
    public void onBackPressed(){
        FragmentManager fragmentManager = ((FragmentActivity)m_context).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Back closes the innermost layer first: an open image fragment is removed directly, and
        // an attachment viewer (which is on the back stack) is popped by the default handling.
        // Only when neither is showing is the user asked whether to leave.
        if(imageFragment != null && imageFragment.isAdded()){
            fragmentTransaction.remove(imageFragment);
            fragmentTransaction.commit();
        }
        else if(attachViewPagerFragment != null && attachViewPagerFragment.isAdded()){
            super.onBackPressed();
        }
        else{

            // Confirming finishes without saving; edits reach the database only through the save
            // button, so anything unsaved is dropped here.
            AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
    		dialog.setTitle(m_context.getResources().getString(R.string.save_handle_title));
    		dialog.setMessage(m_context.getResources().getString(R.string.save_handle_msg));
    		dialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog,int which) {
    			    QNoteEditorPartialEditorActivity.this.finish();
    			}
    		});
    		dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog,int which) {
    			}

    		});
    		dialog.show();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the version-conflict registration made in onCreate by passing -1 and no handler.
        QNoteSyncMachine2.setVerSetting(-1, null);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qnote_partial_editor_layout);

        loginInfo = (GlobalSettingsApplication) getApplication();
        m_context = this;

        findViews();
        initHandler();

        // THUMB_IMAGE_HEIGHT is a twelfth of the screen height; a 1200 px tall screen gives 100 px
        // thumbnails.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;
        THUMB_IMAGE_HEIGHT = mHeight/12;

        pathArray.clear();
        mPageInfo = new PageInfoData();

        autoCompleteTagList = new ArrayList<String>();
        allTagsList = new ArrayList<QNoteEditorTag.TagText>();

		Intent editorIntent = getIntent();
        // The launcher passes page, note and book ids in this nested bundle; a missing id reads as
        // -1 and its lookup is skipped.
        Bundle editorBundle = editorIntent.getBundleExtra("pageEditorBundle");

        if(editorBundle != null) {
            int pageID = editorBundle.getInt("pageID", -1);
            mPageID = pageID;
            int noteID = editorBundle.getInt("noteID", -1);
            int bookID = editorBundle.getInt("bookID", -1);

            // Fills allTagsList and autoCompleteTagList, which the tag dialog and the save step
            // both read.
            getAllTags(pageID);
            if(bookID != -1) {
                Cursor bookCur = DBUtilityAP.queryBookByBookCID(m_context, bookID);
                // moveToFirst comes before the count check, so an empty result leaves the book
                // title and setting untouched.
                bookCur.moveToFirst();
                if(bookCur.getCount() != 0) {
                    bookTitle.setText(bookCur.getString(bookCur.getColumnIndex("book_name")));
                    int auth = bookCur.getInt(bookCur.getColumnIndex("book_authority"));
                    setting = Authority.getAuthSetting(auth);
                }
                
                bookCur.close();
            }

            if(noteID != -1) {
                Cursor noteCur = DBUtilityAP.queryNoteByNoteCID(m_context, noteID);
                noteCur.moveToFirst();
                if(noteCur.getCount() != 0) {
                    noteTitle.setText(noteCur.getString(noteCur.getColumnIndex("note_name")));
                }
                noteCur.close();
            }

            if(pageID != -1) {
                pageVer = editorBundle.getInt("pageVersion", -1);
            	Cursor pageCur = null; 
            	pageCur = DBUtilityAP.queryPageByPageCID(m_context, pageID);
            	if(pageCur != null && pageCur.getCount() != 0){

            		pageCur.moveToFirst();
                    // mPageInfo is built from the same cursor row; the title is set only when
                    // non-empty, so the field keeps its hint otherwise.
                    xmlString = pageCur.getString(pageCur.getColumnIndex("p_content"));
                    mPageInfo = new PageInfoData(pageCur);
                	if(mPageInfo.getPageName() != null && !mPageInfo.getPageName().equals("")){
                	    pageTitle.setText(mPageInfo.getPageName());
                	}
                	// Each stored attachment is decoded asynchronously; GetAttachFileMachine is
                	// given m_attachHandler, whose messages carry the finished thumbnail layout.
                	// pathArray therefore fills only after onCreate returns.
                	Cursor attachCur = null;
                	attachCur = DBUtilityAP.queryAttachByPageCID(m_context, pageID);
                	attachCur.moveToFirst();
                	for(int i=0; i<attachCur.getCount(); i++){
                		float[] fs = {THUMB_IMAGE_HEIGHT, THUMB_IMAGE_HEIGHT};
                		Parameter.AttachTag tag = new Parameter.AttachTag(attachCur);
                		// bAttached marks these as file attachments, so the paperclip icon shows
                		// and save writes them back as attachment rows rather than inline images.
                		tag.bAttached = true;

                		GetAttachFileMachine.getAttach(m_context, m_attachHandler, THUMB_IMAGE_HEIGHT, tag);
                		attachCur.moveToNext();
                	}
                    attachCur.close();

                    // Registered with the sync machine for this page. When messaged, it re-reads
                    // the page row and makes the user choose between taking the newer content and
                    // continuing with their own edits; both dialogs are non-cancelable, so one
                    // button must be picked.
                    Handler versionHandelr = new Handler() {
                    	@Override
                    	public void handleMessage(Message msg) {

                    		// The row is re-read by mPageInfo's current id, so the dialog works on
                    		// the newest stored ids, version and content.
                    		Cursor pgCur = DBUtilityAP.queryPageByPageCID(m_context, mPageInfo.getPageID());

                    		final int pageID = DBUtilityAP.getFieldID(pgCur, "cp_id");
                    		final int noteID = DBUtilityAP.getFieldID(pgCur, "p_noteid");
                    		final int bookID = DBUtilityAP.getFieldID(pgCur, "p_bookid");
                    		final int ver = DBUtilityAP.getFieldID(pgCur, "p_ver");
                    		final String content = DBUtilityAP.getFieldText(pgCur, "p_content");

                    		AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
                    		dialog.setTitle(m_context.getResources().getString(R.string.version_update_title));
                    		dialog.setMessage(m_context.getResources().getString(R.string.version_update_msg));
                    		// Taking the newer version reopens the page: in the full editor when
                    		// its cleaned body passes XMLValidCheckMachine, otherwise in this
                    		// partial editor again. This instance then finishes, dropping unsaved
                    		// edits.
                    		dialog.setPositiveButton(m_context.getResources().getString(R.string.version_update_cover), new DialogInterface.OnClickListener() {
                    			@Override
                    			public void onClick(DialogInterface dialog,int which) {
                    				if(mPageInfo.getPageID() >= 0) {
                        				String bodyXmlString = content;
                    					if(bodyXmlString != null) {
                    						bodyXmlString = buildContentPageHtmlAndSetBodyXmlString(bodyXmlString);
                    						
                    					}
                    					if(XMLValidCheckMachine.check(bodyXmlString)) {
                            				Intent intent = new Intent(m_context, QNoteEditorActivity.class);
                            				Bundle bundle =  new Bundle();
                            				intent.putExtra("pageEditorBundle", bundle);
                            				bundle.putInt("pageID", pageID);
                            				bundle.putInt("noteID", noteID);
                            				bundle.putInt("bookID", bookID);
                            				bundle.putInt("pageVersion", pageVer);
                            				intent.putExtras(bundle);
                            				m_context.startActivity(intent);
                    					}
                    					else {
                            				Intent intent = new Intent(m_context, QNoteEditorPartialEditorActivity.class);
                            				Bundle bundle =  new Bundle();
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
                    		// Keeping the edits asks a second question: a new page replaces
                    		// mPageInfo with a blank one bound to the same book, note and setting,
                    		// while keeping the page adopts the stored version number ver in both
                    		// pageVer and mPageInfo.
                    		dialog.setNegativeButton(m_context.getResources().getString(R.string.version_update_edit), new DialogInterface.OnClickListener() {
                    			@Override
                    			public void onClick(DialogInterface dialog,int which) {
                    				AlertDialog.Builder dialogEdit = new AlertDialog.Builder(m_context);
                    				dialogEdit.setTitle(m_context.getResources().getString(R.string.version_update_edit_title));
                    				dialogEdit.setMessage(m_context.getResources().getString(R.string.version_update_edit_msg));
                    				dialogEdit.setPositiveButton(m_context.getResources().getString(R.string.version_update_edit_new_page), new DialogInterface.OnClickListener() {
                    					@Override
                    					public void onClick(DialogInterface dialog,int which) {
                    						mPageInfo = new PageInfoData();
                							mPageInfo.setBookID(bookID);
                							mPageInfo.setNoteID(noteID);
                							mPageInfo.setSettingID(loginInfo.getSettingID());
                    					}
                    				});
                    				dialogEdit.setNegativeButton(m_context.getResources().getString(R.string.version_update_edit_keep), new DialogInterface.OnClickListener() {
                    					@Override
                    					public void onClick(DialogInterface dialog,int which) {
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

            		QNoteSyncMachine2.setVerSetting(pageID, versionHandelr);
            	}
            	pageCur.close();
            }
        }

        // Listeners are wired only now, after setting has been read from the book, because
        // initListener decides from it whether the tag-title menu entry appears.
        initListener();

        // Single quotes are escaped because xmlString is later spliced into a javascript: URL
        // inside a single-quoted argument; for example it's becomes it\'s.
        xmlString = replaceQuotation(xmlString);

        // Loading the base page triggers onPageFinished in initListener, which sends xmlString
        // into the page.
        webview.loadUrl("file:///android_asset/XHTML_BASE.html");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.qnote_editor, menu);
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 0 is RESULT_CANCELED, so a cancelled picker, camera or file chooser does nothing.
		if(resultCode != 0) {
            switch(requestCode) {
            case GET_IMG_FROM_GALLERY:

                Uri uri = data.getData();

                if(!uri.toString().startsWith("content://com.google.android.apps.photos.content")
                		&& !uri.toString().startsWith("content://com.google.android.apps.docs.storage")) {
                	PathUtility.getPathFromUri(m_context, uri);
                }

                // The user decides whether the picked image goes inline into the page body or into
                // the attachment strip.
                AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
                if(uri != null) {
                	dialog.setTitle(m_context.getResources().getString(R.string.img_handle_title));
                	dialog.setMessage(m_context.getResources().getString(R.string.img_handle_msg));
                	dialog.setPositiveButton(m_context.getResources().getString(R.string.img_handle_in_content), new DialogInterface.OnClickListener() {
                		@Override
                		public void onClick(DialogInterface dialog,int which) {
                			getImgFromGallery(data, false);
                		}
                	});
                	dialog.setNegativeButton(m_context.getResources().getString(R.string.img_handle_in_attach), new DialogInterface.OnClickListener() {
                		@Override
                		public void onClick(DialogInterface dialog,int which) {
                			getImgFromGallery(data, true);
                		}
                	});
                	dialog.show();
                }
            	
            break;
            case GET_IMG_FROM_CAMERA:	
                // Same choice for camera photos; the dialog is non-cancelable, so one of the two
                // paths always runs for the photos taken.
                AlertDialog.Builder dialog2 = new AlertDialog.Builder(m_context);
                dialog2.setTitle(m_context.getResources().getString(R.string.img_handle_title));
                dialog2.setMessage(m_context.getResources().getString(R.string.img_handle_msg));
                dialog2.setPositiveButton(m_context.getResources().getString(R.string.img_handle_in_content), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        getImgFromCamera(data, false);
                    }
                });
                dialog2.setNegativeButton(m_context.getResources().getString(R.string.img_handle_in_attach),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        getImgFromCamera(data, true);
                    }
                });
                dialog2.setCancelable(false);
                dialog2.show();
            break;
            case SELECTATTACHEDFILE_RESULT_CODE:
                Uri dataFile = data.getData();
                // Images from these Google Photos and Drive providers have no local path, so they
                // are downloaded by getImgFromGallery and added as an attachment.
                if (dataFile != null && (dataFile.toString().startsWith("content://com.google.android.apps.photos.content") || dataFile.toString().startsWith("content://com.google.android.apps.docs.storage"))) {
                    getImgFromGallery(data, true);

                } else {
                    String FilePath = null;
                    // A contact lookup URI is turned into a vCard file by ContactUtils. Any
                    // exception leaves FilePath null, which shows the invalid-URL dialog below.
                    if (dataFile.toString().startsWith("content://com.android.contacts/contacts/lookup/")) {
                        try {
                            FilePath = ContactUtils.createVCard(this, dataFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        FilePath = PathUtility.getPathFromUri(m_context, dataFile);
                    }
                    if (FilePath == null) {
                        invalidUrlDialog(m_context);
                        break;
                    }
                    // The tag is filled from the path alone: the type comes from the extension
                    // through QNoteSyncMachine2.getFileType, and the size only when the path is
                    // absolute and so names a local file.
                    Parameter.AttachTag tag = new Parameter.AttachTag();
                    String ext = FilenameUtils.getExtension(FilePath);

                    Log.d("SELECTATTACHEDFILE_RESULT_CODE", "  FilePath:::ext " + ext);

                    if (ext.equals("")) {
                        Log.d("SELECTATTACHEDFILE_RESULT_CODE", "  FilePath:::ext \"\"" + ext);
                    }
                    String name = FilenameUtils.getName(FilePath);
                    tag.type = QNoteSyncMachine2.getFileType(ext);
                    tag.path = FilePath;
                    tag.bAttached = true;
                    if (tag.path.startsWith("/")) {
                        File file = new File(tag.path);
                        if (file != null) {
                            tag.size = (int) file.length();
                        }
                    }

                    tag.filename = name;
                    tag.ext = ext;
                    GetAttachFileMachine.getAttach(m_context, m_attachHandler, THUMB_IMAGE_HEIGHT, tag);
                }

                break;

            default:
                break;
            }
		}
	}

    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        String ret = "";
        if (contentUri.toString().startsWith("content://")) {
            try {
                String[] proj = {"_data"};
                cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                cursor.moveToFirst();
                Log.d("SELERESULT_CODE", "  FilePath:::::::::" + cursor.getString(column_index));
                ret = cursor.getString(column_index);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else{
            Log.d("SELERESULT_CODE", "  contentUri.getPath():: :::"+contentUri.getPath());
            ret = contentUri.getPath();
        }

        return ret;
    }
	
    /**
     * Remote-provider URIs are copied to external storage by GetImgFromInternetTask, which needs a
     * network connection; without one only a toast appears. Any other URI is resolved to a file
     * path and used directly.
     */
    private void getImgFromGallery(Intent data, boolean bAttach) {
    	Uri uri = data.getData();
        
        if(uri.toString().startsWith("content://com.google.android.apps.photos.content")
        		|| uri.toString().startsWith("content://com.google.android.apps.docs.storage")) {
        		if(Connectivity.isConnected(m_context)) {
        			imgFromInternetTask = new GetImgFromInternetTask(uri, bAttach);
        			imgFromInternetTask.execute();
        		}
        		else {
        			Toast.makeText(m_context,
						       m_context.getResources().getString(R.string.no_Network_to_download_photo),
						       Toast.LENGTH_LONG).show();
        		}	
        }
        else {
        	String picturePath = PathUtility.getPathFromUri(m_context, uri);
        	setImgToEditor(picturePath, bAttach);
        }
    }
    
    private void getImgFromCamera(Intent data, boolean bAttach) {

        // QNoteEditorCamera returns every photo taken as a list of file paths; a null list means
        // nothing was returned and nothing is added.
        ArrayList<String> camerPicArray = (ArrayList<String>) data.getSerializableExtra("picPath");

        float[] fs = {THUMB_IMAGE_HEIGHT, THUMB_IMAGE_HEIGHT};

        if(camerPicArray != null) {
            for(int i=0; i<camerPicArray.size(); i++) {
            	
            	Parameter.AttachTag tag = new Parameter.AttachTag();
            	tag.path = camerPicArray.get(i);
            	tag.type = 1;//Image request of MIME;
            	tag.bAttached = bAttach;
            	if(tag.path.startsWith("/")) {
                    File file = new File(tag.path);
                    if(file != null) {
                    	tag.size = (int) file.length();
                    }
                }
            	// Each photo either becomes an attachment thumbnail through m_attachHandler or is
            	// appended inline by the page script.
            	if(bAttach) {
            		GetAttachFileMachine.getAttach(m_context, m_attachHandler, THUMB_IMAGE_HEIGHT, tag);
            	}
            	else {    		
            		tojs_appendImage(tag.path);
            	}
            }
        }
    }
	
    /**
     * java.sql.Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff, which serves as the
     * downloaded file's base name.
     */
    private String getTimestamp() {
		Date date = new Date();
		Timestamp ts = new Timestamp(date.getTime());
		return ts.toString();
    }
    
	/**
	 * A null path, such as a URI that PathUtility could not resolve, shows the invalid-URL dialog.
	 * Attachments are typed 1, the image type camera photos also use.
	 */
	private void setImgToEditor(String picturePath, boolean inAttach) {
		
		if(picturePath == null) {
			invalidUrlDialog(m_context);
		}
		else {
	        if(inAttach) {
	    		Parameter.AttachTag tag = new Parameter.AttachTag();
	            Log.d("picturePath", ""+picturePath);
	            tag.path = picturePath;
	            tag.type = 1;
	            tag.bAttached = inAttach;
	            if(tag.path.startsWith("/")) {
	                File file = new File(tag.path);
	                if(file != null) {
	                	tag.size = (int) file.length();
	                }
	            }
	            GetAttachFileMachine.getAttach(m_context, m_attachHandler, THUMB_IMAGE_HEIGHT, tag);
	        }
	        else {
	            tojs_appendImage(picturePath);
	        }
		}
	}
	
	/**
	 * Also creates pathArray, so it must run before onCreate clears it and before any attachment
	 * message arrives. The settings ListView is inflated without a parent and is later shown
	 * inside a popup.
	 */
	public void findViews(){
		pathArray = new ArrayList<Parameter.AttachTag>();
        inflater = getLayoutInflater();

        editorToolBarLayout = (RelativeLayout) findViewById(R.id.editor_toolbar);
        attachScrollLayout = (LinearLayout) findViewById(R.id.editor_image_layout);

        bookTitle = (TextView) findViewById(R.id.book_name);
        noteTitle = (TextView) findViewById(R.id.note_name);
        pageTitle = (EditText) findViewById(R.id.page_title);

        partialEditorLayout = (RelativeLayout) findViewById(R.id.partial_editor);
        partialEditText = 
        			(QNoteEditorEditItemLayout)	partialEditorLayout.findViewById(R.id.pureEditTextItem);
        webview = (WebView) findViewById(R.id.page_webview);
        
        editorScrollView = (ScrollView) findViewById(R.id.editor_page_scroll);

        btnPartialEditorCancel = (Button) findViewById(R.id.partial_editor_cancel);
        btnPartialEditorDone = (Button) findViewById(R.id.partial_editor_done);
        btnPartialEditorBold = (ToggleButton) findViewById(R.id.partial_editor_bold);
        btnPartialEditorItalic = (ToggleButton) findViewById(R.id.partial_editor_italic);
        btnPartialEditorUnderline = (ToggleButton) findViewById(R.id.partial_editor_underline);

        settingMenu = (ListView) inflater.inflate(R.layout.custom_menu, null);
        btnSetting = (Button) findViewById(R.id.editor_btn_setting);
        btnAddPhoto = (Button) findViewById(R.id.editor_btn_add_photo);
        btnAddVoice = (Button) findViewById(R.id.editor_btn_add_voice);
        // On TAS models the voice button is hidden and the photo button gets its own background.
        if(ModelUtility.isTAS()) {
            btnAddVoice.setVisibility(View.GONE);
            btnAddPhoto.setBackgroundResource(R.drawable.btn_editor_add_photo_tas);
        }
        btnEditedOk = (Button) findViewById(R.id.editor_btn_test);
        btnBack = (Button) findViewById(R.id.editor_btn_back);
        backLayout = (RelativeLayout) findViewById(R.id.editor_back_layout);

	}

    /**
     * Shrinks embedded iframes that would be wider than the WebView. Only iframes that are direct
     * children of a p element are examined, and the resized body is serialized back to a string.
     */
    private String setYouTubeSize(String bodyXmlString) {

        final DomBuilder domer = new DomBuilder();

        Document doc = domer.domBuildFromContent(bodyXmlString);
        if(doc != null) {
            for(int i=0; i < doc.getElementsByTagName("p").getLength(); i++){
                Node node = doc.getElementsByTagName("p").item(i);

                NodeList children = node.getChildNodes();
                for(int j=0; j < children.getLength(); j++){
                    Node iframe = children.item(j);
                    if(iframe.getNodeName().equals("iframe")){
                            NamedNodeMap mNodeMap = iframe.getAttributes();
                            String iframeWidth = mNodeMap.getNamedItem("width").getTextContent();
                            String iframeheight = mNodeMap.getNamedItem("height").getTextContent();

                            // The width is compared after the WebView's scale is applied. Iframes
                            // with height 0 are skipped, and so is everything while the WebView
                            // has no measured size yet.
                            if(!iframeheight.equals("0") && Integer.valueOf(iframeWidth) * webview.getScale() > webview.getWidth() && webview.getWidth() != 0 && webview.getHeight() != 0){
                                double scale;
                                int mWidth;
                                int mHeight;
                                // The width is divided by 1.75 and the height follows the original
                                // aspect ratio: 640x360 gives scale 1.78, width 365 and height
                                // 205.
                                scale = (double)Double.valueOf(iframeWidth)/Double.valueOf(iframeheight);

                                mWidth = (int) (Double.valueOf(iframeWidth) / 1.75);
                                mHeight = (int) ((int) mWidth / scale);

                                mNodeMap.getNamedItem("width").setTextContent(String.valueOf(mWidth));
                                mNodeMap.getNamedItem("height").setTextContent(String.valueOf(mHeight));
                            }
                    }
                }
            }
        }
        return domer.domtoString(doc);
    }

    /**
     * Embeds are detected only by this exact http YouTube prefix; other iframe sources skip the
     * resize pass.
     */
    private boolean xmlContainYouTube(String bodyXmlString){
        return bodyXmlString.contains("<iframe src=\"http://www.youtube.com/embed/");
    }

	public void initListener(){
        // Re-registers the handlers created in initHandler on the edit item.
        partialEditText.itemInit();
		partialEditText.setSelectionHandler(m_selectionHandler);
		partialEditText.setTextHandler(m_textHandler);

        // Script alert() calls appear as a toast and are confirmed at once, so no blocking browser
        // dialog appears.
        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Toast.makeText(QNoteEditorPartialEditorActivity.this, message, 2000).show();
                result.confirm();
                return true;
            }
        });

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // Exposes every @JavascriptInterface method of this activity to page script as
        // window.android. WebView calls these on a background thread, not the UI thread.
        webview.addJavascriptInterface(this, "android");


        webview.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                // The xmlString load is posted to the main looper, so startAllEvent below is
                // issued first and loadXML runs on the next pass.
                Handler handler = new Handler();
                handler.post(new Runnable(){
                    public void run(){
                        final DomBuilder domer = new DomBuilder();

                        // Keeps only the body element when the markup parses; markup that does not
                        // parse is sent as it is after the cleanup below.
                        Document doc = domer.domBuildFromContent(xmlString);
                        Log.d("domer", "doc:" + doc);
                        if(doc != null) {
                            String str = domer.domtoString(doc.getElementsByTagName("body").item(0));
                            Log.d("domer", "domtoString:" + str);
                            if(str != null) {
                                xmlString = str;
                            }
                        }
                        xmlString = xmlString.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
                        // Line breaks are removed because a raw newline would end the
                        // single-quoted JavaScript string literal passed to loadXML.
                        xmlString = xmlString.replace("\n", "");
                        xmlString = xmlString.replace("\r", "");

                        if(xmlContainYouTube(xmlString)){
                            xmlString = setYouTubeSize(xmlString);
                        }

                        webview.loadUrl("javascript:loadXML('"+xmlString+"')");
                    }
                });


                webview.loadUrl("javascript:startAllEvent()");
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon){
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url){
                // Returning true claims every navigation, so links clicked in the page never leave
                // the base document.
                return true;
            }
        });

		// Cancel re-enables script editing and hides the overlay without writing anything back to
		// the page.
		btnPartialEditorCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//使web端可编辑
				webview.loadUrl("javascript:startAllEvent()");
                partialEditorLayout.setVisibility(View.GONE);
			}
		});
		
		btnPartialEditorDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//使web端可编辑
				webview.loadUrl("javascript:startAllEvent()");
				// Html.toHtml wraps the text in a paragraph element. Line breaks are removed and
				// quotes escaped for the JavaScript string, and <br> is closed as <br/> so the
				// result stays XML.
				String s_content = Html.toHtml(partialEditText.getTextContent())
													.toString()
													.replace("\n", "")
													.replace("\r", "")
													.replace("'", "\\'")
                                                    .replace("<br>", "<br/>");
                Log.d("btnPartialEditorDone", "content:"+s_content);
                // When the output starts with a tag, the outer wrapper is stripped by keeping what
                // lies between the first > and the last <; for example <p dir="ltr">Hi
                // <b>x</b></p> becomes Hi <b>x</b>.
                if(s_content.indexOf("<") == 0) {
                    int first_rTag = s_content.indexOf(">");
                    int last_lTag = s_content.lastIndexOf("<");
                    String innerString = s_content.substring(first_rTag+1, last_lTag);
                    Log.d("btnPartialEditorDone", "inner:"+innerString);
                    s_content = innerString;
                }
                Log.d("btnPartialEditorDone", "outter:"+s_content);
				tojs_writeElement(s_content);
                partialEditorLayout.setVisibility(View.GONE);      
                
                // Hides the keyboard that the overlay's edit field had opened.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(partialEditText.getWindowToken(), 0); 
			}
		});

		// With a range selected, the toggle's new state applies to that range at once. With only a
		// caret, the position goes to prePos and text detection is switched on, so m_textHandler
		// styles whatever is typed next from that point.
		btnPartialEditorBold.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(partialEditText.getSelectionStart() != partialEditText.getSelectionEnd()){
					partialEditText.setStyle(btnPartialEditorBold.isChecked(), partialEditText.getSelectionStart(), partialEditText.getSelectionEnd(), Typeface.BOLD);
				}
				else{
					prePos = partialEditText.getSelectionStart();
					partialEditText.setTextDetect(true);
				}
			}
		});
		
		// Same rule as bold, using the italic style.
		btnPartialEditorItalic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(partialEditText.getSelectionStart() != partialEditText.getSelectionEnd()){
					partialEditText.setStyle(btnPartialEditorItalic.isChecked(), partialEditText.getSelectionStart(), partialEditText.getSelectionEnd(), Typeface.ITALIC);
				}
				else{	
					prePos = partialEditText.getSelectionStart();
					partialEditText.setTextDetect(true);
				}
			}
		});

		// Same rule as bold, using UnderlineSpan.
		btnPartialEditorUnderline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(partialEditText.getSelectionStart() != partialEditText.getSelectionEnd()){
					partialEditText.setStyle(btnPartialEditorUnderline.isChecked(), partialEditText.getSelectionStart(), partialEditText.getSelectionEnd(), UnderlineSpan.class);
				}
				else{
					prePos = partialEditText.getSelectionStart();
					partialEditText.setTextDetect(true);
				}
				}
		});

        // The title-tag entry is offered only to book owners, while attaching a file is always
        // offered. The click handler expects each row view's tag to hold the resource id it was
        // built from.
        List<Integer> list = new ArrayList<Integer>();


        if(setting != null && setting.bOwner) {
            list.add(R.string.tag_title);
        }
        list.add(R.string.tag_attached);

        MenuAdapter adapter = new MenuAdapter(m_context, R.layout.custom_menu_item, R.id.item_text, list);
        settingMenu.setAdapter(adapter);
        settingMenu.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                // The popup is closed before the chosen action runs, so the tag dialog or file
                // picker appears on its own.
                settingPopupWindow.dismiss();
                int action = (Integer) arg1.getTag();

                switch(action){
                    case R.string.tag_title:
                    	showTagDialog();
                        break;
                    case R.string.tag_attached:
                        try {
                                // A generic picker for any file, whose result returns with
                                // SELECTATTACHEDFILE_RESULT_CODE; without a picker app, a toast is
                                // shown instead.
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("file/*");
                                startActivityForResult(intent, SELECTATTACHEDFILE_RESULT_CODE);
                             } catch (ActivityNotFoundException e) {
                                 Toast.makeText(getBaseContext(),
										        "No File (Manager / Explorer)etc Found In Your Device",
										        5000).show();
                             }
                        break;
                }

            }
        });

        btnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // The popup width is a share of the screen width: 20% on TAS models and 60%
                // otherwise, so 256 or 768 px on a 1280 px screen. A new popup is built on each
                // click, and the empty BitmapDrawable lets outside touches dismiss it.
                if(ModelUtility.isTAS()) {
                    settingPopupWindow = new QnotePopupWindow(settingMenu, (int)(mWidth * 0.2), LinearLayout.LayoutParams.WRAP_CONTENT, true);
                }
                else {
                    settingPopupWindow = new QnotePopupWindow(settingMenu, (int)(mWidth * 0.6), LinearLayout.LayoutParams.WRAP_CONTENT, true);
                }
                settingPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                settingPopupWindow.setOutsideTouchable(true);
                settingPopupWindow.showAsDropDown(btnSetting);
			}
        	
        });
        
        btnAddPhoto.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {

                // TAS models go straight to the image picker; other models choose between the
                // gallery and the in-app camera.
                if(ModelUtility.isTAS()) {
                    Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
                    getImage.addCategory(Intent.CATEGORY_OPENABLE);
                    getImage.setType("image/jpeg");
                    startActivityForResult(getImage, GET_IMG_FROM_GALLERY);
                }
                else {
                    PopupMenu popup = new PopupMenu(m_context, v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.picture_select, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {
                                case R.id.from_gallery:
                                    Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
                                    getImage.addCategory(Intent.CATEGORY_OPENABLE);
                                    getImage.setType("image/jpeg");
                                    startActivityForResult(getImage, GET_IMG_FROM_GALLERY);
                                    return true;
                                case R.id.from_camera:
                                    initCamera();
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });
                    popup.show();
                }
    		}
		 });
		
        btnAddVoice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                doVoiceRecord();
            }
        	
        });

        // Save runs in this order: stop script editing, write attachments, write tags, rebuild the
        // body, save the page, rebuild calendar rows, queue a sync edit, then return the page id
        // to the caller.
        btnEditedOk.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
				//使web端不可编辑
        		webview.loadUrl("javascript:disableAllEvent()");

        		// Every attachment row of the page gets check-update 0 first; only the rows
        		// rewritten below get 1 again.
        		DBUtilityAP.updateAllPageAttachCheckUpdate(m_context, mPageInfo.getPageID(), 0);

        		// Only file attachments are stored as rows. An existing row (cid above 0) is
        		// updated, and anything else is inserted with this page id.
        		for(int i=0; i<pathArray.size(); i++){
        			if(pathArray.get(i).bAttached){
        				ContentValues cv = new ContentValues();
        				String path = pathArray.get(i).path;
        				int nnpos = path.lastIndexOf("/");
        				cv.put("file_url", pathArray.get(i).path);
        				cv.put("type", pathArray.get(i).type);
        				cv.put("ext", pathArray.get(i).ext);
        				cv.put("mime", pathArray.get(i).mime);
        				cv.put("sa_id", pathArray.get(i).sid);
        				cv.put("file_size", pathArray.get(i).size);
        				cv.put("file_time", String.valueOf(pathArray.get(i).time));
        				cv.put("page_id", mPageInfo.getPageID());
        				cv.put("file_check_update", 1);
        				if(pathArray.get(i).cid > 0) {
                            DBUtilityAP.updatePageAttachByCID(m_context, pathArray.get(i).cid, cv);
                        }
                        else {
                            DBUtilityAP.insertAttach(m_context, cv);
                        }
        			}
        		}

        		// New tags are inserted with the current user's share uid and mapped to the page
        		// if checked. Existing tags change their page mapping only when checked differs
        		// from originalChecked.
        		for(int i=0; i<allTagsList.size(); i++) {
        			QNoteEditorTag.TagText tag = allTagsList.get(i);
        			int tagID;
        			if(tag.bNeedInsert) {
        				ContentValues cv = new ContentValues();
        				// Non-trial builds keep tag text HTML-encoded in memory, so it is decoded
        				// before storing; trial builds store it as typed.
        				if(loginInfo.getIsTrialVersion()) {
        					cv.put("tag_name", tag.tagText);
        				}
        				else {
        					cv.put("tag_name", Html.fromHtml(tag.tagText).toString());
        				}
        				cv.put("st_id", -1);
                        cv.put("tag_setting_id", loginInfo.getSettingID());
                        cv.put("tag_check_update", 1);
                        Cursor memberCur = DBUtilityAP.queryShareMemberByUserName(m_context, loginInfo.getUserName(), loginInfo.getSettingID());
                        cv.put("tag_user_id", DBUtilityAP.getFieldID(memberCur, "share_uid"));
                        memberCur.close();
                        tagID = (int) DBUtilityAP.insertTag(m_context, cv);
        				if(tag.checked) {
        					DBUtilityAP.insertTagMap(m_context, tagID, mPageInfo.getPageID());
        				}
        			}
        			else {
        				if(tag.checked != tag.originalChecked) {
        					tagID = tag.tagId;
        					if(tag.checked) {
        						DBUtilityAP.insertTagMap(m_context, tagID, mPageInfo.getPageID());
        					}
        					else {
        						DBUtilityAP.deleteSpecificTagMap(m_context, mPageInfo.getPageID(), tagID);
        					}
        				}
        			}
        		}

        		// The content last sent by js_saveXml is reparsed, and each pathArray entry that
        		// is not a file attachment is appended to the body as its own paragraph holding an
        		// img at 90% width.
        		String xml = mPageInfo.getPageContent();
        		Document doc = null;
        		final DomBuilder domer = new DomBuilder();

                doc = domer.domBuildFromContent(xml);
                if(doc != null) {
            		NodeList nodeList = doc.getElementsByTagName("body");
            		if(nodeList != null) {
            			Node bodyNode = nodeList.item(0);
            			for(int i=0; i<pathArray.size(); i++){
            				if(!pathArray.get(i).bAttached){
                				Node newImgNode = domer.createNewElementAndSet(doc, "img", null);
                				domer.setAttribute(newImgNode, "src", pathArray.get(i).path);
                				domer.setAttribute(newImgNode, "width", "90%");

                				Node newPNode = domer.createNewElementAndSet(doc, "p", null);
                				newPNode.appendChild(newImgNode);

                				
                       	        bodyNode.appendChild(newPNode);           
            				}
            			}
                		mPageInfo.setPageContent(domer.domtoString(bodyNode));
            		}
                }

        		// An empty title is replaced by the default page name resource.
        		if("".equals(pageTitle.getText().toString())){
        			mPageInfo.setPageName(m_context.getResources().getString(R.string.default_page_name));
        		}
        		else{
        			mPageInfo.setPageName(pageTitle.getText().toString());
        		}
        		// The summary is the body's plain text; a conversion failure leaves it empty
        		// rather than stopping the save.
        		try {
                    mPageInfo.setSummary(Html.fromHtml(mPageInfo.getPageContent()).toString());
                }
                catch (Exception e) {
                    mPageInfo.setSummary("");
                }
        		mPageInfo.setSyncDone(false);
        		int pageID = savePageInPartialEdit(mPageInfo);

        		//Calendar
        		DBUtilityAP.deleteCalendarByPageID(m_context, pageID);
        		
        		// The page's old calendar rows were just deleted, and every schedule found in the
        		// parsed document is bulk-inserted with its start, end and description.
        		CalendarDomParser cDomParser = new CalendarDomParser(doc);
        		ArrayList<Parameter.CalendarTag> calendarList = cDomParser.getScheduleListWithDoc();
                ContentValues[] cvList = new ContentValues[calendarList.size()];
        		for(int i=0; i<calendarList.size(); i++) {
        			Parameter.CalendarTag tag = calendarList.get(i);
        			ContentValues cv = new ContentValues();
        			cv.put("pageid",  pageID);
        			cv.put("starttime", String.valueOf(tag.startTime));
        			cv.put("endtime", String.valueOf(tag.endTime));
        			cv.put("descript", tag.event);
                    cvList[i] = cv;
        		}
                DBUtilityAP.bulkInsertCalendar(m_context, cvList);
        		// The saved body is also handed to ServerClientXmlMap for this page, and an
        		// edit-page action is queued for sync with the server and local page ids.
        		ServerClientXmlMap.ParseCXmlTagToDB(mPageInfo.getPageContent(), pageID, m_context);
                QNoteSyncMachine2.addSyncAction(m_context,
				        						String.valueOf(mPageInfo.getServerPageID()),
				        						String.valueOf(mPageInfo.getPageID()),
				        						SyncParameter.SYNC_ACTION_EDIT_PAGE,
				        						-1,
				        						-1);
				
				// The result intent carries the page id under pageID along with RESULT_OK before
				// this activity finishes.
				Intent intent = new Intent();
				intent.setClass(m_context, TabletMainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				Bundle bundle = new Bundle();
                bundle.putInt("pageID", mPageInfo.getPageID());
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
				((Activity)m_context).finish();

        	}
		 });

        // The back button and the area around it both go through onBackPressed, so the same
        // layered closing and exit confirmation apply.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                QNoteEditorPartialEditorActivity.this.onBackPressed();
            }
        	
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                QNoteEditorPartialEditorActivity.this.onBackPressed();
            }
        	
        });
        // Attaches the watcher created in initHandler, which is why initHandler must run first.
        pageTitle.addTextChangedListener(pageTitleWatcher);
	}
	
	/**
	 * Must run after findViews, since it registers handlers on partialEditText.
	 */
	public void initHandler(){

		pageTitleWatcher = new TextWatcher(){
    		
    		@Override    
    		public void onTextChanged(CharSequence s, int start, int before, int count) {          
    		}    
    		
    		@Override     
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {          
    		} 
    		
    		// The watcher removes itself before setText, which would otherwise call
    		// afterTextChanged again without end, and then puts the caret at the end of the text.
    		@Override    
    		public void afterTextChanged(Editable s) {
    			String str = s.toString();
    			pageTitle.removeTextChangedListener(pageTitleWatcher);
    			pageTitle.setText(str);
    			pageTitle.setSelection(str.length());
    			pageTitle.addTextChangedListener(pageTitleWatcher);
    		}
    		
    	};
		
		// Sent when the edit item's selection changes: the toggles mirror the style at the
		// selection and prePos follows the caret.
		m_selectionHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				QNoteEditorSelectionHandlerObj obj = (QNoteEditorSelectionHandlerObj) msg.obj;
				
				btnPartialEditorBold.setChecked(obj.getBold());
				btnPartialEditorItalic.setChecked(obj.getItalic());
				btnPartialEditorUnderline.setChecked(obj.getUnderline());

				prePos =  partialEditText.getSelectionStart();

			}
		};
		
		partialEditText.setSelectionHandler(m_selectionHandler);
		
		// Applies all three toggle states from prePos to the selection end, then turns detection
		// off and resets prePos to -1 so the next toggle press records a fresh start.
		// textSelectionChange then refreshes the toggles.
		m_textHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
					partialEditText.setStyle(btnPartialEditorBold.isChecked(), prePos, partialEditText.getSelectionEnd(), Typeface.BOLD);
					partialEditText.setStyle(btnPartialEditorItalic.isChecked(), prePos, partialEditText.getSelectionEnd(), Typeface.ITALIC);
					partialEditText.setStyle(btnPartialEditorUnderline.isChecked(), prePos, partialEditText.getSelectionEnd(), UnderlineSpan.class);

					partialEditText.setTextDetect(false);
					prePos = -1;
                    bNotDetectText = true;
                    partialEditText.textSelectionChange();

			}
		};
		
		partialEditText.setTextHandler(m_textHandler);

        // Receives a thumbnail layout whose view tag is its AttachTag. The paperclip icon shows
        // only for file attachments, the strip is revealed on the first arrival, and the tag joins
        // pathArray in the same order as its view.
        m_attachHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                RelativeLayout attachLayout = (RelativeLayout) msg.obj;
                Parameter.AttachTag tag = (Parameter.AttachTag) attachLayout.getTag();
                ImageView attachImg = (ImageView) attachLayout.findViewById(R.id.ic_attachment);
                attachImg.setVisibility(tag.bAttached ? View.VISIBLE : View.GONE);

                if(attachScrollLayout.getVisibility() == View.GONE)
                    attachScrollLayout.setVisibility(View.VISIBLE);
                pathArray.add(tag);
                attachScrollLayout.addView(attachLayout);
                
                // Tapping a thumbnail opens AttachViewPagerFragment over the editor at that
                // attachment's path. The fragment is on the back stack, so Back closes it.
                attachLayout.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						//open attachment preview
						Parameter.AttachTag vTag = (Parameter.AttachTag) v.getTag();
						
	                    FragmentManager fragmentManager = ((QNoteEditorPartialEditorActivity)m_context).getSupportFragmentManager();
	                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	                    attachViewPagerFragment = new AttachViewPagerFragment();
	                    Bundle bundle = new Bundle();
	                    bundle.putInt("image_widht", mWidth);
	                    bundle.putInt("image_height", mHeight);
	                    bundle.putInt("pageID", mPageID);
	                    bundle.putString("attach_url", vTag.path);
	                    attachViewPagerFragment.setArguments(bundle);

	                    fragmentTransaction.add(R.id.qnote_partial_editor_main, attachViewPagerFragment);
		                fragmentTransaction.addToBackStack(null);
	                    fragmentTransaction.commit();
					}
                	
                });

            }
        };
	}
	
    @JavascriptInterface
	public void scrollPageToBottom(int scrollPos){
        // After a one-second delay for layout, scrolls so the WebView's end sits above an offset
        // scaled to the screen. heightPix is heightPixels times densityDpi/160, rounded up, and
        // the offset is heightPix*500/5760; 800 px at 240 dpi gives 1200 and an offset of 104.
        webview.postDelayed(new Runnable(){
            public void run(){
		       DisplayMetrics dm = new DisplayMetrics();
		       getWindowManager().getDefaultDisplay().getMetrics(dm);
		       int heightPix = (int) Math.ceil(dm.heightPixels * (dm.densityDpi / 160.0));
              int scrollOffset = heightPix * 500 / 5760;

              editorScrollView.smoothScrollTo(0, webview.getHeight() - (editorScrollView.getChildAt(0).getHeight() - webview.getHeight()) - scrollOffset);
            }
        }, 1000);
    }

	/**
	 * Page script calls this with the current body. It is tidied by makeDataWellformat, or kept
	 * raw if that throws, and then normalized. Line breaks are removed, <br> is closed, the
	 * &ldpos; and &rdpos; markers become double quotes and &nbsp; becomes a plain space. The
	 * result becomes mPageInfo's content, which the save button reads.
	 */
	@JavascriptInterface
    public void js_saveXml(String s_content){
        try {
            s_content = ServerClientXmlMap.makeDataWellformat(s_content);
            Log.d("js_saveXml","jtidy:"+s_content);
        }
        catch (UnsupportedEncodingException e) {
            Log.d("UnsupportedEncodingException",""+e.getMessage());
        }
        s_content = s_content.replace("\n", "");
        s_content = s_content.replace("\r", "");
        s_content = s_content.replace("<br>", "<br/>");
        s_content = s_content.replaceAll("&ldpos;", "\"");
        s_content = s_content.replaceAll("&rdpos;", "\"");
        s_content = s_content.replace("&nbsp;", " ");
        mPageInfo.setPageContent(s_content);
        Log.d("js_saveXml", ""+s_content);
    }

    /**
     * Page script calls this with the markup of one element to edit; it is turned into styled text
     * and shown in the native overlay.
     */
    @JavascriptInterface
    public void js_openPEditor(String s_content){
        Log.d("js_openPEditor", s_content);
        SpannableStringBuilder spannedbuilder= new SpannableStringBuilder(Html.fromHtml(s_content));
        showPartialEditor(spannedbuilder);
    }

    @JavascriptInterface
    public void fromjs_runAttached(String attachType, String attrSrc){
          Log.d("fromjs_runAttached", "attachType"+attachType);
          Log.d("fromjs_runAttached", "attrSrc"+attrSrc);
    }

    /**
     * s_content is spliced into a single-quoted JavaScript string, so its quotes must already be
     * escaped, as the Done button does.
     */
    @JavascriptInterface
	public void tojs_writeElement(String s_content){
        Log.d("tojs_writeElement", ""+s_content);
        webview.loadUrl("javascript:writeNewEditedElement('"+s_content+"')");
    }

    /**
     * Appends an inline image with this source through the page's appendImage function.
     */
    @JavascriptInterface
    public void tojs_appendImage(String imageSrc){
        Log.d("tojs_appendImage", ""+imageSrc);
        webview.loadUrl("javascript:appendImage('"+imageSrc+"')");
    }
    
    /**
     * Stamps the update time in epoch milliseconds and writes the page row. It returns the page
     * id, or -1 when no page info is given.
     */
    private int savePageInPartialEdit(PageInfoData mPageInfo) {
    	int pageID = - 1;

    	if(mPageInfo != null){

    		mPageInfo.setUpdateTime(new Date().getTime()+"");
    		DBUtilityAP.updatePageByCID(m_context, mPageInfo, true);
    		pageID = mPageInfo.getPageID();
    	}

    	return pageID;
    }
    
    /**
     * Routes the text through partialEditTask so the overlay's views are changed in onPostExecute,
     * on the main thread, rather than on the JavaScript interface thread.
     */
    public void showPartialEditor(SpannableStringBuilder text){
        Log.d("js_openPEditor", "showPartialEditor");
    	new partialEditTask().execute(text);
    }

    /**
     * doInBackground only passes the text through. onPostExecute freezes script editing, loads the
     * text as spannable and shows the overlay, which Cancel or Done hide again.
     */
    private class partialEditTask extends AsyncTask<SpannableStringBuilder, Void, Editable>{

		@Override
		protected void onPostExecute(Editable result){
			super.onPostExecute(result);
            Log.d("partialEditTask", ""+result.toString());
            webview.loadUrl("javascript:disableAllEvent()");
			partialEditText.setTextContent(result, TextView.BufferType.SPANNABLE);
			partialEditorLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected Editable doInBackground(SpannableStringBuilder... text){
            Log.d("js_openPEditor", "text"+text[0].toString());
            return text[0];
		}
    }
    
    /**
     * Only single quotes are escaped; backslashes and double quotes pass through unchanged.
     */
    private String replaceQuotation(String originalXml){
    	String returnString;
    	returnString = originalXml.replace("'", "\\'");
    	return returnString;
    }

    /**
     * The recorder gets the attach handler and thumbnail height, so a recorded clip arrives as a
     * thumbnail like any other attachment.
     */
    private void doVoiceRecord() {
    	QNoteEditorAudioRecoder rec = new QNoteEditorAudioRecoder(m_context, mPageInfo, m_attachHandler, THUMB_IMAGE_HEIGHT);
    	rec.doVoiceRecord();
    }
 
    /**
     * Unless the storage state is "removed", a Qnotes folder is created under external storage if
     * absent and the camera is started. If the folder still does not exist afterwards, a
     * no-SD-card dialog is shown; in the "removed" state nothing happens.
     */
    private void initCamera() {
        boolean bNoExternalStorage = false;
        if (!Environment.getExternalStorageState().equals("removed")) {
            File SDCard = Environment.getExternalStorageDirectory();
            File filePath = new File(SDCard.getParent()+"/"+SDCard.getName()+"/"+"Qnotes");
            
            if(!filePath.exists()) {
            	filePath.mkdir();
            }
            
            if(filePath.exists()) {
            	Intent intent = new Intent(m_context, QNoteEditorCamera.class);
                startActivityForResult(intent, GET_IMG_FROM_CAMERA);
            }
            else {
            	bNoExternalStorage = true;
            }
        }
		if(bNoExternalStorage) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
			dialog.setTitle(m_context.getResources().getString(R.string.no_sdcard_for_camera_title));
			dialog.setMessage(m_context.getResources().getString(R.string.no_sdcard_for_camera_message));
			dialog.setPositiveButton(m_context.getResources().getString(R.string.no_sdcard_for_camera_confirm),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
																			  int which) {
										}
									});
			dialog.show();
		}        
    }
    
    /**
     * Each row is one tag of the current setting, and it starts checked when its page_id equals
     * this page. originalChecked keeps that value so save can tell what changed, and the
     * autocomplete list holds the HTML-encoded text.
     */
    private void getAllTags(int pageID) {

        Cursor cur = DBUtilityAP.queryAllTagsByPageID(m_context, pageID, loginInfo.getSettingID());
        cur.moveToFirst();

        for(int i=0; i<cur.getCount(); i++) {
            QNoteEditorTag.TagText tag = new QNoteEditorTag.TagText();
            tag.checked = cur.getInt(cur.getColumnIndex("page_id")) == pageID;
            tag.originalChecked = cur.getInt(cur.getColumnIndex("page_id")) == pageID;
            tag.tagText = cur.getString(cur.getColumnIndex("tag_name"));
            tag.bNeedInsert = false;
            tag.tagId = cur.getInt(cur.getColumnIndex("ct_id"));
            allTagsList.add(tag);
            autoCompleteTagList.add(TextUtils.htmlEncode(tag.tagText));
            cur.moveToNext();
        }
        cur.close();
    }

    private void showTagDialog() {

        final RelativeLayout dialogContent = (RelativeLayout) LayoutInflater.from(m_context).inflate(R.layout.tag_dialog_content, null);
        final AutoCompleteTextView tagEdit = (AutoCompleteTextView) dialogContent.findViewById(R.id.tag_edittext);
        final ListView listView = (ListView) dialogContent.findViewById(R.id.tag_listview);
        final QNoteEditorTag.TagAdapter tagAdapter = new QNoteEditorTag.TagAdapter(m_context, R.layout.tag_list_item, R.id.tag_listitem_text, allTagsList);
        final ArrayAdapter<String> autoTagAdapter = new ArrayAdapter<String>(
        	    m_context,android.R.layout.simple_spinner_item,
        	    android.R.id.text1, autoCompleteTagList);
        tagEdit.setAdapter(autoTagAdapter);

        listView.setAdapter(tagAdapter);
        listView.setTextFilterEnabled(true);
        Button btnTagCommit = (Button) dialogContent.findViewById(R.id.btn_add_tag);
        btnTagCommit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Blank input is ignored. A name not yet listed becomes a new tag to insert on
                // save, encoded unless the build is a trial. pos is its index in allTagsList, the
                // list handed to the adapter, and the tag is checked either way.
                if(!"".equals(tagEdit.getText().toString().trim())){
                    int pos = tagAdapter.getTagPos(tagEdit.getText().toString().trim());
                    if(pos == -1){
                        QNoteEditorTag.TagText tagText = new QNoteEditorTag.TagText();
                        if(loginInfo.getIsTrialVersion()) {
                            tagText.tagText = tagEdit.getText().toString().trim();
                        }
                        else {
                            tagText.tagText = TextUtils.htmlEncode(tagEdit.getText().toString().trim());
                        }
                        tagText.bNeedInsert = true;
                        tagText.originalChecked = true;
                        pos = tagAdapter.addTag(tagText);
                        autoTagAdapter.add(tagText.tagText);
                    }
                        allTagsList.get(pos).checked = true;
                        tagAdapter.notifyDataSetChanged();
                        listView.smoothScrollToPosition(pos);
                        final int itemPos = pos;
                        // The highlight waits 50 ms per row between the first visible row and the
                        // target so the smooth scroll can arrive; row 10 with row 4 first visible
                        // waits 300 ms. The row is then found at child index 6 and flashed for
                        // 1500 ms if it is on screen.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                int firstPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
                                int wantedChild = itemPos - firstPosition;
                                View view = listView.getChildAt(wantedChild);
                                if (view != null) {
                                    view.setBackgroundResource(R.drawable.animation_bk);
                                    TransitionDrawable transd = (TransitionDrawable) view
                                            .getBackground();
                                    transd.startTransition(1500);
                                }
                            }
                        }, (itemPos - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount())) * 50);
                        tagEdit.setText("");
                }
            }
        });

        AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
        dialog.setView(dialogContent);
        dialog.setTitle(m_context.getResources().getString(R.string.tag_manage));
        // Text still in the box is added as a checked new tag if it is not listed yet. The
        // autocomplete list is rebuilt from allTagsList before the adapter saves.
        dialog.setPositiveButton(m_context.getResources().getString(R.string.confirm),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                if(!"".equals(tagEdit.getText().toString().trim())
                    && tagAdapter.getTagPos(tagEdit.getText().toString().trim()) == -1){
                    QNoteEditorTag.TagText tagText = new QNoteEditorTag.TagText();
                    if(loginInfo.getIsTrialVersion()) {
                        tagText.tagText = tagEdit.getText().toString().trim();
                    }
                    else {
                        tagText.tagText = TextUtils.htmlEncode(tagEdit.getText().toString().trim());
                    }
                    tagText.bNeedInsert = true;
                    tagText.checked = true;
                    tagText.originalChecked = true;
                    tagAdapter.addTag(tagText);
                }
                autoCompleteTagList.clear();
                for(int i=0; i<allTagsList.size(); i++) {
                    QNoteEditorTag.TagText tag = allTagsList.get(i);
                    autoCompleteTagList.add(tag.tagText);
                }
                tagAdapter.saveTag();
                Toast.makeText(m_context, R.string.tag_add_done, Toast.LENGTH_SHORT).show();
            }
        });

        dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
            }
        });
        AlertDialog ad = dialog.show();
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 
        // recoverTag runs on every dismissal, whether the dialog was confirmed or cancelled.
        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				tagAdapter.recoverTag();
			}
		});
    }
   private void deleteAttach(final RelativeLayout attachLayout) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
		dialog.setTitle(m_context.getResources().getString(R.string.delete_attach_title));
		dialog.setMessage(m_context.getResources().getString(R.string.delete_attach_message));
		dialog.setPositiveButton(m_context.getResources().getString(R.string.confirm),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				pathArray.remove(attachScrollLayout.indexOfChild(attachLayout));
				attachScrollLayout.removeView(attachLayout);
				if(attachScrollLayout.getChildCount()==0){
					attachScrollLayout.setVisibility(View.GONE);
				}
			}
		});
		dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
			}
		});
		dialog.show();	
   }

    /**
     * Same cleanup as onPageFinished: keep the body element if parsing works, then drop the XML
     * declaration and line breaks. It is used to check a newer version's content before choosing
     * which editor opens it.
     */
    private String buildContentPageHtmlAndSetBodyXmlString(String m_xmlString) {

        final DomBuilder domer = new DomBuilder();
        Document doc = domer.domBuildFromContent(m_xmlString);
        if(doc != null) {
            String str = domer.domtoString(doc.getElementsByTagName("body").item(0));
            Log.d("domer", "domtoString:" + str);
            if(str != null) {
                m_xmlString = str;
            }
        }

        m_xmlString = m_xmlString.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
        m_xmlString = m_xmlString.replace("\n", "");
        m_xmlString = m_xmlString.replace("\r", "");

        return m_xmlString;
	}

    /**
     * The OK button has no listener, so it only closes the dialog; being static, it works with any
     * Context.
     */
    public static void invalidUrlDialog(Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(context.getResources().getString(R.string.invalid_url_title));
        dialog.setMessage(context.getResources().getString(R.string.invalid_url_msg));
        dialog.setPositiveButton(context.getResources().getString(R.string.str_ok), null);
        dialog.show();
    }

    private void playAudio(String path){
        if(path.startsWith("http")){
            path = path+"?sid="+loginInfo.getUser_2().getSid();
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
        LayoutInflater inflater = LayoutInflater.from(m_context);
        RelativeLayout contentView = (RelativeLayout) inflater.inflate(R.layout.qnote_editor_player, null, false);
        final TextView current_time = (TextView) contentView.findViewById(R.id.current_time);
        final TextView total_time = (TextView) contentView.findViewById(R.id.total_time);
        final ToggleButton btnPlay = (ToggleButton)contentView.findViewById(R.id.btn_play);
        final MediaPlayer mp = new MediaPlayer();
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable(){
            @Override
            public void run() {
                int curTime = mp.getCurrentPosition();
                int cSec = (curTime/1000)%60;
                int cMin = (curTime/1000)/60;
                String cSecDisplay = String.valueOf(cSec);
                if(cSecDisplay.length() == 1){
                    cSecDisplay = "0" + cSecDisplay;
                }
                String cMinDisplay = String.valueOf(cMin);
                if(cMinDisplay.length() == 1){
                    cMinDisplay = "0" + cMinDisplay;
                }

                current_time.setText(cMinDisplay + " : " + cSecDisplay);
                handler.postDelayed(this, 500);
            }
        };

        current_time.setText("00 : 00");
        total_time.setText("00 : 00");

        dialog.setTitle(path);
        dialog.setView(contentView);
        dialog.setPositiveButton(R.string.voice_record_confirm, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int arg1){
                mp.stop();
                mp.release();
                handler.removeCallbacks(runnable);
            }
        });
        dialog.setCancelable(false);
        dialog.show();

        try{
            mp.setDataSource(path);
            mp.prepare();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    btnPlay.setChecked(true);
                }
            });
            int duration = (mp.getDuration());
            int tSec = (duration/1000)%60;
            int tMin = (duration/1000)/60;
            String tSecDisplay = String.valueOf(tSec);
            if(tSecDisplay.length() == 1){
                tSecDisplay = "0" + tSecDisplay;
            }
            String tMinDisplay = String.valueOf(tMin);
            if(tMinDisplay.length() == 1){
                tMinDisplay = "0" + tMinDisplay;
            }
            total_time.setText(tMinDisplay+" : "+tSecDisplay);

            btnPlay.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    if(mp != null){
                        if(btnPlay.isChecked()){
                            mp.pause();
                            handler.removeCallbacks(runnable);
                        }
                        else {
                            mp.start();
                            handler.post(runnable);
                        }

                    }
                }
            });

            mp.start();
            handler.post(runnable);


        }
        catch (IllegalArgumentException e) {
            Toast.makeText(this, getResources().getString(R.string.media_error), Toast.LENGTH_LONG).show();
        } catch (SecurityException e) {
            Toast.makeText(this, getResources().getString(R.string.media_error), Toast.LENGTH_LONG).show();
        } catch (IllegalStateException e) {
            Toast.makeText(this, getResources().getString(R.string.media_error), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, getResources().getString(R.string.media_error), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Copies a provider image to external storage in the background and hands the copy's path to
     * setImgToEditor.
     */
    class GetImgFromInternetTask extends AsyncTask<Object, Void, Boolean> {
    	File sdPicture;
        ProgressDialog dialog;
        String fileType;
        boolean inAttach;
        Uri uri;
        public GetImgFromInternetTask(Uri uri, boolean inAttach) {
        	this.inAttach = inAttach;
        	this.uri = uri;
        }
    	
        @Override
    	protected void onPreExecute() {
        	super.onPreExecute();
         	dialog = new ProgressDialog(QNoteEditorPartialEditorActivity.this);
            dialog.setMessage(m_context.getResources().getString(R.string.download_photo_progress));
            dialog.show();
            // Dismissing the progress dialog, including with Back, cancels the task.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					imgFromInternetTask.cancel(true);
				}
            });   	
        }
        
		@Override
		protected Boolean doInBackground(Object... params) {
			try {
		        InputStream is = getContentResolver().openInputStream(uri);        
		        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	            int bytesRead = 0;
	            if (sdCardExist) {
	            	File sdDir = Environment.getExternalStorageDirectory();
	            	
	            	// The MIME type names the folder and extension: image/jpeg gives fileType
	            	// Image, folder qnotesImage and a .jpeg file named by getTimestamp.
	            	String mimeType = getContentResolver().getType(uri);
	            	fileType = mimeType.split("/")[0];
	            	String ext = mimeType.split("/")[1];

        			fileType = Character.toUpperCase(fileType.charAt(0)) + fileType.substring(1);
	            	File qnotesImgDir = new File(sdDir.getPath()+"/qnotes"+fileType+"/");
	            	if(!qnotesImgDir.exists()) {
	            		qnotesImgDir.mkdir();
	            	}

	            	sdPicture = new File(qnotesImgDir+"/"+getTimestamp()+"."+ext);
	            	Log.d("sdPicture Path", sdPicture.getPath());
	            }
	            else {
	            	// Without a card nothing is copied; the message is shown on the UI thread.
	            	runOnUiThread(new Runnable() {
	            		public void run() {
	            			Toast.makeText(m_context, m_context.getResources().getString(R.string.no_SDCard), Toast.LENGTH_LONG).show();
	            		}
	            	});
	            	is.close();
	            	return false;
	            }

	            OutputStream os = new FileOutputStream(sdPicture);

	            // Copies in 1 KB chunks until read returns -1.
	            byte[] buffer = new byte[1024];
	            while ((bytesRead = is.read(buffer)) != -1) {
	                os.write(buffer, 0, bytesRead);
	            }
	            is.close();
	            os.flush();
	            os.close();
	        }
			catch (FileNotFoundException e) {
	            // An I/O failure leaves sdPicture null but still returns true, and onPostExecute
	            // reads that as a failed download.
	            e.printStackTrace();
	            sdPicture = null;
	        }
			catch (IOException e) {
	            e.printStackTrace();
	            sdPicture = null;
	        }
			return true;
    	}

        @Override
    	protected void onPostExecute(Boolean result) {
        	super.onPostExecute(result);
        	
        	// Connectivity is checked again. With no copy, the network toast appears only when
        	// result is true, since the no-card path already showed its own toast and returned
        	// false. A copy is inserted only when its MIME group is image or video.
        	if(Connectivity.isConnected(m_context)) {
        		if(sdPicture == null) {
        			if(result)
        				Toast.makeText(m_context,
   							       m_context.getResources().getString(R.string.no_Network_to_download_photo),
   							       Toast.LENGTH_LONG).show();
                	if(dialog.isShowing()) {
                		dialog.dismiss();
                	}
            	}
            	else {
        			if(sdPicture.getPath() != null) {
        		    	String picturePath = sdPicture.getPath();
        		    	if(fileType.toUpperCase().equals("IMAGE")) {
        		    		setImgToEditor(picturePath, inAttach);
        		    	}
        		    	else if(fileType.toUpperCase().equals("VIDEO")) {
        		    		setImgToEditor(picturePath, inAttach);
        		    	}
        		    	
        		    	if(dialog.isShowing()) {
        		    		dialog.dismiss();
        		    	}
        			}
            	}
        	}
        	else {
            		Toast.makeText(m_context,
   							       m_context.getResources().getString(R.string.no_Network_to_download_photo),
   							       Toast.LENGTH_LONG).show();
        	}
        }
    }
}
