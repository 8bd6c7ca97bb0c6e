// Stand-in for Drive's DriveFolder (part of the Drive stand-in, see DriveStore).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Creates and lists items through DriveStore, and each result is complete when the call returns.
 */
public class DriveFolder extends DriveResource {

    public static class DriveFolderResult implements Result {
        private final String id;

        DriveFolderResult(String id) {
            this.id = id;
        }

        @Override
        public Status getStatus() {
            // A null id, from a parent that is not a folder or a failed write, gives
            // INTERNAL_ERROR.
            return id != null ? Status.SUCCESS : Status.INTERNAL_ERROR;
        }

        public DriveFolder getDriveFolder() {
            return id != null ? new DriveFolder(new DriveId(id)) : null;
        }
    }

    public static class DriveFileResult implements Result {
        private final String id;

        DriveFileResult(String id) {
            this.id = id;
        }

        @Override
        public Status getStatus() {
            return id != null ? Status.SUCCESS : Status.INTERNAL_ERROR;
        }

        public DriveFile getDriveFile() {
            return id != null ? new DriveFile(new DriveId(id)) : null;
        }
    }

    DriveFolder(DriveId driveId) {
        super(driveId);
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        return new PendingResult<>(new DriveFolderResult(
                DriveStore.create(driveId.getResourceId(), changeSet, true)));
    }

    /** Only empty files are made here (the callers pass no contents). */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                                                     DriveContents contents, ExecutionOptions options) {
        String id = DriveStore.create(driveId.getResourceId(), changeSet, false);
        if (id != null) {
            DriveStore.notifyCompletion(0, new DriveId(id), options);
        }
        return new PendingResult<>(new DriveFileResult(id));
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        List<Metadata> found = new ArrayList<>();
        for (String id : DriveStore.children(driveId.getResourceId())) {
            Properties item = DriveStore.item(id);
            if (query.matches(item)) {
                found.add(new Metadata(new DriveId(id), item));
            }
        }
        return new PendingResult<>(new DriveApi.MetadataBufferResult(new MetadataBuffer(found)));
    }
}
