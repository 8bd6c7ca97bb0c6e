/*
 * Two width modes, each with an integer value that getValue returns.
 */
package com.lordedex.gallery;

public enum WidthMode {
	FullWidth(0), HalfWidth(1);

	private final int value;

	private WidthMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

}
