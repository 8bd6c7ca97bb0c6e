/*
 * Lists the stereo layouts an image can be shown in, each with a fixed integer code.
 */
package com.lordedex.gallery;

public enum StereoFormat {
	SbsFull(0),
	SbsHalf(1),
	Cardboard(2),
	Anaglyph(3),
	Wigglegram(4),
	Hologram(5);
	
    private final int code;

    StereoFormat(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
