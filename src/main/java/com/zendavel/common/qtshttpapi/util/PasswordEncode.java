package com.zendavel.common.qtshttpapi.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encoding of the password sent to the notes server's login (POST /qnote/api/v1/user/login,
 * field "password"). The encoding is the standard Base64 alphabet with padding and no line
 * breaks, of the password's UTF-8 bytes: "secret" is sent as "c2VjcmV0". A server reverses it by
 * Base64-decoding the field and reading the bytes as UTF-8. It keeps the password out of plain
 * sight in the form body only; it is not encryption.
 */
public class PasswordEncode {
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * null is encoded like the empty password, as "".
	 */
	public static String ezEncode(String password) {
		if (password == null || password.length() == 0) {
			return "";
		}
		return Base64.encodeToString(password.getBytes(UTF_8), Base64.NO_WRAP);
	}
}
