package com.lordedex.shadows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapRegionDecoder;

/**
 * Robolectric's region decoder reads the options without checking them; the framework takes null
 * options, as the thumbnail makers pass. Registered for all tests in robolectric.properties.
 */
@Implements(BitmapRegionDecoder.class)
public class ShadowRegionDecoder extends ShadowBitmapRegionDecoder {
    @Implementation
    @Override
    protected Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
        // A fresh Options holds the defaults, so null from a caller decodes as the framework
        // decodes with null options.
        return super.decodeRegion(rect, options == null ? new BitmapFactory.Options() : options);
    }
}
