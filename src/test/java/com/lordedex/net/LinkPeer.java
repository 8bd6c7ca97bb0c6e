package com.lordedex.net;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The other phone, played over loopback on the three link ports with the wire protocol. */
public class LinkPeer implements Closeable {
    /**
     * Indexes into PORTS, servers and links, and the link argument of send and read.
     */
    public static final int MAIN = 0, DATA = 1, SYNC = 2;
    private static final int[] PORTS = {38988, 38989, 38990};
    private final ServerSocket[] servers = new ServerSocket[3];
    private final Socket[] links = new Socket[3];
    /** body of the last file frame read */
    public byte[] body;

    /** listens as group owner or hotspot side; accept() takes the links */
    public static LinkPeer listen() throws IOException {
        LinkPeer peer = new LinkPeer();
        for (int i = 0; i < 3; i++) {
            peer.servers[i] = new ServerSocket();
            // Lets the fixed ports be bound again right after the previous test closed them.
            peer.servers[i].setReuseAddress(true);
            // accept gives up with a SocketTimeoutException after 5 s instead of hanging the test.
            peer.servers[i].setSoTimeout(5000);
            peer.servers[i].bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORTS[i]));
        }
        return peer;
    }

    public LinkPeer accept() throws IOException {
        for (int i = 0; i < 3; i++) {
            links[i] = servers[i].accept();
            links[i].setSoTimeout(5000);
        }
        return this;
    }

    /**
     * connects as a client to the listening app, main link last as the app's own client does, and
     * waits until the app has taken all three links
     */
    public static LinkPeer connect() throws IOException, InterruptedException {
        LinkPeer peer = new LinkPeer();
        // Goes sync, data, then main, so the main link comes last.
        for (int i = 2; i >= 0; i--) {
            peer.links[i] = new Socket(InetAddress.getLoopbackAddress(), PORTS[i]);
            peer.links[i].setSoTimeout(5000);
        }
        for (int port : PORTS) {
            // Waits up to 500 × 10 ms = 5 s per port. It returns even if the app never took a
            // link, so the failure shows on a later send or read.
            for (int wait = 0; SocketManager.getInstance().getOutput("127.0.0.1", port) == null && wait < 500; wait++) {
                Thread.sleep(10);
            }
        }
        return peer;
    }

    public static byte[] frame(int type, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        // The length is the payload's byte count, not its character count. A name such as "café"
        // is longer in bytes than in chars.
        out.write(NetUtils.intToBytes(text.getBytes().length), 0, 4);
        out.write(text.getBytes(), 0, text.getBytes().length);
        return out.toByteArray();
    }

    public void send(int link, byte[]... parts) throws IOException {
        OutputStream out = links[link].getOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        out.flush();
    }

    /** reads one frame: "type payload"; a file's body goes to {@link #body} */
    public String read(int link) throws IOException {
        DataInputStream in = new DataInputStream(links[link].getInputStream());
        // At end of stream read returns -1, and the readFully below then throws EOFException.
        int type = in.read();
        byte[] len = new byte[4];
        in.readFully(len);
        byte[] data = new byte[NetUtils.bytesToInt(len)];
        in.readFully(data);
        String text = new String(data);
        if (type == 101) {
            // A file header reads "size:<n>name:<name>", and its body follows on the same link.
            // For "size:70000name:a.jpg" the text between "size:" and "name:" gives 70000 bytes.
            body = new byte[Integer.parseInt(text.substring(5, text.indexOf("name:")))];
            in.readFully(body);
        }
        // For example "101 size:3name:café.jpg".
        return type + " " + text;
    }

    public void close() throws IOException {
        for (int i = 0; i < 3; i++) {
            // Either array may hold nulls, because listen sets only servers and connect sets only
            // links.
            if (links[i] != null) links[i].close();
            if (servers[i] != null) servers[i].close();
        }
    }
}
