/*
 * Plays generated measurement signals and recorded inserts through a streaming AudioTrack, and
 * reads stereo input from an AudioRecord. init must run first: it fixes the sample rate, input
 * source and block sizes. startPlayback then resets all counters in initStreams, builds both
 * streams and primes the track. From then on, each track notification writes exactly one block:
 * the requested signal, a block from the file reader, or silence. Those notifications also
 * calibrate the playback clock against elapsed real time. Recorder notifications read blocks on
 * new threads and either stream the left channel to the file writer around a signal position or
 * pass timestamped blocks to a record callback, while unlinked request pairs are retried on
 * waiting threads after 10 s.
 */
package com.lordedex.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;

import com.lordedex.app.Screen;
import com.lordedex.engine.NativeEngine;
import com.lordedex.service.LordedexService;
import com.lordedex.utilities.FileReader;
import com.lordedex.utilities.FileWriter;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;

/**
 * Singleton that drives audio playback and recording for measurement requests.
 */
public class AudioEngine {

    private AudioEngine() {
    }

    /**
     * Base path for the insert file, which prepareInsert suffixes with "_i" in index mode and "_r"
     * otherwise.
     */
    private static final String recordDir = Environment.getExternalStorageDirectory().getPath() + "/Recorder";

    /**
     * A block of playBlockSize zeros, rebuilt in each createPlayer so its length always matches
     * the current block size.
     */
    private static short[] silence;
    private int currentIndex;
    /**
     * Last unsigned 32-bit head position seen, used with headWraps to detect when the hardware
     * counter wraps around.
     */
    private long lastHeadPosition;
    private long headWraps;
    private int stableCount;
    private int historyIndex;
    private int sampleCount;
    private int offsetCount;
    private long lastPlaybackCheck;
    private long lastRecordCheck;
    private int writeCount;
    private int lastRequestIndex;
    private int requestCount;
    private int sampleRate;
    private int recordBufferSize;
    private int sampleBlockSize;
    private int playBlockLen;
    private int inputSource;
    private boolean stereo;
    /**
     * Supplies the insert audio: fetch preloads it, getEndPos gives its length in samples, and
     * getNextBlock returns one playback block given the offset into the insert and the count of
     * leading silent samples.
     */
    private BlockSource blockSource;
    private Object lock = new Object();
    public interface BlockSource {
        void fetch();

        int getEndPos();

        short[] getNextBlock(int availA, int availB);
    }
    /**
     * A delayed retry for one (requestId, subId) pair; cancel interrupts the sleeping thread so
     * its task returns without calling startRequest.
     */
    private class PendingRequest {
        int requestId;
        int subId;
        Thread thread;
        public PendingRequest(int requestId, int subId, Thread thread) {
            this.requestId = requestId;
            this.subId = subId;
            this.thread = thread;
        }
        public int getRequestId() {
            return requestId;
        }
        public int getSubId() {
            return subId;
        }
        public void cancel() {
            thread.interrupt();
        }
    }
    private ArrayList<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();

    private SequenceTable sequenceState = null;

    private MeasurementParams currentProfile = null;
    private ArrayList<MeasurementParams> profiles = new ArrayList<>();

    /**
     * Samples handed to the track so far, i.e. the write position; this runs ahead of the head
     * position from getPlaybackPosition by whatever is still buffered.
     */
    private long playedSamples = 0;
    private boolean signalReady = false;
    private long requestStart = -1;
    private short[] requestBlock = null;
    private boolean insertReady = false;
    private long insertPos = -1;
    private long recordedSamples = 0;
    private boolean callbackEnabled = false;
    private long signalPos = -1;
    private long insertOffset = 0;
    private RecordCallback recordCallback = null;
    private boolean fetchRequested = false;
    private PlaybackRequest currentRequest = null;
    /**
     * Ring of the last five playback-clock offsets in microseconds, written at historyIndex by
     * checkPlaybackSync.
     */
    private long[] offsetHistory = new long[5];
    /**
     * Stays -1 until checkPlaybackSync sees a stable run; getDelay and the listener's choice of
     * sync routine both key off this sentinel.
     */
    private long calibratedOffset = -1;
    private long averageOffset = -1;
    private long[] sampleHistory = new long[5];
    private long pendingSignal = -1;
    private int missCount = 0;

