/*
 * A single mutable static switch, off by default, shared process-wide.
 */
package com.lordedex.simplecropview.settings;

/**
 * crop flags
 */
public class CropFlags {
	
	public static boolean enabled = false;
	
}
