/*
 * Browses the Qnotes/localfolder tree on external storage as a list: folders open in place, type-1
 * files open in an ImageFragment, type-2 files play as audio, and other types show a dialog.
 * onResume resets the view to that root. showFiles records the current directory, updates the path
 * label and back button, then starts a GetFilesAsyncTask. The task lists files off the UI thread,
 * stores its list in the shared fileArrayList and signals showListHandler, which builds a
 * FileAdapter or shows the empty message. nowDirectory is shared state that navigation and the
 * check for outdated results both rely on.
 */
package com.zendavel.qnote.bookview;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavel.qnote.QFragment;
import com.zendavel.qnote.media.AudioUtility;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.FileInfoData;
import com.zendavel.qnote.utility.ImageFragment;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class FileFragment extends QFragment {
	
	private ImageButton slide_btn 			= null;
	private TextView alertTextView			= null;
	private ProgressBar progressBar			= null;
	private ListView fileListView			= null;
	private TextView pathTextView			= null;
	private ImageButton backBtn				= null;
	/**
	 * Replaced, not filled, by each finished task; showListHandler reads it to build the adapter.
	 */
	private ArrayList<FileInfoData> fileArrayList = null;
	private FileAdapter fileAdapter			= null;
	/**
	 * Appended to the external storage path to form rootPath, e.g. "/mnt/sdcard" becomes
	 * "/mnt/sdcard/Qnotes/localfolder".
	 */
	private final String dlFolder           = "/Qnotes/localfolder";
	private Context m_context 				= null;
	/**
	 * Stays empty until onResume finds storage; showFiles compares absolute paths against it to
	 * disable the back button at the root.
	 */
	private String rootPath 				= "";
	/**
	 * The directory currently shown, replaced at the start of every showFiles call; the back
	 * button and onPostExecute both read it.
	 */
	private File nowDirectory 				= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_context = getActivity();
		fileArrayList = new ArrayList<FileInfoData>();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_fragment_layout, container, false);
        setView(view);
        setListener();
        return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    // A null state or "removed" hides the list, shows no_default_path and disables back; every
	    // other storage state takes the else branch.
	    if(Environment.getExternalStorageState()==null||Environment.getExternalStorageState().equals("removed")) {
			alertTextView.setText(m_context.getResources().getString(R.string.no_default_path));
			alertTextView.setVisibility(View.VISIBLE);
			fileListView.setVisibility(View.GONE);
			backBtn.setEnabled(false);
	    } else {
	    	rootPath = Environment.getExternalStorageDirectory().toString()+dlFolder;
			nowDirectory = new File(rootPath);
			if(!nowDirectory.exists()){
				nowDirectory.mkdirs();
			}
			// The no_files text is set here but kept hidden; showListHandler reveals it only when
			// a listing comes back empty.
			alertTextView.setText(m_context.getResources().getString(R.string.no_files));
			alertTextView.setVisibility(View.GONE);
			fileListView.setVisibility(View.VISIBLE);
			// Every resume navigates back to the root, so any deeper folder the user had opened is
			// not kept.
			showFiles(nowDirectory);    		
	    }
	}
	
	private void setView(View view) {
		slide_btn 				= (ImageButton) view.findViewById(R.id.file_slide_btn);
		alertTextView			= (TextView) view.findViewById(R.id.alert_textview);
		alertTextView.setVisibility(View.GONE);
		progressBar 		= (ProgressBar)view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		fileListView			= (ListView) view.findViewById(R.id.files_listView);
		pathTextView			= (TextView) view.findViewById(R.id.path_textView);
		backBtn					= (ImageButton) view.findViewById(R.id.back_imageView);
	}
	
	private void setListener() {
		
		slide_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				slidePage();
			}
			
		});
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getParentFile returns null at the filesystem root; the button is disabled at
				// rootPath, so browsing cannot climb above the root from here.
				File parent = nowDirectory.getParentFile();
				if(parent!=null && parent.exists()) {
					showFiles(parent);
				}
			}
			
		});
		
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final FileInfoData fileInfo = (FileInfoData) fileAdapter.getItem(position);
				final int type = fileInfo.getType();
				switch (type) {
				// Type 5 is the code GetFilesAsyncTask assigns to directories, so this descends
				// into the tapped folder.
				case 5: // directory
					File file = new File(fileInfo.getPath());
					showFiles(file);
					break;
				case 1: // image
					// The window size is passed to ImageFragment; these casts require the host
					// activity to be a TabletMainActivity.
					int w = ((TabletMainActivity)m_context).getWindowWidth();
					int h = ((TabletMainActivity)m_context).getWindowHeight();
					FragmentManager fragmentManager = ((FragmentActivity)m_context).getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();					
					ImageFragment imageFragment = new ImageFragment(m_context, fileInfo.getPath(), w, h);
					fragmentTransaction.add(R.id.image_layout, imageFragment);
					// Putting the transaction on the back stack lets Back remove the image layer
					// and return to the list.
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
					break;			
				case 2: // audio
					AudioUtility.playAudio(m_context,fileInfo.getPath());
					break;			
				// Any type code not handled above reaches this dialog.
				default:
					AlertDialog.Builder infoDialog = new AlertDialog.Builder(m_context);
					infoDialog.setTitle(m_context.getResources().getString(R.string.file_not_support_title));
					infoDialog.setMessage(m_context.getResources().getString(R.string.file_not_support_msg));
					infoDialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), null);
					infoDialog.show();
					break;
				}
			}
		});
	}
	public void slidePage()
	{
		if(m_context instanceof TabletMainActivity)
		{
			((TabletMainActivity)m_context).pageSlide(slide_btn,R.drawable.menu_sidebars_off,R.drawable.menu_sidebars_open);
		}
	}
	

	private void showFiles(File directory){
		// Detaching the adapter clears the old rows while the new listing loads; fileArrayList
		// itself is untouched until the task finishes.
		fileListView.setAdapter(null);
		nowDirectory = directory;
		showFilePath(nowDirectory.getAbsolutePath());
		// Exact string equality, so back is disabled only when the shown path is exactly rootPath.
		if(directory.getAbsolutePath().equals(rootPath)) {
			backBtn.setEnabled(false);
		} else {
			backBtn.setEnabled(true);
		}
		// The same File object stored in nowDirectory goes to the task, so onPostExecute can spot
		// an outdated task by reference.
		new GetFilesAsyncTask(directory,progressBar,showListHandler).execute();
	}
	private void showFilePath(String pathString){
		// show the path without its first two segments
		String[] subpath = pathString.split("/");
		if(subpath.length>2){
			String pString = "";
			for(int i=2;i<subpath.length;i++){
				if(i==2){
					pString = subpath[i];
				}else{
					pString +="/"+subpath[i];
				}
			}
			pathTextView.setText(pString);
		}else{
			pathTextView.setText("");
		}
		
	}
	
    /**
     * The message carries no data; it only signals that fileArrayList now holds a finished listing
     * to display.
     */
    private Handler showListHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(fileArrayList.size()>0) {
            	alertTextView.setVisibility(View.GONE);
            	fileListView.setVisibility(View.VISIBLE);
	    		fileAdapter = new FileAdapter(m_context,fileArrayList);
	    		fileListView.setAdapter(fileAdapter);	            	
            } else {
            	alertTextView.setVisibility(View.VISIBLE);
            	fileListView.setVisibility(View.GONE);
            }
        }
    };
    
    /**
     * Lists one directory in doInBackground and hands the result to the fragment in onPostExecute;
     * the progress bar is shown in onPreExecute.
     */
    public class GetFilesAsyncTask extends AsyncTask<String, String, String> {
		private ProgressBar mProgressBar = null;
		private Handler mHandler = null;
		private File directory;
		/**
		 * Starts empty, so a missing directory or a failed listing still delivers an empty list.
		 */
		private ArrayList<FileInfoData> list = new ArrayList<FileInfoData>();

		public GetFilesAsyncTask(File directory, ProgressBar mProgressBar,
				Handler mHandler) {
			this.directory = directory;
			this.mProgressBar = mProgressBar;
			this.mHandler = mHandler;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// If showFiles ran again after this task started, nowDirectory is a different object
			// and this result is dropped, so a slow listing cannot overwrite a newer folder.
			if (directory != nowDirectory) {
				return;
			}
			mProgressBar.setVisibility(View.GONE);
			// Assigned on the UI thread before signalling the handler, which reads this field.
			fileArrayList = list;
			Message msg = new Message();
			mHandler.sendMessage(msg);
		}

		@Override
		protected String doInBackground(String... params) {
			if (directory.exists()) {
				File[] files = directory.listFiles();
				// listFiles returns null on an I/O error, which the next check treats the same as
				// an empty folder.
				list = new ArrayList<FileInfoData>();
				if(files != null && files.length != 0) {
					for (int i = 0; i < files.length; i++) {
						FileInfoData infoData = new FileInfoData();
						infoData.setName(files[i].getName());
						infoData.setPath(files[i].getAbsolutePath());

						// The size is the byte length and the time is milliseconds since the
						// epoch, both stored as decimal strings.
						infoData.setSize(String.valueOf(files[i].length()));
						infoData.setTime(String.valueOf(files[i].lastModified()));
						if (files[i].isDirectory()) {
							infoData.setType(5);
						} else {
							// The extension is the text after the last dot, e.g. "photo.JPG" gives
							// "JPG"; QNoteSyncMachine2 maps it to the type code.
							String ext = FilenameUtils
									.getExtension(files[i].getAbsolutePath());
							infoData.setType(QNoteSyncMachine2
									.getFileType(ext));
						}
						list.add(infoData);
					}
				}
			}
			return null;
		}

    }
}
