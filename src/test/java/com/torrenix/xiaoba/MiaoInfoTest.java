/*
 * Robolectric tests for the cat profile screen, which is opened from a settings row.
 * openFromSettings must run first in each test, because it sets the miao and rows fields that
 * edit, content and pickAvatar read. By how the tests use it, row 0 is the avatar, 1 the nickname,
 * 2 the breed, 3 the gender and 4 the age. Each result is checked both on the server, through
 * getAllMiaoInfo, and in the LitePal store.
 */
package com.torrenix.xiaoba;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torrenix.xiaoba.dao.UserInfoDAO;
import com.torrenix.xiaoba.dto.AvatarDTO;
import com.torrenix.xiaoba.dto.MiaoInfoDTO;
import com.torrenix.xiaoba.network.UserInfoUtils;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every row of a list is laid out. */
@Config(qualifiers = "h1600dp")
public class MiaoInfoTest extends AppTestBase {

    /**
     * Set by openFromSettings and null until then.
     */
    private MiaoInfoActivity miao;
    private RecyclerView rows;

    /** Opens the cat screen from the settings row at the given position, once the settings list has the given size. */
    private void openFromSettings(int rowCount, int row) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tests pass 4 when no cat exists and 5 after addCat has added one, and both open row
        // 1.
        SettingActivity settings = SettingTest.openSettings(main, rowCount);
        ((RecyclerView) settings.findViewById(R.id.setting_main_list)).getChildAt(row).performClick();
        // Robolectric only records the started intent, so the cat screen is built from it.
        miao = Robolectric.buildActivity(MiaoInfoActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        rows = (RecyclerView) miao.findViewById(R.id.miao_info_list);
        // Waiting for all five rows makes sure getChildAt(0..4) returns real rows.
        waitUntil(() -> rows.getChildCount() == 5);
    }

    /** Types text into the field of the given row and confirms. */
    private void edit(int row, String text) {
        rows.getChildAt(row).performClick();
        ((EditText) miao.findViewById(R.id.miao_info_edit_text)).setText(text);
        miao.findViewById(R.id.miao_info_confirm_btn).performClick();
    }

    private String content(int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.user_info_item_content)).getText().toString();
    }

    /** Picks a new avatar from the gallery, through the avatar row's dialog. */
    private void pickAvatar() throws Exception {
        rows.getChildAt(0).performClick();
        // Item 0 of the avatar row's dialog is the choice that pickFromGallery answers.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        UserInfoTest.pickFromGallery(miao);
    }

    private static List<AvatarDTO> storedCatAvatars() {
        // Avatars stored with avatartype "1" are the ones these tests count as the cat's.
        return DataSupport.where("avatartype = ?", "1").find(AvatarDTO.class);
    }

    /** Job 19: a new cat needs a nickname; with gender, breed, age and an avatar it is added. */
    @Test
    public void addsCatWithAvatar() throws Exception {
        signIn();
        openFromSettings(4, 1);
        View done = miao.findViewById(R.id.action_layout_done);
        done.performClick();
        idle();
        // With no nickname, done is refused, and the toast shows the nickname label.
        assertEquals("昵称", ShadowToast.getTextOfLatestToast());

        edit(1, "豆豆");
        edit(2, "橘猫");
        edit(4, "2岁");
        rows.getChildAt(3).performClick();
        AlertDialog gender = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 shows as "母" in row 3 and reaches the server as gender 2, so the dialog index and
        // the stored code differ by one.
        shadowOf(gender).clickOnItem(1);
        gender.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("豆豆", content(1));
        assertEquals("母", content(3));
        pickAvatar();

        done.performClick();
        // The save runs in the background, so the test waits for the one stored cat avatar before
        // it asks the server.
        waitUntil(() -> storedCatAvatars().size() == 1);
        List<MiaoInfoDTO> cats = (List<MiaoInfoDTO>) UserInfoUtils.getAllMiaoInfo(app.getLoginResult().getToken()).getDataList();
        assertEquals(1, cats.size());
        MiaoInfoDTO cat = cats.get(0);
        assertEquals("豆豆", cat.getNickname());
        assertEquals("橘猫", cat.getKind());
        assertEquals("2岁", cat.getAge());
        assertEquals(2, cat.getGender());
        assertEquals(1, cat.getAvatars().size());
        // Matching URLs show that the uploaded avatar is the one kept locally.
        assertEquals(cat.getAvatars().get(0).getUrl(), storedCatAvatars().get(0).getUrl());
        // The store looks the cat up by its own uuid together with the owner's user uuid.
        assertNotNull(UserInfoDAO.getMiaoInfo(cat.getUuid(), app.getLoginResult().getUUID()));
    }

    /** Job 19: an existing cat is shown; a field and its avatar are changed. */
    @Test
    public void editsExistingCat() throws Exception {
        signIn();
        String token = app.getLoginResult().getToken();
        String uuid = SettingTest.addCat(token, "汤姆", "英短");
        openFromSettings(5, 1);
        assertEquals("汤姆", content(1));
        assertEquals("英短", content(2));

        edit(4, "3岁");
        // On an existing cat, a confirmed edit is saved without pressing done, and the success
        // toast marks the end of the update.
        waitUntil(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3岁", content(4));
        assertEquals("3岁", UserInfoDAO.getMiaoInfo(uuid, app.getLoginResult().getUUID()).getAge());

        pickAvatar();
        waitUntil(() -> storedCatAvatars().size() == 1);
        MiaoInfoDTO cat = ((List<MiaoInfoDTO>) UserInfoUtils.getAllMiaoInfo(token).getDataList()).get(0);
        assertEquals("3岁", cat.getAge());
        assertEquals(1, cat.getAvatars().size());
        // The avatar's foreign uuid ties it to the edited cat rather than to the user.
        assertEquals(uuid, storedCatAvatars().get(0).getForeignUUID());
    }
}
