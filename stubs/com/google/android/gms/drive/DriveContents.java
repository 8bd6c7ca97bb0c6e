// Stand-in for Drive's DriveContents (part of the Drive stand-in, see DriveStore): bytes written
// to a part file replace the stored file on commit, if they fit in the quota.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Under the DriveStore lock, commit renames the part file over the content, then deletes the part
 * file whatever the outcome.
 */
public class DriveContents {
    private final DriveId driveId;
    private final File part;
    private OutputStream out;

    DriveContents(DriveId driveId) {
        this.driveId = driveId;
        part = new File(DriveStore.content(driveId.getResourceId()).getPath() + ".part");
    }

    public OutputStream getOutputStream() throws FileNotFoundException {
        if (out == null) {
            out = new FileOutputStream(part);
        }
        return out;
    }

    /**
     * The change set is ignored here, unlike the library, which applies its metadata changes.
     */
    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet,
                                        ExecutionOptions options) {
        File content = DriveStore.content(driveId.getResourceId());
        boolean ok;
        synchronized (DriveStore.class) {
            try {
                if (out != null) {
                    out.close();
                }
                ok = DriveStore.used() - content.length() + part.length() <= DriveStore.capacity()
                        && part.renameTo(content);
            } catch (IOException e) {
                ok = false;
            }
            part.delete();
        }
        DriveStore.notifyCompletion(ok ? 0 : 1, driveId, options);
        return new PendingResult<>(ok ? Status.SUCCESS : Status.INTERNAL_ERROR);
    }
}
