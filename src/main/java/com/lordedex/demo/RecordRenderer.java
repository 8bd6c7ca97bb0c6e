package com.lordedex.demo;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.lordedex.app.StoragePaths;
import com.lordedex.encoder.VideoEncoder;
import com.lordedex.encoder.gles.FilterPipeline;
import com.lordedex.encoder.gles.TextureFilter;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * renderer that draws the camera texture and feeds frames to the video encoder
 *
 */
class RecordRenderer implements GLSurfaceView.Renderer {
    /**
     * A 4x4 column-major matrix refilled from the SurfaceTexture on every frame.
     */
    private final float[] transformMatrix = new float[16];

    private FilterPipeline filter;
    private SurfaceTexture surfaceTexture;

    private CamcorderActivity.CamcorderHandler handler;
    private int textureId;
    private VideoEncoder encoder;

    /**
     * Long.MAX_VALUE means no start is scheduled, so startTime - cur stays large and recording
     * does not begin.
     */
    private long startTime = Long.MAX_VALUE; // start time in microseconds
    private long stopTime = Long.MAX_VALUE; // stop time in microseconds
    private long lastFrameTime = 0;
    private int frameCount = 0;
    private float averageInterval = 0;
    private boolean recording;
    private boolean stopping;
    private boolean indexed = false;
    private String outputPath = null;
    private String baseName = null;
    private int fileIndex = 0;
    /**
     * Set to 1 here and on stop but never read in this class.
     */
    private int state = 1;
    private boolean dirty;
    private int width;
    private int height;
    private int bitrate;
    private int orientation;
    private int appliedFilter;
    private int filterMode;
    /**
     * The last whole second reported; sendElapsed sends a message only when this changes.
     */
    private int lastSecond;

    public RecordRenderer(CamcorderActivity.CamcorderHandler handler, VideoEncoder encoder) {
        this.handler = handler;
        this.encoder = encoder;
        textureId = -1;
        recording = false;
        stopping = false;
        dirty = false;
        width = -1;
        height = -1;
        bitrate = -1;
        orientation = 0;
        appliedFilter = -1;
        filterMode = 0;
    }

    /**
     * Sends the elapsed whole seconds to the handler when they change.
     */
    private void sendElapsed(Long elapsed) {
        // Microseconds to whole seconds, truncated; for example 2,500,000 gives 2.
        int delta = (int) (elapsed / 1000000);
        if (delta != lastSecond) {
            lastSecond = delta;
            handler.sendMessage(handler.obtainMessage(
                3, Integer.valueOf(lastSecond)));
        }
    }

    /**
     * Clears only the timing and recording flags; stopping, the size and the filter settings
     * survive, so onDrawFrame clears stopping itself.
     */
    public void reset() {
        startTime = Long.MAX_VALUE;
        stopTime = Long.MAX_VALUE;
        lastFrameTime = 0;
        frameCount = 0;
        averageInterval = 0;
        recording = false;
    }

    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    /**
     * vpIdx must be a valid row index of videoProfiles or an ArrayIndexOutOfBoundsException is
     * thrown; dirty makes the next frame push the new size to the filter.
     */
    public void setSize(int vpIdx, int orientation) {
        width = StoragePaths.videoProfiles[vpIdx][0];
        height = StoragePaths.videoProfiles[vpIdx][1];
        bitrate = StoragePaths.videoProfiles[vpIdx][2];
        dirty = true;
        this.orientation = orientation;
    }

    public void setStopTime(long stopUs) {
        stopTime = stopUs; // stopUs is in microseconds, stopTime in microseconds
    }

    /**
     * With indexedNames true, file names are built from path and index; otherwise path is a prefix
     * and a timestamp is appended.
     */
    public void setOutput(long startUs, boolean indexedNames, String path, int index) {
        startTime = startUs; // startUs is in microseconds, startTime in microseconds
        indexed = indexedNames;
        baseName = path;
        fileIndex = index;
    }

