/*
 * Tests MediaPlayerActivity, the Cardboard viewer, over the save and shared folders. It covers
 * taking in a file from outside, unpacking a .cvr pair into per-eye videos with their affine
 * config and start delay, stepping to the next file on a trigger, and shutting down the decoder
 * threads. Rendering is driven by calling the renderer callbacks directly, and private state is
 * read by reflection, so field names such as movieFiles, affineTransforms and playbackState are
 * relied on. Several tests use real threads, with latches or thread-state polling, to create races
 * between the GL thread, a tap and the two eyes' TrackSynchronizer.
 */
package com.lordedex.gallery.cardboard;

import android.content.Intent;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;

import com.lordedex.camarada.R;
import com.lordedex.gallery.GalleryActivity;
import com.lordedex.gallery.GalleryFiles;
import com.lordedex.main.AppDirectories;
import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs before and after every test; setting the static caches to null keeps file lists from
     * one test out of the next.
     */
    @Before
    @After
    public void emptyGallery() {
        for (File dir : new File[]{AppDirectories.saveDir, AppDirectories.sharedDir}) {
            dir.mkdirs();
            for (File f : dir.listFiles()) {
                f.delete();
            }
        }
        setStaticField(GalleryFiles.class, "primaryCache", null);
        setStaticField(GalleryFiles.class, "secondaryCache", null);
    }

    private static File jpeg(File file, int w, int h) throws Exception {
        // An all-black RGB JPEG of the given size; only its size matters to the tests.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** A pair archive holding the given entries: a config entry holds config, a video entry a stand-in. */
    private static File cvr(File file, String config, String... entries) throws Exception {
        // try-with-resources closes the zip, so the archive is complete on disk before the
        // activity reads it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : entries) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write((name.endsWith("config") ? config : "video").getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static MediaPlayerActivity open(File file) {
        // The file reaches the activity as a file: URI in the intent data.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class)
                .setData(Uri.fromFile(file));
        return Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
    }

    /** Drives the renderer as the GL thread would: surface, then one frame for each eye. */
    private static void draw(MediaPlayerActivity activity) {
        activity.onSurfaceCreated(null);
        activity.onSurfaceChanged(1920, 1080);
        // Main-thread work posted by the surface callbacks runs before the first frame.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onNewFrame(new HeadTransform());
        // One draw for each eye type, 1 then 2, as each frame renders both.
        activity.onDrawEye(new Eye(1));
        activity.onDrawEye(new Eye(2));
        activity.onFinishFrame(new Viewport());
    }

    @Test
    public void aPhotoFromOutsideIsMovedIntoSharedListedOnceAndSplitBetweenTheEyes() throws Exception {
        File older = jpeg(new File(AppDirectories.sharedDir, "SBS_older_1.jpg"), 200, 100);
        // One minute older, so it is listed after the moved file, which is newer.
        older.setLastModified(System.currentTimeMillis() - 60000);
        File outside = jpeg(tmp.newFile("SBS_new_2.jpg"), 300, 100);

        MediaPlayerActivity activity = open(outside);

        // The outside file is moved into shared under its own name.
        String moved = AppDirectories.sharedPath + outside.getName();
        assertFalse(outside.exists());
        assertTrue(new File(moved).exists());
        // The moved file comes first and appears only once, even though it now lies in shared next
        // to older.
        assertEquals(Arrays.asList(moved, older.getAbsolutePath()), getField(activity, "movieFiles"));
        // The 300x100 photo splits into two 150x100 halves, so each eye's ratio is 150/100 = 1.5.
        draw(activity);
        // each eye gets a 150x100 half
        assertArrayEquals(new float[]{1.5f, 1.5f}, (float[]) getField(activity, "aspectRatios"), 0f);
    }

    @Test
    public void aFileFromOutsideThatCannotBeCopiedIntoSharedClosesWithTheStorageError() throws Exception {
        File outside = jpeg(tmp.newFile("SBS_new_2.jpg"), 300, 100);
        // a folder of the same name in shared takes neither the rename nor the copy
        new File(AppDirectories.sharedDir, outside.getName()).mkdirs();

        // The move fails before anything is listed: the activity finishes and shows the storage
        // error.
        MediaPlayerActivity activity = open(outside);

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.error_accessing_storage), ShadowToast.getTextOfLatestToast());
        // Neither the rename nor the copy worked, so the source file stays where it was.
        assertTrue(outside.exists());
    }

    @Test
    public void aCvrUnpacksIntoItsTwoViewsWithTheLeftConfigAndTheirStartOffset() throws Exception {
        // p18 and m2 are offsets +18 and -2 under the p/m sign rule.
        String left = "ep_left_20180114201846_p18_r001";
        String right = "ep_right_20180114201846_m2_r001";
        // The config's six numbers come back as affine[0], in the order written.
        File cvr = cvr(new File(AppDirectories.saveDir, "ep_20180114201846_r001.cvr"), "1 0 0.25 0 1 -0.5",
                left + ".mp4", right + ".mp4", left + ".config");
        File mp4 = new File(AppDirectories.saveDir, "ep_solo_20180114201900_p0_r002.mp4");
        java.nio.file.Files.write(mp4.toPath(), new byte[]{1});
        // Making the cvr a minute older makes the mp4 the newest file, so the mp4 is index 0 and
        // the cvr index 1.
        cvr.setLastModified(System.currentTimeMillis() - 60000);
        // opened from the gallery's Cardboard button on the cvr
        Intent show = new Intent().putExtra("e0", cvr.getPath()).putExtra("v", true);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, show).setup().get();
        gallery.findViewById(R.id.cardboard_button).performClick();
        // The Cardboard button starts MediaPlayerActivity with the cvr as a file URI, and the
        // activity is then built from that same intent.
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Uri.fromFile(cvr), view.getData());
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class, view).setup().get();
        draw(activity);

        // Opening the cvr unpacks both videos into the pictures folder under their entry names.
        assertTrue(new File(AppDirectories.picturesPath + left + ".mp4").exists());
        assertTrue(new File(AppDirectories.picturesPath + right + ".mp4").exists());
        double[][] affine = (double[][]) getField(activity, "affineTransforms");
        assertArrayEquals(new double[]{1, 0, 0.25, 0, 1, -0.5}, affine[0], 0);
        // right (-2) minus left (18): the left view starts 20 ms later
        assertEquals(-20, (int) getField(getField(activity, "playbackState"), "delayMs"));

        // a tap moves on to the next file, wrapping to the newest, an mp4 fed to both eyes
        activity.onCardboardTrigger();
        // With two files, index 1 plus one wraps round to 0.
        assertEquals(0, (int) getField(activity, "currentIndex"));
        assertEquals(0, (int) getField(getField(activity, "playbackState"), "delayMs"));
        affine = (double[][]) getField(activity, "affineTransforms");
        // An mp4 has no config, so the identity transform 1 0 0 0 1 0 and a zero delay apply.
        assertArrayEquals(new double[]{1, 0, 0, 0, 1, 0}, affine[0], 0);
    }

    @Test
    public void aCvrWithOneViewOnlyStartsNoPlayback() throws Exception {
        // Only the left video and its config go into the archive, so there is no pair to play.
        String left = "ep_left_20180114201846_p0_r004";
        MediaPlayerActivity activity = open(cvr(new File(AppDirectories.sharedDir, "ep_20180114201846_r004.cvr"),
                "1 0 0 0 1 0", left + ".mp4", left + ".config"));
        draw(activity);
        // audioPlayer stays null, which shows that playback never started.
        assertNull(getField(activity, "audioPlayer"));
    }

    @Test
    public void theNextFileRightAfterAStartStopsTheEyeWaitingForTheOther() throws Exception {
        String left = "ep_left_20180114201846_p0_r005";
        String right = "ep_right_20180114201846_p0_r005";
        // Both offsets are p0, so only the slow decode separates the two eyes.
        File cvr = cvr(new File(AppDirectories.sharedDir, "ep_20180114201846_r005.cvr"), "1 0 0 0 1 0",
                left + ".mp4", right + ".mp4", left + ".config");
        // a frame for each eye; the right one's takes a second to decode
        for (String name : new String[]{left, right}) {
            // Each unpacked video gets one AVC sample whose single byte marks its eye: 1 for left,
            // 2 for right.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(AppDirectories.picturesPath + name + ".mp4"),
                    MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48),
                    new byte[]{(byte) (name.equals(right) ? 2 : 1)});
        }
        // Copies input to output, and sleeps a second first when the sample byte is 2, so the
        // right eye's first frame arrives late.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
            try {
                Thread.sleep(in.hasRemaining() && in.get(in.position()) == 2 ? 1000 : 0);
            } catch (InterruptedException stopped) {
            }
            out.put(in);
        }));
        MediaPlayerActivity activity = open(cvr);
        draw(activity);
        // Reads the left eye's decoder thread from entry 0 of the static eyePlayers array.
        Thread leftEye = getField(((Object[]) getStaticField(MediaPlayerActivity.class, "eyePlayers"))[0], "decoderThread");
        // Polls until that thread is in WAITING, which here means it is parked waiting for the
        // right eye.
        while (leftEye.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }

        // tapped while the left eye waits for the right one's first frame
        Thread tap = new Thread(activity::onCardboardTrigger);
        tap.start();
        // The tap has to return within five seconds, so stopping the players must wake an eye that
        // is blocked on the other.
        tap.join(5000);
        assertFalse(tap.isAlive());
        // Pausing stops the players that are still running before the next test.
        activity.onPause();
    }

    @Test
    public void aTapWhileTheSurfaceChangesLeavesOnePairOfPlayersToStop() throws Exception {
        File mp4 = new File(AppDirectories.sharedDir, "v_solo_20180114201900_p0_r006.mp4");
        java.nio.file.Files.write(mp4.toPath(), new byte[]{1});
        DataSource source = DataSource.toDataSource(mp4.getPath());
        // A video and an audio track on one source, so surface setup starts both the sound and the
        // players.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48), new byte[]{1});
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), new byte[]{1});
        // starting signals that the GL thread is inside audio configuration; goOn releases it.
        final CountDownLatch starting = new CountDownLatch(1);
        final CountDownLatch goOn = new CountDownLatch(1);
        // the GL thread is held while it starts the sound, before its players
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // Only the first configure blocks, so any later one runs freely.
                if (starting.getCount() > 0) {
                    starting.countDown();
                    try {
                        goOn.await();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }));
        MediaPlayerActivity activity = open(mp4);
        activity.onSurfaceCreated(null);
        // onSurfaceChanged runs on its own thread, which plays the GL thread, so it can be held
        // part-way through starting.
        Thread gl = new Thread(() -> activity.onSurfaceChanged(1920, 1080));
        gl.start();
        // Waits until the GL thread is held, then taps from a third thread.
        starting.await();
        Thread tap = new Thread(activity::onCardboardTrigger);
        tap.start();
        // The tap gets up to a second while the GL thread is held; then goOn releases the GL
        // thread and both threads are joined.
        tap.join(1000);
        goOn.countDown();
        gl.join();
        tap.join();

        activity.onPause();
        // After onPause, every DecoderThread must end within three seconds; a pair of players left
        // running by the race would fail this.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("$DecoderThread")) {
                thread.join(3000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void withNothingToPlayTheSurfaceStartsNoPlayback() {
        // The intent has no data, so there is no file to list.
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        draw(activity);
        // currentIndex -1 means no file is selected.
        assertEquals(-1, (int) getField(activity, "currentIndex"));
    }

    @Test
    public void anMp4WithAnMp3SoundTrackPlaysItsSound() throws Exception {
        File mp4 = new File(AppDirectories.sharedDir, "v_solo_20180114201900_p0_r003.mp4");
        java.nio.file.Files.write(mp4.toPath(), new byte[]{1});
        // an MP3 track carries no codec-specific data
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp4.getPath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2), new byte[64]);
        // A thread-safe list, because audio data is reported from another thread while this one
        // polls.
        final List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));

        draw(open(mp4));
        // Polls up to 50 times at 100 ms, five seconds in all, for the first write.
        for (int i = 0; i < 50 && played.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The 64-byte sample reaches the AudioTrack whole.
        assertEquals(64, played.get(0).length);
    }

    /**
     * Starts the runnable on a daemon thread and returns once it is BLOCKED entering a monitor the
     * caller holds; as a daemon, a stuck thread cannot keep the JVM running.
     */
    private static Thread blockedOn(Runnable eye) throws InterruptedException {
        Thread thread = new Thread(eye);
        thread.setDaemon(true);
        thread.start();
        while (thread.getState() != Thread.State.BLOCKED) {
            Thread.sleep(1);
        }
        return thread;
    }

    @Test
    public void twoEyesReachingTheReadyOrDoneBarrierTogetherBothGoOn() throws Exception {
        final TrackSynchronizer sync = new TrackSynchronizer();
        // the right eye flags and notifies just as the left eye comes to wait for it
        Thread left;
        // Holding readyLock while the left thread is blocked on it lets the right side signal
        // before the left can check, so the left must see the flag rather than wait for a notify
        // that already happened.
        synchronized (getField(sync, "readyLock")) {
            left = blockedOn(sync::onLeftFrameReady);
            sync.onRightFrameReady();
        }
        // If the left side missed the signal it would hang, and would still be alive after two
        // seconds.
        left.join(2000);
        assertFalse(left.isAlive());

        // the same at the end of the stream
        synchronized (getField(sync, "doneLock")) {
            left = blockedOn(() -> {
                sync.onLeftEndOfStream();
                sync.onLeftFrameDone();
            });
            sync.onRightEndOfStream();
            sync.onRightFrameDone();
        }
        left.join(2000);
        assertFalse(left.isAlive());
    }
}
