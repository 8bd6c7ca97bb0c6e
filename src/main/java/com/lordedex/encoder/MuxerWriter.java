package com.lordedex.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.google.firebase.crash.FirebaseCrash;

import java.nio.ByteBuffer;

/**
 * Encapsulates muxer to support wrapping in try-catch and crash reporting
 *
 */
public class MuxerWriter
{
    private MediaMuxer muxer;
    private boolean audioTrackAdded = false;
    private boolean videoTrackAdded = false;
    private boolean started = false;

    /**
     * If construction fails the error is only reported and muxer stays null.
     */
    public MuxerWriter(String output, int format)
    {
        try {
            muxer = new MediaMuxer(output, format);
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }

        started = false;
    }

    /**
     * The muxer starts once both an audio track (isVideo false) and a video track are added,
     * because MediaMuxer takes no tracks after start. The result is -1 if adding failed, but the
     * track still counts as added.
     */
    public int addTrack(boolean isVideo, MediaFormat format)
    {
        int track_index = -1;

        try {
            track_index = muxer.addTrack(format);
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }

        if (isVideo) {
            videoTrackAdded = true;
        } else {
            audioTrackAdded = true;
        }

        if (videoTrackAdded && audioTrackAdded) {
            start();
        }

        return track_index;
    }

    public void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo buffer_info)
    {
        try {
            muxer.writeSampleData(track, data, buffer_info);
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    public boolean isStarted()
    {
        return started;
    }

    public void start()
    {
        // started is set only once muxer.start() has returned, so isStarted() is false if it threw.
        try {
            muxer.start();
            started = true;
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Returns false if the muxer did not stop, e.g. when it never started or got no sample; its
     * file is then not a finished movie.
     */
    public boolean stop()
    {
        try {
            muxer.stop();
        } catch (Exception e) {
            FirebaseCrash.report(e);
            return false;
        }
        return true;
    }

    public void release()
    {
        muxer.release();
    }


}
