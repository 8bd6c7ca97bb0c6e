// Stand-in for Google Play services' GoogleApiClient (sign-in is not here): connects as the
// device's Google account from the framework's AccountManager, and fails with SIGN_IN_REQUIRED
// when there is none. Callbacks run on the main thread.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Builder hands every listener to one client built on the application context, and connect
 * stores the account before it posts the callbacks, so isConnected is already true when they run.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context.getApplicationContext());
        }

        /**
         * The API is ignored here, unlike the library, which records it for connect.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            client.registerConnectionCallbacks(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.registerConnectionFailedListener(listener);
            return this;
        }

        /**
         * This returns the client even when no API was added, unlike the library, which throws
         * IllegalStateException.
         */
        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> callbacks = new CopyOnWriteArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new CopyOnWriteArrayList<>();
    private volatile String accountName;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    /** The account this client is connected as, or null. */
    public String getAccountName() {
        return accountName;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.add(listener);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.add(listener);
    }

    public boolean isConnected() {
        return accountName != null;
    }

    public void connect() {
        if (isConnected()) {
            return;
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length > 0) {
            accountName = accounts[0].name;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionCallbacks listener : callbacks) {
                        listener.onConnected(null);
                    }
                }
            });
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                    }
                }
            });
        }
    }

    public void disconnect() {
        accountName = null;
    }
}
