package com.zendavel.login.onlyappmaintain;

import android.content.ContentValues;
import android.content.Context;

import com.zendavel.login.interfaces.UpdateDbForNasLoginHandleInterface;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;

/**
 * Writes the user name, password and remember-password choice entered in a login dialog to the
 * server's settings row.
 */
public class WriteToDBMachineForNasLoginHandle implements UpdateDbForNasLoginHandleInterface {
	private Context m_context;

	public WriteToDBMachineForNasLoginHandle(Context context) {
		m_context = context;
	}

	/**
	 * The row is the server's settings ID, or its server ID when the settings ID is unknown.
	 */
	@Override
	public void writeDataToDB(Server server, String userName, String password) {
		ContentValues cv = new ContentValues();
		cv.put("Settings_User_Name", userName);
		cv.put("Settings_PWD", DBUtilityAP.pwdEncode(password));
		if (server.getDoRememberPassword() != null && server.getDoRememberPassword().length() > 0) {
			cv.put("Settings_RememberPwd", server.getDoRememberPassword());
		}
		if (server.getSettingID() >= 0) {
			DBUtilityAP.updateSettings(m_context, server.getSettingID(), cv);
		} else if (server.getID() != null && server.getID().length() > 0) {
			m_context.getContentResolver().update(QNoteProvider.uriSettings, cv, "Settings_Server_ID = ?", new String[]{server.getID()});
		}
	}
}
