package com.lordedex.net;

import android.os.SystemClock;

import com.google.firebase.crash.FirebaseCrash;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Clock sync on the third link. A request (type 102, "time:<t0>") is answered at once with the
 * peer's own clock (type 103, "time:<tp>sent:<t0>"); the requester takes the answer at t1 and
 * reports the peer clock's offset from its own, tp - (t0 + t1) / 2, in microseconds.
 */
class SyncThread extends Thread {
    private StatusListener callback;
    private Socket socket;

    SyncThread(StatusListener cb, Socket skt) {
        this.callback = cb;
        this.socket = skt;
    }

    // microseconds since boot, the clock LordedexService starts sessions on
    static long now() {
        return SystemClock.elapsedRealtimeNanos() / 1000;
    }

    static void send(StatusListener cb, String host, OutputStream out, int type, String text) {
        // Locked on the stream, so a request and an answer written on the same link never
        // interleave.
        synchronized (out) {
            new SendDataTask(cb, host, out, type, text).run();
        }
    }

    static void request(StatusListener cb, String host, OutputStream out) {
        send(cb, host, out, 102, "time:" + now());
    }

    public void run() {
        String host = socket.getInetAddress().getHostAddress();
        try {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();
            int type;
            while ((type = input.read()) != -1) {
                // Frame: one type byte, a four-byte length, then that many payload bytes. A read
                // of -1 is the end of the stream.
                byte[] dataLen = new byte[4];
                input.readFully(dataLen);
                byte[] data = new byte[NetUtils.bytesToInt(dataLen)];
                input.readFully(data);
                String text = new String(data);
                if (type == 102) {
                    // Answered at once on the same socket. substring(5) skips "time:" and echoes
                    // the requester's t0.
                    send(callback, host, output, 103,
                            "time:" + now() + "sent:" + text.substring(5));
                } else if (type == 103) {
                    long received = now();
                    int indexSent = text.indexOf("sent:");
                    // Example: t0=1000, tp=5600, t1=1200 gives 5600 - 1100 = 4500, so the peer is
                    // 4500 µs ahead, taking travel time as equal both ways.
                    long peerTime = Long.parseLong(text.substring(5, indexSent));
                    long sent = Long.parseLong(text.substring(indexSent + 5));
                    callback.onSyncResult(peerTime - (sent + received) / 2, host);
                } else {
                    FirebaseCrash.report(new Exception("sync: unknown type " + type + ", shutdown"));
                    // An unknown type stops reading on this link.
                    break;
                }
            }
        } catch (IOException e) {
            FirebaseCrash.report(e);
        }
    }
}
