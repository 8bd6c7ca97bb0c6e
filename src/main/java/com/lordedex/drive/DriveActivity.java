/*
 * Base activity that keeps one GoogleApiClient for the Drive and Plus APIs, built on the first
 * onResume, connected on every resume and disconnected on every pause. Once connected, the account
 * name and, when a current person exists, the display name and image URL are stored for subclasses
 * to read through the getters. A connection failure that has a resolution launches it with request
 * code 1, and a successful return reconnects.
 */
package com.lordedex.drive;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

public abstract class DriveActivity extends Activity
    implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient apiClient;

    private String accountName, displayName, imageUrl;

    public String getAccountName() {
        return accountName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Handles resolution callbacks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one startResolutionForResult uses, so only a completed resolution
        // triggers a reconnect.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            apiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Fills the values the getters return; they stay null until the first connection, and
        // display name and image URL keep earlier values when no current person is returned.
        accountName = Plus.AccountApi.getAccountName(apiClient);
        if(Plus.PeopleApi.getCurrentPerson(apiClient) != null) {
            Person profile = Plus.PeopleApi.getCurrentPerson(apiClient);
            displayName = profile.getDisplayName();
            imageUrl = profile.getImage().getUrl();
        }
    }

    /**
     * Called when {@code apiClient} is trying to connect but failed.
     * Starts the resolution if one is available, otherwise shows an error dialog.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (!result.hasResolution()) {
            // Show a localized error dialog.
            GoogleApiAvailability.getInstance().getErrorDialog(
                    this, result.getErrorCode(), 0).show();
            return;
        }
        try {
            // The outcome returns to onActivityResult with request code 1; a failure to send the
            // intent is ignored.
            result.startResolutionForResult(this, 1);
        } catch (IntentSender.SendIntentException e) {
            /* nothing */
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    protected void onPause() {
        if(apiClient != null) {
            apiClient.disconnect();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The client is built once and reused; each resume connects it again after onPause
        // disconnected it.
        if(apiClient == null) {
            // Create the API client and bind it to an instance variable.
            // We use this instance as the callback for connection and connection failures.
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addApi(Plus.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // Connect the client.
        apiClient.connect();
    }
}
