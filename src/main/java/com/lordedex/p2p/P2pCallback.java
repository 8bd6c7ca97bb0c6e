/*
 * Declares the hooks through which P2P state changes reach the controller, which implements all
 * five.
 */
package com.lordedex.p2p;

import android.net.wifi.p2p.WifiP2pDevice;

public interface P2pCallback {
	public void requestPeers();
	public void setChannelReady(boolean ready);
	public void setThisDevice(WifiP2pDevice thisDevice);
	public void setRole(int role);
	public void setGroupActive(boolean active);
}
