/*
 * Shows one attachment's name and a button that opens it. onCreate reads the URL, name, extension
 * and byte size from the arguments. On a click, a non-http path is opened directly in another app.
 * An http URL gets the session id appended and is downloaded by an AttachDownloadMachine, with a
 * confirmation dialog first from 10 MB. The task reports back through downloadHandler, which opens
 * the saved file on success, or otherwise hides the button and shows an offline or missing-file
 * placeholder.
 */
package com.zendavel.qnote.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.bookview.AttachDownloadMachine;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.tablet.R;

public class AttachFragment extends Fragment{
	
	/**
	 * Reads bundles keyed by AttachUtility's DL_ constants. A message whose status is not OK and
	 * whose text is empty changes nothing.
	 */
	private Handler downloadHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			Bundle bundle = msg.getData();
			if(bundle != null)
			{
				int status = bundle.getInt(AttachUtility.DL_STATUS, AttachUtility.DL_STATUS_UNKNOWN);
				String str = bundle.getString(AttachUtility.DL_MSG, "");
				String localPath = bundle.getString(AttachUtility.DL_LOCAL_PATH, "");
				
				if(status == AttachUtility.DL_STATUS_OK)
				{
					// The downloaded copy is opened with the extension taken from the fragment's
					// arguments.
					AttachUtility.startAnotherApp(m_context, localPath, attach_ext);
				}
				else if(!str.equals(""))
				{
					Toast.makeText(m_context, str, Toast.LENGTH_SHORT).show();
					attach_button.setVisibility(View.GONE);
					// On a non-trial build with no connection, the network placeholder is shown;
					// in every other case the file placeholder is shown.
					if(!loginInfo.getIsTrialVersion() && (!Connectivity.isConnected(m_context) || !SyncService2.isNetworkAvailable()))
						web_null_layout.setVisibility(View.VISIBLE);
					else
						file_null_layout.setVisibility(View.VISIBLE);
				}
			} 
		};
	};
	
	GlobalSettingsApplication loginInfo;
	Context m_context; 
	String path;
	String name;
	TextView name_textview;
	String attach_ext;
	int size;
	Button attach_button;
	
	RelativeLayout web_null_layout;
	RelativeLayout file_null_layout;
    public AttachFragment(){
        super();
    }
    @Override
    public void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);
        m_context = getActivity();
        try
        {
        	 // getActivity returns an Activity, so this Service cast throws, and the catch branch
        	 // is the one that supplies the Application.
        	 loginInfo = (GlobalSettingsApplication) ((Service) m_context).getApplication();
        }catch(ClassCastException e)
        {
        	 loginInfo = (GlobalSettingsApplication) ((Activity) m_context).getApplication();
        }
        // The fragment must be created with arguments. Missing keys fall back to empty strings and
        // a size of 0.
        Bundle bArgs = getArguments();
        path =  bArgs.getString("attach_url", "");
        name =  bArgs.getString("attach_name", "");
        attach_ext =  bArgs.getString("attach_ext", "");
        size = bArgs.getInt("attach_size", 0);
       
    }
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle saveInstanceState){
      	
       	Log.v("AttachFragment",name+",size:"+size);
        // root view
        View rootView = inflater.inflate(R.layout.layout_attach_fragment,
                container, false);
        
        name_textview = (TextView) rootView.findViewById(R.id.name);
        name_textview.setText(name);
        attach_button = (Button) rootView.findViewById(R.id.attach_button);
        attach_button.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				
					if(path.startsWith("http"))
					{
						// The sid is appended only when an extension is known, the URL has none
						// yet and a user exists. The path field itself is updated, so repeated
						// clicks do not append it twice.
						if(attach_ext!= null && !attach_ext.equals("") && !path.contains("?sid=")){
								if(loginInfo != null && loginInfo.getUser_2() != null){
									path = path+"?sid="+ loginInfo.getUser_2().getSid();
								}
							
						}
						
						// With a size of 0, a click on an http attachment does nothing.
						if(size!= 0)
						{	
							// For example, 15,728,640 / 1,048,576 = 15 MB, which is at least 10,
							// so the user is asked before downloading.
							double size_MB = ((double)size/(double)1048576);
							if(size_MB >= 10){
								downloadDialog(m_context,name,size,path);
							}else{
								AttachDownloadMachine dlMachine = new AttachDownloadMachine(m_context,size,name,downloadHandler);
								dlMachine.execute(new String[]{path});
							}
							
						}
						
					}
					else
					{
						AttachUtility.startAnotherApp(m_context, path, attach_ext);
					}
			}
        });
       
        web_null_layout = (RelativeLayout) rootView
				.findViewById(R.id.webview_null);
		file_null_layout = (RelativeLayout) rootView.findViewById(R.id.file_null);
		// Applies the same offline test as downloadHandler when the view is built, hiding the
		// button before any click.
		if(!loginInfo.getIsTrialVersion() && (!Connectivity.isConnected(m_context) || !SyncService2.isNetworkAvailable())){
			web_null_layout.setVisibility(View.VISIBLE);
			attach_button.setVisibility(View.GONE);
		}

        return rootView;
    }

    @Override
    public void onDestroy(){
          super.onDestroy();
    }
    
    @Override
    public void onResume()
    {
          super.onResume();
    }

    /**
     * The positive button carries the cancel label and only dismisses. The negative button starts
     * the same download task, reporting to downloadHandler.
     */
    public void downloadDialog(final Context context,final String fileName,final int size,final String path){
		AlertDialog.Builder dialog =new AlertDialog.Builder(context);
		dialog.setTitle(context.getResources().getString(R.string.attach_function_title));
		dialog.setMessage(context.getResources().getString(R.string.attach_large_download));
		dialog.setPositiveButton(context.getResources().getString(R.string.cancel),null);
		dialog.setNegativeButton(context.getResources().getString(R.string.attach_function_download), 
				new DialogInterface.OnClickListener(){					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AttachDownloadMachine dlMachine = new AttachDownloadMachine(context,size,fileName,downloadHandler);
						dlMachine.execute(new String[]{path});
					}
				});
		
		dialog.show();
		
	}
}
