// Stand-in for the Google VR SDK's HeadTransform (no head tracker here): the head stays still,
// looking straight ahead, so its pitch, yaw and roll are all 0.
package com.google.vr.sdk.base;

public class HeadTransform {
    public void getEulerAngles(float[] eulerAngles, int offset) {
        eulerAngles[offset] = 0f;
        eulerAngles[offset + 1] = 0f;
        eulerAngles[offset + 2] = 0f;
    }
}
