/*
 * Drives CamcorderActivity against a real LordedexService inside Robolectric, with the P2P
 * manager, surface codec and camera texture shadowed. setUp registers copying media encoders,
 * binds the created service for the activity, enables the P2P framework with a local device, and
 * gathers every local broadcast with action "a" or "h" into broadcasts. Tests move the shadow
 * clock, call the activity's RecordRenderer by hand in place of the GL thread, and use await to
 * poll for the result broadcasts. tearDown clears the P2P group, then destroys the activity before
 * the service.
 */
package com.lordedex.demo;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;

import com.lordedex.app.StoragePaths;
import com.lordedex.encoder.VideoEncoder;
import com.lordedex.gallery.GalleryFiles;
import com.lordedex.main.AppDirectories;
import com.lordedex.net.ControlFacade;
import com.lordedex.p2p.P2pController;
import com.lordedex.p2p.P2pFramework;
import com.lordedex.p2p.ShadowP2pManager;
import com.lordedex.service.LordedexService;
import com.lordedex.utilities.ZipUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowP2pManager.class, ShadowSurfaceCodec.class, ShadowCameraTexture.class })
public class CamcorderActivityTest {
    // The peer's address. The send test puts it into the service's devices map.
    private static final String PEER = "02:00:00:00:00:02";
    private final Application app = RuntimeEnvironment.getApplication();
    // Iterators over a copy-on-write list work on a snapshot. An intent added while await or an
    // assertion walks the list therefore cannot disturb the loop.
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private ServiceController<LordedexService> controller;
    private ActivityController<CamcorderActivity> activityController;

