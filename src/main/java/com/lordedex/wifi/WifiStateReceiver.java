package com.lordedex.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/**
 * Turns the framework's Wi-Fi broadcasts into ConnectionListener calls: finished scans, and Wi-Fi
 * turned on or off. Other actions carry nothing the listener uses.
 */
public class WifiStateReceiver extends BroadcastReceiver {
	private ConnectionListener listener;

	public WifiStateReceiver(ConnectionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null action fails both equals checks below and is ignored.
		String action = intent.getAction();
		if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
			listener.onScanFinished();
		} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			// A broadcast without the extra reads as UNKNOWN and is dropped below.
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			// ENABLING, DISABLING and UNKNOWN are dropped, so the listener sees only settled
			// states.
			if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_DISABLED) {
				listener.onWifiStateChanged(state == WifiManager.WIFI_STATE_ENABLED);
			}
		}
	}
}
