/*
 * Holds one known peer: its Wi-Fi Direct device plus the host address and port reached over the
 * transport, both empty or zero until set.
 */
package com.lordedex.p2p;

import android.net.wifi.p2p.WifiP2pDevice;

public class PeerInfo {
	private WifiP2pDevice device = null;
	private String hostAddress = "";
	private int port = 0;
	
	public PeerInfo(WifiP2pDevice device) {
		this.device = device;
	}
	
	public WifiP2pDevice getDevice() {
		return device;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setDevice(WifiP2pDevice device) {
		this.device = device;
	}

	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}

	public String getHostAddress() {
		return hostAddress;
	}
	
	@Override
	public String toString() {
		// Same "peer:…host:…port:…" layout as the controller's sendPeerInfo message.
		return "peer:" + device.deviceAddress + "host:" + hostAddress + "port:" + port;
	}
}
