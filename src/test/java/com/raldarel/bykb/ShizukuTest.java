/*
 * Checks that with no root the app connects to a Shizuku server started in the test, asks for and
 * gets its permission, and switches to the Shizuku permission mode. It then runs the replace
 * screen's rename, delete and replace through that server. It ends by calling ShizukuHelper.exec
 * directly, checking a timeout and that a later command still returns its own exit code and
 * output.
 */
package com.raldarel.bykb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import stubs.ShizukuServer;

/** Jobs through Shizuku, with the stand-in server (stubs/) and no root. */
public class ShizukuTest extends AppTest {

    /**
     * Drops the server's binder after each test and runs pending main-looper work so the app sees
     * it gone.
     */
    @After
    public void stopShizuku() {
        ShizukuServer.stop("com.raldarel.bykb");
        idle();
    }

    @Test
    public void statusLinePermissionModeAndReplaceGoThroughShizuku() throws Exception {
        MainActivity a = launch();
        // The recheck runs with no root, so the status line and later jobs must go through
        // Shizuku.
        SuHelper.recheck();                                // no root
        ShizukuServer.start("com.raldarel.bykb");
        // Pause and resume make the screen refresh its status line after the server appears.
        main.pause().resume();
        assertEquals("Shizuku：已连接，尚未授权 —— 点此授权", text(a.findViewById(R.id.tv_shizuku)));
        click(a, R.id.tv_shizuku);                         // requests; the user allows in Shizuku's dialog
        waitFor(() -> "Shizuku授权成功".equals(toast()));
        assertEquals("Shizuku：已连接并授权（adb权限模式）", text(a.findViewById(R.id.tv_shizuku)));

        click(a, R.id.tv_perm);
        click(dialog("选择权限模式"), R.id.dlg_choice_c);
        // Choice c sets permission mode 2, shown as 权限:Shizuku.
        assertEquals(2, FileUtils.getPermMode());
        assertEquals("权限:Shizuku", text(a.findViewById(R.id.tv_perm)));

        File music = ext("Android/data/com.smile.gifmaker/files/music");
        write(new File(music, "a"), "A".getBytes(), 0);
        write(new File(music, "b"), "B".getBytes(), 0);
        File voice = write(ext("Android/data/com.smile.gifmaker/files/voice/v.aac"), "v".getBytes(), 0);
        ReplaceMusicActivity r = open(R.id.btn_replace, ReplaceMusicActivity.class);
        click(dialog("请确认"), R.id.dlg_pos);
        ListView list = r.findViewById(R.id.lv_music);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getCount());
        // a is already renamed to a.mp3 once the list shows, with the file work done through
        // Shizuku.
        assertTrue(new File(music, "a.mp3").exists());
        clickRow(list, 0);
        click(r, R.id.btn_delete);
        click(dialog("删除确认"), R.id.dlg_pos);
        waitFor(() -> list.getCount() == 1);
        assertFalse(new File(music, "a.mp3").exists());
        clickRow(list, 0);
        confirmReplace(r);
        assertEquals("B", new String(Files.readAllBytes(voice.toPath())));
        assertTrue(new File(a.getExternalFilesDir(null), "shizuku/exit.txt").exists());   // ShizukuHelper.exec ran them
        assertFalse(SuHelper.isAvailable());

        // sleep 1 with a 500 ms limit times out, so the result is not ok.
        assertFalse(ShizukuHelper.exec("sleep 1", 500).ok);                    // timed out: stopped
        // The next command, run after the stopped one, still reports its own exit code 3 and only
        // its own output.
        ShizukuHelper.ExecResult next = ShizukuHelper.exec("sleep 2; echo next; exit 3", 10000);
        assertEquals(3, next.exitCode);
        assertEquals("next\n", next.output);
    }
}
