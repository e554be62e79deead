/*
 * Main screen where the user picks a target app, a permission mode (automatic, Root or Shizuku)
 * and, for most targets, a work mode. It launches the replace or pick screens only once the needed
 * privilege is present. Every selection is stored through FileUtils, so the update*Label methods
 * and refreshStatusUi re-read that shared state instead of caching it, and each change of target,
 * mode or privilege ends by calling them again. Root is requested asynchronously through SuHelper,
 * and every callback hops back to the UI thread with runOnUiThread before touching views. When
 * FileUtils.isWX() is true, the mode label instead starts a document pick, copies the file to the
 * cache, probes its format and converts it to AMR on a worker thread.
 */
package com.raldarel.bykb;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {

    private Button btnReplace, btnPick;
    private TextView tvStatus, tvTarget, tvMode, tvPerm;

    /**
     * Request code passed to startActivityForResult in startAudioConvert; onActivityResult returns
     * at once for any other code.
     */
    private static final int REQ_CONVERT = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // FileUtils and ShizukuHelper are initialised before the views are bound, because the
        // label updates just below immediately read the stored target and permission mode.
        FileUtils.init(this);
        ShizukuHelper.init(this);

        tvStatus  = findViewById(R.id.tv_shizuku);
        tvTarget  = findViewById(R.id.tv_target);
        tvMode    = findViewById(R.id.tv_mode);
        tvPerm    = findViewById(R.id.tv_perm);
        btnReplace = findViewById(R.id.btn_replace);
        btnPick    = findViewById(R.id.btn_pick);

        // Labels are filled from stored state here; the status line is first filled by the root
        // request callback and again by onResume, which runs after onCreate.
        updateTargetLabel();
        updateModeLabel();
        updateFeatureButtons();
        updatePermLabel();

        tvPerm.setOnClickListener(v -> showPermChoice());

        // 启动时后台申请 Root，完成后刷新状态
        SuHelper.requestRootAsync(() -> runOnUiThread(() -> refreshStatusUi()));

        tvTarget.setOnClickListener(v -> showTargetPicker());

        // The mode label does different things depending on the target: QQ number entry, audio
        // conversion, or a work mode choice for the remaining targets.
        tvMode.setOnClickListener(v -> {
            if (FileUtils.isQQ()) {
                showQqConfigDialog();
            } else if (FileUtils.isWX()) {
                // 微信版：点击直接打开音频格式转换
                startAudioConvert();
            } else {
                onModeClick();
            }
        });

        // checkBeforeLaunch shows its own explanation dialog when it fails, so a false result
        // simply aborts the launch.
        btnReplace.setOnClickListener(v -> {
            if (!checkBeforeLaunch()) return;
            startActivity(new Intent(this, ReplaceMusicActivity.class));
        });

        btnPick.setOnClickListener(v -> {
            if (!checkBeforeLaunch()) return;
            startActivity(new Intent(this, PickMusicActivity.class));
        });

        tvStatus.setOnClickListener(v -> onStatusClick());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing before refreshStatusUi lets the status line reflect a Shizuku service that
        // was started or stopped while this screen was in the background.
        ShizukuHelper.refresh(); // 每次回到前台都刷新连接状态
        PermissionUtils.ensure(this);
        refreshStatusUi();

        // 显示上一次操作完成后保存的成功提示
        if (UiUtils.pendingSuccessMsg != null) {
            // The pending message is cleared before it is shown, so a later onResume does not show
            // it a second time.
            String msg = UiUtils.pendingSuccessMsg;
            UiUtils.pendingSuccessMsg = null;
            UiUtils.showSuccessToast(this, msg);
        }
    }

    // ── 目标 label ──────────────────────────────────────
    private void updateTargetLabel() {
        if (FileUtils.isQQ()) {
            tvTarget.setText("QQ ▾");
        } else if (FileUtils.isWX()) {
            tvTarget.setText("微信 ▾");
        } else if (FileUtils.isDY()) {
            tvTarget.setText("抖音 ▾");
        } else {
            // Any stored package that is not the QQ, WX or DY one lands here; only PKG_KS_LITE
            // gets the lite label, and every other value gets the plain one.
            tvTarget.setText(FileUtils.PKG_KS_LITE.equals(FileUtils.getKsPackage()) ? "快手极速版 ▾" : "快手 ▾");
        }
    }

    private void updateFeatureButtons() {
        // 替换按钮在所有模式下均可见
        btnReplace.setVisibility(Button.VISIBLE);
    }

    // ── 权限模式 label ───────────────────────────────────
    private void updatePermLabel() {
        // Returns silently if the view is not bound yet.
        if (tvPerm == null) return;
        // Mode 1 shows Root and mode 2 shows Shizuku; any other value, including 0, shows
        // automatic.
        int mode = FileUtils.getPermMode();
        tvPerm.setText(mode == 1 ? "权限:Root"
                     : mode == 2 ? "权限:Shizuku" : "权限:自动");
    }

    private void showPermChoice() {
        // The dialog indexes line up with the stored mode values (0 automatic, 1 Root, 2 Shizuku),
        // and the current mode is preselected.
        UiUtils.showChoiceDialog3(this, "选择权限模式",
            "自动（推荐）", "Root权限", "Shizuku权限",
            FileUtils.getPermMode(),
            choice -> {
                // When the requested privilege is missing, setPermMode is never called, so the
                // stored mode keeps its earlier value; the labels are redrawn so they still show
                // that value.
                if (choice == 1 && !SuHelper.isAvailable()) {
                    UiUtils.showDialog(this, "提示",
                        "未检测到Root权限，已自动保持为自动模式。\n可点击底部状态栏重新请求授权后，再切换为Root模式。",
                        "确定", null, true);
                    updatePermLabel();
                    refreshStatusUi();
                    return;
                }
                if (choice == 2 && !ShizukuHelper.isReady()) {
                    UiUtils.showDialog(this, "提示",
                        "未检测到Shizuku授权，已自动保持为自动模式。\n请先启动Shizuku并授权后，再切换为Shizuku模式。",
                        "确定", null, true);
                    updatePermLabel();
                    refreshStatusUi();
                    return;
                }
                // Any index other than 1 or 2 is stored as 0, so an unexpected choice falls back
                // to automatic.
                FileUtils.setPermMode(choice == 1 || choice == 2 ? choice : 0);
                updatePermLabel();
                refreshStatusUi();
            });
    }

    // ── 模式 label（评论/私信/QQ号配置）─────────────────
    private void updateModeLabel() {
        if (FileUtils.isQQ()) {
            tvMode.setText("QQ号配置 ▾");
            tvMode.setVisibility(TextView.VISIBLE);
        } else if (FileUtils.isWX()) {
            // 微信版：模式标签打开音频格式转换
            tvMode.setText("音频转换 ▾");
            tvMode.setVisibility(TextView.VISIBLE);
        } else {
            // For the remaining targets, the label shows whether FileUtils.isDmMode() is set; all
            // three branches leave the label visible.
            tvMode.setText(FileUtils.isDmMode() ? "私信语音 ▾" : "评论语音 ▾");
            tvMode.setVisibility(TextView.VISIBLE);
        }
    }

    // ═════════════════════════════════════════════════
    // 微信版「音频格式转换」：选音频文件 → 转 amr
    // ═════════════════════════════════════════════════
    private void startAudioConvert() {
        try {
            // Any openable file may be chosen; its audio format is only checked after the copy, by
            // probeMime.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, REQ_CONVERT);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开文件选择器", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_CONVERT) return;
        // A cancelled picker, a null intent or an intent without a URI all end with the same
        // toast.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            // 未选择文件
            Toast.makeText(this, "已取消选择文件", Toast.LENGTH_SHORT).show();
            return;
        }

        android.net.Uri uri = data.getData();

        // 获取原文件名（不带扩展名，作为输出文件名）
        String originalName = null;
        try {
            // Only DISPLAY_NAME is read. A null cursor, an empty cursor or any exception leaves
            // originalName null and triggers the timestamp fallback below.
            android.database.Cursor cursor = getContentResolver().query(
                    uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                originalName = cursor.getString(0);
            }
            if (cursor != null) cursor.close();
        } catch (Exception ignored) {}
        if (originalName == null) originalName = "converted_" + System.currentTimeMillis();
        // Strips only the last extension, e.g. "song.v2.mp3" becomes "song.v2". The dot > 0 test
        // keeps a name like ".mp3" whole.
        int dot = originalName.lastIndexOf('.');
        if (dot > 0) originalName = originalName.substring(0, dot);
        // Backslash, slash, colon, asterisk, question mark, double quote, angle brackets and pipe
        // each become an underscore, e.g. "a:b?c" becomes "a_b_c".
        originalName = originalName.replaceAll("[\\\\/:*?\"<>|]", "_");

        // 先把文件复制到本地临时缓存目录
        final java.io.File cacheFile = new java.io.File(getCacheDir(), "convert_in_" + System.currentTimeMillis());
        // Copying to a plain local path lets probeMime and the converter work on a file path
        // instead of a content URI; the timestamp suffix keeps repeated conversions from sharing
        // one cache file.
        if (!FileUtils.copyUriToLocalFile(this, uri, cacheFile)) {
            Toast.makeText(this, "读取文件失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // 识别本地缓存文件的音频格式
        final String mimeType = Mp3ToAmrConverter.probeMime(cacheFile.getAbsolutePath());
        // The output goes under the app's external files directory, so two sources with the same
        // display name map to the same output path.
        final java.io.File outDir  = new java.io.File(getExternalFilesDir(null), "convert");
        outDir.mkdirs();
        final java.io.File outFile = new java.io.File(outDir, originalName + ".amr");

        // The cache file is deleted here because the worker thread that would otherwise delete it
        // is never started.
        if (mimeType == null) {
            cacheFile.delete();
            UiUtils.showDialog(this, "无法识别",
                "无法识别该文件的音频格式，请确认是有效的音频文件。",
                "确定", null, true);
            return;
        }

        Toast.makeText(this, "识别为 " + mimeType + "，开始转换...", Toast.LENGTH_SHORT).show();

        // Conversion runs off the UI thread, and the cache file is deleted as soon as convert
        // returns, whatever its result.
        new Thread(() -> {
            boolean ok = Mp3ToAmrConverter.convert(
                    cacheFile.getAbsolutePath(), outFile.getAbsolutePath(), MainActivity.this);
            cacheFile.delete(); // 清理缓存
            runOnUiThread(() -> {
                // Success needs both a true result and a non-empty output file on disk; anything
                // else reports failure.
                if (ok && outFile.exists() && outFile.length() > 0) {
                    UiUtils.showDialog(MainActivity.this, "转换成功",
                        "已识别格式：" + mimeType + "\n已生成 AMR 文件：\n"
                        + outFile.getAbsolutePath()
                        + "\n\n（可用 MT 管理器复制到微信语音目录测试）",
                        "确定", null, true);
                } else {
                    UiUtils.showDialog(MainActivity.this, "转换失败",
                        "转换失败，请确认所选文件是有效的音频文件。",
                        "确定", null, true);
                }
            });
        }).start();
    }

    private void showQqConfigDialog() {
        UiUtils.showInputDialog(this, "QQ号配置", "请输入QQ号",
            FileUtils.getQqNumber(),
            input -> {
                // Empty input is ignored and the previously saved number stays.
                if (input.length() > 0) {
                    FileUtils.setQqNumber(input);
                    Toast.makeText(this, "QQ号已保存", Toast.LENGTH_SHORT).show();
                }
            });
    }

    private void showTargetPicker() {
        // The preselected index checks the lite package first, then QQ, WX and DY in that order,
        // and falls back to 0 for the regular package.
        UiUtils.showChoiceDialog5(this, "选择目标应用",
            "快手", "快手极速版", "QQ", "微信", "抖音",
            FileUtils.PKG_KS_LITE.equals(FileUtils.getKsPackage()) ? 1
                : FileUtils.isQQ() ? 2 : FileUtils.isWX() ? 3 : FileUtils.isDY() ? 4 : 0,
            choice -> {
                String pkg;
                // Index 0 or any unexpected index selects PKG_KS.
                if (choice == 1)      pkg = FileUtils.PKG_KS_LITE;
                else if (choice == 2) pkg = FileUtils.PKG_QQ;
                else if (choice == 3) pkg = FileUtils.PKG_WX;
                else if (choice == 4) pkg = FileUtils.PKG_DY;
                else                  pkg = FileUtils.PKG_KS;
                // 微信和抖音版都必须使用 Root
                if (FileUtils.PKG_WX.equals(pkg) || FileUtils.PKG_DY.equals(pkg)) {
                    // The WX and DY targets need high privilege. Without it the stored target is
                    // left unchanged, and requestRootForTarget applies it only if the grant
                    // succeeds.
                    if (FileUtils.isHighPrivilege()) {
                        applyTarget(pkg);
                    } else {
                        requestRootForTarget(pkg);
                    }
                } else {
                    applyTarget(pkg);
                }
            });
    }

    private void requestRootForTarget(String pkg) {
        String appName = FileUtils.PKG_DY.equals(pkg) ? "抖音" : "微信";
        UiUtils.showDialog(this,
            "切换到" + appName + "需要Root权限",
            appName + "模式必须使用超级用户（Root）权限，\n当前未获得授权，无法切换到" + appName + "。\n\n是否现在请求授权？",
            "去授权",
            () -> {
                SuHelper.recheck();
                // The callback tests isHighPrivilege rather than root alone, matching the check in
                // showTargetPicker, and refreshStatusUi runs in both outcomes.
                SuHelper.requestRootAsync(() -> runOnUiThread(() -> {
                    if (FileUtils.isHighPrivilege()) {
                        applyTarget(pkg);
                        Toast.makeText(this, "Root授权成功，已切换到" + appName, Toast.LENGTH_SHORT).show();
                    } else {
                        UiUtils.showDialog(this, "提示",
                            "未获得超级用户权限，无法切换到" + appName + "。\n" +
                            "请打开 Magisk / KernelSU 管理App → 超级用户 → 找到本应用 → 允许后重试。",
                            "确定", null, true);
                    }
                    refreshStatusUi();
                }));
            }, true);
    }

    /**
     * Stores the package first because every label and the status line derive from the stored
     * target.
     */
    private void applyTarget(String pkg) {
        FileUtils.setKsPackage(pkg);
        updateTargetLabel();
        updateModeLabel();
        updateFeatureButtons();
        refreshStatusUi();
    }

    private void onModeClick() {
        // If root is already available the choice dialog opens directly; otherwise it opens only
        // after requestRootAsync reports root available.
        if (SuHelper.isAvailable()) {
            showModeChoice();
            return;
        }
        UiUtils.showDialog(this, "请求超级用户权限",
            "切换情境模式需要超级用户权限。\n即将弹出授权框，请点击「允许」。",
            "开始授权",
            () -> {
                SuHelper.recheck();
                SuHelper.requestRootAsync(() -> runOnUiThread(() -> {
                    if (SuHelper.isAvailable()) {
                        showModeChoice();
                    } else {
                        UiUtils.showDialog(this, "提示",
                            "未获得超级用户权限，无法切换情境模式。\n" +
                            "请打开 Magisk / KernelSU 管理App → 超级用户 → 找到本应用 → 允许后重试。",
                            "确定", null, true);
                        refreshStatusUi();
                    }
                }));
            }, true);
    }

    private void showModeChoice() {
        UiUtils.showChoiceDialog(this, "选择情境模式", "评论语音模式", "私信语音模式",
            FileUtils.isDmMode() ? 1 : 0,
            choice -> {
                // Index 1 stores "dm" and any other index stores "comment".
                FileUtils.setWorkMode(choice == 1 ? "dm" : "comment");
                updateModeLabel();
                refreshStatusUi();
            });
    }

    private boolean checkBeforeLaunch() {
        // Checks run in order. The WX and DY targets need high privilege. Otherwise dm mode needs
        // root specifically. Otherwise, on Android 11 (API 30) and above, comment mode needs root
        // or a ready Shizuku; on older releases it always passes.
        if (FileUtils.isWX() || FileUtils.isDY()) {
            if (!FileUtils.isHighPrivilege()) {
                UiUtils.showDialog(this, "提示",
                    (FileUtils.isWX() ? "微信" : "抖音") + "语音模式需要超级用户权限。\n" +
                    "请点击右上角按钮重新请求授权。",
                    "确定", null, true);
                return false;
            }
            return true;
        }
        if (FileUtils.isDmMode()) {
            if (!SuHelper.isAvailable()) {
                UiUtils.showDialog(this, "提示",
                    "私信语音模式需要超级用户权限。\n" +
                    "请点击右上角情境标签重新请求授权。",
                    "确定", null, true);
                return false;
            }
            return true;
        }
        // 评论模式：Android 11 及以上需 Root 或 Shizuku
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && !SuHelper.isAvailable()
                && !ShizukuHelper.isReady()) {
            showShizukuGuide();
            return false;
        }
        return true;
    }

    /**
     * Each branch sets both text and color and then returns. Branches are tested in the order QQ,
     * WX, DY, and only the remaining targets consult the stored permission mode.
     */
    private void refreshStatusUi() {
        // QQ模式
        if (FileUtils.isQQ()) {
            // The QQ branch ignores the permission mode setting: root wins when available, then
            // Shizuku on API 30+, and below API 30 no grant is needed.
            if (SuHelper.isAvailable()) {
                tvStatus.setText("QQ模式：超级用户已授权（Root执行）");
                tvStatus.setTextColor(0xFF2E7D32);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ShizukuHelper.isReady()) {
                tvStatus.setText("QQ模式：Shizuku已连接并授权");
                tvStatus.setTextColor(0xFF2E7D32);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ShizukuHelper.isBinderReady()) {
                tvStatus.setText("QQ模式：Shizuku已连接，尚未授权 —— 点此授权");
                tvStatus.setTextColor(0xFFE65100);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                tvStatus.setText("QQ模式：未授权 —— 点此查看启动教程");
                tvStatus.setTextColor(0xFFC62828);
            } else {
                tvStatus.setText("Android " + Build.VERSION.SDK_INT + "：直接文件执行模式（无需授权）");
                tvStatus.setTextColor(0xFF2E7D32);
            }
            return;
        }

        // 微信模式：需要高权限
        if (FileUtils.isWX()) {
            if (FileUtils.isHighPrivilege()) {
                // Only mode 2 gets the Shizuku wording; modes 0 and 1 both show the Root wording.
                String permLabel = FileUtils.getPermMode() == 2 ? "Shizuku已连接并授权" : "超级用户已授权（Root执行）";
                tvStatus.setText("微信模式：" + permLabel);
                tvStatus.setTextColor(0xFF2E7D32);
            } else {
                String permName = FileUtils.getPermMode() == 2 ? "Shizuku" : "Root";
                tvStatus.setText("微信模式需要" + permName + "：未获得授权 —— 点此请求");
                tvStatus.setTextColor(0xFFC62828);
            }
            return;
        }

        // 抖音模式：需要高权限
        if (FileUtils.isDY()) {
            if (FileUtils.isHighPrivilege()) {
                String permLabel = FileUtils.getPermMode() == 2 ? "Shizuku已连接并授权" : "超级用户已授权";
                tvStatus.setText("抖音模式：" + permLabel + "（" + (FileUtils.isDmMode() ? "私信" : "评论") + "）");
                tvStatus.setTextColor(0xFF2E7D32);
            } else {
                tvStatus.setText("抖音模式需要Root：未获得授权 —— 点此请求");
                tvStatus.setTextColor(0xFFC62828);
            }
            return;
        }

        // 快手模式
        int permMode = FileUtils.getPermMode();
        // In Shizuku mode, only a ready Shizuku counts as fully ready; root being available only
        // earns the intermediate color.
        if (permMode == 2) {
            // Shizuku优先模式
            if (ShizukuHelper.isReady()) {
                String modeTag = FileUtils.isDmMode() ? "私信" : "评论";
                tvStatus.setText(modeTag + "模式：Shizuku已连接并授权");
                tvStatus.setTextColor(0xFF2E7D32);
            } else if (SuHelper.isAvailable()) {
                String modeTag = FileUtils.isDmMode() ? "私信" : "评论";
                tvStatus.setText(modeTag + "模式：Shizuku模式但未连接（Root可用）");
                tvStatus.setTextColor(0xFFE65100);
            } else {
                tvStatus.setText("未授权：请启动Shizuku，或切换为自动模式");
                tvStatus.setTextColor(0xFFC62828);
            }
            return;
        }

        if (permMode == 1) {
            // Root优先模式
            if (SuHelper.isAvailable()) {
                String modeTag = FileUtils.isDmMode() ? "私信" : "评论";
                tvStatus.setText(modeTag + "模式：超级用户已授权（Root执行）");
                tvStatus.setTextColor(0xFF2E7D32);
            } else {
                tvStatus.setText("Root模式：未获得Root授权 —— 点此请求");
                tvStatus.setTextColor(0xFFC62828);
            }
            return;
        }

        // 自动模式：Root优先，Shizuku备用
        if (SuHelper.isAvailable()) {
            if (FileUtils.isDmMode()) {
                tvStatus.setText("私信模式（Root）：超级用户已授权");
            } else {
                tvStatus.setText("评论模式：超级用户已授权（Root执行）");
            }
            tvStatus.setTextColor(0xFF2E7D32);
        } else {
            if (FileUtils.isDmMode()) {
                tvStatus.setText("私信模式需要Root：未获得授权 —— 点此重新请求");
                tvStatus.setTextColor(0xFFC62828);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (ShizukuHelper.isReady()) {
                        tvStatus.setText("Shizuku：已连接并授权（adb权限模式）");
                        tvStatus.setTextColor(0xFF2E7D32);
                    } else if (ShizukuHelper.isBinderReady()) {
                        tvStatus.setText("Shizuku：已连接，尚未授权 —— 点此授权");
                        tvStatus.setTextColor(0xFFE65100);
                    } else {
                        tvStatus.setText("Shizuku：未连接 —— 点此查看启动教程");
                        tvStatus.setTextColor(0xFFC62828);
                    }
                } else {
                    tvStatus.setText("Android " + Build.VERSION.SDK_INT + "：直接文件执行模式（无需授权）");
                    tvStatus.setTextColor(0xFF2E7D32);
                }
            }
        }
    }

    /**
     * Tapping the status line re-requests whatever privilege the current target and mode depend
     * on, then redraws the status and reports the outcome with a toast.
     */
    private void onStatusClick() {
        if (FileUtils.isWX() || FileUtils.isDY()) {
            if (FileUtils.isHighPrivilege()) {
                refreshStatusUi();
                Toast.makeText(this, "超级用户权限可用", Toast.LENGTH_SHORT).show();
            } else {
                SuHelper.recheck();
                SuHelper.requestRootAsync(() -> runOnUiThread(() -> {
                    refreshStatusUi();
                    Toast.makeText(this,
                        FileUtils.isHighPrivilege() ? "超级用户权限可用" : "未检测到超级用户权限",
                        Toast.LENGTH_SHORT).show();
                }));
            }
            return;
        }
        boolean isDm = FileUtils.isDmMode();

        // Root is requested again whenever dm mode is on or root is already available, even on API
        // 30+ where Shizuku could serve comment mode.
        if (isDm || SuHelper.isAvailable()) {
            // 私信模式 或 Root可用：强制请求Root
            SuHelper.recheck();
            SuHelper.requestRootAsync(() -> runOnUiThread(() -> {
                refreshStatusUi();
                Toast.makeText(this,
                    SuHelper.isAvailable() ? "超级用户权限可用" : "未检测到超级用户权限",
                    Toast.LENGTH_SHORT).show();
            }));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 评论模式+无Root+Android11+：通过Shizuku授权
            if (ShizukuHelper.isReady()) {
                Toast.makeText(this, "Shizuku已就绪，可以直接使用", Toast.LENGTH_SHORT).show();
            } else if (ShizukuHelper.isBinderReady()) {
                // The grant arrives later in onRequestPermissionsResult; this refresh only redraws
                // the state as it is right now.
                ShizukuHelper.requestPermission(this);
                refreshStatusUi();
            } else {
                showShizukuGuide();
            }
        } else {
            // Android 11 以下：无需授权
            Toast.makeText(this, "当前系统低于Android11，直接执行模式无需授权", Toast.LENGTH_SHORT).show();
        }
    }

    private void showShizukuGuide() {
        UiUtils.showDialog(this,
            "如何启用 Shizuku（adb权限）",
            "本工具在 Android11 及以上系统无法直接访问快手的 /Android/data 目录，需要借助 Shizuku 获取 adb(shell) 权限。\n\n" +
            "1. 安装并打开 Shizuku 应用\n" +
            "2. 按应用内引导，通过「无线调试」或「连接电脑 adb」启动服务\n" +
            "3. 服务启动后回到本应用，点击下方状态文字进行授权\n\n" +
            "下载地址：shizuku.rikka.app",
            "打开下载页面",
            () -> {
                try {
                    // A missing browser or any failure to open the page is ignored, and the dialog
                    // simply closes.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://shizuku.rikka.app/")));
                } catch (Exception ignored) {}
            },
            "关闭", null, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only ShizukuHelper's request code is handed to it; other codes are left to the
        // superclass.
        if (requestCode == ShizukuHelper.REQ_CODE) {
            // The result goes to ShizukuHelper before the redraw so that isReady and the status
            // line reflect the user's answer.
            ShizukuHelper.onPermissionResult(grantResults);
            refreshStatusUi();
            if (ShizukuHelper.isReady()) {
                Toast.makeText(this, "Shizuku授权成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "未获得Shizuku授权", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
