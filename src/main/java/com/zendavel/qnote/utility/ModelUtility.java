/*
 * Tells whether the device model name begins with "TAS-", ignoring case.
 */
package com.zendavel.qnote.utility;

import android.os.Build;

public class ModelUtility {
	private final static String TAS = "TAS-";
	
	public static boolean isTAS()
	{
		String modelName=android.os.Build.MODEL;
		if(modelName.toLowerCase().startsWith(TAS.toLowerCase()))
			return true;
		return false;
	}
}
