package com.torrenix.xiaoba;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import com.torrenix.xiaoba.network.ACTION;
import com.torrenix.xiaoba.network.ConnUtils;
import com.torrenix.xiaoba.service.ConnService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import server.MiaoServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh server replacement on a free port of this machine, with the app's
 * host settings pointed at it and external storage mounted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MiaoServer server;
    protected MiaoApplication app;

    @Before
    public void startServer() throws Exception {
        server = new MiaoServer(new File("stubs/data")).start(0);
        System.setProperty("xiaoba.host", "127.0.0.1:" + server.getPort());
        System.setProperty("xiaoba.wechat.api", "http://127.0.0.1:" + server.getPort());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = (MiaoApplication) RuntimeEnvironment.getApplication();
    }

    /** Robolectric keeps the shadow's cameras from test to test. */
    @After
    public void stopServer() {
        server.stop();
        ShadowCamera.clearCameraInfo();
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system's part for a service the app started: builds and starts it. */
    protected ConnService startRecordedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            fail("no service was started");
        }
        return Robolectric.buildService(ConnService.class, intent).create().startCommand(0, 1).get();
    }

    /** Signs in with Weibo from the login screen, as a user does, until the session token is there. */
    protected void signIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_btn_weibo).performClick();
        idle();
        startRecordedService();
        waitUntil(() -> !TextUtils.isEmpty(app.getLoginResult().getToken()));
    }

    /** Another user's session on the server, made through its Login.py. */
    protected static String otherUserToken(String uid) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("type", "weibo");
        params.put("token", uid + ".other");
        return new JSONObject(ConnUtils.post(ACTION.LOGIN, params)).getString("token");
    }

    /** Posts a photo with its first bubble as the given session; answers the photo's puuid. */
    protected static String postPhoto(String token, String text) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("position", "[10,10,100,60]");
        params.put("content", text);
        params.put("style", "1");
        params.put("direction", "1");
        Map<String, File> files = Collections.singletonMap("picture", imageFile(320, 240));
        return new JSONObject(ConnUtils.post(ACTION.NEW_PHOTO, params, files)).getString("puuid");
    }

    /** A real JPEG file on disk. */
    protected static File imageFile(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, x * 255 / width << 16 | y * 255 / height << 8);
            }
        }
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /**
     * A fresh device with a back camera (id 0) and a front camera (id 1), both with a flash;
     * answers each camera's parameters.
     */
    protected static Camera.Parameters[] addCameras() {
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
}
