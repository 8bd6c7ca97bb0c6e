/*
 * Runs VersionChecker against a loopback HTTPS server whose /version.txt body is set per call.
 * check() stores the body, runs the service synchronously on the test thread and returns the
 * "settings" preferences. The tests expect the number from the file to be stored under the
 * empty-string key. Bodies with no number must leave that key absent.
 */
package com.lordedex.main;

import android.content.Intent;
import android.content.SharedPreferences;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Serves https://localhost/version.txt (the app_domain setting) from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {
    private LocalHttps https;
    /**
     * Written by the test thread and read by the server's handler thread.
     */
    private volatile String versionFile;

    @Before
    public void serve() throws Exception {
        https = new LocalHttps();
        https.server.createContext("/version.txt", exchange -> {
            // check() sets versionFile before starting the service, so the handler always has a
            // body to send.
            byte[] body = versionFile.getBytes(StandardCharsets.UTF_8);
            // With the JDK HttpServer, a length of 0 means chunked encoding, so an empty body is
            // still a valid 200 response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        https.server.start();
        // The pictures directory is created before each run; the first test checks that no
        // version.txt is left in it.
        AppDirectories.picturesDir.mkdirs();
    }

    @After
    public void stop() {
        https.stop();
    }

    private SharedPreferences check(String served) {
        versionFile = served;
        Robolectric.buildIntentService(VersionChecker.class, new Intent()).create().handleIntent();
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    }

    @Test
    public void storesTheVersionNumberReadFromTheVersionFile() {
        // For "42\nrelease notes\n", the 42 on the first line is stored under the key "" and the
        // notes are ignored.
        assertEquals(42, check("42\nrelease notes\n").getInt("", -1));
        assertFalse(new File(AppDirectories.picturesPath + "version.txt").exists());
    }

    @Test
    public void aFileWithoutANumberStoresNothing() {
        // Neither an HTML error page nor an empty body may create the key.
        assertFalse(check("<html>not found</html>\n").contains(""));
        assertFalse(check("").contains(""));
    }
}
