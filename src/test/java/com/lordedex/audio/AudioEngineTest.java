package com.lordedex.audio;

import android.content.SharedPreferences;
import android.media.MediaRecorder;

import com.lordedex.service.LordedexService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    @Test
    public void initSavesTheDetectedInputSourceAndReusesASavedOne() {
        AudioEngine engine = AudioEngine.getInstance();
        LordedexService service = Robolectric.buildService(LordedexService.class).get();
        SharedPreferences prefs = service.getSharedPreferences("LORDEDEX_SHARED_PREFS", 0);

        assertTrue(engine.init(service));
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, prefs.getInt("h", -1));
        // the source must fit the config code's three bits
        int rate = engine.getSampleRate();
        assertArrayEquals(new int[] { rate, MediaRecorder.AudioSource.VOICE_RECOGNITION, 0 },
                engine.decodeConfig(engine.getConfigCode()));

        prefs.edit().putInt("h", MediaRecorder.AudioSource.CAMCORDER).putBoolean("i", true).commit();
        assertTrue(engine.init(service));
        assertArrayEquals(new int[] { rate, MediaRecorder.AudioSource.CAMCORDER, 1 },
                engine.decodeConfig(engine.getConfigCode()));
    }
}
