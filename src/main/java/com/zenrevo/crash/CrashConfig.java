/*
 * Package-wide static settings, such as nativeLibDir, which NativeHandler.init reads.
 */
package com.zenrevo.crash;

class CrashConfig {
    static boolean initialized = false;
    static String packageName;
    static String versionName;
    static String nativeLibDir;
    static String filesDir;
}
