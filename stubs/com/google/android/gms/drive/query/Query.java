// Stand-in for Drive's Query (part of the Drive stand-in): items matching all its filters.
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * An item matches only if it passes every filter, so an empty filter list matches every item.
 */
public class Query {
    private final List<Filters.Filter> filters;

    private Query(List<Filters.Filter> filters) {
        this.filters = filters;
    }

    public boolean matches(Properties item) {
        for (Filters.Filter filter : filters) {
            if (!filter.matches(item)) {
                return false;
            }
        }
        return true;
    }

    public static class Builder {
        private final List<Filters.Filter> filters = new ArrayList<>();

        public Builder addFilter(Filters.Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(filters);
        }
    }
}