    @Before
    public void setUp() {
        // the phone's encoders: output as long as the input
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                (in, out) -> out.put(in));
        // Both codecs get 65536-byte (1 << 16) input and output buffers. The AVC and AAC encoders
        // share the one copying config.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy);
        // create() runs only onCreate. The service is neither started nor bound through the system
        // here.
        controller = Robolectric.buildService(LordedexService.class).create();
        // Afterwards, bindService for LordedexService hands back this instance's binder. The
        // activity and controller.get() therefore talk to the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LordedexService.class), controller.get().onBind(null));
        P2pFramework.enabled(P2pFramework.device("02:00:00:00:00:01", "Phone A"));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // One receiver serves both actions. Matching on them in await relies on both filters
        // delivering into the same list.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("a"));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("h"));
    }

    @After
    public void tearDown() {
        // P2pController is reached through getInstance, so its group flag is reset here and not
        // left active for the next test.
        P2pController.getInstance().setGroupActive(false);
        // The activity is null when a test fails before building it. It is destroyed while the
        // service it is bound to still exists.
        if (activityController != null) activityController.destroy();
        controller.destroy();
    }

    // Returns microseconds on Robolectric's clock, which is the unit of the "w0" extra. For
    // example, 5 000 000 000 ns gives 5 000 000 µs.
    private static long now() {
        return SystemClock.elapsedRealtimeNanos() / 1000;
    }

    // The intent carries "n" true and the start time "w0". setup() takes the activity through
    // create, start, resume and visible. The idle then runs what those steps posted, such as the
    // service connection.
    private CamcorderActivity startWith(long startUs) {
        activityController = Robolectric.buildActivity(CamcorderActivity.class,
                new Intent(app, CamcorderActivity.class).putExtra("n", true).putExtra("w0", startUs)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activityController.get();
    }

    // waits up to 15 s for a broadcast with this action and code
    private Intent await(String action, int code) throws InterruptedException {
        // Each round first idles the main looper so that queued local broadcasts land in
        // broadcasts, then scans the list. An intent without "d" reads as -1 and never matches a
        // result code. Because the list is never cleared, an earlier matching intent is returned
        // again.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(action) && intent.getIntExtra("d", -1) == code) return intent;
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no broadcast " + action + " d=" + code);
        return null;
    }

    // the GL thread's part: frames 50 ms before w0 (the encoder starts) and 10 ms after it (the
    // first frame goes to the encoder), then a tap on the preview and the frame that stops it;
    // the encoder then reports its result (0 finished, 1 failed)
    private void record(CamcorderActivity activity, int result) throws InterruptedException {
        // The renderer is taken from the activity's private field. Its callbacks then run on the
        // test thread.
        RecordRenderer renderer = ReflectionHelpers.getField(activity, "renderer");
        renderer.onSurfaceCreated(null, null);
        // Runs what onSurfaceCreated posted to the main thread before any frame is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        // startWith set "w0" one second ahead, so 950 ms later the clock stands 50 ms before it.
        // After the next 60 ms it stands 10 ms past it, and the click's frame comes 1 ms after
        // that. This assumes nothing else has moved the clock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(950));
        renderer.onDrawFrame(null);
        ShadowSystemClock.advanceBy(Duration.ofMillis(60));
        renderer.onDrawFrame(null);
        // The tap on the preview asks for the stop. Only the frame drawn after it carries the stop
        // out.
        activity.findViewById(com.lordedex.camarada.R.id.camcorder_preview).performClick();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        renderer.onDrawFrame(null);
        await("h", result);
    }

    @Test
    public void startedFromTheSoloSwitchStartsTheCamcorderSession() {
        // No "n" or "w0" extras, unlike startWith.
        activityController = Robolectric.buildActivity(CamcorderActivity.class, new Intent(app, CamcorderActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Discovery having begun is the sign that the session was started.
        assertTrue(P2pFramework.discovering());
    }

    @Test
    public void recordsAtTheStartTimeAndHandsTheStoppedFileToThePeer() throws Exception {
        // the peer is known but no link is up, so the service reports the file unsent
        ReflectionHelpers.setField(controller.get(), "devices", Collections.singletonMap(PEER, PEER));
        // ControlFacade's callback field is pointed at the P2pController instance, so what the
        // facade reports reaches the controller.
        ReflectionHelpers.setField(ControlFacade.getInstance(), "callback", P2pController.getInstance());
        CamcorderActivity activity = startWith(now() + 1000000);
        record(activity, 0);

        // the first frame went to the encoder 10 ms after the start time
        String name = new File((String) ReflectionHelpers.getField(activity, "ownFile")).getName();
        // Expected name: "ep_left_", fourteen digits, "_p" with a number, and "_0.mp4".
        assertTrue(name, name.matches("ep_left_\\d{14}_p\\d+_0\\.mp4"));
        assertTrue(new File(StoragePaths.cachePath + name).exists());
        Intent unsent = await("a", 17);
        // The "a" broadcast with "d" 17 must carry "ac" 106, and its "ae" text must end with the
        // recorded file's name.
        assertEquals(106, unsent.getIntExtra("ac", -1));
        assertTrue(unsent.getStringExtra("ae").endsWith("name:" + name));
    }

    @Test
    public void packsBothViewsAsTheGalleryReadsThem() throws Exception {
        CamcorderActivity activity = startWith(now() + 1000000);
        RecordRenderer renderer = ReflectionHelpers.getField(activity, "renderer");
        // The activity's handler is reached through the renderer. The test sends it messages
        // directly and skips recording.
        CamcorderActivity.CamcorderHandler handler = ReflectionHelpers.getField(renderer, "handler");
        // what the encoder wrote, reported stopped 12 ms early, and finished
        String encoded = ReflectionHelpers.getField(activity, "encodedPath");
        // A one-byte movie; the byte 1 identifies it after unpacking.
        Files.write(new File(encoded).toPath(), new byte[] { 1 });
        // Message 2 carries the encoded path with "_0.mp4" turned into "_m12_0.mp4". The same
        // rename gives left below, the name the pack is built under.
        handler.sendMessage(handler.obtainMessage(2, encoded.replace("_0.mp4", "_m12_0.mp4")));
        // "h" with "d" 0 is the finished result. The idle that follows delivers both the message
        // and the broadcast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("h").putExtra("d", 0));
        shadowOf(Looper.getMainLooper()).idle();
        // (AppDirectories and StoragePaths name the same folders; here they may date from two tests)
        String left = new File(encoded.replace("_0.mp4", "_m12_0.mp4")).getName();
        // Creates the folder of the packed file before packing.
        new File(GalleryFiles.buildCvrPath(left)).getParentFile().mkdirs();
        AppDirectories.thumbDir.mkdirs();
        // a gallery listed before the pair is packed
        Files.write(new File(AppDirectories.saveDir, "listed.jpg").toPath(), new byte[] { 3 });
        // The gallery list is built before the pair is packed. The check near the end then shows
        // that the new pack was added to a list that already existed.
        GalleryFiles.getCachedList(true);
        // the encoder's first frame (GL draws nothing here, so a frame of our own)
        FileOutputStream frame = new FileOutputStream(StoragePaths.cachePath + "png.0");
        // A 320 × 240 PNG stands for the encoder's first frame. The thumbnail checked below comes
        // out 256 wide from it.
        Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, frame);
        frame.close();
        // These are the action and extras the recording test receives once the first frame is
        // written ("d" 2, "z" 0).
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("h").putExtra("d", 2).putExtra("z", 0));
        // the peer's view arrives
        String right = "ep_right_20260101120000_p3_0.mp4";
        // The peer's movie holds the byte 2 and carries no "_m" mark.
        Files.write(new File(StoragePaths.cachePath + right).toPath(), new byte[] { 2 });
        // The service is told that the file came from "host". The idle after it runs the packing
        // this triggers.
        controller.get().onFileReceived(right, "host");
        shadowOf(Looper.getMainLooper()).idle();

        File out = new File(StoragePaths.cachePath, "unzipped");
        ZipUtil.unzip(GalleryFiles.buildCvrPath(left), out.getPath(), true);
        // Bytes 1 and 2 tell the two movies apart inside the unpacked folder.
        assertEquals(1, Files.readAllBytes(new File(out, left).toPath())[0]);
        assertEquals(2, Files.readAllBytes(new File(out, right).toPath())[0]);
        // The config file takes the right-hand movie's name with ".config" in place of ".mp4".
        File config = new File(out, "ep_right_20260101120000_p3_0.config");
        assertEquals("1.0 0.0 0.0 0.0 1.0 0.0", new String(Files.readAllBytes(config.toPath())));
        // Three entries: the two movies and the config file, nothing more.
        assertEquals(3, out.list().length);
        // listed in the open gallery, with the first frame as its JPEG thumbnail
        String cvr = GalleryFiles.buildCvrPath(left);
        assertTrue(GalleryFiles.getCachedList(true).contains(cvr));
        String thumb = GalleryFiles.buildThumbnailPath(new File(cvr).getName());
        assertEquals(256, BitmapFactory.decodeFile(thumb).getWidth());
        // JPEG files begin with the bytes FF D8, so 0xD8 at index 1 shows that the thumbnail was
        // written as JPEG, not PNG.
        assertEquals((byte) 0xd8, Files.readAllBytes(new File(thumb).toPath())[1]);
    }

    @Test
    public void holdsTheCameraOnlyWhileOnScreen() {
        CamcorderActivity activity = startWith(now() + 1000000);
        Camera first = ReflectionHelpers.getField(activity, "camera");
        // paused as the service starts the screen again after pairing, it lets that one open it
        activityController.pause();
        assertTrue(shadowOf(first).isReleased());
        // Resuming opens a new camera, which is read again from the field.
        activityController.resume();
        Camera second = ReflectionHelpers.getField(activity, "camera");
        assertFalse(shadowOf(second).isReleased());
        // the surface made anew hands on its texture, and the preview goes again
        ((RecordRenderer) ReflectionHelpers.getField(activity, "renderer")).onSurfaceCreated(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(second).isPreviewing());
    }

    @Test
    public void recordingWritesTheMovieAndTheFirstFrame() throws Exception {
        // The file is removed first, so finding it afterwards proves that this recording wrote it.
        new File(StoragePaths.cachePath + "png.0").delete();
        CamcorderActivity activity = startWith(now() + 1000000);
        record(activity, 0);

        assertTrue(new File((String) ReflectionHelpers.getField(activity, "ownFile")).exists());
        Intent png = await("h", 2);
        assertEquals(0, png.getIntExtra("z", -1));
        // The first-frame broadcast must carry "z" 0 and "r" 1.
        assertEquals(1, png.getIntExtra("r", -1));
        assertTrue(new File(StoragePaths.cachePath + "png.0").exists());
        // A successful recording must never also broadcast the failed result (1).
        assertFalse(broadcasts.stream().anyMatch(i -> i.getAction().equals("h") && i.getIntExtra("d", -1) == 1));
    }

    @Test
    public void aMovieThatCannotBeWrittenIsReportedFailed() throws Exception {
        CamcorderActivity activity = startWith(now() + 1000000);
        // the cache folder is gone when the recording starts
        try (Stream<Path> files = Files.walk(StoragePaths.cacheDir.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        record(activity, 1);
        // A failed recording must never also report itself finished (0).
        assertFalse(broadcasts.stream().anyMatch(i -> i.getAction().equals("h") && i.getIntExtra("d", -1) == 0));
    }

    @Test
    public void aSizeTheVideoEncoderRefusesEndsTheRecordingAsFailed() throws Exception {
        // This AVC encoder throws from onConfigured. Its process does nothing, since no input ever
        // reaches it.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        throw new IllegalArgumentException("size not supported");
                    }
                }));
        CamcorderActivity activity = startWith(now() + 1000000);
        record(activity, 1);
        // the frames and the stop that follow find no encoder thread
        assertFalse(((VideoEncoder) ReflectionHelpers.getField(activity, "encoder")).isRunning());
    }
}
