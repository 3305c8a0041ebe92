/*
 * Declares the same single onCrash signature as UploadCallback: a log path and an emergency
 * string.
 */
package com.zenrevo.crash;

public interface UploadListener {
    void onCrash(String logPath, String emergency);
}
