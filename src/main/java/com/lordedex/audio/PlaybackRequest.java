package com.lordedex.audio;

import android.os.Handler;
import android.os.SystemClock;

import com.lordedex.engine.NativeEngine;

import java.util.ArrayList;

/**
 * The constructor starts a worker thread. In index mode it runs runRespondentLoop, otherwise
 * runInitiatorLoop on the engine's channel. All results reach AudioEngine.forwardRequest on the
 * handler's thread.
 */
public class PlaybackRequest {

    /**
     * 
     * @param startDelayMs delay before the index mode loop starts, in milliseconds
     */
    public PlaybackRequest(int startDelayMs) {
    	// Must be called on a thread with a Looper, because the no-argument Handler binds to the
    	// current thread's Looper.
    	this.startDelayMs = startDelayMs;
    	
		// create the handler for the worker thread to talk to UI thread
		this.handler = new Handler();
		
		Runnable worker = new Runnable() {
			@Override
			public void run() {
				if (AudioEngine.getInstance().isIndexMode()) {
					PlaybackRequest.this.runRespondentLoop();
				} else {
					PlaybackRequest.this.runInitiatorLoop(AudioEngine.getInstance().getChannel());
				}
			}
		};
    	
		// create worker thread
		running = true;
		// Set before the thread starts, so the first loop check sees them.
		stopRequested = false;
		retryCount = 0;
		workerThread = new Thread(worker);
		workerThread.start();
    }
    
	/**
	 *
	 * initiator states
	 */
	public enum InitiatorState {
		/**
		 * waiting for the initiator chirp
		 */
		WAIT_INITIATOR,

		/**
		 * playing silence until it is this profile's turn
		 */
		PLAY_RESPONDENT,

		/**
		 * detecting the respondent chirp
		 */
		PROCESS_RESPONDENT,
	}
    
