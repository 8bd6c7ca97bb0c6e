/*
 * Translates Wi-Fi Direct framework broadcasts into P2pCallback calls: radio enabled state,
 * peer-list changes, group role and link status, and this device's details. Each broadcast is
 * handled on its own, with no state kept besides the callback.
 */
package com.lordedex.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Turns the framework's Wi-Fi Direct broadcasts into P2pCallback calls. Roles: 0 no group,
 * 1 group owner, 2 client.
 */
public class P2pBroadcastReceiver extends BroadcastReceiver {
	private P2pCallback callback;

	public P2pBroadcastReceiver(P2pCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			// A missing extra defaults to -1, which counts as not ready like any state other than
			// enabled.
			callback.setChannelReady(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			// Only signals that the list changed; the callback has to fetch the peers itself.
			callback.requestPeers();
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
			// A null info, or one without a formed group, resets the role to 0.
			if (info != null && info.groupFormed) {
				callback.setRole(info.isGroupOwner ? 1 : 2);
			} else {
				callback.setRole(0);
			}
			// Link status is taken from the network info apart from the role, so a formed group
			// can still be reported inactive.
			callback.setGroupActive(networkInfo != null && networkInfo.isConnected());
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
			// A broadcast without the device extra is ignored rather than passing null on.
			if (device != null) {
				callback.setThisDevice(device);
			}
		}
	}
}
