/*
 * Checks the settings screen against the stub server and the local database: profile edits, the
 * password form, switching language with an app restart, policy links and logout. Each test signs
 * in and calls open, which stores the built activity in the settings field read by the text and
 * type helpers, so open must come first. patient() reads the server's row for the signed-in
 * patient anew on each call, so assertions see what the app last sent. toastShows waits for a
 * toast instead of checking at once, because the replies arrive asynchronously.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The settings screen of a signed-in patient. */
public class SettingsTest extends AppTestBase {

    /**
     * The Robolectric application, used for the local database, shared preferences, permissions
     * and activities started outside an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); it is null until then.
     */
    private SettingsActivity settings;

    private JSONObject patient() {
        return server.state.find("patients", PATIENT_ID);
    }

    /** Opens the settings once the signed-in patient's profile has arrived. */
    private void open() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The name field is filled from the fetched profile, so seeing the fixture patient's name
        // there marks that the load finished.
        idleUntil(() -> "Asha Patel".equals(text(R.id.settingProfileName)));
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) settings.findViewById(id)).setText(value);
    }

    private void toastShows(String message) {
        idleUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void editedProfileIsSavedOnTheServerAndInTheLocalRow() throws Exception {
        signIn();
        open();
        settings.findViewById(R.id.settingEditProfileRowLayout).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settingEditProfileLayout).getVisibility());
        type(R.id.settingProfileName, "Asha P. Shah");
        type(R.id.settingEmail, "asha.shah@example.com");
        ((Spinner) settings.findViewById(R.id.settingBloodGroup)).setSelection(5);
        settings.findViewById(R.id.settingBday).performClick();
        // Idling the main looper lets the date picker dialog show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based: (1991, 0, 5) is 5 January 1991, which is saved as
        // "1991-01-05".
        picker.updateDate(1991, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String birthday = text(R.id.settingBday);
        assertTrue(birthday, birthday.contains("1991"));

        settings.findViewById(R.id.settingSubmit).performClick();
        toastShows("Your information has been updated.");
        assertEquals("Asha P. Shah", patient().getString("fname"));
        assertEquals("asha.shah@example.com", patient().getString("email"));
        assertEquals("B+", patient().getString("blood_group"));
        assertEquals("1991-01-05", patient().getString("dob"));
        // The local user table must match too, read back from the first row AppDatabaseManager
        // returns.
        AppUserManager row = new AppDatabaseManager(app).getUserData().get(0);
        assertEquals("Asha P. Shah", row.getUserName());
        assertEquals("B+", row.getBloodType());
        assertEquals("1991-01-05", row.getUserBday());
    }

    @Test
    public void passwordChangeRefusesBadInputAndStoresTheNewOne() throws Exception {
        signIn();
        open();
        settings.findViewById(R.id.settingPasswordRowLayout).performClick();
        // Each row holds the old password, the new password and the confirmation, plus the
        // expected toast. Only the last row may change the stored password.
        String[][] tries = {
                {"patient123", "short", "short", "The password must have at least 8 characters."},
                {"patient123", "newsecret1", "newsecret2", "The confirmation does not match the new password."},
                {"wrongpass1", "newsecret1", "newsecret1", "The old password does not match."},
                {"patient123", "newsecret1", "newsecret1", "Password updated successfully."}};
        for (String[] attempt : tries) {
            type(R.id.settingOldPass, attempt[0]);
            type(R.id.settingNewPass, attempt[1]);
            type(R.id.settingConfirmPass, attempt[2]);
            settings.findViewById(R.id.settingSubmit).performClick();
            toastShows(attempt[3]);
            // The reference comparison picks out the last row, so the first three attempts must
            // each leave "patient123" on the server.
            if (attempt != tries[3]) assertEquals("patient123", patient().getString("password"));
        }
        assertEquals("newsecret1", patient().getString("password"));
        // After a successful change the password form closes and the main settings layout is shown
        // again.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settingMainLayout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.settingPasswordLayout).getVisibility());
    }

    @Test
    public void aPasswordReplyWithoutSuccessClosesTheDialogAndSaysSo() {
        signIn();
        open();
        settings.findViewById(R.id.settingPasswordRowLayout).performClick();
        type(R.id.settingOldPass, "patient123");
        // Reusing the current password as the new one is expected to bring back a reply without
        // success. The app must then toast and close the dialog.
        type(R.id.settingNewPass, "patient123");
        type(R.id.settingConfirmPass, "patient123");
        settings.findViewById(R.id.settingSubmit).performClick();
        toastShows(settings.getString(R.string.could_not_update_password));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void switchingLanguageRestartsTheAppInItAndTellsTheServer() throws Exception {
        signIn();
        // the splash fills the language list at every start
        SettingsActivity.arrayAdapter = null;
        // The splash runs with storage permission granted and is idled in 100 ms steps until it
        // finishes, so its timed steps run.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return splash.isFinishing();
        });
        while (shadowOf(app).getNextStartedActivity() != null) ;
        open();

        settings.findViewById(R.id.settingLanguage).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView languages = dialog.getListView();
        assertEquals("English", languages.getAdapter().getItem(0).toString());
        // Choosing the current language only toasts. The second entry makes the switch and
        // finishes the screen.
        shadowOf(dialog).clickOnItem(0);
        assertEquals("You have already selected English", ShadowToast.getTextOfLatestToast());
        shadowOf(dialog).clickOnItem(1);
        idleUntil(settings::isFinishing);
        // The server stores the choice as 2, and the device keeps the code "hi" under
        // LanguageCode.
        assertEquals(2, patient().getInt("lang_preference"));
        assertEquals("hi", app.getSharedPreferences(new AppConfigClass().appSharedPref, Context.MODE_PRIVATE)
                .getString("LanguageCode", ""));

        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The flags must be exactly these two, so the restart replaces the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // The restarted MainActivity shows its tab and home list in the chosen language.
        assertEquals("होम", ((TabLayout) main.findViewById(R.id.mainTabLayout)).getTabAt(0).getText().toString());
        ListView rows = main.findViewById(R.id.homeTabList);
        idleUntil(() -> rows.getAdapter() != null);
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("मेरी अपॉइंटमेंट", ((TextView) first.findViewById(R.id.homeListName)).getText().toString().trim());
    }

    @Test
    public void policyLinksOpenTheServerUrlsAndLogoutEndsTheSession() {
        signIn();
        open();
        // The token is saved before logout so the test can later check that the server dropped it.
        String token = AppConfigClass.loginToken;
        settings.findViewById(R.id.settingPrivacy).performClick();
        // The link opens after a delay, so the test polls with peek, which leaves the intent in
        // place for the next line.
        idleUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(server.baseUrl() + "policy/privacy.html", privacy.getDataString());
        settings.findViewById(R.id.settingTnc).performClick();
        idleUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(server.baseUrl() + "policy/terms.html", shadowOf(settings).getNextStartedActivity().getDataString());

        // Logout must finish the screen, empty the token and the local user rows, and end the
        // session on the server.
        settings.findViewById(R.id.settingLogout).performClick();
        idleUntil(settings::isFinishing);
        assertEquals("You have been logged out successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("", AppConfigClass.loginToken);
        assertTrue(new AppDatabaseManager(app).getUserData().isEmpty());
        assertFalse(server.state.tokens.containsKey(token));
    }
}
