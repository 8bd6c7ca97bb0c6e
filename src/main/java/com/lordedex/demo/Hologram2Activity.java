/*
 * Runs a landscape camera screen where pressing and holding the capture button records a burst of
 * preview frames. Four frames from the burst are stitched natively into one JPEG on a background
 * thread while the gallery is opened. CameraController owns a HandlerThread on which the camera is
 * opened, stopped and restarted, and it writes preview frames into a ring of preallocated buffers.
 * CameraPreview waits for that thread to finish opening and then hands over its surface, which
 * starts the preview. Stitch results come back to resultReceiver as local broadcasts with action
 * "c"; it updates the thumbnail and the pendingCaptures count, while an orientation listener
 * rotates the controls and picks the image rotation passed to the stitcher.
 */
package com.lordedex.demo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.lordedex.camarada.R;
import com.lordedex.encoder.CameraParamsHelper;
import com.lordedex.gallery.GalleryActivity;
import com.lordedex.gallery.GalleryFiles;
import com.lordedex.imaging.NativeImageProcessor;
import com.lordedex.layout.AspectFrameLayout;
import com.lordedex.main.AppDirectories;
import com.lordedex.utilities.CustomToast;
import com.lordedex.utilities.FileUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Hologram2Activity extends Activity {

    /**
     * Requested preview width and height, passed to CameraController on creation and on each
     * camera switch. The size actually used is read back from the camera parameters.
     * CameraController has its own previewSize field that shadows this one, which is why
     * switchCamera qualifies the reference.
     */
    private static final int[] previewSize = {
            1920, 1080
    };
    // the total number of camera frame buffers, adjust with care
    private static final int picBufferNum = 30;

    // display orientation
    private int displayRotation;

    // layout orientation
    private int layoutRotation = -1;

    // screen mode can be landscape or portrait only
    private int screenMode;

    /**
     * Used by the stitch thread to log completion and error events, and by showTutorial.
     */
    private FirebaseAnalytics analytics;

    // ui controls
    private ImageButton captureButton;
    /**
     * Shows the thumbnail of lastPhotoPath; through openGalleryListener it opens the gallery on
     * that photo.
     */
    private ImageButton view3DButton;
    private ImageButton switchCameraButton;
    private Switch soloDualSwitch;
    private ImageButton exitButton;
    private FrameLayout slideViewLayout;

    private ImageView slideView;
    private FrameLayout thumbLayout;
    private SoloMode2Instruction soloModeInstruction;
    private DialogView firstCaptureStatus;
    private DialogView frontCameraInstruction;
    private ProgressBar view3DProgressBar;

    /**
     * Created by the first openCamera and kept across camera switches and new controllers.
     * pauseCameraPreview disables it and onRestart enables it again.
     */
    private OrientationEventListener orientationListener = null;

    /**
     * Replaced by a new instance in onRestart, because releaseCamera ends the old instance's
     * thread for good.
     */
    private CameraController cameraController;
    private CameraPreview cameraPreview;
    private AspectFrameLayout previewFrame;
    /**
     * Photo whose thumbnail is on view3DButton. While it is null, openGalleryListener does
     * nothing.
     */
    private String lastPhotoPath = null;
    private Animation shutterAnimation;

    /**
     * Number of stitch threads whose result has not yet been received. The preview callback raises
     * it on the camera thread before it starts the stitch thread, so a result broadcast can never
     * be counted down first. resultReceiver lowers it on the UI thread, hence the atomic type.
     * startCapture refuses a new burst once the count exceeds 3.
     */
    final AtomicInteger pendingCaptures = new AtomicInteger();
    /**
     * Serializes native stitching, so stitch threads call stitchFrames one at a time and each
     * appends the log of its own stitch.
     */
    private Object processingLock = new Object();

    private String displayName;
    private String imageUrl;
    /**
     * Handles the local "c" broadcasts sent by the stitch thread and by the preview callback; "d"
     * is 1 for a stitched photo and 2 for a failure. It is registered in onCreate and onRestart
     * and unregistered in onStop and onDestroy, so results that arrive while the activity is
     * stopped are not handled here.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without "d" reads as -1 and only reaches the shared tail below.
            switch (intent.getIntExtra("d", -1)) {
                case 1:
                    // capture succeeded
                    String photoPath =
                            intent.getStringExtra("e0");
                    // Updates the button only if the photo's thumbnail file already exists.
                    showThumbnail(photoPath);
                    break;
                case 2:
                    // capture failed
                    String errorPath =
                            intent.getStringExtra("e0");
                    // A failure that carries a path comes from a stitch that ran and failed. The
                    // short-burst failure from the preview callback carries no path and gets the
                    // press-and-hold message instead.
                    if (errorPath != null) {
                        CustomToast.show(getActivity(),
                                getString(R.string
                                        .error_photo_alignment),
                                Toast.LENGTH_SHORT);
                    } else {
                        CustomToast.show(getActivity(),
                                getString(R.string
                                        .error_photo_capture_error_press_and_hold),
                                Toast.LENGTH_SHORT);
                    }
                    break;
                default:
                    break;
            }
            // Every result broadcast with a path counts as one finished capture; the short-burst
            // failure has none and never incremented the counter.
            if (intent.hasExtra("e0")) {
                pendingCaptures.decrementAndGet();
            }
            // Hidden after every result, including the short-burst failure.
            view3DProgressBar.setVisibility(View.INVISIBLE);

        }
    };

    /**
     * Set from the "b7" setting on each focus gain. True, the default, shows the solo instruction.
     * False, which markHintShown writes, shows the slide hint.
     */
    boolean hintPending;

    /**
     * Opens GalleryActivity on lastPhotoPath and finishes this activity. The flags start the
     * gallery in a new task and clear any activities above an existing instance of it.
     */
    View.OnClickListener openGalleryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (lastPhotoPath != null) {
                Intent intent
                        = new Intent(getActivity(), GalleryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                        .FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("e0", lastPhotoPath);
                intent.putExtra("v", true);
                startActivity(intent);
                finish();
            }
        }
    };


    /**
     * restartPreview calls this from the camera thread, so the change is posted to the UI thread.
     * The ratio is width over height; a 1920x1080 preview gives 1.777. The null check covers a
     * call made before onCreate has found previewFrame.
     */
    private void setPreviewAspectRatio(final float aspectRatio) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (previewFrame != null) {
                    previewFrame.setAspectRatio(aspectRatio);
                }
            }
        });
    }

    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Hologram2Activity.this.finish();
        }
    };

    /**
     * A device without this feature finishes the activity in onCreate before any control or camera
     * is set up.
     */
    private boolean hasCameraFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    /**
     * Opens the file's EXIF data and reads the artist and user-comment tags without keeping them.
     * An IOException from a missing or unreadable file is swallowed, so loadLatestThumbnail
     * carries on.
     */
    private void readExifTags(String path) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
            exif.getAttribute(ExifInterface.TAG_ARTIST);
            exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
        } catch (IOException e) {
        }
    }

    /**
     * Reads both values from the private settings file named by the settings_file string. Each
     * value stays null when its key is absent.
     */
    private void loadPreferences() {
        SharedPreferences settings
                = this.getSharedPreferences(
                this.getString(R.string.settings_file),
                Context.MODE_PRIVATE);

        if (settings != null) {
            displayName = settings.getString("n1", null);
            imageUrl = settings.getString("n2", null);
        }
    }

    /**
     * Shows the slide hint area in place of the solo instruction and starts the slide animation on
     * slideView.
     */
    private void showSlideHint() {
        slideViewLayout.setVisibility(View.VISIBLE);
        soloModeInstruction.setVisibility(View.INVISIBLE);
        final Animation animation =
                AnimationUtils.loadAnimation(this, R.anim.slide);
        animation.setAnimationListener(
                new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        slideView.setVisibility(View.VISIBLE);
                    }

                    // Hiding the view and starting the same animation again makes the hint loop.
                    // The view is visible only while a pass runs.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        slideView.setVisibility(View.INVISIBLE);
                        slideView.startAnimation(animation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                }
        );
        slideView.startAnimation(animation);
    }

    /**
     * Called from the preview callback once a long burst has been handed to a stitch thread.
     * Storing false in "b7" makes later focus gains show the slide hint instead of the solo
     * instruction. commit writes synchronously on the calling thread.
     */
    private void markHintShown() {
        SharedPreferences settings
                = getSharedPreferences(getString(R.string.settings_file),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // don't show hints any more
        editor.putBoolean("b7", false);
        editor.commit();
    }

    /**
     * A toggle in either direction releases the camera, joining its thread, before
     * CamcorderActivity is started, so that activity can open the camera. This activity is not
     * finished here, and onStop later calls pauseCameraPreview again.
     */
    CompoundButton.OnCheckedChangeListener modeSwitchListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean
                isChecked) {
            // kill preview and close camera
            pauseCameraPreview();

            Intent intent
                    = new Intent(getApplicationContext(),
                    CamcorderActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                    .FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    /**
     * Reads the current facing before the switch, which runs asynchronously on the camera thread.
     * While a switch is in progress, getCameraFacing returns -1, which takes the else branch and
     * targets the front camera.
     */
    View.OnClickListener switchCameraListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int targetFacing;

            if (cameraController.getCameraFacing() ==
                    Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Once the back camera is targeted the button shows the front icon, and once the
                // front camera is targeted it shows the rear icon.
                switchCameraButton.setImageResource(R.drawable
                        .ic_camera_front_black_24dp);
                targetFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            } else {
                switchCameraButton.setImageResource(R.drawable
                        .ic_camera_rear_black_24dp);
                targetFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }

            // Queues stop, open and preview restart on the camera thread, in that order.
            cameraController.switchCamera(targetFacing);

            if (targetFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // show selfie hint if it has not been showed yet
                SharedPreferences settings
                        = getSharedPreferences(getString(R.string
                        .settings_file),
                        Context.MODE_PRIVATE);

                // Defaults to true, and false is stored right after showing. The selfie
                // instruction therefore appears only on the first switch to the front camera.
                boolean frontCamFirstTime
                        = settings.getBoolean("front_camera_first_time", true);

                if (frontCamFirstTime) {
                    showFrontCameraInstruction();
                    settings.edit().putBoolean("front_camera_first_time", false).commit();

                }
            }
        }
    };

    /**
     * Hides the capture controls while the instruction is up. relayoutViews runs after the
     * visibility change because it sizes the instruction views only while they are visible.
     */
    private void showSoloInstruction() {
        captureButton.setVisibility(View.INVISIBLE);
        view3DProgressBar.setVisibility(View.INVISIBLE);
        switchCameraButton.setVisibility(View.INVISIBLE);
        soloDualSwitch.setVisibility(View.INVISIBLE);
        thumbLayout.setVisibility(View.INVISIBLE);
        slideViewLayout.setVisibility(View.INVISIBLE);
        soloModeInstruction.setVisibility(View.VISIBLE);
        relayoutViews();
    }

    /**
     * Works like showSoloInstruction but for the selfie dialog, which its positive button, set up
     * in onCreate, dismisses.
     */
    private void showFrontCameraInstruction() {
        captureButton.setVisibility(View.INVISIBLE);
        view3DProgressBar.setVisibility(View.INVISIBLE);
        switchCameraButton.setVisibility(View.INVISIBLE);
        soloDualSwitch.setVisibility(View.INVISIBLE);
        thumbLayout.setVisibility(View.INVISIBLE);
        slideViewLayout.setVisibility(View.INVISIBLE);
        frontCameraInstruction.setVisibility(View.VISIBLE);
        relayoutViews();
    }

    /**
     * Tapping the slide hint area brings back the instruction for the current camera, whatever the
     * stored setting says.
     */
    View.OnClickListener hintClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // always show hint, no matter it has been dismissed or not
            if (cameraController.getCameraFacing()
                    == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                showFrontCameraInstruction();
            } else {
                showSoloInstruction();
            }
        }
    };

    /**
     * The preview callback calls this on the camera thread, so the work is posted to the UI
     * thread. The vibration pattern repeats from index 2 until stopCaptureFeedback cancels it.
     */
    private void startCaptureFeedback() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                captureButton.setPressed(true);
                captureButton.startAnimation(shutterAnimation);

                Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                vib.vibrate(new long[]{0,     // no initial delay
                        1,  // vibrate for 1 ms
                        100  // pause for 100 ms
                }, 2);
            }
        });
    }

    /**
     * Undoes startCaptureFeedback on the UI thread: it releases the pressed look, stops the
     * shutter animation and cancels the repeating vibration.
     */
    private void stopCaptureFeedback() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                captureButton.setPressed(false);
                captureButton.clearAnimation();

                Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vib.cancel();

            }
        });
    }

    /**
     * Re-anchors and rotates each control for the current layoutRotation. displayRotation and
     * layoutRotation each hold 0, 90, 180 or 270. Every control gets the rotation (displayRotation
     * + 360 - layoutRotation) % 360; for example 270 and 90 give 180. The initial call from
     * onCreate, where both values are equal, gives 0.
     */
    private void relayoutViews() {
        // calculate screen layout params
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int rotation =
                ((displayRotation + 360) - layoutRotation) % 360;

        RelativeLayout.LayoutParams lp;

        // update capture button position and rotation
        lp = (RelativeLayout.LayoutParams)
                captureButton.getLayoutParams();
        // Rules are set to 0 to clear anchors left by an earlier pass, since the same LayoutParams
        // objects are reused each time.
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout
                .TRUE);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        lp.addRule(RelativeLayout.LEFT_OF, R.id
                .solo_dual_switch);
        // End margin in pixels, keeping the button clear of the mode switch it sits to the left
        // of.
        lp.setMarginEnd(150);

        captureButton.setLayoutParams(lp);
        captureButton.setRotation(rotation);

        // update 3D progress bar position and rotation
        lp = (RelativeLayout.LayoutParams)
                view3DProgressBar.getLayoutParams();
        // The progress bar gets the same anchors as the capture button, so it appears in the same
        // spot.
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        lp.addRule(RelativeLayout.LEFT_OF, R.id
                .solo_dual_switch);
        lp.setMarginEnd(150);

        view3DProgressBar.setLayoutParams(lp);
        view3DProgressBar.setRotation(rotation);


        // update exit button position and rotation
        lp = (RelativeLayout.LayoutParams)
                exitButton.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout
                .TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout
                .TRUE);

        exitButton.setLayoutParams(lp);
        exitButton.setRotation(rotation);

        // update thumbnail position and rotation
        lp = (RelativeLayout.LayoutParams)
                thumbLayout.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout
                .TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout
                .TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

        thumbLayout.setLayoutParams(lp);
        thumbLayout.setRotation(rotation);

        // update view slide position and rotation
        lp = (RelativeLayout.LayoutParams)
                slideViewLayout.getLayoutParams();

        // At 0 or 180 the hint is pinned to the left edge and centred vertically. At 90 or 270 it
        // is pinned to the top edge and centred horizontally.
        if (layoutRotation == 0 || layoutRotation == 180) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.LEFT_OF, 0);
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout
                    .TRUE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.LEFT_OF, 0);
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
        }

        slideViewLayout.setLayoutParams(lp);
        slideViewLayout.setRotation(rotation);

        // solo mode instructions
        if (soloModeInstruction.getVisibility() == View.VISIBLE) {
            lp = (RelativeLayout.LayoutParams)
                    soloModeInstruction.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_VERTICAL,
                    RelativeLayout.TRUE);

            lp.addRule(RelativeLayout.LEFT_OF, 0);
            lp.addRule(RelativeLayout.RIGHT_OF, 0);

            // At 90 or 270 the size follows the screen's width and height; at 0 or 180 the two
            // dimensions are swapped. On a 1920x1080 screen that gives 1536x864 against 972x1728.
            if (layoutRotation != 0 && layoutRotation != 180) {
                lp.width = (int) (0.8 * screenWidth);
                lp.height = (int) (0.8 * screenHeight);
            } else {
                lp.width = (int) (0.9 * screenHeight);
                lp.height = (int) (0.9 * screenWidth);
            }

            soloModeInstruction.setLayoutParams(lp);
            soloModeInstruction.setRotation(rotation);
            soloModeInstruction.invalidate();
        }

        // front camera instructions
        if (frontCameraInstruction.getVisibility() == View.VISIBLE) {
            lp = (RelativeLayout.LayoutParams)
                    frontCameraInstruction.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_VERTICAL,
                    RelativeLayout.TRUE);

            lp.addRule(RelativeLayout.LEFT_OF, 0);
            lp.addRule(RelativeLayout.RIGHT_OF, 0);

            // Uses the same swap with smaller factors. On a 1920x1080 screen that gives 960x540 at
            // 90 or 270, and 864x672 at 0 or 180.
            if (layoutRotation != 0 && layoutRotation != 180) {
                lp.width = (int) (0.5 * screenWidth);
                lp.height = (int) (0.5 * screenHeight);
            } else {
                lp.width = (int) (0.8 * screenHeight);
                lp.height = (int) (0.35 * screenWidth);
            }

            frontCameraInstruction.setLayoutParams(lp);
            frontCameraInstruction.setRotation(rotation);
            frontCameraInstruction.invalidate();
        }

        // 1x capture status
        if (firstCaptureStatus.getVisibility() == View.VISIBLE) {
            lp = (RelativeLayout.LayoutParams)
                    firstCaptureStatus.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_VERTICAL,
                    RelativeLayout.TRUE);

            lp.addRule(RelativeLayout.LEFT_OF, 0);
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
            // Sized exactly like the front-camera instruction.
            if (layoutRotation != 0 && layoutRotation != 180) {
                lp.width = (int) (0.5 * screenWidth);
                lp.height = (int) (0.5 * screenHeight);
            } else {
                lp.width = (int) (0.8 * screenHeight);
                lp.height = (int) (0.35 * screenWidth);
            }

            firstCaptureStatus.setLayoutParams(lp);
            firstCaptureStatus.setRotation(rotation);
            firstCaptureStatus.invalidate();
        }

        // update camera switch button position and rotation
        lp = (RelativeLayout.LayoutParams)
                switchCameraButton.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout
                .TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout
                .TRUE);
        switchCameraButton.setLayoutParams(lp);
        switchCameraButton.setRotation(rotation);

        // update dual mode switch position and rotation
        lp = (RelativeLayout.LayoutParams)
                soloDualSwitch.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout
                .TRUE);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.LEFT_OF, 0);
        lp.addRule(RelativeLayout.RIGHT_OF, 0);
        soloDualSwitch.setLayoutParams(lp);
        soloDualSwitch.setRotation(rotation);


        // finally, update toast position and rotation
        CustomToast.setRotation(rotation);
    }

    /**
     * Disables the orientation listener, then releases the camera, blocking until the camera
     * thread has stopped, then detaches the preview's callback. Without the detach, a recreated
     * surface would reach surfaceCreated. Its polling would never end, because a released
     * controller is neither previewing nor failed.
     */
    private void pauseCameraPreview() {

        if (orientationListener != null) {
            orientationListener.disable();
        }

        if (cameraController != null) {
            cameraController.releaseCamera();
        }

        if (cameraPreview != null) {
            cameraPreview.detachCallback();
        }
    }

    /**
     * A press starts a burst and a release ends it. Returning false lets the button's own touch
     * handling run as well, including its pressed state.
     */
    View.OnTouchListener captureTouchListener
            = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cameraController.startCapture();
                    break;
                case MotionEvent.ACTION_UP:
                    cameraController.endCapture();
                    break;
            }
            return false;
        }
    };

    /**
     * Gives inner classes and listeners this activity to use as a Context.
     */
    public Activity getActivity() {
        return this;
    }

    /**
     * The thumbnail is looked up under AppDirectories.thumbPath by the photo's file name. Only
     * when that file exists does the photo become lastPhotoPath.
     */
    public void showThumbnail(String path) {
        String thumbPath = AppDirectories.thumbPath + (new File(path)).getName();
        File thumbFile = new File(thumbPath);
        if (thumbFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(thumbPath);
            lastPhotoPath = path;
            view3DButton.setImageBitmap(bitmap);
        }
    }


    /**
     * Works out the natural orientation from the current rotation and configuration. A device at 0
     * or 180 showing landscape, or at 90 or 270 showing portrait, is naturally landscape. A phone
     * held upright at rotation 0 in portrait returns portrait.
     */
    public int getScreenMode() {
        WindowManager windowManager
                = (WindowManager) getSystemService(WINDOW_SERVICE);
        Configuration configuration = getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Search for the natural position of the device
        if ((rotation == Surface.ROTATION_0 ||
                rotation == Surface.ROTATION_180) &&
                configuration.orientation ==
                        Configuration.ORIENTATION_LANDSCAPE) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else if ((rotation == Surface.ROTATION_90 ||
                rotation == Surface.ROTATION_270) &&
                configuration.orientation ==
                        Configuration.ORIENTATION_PORTRAIT) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }

        return Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Maps the display rotation constant to degrees and negates it modulo 360. ROTATION_90 gives
     * 270, ROTATION_270 gives 90, and 0 stays 0. An unknown constant also gives 0.
     */
    public int getRotationDegrees() {
        WindowManager wm = getWindowManager();
        int degrees = 0;
        int rotation = wm.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // display rotation expressed in the opposite direction
        return ((360 - degrees) % 360);
    }

    /**
     * Shows the first image that has a thumbnail file, in the order GalleryFiles.listPrimaryImages
     * returns them. If no image has one, or the thumbnail found fails to decode, the default icon
     * is shown and lastPhotoPath is cleared. In that case the loop's last photoPath is discarded.
     */
    public void loadLatestThumbnail() {
        ArrayList<String> photos = GalleryFiles.listPrimaryImages();
        String photoPath = null;
        Bitmap bitmap = null;
        for (int i = 0; i < photos.size(); i++) {
            photoPath = photos.get(i);
            String thumbPath = AppDirectories.thumbPath
                    + (new File(photoPath)).getName();
            File thumbFile = new File(thumbPath);
            if (thumbFile.exists()) {
                bitmap = BitmapFactory.decodeFile(thumbPath);
                readExifTags(thumbPath);
                break;
            }
        }

        if (bitmap != null) {
            lastPhotoPath = photoPath;
            view3DButton.setImageBitmap(bitmap);
        } else {
            // fill the view3D button with default image
            lastPhotoPath = null;
            view3DButton.setImageResource(R.drawable
                    .ic_local_florist_black_24dp);
        }
    }

    /**
     * Restores the capture controls hidden by showSoloInstruction and replaces the instruction
     * with the slide hint.
     */
    public void dismissHintSoloMode2(View view) {
        captureButton.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);
        soloDualSwitch.setVisibility(View.VISIBLE);
        thumbLayout.setVisibility(View.VISIBLE);

        showSlideHint();
    }

    /**
     * Worker for one burst: it converts the selected NV21 frames to bitmaps, stitches them
     * natively into outputPath and broadcasts success or failure to resultReceiver. The frame list
     * holds copies made by the preview callback, so the camera can keep reusing its ring.
     */
    private class PhotoStitchThread extends Thread {

        private int jpegOrientation;
        private boolean flipped;
        private String outputPath = null;
        private int frameWidth;
        private int frameHeight;
        private List<byte[]> frames;
        private String processLog = "";

        public PhotoStitchThread(String path, int rotation,
                                 int facing, int width, int height, List<byte[]> data) {
            setName("ppt");
            // convert rotation degrees into the orientation code
            // expected by the stitcher
            if (rotation == 0) {
                // Any rotation other than these four, such as imageRotation's initial -1, leaves
                // the field at 0, the same code as 90.
                jpegOrientation = 3;
            } else if (rotation == 90) {
                jpegOrientation = 0;
            } else if (rotation == 180) {
                jpegOrientation = 1;
            } else if (rotation == 270) {
                jpegOrientation = 2;
            }

            // Frames from the front camera are marked as flipped for the stitcher.
            flipped = (facing
                    == Camera.CameraInfo.CAMERA_FACING_FRONT);
            frameWidth = width;
            frameHeight = height;
            outputPath = path;
            frames = data;
        }

        /**
         * Converts one NV21 frame to BGRA bytes natively, then reads them as little-endian ints.
         * The bytes B, G, R, A of a pixel thus form 0xAARRGGBB, the layout that ARGB_8888
         * setPixels takes; for example 10 20 30 FF becomes 0xFF302010. A 1920x1080 frame yields
         * 2,073,600 ints, one per pixel.
         */
        private Bitmap decodeFrame(byte[] frame) {
            byte[] bgraBuff
                    = NativeImageProcessor.getInstance().nv21ToBGRA(frame, frameWidth,
                    frameHeight);
            IntBuffer intBuf = ByteBuffer.wrap(bgraBuff)
                    .order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
            int[] pixArray = new int[intBuf.remaining()];
            intBuf.get(pixArray);
            Bitmap bitmap
                    = Bitmap.createBitmap(frameWidth, frameHeight,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixArray, 0, frameWidth, 0, 0, frameWidth,
                    frameHeight);
            return bitmap;
        }

        /**
         * Sends a failure that carries the path, so the receiver shows the alignment message and
         * lowers pendingCaptures. It then removes the placeholder from the gallery cache and
         * deletes its file.
         */
        private void reportCaptureError(String outputPath) {
            analytics.logEvent("ev_solo_p_capture_error", null);
            Intent resultIntent = new Intent("c");
            resultIntent.putExtra("d", 2);
            resultIntent.putExtra("e0", outputPath);
            resultIntent.putExtra("v", true);
            // deliver captured results
            LocalBroadcastManager.getInstance(Hologram2Activity
                    .this).sendBroadcast(resultIntent);
            GalleryFiles.removeFromCache(outputPath);
            (new File(outputPath)).delete();
        }

        /**
         * Decodes only the left half of the stitched JPEG's width, centre-crops and scales it to
         * 256x256, and saves it as a quality-50 JPEG. For example, a 3840x1080 image gives a
         * 1920x1080 region. Any exception is only printed.
         */
        private void saveThumbnail(String photoPath, String
                thumbnailPath) {
            try {
                BitmapRegionDecoder decoder = BitmapRegionDecoder
                        .newInstance(photoPath, false);
                Bitmap bitmap = decoder.decodeRegion(new Rect(0, 0,
                                decoder.getWidth() / 2, decoder
                                        .getHeight()),
                        null);
                Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap,
                        256, 256);
                FileOutputStream fos = new FileOutputStream(thumbnailPath);
                thumb.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                fos.close();
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (thumb != null) {
                    thumb.recycle();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends success with the path, plus "e1" set from the stitcher's second result flag.
         */
        private void reportCaptureComplete(String outputPath,
                                           boolean aligned) {
            analytics.logEvent("ev_solo_p_capture_complete", null);
            Intent resultIntent = new Intent("c");
            resultIntent.putExtra("d", 1);
            resultIntent.putExtra("e0", outputPath);
            resultIntent.putExtra("v", true);
            resultIntent.putExtra("e1", aligned);
            LocalBroadcastManager.getInstance(Hologram2Activity
                    .this).sendBroadcast(resultIntent);
        }

        /**
         * The result array starts as {false, false}, so a RuntimeException from native stitching
         * is reported as a failure. result[0] decides success and result[1] is forwarded as the
         * aligned flag. The thumbnail is written before the success broadcast, because the
         * receiver looks for a thumbnail file when the broadcast arrives.
         */
        public void processFrames(int count, Bitmap[] bitmaps) {
            boolean[] result = new boolean[]{false, false};
            try {
                // Holding the lock across stitchFrames and getLog keeps another stitch thread from
                // stitching in between, so the appended log belongs to this stitch.
                synchronized (processingLock) {
                    result
                            = NativeImageProcessor.getInstance().stitchFrames(count,
                            bitmaps, outputPath, 1.0f,
                            jpegOrientation, true,
                            flipped);
                    processLog += NativeImageProcessor.getInstance().getLog();
                    processingLock.notify();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            if (!result[0]) {
                reportCaptureError(outputPath);
            } else {
                saveThumbnail(outputPath, GalleryFiles
                        .buildJpgPath(outputPath));
                reportCaptureComplete(outputPath, result[1]);
            }
        }

        /**
         * All frames are decoded before stitching starts. With four 1920x1080 frames that is four
         * ARGB bitmaps of 8,294,400 bytes each.
         */
        @Override
        public void run() {
            Bitmap[] bitmaps = new Bitmap[frames.size()];
            for (int i = 0; i < frames.size(); i++) {
                bitmaps[i] = decodeFrame(frames.get(i));
            }
            processFrames(frames.size(), bitmaps);
        }
    }

    /**
     * SurfaceView whose surface carries the camera preview. Its holder callbacks arrive on the UI
     * thread.
     */
    private class CameraPreview extends SurfaceView implements SurfaceHolder
            .Callback {
        private SurfaceHolder surfaceHolder;

        public CameraPreview(Context context) {
            super(context);
            surfaceHolder = getHolder();
            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            surfaceHolder.addCallback(this);
        }

        /**
         * Called by pauseCameraPreview so this view's later surface events no longer reach a
         * released controller.
         */
        public void detachCallback() {
            surfaceHolder.removeCallback(this);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            // The Surface has been created, now tell the camera where to draw
            // the preview.
            try {
                // Busy-waits on the UI thread until openCamera on the camera thread has finished.
                // The surface can only be attached after that, and only to an opened camera.
                while (!cameraController.isPreviewing() && !cameraController.openFailed) {
                    Thread.sleep(1);
                }
                // After a failed open the loop ends without a preview, and the surface is not
                // attached.
                if (cameraController.isPreviewing()) {
                    cameraController.setSurface(holder);
                }
            } catch (InterruptedException e) {
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w,
                                   int h) {
        }
    }

    /**
     * Owns the camera, its HandlerThread and the ring of frame buffers. Opening, stopping and
     * restarting the camera run as messages on that thread. startCapture and endCapture are called
     * from touch handling and only set the indices and flags that the preview callback acts on.
     */
    private class CameraController {
        private Camera camera = null;
        private Camera.Parameters cameraParams;
        private boolean previewing = false;
        private boolean openFailed = false;
        private HandlerThread cameraThread = null;
        private Handler cameraHandler = null;
        private int cameraId = -1;
        private int cameraFacing = -1;
        private int sensorOrientation = -1;
        private int smoothedOrientation;
        /**
         * Stays -1 until updateOrientation first runs; the preview callback hands it to each
         * stitch thread.
         */
        private int imageRotation = -1;
        private SurfaceHolder surfaceHolder = null;
        private Camera.Size previewSize;
        /**
         * False from startCapture until the callback reaches captureEnd. While it is true, the
         * callback only fills the ring.
         */
        private boolean idle = true;
        /**
         * Ring slot that the next kept frame fills; only the preview callback advances it.
         */
        private int bufferIndex = 0;
        /**
         * picBufferNum sizes this ring and frameTimes and is the modulus of all ring-index
         * arithmetic. Only every second preview frame is kept, so a full ring of 30 spans about 60
         * preview frames.
         */
        private byte[][] frameBuffers = new
                byte[picBufferNum][];
        private long[] frameTimes = new long[picBufferNum];
        /**
         * Ring slots of the burst's first and last kept frames, both inclusive.
         */
        private int captureStart = -1;
        private int captureEnd = -1;
        /**
         * Set to 0 right after a kept frame, so the next frame is skipped. A value of 1 means the
         * next frame is kept.
         */
        int frameSkipCounter;

        /**
         * Starts the camera thread at foreground priority and queues openCamera on it, so the
         * constructor returns before the camera is open. CameraPreview.surfaceCreated waits for
         * that opening to finish.
         */
        public CameraController(final int facing, final int width, final int
                height) {
            if (cameraThread == null) {
                cameraThread =
                        new HandlerThread("CameraHandlerThread",
                                Process.THREAD_PRIORITY_FOREGROUND);
                cameraThread.start();
                cameraHandler = new Handler(cameraThread.getLooper());
            }
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    openCamera(facing, width, height);
                }
            });
        }

        /**
         * Posted to the camera thread. It does nothing until setSurface has supplied a holder, and
         * it skips the camera calls while no camera is open. The aspect ratio comes from the
         * preview size chosen in openCamera.
         */
        private void restartPreview() {
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (surfaceHolder != null) {
                        try {
                            if (camera != null) {
                                camera.setPreviewDisplay(surfaceHolder);
                                camera.startPreview();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        setPreviewAspectRatio(((float) previewSize.width)
                                / previewSize.height);
                    }
                }
            });
        }

        /**
         * Picks four copies from the burst: the first frame, two spaced ones and the last.
         * sampleDiff is (length - 2) / 3, so start 5 and end 20 (16 frames) take slots 5, 9, 13
         * and 20. A full ring from 5 takes slots 5, 14, 23 and 4. Copies are needed because the
         * camera keeps writing into the ring.
         */
        private List<byte[]> selectBurstFrames() {
            List<byte[]> frames = new ArrayList<byte[]>();
            // Burst length as an inclusive ring distance: e.g. start 5, end 20 gives
            // (20-5+30)%30+1 = 16 frames; end one slot before start (the value startCapture sets)
            // gives 30, the full ring.
            int length = ((captureEnd - captureStart + picBufferNum)
                    % picBufferNum) + 1;

            frames.add(frameBuffers[captureStart].clone());

            int sampleDiff = (length - 2) / 3;

            for (int i = 1; i < 3; i++) {
                frames.add(frameBuffers[(captureStart + sampleDiff * i)
                        % picBufferNum].clone());
            }

            // always the last frame
            frames.add(frameBuffers[captureEnd].clone());

            return frames;
        }

        /**
         * Drops this controller's references to the ring buffers and queues stopCamera. It then
         * quits the thread after the messages already queued and waits for the thread to end. The
         * caller blocks until the camera is released. The controller cannot post work afterwards,
         * which is why onRestart builds a new one.
         */
        public void releaseCamera() {
            for (int i = 0; i < picBufferNum; i++) {
                frameBuffers[i] = null;
            }

            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopCamera();
                }
            });


            // flush the handler and make sure there is no
            // remaining message
            cameraThread.quitSafely();
            try {
                cameraThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * All three steps go through the same handler, so they run in order after anything already
         * queued. The new camera uses the activity's requested preview size.
         */
        public void switchCamera(final int facing) {
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopCamera();
                }
            });

            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    openCamera(facing, Hologram2Activity.previewSize[0],
                            Hologram2Activity.previewSize[1]);
                }
            });

            restartPreview();
        }

        /**
         * Runs on the camera thread. It picks the first camera with the requested facing, or
         * camera 0, opens it and sets NV21 preview, preview size, focus, flash and zoom. It then
         * corrects the display orientation, schedules a relayout, sizes the frame buffers and
         * installs the buffered preview callback. previewing is set only at the very end, and that
         * is what CameraPreview.surfaceCreated waits for.
         */
        public void openCamera(int facing, int width, int height) {

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int cameraCount = Camera.getNumberOfCameras();

            cameraId = -1;

            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == facing) {
                    cameraId = i;
                    break;
                }
            }

            // no camera with the requested facing, fall back to the first one
            if (cameraId == -1) {
                cameraId = 0;
            }

            try {
                // If the camera cannot be opened, previewing stays false and openFailed ends
                // CameraPreview.surfaceCreated's polling.
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {

                // camera might have been locked up by
                // another activity
                openFailed = true;
                return;
            }

            sensorOrientation = cameraInfo.orientation;
            cameraFacing = cameraInfo.facing;

            cameraParams = camera.getParameters();

            cameraParams.setPreviewFormat(ImageFormat.NV21);

            // set preview frame size
            CameraParamsHelper.applyPreviewSize(cameraParams,
                    width, height);

            // get the actual preview size set for the camera
            previewSize = cameraParams.getPreviewSize();

            cameraParams.setRecordingHint(true);

            // prefer continuous video focus, else infinity focus
            List<String> focusModes = cameraParams.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters
                    .FOCUS_MODE_CONTINUOUS_VIDEO)) {
                cameraParams.setFocusMode(Camera.Parameters
                        .FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (focusModes != null && focusModes.contains(Camera
                    .Parameters.FOCUS_MODE_INFINITY)) {
                cameraParams.setFocusMode(Camera.Parameters
                        .FOCUS_MODE_INFINITY);
            }

            // Flash is turned off when any supported mode name contains the "off" mode string.
            List<String> flashModes = cameraParams.getSupportedFlashModes();
            if (flashModes != null) {
                for (String flashMode : flashModes) {
                    if (flashMode.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        cameraParams.setFlashMode(Camera.Parameters
                                .FLASH_MODE_OFF);
                        break;
                    }
                }
            }

            if (cameraParams.isZoomSupported()) {
                if (cameraParams.getZoom() != 0) {
                    // Zoom is supported. Reset it.
                    cameraParams.setZoom(0);
                }
            }

            // A rejected parameter set is reported to Firebase Crash, and opening continues.
            try {
                camera.setParameters(cameraParams);
            } catch (RuntimeException e) {
                // caught exceptions during setting camera params
                FirebaseCrash.report(new Exception("openCamera: setParamters failed"));
            }
            // On a naturally portrait device, the preview is turned 180 degrees when a back
            // camera's sensor orientation equals displayRotation, or when a front camera's differs
            // from it. sensorOrientation is shifted by 180 to match, for the image-rotation
            // formulas. For example, a back sensor at 90 with displayRotation 90 (display at
            // ROTATION_270) is flipped and becomes 270.
            if (screenMode == Configuration.ORIENTATION_PORTRAIT &&
                    ((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK
                            && displayRotation == sensorOrientation) ||
                            (cameraInfo.facing == Camera.CameraInfo
                                    .CAMERA_FACING_FRONT
                                    && displayRotation != sensorOrientation))) {
                // modify display orientation to reflect device's
                // natural orientation if needed
                camera.setDisplayOrientation(180);
                sensorOrientation = (sensorOrientation + 180) % 360;
            }

            // The listener is an activity field, so it is made once and survives switches and new
            // controllers. It calls through the cameraController field and so always reaches the
            // current controller. Angles the sensor cannot determine are ignored.
            if (orientationListener == null) {
                orientationListener = new OrientationEventListener(getActivity(),
                        SensorManager.SENSOR_DELAY_NORMAL) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        if (orientation != ORIENTATION_UNKNOWN) {
                            cameraController.updateOrientation(orientation);
                        }
                    }
                };
                if (orientationListener.canDetectOrientation()) {
                    orientationListener.enable();
                }
            }

            // whenever there is a new camera opened, do a forced screen refresh
            Runnable layout = new Runnable() {
                @Override
                public void run() {
                    // Resetting layoutRotation to -1 makes updateOrientation treat the angle as
                    // new. It therefore relayouts and recomputes imageRotation for the new
                    // camera's facing and sensor orientation, feeding in the old layout angle as
                    // the sensor reading.
                    int rotation = layoutRotation;
                    layoutRotation = -1;
                    updateOrientation(rotation);
                }
            };
            runOnUiThread(layout);

            // NV21 uses 12 bits per pixel, so 1920x1080 gives 12 * 2,073,600 / 8 = 3,110,400 bytes
            // per buffer, about 93 MB for the 30-buffer ring. Buffers are reallocated only when
            // the size changes, for example after switching to a camera with a different preview
            // size.
            int picSize
                    = ImageFormat.getBitsPerPixel(cameraParams.getPreviewFormat())
                    * (previewSize.width * previewSize.height) / 8;

            for (int i = 0; i < picBufferNum; i++) {
                if (frameBuffers[i] == null || frameBuffers[i].length != picSize) {
                    // preallocate picture buffers
                    frameBuffers[i] = new byte[picSize];
                }
            }

            // Only one buffer is queued at a time; the callback queues the next one after each
            // frame.
            camera.addCallbackBuffer(frameBuffers[0]);
            camera.setPreviewCallbackWithBuffer(previewCallback);

            previewing = true;
        }

        /**
         * Called from surfaceCreated on the UI thread. The holder is stored for restartPreview,
         * which then starts the preview on the camera thread.
         */
        public void setSurface(SurfaceHolder holder) {
            this.surfaceHolder = holder;
            restartPreview();
        }

        public int getCameraFacing() {
            return cameraFacing;
        }

        /**
         * Receives raw sensor angles from the orientation listener, and the old layout angle from
         * openCamera. Smoothing averages unit vectors, weighting the old angle 0.9 and the new one
         * 0.1, so wrap-around is handled. For example, old 350 and new 10 give about 352, where a
         * plain weighted average would give 316.
         */
        public void updateOrientation(int orientation) {

            // low-pass filter the sensor orientation
            smoothedOrientation = (int) (Math.atan2(0.9f
                                    * Math.sin((float) smoothedOrientation
                                    * Math.PI / 180)
                                    + 0.1f
                                    * Math.sin((float) orientation
                                    * Math.PI / 180),
                            0.9f
                                    * Math.cos((float) smoothedOrientation
                                    * Math.PI / 180)
                                    + 0.1f
                                    * Math.cos((float) orientation
                                    * Math.PI / 180))
                    * 180 / Math.PI);
            // atan2 yields -180 to 180 and the cast truncates, so -8 becomes 352.
            smoothedOrientation = (smoothedOrientation + 360) % 360;

            // Snaps to the nearest quarter turn: 44 gives 0, 45 gives 90, and 316 gives 360, which
            // wraps to 0.
            int rotation = ((smoothedOrientation + 45) / 90 * 90) % 360;

            // The relayout and imageRotation are recomputed only when the snapped angle changes.
            if (rotation != layoutRotation) {
                layoutRotation = rotation;
                relayoutViews();

                // imageRotation is the rotation handed to the stitcher. On a naturally portrait
                // device a back camera adds the sensor orientation, so layout 90 and sensor 90
                // give 180. A front camera subtracts the layout angle from the sensor orientation,
                // so sensor 270 and layout 90 give 180. On a naturally landscape device the back
                // camera uses the layout angle and the front camera its mirror, so 90 becomes 270.
                if (screenMode == Configuration.ORIENTATION_PORTRAIT) {
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        imageRotation = (layoutRotation + sensorOrientation) % 360;
                    } else {
                        imageRotation = (sensorOrientation + 360 - layoutRotation) % 360;
                    }
                } else {
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        imageRotation = layoutRotation;
                    } else {
                        imageRotation = (360 - layoutRotation) % 360;
                    }
                }
            }
        }

        public boolean isPreviewing() {
            return previewing;
        }

        /**
         * Does nothing when no camera is open. Otherwise it releases the camera and resets the
         * state openCamera fills, so getCameraFacing reports -1 until the next open.
         */
        public void stopCamera() {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
                previewing = false;
                cameraId = -1;
                cameraFacing = -1;
                sensorOrientation = -1;
                CameraParamsHelper.reset();
            }
        }

        /**
         * Refuses a new burst while more than three stitches are pending. Otherwise the burst
         * starts at the slot the next kept frame fills. Its end is preset to the slot before that,
         * so a held button ends the burst by itself once 30 frames fill the ring. Setting
         * frameSkipCounter to 1 makes the very next frame count.
         */
        public void startCapture() {

            if (pendingCaptures.get() > 3) {
                CustomToast.show(getActivity(),
                        getString(R.string
                                .error_photo_processing_too_many),
                        Toast.LENGTH_SHORT);
            } else {
                captureStart = bufferIndex;
                captureEnd = (bufferIndex + picBufferNum - 1)
                        % picBufferNum;
                idle = false;
                frameSkipCounter = 1;
            }
        }

        /**
         * Marks the slot of the next kept frame as the last one and forces that frame to be kept,
         * so the burst closes on the next preview frame. When no burst is running, idle keeps the
         * callback from acting on the new end.
         */
        public void endCapture() {
            captureEnd = bufferIndex;
            frameSkipCounter = 1;
        }

        /**
         * The camera calls this with the buffer just filled, which is frameBuffers[bufferIndex]
         * because only that buffer was queued. A kept frame advances the ring. A skipped frame's
         * slot is queued again and overwritten by the next frame.
         */
        private final Camera.PreviewCallback previewCallback = new Camera
                .PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {

                // only every second frame is used; starting or ending a
                // capture makes the next frame count
                if (frameSkipCounter < 1) {
                    frameSkipCounter++;
                } else {
                    frameSkipCounter = 0;
                    frameTimes[bufferIndex] =
                            SystemClock.elapsedRealtimeNanos() / 1000000;

                    if (!idle) {
                        // The first burst frame starts the shutter feedback. The start slot is
                        // tested first, so a slot that matches both counts only as the start.
                        if (bufferIndex == captureStart) {
                            startCaptureFeedback();
                        } else if (bufferIndex == captureEnd) {
                            int captureCount =
                                    ((captureEnd - captureStart + picBufferNum)
                                            % picBufferNum) + 1;
                            // Ten kept frames or fewer, about 20 preview frames at this skip rate,
                            // count as too short. For example, start 5 and end 12 is 8 frames. A
                            // failure is broadcast without "e0", so the receiver shows the
                            // press-and-hold message and leaves pendingCaptures unchanged.
                            if (captureCount <= 10) {
                                // create a result intent to broadcast
                                Intent resultIntent = new Intent("c");
                                resultIntent.putExtra
                                        ("d", 2);
                                // deliver captured results
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(resultIntent);
                            } else {
                                // a new thread to process them
                                pendingCaptures.incrementAndGet();

                                // outputPath combines savePath with a timestamp down to the
                                // second.
                                String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                                final String outputPath
                                        = AppDirectories.savePath + "SBS_"
                                        + timeStamp + "_0" + ".jpg";

                                try {
                                    // add path to the gallery cache
                                    GalleryFiles.addToCache(outputPath);

                                    // place an empty file with same name
                                    // in gallery folder, to be replaced by
                                    // the stitched photo
                                    (new File(outputPath)).createNewFile();
                                } catch (IOException e) {

                                }

                                // selectBurstFrames copies the frames here, on the camera thread
                                // and before the next buffer is queued, so the stitch thread works
                                // on data the camera no longer writes.
                                Thread stitchThread = new PhotoStitchThread(outputPath,
                                        imageRotation,
                                        getCameraFacing(),
                                        previewSize.width,
                                        previewSize.height,
                                        selectBurstFrames());
                                stitchThread.setPriority(Thread.MAX_PRIORITY);
                                stitchThread.start();
                                markHintShown();

                                // The gallery is opened from a message posted to the camera
                                // thread, so it starts after this callback returns. Finishing the
                                // activity then leads to onStop, which releases the camera.
                                cameraHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent
                                                = new Intent(getActivity(),
                                                GalleryActivity.class);

                                        intent.addFlags(Intent
                                                .FLAG_ACTIVITY_NEW_TASK | Intent
                                                .FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("e0", outputPath);
                                        intent.putExtra("v", true);
                                        startActivity(intent);
                                        finish();

                                    }
                                });
                            }
                            // Short and long bursts both end here, returning the controller to
                            // idle and stopping the feedback.
                            idle = true;
                            stopCaptureFeedback();
                        }
                    }

                    bufferIndex = (bufferIndex + 1)
                            % picBufferNum;
                }

                // Queues the same slot again after a skipped frame, and the next slot after a kept
                // one.
                camera.addCallbackBuffer(frameBuffers[bufferIndex]);
            }
        };
    }

    /**
     * With two or more pointers, the event is handled here and not passed to any view. A finger
     * going down inside the capture button's hit rectangle starts a burst, and one lifting inside
     * it ends the burst. Single-pointer events go through normal dispatch, where
     * captureTouchListener handles the button. For example, holding one finger elsewhere and
     * pressing the button with a second starts a burst.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int count = ev.getPointerCount();
        boolean result = true;

        if (count > 1) {
            final int action = ev.getActionMasked();

            Rect captureBound = new Rect();
            captureButton.getHitRect(captureBound);
            final int actionIndex = ev.getActionIndex();
            int x = (int) ev.getX(actionIndex);
            int y = (int) ev.getY(actionIndex);

            switch (action) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (captureBound.contains(x, y)) {
                        cameraController.startCapture();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    if (captureBound.contains(x, y)) {
                        cameraController.endCapture();
                    }
                    break;

            }
        } else {
            result = super.dispatchTouchEvent(ev);
        }

        return result;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        loadPreferences();

        getWindow().addFlags(WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hologram2);
        FileUtils.initStorage();

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);


        // screenMode is read before landscape is requested, and displayRotation right after the
        // request.
        screenMode = getScreenMode();

        // lock screen to landscape
        setRequestedOrientation(ActivityInfo
                .SCREEN_ORIENTATION_LANDSCAPE);
        displayRotation = getRotationDegrees();


        // Without the feature the activity finishes, and its controls, camera and receiver are
        // never set up.
        if (!hasCameraFeature(this)) {
            // no camera detected, simply finish this activity
            finish();
        } else {

            // locate ui controls
            view3DButton = (ImageButton) findViewById(R.id.view3D_button);
            exitButton = (ImageButton) findViewById(R.id.exit_button);
            captureButton = (ImageButton) findViewById(R.id
                    .capture_button);
            switchCameraButton = (ImageButton) findViewById(R.id
                    .switch_front_back_button);
            soloDualSwitch = (Switch) findViewById(R.id.solo_dual_switch);
            slideView = (ImageView) findViewById(R.id.slide_view);
            thumbLayout = (FrameLayout)
                    findViewById(R.id.thumb_layout);
            view3DProgressBar = (ProgressBar)
                    findViewById(R.id.view3D_progress_bar);
            slideViewLayout = (FrameLayout)
                    findViewById(R.id.slide_view_layout);
            soloModeInstruction
                    = (SoloMode2Instruction)
                    findViewById(R.id
                            .solo_mode_2_instruction);

            frontCameraInstruction
                    = (DialogView)
                    findViewById(R.id.front_camera_instruction);
            frontCameraInstruction.setTitle(R.string.selfie);
            frontCameraInstruction.setMessage(R.string.info_front_camera);

            frontCameraInstruction.showPositiveButton
                    (R.string.got_it,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    frontCameraInstruction.setVisibility(View.INVISIBLE);
                                    captureButton.setVisibility(View.VISIBLE);
                                    switchCameraButton.setVisibility(View.VISIBLE);
                                    soloDualSwitch.setVisibility(View.VISIBLE);
                                    slideViewLayout.setVisibility(View.VISIBLE);
                                    thumbLayout.setVisibility(View.VISIBLE);
                                }
                            });

            firstCaptureStatus
                    = (DialogView)
                    findViewById(R.id.first_capture_status);

            thumbLayout.setVisibility(View.VISIBLE);
            switchCameraButton.setVisibility(View.VISIBLE);

            view3DButton.setOnClickListener(openGalleryListener);
            exitButton.setOnClickListener(closeListener);
            switchCameraButton.setOnClickListener(switchCameraListener);
            slideViewLayout.setOnClickListener(hintClickListener);

            captureButton.setOnTouchListener(captureTouchListener);
            soloDualSwitch.setOnCheckedChangeListener(modeSwitchListener);

            // The controller is created before the preview view because surfaceCreated
            // dereferences cameraController.
            cameraController
                    = new CameraController(Camera.CameraInfo.CAMERA_FACING_BACK,
                    previewSize[0], previewSize[1]);
            cameraPreview = new CameraPreview(this);
            previewFrame = (AspectFrameLayout)
                    findViewById(R.id.cameraPreview_frame);
            previewFrame.addView(cameraPreview);

            shutterAnimation
                    = AnimationUtils.loadAnimation(this, R.anim.shutter_blink);

            // do the initial relayout
            layoutRotation = displayRotation;
            // With layoutRotation equal to displayRotation, every control gets a rotation of 0.
            relayoutViews();

            loadLatestThumbnail();

            // Loads a logo image and a face cascade file from picturesPath into the native
            // processor.
            NativeImageProcessor.getInstance().loadLogo(AppDirectories
                    .picturesPath + "char_logo.png");
            NativeImageProcessor.getInstance().loadFaceCascade(AppDirectories
                    .picturesPath + "haarcascade_frontalface_alt.xml");
            // listen for result
            LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver,
                    new IntentFilter("c"));

        }
    }

    /**
     * Undoes onCreate: it clears keep-screen-on, unregisters the receiver and asks for portrait
     * again before destruction.
     */
    @Override
    public void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON);
        // unregister the receiver for events
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        // restore portrait orientation
        setRequestedOrientation(ActivityInfo
                .SCREEN_ORIENTATION_PORTRAIT);

        super.onDestroy();
    }

    /**
     * Follows onStop, which released the old controller and joined its thread. A new controller
     * and a new preview view are therefore built, in the same order as in onCreate, after the old
     * view is removed. The orientation listener survives and is enabled again.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        getWindow().addFlags(WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON);
        // restart listening for result
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver,
                new IntentFilter("c"));
        cameraController
                = new CameraController(
                Camera.CameraInfo.CAMERA_FACING_BACK,
                previewSize[0], previewSize[1]);
        // the preview of the last visit gives way to a new one
        previewFrame.removeView(cameraPreview);
        cameraPreview = new CameraPreview(this);
        previewFrame = (AspectFrameLayout)
                findViewById(R.id.cameraPreview_frame);
        previewFrame.addView(cameraPreview);

        // do the initial relayout
        layoutRotation = displayRotation;
        relayoutViews();

        if (orientationListener != null) {
            orientationListener.enable();
        }
    }

    /**
     * Stops receiving results and releases the camera each time the activity leaves the screen;
     * onRestart rebuilds both.
     */
    @Override
    public void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON);
        // unregister the receiver for events
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        pauseCameraPreview();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // must call super method to set activity per manifest change
    }

    @Override
    public void onBackPressed() {
        // never return to previous activity
        finish();
    }

    /**
     * Every focus gain re-reads "b7". While it is still true, the solo instruction is shown again,
     * for example after returning from another window. Otherwise the slide hint is restarted.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            SharedPreferences settings
                    = getSharedPreferences(getString(R.string
                    .settings_file), Context.MODE_PRIVATE);
            hintPending = settings.getBoolean("b7", true);

            if (!hintPending) {
                showSlideHint();
            } else {
                showSoloInstruction();
            }
        }
    }

    /**
     * Dismisses the solo instruction, logs the event and opens the tutorial address from the
     * string resource with an ACTION_VIEW intent.
     */
    public void showTutorial(View view) {
        dismissHintSoloMode2(view);
        // log the tutorial event
        analytics.logEvent("ev_action_tutorial", null);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.app_youtube_tutorial_solo_mode)));
        startActivity(intent);
    }
}
