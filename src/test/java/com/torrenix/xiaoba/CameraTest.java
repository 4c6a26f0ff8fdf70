package com.torrenix.xiaoba;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.torrenix.xiaoba.dto.AvatarDTO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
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

@Config(shadows = CameraTest.ShadowJpegCamera.class)
public class CameraTest extends AppTestBase {

    /**
     * The camera device: Robolectric's shadow, which hands over a real JPEG for a picture where the
     * plain shadow gives an empty array (the server refuses an empty avatar file).
     */
    @Implements(Camera.class)
    public static class ShadowJpegCamera extends ShadowCamera {
        static byte[] picture;
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(picture, camera);
        }
    }

    /**
     * Job 13: user info, avatar, "camera": CameraActivity writes the picture into EXTRA_OUTPUT and
     * returns RESULT_OK; the avatar is uploaded and becomes the user's shown avatar.
     */
    @Test
    public void newAvatarFromTheCamera() throws Exception {
        ShadowJpegCamera.picture = Files.readAllBytes(imageFile(64, 48).toPath());
        addCameras();
        signIn();
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) info.findViewById(R.id.user_info_list);
        list.getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        Intent capture = shadowOf(info).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), capture.getComponent().getClassName());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, capture).setup().get();
        camera.findViewById(R.id.camera_shutter_btn).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertArrayEquals(ShadowJpegCamera.picture, Files.readAllBytes(new File(output.getPath()).toPath()));

        shadowOf(info).receiveResult(capture, Activity.RESULT_OK, null);
        waitUntil(() -> app.getUserInfo().getAvatarDTOs() != null);
        AvatarDTO avatar = app.getUserInfo().getAvatarDTOs().get(0);
        try (InputStream served = new URL(avatar.getUrl()).openStream()) {
            assertArrayEquals(ShadowJpegCamera.picture, readAll(served));
        }
        list.getChildAt(0).findViewById(R.id.user_avatar).performClick();
        Intent viewer = shadowOf(info).getNextStartedActivity();
        assertEquals(AvatarViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(avatar.getUrl(), viewer.getStringExtra("url"));
    }

    /** The chosen facing and flash mode are stored, and the next start of the camera uses them. */
    @Test
    public void facingAndFlashModeKeptForTheNextStart() throws Exception {
        addCameras();
        Intent intent = new Intent(app, CameraActivity.class)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File.createTempFile("shot", ".jpg")));
        ActivityController<CameraActivity> first = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        first.get().findViewById(R.id.camera_switch_btn).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        first.get().findViewById(R.id.camera_flash_btn).performClick();
        first.pause().stop().destroy();

        Camera.Parameters[] params = addCameras();
        ActivityController<CameraActivity> next = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params[1].getFlashMode());
        assertEquals(next.get().getString(R.string.camera_flash_off),
                ((Button) next.get().findViewById(R.id.camera_flash_btn)).getText().toString());
    }

    /** Robolectric keeps the shadow's cameras from test to test. */
    @After
    public void removeCameras() {
        ShadowCamera.clearCameraInfo();
    }

    /**
     * A fresh device with a back camera (id 0) and a front camera (id 1), both with a flash;
     * answers each camera's parameters.
     */
    private static Camera.Parameters[] addCameras() {
        ShadowCamera.clearCameraInfo();
        Camera.Parameters[] params = new Camera.Parameters[2];
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            params[id] = camera.getParameters();
            shadowOf(params[id]).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_AUTO,
                    Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON);
            camera.release();
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
