/*
 * Passes each crash log path and its emergency text to CrashUtils to send, then delete.
 */
package com.zenrevo.crash;

class CrashCallback implements UploadCallback, UploadListener {
    @Override
    public void onCrash(String logPath, String emergency) {
        CrashUtils.sendThenDeleteCrashLog(logPath, emergency);
    }
}