	/**
	 * Listens for the chirp on channel 0 and measures it. It then stays silent until this
	 * profile's slot, detects the answer in a 300 ms window, and posts one result. capturedShorts
	 * must hold the found blocks plus the latency read.
	 */
	private void runInitiatorLoop(int profileIndex) {
		int blockSize = AudioEngine.getInstance().getBlockSize();
		int rawPlayBlockLen = AudioEngine.getInstance().getPlayBlockLen();
		int sampleRate = AudioEngine.getInstance().getSampleRate();
		double gain = AudioEngine.getInstance().getVolume();

		int readOffset = 0;
		int chunkCount;
		int capturedSamples = 0;
		int respondentSilence = 0;
		MeasurementPair initiator = null;		
		
		// note: reading capture buffer retrieves 16-bit at a time, 
		// so need to allocate twice the size!
        short[] capturedShorts = new short[2*blockSize];
        
		// response time out, in milliseconds
		int responseTimeout = RESPONSE_TIME_OUT_MS;

        long timeUs = 0;
        
        boolean validPosition = false;
		boolean success = false;
		int totalCapturedSamples = 0;
		
		InitiatorState state = InitiatorState.WAIT_INITIATOR;

		// start audio recording
		AudioEngine.getInstance().startRecording();

		// stopRequested is only seen between passes, so stop() also waits for any blocking read in
		// progress.
		while (running&!stopRequested) {
			switch (state) {
				case WAIT_INITIATOR:
				{
			        SearchResult searchResult = new SearchResult();

					// The timeout shrinks as audio is consumed, so retries share the 5000 ms
					// budget.
					success = captureChunks(0, capturedShorts, searchResult, responseTimeout, 0);

					chunkCount = searchResult.getChunkCount();
					readOffset = searchResult.getFirstIndex();
					timeUs = searchResult.getTimeUs();
					
					// counts samples discarded before the chunk was found
					totalCapturedSamples += readOffset*rawPlayBlockLen;

					// running is cleared, so continue ends the loop after the failure is posted.
					if ( !success ) {
						// timed out, stop and report failure
						running = false;
						handler.post(new Runnable() {
							@Override
							public void run() {
								AudioEngine.getInstance().forwardRequest(profileIndex, 0, null, null);
							}
						});
						continue;
					}
					
					// readOffset counts blocks here. With 10 blocks of 441 samples at 44100 Hz,
					// 100 ms is deducted.
					responseTimeout = responseTimeout - (readOffset*rawPlayBlockLen*1000/sampleRate);
						
					// Only the first detection attempt sets the offset. Retries keep it.
					if ( !validPosition ) {
						AudioEngine.getInstance().setOffset(chunkCount*rawPlayBlockLen, readOffset*rawPlayBlockLen, timeUs);
					}

					// keep recording for the latency plus two and a half blocks
					int latencySilenceDur = (NativeEngine.getInstance().getLatency(0) - 
							chunkCount*rawPlayBlockLen +
							rawPlayBlockLen*5/2);

					// Appends after the copied blocks. Offsets and lengths are in shorts, two per
					// sample.
					AudioEngine.getInstance().readRecord(capturedShorts,
							2*chunkCount*rawPlayBlockLen,
							2*latencySilenceDur);
				
					// From here capturedSamples counts samples, not blocks.
					capturedSamples = latencySilenceDur + chunkCount*rawPlayBlockLen;

					// update timeout according actual length of latency playback
					responseTimeout = responseTimeout - (latencySilenceDur*1000/sampleRate);

					// detect signal
					success = NativeEngine.getInstance().detectSignal(0, gain, false, capturedShorts, 2*capturedSamples);
						
					// The failed capture is added to the total so later positions stay relative to
					// the start of recording.
					if ( !success ) {
						// go back to capture to get a fresh set
						state = InitiatorState.WAIT_INITIATOR;
						validPosition = true;
						totalCapturedSamples += capturedSamples;
						continue;
					}

					// calculate results
					initiator = new MeasurementPair(-1);
					
					// getPositions returns the live array, so readOffset is read before the total
					// is added below. It takes channel 0's position, or channel 1's if channel 0
					// found nothing.
					int [] result = initiator.getPositions();
					if(result[0] != -1) {
						readOffset = result[0];
					} else {
						readOffset = result[1];
					}
					
					// fix the positions so that they are based on total capture
					if ( initiator.positions[0] != -1 )
						initiator.positions[0] += totalCapturedSamples;
					if ( initiator.positions[1] != -1 )
						initiator.positions[1] += totalCapturedSamples;
						
					// Absolute sample position of the detected chirp.
					AudioEngine.getInstance().setDelayCompensation(readOffset + totalCapturedSamples);
				    
					SettingsTables.mixSamples(
							false,
							NativeEngine.getInstance().getMixBlock(true),
							NativeEngine.getInstance().getMixBlock(false),
							1);
						
					SettingsTables.mixFourSamples(
							false,
							NativeEngine.getInstance().getFirstPair(true),
							NativeEngine.getInstance().getSecondPair(true),
							NativeEngine.getInstance().getFirstPair(false),
							NativeEngine.getInstance().getSecondPair(false),
							1);
						
					SettingsTables.writeBlock(false, NativeEngine.getInstance().getOutputBlock());

					SettingsTables.setTableValue(
							false,
							1,
							true,
							initiator.positions[0]);
						
					SettingsTables.setTableValue(
							false,
							1,
							false,
							initiator.positions[1]);

					SettingsTables.setSecondaryValue(
							false,
							1,
							true,
							initiator.endPositions[0]);

					SettingsTables.setSecondaryValue(
							false,
							1,
							false,
							initiator.endPositions[1]);

					// In PLAY_RESPONDENT the silence is measured from the detected chirp start. At
					// 44100 Hz for profile 2 it is 44100 + 13230 samples, minus the samples
					// already captured past readOffset.
					state = InitiatorState.PLAY_RESPONDENT;
				}
				// fall through

				case PLAY_RESPONDENT:
					// register the given profile to be played
					AudioEngine.getInstance().requestBlock(profileIndex);

					// each earlier profile takes 300ms after the silence period
					respondentSilence = sampleRate * SILENCE_DUR_MS / 1000 +
							(profileIndex-1)*300*sampleRate/1000 -
							(capturedSamples - readOffset);

					// reading capture buffer will pause the right amount of time for us
					playSilence(respondentSilence);

					state = InitiatorState.PROCESS_RESPONDENT;
					// fall through
					
				case PROCESS_RESPONDENT:
				{
					// Brings the total up to the start of the 300 ms answer window.
					totalCapturedSamples += capturedSamples + respondentSilence;
					
					// get 300ms of recorded chirp audio data
					int chirpLen = sampleRate * 300 / 1000;
						
					AudioEngine.getInstance().readRecord(capturedShorts, 0, 2*chirpLen);

					// correlate the sample
					success = NativeEngine.getInstance().detectSignal(profileIndex, gain, true, capturedShorts, 2*chirpLen);
					
					if ( success ) {
						// Reads the native results of the detectSignal call just made, so no other
						// detection may run in between.
						MeasurementPair respondent = new MeasurementPair(-1);

						SettingsTables.mixSamples(
								false,
								NativeEngine.getInstance().getMixBlock(true),
								NativeEngine.getInstance().getMixBlock(false),
								2);
						
						SettingsTables.mixFourSamples(
								false,
								NativeEngine.getInstance().getFirstPair(true),
								NativeEngine.getInstance().getSecondPair(true),
								NativeEngine.getInstance().getFirstPair(false),
								NativeEngine.getInstance().getSecondPair(false),
								2);

						// These table values are taken before the total is added, so they are
						// relative to the 300 ms window.
						SettingsTables.setTableValue(
								false,
								2,
								true,
								respondent.positions[0]);
						
						SettingsTables.setTableValue(
								false,
								2,
								false,
								respondent.positions[1]);

						// fix the positions so that they are based on total capture
						if ( respondent.positions[0] != -1 )
							respondent.positions[0] += totalCapturedSamples;
						if ( respondent.positions[1] != -1 )
							respondent.positions[1] += totalCapturedSamples;
						
						// Final copies for the posted Runnable.
						final MeasurementPair initiator_ = initiator;
						final MeasurementPair respondent_ = respondent;
						
						// call back UI thread with the measurements for initiator and respondent
						handler.post(new Runnable() {
							@Override
							public void run() {
								AudioEngine.getInstance().forwardRequest(profileIndex, 0, initiator_, respondent_);
							}
						});
					} else {
						// call back UI thread with failure
						handler.post(new Runnable() {
							@Override
							public void run() {
								AudioEngine.getInstance().forwardRequest(profileIndex, 0, null, null);
							}
						});

						SettingsTables.mixPair(
								false,
								NativeEngine.getInstance().getMixBlock(true),
								NativeEngine.getInstance().getMixBlock(false),
								2);
					}

					// One attempt only. The loop ends whether or not the answer was found.
					running = false;
					break;
				}
			}
		}
		
		// make sure notification event is again at the idle state
		AudioEngine.getInstance().updateNotificationPeriod();
	}
    
