// Stand-in for the app's native library aimfirec (not in the first commit): a Robolectric shadow
// of engine/NativeEngine's natives. It makes each profile's chirp and finds it in recorded
// stereo audio by cross-correlation.
package com.lordedex.shadows;

import com.lordedex.engine.NativeEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(NativeEngine.class)
public class ShadowNativeEngine {
    private int sampleRate = 44100;
    // profile order -> magnitude, start Hz, end Hz, duration ms, fade-in ms, fade-out ms
    private final Map<Integer, int[]> profiles = new HashMap<>();

    // results of the last detection, index 0 = left channel, 1 = right
    private short[][] channels = { new short[0], new short[0] };
    private short[][] correlations = { new short[0], new short[0] };
    private short[] reference = new short[0];
    private final int[] peaks = new int[2];
    private final int[] floors = new int[2];
    private final int[] starts = { -1, -1 };
    private final int[] ends = { -1, -1 };
    private final int[] lengths = new int[2];
    private int polarity = Integer.MAX_VALUE;

    // running noise floor of the block search
    private long floorSum;

    // configure: block size, play block length, sample rate, stereo
    @Implementation
    public void a(int fftSize, int hops, int frmSize, boolean transpose) {
        sampleRate = frmSize;
    }

    // set a profile, keyed by its order (7th argument)
    @Implementation
    public void b(int sampleRate, int sbgStart, int sbgCutoff, int qbgStart, int qbgCutoff,
            int maskerRatio, int mixerDepth, int msgDuration, double depthBias) {
        profiles.put(mixerDepth, new int[] { sampleRate, sbgStart, sbgCutoff, qbgStart, qbgCutoff, maskerRatio });
    }

    @Implementation
    public void c1() {
        profiles.clear();
    }

    // the chirp of a profile: a linear sweep with linear fades, empty for an unknown profile
    @Implementation
    public short[] d(int index) {
        int[] p = profiles.get(index);
        if (p == null) {
            return new short[0];
        }
        int n = p[3] * sampleRate / 1000;
        int fadeIn = Math.max(1, p[4] * sampleRate / 1000);
        int fadeOut = Math.max(1, p[5] * sampleRate / 1000);
        double amplitude = Math.min(p[0], Short.MAX_VALUE);
        double seconds = (double) n / sampleRate;
        short[] out = new short[n];
        for (int s = 0; s < n; s++) {
            double t = (double) s / sampleRate;
            double phase = 2 * Math.PI * (p[1] * t + (p[2] - p[1]) * t * t / (2 * seconds));
            double gain = Math.min(1.0, Math.min((double) s / fadeIn, (double) (n - 1 - s) / fadeOut));
            out[s] = (short) Math.round(amplitude * gain * Math.sin(phase));
        }
        return out;
    }

    // detect profile seqNum's chirp in srcLen interleaved stereo shorts
    @Implementation
    public boolean g(int seqNum, double f0, boolean isDat, short[] enc, int srcLen) {
        reference = d(seqNum);
        polarity = Integer.MAX_VALUE;
        boolean found = false;
        int frames = Math.min(srcLen, enc.length) / 2;
        for (int c = 0; c < 2; c++) {
            channels[c] = new short[frames];
            for (int s = 0; s < frames; s++) {
                channels[c][s] = enc[2 * s + c];
            }
            if (detect(c) && polarity == Integer.MAX_VALUE) {
                int sign = correlate(channels[c], reference, starts[c]) < 0 ? -1 : 1;
                polarity = sign * lengths[c];
                found = true;
            }
        }
        return found;
    }

    // the block (or the one before it) where a sound rises above the noise of the earlier blocks
    @Implementation
    public int h(int index, short[] arr, int numChannels, int numFrames) {
        long level = 0;
        int count = Math.min(numFrames, arr.length) / 2;
        for (int s = 0; s < count; s++) {
            level += Math.abs(arr[2 * s + index]);
        }
        level /= Math.max(1, count);
        if (numChannels == 0) {
            floorSum = 0;
        }
        long floor = numChannels == 0 ? level : floorSum / numChannels;
        floorSum += level;
        return numChannels > 0 && level > 4 * floor + 32 ? numChannels - 1 : -1;
    }

