package com.zenrevo.crash;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

class ProcessUtils {

    static String processName;

    static String getProcessName(int pid) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"))) {
            String line = reader.readLine();
            if (line != null) {
                processName = line.split("\0")[0];
                return processName;
            }
        } catch (IOException ignored) {
        }
        return null;
    }
}
