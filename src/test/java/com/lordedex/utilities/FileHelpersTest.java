/*
 * Checks three file helpers at their edges: the copy reports success as a boolean, a reader over a
 * missing file yields zeroed samples, and a writer whose file cannot be made throws IOException
 * from its constructor. Every path lives under a TemporaryFolder made fresh for each test.
 */
package com.lordedex.utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** FileUtils.copyFile, FileReader and FileWriter given a file that is not there. */
@RunWith(RobolectricTestRunner.class)
public class FileHelpersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copyFileTellsWhetherTheFileWasCopied() throws IOException {
        File src = tmp.newFile("movie.mp4");
        Files.write(src.toPath(), new byte[] {1, 2, 3});
        File dst = new File(tmp.getRoot(), "shared.mp4");

        assertTrue(FileUtils.copyFile(src.getPath(), dst.getPath()));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dst.toPath()));
        // gone.mp4 is never created, and dst already exists from the copy above, so the false can
        // come only from the missing source.
        assertFalse(FileUtils.copyFile(new File(tmp.getRoot(), "gone.mp4").getPath(), dst.getPath()));
    }

    @Test
    public void aMissingRecordingReadsAsSilence() {
        FileReader reader = new FileReader(new File(tmp.getRoot(), "rec_i").getPath(), 4);

        assertArrayEquals(new short[4], reader.getNextBlock(0, 0));
        // deinit must also cope with a reader whose file never existed, or the test fails here.
        reader.deinit();
    }

    @Test
    public void aFileThatCannotBeMadeFailsTheWriter() {
        String path = new File(tmp.getRoot(), "no/such/folder/rec_r").getPath();

        // The nested folders are never made, so the failure has to come from the constructor
        // itself, not from a later write.
        assertThrows(IOException.class, () -> new FileWriter(path));
    }
}
