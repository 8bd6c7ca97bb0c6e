// Stand-in for the Drive REST v2 client under the obfuscated names the callers use
// (com.google.a.b.a.a_2, builder b_2): about().get() and permissions().insert() answered from the
// Drive stand-in's local folder (com.google.android.gms.drive.DriveStore), as the account the
// credential has selected; without one every request fails.
package com.google.a.b.a;

import com.google.android.gms.drive.DriveStore;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

public class a_2 {
    private final GoogleAccountCredential credential;

    private a_2(GoogleAccountCredential credential) {
        this.credential = credential;
    }

    /** Drive.Builder */
    public static class b_2 {
        private final GoogleAccountCredential credential;

        public b_2(HttpTransport transport, JsonFactory jsonFactory,
                   GoogleAccountCredential credential) {
            this.credential = credential;
        }

        /** setApplicationName */
        public b_2 i(String applicationName) {
            return this;
        }

        /** build */
        public a_2 a() {
            return new a_2(credential);
        }
    }

    private void signIn() throws IOException {
        if (credential.getSelectedAccountName() == null) {
            throw new IOException("No account selected");
        }
    }

    /** about() */
    public Abouts i() {
        return new Abouts();
    }

    /** permissions() */
    public Permissions j() {
        return new Permissions();
    }

    public class Abouts {
        /** get() */
        public AboutGet a() {
            return new AboutGet();
        }
    }

    public class AboutGet {
        /** execute() */
        public com.google.a.b.a.a.a_2 e() throws IOException {
            signIn();
            return new com.google.a.b.a.a.a_2(DriveStore.capacity(), DriveStore.used());
        }
    }

    public class Permissions {
        /** insert(fileId, permission) */
        public PermissionInsert a(String fileId, com.google.a.b.a.a.b_2 permission) {
            return new PermissionInsert(fileId, permission);
        }
    }

    public class PermissionInsert {
        private final String fileId;
        private final com.google.a.b.a.a.b_2 permission;

        PermissionInsert(String fileId, com.google.a.b.a.a.b_2 permission) {
            this.fileId = fileId;
            this.permission = permission;
        }

        /** execute() */
        public com.google.a.b.a.a.b_2 e() throws IOException {
            signIn();
            DriveStore.share(fileId, permission.getType(), permission.getRole());
            return permission;
        }
    }
}
