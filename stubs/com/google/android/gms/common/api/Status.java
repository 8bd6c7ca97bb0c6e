// Stand-in for Google Play services' Status: status code 0 is success.
package com.google.android.gms.common.api;

public class Status implements Result {
    public static final Status SUCCESS = new Status(0);
    /** CommonStatusCodes.INTERNAL_ERROR */
    public static final Status INTERNAL_ERROR = new Status(8);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Only code 0 counts as success here; Play services also counts negative codes such as
     * SUCCESS_CACHE.
     */
    public boolean isSuccess() {
        return statusCode == 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
