package com.torrenix.xiaoba;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;

import com.torrenix.xiaoba.dto.DiscoverDTO;
import com.torrenix.xiaoba.fragment.DiscoverFragment;
import com.torrenix.xiaoba.util.SettingUtils;
import com.torrenix.xiaoba.view.ClipView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostPhotoTest extends AppTestBase {

    /**
     * Job 12: camera button, "gallery", a picked image, the crop, the first bubble, then NewPhoto.py;
     * the new photo is in the feed after a refresh.
     */
    @Test
    public void postsPickedPhotoWithFirstBubble() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_camera).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // The gallery's part: the picked image is a row of the media store, with its file.
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "miao.jpg");
        image.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        Uri uri = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        try (Cursor row = main.getContentResolver().query(uri, null, null, null, null)) {
            row.moveToFirst();
            File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)));
            file.getParentFile().mkdirs();
            Files.copy(imageFile(640, 480).toPath(), file.toPath());
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();

        cropAndPostWithFirstBubble(main, "刚拍的喵");
    }

    /**
     * Job 12 with the in-app camera: "发布", "camera"; CameraActivity takes the picture, and the crop,
     * the first bubble and NewPhoto.py follow as for a gallery pick.
     */
    @Test
    public void postsPhotoTakenWithTheCamera() throws Exception {
        addCameras();
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_camera).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent capture = shadowOf(main).getNextStartedActivity();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, capture).setup().get();
        camera.findViewById(R.id.camera_shutter_btn).performClick();
        shadowOf(main).receiveResult(capture, shadowOf(camera).getResultCode(), null);
        idle();

        cropAndPostWithFirstBubble(main, "镜头里的喵");
    }

    /** Job 12: a pick from a provider without file paths, in either tab, opens no crop. */
    @Test
    public void pickWithoutFilePathStartsNoCrop() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int camera : new int[] {R.id.btn_camera, R.id.fp_main_camera_btn}) {
            main.findViewById(camera).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(UserInfoTest.Gallery.pick(null)));
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    /**
     * The crop, AddBubbleActivity with the first bubble, then the refreshed feed shows the photo.
     * The crop box, dragged by its dot far down, grows no taller than the screen.
     */
    private void cropAndPostWithFirstBubble(MainActivity main, String text) throws Exception {
        ClipPhotoActivity clip = Robolectric.buildActivity(ClipPhotoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The screen is drawn, which places the crop box.
        ClipView box = (ClipView) clip.findViewById(R.id.clip_box);
        Canvas canvas = new Canvas(Bitmap.createBitmap(box.getWidth(), box.getHeight(), Bitmap.Config.ARGB_8888));
        box.draw(canvas);
        int dotY = box.getClipTopMargin() + box.getClipHeight();
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, box.getWidth() / 2, dotY, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, box.getWidth() / 2, dotY + 5000, 0));
        box.draw(canvas);
        assertTrue(box.getClipTopMargin() >= 0);
        assertTrue(box.getClipTopMargin() + box.getClipHeight() <= box.getHeight());
        clip.findViewById(R.id.clip_done).performClick();
        AddBubbleActivity add = Robolectric.buildActivity(AddBubbleActivity.class,
                shadowOf(clip).getNextStartedActivity()).setup().get();
        add.findViewById(R.id.bubble).performClick();
        add.findViewById(R.id.bubble_2).performClick();
        ((EditText) add.findViewById(R.id.bubble_edit_text)).setText(text);
        idle();
        add.findViewById(R.id.action_send).performClick();
        waitUntil(add::isFinishing);

        ((DiscoverFragment) main.getSupportFragmentManager().findFragmentByTag("discover")).onRefresh();
        waitUntil(() -> app.getDiscovers().size() == 1);
        DiscoverDTO posted = app.getDiscovers().get(0);
        assertEquals(text, posted.getTitle());
        assertEquals(SettingUtils.getUserUUID(app), posted.getUuuid());
    }
}
