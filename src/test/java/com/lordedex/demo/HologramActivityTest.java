package com.lordedex.demo;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.lordedex.camarada.R;
import com.lordedex.main.AppDirectories;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HologramActivityTest.PreviewCamera.class)
public class HologramActivityTest {

    /** Robolectric's camera, remembering the camera whose preview callback is set. */
    @Implements(Camera.class)
    public static class PreviewCamera extends ShadowCamera {
        static volatile Camera streaming;

        @Override
        @Implementation
        protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
            super.setPreviewCallbackWithBuffer(callback);
            streaming = callback == null ? null : org.robolectric.util.ReflectionHelpers.getField(this, "realCamera");
        }
    }

    private Application app;
    private Sensor accelerometer;

    @Before
    public void setUpDevice() {
        // frames are drawn only as the clock moves (the hint animations loop)
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        AppDirectories.saveDir.mkdirs();
        AppDirectories.thumbDir.mkdirs();
        PreviewCamera.streaming = null;
    }

    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Waits for the camera thread to open the camera and run the UI work it posts. */
    static Camera awaitCamera() throws InterruptedException {
        for (int i = 0; i < 200 && PreviewCamera.streaming == null; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return PreviewCamera.streaming;
    }

    @Test
    public void theFrontCameraShowsTheSelfieHintOnceAndTheFirstRunHintShowsOnce() throws Exception {
        // the window not yet shown, so its focus comes only from the calls below
        HologramActivity activity = Robolectric.buildActivity(HologramActivity.class).create().start().resume().get();
        awaitCamera();
        activity.onWindowFocusChanged(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.solo_mode_instruction).getVisibility());
        activity.onWindowFocusChanged(true); // focus again later
        assertEquals(View.GONE, activity.findViewById(R.id.solo_mode_instruction).getVisibility());

        View selfieHint = activity.findViewById(R.id.front_camera_instruction);
        View switchButton = activity.findViewById(R.id.switch_front_back_button);
        PreviewCamera.streaming = null;
        switchButton.performClick();
        awaitCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, selfieHint.getVisibility());
        selfieHint.findViewById(R.id.positive_button).performClick();
        assertEquals(View.GONE, selfieHint.getVisibility());

        PreviewCamera.streaming = null;
        switchButton.performClick();
        awaitCamera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        PreviewCamera.streaming = null;
        switchButton.performClick();
        awaitCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, selfieHint.getVisibility());
    }
}
