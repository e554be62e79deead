package com.raldarel.bykb;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Settings, the target apps' folders, and file work on them through the privilege that the
 * permission mode selects.
 */
public class FileUtils {

    public static final String PKG_KS      = "com.smile.gifmaker";
    public static final String PKG_KS_LITE = "com.kuaishou.nebula";
    public static final String PKG_QQ      = "com.tencent.mobileqq";
    public static final String PKG_WX      = "com.tencent.mm";
    public static final String PKG_DY      = "com.ss.android.ugc.aweme";

    // Shared storage, relative to Environment.getExternalStorageDirectory(); %s is the package.
    private static final String KS_MUSIC_DIR   = "Android/data/%s/files/music";
    private static final String KS_VOICE_DIR   = "Android/data/%s/files/voice";
    private static final String QQ_PTT_DIR     = "Android/data/" + PKG_QQ + "/Tencent/MobileQQ/%s/ptt";
    // Apps' private data, relative to Environment.getDataDirectory() (root only).
    private static final String KS_DM_VOICE_DIR = "data/%s/files/im_voice";
    private static final String WX_ACCOUNTS_DIR = "data/" + PKG_WX + "/MicroMsg";
    private static final String WX_VOICE_SUBDIR = "voice2";
    private static final String DY_COMMENT_DIR  = "data/" + PKG_DY + "/cache/comment_audio";
    private static final String DY_DM_DIR       = "data/" + PKG_DY + "/files/im_audio";

    private static final long TIMEOUT_MS = 30000L;

    private static Context appCtx;
    private static SharedPreferences prefs;

    public static void init(Context ctx) {
        appCtx = ctx.getApplicationContext();
        prefs  = appCtx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SuHelper.init(new File(appCtx.getFilesDir(), "su"));
    }

    // ── 设置 ──────────────────────────────────────────
    public static String getKsPackage() { return prefs.getString("ks_package", PKG_KS); }
    public static void setKsPackage(String pkg) { prefs.edit().putString("ks_package", pkg).apply(); }
    public static boolean isQQ() { return PKG_QQ.equals(getKsPackage()); }
    public static boolean isWX() { return PKG_WX.equals(getKsPackage()); }
    public static boolean isDY() { return PKG_DY.equals(getKsPackage()); }

    /** 0 自动, 1 Root, 2 Shizuku */
    public static int getPermMode() { return prefs.getInt("perm_mode", 0); }
    public static void setPermMode(int mode) { prefs.edit().putInt("perm_mode", mode).apply(); }

    public static boolean isDmMode() { return "dm".equals(prefs.getString("work_mode", "comment")); }
    public static void setWorkMode(String mode) { prefs.edit().putString("work_mode", mode).apply(); }

    public static String getQqNumber() { return prefs.getString("qq_number", ""); }
    public static void setQqNumber(String qq) { prefs.edit().putString("qq_number", qq).apply(); }

    /** The privilege that the permission mode selects is usable now. */
    public static boolean isHighPrivilege() {
        int mode = getPermMode();
        if (mode == 1) return SuHelper.isAvailable();
        if (mode == 2) return ShizukuHelper.isReady();
        return SuHelper.isAvailable() || ShizukuHelper.isReady();
    }

    // ── 目录 ──────────────────────────────────────────
    private static String ext(String rel) {
        return new File(Environment.getExternalStorageDirectory(), rel).getAbsolutePath();
    }

    private static File data(String rel) {
        return new File(Environment.getDataDirectory(), rel);
    }

    public static String musicDir() { return ext(String.format(KS_MUSIC_DIR, getKsPackage())); }

    /** The music cache of whichever Kuaishou package is installed, null when neither is. */
    public static String dynamicKsMusicDir(Context ctx) {
        for (String pkg : new String[]{PKG_KS, PKG_KS_LITE}) {
            try {
                ctx.getPackageManager().getPackageInfo(pkg, 0);
                return ext(String.format(KS_MUSIC_DIR, pkg));
            } catch (Exception ignored) {}
        }
        return null;
    }

    public static String voiceDir() { return ext(String.format(KS_VOICE_DIR, getKsPackage())); }

    public static String qqPttDir() { return ext(String.format(QQ_PTT_DIR, getQqNumber())); }

    public static File findDmVoiceFile() { return latestFile(data(String.format(KS_DM_VOICE_DIR, getKsPackage()))); }

    public static File findDyCommentVoiceFile() { return latestFile(data(DY_COMMENT_DIR)); }

    public static File findDyDmVoiceFile() { return latestFile(data(DY_DM_DIR)); }

    /** Newest voice file in the voice2 folders of all WeChat accounts. */
    public static File findWxVoiceFile() {
        return newest(ShizukuHelper.sq(data(WX_ACCOUNTS_DIR).getAbsolutePath()) + "/*/" + WX_VOICE_SUBDIR);
    }

    /** Newest regular file under dir, sub-folders included; null when there is none. */
    public static File latestFile(File dir) {
        if (dir == null) return null;
        return newest(ShizukuHelper.sq(dir.getAbsolutePath()));
    }