    private long timeOffset = -1;//in microseconds
    private long signalTimeOffset = -1;//in microseconds
    private int fetchLimit = 5;
    private long lastSeekPos = -1;
    /**
     * Subtracted in requestBlock from a sum of microsecond values, so it acts as a time shift
     * there, not as a sample count.
     */
    private long prebufferSamples = 200000L;
    private int requestType = -1;
    private static final MeasurementParams normalProfile =
            new MeasurementParams(16384, 22000, 14000, 100, 5, 5, 0, 0);
    private static final MeasurementParams altProfile =
            new MeasurementParams(16384, 22000, 14000, 100, 5, 5, 1, 0);
    private long startMark = 0L;
    private static final AudioEngine instance = new AudioEngine();
    private boolean started = false;
    private AudioTrack audioTrack = null;
    private AudioRecord audioRecord = null;
    private boolean indexMode = false;
    private LordedexService service = null;

    public int getPlayBlockLen() {
        return playBlockLen;
    }

    // splits a config code into sample rate, input source and stereo flag
    public int[] decodeConfig(int code) {
        // The inverse of getConfigCode; e.g. 705603 decodes to 705603/16 = 44100, (3)/2 = 1 and
        // 3&1 = 1. The round trip only holds while the input source is in 0..7, because it is read
        // from the low four bits.
        return new int[] { code / 16, (code & 0xf) / 2, code & 1 };
    }

    public int getConfigCode() {
        return sampleRate * 16 + inputSource * 2 + (stereo ? 1 : 0);
    }

    /**
     * Sizes the play block from the platform minimum buffer and attaches playbackListener only
     * when the new track initialised.
     */
    private boolean createPlayer() {
        boolean success = true;
        int minSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The minimum size is in bytes and each mono 16-bit sample takes two, so this is the
        // minimum buffer expressed in samples.
        playBlockSize = minSize / 2;
        silence = new short[playBlockSize];
        releaseTrack();
        // The buffer is minSize*4 bytes, which is 2*minSize samples, or exactly four play blocks;
        // startPlayback's four silent writes fill it.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize * 4, AudioTrack.MODE_STREAM);
        if (AudioTrack.STATE_INITIALIZED != audioTrack.getState()) {
            FirebaseCrash.report(new Exception("createAudioTrack: failed to create audioTrack"));
            success = false;
        } else {
            audioTrack.setPlaybackPositionUpdateListener(this.playbackListener);
        }
        return success;
    }

    private void cancelRequest() {
        if (currentRequest != null) {
            currentRequest.stop();
        }
    }

    /**
     * Every counter and sentinel is reset before the streams are rebuilt, because positions,
     * calibration and request timing from an earlier run would be wrong against the new track. The
     * && means the recorder is not created when the player fails.
     */
    private boolean initStreams() {
        boolean success = false;
        playedSamples = 0;
        recordedSamples = 0;
        signalReady = false;
        requestStart = -1;
        insertReady = false;
        insertPos = -1;
        callbackEnabled = false;
        signalPos = -1;
        insertOffset = 0;
        fetchRequested = false;
        lastHeadPosition = 0;
        headWraps = 0;
        historyIndex = -1;
        sampleCount = 0;
        offsetCount = 0;
        stableCount = 0;
        lastPlaybackCheck = 0;
        lastRecordCheck = 0;
        calibratedOffset = -1;
        averageOffset = -1;
        lastRequestIndex = -1;
        requestCount = 0;
        writeCount = 0;
        pendingSignal = -1;
        missCount = 0;
        timeOffset = -1;
        signalTimeOffset = -1;
        currentRequest = null;
        if (createPlayer() && createRecorder()) {
            success = true;
        }
        return success;
    }

    private boolean createRecorder() {
        boolean success;
        if (AudioRecord.getMinBufferSize(getSampleRate(), AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT) == AudioRecord.ERROR_BAD_VALUE) {
            FirebaseCrash.report(new Exception("createAudioRec: Error creating AudioRecorder, recording parameters not supported by device!!! STOP"));
            success = false;
        } else {
            // Both sizes count shorts of interleaved stereo data: the camera block is half a
            // second of frames and the recorder block one full second. syncOffset is ten seconds
            // of frames.
            cameraBlockSize = sampleRate * 1000 / 1000;
            recorderBlockSize = sampleRate * 2000 / 1000;
            syncOffset = sampleRate * 10;
            releaseRecorder();
            // getRecordBufferSize is read here, so setBufferSize only takes effect on the next
            // recorder creation.
            audioRecord = new AudioRecord(getInputSource(), getSampleRate(), AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, getRecordBufferSize());
            if (AudioRecord.STATE_INITIALIZED != audioRecord.getState()) {
                FirebaseCrash.report(new Exception("createAudioRec: failed to create AudioRecord"));
                success = false;
            } else {
                audioRecord.setRecordPositionUpdateListener(this.recordListener);
                success = true;
            }
        }
        return success;
    }

