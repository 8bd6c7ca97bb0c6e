package com.lordedex.demo;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * Dual mode: two phones, paired and synchronised through LordedexService, record a stereo movie.
 */
public class CamcorderActivity extends Activity {

    /**
     * Receives RecordRenderer's messages: 0 SurfaceTexture, 1 path when recording starts, 2 path
     * when it stops, 3 elapsed seconds.
     */
    static class CamcorderHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        }
    }
}
