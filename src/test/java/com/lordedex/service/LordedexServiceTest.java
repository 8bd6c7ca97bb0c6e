/*
 * Runs LordedexService under Robolectric with ShadowP2pManager and drives it the way the UI and
 * the other phone do. Commands arrive as local "b" broadcasts, P2pFramework reports the
 * framework's events, and LinkPeer plays the other phone over loopback on its MAIN, DATA and SYNC
 * links. The service's local "a" broadcasts are queued and picked out by their "d" code, while
 * started activities and services come from the shadow application. setUp registers the receiver
 * before the service is created and then reports Wi-Fi Direct on. tearDown drops the group,
 * destroys the service if a test has not, and closes the peer.
 */
package com.lordedex.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.lordedex.app.Screen;
import com.lordedex.app.StoragePaths;
import com.lordedex.audio.AudioEngine;
import com.lordedex.net.LinkPeer;
import com.lordedex.p2p.P2pController;
import com.lordedex.p2p.P2pFramework;
import com.lordedex.p2p.ShadowP2pManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowP2pManager.class)
public class LordedexServiceTest {
    private static final String MINE = "02:00:00:00:00:01", THEIRS = "02:00:00:00:00:02";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver and drained by awaitBroadcast.
     */
    private final LinkedBlockingQueue<Intent> broadcasts = new LinkedBlockingQueue<>();
    private ServiceController<LordedexService> controller;
    private LordedexService service;
    private LinkPeer peer;

    @Before
    public void setUp() {
        // Registered before the service is created, so broadcasts sent during onCreate are queued
        // too.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("a"));
        controller = Robolectric.buildService(LordedexService.class).create();
        service = controller.get();
        // Sent after create, so the service is running when this phone's id is reported;
        // startsAndStops expects that id saved.
        P2pFramework.enabled(P2pFramework.device(MINE, "Phone A"));
    }

    @After
    public void tearDown() throws Exception {
        P2pController.getInstance().setGroupActive(false);
        if (controller != null) controller.destroy();
        if (peer != null) peer.close();
    }

    // the UI's and Unity's commands to the service
    private void command(String cmd, boolean directionMode) {
        // "a" carries the command text and "ab" the direction-mode flag, and idle delivers the
        // broadcast before returning.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("b")
                .putExtra("a", cmd).putExtra("ab", directionMode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // waits up to 5 s for the service's next "a" broadcast with this code, dropping others
    private Intent awaitBroadcast(int code) throws InterruptedException {
        // Makes 500 rounds of 10 ms. Each round idles the main looper so broadcasts posted from
        // link threads get delivered. Intents with other codes are discarded, so a later await
        // cannot find a broadcast dropped here.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = broadcasts.poll()) != null; ) {
                if (intent.getIntExtra("d", -1) == code) return intent;
            }
            Thread.sleep(10);
        }
        fail("no broadcast d=" + code);
        return null;
    }

