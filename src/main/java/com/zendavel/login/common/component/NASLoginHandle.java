/*
 * Runs a login to a Server for an Android Activity and reports LOGIN_SUCCESS, LOGIN_FAIL or
 * LOGIN_CANCEL through a LoginEventListener. NASLogin resets the shared state, asks
 * progressDialogHandler to show a progress dialog, and starts a worker thread that gets a Session
 * from SessionManager.acquireSession. On failure, the error code in the shared
 * ErrorHandlingContext picks the next step: a credentials dialog, a certificate confirmation
 * dialog, or a plain failure report. A connection-choice dialog builds one doSelectConnectType per
 * known address and stores it in mSelectMap by list position, and each choice calls NASLogin again
 * with a specific IPInfoItem. The fields newSession, selServer, loginListener, loginThread and
 * loginDialog are shared by the UI thread and the worker, and each new attempt overwrites them.
 */
package com.zendavel.login.common.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.debug.DebugToast;
import com.zendavel.login.servermanager.component.PacketReceivedEvent;
import com.zendavel.login.servermanager.component.PacketReceivedEventParam;
import com.zendavel.login.common.SystemConfig;
import com.zendavel.login.controller.AuthController;
import com.zendavel.login.controller.ServerController;
import com.zendavel.login.controller.common.ErrorHandlingContext;
import com.zendavel.login.interfaces.CvalueToDbForNasLoginHandle;
import com.zendavel.login.onlyappmaintain.WriteToDBMachineForNasLoginHandle;
import com.zendavel.login.servermanager.CommonResource;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.tablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NASLoginHandle {
	public final static int	showconfirmdlg = 1;
	/**
	 * Result codes passed as the first argument of every loginFinished call made here.
	 */
	public final static int	LOGIN_SUCCESS = 50;
	public final static int	LOGIN_FAIL = 51;
	public final static int	LOGIN_CANCEL = 52;
	/**
	 * Message codes handled by progressDialogHandler. SHOW offers a button for choosing another
	 * connection. SHOW_NO_CHOICES_CONNECTION hides that button. DISMISS closes whatever
	 * loginDialog is open.
	 */
	private final static int PROGRESS_DIALOG_SHOW = 1;
	private final static int PROGRESS_DIALOG_DISMISS = 2;
	private final static int PROGRESS_DIALOG_SHOW_NO_CHOICES_CONNECTION = 3;
	/**
	 * Holds the one dialog this handle currently shows, either the progress dialog or the
	 * connection-choice list. Code that opens a new one dismisses the old one first.
	 */
	private AlertDialog	 loginDialog = null;
	
	/**
	 * Shared by every attempt and passed into SessionManager. It carries the error code, cancel
	 * flag, break flag and process time that the worker and the dialogs read.
	 */
	private ErrorHandlingContext mErrorHandlingContext = new ErrorHandlingContext();

	private View view = null;
	EditText userNameEditText = null;
	EditText userPasswordEditText = null;
	/**
	 * The credentials dialog, used by both showEditUserPsdDlg overloads. Opening a new one
	 * dismisses the previous one, so at most one is shown.
	 */
	private Dialog editdialog = null;

	AlertDialog	ipchangedialog = null;
	Boolean		mHostIsLan = false;
	/**
	 * Set to false when the user declines the detected IP. After that, a later "yes" no longer
	 * adds newIP to the server's local IP map.
	 */
	boolean		useNewIP = true;
	AlertDialog  alertChoiceDlg = null;

	/**
	 * The server of the current attempt. NASLogin and the three-argument showEditUserPsdDlg
	 * replace it, and the handler, the dialogs and every connect type read it.
	 */
	Server selServer = null;
	LoginEventListener loginListener = null;
	
	/**
	 * Replaced with a fresh Session at the start of each NASLogin, then with whatever
	 * acquireSession returns. It is the session handed to every loginFinished call.
	 */
	Session newSession = null;
	private static final String LOGIN_HOST_NAME_INFO = "host_name";
	private static final String LOGIN_METHOD = "login_method";
	String newIP = "";
	private Handler handler = new Handler();
	/**
	 * Maps a row position in the connection-choice list to the action for that row.
	 * createConnectionDialog fills it in the same order as the adapter rows, so a clicked position
	 * finds its action.
	 */
	private HashMap<Integer, doSelectConnectType> mSelectMap = new HashMap<Integer, doSelectConnectType>();
	/**
	 * Set when a progress dialog is inflated. LoginServerStatusListener writes connection-type
	 * updates into it.
	 */
	TextView mTextViewConnectionType = null;
	TextView mTextViewConnectTo = null;
	private Context mContext;
	/**
	 * The worker of the latest NASLogin. It is interrupted when a newer attempt starts or the user
	 * cancels.
	 */
	private Thread loginThread;
	/**
	 * Wall-clock bounds of one attempt. For example, a start of 1000 and an end of 3500 are logged
	 * and stored in the context as 2500 ms.
	 */
	private long mStartTime = 0;
	private long mEndTime = 0;
	
	/**
	 * Substrings searched in the host and the cloud name to decide how NASLogin connects and which
	 * rows the choice dialog offers.
	 */
	public static final String MYQNAPCLOUD_LOWER_CASE = "myqnapcloud";
	public static final String MYCLOUDNAS_LOWER_CASE = "mycloudnas";
	/**
	 * Appended in NASLogin to a non-empty host that has no dot.
	 */
	protected static final CharSequence MYQNAPCLOUD_FULL_PATH = ".myqnapcloud.com";
	private CvalueToDbForNasLoginHandle mCvalueToDbForNasLoginHandle;

	/**
	 * Registers a status listener so connection-type text and toasts follow the login's progress.
	 * It also registers a database writer that the credentials dialogs use to store a user name
	 * and password. Every dialog method casts ctx to Activity, so ctx must be one.
	 */
	public NASLoginHandle(Context ctx, Server theServer)
	{
		mContext = ctx;
		selServer = theServer;
		mErrorHandlingContext.setLoginStatusListener(new LoginServerStatusListener());
		mCvalueToDbForNasLoginHandle = new CvalueToDbForNasLoginHandle();
		mCvalueToDbForNasLoginHandle.register(new WriteToDBMachineForNasLoginHandle(mContext));
	}
	
	/**
	 * The guard means repeated calls cancel the context only once.
	 */
	public void cancel() {
		if (!mErrorHandlingContext.isCancelled()) {
			mErrorHandlingContext.cancel();
		}
	}
	
	/**
	 * The code set on the shared context by the last attempt. NASLogin compares it with
	 * ErrorCode.LOGIN_SUCCESS to decide success.
	 */
	public int getErrorCode() {
		return mErrorHandlingContext.getErrorCode();
	}
	
	/**
	 * Milliseconds stored by the worker when the last attempt finished, whether it succeeded or
	 * failed.
	 */
	public long getLoginProcessTime() {
		return mErrorHandlingContext.getLoginProcessTime();
	}

	public void stopUDPthread(){
	}

	/**
	 * Ends the flow as cancelled when a listener is present. Both credentials dialogs call it when
	 * input validation fails.
	 */
	private void alarm(LoginEventListener listener, String message, int btnString, boolean retFail, View view){
		if(listener != null){
			listener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
		}
	}
	
	/**
	 * Runs on its own thread. It shows the progress dialog, asks AuthController to enable file
	 * station for newSession using the shared context, then reports LOGIN_SUCCESS with that
	 * session and context. The listener must not be null.
	 */
	public void enableWFM(final LoginEventListener listener) {
		Thread startEnableWFMThread = new Thread() {
			@Override
			public void run() {
				progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
				AuthController.enableFileStation(newSession, mErrorHandlingContext);
				listener.loginFinished(LOGIN_SUCCESS, newSession, mErrorHandlingContext);
			}
		};
		startEnableWFMThread.start();
	}
	
	/**
	 * Confirmation posted to the UI thread. OK starts enableWFM. Cancel removes newSession from
	 * SessionManager and reports LOGIN_CANCEL.
	 */
	protected void showWFSEnableConfirmDlg(final LoginEventListener listener, final Server server, final String message) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(mContext).setMessage(message).setPositiveButton(mContext.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						enableWFM(listener);
					}
				}).setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SessionManager.getSingletonObject().removeSession(newSession);
						listener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
					}
				}).create().show();
			}
		});
	}

	/**
	 * Offers two follow-ups after a failed connection. The Back key dismisses the dialog and
	 * reports LOGIN_CANCEL instead.
	 */
	protected void showConnectErrorDlg(final LoginEventListener listener, final Server server) {
		final Server serverNew = server;
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				CharSequence[] choices = {
						mContext.getResources().getString(R.string.str_other_connection),
						mContext.getResources().getString(R.string.str_edit_user_pwd)
				};
				AlertDialog.Builder choiceDialog =  new AlertDialog.Builder(mContext);

				choiceDialog
				.setTitle(
						mContext.getResources().getString(R.string.str_connect_fail_recommend_you_use_other_connection))
				.setItems(choices, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int item) {
						dialogInterface.dismiss();
						// Item indexes follow the order of the choices array: 0 opens the
						// connection list, 1 opens the credentials dialog.
						switch (item) {
						case 0:
							showSelectConnectDlg(listener, serverNew);
							break;
						case 1:
							showEditUserPsdDlg(listener, serverNew);
							break;
						}
					}
				});
				choiceDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						DebugLog.log("onKey() called");
						
						if(keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							if(listener != null){
								listener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
							}
						}					
						// Returning false leaves the key event unconsumed, so default handling
						// still runs after the cancel report.
						return false;
					}
				});
				AlertDialog alertDlg = choiceDialog.create();
				alertDlg.show();

			}
		});

	}

	/**
	 * Asks whether to use newIP. Yes retries directly at that address on selServer's port. No
	 * either offers the connection list, when the server holds more than one candidate, or reports
	 * LOGIN_FAIL.
	 */
	protected void showIPchangeDlg(final LoginEventListener listener, final Server server) {
		final Server serverNew = server;
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(mContext.getResources().getString(R.string.str_ip_change_detected_whether_to_connect_with_the_new_ip, newIP))
				.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						if (useNewIP && ! newIP.equals("")) {
							// The IP is stored as both key and value, so adding it again does not
							// create a duplicate entry.
							serverNew.getLocalIP().put(newIP, newIP);
						}
						// Both connect lists held by the server are cleared before the retry, so
						// entries from earlier attempts do not carry over.
						serverNew.CleanAlreadyConnectList();
						serverNew.CleanConnectList();
						// Uses the same trailing arguments as doConnectLanIP (-1, 1, 1, true), so
						// the retry is built like a LAN-IP choice.
						IPInfoItem LanItem = new IPInfoItem(newIP,
								selServer.getPort(),
								-1,
								1,
								1,
								true);
						NASLogin(listener, serverNew, LanItem, mErrorHandlingContext, false);
					}
				})
				.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						useNewIP = false;
						dialog.dismiss();
						// More than one entry means there is still another connection to choose
						// from.
						if (serverNew.GetConnectList().size() > 1) {
							showSelectConnectDlg(listener, serverNew);
						}
						else {
							if(listener != null) {
								listener.loginFinished(LOGIN_FAIL, newSession, mErrorHandlingContext);
							}
						}
					}
				});
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							if(listener != null){
								listener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
							}
						}					
						return false;
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}
	
	/**
	 * Credentials dialog shown after a wrong user name or password. It pre-fills the user name
	 * from selServer and leaves the password blank. The remember box is unchecked only when the
	 * server's flag is "0". Done saves the input and restarts an automatic login.
	 */
	protected void showEditUserPsdDlg(final LoginEventListener listener, final Server server) {
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LayoutInflater layoutInflater
				= (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View customDialogView = layoutInflater.inflate(R.layout.edit_user_psd, null);	
				// Closes any credentials dialog that is still open, from either overload, before
				// building a new one.
				if (editdialog != null) {
					editdialog.dismiss();
					editdialog = null;
				}
				editdialog = new Dialog(mContext);
				editdialog.setContentView(customDialogView);
				editdialog.setTitle(mContext.getResources().getString(R.string.wrongUsernameorPassword));
				userNameEditText = (EditText)editdialog.findViewById(R.id.user_name_edit);
				userPasswordEditText = (EditText)editdialog.findViewById(R.id.userPWD_edit);
				Button btnDone = (Button)editdialog.findViewById(R.id.manual_ok_button);
				userNameEditText.setText(selServer.getUsername());
				userPasswordEditText.setText("");
				final CheckBox	rememberMeCheckBox = (CheckBox)editdialog.findViewById(R.id.rememberCheckbox);
				if(server.getDoRememberPassword().equals("0")){
					rememberMeCheckBox.setChecked(false);
				}else{
					rememberMeCheckBox.setChecked(true);
				}
				btnDone.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						String errorMessage = "";
						String userName = "";
						String userPassword = "";
						boolean checkFlag = true;
						// The user name must be non-empty. An empty password is accepted and kept
						// as "". The password check fails only when its edit view is missing.
						if ((userNameEditText != null) && (String.valueOf(userNameEditText.getText()).length() > 0)) {
						    userName = String.valueOf(userNameEditText.getText());
						}else{
							errorMessage = errorMessage + mContext.getResources().getString(R.string.noUsername) + "\n";
							checkFlag = false;
						}

						if (userPasswordEditText != null) {
							if (String.valueOf(userPasswordEditText.getText()).length() > 0) {
								userPassword = String.valueOf(userPasswordEditText.getText());
							}else{
								userPassword = "";
							}
						}else{
							errorMessage = errorMessage + mContext.getResources().getString(R.string.noPassword) + "\n";
							checkFlag = false;
						}
						// Credentials are written for the server passed in here, and again for
						// selServer below. When NASLogin's code-3 branch opens this dialog, the
						// two are the same object.
						if (checkFlag) {
							mCvalueToDbForNasLoginHandle.writeDataToDB(server, userName, userPassword);
						}
						// The dialog is dismissed before either outcome, so the failure path
						// leaves nothing on screen.
						editdialog.dismiss();
						if(checkFlag){
							if(rememberMeCheckBox.isChecked()){
								selServer.setRememberPassword("1");
							}else{
								selServer.setRememberPassword("0");
							}
							mCvalueToDbForNasLoginHandle.writeDataToDB(selServer, userName, userPassword);
							selServer.setUsername(userName);
						    selServer.setPassword(userPassword);
							
							// Updates the stored copy found by ID. If no stored server has that
							// ID, only the in-memory selServer changes.
							ServerController controller = CommonResource.getServerController();
							Server oldServer = controller.getServer(selServer.getID());
							if(oldServer != null){
								oldServer.setUsername(userName);
								oldServer.setPassword(userPassword);
								controller.updateServer(selServer.getID(), oldServer);
							}
							if(mErrorHandlingContext != null) {
								// Clears the failed attempt's state so its stale error code cannot
								// decide the next attempt.
								mErrorHandlingContext.reset();
							}
							selServer.CleanAlreadyConnectList();
							selServer.CleanConnectList();
							// An IPInfoItem whose address is empty makes NASLogin take its
							// host-based branch instead of a fixed address.
							NASLogin(listener, selServer, new IPInfoItem(), mErrorHandlingContext, false);
						}
						else{
							// A validation failure ends the flow as cancelled.
							alarm(listener, errorMessage, R.string.str_ok, false, view);
						}
					}
				});
				// Back dismisses the dialog and reports LOGIN_CANCEL without saving anything.
				editdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog,
							int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							if(listener != null){
								listener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
							}
						}
						return false;
					}
				});
				editdialog.show();
			}
		});
	}

	/**
	 * The map is cleared on the calling thread before the rebuild is posted to the UI thread. The
	 * rebuild uses loginListener and selServer, not the arguments.
	 */
	protected void showSelectConnectDlg(final LoginEventListener listener, final Server server) {
		mSelectMap.clear();
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				createConnectionDialog();
			}
		});
	}
	
	/**
	 * Posts the dismiss so it runs through progressDialogHandler rather than on the caller's
	 * thread.
	 */
	public void disableProgressDialog() {
		progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
	}

	/**
	 * Starts NASLogin, which returns once its worker is started. Then, when the server has a
	 * non-empty MAC0, it passes the first local IP value met while iterating the map to
	 * SystemConfig.getConnectiveType. Any exception is printed and not rethrown.
	 */
	public void NASLoginWithUDP(LoginEventListener listener, Server server, IPInfoItem connectAddr, Boolean isFirstLogin) {
		try {
			NASLogin(listener, server, connectAddr, mErrorHandlingContext, isFirstLogin);
			if (! server.getMAC0().isEmpty()) {
				String strLan = "";
				if (server.getLocalIP().size() > 0) {
					for (Map.Entry<String, String> ipList : server.getLocalIP().entrySet()) {
						// Only the first value seen is kept, and the map's iteration order decides
						// which one that is.
						if (strLan.isEmpty()){
							strLan = ipList.getValue();
						}
					}
				}
				if (! strLan.equals("")) {
				    SystemConfig.getConnectiveType(strLan);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so two calls cannot interleave the reset-and-start steps. It returns right
	 * after starting the worker and does nothing for a null server. isFirstLogin picks the
	 * progress dialog without the "other connection" button.
	 */
	public synchronized void NASLogin( final LoginEventListener listener, final Server server, final IPInfoItem connectAddr, final ErrorHandlingContext ctx, Boolean isFirstLogin) {
		if (server != null) {
			try {
				mStartTime = System.currentTimeMillis();
				if(isFirstLogin) {
					progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW_NO_CHOICES_CONNECTION);
				}
				else {
					progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
				}
				// Cancels the context so an earlier worker sees it as cancelled and reports
				// nothing. Every caller here passes mErrorHandlingContext, so resetCancel below
				// re-arms the same context for this attempt.
				if(ctx != null) {
					ctx.cancel();
				}
				// Interrupts any earlier worker and drops the reference before a new one is built.
				if(loginThread != null){
					loginThread.interrupt();
					loginThread = null;
				}
	
				newSession = new Session();
				// Clears the break and cancel flags so the new worker's final isCancelled check
				// reflects only this attempt.
				mErrorHandlingContext.setBreakFlag(false);
				mErrorHandlingContext.resetCancel();
				// Stored in fields so the handler, the dialogs and the connect types all act on
				// this attempt's server and listener.
				selServer = server;
				loginListener = listener;
				loginThread = new Thread() {
					@Override
					public void run() {
						try {
							IPInfoItem tempConnectAddr = connectAddr;
							// With a specific address, that address is tried first. A null session
							// or an empty sid falls back to automatic acquisition with the flag
							// set to true.
							if( tempConnectAddr != null && !tempConnectAddr.getAddress().isEmpty()) {
								newSession = SessionManager.getSingletonObject().acquireSession(selServer, tempConnectAddr, mErrorHandlingContext);
								if( newSession == null || newSession.getSid().length() <= 0 ) {
									newSession = SessionManager.getSingletonObject().acquireSession(selServer, mErrorHandlingContext, true);
								}
							}
							else {
								// Whitespace is removed, and a non-empty host with no dot gets
								// MYQNAPCLOUD_FULL_PATH appended. For example, " nas 1 " becomes
								// "nas1" plus that suffix, while a host that has a dot is kept as
								// it is.
								String inputHostTemp = selServer.getHost().replaceAll("\\s","");
								//check input host contain .myqnapcloud.com
								int occurance = inputHostTemp.indexOf(".");
								if (occurance == -1 && !inputHostTemp.isEmpty()) {
									if(!inputHostTemp.contains(MYQNAPCLOUD_FULL_PATH)) {
										inputHostTemp = inputHostTemp + MYQNAPCLOUD_FULL_PATH;
									}
								}
								// A host containing MYQNAPCLOUD_LOWER_CASE in any case, or any
								// local IP, external IP, cloud name or DDNS on the server, selects
								// automatic acquisition. Otherwise the worker connects straight to
								// host and port. Each getter must return non-null.
								if (selServer.getHost().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)
										|| selServer.getLocalIP().size() != 0
										|| !selServer.getExternalIP().equals("")
										|| !selServer.getMycloudnas().equals("")
										|| !selServer.getDDNS().equals(""))
								{
									newSession = SessionManager.getSingletonObject().acquireSession(selServer, mErrorHandlingContext, true);
								}
								else {
									// Uses 0 as the fourth argument, which differs from the values
									// the connect types use (1, 2, 3, 4, 7).
									IPInfoItem HostItem = new IPInfoItem(selServer.getHost(), selServer.getPort(), -1, 0, 1, true);
									newSession = SessionManager.getSingletonObject().acquireSession(selServer, HostItem, mErrorHandlingContext);
								}
							}
							// When a newer NASLogin or a Cancel button cancelled the context, the
							// worker reports nothing. Whoever cancelled has already reported or
							// will report.
							if( !mErrorHandlingContext.isCancelled() ) {
								/* Close Dlg */
								progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
								// Success needs all three: a non-null session, a non-empty sid,
								// and the error code ErrorCode.LOGIN_SUCCESS.
								if( newSession != null && newSession.getSid().length() > 0 && mErrorHandlingContext.getErrorCode() == ErrorCode.LOGIN_SUCCESS ) {
									mEndTime = System.currentTimeMillis();
									DebugLog.log("[Analysis] Login time: " + (mEndTime - mStartTime) + "ms");
									mErrorHandlingContext.setLoginProcessTime(mEndTime - mStartTime);
									loginListener.loginFinished(LOGIN_SUCCESS, newSession, mErrorHandlingContext);
								} else {
									mEndTime = System.currentTimeMillis();
									DebugLog.log("[Analysis] Login time failed: " + (mEndTime - mStartTime) + "ms");
									mErrorHandlingContext.setLoginProcessTime(mEndTime - mStartTime);
									// The failed session carries the server so the listener can
									// see which server the failure belongs to.
									newSession.setServer(selServer);
									String strErrorMsg;
									// Codes 1 and 11 and any unlisted code report LOGIN_FAIL. Code
									// 3 opens the credentials dialog and code 41 opens the
									// certificate dialog. In those two cases the listener is
									// called later, by the dialog's buttons.
									switch(mErrorHandlingContext.getErrorCode()) {
									case 1:
									case 11:
										loginListener.loginFinished(LOGIN_FAIL, newSession, mErrorHandlingContext);
										break;
									case 3:
										strErrorMsg = mContext.getResources().getString(R.string.wrongUsernameorPassword);
										showEditUserPsdDlg(loginListener, selServer);									
										break;
									case 41:
										strErrorMsg = mContext.getResources().getString(R.string.cannot_confirm_address_is_secure);
										// Because an empty last address is passed, the confirm
										// handler's choice depends on which of the server's
										// address fields are also empty.
										String strCurAddress = "";
										showVerifyCertificateConfirmDlgV2(listener, selServer, strErrorMsg, strCurAddress);
										break;
									default:
										strErrorMsg = mContext.getResources().getString(R.string.loginFail);
										loginListener.loginFinished(LOGIN_FAIL, newSession, mErrorHandlingContext);
										break;
									}
								}
							}
						} catch (Exception e) {
							// An exception in the worker is printed and swallowed, and no
							// loginFinished call is made for that attempt.
							e.printStackTrace();
						}
					}
				};
				loginThread.start();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Asks the user to accept a certificate that could not be verified. Confirm clears the
	 * already-connect list, marks the SSL certificate as passed, and reconnects using the connect
	 * type whose address matches lastAddress. Cancel or Back reports LOGIN_CANCEL.
	 */
	private void showVerifyCertificateConfirmDlgV2(final LoginEventListener listener, final Server server, final String message, final String lastAddress) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder
				.setMessage(message)
				.setPositiveButton(R.string.ssl_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

						server.CleanAlreadyConnectList();
						server.setSslCertificatePass(true);
						// Matches are tried in this order: DDNS, external IP, then one of three
						// fixed names compared without case. Any of those three uses
						// doConnectTUTK.
						if(lastAddress.equals(server.getDDNS())) {
							new doConnectDDNS(listener, lastAddress).connect();
						}
						else if(lastAddress.equals(server.getExternalIP())) {
							new doConnectExternal(listener, lastAddress).connect();
						}
						else if(lastAddress.equalsIgnoreCase("127.0.0.1")||lastAddress.equalsIgnoreCase("CloudLink")||lastAddress.equalsIgnoreCase("CloudLinkRetry")){
							new doConnectTUTK(listener).connect();
						}else{
							// A non-empty address is matched against each local IP value and then
							// the host. An empty address goes straight to doAutoConnect.
							if(!lastAddress.isEmpty()) {
								for (Map.Entry<String, String> ipList : server.getLocalIP().entrySet()) {
									if (lastAddress.equals(ipList.getValue())) {
										new doConnectLanIP(listener, lastAddress).connect();
										// Returning here stops doAutoConnect below from also
										// starting a login.
										return;
									}
								}
								if(lastAddress.equals(server.getHost())) {
									new doConnectHost(listener, lastAddress).connect();
									return;
								}
							}
							new doAutoConnect(listener).connect();
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						if(listener != null) {
							if (listener != null) {
								listener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
							}
						}
					}
				});
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							if(listener != null){
								listener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
							}
						}
						return false;
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}
	/**
	 * Receives status callbacks from the shared context, possibly on the worker thread, so every
	 * UI change is posted with runOnUiThread. A null text view (before any progress dialog) or a
	 * null type is ignored.
	 */
	class LoginServerStatusListener implements LoginStatusListener {

		@Override
		public void notifyConnectionTypeChange(final String connectionType) {
			((Activity) mContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(mTextViewConnectionType != null) {
						if(connectionType != null) {
							mTextViewConnectionType.setText(connectionType);
						}
					}
				}
			});
		}

		@Override
		public void showInformationInToast(final String message) {
			((Activity) mContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					DebugToast.show(mContext, message, Toast.LENGTH_SHORT);
				}
			});
		}
		
	}
	/**
	 * Built with the default constructor, so messages run on the looper of the thread that created
	 * this handle. handleMessage acts only on the main looper, so a handle created off the main
	 * thread ignores every message. Workers post here instead of touching views themselves.
	 */
	private Handler progressDialogHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if(Looper.myLooper() == Looper.getMainLooper()) {
				switch(msg.what) {
				case PROGRESS_DIALOG_SHOW:
				{

					// Any open dialog is replaced, so repeated SHOW messages never stack dialogs.
					if (loginDialog != null && loginDialog.isShowing()) {
						loginDialog.dismiss();
						loginDialog = null;
					}
					View dialog = View.inflate(mContext, R.layout.widget_login_dialog, null);
					String connectTo = String.format(mContext.getResources().getString(R.string.str_ConnectTo), selServer.getName());
					mTextViewConnectTo = (TextView) dialog.findViewById(R.id.textView_Loading);
					mTextViewConnectTo.setText(connectTo);
					Button btnUseOtherConnection = (Button) dialog.findViewById(R.id.button_UseOtherConnection);
					btnUseOtherConnection.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// createConnectionDialog cancels the running attempt itself before it
							// shows the list of connections.
							createConnectionDialog();
						}
					});
					Button btnCancel = (Button) dialog.findViewById(R.id.button_Cancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Cancels in order: context, worker interrupt, dialog, the session in
							// SessionManager, and finally the LOGIN_CANCEL report. The context is
							// cancelled on a separate thread so the click handler does not wait
							// for it.
							stopUDPthread();
							if(mErrorHandlingContext != null) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										mErrorHandlingContext.cancel();	
									}
								}).start();
							}
							loginThread.interrupt();
							if (loginDialog != null && loginDialog.isShowing()) {
								loginDialog.dismiss();
								loginDialog = null;
							}
							if(newSession != null) {
								SessionManager.getSingletonObject().removeSession(newSession);
							}
							loginListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
						}
					});
					
					mTextViewConnectionType = (TextView) dialog.findViewById(R.id.textView_ConnectionType);
					mTextViewConnectionType.setText(mContext.getResources().getString(R.string.str_preparing));
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
					// Not cancelable, so Back cannot close the progress dialog. Only Cancel, the
					// other-connection button or a DISMISS message ends it.
					alertBuilder.setCancelable(false);
					loginDialog = alertBuilder.setView(dialog).show();
					break;
				}
				case PROGRESS_DIALOG_SHOW_NO_CHOICES_CONNECTION: {
					if (loginDialog != null && loginDialog.isShowing()) {
						loginDialog.dismiss();
						loginDialog = null;
					}
					View dialog = View.inflate(mContext, R.layout.widget_login_dialog, null);
					String connectTo = String.format(mContext.getResources().getString(R.string.str_ConnectTo), selServer.getName());
					mTextViewConnectTo = (TextView) dialog.findViewById(R.id.textView_Loading);
					mTextViewConnectTo.setText(connectTo);
					Button btnUseOtherConnection = (Button) dialog.findViewById(R.id.button_UseOtherConnection);
					// Same dialog as SHOW except the other-connection button is hidden and Cancel
					// cancels the context directly on the UI thread.
					btnUseOtherConnection.setVisibility(View.GONE);
					Button btnCancel = (Button) dialog.findViewById(R.id.button_Cancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							stopUDPthread();
							if(mErrorHandlingContext != null) {
								mErrorHandlingContext.cancel();
							}
							loginThread.interrupt();
							if (loginDialog != null && loginDialog.isShowing()) {
								loginDialog.dismiss();
								loginDialog = null;
							}
							if(newSession != null) {
								SessionManager.getSingletonObject().removeSession(newSession);
							}
							loginListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
						}
					});
					
					mTextViewConnectionType = (TextView) dialog.findViewById(R.id.textView_ConnectionType);
					mTextViewConnectionType.setText(mContext.getResources().getString(R.string.str_preparing));
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
					alertBuilder.setCancelable(false);
					loginDialog = alertBuilder.setView(dialog).show();
					break;
				}
				case PROGRESS_DIALOG_DISMISS:
				{
					stopUDPthread();
					if (loginDialog != null && loginDialog.isShowing()) {
						loginDialog.dismiss();
					}
					// The field is cleared even when the dialog was not showing, so the next SHOW
					// starts fresh.
					loginDialog = null;
					break;
				}
				}
			}			
		}
	};
	/**
	 * Wraps each non-null received param in a Message with what 0 and the param as obj.
	 */
	private PacketReceivedEvent mUDPPacketReceivedEvent = new PacketReceivedEvent() {
		@Override
		public void fire(PacketReceivedEventParam param) {
			if( param != null) {

				Message msg = Message.obtain();
				if( msg != null ) {
					msg.what = 0;
					msg.obj = param;
				}
			}
		}
	};
	/**
	 * Connects through the fixed address name "CloudLinkRetry" with an empty port. When the server
	 * remembers the chosen priority, it records 4, the same value passed as the item's fourth
	 * argument.
	 */
	private class doConnectTUTK implements doSelectConnectType {
		LoginEventListener mListener;
		public doConnectTUTK(LoginEventListener listener){
			mListener = listener;
		}
		
		@Override
		public void connect() {
			if( selServer.isRememberLoginFirstPriority()) {
				selServer.setLoginFirstPriority(4);
			}
			IPInfoItem TUTKItem = new IPInfoItem("CloudLinkRetry",
					"",
					-1,
					4,
					3,
					true);
			NASLogin(mListener,selServer, TUTKItem, mErrorHandlingContext, false);
		}
	}

	/**
	 * Connects to the given cloud name on selServer's port. When priority is remembered it records
	 * 3, which matches the item's fourth argument.
	 */
	private class doConnectmyqnapcloud implements doSelectConnectType {
		String mConnectIP = "";
		LoginEventListener mListener;
		public doConnectmyqnapcloud(LoginEventListener listener, String myqnapcloud) {
			mConnectIP = myqnapcloud;
			mListener = listener;
		}
		
		@Override
		public void connect() {
			if( selServer.isRememberLoginFirstPriority()) {
				selServer.setLoginFirstPriority(3);
			}

			IPInfoItem MycloudnasItem = new IPInfoItem(mConnectIP,
					selServer.getPort(),
					-1,
					3,
					2,
					true);
			NASLogin(mListener, selServer, MycloudnasItem, mErrorHandlingContext, false);
		}
	}

	/**
	 * Connects to one LAN IP on selServer's port. When priority is remembered it records 1, which
	 * matches the item's fourth argument.
	 */
	private class doConnectLanIP implements doSelectConnectType {
		String mConnectIP = "";
		LoginEventListener mListener;
		public doConnectLanIP(LoginEventListener listener, String lanIP) {
			mConnectIP = lanIP;
			mListener = listener;
		}
		
		@Override
		public void connect() {
			if( selServer.isRememberLoginFirstPriority()) {
				selServer.setLoginFirstPriority(1);
			}
			IPInfoItem LanItem = new IPInfoItem(mConnectIP,
					selServer.getPort(),
					-1,
					1,
					1,
					true);
			NASLogin(mListener, selServer, LanItem, mErrorHandlingContext, false);
		}
	}

	/**
	 * connect passes a null address, so NASLogin takes its host-based branch, and the remembered
	 * priority is left unchanged.
	 */
	private class doConnectHost implements doSelectConnectType {
		String mConnectIP = "";
		LoginEventListener mListener;
		public doConnectHost(LoginEventListener listener, String host) {
			mConnectIP = host;
			mListener = listener;
		}
		
		@Override
		public void connect() {
			NASLogin(mListener, selServer, null, mErrorHandlingContext, false);
		}
	}

	/**
	 * Connects to the external IP on selServer's port. When priority is remembered it records 2,
	 * which matches the item's fourth argument.
	 */
	private class doConnectExternal implements doSelectConnectType {
		String mConnectIP = "";
		LoginEventListener mListener;
		public doConnectExternal(LoginEventListener listener, String externalip){
			mConnectIP = externalip;
			mListener = listener;
		}
		
		@Override
		public void connect() {
			if( selServer.isRememberLoginFirstPriority()) {
				selServer.setLoginFirstPriority(2);
			}
			IPInfoItem externalItem = new IPInfoItem(mConnectIP,
					selServer.getPort(),
					-1,
					2,
					2,
					true);
			NASLogin(mListener,selServer, externalItem, mErrorHandlingContext, false);
		}
	}

	/**
	 * Connects to the DDNS name on selServer's port. When priority is remembered it records 7, and
	 * the item is built like the external one except for that value.
	 */
	private class doConnectDDNS implements doSelectConnectType {
		String mConnectIP = "";
		LoginEventListener mListener;
		public doConnectDDNS(LoginEventListener listener, String ddns){
			mConnectIP = ddns;
			mListener = listener;
		}
		
		@Override
		public void connect() {
			if( selServer.isRememberLoginFirstPriority()) {
				selServer.setLoginFirstPriority(7);
			}
			IPInfoItem externalItem = new IPInfoItem(mConnectIP,
					selServer.getPort(),
					-1,
					7,
					2,
					true);
			NASLogin(mListener, selServer, externalItem, mErrorHandlingContext, false);
		}
	}

	/**
	 * One action per row of the connection-choice list. Calling connect starts a new NASLogin.
	 */
	public interface doSelectConnectType {
		void connect();
	}
	
	/**
	 * Starts NASLogin with an empty IPInfoItem and leaves the remembered priority unchanged.
	 */
	private class doAutoConnect implements doSelectConnectType {
		LoginEventListener mListener;
		public doAutoConnect(LoginEventListener listener) {
			mListener = listener;
		}
		
		@Override
		public void connect() {
			NASLogin(mListener, selServer, new IPInfoItem(), mErrorHandlingContext, false);
		}
	}
	/**
	 * Cancels like the progress dialog's button, but dismisses through the handler and does not
	 * remove newSession from SessionManager.
	 */
	private DialogInterface.OnClickListener loginCancelButtonListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			stopUDPthread();
			if(mErrorHandlingContext != null) {
				mErrorHandlingContext.cancel();
			}
			loginThread.interrupt();
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);		
			loginListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
		}
	};
	private Runnable waitResultRunnable = new Runnable()
	{
		public void run() 
		{
			stopUDPthread();
		}
	};
	
	/**
	 * Runs the action stored for the clicked row. A position with no entry is ignored by the
	 * bounds check.
	 */
	class ListViewLoginMethodsOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (position < mSelectMap.size()) {
				DebugLog.log("mSelectMap.get(position).connect()");
				mSelectMap.get(position).connect();
			}
		}
	}

	/**
	 * Must run on the UI thread; it is called from runOnUiThread and from a click handler. It
	 * first cancels the running attempt (context on its own thread, worker interrupted) and
	 * replaces loginDialog. Rows are then added in this order: host (unless the server has
	 * duplicate host info), each local IP, cloud name, cloud link, DDNS, external IP.
	 */
	private void createConnectionDialog() {		
		if(mErrorHandlingContext != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {	
					mErrorHandlingContext.cancel();
				}
			}).start();
		}
		if (loginThread != null) {
			loginThread.interrupt();
		}
		if (loginDialog != null && loginDialog.isShowing()) {
			loginDialog.dismiss();
			loginDialog = null;
		}
		View dialog = View.inflate(mContext, R.layout.layout_login_method_dialog, null);
		ListView listViewLoginMethods = (ListView) dialog.findViewById(R.id.listView_LoginMethod);
		listViewLoginMethods.setOnItemClickListener(new ListViewLoginMethodsOnItemClickListener());
		
		// The checkbox flips selServer's remembered-priority setting. The onDismiss listener below
		// saves the change.
		CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkBox_LoginPriority);
		boolean useSelectionPriority = selServer.isRememberLoginFirstPriority();
		checkBox.setChecked(useSelectionPriority);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				DebugLog.log("Login Priority isChecked: " + isChecked);
				if (isChecked) {
					selServer.setRememberLoginFirstPriority(true);
				} else {
					selServer.setRememberLoginFirstPriority(false);
				}
			}
		});
		
		// Each row increments nCount as it is added to both the adapter list and mSelectMap. For
		// example, a host, two LAN IPs and an external IP get positions 0, 1, 2 and 3.
		int nCount = 0;
		ArrayList<HashMap<String, Object>> arrayChoiceList = new ArrayList<HashMap<String, Object>>();
		if( ! selServer.hasDuplicateHostInfo() ) {
			HashMap<String, Object> choiceList = new HashMap<String, Object>();
			choiceList.put(LOGIN_METHOD, mContext.getResources().getString(R.string.str_by_host));
			choiceList.put(LOGIN_HOST_NAME_INFO, selServer.getHost());
			arrayChoiceList.add(choiceList);
			mSelectMap.put(nCount++, new doConnectHost(loginListener, selServer.getHost()));
		}
		// The map's iteration order decides the order of the LAN rows.
		for ( Map.Entry<String, String> entry : selServer.getLocalIP().entrySet()) {
			HashMap<String, Object> choiceList = new HashMap<String, Object>();
			choiceList.put(LOGIN_METHOD, mContext.getResources().getString(R.string.str_by_lan_ip));
			choiceList.put(LOGIN_HOST_NAME_INFO, entry.getValue());
			arrayChoiceList.add(choiceList);
			mSelectMap.put(nCount++, new doConnectLanIP(loginListener, entry.getValue()));
		}

		// The cloud row shows the cloud name when it is set, otherwise the host, and connects to
		// that same value.
		if (! selServer.getMycloudnas().isEmpty()
				|| selServer.getHost().contains(MYQNAPCLOUD_LOWER_CASE)
				|| selServer.getHost().contains(MYCLOUDNAS_LOWER_CASE))
		{
			String mycloudnas;
			if (! selServer.getMycloudnas().isEmpty()) {
				mycloudnas = selServer.getMycloudnas();
			} else {
				mycloudnas = selServer.getHost();
			}
			HashMap<String, Object> choiceList = new HashMap<String, Object>();
			choiceList.put(LOGIN_METHOD, mContext.getResources().getString(R.string.str_by_myqnapcloud));
			choiceList.put(LOGIN_HOST_NAME_INFO, mycloudnas);
			arrayChoiceList.add(choiceList);
			mSelectMap.put(nCount++, new doConnectmyqnapcloud(loginListener, mycloudnas));
		}

		// The cloud-link row's label is the text before the first dot of the cloud name, or of the
		// host when the cloud name is empty. For example, "box" followed by MYQNAPCLOUD_FULL_PATH
		// gives "box".
		if(selServer.getMycloudnas().contains(MYQNAPCLOUD_LOWER_CASE)
				|| selServer.getHost().contains(MYQNAPCLOUD_LOWER_CASE)){
			String cloudnas;
			if (!selServer.getMycloudnas().isEmpty()) {
				cloudnas = selServer.getMycloudnas().substring(0, selServer.getMycloudnas().indexOf("."));
			} else {
				cloudnas = selServer.getHost().substring(0, selServer.getHost().indexOf("."));
			}
			HashMap<String, Object> choiceList = new HashMap<String, Object>();
			choiceList.put(LOGIN_METHOD, mContext.getResources().getString(R.string.str_by_cloudlink));
			choiceList.put(LOGIN_HOST_NAME_INFO, cloudnas);
			arrayChoiceList.add(choiceList);
			mSelectMap.put(nCount++, new doConnectTUTK(loginListener));
		}
		if (! selServer.getDDNS().isEmpty()) {
			HashMap<String, Object> choiceList = new HashMap<String, Object>();
			choiceList.put(LOGIN_METHOD, mContext.getResources().getString(R.string.str_by_ddns));
			choiceList.put(LOGIN_HOST_NAME_INFO, selServer.getDDNS());
			arrayChoiceList.add(choiceList);
			mSelectMap.put(nCount++, new doConnectDDNS(loginListener, selServer.getDDNS()));
		}
		if (! selServer.getExternalIP().isEmpty()) {
			HashMap<String, Object> choiceList = new HashMap<String, Object>();
			choiceList.put(LOGIN_METHOD, mContext.getResources().getString(R.string.str_by_wan_ip));
			choiceList.put(LOGIN_HOST_NAME_INFO, selServer.getExternalIP());
			arrayChoiceList.add(choiceList);
			mSelectMap.put(nCount++, new doConnectExternal(loginListener, selServer.getExternalIP()));
		}
		
		// Cancel dismisses through the handler, removes newSession, and reports LOGIN_CANCEL. The
		// context was already cancelled when the list opened.
		Button btnCancel = (Button) dialog.findViewById(R.id.button_Cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
				
				if(newSession != null) {
					SessionManager.getSingletonObject().removeSession(newSession);
				}
				loginListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
			}
		});
		// Each row shows the method label and the address, taken from the two keys of its HashMap.
		SimpleAdapter simpleAdapter = new SimpleAdapter(mContext,
				arrayChoiceList,
				R.layout.listview_item_login_method,
				new String[]{LOGIN_METHOD, LOGIN_HOST_NAME_INFO},
				new int[] {R.id.textView_MethodDescriptor, R.id.textView_HostNameInfo});
		listViewLoginMethods.setAdapter(simpleAdapter);
		listViewLoginMethods.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		listViewLoginMethods.setDivider(null);
		listViewLoginMethods.setDividerHeight(0); 
		// Unlike the progress dialog, this one keeps the builder's default cancelability.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
		loginDialog = alertBuilder.setView(dialog).create();
		// Saving happens on every dismissal. When a row's connect sends the SHOW message, the
		// handler dismisses this dialog, so the chosen priority is stored before the new attempt
		// runs.
		loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				ServerController controller = CommonResource.getServerController();
				controller.updateServer(selServer.getID(), selServer);
			}
		});
		loginDialog.show();
	}

	/**
	 * Variant that takes the dialog title from the caller and first makes server the current
	 * selServer. It writes the credentials once, and stores selServer itself through
	 * ServerController rather than a fetched copy.
	 */
	public void showEditUserPsdDlg(final LoginEventListener listener, final Server server, final String noPwdString) {
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LayoutInflater layoutInflater
				= (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View customDialogView = layoutInflater.inflate(R.layout.edit_user_psd, null);	
				if (editdialog != null) {
					editdialog.dismiss();
					editdialog = null;
				}
				// Later steps and the restarted NASLogin use this server.
				selServer = server;
				editdialog = new Dialog(mContext);
				editdialog.setContentView(customDialogView);
				editdialog.setTitle(noPwdString);
				userNameEditText = (EditText)editdialog.findViewById(R.id.user_name_edit);
				userPasswordEditText = (EditText)editdialog.findViewById(R.id.userPWD_edit);
				Button btnDone = (Button)editdialog.findViewById(R.id.manual_ok_button);
				userNameEditText.setText(selServer.getUsername());
				userPasswordEditText.setText("");
				final CheckBox	rememberMeCheckBox = (CheckBox)editdialog.findViewById(R.id.rememberCheckbox);
				// Same remember-box rule as the other overload: only "0" leaves the box unchecked.
				if(server.getDoRememberPassword().equals("0")){
					rememberMeCheckBox.setChecked(false);
				}else{
					rememberMeCheckBox.setChecked(true);
				}
				btnDone.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						String errorMessage = "";
						String userName = "";
						String userPassword = "";
						boolean checkFlag = true;
						// Same validation as the other overload: a non-empty user name is
						// required, and an empty password is kept as "".
						if ((userNameEditText != null) && (String.valueOf(userNameEditText.getText()).length() > 0)) {
						    userName = String.valueOf(userNameEditText.getText());
						}else{
							errorMessage = errorMessage + mContext.getResources().getString(R.string.noUsername) + "\n";
							checkFlag = false;
						}

						if (userPasswordEditText != null) {
							if (String.valueOf(userPasswordEditText.getText()).length() > 0) {
								userPassword = String.valueOf(userPasswordEditText.getText());
							}else{
								userPassword = "";
							}
						}else{
							errorMessage = errorMessage + mContext.getResources().getString(R.string.noPassword) + "\n";
							checkFlag = false;
						}
						// Dismissed before either outcome, as in the other overload.
						editdialog.dismiss();
						if(checkFlag){
							if(rememberMeCheckBox.isChecked()){
								selServer.setRememberPassword("1");
							}else{
								selServer.setRememberPassword("0");
							}
							
							mCvalueToDbForNasLoginHandle.writeDataToDB(selServer, userName, userPassword);
							selServer.setUsername(userName);
						    selServer.setPassword(userPassword);		

							ServerController controller = CommonResource.getServerController();
							// Saves the whole in-memory server, including the new remember flag
							// and credentials, under its ID.
							controller.updateServer(selServer.getID(), selServer);
							// Clears the failed attempt's error state before the retry, so the old
							// code does not decide the new result.
							if(mErrorHandlingContext != null) {
								mErrorHandlingContext.reset();
							}
							selServer.CleanAlreadyConnectList();
							selServer.CleanConnectList();
							// Starts an automatic login with the new credentials.
							NASLogin(listener, selServer, new IPInfoItem(), mErrorHandlingContext, false);
						}
						else{
							// A validation failure ends the flow as cancelled.
							alarm(listener, errorMessage, R.string.str_ok, false, view);
						}
					}
				});
				// Back dismisses the dialog and reports LOGIN_CANCEL without saving.
				editdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog,
							int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							if(listener != null){
								listener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
							}
						}
						return false;
					}
				});
				editdialog.show();
			}
		});
	}
}
