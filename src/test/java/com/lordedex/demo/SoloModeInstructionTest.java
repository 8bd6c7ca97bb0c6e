/*
 * Each step of this test feeds one status string to a SoloModeInstruction and reads back the text
 * and colour of its status TextView. The first call shows the given text as it stands in green;
 * the string codes after it are swapped for hint texts.
 */
package com.lordedex.demo;

import android.app.Application;
import android.widget.TextView;

import com.lordedex.camarada.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SoloModeInstructionTest {

    @Test
    public void statusCodesBecomeHints() {
        Application app = RuntimeEnvironment.getApplication();
        SoloModeInstruction view = new SoloModeInstruction(app);
        TextView status = (TextView) view.findViewById(R.id.status);
        // Colours are read from the app's resources, not written as numbers, so the test follows
        // any change to the palette.
        int green = app.getResources().getColor(R.color.green);
        int red = app.getResources().getColor(R.color.red);

        view.setStatus(app.getString(R.string.soloModeWaiting));
        assertEquals(app.getString(R.string.soloModeWaiting), status.getText().toString());
        assertEquals(green, status.getCurrentTextColor());
        // "Y++" is not shown as it stands: it becomes the horizontal-swipe hint and turns the text
        // red. The later codes are checked for their text only, and "z" gets the retry text.
        view.setStatus("Y++");
        assertEquals("swipe horizontally", status.getText().toString());
        assertEquals(red, status.getCurrentTextColor());
        view.setStatus("peak++");
        assertEquals("swipe faster", status.getText().toString());
        view.setStatus("z");
        assertEquals("try again", status.getText().toString());
    }
}
