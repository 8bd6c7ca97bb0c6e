// Part of the Google Drive stand-in (Drive is not here): the account's Drive kept in the app's
// files/drive folder. items/<id>.properties holds an item's title, MIME type, parent, kind and
// permissions; content/<id> a file's bytes. The quota is the capacity setting (long "capacity" in
// the preference file "drive_stand_in", 15 GiB when unset) less the bytes stored. Completion
// events go to the app's service for com.google.android.gms.drive.events.HANDLE_EVENT.
package com.google.android.gms.drive;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.drive.events.DriveEventService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class DriveStore {
    public static final String ROOT = "root";
    private static final long DEFAULT_CAPACITY = 15L << 30;
    /** Time the server takes to apply a change before its completion event is sent. */
    private static final long EVENT_DELAY_MS = 100;

    private static File dir(String name) {
        File dir = new File(new File(ActivityThread.currentApplication().getFilesDir(), "drive"), name);
        dir.mkdirs();
        return dir;
    }

    static File content(String id) {
        return new File(dir("content"), id);
    }

    /** The item's properties, or null if there is no such item. */
    public static synchronized Properties item(String id) {
        Properties item = new Properties();
        if (ROOT.equals(id)) {
            item.setProperty("folder", "true");
            return item;
        }
        try (InputStream in = new FileInputStream(new File(dir("items"), id + ".properties"))) {
            item.load(in);
            return item;
        } catch (IOException e) {
            return null;
        }
    }

    static synchronized void save(String id, Properties item) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(dir("items"), id + ".properties"))) {
            item.store(out, null);
        }
    }

    /** Makes a folder or an empty file in parent; null if parent is not a folder. */
    static synchronized String create(String parent, MetadataChangeSet changeSet, boolean folder) {
        Properties parentItem = item(parent);
        if (parentItem == null || !parentItem.getProperty("folder").equals("true")) {
            return null;
        }
        String id = "0B" + UUID.randomUUID().toString().replace("-", "");
        Properties item = new Properties();
        item.setProperty("parent", parent);
        item.setProperty("folder", String.valueOf(folder));
        // Nothing here ever sets trashed to true; in Drive an item can be moved to the trash.
        item.setProperty("trashed", "false");
        if (changeSet.title != null) {
            item.setProperty("title", changeSet.title);
        }
        if (changeSet.mimeType != null) {
            item.setProperty("mimeType", changeSet.mimeType);
        }
        try {
            if (!folder) {
                new FileOutputStream(content(id)).close();
            }
            save(id, item);
        } catch (IOException e) {
            return null;
        }
        return id;
    }

    static synchronized List<String> children(String parent) {
        List<String> ids = new ArrayList<>();
        String[] names = dir("items").list();
        for (String name : names) {
            String id = name.substring(0, name.length() - ".properties".length());
            if (parent.equals(item(id).getProperty("parent"))) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Bytes stored in all files. */
    public static synchronized long used() {
        long used = 0;
        for (File file : dir("content").listFiles()) {
            used += file.length();
        }
        return used;
    }

    public static long capacity() {
        return ActivityThread.currentApplication()
                .getSharedPreferences("drive_stand_in", Context.MODE_PRIVATE)
                .getLong("capacity", DEFAULT_CAPACITY);
    }

    /** Grants role to type (for example anyone/reader) on an item. */
    public static synchronized void share(String id, String type, String role) throws IOException {
        Properties item = id != null ? item(id) : null;
        if (item == null) {
            throw new FileNotFoundException("File not found: " + id);
        }
        item.setProperty("permission." + type, role);
        save(id, item);
    }

    /** Sends the completion event of an applied action, if the options ask for one. */
    static void notifyCompletion(final int status, final DriveId driveId, ExecutionOptions options) {
        if (options == null || !options.notifyOnCompletion) {
            return;
        }
        final ArrayList<String> tags = new ArrayList<>();
        if (options.trackingTag != null) {
            tags.add(options.trackingTag);
        }
        final Application app = ActivityThread.currentApplication();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(DriveEventService.ACTION_HANDLE_EVENT).setPackage(app.getPackageName());
                for (ResolveInfo service : app.getPackageManager().queryIntentServices(intent, 0)) {
                    app.startService(new Intent(intent)
                            .setClassName(app, service.serviceInfo.name)
                            .putExtra(DriveEventService.EXTRA_STATUS, status)
                            .putExtra(DriveEventService.EXTRA_DRIVE_ID, driveId.encodeToString())
                            .putStringArrayListExtra(DriveEventService.EXTRA_TAGS, tags));
                }
            }
        }, EVENT_DELAY_MS);
    }
}
