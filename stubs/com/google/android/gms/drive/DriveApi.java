// Stand-in for Drive's DriveApi (part of the Drive stand-in, see DriveStore).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Holds the result types, and the root folder always maps to DriveStore.ROOT.
 */
public class DriveApi {

    public static class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    public static class MetadataBufferResult implements Result {
        private final MetadataBuffer buffer;

        MetadataBufferResult(MetadataBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() {
            // The status is always success here, unlike the library, where a query can fail.
            return Status.SUCCESS;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new DriveId(DriveStore.ROOT));
    }
}
