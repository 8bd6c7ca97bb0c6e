// Stand-in for Drive's Metadata (part of the Drive stand-in, see DriveStore).
package com.google.android.gms.drive;

import java.util.Properties;

/**
 * Reads its flags from the item's stored properties.
 */
public class Metadata {
    private final DriveId driveId;
    private final Properties item;

    Metadata(DriveId driveId, Properties item) {
        this.driveId = driveId;
        this.item = item;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public boolean isFolder() {
        return item.getProperty("folder").equals("true");
    }

    public boolean isTrashed() {
        return item.getProperty("trashed", "false").equals("true");
    }
}
