// Stand-in for google-api-client-android's UserRecoverableAuthIOException under the obfuscated
// name the uploader catches (com.google.a.a.b.a.a.b.a.d): sign-in needs the user.
package com.google.a.a.b.a.a.b.a;

import java.io.IOException;

public class d extends IOException {
    public d(String message) {
        super(message);
    }
}
