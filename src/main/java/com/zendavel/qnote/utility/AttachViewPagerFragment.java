/*
 * Shows a full-screen pager over a page's attachments, with back and download controls.
 * onCreateView reads the size, page id and target URL from the arguments. It loads the attachments
 * from the database unless setAttachList already supplied them, and starts PageAttachAdapter at
 * the item whose path matches the URL. Selecting a page resets the previous audio page, prepares
 * media on the new page and releases it on every other page. The back button and onDestroy both
 * tear down the adapter's fragments, and download shows a size dialog before starting an
 * AttachDownloadMachine.
 */
package com.zendavel.qnote.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.bookview.AttachDownloadMachine;
import com.zendavel.qnote.tablet.R;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class AttachViewPagerFragment extends Fragment
{
	
	/**
	 * Holds this fragment so that the anonymous back listener can remove it through a transaction.
	 */
	private Fragment mFragment;
	GlobalSettingsApplication loginInfo;
	
	int width;
	int height;
	String attachURL;
	int pageID;
	ArrayList<AttachItem> attachList;
	/**
	 * The last selected page; onPageSelected reads it before overwriting it, to reach the page
	 * being left.
	 */
	int currentPageIndex = 0;
	Button backBtn;
	RelativeLayout downloadBtn;
	ViewPager viewPager = null;
	PageAttachAdapter adapter = null;
	Context context;
	public AttachViewPagerFragment(){
        super();
        mFragment = this;
    }
	
	/**
	 * Only takes effect when called before onCreateView; otherwise the list is built from the
	 * database.
	 */
	public void setAttachList(ArrayList<AttachItem> attachList){
		this.attachList = attachList;
	}
	
	@Override
    public void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);
    }
    
	 @Override
	    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle saveInstanceState){
	       
		  View rootView = inflater.inflate(R.layout.attach_viewpager_fragment,container, false);
		
		  Bundle bArgs = getArguments();
		
		  // The argument keys must match the caller's exactly. Missing sizes default to 0 and the
		  // page id to -1.
		  width = bArgs.getInt("image_widht", 0);
		  height = bArgs.getInt("image_height", 0);
		  pageID = bArgs.getInt("pageID", -1);
		  attachURL = bArgs.getString("attach_url", "");
			
		  context = this.getActivity();
			
		  try
	      {
	    	 // Here the Activity cast is tried first, so the Service fallback runs only for a
	    	 // non-Activity context.
	    	 loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
	      }catch(ClassCastException e)
	      {
	    	 loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
	      }
			
		  backBtn = (Button) rootView.findViewById(R.id.edit_back);
		  backBtn.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					
					// Destroys every fragment the adapter still holds, ignoring any failure, then
					// removes this fragment in its own transaction.
					for (int i = 0; i < adapter.getCount(); i++) {
						try {
							Fragment object = adapter.getFragment(i);
							if (object!=null) {
								adapter.destroyItem(viewPager, i, object);
							}
						} catch (Exception e) {
						}
					}
					
					FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();			   
					FragmentTransaction ft = fm.beginTransaction();
					ft.remove(mFragment);
					ft.commit();
				}
		   });
			
		    if(attachList == null)
		    {
				attachList = new ArrayList<AttachItem>();
				
				// Each cursor row becomes one AttachItem, in query order. The cursor is closed
				// even when it returns no rows.
				Cursor cur = DBUtilityAP.queryAttachByPageCID(context, pageID);
				
				if(cur!= null && cur.getCount()>0)
				{
					cur.moveToFirst();
					AttachItem attach = new AttachItem(cur);
					attachList.add(attach);
					while(cur.moveToNext())
					{
						attach = new AttachItem(cur);
						attachList.add(attach);
					}
				}
				if(cur != null)
					cur.close();
		   	}

			// If no path equals attachURL, this stays -1 and is passed to both the adapter and
			// setCurrentItem, while currentPageIndex stays 0.
			int cuttentItem = -1;
			for(int i = 0;i<attachList.size();i++)
			{
				if(attachList.get(i).path.equals(attachURL))
				{
					cuttentItem =i;
					currentPageIndex = i;
					break;
				}
			}
			
		    viewPager  = (ViewPager) rootView.findViewById(R.id.attach_viewpager);
		    
		    adapter =  new PageAttachAdapter(((FragmentActivity)context).getSupportFragmentManager(),context,width,height,attachList,cuttentItem);
		    
		    viewPager.setAdapter(adapter);
		    
			viewPager.setPageMargin(0);
			viewPager.setClipChildren(false);
			// One page is kept on each side, so neighbouring pages can hold prepared media; the
			// selection listener releases them.
			viewPager.setOffscreenPageLimit(1);
			
			viewPager.setCurrentItem(cuttentItem);
			
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int pos) {

					// Read before the update below, so this is the page being left; a swipe from 1
					// to 2 unchecks the play button on page 1.
					Fragment preFragment = adapter.getFragment(currentPageIndex);
					if(preFragment instanceof AudioFragment)
					{
						((AudioFragment)preFragment).setBtnPlayUnCheck();
					}
					currentPageIndex = pos;
					
					// attach type 2 is audio, 3 is video
						if (adapter.getAttachType(pos)==2) {
							// The casts rely on type 2 always being backed by an AudioFragment and
							// type 3 by a VideoFragment.
							AudioFragment av= (AudioFragment) adapter.getFragment(pos);
							av.prepareAudio();
						} else if(adapter.getAttachType(pos)==3) {
							VideoFragment vf= (VideoFragment) adapter.getFragment(pos);
							vf.prepareVideo();
						}

						// Every page except the selected one has its audio or video released. A
						// null check covers pages the adapter has not created.
						for (int i = 0; i <adapter.getCount(); i++) {
							if (i!=pos) {
								if (adapter.getAttachType(i)==2) {
									AudioFragment av= (AudioFragment) adapter.getFragment(i);
									if (av!=null) {
										av.releaseAudio();
									}
								} else if(adapter.getAttachType(i)==3) {
									VideoFragment vf= (VideoFragment) adapter.getFragment(i);
									if(vf!=null){
										vf.releaseVideo();
									}
								}
							}
						}
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {

					
				}
			});
		    
		    downloadBtn = (RelativeLayout) rootView.findViewById(R.id.download_layout);
		    downloadBtn.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					int pos = viewPager.getCurrentItem();
					// Offers a download for the attachment at the pager's current position.
					downloadDialog(attachList.get(pos));
				}
		    });
		   
		    // Trial builds hide the download control.
		    if(loginInfo.getIsTrialVersion()){
				downloadBtn.setVisibility(View.GONE);
			}else{
				downloadBtn.setVisibility(View.VISIBLE);
			}
	        return rootView;
	    }
	 
	public void downloadDialog(final AttachItem attachItem)
	{
		String fileName = attachItem.filename;
		
		AlertDialog.Builder dialog =new AlertDialog.Builder(context);
		dialog.setTitle(context.getResources().getString(
				R.string.attach_function_title));

		LinearLayout attach_info_viewLayout = (LinearLayout) LayoutInflater
				.from(context).inflate(R.layout.attach_info_dialog, null);

		TextView file_name = (TextView) attach_info_viewLayout
				.findViewById(R.id.file_name);
		TextView file_size = (TextView) attach_info_viewLayout
				.findViewById(R.id.file_size);

		dialog.setView(attach_info_viewLayout);
		file_name.setText(fileName);

		
		// Examples: 512 shows as "512" with the bytes label, 2048 as "2" KB, and 3,145,728 as
		// "3.00" MB. A size of zero or below, including the default -1, shows "--" with an empty
		// unit.
		double dblSize = attachItem.size;
		String strSize = "--";
		String strUnit = "";
		if (dblSize > 0) {
			if (dblSize < 1024) // < 1 KB
			{
				strUnit = context.getResources().getString(
						R.string.attach_function_file_Bytes);
				strSize = "" + (int) dblSize;
			} else if (dblSize < 1048576) // < 1MB
			{
				strUnit = context.getResources().getString(
						R.string.attach_function_file_KB);
				strSize = "" + (int) (dblSize / 1024);
			}
			
			else {
				strUnit = context.getResources().getString(
						R.string.attach_function_file_MB);
				dblSize = dblSize / 1048576;
				// The MB branch is only reached from 1 MB up, so this always yields an integer
				// part and two decimals, such as "1.50".
				DecimalFormat df = new DecimalFormat("#.00");
				strSize = "" + df.format(dblSize);
			}
		}
		file_size.setText(strSize + " " + strUnit);

		dialog.setNegativeButton(
				context.getResources().getString(
						R.string.attach_function_download),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						String path = attachItem.path;
						
						// Unlike AttachFragment, this appends the sid whenever the path is http,
						// with no checks. The task is built without a handler, so no result
						// message comes back to this fragment.
						if (path.startsWith("http")) {
							path = path+"?sid="+loginInfo.getUser_2().getSid();
						}
						AttachDownloadMachine dlMachine = new AttachDownloadMachine(
								context, attachItem.size, attachItem.filename);
						
						dlMachine.execute(new String[] { path });
					}
				});
		dialog.show();
	}
	 
	 
	 @Override
	    public void onDestroy(){
		 Log.v("AudioFragment", "onDestroy:AttachViewPagerFragment");
	
		 // The same teardown as the back button, except that failures are logged rather than
		 // silently ignored.
		 for (int i=0;i<adapter.getCount();i++)
		 {
			 try 
			 {
			     Fragment fragment = adapter.getFragment(i);
			     
			     if(fragment!=null)
			    	 adapter.destroyItem(viewPager, i, fragment);

			     
			 } catch (Exception e) {
				 Log.v("AudioFragment", "no more Fragment in FragmentPagerAdapter");
			 	}
		 }
		
		 
    	  super.onDestroy();
	   }
	    
	    @Override
	    public void onResume()
	    {
	          super.onResume();
	    }
	    
	    /**
	     * A serializable record of one attachment. It can be filled from an AttachTag or a
	     * database row; from defaults to 1, and the other fields default to "unset" values.
	     */
	    public class AttachItem implements Serializable{

	    	public String path = null;
	    	public int type = -1;
	    	public String sid = "";
	    	public int cid = -1;
	    	public boolean bAttached = false;
	    	public int size = -1;
	    	public String ext = null;
	    	public String mime = null;
	    	public long time = -1;
	    	public int from = 1;
	    	public String filename = "";
	    	
	    	
	    	
	    	public int getCid() {
	    		return cid;
	    	}
	    	public String getSid() {
	    		return sid;
	    	}
	    	public String getPath(){
	    		return path;
	    	}
	    	public int getSize(){
	    		return size;
	    	}
	    	public String getExt(){
	    		return ext;
	    	}
	    	public String getMime(){
	    		return mime;
	    	}
	    	public long getTime(){
	    		return time;
	    	}
	    	public boolean isbAttached(){
	    		return bAttached;
	    	}
	    	public int getType(){
	    		return type;
	    	}
	    	public int getFrom(){
	    		return from;
	    	}
	    	public String getFilename(){
	    		return filename;
	    	}
	    	
	    	public AttachItem(){
	    		
	    	}
	    	
	    	/**
	    	 * Copies every field from the tag, including bAttached and from.
	    	 */
	    	public AttachItem(Parameter.AttachTag tag)
	    	{
	    		path = tag.getPath();
	    		type = tag.getType();
	    		sid = tag.getSid();
	    		cid = tag.getCid();
	    		size = tag.getSize();
	    		ext = tag.getExt();
	    		mime = tag.getMime();
	    		time = tag.getTime(); 
	    		bAttached = tag.isbAttached();
	    		from = tag.getFrom();
	    		filename = tag.getFilename();
	    	}
	    	/**
	    	 * Columns are looked up by name, and file_time is read as an int. When the name is
	    	 * empty, the last segment of the path is used, so ".../files/report.pdf" gives
	    	 * "report.pdf"; this fallback needs a non-null path.
	    	 */
	    	public AttachItem(Cursor cur)
	    	{
	    		path = cur.getString(cur.getColumnIndex("file_url"));
	    		type = cur.getInt(cur.getColumnIndex("type"));
	    		sid = cur.getString(cur.getColumnIndex("sa_id"));
	    		cid = cur.getInt(cur.getColumnIndex("ca_id"));
	    		size = cur.getInt(cur.getColumnIndex("file_size"));
	    		ext = cur.getString(cur.getColumnIndex("ext"));
	    		mime = cur.getString(cur.getColumnIndex("mime"));
	    		time = cur.getInt(cur.getColumnIndex("file_time")); 
	    		from = 1;
	    		bAttached = false;
	    		filename = cur.getString(cur.getColumnIndex("file_name"));
	    		if(filename==null || filename.equals("")){
	    			 String temp[] = path.split("/");
	    	   	     if(temp!=null&&temp.length>0){
	    				filename = temp[temp.length-1];
	    		     }
	    		}
	    		
	    	}
	    	
	    }
}
