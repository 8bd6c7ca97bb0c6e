/*
 * Tracks one finger's drag and two-finger pinches and reports the absolute scale and translation
 * to a callback, while a gesture detector reports taps, long presses and horizontal flings. Scale
 * and translation are kept as a committed base plus the change of the current gesture. The base is
 * committed when a finger is added or lifted and on the last finger-up, so each new drag or pinch
 * starts from what is shown.
 */
package com.lordedex.gallery;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ja.burhanrashid52.photoeditor.ScaleGestureDetector;

// turns touches on a view into pan, pinch-zoom, swipe, tap and long-press callbacks
public class TouchZoomListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    /**
     * The scale reported to the callback is clamped to this range.
     */
    private float minScale = 0.5f;
    private float maxScale = 10.0f;
    private GestureCallback callback;
    /**
     * Drag origin of the tracked finger; a move reports the translation from here.
     */
    private float downX, downY;
    /**
     * Id of the finger whose moves pan the view; set to invalid on up or cancel.
     */
    private int pointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Scale committed at the last finger change; the pinch factor multiplies this.
     */
    private float baseScale = 1f;
    private float scale = 1f;

    private ScaleGestureDetector multiTouchDetector;

    /**
     * Translation committed at the last finger change; drag and focus offsets are added to this.
     */
    private float baseX = 0f;
    private float baseY = 0f;
    private float transX = 0f;
    private float transY = 0f;

    /**
     * onScale and onTranslate get total values, not deltas.
     */
    interface GestureCallback {
        void onClick(float x,float y);
        void onLongPress(float x,float y);
        void onSwipeLeft();
        void onSwipeRight();
        void onRelease();
        void onTranslate(float transX, float  transY);
        void onScale(float scaleFactor);
    }

    // values of one scale step: scale factor, focus movement, start focus and scale limits
    private class Transform {
        float scaleFactor;
        float dx;
        float dy;
        float pivotX;
        float pivotY;
        float minScaleLimit;
        float maxScaleLimit;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float focusX;
        private float focusY;

        // remember the focus point when the gesture begins
        @Override
        public boolean onScaleBegin(View view, ScaleGestureDetector detector) {
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(View view, ScaleGestureDetector detector) {
            Transform transform = new Transform();
            // The factor is applied to baseScale, the scale committed at the last finger change,
            // not to the current scale.
            transform.scaleFactor = detector.getScaleFactor();
            // The focus shift since the pinch began is passed on as a translation, so moving both
            // fingers together pans while zooming.
            transform.dx = detector.getFocusX() - focusX;
            transform.dy = detector.getFocusY() - focusY;
            transform.pivotX = focusX;
            transform.pivotY = focusY;
            transform.minScaleLimit = minScale;
            transform.maxScaleLimit = maxScale;

            applyTransform(transform);
            return false;
        }
    }

    TouchZoomListener(Context context, GestureCallback callback) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // The fling distance is a third of the shorter screen side, e.g. 1080 x 2340 gives 360 px.
        int minFlingDistance = Math.min(width, height) / 3;
        gestureDetector = new GestureDetector(new GestureListener(minFlingDistance, 500));
        this.callback = callback;
        multiTouchDetector = new ScaleGestureDetector(new ScaleListener());
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private int minFlingDistance = 400;
        private int minFlingVelocity = 800;

        public GestureListener(int minFlingDistance, int flingDuration) {
            this.minFlingDistance = minFlingDistance;
            // The minimum speed is the one that covers the fling distance in the given time in
            // milliseconds: 360 px in 500 ms gives 720 px/s.
            this.minFlingVelocity = minFlingDistance * 1000 / flingDuration;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {
            float diffX = event2.getX() - event1.getX();
            float diffY = event2.getY() - event1.getY();
            boolean result = false;

            // Only mostly horizontal flings count; a positive diffX is a move to the right.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > minFlingDistance
                        && Math.abs(velocityX) > minFlingVelocity) {
                    if (diffX > 0)
                        callback.onSwipeRight();
                    else
                        callback.onSwipeLeft();
                    result = true;
                }
            }

            return result;
        }

        @Override
        public void onLongPress(MotionEvent arg0) {
            super.onLongPress(arg0);
            if(callback != null)
                callback.onLongPress(arg0.getX(), arg0.getY());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent arg0) {
            if(callback != null)
                callback.onClick(arg0.getX(), arg0.getY());
            return true;
        }
    }

    private void commitState () {
        baseScale = scale;
        baseX = transX;
        baseY = transY;
    }

    /**
     * The offset is taken from the committed base, not from the last translation, so repeated
     * moves with a growing dx don't add up.
     */
    private void translate(float dx, float dy) {
        transX = baseX + dx;
        transY = baseY + dy;
        if (callback != null) {
            callback.onTranslate(transX, transY);
        }
    }

    private void applyTransform(Transform t) {
        // E.g. a base of 2 and a factor of 1.5 give 3; a factor of 8 gives 16, which is clamped to
        // 10.
        scale = baseScale * t.scaleFactor;

        // Check min and max scale limits
        scale = Math.max(t.minScaleLimit, Math.min(t.maxScaleLimit, scale));

        if (callback != null) {
            callback.onScale(scale);
        }

        translate(t.dx, t.dy);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        multiTouchDetector.onTouchEvent(view, event);
        gestureDetector.onTouchEvent(event);

        final int action = event.getAction();
        switch (action & event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                pointerId = event.getPointerId(0);
                break;

            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = event.findPointerIndex(pointerId);
                // With no valid tracked finger, as after a cancel, moves are ignored.
                if (pointerIndex == -1) {
                    break;
                }
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);

                // pinch/scale in progress
                if (multiTouchDetector.isInProgress()) {
                    break;
                }

                // Only move if the ScaleGestureDetector isn't processing a gesture.
                translate(x - downX, y - downY);
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN:
                // A finger added starts a pinch from what is shown now: the drag so far is
                // committed and the drag origin restarts at the tracked finger.
                commitState();
                downX = event.getX(event.findPointerIndex(pointerId));
                downY = event.getY(event.findPointerIndex(pointerId));
                break;

            case MotionEvent.ACTION_POINTER_UP: {
                // The lifted finger's index is read from the action bits.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == this.pointerId) {
                    // When the tracked finger lifts, the other of the first two pointers takes
                    // over and becomes the new drag origin.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    downX = event.getX(newPointerIndex);
                    downY = event.getY(newPointerIndex);
                    this.pointerId = event.getPointerId(newPointerIndex);
                } else {
                    // The tracked finger stays, but its origin restarts at its current spot,
                    // because commitState below takes in the translation so far.
                    downX = event.getX(event.findPointerIndex(this.pointerId));
                    downY = event.getY(event.findPointerIndex(this.pointerId));
                }
                // The pinch so far is committed, so a following drag or pinch goes on from it.
                commitState();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                pointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_UP:
                pointerId = MotionEvent.INVALID_POINTER_ID;
                // Scale and translation are committed on each finger change and on the final
                // finger-up; a cancel does not commit.
                callback.onRelease();
                commitState();
                break;
        }


        return true;
    }
}