    /** dirs: shell words, globs allowed; the newest regular file under them by modification time. */
    private static File newest(String dirs) {
        ShizukuHelper.ExecResult r = exec("find " + dirs
            + " -type f -exec stat -c '%Y %n' {} + 2>/dev/null | sort -n | tail -n 1");
        String line = r.output.trim();
        int sp = line.indexOf(' ');
        if (!r.ok || sp < 0) return null;
        return new File(line.substring(sp + 1));
    }

    // ── 文件操作 ──────────────────────────────────────
    /** Every file in dir gets the ".mp3" ending it lacks; returns the file names, sorted. */
    public static String[] renameAllToMp3(File dir) {
        ShizukuHelper.ExecResult r = exec("cd " + ShizukuHelper.sq(dir.getAbsolutePath()) + " || exit 1;"
            + " for f in *; do [ -f \"$f\" ] || continue; case \"$f\" in *.mp3) ;; *) mv -f \"$f\" \"$f.mp3\";; esac; done;"
            + " for f in *.mp3; do [ -f \"$f\" ] && echo \"$f\"; done; true");
        ArrayList<String> names = new ArrayList<String>();
        if (r.ok) for (String n : r.output.split("\n")) if (n.length() > 0) names.add(n);
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    private static File localDir() {
        File d = new File(appCtx.getCacheDir(), "local");
        d.mkdirs();
        return d;
    }

    /** A copy in the app's own cache folder, cleared of earlier copies first. */
    public static File copyToLocal(File src) {
        File[] old = localDir().listFiles();
        if (old != null) for (File f : old) f.delete();
        return cacheToLocalNoClear(src, src.getName());
    }

    /** A copy in the app's own cache folder under name, clearing nothing. */
    public static File cacheToLocalNoClear(File src, String name) {
        File dst = new File(localDir(), name);
        ShizukuHelper.ExecResult r = exec("cp -f " + ShizukuHelper.sq(src.getAbsolutePath())
            + " " + ShizukuHelper.sq(dst.getAbsolutePath()) + " && chmod 666 " + ShizukuHelper.sq(dst.getAbsolutePath()));
        return r.ok && dst.exists() ? dst : null;
    }

    /** src's content takes target's place, under target's name (target keeps its owner); src is read whole first. */
    public static boolean moveReplace(File src, File target) {
        String read = ShizukuHelper.sq(target.getAbsolutePath() + ".tmp");
        return exec("cp -f " + ShizukuHelper.sq(src.getAbsolutePath()) + " " + read
            + " && cat " + read + " > " + ShizukuHelper.sq(target.getAbsolutePath())
            + "; r=$?; rm -f " + read + "; [ $r = 0 ]").ok;
    }

    public static boolean deleteFile(File f) {
        return exec("rm " + ShizukuHelper.sq(f.getAbsolutePath())).ok;
    }

    /** {name, "1" for a folder else "0"} per entry, folders first, then by name; null when unreadable. */
    public static ArrayList<String[]> listDirEntries(File dir) {
        ShizukuHelper.ExecResult r = exec("ls -1p " + ShizukuHelper.sq(dir.getAbsolutePath()));
        if (!r.ok) return null;
        ArrayList<String[]> list = new ArrayList<String[]>();
        for (String n : r.output.split("\n")) {
            if (n.length() == 0) continue;
            boolean isDir = n.endsWith("/");
            list.add(new String[]{isDir ? n.substring(0, n.length() - 1) : n, isDir ? "1" : "0"});
        }
        Collections.sort(list, (a, b) -> !a[1].equals(b[1]) ? b[1].compareTo(a[1]) : a[0].compareTo(b[0]));
        return list;
    }

    /** The content behind uri written to a file of the app's own. */
    public static boolean copyUriToLocalFile(Context ctx, Uri uri, File dst) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = ctx.getContentResolver().openInputStream(uri);
            fos = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (is != null) try { is.close(); } catch (Exception ig) {}
            if (fos != null) try { fos.close(); } catch (Exception ig) {}
        }
    }

    /** The content behind uri written to a file in another app's folder. */
    public static boolean copyUriToFile(Context ctx, Uri uri, File dst) {
        File tmp = new File(localDir(), "uri_" + System.currentTimeMillis());
        boolean ok = copyUriToLocalFile(ctx, uri, tmp) && moveReplace(tmp, dst);
        tmp.delete();
        return ok;
    }

    // ── 执行 ──────────────────────────────────────────
    /** Runs cmd as root or through Shizuku as the permission mode selects, else with the app's own rights. */
    private static ShizukuHelper.ExecResult exec(String cmd) {
        int mode = getPermMode();
        if (mode == 1 || (mode == 0 && SuHelper.isAvailable())) return SuHelper.exec(cmd, TIMEOUT_MS);
        if (mode == 2 || (mode == 0 && ShizukuHelper.isReady())) return ShizukuHelper.exec(cmd, TIMEOUT_MS);
        ShizukuHelper.ExecResult r = new ShizukuHelper.ExecResult();
        try {
            Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            InputStream is = p.getInputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = is.read(b)) > 0) bo.write(b, 0, n);
            r.exitCode = p.waitFor();
            r.output = new String(bo.toByteArray(), "UTF-8");
            r.ok = r.exitCode == 0;
        } catch (Exception ignored) {}
        return r;
    }
}
