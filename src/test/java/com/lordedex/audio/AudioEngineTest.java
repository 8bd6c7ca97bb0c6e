/*
 * Exercises AudioEngine and its helpers under Robolectric: that init records the detected input
 * source in the service's preferences and reuses a saved one, that a second capture or playback
 * ends the first, that SequenceTable weighs a link the same when paired twice, and that
 * RecordCallback passes every in-session block to the encoder. The engine comes from getInstance,
 * so state carries from one test to the next.
 */
package com.lordedex.audio;

import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.lordedex.encoder.MuxerWriter;
import com.lordedex.service.LordedexService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Robolectric runner supplies shadowed AudioRecord, MediaCodec and preferences so these run on
 * the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    @Test
    public void initSavesTheDetectedInputSourceAndReusesASavedOne() {
        AudioEngine engine = AudioEngine.getInstance();
        LordedexService service = Robolectric.buildService(LordedexService.class).get();
        SharedPreferences prefs = service.getSharedPreferences("LORDEDEX_SHARED_PREFS", 0);

        assertTrue(engine.init(service));
        // Under Robolectric the detected source is VOICE_RECOGNITION, and init stores it under key
        // "h".
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, prefs.getInt("h", -1));
        // the source must fit the config code's three bits
        int rate = engine.getSampleRate();
        // decodeConfig gives back rate, source and a flag; with key "i" unset the flag decodes as
        // 0.
        assertArrayEquals(new int[] { rate, MediaRecorder.AudioSource.VOICE_RECOGNITION, 0 },
                engine.decodeConfig(engine.getConfigCode()));

        // commit writes synchronously, so the next init sees source CAMCORDER and "i" true and
        // must reuse them, giving flag 1.
        prefs.edit().putInt("h", MediaRecorder.AudioSource.CAMCORDER).putBoolean("i", true).commit();
        assertTrue(engine.init(service));
        assertArrayEquals(new int[] { rate, MediaRecorder.AudioSource.CAMCORDER, 1 },
                engine.decodeConfig(engine.getConfigCode()));
    }

    @Test
    public void aSecondCaptureReleasesTheFirstRecorder() {
        AudioEngine engine = AudioEngine.getInstance();
        // Shuts the shared engine down first so the recorder check starts from a fresh state.
        engine.shutdown();
        assertTrue(engine.init(Robolectric.buildService(LordedexService.class).get()));
        engine.startCapture();
        // Holds the first recorder through reflection so its state can be checked after it is
        // replaced.
        AudioRecord first = ReflectionHelpers.getField(engine, "audioRecord");
        engine.startCapture();
        // A released recorder reports STATE_UNINITIALIZED.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());
        engine.releaseIfIdle();
    }

    @Test
    public void aSecondPlaybackStopsTheFirstRequest() {
        AudioEngine engine = AudioEngine.getInstance();
        assertTrue(engine.init(Robolectric.buildService(LordedexService.class).get()));
        engine.start(false, 0);
        engine.startPlayback(0);
        Thread first = ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "currentRequest"), "workerThread");
        engine.startPlayback(100);
        // The assertion requires the first request's worker thread to have ended by the time the
        // second startPlayback returns.
        assertFalse(first.isAlive());
        engine.shutdown();
    }

    @Test
    public void aLinkPairedTwiceWeighsTheSame() {
        // 0 -> 1 measured at twice the rate of 1 -> 0, which is stored first
        SequenceTable table = new SequenceTable(0);
        MeasurementPair from = new MeasurementPair(100, 100, 10, 10, 0, 0, 50, 50, 40, 40, 0);
        MeasurementPair to = new MeasurementPair(100, 100, 10, 10, 0, 0, 60, 60, 40, 40, 0);
        table.link(1, 0, 22050 * 16, from, to);
        assertTrue(table.link(0, 1, 44100 * 16, from, to));
        // Linking the same pair again must still succeed and leave both weights at (10 + 20) / 2 =
        // 15, not counted a second time.
        assertTrue(table.link(0, 1, 44100 * 16, from, to));
        // diffs of 10 each way, the reverse one scaled to 20
        assertEquals(15, table.pairs.get(0).getBestWeight());
        assertEquals(15, table.pairs.get(1).getBestWeight());
    }

    @Test
    public void theSoundEncoderTakesEveryBlockOfTheRecording() throws Exception {
        assertTrue(AudioEngine.getInstance().init(Robolectric.buildService(LordedexService.class).get()));
        // The shadow encoder copies each input buffer straight to output, so the file holds
        // exactly the bytes fed in.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                (in, out) -> out.put(in)));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sound.mp4");
        MuxerWriter muxer = new MuxerWriter(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        RecordCallback callback = new RecordCallback(RuntimeEnvironment.getApplication());
        assertTrue(callback.start(muxer));
        muxer.addTrack(true, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240));
        callback.startSession(0);
        long start = SystemClock.elapsedRealtimeNanos() / 1000;
        // short blocks (50 frames) taken 10 ms before the start: all skipped
        for (int i = 0; i < 12; i++) {
            callback.encodeSamples(new short[100], start - 10000);
        }
        // then a block every 0.6 s, longer than the encoder's wait for output
        for (int i = 1; i <= 13; i++) {
            // Timestamps run 0.6 s apart inside the session, each block 100 shorts or 200 bytes.
            callback.encodeSamples(new short[100], start + i * 600000L);
            Thread.sleep(600);
        }
        // 13 blocks of 200 bytes give 2600; the 12 early blocks must add nothing.
        assertEquals(13 * 200, file.length());
    }
}
