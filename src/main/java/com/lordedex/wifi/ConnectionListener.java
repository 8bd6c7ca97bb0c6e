package com.lordedex.wifi;

/**
 * Wi-Fi events that WifiStateReceiver hands to WifiController.
 */
public interface ConnectionListener {
	void onScanFinished();
	/**
	 * Called only for the settled on and off states, never while switching.
	 */
	void onWifiStateChanged(boolean enabled);
}
