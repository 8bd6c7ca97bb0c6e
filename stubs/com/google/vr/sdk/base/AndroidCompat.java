// Stand-in for the Google VR SDK's AndroidCompat: there is no VR listener service here, so VR mode
// is never entered and the call reports false.
package com.google.vr.sdk.base;

import android.app.Activity;

public class AndroidCompat {
    public static boolean setVrModeEnabled(Activity activity, boolean enabled) {
        // Always false, even where the SDK could enter VR mode.
        return false;
    }
}
