// Stand-in for the QQ SDK (Tencent): get_user_info. The profile is the stand-in's QQ user, named
// after the session's openid, with an avatar the app's server (replacement) serves.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.torrenix.xiaoba.network.ConnParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /**
     * Answers on the main thread: a JSONObject with ret 0, nickname, gender ("男"), province,
     * city and figureurl_qq_1; without a valid session, a UiError.
     */
    public void getUserInfo(final IUiListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (!token.isSessionValid()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new UiError(100030, "用户未登录", null));
                }
            });
            return;
        }
        final JSONObject resp = new JSONObject();
        try {
            resp.put("ret", 0);
            resp.put("msg", "");
            resp.put("nickname", "QQ用户" + token.getOpenId().substring(0, 6));
            resp.put("gender", "男");
            resp.put("province", "广东");
            resp.put("city", "深圳");
            resp.put("figureurl_qq_1", ConnParams.HTTP_PREFIX() + ConnParams.HOST() + "/files/profile.png");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(resp);
            }
        });
    }
}
