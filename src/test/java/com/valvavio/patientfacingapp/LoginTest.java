/*
 * Checks phone sign-in with a one-time code sent to the patient's phone. open starts LoginActivity
 * with AppointmentActivity as the next screen. sendCodeTo types a number and taps send, and allow
 * answers the permission request the screen makes once its code field appears. deliverSms builds a
 * raw GSM SMS-DELIVER PDU and broadcasts SMS_RECEIVED, so the app's own receiver must read the
 * message. The server's codes map supplies the code that was sent, and its tokens map links each
 * token to a patient. A sign-in is checked in the AppConfigClass static fields and in the
 * AppDatabaseManager user data.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

/** Sign in with the phone number and the one-time code. */
public class LoginTest extends AppTestBase {

    /**
     * The phone number that the server sends codes to.
     */
    private static final String PHONE = "9876543210";
    private final Application app = RuntimeEnvironment.getApplication();
    private LoginActivity login;

    private void open() {
        // The extras name the calling screen and the intent that a successful verification starts.
        Intent intent = new Intent(app, LoginActivity.class).putExtra("CallingActivity", "AppointmentActivity")
                .putExtra("NextIntent", new Intent(app, AppointmentActivity.class));
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private void sendCodeTo(String phone) {
        ((EditText) login.findViewById(R.id.loginPhone)).setText(phone);
        login.findViewById(R.id.loginSendBtn).performClick();
    }

    private EditText code() {
        return login.findViewById(R.id.loginCode);
    }

    @Test
    public void theCodeFromTheSmsSignsInAndTheSignInSurvivesARestart() {
        open();
        sendCodeTo(PHONE);
        // The code field appears only after the server accepts the number. The permission request
        // is answered before the SMS arrives.
        idleUntil(() -> login.findViewById(R.id.loginCodeLayout).getVisibility() == View.VISIBLE);
        allow(login);
        String sent = server.state.codes.get(PHONE);
        // The code from this sender fills the code field, which then holds the value the server
        // issued.
        deliverSms("IM-ONEHLT", "Your login code is " + sent + ". It is valid for 10 minutes.");
        assertEquals(sent, code().getText().toString());
        login.findViewById(R.id.loginVerifyBtn).performClick();
        idleUntil(login::isFinishing);
        assertEquals(AppointmentActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        String token = AppConfigClass.loginToken;
        assertEquals(Integer.valueOf(PATIENT_ID), server.state.tokens.get(token));
        assertEquals(PATIENT_ID, AppConfigClass.patientId);
        assertEquals(token, new AppDatabaseManager(app).getUserData().get(0).getToken());

        // a restart of the app keeps the patient signed in
        AppConfigClass.loginToken = "";
        // Clearing the static sign-in fields acts as a restart. MainActivity must restore the
        // token and patient id from the database.
        AppConfigClass.patientId = 0;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(token, AppConfigClass.loginToken);
        assertEquals(PATIENT_ID, AppConfigClass.patientId);
    }

    @Test
    public void unknownPhoneOtherSendersAndWrongCodesAreRefused() {
        open();
        sendCodeTo("9000000000");
        idleUntil(() -> "Could not send a code to this number.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, login.findViewById(R.id.loginCodeLayout).getVisibility());

        sendCodeTo(PHONE);
        idleUntil(() -> login.findViewById(R.id.loginCodeLayout).getVisibility() == View.VISIBLE);
        allow(login);
        // A message from a different sender is ignored, so the code field stays empty.
        deliverSms("AD-OFFERS", "Your login code is 123456");
        assertEquals("", code().getText().toString());

        String sent = server.state.codes.get(PHONE);
        // Chooses a code that cannot equal the one sent.
        code().setText(sent.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.loginVerifyBtn).performClick();
        idleUntil(() -> "The code is not correct.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertEquals("", AppConfigClass.loginToken);
        assertTrue(new AppDatabaseManager(app).getUserData().isEmpty());

        code().setText(sent);
        login.findViewById(R.id.loginVerifyBtn).performClick();
        idleUntil(login::isFinishing);
        assertEquals(Integer.valueOf(PATIENT_ID), server.state.tokens.get(AppConfigClass.loginToken));
    }

    /** Answers the activity's permission request as a user tapping "Allow" would. */
    private void allow(android.app.Activity activity) {
        // Grants the requested permissions and then calls the callback. A new int array is all
        // zeros, and zero is PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    /** Delivers an SMS as the phone network would: a GSM SMS-DELIVER PDU in SMS_RECEIVED. */
    private void deliverSms(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // A nine-character sender uses 63 bits, which is 8 bytes of septets. The length field
        // below gives (63 + 3) / 4 = 16 semi-octets.
        byte[] address = septets(sender);
        pdu.write(0);                                  // no service centre
        pdu.write(0x04);                               // SMS-DELIVER
        pdu.write((sender.length() * 7 + 3) / 4);      // address length in semi-octets
        pdu.write(0xD0);                               // alphanumeric sender
        pdu.write(address, 0, address.length);
        pdu.write(0);                                  // protocol
        pdu.write(0);                                  // GSM 7-bit text
        byte[] stamp = {0x62, 0x21, 0x11, 0x01, 0x00, 0x00, 0x00};
        pdu.write(stamp, 0, stamp.length);
        // The user-data length counts septets, one per character, not bytes.
        pdu.write(body.length());
        byte[] text = septets(body);
        pdu.write(text, 0, text.length);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The "pdus" and "format" extras are the ones read when an SMS_RECEIVED broadcast is
        // turned into messages.
        sms.putExtra("pdus", new Object[]{pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        // Runs the main looper so the receiver has handled the SMS before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Packs ASCII letters, digits and spaces (the same codes in the GSM alphabet) into septets. */
    private static byte[] septets(String text) {
        // Bit b of character i goes to bit 7 * i + b of the output, least significant first, and
        // only the low 7 bits of each char are used. For example, 10 characters use 70 bits and
        // need (70 + 7) / 8 = 9 bytes.
        byte[] out = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0, bit = 0; i < text.length(); i++) {
            for (int b = 0; b < 7; b++, bit++) {
                if ((text.charAt(i) >> b & 1) != 0) out[bit / 8] |= 1 << (bit % 8);
            }
        }
        return out;
    }
}
