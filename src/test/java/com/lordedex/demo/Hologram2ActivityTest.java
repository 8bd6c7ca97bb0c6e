/*
 * Tests Hologram2Activity under the same @Config as HologramActivityTest, reusing its
 * PreviewCamera shadow and its static helpers for cameras, frames and photos. setUp pauses the
 * choreographer, reports a camera feature with one back camera at orientation 90, and resets
 * PreviewCamera's static fields. The burst test holds the capture button over preview frames: a
 * burst that is too short is refused with a toast, and one long enough is stitched into a
 * side-by-side photo and handed to GalleryActivity.
 */
package com.lordedex.demo;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.lordedex.camarada.R;
import com.lordedex.gallery.GalleryActivity;
import com.lordedex.gallery.GalleryFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.lordedex.demo.HologramActivityTest.addCamera;
import static com.lordedex.demo.HologramActivityTest.awaitCamera;
import static com.lordedex.demo.HologramActivityTest.awaitPhoto;
import static com.lordedex.demo.HologramActivityTest.frames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// in HologramActivityTest's sandbox, starting with no folders
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HologramActivityTest.PreviewCamera.class }, instrumentedPackages = "com.lordedex.demo")
public class Hologram2ActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUpDevice() {
        // The clock is moved only by advanceBy in the helpers.
        ShadowChoreographer.setPaused(true); // the hint animations loop
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Only the back camera, id 0, is added.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // streaming and busy are static on the shadow. Each test resets them so the values of an
        // earlier test do not carry over.
        HologramActivityTest.PreviewCamera.streaming = null;
        HologramActivityTest.PreviewCamera.busy = false;
    }

    @After
    public void removeThePhotos() {
        // Removes the save and thumb folders, so each test starts without them.
        HologramActivityTest.removePhotos();
    }

    /** capture_button held over this many frames (every second one is kept), then released. */
    private static void burst(View captureButton, Camera camera, int frames) {
        // A down event at time 0 and position 0,0 goes straight to the button's touch handling, no
        // layout or window needed.
        captureButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Each frame moves the clock 33 ms. With every second frame kept, n frames yield n / 2
        // kept.
        frames(camera, frames, 20, 120);
        captureButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        frames(camera, 1, 120, 220); // the burst's last frame
    }

    @Test
    public void aCameraHeldByAnotherAppLeavesTheScreenAnsweringAndOnReturnOnePreviewShowsIt() throws Exception {
        // The camera-busy scenario shared with HologramActivityTest, run on this screen.
        HologramActivityTest.busyCameraThenReturn(Hologram2Activity.class);
    }

    @Test
    public void aBurstOfElevenFramesIsStitchedAndOpenedInTheGalleryAndOneOfTenIsRefused() throws Exception {
        // The activity is created, started and resumed, but not made visible.
        Hologram2Activity activity = Robolectric.buildActivity(Hologram2Activity.class).create().start().resume().get();
        // Returns the camera whose preview callback is set, which frames writes into.
        Camera camera = awaitCamera();
        View captureButton = activity.findViewById(R.id.capture_button);

        burst(captureButton, camera, 18); // 9 frames kept and the last: 10
        // Runs the main-thread work that shows the refusal toast.
        shadowOf(Looper.getMainLooper()).idle();
        // The toast's text is read from the mText field of its view.
        assertEquals(app.getString(R.string.error_photo_capture_error_press_and_hold),
                ReflectionHelpers.getField(ShadowToast.getLatestToast().getView(), "mText"));

        burst(captureButton, camera, 20); // 11
        awaitCamera(); // the gallery is started from the camera thread
        awaitPhoto();
        // The next activity started must be GalleryActivity, with "v" true and the photo's path in
        // "e0".
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertTrue(gallery.getBooleanExtra("v", false));
        String photo = gallery.getStringExtra("e0");
        // The photo lies in a "save" folder and is named "SBS_", fourteen digits, "_0.jpg".
        assertTrue(photo.matches(".*/save/SBS_\\d{14}_0\\.jpg"));
        Bitmap stitched = BitmapFactory.decodeFile(photo);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Two w × h frames side by side give 2w × h or 2h × w. Comparing pixel counts therefore
        // holds whichever way the frames were turned.
        assertEquals(2 * size.width * size.height, stitched.getWidth() * stitched.getHeight());
        // The file that GalleryFiles.buildJpgPath gives for the photo decodes 256 pixels wide.
        assertEquals(256, BitmapFactory.decodeFile(GalleryFiles.buildJpgPath(photo)).getWidth());
        // The screen finishes once it has handed the photo to the gallery.
        assertTrue(activity.isFinishing());
    }
}
