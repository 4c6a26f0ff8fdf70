// Stand-in for the Weibo SDK: users/show. The profile is the stand-in's Weibo user, named after
// the uid asked for, with an avatar the app's server (replacement) serves.
package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.torrenix.xiaoba.network.ConnParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
    }

    /**
     * Answers on a thread of its own with the profile as JSON text: idstr, screen_name, gender
     * ("m"), location and profile_image_url.
     */
    public void show(final long uid, final RequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject user = new JSONObject();
                try {
                    user.put("idstr", String.valueOf(uid));
                    user.put("screen_name", "微博用户" + uid);
                    user.put("gender", "m");
                    user.put("location", "北京 海淀区");
                    user.put("profile_image_url", ConnParams.HTTP_PREFIX() + ConnParams.HOST() + "/files/profile.png");
                } catch (JSONException e) {
                    listener.onWeiboException(new WeiboException(e.getMessage()));
                    return;
                }
                listener.onComplete(user.toString());
            }
        }).start();
    }
}
