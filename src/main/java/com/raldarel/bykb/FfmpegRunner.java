package com.raldarel.bykb;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FfmpegRunner {

    /**
     * Set only after the binary and loader have had their permissions applied, so a non-null value
     * marks a usable runtime.
     */
    private static volatile File runtimeDir;

    // The archive may unpack either directly into dir or into a nested "ffrt" folder.
    private static File resolveBase(File dir) {
        if (new File(dir, "ffmpeg").exists()) return dir;
        File ffrt = new File(dir, "ffrt");
        if (new File(ffrt, "ffmpeg").exists()) return ffrt;
        return null;
    }

    public static synchronized File ensureRuntime(Context ctx) {
        // The file is checked again because the app's files directory can be cleared while the
        // cached value survives.
        if (runtimeDir != null && new File(runtimeDir, "ffmpeg").exists()) {
            return runtimeDir;
        }
        File targetDir = new File(ctx.getFilesDir(), "ffrt");
        File base = resolveBase(targetDir);
        // The archive is extracted only when neither layout already holds ffmpeg. Any earlier
        // extraction that kept ffmpeg finished, and is reused as it stands.
        if (base == null) {
            ZipInputStream zis = null;
            try {
                zis = new ZipInputStream(ctx.getAssets().open("ffrt.zip"));
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    File outFile = new File(targetDir, entry.getName());
                    if (entry.isDirectory()) {
                        outFile.mkdirs();
                    } else {
                        outFile.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(outFile);
                        try {
                            byte[] buf = new byte[8192];
                            int len;
                            while ((len = zis.read(buf)) > 0) fos.write(buf, 0, len);
                        } finally { fos.close(); }
                    }
                }
            } catch (Exception e) {
                // Any extraction failure removes the ffmpeg written so far, returns null and leaves
                // runtimeDir unset, so the next call extracts again.
                File partial = resolveBase(targetDir);
                if (partial != null) new File(partial, "ffmpeg").delete();
                return null;
            } finally {
                if (zis != null) try { zis.close(); } catch (Exception ignored) {}
            }
        }
        // Resolved again because the archive may have unpacked into a nested "ffrt" folder.
        base = resolveBase(targetDir);
        if (base == null) return null;
        // Permissions are granted to the owner only.
        new File(base, "ffmpeg").setExecutable(true, true);
        new File(base, "ffmpeg").setReadable(true, true);
        new File(base, "ld.so").setExecutable(true, true);
        new File(base, "ld.so").setReadable(true, true);
        runtimeDir = base;
        return base;
    }

    // Wraps s in single quotes for the shell, escaping embedded single quotes.
    private static String sq(String s) {
        // For example, it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    public static boolean convertToAmr(Context ctx, String inputPath, String outputPath) {
        File rt = ensureRuntime(ctx);
        if (rt == null || !new File(rt, "ffmpeg").exists()) return false;
        // ffmpeg is started through the bundled ld.so with lib as its library path. Every path is
        // quoted because it can contain spaces or quotes.
        String cmd = sq(new File(rt, "ld.so").getAbsolutePath())
                + " --library-path " + sq(new File(rt, "lib").getAbsolutePath())
                + " " + sq(new File(rt, "ffmpeg").getAbsolutePath())
                + " -y -i " + sq(inputPath)
                + " -ar 8000 -ac 1 -c:a libopencore_amrnb -b:a 12.2k "
                + sq(outputPath);
        // The timeout is 120000 ms, which is two minutes. A null result counts as failure.
        ShizukuHelper.ExecResult result = SuHelper.exec(cmd, 120000L);
        return result != null && result.ok;
    }
}
