/*
 * Shows a page's images in a swipeable pager and lets the user pick a download quality for the
 * visible image. onCreateView reads the URL list, size, start position and page id from the
 * arguments and builds a PageImageAdapter over the shared urlList. It shows the quality button
 * only when the stored settings allow it. Choosing a quality rewrites that image's URL in urlList,
 * hands the list to a DownloadThread, rewrites matching img src attributes in the page content
 * stored in the database, and rebuilds the pager. The changeQuality flag set there makes onDestroy
 * ask TabletMainActivity to reread the page.
 */
package com.zendavel.qnote.utility;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.bookview.ImgQualityAdapter;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.ui.QnotePopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageViewPagerFragment extends Fragment {
	private ViewPager 			viewPager 	= null;
	Context 					context 	= null;
	PageImageAdapter 			adapter 	= null;
	View 						view 		= null;
	/**
	 * Same list object the adapter and the download thread receive; replaceImageQuality edits it
	 * in place by position.
	 */
	ArrayList<String> 			urlList;
	/**
	 * Popup from the latest menu click; each quality item dismisses it before applying the change.
	 */
	PopupWindow 				pw 			= null;
	/**
	 * Reused through resetList while still alive, otherwise replaced by a newly started thread.
	 */
	DownloadThread 				thread 		= null;
	int 						pageID;
	String 						bodyXmlString;
	LayoutInflater 				inflater;
	ViewGroup 					container;
	// result of comparing the NoteStation version against "2.0.0"
	int 						verCompare = -2;
	GlobalSettingsApplication 	loginInfo = null;
	Button 						settingBtn;
	int 						currentPos;
	/**
	 * Set once any quality change is applied, so onDestroy knows the page content in the database
	 * was rewritten.
	 */
	boolean 					changeQuality =false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// inflate the layout for this fragment 
		Bundle 							bundle = getArguments();
		ArrayList<String> 				urlList = bundle.getStringArrayList("image_array");
		
		int                             width = bundle.getInt("image_widht", 0);
		int                             height = bundle.getInt("image_height", 0);
		
		int                             pos = bundle.getInt("image_pos", -1);
		pageID = bundle.getInt("pageID", -1);
		this.inflater = inflater;
		this.container = container;
		
	
		this.urlList = urlList;
		view = inflater.inflate(R.layout.image_viewpager_fragment, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.image_viewpager);
		context = this.getActivity();

		adapter = new PageImageAdapter(getChildFragmentManager(), context, width, height, urlList);
		viewPager.setAdapter(adapter);
		viewPager.setClipChildren(false);
		// Keeps up to three pages on each side of the current one alive instead of rebuilding them
		// on every swipe.
		viewPager.setOffscreenPageLimit(3);
		
		// The default of -1 leaves the pager on its first page.
		if(pos >= 0)
		    viewPager.setCurrentItem(pos);
		
			context = this.getActivity();
			// The context is normally the hosting Activity; the Service cast is the fallback when
			// that cast fails.
			try {
				loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
			} catch (ClassCastException ex) {
				loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
			}

			// Must run before the visibility check below, because verCompare stays -2 until it is
			// set here.
			getNoteStationVer(context);

			int settingID = loginInfo.getSettingID();
			Cursor settingCur = DBUtilityAP.querySettingsCursor(context, settingID);

			int isTrialVersion = DBUtilityAP.getFieldID(settingCur,  "Settings_TrialVersion");
			
			boolean trialVersion = false;
			// Any stored value above zero counts as a trial version.
			if (isTrialVersion > 0) {
				trialVersion = true;
			} 
			settingBtn = (Button) view.findViewById(R.id.img_setting_btn);
			// the quality menu is hidden for trial versions and unsupported NoteStation versions
			if (trialVersion || (verCompare != 1 && verCompare != 0 && verCompare != 3)) {
				settingBtn.setVisibility(View.GONE);
			}

			settingBtn.setOnClickListener(getMenuClickListener());
		
		return view;
	}
	
	private void getNoteStationVer(Context context) {

		String noteStationVer = null;
		if (loginInfo != null) {
			int settingID = loginInfo.getSettingID();
			Cursor settingCur = DBUtilityAP.querySettingsCursor(context, settingID);
			noteStationVer = DBUtilityAP.getFieldText(settingCur, "Settings_NoteStation_Ver");
			settingCur.close();
		}
		verCompare = VersionUtility.versionCompare(noteStationVer, "2.0.0");
	}
	
	private View.OnClickListener getMenuClickListener() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final ListView listView;
				int 	width;
				int 	verticalOffset;
				LayoutInflater inflater = LayoutInflater.from(context);
				listView = (ListView) inflater.inflate(R.layout.quality_custom_menu, null);
				List<Integer> itemList = new ArrayList<Integer>();
				
				itemList.add(R.string.img_quality);
				itemList.add(R.string.img_original);
				itemList.add(R.string.img_high);
				itemList.add(R.string.img_middle);
				itemList.add(R.string.img_low);

				int totalHeight = 0; // 這個用來計算listview的高度
				
				// Captured when the menu opens, so the item handlers act on the page that was
				// visible at that moment even if the pager moves later.
				final String url = urlList.get(viewPager.getCurrentItem()); // Get the Current Image Qulitiy
				// The returned number matches the menu row index, since row 0 is the header: e.g.
				// a URL containing "middle" gives 3, the "img_middle" row.
				int currentQuality = getImgUrlQuality(url); 
				
				ImgQualityAdapter menuAdapter =  new ImgQualityAdapter(context,
						R.layout.quality_custom_menu_item, R.id.item_text, itemList, currentQuality);
				listView.setAdapter(menuAdapter);

				// measure(0, 0) passes an unspecified spec, so each row reports its natural
				// height; the sum sizes the popup to fit all five rows.
				for (int i = 0; i < itemList.size(); i++) {
					View listItem = menuAdapter.getView(i, null, listView);
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
						ColorDrawable cd = (ColorDrawable) view.getBackground();
						// Rows with this gray background are skipped.
						if (cd.getColor() != Color.parseColor("#C0C0C0")) {
							// Each row's tag is its string resource id; the header's id matches no
							// case, so clicking it does nothing.
							int action = (int) view.getTag();

							switch (action) {
							case R.string.img_original:
								pw.dismiss();
								replaceImageQuality(url, "origin");
								break;
							case R.string.img_high:
								pw.dismiss();
								replaceImageQuality(url, "large");
								break;
							case R.string.img_middle:
								pw.dismiss();
								replaceImageQuality(url, "middle");
								break;
							case R.string.img_low:
								pw.dismiss();
								replaceImageQuality(url, "small");
								break;
							
						    }
							
					    }
				  }
				});
				
				
				final float screenDensity = context.getResources().getDisplayMetrics().density;
				// The popup width is 60% of the tablet's left pane, e.g. 500 px gives 300 px; on
				// any other activity it is 0.
				if (context instanceof TabletMainActivity) {
					int leftLayoutWidth = ((TabletMainActivity) context).getLeftLayoutWidth();
					width = (int) (leftLayoutWidth * 0.6);
				} else {
					width = 0;
				}
				// Adds 5 dp below the rows, e.g. 10 px at density 2.
				verticalOffset = (int) (5 * screenDensity);
				pw = new QnotePopupWindow(listView, (int)(width), (int) (totalHeight + verticalOffset), true);

				// A background plus outside-touchable lets a touch outside the popup dismiss it.
				pw.setBackgroundDrawable(new BitmapDrawable());
				pw.setOutsideTouchable(true);
				pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
					}
				});
				pw.showAsDropDown(settingBtn);
			}

		}; // listener
		return listener;
	}
	
	
	/**
	 * Checks run in this order, so a URL containing both "large" and "small" gives 2; a URL with
	 * none of the words gives 1, the original quality.
	 */
	private int getImgUrlQuality(String url) {
		if(url.contains("large"))
			return 2;
		else if(url.contains("middle"))
			return 3;
		else if(url.contains("small"))
			return 4;
		else
			return 1;
	}
	
	private void replaceImageQuality(String url,String imgQuality)
	{  String newUrl,oldUrl;
		// Everything after the first "?" is replaced, e.g. "a/b.png?type=large&x=1" with "small"
		// becomes "a/b.png?type=small".
		String[] splits = url.split("\\?");
		newUrl = splits[0]+"?type="+ imgQuality;			
	    int currentPos = viewPager.getCurrentItem();
		// Read before the set below, because the old URL is what the page content's img src
		// attributes still hold.
		oldUrl = urlList.get(currentPos);
		
		urlList.set(currentPos, newUrl);
		if (thread != null && thread.isAlive()) {
			thread.resetList(urlList);
		} else {
			thread = new DownloadThread(context, urlList, pageID, null);
			thread.start();
		}
		
		Log.d("Tamsin", "pageID:" + pageID);
		// Loads the stored page so its HTML can be updated to point at the new URL.
		Cursor initCur = DBUtilityAP.queryPageByPageCID(context, pageID);
	    initCur.moveToFirst();
	    String newContent = initCur.getString(initCur.getColumnIndex("p_content"));
	    if(initCur != null && initCur.getCount() != 0) {
	    	String content = initCur.getString(initCur.getColumnIndex("p_content"));
	    	
	    	if(content != null)
	    	{
	    		DomBuilder domBuilder = new DomBuilder();

	    		Document doc = domBuilder.domBuildFromContent(content);
	    		if(doc != null)
	    		{
	    			NodeList imgNodeList = doc.getElementsByTagName("img");
	    			for(int i=0; i < imgNodeList.getLength(); i++)
	    			{
	    				Node imgNode = imgNodeList.item(i);
	    				NamedNodeMap attr = imgNode.getAttributes();
	    				if(attr != null)
	    				{
	    					Node srcNode = attr.getNamedItem("src");
	    					if(null != srcNode)
	    					{
	    					  String imgUrl = srcNode.getNodeValue();
	    					  // Only exact matches are rewritten, so every img tag showing this
	    					  // same URL is updated.
	    					  if(oldUrl.equals(imgUrl))
	    					  {
	    						  srcNode.setNodeValue(newUrl);
	    					  }
	    					}
	    				}
	    			}
	    		}

	    	    newContent = domBuilder.domtoString(doc);
	    	}
	    }
		
	    // Copies the other page fields from the cursor row and swaps in only the new content
	    // before saving.
	    PageInfoData pgInfo = new PageInfoData(initCur);
	    pgInfo.setPageContent(newContent);
		
	    DBUtilityAP.updatePageByCID(context, pgInfo, true);
		initCur.close();
		
		// The rebuilt pager uses the full display size instead of the width and height from the
		// arguments.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		
		// A fresh adapter is built so every page is recreated from the edited urlList.
		viewPager.removeAllViews();
		
		viewPager = (ViewPager) view.findViewById(R.id.image_viewpager);
		adapter = new PageImageAdapter(getChildFragmentManager(), context, metrics.widthPixels, metrics.heightPixels, urlList);
		viewPager.setPageMargin(0);
		viewPager.setAdapter(adapter);
		viewPager.setClipChildren(false);
		viewPager.setOffscreenPageLimit(3);

		// Restores the page that was visible before the rebuild.
		viewPager.setCurrentItem(currentPos);
		changeQuality=true;
       
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The page is reread only after a quality change, since only then was its stored content
		// rewritten.
		if(changeQuality){
		TabletMainActivity act=(TabletMainActivity)this.getActivity();
		act.readPageForImageFragment(pageID,true);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
}
