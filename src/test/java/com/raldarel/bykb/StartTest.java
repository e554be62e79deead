/*
 * Launches the app, prints the main screen's texts and saves a PNG of it to
 * target/main-screen.png, then checks the default target, mode, permission and status line. Native
 * graphics mode makes drawing into the bitmap produce real pixels.
 */
package com.raldarel.bykb;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The start: launches the app, prints its main screen's texts and saves a picture of it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void mainScreenShowsTargetModePermissionAndStatus() throws Exception {
        MainActivity a = launch();
        String[] texts = {text(a.findViewById(R.id.tv_target)), text(a.findViewById(R.id.tv_mode)),
            text(a.findViewById(R.id.tv_perm)), text(a.findViewById(R.id.btn_replace)),
            text(a.findViewById(R.id.btn_pick)), text(a.findViewById(R.id.tv_shizuku))};
        System.out.println("Main screen: " + String.join(" | ", texts));
        View root = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so drawing the root view captures the
        // whole window.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("快手 ▾", texts[0]);
        assertEquals("评论语音 ▾", texts[1]);
        assertEquals("权限:自动", texts[2]);
        // texts[5] is the Shizuku status line, which shows the root status when root is granted.
        assertEquals("评论模式：超级用户已授权（Root执行）", texts[5]);
    }
}
