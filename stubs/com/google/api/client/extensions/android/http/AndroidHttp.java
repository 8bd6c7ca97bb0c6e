// Stand-in for google-http-client-android's AndroidHttp (not served): the JDK transport of the
// real google-http-client, which is what the library picks on current Android.
package com.google.api.client.extensions.android.http;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

public class AndroidHttp {
    public static HttpTransport newCompatibleTransport() {
        return new NetHttpTransport();
    }
}
