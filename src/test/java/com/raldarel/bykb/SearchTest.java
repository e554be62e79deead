/*
 * Runs the network music search against a local HTTPS search server started as a separate Java
 * process on a folder of generated songs. One test goes from the pick screen's search option
 * through empty input, paging, a search with no hits, a cached page with the server down, a
 * network failure, preview, download and download reuse. It then feeds the result back to the pick
 * screen and checks the WeChat voice length. The server is stopped and restarted mid-test to show
 * which steps need the network.
 */
package com.raldarel.bykb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The music search, from the pick screen's 网络搜索, against the stand-in server (stubs/). */
public class SearchTest extends AppTest {

    /**
     * Null until startServer runs, so stopServer does nothing in a test that never starts it.
     */
    private Process server;
    private MusicSearchActivity s;

    /** Starts stubs/MusicSearchServer.java on dir, as its own process. */
    private void startServer(File dir) throws Exception {
        // Runs the server's single source file with the same JDK, passing the song folder and
        // keystore; stderr is merged into stdout so a startup failure shows up in the line read
        // below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/MusicSearchServer.java", dir.getPath(), "target/music.jks").redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which it does only after it starts
        // listening, so requests made after this find it up.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertEquals("MusicSearchServer ready on 127.0.0.1:443", line);
    }

    /**
     * Also called mid-test to take the server down; waiting for the process to end lets a
     * following startServer bind the same port again.
     */
    @After
    public void stopServer() throws Exception {
        if (server != null) server.destroy();
        if (server != null) server.waitFor();
    }

    private ListView results() { return s.findViewById(R.id.lv_result); }

    /**
     * Builds a fresh result row view, so it reads row pos whether or not it is on screen.
     */
    private String row(int pos, int id) { return text(results().getAdapter().getView(pos, null, results()).findViewById(id)); }

    private void search(String keyword) {
        ((EditText) s.findViewById(R.id.et_keyword)).setText(keyword);
        click(s, R.id.btn_search);
    }

    private String status() { return text(s.findViewById(R.id.tv_status)); }

    @Test
    public void searchPagesPreviewAndUseReplaceTheWeChatVoice() throws Exception {
        File songs = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "songs");
        // Twelve songs, the i-th a WAV of 0.5 + i × 0.1 seconds: twelve hits make a full page of
        // 10 and a second page of 2, and song 03 lasts 0.8 s.
        for (int i = 1; i <= 12; i++) write(new File(songs, String.format("song %02d - singer.mp3", i)), wav(0.5 + i * 0.1), 0);
        startServer(songs);
        // The URL the server gives for song 01, spaces encoded as %20; the duration is keyed on
        // this URL together with this exact User-Agent header, so it only matches if the app asks
        // with that header, and 215000 ms shows as 03:35.
        String url1 = "https://music.itzo.cn/files/song%2001%20-%20singer.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url1,
            Collections.singletonMap("User-Agent", "Mozilla/5.0 (Linux; Android 12) Chrome/96.0")),
            MediaMetadataRetriever.METADATA_KEY_DURATION, "215000");
        // Each preview reports 600 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600, 0));

        launch();
        target(R.id.dlg_choice_d);
        File voice = write(data("data/com.tencent.mm/MicroMsg/acc/voice2/v.amr"), "v".getBytes(), 0);
        PickMusicActivity p = open(R.id.btn_pick, PickMusicActivity.class);
        // Choice b starts the search screen for a result; building it from that same intent lets
        // its result be handed back at the end.
        click(dialog("选择替换方式"), R.id.dlg_choice_b);
        ShadowActivity.IntentForResult req = shadowOf(p).getNextStartedActivityForResult();
        s = Robolectric.buildActivity(MusicSearchActivity.class, req.intent).setup().get();

        // A keyword of one space counts as empty.
        search(" ");
        assertEquals("请输入歌名", toast());
        // Upper-case SONG still finds the lower-case file names.
        search("SONG");
        waitFor(() -> results().getAdapter() != null);
        assertEquals(10, results().getCount());
        assertEquals("song 01 - singer", row(0, R.id.tv_title));
        // Durations fill in after the rows appear, so this waits for them separately.
        waitFor(() -> "03:35".equals(row(0, R.id.tv_status)));
        assertEquals(View.VISIBLE, s.findViewById(R.id.pager_layout).getVisibility());
        s.findViewById(R.id.btn_next).performClick();
        assertFalse(s.findViewById(R.id.btn_next).isEnabled());       // no other page while this one loads
        waitFor(() -> results().getCount() == 2);
        // After page 2 loads both buttons are enabled again, and the page label reads 第2页.
        assertTrue(s.findViewById(R.id.btn_prev).isEnabled() && s.findViewById(R.id.btn_next).isEnabled());
        assertEquals("第2页", text(s.findViewById(R.id.tv_page)));
        assertEquals("song 11 - singer", row(0, R.id.tv_title));
        ((EditText) s.findViewById(R.id.et_keyword)).setText("nothing like it");
        s.findViewById(R.id.btn_search).performClick();
        ((EditText) s.findViewById(R.id.et_keyword)).setText("SONG");   // typed while it searches
        // The status shows no results, so the search used the keyword read when it started, not
        // SONG typed afterwards.
        waitFor(() -> "未搜索到结果".equals(status()));

        stopServer();
        search("SONG");                                    // page 1 again: from the cache, no request
        waitFor(() -> results().getAdapter() != null && results().getCount() == 10);
        search("other");
        // A keyword not searched before needs the network, so with the server down the status
        // reports failure.
        waitFor(() -> "搜索失败，请检查网络".equals(status()));
        startServer(songs);
        search("SONG");
        waitFor(() -> results().getAdapter() != null);
        click(s, R.id.btn_use);
        // Using with no row selected is refused.
        assertEquals("请先点击选择一首歌", toast());

        clickRow(results(), 2);
        // Clicking a row previews it, the status naming its title.
        waitFor(() -> "试听中：song 03".equals(status()));
        click(s, R.id.btn_use);
        // Using the song downloads it, then the screen finishes with the file path and title as
        // extras; the saved file must match the server's bytes.
        waitFor(s::isFinishing);
        ShadowActivity res = shadowOf(s);
        String path = res.getResultIntent().getStringExtra("mp3_path");
        assertEquals("song 03", res.getResultIntent().getStringExtra("title"));
        assertArrayEquals(Files.readAllBytes(new File(songs, "song 03 - singer.mp3").toPath()),
            Files.readAllBytes(new File(path).toPath()));
        stopServer();
        click(s, R.id.btn_use);                            // the same song again: reused, no download
        assertEquals(path, shadowOf(s).getResultIntent().getStringExtra("mp3_path"));

        // Nothing delivers the result in Robolectric, so it is given to the pick screen by hand
        // under the original request.
        shadowOf(p).receiveResult(req.intent, Activity.RESULT_OK, res.getResultIntent());
        waitFor(p::isFinishing);
        // 0.8 s is song 03's length, so the chosen song was converted into the voice file.
        assertEquals(0.8, amrSeconds(voice), 0.1);
        assertSuccessToastOnce();
    }
}
