/*
 * Adds to Robolectric's WifiP2pManager shadow the discovery calls the tests drive, keeping state
 * in static fields that P2pFramework and the tests read and set. initialize keeps the channel,
 * discoverPeers and stopPeerDiscovery only flip a flag, and requestPeers hands back the shared
 * peer list at once. The service-discovery, cancel and rename calls do nothing. None of these
 * methods calls back an ActionListener.
 */
package com.lordedex.p2p;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/** Robolectric's WifiP2pManager plus the discovery calls it lacks; peers are set by the test. */
@Implements(WifiP2pManager.class)
public class ShadowP2pManager extends ShadowWifiP2pManager {
    /**
     * This is the last channel initialize returned. Connection and group info are stored on it,
     * and the advertiser test uses it.
     */
    static WifiP2pManager.Channel channel;
    static boolean discovering;
    /**
     * Shared by all tests. P2pFramework.enabled clears it and peerFound adds to it.
     */
    static WifiP2pDeviceList peers = new WifiP2pDeviceList();

    @Implementation
    protected WifiP2pManager.Channel initialize(Context context, Looper looper,
                                                WifiP2pManager.ChannelListener listener) {
        // Returns the superclass's channel and keeps it, so info stored on it reaches the code
        // under test.
        return channel = super.initialize(context, looper, listener);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        // Neither onSuccess nor onFailure is called, only the flag is set.
        discovering = true;
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        discovering = false;
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
        // Answered at once on the calling thread with the shared list object itself.
        listener.onPeersAvailable(peers);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
    }

    // DNS-SD presence: nothing to answer here, the test hands the TXT records in
    @Implementation
    protected void addLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo info,
                                   WifiP2pManager.ActionListener listener) {
    }

    /**
     * Local services are not tracked, so clearing them has nothing to undo.
     */
    @Implementation
    protected void clearLocalServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
    }

    @Implementation
    protected void addServiceRequest(WifiP2pManager.Channel c, WifiP2pServiceRequest request,
                                     WifiP2pManager.ActionListener listener) {
    }

    @Implementation
    protected void clearServiceRequests(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
    }

    @Implementation
    protected void discoverServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
    }

    /**
     * The new name is not kept, so this phone's device name changes only through
     * P2pFramework.enabled.
     */
    @Implementation
    protected void setDeviceName(WifiP2pManager.Channel c, String name,
                                 WifiP2pManager.ActionListener listener) {
    }
}
