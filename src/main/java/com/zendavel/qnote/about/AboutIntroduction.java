package com.zendavel.qnote.about;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zendavel.login.common.CommonActivity;
import com.zendavel.qnote.tablet.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutIntroduction extends CommonActivity {
	private ViewPagerAdapter adapter;
    private ViewPager myPager;
    private ImageView indicatorView;
    private ViewGroup indicatorViewGroup;
    private ImageView[] indicatorViews;
    private RelativeLayout aboutLayout;
    private DisplayMetrics metrics;
    private Button feedBackBtn;

    /**
     * Each entry is one page layout, in display order.
     */
    private int[] page = { R.layout.about_intro_page1,
    					   R.layout.about_intro_page2, 
    					   R.layout.about_intro_page3,
    					   R.layout.about_intro_page4,
    					   R.layout.about_intro_page5,
    					   R.layout.about_intro_page6};
   
    /**
     * This is the number of indicator dots. Keep it equal to page.length so every page has a dot
     * that onPageSelected can highlight.
     */
    private static final int NUM = 6;
    private LayoutInflater mInflater = null;
    
    private View.OnClickListener backEvent = new View.OnClickListener(){
        public void onClick(View v) {
            finish();
        }
    };
    
    private View.OnClickListener sendReportEvent= new View.OnClickListener(){
        public void onClick(View v) {
            try {
                PackageInfo pInfo;
                pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
                
                Intent sendEmailIntent = new Intent(android.content.Intent.ACTION_SEND);

                // The report is built as in the other about screens: the subject ends with a
                // bracketed 24-hour timestamp, the body opens with blank lines for the user's
                // text, and a failed version lookup only prints a trace.
                SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]");
                String stringDateFormat = dateFormat.format(new Date());  
                String subject = "QNote issue report " + stringDateFormat;
                String contents = "\n\n\n";
                contents += getString(R.string.str_please_provide_detail_information);
                contents += "\n\n[QNote Version: " + pInfo.versionName + "]\n";
                contents += "[Device Information: "+ android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "]\n";
                contents += "[Android version: "+android.os.Build.VERSION.RELEASE +"]\n";
                
                sendEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                sendEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, contents);
                
                String [] emailTo = {"feedback@mail.example"};
                sendEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailTo);
                sendEmailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(sendEmailIntent, null));
            } catch (PackageManager.NameNotFoundException e) {                         
                e.printStackTrace();
            }   
        }
    };
    
    private ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.OnPageChangeListener() {
        // Gives the dot at position btn_s and every other dot btn_n, so one dot is highlighted. A
        // position at or beyond NUM leaves all dots unselected.
        public void onPageSelected(int position) {      
            for(int i=0;i<indicatorViews.length;i++){
                if(i == position){
                	indicatorViews[i].setBackgroundResource(R.drawable.btn_s);
                }else{
                	indicatorViews[i].setBackgroundResource(R.drawable.btn_n);
                }
            }               
        }
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
        public void onPageScrollStateChanged(int arg0) {                
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_intro);
        mInflater = getLayoutInflater();
        findViews();
        initeViews();
    }
    
    
    private void findViews() {
        aboutLayout = (RelativeLayout)findViewById(R.id.about_layout);
        aboutLayout.setOnClickListener(backEvent);
        feedBackBtn = (Button) findViewById(R.id.btn_feedback);
        feedBackBtn.setOnClickListener(sendReportEvent);
    	myPager = (ViewPager)findViewById(R.id.image_slide_page);
        adapter = new ViewPagerAdapter(AboutIntroduction.this,this.page);
        myPager.setAdapter(adapter);
        myPager.setOnPageChangeListener(viewPagerListener);     
        indicatorViewGroup = (ViewGroup)findViewById(R.id.mybottomviewgroup);
    }
    
    private void initeViews() {
        myPager.setCurrentItem(0);
        indicatorViews = new ImageView[NUM];
        metrics = getResources().getDisplayMetrics();
        // Scales a 14-pixel size at 320 dpi to the screen density, truncated to an int: 14 * 160 /
        // 320 gives 7 px at 160 dpi, and 14 * 480 / 320 gives 21 px at 480 dpi.
        int dotSize = (int)(14 *(metrics.densityDpi/320f));
        for (int i = 0; i < indicatorViews.length; i++) {
        	indicatorView = new ImageView(this);
        	indicatorView.setScaleType(ImageView.ScaleType.FIT_XY);
            indicatorViews[i] = indicatorView;
            // The first dot starts selected to match setCurrentItem(0) above.
            if (i == 0) {
                indicatorView.setBackgroundResource(R.drawable.btn_s);
            } else{
                indicatorView.setBackgroundResource(R.drawable.btn_n);
            }
            indicatorViewGroup.addView(getLinearLayout(indicatorViews[i], dotSize, dotSize));
        }       
    }
    
    /**
     * Wraps the view in a new LinearLayout at width by height with weight 1, and adds right
     * padding to space the dots apart: 20 px at 320 dpi, 10 px at 160 dpi. It reads metrics, so it
     * must run after initeViews assigns it.
     */
    public View getLinearLayout(View view, int width, int height) {
        LinearLayout linerLayout = new LinearLayout(this);
        LinearLayout.LayoutParams linerLayoutParames = new LinearLayout.LayoutParams(width, height, 1.0f);
        int padding = (int)(20 *(metrics.densityDpi/320f));
        linerLayout.setPadding(0, 0, padding, 0);       
        linerLayout.addView(view, linerLayoutParames);
        return linerLayout;
    }
    
    /**
     * Inflates one page layout per position on demand and removes it when the pager drops it; each
     * page view serves as its own key.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        int[] num;
        Activity activity;
        public ViewPagerAdapter(Activity activity,int[] num) {
            this.num = num; 
            this.activity = activity;
        }
        public int getCount() {
            // The count comes from the array passed in, while instantiateItem reads the activity's
            // page field. They match because findViews passes this.page.
            return num.length;
        }
        @Override
        public Object instantiateItem(View container, int position) {
            // With a null root, inflate does not attach the view, so it is added to the pager here
            // and returned as the key that isViewFromObject compares by identity.
            View view = mInflater.inflate(page[position],null);
            ((ViewPager)container).addView(view);
            return view;
        }
        @Override
        public void destroyItem(View container, int position, Object object) {       
            ((ViewPager)container).removeView((View)object);     
        }  
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View)object);  
        }
        @Override
        public Parcelable saveState() {
            // Returning null means the adapter saves no state of its own.
            return null;  
        }     
    }
    


}