    /**
     * Must run on the GL thread after onSurfaceCreated, because filter is null until then and a
     * TextureFilter is created here.
     */
    public void applyFilter() {
        float[] kernel = null;
        float colorAdj = 0f;
        TextureFilter.TextureType nextType;

        switch (filterMode) {
            case 0: // no filter
                nextType = TextureFilter.TextureType.TEXTURE_EXT;
                break;
            case 1: // black and white
                nextType = TextureFilter.TextureType.TEXTURE_EXT_BW;
                break;
            case 2: // blur
                nextType = TextureFilter.TextureType.TEXTURE_EXT_FILT;
                kernel = new float[] {
                    1f/16f, 2f/16f, 1f/16f,
                    2f/16f, 4f/16f, 2f/16f,
                    1f/16f, 2f/16f, 1f/16f };
                // The blur weights add up to 16/16 = 1, so overall brightness is unchanged.
                colorAdj = 0.0f;
                break;
            case 3: // sharpen
                nextType
                    = TextureFilter.TextureType.TEXTURE_EXT_FILT;
                kernel = new float[] {
                    0f, -1f, 0f,
                    -1f, 5f, -1f,
                    0f, -1f, 0f };
                colorAdj = 0.0f;
                break;
            case 4: // edge detect
                nextType
                    = TextureFilter.TextureType.TEXTURE_EXT_FILT;
                kernel = new float[] {
                    -1f, -1f, -1f,
                    -1f, 8f, -1f,
                    -1f, -1f, -1f };
                colorAdj = 0.0f;
                break;
            case 5: // emboss
                nextType
                    = TextureFilter.TextureType.TEXTURE_EXT_FILT;
                kernel = new float[] {
                    2f, 0f, 0f,
                    0f, -1f, 0f,
                    0f, 0f, -1f };
                // Emboss weights add up to 0, so flat areas come out black; 0.5 lifts them to mid
                // grey.
                colorAdj = 0.5f;
                break;
            default:
                // Filter modes outside 0 to 5 throw, which stops the render thread.
                throw new RuntimeException(
                    "Unknown filter mode " + filterMode);
        }

        // Do we need a new filter?
        if (nextType != filter.getCurrent().getType()) {
            filter.setFilter(new TextureFilter(nextType));
            dirty = true;
        }

        // Update the filter kernel (if any).
        if (kernel != null) {
            filter.getCurrent().setKernel(kernel, colorAdj);
        }

        appliedFilter = filterMode;
    }

