package com.raldarel.bykb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Root 命令执行器：按候选 su 路径尝试，文件回读方案。
 *
 * 与 ShizukuHelper 各自独立，不共享状态，不互相干扰。
 */
public class SuHelper {

    private static File workDir;
    /**
     * null means not checked yet, and isAvailable() treats that as false. The field is volatile
     * because it is written on a background thread.
     */
    private static volatile Boolean cachedAvailable = null;

    private static final String[] SU_PATHS = {
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/su/bin/su",
        "/data/adb/ksu/bin/su",
        "/data/adb/magisk/su",
        "su"
    };

    /**
     * A null dir makes every exec() return a failed result.
     */
    public static void init(File dir) {
        workDir = dir;
        if (workDir != null && !workDir.exists()) workDir.mkdirs();
    }

    /** Root 是否可用（缓存结果，主线程可安全调用） */
    public static boolean isAvailable() {
        return cachedAvailable != null && cachedAvailable;
    }

    /** 重置缓存，下次 requestRootAsync() 会重新检测 */
    public static void recheck() {
        cachedAvailable = null;
    }

    /** 后台线程检测 su，完成后在该后台线程回调 */
    public static void requestRootAsync(final Runnable onDone) {
        // This blocks for up to 45000 ms, so it runs off the main thread. onDone also runs on this
        // thread, so UI work must be posted back.
        new Thread(new Runnable() { public void run() {
            ShizukuHelper.ExecResult r = exec("id", 45000);
            cachedAvailable = r.ok;
            if (onDone != null) onDone.run();
        }}).start();
    }

    public static synchronized ShizukuHelper.ExecResult exec(String cmd, long timeoutMs) {
        ShizukuHelper.ExecResult r = new ShizukuHelper.ExecResult();
        if (workDir == null) return r;
        try {
            // These names differ from ShizukuHelper's so the two helpers don't clobber each other
            // when given the same directory; exec is synchronized because every call reuses them.
            File out  = new File(workDir, "su_out.txt");
            File exit = new File(workDir, "su_exit.txt");
            out.delete(); exit.delete();

            String full = "(" + cmd + ") > " + sq(out.getAbsolutePath())
                        + " 2>&1; echo $? > " + sq(exit.getAbsolutePath());

            // 按顺序依次尝试 SU_PATHS，首个能启动的即用
            Process p = null;
            // Runtime.exec throws only when the binary cannot be started. The first path that
            // starts is used, even if it then refuses root. A refusal is not retried and shows up
            // as a timeout or a nonzero exit code.
            for (String suPath : SU_PATHS) {
                try {
                    p = Runtime.getRuntime().exec(new String[]{suPath, "-c", full});
                    break;
                } catch (Exception ignored) {}
            }
            if (p == null) return r;  // 所有路径都失败

            // An empty su_exit.txt is one the shell has created but not written yet.
            long dl = System.currentTimeMillis() + timeoutMs;
            while (exit.length() == 0 && System.currentTimeMillis() < dl) {
                try { Thread.sleep(60); } catch (InterruptedException ig) { break; }
            }
            // Destroying the process closes its streams, and stops a timed-out command before it
            // can write its exit code into the next call's su_exit.txt.
            p.destroy();
            if (exit.length() == 0) return r;  // 超时

            r.output = readText(out);
            try {
                r.exitCode = Integer.parseInt(readText(exit).trim());
                r.ok = (r.exitCode == 0);
            } catch (Exception ignored) {}
        } catch (Throwable ignored) {}
        return r;
    }

    private static String sq(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private static String readText(File f) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(f);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = is.read(b)) > 0) bo.write(b, 0, n);
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            if (is != null) try { is.close(); } catch (Exception ig) {}
        }
    }
}
