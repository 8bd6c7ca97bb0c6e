package com.lordedex.service;

import java.util.ArrayList;
import java.util.Map;

/**
 * Events from the Wi-Fi scanner to the service. WifiController calls these through a cast of its
 * context.
 */
public interface PeerEventListener {
	/**
	 * As with AppEventListener, WifiController's context must implement this, or its cast throws.
	 */
	void onAddressesReceived(Map<String, ArrayList<String>> devices);
	void onStateChanged(boolean enabled);
}
