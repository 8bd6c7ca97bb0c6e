// Stand-in for the Google VR SDK's GvrActivity (the SDK and its headset can't be had here): a plain
// activity that keeps the GvrView it is given; the Cardboard trigger reaches it only through
// onCardboardTrigger calls.
package com.google.vr.sdk.base;

import android.app.Activity;

public class GvrActivity extends Activity {
    private GvrView gvrView;

    public void setGvrView(GvrView gvrView) {
        // Only kept; the SDK also forwards the activity's lifecycle calls to this view.
        this.gvrView = gvrView;
    }

    public void onCardboardTrigger() {
    }
}
