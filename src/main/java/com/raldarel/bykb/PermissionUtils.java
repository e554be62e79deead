/*
 * Asks for shared-storage access at most once per process. On Android 11 and later it opens the
 * all-files-access settings page for this package, and the general list page if that fails. On
 * older versions it requests read and write storage at runtime. The static flag stops a refusal
 * from reopening the request each time ensure runs, for example on every resume.
 */
package com.raldarel.bykb;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

/**
 * Shared-storage access: asked for once per launch, so that a refusal does not bring the request
 * back on every resume.
 */
public class PermissionUtils {

    public static final int REQ_STORAGE = 8100;

    /**
     * Set just before a request goes out and never reset here, so it lasts until the process ends.
     */
    private static boolean asked = false;

    public static void ensure(Activity act) {
        if (asked) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) return;
            asked = true;
            try {
                act.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + act.getPackageName())));
            } catch (Exception e) {
                act.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        } else if (act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            asked = true;
            act.requestPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
        }
    }
}
