package com.torrenix.xiaoba;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.torrenix.xiaoba.dao.UserInfoDAO;
import com.torrenix.xiaoba.dto.FootprintDTO;
import com.torrenix.xiaoba.dto.UserInfoDTO;
import com.torrenix.xiaoba.network.UserInfoUtils;
import com.torrenix.xiaoba.view.NoScrollGridView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every row of a list is laid out. */
@Config(qualifiers = "h1600dp")
public class FootprintTest extends AppTestBase {

    /**
     * Waits until the sign-in's profile sync (nickname and avatar from Weibo) has ended with the
     * avatar stored, so that it neither overwrites what a test changes nor parses times while the
     * test does; answers the server's profile.
     */
    static UserInfoDTO awaitProfile(MiaoApplication app) throws Exception {
        waitUntil(() -> UserInfoDAO.getUserAvatars(app.getLoginResult().getUUID()).size() > 0);
        return (UserInfoDTO) UserInfoUtils.fetchUserInfo(app.getLoginResult().getToken()).getData();
    }

    /** Opens the footprints tab and waits for the header and the given number of days. */
    static RecyclerView openFootprints(MainActivity main, int days) throws Exception {
        main.findViewById(R.id.main_tab_footprint).performClick();
        idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.fp_main_list);
        waitUntil(() -> list.getChildCount() == days + 1
                && !TextUtils.isEmpty(((TextView) list.getChildAt(0).findViewById(R.id.fp_header_nickname)).getText()));
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Job 16: the header shows the user's avatar, name and counts; the user's photos are grouped by
     * day; a picture opens its detail, the header the user info.
     */
    @Test
    public void footprintsShowUserAndPhotosByDay() throws Exception {
        signIn();
        String token = app.getLoginResult().getToken();
        UserInfoDTO profile = awaitProfile(app);
        String first = postPhoto(token, "晒太阳");
        String second = postPhoto(token, "打哈欠");
        MainActivity main = DiscoverDetailTest.showGrid(app, 2);
        RecyclerView list = openFootprints(main, 1);
        View header = list.getChildAt(0);
        assertEquals(profile.getNickname(), text(header, R.id.fp_header_nickname));
        assertEquals("2", text(header, R.id.fp_header_photo_cnt));
        assertEquals("2", text(header, R.id.fp_header_bubble_cnt));
        assertEquals("0", text(header, R.id.fp_header_comment_cnt));
        assertNotNull(((SimpleDraweeView) header.findViewById(R.id.fp_header_avatar)).getController());

        View today = list.getChildAt(1);
        assertEquals(Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)),
                text(today, R.id.footprint_item_day_tv));
        NoScrollGridView images = (NoScrollGridView) today.findViewById(R.id.footprint_item_image_gv);
        waitUntil(() -> images.getChildCount() == 2);
        String shown = ((FootprintDTO) images.getAdapter().getItem(1)).getPuuid();
        assertTrue(Arrays.asList(first, second).contains(shown));

        images.getChildAt(1).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DiscoverDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(shown, detail.getStringExtra("puuid"));

        header.performClick();
        Intent userInfo = shadowOf(main).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), userInfo.getComponent().getClassName());
    }
}
