package com.lordedex.res;

import com.lordedex.camarada.R;

/**
 * Icon resources by use.
 */
public class Icons {
	/**
	 * Drawable ids grouped by where the app shows them.
	 */
	public static class IconSet {
		// small icon of the received-message notification
		public static final int person = R.drawable.ic_person_white_24dp;
	}
}
