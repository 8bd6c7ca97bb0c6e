/*
 * Base for sensor listeners that declare which sensor types they accept and whether all of them
 * must exist. onSensorChanged passes only events of those types to handleEvent, which subclasses
 * override. SensorHub reads both settings when registering.
 */
package com.lordedex.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

abstract class TypeFilteredListener implements SensorEventListener {
    private final boolean requiresAll;
    private final int[] sensorTypes;

    TypeFilteredListener(boolean requiresAll, int... sensorTypes) {
        this.requiresAll = requiresAll;
        this.sensorTypes = sensorTypes;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (matchesType(sensorEvent)) {
            handleEvent(sensorEvent);
        }
    }

    /**
     * With an empty type list, every event is dropped.
     */
    private boolean matchesType(SensorEvent event) {
        for (int type : sensorTypes) {
            if (event.sensor.getType() == type) {
                return true;
            }
        }
        return false;
    }

    void handleEvent(SensorEvent sensorEvent) {
        // Default do nothing
    }

    boolean isRequiresAll() {
        return requiresAll;
    }

    int[] getSensorTypes() {
        return sensorTypes;
    }
}
