package com.lordedex.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.google.firebase.crash.FirebaseCrash;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Wraps an AVC MediaCodec encoder that takes input through a Surface. Its encoded output goes to
 * the shared MuxerWriter as the video track.
 */
public class SurfaceEncoder
{
    private MuxerWriter muxer;
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private Surface inputSurface;
    private int trackIndex;

    public void releaseCodec()
    {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }

    /**
     * Moves all available encoder output into the muxer. With endOfStream false it returns once no
     * output is ready within 10 ms. With true it signals end of input first and loops until the
     * END_OF_STREAM buffer arrives.
     */
    public void drainEncoder(boolean endOfStream)
    {
        final int TIMEOUT_USEC = 10000;

        if (endOfStream) {
            // signalEndOfInputStream applies to Surface input, which configure sets up.
            codec.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();

        while (true) {
            int encoderStatus;

            try {
                encoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            } catch (IllegalStateException e) {
                FirebaseCrash.report(e);
                return;
            }

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet; keep spinning only while awaiting EOS
                if (!endOfStream) {
                    break;      // out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = codec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (muxer.isStarted()) {
                    FirebaseCrash.report(new Exception("format changed twice"));
                }

                MediaFormat newFormat = codec.getOutputFormat();
                // Adds the video track. The muxer only starts once the audio track is also
                // present, so data can arrive before start; that case is reported below.
                trackIndex = muxer.addTrack(true, newFormat);
            } else if (encoderStatus < 0) {
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    FirebaseCrash.report(new Exception("encodedData is null!"));
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (!muxer.isStarted()) {
                        FirebaseCrash.report(new Exception("have encoded data but muxer not started!"));
                    }

                    //adjust the ByteBuffer values to match BufferInfo
                    ((Buffer) encodedData).position(bufferInfo.offset);
                    ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);

                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                }

                // Every dequeued buffer is returned to the codec, including skipped config data,
                // so output buffers keep cycling.
                codec.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;      // out of while
                }
            }
        }
    }


    /**
     * Configures encoder and muxer state, and prepares the input Surface.
     */
    public boolean configure(MuxerWriter muxer_writer, int width, int height, int bit_rate)
    {
        this.muxer = muxer_writer;

        // The returned track index stays -1 until drainEncoder sees the output format.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);

        // Set some properties.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bit_rate);
        // 30 fps with an I-frame interval of 2 seconds puts a key frame about every 60 frames.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);

        // Create a MediaCodec encoder, configure it with our format and get a Surface
        // we can use for input.
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input Surface must be created after configure and before start.
            inputSurface = codec.createInputSurface();

            codec.start();
        } catch (Exception e) {
            FirebaseCrash.report(e);
            // Creating the encoder fails with an IOException; a format the encoder refuses makes
            // configure or start throw.
            return false;
        }

        trackIndex = -1;
        return true;
    }

    public void shutdownCodec()
    {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }

    /**
     * Returns the encoder's input surface.
     */
    public Surface getInputSurface()
    {
        return inputSurface;
    }


}
