/*
 * Calls AppTestSupport in order: server, reset, account, then sign-in. Drawing starts only after
 * both idleUntil waits return, using the activity that startAndSignIn handed back.
 */
package com.solvoto.free_retrieve_prod_2547;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The README's start command: the host's part only. It starts the stand-in content server and the
 * app under Robolectric with one Google account on the device, picks it in the app's account
 * picker, waits for the library and saves a picture of the screen in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppTestSupport.server();
        AppTestSupport.resetApp();
        AppTestSupport.addGoogleAccount("reader@example.com");
        final MainGuideActivity activity = AppTestSupport.startAndSignIn(null);
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView grid = (ListView) activity.findViewById(R.id.library_guides_grid);
                // Ready once the library list has at least one row and the resume-last-guide
                // container exists.
                return grid != null && grid.getChildCount() > 0 && activity.findViewById(R.id.library_resume_last_guide_container) != null;
            }
        });
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            // The deadline is fixed when the callable is created, so this wait keeps the looper
            // running for about 1.5 seconds more.
            long until = System.currentTimeMillis() + 1500;

            @Override
            public Boolean call() {
                return System.currentTimeMillis() > until;
            }
        });
        activity.working(false);

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes Robolectric draw real pixels into this bitmap, which is sized
        // to the decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist there.
        File png = new File("target/screen-library.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen saved: " + png);
    }
}
