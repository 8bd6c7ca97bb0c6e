// Stand-in for the Google VR SDK's Eye: which eye a frame is drawn for (0 monocular, 1 left,
// 2 right).
package com.google.vr.sdk.base;

/**
 * Holds only the type, without the SDK Eye's view and perspective matrices.
 */
public class Eye {
    private final int type;

    public Eye(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
