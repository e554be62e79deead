package com.raldarel.bykb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        SuHelper.recheck();
        try {
            new ProcessBuilder("rm", "-rf", data("data").getPath()).start().waitFor();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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

    /** Chooses the target app on the main screen: dlg_choice_a (Kuaishou) to dlg_choice_e (Douyin). */
    protected void target(int choice) {
        click(main.get(), R.id.tv_target);
        click(dialog("选择目标应用"), choice);
    }

    /** Taps a main-screen button and starts the screen it opens, as the system would. */
    protected <T extends Activity> T open(int button, Class<T> screen) {
        if (dialog() != null) dialog().dismiss();          // the last screen's dialog is gone with it
        click(main.get(), button);
        Intent next;
        do next = shadowOf(main.get()).getNextStartedActivity();
        while (!screen.getName().equals(next.getComponent().getClassName()));
        main.pause();
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The child screen closed: the main screen comes back and shows the success toast, once. */
    protected void assertSuccessToastOnce() {
        int before = ShadowToast.shownToastCount();
        main.resume();
        assertEquals(before + 1, ShadowToast.shownToastCount());
        assertEquals("已自动替换成功！", text(ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)));
        int shown = ShadowToast.shownToastCount();
        main.pause().resume();
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    /** The replace screen's confirm button and its dialog; the screen then closes. */
    protected static void confirmReplace(Activity r) {
        click(r, R.id.btn_confirm);
        click(dialog("确认替换"), R.id.dlg_pos);
        waitFor(r::isFinishing);
    }

    protected static void clickRow(ListView lv, int pos) {
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        idle();
    }

    /** Text of a status view once it starts with prefix. */
    protected static String status(Activity a, int id, String prefix) {
        waitFor(() -> text(a.findViewById(id)).startsWith(prefix));
        return text(a.findViewById(id));
    }

    protected static File ext(String rel) { return new File(Environment.getExternalStorageDirectory(), rel); }

    protected static File data(String rel) { return new File(Environment.getDataDirectory(), rel); }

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

    /** A document provider, as the system's file picker hands out: serves the files of Docs.dir. */
    public static class Docs extends ContentProvider {
        static File dir;

        /** content://docs/NAME for a file of dir, registered as the picker's provider. */
        static Uri uri(File f) {
            dir = f.getParentFile();
            Robolectric.setupContentProvider(Docs.class, "docs");
            return Uri.parse("content://docs/" + Uri.encode(f.getName()));
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{u.getLastPathSegment()});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, u.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A mono 16-bit WAV of a tone, seconds long. */
    protected static byte[] wav(double seconds) {
        int rate = 16000, n = (int) (rate * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / rate)));
        return b.array();
    }

    /** Seconds of audio in an AMR-NB file at 12.2 kbit/s (20 ms frames of 32 bytes), after its header. */
    protected static double amrSeconds(File f) throws Exception {
        byte[] d = Files.readAllBytes(f.toPath());
        assertEquals("#!AMR\n", new String(d, 0, 6, "ISO-8859-1"));
        return (d.length - 6) / 32 * 0.02;
    }

    protected static File write(File f, byte[] data, long mtime) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        f.setLastModified(mtime);
        return f;
    }
}
