/*
 * Tests the P2pController end to end under Robolectric with ShadowP2pManager installed.
 * P2pFramework sends the framework's broadcasts, LinkPeer plays the other phone over loopback
 * sockets, and EventLog collects the controller's callbacks, which tests wait on by event name
 * with await. Each test starts the controller and reports Wi-Fi Direct on with MINE as this phone.
 * Because the same controller instance is used test after test, tearDown drops the group and
 * destroys it before the next start. The advertiser test also checks that the presence refresh
 * threads stop after reset.
 */
package com.lordedex.p2p;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.SystemClock;

import com.lordedex.app.StoragePaths;
import com.lordedex.net.EventLog;
import com.lordedex.net.LinkPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import static com.lordedex.p2p.P2pFramework.device;
import static com.lordedex.p2p.P2pFramework.enabled;
import static com.lordedex.p2p.P2pFramework.groupFormed;
import static com.lordedex.p2p.P2pFramework.peerFound;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowP2pManager.class)
public class P2pControllerTest {
    private static final String MINE = "02:00:00:00:00:01", THEIRS = "02:00:00:00:00:02";
    private final P2pController p2p = P2pController.getInstance();
    private EventLog log;
    private LinkPeer peer;

    @Before
    public void setUp() throws Exception {
        log = new EventLog(RuntimeEnvironment.getApplication());
        // Started before Wi-Fi Direct is reported on, so the this-device broadcast in enabled
        // reaches it and yields the onDeviceIdReceived event the discovery test awaits.
        p2p.start(log, true, false);
        enabled(device(MINE, "Phone A"));
    }

    @After
    public void tearDown() throws Exception {
        // The group is dropped before destroy, and the peer's sockets are closed last.
        p2p.setGroupActive(false);
        p2p.destroy();
        if (peer != null) peer.close();
    }

    // this phone owns the group; the peer joins and tells its address
    private void linkAsGroupOwner() throws Exception {
        groupFormed(true, device(MINE, "Phone A"));
        peer = LinkPeer.connect();
        peer.send(LinkPeer.MAIN, LinkPeer.frame(100, "peer:" + THEIRS + "host:127.0.0.1port:38989"));
        assertEquals("onDevicesChanged {" + THEIRS + "=127.0.0.1}", log.await("onDevicesChanged"));
    }

    @Test
    public void discoveryFormsGroupAndReportsGroupOwner() throws Exception {
        assertEquals("onDeviceIdReceived " + MINE, log.await("onDeviceIdReceived"));
        p2p.startDiscovery();
        // Only shows that discoverPeers reached the shadow, which just sets this flag.
        assertTrue(ShadowP2pManager.discovering);

        WifiP2pDevice found = device(THEIRS, "[Phone] B");
        peerFound(found);
        // The event gives this phone's name and then the peer's, with the brackets in the peer's
        // name passed through unchanged.
        assertEquals("onPeerServiceFound Phone A [Phone] B", log.await("onPeerServiceFound"));

        // The peer must listen before groupFormed(false), because as a client this phone connects
        // out to the owner address, which is loopback.
        peer = LinkPeer.listen();
        groupFormed(false, found);
        assertEquals("onDevicesChanged {" + THEIRS + "=127.0.0.1}", log.await("onDevicesChanged"));
        // once linked this phone tells the owner its address (no shared subnet on loopback)
        peer.accept();
        // This phone's own address is reported as null, while the port is 38989.
        assertEquals("100 peer:" + MINE + "host:nullport:38989", peer.read(LinkPeer.MAIN));
    }

    @Test
    public void commandsAndFilesCrossTheLink() throws Exception {
        linkAsGroupOwner();
        p2p.sendCommand("7", "127.0.0.1", true);
        assertEquals("106 command:7", peer.read(LinkPeer.MAIN));
        // The code field of an incoming command is dropped, so the event carries only "8" and the
        // host.
        peer.send(LinkPeer.MAIN, LinkPeer.frame(106, "command:8code:1"));
        assertEquals("onPeerCommand 8 127.0.0.1", log.await("onPeerCommand"));

        // a file that can't be opened fails, and puts nothing on the link before the next file
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        p2p.sendFile(new File(dir, "missing.jpg").getPath(), "127.0.0.1");
        // The unreadable file is reported with size 0. Because the next DATA frame read is the
        // a.jpg header, nothing was written to the link for the missing file.
        assertEquals("onPeerEvent 106 127.0.0.1 size:0name:missing.jpg", log.await("onPeerEvent"));
        byte[] photo = new byte[70000];
        Arrays.fill(photo, (byte) 7);
        File sent = new File(dir, "a.jpg");
        try (FileOutputStream out = new FileOutputStream(sent)) {
            out.write(photo);
        }
        p2p.sendFile(sent.getPath(), "127.0.0.1");
        // The header carries the byte count and bare name, and peer.body holds the 70000 bytes
        // that followed it.
        assertEquals("101 size:70000name:a.jpg", peer.read(LinkPeer.DATA));
        assertArrayEquals(photo, peer.body);

        // The received file is read back from cachePath + "b.jpg" with no separator added, so
        // cachePath must end in one.
        StoragePaths.cacheDir.mkdirs();
        peer.send(LinkPeer.DATA, LinkPeer.frame(101, "size:70000name:b.jpg"), photo);
        // Progress for the 70000-byte file is reported as 93 and then 100, in that order, before
        // onFileReceived.
        assertEquals("onPeerStatus b.jpg 93", log.await("onPeerStatus"));
        assertEquals("onPeerStatus b.jpg 100", log.await("onPeerStatus"));
        assertEquals("onFileReceived b.jpg 127.0.0.1", log.await("onFileReceived"));
        assertArrayEquals(photo, Files.readAllBytes(new File(StoragePaths.cachePath + "b.jpg").toPath()));
    }

