package com.raldarel.bykb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** WeChat audio conversion from the main screen's mode label. */
public class ConvertTest extends AppTest {

    private MainActivity a;
    private final File outDir = new File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null), "convert");

    private void pick(File f) {
        click(a, R.id.tv_mode);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.getAction());
        shadowOf(a).receiveResult(req.intent, f == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            f == null ? null : new Intent().setData(Docs.uri(f)));
    }

    @Test
    public void pickedAudioBecomesAmr() throws Exception {
        a = launch();
        target(R.id.dlg_choice_d);
        assertEquals("音频转换 ▾", text(a.findViewById(R.id.tv_mode)));
        File in = write(new File(a.getCacheDir(), "picked/song.wav"), wav(2), 0);
        java.lang.reflect.Field unpacked = FfmpegRunner.class.getDeclaredField("runtimeDir");
        unpacked.setAccessible(true);
        unpacked.set(null, null);                        // this process has not unpacked it yet
        File loader = new File(a.getFilesDir(), "ffrt/ld.so");
        assertTrue(loader.mkdirs());                     // unpacking the runtime fails after ffmpeg
        pick(in);
        dialog("转换失败");
        loader.delete();                                 // the next conversion unpacks it again
        pick(in);
        String msg = text(dialog("转换成功").findViewById(R.id.dlg_msg));
        File out = new File(outDir, "song.amr");
        assertTrue(msg, msg.contains(out.getAbsolutePath()) && msg.contains("audio/wav"));
        assertEquals(2.0, amrSeconds(out), 0.1);
    }

    @Test
    public void notAudioBadAudioAndCancelWriteNothing() throws Exception {
        a = launch();
        target(R.id.dlg_choice_d);
        pick(write(new File(a.getCacheDir(), "picked/notes.txt"), "hello".getBytes(), 0));
        dialog("无法识别");
        pick(write(new File(a.getCacheDir(), "picked/broken.mp3"), "ID3 not really mp3".getBytes(), 0));
        dialog("转换失败");
        pick(null);
        assertEquals("已取消选择文件", toast());
        File[] written = outDir.listFiles((d, n) -> n.length() > 0 && new File(d, n).length() > 0);
        assertEquals(0, written == null ? 0 : written.length);
    }

    @Test
    public void audioIsToldByItsFirstBytes() throws Exception {
        String[][] cases = {{"ID3\u0004", "audio/mpeg"}, {"\u00ff\u00fb\u0090\u0000", "audio/mpeg"},
            {"\u00ff\u00f1\u0050\u0080", null}, {"RIFF\u0000\u0000\u0000\u0000WAVE", "audio/wav"},
            {"RIFF\u0000\u0000\u0000\u0000AVI ", null}, {"OggS", "audio/ogg"}, {"fLaC", "audio/flac"},
            {"\u0000\u0000\u0000\u0020ftypM4A ", "audio/mp4"}, {"#!AMR\n", "audio/amr"}, {"", null}};
        File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "probe");
        for (String[] c : cases) {
            write(f, c[0].getBytes("ISO-8859-1"), 0);
            assertEquals(c[0], c[1], Mp3ToAmrConverter.probeMime(f.getPath()));
        }
        assertEquals(null, Mp3ToAmrConverter.probeMime(new File(f, "missing").getPath()));
    }
}
