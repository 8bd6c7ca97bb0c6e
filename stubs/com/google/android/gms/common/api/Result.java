// Stand-in for Google Play services' Result (sign-in and Drive are not here): a call's outcome.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
