/*
 * Checks that SlideOnlySeekBar takes a touch-down only near its thumb. After an exact 1000x60
 * measure and layout, the thumb bounds are fixed: a press at their centre is taken and a press
 * near the far end of the track is refused.
 */
package com.lordedex.gallery;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SlideOnlySeekBarTest {
    private static boolean press(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // onTouchEvent's return value tells whether the bar consumed the ACTION_DOWN, which is
        // what the test checks.
        return view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void onlyAPressNearTheThumbIsTaken() {
        SlideOnlySeekBar bar = new SlideOnlySeekBar(RuntimeEnvironment.getApplication());
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1000, 60);
        Rect thumb = bar.getThumb().getBounds();

        assertTrue(press(bar, thumb.centerX(), thumb.centerY()));
        // x = 990 is far from the thumb, which a new bar draws at the start of its track because
        // progress defaults to 0.
        assertFalse(press(bar, 990, thumb.centerY()));
    }
}
