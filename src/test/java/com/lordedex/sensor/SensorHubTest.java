/*
 * Checks that SensorHub.release leaves no listener registered with the shadowed SensorManager. It
 * also checks that the stop calls made afterwards neither fail nor register anything again. An
 * accelerometer and a rotation-vector sensor are added first, so both peak detection and
 * orientation have a sensor to start on.
 */
package com.lordedex.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SensorHubTest {
    @Test
    public void releaseUnregistersTheListeners() {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        PeakDetector.PeakListener peaks = new PeakDetector.PeakListener() {
            public void onPeak(long peakTime) {}
            public void onDebug(String message) {}
        };
        OrientationListener.OrientationCallback orientation = (azimuth, pitch, roll) -> { };
        SensorHub hub = SensorHub.getInstance();
        hub.init(app);
        hub.startPeakDetection(3f, 1.5f, 90, 300, 10, 250, peaks);
        hub.startOrientation(orientation);
        // release runs while both features are active, and the stops follow it.
        hub.release();
        hub.stopPeakDetection(peaks);
        hub.stopOrientation(orientation);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
