package com.torrenix.xiaoba;

import android.content.Intent;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.torrenix.xiaoba.dao.UserInfoDAO;
import com.torrenix.xiaoba.dto.UserInfoDTO;
import com.torrenix.xiaoba.network.LoginUtils;
import com.torrenix.xiaoba.network.UserInfoUtils;
import com.torrenix.xiaoba.util.QQAccessTokenKeeper;
import com.torrenix.xiaoba.util.SettingUtils;
import com.torrenix.xiaoba.util.WechatAccessTokenKeeper;
import com.torrenix.xiaoba.util.WeiboAccessTokenKeeper;
import com.torrenix.xiaoba.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    /** Job 3: Weibo login keeps the token, logs in, opens the home screen and takes the Weibo profile. */
    @Test
    public void weiboLogin() throws Exception {
        LoginActivity login = clickLogin(R.id.login_btn_weibo);
        Oauth2AccessToken token = WeiboAccessTokenKeeper.readAccessToken(app);
        assertTrue(token.getExpiresTime() > System.currentTimeMillis());
        assertEquals(LoginUtils.LOGIN_TYPE.weibo, SettingUtils.getLoginType(app));

        reachesHome(login);
        assertNewUserFromService("微博用户" + token.getUid(), 1, "北京 海淀区");
    }

    /** Job 4: QQ login keeps the token, logs in, opens the home screen and takes the QQ profile. */
    @Test
    public void qqLogin() throws Exception {
        LoginActivity login = clickLogin(R.id.login_btn_qq);
        QQAccessTokenKeeper.QQAccessToken token = QQAccessTokenKeeper.readAccessToken(app);
        assertTrue(token.expiresTime > System.currentTimeMillis());
        assertEquals(LoginUtils.LOGIN_TYPE.QQ, SettingUtils.getLoginType(app));

        reachesHome(login);
        assertNewUserFromService("QQ用户" + token.openID.substring(0, 6), 1, "广东 深圳");
    }

    /** Job 5: the WeChat answer reaches WXEntryActivity, which gets the access token and starts the login. */
    @Test
    public void wechatLogin() throws Exception {
        LoginActivity login = clickLogin(R.id.login_btn_wechat);
        Intent answer = shadowOf(login).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        final WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        waitUntil(entry::isFinishing);
        WechatAccessTokenKeeper.WechatAccessToken token = WechatAccessTokenKeeper.readAccessToken(app);
        assertTrue(token.accessToken.startsWith(token.openID + "."));
        assertTrue(token.refreshExpiresTime > System.currentTimeMillis() + 29 * 24 * 3600 * 1000L);
        assertEquals(LoginUtils.LOGIN_TYPE.weixin, SettingUtils.getLoginType(app));

        reachesHome(login);
        JSONObject profile = UserInfoUtils.getWechatUserInfo(token.accessToken, token.openID).getJSONObject();
        assertNewUserFromService(profile.getString("nickname"), profile.getInt("sex"),
                profile.getString("province") + " " + profile.getString("city"));
    }

    private LoginActivity clickLogin(int buttonId) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(buttonId).performClick();
        idle();
        return login;
    }

    /**
     * Plays the system's part for ConnService; its loginSuccess closes the login screen into
     * MainActivity, which is started at once, as the app does, so its footprints tab loads the
     * user while the profile sync goes on.
     */
    private void reachesHome(final LoginActivity login) throws Exception {
        startRecordedService();
        waitUntil(login::isFinishing);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, home).create().start().postCreate(null).resume();
    }

    /**
     * Once the sync and the footprints tab's load have ended, the store holds one row and one
     * avatar for the user; it and the server's user carry the service's profile, and the avatar
     * reached the server.
     */
    private void assertNewUserFromService(String nickname, int gender, String location) throws Exception {
        final String uuid = app.getLoginResult().getUUID();
        waitUntil(() -> {
            UserInfoDTO user = UserInfoDAO.getUserInfoWithAvatars(uuid);
            return user != null && nickname.equals(user.getNickname()) && !user.getAvatarDTOs().isEmpty()
                    && app.getUserInfo().getId() != 0;
        });
        assertEquals(1, DataSupport.where("uuid = ?", uuid).find(UserInfoDTO.class).size());
        UserInfoDTO stored = UserInfoDAO.getUserInfoWithAvatars(uuid);
        UserInfoDTO onServer = (UserInfoDTO) UserInfoUtils.fetchUserInfo(app.getLoginResult().getToken()).getData();
        for (UserInfoDTO user : new UserInfoDTO[]{stored, onServer}) {
            assertEquals(nickname, user.getNickname());
            assertEquals(gender, user.getGender());
            assertEquals(location, user.getLocation());
        }
        assertEquals(1, onServer.getAvatarDTOs().size());
        assertEquals(1, stored.getAvatarDTOs().size());
        assertEquals(onServer.getAvatarDTOs().get(0).getUrl(), stored.getAvatarDTOs().get(0).getUrl());
    }
}
