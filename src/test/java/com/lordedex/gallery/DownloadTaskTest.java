/*
 * Serves a file from an in-process JDK HttpServer on the loopback address and checks
 * DownloadTask.download: true with the body's bytes at the target and no ".tmp" file left when the
 * path exists, false with no file at all on a 404.
 */
package com.lordedex.gallery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadsToThePathOnlyOnSuccess() throws IOException {
        final byte[] body = {1, 2, 3, 4};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/samples.lnk");
                // A length of -1 tells HttpServer there is no response body, which is the 404
                // case.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                OutputStream out = exchange.getResponseBody();
                if (found) {
                    out.write(body);
                }
                // Closing the body ends the exchange on both branches; without it the client would
                // wait on the response.
                out.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        File path = new File(tmp.getRoot(), "samples.lnk");
        File missing = new File(tmp.getRoot(), "missing.lnk");
        try {
            assertTrue(new DownloadTask(RuntimeEnvironment.getApplication(), base + "samples.lnk", path.getPath()).download());
            assertFalse(new DownloadTask(RuntimeEnvironment.getApplication(), base + "missing.lnk", missing.getPath()).download());
        } finally {
            server.stop(0);
        }
        assertArrayEquals(body, Files.readAllBytes(path.toPath()));
        assertFalse(new File(path.getPath() + ".tmp").exists());
        assertFalse(missing.exists());
    }
}
