/*
 * Checks that the minus and plus buttons of CustomSeekbar step progress by one inside 0 to 100 and
 * report each result to the listener, while setProgress alone reports nothing.
 */
package com.lordedex.gallery;

import com.lordedex.camarada.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CustomSeekbarTest {

    @Test
    public void buttonsStepByOneWithinZeroToHundred() {
        CustomSeekbar bar = new CustomSeekbar(RuntimeEnvironment.getApplication());
        // Built in code rather than inflated, so the framework never calls onFinishInflate;
        // without this call the buttons found below are not wired.
        bar.onFinishInflate(); // as when inflated from a layout
        final List<Integer> reported = new ArrayList<>();
        bar.setOnCustomSeekBarChangeListener(new CustomSeekbar.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                reported.add(progress);
            }
        });

        // Minus at 0 stays clamped and reports 0; plus at 100 stays clamped and reports 100; plus
        // at 5 reports 6. The two setProgress calls add no entries, so the list holds exactly
        // three values.
        bar.findViewById(R.id.minus).performClick();
        bar.setProgress(100);
        bar.findViewById(R.id.plus).performClick();
        bar.setProgress(5);
        bar.findViewById(R.id.plus).performClick();

        assertEquals(Arrays.asList(0, 100, 6), reported);
    }
}
