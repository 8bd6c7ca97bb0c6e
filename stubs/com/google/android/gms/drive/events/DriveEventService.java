// Stand-in for Drive's DriveEventService (part of the Drive stand-in, see DriveStore): the Drive
// stand-in starts the app's service with the event in the intent; it is handed to onCompletion.
package com.google.android.gms.drive.events;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.drive.DriveId;

public abstract class DriveEventService extends Service {
    public static final String ACTION_HANDLE_EVENT = "com.google.android.gms.drive.events.HANDLE_EVENT";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_DRIVE_ID = "driveId";
    public static final String EXTRA_TAGS = "trackingTags";

    public void onCompletion(CompletionEvent event) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_HANDLE_EVENT.equals(intent.getAction())) {
            onCompletion(new CompletionEvent(intent.getIntExtra(EXTRA_STATUS, 1),
                    DriveId.decodeFromString(intent.getStringExtra(EXTRA_DRIVE_ID)),
                    intent.getStringArrayListExtra(EXTRA_TAGS)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
