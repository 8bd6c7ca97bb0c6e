// Stand-in for the Drive REST v2 model About (google-api-services-drive, not served): the
// account's quota.
package com.google.api.services.drive.model;

public class About {
    private final Long quotaBytesTotal;
    private final Long quotaBytesUsed;

    public About(Long quotaBytesTotal, Long quotaBytesUsed) {
        this.quotaBytesTotal = quotaBytesTotal;
        this.quotaBytesUsed = quotaBytesUsed;
    }

    public Long getQuotaBytesTotal() {
        return quotaBytesTotal;
    }

    public Long getQuotaBytesUsed() {
        return quotaBytesUsed;
    }
}
