package com.lordedex.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.lordedex.encoder.MuxerWriter;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes interleaved 16-bit PCM to AAC with MediaCodec. A second thread drains the encoded output
 * into one MuxerWriter track. The order of use is start(), startSession(), encodeSamples() calls,
 * then finish(). After that, recreateEncoder() or release().
 */
public class RecordCallback {
	// encoder states
	private int stateIdle = 0;
	private int stateStarted = 1;
	private int stateStopping = 2;
	/**
	 * Written by startSession() and finish() on the caller's thread and read by encodeSamples().
	 * Idle drops input. Stopping turns the next buffer into end of stream.
	 */
	private volatile int state;

	// for counting samples sent to the encoder
	private int sampleCount;
	
	// encoder input buffers
	private ByteBuffer[] inputBuffers = null;
	
	// the stream's timeline offset in microseconds
	private long ptsOffsetUs = Long.MAX_VALUE;
	
	// the stream's start time in microseconds
	private long startTimeUs = Long.MAX_VALUE;
	
	// silence at the start of the stream, followed by a linear fade in,
	// both 0.5s long (sampleRate*millisecond/1000)
	private int fadeInSamples;
	private int fadeLength;

	// audio media format
	private MediaFormat format;
	
	// audio encoder codec
	private MediaCodec codec;

	private Thread drainThread = null;
	
	// media muxer writer
	private MuxerWriter muxer;
	
