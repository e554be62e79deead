/*
 * Drives the replace screen end to end under Robolectric. Each test lays out music and voice files
 * under the target app's folders, opens ReplaceMusicActivity from the main screen and walks its
 * dialogs. It then picks a list row and checks which file on disk ends up holding the music's
 * bytes. File ages come from the timestamp passed to write, which decides which voice file counts
 * as newest. Durations and playback come from Robolectric's media shadows, registered before the
 * screen reads them.
 */
package com.raldarel.bykb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.media.MediaMetadataRetriever;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The replace screen, from the main screen's replace button. */
public class ReplaceTest extends AppTest {

    /**
     * Base timestamp in milliseconds for the files written; a file written with T plus an offset
     * is the newer one, and the tests expect the screen to pick it.
     */
    private static final long T = 1_700_000_000_000L;

    private ReplaceMusicActivity r;

    private ListView list() { return r.findViewById(R.id.lv_music); }

    /**
     * Builds a fresh row view with no recycled view and reads one TextView from it, so it sees
     * what the adapter shows at pos even if that row is not laid out on screen.
     */
    private String row(int pos, int id) { return text(list().getAdapter().getView(pos, null, list()).findViewById(id)); }

    @Test
    public void kuaishouCommentVoiceListPreviewDeleteAndReplace() throws Exception {
        launch();
        File music = ext("Android/data/com.smile.gifmaker/files/music");
        // The names a and c.m4a are expected back as a.mp3 and c.m4a.mp3, both in the list and on
        // disk, so the screen renames them when it loads the folder.
        write(new File(music, "a"), "AAA".getBytes(), T);
        write(new File(music, "b.mp3"), "BBB".getBytes(), T);
        write(new File(music, "c.m4a"), "CCC".getBytes(), T);
        List<DataSource> played = new ArrayList<>();
        // Every DataSource handed to a MediaPlayer is recorded so the test can check which file
        // the preview played; each reports 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(1000, 0); });
        File local = new File(main.get().getCacheDir(), "local");
        // Row 0's duration is expected from a copy named p0.mp3 in the cache's local folder;
        // 185000 ms is 185 s, shown as 03:05.
        ShadowMediaMetadataRetriever.addMetadata(new File(local, "p0.mp3").getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");

        r = open(R.id.btn_replace, ReplaceMusicActivity.class);
        click(dialog("请确认"), R.id.dlg_neg);                        // 否: not recorded yet
        click(dialog("提示"), R.id.dlg_pos);                           // 我已发送, but there is none
        // With no voice file yet, the 我已发送 path reports 未检测到语音文件 and stays on a 提示 dialog, which
        // is clicked again once files exist.
        assertTrue(text(dialog("提示").findViewById(R.id.dlg_msg)).startsWith("未检测到语音文件"));
        File voice = ext("Android/data/com.smile.gifmaker/files/voice");
        write(new File(voice, "old.aac"), "old".getBytes(), T);
        // new.aac is 60000 ms newer than old.aac, so it is the one expected to be replaced at the
        // end.
        write(new File(voice, "new.aac"), "new".getBytes(), T + 60000);
        click(dialog("提示"), R.id.dlg_pos);
        // The 03:05 check waits for the background duration lookup, not only for the adapter to be
        // set.
        waitFor(() -> list().getAdapter() != null && "03:05".equals(row(0, R.id.tv_dur)));
        assertEquals(3, list().getCount());
        assertEquals("a.mp3", row(0, R.id.tv_name));
        assertEquals("c.m4a.mp3", row(2, R.id.tv_name));

        // With nothing selected, delete and confirm each refuse with their own toast, worded
        // differently, so both are checked.
        click(r, R.id.btn_delete);
        assertEquals("请先点击选择一个音乐文件", toast());
        click(r, R.id.btn_confirm);
        assertEquals("请先点击列表选择一个音乐文件", toast());

        clickRow(list(), 0);
        assertEquals("正在播放：a.mp3", status(r, R.id.tv_playing, "正在播放"));
        // Preview plays the copy in the cache's local folder, not the file in the target's music
        // folder.
        assertEquals(DataSource.toDataSource(new File(local, "a.mp3").getPath()), played.get(0));
        // A second click on the playing row stops it instead of restarting it.
        clickRow(list(), 0);
        assertEquals("已停止播放", status(r, R.id.tv_playing, "已停止"));

        // After the delete the list reloads and b.mp3 becomes row 0, whose duration is again read
        // through p0.mp3; 61200 ms gives 01:01, the 0.2 s dropped.
        ShadowMediaMetadataRetriever.addMetadata(new File(local, "p0.mp3").getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "61200");
        click(r, R.id.btn_delete);
        click(dialog("删除确认"), R.id.dlg_pos);
        waitFor(() -> list().getCount() == 2 && "01:01".equals(row(0, R.id.tv_dur)));   // b.mp3 now stands first
        assertFalse(new File(music, "a.mp3").exists());

        // Row 1 is c.m4a.mp3 once a.mp3 is gone.
        clickRow(list(), 1);
        File c = new File(music, "c.m4a.mp3");
        c.delete();                                                   // gone before 替换: the voice stays
        click(r, R.id.btn_confirm);
        click(dialog("确认替换"), R.id.dlg_pos);
        // The 失败 dialog must appear and new.aac must still hold its own bytes, so a missing source
        // leaves the voice untouched.
        dialog("失败");
        assertArrayEquals("new".getBytes(), Files.readAllBytes(new File(voice, "new.aac").toPath()));
        // Restoring c with its bytes and confirming again now copies CCC over new.aac, the newest
        // voice file.
        write(c, "CCC".getBytes(), T);
        confirmReplace(r);
        assertArrayEquals("CCC".getBytes(), Files.readAllBytes(new File(voice, "new.aac").toPath()));
        assertSuccessToastOnce();
    }

    @Test
    public void otherTargetsFindTheirNewestVoiceFile() throws Exception {
        launch();
        // Installing the nebula package makes its music folder the source for most rows: the last
        // column expects N, from its n.mp3, for every target except the gifmaker row, which
        // expects G.
        shadowOf(main.get().getPackageManager()).installPackage(pkg("com.kuaishou.nebula"));
        write(ext("Android/data/com.kuaishou.nebula/files/music/n.mp3"), "N".getBytes(), T);
        write(ext("Android/data/com.smile.gifmaker/files/music/g.mp3"), "G".getBytes(), T);
        String[][] cases = {               // target, scene mode, older file, newest file, music used
            {"com.smile.gifmaker", "dm", "data/com.smile.gifmaker/files/im_voice/1.amr", "data/com.smile.gifmaker/files/im_voice/2.amr", "G"},
            {"com.tencent.mobileqq", "comment", "Android/data/com.tencent.mobileqq/Tencent/MobileQQ/10001/ptt/1.slk",
                "Android/data/com.tencent.mobileqq/Tencent/MobileQQ/10001/ptt/2/3.slk", "N"},
            {"com.ss.android.ugc.aweme", "comment", "data/com.ss.android.ugc.aweme/cache/comment_audio/1.m4a",
                "data/com.ss.android.ugc.aweme/cache/comment_audio/2.m4a", "N"},
            {"com.ss.android.ugc.aweme", "dm", "data/com.ss.android.ugc.aweme/files/im_audio/1.m4a",
                "data/com.ss.android.ugc.aweme/files/im_audio/2.m4a", "N"},
        };
        for (String[] c : cases) {
            // Target package and mode are set straight on FileUtils for each case, replacing
            // whatever the previous iteration left.
            FileUtils.setKsPackage(c[0]);
            FileUtils.setWorkMode(c[1]);
            // Paths under data/ sit below the data() root, all others below the ext() root.
            File base = c[2].startsWith("data/") ? data("") : ext("");
            File older = write(new File(base, c[2]), "x".getBytes(), T);
            // newest is 1000 ms later; in the QQ case it also sits one folder deeper, in ptt/2, so
            // the search has to descend into subfolders.
            File newest = write(new File(base, c[3]), "y".getBytes(), T + 1000);
            r = open(R.id.btn_replace, ReplaceMusicActivity.class);
            if (c[0].equals("com.tencent.mobileqq")) {     // no QQ number yet: asked for, empty refused
                click(dialog("输入QQ号"), R.id.dlg_ok);
                assertEquals("QQ号不能为空。", text(dialog("提示").findViewById(R.id.dlg_msg)));
                // The screen is reopened after the refusal and the number 10001 entered, which
                // matches the account folder in the QQ paths.
                r = open(R.id.btn_replace, ReplaceMusicActivity.class);
                Dialog d = dialog("输入QQ号");
                ((EditText) d.findViewById(R.id.dlg_input)).setText("10001");
                click(d, R.id.dlg_ok);
            }
            waitFor(() -> list().getAdapter() != null);
            clickRow(list(), 0);
            confirmReplace(r);
            // The message names target and mode, so a failing case can be identified.
            assertEquals(c[0] + " " + c[1], c[4], new String(Files.readAllBytes(newest.toPath())));
            // The older file keeps x, so only the newest file is replaced.
            assertEquals("x", new String(Files.readAllBytes(older.toPath())));
        }
    }

    @Test
    public void emptyMusicFolderAndWeChatReplaceWithAmr() throws Exception {
        launch();
        // Option d of the target dialog selects WeChat, whose files sit under com.tencent.mm.
        target(R.id.dlg_choice_d);
        File voice = write(data("data/com.tencent.mm/MicroMsg/acc1/voice2/ab/msg_1.amr"), "v".getBytes(), T);
        r = open(R.id.btn_replace, ReplaceMusicActivity.class);
        // With only the voice file present, opening the screen stops at a 提示 saying the music
        // folder is empty.
        assertTrue(text(dialog("提示").findViewById(R.id.dlg_msg)).startsWith("未在快手音乐目录找到文件"));

        // The music is a 1.5 s WAV though named .mp3; the voice afterwards lasts about 1.5 s as
        // AMR, within 0.1 s, so the music is converted rather than copied byte for byte.
        write(ext("Android/data/com.tencent.mm/files/music/tone.mp3"), wav(1.5), T);
        r = open(R.id.btn_replace, ReplaceMusicActivity.class);
        waitFor(() -> list().getAdapter() != null);
        clickRow(list(), 0);
        confirmReplace(r);
        assertEquals(1.5, amrSeconds(voice), 0.1);
        assertSuccessToastOnce();
    }

    /**
     * Only packageName is filled, which is enough for installPackage to register the app as
     * installed.
     */
    private static PackageInfo pkg(String name) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        return p;
    }
}
