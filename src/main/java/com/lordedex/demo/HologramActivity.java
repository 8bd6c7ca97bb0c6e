/*
 * Runs a landscape-locked capture screen that keeps the last 30 camera preview frames in a ring
 * buffer and, on each sensor peak, builds one JPEG from a frame before and a frame after the peak.
 * onPeak hands the peak time to CameraController, whose left and right picks meet in onFrameReady,
 * which starts an SbsCaptureThread to convert, combine under processLock, thumbnail and save. The
 * outcome returns as a local broadcast with action "c" that captureReceiver shows. Rotation is
 * handled by smoothing orientation readings and turning each control in applyRotation.
 * pauseCapture frees the camera thread; onRestart builds a new controller and preview.
 */
package com.lordedex.demo;

import android.app.Activity;
import android.app.ActivityManager;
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
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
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
import android.widget.TextView;

import com.lordedex.camarada.R;
import com.lordedex.encoder.CameraParamsHelper;
import com.lordedex.gallery.GalleryActivity;
import com.lordedex.gallery.GalleryFiles;
import com.lordedex.imaging.NativeImageProcessor;
import com.lordedex.layout.AspectFrameLayout;
import com.lordedex.main.AppDirectories;
import com.lordedex.sensor.PeakDetector;
import com.lordedex.sensor.SensorHub;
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

public class HologramActivity extends Activity implements PeakDetector.PeakListener {
    /**
     * Requested preview width and height only; the frame code uses previewSize, read back from the
     * camera parameters after applyPreviewSize, not these numbers.
     */
    private static final int[] resolution = new int[]{1920, 1080};

    /**
     * Current UI rotation in degrees, a multiple of 90 once set and -1 before the first reading;
     * updateOrientation compares against it to decide whether to re-lay out, and applyRotation
     * subtracts it from displayRotation.
     */
    private int uiOrientation = -1;
    /**
     * Created once by the first openCamera and kept across controllers; pauseCapture disables it
     * and onRestart enables it again.
     */
    private OrientationEventListener orientationListener = null;

    private TextView statusText;

    /**
     * Replaced with a new instance in onCreate and onRestart, because release in pauseCapture ends
     * its handler thread and the old instance cannot post camera work again.
     */
    private CameraController cameraController;
    /**
     * Surface the camera draws into; onRestart removes it from previewFrame and adds a fresh one.
     */
    private CameraPreview cameraPreview;
    private AspectFrameLayout previewFrame;

    private SoloModeInstruction soloModeInstruction;
    private Switch soloDualSwitch;
    private ImageButton switchCameraButton;
    private ImageView swipeView;
    private FrameLayout swipeViewLayout;
    private ProgressBar progressBar;
    private ImageButton view3DButton;
    private FrameLayout thumbLayout;
    private ImageButton exitButton;

    /**
     * Shown only after the first switch to the front camera, gated by a stored preference.
     */
    private DialogView frontCameraDialog;
    /**
     * Reused for every first-run result; captureReceiver sets its title, message and button anew
     * for success or failure.
     */
    private DialogView firstCaptureDialog;

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE as measured before the activity
     * forces landscape; selects how the display flip and photoOrientation are computed.
     */
    private int naturalOrientation;
    /**
     * Clockwise degrees from getRotationDegrees, read once in onCreate after landscape is
     * requested.
     */
    private int displayRotation;

    /**
     * Path of the photo behind the thumbnail button; while null the gallery button does nothing.
     */
    private String lastPhotoPath = null;

    /**
     * MediaPlayer.create returns null when it cannot load the sound, and playShutterEffect checks
     * for that.
     */
    private MediaPlayer shutterSound = null;
    private Animation fadeOutAnimation;

    /**
     * Shared by all SbsCaptureThread instances so only one at a time runs the NativeImageProcessor
     * singleton and reads its log.
     */
    private Object processLock = new Object();

    /**
     * Reloaded from the "b6" preference on every focus gain and cleared in memory by
     * captureReceiver after the first successful capture.
     */
    boolean firstRun;
    private FirebaseAnalytics analytics;
    private String displayName;
    private String imageUrl;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: getDeviceOrientation must run before setRequestedOrientation so it still sees
     * the configuration the device is held in, and the views must be found before applyRotation
     * and the listeners use them. Without a camera feature the activity finishes before any UI is
     * set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        loadSavedKeys();
        logMemoryInfo();

        // Kept on while capturing; onStop and onDestroy clear it and onRestart sets it again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hologram);
        FileUtils.initStorage();

        analytics = FirebaseAnalytics.getInstance(this);
        naturalOrientation = getDeviceOrientation();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        displayRotation = getRotationDegrees();

        SensorHub.getInstance().initWithDelay(this, 0);

        // The activity is the PeakListener, so each detected peak arrives in onPeak; onRestart
        // restarts detection with a different set of numbers.
        SensorHub.getInstance().startPeakDetection(3f, 1.5f, 90, 300, 10, 250, this);

