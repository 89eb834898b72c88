/*
 * Drives a home-screen widget with four buttons (note, photo, recording and attachment page) and a
 * stack of recent pages. Each button and each stack item sends a broadcast back to this provider,
 * and onReceive turns it into an extra for WidgetDummyActivity. The stack's items come from
 * StackWidgetService, which myWidgetUpdate and getRemoteViews bind to each widget id. onEnabled
 * registers two content observers held in static fields, and onDisabled unregisters them. When the
 * settings or page-table URI changes, either observer tells the host that the stack's data changed
 * and then resends the whole layout.
 */
package com.zendavel.qnote.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.ModelUtility;
import com.zendavel.qnote.utility.Parameter;

public class QNoteWidgetStackView extends AppWidgetProvider {

	private final String LOG_TAG 					= "QNoteWidget";
	
	private int currentSettingID					= -1;

	/**
	 * Static because the system makes a new provider object for each broadcast. onEnabled fills
	 * both fields. onReceive treats a null settingsObserver as the sign that the observers must be
	 * registered again.
	 */
	private static SettingsObserver settingsObserver		= null;
	private static PageTableObserver pageTableObserver		= null;
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Called once the last instance of this widget is removed. The observers are static because
	 * each broadcast gets a new provider object; each is unregistered only if one was registered.
	 */
	@Override
	public void onDisabled(Context context) {
		Log.v(LOG_TAG, "unregisterContentObserver");
		// unregister observer
		if (settingsObserver != null) {
			Log.v(LOG_TAG, "unregisterContentObserver-settingsObserver");
			context.getContentResolver().unregisterContentObserver(settingsObserver);
		}
		if (pageTableObserver != null) {
			Log.v(LOG_TAG, "unregisterContentObserver-pageTableObserver");
			context.getContentResolver().unregisterContentObserver(pageTableObserver);
		}
		super.onDisabled(context);
	}