    // extends the 32-bit playback head position across wrap-arounds
    private long getPlaybackPosition() {
        long position;
        if (audioTrack == null) {
            position = -1;
        } else {
            // The head position is a signed 32-bit counter, so it is masked to unsigned. A drop
            // from the last reading counts as a wrap; e.g. 0xFFFFFF00 followed by 0x100 gives
            // 0x100 + 2^32.
            long rawPosition = 0xFFFFFFFFL & audioTrack.getPlaybackHeadPosition();
            if (lastHeadPosition > rawPosition) {
                ++headWraps;
            }
            lastHeadPosition = rawPosition;
            position = rawPosition + (headWraps << 32);
        }
        return position;
    }

    public static AudioEngine getInstance() {
        return instance;
    }

    private void setInsertState(boolean flag) {
        this.service.sendUnityFlag(flag);
    }

    /**
     * recordedSamples has already been advanced past this block, so the block covers frames
     * [recordedSamples - half, recordedSamples), where half is recorderBlockSize/2. Nothing is
     * sent until recording passes signalPos. Only the left channel (even indices) is forwarded.
     */
    private void handleRecordBlock(final short[] samples) {
        if (recordedSamples > signalPos) {
            // The signal starts inside this block, so only the frames from signalPos onward are
            // sent. E.g. half 48000, recordedSamples 96000, signalPos 60000 gives offset 12000 and
            // a 36000-frame block.
            if (signalPos >= recordedSamples - (recorderBlockSize / 2)) {
                int offset = (int) (signalPos - recordedSamples + (recorderBlockSize / 2));
                short[] outblock = new short[(recorderBlockSize / 2) - offset];
                for (int i = offset; i < recorderBlockSize / 2; ++i) {
                    outblock[i - offset] = samples[i * 2];
                }
                sendBlock(outblock, false);
                setSignalState(true);
            } else if (recordedSamples <= signalPos + syncOffset || recordedSamples >= signalPos + syncOffset + (recorderBlockSize / 2)) {
                short[] outblock = new short[recorderBlockSize / 2];
                for (int i = 0; i < recorderBlockSize / 2; ++i) {
                    outblock[i] = samples[i * 2];
                }
                // Signal level is the mean absolute value of every hundredth left-channel sample
                // in the block.
                int sampleCount = (recorderBlockSize / 2) / 100;
                signalLevel = 0;
                for (int i = 0; i < sampleCount; ++i) {
                    signalLevel += Math.abs(outblock[i * 100]);
                }
                signalLevel /= sampleCount;
                sendBlock(outblock, false);
            } else {
                // This block contains the point signalPos + syncOffset, so only the frames up to
                // it are sent and the file is closed. E.g. half 48000, end point 500000 and
                // recordedSamples 510000 gives a 38000-frame chunk. Callbacks stop and the insert
                // of the recorded file is then scheduled.
                callbackEnabled = false;
                int chunkSize = (recorderBlockSize / 2) - (int) (recordedSamples - (signalPos + syncOffset));
                short[] chunk = new short[chunkSize];
                for (int i = 0; i < chunkSize; ++i) {
                    chunk[i] = samples[i * 2];
                }
                signalLevel = 0;
                sendBlock(chunk, true);
                setSignalState(false);
                prepareInsert();
            }
        }
    }

    /**
     * Hands the block to the file writer's handler thread. A true eof marks the last block of the
     * recording.
     */
    private void sendBlock(final short[] block, final boolean eof) {
        Message msg = fileWriter.getHandler().obtainMessage();
        Bundle data = new Bundle();
        data.putBoolean("endOfFile", eof);
        data.putShortArray("data", block);
        msg.setData(data);
        fileWriter.getHandler().sendMessage(msg);
    }

    private void setSignalState(boolean flag) {
        this.service.sendAckFlag(flag);
    }

    private long toMicros(long samples) {
        return samplesToMicros(samples);
    }

    /**
     * The loop breaks right after removing, because continuing a for-each over a list changed
     * inside it would throw ConcurrentModificationException.
     */
    private void removePending(int requestId, int subId) {
        for (PendingRequest pending : this.pendingRequests) {
            if (pending.getRequestId() == requestId && pending.getSubId() == subId) {
                pending.cancel();
                this.pendingRequests.remove(pending);
                break;
            }
        }
    }

