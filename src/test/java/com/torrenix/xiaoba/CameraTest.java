/*
 * Robolectric tests of the camera screen, each run against the base class's stub server with two
 * shadow cameras registered. One test goes from the user info list through a dialog to
 * CameraActivity. It takes the picture, hands the result back, and compares the served avatar with
 * the written file byte for byte. The other starts CameraActivity twice with one intent and checks
 * that the second start opens the facing and flash mode the first one left.
 */
package com.torrenix.xiaoba;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.torrenix.xiaoba.dto.AvatarDTO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CameraTest extends AppTestBase {

    /**
     * Job 13: user info, avatar, "camera": CameraActivity writes the picture into EXTRA_OUTPUT and
     * returns RESULT_OK; the avatar is uploaded and becomes the user's shown avatar.
     */
    @Test
    public void newAvatarFromTheCamera() throws Exception {
        // Cameras are registered before anything can open one, since ShadowCamera knows only the
        // ids added here.
        addCameras();
        signIn();
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) info.findViewById(R.id.user_info_list);
        // The first row opens a dialog; its item 1, the second, is the choice that starts
        // CameraActivity, as the next assertions check.
        list.getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        // The start is only recorded, so the test builds the camera screen itself from this same
        // intent, which carries EXTRA_OUTPUT.
        Intent capture = shadowOf(info).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), capture.getComponent().getClassName());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, capture).setup().get();
        camera.findViewById(R.id.camera_shutter_btn).performClick();
        // The shutter click finishes the screen without any looper run; the assertions follow the
        // click directly.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] picture = Files.readAllBytes(new File(output.getPath()).toPath());
        assertTrue(picture.length > 0);

        // The result data is null, so UserInfoActivity can reach the picture only through the
        // output file it named in the intent.
        shadowOf(info).receiveResult(capture, Activity.RESULT_OK, null);
        // The upload runs off the main thread; waitUntil keeps idling the main looper until the
        // avatar list is filled.
        waitUntil(() -> app.getUserInfo().getAvatarDTOs() != null);
        AvatarDTO avatar = app.getUserInfo().getAvatarDTOs().get(0);
        try (InputStream served = new URL(avatar.getUrl()).openStream()) {
            // The served avatar must equal the written file byte for byte, so any change to the
            // bytes between capture and serving fails here.
            assertArrayEquals(picture, readAll(served));
        }
    }

    /** The chosen facing and flash mode are stored, and the next start of the camera uses them. */
    @Test
    public void facingAndFlashModeKeptForTheNextStart() throws Exception {
        addCameras();
        Intent intent = new Intent(app, CameraActivity.class)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File.createTempFile("shot", ".jpg")));
        ActivityController<CameraActivity> first = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        // With nothing chosen yet, the first start opens camera 0, the back one.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        first.get().findViewById(R.id.camera_switch_btn).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        first.get().findViewById(R.id.camera_flash_btn).performClick();
        // The first screen goes through its whole lifecycle before the second is built from the
        // same intent.
        first.pause().stop().destroy();

        // Registering the cameras again yields fresh parameter objects, so params[1] reflects only
        // what the second start sets.
        Camera.Parameters[] params = addCameras();
        ActivityController<CameraActivity> next = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params[1].getFlashMode());
        assertEquals(next.get().getString(R.string.camera_flash_off),
                ((Button) next.get().findViewById(R.id.camera_flash_btn)).getText().toString());
    }

    /**
     * Copies the stream until read answers -1; with an 8192-byte buffer, read answers 0 only at
     * end of stream, so the > 0 test ends the loop just there.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