	/**
	 * Runs when the first instance is placed, and is also called from onReceive after a process
	 * restart. An exception during registration is only logged, and any observer already created
	 * stays in its field.
	 */
	@Override
	public void onEnabled(Context context) {
		Log.v(LOG_TAG, "registerContentObserver");
		
		// Register ContentObserver
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		// Both observers read this component's widget ids when a change arrives, so instances
		// placed after registration are refreshed too.
		ComponentName thisAppWidget = new ComponentName(context.getPackageName(),
				QNoteWidgetStackView.class.getName());
		try {
			settingsObserver = new SettingsObserver(context, appWidgetManager, thisAppWidget);
			// notifyForDescendants is false, so only changes notified on exactly these URIs reach
			// onChange.
			context.getContentResolver()
					.registerContentObserver(
							QNoteProvider.uriSettingsForWidget, false,
							settingsObserver);
			
			pageTableObserver = new PageTableObserver(context, appWidgetManager, thisAppWidget);
			context.getContentResolver().registerContentObserver(
					QNoteProvider.uriPageTableForWidget, false,
					pageTableObserver);
			
		} catch (Exception ex) {
			Log.v(LOG_TAG, "registerContentObserver:" + ex.toString());
		}
		
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Instances may still be placed in a restarted process, where onEnabled does not run again.
		if (settingsObserver == null
				&& !AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(intent.getAction())
				&& AppWidgetManager.getInstance(context).getAppWidgetIds(
						new ComponentName(context, QNoteWidgetStackView.class)).length > 0) {
			onEnabled(context);
		}
		// super.onReceive dispatches the standard widget actions, such as updates, to onUpdate and
		// the other callbacks. The custom actions tested below pass through it without effect.
		super.onReceive(context, intent);
		Log.d(LOG_TAG, "onReceived():" + intent.getAction());
		// QNOTE_WIDGET_RECENT comes from a stack item: the template intent set in myWidgetUpdate
		// merged with the item's fill-in intent, whose extra carries the page ID. Without that
		// extra the ID stays -1 and nothing is started.
		if (intent.getAction().equals(WidgetUtility.QNOTE_WIDGET_RECENT)) {
			int pageID = intent.getIntExtra(WidgetUtility.QNOTE_WIDGET_RECENT_ITEM, -1);
			if(pageID != -1) {
				Intent i = new Intent(context, WidgetDummyActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("pageID", pageID);
				i.putExtras(bundle);
				// NEW_TASK is required because a receiver's context is not an activity.
				// MULTIPLE_TASK lets each launch go into a further task.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				context.startActivity(i);
			}
		} else {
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
			
			// Any other action leaves pageType at -1 and starts nothing. This includes the
			// standard widget broadcasts already handled by super.
			if (pageType != -1) {
				Intent i = new Intent(context, WidgetDummyActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("pageType", pageType);
				i.putExtras(bundle);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				context.startActivity(i);
			}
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
		
		// Each widget id gets its own layout and its own adapter intent. An empty array updates
		// nothing.
		for (int i = 0; i < appWidgetIds.length; i++) {
			Log.v(LOG_TAG, appWidgetIds[i] + "");
			
			currentSettingID = DBUtilityAP.getCurrentSettingID(context);

			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_stackview_layout);
			
			// When ModelUtility.isTAS() is true, the photo and record blocks are hidden, leaving
			// the note and attachment buttons.
			if(ModelUtility.isTAS()) {
				remoteViews.setViewVisibility(R.id.photo_block, View.GONE);
				remoteViews.setViewVisibility(R.id.record_block, View.GONE);
			}

			// Click Event

			// Note
			Intent intent = new Intent(context, QNoteWidgetStackView.class);
			intent.setAction(WidgetUtility.QNOTE_WIDGET_NOTE);
			// Get the layout for the App Widget and attach an on-click
			// listener to the button
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
					intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.note_btn, pendingIntent);


			// Camera
			Intent intentCamera = new Intent(context, QNoteWidgetStackView.class);
			intentCamera.setAction(WidgetUtility.QNOTE_WIDGET_CAMERA);
			// Get the layout for the App Widget and attach an on-click
			// listener to the button
			pendingIntent = PendingIntent.getBroadcast(context, 0,
					intentCamera, 0);
			remoteViews.setOnClickPendingIntent(R.id.photo_button, pendingIntent);

			// Record
			Intent intentRecord = new Intent(context, QNoteWidgetStackView.class);
			intentRecord.setAction(WidgetUtility.QNOTE_WIDGET_RECORD);
			// Get the layout for the App Widget and attach an on-click
			// listener to the button
			pendingIntent = PendingIntent.getBroadcast(context, 0,
					intentRecord, 0);
			remoteViews.setOnClickPendingIntent(R.id.record_btn, pendingIntent);
			

			// Attachment
			Intent intentAttachment = new Intent(context, QNoteWidgetStackView.class);
			intentAttachment.setAction(WidgetUtility.QNOTE_WIDGET_ATTACHMENT);
			// Get the layout for the App Widget and attach an on-click
			// listener to the button
			pendingIntent = PendingIntent.getBroadcast(context, 0,
					intentAttachment, 0);
			remoteViews.setOnClickPendingIntent(R.id.attachment_btn, pendingIntent);
			

			// StackWidgetService supplies the views of the stack
			Intent svcIntent = new Intent(context, StackWidgetService.class);
			// Now we add "appWidgetId" as an extra parameter into the
			// Intent
			svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetIds[i]);
			// Then set svcIntent as the Service that renders the contents
			// of widget_stackview, using StackRemoteViewsFactory to
			// create the individual views
			svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
			remoteViews.setRemoteAdapter(appWidgetIds[i], R.id.widget_stackview,
					svcIntent);
			// The empty view is shown while the factory reports zero items.
			remoteViews.setEmptyView(R.id.widget_stackview, R.id.empty_view);

			// Recent page click template
			Intent RecentIntent = new Intent(context, QNoteWidgetStackView.class);
			RecentIntent.setAction(WidgetUtility.QNOTE_WIDGET_RECENT);
			RecentIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// The data URI again makes each widget's template distinct, and FLAG_UPDATE_CURRENT
			// refreshes the extras of a matching one. Each item's fill-in adds the page ID that
			// onReceive reads.
			RecentIntent.setData(Uri.parse(RecentIntent.toUri(Intent.URI_INTENT_SCHEME)));
			PendingIntent RecentPendingIntent = PendingIntent.getBroadcast(context, 0,
					RecentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setPendingIntentTemplate(R.id.widget_stackview, RecentPendingIntent);

			appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
		}
	}
	
	
	/**
	 * Builds the same layout as one pass of myWidgetUpdate, for a single widget id. The observers
	 * use it to resend a full layout after a data change.
	 */
	private RemoteViews getRemoteViews(Context context, int AppWidgetId) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_stackview_layout);
		
		if(ModelUtility.isTAS()) {
			remoteViews.setViewVisibility(R.id.photo_block, View.GONE);
			remoteViews.setViewVisibility(R.id.record_block, View.GONE);
		}

		// Click Event

		// Note
		Intent intent = new Intent(context, QNoteWidgetStackView.class);
		intent.setAction(WidgetUtility.QNOTE_WIDGET_NOTE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.note_btn, pendingIntent);


