package com.torrenix.xiaoba;

import android.content.Intent;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.connect.auth.QQAuth;
import com.torrenix.xiaoba.dao.UserInfoDAO;
import com.torrenix.xiaoba.dto.UserInfoDTO;
import com.torrenix.xiaoba.network.ConnParams;
import com.torrenix.xiaoba.network.LoginUtils;
import com.torrenix.xiaoba.service.ConnService;
import com.torrenix.xiaoba.util.MiaoUtils;
import com.torrenix.xiaoba.util.QQAccessTokenKeeper;
import com.torrenix.xiaoba.util.SettingUtils;
import com.torrenix.xiaoba.util.WechatAccessTokenKeeper;
import com.torrenix.xiaoba.util.WeiboAccessTokenKeeper;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReloginTest extends AppTestBase {

    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;

    /** Job 6: a later start logs in with the stored Weibo token; one with under an hour left is refreshed, kept and used. */
    @Test
    public void weiboTokenUsedOrRefreshed() throws Exception {
        final String uuid = LoginUtils.weiboLogin("1001.first").getUUID();
        storeWeiboToken("1001.stored", 120 * MINUTE);
        laterStart();
        waitUntil(() -> {
            UserInfoDTO user = UserInfoDAO.getUserInfoWithAvatars(uuid);
            return user != null && !user.getAvatarDTOs().isEmpty();
        });
        assertEquals(uuid, app.getLoginResult().getUUID());
        assertEquals("1001.stored", WeiboAccessTokenKeeper.readAccessToken(app).getToken());

        final String session = app.getLoginResult().getToken();
        storeWeiboToken("1001.expiring", 50 * MINUTE);
        waitUntil(shadowOf(laterStart())::isStoppedBySelf);
        Oauth2AccessToken kept = WeiboAccessTokenKeeper.readAccessToken(app);
        assertTrue(kept.getToken().startsWith("1001."));
        assertNotEquals("1001.expiring", kept.getToken());
        assertTrue(kept.getExpiresTime() > System.currentTimeMillis() + DAY);
        assertNotEquals(session, app.getLoginResult().getToken());
        assertEquals(uuid, app.getLoginResult().getUUID());
    }

    /** Job 6: a WeChat access token with under an hour left is renewed with its refresh token, kept and used. */
    @Test
    public void wechatAccessTokenRefreshed() throws Exception {
        storeWechatToken("owx1", 50 * MINUTE, 10 * DAY);
        waitUntil(shadowOf(laterStart())::isStoppedBySelf);
        WechatAccessTokenKeeper.WechatAccessToken kept = WechatAccessTokenKeeper.readAccessToken(app);
        assertTrue(kept.accessToken.startsWith("owx1."));
        assertNotEquals("owx1.access", kept.accessToken);
        assertEquals("owx1.refresh", kept.refreshToken);
        assertTrue(kept.expiresTime > System.currentTimeMillis() + 90 * MINUTE);
        assertTrue(kept.refreshExpiresTime > System.currentTimeMillis() + 29 * DAY);
        assertEquals(LoginUtils.wechatLogin(kept).getUUID(), app.getLoginResult().getUUID());
    }

    /** Job 6: a later start with a stored QQ token takes a new user's profile from QQ with that token. */
    @Test
    public void qqTokenUsedForTheProfile() throws Exception {
        // A later start: the QQ SDK holds no session of its own.
        QQAuth.createInstance("YOUR_QQ_APP_ID", app).logout(app);
        QQAccessTokenKeeper.writeAccessToken(app, new QQAccessTokenKeeper.QQAccessToken("QQOPENID", "QQTOKEN", System.currentTimeMillis() + DAY));
        SettingUtils.setLoginType(app, LoginUtils.LOGIN_TYPE.QQ);
        laterStart();
        waitUntil(() -> {
            String uuid = app.getLoginResult().getUUID();
            UserInfoDTO user = uuid == null ? null : UserInfoDAO.getUserInfoWithAvatars(uuid);
            return user != null && "QQ用户QQOPEN".equals(user.getNickname());
        });
    }

    /**
     * Job 6: an expired QQ token, or a WeChat refresh token with under an hour left or refused by
     * WeChat, opens the login screen for that type.
     */
    @Test
    public void expiredTokenOpensLoginForItsType() throws Exception {
        QQAccessTokenKeeper.writeAccessToken(app, new QQAccessTokenKeeper.QQAccessToken("QQOPENID", "QQTOKEN", System.currentTimeMillis() - MINUTE));
        SettingUtils.setLoginType(app, LoginUtils.LOGIN_TYPE.QQ);
        Intent qq = loginScreenOpenedBy(laterStart());
        assertEquals("QQ", qq.getStringExtra(SettingUtils.LOGIN_TYPE()));
        // The login screen goes straight to QQ authorization and starts the login again.
        Robolectric.buildActivity(LoginActivity.class, qq).setup();
        idle();
        assertTrue(QQAccessTokenKeeper.readAccessToken(app).expiresTime > System.currentTimeMillis() + DAY);
        assertEquals(ConnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        storeWechatToken("owx2", -MINUTE, 50 * MINUTE);
        assertEquals("weixin", loginScreenOpenedBy(laterStart()).getStringExtra(SettingUtils.LOGIN_TYPE()));

        storeWechatToken("owx3", -MINUTE, 10 * DAY);
        WechatAccessTokenKeeper.WechatAccessToken revoked = WechatAccessTokenKeeper.readAccessToken(app);
        revoked.refreshToken = "revoked";
        WechatAccessTokenKeeper.writeAccessToken(revoked);
        assertEquals("weixin", loginScreenOpenedBy(laterStart()).getStringExtra(SettingUtils.LOGIN_TYPE()));
    }

    /** A later start from the launcher after an earlier login; plays the system's part for the ConnService it starts. */
    private ConnService laterStart() {
        if (SettingUtils.getUserUUID(app) == null) {
            SettingUtils.setSettingString(app, ConnParams.UUID(), "earlier-user");
        }
        SettingUtils.setSettingInt(app, SettingUtils.VERSION_CODE, MiaoUtils.getVersionCode(app));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(welcome).getNextStartedActivity();
        return startRecordedService();
    }

    private Intent loginScreenOpenedBy(ConnService service) throws Exception {
        waitUntil(shadowOf(service)::isStoppedBySelf);
        Intent intent = shadowOf(service).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void storeWeiboToken(String accessToken, long validFor) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setUid("1001");
        token.setToken(accessToken);
        token.setRefreshToken("1001.refresh");
        token.setExpiresTime(System.currentTimeMillis() + validFor);
        WeiboAccessTokenKeeper.writeAccessToken(app, token);
        SettingUtils.setLoginType(app, LoginUtils.LOGIN_TYPE.weibo);
    }

    /** WeChat tokens have the form "<openid>.<anything>", as the WeChat stand-in issues them. */
    private void storeWechatToken(String openID, long validFor, long refreshValidFor) {
        WechatAccessTokenKeeper.WechatAccessToken token = new WechatAccessTokenKeeper.WechatAccessToken(
                openID, openID + ".access", openID + ".refresh", System.currentTimeMillis() + validFor);
        token.refreshExpiresTime = System.currentTimeMillis() + refreshValidFor;
        WechatAccessTokenKeeper.writeAccessToken(token);
        SettingUtils.setLoginType(app, LoginUtils.LOGIN_TYPE.weixin);
    }
}
