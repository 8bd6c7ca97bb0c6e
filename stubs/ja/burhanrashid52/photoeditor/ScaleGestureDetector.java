// Stand-in for the photo editor library's ScaleGestureDetector, which gallery/TouchZoomListener
// uses (not served): hands on to the framework android.view.ScaleGestureDetector, made on the
// first touch with the view's context.
package ja.burhanrashid52.photoeditor;

import android.view.MotionEvent;
import android.view.View;

public class ScaleGestureDetector {
    // the listener: onScaleBegin() is called when a pinch begins, onScale() on each step; onScale()
    // returning false keeps the pinch's start as the reference, so the scale factor is cumulative
    public static class SimpleOnScaleGestureListener {
        public boolean onScaleBegin(View view, ScaleGestureDetector detector) {
            return true;
        }

        public boolean onScale(View view, ScaleGestureDetector detector) {
            return false;
        }
    }

    private final SimpleOnScaleGestureListener listener;
    private android.view.ScaleGestureDetector detector;
    private View view;

    public ScaleGestureDetector(SimpleOnScaleGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(View view, MotionEvent event) {
        this.view = view;
        if (detector == null) {
            detector = new android.view.ScaleGestureDetector(view.getContext(), new android.view.ScaleGestureDetector.OnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(android.view.ScaleGestureDetector d) {
                    return listener.onScaleBegin(ScaleGestureDetector.this.view, ScaleGestureDetector.this);
                }

                @Override
                public boolean onScale(android.view.ScaleGestureDetector d) {
                    return listener.onScale(ScaleGestureDetector.this.view, ScaleGestureDetector.this);
                }

                @Override
                public void onScaleEnd(android.view.ScaleGestureDetector d) {
                }
            });
            // a two-finger detector only: no double-tap-and-drag scaling
            detector.setQuickScaleEnabled(false);
        }
        return detector.onTouchEvent(event);
    }

    public boolean isInProgress() {
        return detector != null && detector.isInProgress();
    }

    public float getFocusX() {
        return detector.getFocusX();
    }

    public float getFocusY() {
        return detector.getFocusY();
    }

    public float getScaleFactor() {
        return detector.getScaleFactor();
    }
}
