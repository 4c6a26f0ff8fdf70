// Stand-in for the Weibo SDK: renews an access token from its refresh token. The new token keeps
// the uid carried by the refresh token ("<uid>.<nonce>") and gets a new nonce.
package com.sina.weibo.sdk.net.openapi;

import android.content.Context;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class RefreshTokenApi {

    public static RefreshTokenApi create(Context context) {
        return new RefreshTokenApi();
    }

    /**
     * Answers on a thread of its own, as the SDK's network requests do: JSON text with
     * access_token, expires_in, refresh_token and uid.
     */
    public void refreshToken(String appKey, final String refreshToken, final RequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(refreshToken)) {
                    listener.onWeiboException(new WeiboException("refresh_token 无效"));
                    return;
                }
                String uid = refreshToken.split("\\.", 2)[0];
                JSONObject resp = new JSONObject();
                try {
                    resp.put("access_token", uid + "." + UUID.randomUUID().toString().replace("-", ""));
                    resp.put("expires_in", SsoHandler.EXPIRES_IN);
                    resp.put("refresh_token", uid + "." + UUID.randomUUID().toString().replace("-", ""));
                    resp.put("uid", uid);
                } catch (JSONException e) {
                    listener.onWeiboException(new WeiboException(e.getMessage()));
                    return;
                }
                listener.onComplete(resp.toString());
            }
        }).start();
    }
}