    /**
     * capture one block at a time until a chunk of the given channel is found
     * or the time out is used up
     * @param channel
     * @param capturedShorts receives the blocks from the found chunk on
     * @param searchResult
     * @param responseTimeout in milliseconds
     * @param startBlock first block to search in
     * @return true if a chunk was found
     */
    private boolean captureChunks(int channel, short[] capturedShorts, SearchResult searchResult, int responseTimeout, int startBlock) {
        boolean success = false;
        
		int blockIndex = 0;

    	int sampleRate = AudioEngine.getInstance().getSampleRate();
    	int rawPlayBlockLen = AudioEngine.getInstance().getPlayBlockLen();

        // Whole blocks that fit in the timeout. 44100 * 5000 / 1000 / 441 gives 500. Below one
        // block nothing is read and searchResult keeps its -1 defaults.
        int totalChunks = sampleRate*responseTimeout/1000/rawPlayBlockLen;
        if(totalChunks < 1) {
        	return success;
        }
        
        int startIndex = -1;
        
        // All blocks are allocated up front. 500 blocks of 882 shorts come to 441000 shorts.
        short[][] allChunks = new short[totalChunks][2*rawPlayBlockLen];
        for (blockIndex = 0; blockIndex < totalChunks; blockIndex++) {
            AudioEngine.getInstance().readRecord(allChunks[blockIndex], 0, 2*rawPlayBlockLen);
            
            // The stored value is microseconds.
            if(blockIndex == 0) {
            	// use the first block as time reference
            	searchResult.setTimeUs(SystemClock.elapsedRealtimeNanos()/1000);
            }

            if(blockIndex >= startBlock) {
            	// findChunk may return an earlier block than the current one. The break keeps
            	// blockIndex on the block where the match was seen.
            	startIndex = NativeEngine.getInstance().findChunk(channel, allChunks[blockIndex], blockIndex, 2*rawPlayBlockLen);
            
            	if ( startIndex != -1 ) {
            		break;
            	}
            }
        }
        
        if ( startIndex != -1 ) {
        	// Copies blocks startIndex through blockIndex inclusive, so capturedShorts must hold
        	// all of them.
        	for(int i = startIndex; i <= blockIndex; i++) {
        		System.arraycopy(allChunks[i], 0, capturedShorts, 2*(i-startIndex)*rawPlayBlockLen, 2*rawPlayBlockLen);
        	}
        	success = true;
            // Inclusive count. A start at 3 found at block 5 gives 3.
            searchResult.setChunkCount(blockIndex-startIndex+1);
            searchResult.setFirstIndex(startIndex);
        } else {
        	// On a miss the whole capture goes to processBlock. firstIndex is set to totalChunks
        	// so callers count every block as passed.
        	short[]shortBuffer = new short[2*rawPlayBlockLen*totalChunks];
        	for(int i = 0; i < totalChunks; i++) {
        		System.arraycopy(allChunks[i], 0, shortBuffer, 2*i*rawPlayBlockLen, 2*rawPlayBlockLen);
        	}
            SettingsTables.processBlock(shortBuffer);
            searchResult.setChunkCount(0);
            searchResult.setFirstIndex(totalChunks);
        }
        
        return success;
    }
    
