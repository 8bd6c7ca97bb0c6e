// Stand-in for google-api-client-android's UserRecoverableAuthIOException (the real jar needs
// Play services), which the uploader catches: sign-in needs the user.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {
    public UserRecoverableAuthIOException(String message) {
        super(message);
    }
}
