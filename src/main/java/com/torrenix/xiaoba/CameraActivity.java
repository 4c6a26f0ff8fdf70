package com.torrenix.xiaoba;

import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.torrenix.xiaoba.util.SettingUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The in-app camera. It opens the camera facing the stored side, with the stored flash mode, and
 * shows its preview. The shutter writes the JPEG bytes into the file named by
 * MediaStore.EXTRA_OUTPUT and returns RESULT_OK; leaving any other way returns RESULT_CANCELED.
 * The camera is held only between onResume and onPause.
 */
public class CameraActivity extends BaseActivity implements View.OnClickListener, SurfaceHolder.Callback {
    /**
     * The flash button steps through these in order; FLASH_MODE_NAMES holds their labels.
     */
    private static final String[] FLASH_MODES = {Camera.Parameters.FLASH_MODE_AUTO,
            Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON};
    private static final int[] FLASH_MODE_NAMES = {R.string.camera_flash_auto,
            R.string.camera_flash_off, R.string.camera_flash_on};
    private Uri outputUri;
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private boolean isSurfaceReady;
    private Button flashBtn;
    private int flashIndex;
    private boolean isTaking;
    /**
     * Gets the picture as JPEG bytes, writes them into the output file and closes the screen.
     */
    private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                FileOutputStream out = new FileOutputStream(outputUri.getPath());
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                setResult(RESULT_OK);
            } catch (IOException e) {
                Log.e(LOG_TAG, "保存照片失败", e);
                mToast("保存照片失败");
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        outputUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (outputUri == null) {
            Log.e(LOG_TAG, "缺少参数：MediaStore.EXTRA_OUTPUT");
            finish();
            return;
        }

        setContentView(R.layout.camera);
        SurfaceView previewSV = (SurfaceView) findViewById(R.id.camera_preview);
        surfaceHolder = previewSV.getHolder();
        surfaceHolder.addCallback(this);
        flashBtn = (Button) findViewById(R.id.camera_flash_btn);
        flashBtn.setOnClickListener(this);
        findViewById(R.id.camera_switch_btn).setOnClickListener(this);
        findViewById(R.id.camera_shutter_btn).setOnClickListener(this);

        // Nothing stored (null) counts as auto.
        flashIndex = Math.max(0, Arrays.asList(FLASH_MODES).indexOf(SettingUtils.getCameraFlashMode(this)));
        flashBtn.setText(FLASH_MODE_NAMES[flashIndex]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    /**
     * Opens the camera facing the stored side; camera 0 stands in when none faces it.
     */
    private void openCamera() {
        int facing = SettingUtils.getCameraFacing(this);
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Counting down leaves info on camera 0 when no camera faces the stored side.
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "打开相机失败", e);
            mToast(R.string.camera_open_failed);
            finish();
            return;
        }
        isTaking = false;
        // The screen stays upright, so the sensor's mounting angle alone turns the preview and
        // the picture; the front camera's preview is mirrored.
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - info.orientation) % 360 : info.orientation);
        Camera.Parameters params = camera.getParameters();
        params.setRotation(info.orientation);
        camera.setParameters(params);
        applyFlashMode();
        startPreview();
    }

    /**
     * Puts the chosen flash mode on the open camera where the camera offers it.
     */
    private void applyFlashMode() {
        Camera.Parameters params = camera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        if (modes != null && modes.contains(FLASH_MODES[flashIndex])) {
            params.setFlashMode(FLASH_MODES[flashIndex]);
            camera.setParameters(params);
        }
    }

    /**
     * The preview starts once both the camera and the surface are there, whichever comes last.
     */
    private void startPreview() {
        if (camera == null || !isSurfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(LOG_TAG, "相机预览失败", e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_shutter_btn:
                // One picture at a time: jpegCallback closes the screen.
                if (camera != null && !isTaking) {
                    isTaking = true;
                    camera.takePicture(null, null, jpegCallback);
                }
                break;
            case R.id.camera_switch_btn:
                SettingUtils.setCameraFacing(this,
                        SettingUtils.getCameraFacing(this) == Camera.CameraInfo.CAMERA_FACING_BACK
                                ? Camera.CameraInfo.CAMERA_FACING_FRONT
                                : Camera.CameraInfo.CAMERA_FACING_BACK);
                releaseCamera();
                openCamera();
                break;
            case R.id.camera_flash_btn:
                flashIndex = (flashIndex + 1) % FLASH_MODES.length;
                SettingUtils.setCameraFlashMode(this, FLASH_MODES[flashIndex]);
                flashBtn.setText(FLASH_MODE_NAMES[flashIndex]);
                if (camera != null) {
                    applyFlashMode();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceReady = false;
    }
}
