/*
 * Detects one swing of acceleration along the axis chosen by the screen rotation: a rise past a
 * threshold, then a swing to the opposite sign. It reports the time the swing began. handleEvent
 * removes gravity when only the plain accelerometer is used and stores samples in a 200-slot ring
 * buffer. Once the buffer is full, it calls detectPeak whenever the watched axis falls back into
 * the flat band. detectPeak bounds a time window with findWindowStart, checks the amplitude and
 * timing of the extremes, and uses findFlatSample to find where the swing started.
 */
package com.lordedex.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import java.util.ArrayList;

public class PeakDetector extends TypeFilteredListener {
    private final PeakListener listener;
    private final float peakThreshold;
    private final float flatThreshold;
    private final long minLagMs;
    private final long maxLagMs;
    private final long minDelayMs;
    private final long maxDelayMs;
    private final long windowMs;
    private long peakTimeMs;
    /**
     * Time in ms of the sample that confirmed the last peak, starting at 0; it gates detection in
     * handleEvent and bounds the window in findWindowStart.
     */
    private long referenceTimeMs;
    /**
     * Running gravity estimate per axis, used only for plain accelerometer events.
     */
    private float[] smoothedGravity = new float[3];
    /**
     * After setRotation at most one of these flags is true; with 180 no detection runs, and with
     * none set no peak can pass.
     */
    private boolean rotation0;
    private boolean rotation180;
    private boolean rotation90;
    private boolean rotation270;
    /**
     * Ring buffer of up to 200 samples; head stays 0 while it fills and later points at the newest
     * sample while detection runs.
     */
    private ArrayList<Sample> samples = new ArrayList<>(200);
    private int windowStart = 0;
    private int head = 0;
    /**
     * Values of the previous sample, updated only once the buffer is full, used to spot the fall
     * into the flat band.
     */
    private float lastX;
    private float lastY;
    private float lastZ;

    public PeakDetector(float peakThreshold, float flatThreshold,
                        long minLagMs, long maxLagMs,
                        long minDelayMs, long maxDelayMs,
                        PeakListener listener) {
        // Always requiresAll=false since we choose between LINEAR_ACCELERATION and ACCELEROMETER
        super(false, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ACCELEROMETER);
        this.listener = listener;
        this.peakThreshold = peakThreshold;
        this.flatThreshold = flatThreshold;
        this.minLagMs = minLagMs;
        this.maxLagMs = maxLagMs;
        this.minDelayMs = minDelayMs;
        this.maxDelayMs = maxDelayMs;
        // The window must hold the longest ramp-up plus the longest decay after it.
        this.windowMs = maxLagMs + maxDelayMs;
    }

    /**
     * Walks back from head to the first sample more than windowMs older than the newest or older
     * than the last peak, and sets windowStart to the slot after it. Example: head 10 with slot 5
     * out of range gives windowStart 6, so detectPeak scans slots 10 down to 6. Timestamps are
     * nanoseconds, hence the division by 1000000.
     */
    private void findWindowStart() {
        long mostRecentTimestamp = samples.get(head).timestamp;
        int i = -1;
        for (int index = 1; index < samples.size() - 1; index++) {
            i = (head - index + samples.size()) % samples.size();
            long time = samples.get(i).timestamp;
            if ((mostRecentTimestamp - time) / 1000000 > windowMs || time / 1000000 < referenceTimeMs) {
                break;
            }
        }
        windowStart = i + 1;
    }

