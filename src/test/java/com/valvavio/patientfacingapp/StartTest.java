package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app starts from the splash and opens MainActivity once. */
public class StartTest extends AppTestBase {

    /**
     * Robolectric's application for this test; its shadow records the started activities and
     * granted permissions that the helpers below read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onlineSplashShowsAndStoresTheClinicThenOpensMainOnce() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The same preferences file the app writes, named by AppConfigClass.appSharedPref; the
        // assertions read its AppName, LogoPath and docName keys.
        SharedPreferences prefs = app.getSharedPreferences(new AppConfigClass().appSharedPref, Context.MODE_PRIVATE);
        // the logo arrives and the app asks to store it
        idleUntil(() -> shadowOf(splash).getLastRequestedPermission() != null
                && prefs.getString("docName", null) != null);
        // The wait above needs both the request and a stored docName, so the grant comes only
        // after the clinic data is already in preferences.
        allow(splash);
        assertEquals("Valvavio Clinic", text(splash));
        ImageView logo = splash.findViewById(R.id.splashScreenIcon);
        assertEquals(96, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        assertEquals("Valvavio Clinic", prefs.getString("AppName", ""));
        assertEquals(server.baseUrl() + "images/logo.png", prefs.getString("LogoPath", ""));
        assertEquals("Dr. Meera Rao", prefs.getString("docName", ""));
        assertTrue(new File(app.getDir("images", Context.MODE_PRIVATE), "app-logo.png").length() > 0);

        // opensMainOnce hands back the intent the splash really fired, so MainActivity is built
        // with whatever extras the splash put in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opensMainOnce(splash)).setup().get();
        assertEquals("Valvavio Clinic", main.getSupportActionBar().getTitle().toString());
        TabLayout tabs = main.findViewById(R.id.mainTabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Home", tabs.getTabAt(0).getText().toString());
        assertEquals("Assistance", tabs.getTabAt(1).getText().toString());
        assertEquals("Library", tabs.getTabAt(2).getText().toString());
    }

    @Test
    public void withoutNetworkOrInterfaceTheBundledNameShowsAndMainOpensOnce() throws Exception {
        // The current network info is kept so the second half of the test can restore it; setting
        // it to null makes the app see no connection at all.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreenActivity offline = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals("Patient App", text(offline));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opensMainOnce(offline)).setup().get();
        assertEquals("Patient App", main.getSupportActionBar().getTitle().toString());
        assertEquals(3, ((TabLayout) main.findViewById(R.id.mainTabLayout)).getTabCount());

        // online, but the server does not know this interface: the bundled name is shown and kept
        shadowOf(cm).setActiveNetworkInfo(network);
        server.state.data.getJSONObject("interface").put("interface_id", "9999");
        SplashScreenActivity unknown = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        opensMainOnce(unknown);
        assertEquals("Patient App", text(unknown));
        assertEquals("Patient App", app.getSharedPreferences(new AppConfigClass().appSharedPref, Context.MODE_PRIVATE)
                .getString("AppName", ""));
    }

    @Test
    public void aDefaultLogoKeepsTheBundledOneWithNoStoredLogoPath() throws Exception {
        // With an empty logo the test expects LogoPath to be stored as an empty string: getString
        // is given null as its default, so a missing key would fail the assertion.
        server.state.data.getJSONObject("interface").put("logo", "");
        opensMainOnce(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        assertEquals("", app.getSharedPreferences(new AppConfigClass().appSharedPref, Context.MODE_PRIVATE)
                .getString("LogoPath", null));
    }

    private static String text(SplashScreenActivity splash) {
        return ((TextView) splash.findViewById(R.id.splashScreenTextTv)).getText().toString();
    }

    /** Waits for the splash to open MainActivity, lets it run on for 20 more rounds, returns the one start. */
    private Intent opensMainOnce(SplashScreenActivity splash) {
        List<Intent> starts = new ArrayList<>();
        // One round moves the main looper clock on by 100 ms and drains every recorded start.
        // Starts without a component, such as the implicit one behind a permission request, are
        // dropped. It then reports whether an explicit start has been seen.
        BooleanSupplier round = () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null) starts.add(started);
            }
            return !starts.isEmpty();
        };
        idleUntil(round);
        // Each of the 20 extra rounds also sleeps 50 ms of real time, so work on background
        // threads gets a chance to post a second start. Since starts is already non-empty, the
        // condition holds on its first check.
        for (int i = 0; i < 20; i++) idleUntil(() -> round.getAsBoolean() && sleep());
        // A second start of MainActivity during those extra rounds would make the count 2 and fail
        // the test here.
        assertEquals(1, starts.size());
        assertEquals(MainActivity.class.getName(), starts.get(0).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return starts.get(0);
    }

    /**
     * Returns true so it can sit inside the && of a condition; an interrupt is rethrown unchecked
     * because a BooleanSupplier cannot throw checked exceptions.
     */
    private static boolean sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** Answers the activity's permission request as a user tapping "Allow" would. */
    private void allow(android.app.Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting in the shadow application first makes later permission checks by the app pass.
        // The zero-filled results array reads as PERMISSION_GRANTED for every permission, since
        // that constant is 0.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }
}
