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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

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
        out.putNextEntry(new ZipEntry("../escaped.mp4"));
        out.write(new byte[] {4});
        out.close();
        File target = new File(tmp.getRoot(), "target");

        ZipUtil.unzip(zip.getPath(), target.getPath(), true);

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(target, "p/left.mp4").toPath()));
        assertFalse(new File(tmp.getRoot(), "escaped.mp4").exists());
    }
}
