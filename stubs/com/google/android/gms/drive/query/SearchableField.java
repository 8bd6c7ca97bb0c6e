// Stand-in for Drive's SearchableField (part of the Drive stand-in): item property names.
package com.google.android.gms.drive.query;

public class SearchableField {
    /**
     * A String here, unlike Drive's field object.
     */
    public static final String TITLE = "title";
}
