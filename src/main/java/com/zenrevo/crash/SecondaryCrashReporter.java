/*
 * Watches the ANR directory for traces.txt being closed after writing and copies out this
 * process's block. It turns that block into an ANR log with the same header, sections and extras
 * as Java crash logs, then saves it and hands it to the callback the same way. Events for other
 * files produce no log. So do events while the process is not flagged as not responding, when that
 * check is on, and traces that hold no block for this pid.
 */
package com.zenrevo.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.os.FileObserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * Android 5.0以下的ANR捕捉：监听/data/anr/traces.txt，取出本进程的部分写成ANR日志
 */
class SecondaryCrashReporter {

    static final SecondaryCrashReporter instance = new SecondaryCrashReporter();

    /**
     * Not final, so another directory can be watched, as the tests do.
     */
    String anrDir = "/data/anr/";
    /**
     * Kept in a field because a FileObserver that is garbage collected stops delivering events.
     */
    FileObserver observer;

    void init(Context context, int pid, String processName, String packageName,
              String versionName, String logDir, boolean checkNotResponding,
              int logcatSystemLines, int logcatEventsLines, int logcatMainLines,
              boolean dumpFds, boolean dumpNetwork, UploadListener callback) {
        observer = new FileObserver(anrDir, FileObserver.CLOSE_WRITE) {
            @Override
            public void onEvent(int event, String name) {
                if (!"traces.txt".equals(name) || (checkNotResponding && !notResponding(context, pid))) {
                    return;
                }
                // 本进程的部分：从"----- pid <pid> at"到"----- end <pid> -----"
                StringBuilder part = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new FileReader(new File(anrDir, name)))) {
                    boolean inside = false;
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        // Once this pid's start marker is seen, inside stays true. Lines before
                        // the marker are skipped and every later line is copied.
                        inside |= line.startsWith("----- pid " + pid + " at");
                        // Blank lines are dropped so the block holds none that would close the
                        // section early when the log is parsed.
                        if (inside && !line.trim().isEmpty()) {
                            part.append(line).append('\n');
                        }
                        // Reading stops at this pid's end marker, and the marker line itself is
                        // kept.
                        if (inside && line.startsWith("----- end " + pid + " -----")) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    return;
                }
                // A traces file with no block for this pid writes nothing and calls no callback.
                if (part.length() == 0) {
                    return;
                }
                // Named millis_pid plus the ANR suffix, with no thread id.
                String path = new File(logDir, System.currentTimeMillis() + "_" + pid + CrashFileStore.ANR).getPath();
                // The thread name is fixed to main.
                String text = CrashReporter.header("anr", pid, processName, "main", packageName, versionName)
                        + CrashReporter.section("anr traces", part.toString())
                        + CrashReporter.extras(pid, logcatSystemLines, logcatEventsLines, logcatMainLines, dumpFds, dumpNetwork);
                String emergency = CrashReporter.save(path, text);
                try {
                    callback.onCrash(path, emergency);
                } catch (Throwable ignored) {
                }
            }
        };
        observer.startWatching();
    }

    private static boolean notResponding(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.ProcessErrorStateInfo> errors = manager.getProcessesInErrorState();
        // getProcessesInErrorState may return null when no process is in an error state, and the
        // loop guard covers that.
        for (int i = 0; errors != null && i < errors.size(); i++) {
            if (errors.get(i).pid == pid && errors.get(i).condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                return true;
            }
        }
        return false;
    }
}
