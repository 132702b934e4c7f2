package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): launches the app as Android would, from the manifest's launcher
 * activity inside the application class, with the backend stand-in on this machine, lets the
 * splash hand over to MainActivity, and saves a PNG of each screen reached under target/screens/.
 * Its name keeps it out of `mvn test`; run it with `mvn test -Dtest=StartApp`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(launcher, launch).setup();
        idle(300);
        save(splash.get(), "1-splash");

        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            idle(100);
            next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                allow(splash.get());
                next = null;
            }
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<? extends Activity> main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        TabLayout tabs = main.get().findViewById(R.id.mainTabLayout);
        String[] names = {"2-home", "3-assistance", "4-library"};
        for (int tab = 0; tab < names.length; tab++) {
            tabs.getTabAt(tab).select();
            idle(1500);
            save(main.get(), names[tab]);
        }
    }

    /** Answers the activity's permission request as a user tapping "Allow" would. */
    private void allow(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** Lets the given time pass on the main looper while the stand-in answers. */
    private void idle(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private void save(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: target/screens/" + name + ".png");
    }
}
