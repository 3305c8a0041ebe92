/*
 * Deletes the file at a given path; a null path is ignored.
 */
package com.zenrevo.crash;

import java.io.File;

class CrashLogCleaner {
    static void delete(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }
}
