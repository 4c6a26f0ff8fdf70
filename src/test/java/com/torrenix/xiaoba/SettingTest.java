package com.torrenix.xiaoba;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torrenix.xiaoba.dao.UserInfoDAO;
import com.torrenix.xiaoba.dto.MiaoInfoDTO;
import com.torrenix.xiaoba.network.UserInfoUtils;
import com.torrenix.xiaoba.util.SettingUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every row of a list is laid out. */
@Config(qualifiers = "h1600dp")
public class SettingTest extends AppTestBase {

    private MainActivity main;

    /** Opens the settings with the given number of rows, once the home screen has loaded the user. */
    private SettingActivity openSettings(int rows) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> app.getUserInfo().getNickname() != null);
        return openSettings(main, rows);
    }

    /** Opens the settings from the home screen's overflow menu and waits for the given number of rows. */
    static SettingActivity openSettings(MainActivity main, int rows) throws Exception {
        shadowOf(main).clickMenuItem(R.id.main_settings);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.setting_main_list);
        waitUntil(() -> list.getChildCount() == rows);
        return settings;
    }

    /** Adds a cat on the server as the given session; answers its uuid. */
    static String addCat(String token, String nickname, String kind) {
        MiaoInfoDTO cat = new MiaoInfoDTO();
        cat.setNickname(nickname);
        cat.setKind(kind);
        UserInfoUtils.updateMiaoInfo(token, cat);
        return cat.getUuid();
    }

    private static Intent opened(SettingActivity settings, View row) {
        row.performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    /**
     * Job 18: the user row, the add row, a cat and the feedback entry open their screens; the
     * user's cats are listed from the server and stored; a long press deletes a cat after a confirm.
     */
    @Test
    public void rowsOpenScreensAndCatsListAndDelete() throws Exception {
        signIn();
        String nickname = FootprintTest.awaitProfile(app).getNickname();
        String token = app.getLoginResult().getToken();
        String tom = addCat(token, "汤姆", "英短");
        String mimi = addCat(token, "咪咪", "布偶");
        SettingActivity settings = openSettings(6);
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.setting_main_list);
        assertEquals(nickname, ((TextView) list.getChildAt(0).findViewById(R.id.setting_nickname)).getText().toString());
        assertEquals(2, UserInfoDAO.getAllMiaoInfos(SettingUtils.getUserUUID(app)).size());
        TextView name = (TextView) list.getChildAt(1).findViewById(R.id.setting_miao_nickname);
        String first = name.getText().toString().equals("汤姆") ? tom : mimi;
        String second = first.equals(tom) ? mimi : tom;
        assertEquals(first.equals(tom) ? "英短" : "布偶",
                ((TextView) list.getChildAt(1).findViewById(R.id.setting_miao_breed)).getText().toString());

        assertEquals(UserInfoActivity.class.getName(), opened(settings, list.getChildAt(0)).getComponent().getClassName());
        Intent cat = opened(settings, list.getChildAt(1));
        assertEquals(MiaoInfoActivity.class.getName(), cat.getComponent().getClassName());
        assertEquals(first, cat.getStringExtra("uuid"));
        Intent add = opened(settings, list.getChildAt(3));
        assertEquals(MiaoInfoActivity.class.getName(), add.getComponent().getClassName());
        assertNull(add.getStringExtra("uuid"));
        assertEquals(FeedbackActivity.class.getName(), opened(settings, list.getChildAt(4)).getComponent().getClassName());

        list.getChildAt(1).performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlbumTest.awaitRefill(list.getAdapter()::getItemCount, () -> list.getAdapter().getItemCount() == 5);
        waitUntil(() -> list.getChildCount() == 5);
        List<MiaoInfoDTO> left = (List<MiaoInfoDTO>) UserInfoUtils.getAllMiaoInfo(token).getDataList();
        assertEquals(1, left.size());
        assertEquals(second, left.get(0).getUuid());
        assertEquals(1, UserInfoDAO.getAllMiaoInfos(SettingUtils.getUserUUID(app)).size());
    }

    /** Job 18: logout clears the login type, closes every screen and opens the login screen. */
    @Test
    public void logoutClosesEveryScreenAndOpensLogin() throws Exception {
        signIn();
        SettingActivity settings = openSettings(4);
        assertNotNull(SettingUtils.getLoginType(app));
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.setting_main_list);

        list.getChildAt(3).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(SettingUtils.getLoginType(app));
        assertTrue(main.isFinishing());
        assertTrue(settings.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
