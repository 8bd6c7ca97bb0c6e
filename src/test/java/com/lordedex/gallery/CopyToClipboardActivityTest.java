/*
 * Checks that CopyToClipboardActivity copies the link in its intent data to the clipboard as a
 * clip labelled "URL", shows a confirming toast and finishes, and that with no data it copies
 * nothing but still finishes.
 */
package com.lordedex.gallery;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CopyToClipboardActivityTest {
    private static ClipboardManager clipboard() {
        return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static CopyToClipboardActivity open(Uri link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CopyToClipboardActivity.class).setData(link);
        // Only create() runs, so the copy, toast and finish all have to happen in onCreate.
        return Robolectric.buildActivity(CopyToClipboardActivity.class, intent).create().get();
    }

    @Test
    public void theIncomingLinkIsCopiedAndTheActivityCloses() {
        CopyToClipboardActivity activity = open(Uri.parse("https://localhost/d/42"));

        assertEquals("URL", clipboard().getPrimaryClip().getDescription().getLabel());
        assertEquals("https://localhost/d/42", clipboard().getPrimaryClip().getItemAt(0).getText());
        assertEquals("Link copied to clipboard", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutALinkNothingIsCopiedAndItStillCloses() {
        CopyToClipboardActivity activity = open(null);

        // No clip was set at all, not even an empty one.
        assertFalse(clipboard().hasPrimaryClip());
        assertTrue(activity.isFinishing());
    }
}
