/*
 * Constrains its measured size to a fixed width/height ratio by shrinking whichever side
 * overshoots, then hands exact specs to FrameLayout so children measure against the trimmed box.
 */
package com.lordedex.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that keeps the width/height ratio set by setAspectRatio, shrinking one side of the
 * space it is given.
 */
public class AspectFrameLayout extends FrameLayout {
    /**
     * Any value at or below zero, including this initial -1, leaves measurement unconstrained.
     */
    private double aspectRatio = -1;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double ratio) {
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A zero size on either side (for example an unspecified spec of size 0) also skips the
        // ratio and measures normally.
        if (aspectRatio > 0 && width > 0 && height > 0) {
            // Width 1000, height 500, ratio 1.5: 1000 > 750, so width becomes 750; with ratio 3
            // the test fails and height becomes round(1000 / 3) = 333.
            if (width > height * aspectRatio) {
                width = (int) Math.round(height * aspectRatio);
            } else {
                height = (int) Math.round(width / aspectRatio);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