	/**
	 *
	 * round states
	 */
	public enum RoundState {
		/**
		 * playing the initiator chirp and detecting it
		 */
		PLAY_INITIATOR,

		/**
		 * waiting for the respondents to play their chirps
		 */
		WAIT_RESPONDENTS,

		/**
		 * detecting the respondent chirps
		 */
		PROCESS_RESPONDENTS,
	}
	
	/**
	 * Plays the chirp on channel 0, waits, then reads one 300 ms window per profile. Rounds repeat
	 * until every profile is found or retries run out.
	 */
	private void runRespondentLoop() {
		int blockSize = AudioEngine.getInstance().getBlockSize();
		int rawPlayBlockLen = AudioEngine.getInstance().getPlayBlockLen();
		int sampleRate = AudioEngine.getInstance().getSampleRate();
    	double gain = AudioEngine.getInstance().getVolume();

		int readOffset = 0;
		int pauseDur;
		int capturedSamples = 0;
		int chirpsDur;
		int respondentSilence = 0;

    	int profileCount = AudioEngine.getInstance().getProfileCount();
		boolean[] pairProcessed = new boolean[profileCount];
		
        short[] capturedShorts = new short[2*blockSize];
        
        int totalCapturedSamples = 0;
		
		RoundState state = RoundState.PLAY_INITIATOR;

		MeasurementPair initiator = null;		
		
		ArrayList <MeasurementPair>respondents = new ArrayList <MeasurementPair>(profileCount);
		// Holds profileCount + 1 entries. Only the first profileCount, at profileIndex - 1, are
		// filled.
		for(int i = 0; i <= profileCount; i++) {
			respondents.add(i, null); 
		}

		// wait for the start delay
		try {
			// An interrupt here returns before recording starts or the notification period is
			// reset.
			Thread.sleep(startDelayMs);
		} catch (InterruptedException e) {
			return;
		}

		// start recording
		AudioEngine.getInstance().startRecording();
							
		while (running&!stopRequested) {
			switch (state) {
				case PLAY_INITIATOR:
				{
					AudioEngine.getInstance().requestBlock(0);
					
				    SearchResult searchResult = new SearchResult();

					boolean found = captureChunks(0, capturedShorts, searchResult, 1000, 0);

					// This is a block count until it is converted below.
					capturedSamples = searchResult.getChunkCount();
					readOffset = searchResult.getFirstIndex();
					long timeUs = searchResult.getTimeUs();
					
					// counts samples discarded before the chunk was found
					totalCapturedSamples += readOffset*rawPlayBlockLen;
					
					// retryCount is a field reset only in the constructor, so only the first pass
					// sets the offset.
					if ( retryCount == 0 ) {
						AudioEngine.getInstance().setOffset(capturedSamples*rawPlayBlockLen, readOffset*rawPlayBlockLen, timeUs);
					}

					// The break exits only the switch, and the end-of-pass check adds one more
					// retry. Two failed detections reach 4, which gives up.
					if ( !found ) {
						state = RoundState.PLAY_INITIATOR;
						this.retryCount++;
						break;
					}

					// keep recording for the latency plus two and a half blocks
					pauseDur = NativeEngine.getInstance().getLatency(0) - 
							capturedSamples*rawPlayBlockLen +
							rawPlayBlockLen*5/2;

					AudioEngine.getInstance().readRecord(capturedShorts,
							2*capturedSamples*rawPlayBlockLen,
							2*pauseDur);
					
					// Converts to samples: the found blocks plus the latency read.
					capturedSamples = capturedSamples*rawPlayBlockLen + pauseDur;

					boolean isPositionOk = NativeEngine.getInstance().detectSignal(0, gain, true, capturedShorts, 2*capturedSamples);
                    
					if(!isPositionOk) {
						// reset state and retry
						state = RoundState.PLAY_INITIATOR;
						this.retryCount++;
						
						totalCapturedSamples += capturedSamples;

						SettingsTables.mixPair(
								true,
								NativeEngine.getInstance().getMixBlock(true),
								NativeEngine.getInstance().getMixBlock(false),
								1);
						
						break;
					}

					// calculate results
					initiator = new MeasurementPair(-1);
					
					int [] result = initiator.getPositions();
					if(result[0] != -1) {
						readOffset = result[0];
					} else {
						readOffset = result[1];
					}
					
					// fix the positions so that they are based on total capture
					if ( initiator.positions[0] != -1 )
						initiator.positions[0] += totalCapturedSamples;
					if ( initiator.positions[1] != -1 )
						initiator.positions[1] += totalCapturedSamples;
						
					AudioEngine.getInstance().setDelayCompensation(readOffset + totalCapturedSamples);

					SettingsTables.mixSamples(
							true,
							NativeEngine.getInstance().getMixBlock(true),
							NativeEngine.getInstance().getMixBlock(false),
							1);
						
					SettingsTables.mixFourSamples(
							true,
							NativeEngine.getInstance().getFirstPair(true),
							NativeEngine.getInstance().getSecondPair(true),
							NativeEngine.getInstance().getFirstPair(false),
							NativeEngine.getInstance().getSecondPair(false),
							1);

					SettingsTables.setTableValue(
							true,
							1,
							true,
							initiator.positions[0]);
						
					SettingsTables.setTableValue(
							true,
							1,
							false,
							initiator.positions[1]);

					state = RoundState.WAIT_RESPONDENTS;
				}
				// fall through

				case WAIT_RESPONDENTS:
					// This subtracts samples already captured past the detected chirp start from
					// the 1000 ms silence.
					respondentSilence = sampleRate * SILENCE_DUR_MS / 1000 -
							(capturedSamples-readOffset);

					playSilence(respondentSilence);
					
					state = RoundState.PROCESS_RESPONDENTS;
					// fall through

				case PROCESS_RESPONDENTS:
				{
					totalCapturedSamples += capturedSamples + respondentSilence;
					
					// each respondent chirp takes 300ms
					chirpsDur = sampleRate * 300 / 1000;
					// Stored as the timestamp of each respondent pair found this round.
					long actualStart = AudioEngine.getInstance().getRequestStart();
					
					// Every profile's window is read even if that profile was already found, so
					// later windows stay aligned in time.
					for(int profileIndex = 1; profileIndex <= profileCount; profileIndex++) {
						AudioEngine.getInstance().readRecord(capturedShorts, 0, 2*chirpsDur);

						// Profiles already found skip detection.
						if ( !pairProcessed[profileIndex-1] &&
								NativeEngine.getInstance().detectSignal(profileIndex, gain, false, capturedShorts, 2*chirpsDur) ) {
							pairProcessed[profileIndex-1] = true;
							
							respondents.set(profileIndex-1, new MeasurementPair(actualStart));
									
							// fix the positions so that they are based on total capture
							if ( respondents.get(profileIndex-1).positions[0] != -1 )
								respondents.get(profileIndex-1).positions[0] += totalCapturedSamples;
							if ( respondents.get(profileIndex-1).positions[1] != -1 )
								respondents.get(profileIndex-1).positions[1] += totalCapturedSamples;
							
							final MeasurementPair initiator_ = initiator;
							final MeasurementPair respondent_ = respondents.get(profileIndex-1);
							
							// call back UI thread with the measurements for initiator and respondent
							final int completedIndex = profileIndex;
							handler.post(new Runnable() {
								@Override
								public void run() {
									AudioEngine.getInstance().forwardRequest(0, completedIndex, initiator_, respondent_);
								}
							});
							
							SettingsTables.mixSamples(
									true,
									NativeEngine.getInstance().getMixBlock(true),
									NativeEngine.getInstance().getMixBlock(false),
									2);
							
							SettingsTables.mixFourSamples(
									true,
									NativeEngine.getInstance().getFirstPair(true),
									NativeEngine.getInstance().getSecondPair(true),
									NativeEngine.getInstance().getFirstPair(false),
									NativeEngine.getInstance().getSecondPair(false),
									2);
								
							SettingsTables.writeBlock(true, NativeEngine.getInstance().getOutputBlock());
	
							SettingsTables.setTableValue(
									true,
									2,
									true,
									respondents.get(profileIndex-1).positions[0]);
							
							SettingsTables.setTableValue(
									true,
									2,
									false,
									respondents.get(profileIndex-1).positions[1]);
	
							SettingsTables.setSecondaryValue(
									true,
									2,
									true,
									respondents.get(profileIndex-1).endPositions[0]);
							
							SettingsTables.setSecondaryValue(
									true,
									2,
									false,
									respondents.get(profileIndex-1).endPositions[1]);
						}

						// Advances for every window, found or not.
						totalCapturedSamples += chirpsDur;
					}
					
					break;
				}
			}

			// Any profile still missing re-arms a round and costs one retry.
			this.running = false;
			
			// play another round if any respondent is still missing
			for(int profileIndex = 1; profileIndex <= profileCount; profileIndex++) {
				if ( !pairProcessed[profileIndex-1] ) {
					state = RoundState.PLAY_INITIATOR;
					
					this.retryCount++;
					this.running = true;
					break;
				} 
			}
			
			// After giving up, only the missing profiles are posted, each with null results.
			if ( this.retryCount > 2 ) {
				// give up, call back UI thread for each missing profile
				for(int profileIndex = 1; profileIndex <= profileCount; profileIndex++) {
					if ( !pairProcessed[profileIndex-1] ) {
						final int completedIndex = profileIndex;
						handler.post(new Runnable() {
							@Override
							public void run() {
								AudioEngine.getInstance().forwardRequest(0, completedIndex, null, null);
							}
						});	
					}
				}	

				this.running = false;
			}
		}
	
		// make sure notification event is again at the idle state
		AudioEngine.getInstance().updateNotificationPeriod();
	}
	

