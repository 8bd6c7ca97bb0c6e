/*
 * Turns each Drive completion event into a local broadcast with action "e", carrying status,
 * encoded DriveId and tracking tags, then dismisses the event.
 */
package com.lordedex.drive.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.drive.events.CompletionEvent;
import com.google.android.gms.drive.events.DriveEventService;

import java.util.List;

public class DriveCompletionService extends DriveEventService {

    @Override
    public void onCompletion(CompletionEvent event) {

        Intent result = new Intent("e");
        result.putExtra("u",event.getStatus());
        result.putExtra("z",event.getDriveId().encodeToString());
        List<String> tags = event.getTrackingTags();
        result.putExtra("z5",tags.size());
        // Tags are flattened into numbered keys: two tags give "z5"=2, "z60" and "z61".
        for (int i = 0; i < tags.size(); i++) {
            result.putExtra("z6"+i, tags.get(i));
        }

        // Broadcasts the Intent to receivers in this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        // Dismissed only after the broadcast has been sent.
        event.dismiss();
    }

}
