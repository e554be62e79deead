/*
 * Finds the voice file the user has just sent in a chat app, lets them choose replacement audio
 * from a file browser or a music search, and overwrites the recorded file with it. onCreate picks
 * one detection path from the app mode. Each check method scans on a worker thread and, on
 * success, stores recordedName and voiceDir on the UI thread before showSourceChoice opens the
 * chooser. The chosen file comes back through onActivityResult and is written to
 * voiceDir/recordedName, converted to AMR first in WeChat mode. On success pendingSuccessMsg is
 * set and the activity finishes; on failure a dialog is shown and the activity stays open.
 */
package com.raldarel.bykb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class PickMusicActivity extends Activity {

    /**
     * These request codes route each result in onActivityResult to its handler.
     */
    private static final int REQ_PICK         = 200;
    private static final int REQ_SEARCH       = 300;
    private static final int REQ_FILE_BROWSER = 400;

    private TextView tvStatus;
    /**
     * recordedName and voiceDir together name the target file, and every replacement builds new
     * File(voiceDir, recordedName) from them. So they must be set by a successful check before
     * showSourceChoice runs.
     */
    private String recordedName;
    private File voiceDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick);
        // This is the default directory, which the Kuaishou flow keeps. The QQ, WeChat, Douyin and
        // private-message checks overwrite it with the parent of the file they find.
        voiceDir = new File(FileUtils.voiceDir());
        tvStatus = findViewById(R.id.tv_status);

        findViewById(R.id.btn_back).setOnClickListener(v -> onBackPressed());

        setStatus("准备就绪");

        // The branches are checked in order, so QQ wins over every other mode and Douyin wins over
        // private-message mode. That is why checkDyVoice itself asks isDmMode to choose which
        // Douyin file to look for. If no mode matches, the Kuaishou flow runs, which asks the user
        // first.
        if (FileUtils.isQQ()) {
            // QQ detection needs a stored QQ number. When the number is empty, the input dialog
            // saves it and then starts checkQqVoice.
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

    // ─── 抖音 ────────────────────────────────────────────────────────

    private void checkDyVoice() {
        setStatus("正在检测抖音语音...");
        // The file scan runs off the UI thread. Its result is handed back through runOnUiThread
        // because the dialogs and the writes to recordedName and voiceDir happen there.
        new Thread(() -> {
            // 私信模式与评论模式分别查找对应的语音文件
            File found = FileUtils.isDmMode()
                ? FileUtils.findDyDmVoiceFile()
                : FileUtils.findDyCommentVoiceFile();
            runOnUiThread(() -> {
                if (found == null) {
                    String msg = FileUtils.isDmMode()
                        ? "未检测到抖音私信语音。\n请先到抖音私信页面录制一段语音，发送完成后点击下方按钮重新检测。"
                        : "未检测到抖音评论语音。\n请先到抖音评论区录制一段语音，发送完成后点击下方按钮重新检测。";
                    UiUtils.showDialog(this, "提示", msg,
                        "我已发送", () -> checkDyVoice(),
                        "取消", () -> finish(), false);
                } else {
                    recordedName = found.getName();
                    voiceDir     = found.getParentFile();
                    setStatus("已记录抖音语音文件：" + recordedName);
                    showSourceChoice();
                }
            });
        }).start();
    }

    private void setStatus(String msg) {
        // Posting to the UI thread lets worker threads report progress through this method.
        runOnUiThread(() -> tvStatus.setText(msg));
    }

    // ─── QQ ──────────────────────────────────────────────────────────

    private void showQqNumberDialog() {
        UiUtils.showInputDialog(this, "输入QQ号", "请输入QQ号", FileUtils.getQqNumber(),
            text -> {
                // Empty input only shows a notice, so nothing is saved and no check starts until
                // the user reopens the dialog.
                if (text.length() == 0) {
                    UiUtils.showDialog(this, "提示", "QQ号不能为空。", "确定", null, true);
                    return;
                }
                FileUtils.setQqNumber(text);
                checkQqVoice();
            });
    }

    private void checkQqVoice() {
        setStatus("正在检测QQ语音...");
        new Thread(() -> {
            // QQ takes the most recently modified candidate from the directory
            // FileUtils.qqPttDir() returns. The failure dialog offers re-entering the number as
            // its second action.
            File found = FileUtils.latestFile(new File(FileUtils.qqPttDir()));
            runOnUiThread(() -> {
                if (found == null) {
                    UiUtils.showDialog(this, "提示",
                        "未检测到QQ语音。\n请先到QQ聊天页面发送语音，发送完成后点击下方按钮重新检测。",
                        "我已发送", () -> checkQqVoice(),
                        "重新输入QQ号", () -> showQqNumberDialog(),
                        false);
                } else {
                    recordedName = found.getName();
                    voiceDir     = found.getParentFile();
                    setStatus("已记录QQ语音文件：" + recordedName);
                    showSourceChoice();
                }
            });
        }).start();
    }

    // ─── 微信 ────────────────────────────────────────────────────────

    private void checkWxVoice() {
        setStatus("正在检测微信语音...");
        new Thread(() -> {
            File found = FileUtils.findWxVoiceFile();
            runOnUiThread(() -> {
                if (found == null) {
                    UiUtils.showDialog(this, "提示",
                        "未检测到微信语音。\n请先到微信聊天页面发送任意语音，发送完成后点击下方按钮重新检测。",
                        "我已发送", () -> checkWxVoice(),
                        "取消", () -> finish(), false);
                } else {
                    recordedName = found.getName();
                    voiceDir     = found.getParentFile();
                    setStatus("已记录微信语音文件：" + recordedName);
                    showSourceChoice();
                }
            });
        }).start();
    }

    // ─── 私信 ────────────────────────────────────────────────────────

    private void checkDmVoice() {
        setStatus("正在检测私信语音...");
        new Thread(() -> {
            File found = FileUtils.findDmVoiceFile();
            runOnUiThread(() -> {
                if (found == null) {
                    UiUtils.showDialog(this, "提示",
                        "未检测到私信语音。\n请先到目标私信页面发送任意语音，发送完成后点击下方按钮重新检测。",
                        "我已发送", () -> checkDmVoice(),
                        "取消", () -> finish(), false);
                } else {
                    recordedName = found.getName();
                    voiceDir     = found.getParentFile();
                    setStatus("已记录私信语音文件：" + recordedName);
                    showSourceChoice();
                }
            });
        }).start();
    }

    // ─── 快手流程 ────────────────────────────────────────────────────

    private void askSent() {
        // Both answers lead to checkVoice, and "no" first shows an instruction dialog.
        UiUtils.showDialog(this, "请确认", "是否已在快手页面录制语音？",
            "是", () -> checkVoice(),
            "否", () -> notSentYet(),
            false);
    }

    private void showSourceChoice() {
        // Index 0, "choose file", is preselected. Only which == 1 opens the music search, and any
        // other value opens the file browser.
        UiUtils.showChoiceDialog(this, "选择替换方式", "自选文件", "网络搜索", 0,
            which -> {
                if (which == 1) openMusicSearch();
                else openFilePicker();
            });
    }

    private void notSentYet() {
        UiUtils.showDialog(this, "提示",
            "请先到快手页面发送语音，发送完成后点击下方按钮继续。",
            "我已发送", () -> checkVoice(),
            false);
    }

    private void checkVoice() {
        setStatus("正在检测语音文件...");
        new Thread(() -> {
            // Unlike the app-specific checks, this scans the default voiceDir from onCreate and
            // leaves voiceDir unchanged.
            File latest = FileUtils.latestFile(voiceDir);
            runOnUiThread(() -> {
                if (latest == null) {
                    UiUtils.showDialog(this, "提示",
                        "未检测到语音文件。\n请先到快手页面发送语音，发送完成后点击下方按钮重新检测。",
                        "我已发送", () -> checkVoice(),
                        "取消", () -> finish(),
                        false);
                } else {
                    recordedName = latest.getName();
                    setStatus("已记录语音文件：" + recordedName);
                    showSourceChoice();
                }
            });
        }).start();
    }

    /**
     * This path is used only for REQ_PICK results in WeChat mode. It copies the URI into the
     * cache, converts the copy to AMR with ffmpeg, deletes the input and checks the output. It
     * then moves the output over dst. On success it calls finish from the worker thread.
     */
    private void convertThenReplace(Uri uri, File dst) {
        setStatus("正在转换并替换...");
        new Thread(() -> {
            // The millisecond timestamp keeps temporary names distinct from one run to the next.
            File audioIn = new File(getCacheDir(), "wx_convert_" + System.currentTimeMillis());
            if (!FileUtils.copyUriToLocalFile(this, uri, audioIn)) {
                failReplace("读取所选文件失败");
                return;
            }
            File amrOut = new File(getCacheDir(), "wx_out_" + System.currentTimeMillis() + ".amr");
            boolean ok = FfmpegRunner.convertToAmr(this, audioIn.getAbsolutePath(), amrOut.getAbsolutePath());
            audioIn.delete();
            // Conversion counts as successful only if the converter returns true and the output
            // file exists with a nonzero length. An empty AMR file is therefore rejected.
            if (!ok || !amrOut.exists() || amrOut.length() == 0) {
                amrOut.delete();
                failReplace("音频转换失败（请确认是有效的音频文件）");
                return;
            }
            boolean replaced = FileUtils.moveReplace(amrOut, dst);
            // Deleting afterwards removes the cache file whether moveReplace consumed it or not.
            amrOut.delete();
            if (replaced) {
                UiUtils.pendingSuccessMsg = "已自动替换成功！（已转换为AMR）";
                finish();
            } else {
                failReplace("替换失败，请确认Root已授权后重试");
            }
        }).start();
    }

    private void failReplace(String msg) {
        // Callers run on worker threads, so the dialog is posted to the UI thread.
        runOnUiThread(() ->
            UiUtils.showDialog(this, "失败", msg, "确定", null, true));
    }

    // ─── 文件选择 ─────────────────────────────────────────────────────

    private void openFilePicker() {
        openFileBrowser();
    }

    private void openFileBrowser() {
        try {
            Intent intent = new Intent(this, FileBrowserActivity.class);
            // The browser starts at the shared storage root. QQ mode adds a one-tap jump to QQ's
            // received-files folder.
            intent.putExtra(FileBrowserActivity.EXTRA_INIT_DIR, "/storage/emulated/0/");
            if (FileUtils.isQQ()) {
                intent.putExtra(FileBrowserActivity.EXTRA_JUMP_NAME, "QQ缓存路径一键跳转");
                intent.putExtra(FileBrowserActivity.EXTRA_JUMP_PATH, "/storage/emulated/0/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv/");
            }
            startActivityForResult(intent, REQ_FILE_BROWSER);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开文件浏览器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * In WeChat mode the picked file is converted to AMR in the cache first. Every other mode
     * moves the picked file over the target unchanged.
     */
    private void replaceWithFile(File src) {
        setStatus(FileUtils.isWX() ? "正在转换并替换..." : "正在替换...");
        new Thread(() -> {
            File dst = new File(voiceDir, recordedName);
            if (FileUtils.isWX()) {
                File amrOut = new File(getCacheDir(), "wx_file_" + System.currentTimeMillis() + ".amr");
                boolean ok = FfmpegRunner.convertToAmr(this, src.getAbsolutePath(), amrOut.getAbsolutePath());
                // This applies the same three-part output check as convertThenReplace.
                if (!ok || !amrOut.exists() || amrOut.length() == 0) {
                    amrOut.delete();
                    failReplace("音频转换失败");
                    return;
                }
                boolean replaced = FileUtils.moveReplace(amrOut, dst);
                amrOut.delete();
                finishReplace(replaced);
            } else {
                // No format conversion happens here, so the target receives the selected file's
                // bytes as they are.
                finishReplace(FileUtils.moveReplace(src, dst));
            }
        }).start();
    }

    // ─── 音乐搜索 ─────────────────────────────────────────────────────

    private void openMusicSearch() {
        try {
            Intent intent = new Intent(this, MusicSearchActivity.class);
            startActivityForResult(intent, REQ_SEARCH);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开音乐搜索", Toast.LENGTH_SHORT).show();
        }
    }

    private void replaceWithDownloaded(File mp3) {
        setStatus(FileUtils.isWX() ? "正在转换并替换..." : "正在替换...");
        new Thread(() -> {
            File dst = new File(voiceDir, recordedName);
            if (FileUtils.isWX()) {
                File amrOut = new File(getCacheDir(), "wx_search_" + System.currentTimeMillis() + ".amr");
                boolean ok = FfmpegRunner.convertToAmr(this, mp3.getAbsolutePath(), amrOut.getAbsolutePath());
                // The downloaded file is deleted before the conversion result is checked, so a
                // failed conversion also discards the download.
                mp3.delete();
                if (!ok || !amrOut.exists() || amrOut.length() == 0) {
                    amrOut.delete();
                    failReplace("音频转换失败");
                    return;
                }
                boolean replaced = FileUtils.moveReplace(amrOut, dst);
                amrOut.delete();
                finishReplace(replaced);
            } else {
                boolean replaced = FileUtils.moveReplace(mp3, dst);
                // The downloaded file is deleted after the move in this branch too, so no copy of
                // it is kept.
                mp3.delete();
                finishReplace(replaced);
            }
        }).start();
    }

    private void finishReplace(boolean ok) {
        // This is called from worker threads, and the UI thread handles the finish-or-dialog
        // outcome.
        runOnUiThread(() -> {
            if (ok) {
                UiUtils.pendingSuccessMsg = "已自动替换成功！";
                finish();
            } else {
                failReplace("替换失败，请检查权限后重试");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch returns once it has handled its request code, so a result is processed at
        // most once.
        if (requestCode == REQ_FILE_BROWSER && resultCode == RESULT_OK && data != null) {
            String filePath = data.getStringExtra(FileBrowserActivity.EXTRA_PATH);
            if (filePath != null) replaceWithFile(new File(filePath));
            return;
        }

        if (requestCode == REQ_SEARCH && resultCode == RESULT_OK && data != null) {
            // A missing path extra is ignored silently and leaves the activity open.
            String mp3Path = data.getStringExtra("mp3_path");
            if (mp3Path != null) replaceWithDownloaded(new File(mp3Path));
            return;
        }

        // For a picked URI, WeChat mode goes through cache conversion, while other modes copy the
        // content straight onto dst on a worker thread.
        if (requestCode == REQ_PICK && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri == null) {
                Toast.makeText(this, "未选择文件", Toast.LENGTH_SHORT).show();
                return;
            }
            File dst = new File(voiceDir, recordedName);
            if (FileUtils.isWX()) {
                // 微信：复制到缓存 → ffmpeg 转换为 AMR → 替换
                convertThenReplace(uri, dst);
            } else {
                setStatus("正在写入文件...");
                new Thread(() -> {
                    boolean ok = FileUtils.copyUriToFile(this, uri, dst);
                    runOnUiThread(() -> {
                        if (ok) {
                            setStatus("替换完成");
                            UiUtils.pendingSuccessMsg = "已自动替换成功！";
                            finish();
                        } else {
                            UiUtils.showDialog(this, "失败",
                                "文件写入失败，请检查权限后重试。", "确定", null, true);
                        }
                    });
                }).start();
            }
        } else if (requestCode == REQ_PICK) {
            // 用户取消了文件选择
            setStatus("已取消选择文件");
            // Picking again calls openFilePicker, which opens the file browser, so that result
            // arrives under REQ_FILE_BROWSER and not REQ_PICK.
            UiUtils.showDialog(this, "提示", "未选择文件，是否重新选择？",
                "重新选择", () -> openFilePicker(),
                "取消", null,
                true);
        }
    }
}