    /**
     * Samples at most every 30 ms the gap between the played-sample clock and elapsed real time,
     * both in microseconds. Once five readings exist, each new one is compared with the mean of
     * the other four.
     */
    private void checkPlaybackSync(long playbackPosition) {
        final long timeNow = SystemClock.elapsedRealtimeNanos() / 1000L;
        if (timeNow - lastPlaybackCheck >= 30000L) {
            lastPlaybackCheck = timeNow;
            historyIndex = (historyIndex + 1) % 5;
            final long offset = toMicros(playbackPosition) - timeNow;
            offsetHistory[historyIndex] = offset;
            ++sampleCount;
            if (sampleCount >= 5) {
                long average = 0;
                for (int i = 0; i < 5; ++i) {
                    if (i != historyIndex) {
                        average += offsetHistory[i];
                    }
                }
                average /= 4;
                if (Math.abs(average - offset) < 15000L) {
                    ++stableCount;
                    // More than five readings in a row within 15 ms of the mean are needed. The
                    // result then weights the four-reading mean four to one against the newest
                    // reading, and threads waiting on lock are woken.
                    if (stableCount > 5) {
                        calibratedOffset = (average * 4 + offset) / 5;
                        synchronized (this.lock) {
                            this.lock.notify();
                        }
                    }
                } else {
                    stableCount = 0;
                }
            }
        }
    }

    private void checkRecordSync(long playbackPosition) {
        final long timeNow = SystemClock.elapsedRealtimeNanos() / 1000L;
        if (timeNow - lastRecordCheck >= 30000L) {
            lastRecordCheck = timeNow;
            ++offsetCount;
            // Running mean: with n = offsetCount, the new mean is (x + old*(n-1))/n. On the first
            // call n is 1, so the initial -1 drops out.
            averageOffset = (toMicros(playbackPosition) - timeNow + averageOffset * (offsetCount - 1)) / offsetCount;
        }
    }

    public void updateNotificationPeriod() {
        if (this.audioRecord != null) {
            if (this.requestType == Screen.RECORDER.getCode()) {
                // The recorder screen is notified every second of frames and the camera screens
                // every half second, matching the block sizes recordTask reads for each.
                this.audioRecord.setPositionNotificationPeriod(this.sampleRate * 1000 / 1000);
            } else if (this.requestType == Screen.CAMERA.getCode()
                    || this.requestType == Screen.CAMCORDER.getCode()) {
                this.audioRecord.setPositionNotificationPeriod(this.sampleRate * 500 / 1000);
            }
        }
    }

    public int readRecord(short[] outSamples, int offset, int size) {
        int result;
        if (this.audioRecord == null) {
            result = -1;
        } else {
            result = this.audioRecord.read(outSamples, offset, size);
            // read returns shorts of interleaved stereo, so halving gives frames, the unit every
            // other position in this class uses.
            recordedSamples += result / 2;
        }
        return result;
    }

    public long samplesToMicros(long samples) {
        // Multiplies before dividing to keep precision; e.g. 48000 samples at 48000 Hz gives
        // 1000000 µs.
        return 1000000L * samples / sampleRate;
    }

    /**
     * Request 0 starts at the next written sample. Later requests are timed from the newest
     * playback-clock offset plus ((id-1)*300 + 1095) ms; e.g. id 2 gives 1395 ms. After
     * microsToSamples, signalReady lets the listener start mixing the block in.
     */
    public void requestBlock(int requestId) {
        AudioConfig.onSignalRequested();
        requestBlock = NativeEngine.getInstance().getSignal(requestId);
        if (requestId == 0) {
            requestStart = playedSamples;
        } else {
            requestStart =
                    microsToSamples(offsetHistory[historyIndex] + ((requestId - 1) * 300 + 1000 + 95) * 1000 + signalTimeOffset - prebufferSamples);
        }
        signalReady = true;
    }

