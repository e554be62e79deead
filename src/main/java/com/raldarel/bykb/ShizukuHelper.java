package com.raldarel.bykb;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicReference;

import rikka.shizuku.Shizuku;

/**
 * Shared Shizuku connection state. The flags are updated from the Shizuku listeners and by
 * refresh(), and are read by isReady() and exec().
 */
public class ShizukuHelper {

    public static final int REQ_CODE = 8200;

    private static boolean binderReady  = false;
    private static boolean permGranted  = false;
    private static File workDir;

    private static final Shizuku.OnBinderReceivedListener BINDER_LISTENER =
        new Shizuku.OnBinderReceivedListener() {
            @Override public void onBinderReceived() {
                binderReady = true;
                // Any failure during the check counts as not granted.
                try { permGranted = Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED; }
                catch (Throwable ignored) { permGranted = false; }
            }
        };

    private static final Shizuku.OnBinderDeadListener DEAD_LISTENER =
        new Shizuku.OnBinderDeadListener() {
            @Override public void onBinderDead() {
                binderReady = false;
                permGranted = false;
            }
        };

    /**
     * 注册监听、准备目录。
     */
    public static void init(Activity act) {
        try {
            workDir = new File(act.getExternalFilesDir(null), "shizuku");
            if (!workDir.exists()) workDir.mkdirs();
            // The sticky variant also fires at once if the binder already arrived, so the state is
            // filled even when init runs after Shizuku connected.
            Shizuku.addBinderReceivedListenerSticky(BINDER_LISTENER);
            Shizuku.addBinderDeadListener(DEAD_LISTENER);
        } catch (Throwable ignored) {}
    }

    /** Binder 是否就绪 */
    public static boolean isBinderReady() { return binderReady; }

    /** Binder 就绪且权限已授予 */
    public static boolean isReady() { return isBinderReady() && permGranted; }

    /**
     * 重新检测 Binder 与权限状态。
     */
    public static void refresh() {
        try { binderReady = Shizuku.pingBinder(); } catch (Throwable e) { binderReady = false; }
        if (binderReady) {
            try { permGranted = Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED; }
            catch (Throwable e) { permGranted = false; }
        } else {
            permGranted = false;
        }
    }

    public static boolean canRequest() {
        if (!binderReady) return false;
        // Servers older than version 11 cannot take Shizuku.requestPermission, so for them this
        // returns false.
        try { return Shizuku.getVersion() >= 11; } catch (Throwable e) { return false; }
    }

    public static void requestPermission(Activity act) {
        if (!canRequest()) {
            Toast.makeText(act, "Shizuku服务未连接，请先启动Shizuku", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
                permGranted = true;
                Toast.makeText(act, "Shizuku已授权", Toast.LENGTH_SHORT).show();
            } else {
                // Shizuku answers through its own listener, not the activity's permission callback,
                // so the answer is handed on to the activity that asked.
                Shizuku.addRequestPermissionResultListener(new Shizuku.OnRequestPermissionResultListener() {
                    @Override public void onRequestPermissionResult(int code, int result) {
                        Shizuku.removeRequestPermissionResultListener(this);
                        act.onRequestPermissionsResult(code, new String[0], new int[]{result});
                    }
                });
                Shizuku.requestPermission(REQ_CODE);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Only the first grant result is read. A null or empty array counts as denied.
     */
    public static void onPermissionResult(int[] grantResults) {
        permGranted = (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The defaults (ok false, exitCode -1, empty output) are what callers get on any failure or
     * timeout.
     */
    public static class ExecResult {
        public boolean ok;
        public int     exitCode = -1;
        public String  output   = "";
    }

    /**
     * 文件方案：命令输出重定向到文件，再读文件。
     */
    public static synchronized ExecResult exec(final String cmd, long timeoutMs) {
        // Synchronized because every call reuses the same out.txt and exit.txt, so two commands
        // running at once would overwrite each other's results.
        ExecResult r = new ExecResult();
        if (!isReady() || workDir == null) return r;
        try {
            File out  = new File(workDir, "out.txt");
            File exit = new File(workDir, "exit.txt");
            // Leftover files from an earlier run would end the wait immediately. Deleting them
            // first makes the exit code in exit.txt belong to this command.
            out.delete(); exit.delete();
            // Example: cmd "ls" becomes (ls) > '.../out.txt' 2>&1; echo $? > '.../exit.txt'.
            // stdout and stderr are both captured, and exit.txt is written only after the command
            // ends.
            final String full = "(" + cmd + ") > " + sq(out.getAbsolutePath())
                + " 2>&1; echo $? > " + sq(exit.getAbsolutePath());
            // Completion is detected only by polling for the exit code in exit.txt; the process
            // handle is kept so that it can be destroyed afterwards.
            final AtomicReference<Process> proc = new AtomicReference<Process>();
            new Thread(new Runnable() { public void run() {
                try { proc.set(Shizuku.newProcess(new String[]{"sh","-c",full}, null, null)); }
                catch (Throwable ig) {}
            }}).start();
            // Polls every 60 ms until the deadline. An interrupt stops the wait early. An empty
            // exit.txt is one the shell has created but not written yet.
            long dl = System.currentTimeMillis() + timeoutMs;
            while (exit.length() == 0 && System.currentTimeMillis() < dl) {
                try { Thread.sleep(60); } catch (InterruptedException ig) { break; }
            }
            // Destroying the process releases it, and stops a timed-out command before it can
            // write its exit code into the next call's exit.txt.
            if (proc.get() != null) proc.get().destroy();
            if (exit.length() == 0) return r;
            r.output = readText(out);
            try {
                r.exitCode = Integer.parseInt(readText(exit).trim());
                r.ok = (r.exitCode == 0);
            } catch (Exception ig) {}
        } catch (Throwable ignored) {}
        return r;
    }

    /**
     * Quoting for sh: each ' becomes '\'', so a'b turns into 'a'\''b'.
     */
    static String sq(String s) { return "'" + s.replace("'", "'\\''") + "'"; }

    /**
     * Decodes as UTF-8 and returns "" on any read error.
     */
    private static String readText(File f) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(f);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n;
            while ((n = is.read(b)) > 0) bo.write(b, 0, n);
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Exception e) { return ""; }
        finally { if (is != null) try { is.close(); } catch (Exception ig) {} }
    }
}
