// Stand-in for the Google VR SDK's ScreenParams: the screen's size in meters, from the display
// metrics (pixels over dots per inch).
package com.google.vr.sdk.base;

import android.util.DisplayMetrics;

public class ScreenParams {
    private static final float METERS_PER_INCH = 0.0254f;
    private final float widthMeters;
    private final float heightMeters;

    public ScreenParams(DisplayMetrics metrics) {
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // a headset holds the phone in landscape
        widthMeters = longSide / metrics.xdpi * METERS_PER_INCH;
        heightMeters = shortSide / metrics.ydpi * METERS_PER_INCH;
    }

    public float getWidthMeters() {
        return widthMeters;
    }

    public float getHeightMeters() {
        return heightMeters;
    }
}
