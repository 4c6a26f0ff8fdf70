/*
 * Drives the user info screen: the nickname and location are edited through a shared input box,
 * the gender through a dialog, and a new avatar comes from a gallery pick and is shown in a
 * viewer. Gallery is a content provider that answers the picked image's row, and pickFromGallery
 * feeds that answer back to whatever activity started a pick. openUserInfo signs in, stores the
 * session token and opens the screen from the footprints header. server() reads the profile back
 * with that token, so it is only valid after openUserInfo has run.
 */
package com.torrenix.xiaoba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.torrenix.xiaoba.dto.AvatarDTO;
import com.torrenix.xiaoba.dto.UserInfoDTO;
import com.torrenix.xiaoba.network.UserInfoUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every row of a list is laid out. */
@Config(qualifiers = "h1600dp")
public class UserInfoTest extends AppTestBase {

    /**
     * The gallery's media store: answers the picked image's file path in its DATA column; without
     * a file, it answers as a provider without file paths, with a name and no DATA column.
     */
    public static class Gallery extends ContentProvider {
        /**
         * Shared between pick and query; null selects the answer without a DATA column.
         */
        static String picked;

        /** Makes the gallery answer the given file, or none, for every picked image. */
        static Uri pick(String path) {
            Robolectric.setupContentProvider(Gallery.class, "media");
            picked = path;
            // query ignores the URI, so any image id would get the same single row.
            return Uri.parse("content://media/external/images/media/1");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // There is exactly one column: DATA holding the path when a file is given, otherwise
            // DISPLAY_NAME holding "miao.jpg". A reader asking for DATA on a null pick finds no
            // such column.
            MatrixCursor cursor = new MatrixCursor(new String[]{picked == null ? MediaStore.Images.Media.DISPLAY_NAME : MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picked == null ? "miao.jpg" : picked});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded successfully.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * The write operations do nothing, because the tests only read from the gallery.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Answers the picked image through the gallery screen that the activity started. */
    static void pickFromGallery(Activity activity) throws Exception {
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // Checked before answering, so a wrong started intent fails here instead of receiving the
        // result.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 64 by 64 image file is made, and its path becomes the DATA value of the answer.
        Uri image = Gallery.pick(imageFile(64, 64).getPath());
        // Delivers RESULT_OK with the image URI as the data, as if the gallery screen had
        // returned.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
    }

    /**
     * Set by openUserInfo and read by server().
     */
    private String token;

    /** Signs in and opens the user info from the footprints header. */
    private UserInfoActivity openUserInfo() throws Exception {
        signIn();
        token = app.getLoginResult().getToken();
        FootprintTest.awaitProfile(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 0 of the footprints list is the header; clicking it starts the user info, whose
        // intent is built into the activity below.
        FootprintTest.openFootprints(main, 0).getChildAt(0).performClick();
        return Robolectric.buildActivity(UserInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Rows used by the tests: 0 avatar, 1 nickname, 3 gender, 4 location.
     */
    private static String content(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.user_info_item_content)).getText().toString();
    }

    private UserInfoDTO server() {
        // Reads the profile straight from the server, so the assertions check what was uploaded
        // rather than what is shown on screen.
        return (UserInfoDTO) UserInfoUtils.fetchUserInfo(token).getData();
    }

    /** Job 17: nickname and location are edited (empty text refused with a toast), gender through its dialog. */
    @Test
    public void editsNicknameLocationAndGender() throws Exception {
        UserInfoActivity info = openUserInfo();
        RecyclerView list = (RecyclerView) info.findViewById(R.id.user_info_list);
        EditText input = (EditText) info.findViewById(R.id.user_info_edit_text);
        View confirm = info.findViewById(R.id.user_info_confirm_btn);
        // The tall-screen qualifier lets all five rows be laid out, so child indexes equal list
        // positions.
        waitUntil(() -> list.getChildCount() == 5);

        list.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, info.findViewById(R.id.user_info_input_layout).getVisibility());
        // Confirming with empty input must only show a toast, with no update.
        confirm.performClick();
        idle();
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        input.setText("喵主人");
        confirm.performClick();
        // The update goes through the server, so the test waits for the row text instead of
        // reading it at once.
        waitUntil(() -> "喵主人".equals(content(list, 1)));
        assertEquals(View.GONE, info.findViewById(R.id.user_info_input_layout).getVisibility());
        assertEquals("更新成功", ShadowToast.getTextOfLatestToast());

        list.getChildAt(4).performClick();
        confirm.performClick();
        idle();
        assertEquals("请输入所在地", ShadowToast.getTextOfLatestToast());
        input.setText("上海");
        confirm.performClick();
        waitUntil(() -> "上海".equals(content(list, 4)));

        // Confirmed without a tap, the gender dialog keeps the gender.
        list.getChildAt(3).performClick();
        // After this reset, a count of one means the toast comes from this confirm alone.
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row text is not expected to change here, so the wait is on the toast instead.
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        idle();
        assertEquals("男", content(list, 3));

        list.getChildAt(3).performClick();
        AlertDialog gender = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is 女, which the server stores as gender 2 (checked at the end).
        shadowOf(gender).clickOnItem(1);
        gender.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "女".equals(content(list, 3)));

        UserInfoDTO saved = server();
        assertEquals("喵主人", saved.getNickname());
        assertEquals("上海", saved.getLocation());
        assertEquals(2, saved.getGender());
    }

    /**
     * Job 17: a new avatar from the gallery is uploaded and heads the avatar list; a tap shows it
     * full screen. A pick that has no file path uploads nothing.
     */
    @Test
    public void newAvatarFromGalleryAndViewer() throws Exception {
        UserInfoActivity info = openUserInfo();
        RecyclerView list = (RecyclerView) info.findViewById(R.id.user_info_list);
        waitUntil(() -> list.getChildCount() == 5);
        // The wait below polls this same list object, so it ends only when the app changes the
        // list's first entry in place.
        List<AvatarDTO> avatars = app.getUserInfo().getAvatarDTOs();
        String before = avatars.get(0).getUrl();

        // The avatar row opens a dialog, and its item 0 starts the gallery pick.
        list.getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // This pick has no file path; the server count of two checked below includes no upload
        // from it.
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Gallery.pick(null)));

        list.getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pickFromGallery(info);
        waitUntil(() -> !before.equals(avatars.get(0).getUrl()));
        List<AvatarDTO> onServer = server().getAvatarDTOs();
        assertEquals(2, onServer.size());
        // The new avatar comes first both on the server and in the local list.
        assertEquals(onServer.get(0).getUrl(), avatars.get(0).getUrl());

        info.findViewById(R.id.user_avatar).performClick();
        Intent viewer = shadowOf(info).getNextStartedActivity();
        assertEquals(AvatarViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(avatars.get(0).getUrl(), viewer.getStringExtra("url"));
        AvatarViewerActivity shown = Robolectric.buildActivity(AvatarViewerActivity.class, viewer).setup().get();
        // The viewer's first content child must be an image view, and a tap on it finishes the
        // viewer.
        View image = ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(image instanceof SimpleDraweeView);
        image.performClick();
        assertTrue(shown.isFinishing());
    }
}
