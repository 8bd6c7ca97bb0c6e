package com.lordedex.audio;

/**
 * One chirp profile: amplitude, sweep from startFreq to endFreq in Hz over durationMs, with
 * wuLenMs of fade-in and cdLenMs of fade-out. order is the respondent slot the profile belongs
 * to (0 for the initiator) and backoff its retry delay.
 */
public class MeasurementParams {
	public int magnitude;
	public int startFreq;
	public int endFreq;
	public int durationMs;
	public int wuLenMs;
	public int cdLenMs;
	public int order;
	public int backoff;

	/**
	 * Takes the values as given, with no range checks. All fields stay public and can be changed
	 * afterwards.
	 */
	public MeasurementParams(int magnitude, int startFreq, int endFreq, int durationMs,
			int wuLenMs, int cdLenMs, int order, int backoff) {
		this.magnitude = magnitude;
		this.startFreq = startFreq;
		this.endFreq = endFreq;
		this.durationMs = durationMs;
		this.wuLenMs = wuLenMs;
		this.cdLenMs = cdLenMs;
		this.order = order;
		this.backoff = backoff;
	}
}