    /**
     * Polls the shadow application's started activities for up to 5 s.
     */
    private Intent awaitActivity() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(10);
        }
        fail("no activity started");
        return null;
    }

    // this phone owns the group; the peer joins and tells its address, and the session runs
    private void peerJoins() throws Exception {
        P2pFramework.groupFormed(true, P2pFramework.device(MINE, "Phone A"));
        peer = LinkPeer.connect();
        // an answer on the sync link shows this phone has taken the links in
        peer.send(LinkPeer.SYNC, LinkPeer.frame(102, "time:0"));
        // Consumes the 103 answer, so the next SYNC read returns a later frame.
        peer.read(LinkPeer.SYNC);
        peer.send(LinkPeer.MAIN, LinkPeer.frame(100, "peer:" + THEIRS + "host:127.0.0.1port:38989"));
        // The d=23 broadcast follows the peer's address frame, and later steps rely on the peer
        // being known by then.
        awaitBroadcast(23);
    }

    @Test
    public void startsAndStops() throws Exception {
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(AudioEngine.getInstance().getSampleRate() > 0);
        // the Wi-Fi Direct controller reports this phone's id, which the service keeps
        assertEquals(MINE, service.getSharedPreferences("LORDEDEX_SHARED_PREFS", 0).getString("d", ""));
        command("UNITY_CONNECT", true);
        assertTrue(P2pFramework.discovering());

        // Once destroyed, discovery is stopped and a later UNITY_CONNECT does not restart it.
        // controller is nulled so tearDown does not destroy it again.
        controller.destroy();
        assertFalse(P2pFramework.discovering());
        command("UNITY_CONNECT", true);
        assertFalse(P2pFramework.discovering());
        controller = null;
    }

    @Test
    public void unityCommandsDriveTheSession() throws Exception {
        command("UNITY_CONNECT", true);
        assertTrue(P2pFramework.discovering());
        peerJoins();
        // Drains one more frame from the sync link before commands are checked.
        peer.read(LinkPeer.SYNC);

        command("UNITY_CMD:FIRE", true);
        assertEquals("106 command:UNITY_CMD:FIRE", peer.read(LinkPeer.MAIN));
        command("UNITY_SWITCH_MODE", true);
        // Switching mode leaves discovery running, and disconnecting stops it.
        assertTrue(P2pFramework.discovering());
        command("UNITY_DISCONNECT", true);
        assertFalse(P2pFramework.discovering());
        // the framework's report that the group is gone
        P2pController.getInstance().setGroupActive(false);
        assertTrue(ShadowLog.getLogsForTag("UnityBridge").stream()
                .anyMatch(log -> log.msg.equals("UNITY_DISCONNECT_COMPLETE")));
    }

    @Test
    public void peerEventsBecomeBroadcasts() throws Exception {
        service.startP2pDiscovery();
        P2pFramework.peerFound(P2pFramework.device(THEIRS, "[Phone] B"));
        // Code 13 carries this phone's name in "b" and the peer's in "b2".
        Intent found = awaitBroadcast(13);
        assertEquals("Phone A", found.getStringExtra("b"));
        assertEquals("[Phone] B", found.getStringExtra("b2"));

        peerJoins();
        peer.send(LinkPeer.MAIN, LinkPeer.frame(106, "command:8"));
        assertEquals("8", awaitBroadcast(15).getStringExtra("a"));

        // Makes the directory the received file is written to.
        new File(StoragePaths.cachePath).mkdirs();
        byte[] photo = new byte[70000];
        peer.send(LinkPeer.DATA, LinkPeer.frame(101, "size:70000name:b.jpg"), photo);
        Intent progress = awaitBroadcast(18);
        assertEquals("b.jpg", progress.getStringExtra("c"));
        // The first progress broadcast for the 70000-byte file carries 93, and d=14 follows with
        // the same name.
        assertEquals(93, progress.getIntExtra("v", -1));
        assertEquals("b.jpg", awaitBroadcast(14).getStringExtra("c"));
    }

    @Test
    public void initiatorSyncsClocksAndLaunchesTheSessionWithThePeersStart() throws Exception {
        service.startSession(true, Screen.CAMCORDER.getCode(), null);
        // the first connection already syncs the clocks
        peerJoins();
        // peerJoins consumed the answer to its own request, so this read returns the service's
        // sync request.
        String request = peer.read(LinkPeer.SYNC);
        long shift = 250000;
        long peerClock = SystemClock.elapsedRealtimeNanos() / 1000 + shift;
        peer.send(LinkPeer.SYNC, LinkPeer.frame(103, "time:" + peerClock + "sent:" + request.substring(9)));

        // The start time t is checked below against the launch extra, and refCode may be negative.
        Matcher sync = Pattern.compile("106 command:30:t=(\\d+):refCode=-?\\d+").matcher(peer.read(LinkPeer.MAIN));
        assertTrue(sync.matches());
        Intent launch = awaitActivity();
        assertEquals("com.lordedex.demo.CamcorderActivity", launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("n", false));
        long start = launch.getLongExtra("w0", -1);
        // t is in the peer's clock: with a local start of 1000000 and a shift of 250000, t must
        // land within 5000 of 1250000.
        assertTrue(Math.abs(Long.parseLong(sync.group(1)) - start - shift) < 5000);
        // Code 24 with "m" true follows the launch.
        assertTrue(awaitBroadcast(24).getBooleanExtra("m", false));
    }

    @Test
    @Config(shadows = ShadowAnswerAtOnce.class, instrumentedPackages = "com.lordedex.net")
    public void aSyncAnswerBackAtOnceFindsTheSessionRunning() throws Exception {
        service.startSession(true, Screen.CAMCORDER.getCode(), null);
        peerJoins();
        assertTrue(awaitBroadcast(24).getBooleanExtra("m", false));
        assertEquals("com.lordedex.demo.CamcorderActivity", awaitActivity().getComponent().getClassName());
    }

    @Test
    public void otherSideLaunchesTheSessionAtTheStartItIsSent() throws Exception {
        service.startSession(true, Screen.CAMCORDER.getCode(), null);
        peer = LinkPeer.listen();
        // Here this phone is the client, so it connects to the listening peer.
        P2pFramework.groupFormed(false, P2pFramework.device(THEIRS, "[Phone] B"));
        peer.accept();
        // Skips this phone's address frame before sending the start.
        peer.read(LinkPeer.MAIN);
        peer.send(LinkPeer.MAIN, LinkPeer.frame(106, "command:30:t=123456:refCode=77"));

        Intent launch = awaitActivity();
        assertEquals("com.lordedex.demo.CamcorderActivity", launch.getComponent().getClassName());
        // The phone that received the start launches with "n" false and uses t unchanged as "w0".
        assertFalse(launch.getBooleanExtra("n", true));
        assertEquals(123456, launch.getLongExtra("w0", -1));
    }

    @Test
    public void lostPeerOfARunningSessionIsReported() throws Exception {
        service.startSession(true, Screen.CAMERA.getCode(), null);
        peerJoins();
        P2pController.getInstance().setGroupActive(false);
        // Losing the group during a CAMERA session must produce a d=12 broadcast.
        awaitBroadcast(12);
    }

    @Test
    public void gcmRepliesForAnotherSessionAreReportedAsErrors() throws Exception {
        // Each message type is paired with the error text expected for a refCode of 999.
        String[][] replies = { { "measReq", "Error 004" }, { "discReq:respondentParams", "Error 003" } };
        for (String[] reply : replies) {
            // The ordered broadcast is handled on the main looper. It must start LordedexService
            // and hold a wake lock until the service has handled the intent.
            app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("msgType", reply[0]).putExtra("refCode", "999"), null);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(LordedexService.class.getName(), started.getComponent().getClassName());
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

            // Handing the started intent to the service yields a d=21 broadcast with the error in
            // "o" and releases the wake lock.
            controller.withIntent(started).startCommand(0, 1);
            assertEquals(reply[1], awaitBroadcast(21).getStringExtra("o"));
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }
}
