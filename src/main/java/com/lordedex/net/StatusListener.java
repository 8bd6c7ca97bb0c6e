/*
 * Callback contract the socket layer uses to report request and send outcomes, transfer progress,
 * clock-sync offsets, peer lists, commands and files back to its registrant.
 */
package com.lordedex.net;

import java.util.ArrayList;

/**
 * Events from the socket layer to its registrant (P2pController or WifiController).
 */
public interface StatusListener {
    /**
     * On a failed lookup of the peer's output, taskId carries the peer address and text the unsent
     * payload.
     */
    void onRequestResult(boolean ok, String taskId, String text);
    void onSendResult(boolean ok, String taskId, String header);
    void onReceiveProgress(int bytesReceived, String host, String fileName);
    void onSendProgress(int bytesSent);
    /**
     * Peer clock minus own clock, in microseconds.
     */
    void onSyncResult(Long offset, String host);
    void onPeerListReceived(ArrayList<String> peers, ArrayList<String> hosts,
                             ArrayList<Integer> ports, String host);
    void onCommandReceived(String cmd, String host);
    void onConnectionInfo(String peer, String hostAddress, int port, String host);
    void onConnected(String host);
    void onFileReceived(String fileName, int result, String host);
    void onFileIncoming(String fileName, long size, String host);
}
