/*
 * Produces the Wi-Fi Direct events the tests need by setting state on ShadowP2pManager and sending
 * the matching system broadcasts to the Robolectric application. After each broadcast it runs the
 * main looper, so receivers have handled the event before the helper returns. enabled clears the
 * shadow's static peer list and discovery flag, then reports P2P on and this device. peerFound
 * adds a device to the list that requestPeers returns. groupFormed stores connection and group
 * info on the shadow before broadcasting the connection change.
 */
package com.lordedex.p2p;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;

import static org.robolectric.Shadows.shadowOf;

/** The Wi-Fi Direct framework's side, for the tests (with ShadowP2pManager). */
public class P2pFramework {
    public static WifiP2pDevice device(String mac, String name) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = mac;
        device.deviceName = name;
        device.status = WifiP2pDevice.AVAILABLE;
        return device;
    }

    /**
     * Reads the flag that the shadow's discoverPeers sets and stopPeerDiscovery clears.
     */
    public static boolean discovering() {
        return ShadowP2pManager.discovering;
    }

    /** Wi-Fi Direct is on and this phone is the given device */
    public static void enabled(WifiP2pDevice thisDevice) {
        // These statics outlive a test, so they are reset here for each test that calls enabled.
        ShadowP2pManager.peers.clear();
        ShadowP2pManager.discovering = false;
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, thisDevice));
    }

    public static void peerFound(WifiP2pDevice peer) {
        ShadowP2pManager.peers.update(peer);
        // The broadcast carries no list. A receiver has to call requestPeers, which the shadow
        // answers with this list.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
    }

    /** a group on loopback, this phone its owner or its client; no owner: group info not known yet */
    public static void groupFormed(boolean owner, WifiP2pDevice groupOwner) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        // Loopback lets a client connect to a LinkPeer listening on this host.
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        WifiP2pGroup group = new WifiP2pGroup();
        group.setOwner(groupOwner);
        ShadowP2pManager manager = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(WifiP2pManager.class));
        // Stored before the broadcast, so connection-info requests made while it is handled get
        // this info.
        manager.setConnectionInfo(ShadowP2pManager.channel, info);
        // With no owner, group info stays unset, which models a group that is not known yet.
        if (groupOwner != null) manager.setGroupInfo(ShadowP2pManager.channel, group);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P,
                        0, true, NetworkInfo.State.CONNECTED)));
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Runs the work posted to the main looper, so broadcast delivery is finished when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
