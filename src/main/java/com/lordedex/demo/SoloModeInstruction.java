/*
 * Inflates the solo_mode_instruction layout, then in onFinishInflate loops the swipe animation on
 * the swipe image by restarting it from its own end listener, and starts the blink animation on
 * the status text. setStatus turns a status string into a colored message: text containing
 * "waiting" is shown as it is in green, and every other value becomes a short hint in red.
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
import android.widget.TextView;

import com.lordedex.camarada.R;

/**
 * instruction view for solo mode
 *
 */
public class SoloModeInstruction extends LinearLayout {
    private ImageView swipeView;
    private TextView statusView;

    public SoloModeInstruction(Context context) {
        super(context);
        inflateLayout(context);
        // This runs here because the framework calls onFinishInflate only after XML inflation;
        // without it the fields stay null and setStatus would fail.
        onFinishInflate();
    }

    public SoloModeInstruction(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public SoloModeInstruction(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.solo_mode_instruction, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        statusView = (TextView) findViewById(R.id.status);
        swipeView = (ImageView) findViewById(R.id.swipe);

        Animation swipe = AnimationUtils.loadAnimation(getContext(), R.anim.swipe);
        swipe.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // The image stays hidden until the restarted run fires onAnimationStart, which
                // shows it again.
                swipeView.setVisibility(View.INVISIBLE);
                swipeView.startAnimation(animation);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                swipeView.setVisibility(View.VISIBLE);
            }
        });
        swipeView.startAnimation(swipe);
        Animation blink = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
        statusView.startAnimation(blink);
    }

    public void setStatus(String status) {
        // Status must be non-null. The "waiting" test is case-sensitive and runs first, while the
        // later codes match ignoring case, so "X++" or "y++" gives swipe horizontally and "x--" or
        // "PEAK++" gives swipe faster.
        if (status.contains("waiting")) {
            statusView.setText(status);
            statusView.setTextColor(getResources().getColor(R.color.green));
        } else if (status.equalsIgnoreCase("x++") || status.equalsIgnoreCase("y++")) {
            statusView.setText("swipe horizontally");
            statusView.setTextColor(getResources().getColor(R.color.red));
        } else if (status.equalsIgnoreCase("x--") || status.equalsIgnoreCase("peak++")) {
            statusView.setText("swipe faster");
            statusView.setTextColor(getResources().getColor(R.color.red));
        } else {
            statusView.setText("try again");
            statusView.setTextColor(getResources().getColor(R.color.red));
        }
    }
}
