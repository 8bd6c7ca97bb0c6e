/*
 * Checks GalleryFiles' name-to-path rules against the AppDirectories roots. It also checks that
 * deleting a pair archive removes only those extracted entries that lie inside the pictures
 * folder. Names hold underscore-separated fields, and a p or m prefix gives an offset's sign.
 * Every expected path is written out in full, so any change to a rule shows up as a mismatch.
 */
package com.lordedex.gallery;

import com.lordedex.main.AppDirectories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GalleryFilesTest {

    @Test
    public void pairNamesPutTheLeftCaptureFirst() {
        String right = "cap_right_k7_p5_t9.jpg";
        String left = "cap_left_k7_m3_t9.jpg";
        // The right name is passed first, yet index 0 holds the left capture, so the side field
        // decides the order, not the argument order.
        String[] paths = GalleryFiles.getPairNames(right, left);
        assertEquals(AppDirectories.cachePath + left, paths[0]);
        assertEquals(AppDirectories.cachePath + right, paths[1]);
        // The saved pair name drops the side and offset fields and puts SBS in front of k7 and t9.
        assertEquals(AppDirectories.savePath + "SBS_k7_t9.jpg", paths[2]);
        assertEquals(AppDirectories.debugPath + left, paths[3]);
        // right offset minus left offset: 5 - (-3)
        assertEquals(8, GalleryFiles.getPairOffset(right, left));
        // Swapping the arguments still gives 8, because the result is right minus left whatever
        // the argument order.
        assertEquals(8, GalleryFiles.getPairOffset(left, right));
    }

    @Test
    public void pathRules() {
        // Full-width SBS with the swap flag set gives code F10; the folder is dropped for the
        // cache root and .jpeg becomes .jpg.
        assertEquals(AppDirectories.cachePath + "F10_x.jpg",
                GalleryFiles.buildCodedPath("/d/x.jpeg", StereoFormat.SbsFull, true, false));
        // half-width SBS ignores the swap flag
        String half = GalleryFiles.buildCodedPath("/d/x.jpg", StereoFormat.SbsHalf, false, true);
        assertEquals(AppDirectories.cachePath + "H00_x.jpg", half);
        // A .cvr's variant paths include the anaglyph with both flags set, built from the same
        // base name as a .jpg.
        assertTrue(GalleryFiles.buildVariantPaths("/d/x.cvr").contains(
                GalleryFiles.buildCodedPath("/d/x.jpg", StereoFormat.Anaglyph, true, true)));
        // The pair key keeps the folder and fields 1, 3 and 5 of a_b_c_d_e, and drops the
        // extension.
        assertEquals("/d/a_c_e", GalleryFiles.buildPairKey("/d/a_b_c_d_e.cvr"));
        assertEquals(AppDirectories.savePath + "a_c_e.cvr", GalleryFiles.buildCvrPath("a_b_c_d_e.jpg"));
        // A name with a solo field maps to an .mp4 in the save folder, while a plain name's
        // secondary file is a .cvr in shared.
        assertEquals(AppDirectories.savePath + "v_solo.mp4", GalleryFiles.buildMainPath("v_solo.jpeg"));
        assertEquals(AppDirectories.sharedPath + "v.cvr", GalleryFiles.buildSecondaryPath("v.jpeg"));
        assertEquals(AppDirectories.thumbPath + "v.jpeg", GalleryFiles.buildThumbnailPath("v.cvr"));
        // A .txt name has no thumbnail path and returns null.
        assertEquals(null, GalleryFiles.buildThumbnailPath("v.txt"));
    }

    @Test
    public void deletingAPairArchiveRemovesItsFilesOnlyInsideThePicturesFolder() throws IOException {
        File pictures = new File(AppDirectories.picturesPath);
        File inside = new File(pictures, "p/left.mp4");
        // Sits next to the pictures folder, where the archive's ../ entry points.
        File outside = new File(pictures.getParentFile(), "outside.mp4");
        inside.getParentFile().mkdirs();
        AppDirectories.sharedDir.mkdirs();
        assertTrue(inside.createNewFile());
        outside.createNewFile();
        File cvr = new File(AppDirectories.sharedDir, "a_b_c_d_e.cvr");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(cvr));
        // The entries hold no data; only their names matter for deletion.
        out.putNextEntry(new ZipEntry("p/left.mp4"));
        out.putNextEntry(new ZipEntry("../outside.mp4"));
        out.close();

        GalleryFiles.deleteGalleryFile(cvr.getPath());

        assertFalse(inside.exists());
        // The ../ entry must not lead deletion outside the pictures folder.
        assertTrue(outside.exists());
        assertFalse(cvr.exists());
    }
}
