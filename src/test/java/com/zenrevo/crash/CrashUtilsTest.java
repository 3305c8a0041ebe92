/*
 * Robolectric tests of CrashUtils.initCrash as seen from outside. They cover the shared config,
 * the activity tracker, spare files and startup handling of logs from an earlier run. They also
 * cover Java crash handling and the static entry that native code calls. Each test writes into the
 * application's files directory.
 */
package com.zenrevo.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CrashUtilsTest {

    private Application app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Resets CrashUtils' private isInit flag and CrashConfig.initialized so every test starts
        // uninitialised.
        Field isInit = CrashUtils.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        isInit.set(null, false);
        CrashConfig.initialized = false;
        app = RuntimeEnvironment.getApplication();
        dir = app.getFilesDir();
    }

    @Test
    public void initCrashSetsUpConfigTrackerAndStore() throws Exception {
        // Sets the package's versionName in Robolectric's package info so the test can check that
        // initCrash copies it into CrashConfig.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2";
        CrashUtils.initCrash(app);
        // The activity list is captured between two initCrash calls; assertSame below checks that
        // the second call kept the same list.
        List<Activity> activities = ActivityTracker.instance.activities;
        CrashUtils.initCrash(app);

        assertEquals(app.getPackageName(), CrashConfig.packageName);
        assertEquals("1.2", CrashConfig.versionName);
        assertEquals(dir.getPath(), CrashConfig.filesDir);
        assertSame(activities, ActivityTracker.instance.activities);
        // Reads the test JVM's own name from /proc using the real pid from ProcessHandle; the
        // assert expects the name to end in java.
        assertTrue(ProcessUtils.getProcessName((int) ProcessHandle.current().pid()).endsWith("java"));

        // create adds the activity to the tracked list, and start raises the started count to 1,
        // which makes the app foreground.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start();
        assertEquals(controller.get(), activities.get(0));
        assertTrue(ActivityTracker.instance.isForeground());
        // stop lowers the count back to 0 and destroy removes the activity.
        controller.stop().destroy();
        assertTrue(activities.isEmpty());
        assertFalse(ActivityTracker.instance.isForeground());

        // The assertions expect initCrash to leave three spares of 512 KB each, checked on the
        // last one, 2.spare.
        CrashFileStoreTest.waitFor(dir, CrashFileStore.SPARE, 3);
        assertEquals(512 * 1024, new File(dir, 2 + CrashFileStore.SPARE).length());
    }

    @Test
    public void logsLeftByAnEarlierRunAreSentAndDeletedAtStart() throws Exception {
        // A native log named as if an earlier run left it, placed beside an unrelated file that
        // must survive.
        File log = CrashFileStoreTest.write(new File(dir, "1_1" + CrashFileStore.NATIVE), "Crash type: native\n");
        File other = CrashFileStoreTest.write(new File(dir, "settings.txt"), "keep");
        CrashUtils.initCrash(app);

        // Startup handling runs in the background, so the test waits for the native log to
        // disappear.
        CrashFileStoreTest.waitFor(dir, CrashFileStore.NATIVE, 0);
        assertFalse(log.exists());
        assertTrue(other.exists());
    }

    @Test
    public void javaCrashesAreLoggedDeletedAndHandedToTheEarlierHandler() throws Exception {
        List<Throwable> handled = new ArrayList<>();
        Thread.UncaughtExceptionHandler earlier = (thread, throwable) -> handled.add(throwable);
        // Installed before initCrash so the new handler takes it as the one to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler(earlier);
        CrashUtils.initCrash(app);
        assertNotSame(earlier, Thread.getDefaultUncaughtExceptionHandler());

        // Two crashing threads check that the handler works more than once. join makes each crash
        // finish before the asserts run.
        for (int i = 0; i < 2; i++) {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            thread.join();
        }
        assertEquals(2, handled.size());
        assertEquals("boom", handled.get(1).getMessage());
        // Each Java log was deleted after being handed on, so none remain.
        assertEquals(0, dir.list((d, name) -> name.endsWith(CrashFileStore.JAVA)).length);
    }

    @Test
    public void nativeLibraryEntryHandsLogsToTheirCallbacks() throws Exception {
        CrashUtils.initCrash(app);
        File log = CrashFileStoreTest.write(new File(dir, "2_1" + CrashFileStore.NATIVE), "Crash type: native\n");
        // A non-ANR entry goes to the crash callback that initCrash installed, and that callback
        // deletes the log.
        NativeHandler.onNativeLog(log.getPath(), null, false);
        assertFalse(log.exists());

        List<String> anr = new ArrayList<>();
        // Swapping in a recording lambda shows that ANR entries reach anrCallback with their path
        // and text unchanged.
        NativeHandler.instance.anrCallback = (logPath, emergency) -> anr.add(logPath + emergency);
        NativeHandler.onNativeLog("a.anr.log", "text", true);
        assertEquals("a.anr.logtext", anr.get(0));
    }
}
