/*
 * Saves the QQ login's openid, access token and expiry in the private "com_qq_sdk_android"
 * preferences file and reads them back. writeAccessToken does nothing for a null token and commits
 * synchronously. readAccessToken always returns a new object, with empty strings and 0 for any key
 * not yet written.
 */
package com.torrenix.xiaoba.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存QQ授权用户的AccessToken信息到SharedPreferences便于下次使用的工具类
 */
public class QQAccessTokenKeeper extends MiaoUtils {

	/**
	 * Plain holder. The empty constructor leaves both strings null and expiresTime 0 until they
	 * are set.
	 */
	public static class QQAccessToken {
		public String accessToken;
		public long expiresTime;
		public String openID;

		public QQAccessToken() {
		}

		public QQAccessToken(String openID, String accessToken, long expiresTime) {
			this.openID = openID;
			this.accessToken = accessToken;
			this.expiresTime = expiresTime;
		}
	}

	private static final String PREFERENCES_NAME = "com_qq_sdk_android";

	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_IN = "expires_in";
	private static final String KEY_OPEN_ID = "openid";

	/**
	 * 保存accessToken到SharedPreferences
	 * 
	 * @param context
	 *            Activity 上下文环境
	 * @param token
	 *            QQAccessToken
	 */
	public static void writeAccessToken(Context context, QQAccessToken token) {
		if (token == null) {
			return;
		}

		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_OPEN_ID, token.openID);
		editor.putString(KEY_ACCESS_TOKEN, token.accessToken);
		// expiresTime is stored as a long under "expires_in" and read back unchanged, so its unit
		// is whatever the caller wrote.
		editor.putLong(KEY_EXPIRES_IN, token.expiresTime);
		editor.commit();
	}

	/**
	 * 从SharedPreferences读取accessToken
	 * 
	 * @param context
	 *            Activity 上下文环境
	 * @return QQAccessToken
	 */
	public static QQAccessToken readAccessToken(Context context) {
		// A token is returned even when nothing was saved, so callers must test its fields, not
		// the reference.
		QQAccessToken token = new QQAccessToken();

		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		token.openID = pref.getString(KEY_OPEN_ID, "");
		token.accessToken = pref.getString(KEY_ACCESS_TOKEN, "");
		token.expiresTime = pref.getLong(KEY_EXPIRES_IN, 0);
		return token;
	}
}
