/*
 * Holds the login result codes, firmware version thresholds and product/station identifiers, and
 * compares dotted firmware versions. validNASFWversion normalizes both strings to at most three
 * numeric parts through extractNumericNASFirmwareVersion. It then compares them part by part and
 * returns true when the NAS version is equal to or newer than the required one.
 */
package com.zendavel.common.errorhandling;

import com.zendavel.common.debug.DebugLog;

public class ErrorCode {
	public static final int LOGIN_NO_NETWORK = 1;
	public static final int LOGIN_CONNECT_TO_SERVER_FAILED = 2;
	public static final int LOGIN_CONNECT_TO_SERVER_WRONG_USERNAME_OR_PASSWORD = 3;
	public static final int LOGIN_SETREQUEST_EOFEXCEPTION = 4;
	public static final int LOGIN_CONNECT_TO_SERVER_FAILED_TUTK_EOFEXCEPTION = 5;
	public static final int LOGIN_CANCELLED = 6;
	public static final int LOGIN_CHECK_MAC0_FAILED = 7;
	public static final int LOGIN_NAS_NOT_FOUND = 8;
	public static final int LOGIN_USER_NOT_FOUND = 9;
	public static final int LOGIN_SHOW_SELECT_DLG = 10;
	public static final int LOGIN_NAS_FW_ERROR = 11;
	public static final int LOGIN_MAC0_ERROR = 12;
	public static final int LOGIN_FILE_STATION_NOT_ENABLE_ADMIN = 13;
	public static final int LOGIN_FILE_STATION_NOT_ENABLE_NO_ADMIN = 14;
	public static final int LOGIN_FILE_STATION_NO_PERMISSION = 15;
	/**
	 * Success is 0, and every failure code above is a positive value from 1 to 15.
	 */
	public static final int LOGIN_SUCCESS = 0;
	/**
	 * These strings are version thresholds in the dotted form that validNASFWversion takes as its
	 * checkFW argument.
	 */
	public static final String LOGIN_TUTK_FW_LIMIT = "4.0.0";
	public static final String LOGIN_QFILE_FW_LIMIT = "3.6.1";
	public static final String LOGIN_QFILE_PREMISSION = "3.8.0";
	/**
	 * Product values use the top byte and station values the byte below it, so one of each can be
	 * combined without their bits overlapping.
	 */
	public static final int PRODUCT_QFILE = 0x01000000;
	public static final int STATION_PHOTO = 0x00010000;
	public static final int STATION_VIDEO = 0x00020000;
	public static final int STATION_MUSIC = 0x00030000;
	public static final int STATION_FILE = 0x00040000;
	
	public static final int PRODUCT_QMOBILE = 0x03000000;
	
	public static final int PRODUCT_QMANAGER = 0x02000000;
	
	public static final int PRODUCT_QMUSIC = 0x04000000;
	
	public static final int PRODUCT_QPHOTO = 0x05000000;
	
	/**
	 * Any exception, such as a null argument or a part like "0beta", is caught and yields false.
	 * For example, checkFW "4.0.0" against nasFW "3.6.1" differs at the first part, and 3 > 4 is
	 * false, so the result is false. Against nasFW "4.0", all three parts match once the missing
	 * one counts as 0, so the result is true.
	 */
	public static boolean validNASFWversion(String checkFW, String nasFW){
		boolean check = false;
		
		try{
			String extractedCheckFW = extractNumericNASFirmwareVersion(checkFW);
			String extractedNasFW = extractNumericNASFirmwareVersion(nasFW);
			
			DebugLog.log("extractedCheckFW: " + extractedCheckFW);
			DebugLog.log("extractedNasFW: " + extractedNasFW);
			
			if(!extractedCheckFW.equals("") && !extractedNasFW.equals("")){
				// The parts are compared one by one as integers; a missing part counts as 0.
				String[] checkParts = extractedCheckFW.split("\\.");
				String[] nasParts = extractedNasFW.split("\\.");
				check = true;
				for(int i = 0; i < 3; i++){
					int int_extractedCheckFW = i < checkParts.length ? Integer.valueOf(checkParts[i]) : 0;
					int int_extractedNasFW = i < nasParts.length ? Integer.valueOf(nasParts[i]) : 0;
					if(int_extractedNasFW != int_extractedCheckFW){
						check = int_extractedNasFW > int_extractedCheckFW;
						break;
					}
				}
			}					
		}catch(Exception e){
			e.printStackTrace();
		}

		return check;
	}
	
	private static String extractNumericNASFirmwareVersion(String fw){
		String extractedFW = "";
		String[] fwArray = fw.split("\\.");
		for(int i = 0; i < 3; i++){
			if(i < fwArray.length) {
				if(Integer.valueOf(fwArray[i]) > -1){
					extractedFW += fwArray[i];
					if(i < 2) 
						extractedFW += ".";
				}
			}
		}
		return extractedFW;
	}
}
