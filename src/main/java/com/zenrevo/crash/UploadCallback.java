/*
 * Callback that receives a crash log's path and an accompanying emergency string.
 */
package com.zenrevo.crash;

public interface UploadCallback {
    void onCrash(String logPath, String emergency);
}
