package com.lordedex.net;

import java.util.ArrayList;

/**
 * Events from the socket layer to its registrant (P2pController or WifiController).
 */
public interface StatusListener {
    void onRequestResult(boolean ok, String taskId, String text);
    void onSendResult(boolean ok, String taskId, String header);
    void onStatus(int bytesReceived, String host, String fileName);
    void onPingCancelled(int bytesSent);
    void onSyncResult(Long offset, String host);
    void onBatchReceived(ArrayList<String> peers, ArrayList<String> hosts,
                         ArrayList<Integer> ports, String host);
    void onCommandReceived(String cmd, String host);
    void onDataReceived(String peer, String hostAddress, int port, String host);
    void onMessage(String host);
    void onConnected(String fileName, int result, String host);
    void onLatencyMeasured(String fileName, long size, String host);
}
