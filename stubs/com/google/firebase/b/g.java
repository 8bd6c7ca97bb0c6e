// Stand-in for Firebase Storage's StorageMetadata under the obfuscated name the uploader calls
// (com.google.firebase.b.g, builder g.a_2): custom metadata keys and values.
package com.google.firebase.b;

import java.util.Properties;

public class g {
    public final Properties custom = new Properties();

    public static class a_2 {
        private final g metadata = new g();

        /** setCustomMetadata */
        public a_2 a(String key, String value) {
            metadata.custom.setProperty(key, value);
            return this;
        }

        /** build */
        public g a() {
            return metadata;
        }
    }
}
