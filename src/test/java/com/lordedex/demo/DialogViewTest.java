/*
 * Builds a DialogView straight from code on the Robolectric application. Checks that setTitle,
 * setMessage and showPositiveButton place the given string resources into the title, message and
 * positive_button views, with the button shown.
 */
package com.lordedex.demo;

import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lordedex.camarada.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DialogViewTest {

    @Test
    public void aDialogMadeInCodeTakesItsTextsAndButton() {
        Application app = RuntimeEnvironment.getApplication();
        DialogView dialog = new DialogView(app);
        dialog.setTitle(R.string.selfie);
        dialog.setMessage(R.string.info_front_camera);
        // The listener is null because the test only reads the button and never clicks it.
        dialog.showPositiveButton(R.string.got_it, null);

        assertEquals(app.getString(R.string.selfie), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.info_front_camera), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        Button button = (Button) dialog.findViewById(R.id.positive_button);
        assertEquals(app.getString(R.string.got_it), button.getText().toString());
        // showPositiveButton must also make the button visible.
        assertEquals(View.VISIBLE, button.getVisibility());
    }
}
