/*
 * Runs ZipManager.unzip on archives built in a temporary folder and reads the script callback it
 * sends. Success answers '1' with the extracted files in place. A missing archive, or an entry
 * that would land outside the target folder, answers '0'.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.javascript.ZipManager.ZipManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipManagerTest extends AppHost {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void unzipExtractsFoldersAndFiles() throws Exception {
        start(false);
        File out = new File(dir.getRoot(), "game");
        // A folder d/ with an empty text, a.txt, and d/b.txt inside the folder.
        String archive = zip("d/", "", "a.txt", "alpha", "d/b.txt", "beta");
        ZipManager.unzip(archive, out.getPath(), "u1", "");
        // The third unzip argument comes back as the callback's second argument, and '1' marks
        // success.
        assertEquals("ZipManager.onUnzipComplete('1','u1');", nextScript());
        assertEquals("alpha", Files.readString(new File(out, "a.txt").toPath()));
        assertEquals("beta", Files.readString(new File(out, "d/b.txt").toPath()));
        // Listing /proc/self/fd works only on Linux; no descriptor may point at the archive.
        for (File fd : new File("/proc/self/fd").listFiles()) { // the archive is closed again
            assertNotEquals(new File(archive).getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    public void unzipAnswersZeroForAMissingArchiveOrAnEntryOutsideTheTarget() throws Exception {
        start(false);
        String out = new File(dir.getRoot(), "game").getPath();
        ZipManager.unzip(new File(dir.getRoot(), "missing.zip").getPath(), out, "u2", "");
        assertEquals("ZipManager.onUnzipComplete('0','u2');", nextScript());
        // ../x would resolve to the temporary folder's own x, one level above game.
        ZipManager.unzip(zip("../x", "escaped"), out, "u3", "");
        assertEquals("ZipManager.onUnzipComplete('0','u3');", nextScript());
        assertFalse(new File(dir.getRoot(), "x").exists());
    }

    /** An archive of the given entry names and texts; a name ending in '/' is a folder. */
    private String zip(String... namesAndTexts) throws Exception {
        File file = dir.newFile();
        // Closing the stream writes the archive's central directory, without which the file can't
        // be read as a zip.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                // Folder entries are given "" and so get no bytes.
                zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        return file.getPath();
    }
}
