/*
 * Launches the app and taps each main-screen label, checking that every choice is stored in
 * FileUtils' settings and reflected in the label text. Choices that need root first ask for root;
 * when root is refused they explain why and keep the old value. After each SuHelper.recheck()
 * call, the next root-gated tap takes the unconfirmed path again.
 */
package com.raldarel.bykb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;

/** The main screen's jobs: target, permission mode, scene mode, QQ number, status line. */
public class MainScreenTest extends AppTest {

    private MainActivity a;

    private void tap(int id) { click(a, id); }

    @Test
    public void choosingTargetStoresItAndWeChatAsksForRootFirst() {
        a = launch();
        // Choosing QQ also turns the mode label from the scene choice into the QQ number setting.
        target(R.id.dlg_choice_c);
        assertEquals("com.tencent.mobileqq", FileUtils.getKsPackage());
        assertEquals("QQ ▾", text(a.findViewById(R.id.tv_target)));
        assertEquals("QQ号配置 ▾", text(a.findViewById(R.id.tv_mode)));

        SuHelper.recheck();                       // root not confirmed yet: asks, requests, switches
        tap(R.id.tv_target);
        click(dialog("选择目标应用"), R.id.dlg_choice_d);
        click(dialog("切换到微信需要Root权限"), R.id.dlg_pos);
        // The switch is made only after the background root request succeeds, so the test waits on
        // the stored target instead of reading it at once.
        waitFor(FileUtils::isWX);
        assertEquals("微信 ▾", text(a.findViewById(R.id.tv_target)));
        assertEquals("Root授权成功，已切换到微信", toast());

        SuHelper.recheck();
        SuHelper.init(null);                      // root refused: explains and stays
        tap(R.id.tv_target);
        click(dialog("选择目标应用"), R.id.dlg_choice_e);
        click(dialog("切换到抖音需要Root权限"), R.id.dlg_pos);
        dialog("提示");
        // Douyin was refused, so the stored target is still WeChat from the step before.
        assertTrue(FileUtils.isWX());
    }

    @Test
    public void permissionModeRefusesRootOrShizukuWhileNotUsable() {
        a = launch();
        SuHelper.recheck();
        tap(R.id.tv_perm);
        click(dialog("选择权限模式"), R.id.dlg_choice_b);
        assertTrue(text(dialog("提示").findViewById(R.id.dlg_msg)).startsWith("未检测到Root权限"));
        tap(R.id.tv_perm);
        click(dialog("选择权限模式"), R.id.dlg_choice_c);
        assertTrue(text(dialog("提示").findViewById(R.id.dlg_msg)).startsWith("未检测到Shizuku授权"));
        // Both refusals leave the stored mode at 0, automatic.
        assertEquals(0, FileUtils.getPermMode());
        assertEquals("权限:自动", text(a.findViewById(R.id.tv_perm)));

        // Once root is available, the same Root choice is accepted and stored as mode 1.
        SuHelper.requestRootAsync(null);
        waitFor(SuHelper::isAvailable);
        tap(R.id.tv_perm);
        click(dialog("选择权限模式"), R.id.dlg_choice_b);
        assertEquals(1, FileUtils.getPermMode());
        assertEquals("权限:Root", text(a.findViewById(R.id.tv_perm)));
    }

    @Test
    public void sceneModeNeedsRoot() {
        a = launch();
        tap(R.id.tv_mode);
        // launch() has already waited for root, so choice b switches to direct-message mode
        // without asking.
        click(dialog("选择情境模式"), R.id.dlg_choice_b);
        assertTrue(FileUtils.isDmMode());
        assertEquals("私信语音 ▾", text(a.findViewById(R.id.tv_mode)));

        SuHelper.recheck();                       // not confirmed: asks for root first
        tap(R.id.tv_mode);
        click(dialog("请求超级用户权限"), R.id.dlg_pos);
        click(dialog("选择情境模式"), R.id.dlg_choice_a);
        assertFalse(FileUtils.isDmMode());
        assertEquals("评论语音 ▾", text(a.findViewById(R.id.tv_mode)));
    }

    @Test
    public void qqNumberIsStoredAndAnEmptyEntryKeepsIt() {
        a = launch();
        target(R.id.dlg_choice_c);
        tap(R.id.tv_mode);
        Dialog d = dialog("QQ号配置");
        ((EditText) d.findViewById(R.id.dlg_input)).setText(" 10001 ");
        click(d, R.id.dlg_ok);
        assertEquals("10001", FileUtils.getQqNumber());
        assertEquals("QQ号已保存", toast());
        tap(R.id.tv_mode);
        d = dialog("QQ号配置");
        ((EditText) d.findViewById(R.id.dlg_input)).setText("");
        click(d, R.id.dlg_ok);
        assertEquals("10001", FileUtils.getQqNumber());
    }

    @Test
    public void statusLineRequestsRootOrShowsTheShizukuGuide() {
        a = launch();
        tap(R.id.tv_shizuku);
        waitFor(() -> "超级用户权限可用".equals(toast()));
        // A 200 ms limit ends sleep 1 before it finishes, so the result is not ok.
        assertFalse(SuHelper.exec("sleep 1", 200).ok);                 // timed out: stopped
        // A command that ends within its limit passes its shell exit code back, here 3.
        assertEquals(3, SuHelper.exec("sleep 2; exit 3", 10000).exitCode);

        SuHelper.recheck();                       // no root, no Shizuku
        // Pausing and resuming refreshes the status line, which now finds neither privilege.
        main.pause().resume();
        assertEquals("Shizuku：未连接 —— 点此查看启动教程", text(a.findViewById(R.id.tv_shizuku)));
        tap(R.id.tv_shizuku);
        dialog("如何启用 Shizuku（adb权限）");
    }
}
