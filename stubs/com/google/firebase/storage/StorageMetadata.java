// Stand-in for Firebase Storage's StorageMetadata (no Firebase project here), with its Builder:
// custom metadata keys and values.
package com.google.firebase.storage;

import java.util.Properties;

public class StorageMetadata {
    public final Properties custom = new Properties();

    public static class Builder {
        private final StorageMetadata metadata = new StorageMetadata();

        public Builder setCustomMetadata(String key, String value) {
            metadata.custom.setProperty(key, value);
            return this;
        }

        public StorageMetadata build() {
            return metadata;
        }
    }
}
