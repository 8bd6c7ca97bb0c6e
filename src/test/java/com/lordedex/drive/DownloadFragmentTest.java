/*
 * Tests DownloadFragment, which loads a file's download link in a hidden WebView, takes a confirm
 * token from a download_warning cookie or from the page's HTML, and enqueues a DownloadManager
 * request. The fragment reports started and failed keys to its activity through DownloadCallbacks,
 * and Host records them. Each fragment is added with "z1" set to "fileid" and "b" set to the key,
 * and page events are then fed to it by hand through the shadow WebView. To find the request made
 * for a key, the helpers look it up through the download history preferences.
 */
package com.lordedex.drive;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.lordedex.camarada.R;
import com.lordedex.main.AppDirectories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest {

    /**
     * The activity the fragment calls back into. It keeps the keys of started and failed downloads
     * and ignores progress and completion.
     */
    public static class Host extends Activity implements DownloadFragment.DownloadCallbacks {
        // also filled from the fragment's polling thread
        final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
        final List<String> started = new ArrayList<>();

        public void onDownloadStarted(String key) {
            started.add(key);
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
        // setupActivity takes the host through resume, so commitNow can attach the fragment and
        // give it its view at once, before onPageContent is called.
        Host host = Robolectric.setupActivity(Host.class);
        DownloadFragment fragment = new DownloadFragment();
        Bundle args = new Bundle();
        args.putString("z1", "fileid");
        args.putString("b", "k.jpeg");
        fragment.setArguments(args);
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // "Error 404" also holds "Error 40", the no-auth page
        fragment.onPageContent("<html>Error 404</html>");

        // The error is reported under the key given in "b", and the user sees the incorrect-link
        // message as the latest toast.
        assertEquals(Arrays.asList("k.jpeg"), host.errors);
        assertEquals(host.getString(R.string.error_incorrect_link), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Adds a fragment for key synchronously. Callers treat the fragment's view as its WebView.
     */
    private DownloadFragment add(Activity host, String key) {
        DownloadFragment fragment = new DownloadFragment();
        Bundle args = new Bundle();
        args.putString("z1", "fileid");
        args.putString("b", key);
        fragment.setArguments(args);
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** the DownloadManager request recorded in the history for key */
    private void assertRequested(Activity host, String key, String token, String cookie) {
        // The fragment stores its record under the download id as key, with thumbPath + key +
        // "::fileid" as the value. The loop finds the entry by that value and parses the key back
        // into the id DownloadManager gave.
        String record = AppDirectories.thumbPath + key + "::fileid";
        Map<String, ?> history = host.getSharedPreferences(host.getString(R.string.download_history), Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : history.entrySet()) {
            if (record.equals(entry.getValue())) {
                DownloadManager dm = (DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE);
                // The shadow DownloadManager keeps each enqueued Request, so its URI, destination
                // and headers can be read back.
                DownloadManager.Request request = shadowOf(dm).getRequest(Long.parseLong(entry.getKey()));
                // The token must arrive as the confirm parameter, and the file must go to key +
                // ".tmp" in thumbPath.
                assertEquals("https://docs.google.com/uc?export=download&confirm=" + token + "&id=fileid",
                        shadowOf(request).getUri().toString());
                assertEquals(Uri.fromFile(new File(AppDirectories.thumbPath + key + ".tmp")), shadowOf(request).getDestination());
                assertEquals("Cookie", shadowOf(request).getRequestHeaders().get(0).first);
                // The check is contains rather than equals because the Cookie header can hold
                // several cookies for the link. For a.jpeg it may also carry
                // download_warning_13_fileid=T1 beside NID=5.
                assertTrue(shadowOf(request).getRequestHeaders().get(0).second.contains(cookie));
                return;
            }
        }
        fail("no download recorded for " + key);
    }

    @Test
    public void theConfirmTokenOfTheCookieOrPageStartsTheDownload() {
        // The controller is kept so the host, and with it its fragments, can be destroyed at the
        // end.
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        String link = "https://docs.google.com/uc?id=fileid&export=download";

        // the page sets the download_warning cookie
        WebView cookiePage = (WebView) add(host, "a.jpeg").getView();
        assertEquals(link, shadowOf(cookiePage).getLastLoadedUrl());
        // The link is loaded, but the WebView stays invisible to the user.
        assertEquals(View.INVISIBLE, cookiePage.getVisibility());
        // The fragment reads the link's cookies once the page finishes. Here the download_warning
        // cookie gives token T1, and NID=5 must be passed on in the Cookie header.
        CookieManager.getInstance().setCookie(link, "download_warning_13_fileid=T1");
        CookieManager.getInstance().setCookie(link, "NID=5");
        shadowOf(cookiePage).getWebViewClient().onPageFinished(cookiePage, link);

        // the page holds the token in its download link
        CookieManager.getInstance().removeAllCookies(null);
        // Clearing every cookie first leaves no download_warning cookie, so the fragment has to
        // take the token from the page itself.
        CookieManager.getInstance().setCookie(link, "NID=6");
        WebView tokenPage = (WebView) add(host, "b.jpeg").getView();
        // The page's HTML arrives in the evaluateJavascript callback as a JSON string literal,
        // which is why it has outer quotes and escaped inner quotes. The &amp;-encoded link in it
        // carries token P2.
        shadowOf(tokenPage).getWebViewClient().onPageFinished(tokenPage, link);
        shadowOf(tokenPage).getLastEvaluatedJavascriptCallback().onReceiveValue(
                "\"<html><a href=\\\"/uc?export=download&amp;confirm=P2&amp;id=fileid\\\">Download anyway</a></html>\"");

        // Both fragments reported a start, in the order they were added.
        assertEquals(Arrays.asList("a.jpeg", "b.jpeg"), host.started);
        assertRequested(host, "a.jpeg", "T1", "NID=5");
        assertRequested(host, "b.jpeg", "P2", "NID=6");
        controller.destroy();
    }

    /**
     * Does the same history lookup as assertRequested, but returns the download id for key and
     * fails the test when there is none.
     */
    private long downloadId(Activity host, String key) {
        String record = AppDirectories.thumbPath + key + "::fileid";
        Map<String, ?> history = host.getSharedPreferences(host.getString(R.string.download_history), Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : history.entrySet()) {
            if (record.equals(entry.getValue())) {
                return Long.parseLong(entry.getKey());
            }
        }
        throw new AssertionError("no download recorded for " + key);
    }

    @Test
    public void aDownloadThatFailsOrIsRemovedWhilePolledIsReportedToTheHost() throws InterruptedException {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        String link = "https://docs.google.com/uc?id=fileid&export=download";
        // Cookies set once for the link serve both fragments, so each one enqueues its download as
        // soon as its page finishes.
        CookieManager.getInstance().setCookie(link, "download_warning_13_fileid=T1");
        CookieManager.getInstance().setCookie(link, "NID=5");
        for (String key : Arrays.asList("f.jpeg", "r.jpeg")) {
            WebView page = (WebView) add(host, key).getView();
            shadowOf(page).getWebViewClient().onPageFinished(page, link);
        }
        DownloadManager dm = (DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE);
        // One download is marked failed on its shadow request and the other is removed from the
        // manager, so the fragments must notice two different ends.
        shadowOf(shadowOf(dm).getRequest(downloadId(host, "f.jpeg"))).setStatus(DownloadManager.STATUS_FAILED);
        dm.remove(downloadId(host, "r.jpeg"));

        // The errors come from the fragment's polling thread, so the test waits in real time, up
        // to 10 seconds, for two of them.
        long end = System.currentTimeMillis() + 10000;
        while (host.errors.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // The keys are compared as sets because polling may report them in either order.
        assertEquals(new HashSet<>(Arrays.asList("f.jpeg", "r.jpeg")), new HashSet<>(host.errors));
        controller.destroy();
    }
}
