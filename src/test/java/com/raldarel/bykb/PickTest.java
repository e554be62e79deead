/*
 * Drives the pick screen from the main screen. For each target and scene mode, the test writes an
 * older and a newer voice file into the folder that mode uses and checks that the newer one is
 * recorded. It then works the file browser started by the 自选文件 choice: folders, the up row, the
 * back key and QQ's jump row. The test hands the browser's result back to the pick screen itself.
 * The replaced voice file must then hold the chosen content, or an AMR conversion for WeChat, and
 * the main screen must show one success toast.
 */
package com.raldarel.bykb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The pick screen and its file browser, from the main screen's pick button. */
public class PickTest extends AppTest {

    /**
     * Fixed modification time in milliseconds; each newer file is stamped one second later.
     */
    private static final long T = 1_700_000_000_000L;
    private static final File SDCARD = new File("/storage/emulated/0");
    private static final File TEST_DIR = new File(SDCARD, "bykb-test");
    /**
     * QQ's received-files folder, where the browser's jump row leads.
     */
    private static final File QQ_RECV = new File(SDCARD, "Android/data/com.tencent.mobileqq/Tencent/QQfile_recv");

    private PickMusicActivity p;
    private ActivityController<FileBrowserActivity> browser;
    private Intent browserIntent;

    @After
    public void removeSharedStorage() throws Exception {
        // The base class clears only the data folder, so without this, files written to shared
        // storage would carry over into the next test.
        new ProcessBuilder("rm", "-rf", TEST_DIR.getPath(), new File(SDCARD, "Android").getPath()).start().waitFor();
    }

    /** 自选文件 on the source choice opens the browser, as the system starts it. */
    private FileBrowserActivity openBrowser() {
        click(dialog("选择替换方式"), R.id.dlg_choice_a);
        ShadowActivity.IntentForResult req = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(FileBrowserActivity.class.getName(), req.intent.getComponent().getClassName());
        // The browser starts at the root of shared storage, given with a trailing slash.
        assertEquals("/storage/emulated/0/", req.intent.getStringExtra("init_dir"));
        browserIntent = req.intent;
        browser = Robolectric.buildActivity(FileBrowserActivity.class, req.intent).setup();
        return browser.get();
    }

    private ListView files() { return browser.get().findViewById(R.id.lv_files); }

    private String row(int pos) {
        return text(files().getAdapter().getView(pos, null, files()).findViewById(R.id.tv_name));
    }

    /** Waits until the browser lists path, with first as its first row. */
    private void showing(String path, String first) {
        waitFor(() -> path.equals(text(browser.get().findViewById(R.id.tv_path)))
            && files().getCount() > 0 && row(0).equals(first));
    }

    private void enter(String name) {
        for (int i = 0; i < files().getCount(); i++) if (row(i).equals(name)) clickRow(files(), i);
    }

    /** The browser's result handed back to the pick screen. */
    private void returnToPick() {
        ShadowActivity b = shadowOf(browser.get());
        assertEquals(Activity.RESULT_OK, b.getResultCode());
        // Delivers the browser's recorded result code and intent to the pick screen under the
        // original request, as the system would on return.
        shadowOf(p).receiveResult(browserIntent, b.getResultCode(), b.getResultIntent());
    }

    @Test
    public void voiceFileIsFoundForEveryTarget() throws Exception {
        launch();
        FileUtils.setQqNumber("10001");
        String[][] cases = {
            {"com.smile.gifmaker", "comment", "Android/data/com.smile.gifmaker/files/voice/%s.aac"},
            {"com.smile.gifmaker", "dm", "data/com.smile.gifmaker/files/im_voice/%s.amr"},
            {"com.tencent.mobileqq", "comment", "Android/data/com.tencent.mobileqq/Tencent/MobileQQ/10001/ptt/%s.slk"},
            {"com.tencent.mm", "comment", "data/com.tencent.mm/MicroMsg/acc/voice2/%s.amr"},
            {"com.ss.android.ugc.aweme", "comment", "data/com.ss.android.ugc.aweme/cache/comment_audio/%s.m4a"},
            {"com.ss.android.ugc.aweme", "dm", "data/com.ss.android.ugc.aweme/files/im_audio/%s.m4a"},
        };
        for (String[] c : cases) {
            FileUtils.setKsPackage(c[0]);
            FileUtils.setWorkMode(c[1]);
            // Paths under data/ are apps' private folders and are reached through root. The other
            // paths are in shared storage.
            File base = c[2].startsWith("data/") ? data("") : ext("");
            write(new File(base, String.format(c[2], "old")), "x".getBytes(), T);
            // The newer file is one second later, so the find, stat and sort pipeline in
            // FileUtils.newest must choose it over the older one.
            write(new File(base, String.format(c[2], "new")), "y".getBytes(), T + 1000);
            p = open(R.id.btn_pick, PickMusicActivity.class);
            // Only the Kuaishou comment-voice case shows a 请确认 dialog before the source choice.
            if (c[2].contains("/voice/")) click(dialog("请确认"), R.id.dlg_pos);
            dialog("选择替换方式");
            String status = text(p.findViewById(R.id.tv_status));
            // The status must start with 已记录 and end with the newer file's name. For the first
            // case, %s.aac formatted with new gives new.aac.
            assertTrue(c[0] + " " + status, status.startsWith("已记录") && status.endsWith(String.format(new File(c[2]).getName(), "new")));
        }
    }