    Runnable recordTask = new Runnable() {
        @Override
        public void run() {
            int blockSize;
            if (requestType == Screen.RECORDER.getCode()) {
                blockSize = recorderBlockSize;
            } else if (requestType == Screen.CAMERA.getCode()
                || requestType == Screen.CAMCORDER.getCode()) {
                 blockSize = cameraBlockSize;
            } else {
                blockSize = 0;
            }

            // For any other request type the block is empty, so nothing is read or dispatched.
            short[] block = new short[blockSize];
            readRecord(block, 0, blockSize);

            if (callbackEnabled) {
                if (requestType == Screen.RECORDER.getCode()) {
                    handleRecordBlock(block);
                } else if (requestType == Screen.CAMERA.getCode()
                    || requestType == Screen.CAMCORDER.getCode()) {
                    // The camera block is half a second long, so subtracting 500 ms from the
                    // recorded duration gives its start. Subtracting timeOffset then places it on
                    // the clock set up in startCapture or setOffset.
                    long offset = samplesToMicros(recordedSamples) - 500000L - timeOffset;
                    recordCallback.encodeSamples(block, offset);
                }
            }
        }
    };

    /**
     * Each periodic notification starts a new maximum-priority thread, so the blocking read does
     * not run on the notification thread.
     */
    AudioRecord.OnRecordPositionUpdateListener recordListener = new AudioRecord.OnRecordPositionUpdateListener() {
        @Override
        public void onMarkerReached(AudioRecord recorder) {
        }
        @Override
        public void onPeriodicNotification(AudioRecord recorder) {
            // read the recorded block on a separate thread
            Thread readThread = new Thread(recordTask);
            readThread.setPriority(Thread.MAX_PRIORITY);
            readThread.start();
        }
    };

