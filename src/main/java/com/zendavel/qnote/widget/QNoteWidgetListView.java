/*
 * Drives the recent-pages home-screen widget. myWidgetUpdate gives each widget four action buttons
 * that broadcast back to this provider. It also gives each widget a list backed by
 * ListWidgetService, plus a click template for its rows. onReceive turns those broadcasts into
 * launches of WidgetDummyActivity, carrying either a page ID or a page type. Two content
 * observers, on the settings and page-table URIs, tell every widget's list its data changed, which
 * makes the list factory reload. The observers are static: onEnabled registers them and onDisabled
 * unregisters them. onReceive re-registers them when widgets exist but the observers are null.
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

public class QNoteWidgetListView extends AppWidgetProvider {

    /**
     * Static because the system creates a new provider object for each broadcast; only a static
     * reference lets onDisabled find what onEnabled registered.
     */
    private static SettingsObserver settingsObserver = null;
    private static PageTableObserver pageTableObserver = null;

    private final String LOG_TAG = "QNoteWidgetListView";
    private int currentSettingID = -1;
    /**
     * Observes the settings and refreshes the widget list.
     *
     */
    public class SettingsObserver extends ContentObserver {

        private AppWidgetManager mAppWidgetManager;
        private ComponentName mComponentName;
        private Context m_context = null;

        public SettingsObserver(Context context, AppWidgetManager mgr, ComponentName cn) {
            // A Handler created here binds to the calling thread's Looper, and onChange is
            // delivered on that thread.
            super(new Handler());
            m_context = context;
            mAppWidgetManager = mgr;
            mComponentName = cn;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.v(LOG_TAG, "SettingsObserver");

            // Every widget instance of this provider is refreshed, not just one.
            int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(mComponentName);
            for ( int i = 0; i < appWidgetIds.length; i++ ) {
                // Marking the list's data changed makes the widget host call onDataSetChanged on
                // each widget's factory.
                mAppWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.widget_listview);
            }
        }
    } ;

    /**
     * Observes the page table and refreshes the widget list.
     *
     *
     */
    public class PageTableObserver extends ContentObserver {

        private AppWidgetManager mAppWidgetManager;
        private ComponentName mComponentName;
        private Context m_context = null;

        public PageTableObserver(Context context, AppWidgetManager mgr, ComponentName cn) {
            super(new Handler());
            m_context = context;
            mAppWidgetManager = mgr;
            mComponentName = cn;
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.v(LOG_TAG, "PageTableObserver");
            super.onChange(selfChange);

            int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(mComponentName);
            for (int i = 0; i < appWidgetIds.length; i++) {
                // Same refresh as SettingsObserver, triggered by page-table changes instead of
                // settings changes.
                mAppWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.widget_listview);
            }
        }
    };

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Each broadcast gets a new provider object, so the observers are static. They stay null
        // unless onEnabled ran in this process; the checks avoid unregistering one never registered.
        if(settingsObserver != null) {
            context.getContentResolver().unregisterContentObserver(settingsObserver);
        }

        if (pageTableObserver != null) {
            context.getContentResolver().unregisterContentObserver(pageTableObserver);
        }

        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {

        Log.v(LOG_TAG, "registerContentObserver");
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, QNoteWidgetListView.class);
        try {
            //Register Observers
            settingsObserver = new SettingsObserver(context, mgr, cn);
            // The false argument limits notifications to this exact URI, not its descendants.
            context.getContentResolver().registerContentObserver(QNoteProvider.uriSettingsForWidget, false, settingsObserver);

            pageTableObserver = new PageTableObserver(context, mgr, cn);
            context.getContentResolver().registerContentObserver(QNoteProvider.uriPageTableForWidget, false, pageTableObserver);

        } catch( Exception e ) {
            Log.v(LOG_TAG, "registerContentObserver:" + e.toString());
        }

        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The base class dispatches widget broadcasts to onUpdate, onEnabled, onDisabled and
        // onDeleted before the custom actions are handled.
        super.onReceive(context, intent);
        // Covers a process restart: the statics start null, so observers are registered again as
        // soon as any widget exists.
        if (settingsObserver == null && AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, QNoteWidgetListView.class)).length > 0) {
            onEnabled(context);
        }
        Log.d(LOG_TAG, "onReceived():" + intent.getAction());

        String action = intent.getAction();

        if(action.equals(WidgetUtility.QNOTE_WIDGET_RECENT)) {

            // The page ID that getViewAt put into the fill-in intent. -1 means the extra was
            // missing.
            int pageID= intent.getIntExtra(WidgetUtility.QNOTE_WIDGET_RECENT_ITEM, -1);
            if(pageID != -1) {
                Intent i = new Intent(context, WidgetDummyActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("pageID", pageID);
                i.putExtras(bundle);
                // NEW_TASK is required to start an activity from a receiver's non-Activity
                // context; MULTIPLE_TASK allows a new task even if one already exists.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                context.startActivity(i);
            }
        } else{
            // Each button action maps to a page type; any other action, such as the standard
            // widget broadcasts, leaves -1 and launches nothing.
            int pageType = -1;
            if(action.equals(WidgetUtility.QNOTE_WIDGET_NOTE)) {
                pageType = Parameter.TYPE_NEW_PAGE;
            } else if(action.equals(WidgetUtility.QNOTE_WIDGET_CAMERA)) {
                pageType = Parameter.TYPE_CAMERA_PAGE;
            } else if(action.equals(WidgetUtility.QNOTE_WIDGET_RECORD)) {
                pageType = Parameter.TYPE_VOICE_PAGE;
            } else if(action.equals(WidgetUtility.QNOTE_WIDGET_ATTACHMENT)) {
                pageType = Parameter.TYPE_ATTACHMENT_PAGE;
            }

            if(pageType != -1) {
                // go to the dummy activity by page type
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
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(LOG_TAG, "onUpdate()");
        // The application context is passed down to build the views and pending intents.
        myWidgetUpdate(context.getApplicationContext(), appWidgetManager, appWidgetIds);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void myWidgetUpdate(Context context, AppWidgetManager appWidgetManager, int [] appWidgetIds) {
        for(int i = 0; i < appWidgetIds.length;i++) {
            Log.v(LOG_TAG, "" + appWidgetIds[i]);

            // Reassigned for every widget ID on each update.
            currentSettingID = DBUtilityAP.getCurrentSettingID(context);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_listview_layout);

            // On TAS models the photo and record buttons are hidden, leaving the note and
            // attachment buttons.
            if (ModelUtility.isTAS()) {
                remoteViews.setViewVisibility(R.id.photo_block, View.GONE);
                remoteViews.setViewVisibility(R.id.record_block, View.GONE);
            }

            // set button listener
            Intent intent_note = new Intent(context, QNoteWidgetListView.class);
            intent_note.setAction(WidgetUtility.QNOTE_WIDGET_NOTE);
            // All four button intents use request code 0. They remain distinct pending intents
            // because intent matching compares actions, and each action differs.
            PendingIntent pIntent_note = PendingIntent.getBroadcast(context, 0, intent_note, 0);
            remoteViews.setOnClickPendingIntent(R.id.note_btn, pIntent_note);

            Intent intent_camera = new Intent(context, QNoteWidgetListView.class);
            intent_camera.setAction(WidgetUtility.QNOTE_WIDGET_CAMERA);
            PendingIntent pIntent_camera = PendingIntent.getBroadcast(context, 0, intent_camera, 0);
            remoteViews.setOnClickPendingIntent(R.id.photo_button, pIntent_camera);

            Intent intent_record = new Intent(context, QNoteWidgetListView.class);
            intent_record.setAction(WidgetUtility.QNOTE_WIDGET_RECORD);
            PendingIntent pIntent_record = PendingIntent.getBroadcast(context, 0, intent_record, 0);
            remoteViews.setOnClickPendingIntent(R.id.record_btn, pIntent_record);

            Intent intent_att = new Intent(context, QNoteWidgetListView.class);
            intent_att.setAction(WidgetUtility.QNOTE_WIDGET_ATTACHMENT);
            PendingIntent pIntent_att = PendingIntent.getBroadcast(context, 0, intent_att, 0);
            remoteViews.setOnClickPendingIntent(R.id.attachment_btn, pIntent_att);

            // listview
            Intent svcIntent = new Intent(context, ListWidgetService.class);
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Putting the intent's own URI in its data makes each widget ID's intent distinct,
            // since intent matching ignores extras. Without it, the system could reuse one factory
            // for every widget.
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
            remoteViews.setRemoteAdapter(appWidgetIds[i], R.id.widget_listview, svcIntent);
            remoteViews.setEmptyView(R.id.widget_listview, R.id.empty_view);

            Intent clickIntent = new Intent(context, QNoteWidgetListView.class);
            clickIntent.setAction(WidgetUtility.QNOTE_WIDGET_RECENT);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // The data URI makes each widget's click template distinct for the same reason.
            clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));

            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, so
            // the template carries the current widget ID.
            final PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, clickIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setPendingIntentTemplate(R.id.widget_listview, pIntent);
            // Applies the full layout, buttons and list adapter, replacing whatever the widget
            // showed before.
            appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
        }
    }
}
