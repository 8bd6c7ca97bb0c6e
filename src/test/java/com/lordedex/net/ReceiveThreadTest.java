/*
 * Tests ReceiveThread by writing raw bytes to it over a loopback TCP connection and recording, in
 * order, the StatusListener callbacks it makes and any exception that ends the thread. Each test
 * passes its bytes through receive and then compares the events list with one expected string, so
 * the event formats in the listener and the expected strings have to change together. Frames come
 * from LinkPeer.frame, while peer lists are built by hand as a count byte, a length byte and then
 * the entry text. Events from several receive calls in one test go into the same list.
 */
package com.lordedex.net;

import com.lordedex.app.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ReceiveThreadTest {
    /**
     * Written by the receive thread and by its uncaught-exception handler, and read only after
     * join.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Only peer lists, commands and file results add events, so the expected strings contain
     * nothing from the other callbacks.
     */
    private final StatusListener listener = new StatusListener() {
        public void onRequestResult(boolean ok, String taskId, String text) {}
        public void onSendResult(boolean ok, String taskId, String header) {}
        public void onReceiveProgress(int bytesReceived, String host, String fileName) {}
        public void onSendProgress(int bytesSent) {}
        public void onSyncResult(Long offset, String host) {}
        public void onPeerListReceived(ArrayList<String> peers, ArrayList<String> hosts,
                                        ArrayList<Integer> ports, String host) {
            events.add("peers " + peers + hosts + ports);
        }
        public void onCommandReceived(String cmd, String host) {
            events.add("command " + cmd);
        }
        public void onConnectionInfo(String peer, String hostAddress, int port, String host) {}
        public void onConnected(String host) {}
        public void onFileReceived(String fileName, int result, String host) {
            events.add("file " + fileName + " " + result);
        }
        public void onFileIncoming(String fileName, long size, String host) {}
    };

    @Before
    public void setUp() {
        // Creates the cache directory before any file frame arrives, because the split-frame test
        // expects a saved file with result 0.
        StoragePaths.cacheDir.mkdirs();
    }

    // runs a ReceiveThread over loopback on the given bytes, each part a segment of its own,
    // until the sender closes; an exception that ends the thread is logged as an event
    private void receive(byte[]... parts) throws Exception {
        // Port 0 picks a free port, and a backlog of 1 holds the sender's connection until accept
        // returns it.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket sender = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket socket = server.accept()) {
            // Turning off Nagle's algorithm stops small writes from being merged, so the thread
            // can see a frame cut exactly where the test splits it.
            sender.setTcpNoDelay(true);
            ReceiveThread thread = new ReceiveThread(listener, socket);
            // The handler is set before start so that an exception ending run shows up as a "died"
            // event, which any expected string would then contain.
            thread.setUncaughtExceptionHandler((t, e) -> events.add("died " + e));
            thread.start();
            OutputStream out = sender.getOutputStream();
            for (byte[] part : parts) {
                out.write(part);
                Thread.sleep(50);
            }
            // Closing the sender gives the thread end of stream, which lets it finish. The join
            // waits at most 5 s, after which the sockets are closed either way.
            sender.close();
            thread.join(5000);
        }
    }

    @Test
    public void commandsAndPeerListsAreParsed() throws Exception {
        // The entry is 49 bytes long, so the list is 51 bytes: a count of 1, a length of 49, then
        // the text.
        byte[] peer = "peer:02:00:00:00:00:03host:192.168.49.3port:38989".getBytes();
        byte[] list = new byte[2 + peer.length];
        list[0] = 1;
        list[1] = (byte) peer.length;
        System.arraycopy(peer, 0, list, 2, peer.length);
        // The parts are: a command carrying a code field, an "order:1" frame, a type-104 header
        // written by hand with four zero bytes, the peer list in a write of its own, and a second
        // command.
        receive(LinkPeer.frame(106, "command:30:t=5code:9"),
                LinkPeer.frame(106, "order:1"),
                new byte[] {104, 0, 0, 0, 0}, list,
                LinkPeer.frame(106, "command:4"));
        // The code field is dropped from the command text, the order frame adds no event, and the
        // peer entry is reported as three one-item lists.
        assertEquals("[command 30:t=5, peers [02:00:00:00:00:03][192.168.49.3][38989], command 4]",
                events.toString());
    }

    @Test
    public void cutOffOrUnsafeFilesAreReportedFailed() throws Exception {
        // The first file declares 1000 bytes but only 10 arrive before the sender closes. The
        // second sends its 3 bytes in full but has a name that climbs out of the directory. Each
        // runs on its own connection.
        receive(LinkPeer.frame(101, "size:1000name:cut.jpg"), new byte[10]);
        receive(LinkPeer.frame(101, "size:3name:../up.jpg"), new byte[3]);
        assertEquals("[file cut.jpg -1, file ../up.jpg -1]", events.toString());
        // Checks that the "../" name did not create a file one level above the cache directory.
        assertFalse(new File(StoragePaths.cacheDir.getParentFile(), "up.jpg").exists());
    }

    @Test
    public void framesSplitAcrossSegmentsAreReadWhole() throws Exception {
        byte[] command = LinkPeer.frame(106, "command:4");
        byte[] file = LinkPeer.frame(101, "size:3name:split.jpg");
        // The command is cut after 2 bytes and the file header after 12, and the 3-byte body
        // follows separately. Both must still be read whole, and the file must be saved with
        // result 0.
        receive(Arrays.copyOfRange(command, 0, 2), Arrays.copyOfRange(command, 2, command.length),
                Arrays.copyOfRange(file, 0, 12), Arrays.copyOfRange(file, 12, file.length), new byte[3]);
        assertEquals("[command 4, file split.jpg 0]", events.toString());
    }

    @Test
    public void brokenFileHeadersAndCutOffPeerListsEndNoThread() throws Exception {
        // A file header with no size field is reported as a failure with a null name.
        receive(LinkPeer.frame(101, "name:a.jpg"));
        byte[] peer = "peer:02:00:00:00:00:03host:192.168.49.3port:38989".getBytes();
        byte[] list = new byte[2 + peer.length];
        // The count says 2 entries but only one follows before the sender closes.
        list[0] = 2;
        list[1] = (byte) peer.length;
        System.arraycopy(peer, 0, list, 2, peer.length);
        receive(new byte[] {104, 0, 0, 0, 0}, list);
        // Only the broken header is reported: the cut-off list adds nothing, and neither input
        // adds a "died" event.
        assertEquals("[file null -1]", events.toString());
    }
}