		// Camera
		Intent intentCamera = new Intent(context, QNoteWidgetStackView.class);
		intentCamera.setAction(WidgetUtility.QNOTE_WIDGET_CAMERA);
		pendingIntent = PendingIntent.getBroadcast(context, 0,
				intentCamera, 0);
		remoteViews.setOnClickPendingIntent(R.id.photo_button, pendingIntent);

		// Record
		Intent intentRecord = new Intent(context, QNoteWidgetStackView.class);
		intentRecord.setAction(WidgetUtility.QNOTE_WIDGET_RECORD);
		pendingIntent = PendingIntent.getBroadcast(context, 0,
				intentRecord, 0);
		remoteViews.setOnClickPendingIntent(R.id.record_btn, pendingIntent);
		

		// Attachment
		Intent intentAttachment = new Intent(context, QNoteWidgetStackView.class);
		intentAttachment.setAction(WidgetUtility.QNOTE_WIDGET_ATTACHMENT);
		pendingIntent = PendingIntent.getBroadcast(context, 0,
				intentAttachment, 0);
		remoteViews.setOnClickPendingIntent(R.id.attachment_btn, pendingIntent);
		

		// StackWidgetService supplies the views of the stack
		Intent svcIntent = new Intent(context, StackWidgetService.class);
		// Now we add "appWidgetId" as an extra parameter into the
		// Intent
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetId);
		// Then set svcIntent as the Service that renders the contents
		// of widget_stackview, using StackRemoteViewsFactory to
		// create the individual views
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
		remoteViews.setRemoteAdapter(AppWidgetId, R.id.widget_stackview,
				svcIntent);
		remoteViews.setEmptyView(R.id.widget_stackview, R.id.empty_view);

		// Recent page click template
		Intent RecentIntent = new Intent(context, QNoteWidgetStackView.class);
		RecentIntent.setAction(WidgetUtility.QNOTE_WIDGET_RECENT);
		RecentIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetId);
		RecentIntent.setData(Uri.parse(RecentIntent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent RecentPendingIntent = PendingIntent.getBroadcast(context, 0,
				RecentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setPendingIntentTemplate(R.id.widget_stackview, RecentPendingIntent);
		
		return remoteViews;
	}

	/**
	 * A non-static inner class, so onChange can call getRemoteViews on the provider object that
	 * created it.
	 */
	public class SettingsObserver extends ContentObserver {

		private AppWidgetManager mAppWidgetManager;
		private ComponentName mComponentName;
		private Context m_context									= null;

		public SettingsObserver(Context context, AppWidgetManager mgr,
				ComponentName cn) {
			// The Handler binds to the looper of the thread that runs onEnabled, and onChange is
			// delivered on it.
			super(new Handler());
			m_context = context;
			mAppWidgetManager = mgr;
			mComponentName = cn;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.v("ContentObserver", "SettingsObserver onChange");
			// The ids are read when the change arrives; with no widgets placed the loop does
			// nothing.
			int[] appWidgetIds = mAppWidgetManager
					.getAppWidgetIds(mComponentName);

			for (int i = 0; i < appWidgetIds.length; i++) {
				Log.v("ContentObserver", appWidgetIds[i] + "");
				// This makes the host ask the factory to reload through onDataSetChanged. The
				// layout is then resent with setDisplayedChild 0, so the stack shows position 0
				// after every change.
				mAppWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i],
				R.id.widget_stackview);
				RemoteViews rv = getRemoteViews(m_context, appWidgetIds[i]);
				rv.setInt(R.id.widget_stackview, "setDisplayedChild", 0);
				// Instruct the widget manager to update the widget
				mAppWidgetManager.updateAppWidget(appWidgetIds[i], rv);
			}
		}
	}
	
	/**
	 * Performs the same refresh as SettingsObserver, triggered by the page-table URI instead of
	 * the settings URI.
	 */
	public class PageTableObserver extends ContentObserver {

		private AppWidgetManager mAppWidgetManager;
		private ComponentName mComponentName;
		private Context m_context									= null;

		public PageTableObserver(Context context, AppWidgetManager mgr, ComponentName cn) {
			super(new Handler());
			m_context = context;
			mAppWidgetManager = mgr;
			mComponentName = cn;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.v("ContentObserver", "PageTableObserver onChange");
			int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(mComponentName);

			for (int i = 0; i < appWidgetIds.length; i++) {
				Log.v("ContentObserver", appWidgetIds[i] + "");
				mAppWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.widget_stackview);
				RemoteViews rv = getRemoteViews(m_context, appWidgetIds[i]);
				rv.setInt(R.id.widget_stackview, "setDisplayedChild", 0);
				// Instruct the widget manager to update the widget
				mAppWidgetManager.updateAppWidget(appWidgetIds[i], rv);
			}
		}
	}
}
