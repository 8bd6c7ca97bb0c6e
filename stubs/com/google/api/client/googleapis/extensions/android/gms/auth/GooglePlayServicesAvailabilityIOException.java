// Stand-in for google-api-client-android's GooglePlayServicesAvailabilityIOException (the real jar
// needs Play services), which the uploader catches: Play services is missing.
package com.google.api.client.googleapis.extensions.android.gms.auth;

public class GooglePlayServicesAvailabilityIOException extends UserRecoverableAuthIOException {
    public GooglePlayServicesAvailabilityIOException(String message) {
        super(message);
    }
}
