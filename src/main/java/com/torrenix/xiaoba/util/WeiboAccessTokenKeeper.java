/*
 * Keeps a Weibo OAuth2 token's uid, access token, refresh token and expiry time in a private
 * SharedPreferences file, and rebuilds a token from that file. Both methods use the same file name
 * and four keys, so a read returns what the last write committed.
 */
package com.torrenix.xiaoba.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 保存微博授权用户的AccessToken信息到SharedPreferences便于下次使用的工具类
 */
public class WeiboAccessTokenKeeper extends MiaoUtils {

	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_IN = "expires_in";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";

	/**
	 * 保存accessToken到SharedPreferences
	 * 
	 * @param context
	 *            Activity 上下文环境
	 * @param token
	 *            Oauth2AccessToken
	 */
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		// A null token returns at once and leaves any stored values as they were; nothing is
		// cleared.
		if (token == null) {
			return;
		}

		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_UID, token.getUid());
		editor.putString(KEY_ACCESS_TOKEN, token.getToken());
		editor.putString(KEY_REFRESH_TOKEN, token.getRefreshToken());
		// The key says expires_in, but the value is getExpiresTime(), which the login test
		// compares with the current millisecond clock.
		editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
		// commit() writes synchronously, so a readAccessToken call right after this returns sees
		// the new values.
		editor.commit();
	}

	/**
	 * 从SharedPreferences读取accessToken
	 * 
	 * @param context
	 *            Activity 上下文环境
	 * @return Oauth2AccessToken
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		// Never returns null. Missing keys give empty strings and expiresTime 0.
		Oauth2AccessToken token = new Oauth2AccessToken();

		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		token.setUid(pref.getString(KEY_UID, ""));
		token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
		token.setRefreshToken(pref.getString(KEY_REFRESH_TOKEN, ""));
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
		return token;
	}
}