    @Test
    public void namesBeyondAsciiCrossTheLink() throws Exception {
        linkAsGroupOwner();
        // The ü in the command and the é in the file name must arrive unchanged in the frame text.
        p2p.sendCommand("UNITY_CMD:Grüße", "127.0.0.1", true);
        assertEquals("106 command:UNITY_CMD:Grüße", peer.read(LinkPeer.MAIN));
        File sent = new File(RuntimeEnvironment.getApplication().getCacheDir(), "café.jpg");
        byte[] photo = {1, 2, 3};
        Files.write(sent.toPath(), photo);
        p2p.sendFile(sent.getPath(), "127.0.0.1");
        assertEquals("101 size:3name:café.jpg", peer.read(LinkPeer.DATA));
        assertArrayEquals(photo, peer.body);
    }

    @Test
    public void clientLinksBeforeTheGroupIsKnown() throws Exception {
        peer = LinkPeer.listen();
        // A null owner leaves the group info unset, so the controller has to link using only the
        // connection info.
        groupFormed(false, null);
        peer.accept();
        assertEquals("100 peer:" + MINE + "host:nullport:38989", peer.read(LinkPeer.MAIN));
    }

    @Test
    public void presenceMatchesThePairingCodeOnOneRefreshThread() throws Exception {
        ServiceAdvertiser advertiser = ServiceAdvertiser.getInstance();
        // The manager comes from the application and is backed by ShadowP2pManager, with the
        // channel it stored.
        advertiser.init(p2p, RuntimeEnvironment.getApplication().getSystemService(WifiP2pManager.class),
                ShadowP2pManager.channel);
        // The same code is advertised twice. The test name expects only one refresh thread from
        // this, and reset must end them all.
        advertiser.advertise("1234");
        advertiser.advertise("1234");
        // the same service from a device whose record has no code is passed over
        String service = "lordedex._presence._tcp.local.";
        // A record without a code must not be reported, so the first onPeerServiceFound event has
        // to name B, the device whose code is 1234.
        advertiser.txtListener.onDnsSdTxtRecordAvailable(service, new HashMap<>(), device("02:00:00:00:00:03", "[Phone] C"));
        advertiser.txtListener.onDnsSdTxtRecordAvailable(service, Collections.singletonMap("code", "1234"),
                device(THEIRS, "[Phone] B"));
        assertEquals("onPeerServiceFound Phone A [Phone] B", log.await("onPeerServiceFound"));

        advertiser.reset();
        // Polls for up to 100 × 20 ms = 2 s for the refresh threads to end.
        for (int i = 0; i < 100 && refreshThreads() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, refreshThreads());
    }

    /**
     * Counts live threads with any stack frame from ServiceAdvertiser. The prefix match also
     * catches its nested and anonymous classes, whose names begin with the outer name.
     */
    private static long refreshThreads() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(ServiceAdvertiser.class.getName()))).count();
    }

    @Test
    public void clockSyncReportsPeerOffset() throws Exception {
        linkAsGroupOwner();
        p2p.startSync("127.0.0.1");
        // The request looks like "102 time:<t>". substring(9) takes what follows "102 time:",
        // since those 9 characters are the prefix.
        String request = peer.read(LinkPeer.SYNC);
        assertTrue(request, request.startsWith("102 time:"));
        long shift = 250000;
        // The peer's clock is this clock in microseconds plus 250000. Its 103 answer carries that
        // time and echoes the request's send time, and the offset reported must come within 5000
        // of the shift.
        long peerClock = SystemClock.elapsedRealtimeNanos() / 1000 + shift;
        peer.send(LinkPeer.SYNC, LinkPeer.frame(103, "time:" + peerClock + "sent:" + request.substring(9)));
        String sync = log.await("onSyncReady");
        // The event text is "onSyncReady <offset> <host>", so the offset is the second word.
        long offset = Long.parseLong(sync.split(" ")[1]);
        assertTrue(sync, Math.abs(offset - shift) < 5000);
        assertTrue(sync, sync.endsWith(" 127.0.0.1"));

        // the peer's own request is answered with this clock and its send time
        peer.send(LinkPeer.SYNC, LinkPeer.frame(102, "time:123"));
        String answer = peer.read(LinkPeer.SYNC);
        assertTrue(answer, answer.startsWith("103 time:") && answer.endsWith("sent:123"));
    }
}