    private void detectPeak() {
        int maxAccelXIndex;
        int minAccelXIndex;
        int maxAccelYIndex;
        int minAccelYIndex;
        float maxAccelX = -1000f;
        float minAccelX = 1000f;
        float maxAccelY = -1000f;
        float minAccelY = 1000f;
        float maxAccelZ = -1000f;
        float minAccelZ = 1000f;
        //finds the right windowStart (if needed)
        findWindowStart();
        // Steps from windowStart to head modulo the buffer length, so the loop visits size + 1
        // samples, newest first.
        int size = (head - windowStart + samples.size()) % samples.size();
        maxAccelYIndex = minAccelYIndex = maxAccelXIndex = minAccelXIndex = 0;
        for (int index = 0; index <= size; index++) {
            int i = (head - index + samples.size()) % samples.size();
            Sample sample = samples.get(i);
            if (sample.accelX > maxAccelX) {
                maxAccelX = sample.accelX;
                maxAccelXIndex = i;
            }
            if (sample.accelX < minAccelX) {
                minAccelX = sample.accelX;
                minAccelXIndex = i;
            }
            if (sample.accelY > maxAccelY) {
                maxAccelY = sample.accelY;
                maxAccelYIndex = i;
            }
            if (sample.accelY < minAccelY) {
                minAccelY = sample.accelY;
                minAccelYIndex = i;
            }
            maxAccelZ = sample.accelZ > maxAccelZ ? sample.accelZ : maxAccelZ;
            minAccelZ = sample.accelZ < minAccelZ ? sample.accelZ : minAccelZ;
        }
        float maxAbsAccelX = Math.max(Math.abs(maxAccelX), Math.abs(minAccelX));
        float maxAbsAccelY = Math.max(Math.abs(maxAccelY), Math.abs(minAccelY));
        float maxAbsAccelZ = Math.max(Math.abs(maxAccelZ), Math.abs(minAccelZ));
        Sample sampleAtMaxAbs;
        Sample sampleAtMinAbs;
        if (rotation0) {
            // The watched axis must exceed the other by 1.5 times; for example an X peak of 3
            // against a Y peak of 2.5 fails, since 3 < 3.75.
            if (maxAbsAccelX < maxAbsAccelY * 1.5f) {
                listener.onDebug("y++");
                return;
            }
            sampleAtMaxAbs = samples.get(maxAccelXIndex);
            sampleAtMinAbs = samples.get(minAccelXIndex);
        } else {
            if (maxAbsAccelY < maxAbsAccelX * 1.5f) {
                listener.onDebug("x++");
                return;
            }
            sampleAtMaxAbs = samples.get(maxAccelYIndex);
            sampleAtMinAbs = samples.get(minAccelYIndex);
        }
        Sample thisSample = samples.get(head);
        // Milliseconds from the maximum to the minimum, positive when the maximum comes first; for
        // 270 the sign flips, so there the minimum must come first.
        long rampUpDuration = (sampleAtMinAbs.timestamp - sampleAtMaxAbs.timestamp) / 1000000;
        if (rotation270) {
            rampUpDuration = -rampUpDuration;
        }
        // peak must exceed the thresholds with a ramp-up duration inside the lag window
        boolean peakDetect = (rotation0 && sampleAtMaxAbs.accelX > peakThreshold && sampleAtMinAbs.accelX < -peakThreshold + 1.5f && rampUpDuration > minLagMs && rampUpDuration < maxLagMs) || (rotation90 && sampleAtMaxAbs.accelY > peakThreshold && sampleAtMinAbs.accelY < -peakThreshold + 1.5f && rampUpDuration > minLagMs && rampUpDuration < maxLagMs) || (rotation270 && sampleAtMaxAbs.accelY > peakThreshold - 1.5f && sampleAtMinAbs.accelY < -peakThreshold && rampUpDuration > minLagMs && rampUpDuration < maxLagMs);
        // With peakThreshold 4, rotations 0 and 90 need a maximum above 4 and a minimum below
        // -2.5, while 270 needs above 2.5 and below -4; in every case the ramp-up must lie
        // strictly between minLagMs and maxLagMs.
        if (peakDetect) {
            Sample peakStart;
            // The search starts from the earlier extreme: the minimum for 270 and the maximum
            // otherwise.
            if (rotation270) {
                peakStart = findFlatSample(sampleAtMinAbs);
            } else {
                peakStart = findFlatSample(sampleAtMaxAbs);
            }
            if (peakStart == null) {
                listener.onDebug("leading--");
                return;
            }
            long leadingDuration;
            if (rotation270) {
                leadingDuration = (sampleAtMinAbs.timestamp - peakStart.timestamp) / 1000000;
            } else {
                leadingDuration = (sampleAtMaxAbs.timestamp - peakStart.timestamp) / 1000000;
            }
            if (leadingDuration > maxDelayMs || leadingDuration < minDelayMs) {
                listener.onDebug("ramp++");
                return;
            }
            long rampDownDuration;
            // Decay runs from the later extreme to the newest sample, which has just re-entered
            // the flat band; like the lead, it must lie within minDelayMs and maxDelayMs
            // inclusive.
            if (rotation270) {
                rampDownDuration = (thisSample.timestamp - sampleAtMaxAbs.timestamp) / 1000000;
            } else {
                rampDownDuration = (thisSample.timestamp - sampleAtMinAbs.timestamp) / 1000000;
            }
            if (rampDownDuration > maxDelayMs || rampDownDuration < minDelayMs) {
                listener.onDebug("decay++");
                return;
            }
            // Setting referenceTimeMs blocks detection for the next 250 ms and keeps this swing
            // out of later windows.
            peakTimeMs = peakStart.timestamp / 1000000;
            referenceTimeMs = thisSample.timestamp / 1000000;
            listener.onPeak(peakTimeMs);
        } else {
            // This runs only for rotation 0 and only when the minimum was deep enough. It reports
            // x-- when the maximum fell short and peak++ otherwise.
            if (rotation0) {
                if (sampleAtMinAbs.accelX < -peakThreshold + 1.5f) {
                    if (sampleAtMaxAbs.accelX < peakThreshold) {
                        listener.onDebug("x--");
                    } else {
                        listener.onDebug("peak++");
                    }
                }
            }
        }
    }