	/**
	 * constructor.
	 * @param context
	 */
	public RecordCallback(Context context) {
		// Defaults used when the platform reports no usable output rate.
		int sampleRate = 44100;
		int aacChannelCount = 2;	// stereo
		int aacBitrate = 128000;	// 128k
		int aacMaxInputSize = 0;
		
		// retrieve output sample rate
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		String samplerateString = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
		
		// Integer.parseInt also throws NumberFormatException on null, so a missing property keeps
		// 44100.
		try {
			sampleRate = Integer.parseInt(samplerateString);
		} catch (NumberFormatException e) {}

		// 2s of buffer
		aacMaxInputSize = sampleRate * 2000/1000;
		// These counts are per frame, not per short. At 48000 Hz that is 24000 frames of silence,
		// then 24000 frames of ramp.
		fadeInSamples = sampleRate * 500 / 1000;
		fadeLength = sampleRate * 500 / 1000;

		// create aac media format
		format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, aacChannelCount);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, aacMaxInputSize);
		format.setInteger(MediaFormat.KEY_BIT_RATE, aacBitrate);

		// create codec
		try {
			codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		} catch (IOException e) {
			FirebaseCrash.report(e);
		}
	}

	/**
	 * release the current encoder, if any, and create a new one.
	 */
	public void recreateEncoder() {
		if ( codec != null ) {
			codec.stop();
			codec.release();
			codec = null;
		}
		
		try {
			codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		} catch (IOException e) {
			FirebaseCrash.report(e);
		}
	}
	
	/**
	 * signal start of a new stream.
	 */
	public void startSession(long ptsOffsetUs) {
		// The start time is on the elapsedRealtime clock in microseconds. Comparisons in
		// encodeSamples() only hold if captureTimeUs uses the same clock. The state is set last, so
		// the audio thread that sees it started also sees the offsets.
		this.ptsOffsetUs = ptsOffsetUs;
		this.startTimeUs = SystemClock.elapsedRealtimeNanos()/1000;
		this.state = stateStarted;
	}

	/**
	 * process pcm audio data.
	 */
	public synchronized void encodeSamples(short[] samples, long captureTimeUs) {
		if ( state != stateIdle ) {
			int inputBufferIndex;

			ByteBuffer inputBuffer;
	
			int eos = 0;
			long ptsUs = 0;
			
			int start = 0;
			
			// After finish() this call queues its data with the end-of-stream flag and drops back
			// to idle, so every later call is ignored.
			if ( state != stateStarted ) {
				state = stateIdle;	// end of stream!
				eos = 1;
			}
			
			// samples captured before the session start time are dropped;
			// data captured 0.5s or more before it is ignored altogether
			
			if ( captureTimeUs > startTimeUs ) {
				// keep all samples
				ptsUs = ptsOffsetUs + (captureTimeUs - startTimeUs);
			} else if ( (captureTimeUs + 500000) > startTimeUs ) {
				// skip the part that is earlier than start time
				int skippedSamples = (int) AudioEngine.getInstance().microsToSamples(startTimeUs-captureTimeUs);
				
				// start indexes shorts, so each skipped frame counts twice, once per stereo
				// channel. It ends at the block's end, so a block wholly skipped is queued empty.
				start = Math.min(skippedSamples*2, samples.length);
				ptsUs = ptsOffsetUs;
			} else {
				return;
			}
			
			try {
				// Waits up to 0.5 s. If no input buffer frees up, this block of samples is
				// dropped.
				inputBufferIndex = codec.dequeueInputBuffer(500000);
				
				if ( inputBufferIndex >= 0 ) {
					// The array comes from start(), so start() must have run with this codec.
					inputBuffer = inputBuffers[inputBufferIndex];
					inputBuffer.clear();
					
					for ( int i = start; i < samples.length; i++ ) {
						// sampleCount counts shorts and is reset only in start(), so index is the
						// frame number within the whole stream. At 44100 Hz, frames 0 to 22049 are
						// zeroed and frame 33075 plays at half level.
						int index = sampleCount/2;

						//calculate a linear curve to increase the percentage of volume to full volume
						if (index < fadeInSamples) {
			     			inputBuffer.putShort((short) 0);
						} else if (index < (fadeInSamples + fadeLength)) {
			     			index -= fadeInSamples;
			     			float level = ((float)index/(float)fadeLength);
			     			inputBuffer.putShort((short) (samples[i] * level));
			     		} else {
			     			inputBuffer.putShort(samples[i]);
			     		}
						
						sampleCount++;
					}
					
					if ( eos == 0 ) {
						// Size is in bytes: two per short, counted from start.
						codec.queueInputBuffer(inputBufferIndex, 0, (samples.length-start)*2, ptsUs, 0);
					} else {
						codec.queueInputBuffer(inputBufferIndex, 0, (samples.length-start)*2, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					}
				}
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
		}
	}

	/**
	 * Resets the per-stream fields and leaves the state idle, so input is ignored until
	 * startSession(). Returns false if configure or start throws. The codec must be in its
	 * unconfigured state.
	 */
	public boolean start(MuxerWriter muxer) {
		this.muxer = muxer;
		state = stateIdle;
		ptsOffsetUs = Long.MAX_VALUE;
		startTimeUs = Long.MAX_VALUE;
		sampleCount = 0;

		// configure codec
		try {
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();

			// get input buffers, must be called after start
		    inputBuffers = codec.getInputBuffers();
		} catch ( Exception e ) {
			FirebaseCrash.report(e);
			return false;
		}
		
		// create output drainer
	    drainThread = new Thread(new OutputDrainer(), "a");
	    drainThread.start();

	    // set record callback
	    AudioEngine.getInstance().setRecordCallback(this);
	    
		// Always true once configuration succeeded.
		return true;
	}
	
	/**
	 * release audio encoder codec
	 */
	public void release() {
		if ( codec != null ) {
			codec.stop();
			codec.release();
			codec = null;
		}
	}
	
	/**
	 * Blocks until the drainer sees end of stream or gives up. The end-of-stream flag is only sent
	 * if encodeSamples() is called again after this.
	 */
	public void finish() {
		// signal encoder that we are reaching end of stream
		state = stateStopping;
		
		// join the encoding thread
		try {
			// The record callback is cleared only after the drainer has exited.
			drainThread.join();
		} catch (InterruptedException e) {
			FirebaseCrash.report(e);
		}
		
		// clear record callback
		AudioEngine.getInstance().clearRecordCallback();
	}
	
	/**
	 * Runs until end of stream, a codec state error, or too many empty waits.
	 */
	private class OutputDrainer implements Runnable {
		int retryCount = 0;
		private int muxerTrack = -1;

		// info of the current output buffer
		private MediaCodec.BufferInfo bufferInfo = null;

		@Override
		public void run() {
			int outputBufferIndex = 0;
			ByteBuffer encodedData = null;
			
			// These are the legacy buffer arrays. They must be refetched on
			// INFO_OUTPUT_BUFFERS_CHANGED or indexes point into stale buffers.
			ByteBuffer[] outputBuffers = codec.getOutputBuffers();
			
			bufferInfo = new MediaCodec.BufferInfo();
			
			do {
				try {
					outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 500000);
				} catch (IllegalStateException e) {
					FirebaseCrash.report(e);
					break;
				}

				// retryCount is reset by each output buffer, so the twelfth 0.5 s timeout in a row
				// ends the loop, about 6 s without output.
				if ( outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER ) {
					// no output available yet
					if ( retryCount++ > 10 ) {
						FirebaseCrash.report(new Exception("exceeding max retries for output, give up!"));
						break;
					}
				} else if ( outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ) {
					// outputBuffers changed, get for future use
					outputBuffers = codec.getOutputBuffers();
				} else if ( outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ) {
					// should happen before receiving buffers, and should happen only once!
					if ( muxer.isStarted() )
						FirebaseCrash.report(new Exception("format changed twice"));
					
					MediaFormat newFormat = codec.getOutputFormat();
					// muxerTrack stays -1 until this runs, and encoded data arriving before it is
					// reported rather than written.
					muxerTrack =  muxer.addTrack(false, newFormat);
				} else if ( outputBufferIndex < 0 ) {
					// outputBufferIndex is a bogus result
					FirebaseCrash.report(new Exception("unexpected result from encoder.dequeueOutputBuffer"));
				} else {
                    retryCount = 0;
                    encodedData = outputBuffers[outputBufferIndex];
                    if (encodedData == null) {
        				FirebaseCrash.report(new Exception("encodedData is null!"));
                    }

                    // Config data also travels in the output format passed to addTrack, so it is
                    // not written as a sample.
                    if ( (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 ) {
                        // codec config data, ignore it!
                        bufferInfo.size = 0;
                    }
                    
                    if ( bufferInfo.size != 0 ) {
                        // Restricts the buffer to the valid bytes before handing it to the muxer.
                        encodedData.position(bufferInfo.offset);
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);

                        if ( muxer.isStarted() ) {
                           	if ( muxerTrack != -1 ) {
                        		muxer.writeSampleData(muxerTrack, encodedData, bufferInfo);
                        	} else {
                        		FirebaseCrash.report(new Exception("have encoded data but muxer not ready!"));
                        	}
                        } else {
                        	FirebaseCrash.report(new Exception("have encoded data but muxer not started!"));
                         }
                    }
                    
                    // Every dequeued index must be returned, whether or not it was written, or the
                    // codec runs out of output buffers.
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                    
                    // Checked after the release so the final buffer is also returned.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    	// all done!
                    	break;
                    }
				}
			} while ( true );
		}
	}		
}