    /**
     * A pair that already has a waiting retry is ignored. Otherwise a thread sleeps 10 s and, if
     * the engine is still started, calls startRequest without a config code or pairs. An interrupt
     * from removePending ends it silently.
     */
    public void scheduleRequest(int requestId, int subId) {
        for (PendingRequest pending : this.pendingRequests) {
            if (pending.getRequestId() == requestId && pending.getSubId() == subId) {
                return;
            }
        }

        Runnable waitTask = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    return;
                }
                if (started) {
                    startRequest(requestId, subId, -1, null, null);
                }
            }
        };

        Thread waitThread = new Thread(waitTask);
        waitThread.start();
        pendingRequests.add(new PendingRequest(requestId, subId, waitThread));
    }

    /**
     * Acts only while the pair is unlinked, and cancels any pending retry for it first. In index
     * mode the broadcast marks the session for processing once there is a pair for every profile;
     * otherwise it always does.
     */
    public void startRequest(int requestId, int subId, int configCode, MeasurementPair pair, MeasurementPair pair2) {
        if (sequenceState.isUnlinked(requestId, subId)) {
            removePending(requestId, subId);
            if (sequenceState.link(requestId, subId, configCode, pair, pair2)) {
                boolean process;
                if (isIndexMode()) {
                    process = sequenceState.pairs.size() == profiles.size();
                } else {
                    process = !isIndexMode();
                }

                final SequenceTable.SequenceItem item = sequenceState.lastPair();

                service.broadcastSessionStateFor(item, process);

                if (item.isValid()) {
                    item.getFromId();
                    item.getToId();
                    item.getSideIndex();
                    item.getBestI();
                    item.getBestJ();
                    item.getStampA();
                    item.getBestWeight();

                }
            } else {
                // When linking fails, a retry is queued with the two ids in swapped order.
                scheduleRequest(subId, requestId);
            }
        }
    }

    public void setOffset(int index, int size, long timestamp) {
        if (size + index != recordedSamples) {
        }
        // Anchors the recording clock: samplesToMicros(recordedSamples) - timeOffset later maps
        // sample time onto the caller's timestamp.
        timeOffset = samplesToMicros(playBlockLen) - timestamp;
    }

    public void forwardRequest(int requestId, int subId, MeasurementPair initiator, MeasurementPair respondent) {
        service.reportMeasurement(requestId, subId, initiator, respondent);
    }

    public void setRecordCallback(RecordCallback cb) {
        recordCallback = cb;
        callbackEnabled = true;
    }

    /**
     * The trailing 0.0 is passed to the native engine unchanged for every profile.
     */
    public void setProfile(MeasurementParams profile) {
        currentProfile = profile;
        NativeEngine.getInstance().setParams(profile.magnitude, profile.startFreq, profile.endFreq, profile.durationMs,
                profile.wuLenMs, profile.cdLenMs, profile.order, profile.backoff, 0.0);
    }

    public void setStartMark(Long startMark) {
        this.startMark = startMark;
    }

    public void start(boolean indexMode, int requestType) {
        started = true;
        this.indexMode = indexMode;
        this.requestType = requestType;

        // Index mode always uses channel 0 and a fresh sequence table; otherwise the table from
        // setChannel is kept.
        if (this.indexMode) {
            this.channelMode = 0;
            this.sequenceState = new SequenceTable(0);
        }
    }

    public boolean init(LordedexService service) {
        boolean success = false;
        this.service = service;
        AudioConfig.init(this.service);
        // The block sizes are fixed here; playBlockSize is derived separately from the device
        // minimum in createPlayer.
        sampleBlockSize = 16384;
        playBlockLen = 1024;
        recordBufferSize = 524288;
        sampleRate = AudioConfig.getSampleRate();
        // A rate of -1 means AudioConfig found none, and init then returns false without
        // configuring the native engine.
        if (sampleRate != -1) {
            SharedPreferences prefs =
                this.service.getSharedPreferences("LORDEDEX_SHARED_PREFS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Input source and stereo flag are cached under keys "h" and "i", so detection runs
            // only while no source has been stored. A package name containing the given substring
            // forces mono with the non-default detection, and a failed detection returns false
            // without storing anything.
            inputSource = prefs.getInt("h", -1);
            stereo = prefs.getBoolean("i", false);
            if (inputSource == -1) {
                boolean useDefaultPrefs = !this.service.getPackageName().contains("camarada");
                inputSource = AudioConfig.getInputSource(useDefaultPrefs);
                stereo = useDefaultPrefs ? AudioConfig.isStereo() : false;
                if (inputSource == -1) {
                    return success;
                }
                editor.putInt("h", inputSource);
                editor.putBoolean("i", stereo);
                editor.commit();
            }
            NativeEngine.getInstance().configure(sampleBlockSize, playBlockLen, sampleRate, stereo);
            success = true;
        }
        return success;
    }

    /**
     * Returns -1 until playback calibration completes. Otherwise it returns the signal's start in
     * microseconds on the calibrated clock: from the channel's pair position plus block in index
     * mode, from requestStart otherwise.
     */
    public long getDelay(int channel, int block) {
        long delay = -1;
        if (calibratedOffset != -1) {
            if (isIndexMode()) {
                delay = samplesToMicros(block + sequenceState.findPair(0, channel).getSideIndex()) - calibratedOffset;
            } else {
                delay = samplesToMicros(requestStart) - calibratedOffset;
            }
        }
        return delay;
    }

    public long microsToSamples(long micros) {
        // The int rate is promoted to long before multiplying, so large microsecond values do not
        // overflow int.
        return sampleRate * micros / 1000000L;
    }

    public void reset() {
        AudioConfig.release();
        releaseTrack();
        releaseRecorder();
    }

    public void setDelayCompensation(int latency) {
        signalTimeOffset = samplesToMicros(latency) - timeOffset;
    }

    public void addProfile(MeasurementParams profile) {
        int foundIndex = -1;
        // Local currentProfile shadows the field of the same name; the field is not changed here.
        for (int i = 0; i < profiles.size(); ++i) {
            MeasurementParams currentProfile = profiles.get(i);
            // Profiles are keyed by order, and a new profile with the same order replaces the old
            // one.
            if (currentProfile.order == profile.order) {
                foundIndex = i;
                break;
            }
        }
        if (foundIndex == -1) {
            profiles.add(profile);
        } else {
            profiles.set(foundIndex, profile);
        }
        // Unlike setProfile, the current profile stays as it is; only the list and the native
        // parameters change.
        NativeEngine.getInstance().setParams(profile.magnitude, profile.startFreq, profile.endFreq, profile.durationMs, profile.wuLenMs, profile.cdLenMs, profile.order, profile.backoff, 0.0);
    }

    /**
     * Synchronized so the sample count stays in step with what the track received, whichever
     * thread writes.
     */
    public synchronized void writePlayback(short[] data, int offset, int size) {
        if (audioTrack != null) {
            audioTrack.write(data, offset, size);
            playedSamples += size;
        }
    }

    /**
     * Returns -1 until timeOffset is set, and otherwise converts the pair index for this channel,
     * plus index in index mode, to microseconds on that clock.
     */
    public long getRecordPosition(int channel, int index) {
        long position = -1;
        if (timeOffset != -1) {
            int pos = this.sequenceState.pairIndex(channelMode, channel);
            if (isIndexMode()) {
                position = samplesToMicros(pos + index) - timeOffset;
            } else {
                position = samplesToMicros(pos) - timeOffset;
            }
        }
        return position;
    }

    public int getInputSource() {
        return inputSource;
    }

    public void releaseTrack() {
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * A new table is built for each call, dropping all pairs linked under the previous channel.
     */
    public void setChannel(int channel) {
        channelMode = channel;
        sequenceState = new SequenceTable(channel);
    }

    public void releaseRecorder() {
        if (audioRecord != null) {
            stopRecorder();
            // The field is cleared before release, so readRecord and updateNotificationPeriod,
            // which test it for null, no longer reach the instance being released.
            AudioRecord rec = audioRecord;
            audioRecord = null;
            rec.release();
        }
    }

    public void setRequestType(int index) {
        requestType = index;
    }

    public int getRecordBufferSize() {
        return this.recordBufferSize;
    }

    /**
     * Runs once per playBlockSize frames of playback and writes exactly one block each time,
     * keeping the track from running dry. The signal takes precedence over the insert when both
     * are ready, which is why that state is reported.
     */
    AudioTrack.OnPlaybackPositionUpdateListener playbackListener = new AudioTrack.OnPlaybackPositionUpdateListener() {
        @Override
        public void onMarkerReached(AudioTrack track) {}

        @Override
        public void onPeriodicNotification(AudioTrack track) {
            if (audioTrack != null) {
                if (signalReady && insertReady) {
                    FirebaseCrash.report(new Exception("onPeriodicNotification: currReqSignalReady and currReqInsertReday both true!"));
                }
                long playbackPosition = -1L;
                // A released track can throw IllegalStateException here, in which case this period
                // writes nothing.
                try {
                    playbackPosition = getPlaybackPosition();
                    if (playbackPosition == -1L) {
                        return;
                    }
                } catch (IllegalStateException e) {
                    return;
                }
                if (calibratedOffset == -1L) {
                    checkPlaybackSync(playbackPosition);
                } else {
                    checkRecordSync(playbackPosition);
                }
                if (playedSamples <= playbackPosition && audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                }
                if (signalReady) {
                    short[] output = new short[playBlockSize];
                    // The output window is [playedSamples, playedSamples + playBlockSize). When
                    // the signal does not overlap it, the block stays silent.
                    if (playedSamples <= requestStart - playBlockSize || playedSamples >= requestStart + requestBlock.length) {
                        // don't touch output
                    } else {
                        // E.g. playBlockSize 1024, requestStart 10000 and playedSamples 9500 give
                        // offset 500, so requestBlock[0..523] lands in output[500..1023].
                        // signalReady clears only when the whole signal fits in this block.
                        if (playedSamples <= requestStart) {
                            long offset = (int) (requestStart - playedSamples);
                            for (int i = (int) offset; i < Math.min(playBlockSize, requestBlock.length + offset); ++i) {
                                output[i] = requestBlock[(int) (i - offset)];
                            }
                            if (requestBlock.length + offset <= playBlockSize) {
                                signalReady = false;
                            }
                        } else {
                            // The signal began in an earlier block; len is what remains of it,
                            // copied from its current offset. signalReady clears once that
                            // remainder fits in this block.
                            long len = (int) (requestStart + requestBlock.length - playedSamples);
                            for (int i = 0; i < Math.min((int) len, playBlockSize); ++i) {
                                output[i] = requestBlock[(int) (playedSamples - requestStart) + i];
                            }
                            if (len <= playBlockSize) {
                                signalReady = false;
                            }
                        }
                    }
                    writePlayback(output, 0, playBlockSize);
                } else if (insertReady) {
                    short[] output;
                    if (playedSamples <= insertPos - playBlockSize || playedSamples >= insertPos + blockSource.getEndPos()) {
                        // count is milliseconds until the insert starts. Below 500 ms the source
                        // is asked once to fetch; e.g. at 48000 Hz, 19200 samples ahead is 400 ms.
                        int count = (int) ((insertPos - playedSamples) * 1000L / sampleRate);
                        if (!fetchRequested && count < 500) {
                            fetchRequested = true;
                            blockSource.fetch();
                        }
                        output = silence;
                    } else {
                        if (playedSamples <= insertPos) {
                            // The first block places the insert after (insertPos - playedSamples)
                            // leading samples. Later blocks read from the current offset, and the
                            // block that reaches getEndPos ends the insert.
                            output = blockSource.getNextBlock(0, (int) (insertPos - playedSamples));
                            setInsertState(true);
                        } else {
                            output = blockSource.getNextBlock((int) (playedSamples - insertPos), 0);
                            if (playedSamples + playBlockSize >= insertPos + blockSource.getEndPos()) {
                                setInsertState(false);
                                insertReady = false;
                            }
                        }
                    }
                    writePlayback(output, 0, playBlockSize);
                } else {
                    writePlayback(silence, 0, playBlockSize);
                }
            }
        }
    };

    // starts recording and returns the start time in milliseconds
    public long startRecording() {
        // Throws if the recorder was never created, since audioRecord is dereferenced without a
        // check.
        audioRecord.startRecording();
        return SystemClock.elapsedRealtimeNanos() / 1000000L;
    }

    public void setBufferSize(int hardwareBufferSize) {
        recordBufferSize = hardwareBufferSize;
    }

    public void applyNormalProfile() {
        setProfile(normalProfile);
    }

    public void applyAltProfile() {
        addProfile(altProfile);
    }

    public void clearProfile() {
        currentProfile = null;
    }

    public void clearProfiles() {
        profiles.clear();
    }

    /**
     * The request is cancelled before started is cleared, and the native engine is released before
     * the streams.
     */
    public void shutdown() {
        cancelRequest();
        started = false;
        clearProfile();
        clearProfiles();
        NativeEngine.getInstance().release();
        releaseTrack();
        releaseRecorder();
        if (pendingRequests != null) {
            pendingRequests.clear();
        }
    }

    public void stopRecorder() {
        if (audioRecord != null) {
            // Notifications are turned off first, so no new read threads are started while the
            // recorder stops.
            audioRecord.setPositionNotificationPeriod(-1);
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                audioRecord.stop();
            }
        }
    }

    public long getRequestStart() {
        return requestStart;
    }

    public void startPlayback(int requestId) {
        if (started) {
            // A request already running is stopped first, so only one worker reads the recorder.
            cancelRequest();
            if (!initStreams()) {
                FirebaseCrash.report(new Exception("newRequestStart: audioTrack/audioRec not initialized!"));
            } else {
                // One notification per play block. The four silent writes fill the track buffer
                // before play, so the first notifications find data queued.
                audioTrack.setPositionNotificationPeriod(playBlockSize);
                for (int i = 0; i < 4; ++i) {
                    writePlayback(silence, 0, playBlockSize);
                }
                audioTrack.play();
                currentRequest = new PlaybackRequest(requestId);
            }
        }
    }

    public double getVolume() {
        return 0.0;
    }

    /**
     * Used only when no playback session is started. The notification period is half a second,
     * matching cameraBlockSize. Setting timeOffset to minus the current time in microseconds makes
     * the offsets in recordTask come out as elapsed real time.
     */
    public void startCapture() {
        if (!started && createRecorder()) {
            audioRecord.startRecording();
            audioRecord.setPositionNotificationPeriod(sampleRate * 500 / 1000);
            recordedSamples = 0;
            timeOffset = -SystemClock.elapsedRealtimeNanos() / 1000L;
        }
    }

    public void releaseIfIdle() {
        if (!started) {
            releaseRecorder();
        }
    }

    public void clearRecordCallback() {
        recordCallback = null;
        callbackEnabled = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void prepareInsert() {
        // The insert starts 21 s after the reference point (8000 ms plus 13 s of samples). The
        // reference is the pair position for currentIndex plus insertOffset in index mode, and
        // requestStart otherwise.
        blockSource = new FileReader(recordDir + (indexMode ? "_i" : "_r"), playBlockSize);
        if (indexMode) {
            insertPos = this.sequenceState.findPair(0, this.currentIndex).getSideIndex() + insertOffset + sampleRate * 8000 / 1000 + sampleRate * 13;
        } else {
            insertPos = requestStart + sampleRate * 8000 / 1000 + sampleRate * 13;
        }
        insertReady = true;
    }

    public int getProfileCount() {
        return profiles.size();
    }

    public boolean isIndexMode() {
        return this.indexMode;
    }

    public int getChannel() {
        return this.channelMode;
    }

    public MeasurementParams getProfile() {
        return this.currentProfile;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public int getBlockSize() {
        return this.sampleBlockSize;
    }

    /**
     * These values are static but are set from instance methods of the single instance: the block
     * sizes and syncOffset in createRecorder and createPlayer, and signalLevel in
     * handleRecordBlock.
     */
    private static int signalLevel;
    private static int cameraBlockSize;
    private static int playBlockSize;
    private static int recorderBlockSize;
    /**
     * Remains -1 until setChannel or an index-mode start assigns a channel.
     */
    private int channelMode = -1;
    private static int syncOffset;
    private static FileWriter fileWriter;
}
