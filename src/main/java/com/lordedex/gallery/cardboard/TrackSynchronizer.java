package com.lordedex.gallery.cardboard;

/**
 * Ensures that the playback of a pair of video tracks stay in sync and keeps
 * the frame rate.
 */
public class TrackSynchronizer implements VideoDecoder.FrameListener {

	private final Object readyLock = new Object();
	private final Object doneLock = new Object();
	private long[] trackPts = new long[2];
	private long[] startTimesUs = new long[2];
	private long[] fixedDelayUs = new long[2];
	private boolean[] readyFlags = new boolean[2];
	private boolean[] doneFlags = new boolean[2];
	private long[] durationsUs = new long[2]; // Track duration per eye.
	private int delayMs;
	private float syncFactor;

	private void paceFrame(int eye, long ptsUsec) {
		// A start time of 0 means the first frame since reset. The configured delay is applied
		// once, to the right eye if positive or to the left eye if negative, then the wall-clock
		// and PTS anchors are set.
		if (startTimesUs[eye] == 0) {
			if (eye == 1 && delayMs > 0) {
				try {
					Thread.sleep(delayMs);
				} catch (InterruptedException ie) {}
			} else if (eye == 0 && delayMs < 0) {
				try {
					Thread.sleep(-delayMs);
				} catch (InterruptedException ie) {}
			}
			startTimesUs[eye] = System.nanoTime() / 1000;
			trackPts[eye] = ptsUsec;
		} else {
			long relPtsUsec;

			// fixedDelayUs is only ever cleared here, so this branch uses the actual PTS step.
			if (fixedDelayUs[eye] != 0) {
				relPtsUsec = fixedDelayUs[eye];
			} else {
				relPtsUsec = ptsUsec - trackPts[eye];
			}

			// Backward timestamps don't wait. Jumps over 10 s are capped to 5 s so a gap can't
			// stall playback.
			if (relPtsUsec < 0) {
				relPtsUsec = 0;
			} else if (relPtsUsec != 0 && relPtsUsec > 10000000) {
				relPtsUsec = 5000000;
			}
			long desiredUsec = startTimesUs[eye] + relPtsUsec;
			long nowUsec = System.nanoTime() / 1000;
			// Sleeps in slices of at most 0.5 s until within 100 us of the target. E.g. a 1.2 s
			// wait takes three sleeps.
			while (nowUsec < (desiredUsec - 100)) {
				long sleepTimeUsec = desiredUsec - nowUsec;
				if (sleepTimeUsec > 500000) {
					sleepTimeUsec = 500000;
				}
				try {
					Thread.sleep(sleepTimeUsec / 1000, (int) (sleepTimeUsec % 1000) * 1000);
				} catch (InterruptedException ie) {}

				nowUsec = System.nanoTime() / 1000;
			}
			// The anchors advance by the step just waited, so later frames are timed relative to
			// this one.
			startTimesUs[eye] += relPtsUsec;
			trackPts[eye] += relPtsUsec;
		}

		updateScale();
	}

	private void signalReady(int eye) {
		// Both eyes share readyLock. The first to arrive waits and the second notifies. The flags
		// are set and read under the lock, so the second always finds the first waiting.
		synchronized(readyLock) {
			readyFlags[eye] = true;
			if (!readyFlags[eye^1]) {
				// other eye isn't ready yet, wait for them
				try {
					readyLock.wait();
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				readyLock.notify();
			}
		}
	}

	private void markDone(int eye) {
		doneFlags[eye] = true;
	}

	/**
	 * Only acts after this eye hit end-of-stream. It waits for the other eye to finish too, or
	 * wakes it if it already has. The flags are read under doneLock, so the other eye's notify
	 * cannot fall between this eye's check and its wait.
	 */
	private void waitForDone(int eye) {
		synchronized(doneLock) {
			if (doneFlags[eye]) {
				if (doneFlags[eye^1]) {
					doneLock.notify();
				} else {
					try{
						doneLock.wait();
					} catch (InterruptedException e){
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void resetTrack(int eye) {
		trackPts[eye] = 0;
		startTimesUs[eye] = 0;
		fixedDelayUs[eye] = 0;
		readyFlags[eye] = false;
		// Clears both done flags even when resetting one eye, so a rewind by either eye drops the
		// other's finished state.
		doneFlags[0] = doneFlags[1] = false;
	}		

	/**
	 * Ramps the factor 0->1 over the first 500 ms and 1->0 over the last 500 ms of the shorter
	 * track. E.g. at 250 ms it is 0.5, and 100 ms before the end it is 0.2.
	 */
	private void updateScale() {
		int ptsMs;
		int durMs;
		syncFactor = 1.0f;
		// Can use either video's tp ... pick the larger one
		ptsMs = (int) (Math.max(trackPts[0], trackPts[1]) / 1000);
		durMs = (int) (Math.min(durationsUs[0], durationsUs[1]) / 1000);
		if (ptsMs <= 500) {
			// start gradual time scaling
			syncFactor = (float)ptsMs/500.0f;
			syncFactor = Math.min(syncFactor, 1.0f);
		} else if (ptsMs >= (durMs - 500)) {
			// scale down towards the end
			syncFactor = (float)(durMs - ptsMs)/500.0f;
			syncFactor = Math.min(syncFactor, 1.0f);
		}
	}

	@Override
	public void onLeftFrameReady() {
		signalReady(0);
	}

	@Override
	public void onDurationKnown(int eye, long duration) {
		durationsUs[eye] = duration;
	}

	@Override
	public void onLeftFrameTime(long time) {
		paceFrame(0, time);
	}

	@Override
	public boolean isFinished(int eye) {
		return doneFlags[eye];
	}

	@Override
	public void onRightFrameReady() {
		signalReady(1);
	}
	/**
	 * Changing the delay resets both tracks, so the delay is applied again at the next first
	 * frame.
	 */
	public void setDelay(int delayMs) {
		this.delayMs = delayMs;
		resetTrack(0);
		resetTrack(1);
	}
	@Override
	public void onRightFrameTime(long time) {
		paceFrame(1, time);
	}
	@Override
	public void onLeftEndOfStream() {
		markDone(0);
	}
	@Override
	public void onRightEndOfStream() {
		markDone(1);
	}
	@Override
	public void onLeftFrameDone() {
		waitForDone(0);
	}
	@Override
	public void onRightFrameDone() {
		waitForDone(1);
	}
	@Override
	public void onLeftRewind() {
		resetTrack(0);
	}
	@Override
	public void onRightRewind() {
		resetTrack(1);
	}

	public float getSyncFactor() {
		return syncFactor;
	}
}
