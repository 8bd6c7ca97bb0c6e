/*
 * Builds small zip archives on the fly with ZipOutputStream and checks ZipUtil.unzip against them.
 * Entries land under the target folder, which no test creates beforehand, so unzip must create it
 * and any subfolders. An entry whose name climbs out with .. must not be written beside the
 * archive. An overwriting unzip returns the extracted paths in archive order, and a truncated
 * archive makes unzip throw IOException.
 */
package com.lordedex.utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unzipKeepsEntriesInsideTheTargetFolder() throws IOException {
        File zip = tmp.newFile("pair.cvr");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("p/left.mp4"));
        out.write(new byte[] {1, 2, 3});
        // This name resolves to one level above target, in the temporary root beside the archive.
        out.putNextEntry(new ZipEntry("../escaped.mp4"));
        out.write(new byte[] {4});
        out.close();
        File target = new File(tmp.getRoot(), "target");

        ZipUtil.unzip(zip.getPath(), target.getPath(), true);

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(target, "p/left.mp4").toPath()));
        // Unzip returned normally above, so the escaping entry does not fail the archive; this
        // checks the one spot it would have landed.
        assertFalse(new File(tmp.getRoot(), "escaped.mp4").exists());
    }

    @Test
    public void anOverwritingUnzipListsWhatItExtracted() throws IOException {
        File zip = tmp.newFile("pair.cvr");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("left.mp4"));
        out.write(new byte[] {1});
        out.putNextEntry(new ZipEntry("right.mp4"));
        out.write(new byte[] {2});
        out.close();
        String target = new File(tmp.getRoot(), "target").getPath();

        // The expected paths join target and each entry name with a forward slash, in the order
        // the entries were written.
        assertEquals(Arrays.asList(target + "/left.mp4", target + "/right.mp4"), ZipUtil.unzip(zip.getPath(), target, true));
    }

    @Test
    public void aCutArchiveFailsTheUnzip() throws IOException {
        File whole = tmp.newFile("whole.cvr");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(whole));
        out.putNextEntry(new ZipEntry("left.mp4"));
        byte[] movie = new byte[100000];
        // Random bytes barely compress, so the archive stays well above 50000 bytes and the cut at
        // 50000 falls inside the entry's data; the fixed seed makes every run cut the same bytes.
        new Random(1).nextBytes(movie);
        out.write(movie);
        out.close();
        // the first half of it, as a download cut short leaves it
        File cut = new File(tmp.getRoot(), "cut.cvr");
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(whole.toPath()), 50000));

        assertThrows(IOException.class, () -> ZipUtil.unzip(cut.getPath(), new File(tmp.getRoot(), "target").getPath(), true));
    }
}
