/*
 * Seek bar that ignores presses landing away from its thumb, so progress changes by dragging and
 * not by tapping a spot on the track. A press is accepted within one thumb width or height around
 * the thumb's bounds. Once it is accepted, the following events of that gesture go to the normal
 * seek bar handling.
 */
package com.lordedex.gallery;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * slide only seekbar
 */
public class SlideOnlySeekBar extends AppCompatSeekBar {
	private Drawable thumb;

    public SlideOnlySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumb = super.getThumb();
    }

    public SlideOnlySeekBar(Context context) {
        super(context);
        thumb = super.getThumb();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // only accept a press on or near the thumb
            Rect thumbBounds = thumb.getBounds();
            // Example: a 40x40 thumb spanning x 100 to 140 accepts presses from x 60 to 180.
            Rect hitBounds = new Rect(
                    thumbBounds.left - thumbBounds.width(),
                    thumbBounds.top - thumbBounds.height(),
                    thumbBounds.right + thumbBounds.width(),
                    thumbBounds.bottom + thumbBounds.height()
            );
            if (hitBounds.contains((int) event.getX(), (int) event.getY())) {
                super.onTouchEvent(event);
            } else {
                return false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            super.onTouchEvent(event);
        } else {
            super.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        // Cached again so onTouchEvent tests against the bounds of the new thumb after a
        // replacement.
        this.thumb = super.getThumb();
    }

  }