        // hasCamera tests the PackageManager camera feature flag; without it nothing below runs.
        if (!hasCamera(this)) {
            finish();
        } else {
            //initialize UI elements
            view3DButton = (ImageButton) findViewById(R.id.view3D_button);
            exitButton = (ImageButton) findViewById(R.id.exit_button);
            switchCameraButton = (ImageButton) findViewById(R.id.switch_front_back_button);
            soloDualSwitch = (Switch) findViewById(R.id.solo_dual_switch);
            statusText = (TextView) findViewById(R.id.status_text);
            swipeView = (ImageView) findViewById(R.id.swipe_view);
            thumbLayout = (FrameLayout) findViewById(R.id.thumb_layout);
            progressBar = (ProgressBar) findViewById(R.id.view3D_progress_bar);
            swipeViewLayout = (FrameLayout) findViewById(R.id.swipe_view_layout);
            soloModeInstruction = (SoloModeInstruction) findViewById(R.id.solo_mode_instruction);
            // The front camera notice gets its text and dismiss button once here;
            // cameraSwitchListener only toggles its visibility.
            frontCameraDialog = (DialogView) findViewById(R.id.front_camera_instruction);
            frontCameraDialog.setTitle(R.string.selfie);
            frontCameraDialog.setMessage(R.string.info_front_camera);
            frontCameraDialog.showPositiveButton(R.string.got_it, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frontCameraDialog.setVisibility(View.GONE);
                }
            });
            firstCaptureDialog = (DialogView) findViewById(R.id.first_capture_status);

            //intialize visibility
            thumbLayout.setVisibility(View.VISIBLE);
            switchCameraButton.setVisibility(View.VISIBLE);

            //set listeners
            view3DButton.setOnClickListener(galleryClickListener);
            exitButton.setOnClickListener(exitClickListener);
            switchCameraButton.setOnClickListener(cameraSwitchListener);
            soloDualSwitch.setOnCheckedChangeListener(soloDualListener);

            // The open is posted to the controller's own thread, so the camera is not ready when
            // this returns, which is why CameraPreview.surfaceCreated waits for it.
            cameraController = new CameraController(
                    Camera.CameraInfo.CAMERA_FACING_BACK,
                    resolution[0],
                    resolution[1]);

            //create a SurfaceView to show camera data
            cameraPreview = new CameraPreview(this);

            //add preview
            previewFrame = (AspectFrameLayout) findViewById(R.id.cameraPreview_frame);
            // Adding the SurfaceView leads to surfaceCreated, which hands the surface to the
            // controller once it is previewing.
            previewFrame.addView(cameraPreview);

            // Loads the shutter sound from a fixed system path; if that fails the field is null
            // and captures stay silent.
            shutterSound = MediaPlayer.create(this,
                    Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);

            //apply rotation
            uiOrientation = displayRotation;
            // Seeding uiOrientation with displayRotation makes the first turn angle
            // (displayRotation + 360 - displayRotation) % 360 = 0 until real orientation readings
            // arrive.
            applyRotation();

            //load last captured photo
            loadLatestThumbnail();

            // Both assets are loaded from picturesPath into the native processor before any
            // capture can reach it.
            NativeImageProcessor.getInstance().loadLogo(AppDirectories.picturesPath + "char_logo.png");
            NativeImageProcessor.getInstance().loadFaceCascade(AppDirectories.picturesPath + "haarcascade_frontalface_alt.xml");

            // Receives the action "c" broadcasts sent by SbsCaptureThread and onFrameReady;
            // onDestroy unregisters it.
            LocalBroadcastManager.getInstance(this).registerReceiver(captureReceiver,
                    new IntentFilter("c"));
        }
    }

    /**
     * Undoes onCreate: sensor release, receiver removal and a request back to portrait; the camera
     * itself is freed by pauseCapture in onStop.
     */
    @Override
    public void onDestroy() {

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SensorHub.getInstance().release();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(captureReceiver);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onDestroy();
    }

    /**
     * Rebuilds what pauseCapture tore down in onStop: a new controller, because the old handler
     * thread has quit, and a new preview, because the old one lost its holder callback. Peak
     * detection restarts with thresholds different from those in onCreate.
     */
    @Override
    public void onRestart() {

        super.onRestart();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SensorHub.getInstance().startPeakDetection(2.5f, 1f, 75, 300, 50, 500, this);

        cameraController = new CameraController(
                Camera.CameraInfo.CAMERA_FACING_BACK,
                resolution[0],
                resolution[1]);

        // the preview of the last visit gives way to a new one
        previewFrame.removeView(cameraPreview);
        cameraPreview = new CameraPreview(this);

        //add preview
        previewFrame = (AspectFrameLayout) findViewById(R.id.cameraPreview_frame);
        previewFrame.addView(cameraPreview);

        // Same reset as onCreate; the first orientation reading after the listener is re-enabled
        // sets the real value.
        uiOrientation = displayRotation;
        applyRotation();

        // The listener exists only if an earlier openCamera created it.
        if (orientationListener != null) {
            orientationListener.enable();
        }
    }

    /**
     * Releases the camera and joins its thread before returning, and stops peak detection for this
     * listener.
     */
    @Override
    public void onStop() {

        super.onStop();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        pauseCapture();
        SensorHub.getInstance().stopPeakDetection(this);
    }

    /**
     * Runs on every focus gain, not only the first, so the "b6" flag decides each time between the
     * swipe hint and the solo-mode instruction.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            SharedPreferences settings = getSharedPreferences(getString(R.string.settings_file), Context.MODE_PRIVATE);
            // Defaults to true when the key is absent, so the very first focus shows solo mode.
            firstRun = settings.getBoolean("b6", true);

            if (!firstRun) {
                showSwipeInstruction();
            } else {
                //first camera mode
                showSoloMode();

                //clear firstRun flag
                SharedPreferences.Editor settingEditor = settings.edit();
                // commit writes synchronously, so the next focus gain already reads false, while
                // firstRun stays true in memory until a capture result or that next focus gain.
                settingEditor.putBoolean("b6", false);
                settingEditor.commit();
            }
        }
    }

    /**
     * Turns capture outcomes into UI. Extra "d" selects the case: 1 is success with the photo in
     * "e0"; 2 is failure, where a path in "e0" comes from reportCaptureError after processing and
     * a missing path comes from onFrameReady when no usable frame pair was found. Any other value
     * only hides the progress bar.
     */
    private BroadcastReceiver captureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra("d", -1)) {
                case 1: {
                    String lastPhotoPath = intent.getStringExtra("e0");
                    showLastPhoto(lastPhotoPath);

                    // On the first run a success is shown as a dialog and the swipe hint replaces
                    // the solo instruction; later captures only flash the ready text.
                    if (firstRun) {
                        firstCaptureDialog.setTitle(R.string.congrats);
                        firstCaptureDialog.setMessage(R.string.info_first_capture);
                        firstCaptureDialog.showPositiveButton(R.string.got_it, new View.OnClickListener() {
                            public void onClick(View view) {
                                firstCaptureDialog.setVisibility(View.GONE);
                            }
                        });
                        showSwipeInstruction();
                        firstCaptureDialog.setVisibility(View.VISIBLE);
                        // Needed after making the dialog visible, because applyRotation only sizes
                        // and turns dialogs that are visible.
                        applyRotation();

                        // Cleared in memory only; the stored "b6" flag was already cleared on the
                        // first focus gain.
                        firstRun = false;
                    } else {
                        showStatusText(R.string.ready);
                    }
                }
                break;

                case 2: {
                    String lastPhotoPath = intent.getStringExtra("e0");
                    // A path means frames were picked but combining them failed; outside the first
                    // run this shows the alignment message.
                    if (lastPhotoPath != null) {
                        if (firstRun) {
                            firstCaptureDialog.setTitle(R.string.oops);
                            firstCaptureDialog.setMessage(R.string.error_photo_capture_error_long);
                            // Try again dismisses the dialog and returns to the solo-mode
                            // instruction.
                            firstCaptureDialog.showPositiveButton(R.string.try_again, new View.OnClickListener() {
                                public void onClick(View view) {
                                    firstCaptureDialog.setVisibility(View.GONE);
                                    showSoloMode();
                                }
                            });
                            firstCaptureDialog.setVisibility(View.VISIBLE);
                            applyRotation();
                        } else {
                            showStatusText(R.string.error_photo_alignment);
                        }
                    } else {
                        // No path: onFrameReady found no usable left and right pair, so there is
                        // no file involved.
                        if (firstRun) {
                            firstCaptureDialog.setTitle(R.string.oops);
                            firstCaptureDialog.setMessage(R.string.error_photo_capture_error_long);
                            firstCaptureDialog.showPositiveButton(R.string.try_again, new View.OnClickListener() {
                                public void onClick(View view) {
                                    firstCaptureDialog.setVisibility(View.GONE);
                                    showSoloMode();
                                }
                            });
                            firstCaptureDialog.setVisibility(View.VISIBLE);
                            applyRotation();
                        } else {
                            showStatusText(R.string.error_photo_capture_error);
                        }
                    }
                }
                break;

                default:
                    break;
            }

            // Every case ends here, hiding the bar that onPeak showed.
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Does nothing until a photo path exists, from loadLatestThumbnail or a successful capture.
     * The camera is released before GalleryActivity starts, and the path goes in "e0" with "v" set
     * true, the same extras the capture broadcasts carry.
     */
    View.OnClickListener galleryClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (lastPhotoPath != null) {
                pauseCapture();

                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("e0", lastPhotoPath);
                intent.putExtra("v", true);
                startActivity(intent);
            }
        }
    };

    /**
     * Releases the camera before finishing, as onBackPressed does.
     */
    View.OnClickListener exitClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            pauseCapture();
            finish();
        }
    };

    /**
     * Any toggle, on or off, releases the camera and starts CamcorderActivity.
     */
    CompoundButton.OnCheckedChangeListener soloDualListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            pauseCapture();

            Intent intent = new Intent(getApplicationContext(), CamcorderActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    /**
     * Opens the facing opposite to the one the controller reports; a getFacing of -1, while no
     * camera is open, counts as back and switches to front.
     */
    View.OnClickListener cameraSwitchListener = new View.OnClickListener() {
        public void onClick(View v) {
            int newFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            if (cameraController.getFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                switchCameraButton.setImageResource(R.drawable.ic_camera_front_black_24dp);
            } else {
                switchCameraButton.setImageResource(R.drawable.ic_camera_rear_black_24dp);
                newFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }

            // switchCamera only posts work to the camera thread, so getFacing keeps the old value
            // until the close has run.
            cameraController.switchCamera(newFacing);

            //warn about front camera if necessary
            if (newFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // The "front_camera_first_time" preference shows the notice only the first time
                // the front camera is chosen and is cleared as soon as it is shown.
                SharedPreferences settings = getSharedPreferences(getString(R.string.settings_file), Context.MODE_PRIVATE);
                boolean firstFrontCamera = settings.getBoolean("front_camera_first_time", true);
                if (firstFrontCamera) {
                    frontCameraDialog.setVisibility(View.VISIBLE);
                    applyRotation();
                    settings.edit().putBoolean("front_camera_first_time", false).commit();
                }
            }
        }
    };

    /**
     * Called from startPreview on the camera thread, so the view update is posted to the UI
     * thread; previewFrame is assigned in onCreate only after the controller has been created.
     */
    private void setPreviewAspectRatio(final float aspectRatio) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (previewFrame != null) {
                            previewFrame.setAspectRatio(aspectRatio);
                        }
                    }
                }
        );
    }

    /**
     * Shows the text and clears it 2000 ms later; a Handler built without arguments binds to the
     * calling thread's looper, so the caller needs one, as the UI thread has.
     */
    private void showStatusText(int resID) {
        statusText.setText(resID);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                statusText.setText("");
            }
        }, 2000);
    }

    private boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    // callback from the peak detector
    @Override
    public void onPeak(long shutterTime) {
        // Hides any instruction or first-capture dialog, shows progress and passes the peak time
        // to onShutter, which compares it with frame times in milliseconds from
        // SystemClock.elapsedRealtimeNanos, so the two must share that clock and unit.
        if (soloModeInstruction.getVisibility() == View.VISIBLE) {
            soloModeInstruction.setVisibility(View.GONE);
        }

        if (firstCaptureDialog.getVisibility() == View.VISIBLE) {
            firstCaptureDialog.setVisibility(View.GONE);
        }

        progressBar.setVisibility(View.VISIBLE);
        showStatusText(R.string.detected);
        cameraController.onShutter(shutterTime);
    }

    /**
     * Detector debug messages are shown inside the solo-mode instruction.
     */
    @Override
    public void onDebug(String message) {
        showSoloStatus(message);
    }

    /**
     * The status is set only while the instruction is visible, but the reset to the waiting text
     * after 2000 ms is posted every time.
     */
    private void showSoloStatus(String status) {
        if (soloModeInstruction.getVisibility() == View.VISIBLE) {
            soloModeInstruction.setStatus(status);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                soloModeInstruction.setStatus(HologramActivity.this.getString(R.string.soloModeWaiting));
            }
        }, 2000);
    }

    /**
     * Finds the device's natural orientation: if the display reports 0 or 180 while the
     * configuration is landscape, or 90 or 270 while it is portrait, the unrotated device is
     * landscape. For example, a phone held upright reports ROTATION_0 with portrait, so the answer
     * is portrait. Must run before the activity locks landscape.
     */
    public int getDeviceOrientation() {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = getResources().getConfiguration();
        int rotation = wm.getDefaultDisplay().getRotation();
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                && configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Looks for the thumbnail saved under the same file name in thumbPath; lastPhotoPath and the
     * button change only if it exists, so a capture whose thumbnail failed leaves the previous one
     * shown.
     */
    public void showLastPhoto(String lastPhotoPath) {
        String lastFileName = new File(lastPhotoPath).getName();
        String lastThumbPath = AppDirectories.thumbPath + lastFileName;
        if (new File(lastThumbPath).exists()) {
            Bitmap thumb = BitmapFactory.decodeFile(lastThumbPath);

            this.lastPhotoPath = lastPhotoPath;

            view3DButton.setImageBitmap(thumb);
        }
    }

    /**
     * Maps the Surface constant to degrees, then to 360 minus that: ROTATION_90 gives 90 and then
     * (360 - 90) % 360 = 270, while ROTATION_0 gives 360 % 360 = 0. An unknown constant keeps 0.
     */
    public int getRotationDegrees() {
        int rotation = 0;

        Display display = getWindowManager().getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
            default:
                break;
        }

        //convert the display rotation into the clockwise rotation that compensates it
        rotation = (360 - rotation) % 360;

        return rotation;
    }

    /**
     * Takes the first file from GalleryFiles.listPrimaryImages that has a thumbnail, so which
     * photo appears depends on the order of that list. With no match the button falls back to a
     * drawable and lastPhotoPath becomes null, which disables the gallery button.
     */
    public void loadLatestThumbnail() {
        Bitmap latestThumb = null;
        String lastPhotoPath = null;

        ArrayList<String> galleryFiles = GalleryFiles.listPrimaryImages();

        String fileName, thumbPath;
        for (String filePath : galleryFiles) {
            fileName = new File(filePath).getName();
            thumbPath = AppDirectories.thumbPath + fileName;
            if (new File(thumbPath).exists()) {
                latestThumb = BitmapFactory.decodeFile(thumbPath);
                lastPhotoPath = filePath;
                readExifTags(thumbPath);
                break;
            }
        }

        //already in main thread
        if (latestThumb != null) {
            this.lastPhotoPath = lastPhotoPath;

            view3DButton.setImageBitmap(latestThumb);
        } else {
            this.lastPhotoPath = null;

            view3DButton.setImageResource(R.drawable.ic_local_florist_black_24dp);
        }
    }

    /**
     * Same as the exit button: the camera is released before finishing.
     */
    @Override
    public void onBackPressed() {
        pauseCapture();
        finish();
    }

    /**
     * Gives anonymous inner classes a reference to the activity without writing
     * HologramActivity.this.
     */
    public Activity getActivity() {
        return this;
    }

    /**
     * Background job for one capture: holds the cloned left and right NV21 frames, turns them into
     * bitmaps, has the native processor write the combined JPEG to savePath and reports through a
     * local broadcast. Each capture gets its own thread, started from onFrameReady.
     */
    private class SbsCaptureThread extends Thread {
        /**
         * Rotation in the native processor's code form, set from photoOrientation in the
         * constructor.
         */
        private int rotationCode;
        /**
         * True for the front camera; passed to createSbsImage as its last argument.
         */
        private boolean rightFirst;
        private int frameWidth;
        private int frameHeight;
        private byte[] leftFrameData;
        private byte[] rightFrameData;

        private String outputPath = null;
        private String fileName = null;

        /**
         * Accumulates the native processor's log after each createSbsImage call.
         */
        private String progressLog = "";

        public SbsCaptureThread(int rotation, int facing,
                                int width, int height,
                                byte[] leftFrame, byte[] rightFrame) {

            setName("ppt");

            // Degrees map to codes 0 to 3, 90 to 0, 180 to 1 and 270 to 2; any other value leaves
            // the field at its default 0.
            if (rotation == 0) {
                rotationCode = 3;
            } else if (rotation == 90) {
                rotationCode = 0;
            } else if (rotation == 180) {
                rotationCode = 1;
            } else if (rotation == 270) {
                rotationCode = 2;
            }

            rightFirst = (facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            frameWidth = width;
            frameHeight = height;

            // Names the file from the current time down to the second, "SBS_" plus a 14-digit
            // stamp plus "_0.jpg"; the thumbnail later uses the same name in thumbPath.
            fileName = "SBS_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_0.jpg";
            outputPath = AppDirectories.savePath + fileName;

            leftFrameData = leftFrame;
            rightFrameData = rightFrame;
        }

        /**
         * Converts one NV21 frame with the native processor and reads the returned bytes as
         * little-endian ints, so the first byte of each four becomes the lowest byte; with B, G,
         * R, A byte order that gives the packed ARGB ints setPixels expects. Width and height are
         * the preview size given to the constructor.
         */
        private Bitmap toBitmap(byte[] imageData) {
            byte[] rgba = NativeImageProcessor.getInstance().nv21ToBGRA(imageData, frameWidth, frameHeight);

            IntBuffer buf = ByteBuffer.wrap(rgba).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
            // One int per pixel: a 1920x1080 frame gives 2,073,600 ints from 8,294,400 bytes.
            int[] bitmapContents = new int[buf.remaining()];
            buf.get(bitmapContents);

            Bitmap bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(bitmapContents, 0, frameWidth, 0, 0, frameWidth, frameHeight);
            return bitmap;
        }

        /**
         * Failure path: logs an analytics event, broadcasts "d" = 2 with the path so
         * captureReceiver shows the alignment message, then drops the gallery cache entry and
         * deletes the placeholder file made by processAndSave.
         */
        private void reportCaptureError(String errorFilePath) {
            analytics.logEvent("ev_solo_p_capture_error", null);

            Intent intent = new Intent("c");
            intent.putExtra("d", 2);
            intent.putExtra("e0", errorFilePath);
            intent.putExtra("v", true);
            LocalBroadcastManager.getInstance(HologramActivity.this).sendBroadcast(intent);

            //drop the gallery file from cache
            GalleryFiles.deleteGalleryFile(errorFilePath);

            //remove broken file
            File errorFile = new File(errorFilePath);
            errorFile.delete();
        }

        /**
         * Builds the gallery thumbnail from the left half of the saved image: BitmapRegionDecoder
         * decodes only that region, ThumbnailUtils.extractThumbnail scales and centre-crops it to
         * 256x256, and it is written as JPEG at quality 50. A 3840x1080 image gives a 1920x1080
         * region. Exceptions are printed and swallowed, so the capture still counts as a success,
         * but showLastPhoto then leaves the button unchanged.
         */
        private void saveThumbnail(String photoPath, String thumbPath) {
            FileOutputStream out = null;

            try {
                //read the left half from photoPath
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(photoPath, false);
                Rect rect = new Rect(0, 0, decoder.getWidth() / 2, decoder.getHeight());
                Bitmap bitmap = decoder.decodeRegion(rect, null);

                //save into thumbPath
                Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, 256, 256);

                out = new FileOutputStream(thumbPath);

                thumb.compress(Bitmap.CompressFormat.JPEG, 50, out);

                out.close();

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
         * Success path: broadcasts "d" = 1 with the path in "e0" and the second createSbsImage
         * flag in "e1".
         */
        private void reportCaptureComplete(String photoFilePath, boolean flipped) {
            analytics.logEvent("ev_solo_p_capture_complete", null);

            Intent intent = new Intent("c");
            intent.putExtra("d", 1);
            intent.putExtra("e0", photoFilePath);
            intent.putExtra("v", true);
            intent.putExtra("e1", flipped);
            LocalBroadcastManager.getInstance(HologramActivity.this).sendBroadcast(intent);
        }

        /**
         * Registers the output path with the gallery and creates an empty file first, then has
         * createSbsImage fill it. result[0] chooses between success and the error path; if the
         * native call throws a RuntimeException the array stays {false, false} and the placeholder
         * is deleted through reportCaptureError.
         */
        public void processAndSave(Bitmap leftImage, Bitmap rightImage) {
            //mark as processing in the gallery
            try {
                GalleryFiles.addToCache(outputPath);
                new File(outputPath).createNewFile();
            } catch (IOException e) {
            }

            boolean[] processingResult = {false, false};

            try {
                //exclusive access to NativeImageProcessor
                synchronized (processLock) {
                    processingResult = NativeImageProcessor.getInstance().createSbsImage(
                            leftImage,
                            rightImage,
                            outputPath,
                            1.0f,
                            rotationCode,
                            true,
                            rightFirst
                    );
                    // Read inside the lock so the log belongs to this call and not to another
                    // capture thread's.
                    progressLog += NativeImageProcessor.getInstance().getLog();
                    processLock.notify();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            if (!processingResult[0]) {
                //something wrong - report to user and remove file
                reportCaptureError(outputPath);
            } else {
                //generate thumbnail and save
                saveThumbnail(outputPath, AppDirectories.thumbPath + fileName);
                // The thumbnail is written before the success broadcast so showLastPhoto in the
                // receiver can find it.
                reportCaptureComplete(outputPath, processingResult[1]);
            }
        }

        /**
         * Converts both frames, combines and saves them, then recycles the two bitmaps to free
         * their pixel memory before the thread ends.
         */
        @Override
        public void run() {
            //NV21 to bitmap conversion
            Bitmap leftImage = toBitmap(leftFrameData);
            Bitmap rightImage = toBitmap(rightFrameData);

            //actual processing
            if (leftImage != null && rightImage != null) {
                processAndSave(leftImage, rightImage);
            }

            //release bitmap
            leftImage.recycle();
            rightImage.recycle();
        }
    }

    /**
     * Owns one Camera opened on a private HandlerThread, the 30-slot preview ring buffer and the
     * capture state: idle gates onShutter, pickLeftFrame and pickRightFrame fill leftFrame and
     * rightFrame, and onFrameReady dispatches them and sets idle again. An instance is single use,
     * since release quits its thread.
     */
    private class CameraController {
        private Camera.PreviewCallback previewCallback;
        private Camera camera = null;
        private Camera.Parameters cameraParams;
        /**
         * Preview size read back after applyPreviewSize; it sizes every ring buffer and both
         * bitmaps.
         */
        private Camera.Size previewSize;
        /**
         * Set true at the end of a successful openCamera and false by closeCamera; surfaceCreated
         * polls it.
         */
        private boolean previewing = false;
        /**
         * Set when Camera.open throws and never reset within this instance.
         */
        private boolean openFailed = false;
        private HandlerThread cameraThread = null;
        /**
         * Camera open, close and preview start are posted here and run in posting order on one
         * thread.
         */
        private Handler cameraHandler = null;
        private int cameraId = -1;
        private int facing = -1;
        /**
         * Sensor angle from CameraInfo, shifted by 180 when openCamera flips the display; -1 while
         * closed.
         */
        private int sensorOrientation = -1;
        /**
         * Degrees used to rotate saved photos, recomputed in updateOrientation whenever the
         * 90-degree UI rotation changes.
         */
        private int photoOrientation = -1;
        /**
         * Set through setSurface by CameraPreview; startPreview does nothing while it is null.
         */
        private SurfaceHolder surfaceHolder = null;

        // smoothed device rotation
        private int smoothedRotation;

        // ring buffer of the last 30 preview frames
        private boolean idle = true;
        /**
         * Thirty preview buffers of which only one is queued with the camera at a time; each
         * callback re-queues the next slot.
         */
        private byte[][] frameBuffers = new byte[30][];
        /**
         * Slot whose buffer is queued with the camera and receives the next frame.
         */
        private int frameHead = 0;
        /**
         * Arrival time of the frame in each slot, in milliseconds from
         * SystemClock.elapsedRealtimeNanos; slots never filled keep 0.
         */
        private long[] frameTimes = new long[30];

        // capture state, set up by onShutter()
        private int captureFrameIndex;
        /**
         * First slot written after the shutter; pickRightFrame searches forward from it.
         */
        private int latestFrameIndex;
        /**
         * Starts at -1 in onShutter and is incremented per frame, so the first frame after the
         * shutter sees 0 and the 20th sees 20.
         */
        private int framesSinceShutter;
        /**
         * Times of the chosen frames; onFrameReady accepts the pair only if the right one is
         * strictly later.
         */
        private long leftFrameTime;
        private long rightFrameTime;
        private long shutterTime;
        /**
         * Clones of the chosen buffers handed to SbsCaptureThread; null when no frame passed the
         * gain threshold.
         */
        private byte[] leftFrame;
        private byte[] rightFrame;

        // set once the left and the right frame have been picked
        private boolean leftReady = false;
        private boolean rightReady = false;
        /**
         * Meeting point of the two picks: each calls it once and only the second call acts. With
         * both frames present and in time order it starts a max-priority SbsCaptureThread;
         * otherwise it broadcasts "d" = 2 without a path. Either way idle returns to true, so a
         * new peak can start a capture while the thread still works. synchronized keeps the flags
         * and the dispatch consistent.
         */
        private synchronized void onFrameReady(boolean rightFrameReady) {
            // sync the two frames
            if (rightFrameReady) {
                rightReady = true;
            } else {
                leftReady = true;
            }

            if (leftReady && rightReady) {
                if (leftFrame != null &&
                    rightFrame != null &&
                    rightFrameTime > leftFrameTime) {

                    //dispatch
                    SbsCaptureThread thread = new SbsCaptureThread(photoOrientation,
                            getFacing(),
                            previewSize.width, previewSize.height,
                            leftFrame, rightFrame);
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();
                } else {
                    //something went wrong
                    Intent intent = new Intent("c");
                    intent.putExtra("d", 2);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }

                idle = true;
            }
        }

        /**
         * Posted to the UI thread when a peak is ignored because a capture is running or no frame
         * matched its time.
         */
        Runnable notReadyTask = new Runnable() {
            @Override
            public void run() {
                showStatusText(R.string.error_photo_not_ready);
            }
        };

        /**
         * Posted to the camera thread so it runs after any open queued before it; with a surface
         * it starts the preview if a camera is open and sets the frame's ratio, 1920 / 1080 ≈ 1.78
         * for a full HD preview.
         */
        private void startPreview() {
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

                        setPreviewAspectRatio((float) previewSize.width / (float) previewSize.height);
                    }
                }
            });
        }

        //submit into SbsThread as leftFrame
        private void pickLeftFrame() {
            //look back in time
            float[] gains = new float[20];
            int frameIndex = captureFrameIndex;
            float gainThreshold = 1.5f;
            float maxGain = 0;
            leftFrame = null;

            for (int i=0; i<20; i++) {
                // Scans at most 20 slots backwards, i = 0 being the capture frame;
                // captureFrameIndex 2 visits 2, 1, 0, 29, 28 and so on, since (2 - 3 + 30) % 30 =
                // 29.
                frameIndex = (captureFrameIndex - i + 30) % 30;

                // A slot newer than the capture frame means the scan has wrapped into frames
                // written after it, so the older frames are used up; the remaining gains stay 0.
                if (frameTimes[frameIndex] > frameTimes[captureFrameIndex]) {
                    //no later than capture time
                    break;
                } else {
                    // The first frame whose computed gain exceeds 20 is taken at once, so the one
                    // nearest the shutter wins.
                    gains[i] = NativeImageProcessor.getInstance().computeGain(frameBuffers[frameIndex], previewSize.width, previewSize.height);
                    if (gains[i] > 20) {
                        //clone frame
                        if (frameBuffers[frameIndex] != null) {
                            // Cloned because the ring keeps being overwritten by new preview
                            // frames.
                            leftFrame = frameBuffers[frameIndex].clone();
                        }
                        leftFrameTime = frameTimes[frameIndex];

                        //enough - jump out
                        break;
                    }
                }
            }

            //if jump-out condition is not satisfied, we fell out from the loop,
            //need to find the best frame within threshold
            if (leftFrame == null) {
                // Fallback: the slot with the highest gain, taken only if it exceeds 1.5. Gains 3,
                // 8, 12 with none above 20 pick the third slot; gains all at or below 1.5 leave
                // leftFrame null, and onFrameReady reports a failure.
                for (int i=0; i<20; i++) {
                    if (gains[i] > maxGain) {
                        maxGain = gains[i];
                        frameIndex = (captureFrameIndex - i + 30) % 30;
                    }
                }

                if (maxGain > gainThreshold) {
                    if (frameBuffers[frameIndex] != null) {
                        leftFrame = frameBuffers[frameIndex].clone();
                    }
                    leftFrameTime = frameTimes[frameIndex];
                }
            }

            // Reported even when no frame was chosen, so onFrameReady can decide on failure.
            onFrameReady(false);
        }

        //submit into SbsThread as rightFrame
        private void pickRightFrame() {
            //look forward in time
            float[] gains = new float[20];
            // Scans the 20 slots from latestFrameIndex forward; it runs on the 20th frame after
            // the shutter, when those slots hold the frames received since. latestFrameIndex 29
            // covers 29, 0, 1 up to 18. Unlike the left scan there is no time check.
            int frameIndex = latestFrameIndex;
            float gainThreshold = 1.5f;
            float maxGain = 0f;
            rightFrame = null;

            for (int i=0; i<20; i++) {
                frameIndex = (latestFrameIndex + i + 30) % 30;

                gains[i] = NativeImageProcessor.getInstance().computeGain(frameBuffers[frameIndex], previewSize.width, previewSize.height);
                // Same rule as the left side: the first frame above 20 wins, else the best above
                // 1.5, else null.
                if (gains[i] > 20) {
                    //clone frame
                    if (frameBuffers[frameIndex] != null) {
                        rightFrame = frameBuffers[frameIndex].clone();
                    }
                    rightFrameTime = frameTimes[frameIndex];

                    //enough - jump out
                    break;
                }
            }

            //if jump-out condition is not satisfied, we fell out from the loop,
            //need to find the best frame within threshold
            if (rightFrame == null) {
                for (int i=0; i<20; i++) {
                    if (gains[i] > maxGain) {
                        maxGain = gains[i];
                        frameIndex = (latestFrameIndex + i + 30) % 30;
                    }
                }

                if (maxGain > gainThreshold) {
                    if (frameBuffers[frameIndex] != null) {
                        rightFrame = frameBuffers[frameIndex].clone();
                    }
                    rightFrameTime = frameTimes[frameIndex];
                }
            }

            // onFrameReady accepts the left and right calls in either order.
            onFrameReady(true);
        }

        /**
         * Each new controller starts its own camera thread and posts openCamera to it, so
         * Camera.open runs off the UI thread and the camera delivers its callbacks to that
         * thread's looper. The camera is not open when the constructor returns.
         */
        public CameraController(int facing, int width, int height) {
            // set up a handler so as to work with Camera APIs
            if (cameraThread == null) {
                cameraThread = new HandlerThread("CameraHandlerThread",
                        android.os.Process.THREAD_PRIORITY_FOREGROUND);
                cameraThread.start();
                cameraHandler = new Handler(cameraThread.getLooper());
            }

            // set up a delayed starter
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    openCamera(facing, width, height);
                }
            });
        }

        /**
         * Nulls the buffer references, posts closeCamera, then quitSafely lets that already-posted
         * close run before the looper ends, and join blocks the caller until it has. When release
         * returns the camera is closed and the thread gone, so this controller can post no further
         * work.
         */
        public void release() {
            // drop the frame buffers
            for (int i = 0; i < 30; i++) {
                frameBuffers[i] = null;
            }

            // close the camera
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    closeCamera();
                }
            });

            // quit the handler thread
            cameraThread.quitSafely();

            try {
                cameraThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Queues close, open with the new facing and a preview start on the single camera thread,
         * which runs them in that order and reuses the surface set earlier. The open uses the
         * fixed resolution, not the size given to the constructor.
         */
        public void switchCamera(final int facing) {
            // close the camera
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    closeCamera();
                }
            });

            // delayed start
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    openCamera(facing, resolution[0], resolution[1]);
                }
            });

            // set up preview after opening camera
            startPreview();
        }

        /**
         * Runs on the camera thread. Opens the first camera with the wanted facing, configures
         * NV21 preview, focus, flash and zoom, corrects the display orientation, allocates the
         * ring buffers and installs the preview callback. previewing turns true only at the very
         * end, after which surfaceCreated hands over the surface.
         */
        public void openCamera(int facing, int width, int height) {
            Camera.CameraInfo info = new Camera.CameraInfo();

            // discover the id of the first camera facing in the preferred direction
            int numberOfCameras = Camera.getNumberOfCameras();
            cameraId = -1;
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    cameraId = i;
                    break;
                }
            }
            if (cameraId == -1) {
                // desired camera facing not found, will try the default one
                cameraId = 0;
            }

            // grab a camera handle
            try {
                // Camera.open throws a RuntimeException when the camera is in use or cannot be
                // opened.
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                // If the camera cannot be opened, previewing stays false and openFailed ends
                // CameraPreview.surfaceCreated's wait.
                openFailed = true;
                return;
            }

            // remember the sensor orientation and facing
            sensorOrientation = info.orientation;
            // Both values come from the info last filled by the search loop.
            this.facing = info.facing;

            // set up the camera parameters
            cameraParams = camera.getParameters();

            // picture preview
            cameraParams.setPreviewFormat(ImageFormat.NV21);
            CameraParamsHelper.applyPreviewSize(cameraParams, width, height);
            // Read back from the parameters instead of taken from width and height.
            previewSize = cameraParams.getPreviewSize();

            cameraParams.setRecordingHint(true);

            // prefer continuous video focus, else infinity
            List<String> focusModes = cameraParams.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            }

            // disable flash
            List<String> flashModes = cameraParams.getSupportedFlashModes();
            if (flashModes != null) {
                for (String mode : flashModes) {
                    // A mode counts if its string contains the off constant.
                    if (mode.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        break;
                    }
                }
            }

            // disable digitial zoom
            if (cameraParams.isZoomSupported() && cameraParams.getZoom() != 0) {
                cameraParams.setZoom(0);
            }

            try {
                camera.setParameters(cameraParams);
            } catch (RuntimeException e) {
                // A rejected parameter set is reported, and openCamera carries on.
                FirebaseCrash.report(new Exception("openCamera: setParamters failed"));
            }

            // Only on naturally portrait devices: the preview turns 180 degrees and
            // sensorOrientation follows. A back camera with sensor 90 and displayRotation 90 is
            // flipped and sensorOrientation becomes (90 + 180) % 360 = 270; front cameras flip
            // when the two values differ.
            if (naturalOrientation == Configuration.ORIENTATION_PORTRAIT) {
                if ((info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && displayRotation == sensorOrientation) ||
                    (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && displayRotation != sensorOrientation)) {
                    camera.setDisplayOrientation(180);
                    sensorOrientation = (sensorOrientation + 180)%360;
                }
            }

            // The listener is an activity field, so it is created once and later controllers reuse
            // it; readings go to whichever controller cameraController holds at that moment.
            if (orientationListener == null) {
                orientationListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        if (orientation != ORIENTATION_UNKNOWN) {
                            cameraController.updateOrientation(orientation);
                        }
                    }
                };

                // If the device cannot report orientation the listener stays disabled and
                // uiOrientation keeps its seeded value.
                if (orientationListener.canDetectOrientation()) {
                    orientationListener.enable();
                }
            }

            // updateOrientation blends the saved value with smoothedRotation, so the result can
            // differ: with smoothedRotation 0 and a saved 270 the blend gives about 354 degrees
            // and a new rotation of 0.
            Runnable applyRotation = new Runnable() {
                @Override
                public void run() {
                    int tempRotation = uiOrientation;
                    // uiOrientation is cleared first so updateOrientation sees a change and
                    // re-applies rotation and photoOrientation for the newly opened camera.
                    uiOrientation = -1;
                    updateOrientation(tempRotation);
                }
            };

            // applyRotation touches views while this runs on the camera thread, hence the post to
            // the UI thread.
            runOnUiThread(applyRotation);

            // set up call backs
            int bufferSize = previewSize.width * previewSize.height *
                             ImageFormat.getBitsPerPixel(cameraParams.getPreviewFormat()) / 8;

            // Buffers are reused across opens when their size already matches; a 1920x1080 NV21
            // preview at 12 bits per pixel needs 1920 * 1080 * 12 / 8 = 3,110,400 bytes each,
            // about 93 MB for all 30.
            for (int i = 0; i < 30; i++) {
                if (frameBuffers[i] == null || frameBuffers[i].length != bufferSize) {
                    frameBuffers[i] = new byte[bufferSize];
                }
            }
            // Only the first slot is queued; the callback re-queues one buffer per frame, so the
            // slot being written is always frameHead.
            camera.addCallbackBuffer(frameBuffers[0]);

            // takes over on grabbing the video frames
            previewCallback = new Camera.PreviewCallback() {
                // Each frame is stamped and the head moves one slot on. After onShutter the first
                // frame instead moves the head to just past the capture slot, so frames up to it
                // are not overwritten while pickLeftFrame looks back, and the 20th frame triggers
                // pickRightFrame. captureFrameIndex 28 makes frameHead and latestFrameIndex 29.
                @Override
                public void onPreviewFrame(byte[] frameData, Camera camera) {
                    //refresh frame time
                    frameTimes[frameHead] = SystemClock.elapsedRealtimeNanos() / 1000000;

                    if (!idle) {
                        //onShutter() has set captureFrameIndex (frame at shutter time);
                        //latestFrameIndex follows on the first new frame
                        framesSinceShutter++;

                        // This frame was written into the old head slot, which the head now leaves
                        // behind.
                        if (framesSinceShutter == 0) {
                            //at the first chance of the frame, play shutter sound
                            playShutterEffect();

                            //continue right after the capture frame
                            frameHead = (captureFrameIndex + 1) % 30;

                            //so we have a new latest frame index
                            latestFrameIndex = frameHead;

                            // Returns without the usual advance so the next frame lands in
                            // latestFrameIndex itself.
                            camera.addCallbackBuffer(frameBuffers[frameHead]);
                            return;
                        } else if (framesSinceShutter == 20) {
                            //submit right frame at the 20th frame after shutter
                            pickRightFrame();
                        }
                    }

                    //advance frame index
                    frameHead = (frameHead + 1) % 30;

                    // re-queue the next buffer
                    camera.addCallbackBuffer(frameBuffers[frameHead]);
                }
            };

            // With buffers, frames are delivered only into queued buffers, so every callback path
            // must re-queue one or delivery stops.
            camera.setPreviewCallbackWithBuffer(previewCallback);

            // up and running
            previewing = true;
        }

        // called when a peak has been detected
        public void onShutter(long peakTime) {

            // Accepts a peak only while idle; otherwise shows the not-ready text. It clears the
            // ready flags, sets framesSinceShutter to -1 so the next callback counts 0, and looks
            // for the newest slot at or before the peak.
            if (idle) {
                idle = false;
                leftReady = false;
                rightReady = false;

                //variables for looking into a future peak frame
                latestFrameIndex = -1;
                captureFrameIndex = -1;

                //counts the frames arriving in the call back after the shutter
                framesSinceShutter = -1;

                shutterTime = peakTime;
                int i = frameHead;

                // Walks back from the slot before frameHead through at most 30 slots and stops at
                // the first time not after the peak; frameHead 5 checks 4, 3, 2, 1, 0, 29 and on.
                // Slots still at time 0 always pass.
                for (int counter = 0; counter < 30; counter++) {
                    i--;
                    i = (i + 30) % 30;

                    if (frameTimes[i] <= shutterTime) {
                        captureFrameIndex = i;
                        break;
                    }
                }

                // No slot qualified, so the capture is dropped at once and idle restored.
                if (captureFrameIndex == -1) {
                    //something wrong happened
                    runOnUiThread(notReadyTask);

                    //ready for another capture
                    idle = true;
                } else {
                    // The left pick runs on the camera thread, which also delivers preview frames,
                    // so it runs between callbacks rather than alongside them.
                    cameraHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pickLeftFrame();
                        }
                    });
                }
            } else {
                //busy, will not do anything about it
                runOnUiThread(notReadyTask);
            }
        }

        /**
         * Stores the holder and posts startPreview; surfaceCreated calls it only once previewing
         * is true.
         */
        public void setSurface(SurfaceHolder surfaceHolder) {
            this.surfaceHolder = surfaceHolder;

            startPreview();
        }

        /**
         * -1 while no camera is open.
         */
        public int getFacing() {
            return this.facing;
        }

        /**
         * Blends the reading into smoothedRotation as a circular mean weighted 0.9 old and 0.1
         * new, using sine and cosine so 350 and 10 average near 0 rather than 180. Smoothed 350
         * and reading 10 give atan2(-0.139, 0.985) ≈ -8 degrees, cast to -8, plus 360 gives 352.
         */
        public void updateOrientation(int orientation) {
            //smooth the orientation readings
            smoothedRotation =
                    ((int) (
                            Math.atan2(Math.sin((float) smoothedRotation * Math.PI / 180) * 0.9f + Math.sin((float) orientation * Math.PI / 180) * 0.1f,
                                    Math.cos((float) smoothedRotation * Math.PI / 180) * 0.9f + Math.cos((float) orientation * Math.PI / 180) * 0.1f)
                                    * 180 / Math.PI) + 360) % 360;

            // Rounds to the nearest multiple of 90: 352 gives (352 + 45) / 90 * 90 = 360, then %
            // 360 = 0; 130 gives 175 / 90 * 90 = 90.
            int newRotation = ((smoothedRotation + 45) / 90 * 90) % 360;

            // Nothing changes until the rounded value moves to another quarter, so small jitter
            // does not re-lay out the controls.
            if (newRotation != uiOrientation) {
                uiOrientation = newRotation;
                applyRotation();

                //determine photoOrientation for saving photos, on natural ORIENTATION_PORTRAIT
                //cameras need to compensation for the natural orientation.
                if (naturalOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    // On a naturally portrait device, a back camera with sensor 90 at rotation 90
                    // gives 180, and a front camera with sensor 270 at rotation 90 gives (270 +
                    // 360 - 90) % 360 = 180.
                    if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        photoOrientation = (sensorOrientation + newRotation) % 360;
                    } else {
                        photoOrientation = (sensorOrientation + 360 - newRotation) % 360;
                    }
                } else {
                    // On naturally landscape devices the sensor angle is not used: back cameras
                    // take the rotation as is, front cameras its mirror, so 90 becomes 270.
                    if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        photoOrientation = newRotation;
                    } else {
                        photoOrientation = (360 - newRotation) % 360;
                    }
                }

                // Passes the new quarter rotation to SensorHub for this activity's listener.
                SensorHub.getInstance().setRotation((PeakDetector.PeakListener) getActivity(), newRotation);
            }
        }

        public boolean isPreviewing() {
            return previewing;
        }

        /**
         * Does nothing if no camera is open; otherwise stops the preview, releases the camera and
         * resets the per-camera fields to their closed values, including previewing, which
         * surfaceCreated polls.
         */
        public void closeCamera() {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
                previewing = false;
                cameraId = -1;
                facing = -1;
                sensorOrientation = -1;

                CameraParamsHelper.reset();
            }
        }
    }

    private void readExifTags(String filePath) {
        try {
            // reads the meta tags; the values are currently unused
            ExifInterface exif = new ExifInterface(filePath);
            exif.getAttribute(ExifInterface.TAG_ARTIST);
            exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
        } catch (IOException e) {
        }
    }

    /**
     * Reads "n1" and "n2" into displayName and imageUrl; a missing key gives null.
     */
    private void loadSavedKeys() {
        SharedPreferences settings = getSharedPreferences(getString(R.string.settings_file), Context.MODE_PRIVATE);
        if (settings != null) {
            displayName = settings.getString("n1", null);
            imageUrl = settings.getString("n2", null);
        }
    }

    private void logMemoryInfo() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
    }

    /**
     * Hides the dual-mode switch, camera button and swipe hint and shows the instruction;
     * applyRotation runs afterwards because it lays out the instruction only while visible.
     */
    private void showSoloMode() {
        soloDualSwitch.setVisibility(View.INVISIBLE);
        switchCameraButton.setVisibility(View.INVISIBLE);
        swipeViewLayout.setVisibility(View.GONE);
        soloModeInstruction.setVisibility(View.VISIBLE);

        applyRotation();
    }

    /**
     * Shows the swipe hint with the switch and camera button and hides the solo instruction. The
     * animation restarts itself from onAnimationEnd, so it loops, hiding the view between runs and
     * showing it at each start.
     */
    private void showSwipeInstruction() {
        soloModeInstruction.setVisibility(View.GONE);
        swipeViewLayout.setVisibility(View.VISIBLE);
        soloDualSwitch.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);

        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.swipe);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                swipeView.setVisibility(View.INVISIBLE);
                swipeView.startAnimation(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                swipeView.setVisibility(View.VISIBLE);
            }
        });
        swipeView.startAnimation(animation);
    }

    /**
     * Called from the preview callback on the camera thread, so sound and animation are posted to
     * the UI thread.
     */
    private void playShutterEffect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                // cap the volume at half of the maximum
                int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Lowers the music stream to at most half its maximum, so volume 12 of 15 becomes
                // min(12, 15 / 2) = 7, while a lower volume stays; nothing here raises it again
                // afterwards.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.min(curVolume, maxVolume / 2), 0);

                if (shutterSound != null) {
                    shutterSound.start();
                }

                //animation
                cameraPreview.startAnimation(fadeOutAnimation);
            }
        });
    }

    // call on create/rotate
    private void applyRotation() {
        // Keeps every control upright for the user while the activity stays landscape: each is
        // anchored to a screen corner or the centre and turned by one shared angle. Must run on
        // the UI thread, after uiOrientation changes and after any dialog is made visible, since
        // hidden dialogs are skipped.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // displayRotation 270 with uiOrientation 90 gives (270 + 360 - 90) % 360 = 180.
        int rotation = (displayRotation + 360 - uiOrientation) % 360;

        //top right
        RelativeLayout.LayoutParams exitButtonLayoutParams = (RelativeLayout.LayoutParams) exitButton.getLayoutParams();
        // addRule with 0 removes a rule; the same layout params are reused on every call, so an
        // anchor set earlier would otherwise remain.
        exitButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        exitButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        exitButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        exitButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        exitButton.setLayoutParams(exitButtonLayoutParams);
        exitButton.setRotation(rotation);

        //bottom left
        RelativeLayout.LayoutParams thumbLayoutLayoutParams = (RelativeLayout.LayoutParams) thumbLayout.getLayoutParams();
        thumbLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        thumbLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        thumbLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        thumbLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        thumbLayout.setLayoutParams(thumbLayoutLayoutParams);
        thumbLayout.setRotation(rotation);

        //progress bar: centered
        RelativeLayout.LayoutParams progressBarLayoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        progressBarLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        progressBarLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        progressBar.setLayoutParams(progressBarLayoutParams);
        progressBar.setRotation(rotation);

        //status text: centered
        RelativeLayout.LayoutParams statusTextLayoutParams = (RelativeLayout.LayoutParams) statusText.getLayoutParams();
        statusTextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        statusTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        statusText.setLayoutParams(statusTextLayoutParams);
        statusText.setRotation(rotation);

        //swipe to dual mode text: near top or left
        RelativeLayout.LayoutParams swipeLayoutParams = (RelativeLayout.LayoutParams) swipeViewLayout.getLayoutParams();
        // With uiOrientation 0 or 180 the hint sits at the left edge centred vertically, otherwise
        // at the top centred horizontally.
        if (uiOrientation == 0 || uiOrientation == 180) {
            swipeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            swipeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            swipeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            swipeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            swipeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            swipeLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
            swipeLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
        } else {
            swipeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            swipeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            swipeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            swipeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            swipeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            swipeLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
            swipeLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
        }
        swipeViewLayout.setLayoutParams(swipeLayoutParams);
        swipeViewLayout.setRotation(rotation);

        //solo mode instruction - middle of whole canvas
        if (soloModeInstruction.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams soloModeLayoutParams = (RelativeLayout.LayoutParams) soloModeInstruction.getLayoutParams();
            soloModeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            soloModeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            soloModeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            soloModeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            soloModeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            soloModeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            soloModeLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
            soloModeLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);

            // When uiOrientation is 0 or 180 the two screen dimensions swap roles, so 1920x1080
            // metrics give 864 wide and 1536 tall; otherwise 1536 wide and 864 tall.
            if (uiOrientation == 0 || uiOrientation == 180) {
                soloModeLayoutParams.width = (int)(0.8*height);
                soloModeLayoutParams.height = (int)(0.8*width);
            } else {
                soloModeLayoutParams.width = (int)(0.8*width);
                soloModeLayoutParams.height = (int)(0.8*height);
            }

            soloModeInstruction.setLayoutParams(soloModeLayoutParams);
            soloModeInstruction.setRotation(rotation);
            soloModeInstruction.invalidate();
        }

        //front camera dialog
        if (frontCameraDialog.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams frontCameraDialogLayoutParams = (RelativeLayout.LayoutParams) frontCameraDialog.getLayoutParams();
            frontCameraDialogLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            frontCameraDialogLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            frontCameraDialogLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            frontCameraDialogLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            frontCameraDialogLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            frontCameraDialogLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            frontCameraDialogLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
            frontCameraDialogLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);

            // Same swap with other shares, 0.8 by 0.35 in one case and half of each dimension in
            // the other: 1920x1080 metrics give 864x672 or 960x540.
            if (uiOrientation == 0 || uiOrientation == 180) {
                frontCameraDialogLayoutParams.width = (int) (0.8 * height);
                frontCameraDialogLayoutParams.height = (int) (0.35 * width);
            } else {
                frontCameraDialogLayoutParams.width = (int) (0.5 * width);
                frontCameraDialogLayoutParams.height = (int) (0.5 * height);
            }

            frontCameraDialog.setLayoutParams(frontCameraDialogLayoutParams);
            frontCameraDialog.setRotation(rotation);
            frontCameraDialog.invalidate();
        }

        //first capture dialog
        if (firstCaptureDialog.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams firstCaptureDialogLayoutParams = (RelativeLayout.LayoutParams) firstCaptureDialog.getLayoutParams();
            firstCaptureDialogLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            firstCaptureDialogLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            firstCaptureDialogLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            firstCaptureDialogLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            firstCaptureDialogLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            firstCaptureDialogLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            firstCaptureDialogLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
            firstCaptureDialogLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);

            // Shares of 0.8 and 0.5 with the same swap: 864x960 or 1536x540 for 1920x1080 metrics.
            if (uiOrientation == 0 || uiOrientation == 180) {
                firstCaptureDialogLayoutParams.width = (int)(0.8*height);
                firstCaptureDialogLayoutParams.height = (int)(0.5*width);
            } else {
                firstCaptureDialogLayoutParams.width = (int)(0.8*width);
                firstCaptureDialogLayoutParams.height = (int)(0.5*height);
            }

            firstCaptureDialog.setLayoutParams(firstCaptureDialogLayoutParams);
            firstCaptureDialog.setRotation(rotation);
            firstCaptureDialog.invalidate();
        }

        //switch camera button: top left
        RelativeLayout.LayoutParams switchCameraButtonParams = (RelativeLayout.LayoutParams) switchCameraButton.getLayoutParams();
        switchCameraButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        switchCameraButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        switchCameraButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        switchCameraButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        switchCameraButton.setLayoutParams(switchCameraButtonParams);
        switchCameraButton.setRotation(rotation);

        //switch
        RelativeLayout.LayoutParams soloDualSwitchParams = (RelativeLayout.LayoutParams) soloDualSwitch.getLayoutParams();
        soloDualSwitchParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        soloDualSwitchParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        soloDualSwitchParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        soloDualSwitchParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        soloDualSwitchParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        soloDualSwitchParams.addRule(RelativeLayout.LEFT_OF, 0);
        soloDualSwitchParams.addRule(RelativeLayout.RIGHT_OF, 0);
        soloDualSwitch.setLayoutParams(soloDualSwitchParams);
        soloDualSwitch.setRotation(rotation);

        // CustomToast gets the same angle as the controls.
        CustomToast.setRotation(rotation);
    }

    /**
     * Shared teardown before leaving or stopping: disables orientation readings, releases the
     * camera and waits for its thread to end, and detaches the preview from its surface callbacks.
     * After this the controller and preview are spent until onRestart replaces them.
     */
    private void pauseCapture() {
        if (orientationListener != null) {
            orientationListener.disable();
        }

        // release the camera
        if (cameraController != null) {
            cameraController.release();
        }

        // release holder callback
        if (cameraPreview != null) {
            cameraPreview.removeHolderCallback();
        }
    }

    /**
     * SurfaceView whose job is to hand its surface to the current cameraController once the camera
     * is open.
     */
    private class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder holder;

        public CameraPreview(Context context) {
            super(context);

            holder = getHolder();
            holder.addCallback(this);
        }

        public void removeHolderCallback() {
            holder.removeCallback(this);
        }

        /**
         * Runs on the UI thread and polls every 1 ms until the posted openCamera has finished or
         * failed, holding the UI thread meanwhile; after a failed open no surface is handed over
         * and the preview stays empty.
         */
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            try {
                // wait until the camera has been opened, or has failed to open
                while (!cameraController.isPreviewing() && !cameraController.openFailed) {
                    Thread.sleep(1);
                }

                if (cameraController.isPreviewing()) {
                    cameraController.setSurface(surfaceHolder);
                }
            } catch (InterruptedException e) {
            }
        }

        /**
         * Size and format changes are ignored; the frame's aspect comes from previewSize in
         * startPreview.
         */
        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        }

        /**
         * The camera is not stopped here; pauseCapture does that.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        }
    }

}
