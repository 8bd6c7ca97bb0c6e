// Stand-in for the seam to the Unity host program (not rebuilt here): sendMessage writes each
// message to the log.
package com.lordedex.unity;

import android.util.Log;

public class UnityBridge {
    public static void sendMessage(String message) {
        Log.i("UnityBridge", message);
    }
}
