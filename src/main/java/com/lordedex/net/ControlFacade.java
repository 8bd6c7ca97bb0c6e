package com.lordedex.net;

import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The link to the peer phones over three TCP ports: the main link (peer info and main-channel
 * commands), the data link (files and other commands) and the sync link (clock sync). The group
 * owner or hotspot side listens, the other side connects. Sends run on one queue per port, so
 * frames on a link never mix.
 */
public class ControlFacade {
    /**
     * One instance for the process, so start and reset always act on the same state.
     */
    private static ControlFacade instance = new ControlFacade();

    private StatusListener callback;
    private boolean started = false;
    /**
     * Bumped by reset. A client connect thread started under an older value stops before its next
     * port.
     */
    private volatile int session = 0;
    private int mainPort, dataPort, syncPort;
    private ArrayList<ServerSocket> servers = new ArrayList<>();
    /**
     * One single-thread executor per port, kept across resets, so writes on a link run one at a
     * time, in call order.
     */
    private Map<Integer, ExecutorService> senders = new HashMap<>();

    private ControlFacade() {
    }

    public static ControlFacade getInstance() {
        return instance;
    }

    /**
     * Listens on the three ports as server, or connects to them on host as client. A second start
     * before reset keeps the links already made.
     */
    public synchronized void start(StatusListener listener, boolean isServer, String host,
                                   int mainPort, int dataPort, int syncPort) {
        if (started) {
            return;
        }
        // Only reset clears this, so a repeated start keeps the links already made.
        started = true;
        this.callback = listener;
        this.mainPort = mainPort;
        this.dataPort = dataPort;
        this.syncPort = syncPort;
        // SocketManager needs the role and the sync port before any socket registers, to key the
        // outputs and pick the reader.
        SocketManager.getInstance().init(listener, isServer, syncPort);
        if (isServer) {
            for (int port : new int[] {mainPort, dataPort, syncPort}) {
                listen(port);
            }
        } else {
            // the main link comes up last: its connect tells the registrant that all links are up
            final int current = session;
            final int[] order = {syncPort, dataPort, mainPort};
            final String hostAddress = host;
            new Thread() {
                public void run() {
                    for (int port : order) {
                        // Checked only between ports; a connect already running still finishes.
                        if (current != session) {
                            break;
                        }
                        // run(), not start(): the connects are made one at a time, in this order.
                        new ConnectThread(callback, hostAddress, port).run();
                    }
                }
            }.start();
        }
    }

    private void listen(int port) {
        try {
            final ServerSocket server = new ServerSocket();
            // Lets a port be bound again right after reset has closed it.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
            servers.add(server);
            new Thread() {
                public void run() {
                    SocketManager sktMan = SocketManager.getInstance();
                    try {
                        // Each accepted socket is one peer's link on this port. The loop ends only
                        // when accept throws, as when reset closes the server.
                        while (true) {
                            Socket socket = server.accept();
                            // Nagle off, so small command frames go out at once.
                            socket.setTcpNoDelay(true);
                            sktMan.registerTx(socket);
                            sktMan.registerRx(socket);
                        }
                    } catch (IOException e) {
                        // closed by reset
                    }
                }
            }.start();
        } catch (IOException e) {
            // A port that fails to bind is reported and skipped; the other ports still listen.
            FirebaseCrash.report(e);
        }
    }

    private synchronized ExecutorService sender(int port) {
        ExecutorService executor = senders.get(port);
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
            senders.put(port, executor);
        }
        return executor;
    }

    private OutputStream output(String peer, int port) {
        return SocketManager.getInstance().getOutput(peer, port);
    }

    /**
     * Sends a command frame (type 106) on the main link, or on the data link behind the files.
     */
    public void sendTo(final String peer, final String payload, boolean mainChannel) {
        final int port = mainChannel ? mainPort : dataPort;
        sender(port).execute(new Runnable() {
            public void run() {
                OutputStream out = output(peer, port);
                if (out == null) {
                    // No link to this peer on this port (not yet up, or closed): the send fails
                    // through the callback, with the payload.
                    callback.onRequestResult(false, peer, payload);
                } else {
                    new SendDataTask(callback, peer, out, 106, payload).run();
                }
            }
        });
    }

    /**
     * Sends the file at filePath (type 101) with its header on the data link.
     */
    public void sendFile(final String peer, final String filePath, final String header) {
        // Same queue as data-link commands, so a command sent after a file waits until the whole
        // file is sent.
        sender(dataPort).execute(new Runnable() {
            public void run() {
                OutputStream out = output(peer, dataPort);
                if (out == null) {
                    callback.onSendResult(false, peer, header);
                } else {
                    new SendFileTask(callback, peer, out, filePath, header).run();
                }
            }
        });
    }

    /**
     * Sends connection info (type 100) on the main link.
     */
    public void sendMessage(final String peer, final String text) {
        sender(mainPort).execute(new Runnable() {
            public void run() {
                OutputStream out = output(peer, mainPort);
                if (out == null) {
                    callback.onRequestResult(false, peer, text);
                } else {
                    new SendDataTask(callback, peer, out, 100, text).run();
                }
            }
        });
    }

    /**
     * Asks the peer for its clock on the sync link; the offset comes back through onSyncResult.
     */
    public void startSync(final String peer) {
        sender(syncPort).execute(new Runnable() {
            public void run() {
                OutputStream out = output(peer, syncPort);
                if (out == null) {
                    callback.onRequestResult(false, peer, "sync");
                } else {
                    // SyncThread.send locks on the stream, because the reader's answers write to
                    // the same stream.
                    SyncThread.request(callback, peer, out);
                }
            }
        });
    }

    /**
     * Closes the listening sockets and every link.
     */
    public synchronized void reset() {
        // Closing a server makes its accept throw, which ends its thread.
        for (ServerSocket server : servers) {
            try {
                server.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        servers.clear();
        SocketManager.getInstance().closeAll();
        // Bumped after the sockets close; a client still connecting stops before its next port.
        session++;
        started = false;
    }
}
