// Stand-in for google-http-client's ExponentialBackOff under the obfuscated name the Drive
// callers use (com.google.a.a.f.l): the real class of the google-http-client dependency.
package com.google.a.a.f;

import com.google.api.client.util.ExponentialBackOff;

public class l extends ExponentialBackOff {
}
