/*
 * Runs the share flow in Robolectric: UploadFileActivity gets the media path in "e0" and the
 * preview path in "z7", hands the pair to FileUploaderService for Drive or to
 * FirebaseStorageUploaderService, and returns an id in "z1". The Drive and Firebase storage seen
 * here keep their data as files under the app's files dir (drive/items, drive/content,
 * firebase_storage), and the tests read those files directly. Robolectric only records service
 * starts, so runUntil creates and feeds the services while moving the looper on. The uploader's
 * "f" local broadcasts are collected in finished, and "m" on each one tells whether that upload
 * succeeded.
 */
package com.lordedex.drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.lordedex.camarada.R;
import com.lordedex.drive.service.FileUploaderService;
import com.lordedex.drive.service.FirebaseStorageUploaderService;
import com.lordedex.premium.PremiumCheck;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveStore;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.firebase.storage.FirebaseStorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadFileActivityTest {
    /**
     * The account that signIn adds. Its bytes also appear, Base64-encoded, in the Firebase folder
     * name.
     */
    private static final String ACCOUNT = "user@example.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * One controller per service class name, so later starts reach the same instance; tearDown
     * destroys each one.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Shared across all services, so every start command gets a new, increasing start id.
     */
    private int startId;
    /**
     * The intents of the "f" broadcasts, in the order they arrived.
     */
    private final List<Intent> finished = new ArrayList<>();
    private File media;
    private File preview;

    /**
     * Registers the "f" receiver before any activity runs. It then writes a 3000-byte media file
     * filled with 7s and a real 8x8 JPEG preview, because the preview's EXIF user comment is
     * written and read back later.
     */
    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent);
            }
        }, new IntentFilter("f"));
        media = tmp.newFile("SBS_k7_t9.jpg");
        byte[] bytes = new byte[3000];
        Arrays.fill(bytes, (byte) 7);
        Files.write(media.toPath(), bytes);
        preview = tmp.newFile("T_SBS_k7_t9.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", preview);
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
    }

    /**
     * Only tests that call this have an account on the device; the others exercise the paths with
     * no account.
     */
    private void signIn() {
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
    }

    /**
     * Builds the activity for the shared pair without starting it, so each test chooses between
     * create() and setup().
     */
    private ActivityController<UploadFileActivity> share() {
        Intent intent = new Intent(app, UploadFileActivity.class)
                .putExtra("e0", media.getPath()).putExtra("z7", preview.getPath());
        return Robolectric.buildActivity(UploadFileActivity.class, intent);
    }

    /** Runs the main looper, with time passing, and the services the app starts, until done. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // The 20-second limit is in wall-clock time, and each round sleeps 5 ms so other threads
        // can make progress between looper steps.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves looper time forward 20 ms, so delayed posts come due, such as
            // completion events sent 100 ms after an upload.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Intent intent;
            // Drains every recorded startService intent. A service is created the first time its
            // class is seen and reused after that.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ServiceController<?> service = services.get(intent.getComponent().getClassName());
                if (service == null) {
                    try {
                        service = Robolectric.buildService(
                                Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class),
                                intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    services.put(intent.getComponent().getClassName(), service);
                }
                // Calls the service's onStartCommand with this intent and the next start id, the
                // way the system does for each start.
                service.withIntent(intent).startCommand(0, ++startId);
            }
            Thread.sleep(5);
        }
    }

    /**
     * Maps a shared file's name to the id returned for it.
     */
    private SharedPreferences records() {
        return app.getSharedPreferences(app.getString(R.string.drive_file_record), Context.MODE_PRIVATE);
    }

    /**
     * Passes when the items folder is missing or empty, which means no Drive file or folder was
     * made.
     */
    private void assertDriveEmpty() {
        String[] items = new File(app.getFilesDir(), "drive/items").list();
        assertTrue(items == null || items.length == 0);
    }

    private static File driveContent(Context context, String id) {
        return new File(context.getFilesDir(), "drive/content/" + id);
    }

    @Test
    public void sharesAPhotoWithItsPreviewThroughDriveAndReturnsTheRecordedIdAfterwards() throws Exception {
        signIn();
        final Activity activity = share().setup().get();
        // The test needs both the finish and exactly one "f" broadcast, because either of them
        // could happen before the other.
        runUntil(() -> activity.isFinishing() && finished.size() == 1);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result is the preview's Drive id, and the same id is recorded under the preview's
        // name.
        String id = shadowOf(activity).getResultIntent().getStringExtra("z1");
        assertEquals(id, records().getString(preview.getName(), null));
        assertTrue(finished.get(0).getBooleanExtra("m", false));
        assertEquals(media.getPath(), finished.get(0).getStringExtra("e0"));
        // The account used is saved under "n" in the settings file.
        assertEquals(ACCOUNT, app.getSharedPreferences(app.getString(R.string.settings_file), 0).getString("n", null));

        // the returned file holds the preview, which names the media file it goes with
        Properties file = DriveStore.item(id);
        assertEquals(preview.getName(), file.getProperty("title"));
        assertEquals("reader", file.getProperty("permission.anyone"));
        assertArrayEquals(Files.readAllBytes(preview.toPath()), Files.readAllBytes(driveContent(app, id).toPath()));
        // The EXIF comment links the preview to its media upload: "resId=", then the media's
        // resource id, then "size=3000", the media length. The id is cut out between the two
        // markers.
        String comment = new ExifInterface(preview.getPath()).getAttribute(ExifInterface.TAG_USER_COMMENT);
        assertTrue(comment, comment.matches("resId=0B\\w+size=3000"));
        String mediaId = comment.substring("resId=".length(), comment.indexOf("size="));
        assertEquals(media.getName(), DriveStore.item(mediaId).getProperty("title"));
        assertEquals("reader", DriveStore.item(mediaId).getProperty("permission.anyone"));
        assertArrayEquals(Files.readAllBytes(media.toPath()), Files.readAllBytes(driveContent(app, mediaId).toPath()));
        // both sit in Camarada/shared
        String shared = file.getProperty("parent");
        assertEquals(shared, DriveStore.item(mediaId).getProperty("parent"));
        assertEquals("shared", DriveStore.item(shared).getProperty("title"));
        assertEquals("Camarada", DriveStore.item(DriveStore.item(shared).getProperty("parent")).getProperty("title"));

        // A second share of the same pair runs only create(). It finishes at once, successfully,
        // with the recorded id.
        Activity again = share().create().get();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(id, shadowOf(again).getResultIntent().getStringExtra("z1"));
    }

    @Test
    public void driveFullFallsBackToFirebaseStorageForSubscribersOnly() throws Exception {
        signIn();
        // A Drive capacity of 1000 bytes is below the 3000-byte media file, so the Drive upload
        // cannot fit.
        app.getSharedPreferences("drive_stand_in", Context.MODE_PRIVATE).edit().putLong("capacity", 1000).commit();

        final Activity refused = share().setup().get();
        runUntil(refused::isFinishing);
        // Without premium, the share is cancelled with the message in "z1", and no Firebase
        // storage folder is created.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertEquals("Failed to upload content - no subscription",
                shadowOf(refused).getResultIntent().getStringExtra("z1"));
        File bucket = new File(app.getFilesDir(), "firebase_storage");
        assertFalse(bucket.exists());

        // With premium, the same share goes to Firebase. The result is the folder name, a fixed
        // prefix followed by the Base64 account name; both files are stored in that folder, each
        // is recorded under its own name, and Drive stays empty.
        PremiumCheck.setPremium(true);
        final Activity activity = share().setup().get();
        runUntil(activity::isFinishing);
        String folder = "aQsWdEfR" + Base64.encodeToString(ACCOUNT.getBytes(), Base64.NO_WRAP);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(folder, shadowOf(activity).getResultIntent().getStringExtra("z1"));
        assertArrayEquals(Files.readAllBytes(media.toPath()),
                Files.readAllBytes(new File(bucket, folder + "/" + media.getName()).toPath()));
        assertArrayEquals(Files.readAllBytes(preview.toPath()),
                Files.readAllBytes(new File(bucket, folder + "/" + preview.getName()).toPath()));
        assertEquals(folder, records().getString(media.getName(), null));
        assertEquals(folder, records().getString(preview.getName(), null));
        assertDriveEmpty();
    }

    /**
     * Reads the folder's running byte total, kept in its "dummy" object, as a single big-endian
     * long, which is ByteBuffer's default order.
     */
    private long storedTotal(String folder) throws IOException {
        return ByteBuffer.wrap(Files.readAllBytes(new File(app.getFilesDir(), "firebase_storage/" + folder + "/dummy").toPath())).getLong();
    }

    @Test
    public void firebaseUploadsForTwoAccountsAtOnceEachAddToTheirOwnFolderTotal() throws Exception {
        PremiumCheck.setPremium(true);
        String folder = "aQsWdEfR" + Base64.encodeToString(ACCOUNT.getBytes(), Base64.NO_WRAP);
        String other = "aQsWdEfR" + Base64.encodeToString("other@example.com".getBytes(), Base64.NO_WRAP);
        // The first folder's total starts at 5000, so the test can see uploads being added to it
        // rather than replacing it.
        FirebaseStorage.getInstance().getReference().child(folder + "/dummy").putBytes(ByteBuffer.allocate(8).putLong(5000).array());
        File media2 = tmp.newFile("SBS_k8_t9.jpg");
        Files.write(media2.toPath(), new byte[100]);

        // The service is called directly with two starts for different accounts before the looper
        // runs, so both uploads are pending together.
        FirebaseStorageUploaderService uploader = Robolectric.setupService(FirebaseStorageUploaderService.class);
        uploader.onStartCommand(new Intent().putExtra("b1", ACCOUNT)
                .putExtra("e0", media.getPath()).putExtra("z7", preview.getPath()), 0, 1);
        uploader.onStartCommand(new Intent().putExtra("b1", "other@example.com").putExtra("e0", media2.getPath()), 0, 2);
        // Running the looper lets the pending uploads complete.
        shadowOf(Looper.getMainLooper()).idle();

        // The first account's total is 5000 + 3000 + the preview's length, since its request
        // carries both files. The second account's total is 100, since its request carries only
        // media2 and its folder had no earlier total.
        assertEquals(5000 + media.length() + preview.length(), storedTotal(folder));
        assertEquals(100, storedTotal(other));
    }

    @Test
    public void withoutNetworkOrAccountNothingIsUploadedAndTheShareIsCancelled() throws Exception {
        signIn();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network leaves the activity with no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // create() is enough here: the activity finishes during onCreate, cancelled, and shows the
        // no-network toast.
        Activity offline = share().create().get();
        assertTrue(offline.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(offline).getResultCode());
        assertEquals(app.getString(R.string.error_no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAnAccountNothingIsUploadedAndTheShareIsCancelled() throws Exception {
        // With no account signed in, a dialog is shown instead of an upload, and the test waits
        // until it appears.
        final Activity activity = share().setup().get();
        runUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        // another upload's completion event, while this one has made no file, is not its result
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("e").putExtra("u", 0).putExtra("z", "DriveId:0Bother").putExtra("z5", 0));
        // Delivers the "e" broadcast. The activity must ignore it and stay open.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // Backing out cancels the share, no service start was recorded, and nothing was created in
        // Drive.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(app).getNextStartedService());
        assertDriveEmpty();
    }

    /** the uploader's request for media with its preview, as UploadFileActivity sends it */
    private Intent uploadRequest(File media, File preview, String account) {
        // Creates the shared folder and an empty preview file in Drive directly. It then packs
        // their encoded DriveIds, the preview's resource id, both paths and the account into the
        // intent the uploader reads.
        DriveFolder shared = Drive.DriveApi.getRootFolder(null)
                .createFolder(null, new MetadataChangeSet.Builder().setTitle("shared").build()).await().getDriveFolder();
        DriveFile target = shared.createFile(null, new MetadataChangeSet.Builder().setTitle(preview.getName()).build(),
                null, null).await().getDriveFile();
        return new Intent(app, FileUploaderService.class)
                .putExtra("z3", shared.getDriveId().encodeToString())
                .putExtra("z2", target.getDriveId().encodeToString())
                .putExtra("z1", target.getDriveId().getResourceId())
                .putExtra("e0", media.getPath()).putExtra("z7", preview.getPath()).putExtra("b1", account);
    }

    /**
     * Item files under drive/items are named as an id followed by ".properties". This returns true
     * if any of them has the given title.
     */
    private boolean inDrive(String title) {
        String[] items = new File(app.getFilesDir(), "drive/items").list();
        for (String item : items != null ? items : new String[0]) {
            if (title.equals(DriveStore.item(item.replace(".properties", "")).getProperty("title"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anUploadThatCannotConnectEndsFailedAndTheNextConnectsAgain() throws Exception {
        // no account on the device, so play services fail to connect
        app.startService(uploadRequest(media, preview, "other@example.com"));
        // A failed connection still ends the request with an "f" broadcast, with "m" false and the
        // media path in "e0".
        runUntil(() -> finished.size() == 1);
        assertFalse(finished.get(0).getBooleanExtra("m", true));
        assertEquals(media.getPath(), finished.get(0).getStringExtra("e0"));

        // Once an account exists, a new request to the same service instance connects and uploads.
        signIn();
        app.startService(uploadRequest(media, preview, ACCOUNT));
        runUntil(() -> finished.size() == 2);
        assertTrue(finished.get(1).getBooleanExtra("m", false));
        assertTrue(inDrive(media.getName()));
    }

    @Test
    public void anUploadKeepsItsAccountWhileARequestForAnotherIsTakenUp() throws Exception {
        signIn();
        File media2 = tmp.newFile("SBS_k8_t9.jpg");
        Files.write(media2.toPath(), new byte[100]);
        File preview2 = tmp.newFile("T_SBS_k8_t9.jpg");
        Files.copy(preview.toPath(), preview2.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The service is created and registered by hand, so runUntil sends any later starts to
        // this same instance.
        ServiceController<FileUploaderService> uploader = Robolectric.buildService(FileUploaderService.class).create();
        services.put(FileUploaderService.class.getName(), uploader);
        // Two starts in a row for different accounts. The first upload has to keep ACCOUNT even
        // though the second request names another account before the first one finishes.
        uploader.withIntent(uploadRequest(media, preview, ACCOUNT)).startCommand(0, ++startId);
        // an account signed in before, no longer on the device
        uploader.withIntent(uploadRequest(media2, preview2, "gone@example.com")).startCommand(0, ++startId);
        // both requests are taken up before the first completion events come (100 ms later)
        long end = System.currentTimeMillis() + 20000;
        // Plain idle, with no looper time passing, is used until both media files exist in Drive.
        // The runUntil below then lets the completion events come due.
        while (!(inDrive(media.getName()) && inDrive(media2.getName())) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        runUntil(() -> finished.size() == 2);
        // Results are keyed by media path: the upload for the signed-in account succeeds and the
        // one for the missing account fails.
        Map<String, Boolean> results = new HashMap<>();
        for (Intent result : finished) {
            results.put(result.getStringExtra("e0"), result.getBooleanExtra("m", false));
        }
        assertEquals(true, results.get(media.getPath()));
        assertEquals(false, results.get(media2.getPath()));
    }
}
