// Stand-in for the QQ SDK (Tencent): QQ login. login answers at once with a session for the
// stand-in's QQ user, whose openid is made from the app id; the access token is new each time.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {

    /** Lifetime of an issued token in seconds: 90 days. */
    private static final long EXPIRES_IN = 3600L * 24 * 90;

    private final QQAuth qqAuth;

    private Tencent(QQAuth qqAuth) {
        this.qqAuth = qqAuth;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(QQAuth.createInstance(appId, context));
    }

    /**
     * Opens the session and hands the listener, on the main thread as the QQ app's answer would
     * arrive, a JSONObject with ret 0, openid, access_token and expires_in (seconds).
     */
    public void login(Activity activity, String scope, final IUiListener listener) {
        QQToken token = qqAuth.getQQToken();
        token.setOpenId(UUID.nameUUIDFromBytes(("QQ:" + token.getAppId()).getBytes()).toString().replace("-", "").toUpperCase());
        token.setAccessToken(UUID.randomUUID().toString().replace("-", "").toUpperCase(), EXPIRES_IN);
        final JSONObject resp = new JSONObject();
        try {
            resp.put("ret", 0);
            resp.put("msg", "");
            resp.put("openid", token.getOpenId());
            resp.put("access_token", token.getAccessToken());
            resp.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(resp);
            }
        });
    }

    /** The answer was already delivered by login, so nothing is left to do here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
