package com.lordedex.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * ConnectThread starts attempts to make a connection to the remote
 * device through a socket.
 */
class ConnectThread extends Thread {
    private StatusListener callback;
    private Socket socket;
    private String host;
    private int port;

    /**
     * Instantiates a new instance of ConnectThread.
     * @param cb the interface that sends events back to registrant
     * @param host ip address of the remote host
     */
    public ConnectThread(StatusListener cb, String host, int port) {
        this.callback = cb;
        this.host = host;
        this.port = port;
    }
    /**
     * Establish a connection.
     */
    public void run() {
        boolean connected = false;
        SocketManager sktMan = SocketManager.getInstance();

        // Loops until one attempt succeeds. An IOException from any step leaves connected false,
        // and the next attempt starts again with a fresh Socket.
        while(!connected) {
            try {
                socket = new Socket();
                socket.bind(null);
                socket.setTcpNoDelay(true);
                // Each attempt waits at most 1000 ms for the connection to complete.
                socket.connect(new InetSocketAddress(host, this.port), 1000);
                // The one socket is registered for both sending and receiving.
                sktMan.registerTx(socket);
                sktMan.registerRx(socket);
                // only connections on this port notify the registrant
                if (port == 38988) {
                    callback.onConnected(host);
                }
                connected = true;
            } catch (IOException e) {
                //allow connected to remain false
            }
        }
    }
}
