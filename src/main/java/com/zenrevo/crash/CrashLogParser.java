/*
 * Turns a crash log into a map from header names and section names to their text. It reads the
 * file first and then any emergency text into the same map, so emergency values replace file
 * values that share a key.
 */
package com.zenrevo.crash;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 解析奔溃日志：先是"name: value"行，然后是各段，每段为"name:"行加其后各行，以空行结束
 */
class CrashLogParser {

    static Map<String, String> parse(String path, String emergency) throws IOException {
        Map<String, String> map = new HashMap<>();
        // Without emergency text the file is read even if it is missing, so a missing file throws
        // FileNotFoundException. With emergency text, a missing file is skipped.
        if (emergency == null || (path != null && new File(path).exists())) {
            read(new FileReader(path), map);
        }
        if (emergency != null) {
            read(new StringReader(emergency), map);
        }
        return map;
    }

    private static void read(Reader in, Map<String, String> map) throws IOException {
        try (BufferedReader reader = new BufferedReader(in)) {
            String section = null;
            StringBuilder lines = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (section != null && line.isEmpty()) {
                    map.put(section, lines.toString());
                    section = null;
                } else if (section != null) {
                    lines.append(line).append('\n');
                } else if (line.endsWith(":")) {
                    // A line ending in a colon opens a section only outside one. Inside a section,
                    // such lines are kept as content, for example "line: two".
                    section = line.substring(0, line.length() - 1);
                    lines.setLength(0);
                } else if (line.indexOf(": ") > 0) {
                    // The key is split at the first colon and space, so the value may contain more
                    // of them. Lines with neither form, such as blank lines between sections, are
                    // ignored.
                    map.put(line.substring(0, line.indexOf(": ")), line.substring(line.indexOf(": ") + 2));
                }
            }
            // A last section with no trailing blank line is still stored.
            if (section != null) {
                map.put(section, lines.toString());
            }
        }
    }
}
