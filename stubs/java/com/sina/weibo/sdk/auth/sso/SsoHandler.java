// Stand-in for the Weibo SDK: single sign-on. authorize answers at once with a token for the
// stand-in's Weibo user, whose uid is made from the app key; the access and refresh tokens have
// the form "<uid>.<nonce>".
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {

    /** Lifetime of an issued token in seconds: 30 days. */
    public static final long EXPIRES_IN = 3600L * 24 * 30;

    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    /**
     * Hands the listener the token bundle (uid, access_token, expires_in, refresh_token) on the
     * main thread, as the answer of the Weibo app would arrive.
     */
    public void authorize(final WeiboAuthListener listener) {
        String uid = String.valueOf(authInfo.getAppKey().hashCode() & 0x7fffffff);
        final Bundle values = new Bundle();
        values.putString("uid", uid);
        values.putString("access_token", uid + "." + UUID.randomUUID().toString().replace("-", ""));
        values.putString("expires_in", String.valueOf(EXPIRES_IN));
        values.putString("refresh_token", uid + "." + UUID.randomUUID().toString().replace("-", ""));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /** The answer was already delivered by authorize, so nothing is left to do here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
