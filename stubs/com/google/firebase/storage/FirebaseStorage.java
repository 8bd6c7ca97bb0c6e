// Stand-in for Firebase Storage (no Firebase project here): objects are files under the app's
// files/firebase_storage folder, and a small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver)
// serves them at the download URLs that StorageReference.getDownloadUrl gives.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    private static HttpServer server;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** The bucket folder of the running application. */
    File bucket() {
        return new File(ActivityThread.currentApplication().getFilesDir(), "firebase_storage");
    }

    /** http://127.0.0.1:<port>/<path>, starting the server on first use. */
    synchronized Uri downloadUrl(String path) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    File object = new File(bucket(), exchange.getRequestURI().getPath().substring(1));
                    boolean found = exchange.getRequestMethod().equals("GET") && object.isFile()
                            && object.getCanonicalPath().startsWith(bucket().getCanonicalPath() + File.separator);
                    byte[] body = found ? Files.readAllBytes(object.toPath()) : new byte[0];
                    exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
            });
            server.start();
        }
        return Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/"
                + Uri.encode(path, "/"));
    }
}
