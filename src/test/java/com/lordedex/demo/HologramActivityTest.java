package com.lordedex.demo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lordedex.camarada.R;
import com.lordedex.gallery.GalleryFiles;
import com.lordedex.main.AppDirectories;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// a sandbox of its own (one more instrumented package), so the app's paths and gallery lists start
// afresh in it, as on a fresh install
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HologramActivityTest.PreviewCamera.class }, instrumentedPackages = "com.lordedex.demo")
public class HologramActivityTest {

    /** Robolectric's camera, remembering the camera whose preview callback is set. */
    @Implements(Camera.class)
    public static class PreviewCamera extends ShadowCamera {
        /**
         * volatile: written by whichever thread sets the callback, read on the test thread.
         */
        static volatile Camera streaming;
        static volatile boolean busy; // held by another app

        @Implementation
        protected static Camera open(int cameraId) {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }

        @Override
        @Implementation
        protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
            super.setPreviewCallbackWithBuffer(callback);
            // realCamera is the Camera this shadow belongs to; removing the callback clears it, so
            // null means no preview is streaming.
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
        // Linear acceleration leaves gravity out, so a phone at rest reads 0 on every axis.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // The shadow's static fields outlive a test; reset both.
        PreviewCamera.streaming = null;
        PreviewCamera.busy = false;
    }

    @After
    public void removeThePhotos() {
        removePhotos();
    }

    /** Removes save/ and thumb/ with all they hold, so the next test starts with no folders. */
    static void removePhotos() {
        // Static paths, shared by every test in this sandbox.
        for (File folder : new File[] { AppDirectories.saveDir, AppDirectories.thumbDir }) {
            for (File file : folder.listFiles()) {
                // Dropped from the gallery cache as well, or a later list would still name the
                // file.
                GalleryFiles.removeFromCache(file.getPath());
                file.delete();
            }
            // File.delete removes only an empty folder, so the files go first.
            folder.delete();
        }
    }

