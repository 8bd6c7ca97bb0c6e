// Stand-in for google-http-client-jackson2's JacksonFactory under the obfuscated name the Drive
// callers use (com.google.a.a.d.b.a_2): the Drive REST stand-in answers locally and parses no JSON.
package com.google.a.a.d.b;

public class a_2 {
    private static final a_2 instance = new a_2();

    /** getDefaultInstance */
    public static a_2 a() {
        return instance;
    }
}
