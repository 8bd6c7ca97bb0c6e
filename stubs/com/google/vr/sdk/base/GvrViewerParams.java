// Stand-in for the Google VR SDK's GvrViewerParams (no headset here): a plain viewer with its
// lenses centred on the screen, 60 mm apart.
package com.google.vr.sdk.base;

public class GvrViewerParams {
    public enum VerticalAlignmentType {
        BOTTOM, CENTER, TOP
    }

    public float getInterLensDistance() {
        return 0.060f;
    }

    public float getVerticalDistanceToLensCenter() {
        return 0.0f;
    }

    public VerticalAlignmentType getVerticalAlignment() {
        return VerticalAlignmentType.CENTER;
    }

    public String getModel() {
        return "Cardboard";
    }
}
