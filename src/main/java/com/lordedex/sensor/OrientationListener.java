/*
 * Turns rotation-vector sensor events into azimuth, pitch and roll in degrees and passes them to
 * the callback. Because it requires all of its sensor types, SensorHub registers it only when a
 * rotation vector sensor exists.
 */
package com.lordedex.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public class OrientationListener extends TypeFilteredListener {
    public interface OrientationCallback {
        void onOrientation(float azimuth, float pitch, float roll);
    }

    private final OrientationCallback callback;

    public OrientationListener(OrientationCallback cb) {
        // requiresAll=true
        super(true, Sensor.TYPE_ROTATION_VECTOR);
        this.callback = cb;
    }

    @Override
    protected void handleEvent(SensorEvent event) {
        // Convert rotation vector to azimuth/pitch/roll in degrees
        float[] rotationMatrix = new float[16];
        // The 16-element array receives the rotation matrix in 4x4 form, which getOrientation also
        // accepts.
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotationMatrix, orientation);
        // Convert radians to degrees
        for (int i = 0; i < 3; i++) {
            orientation[i] = (float) Math.toDegrees(orientation[i]);
        }
        callback.onOrientation(orientation[0], orientation[1], orientation[2]);
    }
}
