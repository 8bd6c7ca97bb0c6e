package com.lordedex.service;

import android.app.Application;

public class ServiceHelper {
	/**
	 * @return the id the backend files this app's entities under: its package name
	 */
	public static String getAppId(Application application) {
		// Build variants with another application id file their entities apart.
		return application.getPackageName();
	}
}
