// Stand-in for the Drive REST v2 model About under the obfuscated name the callers use
// (com.google.a.b.a.a.a_2): the account's quota.
package com.google.a.b.a.a;

public class a_2 {
    private final Long quotaBytesTotal;
    private final Long quotaBytesUsed;

    public a_2(Long quotaBytesTotal, Long quotaBytesUsed) {
        this.quotaBytesTotal = quotaBytesTotal;
        this.quotaBytesUsed = quotaBytesUsed;
    }

    /** getQuotaBytesTotal */
    public Long a() {
        return quotaBytesTotal;
    }

    /** getQuotaBytesUsed */
    public Long e() {
        return quotaBytesUsed;
    }
}
