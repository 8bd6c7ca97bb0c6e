// Stand-in for Google Play services' PendingResult: the Drive stand-in works on local files, so the
// result is already there when the call returns and await() hands it over.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Never blocks here; in Play services it blocks until the result arrives and throws on the
     * main thread.
     */
    public R await() {
        return result;
    }
}
