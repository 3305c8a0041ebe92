/*
 * Tests CrashFileStore trimming, spare refilling and spare reuse in a temporary folder. It also
 * tests how CrashLogParser reads headers, sections and emergency text.
 */
package com.zenrevo.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrashFileStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes text to a file, replacing any content, and returns the file so calls can be chained;
     * other tests use it too.
     */
    static File write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    static void waitFor(File dir, String ending, int count) throws InterruptedException {
        // Polls every 50 ms for up to 100 rounds, about 5 seconds, until the number of files with
        // the suffix matches. On timeout it returns silently and leaves the asserts to fail.
        for (int i = 0; i < 100 && dir.list((d, name) -> name.endsWith(ending)).length != count; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void flushTrimsEachKindAndResolveFileReusesASpareFile() throws Exception {
        File dir = folder.getRoot();
        // Modification times of 100000, 200000 and 300000 ms make file 1 the oldest and file 3 the
        // newest of each kind.
        for (int i = 1; i <= 3; i++) {
            write(new File(dir, i + CrashFileStore.JAVA), "").setLastModified(i * 100000L);
            write(new File(dir, i + CrashFileStore.NATIVE), "").setLastModified(i * 100000L);
        }
        File other = write(new File(dir, "other.txt"), "keep");
        CrashFileStore store = new CrashFileStore();
        // Keeps 2 Java logs, 1 native and 1 ANR, with 2 spares of 1 KB and no delay. Of three Java
        // logs only file 1 goes, and of three native logs only file 3 stays.
        store.init(dir.getPath(), 2, 1, 1, 2, 1, 0);
        store.flush();
        // flush runs on its own thread, so the test waits until both spares exist.
        waitFor(dir, CrashFileStore.SPARE, 2);

        assertFalse(new File(dir, 1 + CrashFileStore.JAVA).exists());
        assertTrue(new File(dir, 2 + CrashFileStore.JAVA).exists());
        assertEquals(1, dir.list((d, name) -> name.endsWith(CrashFileStore.NATIVE)).length);
        assertTrue(new File(dir, 3 + CrashFileStore.NATIVE).exists());
        assertTrue(other.exists());
        assertEquals(1024, new File(dir, 0 + CrashFileStore.SPARE).length());

        // resolveFile renames one spare to the new ANR log and empties it, which leaves one spare.
        File log = store.resolveFile(new File(dir, "4" + CrashFileStore.ANR).getPath());
        assertEquals(0, log.length());
        assertEquals(1, store.list(CrashFileStore.SPARE).length);
    }

    @Test
    public void parserReadsHeaderSectionsAndEmergencyText() throws Exception {
        File log = write(folder.newFile(), "Crash type: java\nPid: 7\n\nstack:\nline one\nline: two\n\nlast:\nend\n");
        Map<String, String> map = CrashLogParser.parse(log.getPath(), "Extra: yes\n");

        assertEquals("java", map.get("Crash type"));
        assertEquals("7", map.get("Pid"));
        assertEquals("line one\nline: two\n", map.get("stack"));
        assertEquals("end\n", map.get("last"));
        assertEquals("yes", map.get("Extra"));
        // With emergency text, a missing log file is skipped instead of causing a throw.
        assertEquals("yes", CrashLogParser.parse(log.getPath() + ".missing", "Extra: yes\n").get("Extra"));
    }

    @Test(expected = IOException.class)
    public void parserThrowsForAMissingLogWithoutEmergencyText() throws Exception {
        CrashLogParser.parse(new File(folder.getRoot(), "missing").getPath(), null);
    }
}
