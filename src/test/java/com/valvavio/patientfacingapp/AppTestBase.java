package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the backend stand-in with a fresh state for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final int PATIENT_ID = 501;
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(seedFile(), 0);
        System.setProperty("patientapp.server", server.baseUrl());
        AppConfigClass.loginToken = "";
        AppConfigClass.patientId = 0;
        AppConfigClass.doctorId = 0;
        AppConfigClass.chatId = "";
        // The app-wide image loader would otherwise outlive the previous test's application and
        // keep its pending batch of replies, which then never arrive.
        java.lang.reflect.Field imageRequest = AppImageRequest.class.getDeclaredField("instance");
        imageRequest.setAccessible(true);
        imageRequest.set(null, null);
    }

    /** The seed data file the server starts from. */
    protected String seedFile() {
        return StubServer.DEFAULT_SEED;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Live Volley network threads: a screen that starts a new request queue per request adds four each time. */
    protected static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    /** Runs the main looper, where Volley delivers replies, until done holds (at most 10 s). */
    protected void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Signs the seed patient in as the sign-in screen leaves it: a token and the local user row. */
    protected void signIn() {
        String token = "token-" + PATIENT_ID;
        server.state.tokens.put(token, PATIENT_ID);
        AppConfigClass.loginToken = token;
        AppConfigClass.patientId = PATIENT_ID;
        new AppDatabaseManager(RuntimeEnvironment.getApplication()).addPatient(
                new AppUserManager(PATIENT_ID, "Asha Patel", "9876543210", 2, "asha@example.com", "O+", "1990-04-07", token));
    }
}
