package com.lordedex.demo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.lordedex.app.Screen;
import com.lordedex.app.StoragePaths;
import com.lordedex.camarada.R;
import com.lordedex.encoder.CameraParamsHelper;
import com.lordedex.encoder.VideoEncoder;
import com.lordedex.gallery.GalleryFiles;
import com.lordedex.service.LordedexService;
import com.lordedex.utilities.FileUtils;
import com.lordedex.utilities.ZipUtil;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dual mode: two phones, paired and synchronised through LordedexService, record the left and the
 * right view of a stereo movie. Started without "w0" it starts the CAMCORDER session; the service
 * starts it again with "n" (initiator, the left view) and "w0" (the common start time, µs of
 * elapsedRealtime), and the recording begins then. A tap on the preview stops it; the file goes
 * to the peer, and with the peer's file both are packed as a .cvr for the gallery.
 */
public class CamcorderActivity extends Activity {
    private GLSurfaceView preview;
    private TextView elapsedView;
    private RecordRenderer renderer;
    private VideoEncoder encoder;
    private Camera camera;
    private LordedexService service;

    private boolean initiator;
    // the file the encoder writes, and the name RecordRenderer reports it under
    private String encodedPath;
    private String stoppedPath;
    private boolean encoded;
    private String ownFile;
    private String peerFile;
    private String firstFrame;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((LordedexService.ServiceBinder) binder).getService();
            // Only the first start opens a session. The start the service makes after pairing
            // carries w0 and must not open a second one.
            if (!getIntent().hasExtra("w0")) {
                service.startSession(true, Screen.CAMCORDER.getCode(), null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both registered actions arrive here, and any action other than "h" falls to the
            // peer-file branch.
            if (intent.getAction().equals("h")) {
                // the encoder has finished the movie file
                if (intent.getIntExtra("d", -1) == 0) {
                    // The encoder can finish before or after the renderer reports the stop.
                    // sendRecording acts only once both have happened.
                    encoded = true;
                    sendRecording();
                } else if (intent.getIntExtra("d", -1) == 2) {
                    // the encoder has saved the movie's first frame
                    firstFrame = StoragePaths.cachePath + "png." + intent.getIntExtra("z", 0);
                    packPair();
                }
            } else if (intent.getIntExtra("d", -1) == 14) {
                // a file from the peer, saved in the cache folder
                peerFile = StoragePaths.cachePath + intent.getStringExtra("c");
                packPair();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_camcorder);
        preview = (GLSurfaceView) findViewById(R.id.camcorder_preview);
        elapsedView = (TextView) findViewById(R.id.camcorder_elapsed);
        FileUtils.initStorage();

        encoder = new VideoEncoder(this);
        renderer = new RecordRenderer(new CamcorderHandler(this), encoder);
        if (getIntent().hasExtra("w0")) {
            initiator = getIntent().getBooleanExtra("n", false);
            // Named by view and by local time to the second, so takes made in different seconds do
            // not overwrite each other.
            String base = StoragePaths.cachePath + (initiator ? "ep_left_" : "ep_right_")
                    + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            encodedPath = base + "_0.mp4";
            // This arms the recording rather than starting it. It begins at the shared start time
            // w0.
            renderer.setOutput(getIntent().getLongExtra("w0", 0), true, base, 0);
        }
        preview.setEGLContextClientVersion(2);
        preview.setRenderer(renderer);
        // A frame is drawn only when requestRender is called, which startPreview arranges for each
        // camera frame.
        preview.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same clock and unit as w0: elapsedRealtime in µs, from nanoseconds
                // divided by 1000.
                renderer.setStopTime(SystemClock.elapsedRealtimeNanos() / 1000);
            }
        });

        // One receiver serves two actions. The single unregister in onDestroy removes both
        // registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("a"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("h"));
        Intent serviceIntent = new Intent(this, LordedexService.class);
        // Started as well as bound, so unbinding in onDestroy does not stop the service.
        startService(serviceIntent);
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the back camera, at the largest video profile it can preview; held only while on screen,
        // so the screen started again after pairing can open it (message 0 starts the preview)
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        CameraParamsHelper.setParameters(parameters);
        // A negative index, meaning no matching preview size, falls back to profile 0.
        int vpIdx = Math.max(CameraParamsHelper.findPreviewSizeIndex(), 0);
        CameraParamsHelper.applyPreviewSize(parameters, StoragePaths.videoProfiles[vpIdx][0], StoragePaths.videoProfiles[vpIdx][1]);
        camera.setParameters(parameters);
        renderer.setSize(vpIdx, 0);
        preview.onResume();
    }

    @Override
    protected void onPause() {
        // The preview's GL thread is paused before the camera stops filling its texture.
        preview.onPause();
        camera.stopPreview();
        camera.release();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        encoder.onPause();
        super.onDestroy();
    }

    /**
     * The camera's preview goes to the renderer's texture; each new frame is drawn.
     */
    private void startPreview(SurfaceTexture surfaceTexture) {
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture st) {
                // Frames can arrive on any thread, and requestRender may be called from any
                // thread.
                preview.requestRender();
            }
        });
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            FirebaseCrash.report(e);
        }
        camera.startPreview();
    }

    /**
     * Once the recording is reported stopped and the encoder has finished its file, the file takes
     * the reported name (which carries the offset to the start time) and goes to the peer.
     */
    private void sendRecording() {
        // The encoder's finish broadcast and the renderer's stop message come in either order.
        // Whichever arrives second does the work.
        if (encoded && stoppedPath != null) {
            new File(encodedPath).renameTo(new File(stoppedPath));
            ownFile = stoppedPath;
            service.sendFileToPeer(ownFile);
            // If the peer's file is already here, the pair is packed now.
            packPair();
        }
    }

    /**
     * With both views here, packs the left mp4, the right mp4 and the transform of the right view
     * onto the left (six numbers; nothing aligns them here, so the identity) as a .cvr, with the
     * first frame as its thumbnail, and lists it in the gallery.
     */
    private void packPair() {
        // Needs both views and the first frame. Each of the three events calls this, so whichever
        // completes the set does the packing.
        if (ownFile != null && peerFile != null && firstFrame != null) {
            // The initiator records the left view, so the role decides which file is which.
            String left = initiator ? ownFile : peerFile;
            String right = initiator ? peerFile : ownFile;
            String config = StoragePaths.cachePath + GalleryFiles.stripExtension(right) + ".config";
            try {
                FileOutputStream out = new FileOutputStream(config);
                out.write("1.0 0.0 0.0 0.0 1.0 0.0".getBytes());
                out.close();
                String cvr = GalleryFiles.buildCvrPath(new File(left).getName());
                ZipUtil.zip(new String[] {left, right, config}, cvr, StoragePaths.cachePath);
                FileOutputStream thumb = new FileOutputStream(GalleryFiles.buildThumbnailPath(new File(cvr).getName()));
                // extractThumbnail scales the frame and crops it to 256 x 256 around the centre.
                // It is then stored as JPEG at quality 50.
                ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(firstFrame), 256, 256)
                        .compress(Bitmap.CompressFormat.JPEG, 50, thumb);
                thumb.close();
                GalleryFiles.addToCache(cvr);
            } catch (IOException e) {
                FirebaseCrash.report(e);
            }
        }
    }

    /**
     * Receives RecordRenderer's messages: 0 SurfaceTexture, 1 path when recording starts, 2 path
     * when it stops, 3 elapsed seconds.
     */
    static class CamcorderHandler extends Handler {
        private WeakReference<CamcorderActivity> activityRef;

        CamcorderHandler(CamcorderActivity activity) {
            // A weak reference, so a message still queued after the activity is gone does not keep
            // it in memory. Such messages are dropped below.
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CamcorderActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    activity.startPreview((SurfaceTexture) msg.obj);
                    break;
                case 1:
                    // Recording has begun, so the counter restarts at 00:00.
                    activity.elapsedView.setText(DateUtils.formatElapsedTime(0));
                    break;
                case 2:
                    activity.stoppedPath = (String) msg.obj;
                    activity.sendRecording();
                    break;
                case 3:
                    // msg.obj must be an Integer count of seconds. For example, 75 is shown as
                    // 01:15.
                    activity.elapsedView.setText(DateUtils.formatElapsedTime((Integer) msg.obj));
                    break;
            }
        }
    }
}
