package com.lordedex.service;

import java.util.Map;

/**
 * Events from the peer link (Wi-Fi Direct or hotspot) to the service. The controllers call these
 * through a cast of their context.
 */
public interface AppEventListener {
	/**
	 * A context that does not implement this interface makes the controllers' cast throw
	 * ClassCastException before any call.
	 */
	void onPeerEvent(int eventCode, String value1, String value2);
	void onSyncReady(long delay, String peer);
	void onDeviceIdReceived(String deviceId);
	void onPeerStatus(String fileName, int percent);
	void onPeerServiceFound(String deviceID, String deviceInfo);
	void onFileReceived(String fileName, String host);
	void onDevicesChanged(Map<String, String> peers);
	void onPeerCommand(String cmd, String host);
}
