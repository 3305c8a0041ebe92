/*
 * Catches Java and native crashes, keeps the resulting log files and uploads each distinct crash
 * only once. initCrash fills CrashConfig, prepares CrashFileStore and activity tracking, and
 * starts CrashReporter, NativeHandler and, on older devices, SecondaryCrashReporter with one
 * shared CrashCallback, then starts a CrashWatchdogTask thread. sendThenDeleteCrashLog parses a
 * log into a field map, adds the kg values, builds a fingerprint text by crash type and hashes it.
 * Unseen hashes are saved, XORed and posted, and only a post returning 0 records the hash and
 * deletes the log. The hash list helpers build paths from staticCtx, so initCrash must run first.
 */
package com.zenrevo.crash;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 奔溃接口
 */
public class CrashUtils {

    // 奔溃日志类型
    private static final int CRASH_TYPE_NONE = 0;
    /**
     * Type codes chosen in sendThenDeleteCrashLog from the parsed type field; they decide which
     * fields feed the fingerprint hash.
     */
    private static final int CRASH_TYPE_JAVA = 1;
    private static final int CRASH_TYPE_NATIVE = 2;


    // 上传到
    private static final String targUrl = XorCodec.decodeString(new byte[]{}, "");
    private static final String TAG = XorCodec.decodeString(new byte[]{}, "") + "";

    /**
     * Set only after a first initCrash run and read and written without a lock;
     * CrashConfig.initialized is what keeps two threads from running setup together.
     */
    private static boolean isInit = false;
    /**
     * Replaced on every initCrash call, even a repeated one; appendMd5 and checkExistAbstractMd5
     * build their file paths from it.
     */
    private static Context staticCtx = null;

    /**
     * Extra values copied into every uploaded report; the setKg methods replace them only with
     * non-null arguments.
     */
    private static String kgVer = XorCodec.decodeString(new byte[]{}, "");
    private static String kgDev = XorCodec.decodeString(new byte[]{}, "");
    private static String kgPro = XorCodec.decodeString(new byte[]{}, "");

    /**
     * Appends the hash plus a newline to the hash list file through CrashFileStore and returns its
     * result; if initCrash has not run, staticCtx is null and this throws.
     */
    private static synchronized boolean appendMd5(String md5) {
        return CrashFileStore.instance.append(
                new File(
                        staticCtx.getFilesDir() + XorCodec.decodeString(new byte[]{}, "") + XorCodec.decodeString(new byte[]{}, "")
                ).getAbsolutePath()
                , md5 + "\n");
    }

