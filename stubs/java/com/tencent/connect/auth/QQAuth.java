// Stand-in for the QQ SDK (Tencent): QQ authorization state. Every instance for one app id shares
// that app id's session (QQToken), which Tencent.login fills.
package com.tencent.connect.auth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class QQAuth {

    private static final Map<String, QQToken> sessions = new HashMap<String, QQToken>();

    private final QQToken token;

    private QQAuth(QQToken token) {
        this.token = token;
    }

    public static synchronized QQAuth createInstance(String appId, Context context) {
        QQToken token = sessions.get(appId);
        if (token == null) {
            token = new QQToken(appId);
            sessions.put(appId, token);
        }
        return new QQAuth(token);
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null, 0);
    }

    public QQToken getQQToken() {
        return token;
    }
}
