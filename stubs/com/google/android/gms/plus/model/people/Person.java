// Stand-in for Google+'s Person (Google+ is shut down): a profile's display name and image.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getDisplayName();

    Image getImage();

    interface Image {
        String getUrl();
    }
}
