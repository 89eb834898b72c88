package com.zendavel.qnote.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.qnote.DummyActivity;
import com.zendavel.qnote.GlobalSettingsApplication;

/**
 * Started by the widgets with "pageType" (1 note, 2 photo, 3 voice, 4 attachment) or "pageID" (a
 * recent page). It keeps them on the application, where the main screen's WidgetToStartActivityMachine
 * picks them up, and routes on through DummyActivity to the main screen or the login screen.
 */
public class WidgetDummyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalSettingsApplication loginInfo = (GlobalSettingsApplication) getApplication();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			loginInfo.setWidgetType(extras.getInt("pageType", -1));
			loginInfo.setWidgetPageId(extras.getInt("pageID", -1));
		}
		DebugLog.log("WidgetDummyActivity: type " + loginInfo.getWidgetType() + ", page " + loginInfo.getWidgetPageId());
		startActivity(new Intent(this, DummyActivity.class));
		finish();
	}
}
