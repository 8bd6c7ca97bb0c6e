/*
 * Drives GalleryActivity under Robolectric with real JPEGs whose width is 1, 2 or 3 times their
 * height, so shownRatio can tell which photo the image view shows after idling the main looper.
 * The first test opens on a photo that is still being written, refreshes it through a "c"
 * broadcast, swipes to an older photo and deletes it. The second holds back AsyncTask work to
 * check that a photo load finishing after a swipe does not replace the video thumbnail shown. The
 * third checks drag panning and pinch zooming through the image view's translation and scale.
 * SameSizeScale makes a same-size scale hand back its source bitmap, so the test can see the shown
 * bitmap is the decoded one.
 */
package com.lordedex.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lordedex.camarada.R;
import com.lordedex.main.AppDirectories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GalleryActivityTest.SameSizeScale.class })
public class GalleryActivityTest {

    /** Robolectric's bitmaps, but a decoded bitmap scaled to its own size is handed back itself, as the framework does. */
    @Implements(Bitmap.class)
    public static class SameSizeScale extends ShadowLegacyBitmap {
        /**
         * Returns src itself when the requested size equals its own and delegates every other
         * size, so an unneeded rescale leaves the decoded bitmap and its shadow description in
         * place.
         */
        @Implementation
        protected static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
            return dstWidth == src.getWidth() && dstHeight == src.getHeight() ? src
                    : ShadowLegacyBitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
        }
    }

    // a photo whose width is `ratio` times its height, so the one shown can be told by its shape
    private static File photo(String name, int ratio, long modified) throws IOException {
        // Size is 160*ratio by 160; the given last-modified time fixes the photo's place in the
        // gallery's order.
        File file = new File(AppDirectories.saveDir, name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(160 * ratio, 160, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        file.setLastModified(modified);
        return file;
    }

    private static int shownRatio(GalleryActivity gallery) {
        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = (ImageView) gallery.findViewById(R.id.gallery_image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Integer division: 320x160 gives 2, 480x160 gives 3, and a missing bitmap gives 0.
        return bitmap == null ? 0 : bitmap.getWidth() / bitmap.getHeight();
    }

    private static void touch(View view, int action, long downTime, long time, float x) {
        // Single-pointer event at height 200 with no meta state; only x varies between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, 200, 0));
    }

    @Test
    public void opensOnThePhotoSwipesDeletesAndShowsAPhotoProcessedLater() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppDirectories.saveDir.mkdirs();
        for (String path : GalleryFiles.getCachedList(true)) {
            GalleryFiles.removeFromCache(path);
            new File(path).delete();
        }
        photo("SBS_1_0.jpg", 1, 1000000000000L);
        File newer = photo("SBS_2_0.jpg", 3, 1000000001000L);
        GalleryFiles.getCachedList(true);
        // as the burst capture does: the photo is listed and opened while still being stitched
        File processing = new File(AppDirectories.saveDir, "SBS_3_0.jpg");
        // An empty file cached by hand stands for the photo being stitched; the gallery opens on
        // it before it has content.
        processing.createNewFile();
        GalleryFiles.addToCache(processing.getPath());

        Intent open = new Intent().putExtra("e0", processing.getPath()).putExtra("v", true);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();

        // The real 320x160 image replaces the empty file with the current time, and the "c"
        // broadcast below tells the open gallery to reload it, so ratio 2 is shown.
        photo(processing.getName(), 2, System.currentTimeMillis());
        LocalBroadcastManager.getInstance(gallery).sendBroadcast(
                new Intent("c").putExtra("d", 1).putExtra("e0", processing.getPath()).putExtra("v", true));
        assertEquals(2, shownRatio(gallery));
        // a photo as wide as the screen (320x160) is decoded whole, not subsampled and blown up
        // again, and shown as decoded
        Bitmap shown = ((BitmapDrawable) ((ImageView) gallery.findViewById(R.id.gallery_image)).getDrawable()).getBitmap();
        // Robolectric's bitmap description records decode options, so no "inSampleSize" means the
        // photo was decoded at full size.
        assertFalse(shadowOf(shown).getDescription().contains("inSampleSize"));
        assertFalse(shown.isRecycled());

        // a quick swipe to the left goes to the next (older) photo
        View frame = gallery.findViewById(R.id.gallery_frame);
        long down = SystemClock.uptimeMillis();
        // Moves 200 px leftward within 40 ms, which the gallery takes as a swipe to SBS_2 (ratio
        // 3), older than the one just written.
        touch(frame, MotionEvent.ACTION_DOWN, down, down, 250);
        touch(frame, MotionEvent.ACTION_MOVE, down, down + 20, 150);
        touch(frame, MotionEvent.ACTION_UP, down, down + 40, 50);
        assertEquals(3, shownRatio(gallery));

        gallery.findViewById(R.id.delete_button).performClick();
        // Delete removes the shown SBS_2 and moves on to SBS_1 (ratio 1), leaving SBS_1 and SBS_3
        // in the cache.
        assertFalse(newer.exists());
        assertEquals(1, shownRatio(gallery));
        assertEquals(2, GalleryFiles.getCachedList(true).size());
    }

    @Test
    public void aPhotoLoadedAfterASwipeToAVideoLeavesTheVideosThumbnail() throws IOException {
        ArrayList<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        AppDirectories.saveDir.mkdirs();
        AppDirectories.thumbDir.mkdirs();
        for (String path : GalleryFiles.getCachedList(true)) {
            GalleryFiles.removeFromCache(path);
            new File(path).delete();
        }
        File video = new File(AppDirectories.saveDir, "p_left_v_m0_t.cvr");
        video.createNewFile();
        // The video is older than the photo, so the gallery opens on the photo and a left swipe
        // reaches the video.
        video.setLastModified(1000000000000L);
        photo("SBS_1_0.jpg", 3, 1000000001000L);
        FileOutputStream thumb = new FileOutputStream(GalleryFiles.buildThumbnailPath(video.getName()));
        // A 320x160 thumbnail gives ratio 2, while the photo is ratio 3.
        Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, thumb);
        thumb.close();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();

        // the photo's loading is held back while the swipe goes on to the (older) video
        View frame = gallery.findViewById(R.id.gallery_frame);
        long down = SystemClock.uptimeMillis();
        touch(frame, MotionEvent.ACTION_DOWN, down, down, 250);
        touch(frame, MotionEvent.ACTION_MOVE, down, down + 20, 150);
        touch(frame, MotionEvent.ACTION_UP, down, down + 40, 50);
        // After the swipe the video's thumbnail is shown even though the photo's load has not yet
        // run.
        assertEquals(2, shownRatio(gallery));
        for (Runnable loading : held) {
            loading.run();
        }
        // Running the held photo load afterwards leaves the thumbnail in place rather than showing
        // ratio 3.
        assertEquals(2, shownRatio(gallery));
    }

    // two fingers on one line, at x0 and x1
    private static void pinch(View view, int action, long downTime, long time, float x0, float x1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[] xs = {x0, x1};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        // Two pointers with ids 0 and 1 at height 200, pressure and size 1, no meta or button
        // state.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, 2, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void dragPansAndPinchZoomsThePhoto() {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        View frame = gallery.findViewById(R.id.gallery_frame);
        View image = gallery.findViewById(R.id.gallery_image);

        long down = SystemClock.uptimeMillis();
        touch(frame, MotionEvent.ACTION_DOWN, down, down, 100);
        // Taking a full second, this 30 px move is a drag rather than a swipe, and it pans the
        // image by exactly 30 px.
        touch(frame, MotionEvent.ACTION_MOVE, down, down + 1000, 130);
        touch(frame, MotionEvent.ACTION_UP, down, down + 2000, 130);
        assertEquals(30f, image.getTranslationX(), 0.01f);

        // the fingers spread from 240 px apart to 300 px apart: 1.25 times
        down += 3000;
        touch(frame, MotionEvent.ACTION_DOWN, down, down, 100);
        // ACTION_POINTER_DOWN for the pointer at index 1, encoded in the action's pointer-index
        // bits.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // At 200 px apart this pointer-down event does not count; the asserted 1.25 is 300/240,
        // measured from the first move.
        pinch(frame, secondDown, down, down + 10, 100, 300);
        // Midpoints stay at 200 for (100,300), (80,320) and (50,350), so the focus never moves and
        // the translation stays at 30.
        pinch(frame, MotionEvent.ACTION_MOVE, down, down + 20, 80, 320);
        pinch(frame, MotionEvent.ACTION_MOVE, down, down + 30, 50, 350);
        assertEquals(1.25f, image.getScaleX(), 0.01f);
        assertEquals(1.25f, image.getScaleY(), 0.01f);
        // no pan while pinching: the focus stays put
        assertEquals(30f, image.getTranslationX(), 0.01f);

        // one finger lifts and the other drags on: the pan goes on from the pinch
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Lifting pointer 1 leaves pointer 0 at 50; moving it to 60 adds 10, so the pan reaches 40
        // while the scale stays at 1.25.
        pinch(frame, secondUp, down, down + 40, 50, 350);
        touch(frame, MotionEvent.ACTION_MOVE, down, down + 50, 60);
        assertEquals(40f, image.getTranslationX(), 0.01f);
        assertEquals(1.25f, image.getScaleX(), 0.01f);
        // a finger back down spreads 280 px to 336 px: 1.2 times the 1.25
        pinch(frame, secondDown, down, down + 60, 60, 300);
        // Midpoints stay at 180 for (60,300), (40,320) and (12,348), so the scale grows from 1.25
        // to 1.5 with the translation kept at 40.
        pinch(frame, MotionEvent.ACTION_MOVE, down, down + 70, 40, 320);
        pinch(frame, MotionEvent.ACTION_MOVE, down, down + 80, 12, 348);
        assertEquals(1.5f, image.getScaleX(), 0.01f);
        assertEquals(40f, image.getTranslationX(), 0.01f);
    }
}
