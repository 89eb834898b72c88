/*
 * Shows a static requirements and features screen. Tapping the background closes it, and a
 * feedback button drafts an email holding a timestamped subject, the installed version name, the
 * device maker and model, and the OS release. onCreate inflates the layout before looking up its
 * views and attaching the two listeners.
 */
package com.zendavel.qnote.about;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zendavel.login.common.CommonActivity;
import com.zendavel.qnote.tablet.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutRequirement extends CommonActivity {
    private RelativeLayout aboutLayout;
    private Button feedBackBtn;
    
    /**
     * Ends this activity, which returns the user to the screen that launched it.
     */
    private View.OnClickListener backEvent = new View.OnClickListener(){
        public void onClick(View v) {
            finish();
        }
    };  
    
    private View.OnClickListener sendReportEvent= new View.OnClickListener(){
        public void onClick(View v) {
            try {
                PackageInfo pInfo;
                // Reads this app's own package info for the version name. If NameNotFoundException
                // is thrown, the trace is printed and the email is skipped.
                pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
                
                Intent sendEmailIntent = new Intent(android.content.Intent.ACTION_SEND);

                // Brackets are not pattern letters, so they pass through unchanged, wrapping a
                // 24-hour timestamp formatted in the default locale and time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]");
                String stringDateFormat = dateFormat.format(new Date());  
                String subject = "QNote issue report " + stringDateFormat;
                // Starting the body with blank lines leaves space for the user's description,
                // above the device details that follow.
                String contents = "\n\n\n";
                contents += getString(R.string.str_please_provide_detail_information);
                contents += "\n\n[QNote Version: " + pInfo.versionName + "]\n";
                contents += "[Device Information: "+ android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "]\n";
                contents += "[Android version: "+android.os.Build.VERSION.RELEASE +"]\n";
                
                sendEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                sendEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, contents);
                
                String [] emailTo = {"feedback@mail.example"};
                sendEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailTo);
                // The rfc822 type restricts the chooser to apps that accept email-style messages;
                // passing null as the title keeps the system's default heading.
                sendEmailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(sendEmailIntent, null));
            } catch (PackageManager.NameNotFoundException e) {                         
                e.printStackTrace();
            }   
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_requirement_feature);
        aboutLayout = (RelativeLayout)findViewById(R.id.about_layout);
        aboutLayout.setOnClickListener(backEvent);
        feedBackBtn = (Button) findViewById(R.id.btn_feedback);
        feedBackBtn.setOnClickListener(sendReportEvent);
    }
}
