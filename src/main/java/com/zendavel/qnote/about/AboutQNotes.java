/*
 * Acts as the hub of the about section. Buttons open AboutIntroduction, AboutRequirement,
 * AboutDisclaimer and AboutQnap; one layout opens a web page, another closes the screen, and a
 * feedback button drafts a report email. onCreate inflates the layout, stores this activity as
 * mContext for the navigation listeners, wires each view and fills in the version field from the
 * package info. A wake lock is taken on each resume and released on each pause, so the calls stay
 * paired over the visible lifetime.
 */
package com.zendavel.qnote.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.login.common.CommonActivity;
import com.zendavel.login.common.CommonFunctions;
import com.zendavel.qnote.tablet.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutQNotes extends CommonActivity {
	private Context mContext;
	private Button introBtn;
	private Button requirementBtn;
	private Button disclaimerBtn;
	private Button aboutBtn;
    private Button feedBackBtn;
	private RelativeLayout qnapWebLayout;
	private RelativeLayout aboutLayout;
    
    
	private View.OnClickListener backEvent = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };  
    
    private View.OnClickListener sendReportEvent= new View.OnClickListener(){
        public void onClick(View v) {
            // If the lookup of this app's own package throws, only a stack trace is printed and no
            // chooser opens. Otherwise the subject gets a bracketed 24-hour timestamp, and the
            // body starts with blank lines for the user's text.
            try {
                PackageInfo pInfo;
                pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
                
                Intent sendEmailIntent = new Intent(android.content.Intent.ACTION_SEND);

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

	/**
	 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an AboutIntroduction already in this task to the front
	 * instead of stacking a second copy; if none exists, a new one starts. The cast depends on
	 * mContext being set in onCreate.
	 */
	private View.OnClickListener introOnClickListener = new View.OnClickListener(){
	    public void onClick(View v) {
	    	Intent intent = new Intent(); 
	        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
 	    	intent.setClass(mContext, AboutIntroduction.class);
 	    	((Activity) mContext).startActivity(intent);
	    }
	};	
	
	/**
	 * Uses the same reorder-to-front navigation, here to AboutRequirement.
	 */
	private View.OnClickListener requirementOnClickListener = new View.OnClickListener(){
	    public void onClick(View v) {
	    	Intent intent = new Intent(); 
	        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
 	    	intent.setClass(mContext, AboutRequirement.class);
 	    	((Activity) mContext).startActivity(intent);
	    }
	};
	
	/**
	 * Uses the same reorder-to-front navigation, here to AboutDisclaimer.
	 */
	private View.OnClickListener disclaimerOnClickListener = new View.OnClickListener(){
	    public void onClick(View v) {
	    	Intent intent = new Intent(); 
	        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
 	    	intent.setClass(mContext, AboutDisclaimer.class);
 	    	((Activity) mContext).startActivity(intent);
	    }
	}; 
	
	/**
	 * Uses the same reorder-to-front navigation, here to AboutQnap.
	 */
	private View.OnClickListener aboutQnapOnClickListener = new View.OnClickListener(){
	    public void onClick(View v) {
	    	Intent intent = new Intent(); 
	        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
 	    	intent.setClass(mContext, AboutQnap.class);
 	    	((Activity) mContext).startActivity(intent);
	    }
	}; 
	
	private View.OnClickListener qnapWebOnClickListener = new View.OnClickListener(){
	    public void onClick(View v) {
	    	// Hands the fixed address to whichever app handles ACTION_VIEW for it. If no such app
	    	// is installed, startActivity throws ActivityNotFoundException.
	    	Uri uri = Uri.parse("http://www.company.example");
	    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    	startActivity(intent);
	    }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_qnote);
		// This must be set before any click, because the navigation listeners cast it to Activity.
		mContext = this;

        feedBackBtn = (Button)findViewById(R.id.btn_feedback);
        feedBackBtn.setOnClickListener(sendReportEvent);
		introBtn = (Button)findViewById(R.id.btn_introduction);
		introBtn.setOnClickListener(introOnClickListener);
		requirementBtn = (Button)findViewById(R.id.btn_requirementAndFeatures);
		requirementBtn.setOnClickListener(requirementOnClickListener);
		disclaimerBtn = (Button)findViewById(R.id.btn_disclaimer);
		disclaimerBtn.setOnClickListener(disclaimerOnClickListener);
		aboutBtn = (Button)findViewById(R.id.btn_aboutQNAP);
		aboutBtn.setOnClickListener(aboutQnapOnClickListener);
		qnapWebLayout = (RelativeLayout)findViewById(R.id.qnap_web_layout);
		qnapWebLayout.setOnClickListener(qnapWebOnClickListener);
		aboutLayout = (RelativeLayout)findViewById(R.id.about_layout);
        aboutLayout.setOnClickListener(backEvent);
		
		
		// Shows the installed version name. If the lookup fails, the field keeps its layout text
		// and a stack trace is printed.
		try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            TextView versionInfo = (TextView) findViewById(R.id.VersionInforatiomContent);
            versionInfo.setText(versionName);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		CommonFunctions.acquireWakeLock(this);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		CommonFunctions.releaseWakeLock();
	}
}
