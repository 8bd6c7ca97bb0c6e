// Stand-in for Drive's query Filters (part of the Drive stand-in): a field equal to a value.
package com.google.android.gms.drive.query;

import java.util.Properties;

public class Filters {

    public static class Filter {
        private final String field;
        private final String value;

        Filter(String field, String value) {
            this.field = field;
            this.value = value;
        }

        boolean matches(Properties item) {
            return value.equals(item.getProperty(field));
        }
    }

    public static Filter eq(String field, String value) {
        return new Filter(field, value);
    }
}
