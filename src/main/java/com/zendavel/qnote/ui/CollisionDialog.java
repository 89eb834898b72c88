package com.zendavel.qnote.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.qnote.tablet.R;

/**
 * Shown by SyncService2 when the NAS refused a page edit because the page had been changed
 * elsewhere meanwhile (status 208). The NAS keeps the refused copy in the conflicted note of the
 * system book, and the service has already dropped the upload and queued the re-read of the page
 * and of the system book's notes. The intent carries no page, so there is nothing to choose here:
 * the dialog tells the user where the copy went.
 */
public class CollisionDialog extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only the dialog shows; the screen behind stays visible.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		super.onCreate(savedInstanceState);
		DebugLog.log("CollisionDialog: page version conflict");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.collision_title);
		builder.setMessage(getResources().getString(R.string.collision_page_msg, getResources().getString(R.string.conflicted_note)));
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();
	}
}
