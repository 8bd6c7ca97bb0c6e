// Stand-in for google-api-client-android's GoogleAccountCredential (sign-in, not served): no
// account is ever selected, so requests go out without a token.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

public class GoogleAccountCredential implements HttpRequestInitializer {
    public static GoogleAccountCredential usingAudience(Context context, String audience) {
        return new GoogleAccountCredential();
    }

    public String getSelectedAccountName() {
        return null;
    }

    @Override
    public void initialize(HttpRequest request) {
    }
}
