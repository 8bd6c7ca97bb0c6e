/*
 * Keeps one sensor listener per callback object in a process-wide singleton and registers it with
 * the Android SensorManager. The start methods wrap a callback in a PeakDetector or an
 * OrientationListener, store it under that callback, and register the needed sensors. The stop
 * methods remove and unregister by the same callback, and setRotation forwards to the stored
 * detector. init must run first to supply the SensorManager, and release unregisters everything
 * and drops it.
 */
package com.lordedex.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SensorHub {
    private final Map<Object, TypeFilteredListener> listeners = new HashMap<>();
    /**
     * Passed to registerListener; initWithDelay replaces it, which affects only listeners
     * registered afterwards.
     */
    private int samplingDelay = SensorManager.SENSOR_DELAY_NORMAL;
    private SensorManager sensorManager;

    private SensorHub() {
    }

    public static SensorHub getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Returns an empty list before init; nulls from getDefaultSensor for missing sensors are kept
     * so register can test for presence.
     */
    private Iterable<Sensor> getDefaultSensors(int... types) {
        Collection<Sensor> result = new ArrayList<>();
        if (sensorManager != null) {
            for (int t : types) {
                result.add(sensorManager.getDefaultSensor(t));
            }
        }
        return result;
    }

    private void register(TypeFilteredListener r) {
        Iterable<Sensor> sensors = getDefaultSensors(r.getSensorTypes());
        // A listener that requires all its types is registered only when every type has a sensor.
        // Otherwise only the first available type in order is used, so PeakDetector gets linear
        // acceleration when present and the accelerometer if not.
        if (r.isRequiresAll()) {
            if (allSensorsPresent(sensors)) {
                registerSensors(r, sensors);
            }
        } else {
            for (Sensor s : sensors) {
                if (s != null) {
                    sensorManager.registerListener(r, s, samplingDelay);
                    break;
                }
            }
        }
    }

    private void registerSensors(TypeFilteredListener r, Iterable<Sensor> sensors) {
        for (Sensor s : sensors) {
            sensorManager.registerListener(r, s, samplingDelay);
        }
    }

    private void addListener(TypeFilteredListener r, Object callback) {
        // A callback already present is ignored. Before init no sensors come back, so the listener
        // is stored but not registered, and repeat calls are ignored until it is removed.
        if (!listeners.containsKey(callback)) {
            listeners.put(callback, r);
            register(r);
        }
    }

    private void removeListener(Object callback) {
        TypeFilteredListener old = listeners.remove(callback);
        unregister(old);
    }

    private boolean allSensorsPresent(Iterable<Sensor> sensors) {
        for (Sensor s : sensors) {
            if (s == null) return false;
        }
        return true;
    }

    private void unregister(TypeFilteredListener r) {
        if (r != null && sensorManager != null) {
            sensorManager.unregisterListener(r);
        }
    }

    // Peak detection API
    public void startPeakDetection(float peakThreshold, float flatThreshold,
                                   long minLagMs, long maxLagMs, long minDelayMs,
                                   long maxDelayMs, PeakDetector.PeakListener listener) {
        PeakDetector detector = new PeakDetector(peakThreshold, flatThreshold,
                minLagMs, maxLagMs, minDelayMs, maxDelayMs, listener);
        addListener(detector, listener);
    }

    // Convenience initializers
    public void init(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void initWithDelay(Context ctx, int delayInMicros) {
        init(ctx);
        samplingDelay = delayInMicros;
    }

    // Orientation API
    public void startOrientation(OrientationListener.OrientationCallback callback) {
        OrientationListener listener = new OrientationListener(callback);
        addListener(listener, callback);
    }

    public void stopPeakDetection(PeakDetector.PeakListener callback) {
        removeListener(callback);
    }

    public void setRotation(PeakDetector.PeakListener callback, int degrees) {
        // Does nothing for a callback with no started detector.
        TypeFilteredListener l = listeners.get(callback);
        if (l != null) {
            PeakDetector pd = (PeakDetector) l;
            pd.setRotation(degrees);
        }
    }

    public void release() {
        for (TypeFilteredListener r : listeners.values()) {
            unregister(r);
        }
        listeners.clear();
        // After release, init is needed again before new listeners can be registered.
        sensorManager = null;
    }

    public void stopOrientation(OrientationListener.OrientationCallback callback) {
        removeListener(callback);
    }

    private static class SingletonHolder {
        private static final SensorHub instance = new SensorHub();
    }
}
