/*
 * Reads a process's name from /proc/<pid>/cmdline, returning null when the file cannot be read or
 * is empty.
 */
package com.zenrevo.crash;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

class ProcessUtils {

    static String getProcessName(int pid) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"))) {
            String line = reader.readLine();
            if (line != null) {
                // cmdline separates arguments with NUL bytes, so the first piece is the process
                // name.
                return line.split("\0")[0];
            }
        } catch (IOException ignored) {
        }
        return null;
    }
}