    // GLSurfaceView.Renderer
    @Override
    public void onDrawFrame(GL10 glUnused) {
        // time now in microseconds
        Long cur = SystemClock.elapsedRealtimeNanos() / 1000;

        // time now in milliseconds
        Long curInMs = cur / 1000;

        // Before start, each frame updates timing; start then sets stopping, which means frames
        // are now being fed to the encoder, not that recording is stopping.
        if (!stopping) {
            /*
             * not yet feeding frames to the encoder; startInMs is the
             * time left until startTime, in milliseconds
             */
            long startInMs = (startTime - cur) / 1000;
            // The encoder is started about 100 ms early so it is running before frames are fed to
            // it.
            if (startInMs < 100) {
                /*
                 * within 100ms of the start time: track frame intervals
                 * and start the encoder
                 */
                if (lastFrameTime != 0L) {
                    /* calculate running average of frame interval */
                    frameCount++;
                    // Incremental mean: new = (sample + old*(n-1))/n; for example intervals of 30
                    // and 36 ms average to 33 ms.
                    averageInterval = ( (int) (curInMs - lastFrameTime) + averageInterval * (frameCount - 1) ) / frameCount;
                }
                lastFrameTime = curInMs;

                if (!recording) {
                    // Start recording.
                    String outputFileName;
                    if (indexed) {
                        outputFileName = baseName + "_" + Integer.toString(fileIndex) + ".mp4";
                    } else {
                        // format: 20120223_155138.mp4
                        String TIME_FORMAT = "yyyyMMdd_HHmmss";
                        String timeStamp = new
                            SimpleDateFormat(TIME_FORMAT).format(new Date());
                        outputFileName = baseName + timeStamp + ".mp4";
                        // Only the timestamped name is kept here; indexed names are set when
                        // feeding starts.
                        outputPath = outputFileName; // cache this path for later use
                    }

                    encoder.startEncoder(textureId, new VideoEncoder.EncoderConfig(outputFileName,
                        width, height, orientation, bitrate, EGL14.eglGetCurrentContext()));
                    recording = true;
                }
            }

            /*
             * once less than one average frame interval is left before
             * the start time, report the output path and start feeding
             * frames to the encoder
             */
            if (startInMs < averageInterval) {
                // indexed names carry the offset to the start time
                if (indexed) {
                    String outputFileName = baseName;
                    // "_m" means the first frame came before startTime by that many ms, and "_p"
                    // means at or after it; e.g. 12 ms early gives base_m12_3.mp4.
                    if (startInMs > 0)
                        outputFileName += "_m"+Long.toString(startInMs);
                    else
                        outputFileName += "_p"+Long.toString(-startInMs);
                    outputFileName += ("_" + Integer.toString(fileIndex) + ".mp4");
                    outputPath = outputFileName;
                }

                // report the output file name
                handler.sendMessage(handler.obtainMessage(
                    1, outputPath));

                // from now on frames go to the encoder until stopTime
                stopping = true;
            }
        } else {
            /*
             * frames are going to the encoder; stop once the stop time
             * has been reached
             */
            long leftover = (cur - startTime) / 1000;
            // Stopping needs setStopTime; otherwise stopTime stays at Long.MAX_VALUE and the
            // encoder runs on.
            if (cur >= stopTime) {
                // send stop to encoder
                encoder.stopEncoder();

                // report that recording stopped
                handler.sendMessage(handler.obtainMessage(
                    2, outputPath));

                // reset all state
                reset();

                // reset() leaves stopping unchanged, so it is cleared here to let the next capture
                // start.
                stopping = false;
                state = 1;
            }
        }

        /*
         * while feeding the encoder, let it finish the last frame before
         * latching the next one and hand it that frame afterwards
         */
        if (stopping) {
            // Waiting before updateTexImage keeps the encoder's frame from being overwritten
            // before it is drawn.
            encoder.awaitFrameDone();
        }
        // Latches the newest camera frame; this is called on every draw so the camera stream never
        // stalls, even while idle.
        surfaceTexture.updateTexImage();
        if (stopping) {
            encoder.onFrameAvailable(surfaceTexture);
        }

        // only draw once a video size has been set
        if (width > 0 && height > 0) {
            // Update the filter, if necessary.
            if (appliedFilter != filterMode) {
                applyFilter();
            }

            // apply a new video size to the current filter
            if (dirty) {
                // dirty is set by setSize or by a filter swap, so a new filter also gets the
                // current size.
                filter.getCurrent().setSize(width, height);
                this.dirty = false;
            }

            // draw the latched frame with its transform
            surfaceTexture.getTransformMatrix(transformMatrix);
            filter.drawFrame(textureId, transformMatrix);

            if (stopping) {
                // report elapsed time
                sendElapsed(cur - startTime);
            } // else, we're waiting for startTime to approach
        }
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        // Intentionally empty.
    }

    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        // filter pipeline drawing the external camera texture
        filter = new FilterPipeline(new TextureFilter(TextureFilter.TextureType.TEXTURE_EXT));
        // The texture must come from the pipeline so that the SurfaceTexture and the filter share
        // the same external texture.
        textureId = filter.createTexture();

        // surface texture on top of the pipeline's texture
        surfaceTexture = new SurfaceTexture(textureId);

        // Send it back out through the Handler.
        handler.sendMessage(handler.obtainMessage(
            0, surfaceTexture));
    }
}
