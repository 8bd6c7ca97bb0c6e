// Stand-in for Drive's DriveId (part of the Drive stand-in, see DriveStore): names an item by its
// resource id; encoded as "DriveId:<resource id>".
package com.google.android.gms.drive;

public class DriveId {
    private static final String PREFIX = "DriveId:";

    private final String resourceId;

    DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public static DriveId decodeFromString(String s) {
        if (s == null || !s.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Invalid DriveId: " + s);
        }
        return new DriveId(s.substring(PREFIX.length()));
    }

    /**
     * The resource id follows the prefix as plain text here; Drive puts a Base64 encoding after
     * it.
     */
    public String encodeToString() {
        return PREFIX + resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).resourceId.equals(resourceId);
    }

    @Override
    public int hashCode() {
        return resourceId.hashCode();
    }
}
