// Stand-in for Drive's DriveFile (part of the Drive stand-in, see DriveStore).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class DriveFile extends DriveResource {
    public static final int MODE_WRITE_ONLY = 0x20000000;

    DriveFile(DriveId driveId) {
        super(driveId);
    }

    /** Contents to write; fails if the file is not stored. */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, Object listener) {
        // mode and listener are ignored here, unlike Drive.
        if (DriveStore.item(driveId.getResourceId()) == null) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(Status.INTERNAL_ERROR, null));
        }
        return new PendingResult<>(new DriveApi.DriveContentsResult(Status.SUCCESS, new DriveContents(driveId)));
    }
}
