package com.lordedex.drive;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.concurrent.CountDownLatch;

/**
 * AsyncTask that gives a subclass a connected GoogleApiClient of its own. Blocking calls such as
 * await() are then made only off the UI thread.
 */
public abstract class DriveTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private GoogleApiClient apiClient;

    /**
     * Context is required to initialize the GoogleApiClient
     */
    public DriveTask(Context context) {
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .build();
    }

    protected GoogleApiClient getApiClient() {
        return apiClient;
    }

    protected abstract Result runInBackground(Params... params);

    /**
     * Connects the api client, runs {@link #runInBackground} while it is connected
     * and disconnects afterwards. Returns null if the connection could not be made.
     */
    @Override
    protected final Result doInBackground(Params... params) {
        // Create a new countdown latch that will block
        // until the apiClient is connected.
        final CountDownLatch latch = new CountDownLatch(1);

        // We want to be able to use the GoogleApiClient on this thread as
        // well. Blocking on the UI thread is very bad, so by only allowing
        // it to be used here we ensure that our other methods won't block.
        apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                latch.countDown();
            }

            @Override
            public void onConnectionSuspended(int i) {
            }
        });

        // Since the flow will be interrupted if there's an error while
        // connecting we'll have to also unblock the latch if it fails.
        apiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                latch.countDown();
            }
        });

        apiClient.connect();

        // block until the latch reaches 0, then continue.
        try {
            // Only unblocks when the connection succeeds or fails. A resolution started elsewhere
            // does not release it.
            latch.await();
        } catch (InterruptedException e) {
            return null;
        }

        // The latch is also released on failure, so this check is what tells success apart from
        // failure.
        if (!apiClient.isConnected()) {
            return null;
        }

        //run the subclass work while connected
        Result result = null;
        try {
            result = runInBackground(params);
        } finally {
            // Disconnects even when runInBackground throws, so each execution leaves no connection
            // open.
            apiClient.disconnect();
        }

        return result;
    }
}
