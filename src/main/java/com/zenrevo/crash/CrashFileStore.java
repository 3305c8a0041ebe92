/*
 * Manages the log directory shared by the Java, native and ANR reporters, which tell log kinds
 * apart by suffix. resolveFile gives each new log an empty file and append writes text to it. A
 * delayed background flush deletes the oldest logs past each kind's limit and refills numbered
 * spare files of spareKb kilobytes each. init must run first, because every other method reads the
 * directory and limits it sets.
 */
package com.zenrevo.crash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/**
 * 奔溃日志文件管理：每类日志只保留最近的几个，并预留空白文件，磁盘满时仍能写日志
 */
class CrashFileStore {

    static final String JAVA = ".java.log";
    static final String NATIVE = ".native.log";
    static final String ANR = ".anr.log";
    static final String SPARE = ".spare";

    static final CrashFileStore instance = new CrashFileStore();

    private String dir;
    private int maxJava, maxNative, maxAnr, spareCount, spareKb, delayMs;

    void init(String dir, int maxJava, int maxNative, int maxAnr, int spareCount, int spareKb, int delayMs) {
        this.dir = dir;
        this.maxJava = maxJava;
        this.maxNative = maxNative;
        this.maxAnr = maxAnr;
        this.spareCount = spareCount;
        this.spareKb = spareKb;
        this.delayMs = delayMs;
    }

    /**
     * 返回该路径上的空文件，优先用预留文件改名得到，失败时返回null
     */
    File resolveFile(String path) {
        // Renaming the oldest spare onto the path and then truncating it frees that spare's space
        // for the log, so a full disk still leaves room. If there is no spare or the rename fails,
        // the open below simply creates the file.
        File file = new File(path);
        File[] spares = list(SPARE);
        if (spares.length > 0) {
            spares[0].renameTo(file);
        }
        try {
            // Opening without append truncates the file to zero bytes, so an old file at the path
            // is emptied. A failure such as a missing directory returns null.
            new FileOutputStream(file).close();
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    boolean append(String path, String text) {
        // Append mode adds the text after whatever the file already holds. Any IO failure returns
        // false instead of throwing.
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 延时后在后台删除多余的旧日志，并补足预留文件
     */
    void flush() {
        // Runs on its own thread so callers never wait for the delay or the disk work. Nothing
        // waits for this thread to finish.
        new Thread(() -> {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException ignored) {
            }
            trim(JAVA, maxJava);
            trim(NATIVE, maxNative);
            trim(ANR, maxAnr);
            for (int i = 0; i < spareCount; i++) {
                File spare = new File(dir, i + SPARE);
                // Spares already at full size are kept. For example, spareKb 512 needs 524288
                // bytes, computed as a long so the multiplication cannot overflow an int.
                if (spare.length() == spareKb * 1024L) {
                    continue;
                }
                // A spare that cannot be fully written is deleted, so no partial file stays behind
                // as reserved space.
                try (FileOutputStream out = new FileOutputStream(spare)) {
                    byte[] block = new byte[1024];
                    for (int k = 0; k < spareKb; k++) {
                        out.write(block);
                    }
                } catch (IOException e) {
                    spare.delete();
                }
            }
        }).start();
    }

    private void trim(String ending, int max) {
        File[] files = list(ending);
        // The files are oldest first, so this deletes the first length minus max of them. Three
        // logs with max 2 lose only the oldest, and fewer logs than max lose none.
        for (int i = 0; i < files.length - max; i++) {
            files[i].delete();
        }
    }

    File[] list(String ending) {
        File[] files = new File(dir).listFiles((parent, name) -> name.endsWith(ending));
        // listFiles gives null when the directory is missing or unreadable; an empty array lets
        // callers loop without a check.
        if (files == null) {
            return new File[0];
        }
        // Sorted oldest first by modification time, which both trim and resolveFile rely on.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        return files;
    }
}
