/*
 * Runs the page actions of the book view: rename, delete, publish and share, unpublish, move,
 * sort, image quality, encrypt, decrypt, password change and restore. Most public entry points
 * build an AlertDialog on the UI thread and check input in its button handlers. They then hand the
 * work to one of the nested AsyncTask classes. Every task shows a non-cancelable spinner in
 * onPreExecute, reads or writes the page row through DBUtilityAP in doInBackground, then calls
 * PageApi directly or queues a QNoteSyncMachine2 action, and dismisses the spinner in
 * onPostExecute. Publishing chains publicPage to PublicPageMachine or
 * PublicPageWithPasswordMachine, which on success open sharePage with the network lists they
 * fetched.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.model.GetSysNetworkOutput;
import com.zendavel.qnote.api.model.ReadPageOutput;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.DomBuilder;
import com.zendavel.qnote.utility.PageInfoData;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.zendavel.qnote.sync.SyncParameter;

/**
 * All members are static. The only state is the finals captured by dialog listeners and the fields
 * of each task instance, which is created per use and executed once.
 */
public class PageUtility {

	/**
	 * Shows a rename dialog prefilled with the current name. The OK button and an Enter key typed
	 * into the field both lead to a RenamePageMachine with the chosen name. A blank or
	 * whitespace-only name is replaced by the default page name string.
	 */
	public static void renamePage(final Context context, final int pageID, String pageName){
		// A negative id means no page to act on, so no dialog is shown.
		if (pageID<0)
			return;

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		// The context must be an Activity, because the inflater is taken from it.
		// RenamePageMachine also casts it to Activity to reach the application.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		final View dialoglayout = inflater.inflate(R.layout.rename_dialog_layout, null);
		final EditText edittext = (EditText) dialoglayout.findViewById(R.id.rename_edittext);
		edittext.setText(pageName);
		edittext.setHint(R.string.page_rename_message);
		TextView message = (TextView) dialoglayout.findViewById(R.id.rename_message);
		message.setText(context.getResources().getString(R.string.page_rename_message));
		dialogBuilder.setTitle(context.getResources().getString(R.string.rename));
		dialogBuilder.setView(dialoglayout);
		dialogBuilder.setPositiveButton(context.getResources().getString(R.string.str_ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newPAgeName;
				// Whitespace-only input, such as "   ", counts as empty and falls back to the
				// default name. Any other input is kept untrimmed, so "  a " stays as typed.
				if(edittext.getText().toString().trim().equals("")){
					newPAgeName = context.getResources().getString(R.string.default_page_name);
				}else {
					newPAgeName = edittext.getText().toString();
				}
				RenamePageMachine machine= new RenamePageMachine(context, newPAgeName, pageID);
				machine.execute();
			}
	  	});

