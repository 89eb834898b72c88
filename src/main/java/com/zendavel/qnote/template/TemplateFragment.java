/*
 * Shows a tabbed pager of meeting template pages and, when the commit button is pressed, starts
 * the editor activity with markup built from the visible page. onCreate captures the hosting
 * activity as context. onCreateView then binds views, lets init build the TabsAdapter and tabs,
 * reads book and note IDs from the arguments, and wires the slide button. The default locale's
 * language decides the tabs: two for Chinese, or one English meeting tab otherwise. TabsAdapter
 * keeps the TabHost and ViewPager in step and picks the markup builder from the current tab's
 * title ID.
 */
package com.zendavel.qnote.template;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.zendavel.qnote.QFragment;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.Parameter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lets the user pick a note template from tabs backed by a ViewPager
 * and open the editor with the chosen template's content.
 */
public class TemplateFragment extends QFragment {
	TabHost mTabHost;
	ViewPager mViewPager;
	LinearLayout simple_LinearLayout;
	/**
	 * Built in init and read by the commit listener to produce the markup of the visible page.
	 */
	TabsAdapter mTabsAdapter;

	private Context m_context = null;

	private LinearLayout slide_btn = null;
	private Button commitBtn = null;
	/**
	 * Stays -1 when the fragment has no arguments or the key is absent, and is forwarded to the
	 * editor as it is.
	 */
	private int bookID = -1;
	private int noteID = -1;
	/**
	 * Language code captured in init, where it decides which tabs are created.
	 */
	private String curLan = null;
	