    /**
     * 检查是否存在该md5，md5为空时视为已存在
     */
    private static synchronized boolean checkExistAbstractMd5(String md5) {
        // Reads the hash list line by line, skipping blank lines, and reports whether md5 equals
        // one of them. A null md5 counts as present, so a log whose hash could not be computed is
        // deleted instead of uploaded.
        ArrayList<String> md5Arr = new ArrayList<>();
        if (md5 == null) {
            return true;
        }
        boolean result = false;
        try {
            String s = staticCtx.getFilesDir() + XorCodec.decodeString(new byte[]{}, "");
            File f = new File(s);

            // The directory is created before the list file is looked up inside it.
            if (!f.exists()) {
                f.mkdirs();
            }
            String fileName = s + XorCodec.decodeString(new byte[]{}, "");
            File file = new File(fileName);
            // When the list file is absent, CrashFileStore.resolveFile supplies the file to read;
            // a null from it skips reading, so the answer is false.
            if (!file.exists()) {
                file = CrashFileStore.instance.resolveFile(file.getAbsolutePath());
            }
            if (null != file) {
                BufferedReader bufferedReader = null;
                try {
                    String line = "";
                    bufferedReader = new BufferedReader(new FileReader(file));
                    while ((line = bufferedReader.readLine()) != null) {
                        if (!line.trim().equals("")) {
                            md5Arr.add(line);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing in finally frees the reader even when a read fails part way; lines
                    // read before the failure still count, and a failing close lands in the outer
                    // catch.
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                }
            }
            // Any exception from path building or closing leaves result false, so the hash is
            // treated as new.
            result = md5Arr.contains(md5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @Title: getVersionName
     * @Description: 得到版本名称
     *
     * @param context
     * @return : String
     */
    public static String getVersionName(Context context) {
        // 得到packagemanager对象
        PackageManager packageManager = context.getPackageManager();
        android.content.pm.PackageInfo packInfo;
        // Flag 0 asks only for basic package info; an unknown package falls back to the decoded
        // default below.
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return XorCodec.decodeString(new byte[]{}, "");
    }

    /**
     * @Title: initCrash
     * @Description: 初始化奔溃捕捉
     *
     * @param context
     */
    @Keep
    public static void initCrash(Context context) {

        // Set before the isInit check, so a later call with another context still changes the
        // context the hash helpers use.
        staticCtx = context;

        if (!isInit) {
            CrashCallback callback = new CrashCallback();
            String versionName = getVersionName(context);

            String[] javaOptions = {XorCodec.decodeString(new byte[]{}, ""),
                    XorCodec.decodeString(new byte[]{}, ""),
                    XorCodec.decodeString(new byte[]{}, "")};
            String[] nativeOptions = {XorCodec.decodeString(new byte[]{}, ""),
                    XorCodec.decodeString(new byte[]{}, ""),
                    XorCodec.decodeString(new byte[]{}, ""),
                    XorCodec.decodeString(new byte[]{}, ""),
                    XorCodec.decodeString(new byte[]{}, "")};

            // Only the first thread to get here runs setup; the flag is set even when context is
            // null, so a null first call leaves the reporters unstarted and later calls skip setup
            // too.
            synchronized (CrashConfig.class) {
                // 防止多线程同时初始化
                if (!CrashConfig.initialized) {
                    CrashConfig.initialized = true;
                    // 如果为空，跳过
                    if (context != null) {
                        // The application context is preferred because only an Application can
                        // register the lifecycle listener below.
                        Context appContext = context.getApplicationContext();
                        if (appContext == null)
                            appContext = context;
                        // 获取包名
                        String packageName = appContext.getPackageName();
                        CrashConfig.packageName = packageName;
                        if (TextUtils.isEmpty(packageName))
                            CrashConfig.packageName = XorCodec.decodeString(new byte[]{}, "");
                        // 设置版本号
                        if (TextUtils.isEmpty(versionName)) {
                            versionName = null;
                            // 再尝试获取apk的versionName
                            try {
                                // Second attempt through appContext; any failure is swallowed and
                                // the decoded default is used instead.
                                versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                            } catch (Exception e) {
                            }
                            if (TextUtils.isEmpty(versionName)) {
                                // 仍为空则使用默认值
                                versionName = XorCodec.decodeString(new byte[]{}, "");
                            }
                        }
                        CrashConfig.versionName = versionName;
                        // 获取nativeLibDir
                        CrashConfig.nativeLibDir = appContext.getApplicationInfo().nativeLibraryDir;
                        // 设置文件目录
                        String filesDir = null;
                        // filesDir starts as null, so this branch always runs and the crash
                        // directory is always the app files dir plus a fixed suffix.
                        if (TextUtils.isEmpty(filesDir))
                            filesDir = appContext.getFilesDir() + XorCodec.decodeString(new byte[]{}, "");
                        CrashConfig.filesDir = filesDir;
                        // 获取进程名
                        int pid = android.os.Process.myPid();
                        String currentProcess = ProcessUtils.getProcessName(pid);
                        // 判断是否为主进程
                        boolean isMainProcess = false;
                        // The main process is the one whose name equals the package name; an empty
                        // name counts as a secondary process.
                        if (!TextUtils.isEmpty(currentProcess) && currentProcess.equals(packageName)) {
                            isMainProcess = true;
                        }

                        // The file store is set up on filesDir before any reporter is handed that
                        // directory; flush runs only after all reporters are registered.
                        CrashFileStore.instance.init(filesDir, 10, 10, 10, 3, 512, 1000);

                        // 注册Activity生命周期监听
                        if (appContext instanceof Application) {
                            // A fresh list is given to the shared tracker before the listener
                            // starts feeding it activity events.
                            ActivityTracker instance = ActivityTracker.instance;
                            instance.activities = new LinkedList<>();
                            Application application = (Application) appContext;
                            application.registerActivityLifecycleCallbacks(new ActivityLifecycleListener(instance));
                        }

                        // 初始化CrashReporter
                        CrashReporter.instance.init(pid, currentProcess, CrashConfig.packageName, versionName, filesDir, true,
                                50, 50, 200, true, true,
                                true, 10, javaOptions, callback);

                        // SecondaryCrashReporter runs only in the main process below Lollipop;
                        // NativeHandler gets the other case, main process on Lollipop or later, as
                        // a flag.
                        if (isMainProcess) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                // 初始化SecondaryCrashReporter
                                SecondaryCrashReporter.instance.init(appContext, pid, currentProcess, CrashConfig.packageName, versionName, filesDir, true,
                                        50, 50, 200, true, true,
                                        callback);
                            }
                        }

                        // 初始化NativeHandler
                        NativeHandler.instance.init(appContext, null, CrashConfig.packageName, versionName, filesDir, true,
                                true, 50, 50,
                                200, true, true,
                                true, true, true,
                                10, nativeOptions, callback,
                                isMainProcess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP,
                                true, true, 50,
                                50, 200, true,
                                true, callback
                        );
                        CrashFileStore.instance.flush();
                    }
                }
            }
            // Started once per process after setup, including when context was null.
            new Thread(new CrashWatchdogTask()).start();

            isInit = true;
        }
    }

    /**
     *
     * @param filename
     * @param content
     */
    private static void saveData(String filename, String content) {
        // Writes content, encoded with the decoded charset name, to a fixed-name file in the same
        // directory as filename, replacing what it held; errors are only printed.
        File file = new File(filename);
        String parentPath = file.getParent();
        String fileName = parentPath + XorCodec.decodeString(new byte[]{}, "");
        try (FileOutputStream fos = new FileOutputStream(new File(fileName))) {
            fos.write(content.getBytes(XorCodec.decodeString(new byte[]{}, "")));
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析日志内容并上传，上传成功后记录md5并删除日志；md5已存在则直接删除
     * @param filename
     * @param emergency
     */
    static void sendThenDeleteCrashLog(String filename, String emergency) {

        try {
            // 解析文件名
            Map<String, String> result = CrashLogParser.parse(filename, emergency);
            // The kg values overwrite any parsed fields with the same keys.
            result.put(XorCodec.decodeString(new byte[]{}, ""), kgVer);
            result.put(XorCodec.decodeString(new byte[]{}, ""), kgDev);
            result.put(XorCodec.decodeString(new byte[]{}, ""), kgPro);

            // 获取奔溃日志类型
            int crashType = CRASH_TYPE_NONE;
            // A missing type leaves CRASH_TYPE_NONE; any present type other than the Java one
            // counts as native.
            String type = result.get(XorCodec.decodeString(new byte[]{}, ""));
            if (type != null) {
                // java奔溃日志
                if (type.equals(XorCodec.decodeString(new byte[]{}, "")))
                    crashType = CRASH_TYPE_JAVA;
                else
                    crashType = CRASH_TYPE_NATIVE;
            }
            // md5原始内容
            String rawMd5 = "";

            if (crashType == CRASH_TYPE_JAVA) {
                // java 日志md5
                rawMd5 = result.get(XorCodec.decodeString(new byte[]{}, ""));
            } else if (crashType == CRASH_TYPE_NATIVE) {

                // For native crashes each stack line loses its first three space-separated tokens.
                // For "#00 pc 0001a2b3 libfoo.so (func+12)" the tokens from index 3 give
                // "libfoo.so(func+12)", so the frame number and address drop out of the hash.
                String headStack = result.get(XorCodec.decodeString(new byte[]{}, ""));
                String md5Sb = "";
                if (null != headStack) {
                    try {
                        String[] arr = headStack.split(XorCodec.decodeString(new byte[]{}, ""));
                        for (String stackLine : arr) {
                            try {
                                String[] stackArr = stackLine.split(" ");
                                for (int i = 3; i < stackArr.length; ++i) {
                                    md5Sb += stackArr[i];
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // If the appended field is missing, string concatenation adds the text null.
                rawMd5 = md5Sb + result.get(XorCodec.decodeString(new byte[]{}, ""));
            } else {
                // With no type, seven fields are joined; a missing one adds the text null, so this
                // branch never gives an empty string.
                rawMd5 = result.get(XorCodec.decodeString(new byte[]{}, ""))
                        + result.get(XorCodec.decodeString(new byte[]{}, ""))
                        + result.get(XorCodec.decodeString(new byte[]{}, ""))
                        + result.get(XorCodec.decodeString(new byte[]{}, ""))
                        + result.get(XorCodec.decodeString(new byte[]{}, ""))
                        + result.get(XorCodec.decodeString(new byte[]{}, ""))
                        + result.get(XorCodec.decodeString(new byte[]{}, ""));
            }
            String md5 = null;
            // A null or empty fingerprint deletes the log without any upload.
            if (null == rawMd5 || rawMd5.equals("")) {
                CrashLogCleaner.delete(filename);
                return;
            }
            try {
                MessageDigest digest = MessageDigest.getInstance(XorCodec.decodeString(new byte[]{}, ""));
                digest.update(rawMd5.getBytes());
                // Signum 1 keeps the number positive, printed as lowercase hex; if hashing throws,
                // md5 stays null and the log is later deleted as a duplicate.
                md5 = new BigInteger(1, digest.digest()).toString(16);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // md5已经存在则删除
            if (!checkExistAbstractMd5(md5)) {
                // 转成 String
                JSONObject json = new JSONObject(result);
                // The JSON report is saved beside the log before upload, so a failed post still
                // leaves it on disk.
                String rawContent = json.toString();
                // 数据保存本地
                saveData(filename, rawContent);
                // The poster is created on first upload and then shared.
                if (null == HttpPoster.instance)
                    HttpPoster.instance = new HttpPoster();
                // 上传数据逐字节异或
                byte[] bytes = rawContent.getBytes(XorCodec.decodeString(new byte[]{}, ""));
                // Each byte is XORed with 0x82 before sending; for example 0x41 becomes 0xC3, and
                // a second XOR restores 0x41.
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] ^= 0x82;
                }
                // 走Post日志
                int result_code = HttpPoster.instance.post(targUrl, XorCodec.decodeString(new byte[]{}, ""), bytes);

                // Only a 0 result records the hash and removes the log; any other code leaves the
                // log in place.
                if (result_code == 0) {
                    // 记录md5
                    CrashUtils.appendMd5(md5);
                    // 删除文件
                    CrashLogCleaner.delete(filename);
                }
            } else {
                // 删除重复文件
                CrashLogCleaner.delete(filename);
            }

        } catch (IOException e) {
            // Only IOException is caught here; runtime exceptions from parsing or posting reach
            // the caller.
            e.printStackTrace();
        }

    }

    /**
     * Null arguments keep the current value, so a caller can change one field and pass null for
     * the rest.
     */
    public static void setKg(String kgVer, String kgDev, String kgPro) {
        if (null != kgVer) CrashUtils.kgVer = kgVer;
        if (null != kgDev) CrashUtils.kgDev = kgDev;
        if (null != kgPro) CrashUtils.kgPro = kgPro;
    }

    public static void setKgDev(String kgDev) {
        if (null != kgDev) CrashUtils.kgDev = kgDev;
    }

    public static void setKgPro(String kgPro) {
        if (null != kgPro) CrashUtils.kgPro = kgPro;
    }

    public static void setKgVer(String kgVer) {
        if (null != kgVer) CrashUtils.kgVer = kgVer;
    }
}
