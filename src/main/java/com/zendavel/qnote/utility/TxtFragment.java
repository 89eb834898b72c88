/*
 * Shows a text attachment: its name and its contents, read either from a URL or from a local file.
 * Arguments set before creation supply the path, name, extension and size. Each resume with a
 * non-empty path starts a ReadTxtAsyncTask, which shows the progress bar, reads the text off the
 * main thread, and then shows either the text or one of two empty-state layouts.
 */
package com.zendavel.qnote.utility;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.tablet.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class TxtFragment extends Fragment{
	
	String path;
	String name;
	String attach_ext;
	int size;
	
	TextView name_textview;
	TextView content_textview;
	
	GlobalSettingsApplication loginInfo;
	ProgressBar progressBar; 
	
	RelativeLayout web_null_layout;
	RelativeLayout file_null_layout;
	
	Context m_context;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	m_context=getActivity();
    	// getActivity returns an Activity, so the Service cast throws ClassCastException and the
    	// catch does the real work; either way the application object must be a
    	// GlobalSettingsApplication.
    	try{
    		loginInfo=(GlobalSettingsApplication)((Service)(m_context)).getApplication();
    	}catch(ClassCastException e){
    		loginInfo=(GlobalSettingsApplication)((Activity)(m_context)).getApplication();
    	}
    	
		// Arguments must be set before the fragment is created; missing keys fall back to an empty
		// string or 0, and an empty path means onResume loads nothing.
		Bundle bundle=getArguments();
		path=bundle.getString(Parameter.ATTACH_URL, "");
		name=bundle.getString(Parameter.ATTACH_NAME, "");
		attach_ext=bundle.getString(Parameter.ATTACH_EXT, "");
		size=bundle.getInt(Parameter.ATTACH_SIZE, 0);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ll= inflater.inflate(R.layout.layout_txt_fragment, container, false);
		name_textview=(TextView)ll.findViewById(R.id.name);
		name_textview.setText(name);
		content_textview=(TextView)ll.findViewById(R.id.content);
		
		progressBar=(ProgressBar)ll.findViewById(R.id.progressbar);
		web_null_layout=(RelativeLayout)ll.findViewById(R.id.webview_null);
		file_null_layout=(RelativeLayout)ll.findViewById(R.id.file_null);
		return ll;
	}
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
    }
	
	@Override
	public void onResume(){
		if(!path.equals("")){
    		// Appends the session id only to web paths, and only when a user is logged in. Because
    		// path is a field and keeps the suffix, the contains check stops it being added a
    		// second time on the next resume.
    		if(path.startsWith("http") && !path.contains("?sid=") && loginInfo!=null && loginInfo.getUser_2()!=null)
    			path+="?sid="+loginInfo.getUser_2().getSid();
    		// A new task starts on every resume, so the text is read again each time the fragment
    		// comes back into view.
    		new ReadTxtAsyncTask(progressBar,content_textview).execute(new String[]{path});
		}
		super.onResume();
	}
	
	/**
	 * An inner, non-static class, so it can reach the fragment's empty-state layouts, login info
	 * and path field.
	 */
	public class ReadTxtAsyncTask extends AsyncTask<String, String, String>{
		private ProgressBar mProgressBar=null;
		private TextView mTextView=null;
		
		public ReadTxtAsyncTask(ProgressBar mProgressBar, TextView mTextView) {
			super();
			this.mProgressBar = mProgressBar;
			this.mTextView = mTextView;
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.GONE);
			web_null_layout.setVisibility(View.GONE);
			file_null_layout.setVisibility(View.GONE);
		}
		
		/**
		 * Reads the source line by line and appends a newline after each line, so the last line
		 * ends with one too; e.g. lines "a" and "b" give "a\nb\n". Web paths open the URL, and
		 * other paths read the file at the fragment's path field. An empty source gives an empty
		 * string, and any exception gives null.
		 */
		@Override
		protected String doInBackground(String... urlString) {
			String result = null;
			try{
				result="";
				String line;
				BufferedReader in= null;
				if(urlString[0].startsWith("http")){
					URL url = new URL(urlString[0]);
					in=new BufferedReader(new InputStreamReader(url.openStream()));
				}else{
					File file=new File(path);
					in=new BufferedReader(new FileReader(file));
				}
				// The inner finally closes the reader even when reading fails partway, and the
				// failure still reaches the outer catches.
				try{
                while ((line = in.readLine()) != null) {
					result+=line+"\n";
				}
				}finally{
				in.close();
				}
            } catch (MalformedURLException e) {
            	result=null;
            } catch (IOException e) {
            	result=null;
            }catch(Exception e){
            	result=null;
            }
			return result;
		}
		
		/**
		 * A null result means the read failed. If this is not a trial version and the device has
		 * no connection or no network, the network empty state is shown; otherwise the file empty
		 * state is shown, so a trial version always gets the file one.
		 */
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			mProgressBar.setVisibility(View.GONE);
			if(result==null){
				if(!loginInfo.getIsTrialVersion() && (!Connectivity.isConnected(m_context) || !SyncService2.isNetworkAvailable()))
					web_null_layout.setVisibility(View.VISIBLE);
				else
					file_null_layout.setVisibility(View.VISIBLE);
			}else{
				mTextView.setText(result);			
				mTextView.setVisibility(View.VISIBLE);
			}
		}
	}
}
