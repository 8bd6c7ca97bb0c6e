package com.lordedex.encoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMuxer;
import android.opengl.EGLContext;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.lordedex.app.StoragePaths;
import com.lordedex.audio.AudioEngine;
import com.lordedex.audio.RecordCallback;
import com.lordedex.encoder.gles.TextureFilter;
import com.lordedex.encoder.gles.EglRenderer;
import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Encode a movie from frames rendered from an {@link SurfaceTexture}.
 * <p>
 * The object wraps an encoder running on a dedicated thread.  The various control messages
 * may be sent from other threads; the encoder thread handles them in order.
 */
public class VideoEncoder implements Runnable
{
    /**
     * volatile because run() writes it on the encoder thread while other threads read it without
     * the lock.
     */
    private volatile EncoderHandler handler;

    private com.lordedex.audio.RecordCallback session;
    private SurfaceEncoder surfaceEncoder;

    private boolean threadReady;    // guarded by lock
    private boolean running;
    private boolean framePending;

    //encoder
    private com.lordedex.encoder.gles.FilterPipeline filterPipeline;
    private com.lordedex.encoder.gles.EglCore eglCore;
    private EglRenderer renderer;
    private int frameCount;
    private int rotation;
    private MuxerWriter muxerWriter;

    //camera texture id
    private int textureId;

    //camera data from onFrameAvailable
    float[] texMatrix = new float[16];
    float[] rotationMatrix = new float[16];
    float[] mvpMatrix = new float[16];  //model view projection matrix

    private Object lock = new Object();

    private Context context;

    public VideoEncoder(Context context)
    {
        this.context = context;

        session = new RecordCallback(context);
        surfaceEncoder = new SurfaceEncoder();
    }

    private void setTextureId(int textureId)
    {
        this.textureId = textureId;
    }

    /**
     * The old window surface, filter pipeline and EglCore are released before a new EglCore is
     * built on the new shared context. The pipeline is rebuilt last because its GL programs
     * belonged to the old context.
     */
    private void setupEgl(EGLContext sharedContext)
    {
        // Release the EGLSurface and EGLContext.
        renderer.releaseEglSurface();
        filterPipeline.release(false);
        eglCore.release();

        // Create a new EGLContext and recreate the window surface.
        eglCore = new com.lordedex.encoder.gles.EglCore(sharedContext, 1);
        renderer.recreate(eglCore);
        renderer.makeCurrent();

        // Create new programs and such for the new context.
        filterPipeline = new com.lordedex.encoder.gles.FilterPipeline(new TextureFilter(TextureFilter.TextureType.TEXTURE_EXT));
    }

