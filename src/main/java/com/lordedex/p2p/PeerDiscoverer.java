/*
 * Starts and stops plain Wi-Fi Direct peer discovery for the controller. init must run before
 * either call, because it stores the manager and channel. setChannel swaps in a channel rebuilt
 * after a disconnect. Results arrive through the manager's peer callbacks, not here, and both
 * listeners ignore success and failure.
 */
package com.lordedex.p2p;

import android.net.wifi.p2p.WifiP2pManager;

public class PeerDiscoverer {
    private static PeerDiscoverer instance = new PeerDiscoverer();
    private WifiP2pManager.Channel channel = null;
    private WifiP2pManager manager = null;

    private PeerDiscoverer () {
    }

    public static PeerDiscoverer getInstance () {
        return instance;
    }

    public void setChannel (WifiP2pManager.Channel channel) {
        this.channel = channel;
    }

    public boolean init (P2pCallback p2pCallback, 
                         WifiP2pManager manager, 
                         WifiP2pManager.Channel channel) {
        this.manager = manager;
        this.channel = channel;
        return true;
    }

    WifiP2pManager.ActionListener discoverListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess () {
        }

        @Override
        public void onFailure (int reasonCode) {
        }
    };

    public void startDiscovery () {
        // Asynchronous; found peers come back through the controller's peer list callback.
        manager.discoverPeers (channel, discoverListener);
    }

    WifiP2pManager.ActionListener stopListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess () {
        }

        @Override
        public void onFailure (int reasonCode) {
        }
    };

    public boolean stopDiscovery () {
        manager.stopPeerDiscovery (channel, stopListener);
        return true;
    }
}
