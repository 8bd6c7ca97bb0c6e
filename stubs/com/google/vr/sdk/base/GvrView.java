// Stand-in for the Google VR SDK's GvrView (a GL renderer for a headset, not here): a plain
// FrameLayout that keeps the stereo renderer and settings, describes the screen from the display
// metrics and a plain viewer. No GL thread runs: queued events run in order on the main thread,
// and the renderer's callbacks are made by whoever drives the drawing.
package com.google.vr.sdk.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;

public class GvrView extends FrameLayout {

    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }

    private StereoRenderer renderer;
    private Runnable closeButtonListener;
    private boolean transitionViewEnabled;
    private boolean triggerEmulation;
    private final GvrViewerParams viewerParams = new GvrViewerParams();

    public GvrView(Context context) {
        super(context);
    }

    public GvrView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(StereoRenderer renderer) {
        // Only stored; unlike the SDK, no GL thread starts to call it.
        this.renderer = renderer;
    }

    public void setTransitionViewEnabled(boolean enabled) {
        transitionViewEnabled = enabled;
    }

    public void enableCardboardTriggerEmulation() {
        triggerEmulation = true;
    }

    public void setOnCloseButtonListener(Runnable listener) {
        // Never called, as no close button is drawn.
        closeButtonListener = listener;
    }

    public ScreenParams getScreenParams() {
        return new ScreenParams(getResources().getDisplayMetrics());
    }

    public GvrViewerParams getGvrViewerParams() {
        return viewerParams;
    }

    public void queueEvent(Runnable event) {
        post(event);
    }
}
