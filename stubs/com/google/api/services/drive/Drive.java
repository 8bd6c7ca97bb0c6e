// Stand-in for the Drive REST v2 client (google-api-services-drive; no Drive server here):
// about().get() and permissions().insert() answered from the Drive stand-in's local folder
// (com.google.android.gms.drive.DriveStore), as the account the credential has selected; without
// one every request fails.
package com.google.api.services.drive;

import com.google.android.gms.drive.DriveStore;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.model.Permission;

import java.io.IOException;

public class Drive {
    private final GoogleAccountCredential credential;

    private Drive(GoogleAccountCredential credential) {
        this.credential = credential;
    }

    public static class Builder {
        private final GoogleAccountCredential credential;

        public Builder(HttpTransport transport, JsonFactory jsonFactory,
                       GoogleAccountCredential credential) {
            // The transport and JSON factory are ignored, and no HTTP request is sent.
            this.credential = credential;
        }

        public Builder setApplicationName(String applicationName) {
            return this;
        }

        public Drive build() {
            return new Drive(credential);
        }
    }

    private void signIn() throws IOException {
        if (credential.getSelectedAccountName() == null) {
            throw new IOException("No account selected");
        }
    }

    public About about() {
        return new About();
    }

    public Permissions permissions() {
        return new Permissions();
    }

    public class About {
        public Get get() {
            return new Get();
        }

        public class Get {
            public com.google.api.services.drive.model.About execute() throws IOException {
                signIn();
                // The quota comes from the local store, not from the account's Drive.
                return new com.google.api.services.drive.model.About(DriveStore.capacity(), DriveStore.used());
            }
        }
    }

    public class Permissions {
        public Insert insert(String fileId, Permission permission) {
            return new Insert(fileId, permission);
        }

        public class Insert {
            private final String fileId;
            private final Permission permission;

            Insert(String fileId, Permission permission) {
                this.fileId = fileId;
                this.permission = permission;
            }

            public Permission execute() throws IOException {
                signIn();
                DriveStore.share(fileId, permission.getType(), permission.getRole());
                // Returns the caller's Permission as given, without the id and fields the Drive
                // server fills in.
                return permission;
            }
        }
    }
}
