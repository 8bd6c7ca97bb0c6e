package com.lordedex.net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the linked sockets: the output of each for the send tasks, keyed by peer address and
 * port, and a reader thread on each that reports to the registrant given to ControlFacade.start.
 */
class SocketManager {
    private static SocketManager instance = new SocketManager();

    private StatusListener callback;
    /**
     * true when listening. It decides which end's port names a link.
     */
    private boolean server;
    private int syncPort;
    private Map<String, OutputStream> outputs = new HashMap<>();
    private ArrayList<Socket> sockets = new ArrayList<>();

    private SocketManager() {
    }

    static SocketManager getInstance() {
        return instance;
    }

    synchronized void init(StatusListener cb, boolean isServer, int syncPort) {
        this.callback = cb;
        this.server = isServer;
        this.syncPort = syncPort;
    }

    // the port both ends know the link by: the listening port on the server, the remote one on the client
    private int linkPort(Socket socket) {
        return server ? socket.getLocalPort() : socket.getPort();
    }

    synchronized void registerTx(Socket socket) throws IOException {
        // The key is "<peer address>:<link port>", the form getOutput looks up. A second socket
        // from the same peer and port replaces the first output, but both stay in sockets and both
        // are closed.
        outputs.put(socket.getInetAddress().getHostAddress() + ":" + linkPort(socket),
                socket.getOutputStream());
        sockets.add(socket);
    }

    synchronized void registerRx(Socket socket) {
        // Sockets on the sync port get the sync reader; every other port gets ReceiveThread.
        if (linkPort(socket) == syncPort) {
            new SyncThread(callback, socket).start();
        } else {
            new ReceiveThread(callback, socket).start();
        }
    }

    synchronized OutputStream getOutput(String host, int port) {
        return outputs.get(host + ":" + port);
    }

    synchronized void closeAll() {
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sockets.clear();
        // After this no output is found, so later sends fail through the callback.
        outputs.clear();
    }
}
