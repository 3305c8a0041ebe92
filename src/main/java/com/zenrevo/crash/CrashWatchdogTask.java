/*
 * Goes through the Java, native and ANR logs in the store's directory, oldest first within each
 * kind. Each path is passed to CrashUtils.sendThenDeleteCrashLog with no emergency text.
 */
package com.zenrevo.crash;

import java.io.File;

/**
 * 上报并删除上次运行留下的奔溃日志
 */
class CrashWatchdogTask implements Runnable {
    @Override
    public void run() {
        for (String ending : new String[]{CrashFileStore.JAVA, CrashFileStore.NATIVE, CrashFileStore.ANR}) {
            for (File log : CrashFileStore.instance.list(ending)) {
                CrashUtils.sendThenDeleteCrashLog(log.getAbsolutePath(), null);
            }
        }
    }
}