    /**
     * Configures the encoder with the given config and broadcasts a failure.
     */
    private void applyConfig(EncoderConfig config)
    {
        // Resetting frameCount makes the next frame restart the session and save a new PNG. A
        // failure broadcasts action "h" with "d" = 1; finishRecording sends 0 (1 if the movie could
        // not be finished) and the PNG thread sends 2.
        frameCount = 0;
        rotation = config.rotation;

        if (!prepareEncoder(config.eglContext, config.width, config.height, config.rotation, config.bitrate, config.outputPath)) {
            // What was prepared is released and the thread ends, so later frames and the stop find
            // no thread and are dropped.
            releaseAll();
            Looper.myLooper().quit();
            Intent intent = new Intent("h");
            intent.putExtra("d", 1);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }


    /**
     * Handles incoming frame of data from the camera.
     */
    private void drawFrame(float[] tex_matrix, long timestamp_nanos)
    {
        // The first frame starts the record session at its timestamp converted to microseconds
        // (nanos / 1000).
        frameCount ++;
        if (frameCount == 1) {
            //capture the moment when first frame comes in
            session.startSession(timestamp_nanos / 1000);
        }

        // rotate the camera texture around its center
        Matrix.setIdentityM(rotationMatrix, 0);
        // Translate to the center, rotate about z, then translate back, so the texture turns about
        // (0.5, 0.5). For example, at 90 degrees the point (1, 0.5) maps to (0.5, 1).
        Matrix.translateM(rotationMatrix, 0, 0.5F, 0.5F, 0.0F);
        Matrix.rotateM(rotationMatrix, 0, rotation, 0.0F, 0.0F, 1.0F);
        Matrix.translateM(rotationMatrix, 0, -0.5F, -0.5F, 0.0F);
        // mvp = rotation x texMatrix, so the SurfaceTexture transform is applied first and the
        // rotation second.
        Matrix.multiplyMM(mvpMatrix, 0, rotationMatrix, 0, tex_matrix, 0);

        //drain pending encoder output
        surfaceEncoder.drainEncoder(false);

        // Draining before each draw keeps encoded output flowing to the muxer while recording.
        filterPipeline.drawFrame(textureId, mvpMatrix);

        if (frameCount == 1) {
            //only do this once: save the first frame as png
            ByteBuffer buf = renderer.getPixels();
            // Pixels are read after drawing and before swapBuffers submits the frame. The PNG is
            // written off the encoder thread.
            new PngSaveThread(0, 1, buf, renderer.getWidth(), renderer.getHeight()).start();
        }

        // Set the presentation time stamp from the SurfaceTexture's time stamp.
        renderer.setPresentationTime(timestamp_nanos);

        //Submit it to the encoder.
        renderer.swapBuffers();

        // Marks a frame as drawn; awaitFrameDone clears it.
        synchronized (lock) {
            framePending = true;
        }
    }


    /**
     * Creates the muxer, starts the record session and configures the surface encoder,
     * then creates an EGL window surface wired to the surface encoder's input.
     *
     * @param sharedContext The EGLContext we share with.
     */
    @SuppressLint("InlinedApi")
    private boolean prepareEncoder(EGLContext sharedContext, int width, int height, int rotation, int bitrate, String outputPath)
    {
        // Order matters here. The muxer must exist before the session and the surface encoder
        // receive it, and the encoder's input Surface must exist before an EGL surface wraps it.
        muxerWriter = new MuxerWriter(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        if (!session.start(muxerWriter)) {
            return false;
        }

        //width and height are swapped unless rotation is 0 or 180; on failure the session just
        //started is finished, so its drain thread has ended before the codec is released
        if (rotation == 0 || rotation == 180) {
            if (!surfaceEncoder.configure(muxerWriter, width, height, bitrate)) {
                session.finish();
                return false;
            }
        }
        else {
            if (!surfaceEncoder.configure(muxerWriter, height, width, bitrate)) {
                session.finish();
                return false;
            }
        }

        // Create an EGL surface for the encoder's input Surface.
        eglCore = new com.lordedex.encoder.gles.EglCore(sharedContext, 1);
        renderer = new EglRenderer(eglCore, surfaceEncoder.getInputSurface(), true);
        renderer.makeCurrent();

        // Create the program that draws the camera texture
        filterPipeline = new com.lordedex.encoder.gles.FilterPipeline(new TextureFilter(TextureFilter.TextureType.TEXTURE_EXT));

        return true;
    }

    /**
     * Responds to a user request to stop encoding.
     */
    private void finishRecording()
    {
        // Draining with end of stream first gets every frame into the muxer before the session
        // finishes and the muxer is stopped.
        surfaceEncoder.drainEncoder(true);

        session.finish();

        releaseAll();

        // closeMuxer keeps muxerWriter only if the muxer did not stop
        Intent intent = new Intent("h");
        intent.putExtra("d", muxerWriter == null ? 0 : 1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void closeMuxer()
    {
        // The muxer is released even if it did not stop. muxerWriter is set to null only if stop
        // and release both complete.
        if (muxerWriter != null) {
            try {
                boolean stopped = muxerWriter.stop();
                muxerWriter.release();
                if (stopped) {
                    muxerWriter = null;
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Releases encoder resources.
     */
    private void releaseAll()
    {
        // The codec is released before the muxer is closed. The EGL window surface and pipeline
        // are released before the EglCore that owns them.
        session.recreateEncoder();

        surfaceEncoder.releaseCodec();

        closeMuxer();

        if (renderer != null) {
            renderer.release();
            renderer = null;
        }

        if (filterPipeline != null) {
            filterPipeline.release(false);
            filterPipeline = null;
        }

        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }

        synchronized (lock) {
            // Clearing running lets startEncoder start a new thread.
            running = false;
        }
    }

    //******************************************************************************************************************
    // Encoder thread and tools for interacting with
    // the encoder from EGL thread (surface texture)
    //******************************************************************************************************************

    public void onPause()
    {
        session.release();

        surfaceEncoder.shutdownCodec();
    }

    /**
     * Frames are dropped while no encoder thread is ready, and when the SurfaceTexture timestamp
     * is 0.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        synchronized (lock) {
            if (!threadReady) {
                FirebaseCrash.report(new Exception("frameAvailable: encoder thread not ready!!!"));
                return;
            }
        }

        surfaceTexture.getTransformMatrix(texMatrix);
        long timestamp = surfaceTexture.getTimestamp();
        if (timestamp == 0) {
            return;
        }

        if (handler != null) {
            // The 64-bit timestamp is split into two int args, high word in arg1 and low word in
            // arg2. handleMessage joins them back.
            handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_FRAME_AVAILABLE, (int) (timestamp >> 32), (int) timestamp, texMatrix.clone()));
        }
    }

    /**
     * Tells the video recorder to start recording.
     * <p>
     * Creates a new thread, which will create an encoder using the provided configuration.
     * <p>
     * Returns after the recorder thread has started and is ready to accept Messages.  The
     * encoder may not yet be fully configured.
     */
    public void startEncoder(int textureID, EncoderConfig config)
    {
        // Starts the encoder thread and blocks until run() has created the handler. The config is
        // queued before the texture id, so the encoder is prepared first. Audio capture starts
        // last.
        synchronized (lock) {
            if (running) {
                FirebaseCrash.report(new Exception("startEncoder: Ecoder thread already running"));
                return;
            }

            running = true;
            framePending = true;
            // An old thread may still be quitting, so the wait below is for the new thread's
            // handler.
            threadReady = false;


            //init thread stuff
            new Thread(this, "b").start();
            // Waiting in a loop guards against spurious wakeups, and interrupts do not end the
            // wait early.
            while (!threadReady) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }

        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_START_ENCODER, config));
        }

        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_CAMERA_TEXTURE, textureID, 0, null));
        }

        AudioEngine.getInstance().startCapture();
    }

    /**
     * Tells the video recorder to stop recording.
     * <p>
     * Returns immediately; the encoder/muxerWriter may not yet be finished creating the movie.
     */
    public void stopEncoder()
    {
        // The Looper handles messages in order, so recording is fully finished before QUIT stops
        // the loop.
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_STOP_RECORDING));
        }

        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_QUIT));
        }
    }

    /**
     * Returns true if recording has been started.
     */
    public boolean isRunning()
    {
        return running;
    }

    /**
     * If no frame is pending it first waits 30 ms, then always clears framePending.
     */
    public void awaitFrameDone()
    {
        if (!framePending) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {

            }

            if (!framePending) {
            }
        }

        synchronized (lock) {
            framePending = false;
        }
    }

    /**
     * Encoder thread entry point.  Establishes Looper/Handler and waits for messages.
     * <p>
     * @see java.lang.Thread#run()
     */
    @Override
    public void run()
    {
        // Establish a Looper for this thread, and define a Handler for it.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        // The Looper must be prepared before the handler is created on this thread, and before
        // startEncoder is woken.
        Looper.prepare();
        synchronized (lock) {
            handler = new EncoderHandler(this);
            threadReady = true;
            lock.notify();    // signal startEncoder()
        }

        Looper.loop();

        // After the loop ends, threadReady is false, so onFrameAvailable drops frames and no
        // further messages are sent. A newer thread that has already set its own handler keeps
        // it, and the recorder it records with.
        synchronized (lock) {
            if (handler != null && handler.getLooper() != Looper.myLooper()) {
                return;
            }
            threadReady = false;
            handler = null;
        }

        AudioEngine.getInstance().releaseIfIdle();
    }

    /**
     * Writes the frame to cachePath + "png." + fileIndex. It broadcasts "d" = 2 with "z" and "r"
     * even when writing failed.
     */
    private class PngSaveThread extends Thread
    {
        private int fileIndex;
        private int slot;
        private int frame_width;
        private int frame_height;
        private ByteBuffer pixel_buffer;

        public PngSaveThread(int fileIndex, int slot, ByteBuffer buf, int width, int height)
        {
            this.fileIndex = fileIndex;
            this.slot = slot;
            pixel_buffer = buf;
            frame_width = width;
            frame_height = height;
        }

        @Override
        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            String file_name = StoragePaths.cachePath + "png." + fileIndex;
            try {
                OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file_name));

                // The buffer must hold width x height x 4 bytes for ARGB_8888; for example,
                // 1280x720 needs 3,686,400 bytes.
                Bitmap bmp = Bitmap.createBitmap(frame_width, frame_height, Bitmap.Config.ARGB_8888);
                bmp.copyPixelsFromBuffer(pixel_buffer);
                // PNG is lossless, so the quality value 50 is ignored.
                bmp.compress(Bitmap.CompressFormat.PNG, 50, outputStream);
                bmp.recycle();
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent intent = new Intent("h");
            intent.putExtra("d", 2);
            intent.putExtra("z", fileIndex); //0 based
            intent.putExtra("r", slot);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    //used to describe the config setting of this encoder
    public static class EncoderConfig
    {
        /**
         * rotation is in degrees, and prepareEncoder swaps width and height unless it is 0 or 180.
         */
        final String outputPath;
        final int width;
        final int height;
        final int rotation;
        final int bitrate;
        final EGLContext eglContext;

        public EncoderConfig(String output_path, int width, int height, int rotation, int bit_rate, EGLContext shared_eglContext)
        {
            this.outputPath = output_path;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.bitrate = bit_rate;
            this.eglContext = shared_eglContext;
        }

        @Override
        public String toString()
        {
            return null;
        }
    }

    /**
     * Holds the encoder through a WeakReference so queued messages do not keep it alive. If it has
     * been collected, the message is reported and dropped.
     */
    private static class EncoderHandler extends Handler
    {
        public static final int MSG_START_ENCODER = 0;
        public static final int MSG_STOP_RECORDING = 1;
        public static final int MSG_FRAME_AVAILABLE = 2;
        public static final int MSG_CAMERA_TEXTURE = 3;

        public static final int MSG_SEND_EGL_CONTEXT = 4;
        public static final int MSG_QUIT = 5;

        // ----- accessed exclusively by encoder thread -----
        private WeakReference<VideoEncoder> encoderRef;

        public EncoderHandler(VideoEncoder videoEncoder)
        {
            encoderRef = new WeakReference<VideoEncoder>(videoEncoder);
        }

        @Override  // runs on encoder thread
        public void handleMessage(Message msg)
        {
            int what = msg.what;

            Object obj = msg.obj;
            VideoEncoder ref = encoderRef.get();
            if (ref == null) {
                FirebaseCrash.report(new Exception("EncoderHandler.handleMessage: encoder is null"));
                return;
            }

            switch (what) {
                case MSG_START_ENCODER:
                    ref.applyConfig((EncoderConfig) obj);
                    break;

                case MSG_STOP_RECORDING:
                    ref.finishRecording();
                    break;

                case MSG_FRAME_AVAILABLE:
                    // Masking arg2 with 0xffffffffL stops sign extension. Without it, arg2 = -1
                    // would set all 32 high bits.
                    long timestamp = (((long) msg.arg1) << 32) |
                            (((long) msg.arg2) & 0xffffffffL);
                    ref.drawFrame((float[]) obj, timestamp);
                    break;

                case MSG_CAMERA_TEXTURE:
                    //msg.arg1 is camera texture id
                    ref.setTextureId(msg.arg1);
                    break;
                case MSG_SEND_EGL_CONTEXT:
                    ref.setupEgl((EGLContext) msg.obj);
                    break;

                case MSG_QUIT:
                    Looper.myLooper().quit();
                    break;

                default:
                    // An unknown message code throws on the encoder thread.
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

}
