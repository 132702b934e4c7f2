/*
 * Drives the Assistance tab of MainActivity under Robolectric against the stub server. A patient
 * message is typed and sent, or heard through a shadow speech recognizer. Reply rows are read back
 * as each row's visible texts joined by " | ". open builds MainActivity, selects the second tab
 * and waits for the lone greeting row. say sends a message and waits until the echo and at least
 * one reply have been added. Tests that need patient data call signIn before open, and server
 * effects are read from the server's JSON lists.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** The Assistance tab inside MainActivity, as a patient types or speaks to it. */
public class AssistantTest extends AppTestBase {

    /**
     * Set by open, with tab found among MainActivity's fragments.
     */
    private MainActivity main;
    private AssistanceTabActivity tab;

    @Test
    public void greetsHelpsAndFallsBack() throws Exception {
        open();
        String help = server.state.data.getJSONObject("ai").getJSONObject("help").getString("en");
        // The greeting is the intro string followed by the server's English help text, so it is
        // built from both.
        String greeting = RuntimeEnvironment.getApplication().getString(R.string.assistance_intro) + help;
        assertEquals(greeting, text(0));
        long threads = volleyThreads();
        say("help");
        // The message is echoed capitalised in row 1 and answered with the greeting again in row
        // 2.
        assertEquals("Help", text(1));
        assertEquals(greeting, text(2));
        say("sing me a song");
        // Rows 3 and 4 are the echo and the fallback reply.
        assertEquals("Sorry, didn't get you. Please try again.\n\n If you need any help type or say help.", text(4));
        // Every request goes through the app's one request queue: no new network threads.
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void otherAppointmentRowsAndAnOrderWithoutStatusDrawCleanly() throws Exception {
        open();
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        rows.add(entry("Type", "Self", "ChatMessage", "hello", "ChatTime", "10:00"));
        rows.add(entry("Type", "BookApt", "BookAptChatSubType", "1"));
        // Rows are built by hand: a self message, an appointment row of subtype 1, and a last
        // order whose status value is empty.
        rows.add(entry("Type", "OrderMed", "OrderType", "Last", "PrimaryVal", "7", "SecondaryVal", "2026-11-02 10:00:00", "TernaryVal", ""));
        // The adapter is built directly on the activity and tab, so getView can be called with
        // chosen convertViews.
        ChatRoomListAdapter adapter = new ChatRoomListAdapter(main, rows, tab);
        ListView list = tab.getView().findViewById(R.id.aiMessageList);
        // An appointment row of another kind, drawn on a recycled message row, shows no message,
        // and a tap on it books nothing.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        // Row 1 is drawn into row 0's view, so the self-message layout must be hidden again.
        assertEquals(View.GONE, row.findViewById(R.id.chatMessageSelfLayout).getVisibility());
        // A fresh view of the same row is tapped; no activity must start.
        adapter.getView(1, null, list).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        // A last order that has no status yet shows it as NA.
        View order = adapter.getView(2, null, list);
        // An empty status is shown as NA.
        assertEquals("NA", ((TextView) order.findViewById(R.id.chatMessageOrderMedTernaryValue)).getText().toString());
    }

    private static HashMap<String, String> entry(String... keysAndValues) {
        HashMap<String, String> row = new HashMap<>();
        // Keys and values alternate, e.g. entry("Type", "Self") gives {Type=Self}; an odd count
        // throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) row.put(keysAndValues[i], keysAndValues[i + 1]);
        return row;
    }

    @Test
    public void showsReadings() throws Exception {
        signIn();
        open();
        say("show my weight");
        // There are 14 rows: the greeting, the echo and twelve readings, newest first from row 2
        // to row 13.
        assertEquals(14, count());
        assertEquals("Weight | 67.2 | Date | 05-12-2026", text(2));
        assertEquals("Weight | 72 | Date | 05-01-2026", text(13));
    }

    @Test
    public void savesReadingAfterAskingTheDate() throws Exception {
        signIn();
        open();
        say("my weight is 70");
        // A value given without a date makes the assistant ask when it was measured.
        assertTrue(last(), last().startsWith("When was it measured?"));
        say("today");
        // "today" is saved as the current date in the reply's dd-MM-yyyy form.
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
        assertEquals("Your weight of 70 kg for " + today + " has been saved.", last());
        JSONArray records = server.state.list("records");
        JSONObject saved = records.getJSONObject(records.length() - 1);
        // The newest server record holds the value under metadata key "1".
        assertEquals("70", saved.getJSONObject("metadata").getString("1"));

        ListView list = Robolectric.buildActivity(RecordsActivity.class).setup().get().findViewById(R.id.recordCreateList);
        idleUntil(() -> list.getAdapter() != null);
        // The Records screen then shows Weight with 13, one more than the twelve readings listed
        // above.
        assertTrue(textOf(list, 0), textOf(list, 0).contains("Weight | 13"));
    }

    @Test
    public void cancellingAReadingSavesNothingAndEndsSaving() throws Exception {
        signIn();
        open();
        int before = server.state.list("records").length();
        say("my fasting glucose is 95");
        say("cancel");
        // The reply to cancel confirms that nothing was stored.
        assertEquals("Okay, I have not saved it.", last());
        say("show my weight");
        // The saving state has ended, so the request shows readings again: rows 0 to 5 are the
        // greeting, two exchanges and the echo, so the first reading is row 6.
        assertEquals("Weight | 67.2 | Date | 05-12-2026", text(6));
        assertEquals(before, server.state.list("records").length());
    }

    @Test
    public void consultListsDoctorsThenServices() throws Exception {
        // A first free video slot at 12:00, which a 12-hour parse turned into 00:00.
        server.state.list("schedules").getJSONObject(0).put("start", "12:00");
        signIn();
        open();
        say("I want to consult a doctor");
        // Row 2 asks the question, and rows 3 and 4 list the doctors.
        assertEquals("Who would you like to consult?", text(2));
        assertEquals("Name | Specialist | Dr. Arjun Sen | Cardiology", text(3));
        assertEquals("Name | Specialist | Dr. Meera Rao | General Physician", text(4));
        // Tapping the doctor in row 4 lists that doctor's services as further rows, 10 in all.
        row(4).performClick();
        idleUntil(() -> count() == 10);
        Calendar from = Calendar.getInstance();
        from.add(Calendar.MINUTE, 120);
        // The expected day is the first free video slot at least 120 minutes from now, taken from
        // the server's own slot finder and reformatted from yyyy-MM-dd to dd-MM-yyyy.
        String day = stubserver.BookingApi.freeSlots(server.state, "101-video", from).getJSONObject(0).getString("sdate");
        Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day);
        String shown = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(date);
        // The 12:00 slot must show as 12:00, as a 24-hour time.
        assertEquals("Type | Price | Video | Rs. 500 | Slot | " + shown + " 12:00", text(6));
        assertEquals("Type | Price | Instant Video | Rs. 700 | Slot | Check Now", text(8));
        assertTrue(text(9), text(9).startsWith("Type | Price | Clinic | Rs. 400 | Slot | "));

        row(6).performClick();
        Intent confirm = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfirmOrderActivity.class.getName(), confirm.getComponent().getClassName());
        // A slot row starts ConfirmOrderActivity with a 30-minute slot, its date in MMM dd, yyyy
        // form and the service id as strings.
        assertEquals("12:00", confirm.getStringExtra("time_slot"));
        assertEquals("12:30", confirm.getStringExtra("end_time_slot"));
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(date), confirm.getStringExtra("date"));
        assertEquals("Video Consult", confirm.getStringExtra("slot_service"));
        assertEquals("111", confirm.getStringExtra("slot_service_id"));
        row(9).performClick();
        // The clinic row also goes straight to confirmation.
        assertEquals(ConfirmOrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        row(8).performClick();
        Intent instant = shadowOf(main).getNextStartedActivity();
        // Instant video has no fixed slot, so it opens BookSlotActivity with product id 13.
        assertEquals(BookSlotActivity.class.getName(), instant.getComponent().getClassName());
        assertEquals("Instant Video Consult", instant.getStringExtra("slot_service_name"));
        assertEquals("13", instant.getStringExtra("slot_prod_id"));
    }

    @Test
    public void ordersMedicinesAndShowsTheLastOrder() throws Exception {
        signIn();
        open();
        say("order medicines");
        // Row 3 is a prescription of two, and row 4 notes that there is no earlier order.
        assertEquals(5, count());
        assertTrue(text(3), text(3).startsWith("2/2 | Date | 02-11-2026 | Details | Telmisartan 40 mg once a day"));
        assertEquals("You have no earlier medicine order yet. To order, tap one of your prescriptions.", text(4));
        row(3).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Tapping the prescription passes its record id as a string extra.
        assertEquals("1016", intent.getStringExtra("RecordId"));
        MedicineOrderConfirmActivity confirm = Robolectric.buildActivity(MedicineOrderConfirmActivity.class, intent).setup().get();
        // Built from that intent, the confirmation screen shows the address loaded from the
        // server.
        assertEquals("22 Lake View Road, Indiranagar, Bengaluru 560038",
                ((TextView) confirm.findViewById(R.id.medOrderAddressTv)).getText().toString());
        confirm.findViewById(R.id.medOrderConfirmBtn).performClick();
        // Confirming places the order and finishes the screen; the server then holds one order for
        // record 1016.
        idleUntil(confirm::isFinishing);
        assertEquals("Your medicine order has been placed. Order no. 1", ShadowToast.getTextOfLatestToast());
        JSONObject order = server.state.list("medicineOrders").getJSONObject(0);
        assertEquals(1016, order.getInt("record_id"));

        say("order medicines");
        assertTrue(last(), last().startsWith("Here is your last order. Please click it if you want to repeat it | Order No. | 1 | "));
        // Asked again, the assistant offers the last order with its order number and status.
        assertTrue(last(), last().endsWith(" | Status | Request Placed"));
    }

    @Test
    public void delayInformsOrCancelsTodaysAppointments() throws Exception {
        signIn();
        open();
        say("I will be late by 15 minutes");
        // At first no appointment is left today.
        assertEquals("You have no more appointments today.", last());
        // Parts 2 and 3 start halfway and three quarters of the way to 23:59:59, with doctors 101
        // and 102.
        int first = appointmentLaterToday(2);
        int second = appointmentLaterToday(3);
        say("I will be late by 15 minutes");
        assertTrue(last(), last().startsWith("You will be 15 minutes late for today's appointments:"));
        assertTrue(last(), last().endsWith("cancel these appointments? | Inform Doctor | Cancel Appointments"));
        // The delay card is the last row; its buttons are tapped on fresh views of that position.
        int card = count() - 1;

        row(card).findViewById(R.id.chatMessageDelayIntimateInform).performClick();
        idleUntil(() -> count() == card + 2);
        // Informing adds two rows and one server notice that lists both appointment ids in order.
        assertEquals("We have told Dr. Meera Rao, Dr. Arjun Sen that you will be 15 minutes late.", last());
        assertEquals(new JSONArray().put(first).put(second).toString(),
                server.state.list("delayNotices").getJSONObject(0).getJSONArray("appointment_ids").toString());

        row(card).findViewById(R.id.chatMessageDelayIntimateCancelAppt).performClick();
        // The wait message appears at once, before any cancellation finishes.
        assertEquals("Please wait while we cancel your appointments..", last());
        idleUntil(() -> status(first) == 5);
        // The cancellations run one after another: the first reaches status 5 while the second is
        // still 1.
        assertEquals(1, status(second));
        idleUntil(() -> count() == card + 4);
        assertEquals("Appointments have been cancelled successfully", last());
        // The success message comes only after both are cancelled.
        assertEquals(5, status(second));
    }

    @Test
    public void signedOutRequestsAskToSignIn() throws Exception {
        open();
        say("show my weight");
        // Without signIn, patient data requests get the sign-in prompt.
        assertEquals("You Need To Sign In First To Use Our AI", last());
    }

    @Test
    public void voiceListensAndTakesTheSameRoutes() throws Exception {
        signIn();
        open();
        // Send with an empty box starts voice input, which first requests the microphone
        // permission.
        tab.getView().findViewById(R.id.aiSend).performClick();
        answerMicrophone(true);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A recognizer exists only once the permission has been granted.
        assertNotNull(recognizer);
        ShadowSpeechRecognizer speech = shadowOf(recognizer);
        speech.triggerOnReadyForSpeech(new Bundle());
        // Ready-for-speech switches the box's hint to the listening text.
        assertEquals("Listening....", ((EditText) tab.getView().findViewById(R.id.aiMessageBox)).getHint().toString());
        Bundle results = new Bundle();
        ArrayList<String> heard = new ArrayList<>();
        heard.add("show my weight");
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, heard);
        speech.triggerOnResults(results);
        // The heard phrase takes the same route as typed text: 14 rows, echoed capitalised.
        idleUntil(() -> count() == 14);
        assertEquals("Show my weight", text(1));
        assertEquals("Weight | 67.2 | Date | 05-12-2026", text(2));
    }

    @Test
    public void refusingTheMicrophoneShowsTheMessage() {
        open();
        tab.getView().findViewById(R.id.aiSend).performClick();
        answerMicrophone(false);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.you_have_to_give_mice_permission),
                ShadowToast.getTextOfLatestToast());
        // On a denied permission a toast is shown and no recognizer is created.
        assertEquals(null, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** Answers the tab's microphone request as the patient tapping Allow or Deny would. */
    private void answerMicrophone(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertNotNull(request);
        // The first requested permission must be RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The permission is granted before the callback, so the tab's own permission check also
        // passes.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        int result = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The result is delivered straight to the activity, as the system would after the dialog.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts a booked video appointment of the patient later today into the stand-in; its id. */
    private int appointmentLaterToday(int part) throws Exception {
        Calendar now = Calendar.getInstance();
        Calendar midnight = (Calendar) now.clone();
        midnight.set(Calendar.HOUR_OF_DAY, 23);
        midnight.set(Calendar.MINUTE, 59);
        midnight.set(Calendar.SECOND, 59);
        // Example: at 12:00 the span to 23:59:59 is about 12 h, so part 2 starts about 18:00 and
        // part 3 about 21:00; the long arithmetic multiplies before dividing.
        long start = now.getTimeInMillis() + (midnight.getTimeInMillis() - now.getTimeInMillis()) * part / 4;
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        int id = server.state.nextId("appointments");
        // The appointment is one minute long, with status 1 and the seed video service of doctor
        // 101.
        server.state.list("appointments").put(new JSONObject().put("id", id).put("patient_id", PATIENT_ID)
                .put("doctor_id", part == 2 ? 101 : 102).put("mode", 1).put("product_id", 11).put("service_id", 111)
                .put("saas_id", "101-video").put("start", stamp.format(new Date(start)))
                .put("finish", stamp.format(new Date(start + 60000))).put("status", 1).put("cancelled_by", 0)
                .put("appt_type", 1).put("appt_type_text", "Routine").put("price", 500));
        return id;
    }

    private int status(int appointmentId) {
        // optInt gives 0 if the record has no status.
        return server.state.find("appointments", appointmentId).optInt("status");
    }

    /** Opens MainActivity on the Assistance tab and waits for the greeting. */
    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.mainTabLayout);
        // Tab index 1 is the Assistance tab.
        tabs.getTabAt(1).select();
        // The tab's fragment is looked up among those MainActivity has added.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AssistanceTabActivity) tab = (AssistanceTabActivity) f;
        }
        // The greeting is the only row.
        idleUntil(() -> count() == 1);
    }

    /** Types text in the box and taps send, then waits until the assistant has answered. */
    private void say(String text) {
        int before = count();
        ((EditText) tab.getView().findViewById(R.id.aiMessageBox)).setText(text);
        tab.getView().findViewById(R.id.aiSend).performClick();
        // Waits for more than one new row: the echo of the message and at least one reply.
        idleUntil(() -> count() > before + 1);
    }

    private int count() {
        return ((ListView) tab.getView().findViewById(R.id.aiMessageList)).getAdapter().getCount();
    }

    private View row(int i) {
        ListView list = tab.getView().findViewById(R.id.aiMessageList);
        // A fresh view is built for position i, so any row can be read or tapped, whether on
        // screen or not.
        return list.getAdapter().getView(i, null, list);
    }

    /** What row i of the conversation shows: its visible texts joined by " | ". */
    private String text(int i) {
        return textOf((ListView) tab.getView().findViewById(R.id.aiMessageList), i);
    }

    private String last() {
        return text(count() - 1);
    }

    /**
     * Used both for the chat list and for the Records screen's list.
     */
    private static String textOf(ListView list, int i) {
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        collect(adapter.getView(i, null, list), texts);
        return String.join(" | ", texts);
    }

    private static void collect(View v, List<String> texts) {
        // getVisibility is the view's own flag, so a GONE or INVISIBLE view drops its whole
        // subtree; TextViews with empty text are skipped, and texts are gathered depth first.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