		dialogBuilder.setNegativeButton(context.getResources().getString(R.string.cancel), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// show() is used instead of create() because the watcher below needs the returned dialog
		// to close it after an Enter-key rename.
		final AlertDialog renameDialog = dialogBuilder.show();

		// Adds the Enter-key path. Typing a newline at the end renames the page without pressing
		// OK.
		edittext.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				// A trailing newline (Enter key) confirms the rename
				if (s.length() > 0 && s.charAt(s.length()-1)=='\n') {
				    // Every newline is removed, not just the last. Walking from the end keeps the
				    // remaining indices valid as characters are taken out. The watcher is detached
				    // first so the replaces do not call afterTextChanged again.
				    edittext.removeTextChangedListener(this);
				    for (int i = s.length(); i > 0; i--) {
				        if (s.subSequence(i - 1, i).toString().equals("\n"))
				            s.replace(i - 1, i, "");
				    }
				    String newPageName;
				               // The name is checked after the newlines are stripped. Text that
				               // held only a newline therefore becomes the default page name.
				               if(s.toString().trim().equals("")){
				            	   newPageName = context.getResources().getString(R.string.default_page_name);
				               }else{
				            	   newPageName = s.toString();
				               }
					RenamePageMachine machine= new RenamePageMachine(context, newPageName, pageID);
					machine.execute();
					// This path bypasses the dialog buttons, so the dialog has to be closed by
					// hand.
					renameDialog.dismiss();
					return;
				}
			}
		});

		// Focus goes to the field so the keyboard targets it when the dialog opens.
		edittext.requestFocus();
	}

	/**
	 * Asks for confirmation, and only the OK button starts a DeletePageMachine. The same
	 * negative-id guard as renamePage applies.
	 */
	public static void deletePage(final Context context, final int pageID){
		if (pageID<0)
			return;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

		dialogBuilder.setTitle(context.getResources().getString(R.string.book_delete));
		dialogBuilder.setMessage(context.getResources().getString(R.string.book_delete_message));
		dialogBuilder.setPositiveButton(context.getResources().getString(R.string.str_ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DeletePageMachine machine= new DeletePageMachine(context, pageID);
				machine.execute();
			}
	  	});

		dialogBuilder.setNegativeButton(context.getResources().getString(R.string.cancel), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		dialogBuilder.show();
	}

	/**
	 * Publishes a page. When the page has no public link yet, a dialog first offers an optional
	 * password. When a link already exists, the page is re-published at once with the given pass
	 * code and the share dialog follows.
	 */
	public static void publicPage(final Context context, final int pageID, String publicLink, String passCode){
		if (pageID<0)
			return;
		// An absent link is stored either as an empty string or as the literal text "null", so
		// both count as not published. A null publicLink is not handled here.
		if (publicLink.equals("") || publicLink.equals("null")) {
			RelativeLayout dialogContent = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.require_password_dialog, null);
			final CheckBox checkbox  = (CheckBox) dialogContent.findViewById(R.id.require_password_checkBox);
			final EditText editText = (EditText) dialogContent.findViewById(R.id.password_editText);
			editText.setHint(R.string.enter_password_msg);
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

			// The password field is editable only while the checkbox is ticked.
			checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			    @Override
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        if (isChecked) {
			        	editText.setEnabled(true);
			        } else {
			        	editText.setEnabled(false);
			        }
			    }
			});

			// The OK button gets a null listener here. Its real listener is set in onShow, so the
			// dialog stays open when validation fails.
			final AlertDialog sharePageDialog = new AlertDialog.Builder(context).setView(dialogContent)
					.setTitle(context.getResources().getString(
							R.string.page_share_public))
					.setPositiveButton(android.R.string.ok,
							(DialogInterface.OnClickListener) null)
					.setNegativeButton(context.getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();

			// The positive Button exists only once the dialog is shown, so its click listener is
			// replaced here. A View click listener on the button skips the dialog's automatic
			// dismiss. The handler then closes the dialog itself, and only after a task has been
			// started or the empty-password toast has been shown.
			sharePageDialog.setOnShowListener(new OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {

					Button b = sharePageDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// With the box ticked, the password must be one or more ASCII
							// characters. "abc1" passes, while an empty field or any non-ASCII
							// character fails; the field is then cleared and the dialog stays
							// open.
							if (checkbox.isChecked() && !editText.getText().toString().matches("[\\x00-\\x7F]+")) {
								editText.setText("");
								Toast.makeText(context, R.string.password_pattern, Toast.LENGTH_SHORT).show();
							} else {
								InputMethodManager inputMethodManager = (InputMethodManager) context
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
								String password = editText.getText().toString();
								// A ticked box sends the new password to
								// PublicPageWithPasswordMachine. Otherwise the existing passCode
								// goes to PublicPageMachine unchanged.
								if (checkbox.isChecked()) {
									if (password.equals("")) {
										Toast.makeText(context, R.string.enter_password_msg, Toast.LENGTH_LONG).show();
									} else {
										PublicPageWithPasswordMachine publicPasswordMachine = new PublicPageWithPasswordMachine(context, pageID, password);
										publicPasswordMachine.execute();
									}
								} else {
									PublicPageMachine publicMachine = new PublicPageMachine(context, pageID, passCode);
									publicMachine.execute();
								}

								// Dismiss once everything is OK.
								sharePageDialog.dismiss();
							}
						}



					});
				}
			});

			sharePageDialog.show();

		} else {
			// The page already has a link. It is re-published without asking about a password, and
			// the share dialog opens on success.
			PublicPageMachine publicMachine = new PublicPageMachine(context, pageID, passCode);
			publicMachine.execute();

		};

	}

	/**
	 * Shows the share dialog for a published page. It lists one selectable link per DNS name,
	 * public address and private address from the network output. From there the user can send the
	 * chosen link to another app, copy it, or remove the public link. The link code comes from the
	 * page row's p_public_link column, so it must already be saved before this is called.
	 */
	public static void sharePage(final Context context, final int pageID, GetSysNetworkOutput network, String passCode){

		if (pageID<0)
			return;
		GlobalSettingsApplication loginInfo;
		try{
			loginInfo = (GlobalSettingsApplication)((Activity)context).getApplication();
		}catch (ClassCastException e){
			loginInfo =  (GlobalSettingsApplication)((Service)context).getApplication();
		}
		// The link code is read from the local database, not from the network output.
		Cursor pgCursor = DBUtilityAP.queryPageByPageCID(context, pageID);
		final String publicLinkCode = DBUtilityAP.getFieldText(pgCursor, "p_public_link");
		pgCursor.close();

		LayoutInflater inflater = LayoutInflater.from(context);
		final AlertDialog sharePageDialog = new AlertDialog.Builder(context).create();
		sharePageDialog.setTitle(context.getResources().getString(R.string.page_share_public));
		View view = inflater.inflate(R.layout.public_link_dialog, null);
		RadioGroup urlBlock = (RadioGroup)view.findViewById(R.id.url_select);
		Button appLinkBtn = (Button)view.findViewById(R.id.app_share_btn);
		Button copyLinkBtn = (Button)view.findViewById(R.id.clip_btn);
		Button deleteLinkBtn = (Button)view.findViewById(R.id.private_btn);
		final ArrayList<View> itemList = new ArrayList<View>();

		final ArrayList<String> publicList = network.getPublic_ip_list();
		final ArrayList<String> privateList = network.getPrivate_ip_list();
		final ArrayList<String> dnsList = network.getDns_list();

		final LinearLayout pwdLayout = (LinearLayout) view.findViewById(R.id.pwd_block);
		final TextView pwdTextView = (TextView) view.findViewById(R.id.pwd_textview);

		// The password row is shown only for a real pass code. null, "" and the literal "null" all
		// hide it.
		if (passCode != null && !passCode.equals("null") && !passCode.equals("")) {
			pwdLayout.setVisibility(View.VISIBLE);
			pwdTextView.setText(passCode);
		} else {
			pwdLayout.setVisibility(View.GONE);
		}

		// Sends the checked link as plain text through the system chooser. If no row is checked,
		// link stays null and an empty extra is sent.
		appLinkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String link = null;
				// Each row's RadioButton carries its full URL as its tag, so the first checked row
				// gives the link.
				for (int i = 0; i < itemList.size(); i++){
					RadioButton btn = (RadioButton) itemList.get(i).findViewById(R.id.public_link_radio_btn);
					if (btn.isChecked()){
						link = (String) btn.getTag();
						break;
					}
				}
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				share.putExtra(Intent.EXTRA_TEXT, link);
				context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.page_share_public)));
				sharePageDialog.dismiss();
			}
		});

		copyLinkBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String link = null;
				for (int i = 0; i < itemList.size(); i++){
					RadioButton btn = (RadioButton) itemList.get(i).findViewById(R.id.public_link_radio_btn);
					if (btn.isChecked()){
						link = (String) btn.getTag();
						break;
					}
				}
				// Below API 11 only the older text ClipboardManager exists. Newer versions set a
				// plain-text ClipData as the primary clip.
				if (Build.VERSION.SDK_INT < 11) {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(link);
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("Copied Text", link);
					clipboard.setPrimaryClip(clip);
				}
				sharePageDialog.dismiss();
				Toast.makeText(context, R.string.page_link_cpoied, Toast.LENGTH_SHORT).show();
			}
		});

		deleteLinkBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Removing the link asks for a second confirmation. Cancel leaves both the share
				// dialog and the link in place.
				AlertDialog.Builder deleteLinkDialog= new AlertDialog.Builder(context);
				deleteLinkDialog.setTitle(context.getResources().getString(R.string.page_delete_link));
				deleteLinkDialog.setMessage(context.getResources().getString(R.string.page_delete_link_msg));
				deleteLinkDialog.setPositiveButton(R.string.str_ok, new OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The share dialog is closed before the task starts, because its links
						// stop being valid once the page goes private.
						sharePageDialog.dismiss();
						PrivatePageMachine privateMachine = new PrivatePageMachine(context, pageID);
						privateMachine.execute();
					}
				});
				deleteLinkDialog.setNegativeButton(R.string.cancel, null);
				deleteLinkDialog.show();
			}
		});


		// Keeps exactly one link row selected by hand. When any button changes, every other button
		// is unchecked and its text unselected, and the changed button's text is marked selected.
		OnCheckedChangeListener onChangeListener = new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				for (int i = 0; i < itemList.size(); i++){
					RadioButton btn = (RadioButton) itemList.get(i).findViewById(R.id.public_link_radio_btn);
					TextView text = (TextView) itemList.get(i).findViewById(R.id.public_link_text);
					if(btn != buttonView){
						// The listener is detached around setChecked(false). Otherwise each
						// uncheck would call this same listener again for that button.
						btn.setOnCheckedChangeListener(null);
						btn.setChecked(false);
						btn.setOnCheckedChangeListener(this);
						text.setSelected(false);
					}else{
						text.setSelected(true);
					}
				}
			}
		};

		// The DNS list may be absent, so it is checked for null. The public and private lists
		// below are used without a check.
		if (dnsList != null) {
			for (int i = 0; i < dnsList.size(); i++){
				View item = inflater.inflate(R.layout.public_link_item, null);
				// Each URL is plain http to the host, then a colon and port, then the fixed path
				// /qnote/public/page/ and the page's link code. DNS names and public addresses use
				// the external port.
				String link = "http://" + dnsList.get(i) + ":" + network.getExternal_port() + "/qnote/public/page/" + publicLinkCode;
				TextView linkText = (TextView) item.findViewById(R.id.public_link_text);
				linkText.setText(link);
				RadioButton radioBtn = (RadioButton) item.findViewById(R.id.public_link_radio_btn);
				radioBtn.setTag(link);
				itemList.add(item);
				radioBtn.setOnCheckedChangeListener(onChangeListener);
				urlBlock.addView(item);
			}
		}

		for (int i = 0; i < publicList.size(); i++){
			View item = inflater.inflate(R.layout.public_link_item, null);
			String link = "http://" + publicList.get(i) + ":" + network.getExternal_port() + "/qnote/public/page/" + publicLinkCode;
			TextView linkText = (TextView) item.findViewById(R.id.public_link_text);
			linkText.setText(link);
			RadioButton radioBtn = (RadioButton) item.findViewById(R.id.public_link_radio_btn);
			radioBtn.setTag(link);
			itemList.add(item);
			radioBtn.setOnCheckedChangeListener(onChangeListener);
			urlBlock.addView(item);
		}

		for (int i = 0; i < privateList.size(); i++){
			View item = inflater.inflate(R.layout.public_link_item, null);
			// Private addresses use the default port instead of the external one, since they are
			// reached from inside the local network.
			String link = "http://" + privateList.get(i) + ":" + network.getDefault_port() + "/qnote/public/page/" + publicLinkCode;
			TextView linkText = (TextView) item.findViewById(R.id.public_link_text);
			linkText.setText(link);
			RadioButton radioBtn = (RadioButton) item.findViewById(R.id.public_link_radio_btn);
			radioBtn.setTag(link);
			itemList.add(item);
			radioBtn.setOnCheckedChangeListener(onChangeListener);
			urlBlock.addView(item);
		}

		// Rows are added in the order DNS, public, private, and the first row is checked. For
		// example, with one DNS name, two public addresses and one private address there are four
		// rows, and the DNS row starts selected.
		if (itemList.size() > 0){
			RadioButton btn = (RadioButton)itemList.get(0).findViewById(R.id.public_link_radio_btn);
			btn.setChecked(true);
		}
		sharePageDialog.setView(view);
		sharePageDialog.show();
	}

	/**
	 * Publishes a page on the server with a password, then opens the share dialog. Any non-zero
	 * result shows the failure dialog.
	 */
	static class PublicPageWithPasswordMachine extends AsyncTask<Object, Object, Object>{
		Context m_context = null;
		String mPassword = null;
		ProgressDialog mDialog = null;
		/**
		 * Set in doInBackground and read in onPostExecute, where it is handed to sharePage as the
		 * source of the link lists.
		 */
		GetSysNetworkOutput output = null;
		int cpId;
		public PublicPageWithPasswordMachine(Context context, int id, String password){
			cpId = id;
			m_context = context;
			mPassword = password;
		}
		@Override
		protected Object doInBackground(Object... params) {
			// -100 stays the result whenever the server call is skipped, and onPostExecute treats
			// it as a failure.
			int retVal = -100;
			Cursor pgCur = DBUtilityAP.queryPageByPageCID(m_context, cpId);
			PageInfoData pageInfo = new PageInfoData(pgCur);
			pgCur.close();

			// Only a page that already has a server id greater than 0 can be published.
			if (pageInfo.getServerPageID()>0){
				String publicLink = null;

				output = QNoteSyncMachine2.getSysNetwork(m_context, null);
				// Publishing is attempted only when the network query returned data with at least
				// one public and at least one private address. With an empty list the result stays
				// -100.
				if (output != null && output.getPublic_ip_list().size() > 0 && output.getPrivate_ip_list().size() > 0) {
					// The password entered in the dialog goes to the server. The same value is
					// later shown as the pass code in the share dialog.
					retVal = QNoteSyncMachine2.publicPageWithPassword(m_context, pageInfo.getServerPageID(), true, null, mPassword);
				}
			}

			return retVal;
		}

		@Override
		protected void onPostExecute(Object result) {
			// A non-zero result code leads to the failure dialog, as does an exception from
			// sharePage, such as one caused by output being left null when the network query
			// was skipped.
			mDialog.dismiss();
			if ((Integer)result != 0) {
				publicPageFailDialog(m_context);
				return;
			}
			try {
				PageUtility.sharePage(m_context, cpId, output, mPassword);
			} catch (Exception e) {
				publicPageFailDialog(m_context);
			}
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}

		private void publicPageFailDialog(Context context) {
			AlertDialog.Builder publicFailedDialog= new AlertDialog.Builder(context);
			publicFailedDialog.setTitle(context.getResources().getString(R.string.page_public_fail_title));
			publicFailedDialog.setMessage(context.getResources().getString(R.string.page_public_fail_msg));
			publicFailedDialog.setPositiveButton(R.string.str_ok, null);
			publicFailedDialog.show();
		}
	}

	/**
	 * Same flow as PublicPageWithPasswordMachine but without a new password. The pass code given
	 * by the caller is shown in the share dialog.
	 */
	static class PublicPageMachine extends AsyncTask<Object, Object, Object>{
		Context m_context = null;
		String passCode = null;
		ProgressDialog mDialog = null;
		GetSysNetworkOutput output = null;
		int cpId;
		public PublicPageMachine(Context context, int id, String passCode){
			cpId = id;
			m_context = context;
			this.passCode = passCode;
		}
		@Override
		protected Object doInBackground(Object... params) {
			int retVal = -100;
			Cursor pgCur = DBUtilityAP.queryPageByPageCID(m_context, cpId);
			PageInfoData pageInfo = new PageInfoData(pgCur);
			pgCur.close();

			if (pageInfo.getServerPageID()>0){
				String publicLink = null;

				output = QNoteSyncMachine2.getSysNetwork(m_context, null);
				// The network query runs first. Its result is needed both to decide whether to
				// publish and, afterwards, to build the share links.
				if (output != null && output.getPublic_ip_list().size() > 0 && output.getPrivate_ip_list().size() > 0) {
					retVal = QNoteSyncMachine2.publicPage(m_context, pageInfo.getServerPageID(), true, null);
				}
			}

			return retVal;
		}

		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
			// A result of 0 can come only from the branch where output was non-null with non-empty
			// public and private lists, so sharePage always gets usable network data here.
			if ((Integer)result == 0){
				PageUtility.sharePage(m_context, cpId, output, passCode);
			}else{
				publicPageFailDialog(m_context);
			}
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}

		private void publicPageFailDialog(Context context) {
			AlertDialog.Builder publicFailedDialog= new AlertDialog.Builder(context);
			publicFailedDialog.setTitle(context.getResources().getString(R.string.page_public_fail_title));
			publicFailedDialog.setMessage(context.getResources().getString(R.string.page_public_fail_msg));
			publicFailedDialog.setPositiveButton(R.string.str_ok, null);
			publicFailedDialog.show();
		}
	}

	/**
	 * Removes a page's public link. The link is cleared in the local row at once, and a
	 * private-page sync action is queued for the server copy.
	 */
	static class PrivatePageMachine extends AsyncTask<Object, Object, Object>{
		Context m_context = null;
		ProgressDialog mDialog = null;
		GetSysNetworkOutput output = null;
		int cpId;
		public PrivatePageMachine(Context context, int id){
			cpId = id;
			m_context = context;
		}
		@Override
		protected Object doInBackground(Object... params) {
			int retVal = -100;

			Cursor pgCur = DBUtilityAP.queryPageByPageCID(m_context, cpId);
			PageInfoData pageInfo = new PageInfoData(pgCur);
			pgCur.close();
			// The local link is cleared even for a page with no server id. After that, publicPage
			// treats the page as unpublished.
			pageInfo.setPublicLink("");
			DBUtilityAP.updatePageByCID(m_context, pageInfo, true);
			// Only pages with a server id greater than 0 queue the sync action, because there is
			// no server copy to change otherwise.
			if (pageInfo.getServerPageID()>0){
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(pageInfo.getServerPageID()), "-1", SyncParameter.SYNC_ACTION_PRIVATE_PAGE, -1, -1);
			}

			// The result is never changed and onPostExecute ignores it. The task only closes the
			// spinner.
			return retVal;
		}

		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}

	/**
	 * Writes the order currently shown in the adapter back to the pages of the note with the given
	 * local id.
	 */
	public static void sortBook(final Context context, final PageSortAdapter adapter, final int cnid){
		SortPageMachine machine = new SortPageMachine(context, adapter, cnid);
		machine.execute();
	}

	/**
	 * Opens a picker of books and their notes and moves the page with the given local id into the
	 * note the user taps.
	 */
	public static void movePage(final Context context, final int curSelectPageCID){

		StartMoveMachine machine = new StartMoveMachine(context, curSelectPageCID);
		machine.execute();
	};

	/**
	 * Builds the target-note picker. The list view is created in onPreExecute, filled in
	 * onPostExecute, and dialog is set there before any child can be tapped.
	 */
	static class StartMoveMachine extends AsyncTask<Object, Object, Object>{
		Context m_context = null;
		ProgressDialog mDialog = null;
		int movePageID = -1;
		ExpandableListView listView = null;
		/**
		 * Held in a field so the child-click handler can close the picker it belongs to.
		 */
		AlertDialog dialog = null;

		public StartMoveMachine(Context context, int selPageID){
			m_context = context;
			movePageID = selPageID;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			return null;
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();

			// The group indicator is removed, so the adapter's rows alone decide how groups look.
			listView = new ExpandableListView(m_context);
			listView.setGroupIndicator(null);
		}

		@Override
		protected void onPostExecute(Object result) {
			final AlertDialog.Builder moveNoteDialog= new AlertDialog.Builder(m_context);

			// The Activity cast requires an Activity context. The setting id limits the query to
			// the current setting's books.
			GlobalSettingsApplication loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
			Cursor cur = DBUtilityAP.queryAllBooksCursorForMove(m_context, loginInfo.getSettingID());
			MovePageAdapter adapter = new MovePageAdapter(cur, m_context);
			listView.setAdapter(adapter);
			// Tapping a child closes the picker and, if the row's tag is an Integer, moves the
			// page into that note. Returning false leaves the click to default handling.
			listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					dialog.dismiss();
					// Only rows tagged with an Integer note id start a move. Other rows just close
					// the picker.
					if (v.getTag() instanceof Integer){
						MovePageMachine movePageMachine = new MovePageMachine(m_context, (Integer)v.getTag(), movePageID);
						movePageMachine.execute();
					}
					return false;
				}
			});
			moveNoteDialog.setTitle(m_context.getResources().getString(R.string.select_page));
			moveNoteDialog.setView(listView);
			moveNoteDialog.setNegativeButton(m_context.getResources().getString(R.string.add_note_cancel), null);

			dialog = moveNoteDialog.create();
			dialog.show();

			mDialog.dismiss();
		}
	}

	/**
	 * Moves one page into another note. It gives the page that note's book and note id plus a new
	 * sort value, and queues a move action when the target note is on the server.
	 */
	static class MovePageMachine extends AsyncTask<Object, Object, Object>{
		Context m_context = null;
		ProgressDialog mDialog = null;
		int selPageID = -1;
		int selNoteID = -1;

		/**
		 * selNoteID comes first and is the target note; selPageID is the page being moved.
		 * StartMoveMachine passes the tapped row's tag as the note and the chosen page as the
		 * page.
		 */
		public MovePageMachine(Context context, int selNoteID, int selPageID){
			m_context = context;
			this.selPageID = selPageID;
			this.selNoteID = selNoteID;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			String[] projection = new String[]{
					"n_bookid",
					"sn_id",
			};
			// The target note supplies the book id the page must now carry and its server id for
			// the sync action.
			Cursor cur = DBUtilityAP.queryNoteByNoteCID(m_context, selNoteID, projection);
			int newBookID = DBUtilityAP.getFieldID(cur, "n_bookid");
			int snid = DBUtilityAP.getFieldID(cur, "sn_id");
			cur.close();
			String[] projection2 = new String[]{
					"sp_id",
			};
			// The page's server id is read before the update, for use in the sync action.
			cur = DBUtilityAP.queryPageByPageCID(m_context, selPageID, projection2);
			int spid = DBUtilityAP.getFieldID(cur, "sp_id");
			cur.close();

			ContentValues cv = new ContentValues();
			// The page takes a sort value one above the largest in the target note; for example, a
			// note whose highest p_sort is 7 gives the moved page 8.
			cv.put("p_sort", DBUtilityAP.getMaxPageSort(m_context, selNoteID) + 1);
			cv.put("p_bookid", newBookID);
			cv.put("p_noteid", selNoteID);
			DBUtilityAP.updatePageByCID(m_context, cv, selPageID, true);
			// A server move is queued only when the target note has a server id greater than 0.
			// The local move is kept either way.
			if( snid>0){
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(spid), "-1", SyncParameter.SYNC_ACTION_MOVE_PAGE, snid, -1);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}

	/**
	 * Stores a new p_sort for every page of a note from the adapter's current order, then notifies
	 * observers once and queues one sort action for the whole note.
	 */
	static class SortPageMachine extends AsyncTask<Object, Object, Object>{
		Context m_context = null;
		ProgressDialog mDialog = null;
		PageSortAdapter adapter = null;
		int cnid = -1;

		public SortPageMachine(Context context, PageSortAdapter adapter, int cnid){
			this.adapter = adapter;
			this.cnid = cnid;
			m_context = context;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			// Cursor rows are visited in query order, and the adapter maps each row position to
			// its displayed list position.
			Cursor cur = DBUtilityAP.queryPageCursorByNoteID(m_context, cnid);
			int count = cur.getCount();
			cur.moveToFirst();
			while (!cur.isAfterLast()){
				ContentValues cv = new ContentValues();
				// List position 0 gets the highest value. For example, with 3 pages, positions 0,
				// 1 and 2 get p_sort 2, 1 and 0.
				cv.put("p_sort", count-adapter.getListPosition(cur.getPosition())-1);
				DBUtilityAP.updatePageByCID(m_context, cv, cur.getInt(cur.getColumnIndex("cp_id")), false);
				cur.moveToNext();
			}
			cur.close();
			// Observers of the page table are notified once, after all rows are written, not once
			// per row.
			m_context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
			// One sort action keyed by the local note id covers all pages. No server page id is
			// passed.
			QNoteSyncMachine2.addSyncAction(m_context, "-1", String.valueOf(cnid), SyncParameter.SYNC_ACTION_SORT_PAGE, -1, -1);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.sort_loading));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}

	/**
	 * Shows four quality choices and, on OK, rewrites every image URL in the page content to the
	 * matching type. The choices are original, high, middle and low. No option is checked at
	 * first.
	 */
	public static void adjustQualityPage(final Context context, final int pageID){
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.adjust_quality_dialog, null);
		RadioGroup qualityBlock = (RadioGroup)view.findViewById(R.id.quality_select);
		// The localized labels serve as display text, as radio tags and as the keys matched on OK.
		final ArrayList<String> list = new ArrayList<String>();
		final ArrayList<View> itemList = new ArrayList<View>();
		list.add(context.getResources().getString(R.string.img_original));
		list.add(context.getResources().getString(R.string.img_high));
		list.add(context.getResources().getString(R.string.img_middle));
		list.add(context.getResources().getString(R.string.img_low));

		AlertDialog.Builder qualityPageDialogBuilder = new AlertDialog.Builder(context);
		qualityPageDialogBuilder.setPositiveButton(context.getResources().getString(R.string.str_ok), new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The checked row's tag is its label. If none is checked, quality stays null and
				// nothing changes.
				String quality = null;
				for (int i = 0; i < itemList.size(); i++){
					RadioButton btn = (RadioButton) itemList.get(i).findViewById(R.id.img_quality_radio_btn);
					if (btn.isChecked()){
						quality = (String) btn.getTag();
						break;
					}
				}
				if (quality != null) {
					Cursor initCur = DBUtilityAP.queryPageByPageCID(context, pageID);
					initCur.moveToFirst();
					// The current HTML content is read from the database at OK time, so edits
					// saved since the dialog opened are included.
					String p_content = initCur.getString(initCur.getColumnIndex("p_content"));
					initCur.close();
					// Labels map to URL type values: original to "origin", high to "large", middle
					// to "middle" and low to "small".
					if (quality.equals(context.getResources().getString(R.string.img_original))) {
						replaceImageQuality(context, pageID, p_content, "origin");
					} else if (quality.equals(context.getResources().getString(R.string.img_high))) {
						replaceImageQuality(context, pageID, p_content, "large");
					} else if (quality.equals(context.getResources().getString(R.string.img_middle))) {
						replaceImageQuality(context, pageID, p_content, "middle");
					} else if (quality.equals(context.getResources().getString(R.string.img_low))) {
						replaceImageQuality(context, pageID, p_content, "small");
					}
				}
			}
		});

		qualityPageDialogBuilder.setNegativeButton(context.getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		final AlertDialog qualityPageDialog = qualityPageDialogBuilder.create();

		qualityPageDialog.setTitle(context.getResources().getString(R.string.img_quality));
		// Keeps a single choice checked the same way as the link rows in sharePage, detaching
		// itself while unchecking the others.
		OnCheckedChangeListener onChangeListener = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The loop runs to list's size while indexing itemList. Both hold four entries once
			// the build loop below has run.
			for (int i = 0; i < list.size(); i++){
				RadioButton btn = (RadioButton) itemList.get(i).findViewById(R.id.img_quality_radio_btn);
				TextView text = (TextView) itemList.get(i).findViewById(R.id.img_quality_text);
				if(btn != buttonView){
					btn.setOnCheckedChangeListener(null);
					btn.setChecked(false);
					btn.setOnCheckedChangeListener(this);
					text.setSelected(false);
				}else{
					text.setSelected(true);
				}
			}
			}
		};

		// One row per label is inflated, tagged with its label, recorded in itemList and added to
		// the group, with the same listener on every row.
		for (int i = 0; i < list.size(); i++){
			View item = inflater.inflate(R.layout.adjust_quality_item, null);
			TextView linkText = (TextView) item.findViewById(R.id.img_quality_text);
			linkText.setText(list.get(i));
			RadioButton radioBtn = (RadioButton) item.findViewById(R.id.img_quality_radio_btn);
			radioBtn.setTag(list.get(i));
			itemList.add(item);
			radioBtn.setOnCheckedChangeListener(onChangeListener);
			qualityBlock.addView(item);
		}
		qualityPageDialog.setView(view);
		qualityPageDialog.show();
	}

	/**
	 * Replaces the query part of every img src in the page content with "type=" plus the given
	 * quality. It saves the page and queues an edit action only when at least one image was
	 * changed.
	 */
	protected static void replaceImageQuality(Context context, int pageID, String p_content, String imgQuality) {
		boolean hasImg = false;

		if (p_content != null) {
			DomBuilder domBuilder = new DomBuilder();
			Document doc = domBuilder.domBuildFromContent(p_content);
			if (doc != null) {
				NodeList imgNodeList = doc.getElementsByTagName("img");
				for (int i=0; i<imgNodeList.getLength(); i++) {
					NamedNodeMap attr = imgNodeList.item(i).getAttributes();
					if (attr != null) {
						Node srcNode = attr.getNamedItem("src");
						if (srcNode != null) {
							String imgUrl = srcNode.getNodeValue();
							// Everything from the first '?' on is dropped. A src without '?' is
							// kept whole.
							String[] pureImgUrl = imgUrl.split("\\?");
							// For example, "a.png?type=small&x=1" with "large" becomes
							// "a.png?type=large"; any other query parameters are lost.
							imgUrl = pureImgUrl[0] + "?type=" + imgQuality;
							srcNode.setNodeValue(imgUrl);
							hasImg = true;
						}
					}
				}
			}
			// The content is serialized again from the DOM, whether or not any image changed.
			p_content = domBuilder.domtoString(doc);
		}
		// A page without images is left untouched, and no sync action is queued for it.
		if (hasImg) {
			Cursor initCur = DBUtilityAP.queryPageByPageCID(context, pageID);
			initCur.moveToFirst();
			PageInfoData pgInfo = new PageInfoData(initCur);
			pgInfo.setPageContent(p_content);
			DBUtilityAP.updatePageByCID(context, pgInfo, true);
			initCur.close();
			// The edit action carries both the server page id and the local id.
			QNoteSyncMachine2.addSyncAction(context, String.valueOf(DBUtilityAP.queryServerPageId(context, pageID)), String.valueOf(pageID), SyncParameter.SYNC_ACTION_EDIT_PAGE, -1, -1);
		}
	}

	/**
	 * Asks for a password twice, plus a remember option, and starts EncryptPageMachine when both
	 * entries match and are non-empty.
	 */
	public static void encryptPage(final Context context, final int pageID) {
		View dialoglayout = LayoutInflater.from(context).inflate(R.layout.add_encrypt_page_dialog, null);
		final EditText pwd_editText = (EditText) dialoglayout.findViewById(R.id.add_encrypt_page_pwd);
		final EditText pwd_editText_confirm = (EditText) dialoglayout.findViewById(R.id.add_encrypt_page_pwd_confirm);
		final CheckBox remember_password_checkBox = (CheckBox) dialoglayout.findViewById(R.id.remember_password_checkBox);

		Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.encrypt_page));
		builder.setView(dialoglayout);
		builder.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pwd_str = pwd_editText.getText().toString();
				String pwd_str_confirm = pwd_editText_confirm.getText().toString();
				// Checks run in order: mismatch first, then empty. Two empty fields match, so they
				// reach the empty check and show the no-password toast. The builder's button
				// closes the dialog after this handler, so after a toast nothing is sent and the
				// dialog is gone.
				if (!pwd_str.equals(pwd_str_confirm)) {
					Toast.makeText(context, context.getResources().getString(R.string.pwd_not_equal_msg),
							Toast.LENGTH_LONG).show();
				} else if (pwd_str.equals("") || pwd_str_confirm.equals("")) {
					Toast.makeText(context, context.getResources().getString(R.string.noPassword),
							Toast.LENGTH_LONG).show();
				} else {
					// When not remembered, the task stores an empty local code after the server
					// succeeds.
					boolean rememberPassword = false;
					if (remember_password_checkBox.isChecked()) {
						rememberPassword = true;
					}
					EncryptPageMachine machine = new EncryptPageMachine(context, pageID, pwd_str, rememberPassword);
					machine.execute();
				}
			}
		});
		builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Asks for the page password once and starts DecryptPageMachine unless the field is empty.
	 */
	public static void decryptPage(final Context context, final int pageID) {
		View dialoglayout = LayoutInflater.from(context).inflate(R.layout.decrypt_page_dialog, null);
		final EditText pwd_editText = (EditText) dialoglayout.findViewById(R.id.decrypt_page_pwd);

		Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.decrypt));
		builder.setView(dialoglayout);
		builder.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pwd_str = pwd_editText.getText().toString();
				if (pwd_str.equals("")) {
					Toast.makeText(context, context.getResources().getString(R.string.noPassword),
							Toast.LENGTH_LONG).show();
				} else {
					DecryptPageMachine machine = new DecryptPageMachine(context, pageID, pwd_str);
					machine.execute();
				}
			}
		});
		builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Asks for the old password and the new one twice. It starts ChangePagePasswordMachine only
	 * when the new entries match, all three are non-empty, and the new password differs from the
	 * old.
	 */
	public static void changePagePassword(final Context context, final int pageID) {
		View dialoglayout = LayoutInflater.from(context).inflate(R.layout.change_page_password_dialog, null);
		final EditText old_pwd_editText = (EditText) dialoglayout.findViewById(R.id.old_pwd);
		final EditText pwd_editText = (EditText) dialoglayout.findViewById(R.id.new_pwd);
		final EditText pwd_editText_confirm = (EditText) dialoglayout.findViewById(R.id.new_pwd_confirm);
		final CheckBox remember_password_checkBox = (CheckBox) dialoglayout.findViewById(R.id.remember_password_checkBox);

		Builder builder = new AlertDialog.Builder(context);
		// This dialog reuses the encrypt-page title string.
		builder.setTitle(context.getResources().getString(R.string.encrypt_page));
		builder.setView(dialoglayout);
		// Focus is requested before the dialog is shown, so the old-password field is the one
		// active when it opens.
		old_pwd_editText.requestFocus();
		builder.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String old_pwd_str = old_pwd_editText.getText().toString();
				String pwd_str = pwd_editText.getText().toString();
				String pwd_str_confirm = pwd_editText_confirm.getText().toString();
				// Check order: new entries mismatch, then any field empty, then old equal to new.
				// For example, old "a" with new "a" and "a" passes the first two checks and fails
				// the third.
				if (!pwd_str.equals(pwd_str_confirm)) {
					Toast.makeText(context, context.getResources().getString(R.string.pwd_not_equal_msg),
							Toast.LENGTH_LONG).show();
				} else if (old_pwd_str.equals("") || pwd_str.equals("") || pwd_str_confirm.equals("")) {
					Toast.makeText(context, context.getResources().getString(R.string.noPassword),
							Toast.LENGTH_LONG).show();
				} else if (old_pwd_str.equals(pwd_str)) {
					Toast.makeText(context, context.getResources().getString(R.string.old_pwd_equals_new_pwd),
							Toast.LENGTH_LONG).show();
				} else {
					boolean rememberPassword = false;
					if (remember_password_checkBox.isChecked()) {
						rememberPassword = true;
					}
					ChangePagePasswordMachine machine = new ChangePagePasswordMachine(context, pageID, old_pwd_str, pwd_str, rememberPassword);
					machine.execute();
				}
			}
		});
		builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Starts a restore of one page, given its local id. The Context must be a TabletMainActivity.
	 */
	public static void restorePage(Context context, int pageId) {
		RestorePageMachine machine = new RestorePageMachine(context, pageId);
		machine.execute();
	}

	/**
	 * Restores all pages on the server and then refreshes the note list of the book with the given
	 * local id. The Context must be a TabletMainActivity.
	 */
	public static void restoreAllPage(Context context, int cbid) {
		RestoreAllPageMachine machine = new RestoreAllPageMachine(context, cbid);
		machine.execute();
	}

	/**
	 * Encrypts a page on the server with the given code. On success it stores the code locally, or
	 * an empty code when it is not to be remembered, and the new version.
	 */
	private static class EncryptPageMachine extends AsyncTask<Object, Object, Object>{
		Context m_context = null;
		ProgressDialog mDialog = null;
		String encrypt_code = null;
		boolean rememberPassword = false;
		int cpid;

		public EncryptPageMachine(Context context, int pageid, String encrypt_code, boolean rememberPassword){
			cpid = pageid;
			m_context = context;
			this.encrypt_code = encrypt_code;
			this.rememberPassword = rememberPassword;
		}

		@Override
		protected Object doInBackground(Object... params) {
			int retVal = -100;
			GlobalSettingsApplication loginInfo;

			// The application is taken from an Activity, or from a Service when the context is not
			// an Activity.
			try{
				loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
			}catch (ClassCastException e){
				loginInfo =  (GlobalSettingsApplication)((Service)m_context).getApplication();
			}

			// Without a logged-in user the result is -2, which shows the connection-failure toast.
			if (loginInfo != null && loginInfo.getUser_2() != null) {
				Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, cpid);
				int pageSID = DBUtilityAP.getFieldID(cur, "sp_id");
				String sid = loginInfo.getUser_2().getSid();
				// Pages with a negative server id are skipped. The result stays -100 and
				// onPostExecute shows nothing for it.
				if (pageSID >= 0) {
					PageApi pageApi = new PageApi(loginInfo.getHost());
					// The last argument true asks the server to encrypt. DecryptPageMachine passes
					// false to the same call.
					ReturnMessage<?> pageMsg = pageApi.encrypt(sid, pageSID, encrypt_code, true);
					retVal = pageMsg.getStatus();
					if(retVal == 0) {
						// A code that should not be remembered is replaced by an empty string
						// before the local update, so only the server keeps it.
						if (!rememberPassword) {
							encrypt_code = "";
						}
						DBUtilityAP.updateEncryptPageByServerPageId(m_context, pageSID, encrypt_code);
						ContentValues cv = new ContentValues();
						cv.put("p_ver", pageMsg.getVer());
						// The version returned by the server is saved, and the page table
						// observers are notified so lists refresh.
						DBUtilityAP.updatePageBySID(m_context, cv, pageSID, true);
						m_context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
					}
				}
				cur.close();
			} else {
				retVal = -2;
			}

			return retVal;
		}

		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
			// Only -2, 0 and 103 produce a toast. Any other result, such as -100 or another server
			// status, only dismisses the spinner.
			switch ((Integer)result) {
			case -2:
				Toast.makeText(m_context, m_context.getResources().getString(R.string.connect_nas_fail), Toast.LENGTH_LONG).show();
				break;
			case 0:
				Toast.makeText(m_context, m_context.getResources().getString(R.string.successfully_encrypted), Toast.LENGTH_LONG).show();
				break;
			case 103:
				Toast.makeText(m_context, m_context.getResources().getString(R.string.error_pwd), Toast.LENGTH_LONG).show();
				break;
			}
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}

	/**
	 * Decrypts a page on the server. It then clears the local code and flag and, if the page can
	 * be read back, refreshes its summary and cover from the server.
	 */
	private static class DecryptPageMachine extends AsyncTask<Object, Object, Object>{
		Context m_context = null;
		ProgressDialog mDialog = null;
		String encrypt_code = null;
		int cpid;

		public DecryptPageMachine(Context context, int pageid, String encrypt_code){
			cpid = pageid;
			m_context = context;
			this.encrypt_code = encrypt_code;
		}

		@Override
		protected Object doInBackground(Object... params) {
			int retVal = -100;
			GlobalSettingsApplication loginInfo;

			try{
				loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
			}catch (ClassCastException e){
				loginInfo =  (GlobalSettingsApplication)((Service)m_context).getApplication();
			}

			if (loginInfo != null && loginInfo.getUser_2() != null) {
				Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, cpid);
				int pageSID = DBUtilityAP.getFieldID(cur, "sp_id");
				String sid = loginInfo.getUser_2().getSid();
				if (pageSID >= 0) {
					PageApi pageApi = new PageApi(loginInfo.getHost());
					// Same call as encryption, with false to remove it.
					ReturnMessage<?> pageMsg = pageApi.encrypt(sid, pageSID, encrypt_code, false);
					retVal = pageMsg.getStatus();
					if(retVal == 0) {
						// The page is read again after decryption because its summary and cover
						// can now be served.
						ReturnMessage<ReadPageOutput> pageInfoMsg = pageApi.read(sid, pageSID);
						ReadPageOutput pgOutput = pageInfoMsg.getData();

						ContentValues cv = new ContentValues();
						cv.put("p_ver", pageMsg.getVer());
						cv.put("p_encrypt_code", "");
						cv.put("p_encrypt", 0);
						// The summary and cover are written only when the read succeeded. The
						// version, code and flag are cleared in any case.
						if(pageInfoMsg.getStatus() == 0){
							cv.put("p_summary", pgOutput.getSummary());
							cv.put("p_cover_url", pgOutput.getCover_url());
						}
						DBUtilityAP.updatePageBySID(m_context, cv, pageSID, true);
						m_context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
					}
				}
				cur.close();
			} else {
				retVal = -2;
			}

			return retVal;
		}

		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
			switch ((Integer)result) {
			case -2:
				Toast.makeText(m_context, m_context.getResources().getString(R.string.connect_nas_fail), Toast.LENGTH_LONG).show();
				break;
			case 0:
				Toast.makeText(m_context, m_context.getResources().getString(R.string.successfully_decrypted), Toast.LENGTH_LONG).show();
				break;
			case 103:
				Toast.makeText(m_context, m_context.getResources().getString(R.string.error_pwd), Toast.LENGTH_LONG).show();
				break;
			}
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}

	/**
	 * Changes a page's password on the server. On success it stores the new code locally, or an
	 * empty one when not remembered, together with the new version.
	 */
	private static class ChangePagePasswordMachine extends AsyncTask<Object, Object, Object>{
		Context m_context = null;
		ProgressDialog mDialog = null;
		String password = null;
		String new_password = null;
		boolean rememberPassword = false;
		int cpid;

		public ChangePagePasswordMachine(Context context, int pageid, String password, String new_password, boolean rememberPassword){
			cpid = pageid;
			m_context = context;
			this.password = password;
			this.new_password = new_password;
			this.rememberPassword = rememberPassword;
		}

		@Override
		protected Object doInBackground(Object... params) {
			int retVal = -100;
			GlobalSettingsApplication loginInfo;

			try{
				loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
			}catch (ClassCastException e){
				loginInfo =  (GlobalSettingsApplication)((Service)m_context).getApplication();
			}

			if (loginInfo != null && loginInfo.getUser_2() != null) {
				Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, cpid);
				String sid = loginInfo.getUser_2().getSid();
				int pageSID = DBUtilityAP.getFieldID(cur, "sp_id");
				if (pageSID >= 0) {
					PageApi pageApi = new PageApi(loginInfo.getHost());
					// The server checks the old password; status 103 leads to the wrong-password
					// toast.
					ReturnMessage<?> pageMsg = pageApi.set_password(sid, pageSID, password, new_password);
					retVal = pageMsg.getStatus();
					if(retVal == 0) {
						// As in encryption, a password that is not remembered is stored locally as
						// an empty string.
						if (!rememberPassword) {
							new_password = "";
						}
						DBUtilityAP.updateEncryptCodeByServerPageId(m_context, pageSID, new_password);
						ContentValues cv = new ContentValues();
						cv.put("p_ver", pageMsg.getVer());
						DBUtilityAP.updatePageBySID(m_context, cv, pageSID, true);
						m_context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
					}
				}
				cur.close();
			} else {
				retVal = -2;
			}

			return retVal;
		}

		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
			switch ((Integer)result) {
			case -2:
				Toast.makeText(m_context, m_context.getResources().getString(R.string.connect_nas_fail), Toast.LENGTH_LONG).show();
				break;
			case 0:
				Toast.makeText(m_context, m_context.getResources().getString(R.string.successfully_changed_pwd), Toast.LENGTH_LONG).show();
				break;
			case 103:
				Toast.makeText(m_context, m_context.getResources().getString(R.string.error_pwd), Toast.LENGTH_LONG).show();
				break;
			}
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}

	/**
	 * Queues a restore of one page and a metadata dump. No local row is changed here; the sync
	 * machine does the rest.
	 */
	private static class RestorePageMachine extends AsyncTask<Object, Object, Object>{
		Context m_context = null;
		ProgressDialog mDialog = null;
		int mPageID;

		public RestorePageMachine(Context context, int cid){
			mPageID = cid;
			m_context = context;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, mPageID);
			int pageSID = DBUtilityAP.getFieldID(cur, "sp_id");
			// Both actions are queued only for a page with a server id of 0 or more. The restore
			// comes first, then the metadata dump.
			if(pageSID>=0){
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(pageSID), "-1", SyncParameter.SYNC_ACTION_RESTORE_PAGE, -1, -1);
				QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_DUMP_META, -1, -1);
			}
			cur.close();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The context is cast without a check, so this task must run from a
			// TabletMainActivity.
			mDialog.dismiss();
			((TabletMainActivity)m_context).handleSlideDefaultSetting();
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}

	/**
	 * Restores every page on the server in the background, then queues a note-list refresh for the
	 * given book when that book exists on the server.
	 */
	private static class RestoreAllPageMachine extends AsyncTask<Object, Object, Object>{
		Context m_context = null;
		ProgressDialog mDialog = null;
		int cbid;

		public RestoreAllPageMachine(Context context, int cbid) {
			m_context = context;
			this.cbid = cbid;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			GlobalSettingsApplication loginInfo;

			try{
				loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
			}catch (ClassCastException e){
				loginInfo =  (GlobalSettingsApplication)((Service)m_context).getApplication();
			}

			// Returns -2 before any network call when no user is logged in. onPostExecute ignores
			// the result in all cases.
			if (loginInfo == null || loginInfo.getUser_2() == null) {
				return -2;
			}
			PageApi pageApi = new PageApi(loginInfo.getHost());
			// The server call happens directly, not through the sync queue, and its status becomes
			// the task result.
			ReturnMessage<?> pageMsg = pageApi.restoreAll(loginInfo.getUser_2().getSid());
			Cursor cur = DBUtilityAP.queryBookByBookCID(m_context, cbid);
			// The refresh is queued only for a book whose server id is greater than 0, carrying
			// both its server and local ids.
			if (DBUtilityAP.getFieldID(cur, "sb_id")>0) {
				int sid = DBUtilityAP.getFieldID(cur, "sb_id");
				int cid = DBUtilityAP.getFieldID(cur, "cb_id");
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(sid), String.valueOf(cid), SyncParameter.SYNC_ACTION_GET_NOTE_LIST, -1, -1);
			}
			cur.close();
			return pageMsg.getStatus();
		}

		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
			((TabletMainActivity)m_context).handleSlideDefaultSetting();
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}

	/**
	 * Notifies the observers of the book, note, page, tag, to-do and schedule URIs, so every list
	 * bound to them reloads.
	 */
	private static void notifyAllTable(Context m_context){

		m_context.getContentResolver().notifyChange(QNoteProvider.uriBookTable, null);
		m_context.getContentResolver().notifyChange(QNoteProvider.uriNoteTable, null);
		m_context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
		m_context.getContentResolver().notifyChange(QNoteProvider.uriTag, null);
		m_context.getContentResolver().notifyChange(QNoteProvider.uriTodoList, null);
		m_context.getContentResolver().notifyChange(QNoteProvider.uriSchedule, null);
	}

	/**
	 * Saves a new page name locally with a fresh update time and clears the sync-done flag. It
	 * queues an edit action when the page is on the server.
	 */
	private static class RenamePageMachine extends AsyncTask<Object, Object, Object>{
		Context m_context = null;
		ProgressDialog mDialog = null;
		String mPageName = null;
		int settingID = -1;
		int cpId;

		public RenamePageMachine(Context context, String pageName, int id){
			// The setting id is read in the constructor, on the calling UI thread. This needs an
			// Activity context.
			GlobalSettingsApplication loginInfo = (GlobalSettingsApplication)((Activity)context).getApplication();
			settingID = loginInfo.getSettingID();
			mPageName = pageName;
			cpId = id;
			m_context = context;
		}

		@Override
		protected Object doInBackground(Object... params) {

			Cursor pgCur = DBUtilityAP.queryPageByPageCID(m_context, cpId);
			PageInfoData pageInfo = new PageInfoData(pgCur);
			pgCur.close();
			// The update time is stored as milliseconds since the epoch, in text form.
			Long date = new Date().getTime();
			pageInfo.setPageName(mPageName);
			pageInfo.setUpdateTime(String.valueOf(date));
			pageInfo.setSettingID(settingID);
			// Marking the page as not synced keeps it pending until the sync machine uploads it.
			pageInfo.setSyncDone(false);
			DBUtilityAP.updatePageByCID(m_context, pageInfo, true);

			// Only pages with a server id greater than 0 queue the edit action; local-only pages
			// are just updated.
			if (pageInfo.getServerPageID()>0){
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(pageInfo.getServerPageID()), "-1", SyncParameter.SYNC_ACTION_EDIT_PAGE, -1, -1);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
			// The main activity refreshes only when it is the context. Other callers just lose the
			// spinner.
			if(m_context instanceof TabletMainActivity)
				((TabletMainActivity)m_context).handleSlideDefaultSetting();
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}

	/**
	 * Deletes a page locally and queues a remove action for its server copy.
	 */
	private static class DeletePageMachine extends AsyncTask<Object, Object, Object>{
		Context m_context = null;
		ProgressDialog mDialog = null;
		int mPageID;

		public DeletePageMachine(Context context, int cid){
			mPageID = cid;
			m_context = context;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, mPageID);
			// The server id is read before the local row is deleted, so it is still available for
			// the sync action.
			int pageSID = DBUtilityAP.getFieldID(cur, "sp_id");
			DBUtilityAP.deletePageByPageCID(m_context, mPageID);
			// A server id of 0 or more queues the remove action. Negative ids mean the page never
			// reached the server.
			if(pageSID>=0)
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(pageSID), "-1", SyncParameter.SYNC_ACTION_REMOVE_PAGE, -1, -1);
			cur.close();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
			// Same guarded refresh as RenamePageMachine.
			if(m_context instanceof TabletMainActivity)
				((TabletMainActivity)m_context).handleSlideDefaultSetting();
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}
}
