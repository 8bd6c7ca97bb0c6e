package com.lordedex.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * The device's audio settings, read from AudioManager and probed with AudioRecord. init must run
 * before the other calls.
 */
public class AudioConfig {

	// rates tried when the platform reports no output rate, best first
	private static final int[] SAMPLE_RATES = { 44100, 48000, 22050, 16000, 11025, 8000 };

	// input sources tried in order: the unprocessed speech path first, because the chirp is
	// outside the band that automatic gain and noise suppression keep
	private static final int[] INPUT_SOURCES = { MediaRecorder.AudioSource.VOICE_RECOGNITION,
			MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.MIC };

	private static AudioManager audioManager;

	private static int sampleRate = -1;

	/**
	 * Reads the output sample rate, or finds the first rate that stereo 16-bit recording takes.
	 */
	public static void init(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Reset first, so a value that fails to parse below leaves -1 rather than the rate from an
		// earlier init.
		sampleRate = -1;
		try {
			// The property is a decimal string. A missing property gives null, and
			// Integer.parseInt(null) throws NumberFormatException too, so both cases fall to the
			// list below.
			sampleRate = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
		} catch (NumberFormatException e) {
		}
		// The output rate is kept only if stereo 16-bit recording also accepts it. Otherwise the
		// first listed rate that works is taken, and -1 stays when none does.
		if (sampleRate <= 0 || !isRecordable(sampleRate, AudioFormat.CHANNEL_IN_STEREO)) {
			sampleRate = -1;
			for (int rate : SAMPLE_RATES) {
				if (isRecordable(rate, AudioFormat.CHANNEL_IN_STEREO)) {
					sampleRate = rate;
					break;
				}
			}
		}
	}

	/**
	 * @return the sample rate in Hz, or -1 when the device records at none of the rates
	 */
	public static int getSampleRate() {
		return sampleRate;
	}

	/**
	 * @param useDefaultPrefs take the platform's default source without probing
	 * @return a MediaRecorder.AudioSource value (0..7) that opens a stereo recorder, or -1
	 */
	public static int getInputSource(boolean useDefaultPrefs) {
		if (useDefaultPrefs) {
			// Even the default source is opened to check it, so -1 here means no stereo recorder
			// opens on it.
			return opens(MediaRecorder.AudioSource.DEFAULT, AudioFormat.CHANNEL_IN_STEREO) ? MediaRecorder.AudioSource.DEFAULT : -1;
		}
		for (int source : INPUT_SOURCES) {
			if (opens(source, AudioFormat.CHANNEL_IN_STEREO)) {
				return source;
			}
		}
		return -1;
	}

	/**
	 * @return true when a built-in microphone records two channels of its own
	 */
	public static boolean isStereo() {
		if (audioManager != null) {
			for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
				if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
					for (int count : device.getChannelCounts()) {
						if (count >= 2) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public static void release() {
		// After this, isStereo returns false and onSignalRequested does nothing. The sample rate
		// found by init stays.
		audioManager = null;
	}

	/**
	 * Called before each chirp: the music stream is set to full volume so the peer can hear it.
	 */
	public static void onSignalRequested() {
		if (audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		}
	}

	/**
	 * @return true when the microphone keeps the speaker's polarity. Phones invert it, and no
	 * platform call reports otherwise.
	 */
	public static boolean isInverted() {
		return false;
	}

	/**
	 * @return the fewest samples a detected chirp must span to be used: one millisecond
	 */
	public static int getMinSamples() {
		// Clamped so that the -1 of a device with no usable rate gives 0, not a negative count. At
		// 48000 Hz this is 48 samples.
		return Math.max(sampleRate, 0) / 1000;
	}

	/**
	 * @return the samples a chirp must span to count as clearly heard: ten milliseconds
	 */
	public static int getDetectionThreshold() {
		// At 44100 Hz this is 441 samples; with no usable rate it is 0.
		return Math.max(sampleRate, 0) / 100;
	}

	private static boolean isRecordable(int rate, int channelConfig) {
		return AudioRecord.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT) > 0;
	}

	private static boolean opens(int source, int channelConfig) {
		// Nothing can be probed until init has found a rate.
		if (sampleRate == -1) {
			return false;
		}
		// A byte count, or a negative error code. Below it is rounded up to whole frames, e.g.
		// 3530 becomes 3532 and 3532 stays.
		int size = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		if (size <= 0) {
			return false;
		}
		// whole frames of two 16-bit channels
		size = (size + 3) / 4 * 4;
		AudioRecord probe = null;
		try {
			probe = new AudioRecord(source, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, size);
			// A recorder can fail to open without throwing and report STATE_UNINITIALIZED, so the
			// state is checked as well as the exceptions.
			return probe.getState() == AudioRecord.STATE_INITIALIZED;
		} catch (IllegalArgumentException | SecurityException e) {
			return false;
		} finally {
			if (probe != null) {
				// Released in every case, so a probe never keeps hold of the microphone.
				probe.release();
			}
		}
	}
}
