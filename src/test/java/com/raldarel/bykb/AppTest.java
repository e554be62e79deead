package com.raldarel.bykb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as its launcher does and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> main;

    @Before
    public void grantStorage() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        SuHelper.recheck();
    }

    /** The launcher's intent for this app, started, with the background root check done. */
    protected MainActivity launch() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent start = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, start).setup();
        waitFor(SuHelper::isAvailable);
        idle();
        return main.get();
    }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until cond holds (background threads post their results there). */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        fail("timed out");
    }

    protected static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    /** Waits for a shown dialog whose title is title. */
    protected static Dialog dialog(String title) {
        waitFor(() -> dialog() != null && dialog().isShowing()
            && title.equals(text(dialog().findViewById(R.id.dlg_title))));
        return dialog();
    }

    protected static void click(Dialog d, int id) {
        assertNotNull(d.findViewById(id));
        d.findViewById(id).performClick();
        idle();
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    protected static String text(View v) { return ((TextView) v).getText().toString(); }

    protected static String toast() { return ShadowToast.getTextOfLatestToast(); }

    protected static File write(File f, byte[] data, long mtime) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        f.setLastModified(mtime);
        return f;
    }
}