    @Test
    public void browserNavigatesAndTheChosenFileReplacesTheVoice() throws Exception {
        launch();
        File voice = write(ext("Android/data/com.smile.gifmaker/files/voice/v.aac"), "v".getBytes(), T);
        write(new File(TEST_DIR, "b.mp3"), "B".getBytes(), T);
        write(new File(TEST_DIR, "a.mp3"), "A".getBytes(), T);
        new File(TEST_DIR, "sub").mkdirs();
        p = open(R.id.btn_pick, PickMusicActivity.class);
        click(dialog("请确认"), R.id.dlg_pos);
        FileBrowserActivity b = openBrowser();
        showing("/storage/emulated/0", "bykb-test");
        // Tapping replace with no file chosen only shows a toast.
        click(b, R.id.btn_replace);
        assertEquals("请先点击选择一个文件", toast());

        enter("bykb-test");
        // Below the storage root the first row is the up row, so real entries start at row 1.
        showing(TEST_DIR.getPath(), "返回上一级");
        assertEquals("sub", row(1));                        // folders first, then files by name
        assertEquals("a.mp3", row(2));
        clickRow(files(), 1);
        showing(new File(TEST_DIR, "sub").getPath(), "返回上一级");
        clickRow(files(), 0);                               // up row
        showing(TEST_DIR.getPath(), "返回上一级");
        b.onBackPressed();                                  // back key: up one level
        showing("/storage/emulated/0", "bykb-test");
        enter("bykb-test");
        showing(TEST_DIR.getPath(), "返回上一级");
        clickRow(files(), 3);                               // b.mp3
        // The chosen row shows its check mark.
        assertEquals(View.VISIBLE, files().getAdapter().getView(3, null, files()).findViewById(R.id.tv_check).getVisibility());
        click(b, R.id.btn_replace);
        // The browser returns the chosen file's path in the file_path extra.
        assertEquals(new File(TEST_DIR, "b.mp3").getPath(), shadowOf(b).getResultIntent().getStringExtra("file_path"));
        returnToPick();
        waitFor(p::isFinishing);
        // The Kuaishou voice file now holds b.mp3's content, written over it in place.
        assertEquals("B", new String(Files.readAllBytes(voice.toPath())));
        assertSuccessToastOnce();
    }

    @Test
    public void qqJumpRowEmptyFolderAndWeChatFileBecomesAmr() throws Exception {
        launch();
        target(R.id.dlg_choice_c);
        FileUtils.setQqNumber("10001");
        write(ext("Android/data/com.tencent.mobileqq/Tencent/MobileQQ/10001/ptt/v.slk"), "v".getBytes(), T);
        write(new File(QQ_RECV, "recv.mp3"), "R".getBytes(), T);
        p = open(R.id.btn_pick, PickMusicActivity.class);
        openBrowser();
        // For a QQ target, the first row at the storage root is the jump row.
        showing("/storage/emulated/0", "QQ缓存路径一键跳转");
        clickRow(files(), 0);
        showing(QQ_RECV.getPath(), "返回上一级");
        // The jump row appears again inside the folder it leads to, right after the up row.
        assertEquals("QQ缓存路径一键跳转", row(1));
        assertEquals("recv.mp3", row(2));

        File empty = new File(p.getCacheDir(), "empty");     // outside shared storage: no up row
        empty.mkdirs();
        FileBrowserActivity b = Robolectric.buildActivity(FileBrowserActivity.class,
            new Intent().putExtra("init_dir", empty.getPath())).setup().get();
        // A folder with no entries shows the empty-state view instead of rows.
        waitFor(() -> b.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        b.onBackPressed();                                  // at the top the back key closes
        assertTrue(b.isFinishing());

        // The main screen returns to the front before the target is switched to WeChat.
        main.resume();
        target(R.id.dlg_choice_d);
        File voice = write(data("data/com.tencent.mm/MicroMsg/acc/voice2/v.amr"), "v".getBytes(), T);
        write(new File(TEST_DIR, "tone.wav"), wav(1), T);
        p = open(R.id.btn_pick, PickMusicActivity.class);
        openBrowser();
        // With no jump row for WeChat, the first row is the Android folder, which sorts before
        // bykb-test.
        showing("/storage/emulated/0", "Android");
        enter("bykb-test");
        showing(TEST_DIR.getPath(), "返回上一级");
        clickRow(files(), 1);                               // tone.wav after the up row
        click(browser.get(), R.id.btn_replace);
        returnToPick();
        waitFor(p::isFinishing);
        // For WeChat the chosen WAV is converted before replacing. The one-second tone gives about
        // 1.0 s of AMR, counting 32 bytes per 20 ms frame.
        assertEquals(1.0, amrSeconds(voice), 0.1);
        assertSuccessToastOnce();
    }
}
