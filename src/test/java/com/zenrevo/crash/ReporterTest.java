/*
 * Drives CrashReporter and SecondaryCrashReporter directly, without a real crash or ANR. It reads
 * their logs back through CrashLogParser to check the content, including the emergency text path
 * used when a log cannot be written.
 */
package com.zenrevo.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String[]> logs = new ArrayList<>();

    @Before
    public void setUp() {
        // Points the shared store at the temporary folder, which has no spares yet, so resolveFile
        // just creates each log.
        CrashFileStore.instance.init(folder.getRoot().getPath(), 10, 10, 10, 3, 1, 0);
    }

    private void crash(String logDir) {
        // rethrow is false, so no earlier handler is called. All logcat, fd, network and thread
        // dumps are on, with every thread name matching .* up to 10 threads.
        new CrashReporter().init(1, "proc", "pkg", "1.0", logDir, false, 50, 50, 200, true, true, true, 10,
                new String[]{".*"}, (logPath, emergency) -> logs.add(new String[]{logPath, emergency}));
        // Calls the installed handler directly with an unstarted thread named worker and an
        // exception that has a cause.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"),
                new RuntimeException("outer", new IllegalStateException("inner")));
    }

    @Test
    public void javaLogHoldsKindThreadAndStackWithItsCause() throws Exception {
        crash(folder.getRoot().getPath());
        // A null emergency text means the log file was written.
        assertNull(logs.get(0)[1]);
        Map<String, String> log = CrashLogParser.parse(logs.get(0)[0], null);

        assertEquals("java", log.get("Crash type"));
        assertEquals("worker", log.get("Thread name"));
        assertTrue(log.get("java stacktrace").startsWith("java.lang.RuntimeException: outer\n"));
        assertTrue(log.get("java stacktrace").contains("Caused by: java.lang.IllegalStateException: inner"));
        // The other threads section was filled from the thread dump, so it holds stack frames.
        assertTrue(log.get("other threads").contains("    at "));
    }

    @Test
    public void javaLogThatCannotBeWrittenComesAsEmergencyText() throws Exception {
        // A log directory that does not exist makes resolveFile fail. The text therefore arrives
        // as emergency text and no file is created.
        crash(new File(folder.getRoot(), "missing").getPath());
        assertFalse(new File(logs.get(0)[0]).exists());
        Map<String, String> log = CrashLogParser.parse(logs.get(0)[0], logs.get(0)[1]);
        assertTrue(log.get("java stacktrace").contains("inner"));
    }

    @Test
    public void anrLogHoldsOnlyThisProcessPartOfTheTraces() throws Exception {
        SecondaryCrashReporter reporter = new SecondaryCrashReporter();
        // Points the observer at a temporary folder instead of the ANR directory.
        reporter.anrDir = folder.newFolder().getPath();
        // checkNotResponding is false, so every traces.txt event is processed.
        reporter.init(RuntimeEnvironment.getApplication(), 1234, "proc", "pkg", "1.0", folder.getRoot().getPath(),
                false, 50, 50, 200, true, true, (logPath, emergency) -> logs.add(new String[]{logPath, emergency}));
        File traces = new File(reporter.anrDir, "traces.txt");
        CrashFileStoreTest.write(traces, "----- pid 1234 at 2026 -----\n\"main\" prio=5\n\n  at Main.run\n"
                + "----- end 1234 -----\n\n----- pid 99 at 2026 -----\nother\n----- end 99 -----\n");
        // onEvent is called directly instead of waiting for a real file event.
        reporter.observer.onEvent(FileObserver.CLOSE_WRITE, "traces.txt");
        Map<String, String> log = CrashLogParser.parse(logs.get(0)[0], logs.get(0)[1]);

        assertEquals("anr", log.get("Crash type"));
        // Only pid 1234's block is kept, with its blank line dropped and pid 99's block left out.
        assertEquals("----- pid 1234 at 2026 -----\n\"main\" prio=5\n  at Main.run\n----- end 1234 -----\n",
                log.get("anr traces"));

        // A traces file without this pid's block adds no log.
        CrashFileStoreTest.write(traces, "----- pid 99 at 2026 -----\nother\n----- end 99 -----\n");
        reporter.observer.onEvent(FileObserver.CLOSE_WRITE, "traces.txt");
        assertEquals(1, logs.size());
    }
}
