/*
 * Exercises the WifiController from getInstance under Robolectric. The first test runs a session
 * against a LinkPeer on the loopback address that carries a command each way and a file. The other
 * two check the percent math for a 30000000-byte file and the scan and Wi-Fi state broadcasts.
 * Callbacks are read through an EventLog, whose await is expected to return the named callback and
 * its arguments as one line. tearDown destroys the controller and closes the peer, if one was
 * opened, after every test.
 */
package com.lordedex.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.lordedex.net.EventLog;
import com.lordedex.net.LinkPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiControllerTest {
    private final WifiController wifi = WifiController.getInstance();
    private final EventLog log = new EventLog(RuntimeEnvironment.getApplication());
    private LinkPeer peer;

    @After
    public void tearDown() throws Exception {
        wifi.destroy();
        if (peer != null) peer.close();
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Receivers run from the main looper, so it is idled to deliver the broadcast before the
        // next assertion reads the log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hotspotSessionCarriesCommandsAndFiles() throws Exception {
        wifi.initialize(log, true);
        // the hidden setWifiApEnabled is gone on this release: the hotspot can't start here
        assertFalse(wifi.startHotspot("camarada", null));

        // what the hotspot's ARP watch does once the peer shows up
        peer = LinkPeer.listen();
        ArrayList<ArpEntry> found = new ArrayList<>();
        found.add(new ArpEntry("127.0.0.1", "f0:99:bf:00:00:01", "wlan0", true, true));
        wifi.connectTo(found);
        assertEquals("onPeerServiceFound android ios", log.await("onPeerServiceFound"));
        peer.accept();
        assertEquals("onDevicesChanged {f0:99:bf:00:00:01=127.0.0.1}", log.await("onDevicesChanged"));

        wifi.sendCommand("5", "127.0.0.1", true);
        // Code 106 frames a command; the peer answers below with the same code.
        assertEquals("106 command:5", peer.read(LinkPeer.MAIN));
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "left.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        wifi.sendFile(photo.getPath(), "127.0.0.1");
        // A file goes out on the DATA channel as a 101 header with its size and base name, and the
        // three bytes follow as the body.
        assertEquals("101 size:3name:left.jpg", peer.read(LinkPeer.DATA));
        assertArrayEquals(new byte[] {1, 2, 3}, peer.body);
        peer.send(LinkPeer.DATA, LinkPeer.frame(106, "command:6"));
        assertEquals("onPeerCommand 6 127.0.0.1", log.await("onPeerCommand"));
    }

    @Test
    public void progressOfLargeFilesDoesNotOverflow() throws Exception {
        wifi.initialize(log, true);
        wifi.onFileIncoming("movie.mp4", 30000000L, "127.0.0.1");
        // 25000000 * 100 is 2500000000, past Integer.MAX_VALUE, so an int product would wrap; the
        // expected 83 is 25000000 / 30000000 = 83.3, truncated.
        wifi.onReceiveProgress(25000000, "127.0.0.1", "movie.mp4");
        assertEquals("onPeerStatus movie.mp4 83", log.await("onPeerStatus"));
    }

    @Test
    public void receiverReportsScansAndWifiState() throws Exception {
        WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        ScanResult ap = new ScanResult();
        ap.BSSID = "aa:bb:cc:dd:ee:ff";
        ap.level = -50;
        shadowOf(manager).setScanResults(new ArrayList<>(Collections.singletonList(ap)));
        wifi.initialize(log, false);

        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The BSSID appears with its colons removed and is joined to its level by a colon.
        assertEquals("onAddressesReceived {CREATE=[aabbccddeeff:-50]}", log.await("onAddressesReceived"));
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals("onStateChanged false", log.await("onStateChanged"));
    }
}
