/*
 * Checks a later start with a stored Weibo login. A user row and one avatar are saved locally, and
 * the user's uuid and the login type are written to the settings. The welcome activity is then
 * built twice, and only the second instance's started activity is read. The global user must match
 * the saved row, and ConnService must be started on the application.
 */
package com.torrenix.xiaoba;

import android.content.Intent;

import com.torrenix.xiaoba.dao.UserInfoDAO;
import com.torrenix.xiaoba.dto.AvatarDTO;
import com.torrenix.xiaoba.dto.UserInfoDTO;
import com.torrenix.xiaoba.network.ConnParams;
import com.torrenix.xiaoba.network.LoginUtils;
import com.torrenix.xiaoba.service.ConnService;
import com.torrenix.xiaoba.util.SettingUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends AppTestBase {

    /** Job 2: a later start with a stored Weibo login restores the stored user, starts ConnService, opens home. */
    @Test
    public void laterStartWithStoredLoginRestoresUserAndOpensHome() {
        UserInfoDTO user = new UserInfoDTO();
        user.setUuid("u-stored");
        user.setNickname("小喵");
        user.setGender(2);
        // Saving gives the row an id, and the restored global user is later compared against that
        // id.
        user.save();
        AvatarDTO avatar = new AvatarDTO();
        avatar.setUuid("a1");
        avatar.setUrl("http://127.0.0.1/a1.jpg");
        avatar.setCreateTime(new Date(1000));
        // The avatar is stored under the same uuid, so the restored user's avatar list should
        // start with a1.
        UserInfoDAO.incrementUpdateUserAvatars("u-stored", Collections.singletonList(avatar));
        SettingUtils.setSettingString(app, ConnParams.UUID(), "u-stored");
        SettingUtils.setLoginType(app, LoginUtils.LOGIN_TYPE.weibo);

        // This first build is the first start; the assertions read only the second instance.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        UserInfoDTO global = app.getUserInfo();
        // Equal ids show the global user comes from the saved row rather than from a newly built
        // object.
        assertEquals(user.getId(), global.getId());
        assertEquals("u-stored", global.getUuid());
        assertEquals("小喵", global.getNickname());
        assertEquals(2, global.getGender());
        assertEquals("a1", global.getAvatarDTOs().get(0).getUuid());
        // The service is started through the application, so it is read from the application's
        // shadow rather than the activity's.
        assertEquals(ConnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
