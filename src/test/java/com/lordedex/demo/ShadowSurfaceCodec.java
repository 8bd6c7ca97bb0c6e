package com.lordedex.demo;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Robolectric's codec, plus what a device's encoder does at the end of Surface input: it gives
 * the end-of-stream buffer.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceCodec extends ShadowMediaCodec {
    @Implementation
    protected void signalEndOfInputStream() {
        // Waits with no time limit (-1) for a free input buffer, then queues it empty and flagged
        // end of stream.
        native_queueInputBuffer(native_dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}
