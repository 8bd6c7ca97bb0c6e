// Stand-in for Drive's DriveResource (part of the Drive stand-in, see DriveStore): a stored item.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Properties;

/**
 * Reads metadata from DriveStore, and a missing item gives INTERNAL_ERROR status instead of an
 * exception.
 */
public class DriveResource {

    public static class MetadataResult implements Result {
        private final Status status;
        private final Metadata metadata;

        MetadataResult(Status status, Metadata metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public Metadata getMetadata() {
            return metadata;
        }
    }

    final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        Properties item = DriveStore.item(driveId.getResourceId());
        return new PendingResult<>(item == null
                ? new MetadataResult(Status.INTERNAL_ERROR, null)
                : new MetadataResult(Status.SUCCESS, new Metadata(driveId, item)));
    }
}
