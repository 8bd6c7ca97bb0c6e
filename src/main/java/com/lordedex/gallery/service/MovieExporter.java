/*
 * Turns a zip archive holding a left video, a right video and a transform config into one
 * side-by-side stereo video using ffmpeg. Each start request is queued as a Message to a
 * background HandlerThread. That thread's handler unpacks the archive, picks out the three files
 * and passes them to exportMovie. exportMovie reads a six-number transform from the config,
 * derives a time offset from the two file names and takes the frame size from the left video. It
 * then starts an ffmpeg command asynchronously and announces the output path by local broadcast
 * when ffmpeg finishes.
 */
package com.lordedex.gallery.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.lordedex.gallery.GalleryFiles;
import com.lordedex.imaging.NativeImageProcessor;
import com.lordedex.main.AppDirectories;
import com.lordedex.utilities.ZipUtil;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MovieExporter extends Service {
    /**
     * Both fields are assigned in onCreate on the main thread and read later from onStart;
     * volatile makes the assigned values visible across threads.
     */
    private volatile ExportHandler handler;
    private volatile Looper looper;
    /**
     * Assigned in onCreate and read later from the ffmpeg finish callback.
     */
    private FirebaseAnalytics analytics;

    private final class ExportHandler extends Handler {
        public ExportHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // onStart filled arg1 with the start id and obj with the intent, so requests run one
            // after another on the background looper.
            handleNewRequest(msg.arg1, (Intent)msg.obj);
        }
    }

    /**
     * example file name:  ep_left_20180114201846_p18_r001_sh117_ss630_iso400.jpg
     *                     0   1     2             3     4   5     6       7
     */
    private int computeOffset(String leftPath, String rightPath) {
        // Stays 0 when either number cannot be parsed, so names of an unexpected shape export with
        // no time shift.
        int offset = 0;
        String parts1[] = leftPath.split("_");
        String parts2[] = rightPath.split("_");

        String part3;
        String part4;

        // When the names come in left-then-right order, part3 is the left name's number and part4
        // the right name's; in any other order part3 comes from the second name and part4 from the
        // first.
        if (parts1[1].equals("left") && parts2[1].equals("right")) {
            part3 = parts1[3];
            part4 = parts2[3];
        } else {
            part3 = parts2[3];
            part4 = parts1[3];
        }

        // An 'm' prefix marks a negative number and becomes a minus sign, otherwise the 'p' prefix
        // is dropped: 'p18' gives 18 and 'm5' gives -5.
        if (part3.contains("m")) {
            part3 = part3.replace("m","-");
        } else {
            part3 = part3.replace("p","");
        }

        if (part4.contains("m")) {
            part4 = part4.replace("m","-");
        } else {
            part4 = part4.replace("p","");
        }

        try {
            // With left p18 and right m5 this is -5 - 18 = -23.
            offset = Integer.parseInt(part4) - Integer.parseInt(part3);
        } catch (NumberFormatException e) {
            // ignore here
        }

        return offset;
    }

    /**
     * the workhorse of this service
     */
    private void handleNewRequest(int startId, Intent intent){
        /* retrieve the parameters from the intent */
        Bundle extra = intent.getExtras();
        if (extra == null) {
            FirebaseCrash.report(new Exception("handleNewRequest: error, wrong parameter"));
            return;
        }

        String left = null;
        String right = null;
        String cfg = null;
        Iterable<String> paths;

        // The extra is the path of a zip archive, which is unpacked into the pictures directory.
        String zipFilePath = extra.getString("e0");
        try {
            paths = ZipUtil.unzip(zipFilePath, AppDirectories.picturesPath, false);

            // Any mp4 whose path contains 'left' becomes the left video and any other mp4 the
            // right one; if several of a kind are listed, the last one wins.
            for (String path : paths) {
                if (path.endsWith("mp4")) {
                    if (path.contains("left")) {
                        left = path;
                    } else {
                        right = path;
                    }
                } else if (path.endsWith("config")) {
                    cfg = path;
                }
            }
        } catch (IOException e) {
            // An unreadable archive ends the request without any report.
            return;
        }
        // an archive without both videos and a config has nothing to export
        if (left == null || right == null || cfg == null) {
            return;
        }

        // The output name is derived from the left video's file name.
        String out = GalleryFiles.buildSbsVideoPath(new File(left).getName());

        exportMovie(this, left, right, cfg, out);
    }

    private double[] readTransform(File file) {
        // The whole config is read into one buffer sized by the file length and then decoded with
        // the platform charset.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            FileInputStream in = new FileInputStream(file);
            in.read(bytes);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        String data = new String(bytes);
        String[] parts = data.split(" ");
        // The config must hold exactly six tokens separated by single spaces; any other count
        // yields null, which makes exportMovie give up.
        if (parts.length != 6) {
            return null;
        }

        // The six values keep their file order and are passed unchanged to the native filter
        // builder.
        double[] matrix = new double[6];
        for (int i=0; i<6; i++) {
            matrix[i] = Double.parseDouble(parts[i]);
        }

        return matrix;
    }
    /**
     * export two recorded movies into one stereo movie
     */
    public boolean exportMovie(Context c, String leftMp4, String rightMp4, String config, final String output) {
        // align right on left unless the config belongs to the left video
        boolean alignRightOnLeft = !config.contains("left");
        // A missing or malformed transform ends the export before any video is touched.
        double[] matrix = readTransform(new File(config));
        if (matrix == null) {
            return false;
        }

        File left = new File(leftMp4);
        File right = new File(rightMp4);

        // compute time offset between the two recordings
        int offset = computeOffset(left.getName(), right.getName());

        // get video width and height
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Frame size is read from the left video only and used for the whole export.
        retriever.setDataSource(leftMp4);
        int frameWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int frameHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        try {
            // release() declares IOException since API 29
            retriever.release();
        } catch (IOException e) {
            // nothing more to free
        }

        // The loadBinary callbacks are empty, so FFmpegNotSupportedException is the only load
        // outcome acted on here.
        FFmpeg ffmpeg = FFmpeg.getInstance(c);
        try {
             ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure() {

                }

                @Override
                public void onFinish() {

                }
            });
        } catch (FFmpegNotSupportedException e) {
            // ffmpeg could not be loaded
            return false;
        }

        // offset/1000f divides the integer offset by 1000 as a float, so -23 becomes -0.023. The
        // finished command is split on single spaces, so the paths and the generated filter must
        // not contain any spaces.
        String cmd = "-y -i " + leftMp4 + " -i " + rightMp4 + " -filter_complex "
                   + NativeImageProcessor.getInstance().buildExportFilter(alignRightOnLeft, offset/1000f, matrix, frameWidth, frameHeight);
        // Encoding uses x264 with the ultrafast preset and CRF 28. The leading -y lets ffmpeg
        // overwrite an existing output file.
        cmd +=  " -c:v libx264 -preset ultrafast -crf 28 " + output;

        try {
            // The outcome arrives through the callbacks below, so the true returned at the end
            // means only that the command was handed to ffmpeg.
            ffmpeg.execute(cmd.split(" "), new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String message) {

                }

                @Override
                public void onProgress(String message) {

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onFailure(String message) {

                }

                // onSuccess and onFailure are empty, so this broadcast carries only the output
                // path and not whether the encode succeeded.
                @Override
                public void onFinish() {
                    // report the finished export
                    analytics.logEvent("ev_export_complete", null);
                    Intent i = new Intent("d");
                    i.putExtra("d", 3);
                    i.putExtra("e0", output);
                    LocalBroadcastManager.getInstance(c).sendBroadcast(i);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // do nothing for now
            return false;
        }

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    @Override
    public void onCreate(){
        super.onCreate();

        analytics = FirebaseAnalytics.getInstance(this);

        // A single thread takes requests one at a time in arrival order. An export started while
        // ffmpeg is still busy hits the already-running exception and returns false.
        HandlerThread thread = new HandlerThread("U", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.getLooper();
        handler = new ExportHandler(looper);
    }

    @Override
    public void onDestroy(){
        // Quitting the looper ends the thread and drops any requests still queued.
        looper.quit();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        // A null intent is reported and nothing is queued.
        if (intent == null) {
            // Without an intent object, the service will not work so
            // the service will not be useful
            FirebaseCrash.report(new Exception("onStart: intent is null - shouldn't happen"));
        } else {
            // queue the intent on the handler thread
            Message m = handler.obtainMessage();
            // ExportHandler unpacks the start id from arg1 and the intent from obj.
            m.arg1 = startId;
            m.obj = intent;
            handler.sendMessage(m);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Delegates to onStart, then asks the system to redeliver the same intent if the process
        // is killed before completion.
        onStart(intent, startId);

        // redeliver the intent in case service is killed before completion
        return START_REDELIVER_INTENT;
    }
}
