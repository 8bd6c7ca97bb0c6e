package com.lordedex.drive;

import android.app.Activity;
import android.os.Bundle;

import com.lordedex.camarada.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest {

    public static class Host extends Activity implements DownloadFragment.DownloadCallbacks {
        final List<String> errors = new ArrayList<>();

        public void onDownloadStarted(String key) {
        }

        public void onDownloadProgress(String key, int bytesSoFar, int dlFlags) {
        }

        public void onDownloadError(String key) {
            errors.add(key);
        }

        public void onDownloadComplete(String key) {
        }
    }

    @Test
    public void aMissingFilePageIsReportedToTheHost() {
        Host host = Robolectric.setupActivity(Host.class);
        DownloadFragment fragment = new DownloadFragment();
        Bundle args = new Bundle();
        args.putString("z1", "fileid");
        args.putString("b", "k.jpeg");
        fragment.setArguments(args);
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // "Error 404" also holds "Error 40", the no-auth page
        fragment.onPageContent("<html>Error 404</html>");

        assertEquals(Arrays.asList("k.jpeg"), host.errors);
        assertEquals(host.getString(R.string.error_incorrect_link), ShadowToast.getTextOfLatestToast());
    }
}
