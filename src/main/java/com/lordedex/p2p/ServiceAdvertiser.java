/*
 * advertise restarts the timer thread and then calls startPresence. startPresence installs the TXT
 * listener, registers the local service, adds the matching service request and starts service
 * discovery; matching records go to controller.onPeerDiscovered. init must run first, because it
 * sets the manager, the channel and the Random that the timer uses. refresh runs on the timer
 * thread and reuses pairingCode, which startPresence replaces on the caller's thread.
 */
package com.lordedex.p2p;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Singleton that advertises and browses the "lordedex" DNS-SD presence service, carrying the
 * pairing code in the TXT record, and re-registers it on a timer.
 */
public class ServiceAdvertiser {
    private static ServiceAdvertiser instance = new ServiceAdvertiser();
    private P2pController controller = null;
    private WifiP2pManager.Channel channel = null;
    private WifiP2pManager manager = null;
    private WifiP2pDnsSdServiceInfo serviceInfo = null;
    private WifiP2pDnsSdServiceRequest serviceRequest = null;
    private Thread advertiseThread;
    private Random random;
    private Map<String, String> txtRecord;
    /**
     * "1" means accept any presence record, whatever its code.
     */
    private String pairingCode;

    private ServiceAdvertiser () {
    }

    public static ServiceAdvertiser getInstance () {
        return instance;
    }

    WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener () {
        @Override
        public void onDnsSdTxtRecordAvailable (
                String fullDomain, Map<String, String> record, WifiP2pDevice device) {
            // Both the instance name and the service type must appear in the full domain name.
            if (fullDomain.contains ("lordedex")
                    && fullDomain.contains ("_presence._tcp")) {
                // match pairing code
                if (pairingCode.equals ("1")) {
                    // do not care, take any
                    controller.onPeerDiscovered (device);
                } else {
                    // A record without a "code" entry does not match.
                    if (pairingCode.equals (record.get ("code"))) {
                        controller.onPeerDiscovered (device);
                    }
                }
            }
        }
    };

    WifiP2pManager.ActionListener requestListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess () {
        }

        @Override
        public void onFailure (int reasonCode) {
        }
    };

    WifiP2pManager.ActionListener discoverListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess () {
        }

        @Override
        public void onFailure (int reasonCode) {
        }
    };

    WifiP2pManager.ActionListener addServiceListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess () {
        }

        @Override
        public void onFailure (int reasonCode) {
        }
    };

    /**
     * The re-registration loop only ends through interrupt, which stopAdvertising sends; an
     * interrupt that lands inside refresh's own short sleep is kept, so the loop ends there too.
     */
    private void startAdvertising () {
        Runnable advertiseTask = new Runnable () {
            @Override
            public void run() {
                while (true) {
                    // nextInt can be negative, so % 5000 lies between -4999 and 4999 and the pause
                    // between 10001 and 19999 ms; e.g. -7003 gives -2003 + 15000 = 12997 ms.
                    long timeout = random.nextInt () % 5000 + 15000;
                    try {
                        Thread.sleep (timeout);
                    } catch (InterruptedException e) {
                        // An interrupt during the long pause ends the thread at once.
                        return;
                    }
                    refresh ();
                }
            }
        };

        // A new thread is started on every advertise call, after the previous one is stopped.
        stopAdvertising ();
        advertiseThread = new Thread (advertiseTask);
        advertiseThread.start ();
    }

    private void stopAdvertising () {
        // The first call finds no thread, and a finished thread needs no interrupt.
        if (advertiseThread != null && advertiseThread.isAlive ()) {
            advertiseThread.interrupt ();
        }
    }

    public void setChannel (WifiP2pManager.Channel channel) {
        this.channel = channel;
    }

    public void advertise (String pairingCode) {
        // The timer starts before the first registration, so the first refresh comes 10 to 20
        // seconds after it.
        startAdvertising ();
        startPresence (pairingCode);
    }

    public boolean init (P2pController controller,
                         WifiP2pManager manager,
                         WifiP2pManager.Channel channel) {
        this.controller = controller;
        this.manager = manager;
        this.channel = channel;
        // Clears any leftover services and requests on the channel before the first advertise.
        clearLocalServices ();
        clearRequests ();

        random = new Random (System.nanoTime ());

        return true;
    }

    /**
     * Does not clear pairingCode, so a later refresh or advertise needs a new code only if it
     * should change.
     */
    public void reset () {
        clearLocalServices ();
        clearRequests ();
        stopAdvertising ();
    }

    public void startPresence (String pairingCode) {
        // Stored before the listener is installed so the listener and later refreshes compare
        // against it.
        this.pairingCode = pairingCode;
        txtRecord = new HashMap<> ();
        txtRecord.put ("code", pairingCode);

        // No service response listener is given; only TXT records are handled.
        manager.setDnsSdResponseListeners (
                channel, null, txtListener
        );

        registerService ();
        addRequest ();
        // Discovery starts after the request is added, so this device also browses for the same
        // service.
        manager.discoverServices (channel, discoverListener);
    }

    /**
     * Clears, waits 100 ms, then re-registers; the clear calls are asynchronous, and the pause
     * gives them time to finish before the new service is added. An interrupt during the pause
     * ends it without re-registering.
     */
    public void refresh () {
        clearLocalServices ();
        clearRequests ();
        try {
            Thread.sleep (100);
        } catch (InterruptedException e) {
            Thread.currentThread ().interrupt ();
            return;
        }
        startPresence (pairingCode);
    }

    public void registerService () {
        // The TXT record built in startPresence carries the pairing code under "code".
        serviceInfo = WifiP2pDnsSdServiceInfo.newInstance ("lordedex", "_presence._tcp", txtRecord);
        manager.addLocalService (channel, serviceInfo, addServiceListener);
    }

    public void addRequest () {
        serviceRequest = WifiP2pDnsSdServiceRequest.newInstance (
                "lordedex", "_presence._tcp"
        );
        manager.addServiceRequest (channel, serviceRequest, requestListener);
    }

    WifiP2pManager.ActionListener stopListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess () {
        }

        @Override
        public void onFailure (int reasonCode) {
        }
    };

    WifiP2pManager.ActionListener clearRequestsListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess () {
        }

        @Override
        public void onFailure (int reasonCode) {
        }
    };

    public void clearRequests () {
        // Asynchronous, so the 100 ms pause in refresh follows this call.
        manager.clearServiceRequests (channel, clearRequestsListener);
    }

    WifiP2pManager.ActionListener resetListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess () {
        }

        @Override
        public void onFailure (int reasonCode) {
        }
    };

    WifiP2pManager.ActionListener clearLocalListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess () {
        }

        @Override
        public void onFailure (int reasonCode) {
        }
    };

    public void clearLocalServices () {
        manager.clearLocalServices (channel, clearLocalListener);
    }
}
