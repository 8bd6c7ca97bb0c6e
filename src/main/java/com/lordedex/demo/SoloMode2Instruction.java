/*
 * Inflates the solo_mode_2_instruction layout into this view and, in onFinishInflate, loops the
 * slide animation on the slide image. Each time the animation ends the image is hidden and the
 * same animation is restarted, and its start listener shows the image again.
 */
package com.lordedex.demo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lordedex.camarada.R;

/**
 * instruction view for solo mode 2
 *
 */
public class SoloMode2Instruction extends LinearLayout {
    private ImageView slideView;

    public SoloMode2Instruction(Context context) {
        super(context);
        inflateLayout(context);
    }

    public SoloMode2Instruction(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public SoloMode2Instruction(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.solo_mode_2_instruction, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        slideView = (ImageView) findViewById(R.id.slide);

        // Loaded anew for each view, so each instance has its own animation and listener.
        Animation slide = AnimationUtils.loadAnimation(getContext(), R.anim.slide);
        slide.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // The image stays hidden until the restarted run fires onAnimationStart.
                slideView.setVisibility(View.INVISIBLE);
                // Restarting from the end listener makes the loop endless, and no repeat count set
                // in this code is involved.
                slideView.startAnimation(animation);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                slideView.setVisibility(View.VISIBLE);
            }
        });
        slideView.startAnimation(slide);
    }
}
