package com.melvonor.appschov2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvonor.appschov2.mActivity.LoginActivity;
import com.melvonor.appschov2.mActivity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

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
            Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((TextView) login.findViewById(com.melvonor.appschov2.igefi.R.id.login_id_input)).setText(user);
            ((TextView) login.findViewById(com.melvonor.appschov2.igefi.R.id.login_pw_input))
                    .setText(System.getProperty("start.password", ""));
            login.findViewById(com.melvonor.appschov2.igefi.R.id.button).performClick();
            waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        }

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent[] next = new Intent[1];
        boolean[] answered = new boolean[1];
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            if (asked != null && !answered[0]) {
                answered[0] = true;
                // the host's part: the user grants what the app asks for
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_GRANTED});
            }
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                next[0] = started;
            }
            return next[0] != null;
        });
        Activity screen = Robolectric.buildActivity(
                Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);

        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