    // orientation is in degrees, as Camera.CameraInfo holds it.
    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Runs what the camera threads have been handed, then what they posted to the UI. */
    static Camera awaitCamera() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CameraHandlerThread") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // null while no preview callback is set.
        return PreviewCamera.streaming;
    }

    /** Waits for the photo thread ("ppt") and delivers its result broadcast. */
    static void awaitPhoto() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ppt")) {
                // join returns at once for a photo thread that has already ended.
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls surfaceCreated of the screen's preview on a thread of its own: true if it returns. */
    private static boolean surfaceCreatedReturns(Activity activity) throws InterruptedException {
        ViewGroup frame = activity.findViewById(R.id.cameraPreview_frame);
        // The preview is the frame's last child.
        SurfaceView preview = (SurfaceView) frame.getChildAt(frame.getChildCount() - 1);
        // On its own thread, so a surfaceCreated that blocks fails the test after 5 s instead of
        // hanging it.
        Thread created = new Thread(() -> ((SurfaceHolder.Callback) preview).surfaceCreated(preview.getHolder()));
        // Daemon, so a thread still blocked does not keep the JVM running.
        created.setDaemon(true);
        created.start();
        created.join(5000);
        return !created.isAlive();
    }

    /** Preview frames into the buffer the camera was handed: columns of two grey levels. */
    static void frames(Camera camera, int count, int dark, int light) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < count; i++) {
            List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
            // The most recently added buffer is the one handed back with each frame.
            byte[] buffer = buffers.get(buffers.size() - 1);
            for (int p = 0; p < buffer.length; p++) {
                // Y plane of an NV21 frame in two-pixel columns: for width 640, x 0 and 1 dark, 2
                // and 3 light; chroma 128 is neutral.
                buffer[p] = (byte) (p >= size.width * size.height ? 128 : (p % size.width) / 2 % 2 == 0 ? dark : light);
            }
            shadowOf(camera).invokePreviewCallback(buffer);
            // 33 ms apart, about 30 frames a second.
            ShadowSystemClock.advanceBy(Duration.ofMillis(33));
        }
    }

    /** The phone at rest, then moved sideways: a sharp push and a stop along x. */
    private void swipe() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Push along x, then the opposite pull that stops the phone.
        float[] push = { 1, 3, 5, 3, 1, -1, -3, -2, -1, 0 };
        for (int i = 0; i < 220; i++) {
            // 210 readings at rest 10 ms apart (2.1 s), then the 10 push values 30 ms apart (0.3
            // s).
            ShadowSystemClock.advanceBy(Duration.ofMillis(i < 210 ? 10 : 30));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] { i < 210 ? 0f : push[i - 210], 0f, 0f })
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
    }

    @Test
    public void aSwipeTakesTheViewsBeforeAndAfterItAsASideBySidePhoto() throws Exception {
        app.getSharedPreferences(app.getString(R.string.settings_file), Context.MODE_PRIVATE).edit()
                .putBoolean("b6", false).commit();
        HologramActivity activity = Robolectric.buildActivity(HologramActivity.class).create().start().resume().get();
        TextView status = activity.findViewById(R.id.status_text);
        // The camera opened and streaming before any swipe.
        Camera camera = awaitCamera();

        // no frames yet: their times, still 0, count as frames, so this swipe is taken and waits
        // for frames; a swipe meanwhile is refused
        swipe();
        swipe();
        assertEquals(app.getString(R.string.error_photo_not_ready), status.getText().toString());
        awaitCamera();
        frames(camera, 21, 20, 120); // ends that capture (no left view): the frames before the next swipe

        swipe();
        awaitCamera(); // the left view is picked on the camera thread
        // Brighter frames (120 and 220) after the swipe, so the right view is the lighter one.
        frames(camera, 21, 120, 220);
        awaitPhoto();

        File[] saved = AppDirectories.saveDir.listFiles((dir, name) -> name.matches("SBS_\\d{14}_0\\.jpg"));
        assertEquals(1, saved.length);
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // the back camera's frames turned upright, the darker left view first
        assertEquals(2 * size.height, photo.getWidth());
        assertEquals(size.width, photo.getHeight());
        // The first 40 columns of each half are compared.
        assertTrue(brightness(photo, 0) < brightness(photo, size.height));
        Bitmap thumb = BitmapFactory.decodeFile(AppDirectories.thumbPath + saved[0].getName());
        // Thumbnails are 256 × 256.
        assertEquals(256, thumb.getWidth());
        assertEquals(256, thumb.getHeight());
        ImageButton thumbButton = activity.findViewById(R.id.view3D_button);
        // The new photo's thumbnail shows on the button.
        assertEquals(256, ((BitmapDrawable) thumbButton.getDrawable()).getBitmap().getWidth());
        // Back to ready once the photo is saved.
        assertEquals(app.getString(R.string.ready), status.getText().toString());
    }

    @Test
    public void aCameraHeldByAnotherAppLeavesTheScreenAnsweringAndOnReturnOnePreviewShowsIt() throws Exception {
        busyCameraThenReturn(HologramActivity.class);
    }

    /** The screen opens while another app holds the camera, then is left and come back to once it is free. */
    static void busyCameraThenReturn(Class<? extends Activity> screen) throws Exception {
        PreviewCamera.busy = true;
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).create().start().resume();
        awaitCamera();
        // surfaceCreated must return even though no camera could be opened.
        assertTrue(surfaceCreatedReturns(controller.get()));

        // the other app lets go, and the user leaves the screen and comes back
        PreviewCamera.busy = false;
        // A full leave and return, which opens the freed camera.
        controller.pause().stop().restart().start().resume();
        Camera camera = awaitCamera();
        // Only one preview: coming back must not add a second SurfaceView.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.cameraPreview_frame)).getChildCount());
        assertTrue(surfaceCreatedReturns(controller.get()));
        awaitCamera();
        assertTrue(shadowOf(camera).isPreviewing());
    }

    private static int brightness(Bitmap photo, int left) {
        int sum = 0;
        for (int x = left; x < left + 40; x++) {
            // & 0xff takes the blue channel; the grey frames have equal channels, so it reads the
            // grey level.
            sum += photo.getPixel(x, photo.getHeight() / 2) & 0xff;
        }
        return sum;
    }

    @Test
    public void aPhotoOfAnEarlierRunIsOnTheThumbnailButtonAndTheHintsShowOnce() throws Exception {
        // a photo and its thumbnail from an earlier run, not listed yet in this one
        AppDirectories.saveDir.mkdirs();
        AppDirectories.thumbDir.mkdirs();
        File earlier = new File(AppDirectories.saveDir, "SBS_20260101000000_0.jpg");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Files.write(earlier.toPath(), jpeg.toByteArray());
        Files.write(new File(AppDirectories.thumbDir, earlier.getName()).toPath(), jpeg.toByteArray());

        // the window not yet shown, so its focus comes only from the calls below
        HologramActivity activity = Robolectric.buildActivity(HologramActivity.class).create().start().resume().get();
        awaitCamera();
        ImageButton thumbButton = activity.findViewById(R.id.view3D_button);
        // The earlier photo's thumbnail is loaded when the screen starts.
        assertEquals(256, ((BitmapDrawable) thumbButton.getDrawable()).getBitmap().getWidth());
        activity.onWindowFocusChanged(true);
        // The solo hint shows on the first focus.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.solo_mode_instruction).getVisibility());
        activity.onWindowFocusChanged(true); // focus again later
        // It stays hidden on any later focus.
        assertEquals(View.GONE, activity.findViewById(R.id.solo_mode_instruction).getVisibility());

        View selfieHint = activity.findViewById(R.id.front_camera_instruction);
        View switchButton = activity.findViewById(R.id.switch_front_back_button);
        // Cleared so awaitCamera returns the newly opened camera, not the old one.
        PreviewCamera.streaming = null;
        switchButton.performClick();
        awaitCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, selfieHint.getVisibility());
        // Dismissing the selfie hint hides it.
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
        // Once dismissed, the hint stays hidden on later switches to the front camera.
        assertEquals(View.GONE, selfieHint.getVisibility());

        thumbButton.performClick();
        // The button opens the gallery on the earlier photo, its path in e0.
        assertEquals(earlier.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("e0"));
    }
}
