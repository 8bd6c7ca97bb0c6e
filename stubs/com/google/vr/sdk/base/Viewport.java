// Stand-in for the Google VR SDK's Viewport: the part of the screen a frame was drawn to; the app
// only receives it.
package com.google.vr.sdk.base;

/**
 * No x, y, width or height fields, unlike the SDK's Viewport.
 */
public class Viewport {
}
