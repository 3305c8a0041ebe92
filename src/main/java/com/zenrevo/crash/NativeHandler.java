/*
 * NativeHandler is the Java side of native crash and ANR capture. The native library that it loads
 * is a device part that this project neither ships nor rebuilds: where it can't be loaded, init() returns
 * a non-zero code and initCrash goes on with Java capture alone.
 */
package com.zenrevo.crash;

import android.content.Context;

import androidx.annotation.Keep;

class NativeHandler {

    /**
     * The single shared instance; the static onNativeLog reaches the callbacks through it.
     */
    static final NativeHandler instance = new NativeHandler();

    /**
     * The base library name, which System.loadLibrary maps to libzenrevocrash.so on Android.
     */
    private static final String LIBRARY = "zenrevocrash";

    /**
     * Set by init and read by onNativeLog, so crashes and ANRs reported from native code each go
     * to their own callback.
     */
    UploadCallback crashCallback;
    UploadListener anrCallback;

    /**
     * 加载native库并传入配置；libPath为空时按库名加载。成功返回0
     */
    int init(Context context, String libPath, String appId, String appVersion, String logDir,
          boolean crashEnable, boolean crashRethrow, int crashLogcatSystemLines, int crashLogcatEventsLines,
          int crashLogcatMainLines, boolean crashDumpElfHash, boolean crashDumpMemoryMap,
          boolean crashDumpFds, boolean crashDumpNetwork, boolean crashDumpAllThreads,
          int crashMaxThreads, String[] crashThreadPatterns, UploadCallback crashCallback,
          boolean anrEnable, boolean anrRethrow, boolean anrCheckNotResponding, int anrLogcatSystemLines,
          int anrLogcatEventsLines, int anrLogcatMainLines, boolean anrDumpFds,
          boolean anrDumpNetwork, UploadListener anrCallback) {
        // Stored before loading, so onNativeLog can still route logs when the library fails to
        // load.
        this.crashCallback = crashCallback;
        this.anrCallback = anrCallback;
        try {
            if (libPath == null) {
                // With no path given, the library is looked up by name on the app's library path;
                // System.load instead needs an absolute file path.
                System.loadLibrary(LIBRARY);
            } else {
                System.load(libPath);
            }
            // nativeInit's result is returned unchanged. CrashConfig.nativeLibDir must already be
            // set when this runs.
            return nativeInit(appId, appVersion, logDir, CrashConfig.nativeLibDir,
                    crashEnable, crashRethrow, crashLogcatSystemLines, crashLogcatEventsLines, crashLogcatMainLines,
                    crashDumpElfHash, crashDumpMemoryMap, crashDumpFds, crashDumpNetwork, crashDumpAllThreads,
                    crashMaxThreads, crashThreadPatterns,
                    anrEnable, anrRethrow, anrCheckNotResponding, anrLogcatSystemLines, anrLogcatEventsLines,
                    anrLogcatMainLines, anrDumpFds, anrDumpNetwork);
        } catch (Throwable e) {
            // Catching Throwable covers UnsatisfiedLinkError, which is an Error rather than an
            // Exception, so a missing or unusable library gives -1.
            return -1;
        }
    }

    /**
     * native库写好奔溃或ANR日志后调用
     */
    @Keep
    static void onNativeLog(String logPath, String emergency, boolean isAnr) {
        // @Keep stops code shrinking from removing or renaming this method, which native code
        // looks up by name. Failures in a callback, including a callback that is null, are
        // swallowed so nothing is thrown back into the native caller.
        try {
            if (isAnr) {
                instance.anrCallback.onCrash(logPath, emergency);
            } else {
                instance.crashCallback.onCrash(logPath, emergency);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Implemented in the loaded library. Calling it before the library loads throws
     * UnsatisfiedLinkError, which init catches.
     */
    private static native int nativeInit(String appId, String appVersion, String logDir, String nativeLibDir,
                                         boolean crashEnable, boolean crashRethrow, int crashLogcatSystemLines,
                                         int crashLogcatEventsLines, int crashLogcatMainLines,
                                         boolean crashDumpElfHash, boolean crashDumpMemoryMap, boolean crashDumpFds,
                                         boolean crashDumpNetwork, boolean crashDumpAllThreads, int crashMaxThreads,
                                         String[] crashThreadPatterns, boolean anrEnable, boolean anrRethrow,
                                         boolean anrCheckNotResponding, int anrLogcatSystemLines,
                                         int anrLogcatEventsLines, int anrLogcatMainLines, boolean anrDumpFds,
                                         boolean anrDumpNetwork);
}
