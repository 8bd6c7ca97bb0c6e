package com.lordedex.gallery.cardboard;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder {
	/**
	 * Coordinates activity with other threads for frame synchronization & pacing.
	 * Only the video decoding threads should call FrameListener methods.
	 * <p>
	 * Note that FrameListener calls might take place on arbitrary threads (not necessarily the
	 * thread that actually instantiated the class implementing FrameListener).  All
	 * synchronization of the player state will be handled by FrameListener.
	 */
	public interface FrameListener {

		// Called when the left eye has its first decoded frame of a pass.
		void onLeftFrameReady();

		// Called when an eye's video duration is known.
		void onDurationKnown(int eye, long duration);
		// Called by left eye with the presentation time of the frame it is about to render.
		void onLeftFrameTime(long time);

		// Called by an eye with the other eye's index, to see if it should bail early.
		boolean isFinished(int eye);

		// Called when the right eye has its first decoded frame of a pass.
		void onRightFrameReady();

		// Called by right eye with the presentation time of the frame it is about to render.
		void onRightFrameTime(long time);

		// Called when the left eye hits end-of-stream.
		void onLeftEndOfStream();
		// Called when the right eye hits end-of-stream.
		void onRightEndOfStream();

		// Called when the left eye has released its frame.
		void onLeftFrameDone();
		// Called when the right eye has released its frame.
		void onRightFrameDone();

		// Called when the left eye has rewound to the beginning (video loop).
		void onLeftRewind();
		// Called when the right eye has rewound to the beginning (video loop).
		void onRightRewind();
	}	

	private int eye;
	private File file;  // Must be readable.
	private Surface surface;
	private boolean looping;
	/**
	 * Volatile because stop() is called from another thread while decode() polls it.
	 */
	private volatile boolean stopRequested;
	FrameListener listener;
	private long durationUs;  // -1 if unknown.
	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	private int width, height;

	public VideoDecoder(int eye, File file, Surface surface, FrameListener listener) {
		this.eye = eye;
		this.file = file;
		this.surface = surface;
		this.listener = listener;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Sets loop mode.  If true, playback will loop forever.
	 */
	public void setLooping(boolean loop) {
		this.looping = loop;
	}
	public int getHeight() {
		return height;
	}

	/**
	 * Asks the player to stop.  Returns without waiting for playback to halt.
	 * <p>
	 * Called from arbitrary thread.
	 */
	public void stop() {
		stopRequested = true;
	}

	/**
	 * Decodes the video stream, sending frames to the surface.
	 * <p>
	 * Does not return until video playback is complete, or we get a "stop" signal.
	 */
	public void decode() throws IOException {
		MediaCodec decoder = null;
		MediaExtractor extractor = null;

		if (!file.canRead()) {
			throw new FileNotFoundException("Unable to read " + file);
		}

		try {
			// Set up a MediaExtractor to read from the source.
			extractor = new MediaExtractor();
			extractor.setDataSource(file.toString());
			int trackIndex = findVideoTrack(extractor);
			if (trackIndex < 0) {
				throw new RuntimeException("No video track found in " + file);
			}
			extractor.selectTrack(trackIndex);
			MediaFormat format = extractor.getTrackFormat(trackIndex);

			// Read the video dimensions and duration.
			width = format.getInteger("width");
			height = format.getInteger("height");

			// -1 marks an unknown duration and is passed to the listener as-is.
			durationUs = format.containsKey("durationUs") ?
					format.getLong("durationUs") : -1;
			listener.onDurationKnown(eye, durationUs);

			// Create a MediaCodec decoder, using the format as a guide to the type
			// of decoder we need.  Then start it running, so we can start dumping
			// data in.
			decoder = MediaCodec.createDecoderByType(format.getString("mime"));
			decoder.configure(format, surface, null, 0);
			decoder.start();

			// Run the decoder loop.  This doesn't return until we hit end-of-stream
			// or something goes wrong.
			decodeLoop(extractor, trackIndex, decoder, listener);
		} finally {
			if (decoder != null) {
				decoder.stop();
				decoder.release();
			}
			if (extractor != null) {
				extractor.release();
			}
		}
	}    
	private static int findVideoTrack(MediaExtractor extractor) {
		int trackCount = extractor.getTrackCount();
		int ret = -1;
		for (int i = 0; i < trackCount; i++) {
			// Check the target track's MIME type to see if this is a video track.
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString("mime");
			if (mime.startsWith("video/")) {
				ret = i;
				break;
			}
		}

		return ret;
	}	
	private void decodeLoop(MediaExtractor extractor, int trackIndex,
			MediaCodec decoder, FrameListener frameListener) {
		if (frameListener == null) {
			return;
		}
		ByteBuffer[] decoderInputs = decoder.getInputBuffers();

		// Decode the file, and again from the start while looping is enabled.
		do {
			boolean inputDone = false;
			boolean outputDone = false;
			long firstInputTimeNsec = -1;
			int frameCount = 0;

			while (!outputDone) {
				if (stopRequested) {
					return;
				}

				// eye ^ 1 maps 0 to 1 and 1 to 0. Once the other eye is done, this eye reports its
				// own end and stops, so the two never drift to different loop passes.
				if (frameListener.isFinished(eye ^ 1)) {
					// The other eye finished decoding the file.  We stop when we reach
					// the end of the file on either eye.
					if (eye == 0) {
						frameListener.onLeftEndOfStream();
						frameListener.onLeftFrameDone();
					} else {
						frameListener.onRightEndOfStream();
						frameListener.onRightFrameDone();
					}
					break;
				}


				// Feed more data to the decoder.
				if (!inputDone) {
					int inputBufIndex = decoder.dequeueInputBuffer(10000);
					if (inputBufIndex >= 0) {
						// Only tracks that some input was queued this pass. It is reset to 0 at
						// the first output, so the frame-ready callback fires once per pass.
						if (firstInputTimeNsec == -1) {
							firstInputTimeNsec = System.nanoTime();
						}

						ByteBuffer inputBuf = decoderInputs[inputBufIndex];

						int chunkSize = extractor.readSampleData(inputBuf, 0);

						if (chunkSize < 0) {
							// End of stream -- send empty frame with EOS flag set.
							decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,
									MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						} else {
							if (extractor.getSampleTrackIndex() != trackIndex) {
								// sample from an unexpected track; it is queued anyway
							}
							long presentationTimeUs = extractor.getSampleTime();

							decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
									presentationTimeUs, 0 /*flags*/);
							frameCount++;
							extractor.advance();
						}
					}
				}

				if (!outputDone) {
					int decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, 10000);
					if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
						// no output available yet
					} else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						// not important for us, since we're using Surface
					} else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						MediaFormat decoderOutputFormat = decoder.getOutputFormat();
					} else if (decoderStatus < 0) {
						throw new RuntimeException(
								"doExtract: inner loop unexpected result from decoder.dequeueOutputBuffer: " +
										decoderStatus);
					} else {  // decoderStatus >= 0
						// Runs on the first output buffer of each pass.
						// onLeftFrameReady/onRightFrameReady may block until the other eye also
						// has a frame.
						if (firstInputTimeNsec != 0) {
							long nowNsec = System.nanoTime();
							firstInputTimeNsec = 0;
							if (eye == 0) {
								frameListener.onLeftFrameReady();
							} else {
								frameListener.onRightFrameReady();
							}
						}

						if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							outputDone = true;
							if (eye == 0) {
								frameListener.onLeftEndOfStream();
							} else {
								frameListener.onRightEndOfStream();
							}
						}

						// Zero-size buffers, such as the EOS marker, are released without
						// rendering and are not paced.
						boolean doRender = (bufferInfo.size != 0);

						// As soon as we call releaseOutputBuffer, the buffer will be forwarded
						// to the surface.
						if (doRender) {
							if (eye == 0) {
								// Pacing sleeps here, before release, so the frame reaches the
								// surface at its scheduled time.
								frameListener.onLeftFrameTime(bufferInfo.presentationTimeUs);
							} else {
								frameListener.onRightFrameTime(bufferInfo.presentationTimeUs);
							}
						}

						decoder.releaseOutputBuffer(decoderStatus, doRender);
						if (eye == 0) {
							frameListener.onLeftFrameDone();
						} else {
							frameListener.onRightFrameDone();
						}
					}
				}
			}

			// Rewind
			// Tell the extractor to seek to frame zero.  The extractor might keep
			// pumping out stale buffers, so flush the decoder after the extractor
			// goes quiet.  Note the flush() must happen *after* the last releaseOutputBuffer().
			extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			decoder.flush();
			if (eye == 0) {
				frameListener.onLeftRewind();
			} else {
				frameListener.onRightRewind();
			} 
		} while (looping);
	}	
}
