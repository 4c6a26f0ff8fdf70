// Stand-in for the Weibo SDK: a Weibo access token (uid, token, refresh token, expiry time in ms).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Oauth2AccessToken {

    private String uid;
    private String token;
    private String refreshToken;
    private long expiresTime;

    /**
     * Reads the authorization bundle: uid, access_token, refresh_token and expires_in (seconds, as text).
     */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        accessToken.setUid(values.getString("uid"));
        accessToken.setToken(values.getString("access_token"));
        accessToken.setRefreshToken(values.getString("refresh_token"));
        accessToken.setExpiresIn(values.getString("expires_in"));
        return accessToken;
    }

    /**
     * Reads the same fields from JSON text; null when the text is not JSON.
     */
    public static Oauth2AccessToken parseAccessToken(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            Oauth2AccessToken accessToken = new Oauth2AccessToken();
            accessToken.setUid(obj.optString("uid"));
            accessToken.setToken(obj.optString("access_token"));
            accessToken.setRefreshToken(obj.optString("refresh_token"));
            accessToken.setExpiresIn(obj.optString("expires_in"));
            return accessToken;
        } catch (JSONException e) {
            return null;
        }
    }

    /** A token is valid while it is set and not expired. */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
    }

    private void setExpiresIn(String expiresIn) {
        if (!TextUtils.isEmpty(expiresIn) && !"0".equals(expiresIn)) {
            expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
        }
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }
}
