/*
 * Shows the same text and image side by side for the two eyes of a Cardboard view. Each half is an
 * OverlayPane with its own ImageView and TextView. Text, color and alpha go to both panes alike,
 * while the depth offset is given with opposite signs so the content shifts apart horizontally.
 * showText resets the text to full alpha, fades the whole view, and then hides only the text,
 * because the view itself draws at full alpha again once the animation ends.
 */
package com.lordedex.gallery.cardboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Overlay view that shows text overlaid on top of Cardboard's camera view.
 * the text depth and color are configurable, with optional ability to fade
 * out.
 */
public class CardboardOverlayView extends LinearLayout {
    /**
     * Supplies no-op start and repeat callbacks so callers only need to write onAnimationEnd.
     */
    abstract class EmptyAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {}
        @Override
        public void onAnimationRepeat(Animation animation) {}
    }

    /**
     * Places its two children by hand in onLayout, so the image and text positions come only from
     * the pane size and depthOffset.
     */
    private class OverlayPane extends ViewGroup {
        private final TextView textView;
        private final ImageView imageView;
        /**
         * A fraction of the pane width by which both children move sideways, so -0.02 on a 500 px
         * pane moves them 10 px left.
         */
        private float depthOffset;

        public OverlayPane(Context context, AttributeSet attrs) {
            super(context, attrs);

            // ImageView
            imageView = new ImageView(context, attrs);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
            addView(imageView);

            // TextView
            textView = new TextView(context, attrs);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            textView.setGravity(Gravity.CENTER);
            textView.setShadowLayer(3, 0, 0, Color.DKGRAY);
            addView(textView);
        }

        public void setTextAlpha(float alpha) {
            textView.setAlpha(alpha);
        }

        public void setTextColor(int color) {
            textView.setTextColor(color);
        }

        public void setText(String text) {
            textView.setText(text);
        }

        public void setDepthOffset(float offset) {
            this.depthOffset = offset;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            int height = bottom - top;

            // Image fills the pane, shifted sideways by the depth offset and raised slightly.
            float rootMargin = (int) (width * (depthOffset + 0.0f));
            // Lifts the image by 7% of the pane height, so an 800 px pane puts its top at -56.
            float rootDepthOffset = (int) (-0.07f * height);
            imageView.layout((int) rootMargin, (int) rootDepthOffset, (int) (rootMargin + width * 1.0f), (int) (rootDepthOffset + height * 1.0f));

            // Text takes the lower part of the pane, shifted by the same offset.
            float textMargin = depthOffset * width;
            // Text runs from 52% of the height to the bottom edge, because height * 0.48 + textTop
            // equals the height. At 800 px that is 416 to 800.
            float textTop = height * 0.52f;
            textView.layout((int) textMargin, (int) textTop, (int) (width + textMargin), (int) (height * (1.0f - 0.52f) + textTop));
        }

    }

    private AlphaAnimation fadeAnimation;

    private final OverlayPane leftPane;
    private final OverlayPane rightPane;

    public CardboardOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);

        // Both panes use weight 1, so they split the width equally.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
        params.setMargins(0, 0, 0, 0);

        leftPane = new OverlayPane(context, attrs);
        leftPane.setLayoutParams(params);
        addView(leftPane);

        rightPane = new OverlayPane(context, attrs);
        rightPane.setLayoutParams(params);
        addView(rightPane);

        // The left pane gets -0.02 and the right +0.02, so on 500 px panes the left content moves
        // 10 px left and the right moves 10 px right.
        setDepthOffset(-0.02f);
        setColor(Color.rgb(150, 255, 180));

        setVisibility(View.VISIBLE);

        // Fades from opaque to transparent; showText sets the duration on each call.
        fadeAnimation = new AlphaAnimation(1f, 0.0f);
    }

    private void setColor(int color) {
        leftPane.setTextColor(color);
        rightPane.setTextColor(color);
    }

    private void setText(String text) {
        leftPane.setText(text);
        rightPane.setText(text);
    }

    private void setDepthOffset(float offset) {
        leftPane.setDepthOffset(offset);
        rightPane.setDepthOffset(-offset);
    }

    final void setTextAlpha(float alpha) {
        leftPane.setTextAlpha(alpha);
        rightPane.setTextAlpha(alpha);
    }

    /**
     * Shows text that fades out over the given duration, in milliseconds.
     */
    public void showText(String text, int fadeDuration) {
        setText(text);
        setTextAlpha(1.0f);

        fadeAnimation.setDuration(fadeDuration);
        // Each call sets a new listener, which replaces the previous one on this shared animation.
        fadeAnimation.setAnimationListener(new EmptyAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Done fading. Hide the text.
                setTextAlpha(0f);
            }
        });
        startAnimation(fadeAnimation);

    }
}
