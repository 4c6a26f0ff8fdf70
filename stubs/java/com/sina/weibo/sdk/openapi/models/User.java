// Stand-in for the Weibo SDK: the user model read from users/show.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    public String screen_name;
    public String gender;
    public String location;
    public String profile_image_url;

    /** Null when the text is not a JSON object. */
    public static User parse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            User user = new User();
            user.screen_name = obj.optString("screen_name");
            user.gender = obj.optString("gender");
            user.location = obj.optString("location");
            user.profile_image_url = obj.optString("profile_image_url");
            return user;
        } catch (JSONException e) {
            return null;
        }
    }
}
