package com.lordedex.main;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * An HTTPS server for https://localhost (the app_domain setting) on 127.0.0.1:443, with a
 * self-signed certificate made now and trusted by HttpsURLConnection until stop().
 */
public class LocalHttps {
    public final HttpsServer server;
    /**
     * Captured when the object is created, before the constructor body installs the test factory,
     * so stop() can put the original back.
     */
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    public LocalHttps() throws Exception {
        File keys = File.createTempFile("localhost", ".p12");
        // createTempFile leaves an empty file; deleting it lets keytool write a new keystore at
        // that path.
        keys.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-alias", "localhost", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "1")
                .redirectErrorStream(true).start();
        if (!keytool.waitFor(60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("keytool did not finish");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "changeit".toCharArray());
        }
        // The file is removed as soon as it is loaded; the key and certificate remain in the
        // in-memory KeyStore.
        keys.delete();
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(store, "changeit".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust store is the same keystore, so clients trust exactly this self-signed
        // certificate.
        tm.init(store);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // The server context gets keys and no trust managers, and the client context gets trust
        // managers and no keys.
        serverContext.init(km.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tm.getTrustManagers(), null);

        // port 443 may be held a moment by another test run on this machine
        HttpsServer bound = null;
        // Makes up to 101 bind attempts 300 ms apart, about 30 s in all, then rethrows the last
        // BindException.
        for (int tries = 0; bound == null; tries++) {
            try {
                bound = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
            } catch (BindException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(300);
            }
        }
        server = bound;
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        // The factory is JVM-wide, so every HttpsURLConnection in the test process trusts this
        // certificate until stop().
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
    }

    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }
}
