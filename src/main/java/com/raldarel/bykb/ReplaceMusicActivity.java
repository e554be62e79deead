package com.raldarel.bykb;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class ReplaceMusicActivity extends Activity {

    private File musicDir;
    private File voiceDir;
    private String recordedName;
    private final ArrayList<File> musicFiles = new ArrayList<File>();

    private MediaPlayer player;
    private int playingPos = -1;

    private ViewFlipper flipper;
    private TextView tvStatus;
    private TextView tvPlaying;
    private ListView lvMusic;

    private final ConcurrentHashMap<Integer, String> durationCache = new ConcurrentHashMap<Integer, String>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_replace);

        voiceDir = new File(FileUtils.voiceDir());
        // QQ/WX/DY modes use the dynamically resolved Kuaishou music dir when available
        String base = FileUtils.dynamicKsMusicDir(this);
        // The resolved directory is used only in QQ, WeChat and Douyin modes, and only when it
        // resolved. Everything else falls back to the fixed music directory.
        if ((FileUtils.isQQ() || FileUtils.isWX() || FileUtils.isDY()) && base != null) {
            musicDir = new File(base);
        } else {
            musicDir = new File(FileUtils.musicDir());
        }

        flipper    = findViewById(R.id.flipper);
        tvStatus   = findViewById(R.id.tv_status);
        tvPlaying  = findViewById(R.id.tv_playing);
        lvMusic    = findViewById(R.id.lv_music);
        Button btnConfirm = findViewById(R.id.btn_confirm);
        Button btnDelete  = findViewById(R.id.btn_delete);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onBackPressed(); }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { deleteSelected(); }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirmReplace(); }
        });

        lvMusic.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvMusic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // The row is checked by hand before playback starts, so a tap both selects the
                // file for replace or delete and previews it.
                lvMusic.setItemChecked(pos, true);
                playAt(pos);
            }
        });

        setStatus("准备就绪");

        // QQ detection needs a stored QQ number, so the number is asked for first when none is
        // saved.
        if (FileUtils.isQQ()) {
            if (FileUtils.getQqNumber().length() > 0) {
                checkQqVoice();
            } else {
                showQqNumberDialog();
            }
        } else if (FileUtils.isWX()) {
            checkWxVoice();
        } else if (FileUtils.isDY()) {
            checkDyVoice();
        } else if (FileUtils.isDmMode()) {
            checkDmVoice();
        } else {
            askSent();
        }
    }

    private void checkDyVoice() {
        setStatus("正在检测抖音语音...");
        new Thread(new Runnable() { public void run() {
            // Douyin has separate lookups for private-message voice and comment voice, chosen by
            // the DM mode flag.
            final File f = FileUtils.isDmMode() ? FileUtils.findDyDmVoiceFile() : FileUtils.findDyCommentVoiceFile();
            runOnUiThread(new Runnable() { public void run() {
                if (f == null) {
                    UiUtils.showDialog(ReplaceMusicActivity.this, "提示",
                            FileUtils.isDmMode()
                                    ? "未检测到抖音私信语音。\n请先到抖音私信页面录制一段语音，发送完成后点击下方按钮重新检测。"
                                    : "未检测到抖音评论语音。\n请先到抖音评论区录制一段语音，发送完成后点击下方按钮重新检测。",
                            "我已发送", new Runnable() { public void run() { checkDyVoice(); } },
                            "取消",     new Runnable() { public void run() { finish(); } },
                            false);
                } else {
                    recordedName = f.getName();
                    voiceDir     = f.getParentFile();
                    setStatus("已记录抖音语音文件：" + recordedName);
                    loadMusicList();
                }
            }});
        }}).start();
    }

    private void checkWxVoice() {
        setStatus("正在检测微信语音...");
        new Thread(new Runnable() { public void run() {
            final File f = FileUtils.findWxVoiceFile();
            runOnUiThread(new Runnable() { public void run() {
                if (f == null) {
                    UiUtils.showDialog(ReplaceMusicActivity.this, "提示",
                        "未检测到微信语音。\n请先到微信聊天页面发送任意语音，发送完成后点击下方按钮重新检测。",
                        "我已发送", new Runnable() { public void run() { checkWxVoice(); } },
                        "取消",     new Runnable() { public void run() { finish(); } },
                        false);
                } else {
                    recordedName = f.getName();
                    voiceDir     = f.getParentFile();
                    setStatus("已记录微信语音文件：" + recordedName);
                    loadMusicList();
                }
            }});
        }}).start();
    }

    private void showQqNumberDialog() {
        UiUtils.showInputDialog(this, "输入QQ号", "请输入QQ号", FileUtils.getQqNumber(),
            new UiUtils.InputListener() { public void onInput(String v) {
                if (v.length() == 0) {
                    UiUtils.showDialog(ReplaceMusicActivity.this, "提示", "QQ号不能为空。", "确定", null, true);
                    return;
                }
                FileUtils.setQqNumber(v);
                checkQqVoice();
            }});
    }

    private void checkQqVoice() {
        setStatus("正在检测QQ语音...");
        new Thread(new Runnable() { public void run() {
            final File f = FileUtils.latestFile(new File(FileUtils.qqPttDir()));
            runOnUiThread(new Runnable() { public void run() {
                if (f == null) {
                    UiUtils.showDialog(ReplaceMusicActivity.this, "提示",
                        "未检测到QQ语音。\n请先到QQ聊天页面发送语音，发送完成后点击下方按钮重新检测。",
                        "我已发送",     new Runnable() { public void run() { checkQqVoice(); } },
                        "重新输入QQ号", new Runnable() { public void run() { showQqNumberDialog(); } },
                        false);
                } else {
                    recordedName = f.getName();
                    voiceDir     = f.getParentFile();
                    setStatus("已记录QQ语音文件：" + recordedName);
                    loadMusicList();
                }
            }});
        }}).start();
    }

    private void setStatus(final String s) {
        // Posts to the UI thread, so it can be called from worker threads as well as from the main
        // thread.
        runOnUiThread(new Runnable() { public void run() { tvStatus.setText(s); }});
    }

    private void checkDmVoice() {
        setStatus("正在检测私信语音...");
        new Thread(new Runnable() { public void run() {
            final File f = FileUtils.findDmVoiceFile();
            runOnUiThread(new Runnable() { public void run() {
                if (f == null) {
                    UiUtils.showDialog(ReplaceMusicActivity.this, "提示",
                        "未检测到私信语音。\n请先到目标私信页面发送任意语音，发送完成后点击下方按钮重新检测。",
                        "我已发送", new Runnable() { public void run() { checkDmVoice(); } },
                        "取消",     new Runnable() { public void run() { finish(); } },
                        false);
                } else {
                    recordedName = f.getName();
                    voiceDir     = f.getParentFile();
                    setStatus("已记录私信语音文件：" + recordedName);
                    loadMusicList();
                }
            }});
        }}).start();
    }

    private void askSent() {
        UiUtils.showDialog(this, "请确认",
            "是否已在快手页面录制语音？",
            "是", new Runnable() { public void run() { checkVoice(); } },
            "否", new Runnable() { public void run() { notSentYet(); } },
            false);
    }

    private void notSentYet() {
        UiUtils.showDialog(this, "提示", "请先到快手页面发送语音，发送完成后点击下方按钮继续。",
            "我已发送", new Runnable() { public void run() { checkVoice(); } }, false);
    }

    private void checkVoice() {
        setStatus("正在检测语音文件...");
        new Thread(new Runnable() { public void run() {
            final File f = FileUtils.latestFile(voiceDir);
            runOnUiThread(new Runnable() { public void run() {
                if (f == null) {
                    UiUtils.showDialog(ReplaceMusicActivity.this, "提示",
                            "未检测到语音文件。\n请先到快手页面发送语音，发送完成后点击下方按钮重新检测。",
                            "我已发送",  new Runnable() { public void run() { checkVoice(); } },
                            "取消",      new Runnable() { public void run() { finish(); } },
                            false);
                } else {
                    // Kuaishou mode keeps the voiceDir chosen in onCreate; the other modes point
                    // voiceDir at the folder of the file they found, so the replace target sits
                    // next to the detected recording.
                    recordedName = f.getName();
                    setStatus("已记录语音文件：" + recordedName);
                    loadMusicList();
                }
            }});
        }}).start();
    }

    private void loadMusicList() {
        setStatus("正在加载快手音乐列表...");
        new Thread(new Runnable() { public void run() {
            // Renaming and listing run off the UI thread. An empty result ends the screen, because
            // there is nothing to pick from.
            final String[] names = FileUtils.renameAllToMp3(musicDir);
            runOnUiThread(new Runnable() { public void run() {
                if (names.length == 0) {
                    UiUtils.showDialog(ReplaceMusicActivity.this, "提示",
                        "未在快手音乐目录找到文件。\n请先到快手使用音乐功能缓存音乐后重试。",
                        "返回", new Runnable() { public void run() { finish(); } },
                        false);
                    return;
                }
                musicFiles.clear();
                durationCache.clear();
                for (String n : names) musicFiles.add(new File(musicDir, n));
                lvMusic.setAdapter(new ArrayAdapter<String>(
                        ReplaceMusicActivity.this,
                        android.R.layout.simple_list_item_single_choice,
                        names) {
                    @Override public View getView(int pos, View convertView, ViewGroup parent) {
                        View v = convertView;
                        if (v == null) {
                            v = getLayoutInflater().inflate(R.layout.item_music_replace, null);
                        }
                        CheckedTextView tvName = v.findViewById(R.id.tv_name);
                        TextView    tvDur  = v.findViewById(R.id.tv_dur);
                        tvName.setText(names[pos]);
                        // The row's checked state is set here from the ListView, because rows come
                        // from item_music_replace rather than the built-in single-choice layout.
                        tvName.setChecked(lvMusic.isItemChecked(pos));
                        String cached = durationCache.get(pos);
                        tvDur.setText(cached != null ? cached : "...");
                        return v;
                    }
                });
                // Clearing the choice and the playing position after a reload stops an old index
                // from pointing at a different file in the new list.
                lvMusic.clearChoices();
                playingPos = -1;
                tvPlaying.setText("点击列表项试听，选中后点击“确认替换”");
                flipper.setDisplayedChild(1);
                loadDurationsAsync(names);
            }});
        }}).start();
    }

    private void loadDurationsAsync(final String[] names) {
        new Thread(new Runnable() { public void run() {
            for (int i = 0; i < names.length; i++) {
                // Positions that already have a label are skipped. The cache is keyed by list
                // index and emptied whenever a new list is shown, so its labels belong to this list.
                if (durationCache.containsKey(i)) continue;
                final String dur = durationLabel(new File(musicDir, names[i]), i);
                if (dur.length() > 0) {
                    // Every label found triggers a full adapter refresh, so durations appear one
                    // by one as they are read.
                    durationCache.put(i, dur);
                    runOnUiThread(new Runnable() { public void run() {
                        ((BaseAdapter) lvMusic.getAdapter()).notifyDataSetChanged();
                    }});
                }
            }
        }}).start();
    }

    private String durationLabel(File f, int pos) {
        try {
            // Each row gets its own local copy named by position, for example "p3.mp3", so the
            // metadata read never touches the source directory directly.
            File c = FileUtils.cacheToLocalNoClear(f, "p" + pos + ".mp3");
            if (c == null) return "";
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            String s;
            try {
                mmr.setDataSource(c.getAbsolutePath());
                s = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally { mmr.release(); }
            if (s != null) {
                long ms = Long.parseLong(s);
                // The minutes are not wrapped at 60: 185000 ms gives "03:05" and 3725000 ms gives
                // "62:05".
                return String.format(Locale.US, "%02d:%02d", ms / 60000L, (ms / 1000L) % 60);
            }
        } catch (Exception ignored) {}
        // An empty label means the copy or the metadata read failed; the loader then leaves "..."
        // in the row.
        return "";
    }

    private void playAt(final int pos) {
        final File src = musicFiles.get(pos);
        final String name = src.getName();
        tvPlaying.setText("正在准备播放：" + name + " ...");
        new Thread(new Runnable() { public void run() {
            // Playback uses a local copy of the file. A null copy is reported as a Shizuku access
            // problem and nothing plays.
            final File c = FileUtils.copyToLocal(src);
            runOnUiThread(new Runnable() { public void run() {
                if (c == null) {
                    playingPos = -1;
                    tvPlaying.setText("读取失败：请确认Shizuku已连接并授权");
                    return;
                }
                doPlay(c, name, pos);
            }});
        }}).start();
    }

    private void doPlay(File c, String name, int pos) {
        try {
            stopPlayer();
            // Stopping first means a second tap on the playing row releases the player and then
            // just clears the state, so tapping the same item toggles playback off instead of
            // restarting it.
            if (playingPos == pos) {
                playingPos = -1;
                tvPlaying.setText("已停止播放");
                return;
            }
            player = new MediaPlayer();
            player.setDataSource(c.getAbsolutePath());
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    playingPos = -1;
                    tvPlaying.setText("播放失败");
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and "播放完成" never overwrites "播放失败".
                    return true;
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    playingPos = -1;
                    tvPlaying.setText("播放完成");
                }
            });
            player.prepare();
            player.start();
            playingPos = pos;
            tvPlaying.setText("正在播放：" + name);
        } catch (Exception e) {
            playingPos = -1;
            tvPlaying.setText("播放失败：" + e.getMessage());
        }
    }

    private void stopPlayer() {
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            player.release();
            player = null;
        }
    }

    private void confirmReplace() {
        int pos = lvMusic.getCheckedItemPosition();
        // Returns -1 when nothing is checked. The upper bound guards against a checked index left
        // over from a longer list.
        if (pos < 0 || pos >= musicFiles.size()) {
            Toast.makeText(this, "请先点击列表选择一个音乐文件", Toast.LENGTH_SHORT).show();
            return;
        }
        final File src    = musicFiles.get(pos);
        // The target is the recorded voice file found earlier. In every path that reaches the
        // list, recordedName is set before loadMusicList runs.
        final File target = new File(voiceDir, recordedName);
        UiUtils.showDialog(this, "确认替换",
            "将使用「" + src.getName() + "」\n替换语音文件「" + recordedName + "」\n是否继续？",
            "确认", new Runnable() { public void run() {
                setStatus(FileUtils.isWX() ? "正在转换并替换..." : "正在替换...");
                new Thread(new Runnable() { public void run() {
                    if (FileUtils.isWX()) {
                        File local = FileUtils.copyToLocal(src);
                        if (local == null) { failReplace("读取音乐文件失败"); return; }
                        // The timestamp keeps each conversion in a fresh file under the app cache,
                        // so a leftover from an earlier failed run is never picked up.
                        File tmpAmr = new File(getCacheDir(), "wx_replace_" + System.currentTimeMillis() + ".amr");
                        boolean ok = FfmpegRunner.convertToAmr(ReplaceMusicActivity.this, local.getAbsolutePath(), tmpAmr.getAbsolutePath());
                        // The converter's result alone is not trusted: an empty or absent output
                        // file also counts as a failure, and the partial file is removed.
                        if (!ok || !tmpAmr.exists() || tmpAmr.length() == 0) {
                            tmpAmr.delete();
                            failReplace("音频转换失败");
                            return;
                        }
                        boolean replaced = FileUtils.moveReplace(tmpAmr, target);
                        // The temporary file is deleted whether or not the move succeeded, so
                        // nothing accumulates in the cache.
                        tmpAmr.delete();
                        finishReplace(replaced);
                    } else {
                        // Outside WeChat mode the music file is passed as it is, with no format
                        // conversion.
                        finishReplace(FileUtils.moveReplace(src, target));
                    }
                }}).start();
            }},
            "取消", null, true);
    }

    private void deleteSelected() {
        int pos = lvMusic.getCheckedItemPosition();
        if (pos < 0 || pos >= musicFiles.size()) {
            Toast.makeText(this, "请先点击选择一个音乐文件", Toast.LENGTH_SHORT).show();
            return;
        }
        final File src = musicFiles.get(pos);
        UiUtils.showDialog(this, "删除确认",
            "将删除快手音乐缓存中的文件：\n「" + src.getName() + "」\n是否继续？",
            "删除", new Runnable() { public void run() {
                setStatus("正在删除...");
                new Thread(new Runnable() { public void run() {
                    final boolean ok = FileUtils.deleteFile(src);
                    runOnUiThread(new Runnable() { public void run() {
                        if (ok) {
                            Toast.makeText(ReplaceMusicActivity.this, "已删除", Toast.LENGTH_SHORT).show();
                            // After a delete the list is rebuilt from the directory, so positions
                            // and the selection start over.
                            loadMusicList();
                        } else {
                            UiUtils.showDialog(ReplaceMusicActivity.this, "失败",
                                "删除失败，请确认权限后重试。", "确定", null, true);
                        }
                    }});
                }}).start();
            }},
            "取消", null, true);
    }

    private void failReplace(final String msg) {
        runOnUiThread(new Runnable() { public void run() {
            UiUtils.showDialog(ReplaceMusicActivity.this, "失败", msg, "确定", null, true);
        }});
    }

    private void finishReplace(final boolean ok) {
        runOnUiThread(new Runnable() { public void run() {
            if (ok) {
                // The success text goes into a static field before finish(), so it outlives this
                // activity.
                UiUtils.pendingSuccessMsg = "已自动替换成功！";
                finish();
            } else {
                UiUtils.showDialog(ReplaceMusicActivity.this, "失败",
                    "替换失败，请确认Root已授权后重试。", "确定", null, true);
            }
        }});
    }

    /**
     * Releases any active player, so audio does not keep playing after the screen is gone.
     */
    @Override protected void onDestroy() { super.onDestroy(); stopPlayer(); }
}
