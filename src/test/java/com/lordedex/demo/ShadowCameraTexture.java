package com.lordedex.demo;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceTexture;

/** A SurfaceTexture that a camera fills: each latched frame carries the time it was taken. */
@Implements(SurfaceTexture.class)
public class ShadowCameraTexture extends ShadowSurfaceTexture {
    /**
     * Each latched frame gets the current elapsedRealtimeNanos reading as its timestamp, in
     * nanoseconds.
     */
    @Implementation
    protected long getTimestamp() {
        return SystemClock.elapsedRealtimeNanos();
    }
}
