/*
 * Installs a default uncaught exception handler that builds a Java crash log as text and saves it
 * through CrashFileStore. It hands the path and any unsaved text to the callback, then may pass
 * the crash on to the handler installed before it. The text is a header of name: value lines
 * followed by named sections, which is the layout CrashLogParser reads back. header, section,
 * extras and save are also used by the ANR reporter.
 */
package com.zenrevo.crash;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

/**
 * java奔溃捕捉：写奔溃日志，回调，再交给原来的处理器
 */
class CrashReporter {

    static final CrashReporter instance = new CrashReporter();

    void init(int pid, String processName, String packageName, String versionName, String logDir, boolean rethrow,
              int logcatSystemLines, int logcatEventsLines, int logcatMainLines, boolean dumpFds, boolean dumpNetwork,
              boolean dumpAllThreads, int maxThreads, String[] threadPatterns, UploadCallback callback) {
        // Read before replacing it, so the earlier handler can still be called later. Calling init
        // again chains onto the handler from the previous call.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            StringWriter stack = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stack));
            // Names follow millis_pid_threadId plus the Java suffix, for example
            // 1000_42_7.java.log, so CrashFileStore can list and trim Java logs by suffix.
            String name = System.currentTimeMillis() + "_" + pid + "_" + thread.getId() + CrashFileStore.JAVA;
            String path = new File(logDir, name).getPath();
            String text = header("java", pid, processName, thread.getName(), packageName, versionName)
                    + section("java stacktrace", stack.toString())
                    + extras(pid, logcatSystemLines, logcatEventsLines, logcatMainLines, dumpFds, dumpNetwork)
                    + (dumpAllThreads ? section("other threads", otherThreads(thread, maxThreads, threadPatterns)) : "");
            // save returns null when the file was written and the full text otherwise, so the
            // callback always gets the log in one of the two forms.
            String emergency = save(path, text);
            // Any failure in the callback is swallowed so the earlier handler is still reached.
            try {
                callback.onCrash(path, emergency);
            } catch (Throwable ignored) {
            }
            // The earlier handler runs only when rethrow is set and a handler existed before;
            // otherwise this handler returns after logging.
            if (rethrow && previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        });
    }

    private static String otherThreads(Thread crashed, int maxThreads, String[] threadPatterns) {
        StringBuilder text = new StringBuilder();
        int count = 0;
        // Thread.getAllStackTraces gives a map, so the thread order, and with it which threads
        // survive the maxThreads cut, is not fixed.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            String name = entry.getKey().getName();
            boolean matches = false;
            // String.matches must match the whole name. An empty pattern array matches nothing,
            // which leaves the section empty and so leaves it out of the log.
            for (String pattern : threadPatterns) {
                matches |= name.matches(pattern);
            }
            // Short-circuit evaluation means count++ runs only for matching threads other than the
            // crashed one. With maxThreads 10, the eleventh such thread and all later ones are
            // skipped.
            if (entry.getKey() == crashed || !matches || count++ >= maxThreads) {
                continue;
            }
            text.append("thread ").append(name).append('\n');
            for (StackTraceElement frame : entry.getValue()) {
                text.append("    at ").append(frame).append('\n');
            }
        }
        return text.toString();
    }

    static String header(String kind, int pid, String processName, String threadName, String packageName, String versionName) {
        // Each value is one name: value line that ends the header only at the closing blank line.
        // Foreground is read from the ActivityTracker started count at the moment of the crash.
        return "Crash type: " + kind + "\nCrash time: " + new Date() + "\nPid: " + pid
                + "\nProcess name: " + processName + "\nThread name: " + threadName + "\nApp ID: " + packageName
                + "\nApp version: " + versionName + "\nForeground: " + ActivityTracker.instance.isForeground() + "\n\n";
    }

    static String section(String name, String lines) {
        // Empty content gives no section at all. Content must end with a newline, so that the
        // added one makes the blank line that closes the section for the parser.
        return lines.isEmpty() ? "" : name + ":\n" + lines + "\n";
    }

    /**
     * java奔溃与ANR日志共用的附加信息：logcat、打开的文件、网络状态
     */
    static String extras(int pid, int logcatSystemLines, int logcatEventsLines, int logcatMainLines,
                         boolean dumpFds, boolean dumpNetwork) {
        String text = section("logcat system", logcat("system", logcatSystemLines, pid))
                + section("logcat events", logcat("events", logcatEventsLines, pid))
                + section("logcat main", logcat("main", logcatMainLines, pid));
        if (dumpFds) {
            StringBuilder fds = new StringBuilder();
            // Each entry under /proc/self/fd is a link named by its descriptor number.
            // getCanonicalPath follows it to its target, and links that cannot be resolved are
            // skipped.
            File[] links = new File("/proc/self/fd").listFiles();
            for (File link : links == null ? new File[0] : links) {
                try {
                    fds.append(link.getName()).append(": ").append(link.getCanonicalPath()).append('\n');
                } catch (IOException ignored) {
                }
            }
            text += section("open files", fds.toString());
        }
        if (dumpNetwork) {
            StringBuilder network = new StringBuilder();
            // The kernel socket tables are copied whole, with no pid filter, and any table that
            // cannot be opened is skipped.
            for (String name : new String[]{"tcp", "tcp6", "udp", "udp6"}) {
                try {
                    network.append(lines(new FileInputStream("/proc/self/net/" + name), Integer.MAX_VALUE, null));
                } catch (IOException ignored) {
                }
            }
            text += section("network info", network.toString());
        }
        return text;
    }

    private static String logcat(String buffer, int max, int pid) {
        try {
            // -d dumps the chosen buffer and exits. threadtime puts the pid in the third field,
            // which lines filters on.
            Process process = new ProcessBuilder("logcat", "-b", buffer, "-d", "-v", "threadtime").start();
            return lines(process.getInputStream(), max, String.valueOf(pid));
        } catch (IOException e) {
            // If logcat cannot be started, the empty result leaves the section out.
            return "";
        }
    }

    private static String lines(InputStream in, int max, String pid) throws IOException {
        LinkedList<String> kept = new LinkedList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // In threadtime output the fields are date, time, pid and so on, so fields[2] is
                // the pid. A null pid keeps every non-blank line.
                String[] fields = line.trim().split("\\s+");
                if (!line.trim().isEmpty() && (pid == null || (fields.length > 2 && fields[2].equals(pid)))) {
                    kept.add(line + "\n");
                    // Keeps a sliding window of the last max matching lines. Max 50 with 80
                    // matches keeps matches 31 to 80, and max 0 keeps none.
                    if (kept.size() > max) {
                        kept.removeFirst();
                    }
                }
            }
        }
        StringBuilder text = new StringBuilder();
        for (String line : kept) {
            text.append(line);
        }
        return text.toString();
    }

    static String save(String path, String text) {
        // resolveFile first provides an empty file, taken from a spare when one exists, so the
        // append starts from nothing. append runs only if that step succeeded.
        boolean written = CrashFileStore.instance.resolveFile(path) != null && CrashFileStore.instance.append(path, text);
        return written ? null : text;
    }
}