	@Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();      
    }

	@Override
	public void onDestroy() {
		String language = Locale.getDefault().getLanguage();
		language.equals(curLan);
		super.onDestroy();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        
		// attachToRoot is false because the fragment framework attaches the returned view to
		// container itself.
		View rootView = inflater.inflate(R.layout.template_activity2, container, false);
		// setView must run before init, because init needs mTabHost set up and mViewPager found.
		setView (rootView);
		init();
		// Reading the arguments after init still works, because the commit listener reads noteID
		// and bookID only when it is clicked.
		Bundle bundle = getArguments();
		if(bundle != null){
		    bookID = bundle.getInt("bookID", -1);
    		noteID = bundle.getInt("noteID", -1);
		}
		setListener();
        return rootView;
    }
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so m_context is set by the time init and setListener
        // use it.
        m_context = getActivity();
    }
    
    private void setView(View rootView) {    
    	slide_btn = (LinearLayout)rootView.findViewById(R.id.template_list_slide_btn);
    	commitBtn = (Button)rootView.findViewById(R.id.template_commit_button);
    	mTabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
    	// setup() is required before tabs are added to a TabHost that is found by ID outside a
    	// TabActivity.
    	mTabHost.setup();
    	mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
    }
    
    private void init(){
    	// The child fragment manager makes the page fragments children of this fragment rather
    	// than of the activity.
    	mTabsAdapter = new TabsAdapter((FragmentActivity)m_context, mTabHost, mViewPager, getChildFragmentManager());
		curLan = Locale.getDefault().getLanguage();
    	// The match is on language only, so zh_CN and zh_TW both get the two Chinese tabs, while
    	// en_US or any other language gets the single English meeting tab.
    	if(curLan.equalsIgnoreCase("zh")){
    		// The last argument, the title string ID, is what getCurrentContentXml switches on to
    		// choose the markup builder.
    		mTabsAdapter.addTab(mTabHost.newTabSpec("simple")
    				.setIndicator(getResources().getString(R.string.template_simple_meeting_title)),
    				FragmentSimpleMeeting.class, null, R.string.template_simple_meeting_title);
    		mTabsAdapter.addTab(mTabHost.newTabSpec("complete")
    				.setIndicator(getResources().getString(R.string.template_complete_meeting_title)),
    				FragmentCompleteMeeting.class, null, R.string.template_complete_meeting_title);
    		// Tab indicator views exist only after addTab, so indices 0 and 1 match the two tabs
    		// just added. Making them non-focusable keeps keyboard focus off the tab strip.
    		mTabHost.getTabWidget().getChildAt(0).setFocusable(false);
    		mTabHost.getTabWidget().getChildAt(1).setFocusable(false);
    	}else{
    		mTabsAdapter.addTab(mTabHost.newTabSpec("meeting_en")
    				.setIndicator(getResources().getString(R.string.template_meeting_title_en)),
    				FragmentMeeting_en.class, null, R.string.template_meeting_title_en);
    		mTabHost.getTabWidget().getChildAt(0).setFocusable(false);
    	}
    	
    	// The markup is built at click time from whatever the visible page holds at that moment.
    	commitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(m_context,QNoteEditorActivity.class);
            	Bundle bundle = new Bundle();
            	intent.putExtra("pageEditorBundle", bundle);
            	bundle.putInt("pageType", Parameter.TYPE_TEMPLATE_PAGE);
            	bundle.putString("templateXML", mTabsAdapter.getCurrentContentXml());
            	bundle.putInt("noteID", noteID);
            	bundle.putInt("bookID",bookID);
            	// putExtras also copies every key of bundle into the intent's top-level extras, so
            	// the editor can read pageType, templateXML, noteID and bookID directly.
            	intent.putExtras(bundle);
            	m_context.startActivity(intent); 
			}
		});
    }
    
    private void setListener(){
    	slide_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before sliding. A host other than TabletMainActivity only
				// gets the keyboard hidden.
				imm.hideSoftInputFromWindow (slide_btn.getWindowToken(), 0);
				if (m_context instanceof TabletMainActivity) {
					((TabletMainActivity)m_context).slide ();
				}
			}
		});
    }
    
    /**
     * Connects a ViewPager with a TabHost. Each tab gets an empty dummy
     * view as content; the pages themselves are fragments in the ViewPager,
     * and tab and page selection are kept in sync.
     */
    public static class TabsAdapter extends FragmentPagerAdapter implements
            TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        private final Context mContext;
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        /**
         * The index in mTabs equals both the TabHost tab index and the pager position, because
         * addTab appends to both in the same order. getItem and getCurrentContentXml rely on this.
         */
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        private ArrayList<Fragment> fragmentList = new ArrayList<Fragment>(); 
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        /**
         * id holds the tab's title string resource and also serves as the key that selects the
         * markup builder.
         */
        static final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;
            private final int id;

            TabInfo(String _tag, Class<?> _class, Bundle _args, int _id) {
                tag = _tag;
                clss = _class;
                args = _args;
                id = _id;
            }
        }

        public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager,
        		FragmentManager manager) {
            super(manager);
            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            mTabHost.setOnTabChangedListener(this);
            // The adapter is attached with zero tabs, and each addTab call then raises the count
            // through notifyDataSetChanged.
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }
        
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args,
        		int id) {
            tabSpec.setContent(new DummyTabFactory(mContext));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args, id);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            notifyDataSetChanged();
        }

        public String getCurrentContentXml() {
        	String retVal = null;
        	// The current pager item indexes mTabs to find which builder to run, and the pager
        	// child at that same index is passed as the view whose fields are read. An id outside
        	// the three cases would leave null, but init adds only tabs with these ids.
        	TabInfo info = mTabs.get(mViewPager.getCurrentItem());
        	switch (info.id) {
        		case R.string.template_simple_meeting_title:
        			retVal = TemplateSimpleMeeting.getXML(mContext, mViewPager.getChildAt(mViewPager.getCurrentItem()));
        			break;
        		case R.string.template_complete_meeting_title:
        			retVal = TemplateCompleteMeeting.getXML(mContext, mViewPager.getChildAt(mViewPager.getCurrentItem()));
        			break;
        		case R.string.template_meeting_title_en:
        			retVal = TemplateMeeting_en.getXML(mContext, mViewPager.getChildAt(mViewPager.getCurrentItem()));
        			break;
        			
        	}
        	return retVal;
        }
        
        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            
            // FragmentPagerAdapter calls getItem only when no fragment for this position is
            // already in the manager. Each page is then instantiated from its class name with the
            // stored args, which are null for every tab added in init.
            Fragment fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
           
            fragmentList.add(fragment);
            return fragment;
        }

        @Override
        public void onTabChanged(String tabId) {
            // Tab clicks move the pager, and onPageSelected moves the tab the other way. Selecting
            // the tab or page that is already current does not fire again, so the round trip stops
            // after one step.
            int position = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Block descendant focus while switching tabs so the TabHost
            // does not pull focus out of the ViewPager.
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            // Restoring the saved value right away limits the block to the setCurrentTab call.
            widget.setDescendantFocusability(oldFocusability);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
