/*
 * Drives the whole app once through the test helpers and records the screen it ends on. Signing in
 * is optional and done first, then MainActivity starts and routes with location granted. The
 * screen it routes to is rebuilt from the routed intent and given simulated time to load, and then
 * its visible texts are printed and a drawing of it is written to disk.
 */
package com.melvonor.appschov2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.melvonor.appschov2.mActivity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as a device would, against the stand-in server of stubs/server.
 * Starts the server, points the app's URL settings at it, optionally signs in as the stand-in
 * user named by -Dstart.user (password -Dstart.password) through the sign-in screen, starts
 * MainActivity, lets the splash route, then prints the screen that came up with its visible texts
 * and saves a PNG of it as target/start.png.
 *
 *   mvn -B test -Dtest=StartExample [-Dstart.user=jdoe -Dstart.password=secret1]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends StubServerTest {

    @Test
    public void start() throws Exception {
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) {
            signIn(user, System.getProperty("start.password", ""));
            // Drops the start that sign-in recorded, so the routing below sees only what
            // MainActivity opens.
            shadowOf(config).clearNextStartedActivities();
        }

        // the host's part: the user grants what the app asks for
        Intent next = startAndFollowRouting(new Intent(config, MainActivity.class), true);
        // Builds whichever screen the routing named, from the class name in its intent, and passes
        // the intent along so the screen gets its extras.
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Fifty rounds of 100 ms move the main clock about five seconds. The short real sleeps let
        // background loads post their results in between.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : texts(root)) {
            System.out.println("  " + text);
        }

        // Lays the window out at a fixed 1080x1920 so the drawing has a known size and the lists
        // bind the rows that fit.
        measureAndLayOut(root, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
