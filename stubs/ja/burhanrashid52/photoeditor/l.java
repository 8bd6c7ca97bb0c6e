// Stand-in for the photo editor library's scale gesture detector, under the obfuscated name that
// gallery/TouchZoomListener calls (not served): hands on to the framework
// android.view.ScaleGestureDetector, made on the first touch with the view's context.
package ja.burhanrashid52.photoeditor;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class l {
    // the listener: a() is called when a pinch begins, b() on each step; b() returning false
    // keeps the pinch's start as the reference, so the scale factor is cumulative
    public static class b_2 {
        public boolean a(View view, l detector) {
            return true;
        }

        public boolean b(View view, l detector) {
            return false;
        }
    }

    private final b_2 listener;
    private ScaleGestureDetector detector;
    private View view;

    public l(b_2 listener) {
        this.listener = listener;
    }

    // onTouchEvent
    public boolean a(View view, MotionEvent event) {
        this.view = view;
        if (detector == null) {
            detector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(ScaleGestureDetector d) {
                    return listener.a(l.this.view, l.this);
                }

                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    return listener.b(l.this.view, l.this);
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector d) {
                }
            });
            // a two-finger detector only: no double-tap-and-drag scaling
            detector.setQuickScaleEnabled(false);
        }
        return detector.onTouchEvent(event);
    }

    // isInProgress
    public boolean a() {
        return detector != null && detector.isInProgress();
    }

    // getFocusX
    public float b() {
        return detector.getFocusX();
    }

    // getFocusY
    public float c() {
        return detector.getFocusY();
    }

    // getScaleFactor
    public float d() {
        return detector.getScaleFactor();
    }
}
