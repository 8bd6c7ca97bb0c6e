// Stand-in for google-api-client-android's GooglePlayServicesAvailabilityIOException under the
// obfuscated name the uploader catches (com.google.a.a.b.a.a.b.a.c_2): Play services is missing.
package com.google.a.a.b.a.a.b.a;

public class c_2 extends d {
    public c_2(String message) {
        super(message);
    }
}
