/*
 * Saves the WeChat login's open id, access and refresh tokens and both expiry values in the
 * private "com_qq_weixin_sdk_android" preferences file. writeAccessToken and clear take no Context
 * and use MiaoUtils.mContext, so MiaoUtils.init must run before them, while readAccessToken uses
 * the context it is given. A read always returns a new object, with empty strings and 0 for
 * missing keys. clear wipes every key in the file.
 */
package com.torrenix.xiaoba.util;

import android.content.Context;
import android.content.SharedPreferences;

public class WechatAccessTokenKeeper extends MiaoUtils {

    /* 用于请求微信接口 */
    public static class WechatAccessToken {

        /**
         * Both expiry fields are stored and read as raw longs; this code does not interpret them.
         */
        public long   expiresTime;
        public long   refreshExpiresTime;
        public String openID;            // 用户ID
        public String accessToken;       // 用于调用微信接口
        public String refreshToken;      // 刷新token

        public WechatAccessToken() {
        }

        /**
         * Leaves refreshExpiresTime at 0, and writeAccessToken stores that 0 unless the field is
         * set afterwards.
         */
        public WechatAccessToken(String openID, String accessToken,
                String refreshToken, long expiresTime) {
            this.openID = openID;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresTime = expiresTime;
        }

    }

    private static final String PREFERENCES_NAME = "com_qq_weixin_sdk_android";

    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_REFRESH_EXPIRES_IN = "refresh_expires_in";
    private static final String KEY_OPEN_ID = "open_id";

    /**
     * @param token
     *            WechatAccessToken对象，包含 openID、accessToken、refreshToken以及有效期
     */
    public static void writeAccessToken(WechatAccessToken token) {
        // The QQ keeper returns quietly on a null token, but here a null token is rejected with
        // IllegalArgumentException.
        if (token == null) {
            throw new IllegalArgumentException("参数不能为空");
        }

        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_OPEN_ID, token.openID);
        editor.putString(KEY_ACCESS_TOKEN, token.accessToken);
        editor.putString(KEY_REFRESH_TOKEN, token.refreshToken);
        editor.putLong(KEY_EXPIRES_IN, token.expiresTime);
        editor.putLong(KEY_REFRESH_EXPIRES_IN, token.refreshExpiresTime);
        // commit writes all five values in one synchronous step.
        editor.commit();
    }

    /**
     * 从SharedPreferences读取open_id、access_token、refresh_token及有效期信息, 封装到WechatAccessToken中返回
     *
     * @param context
     *            应用程序上下文环境
     */
    public static WechatAccessToken readAccessToken(Context context) {
        // A token is returned even when nothing was saved, so an empty accessToken marks the
        // missing case.
        WechatAccessToken token = new WechatAccessToken();

        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        token.openID = pref.getString(KEY_OPEN_ID, "");
        token.accessToken = pref.getString(KEY_ACCESS_TOKEN, "");
        token.refreshToken = pref.getString(KEY_REFRESH_TOKEN, "");
        token.expiresTime = pref.getLong(KEY_EXPIRES_IN, 0);
        token.refreshExpiresTime = pref.getLong(KEY_REFRESH_EXPIRES_IN, 0);

        return token;
    }

    /**
     * 清除本地accesstoken，用于退出登录等
     */
    public static void clear() {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Removes the whole file's entries, not only the token keys, and commit applies this
        // before returning.
        editor.clear();
        editor.commit();
    }
}
