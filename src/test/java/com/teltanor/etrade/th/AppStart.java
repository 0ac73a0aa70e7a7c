/*
 * Launches the app against the local server, waits for the Login screen, and then records what it
 * shows, both as a PNG drawn from the window's decor view and as the list of visible texts printed
 * to standard output.
 */
package com.teltanor.etrade.th;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the normal test run): starts the stand-in server and the
 * app against it, lets the app run its start up to the Login screen, saves target/start.png and
 * prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHarness app = new AppHarness();
        try {
            app.start();
            app.waitFor("the Login screen", () -> app.shown(R.id.et_user) != null);
            View root = app.activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. NATIVE graphics mode is what makes
            // draw() produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target directory must already
            // exist.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            List<String> texts = new ArrayList<>();
            AppHarness.texts(root, texts);
            System.out.println("Screen texts: " + texts);
        } finally {
            // Runs even when a wait times out, so the server's ports are released.
            app.stop();
        }
    }
}