	/**
	 * wait for the given number of samples by reading and discarding that
	 * much recorded audio
	 * 
	 * @param silenceDur length of silence in samples
	 * 
	 */
	private void playSilence(int silenceDur) {
		// Two shorts per sample, so 44100 samples reads 88200 shorts.
		int silenceSize = 2*silenceDur;
        short[] shorts = new short[silenceSize];
        
        AudioEngine.getInstance().readRecord(shorts, 0, silenceSize);
	}

	/**
	 * request the worker thread to stop and wait for it to finish
	 */
	public void stop() {
		// Blocks the caller until the worker exits. When called on the handler's thread, posted
		// results wait until then.
		stopRequested = true;
		try {
			workerThread.join();
		} catch (InterruptedException e) {}
	}
	
	// handler for worker thread to talk to UI thread
	private Handler handler;
	
	// worker thread
	private Thread workerThread;
	private volatile boolean running;
	private volatile boolean stopRequested;
	
	// number of retries
	private int retryCount;
	
	// start delay in milliseconds
	private int startDelayMs;

	/** 
	 * the time out used to wait for the initiator
	 * signal, value in milliseconds
	 */
	private static final int RESPONSE_TIME_OUT_MS = 5000;

	/** 
	 * silence period before the respondent chirps, 
	 * value in milliseconds
	 */
	private static final int SILENCE_DUR_MS = 1000;

}
