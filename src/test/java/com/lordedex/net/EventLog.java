/*
 * Passed to the network controllers in place of the service, as both a Context and their event
 * listener. Each callback turns its call into one string, the method name followed by its
 * arguments separated by spaces, and appends it to a thread-safe queue. Test code then waits on
 * await() for the next event with a given prefix, while the callbacks may arrive from other
 * threads.
 */
package com.lordedex.net;

import android.content.Context;
import android.content.ContextWrapper;

import com.lordedex.service.AppEventListener;
import com.lordedex.service.PeerEventListener;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;

/** The service's place for the controllers: a context that logs every event they report. */
public class EventLog extends ContextWrapper implements AppEventListener, PeerEventListener {
    /**
     * Unbounded, so add() from a callback never blocks or throws for lack of space.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    public EventLog(Context base) {
        super(base);
    }

    /** waits up to 5 s for the next event that starts with prefix, dropping others */
    public String await(String prefix) throws InterruptedException {
        String event;
        // Each poll restarts the 5 s wait, so steady non-matching events can stretch the total
        // wait, and every skipped event is lost.
        while ((event = events.poll(5, TimeUnit.SECONDS)) != null) {
            if (event.startsWith(prefix)) return event;
        }
        // fail() throws an AssertionError, so the return below is never reached.
        fail("no event " + prefix);
        return null;
    }

    public void onPeerEvent(int eventCode, String value1, String value2) {
        // Arguments are joined with "+", so a null value is logged as "null".
        events.add("onPeerEvent " + eventCode + " " + value1 + " " + value2);
    }
    public void onSyncReady(long delay, String peer) {
        events.add("onSyncReady " + delay + " " + peer);
    }
    public void onDeviceIdReceived(String deviceId) {
        events.add("onDeviceIdReceived " + deviceId);
    }
    public void onPeerStatus(String fileName, int percent) {
        events.add("onPeerStatus " + fileName + " " + percent);
    }
    public void onPeerServiceFound(String deviceID, String deviceInfo) {
        events.add("onPeerServiceFound " + deviceID + " " + deviceInfo);
    }
    public void onFileReceived(String fileName, String host) {
        events.add("onFileReceived " + fileName + " " + host);
    }
    public void onDevicesChanged(Map<String, String> peers) {
        // Map arguments are logged through their toString form, such as {a=b}.
        events.add("onDevicesChanged " + peers);
    }
    public void onPeerCommand(String cmd, String host) {
        events.add("onPeerCommand " + cmd + " " + host);
    }
    public void onAddressesReceived(Map<String, ArrayList<String>> devices) {
        events.add("onAddressesReceived " + devices);
    }
    public void onStateChanged(boolean enabled) {
        events.add("onStateChanged " + enabled);
    }
}
