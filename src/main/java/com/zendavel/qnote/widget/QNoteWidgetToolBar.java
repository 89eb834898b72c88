/*
 * Drives a toolbar widget with four buttons that create a note, photo, recording or attachment
 * page. myWidgetUpdate binds each button to a broadcast back to this provider that carries its own
 * action. onReceive maps that action to a Parameter page type and starts WidgetDummyActivity with
 * it as the pageType extra. Unlike the stack widget, no list, adapter or content observer is
 * involved.
 */
package com.zendavel.qnote.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.ModelUtility;
import com.zendavel.qnote.utility.Parameter;

public class QNoteWidgetToolBar extends AppWidgetProvider {

	private final String LOG_TAG 					= "QNoteWidgetToolBar";
	
	private int currentSettingID					= -1;

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive routes standard widget broadcasts, such as updates, to onUpdate. Those
		// actions match none of the four below, so pageType stays -1 and nothing starts.
		super.onReceive(context, intent);
		Log.d(LOG_TAG, "onReceived():" + intent.getAction());
		// page type: 1 note, 2 photograph, 3 recording, 4 attachment
		int pageType = -1;
		if (intent.getAction().equals(WidgetUtility.QNOTE_WIDGET_NOTE)) {
			pageType = Parameter.TYPE_NEW_PAGE;
		} else if (intent.getAction().equals(WidgetUtility.QNOTE_WIDGET_CAMERA)) {
			pageType = Parameter.TYPE_CAMERA_PAGE;
		} else if (intent.getAction().equals(WidgetUtility.QNOTE_WIDGET_RECORD)) {
			pageType = Parameter.TYPE_VOICE_PAGE;
		} else if (intent.getAction().equals(WidgetUtility.QNOTE_WIDGET_ATTACHMENT)) {
			pageType = Parameter.TYPE_ATTACHMENT_PAGE;
		}
		
		if (pageType != -1) {
			// NEW_TASK is needed because a receiver's context is not an activity; MULTIPLE_TASK
			// lets each launch go into a further task.
			Intent i = new Intent(context, WidgetDummyActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("pageType", pageType);
			i.putExtras(bundle);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			context.startActivity(i);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(LOG_TAG, "onUpdate()");
		myWidgetUpdate(context.getApplicationContext(), appWidgetManager, appWidgetIds);

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	private void myWidgetUpdate(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		// Builds one layout per widget id; an empty array updates nothing.
		for (int i = 0; i < appWidgetIds.length; i++) {
			Log.v(LOG_TAG, appWidgetIds[i] + "");
			
			currentSettingID = DBUtilityAP.getCurrentSettingID(context);

			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_toolbar_layout);
			
			// When ModelUtility.isTAS() is true, the photo and record blocks are hidden, so only
			// the note and attachment buttons stay visible.
			if(ModelUtility.isTAS()) {
				remoteViews.setViewVisibility(R.id.photo_block, View.GONE);
				remoteViews.setViewVisibility(R.id.record_block, View.GONE);
			}

			// Click Event

			// Note
			Intent intent = new Intent(context, QNoteWidgetToolBar.class);
			intent.setAction(WidgetUtility.QNOTE_WIDGET_NOTE);
			// Get the layout for the App Widget and attach an on-click
			// listener to the button
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
					intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.note_btn, pendingIntent);


			// Camera
			Intent intentCamera = new Intent(context, QNoteWidgetToolBar.class);
			intentCamera.setAction(WidgetUtility.QNOTE_WIDGET_CAMERA);
			// Get the layout for the App Widget and attach an on-click
			// listener to the button
			pendingIntent = PendingIntent.getBroadcast(context, 0,
					intentCamera, 0);
			remoteViews.setOnClickPendingIntent(R.id.photo_button, pendingIntent);

			// Record
			Intent intentRecord = new Intent(context, QNoteWidgetToolBar.class);
			intentRecord.setAction(WidgetUtility.QNOTE_WIDGET_RECORD);
			// Get the layout for the App Widget and attach an on-click
			// listener to the button
			pendingIntent = PendingIntent.getBroadcast(context, 0,
					intentRecord, 0);
			remoteViews.setOnClickPendingIntent(R.id.record_btn, pendingIntent);
			

			// Attachment
			Intent intentAttachment = new Intent(context, QNoteWidgetToolBar.class);
			intentAttachment.setAction(WidgetUtility.QNOTE_WIDGET_ATTACHMENT);
			// Get the layout for the App Widget and attach an on-click
			// listener to the button
			pendingIntent = PendingIntent.getBroadcast(context, 0,
					intentAttachment, 0);
			remoteViews.setOnClickPendingIntent(R.id.attachment_btn, pendingIntent);
			
			// Replaces the whole layout of that widget, including all four click bindings.
			appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
		}
	}
	

}