    /**
     * Steps back from the given sample for as many samples as the window holds and returns the
     * first whose watched axis (X for rotation 0, Y otherwise) is inside the flat band, or null.
     */
    Sample findFlatSample(Sample last) {
        int startIndex = samples.indexOf(last);
        int size = (head - windowStart + samples.size()) % samples.size();
        for (int index = 0; index <= size; index++) {
            int i = (startIndex - index + samples.size()) % samples.size();
            Sample sample = samples.get(i);
            float pole;
            pole = rotation0 ? sample.accelX : sample.accelY;
            if (Math.abs(pole) < flatThreshold) {
                return sample;
            }
        }
        return null;
    }

    /**
     * Clears all four flags, then sets the one for 0, 90, 180 or 270; any other value leaves them
     * all false.
     */
    public void setRotation(int degrees) {
        rotation0 = false;
        rotation180 = false;
        rotation90 = false;
        rotation270 = false;
        switch (degrees) {
            case 0:
                rotation0 = true;
                break;
            case 180:
                rotation180 = true;
                break;
            case 90:
                rotation90 = true;
                break;
            case 270:
                rotation270 = true;
            default:
                break;
        }
    }

    @Override
    protected void handleEvent(SensorEvent sensorEvent) {
        float accelX;
        float accelY;
        float accelZ;
        // If we got a plain ACCELEROMETER sample, do manual gravity removal
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Each reading adds 10% to the gravity estimate. For example, starting from 0, a
            // steady 9.8 on Z gives an estimate of 0.98, leaving 8.82 as acceleration after the
            // first event.
            final float beta = 0.9f;
            final float alpha = 1 - beta;
            smoothedGravity[0] = beta * smoothedGravity[0] + alpha * sensorEvent.values[0];
            smoothedGravity[1] = beta * smoothedGravity[1] + alpha * sensorEvent.values[1];
            smoothedGravity[2] = beta * smoothedGravity[2] + alpha * sensorEvent.values[2];
            accelX = sensorEvent.values[0] - smoothedGravity[0];
            accelY = sensorEvent.values[1] - smoothedGravity[1];
            accelZ = sensorEvent.values[2] - smoothedGravity[2];
        } else {
            accelX = sensorEvent.values[0];
            accelY = sensorEvent.values[1];
            accelZ = sensorEvent.values[2];
        }
        Sample sample = new Sample(accelX, accelY, accelZ, sensorEvent.timestamp);
        if (samples.size() < 200) {
            samples.add(sample);
        } else {
            samples.set(head, sample);
            long currentTimeMs = sensorEvent.timestamp / 1000000;
            long elapsedMs = currentTimeMs - referenceTimeMs;
            // Detection runs when the watched axis falls from above flatThreshold to below it;
            // rotation 0 watches X or Y, the other rotations Y only.
            if (!rotation180 && elapsedMs > 250) {
                if (rotation0) {
                    if ((Math.abs(accelX) < flatThreshold && Math.abs(lastX) > flatThreshold) || (Math.abs(accelY) < flatThreshold && Math.abs(lastY) > flatThreshold)) {
                        detectPeak();
                    }
                } else {
                    if (Math.abs(accelY) < flatThreshold && Math.abs(lastY) > flatThreshold) {
                        detectPeak();
                    }
                }
            }
            head = (head + 1) % 200;
            lastX = accelX;
            lastY = accelY;
            lastZ = accelZ;
        }
    }

    public interface PeakListener {
        void onPeak(long peakTime);
        void onDebug(String message);
    }

    private class Sample {
        public final float accelX;
        public final float accelY;
        public final float accelZ;
        public long timestamp;

        Sample(float x, float y, float z, long time) {
            accelX = x;
            accelY = y;
            accelZ = z;
            timestamp = time;
        }
    }
}