    // samples to record after a block search hit to hold the whole chirp
    @Implementation
    public int i(int index) {
        int[] p = profiles.get(index);
        return p == null ? 0 : p[3] * sampleRate / 1000;
    }

    @Implementation
    public short[] j(boolean exact) {
        return channels[exact ? 0 : 1].clone();
    }

    @Implementation
    public short[] k(boolean exact) {
        return correlations[exact ? 0 : 1].clone();
    }

    @Implementation
    public short[] m() {
        return reference.clone();
    }

    // the matched window of a channel, empty when nothing was found there
    @Implementation
    public short[] n(boolean exact) {
        int c = exact ? 0 : 1;
        if (starts[c] == -1) {
            return new short[0];
        }
        short[] out = new short[ends[c] - starts[c]];
        System.arraycopy(channels[c], starts[c], out, 0, out.length);
        return out;
    }

    // peak correlation (per mille of a perfect match) or the noise level of a channel
    @Implementation
    public int t(boolean isTone, boolean isSnd) {
        int c = isTone ? 0 : 1;
        return isSnd ? peaks[c] : floors[c];
    }

    // start or end position of the chirp in a channel, -1 when not found
    @Implementation
    public int u(boolean spawnTone, boolean spawnSnd) {
        int c = spawnTone ? 0 : 1;
        return spawnSnd ? starts[c] : ends[c];
    }

    // samples of the matched window heard above the noise
    @Implementation
    public int v(boolean exists) {
        return lengths[exists ? 0 : 1];
    }

    // sign of the match times its heard length, Integer.MAX_VALUE when nothing was found
    @Implementation
    public int w() {
        return polarity;
    }

    private boolean detect(int c) {
        short[] x = channels[c];
        int lags = x.length - reference.length + 1;
        starts[c] = ends[c] = -1;
        peaks[c] = floors[c] = lengths[c] = 0;
        correlations[c] = new short[Math.max(0, lags)];
        if (reference.length == 0 || lags <= 0) {
            return false;
        }
        double refEnergy = 0;
        for (short r : reference) {
            refEnergy += (double) r * r;
        }
        int best = 0;
        double bestValue = 0;
        // the correlation in units of the signal's own amplitude
        double scale = 1 / Math.sqrt(refEnergy);
        for (int lag = 0; lag < lags; lag++) {
            double value = correlate(x, reference, lag);
            correlations[c][lag] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value * scale));
            if (Math.abs(value) > Math.abs(bestValue)) {
                bestValue = value;
                best = lag;
            }
        }
        double windowEnergy = 0;
        long noise = 0;
        for (int s = 0; s < x.length; s++) {
            if (s >= best && s < best + reference.length) {
                windowEnergy += (double) x[s] * x[s];
            } else {
                noise += Math.abs(x[s]);
            }
        }
        int outside = x.length - reference.length;
        floors[c] = (int) (outside > 0 ? noise / outside : 0);
        if (windowEnergy == 0) {
            return false;
        }
        peaks[c] = (int) Math.round(1000 * Math.abs(bestValue) / Math.sqrt(refEnergy * windowEnergy));
        if (peaks[c] < 300) {
            return false;
        }
        starts[c] = best;
        ends[c] = best + reference.length;
        for (int s = best; s < ends[c]; s++) {
            if (Math.abs(x[s]) > 2 * floors[c]) {
                lengths[c]++;
            }
        }
        return true;
    }

    private static double correlate(short[] x, short[] ref, int lag) {
        double sum = 0;
        for (int s = 0; s < ref.length; s++) {
            sum += (double) x[lag + s] * ref[s];
        }
        return sum;
    }
}
