/*
 * Shows a set of captured image files in a ViewPager and lets the user rotate one image or all of
 * them by quarter turns, or delete one, before handing the set back to the hosting activity. Each
 * image's angle lives in m_angleList at the same index as its path in m_urlList. Every change
 * builds a fresh CameraImageAdapter from both lists so the pages redraw. The back and OK buttons
 * each confirm in a dialog and then run RotatedImageOutputMachine, which rewrites each image that
 * has a non-zero angle as a PNG on a background thread. It then reports to the activity and
 * removes this fragment. The hosting activity must be both a QNoteEditorCamera and a
 * FragmentActivity, because the code casts the context to each.
 */
package com.zendavel.qnote.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.bookview.MenuAdapter;
import com.zendavel.qnote.editor.QNoteEditorCamera;
import com.zendavel.qnote.tablet.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraImageEditorPagerFragment extends Fragment{
	private ViewPager viewPager=null;
	private Fragment mFragment=this;
	Context context=null;
	CameraImageAdapter adapter=null;
	LayoutInflater inflater;
	ViewGroup container;
	View view=null;
	PopupWindow pw=null;
	DownloadThread thread=null;

	int verCompare=-2;
	GlobalSettingsApplication loginInfo=null;
	/**
	 * Holds one angle per image, always 0, 90, 180 or 270. It must keep the same length and order
	 * as m_urlList, because index i in one list pairs with index i in the other.
	 */
	ArrayList<Integer> m_angleList=new ArrayList<Integer>();
	boolean isEditing=false;
	ArrayList<String> m_urlList;
	int m_width;
	int m_height;
	int currentPos;
	/**
	 * Only the page-change listener updates this value, and the counter text reads it.
	 */
	int viewPagerCurrentPosition;
	Button rotationBtn_right;
	Button rotationBtn_left;
	Button deleteBtn;
	Button backBtn;
	Button editedOKBtn;
	Button settingBtn;
	TextView imageCountText;
	RelativeLayout titleBar;
	RelativeLayout toolLayout;
	String bodyXmlString;
	int pageID;
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		ArrayList<String> urlList=bundle.getStringArrayList("image_array");
		// The key is read exactly as spelled, so callers must put the width under the same key.
		int width=bundle.getInt("image_widht", 0);
		int height=bundle.getInt("image_height", 0);
		// The default of -1 means no start page was given, so the pager stays on its first page.
		int pos=bundle.getInt("image_pos",-1);
		pageID=bundle.getInt("pageID",-1);
		this.inflater=inflater;
		this.container=container;
		m_urlList=urlList;
		m_width=width;
		m_height=height;
		// This has to run after m_urlList is set and before the adapter is built, so that every
		// image starts at angle 0.
		initList();
		view=inflater.inflate(R.layout.camera_image_editor_viewpager_fragment, container, false);
		context=this.getActivity();
		setViews();
		// This depends on setViews having already bound toolLayout and the buttons.
		fitToolButtonsLocation();

		viewPager = (ViewPager)view.findViewById(R.id.image_viewpager);
		adapter = new CameraImageAdapter(getChildFragmentManager(), context , width , height , m_urlList ,m_angleList);
		viewPager.setAdapter(adapter);
		viewPager.setClipChildren(false);
		viewPager.setOffscreenPageLimit(3);
			
		// The listener is registered before the start page is set, so that a page change made by
		// setCurrentItem can update viewPagerCurrentPosition. The counter line below reads that
		// value, so start position 2 of 5 images shows "3 / 5".
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
				
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
				
		}

		@Override
		public void onPageSelected(int arg0) {
				viewPagerCurrentPosition=arg0;
				imageCountText.setText(String.valueOf(viewPagerCurrentPosition + 1) +" / "+m_urlList.size());
			}
		});
		
		if (pos >= 0) viewPager.setCurrentItem(pos);
		imageCountText.setText(String.valueOf(viewPagerCurrentPosition + 1) +" / "+m_urlList.size());
		return view;
		
	}
	
	private void setViews(){
		imageCountText = (TextView) view.findViewById(R.id.counter_text);
		titleBar=(RelativeLayout)view.findViewById(R.id.relativeLayout1);
		settingBtn=(Button)view.findViewById(R.id.img_setting_btn);
		settingBtn.setOnClickListener(getMenuClickListener());
		
		toolLayout=(RelativeLayout)view.findViewById(R.id.toolbar_layout);
		rotationBtn_right=(Button)view.findViewById(R.id.rotate_btn_right);
		rotationBtn_right.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// A right turn adds 90 and wraps 360 back to 0, so 270 becomes 0.
				int currentPos=viewPager.getCurrentItem();
				int rotationAngle=m_angleList.get(currentPos)+90;
				if(rotationAngle==360) rotationAngle=0;
				m_angleList.set(currentPos, rotationAngle);
				// A new adapter is installed instead of updating the old one, and the page is
				// selected again afterwards, because setAdapter puts the pager back on its first
				// page.
				adapter = new CameraImageAdapter(getChildFragmentManager(), context , m_width , m_height , m_urlList ,m_angleList);
				viewPager.removeAllViews();
				viewPager.setAdapter(adapter);
				viewPager.setClipChildren(false);
				viewPager.setOffscreenPageLimit(3);
				viewPager.setCurrentItem(currentPos);
			}
			
		});
		rotationBtn_left=(Button)view.findViewById(R.id.rotate_btn_left);
		rotationBtn_left.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int currentPos=viewPager.getCurrentItem();
				// A left turn subtracts 90 and wraps negative values to 270, so 0 becomes 270.
				int rotationAngle=m_angleList.get(currentPos)-90;
				if(rotationAngle<0) rotationAngle=270;
				m_angleList.set(currentPos, rotationAngle);
				adapter = new CameraImageAdapter(getChildFragmentManager(), context , m_width , m_height , m_urlList ,m_angleList);
				viewPager.removeAllViews();
				viewPager.setAdapter(adapter);
				viewPager.setClipChildren(false);
				viewPager.setOffscreenPageLimit(3);
				viewPager.setCurrentItem(currentPos);
			}
			
		});
		deleteBtn=(Button)view.findViewById(R.id.remove_btn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog=new AlertDialog.Builder(context);
        		dialog.setTitle(context.getResources().getString(R.string.delete_img_title));
        		dialog.setMessage(context.getResources().getString(R.string.delete_img_message));
        		dialog.setPositiveButton(context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The activity deletes the file first. The path and its angle are then
						// taken out of both lists, which keeps the two lists aligned.
						int current=viewPager.getCurrentItem();
						String deletePath=m_urlList.get(current);
						((QNoteEditorCamera)context).deleteImage(deletePath);
						m_urlList.remove(deletePath);
						m_angleList.remove(current);
			
						adapter = new CameraImageAdapter(getChildFragmentManager(), context , m_width , m_height , m_urlList ,m_angleList);
						viewPager.removeAllViews();
						viewPager.setAdapter(adapter);
						viewPager.setClipChildren(false);
						viewPager.setOffscreenPageLimit(3);
						// The index is clamped to the new size. Deleting index 2 of 3 images
						// leaves 2 images, so the pager moves to index 1. Deleting the last image
						// leaves -1, and the check below then blanks the counter.
						if(current>=m_urlList.size()) current=m_urlList.size()-1;
						viewPager.setCurrentItem(current);

						imageCountText.setText(String.valueOf(current + 1) +" / "+m_urlList.size());
						// When no images are left, every button is disabled except back, so the
						// user can still leave the editor.
						if(m_urlList.size()==0){
							imageCountText.setText("");
							setButtonEnable(false);
							backBtn.setEnabled(true);
						}
						

					}
				});
        		dialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					
					}
				});
        		dialog.show();
				
			}
			
		});
		backBtn=(Button)view.findViewById(R.id.edit_back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog=new AlertDialog.Builder(context);
        		dialog.setTitle(context.getResources().getString(R.string.save_handle_title));
        		dialog.setMessage(context.getResources().getString(R.string.back_to_camera_msg));
        		dialog.setPositiveButton(context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Passing true sets back mode, so each path is reported with its angle
						// when the task finishes.
						RotatedImageOutputMachine temp=new RotatedImageOutputMachine(true);
						temp.execute();
					}
				});
        		dialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					
					}
				});
        		dialog.show();				
			}
			
		});
		editedOKBtn=(Button)view.findViewById(R.id.edit_ok_btn);
		editedOKBtn.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog=new AlertDialog.Builder(context);
        		dialog.setTitle(context.getResources().getString(R.string.add_photo));
        		dialog.setMessage(context.getResources().getString(R.string.exit_camera_editor_msg));
        		dialog.setPositiveButton(context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Passing false makes the finished task hand the whole path list to
						// cameraOK.
						RotatedImageOutputMachine temp=new RotatedImageOutputMachine(false);
						temp.execute();
					}
				});
        		dialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					
					}
				});
        		dialog.show();
			}
			
		});
	}
	
	private void fitToolButtonsLocation(){
		RelativeLayout.LayoutParams rotationBtn_rightParams=(RelativeLayout.LayoutParams) rotationBtn_right.getLayoutParams();
		// The buttons are spread evenly across m_width, using the fixed width from the layout
		// params. For example, m_width 800 with four children of 100 px gives gaps of (800-400)/3
		// = 133.
		int buttonWidth=rotationBtn_rightParams.width;
		int spaceWidth=(m_width-(toolLayout.getChildCount()*buttonWidth))/(toolLayout.getChildCount()-1);
		
		RelativeLayout.LayoutParams leftParams=(RelativeLayout.LayoutParams)rotationBtn_left.getLayoutParams();
		// The gap becomes the left margin of the left-rotate button and the right margin of the
		// delete button.
		leftParams.setMargins(spaceWidth, leftParams.topMargin, leftParams.rightMargin, leftParams.bottomMargin);
		rotationBtn_left.setLayoutParams(leftParams);
		rotationBtn_left.requestLayout();
		
		RelativeLayout.LayoutParams deleteParams=(RelativeLayout.LayoutParams)deleteBtn.getLayoutParams();
		deleteParams.setMargins(deleteParams.leftMargin, deleteParams.topMargin, spaceWidth, deleteParams.bottomMargin);
		deleteBtn.setLayoutParams(deleteParams);
		deleteBtn.requestLayout();
	}
	
	private void initList(){
		for(int i=0;i<m_urlList.size();i++){
			m_angleList.add(0);
		}
	}
	/**
	 * Returns the combined measured height of the title bar and the toolbar. The result is 0 until
	 * layout has measured both.
	 */
	public int getToolbarHeight(){
		int allHeight=0;
		int bottomHeight=toolLayout.getMeasuredHeight();
		int topHeight=titleBar.getMeasuredHeight();
		allHeight=bottomHeight+topHeight;
		
		return allHeight;
	}
	/**
	 * Turns all six buttons on or off together. Callers that want one button to stay usable must
	 * re-enable it afterwards.
	 */
	public void setButtonEnable(boolean flag){
		rotationBtn_right.setEnabled(flag);
		rotationBtn_left.setEnabled(flag);
		deleteBtn.setEnabled(flag);
		editedOKBtn.setEnabled(flag);
		backBtn.setEnabled(flag);
		settingBtn.setEnabled(flag);
	}
	private View.OnClickListener getMenuClickListener(){
		 View.OnClickListener ocl = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            LayoutInflater inflater= LayoutInflater.from(context);
				ListView menu = (ListView)inflater.inflate(R.layout.custom_menu, null);
				List<Integer> list = new ArrayList<Integer>();
				list.add(R.string.all_rotate_right);
				list.add(R.string.all_rotate_left);
				MenuAdapter adapter = new MenuAdapter(context , R.layout.custom_menu_item , R.id.item_text , list);
				menu.setAdapter(adapter);
				menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						pw.dismiss();
						// Each row's tag is compared with the string resource ids passed to
						// MenuAdapter, so the adapter's row views must carry those ids as Integer
						// tags.
						int action =  (Integer)view.getTag();
						switch(action){
						case R.string.all_rotate_right:
							allRotateAngle(0);
							break;
						case R.string.all_rotate_left:
							allRotateAngle(1);
							break;
					
						}
					}
				});
				// The popup is 60% of the editor width and takes focus. Setting a background
				// together with outside touch lets a tap outside the popup dismiss it.
				pw = new PopupWindow(menu , (int)(QNoteEditorCamera.getWidth()*0.6) ,ViewGroup.LayoutParams.WRAP_CONTENT, true);
				pw.setBackgroundDrawable(new BitmapDrawable());
				pw.setOutsideTouchable(true);
				pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
					
					@Override
					public void onDismiss() {
		
					}
				});
				pw.showAsDropDown(settingBtn);
	        }
	    };
	    return ocl;
	}
	/**
	 * Action 0 turns every image right and action 1 turns every image left, with the same wrap
	 * rules as the single-image buttons. Any other value leaves the angles alone but still
	 * rebuilds the pager.
	 */
	private void allRotateAngle(int action){
		int angle=0;
		switch(action){
		case 0:
			for(int i=0;i<m_angleList.size();i++){
				angle=m_angleList.get(i);
				angle=angle+90;
				if(angle==360) angle=0;
				m_angleList.set(i, angle);
			}
			break;
		case 1:
			for(int i=0;i<m_angleList.size();i++){
				angle=m_angleList.get(i);
				angle=angle-90;
				if(angle<0) angle=270;
				m_angleList.set(i, angle);
			}
			break;
		}
		// The current page is saved before the new adapter is installed, so the pager can return
		// to it.
		int current=viewPager.getCurrentItem();
		adapter = new CameraImageAdapter(getChildFragmentManager(), context , m_width , m_height , m_urlList ,m_angleList);
		viewPager.removeAllViews();
		viewPager.setAdapter(adapter);
		viewPager.setClipChildren(false);
		viewPager.setOffscreenPageLimit(3);
		viewPager.setCurrentItem(current);
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Runs the rotations in the background behind a modal progress dialog. It then reports to the
	 * activity on the UI thread and removes the fragment.
	 */
	private class RotatedImageOutputMachine extends AsyncTask<Object, Integer, Object>
	{
		private ProgressDialog pDialog;
		/**
		 * When true, each path is reported with its angle through rotationImage. When false, the
		 * path list goes to cameraOK.
		 */
		private boolean backmode=false;
		
		public RotatedImageOutputMachine(boolean backmode) {
			super();
			this.backmode = backmode;
		}
		@Override
		protected Object doInBackground(Object... params) {
			for(int i=0;i<m_angleList.size();i++){
				// The requested size is 98% of the pager size, so 1000x600 gives 980x588.
				float size[]={(float)(m_width*0.98),(float)(m_height*0.98)};
				// Only images with a non-zero angle are decoded and rewritten. The progress value
				// is the image index, not a count of images done.
				if(m_angleList.get(i)!=0){
					publishProgress(i);
					try {
						Thread.sleep(300);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					GetImageMachine gim= new GetImageMachine();
					Bitmap tempBitmap=gim.getBitmap(context, m_urlList.get(i), size, null);
					if(tempBitmap!=null){
						try {
							Matrix outputMatrix = new Matrix();
							outputMatrix.postRotate(m_angleList.get(i));
							tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), 
									tempBitmap.getHeight(), outputMatrix, true);	
							// The rotated bitmap replaces the file at the same path and is always
							// encoded as PNG, whatever format the file had before. PNG encoding
							// ignores the quality value.
							File imgFile=new File(m_urlList.get(i));
							if(imgFile.exists()){
								imgFile.delete();
							}
							FileOutputStream out = new FileOutputStream(imgFile);								
							tempBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.close();
						}catch(FileNotFoundException e) {
							e.printStackTrace();
						}catch (IOException e1) {
							e1.printStackTrace();
						}catch(OutOfMemoryError e){
							Log.e("Alden", "OutOfMemoryError");
						}
						tempBitmap.recycle();
					}
					else{
						Log.d("Alden", "bitmap null");
					}
				}
			}
			return null;
		}
			
		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
			// The bar's maximum is the number of images, and progress is the index of the image
			// being rotated.
			pDialog = new ProgressDialog(context);
			pDialog.setMessage(context.getResources().getString(R.string.Processing));
			pDialog.setIndeterminate(false);
			pDialog.setMax(m_urlList.size());
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The dialog cannot be cancelled, so the user cannot interact until the task finishes.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// In back mode every image is reported, including those left at angle 0.
			if(backmode){
				for(int i=0;i<m_urlList.size();i++){
					((QNoteEditorCamera)context).rotationImage(m_urlList.get(i), m_angleList.get(i));
				}
			}
			else{
				((QNoteEditorCamera)context).cameraOK(m_urlList);
			}
			pDialog.dismiss();
			FragmentManager fragmentManager=((FragmentActivity) context).getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();		
			// mFragment is used here because inside this task "this" refers to the task, not the
			// fragment.
			fragmentTransaction.remove(mFragment);			
			fragmentTransaction.commit();
		
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			pDialog.setProgress(progress[0]);
		}

	}
}
