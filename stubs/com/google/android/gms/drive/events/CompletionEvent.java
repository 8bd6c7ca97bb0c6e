// Stand-in for Drive's CompletionEvent (part of the Drive stand-in, see DriveStore): an applied
// action's status (0 success, 1 failure), item and tracking tags.
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.DriveId;

import java.util.List;

public class CompletionEvent {
    private final int status;
    private final DriveId driveId;
    private final List<String> trackingTags;
    private boolean dismissed;

    CompletionEvent(int status, DriveId driveId, List<String> trackingTags) {
        this.status = status;
        this.driveId = driveId;
        this.trackingTags = trackingTags;
    }

    public int getStatus() {
        return status;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public List<String> getTrackingTags() {
        return trackingTags;
    }

    /**
     * Only sets a flag here; Drive also releases the event's data.
     */
    public void dismiss() {
        dismissed = true;
    }
}
