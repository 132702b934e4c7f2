/*
 * Robolectric tests that walk a patient through booking video, chat, instant and clinic consults
 * with doctor 101, and through a video call, against a stub server whose in-memory `server.state`
 * both feeds the app and supplies the expected values. Most tests start at `serviceTap`, build the
 * activity from each captured Intent in turn (slot screen, then confirmation or instant screen,
 * then chat, video or appointment list), click views and wait with `idleUntil` for the reply. They
 * then compare the screen with values worked out from `BookingApi.freeSlots` or the rules list,
 * and check the appointments and chats the server stored. The private helpers at the end turn
 * server timestamps and JSON into the strings the views show.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import com.opentok.android.Connection;
import com.opentok.android.Session;

import stubserver.BookingApi;

/** Booking a video, clinic, chat or instant consult, and the video call. */
public class BookingTest extends AppTestBase {

    @Test
    public void bookVideoConsult() throws Exception {
        // The reference time is taken after the tap and just before the slot screen is built, so
        // the expected slots come from the same moment the screen asks for.
        Intent book = serviceTap(R.id.serviceTabVideoCard);
        Calendar opened = Calendar.getInstance();
        opened.set(Calendar.MILLISECOND, 0);
        BookSlotActivity slots = Robolectric.buildActivity(BookSlotActivity.class, book).setup().get();
        GridView grid = slots.findViewById(R.id.bookslotGridView);
        TextView day = slots.findViewById(R.id.bookCurrentDateTv);
        idleUntil(() -> grid.getChildCount() > 0);
        // The count is taken once the first day has loaded, so the check after the rule tabs shows
        // that switching tabs leaves the Volley thread count unchanged.
        long threads = volleyThreads();
        // Expected slots come from the stub's own slot logic for the "101-video" service, so the
        // grid and day label must match it item by item and in order.
        JSONArray free = BookingApi.freeSlots(server.state, "101-video", opened);
        assertEquals(times(free), cells(grid));
        assertEquals(label(free), day.getText().toString());

        // "next" moves to the next working day, the date picker to the picked day, "earliest" back
        Calendar next = at(free.getJSONObject(0).getString("sdate"), 1);
        slots.findViewById(R.id.bookGotoNextTv).performClick();
        JSONArray nextFree = BookingApi.freeSlots(server.state, "101-video", next);
        idleUntil(() -> !cells(grid).isEmpty());
        assertEquals(label(nextFree), day.getText().toString());
        assertEquals(times(nextFree), cells(grid));
        // The picked day is reformatted to a date alone and parsed back, so the expected query
        // starts at midnight of that day, not at the current time of day.
        Calendar picked = pickDay(day, 9);
        JSONArray pickedFree = BookingApi.freeSlots(server.state, "101-video",
                at(new SimpleDateFormat("yyyy-MM-dd").format(picked.getTime()), 0));
        idleUntil(() -> !cells(grid).isEmpty());
        assertEquals(label(pickedFree), day.getText().toString());
        assertEquals(times(pickedFree), cells(grid));
        // The time is read again just before "earliest", because that query starts from now. The
        // refreshed `free` also supplies the slot used for the confirmation checks.
        opened = Calendar.getInstance();
        opened.set(Calendar.MILLISECOND, 0);
        slots.findViewById(R.id.bookGotoEarliestTv).performClick();
        idleUntil(() -> !cells(grid).isEmpty());
        free = BookingApi.freeSlots(server.state, "101-video", opened);
        assertEquals(label(free), day.getText().toString());
        assertEquals(times(free), cells(grid));

        // the rule tabs
        slots.findViewById(R.id.bookBottomInfo).performClick();
        TextView rules = slots.findViewById(R.id.rulesText);
        idleUntil(() -> rules.getText().length() > 0);
        assertEquals(rule(1, 1), rules.getText().toString());
        slots.findViewById(R.id.ruleCancelLayout).performClick();
        idleUntil(() -> rules.getText().length() > 0);
        // The cancellation tab shows rule 1/2 followed by a fixed deduction policy, with CRLF line
        // breaks, that the screen adds to it.
        assertEquals(rule(1, 2) + "\r\n\r\nAmount Deduction Policy:\r\n1. No deduction more than 24 hours before the consult."
                + "\r\n\r\n2. 20% of the fee within 24 hours of the consult.\r\n\r\n", rules.getText().toString());
        slots.findViewById(R.id.ruleResLayout).performClick();
        idleUntil(() -> rules.getText().length() > 0);
        assertEquals(rule(1, 3), rules.getText().toString());
        assertEquals(threads, volleyThreads());
        // With the rule panel open, the home button closes only the panel; the activity keeps
        // running.
        shadowOf(slots).clickMenuItem(android.R.id.home);
        assertEquals(View.GONE, slots.findViewById(R.id.bookRuleLayoutView).getVisibility());
        assertFalse(slots.isFinishing());

        // Proceed: refused with no slot, sign-in when signed out, else the confirmation
        slots.findViewById(R.id.bookProceedBtn).performClick();
        assertEquals(slots.getString(R.string.please_select_a_slot), ShadowToast.getTextOfLatestToast());
        grid.getChildAt(0).performClick();
        slots.findViewById(R.id.bookProceedBtn).performClick();
        Intent login = shadowOf(slots).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("BookSlotActivity", login.getStringExtra("CallingActivity"));
        signIn();
        slots.findViewById(R.id.bookProceedBtn).performClick();
        Intent confirmIntent = shadowOf(slots).getNextStartedActivity();
        ConfirmOrderActivity confirm = Robolectric.buildActivity(ConfirmOrderActivity.class, confirmIntent).setup().get();
        // This is the entry clicked at grid position 0, the first slot of the day "earliest"
        // loaded.
        JSONObject slot = free.getJSONObject(0);
        assertEquals(slots.getString(R.string.video_slot_name), text(confirm, R.id.confirmServiceTv));
        assertEquals(label(free), text(confirm, R.id.confirmDateTv));
        assertEquals(hhmm(slot.getString("start")) + " - " + hhmm(slot.getString("finish")), text(confirm, R.id.confirmTimeTv));
        assertEquals(slots.getString(R.string.common_inr) + "500", text(confirm, R.id.confirmPriceTv));
        confirm.findViewById(R.id.confirmOrderBtn).performClick();
        idleUntil(confirm::isFinishing);
        assertEquals(confirm.getString(R.string.booking_confirmed), ShadowToast.getTextOfLatestToast());

        // The newest appointment is the last one in the stub's list. Mode 1 is the video consult,
        // and its start must no longer appear among the free slots.
        JSONArray appts = server.state.list("appointments");
        JSONObject appt = appts.getJSONObject(appts.length() - 1);
        assertEquals(PATIENT_ID, appt.getInt("patient_id"));
        assertEquals(1, appt.getInt("mode"));
        assertEquals(slot.getString("start"), appt.getString("start"));
        assertFalse(BookingApi.freeSlots(server.state, "101-video", opened).toString().contains(slot.getString("start")));

        // My Appointments lists it
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = 4;
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), AppointmentActivity.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        AppointmentActivity mine = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        ListView list = mine.findViewById(R.id.appointmentList);
        // The slot's "yyyy-MM-dd HH:mm:ss" start is reformatted to the "d MMM yy" form the list
        // rows show.
        String when = new SimpleDateFormat("d MMM yy").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(slot.getString("start")));
        idleUntil(() -> list.getChildCount() > 0);
        // Every laid-out row is checked. Rows without a date view are skipped by the null check,
        // and one row matching both date and time is enough.
        boolean listed = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            listed |= row.findViewById(R.id.appointListDateTv) != null && when.equals(text(row, R.id.appointListDateTv))
                    && hhmm(slot.getString("start")).equals(text(row, R.id.appointListTimeTv));
        }
        assertTrue("booked consult listed", listed);
    }

    @Test
    public void bookChatConsult() throws Exception {
        // The user is signed in first, and a chat needs no slot, so Proceed goes straight to the
        // confirmation. The rule panel is already open and loads rule 2/1 on its own.
        signIn();
        BookSlotActivity slots = Robolectric.buildActivity(BookSlotActivity.class, serviceTap(R.id.serviceTabChatCard)).setup().get();
        assertEquals(View.VISIBLE, slots.findViewById(R.id.bookRuleLayoutView).getVisibility());
        TextView rules = slots.findViewById(R.id.rulesText);
        idleUntil(() -> rules.getText().length() > 0);
        assertEquals(rule(2, 1), rules.getText().toString());

        slots.findViewById(R.id.bookProceedBtn).performClick();
        ConfirmOrderActivity confirm = Robolectric.buildActivity(ConfirmOrderActivity.class,
                shadowOf(slots).getNextStartedActivity()).setup().get();
        assertEquals(slots.getString(R.string.chat_slot_name), text(confirm, R.id.confirmServiceTv));
        assertEquals("Chat with the doctor for 24 hours", text(confirm, R.id.confirmTimeTv));
        confirm.findViewById(R.id.confirmOrderBtn).performClick();
        idleUntil(confirm::isFinishing);
        // After the order the confirmation screen starts ChatViewActivity. The newest stored chat
        // must belong to this patient and doctor 101, and its id is passed as "ChatId".
        Intent open = shadowOf(confirm).getNextStartedActivity();
        assertEquals(ChatViewActivity.class.getName(), open.getComponent().getClassName());
        JSONArray chats = server.state.list("chats");
        JSONObject chat = chats.getJSONObject(chats.length() - 1);
        assertEquals(PATIENT_ID, chat.getInt("patient_id"));
        assertEquals(101, chat.getInt("doctor_id"));
        assertEquals(chat.getString("id"), open.getStringExtra("ChatId"));

        // the new chat opens and takes a message
        ChatViewActivity chatView = Robolectric.buildActivity(ChatViewActivity.class, open).setup().get();
        assertEquals("Dr. Meera Rao", chatView.getSupportActionBar().getTitle().toString());
        ((TextView) chatView.findViewById(R.id.chatViewMsgBox)).setText("Hello doctor");
        chatView.findViewById(R.id.chatViewSendMsg).performClick();
        // The check reads the stub's chat object directly, so it holds once the sent text has been
        // stored on the server.
        idleUntil(() -> chat.optJSONArray("messages").length() == 1);
        assertEquals("Hello doctor", chat.getJSONArray("messages").getJSONObject(0).getString("message"));
    }

    @Test
    public void bookInstantVideo() throws Exception {
        // Instant consults are mode 4. Proceed starts InstantVideoActivity instead of the
        // confirmation screen, and ordering there starts VideoActivity for the new appointment.
        signIn();
        Intent book = serviceTap(R.id.serviceTabInstantCard);
        BookSlotActivity slots = Robolectric.buildActivity(BookSlotActivity.class, book).setup().get();
        TextView rules = slots.findViewById(R.id.rulesText);
        idleUntil(() -> rules.getText().length() > 0);
        assertEquals(rule(4, 1), rules.getText().toString());
        slots.findViewById(R.id.bookProceedBtn).performClick();
        Intent instantIntent = shadowOf(slots).getNextStartedActivity();
        assertEquals(InstantVideoActivity.class.getName(), instantIntent.getComponent().getClassName());
        InstantVideoActivity instant = Robolectric.buildActivity(InstantVideoActivity.class, instantIntent).setup().get();
        assertEquals("15 minutes", text(instant, R.id.confirmTimeTv));
        instant.findViewById(R.id.confirmOrderBtn).performClick();
        idleUntil(instant::isFinishing);
        JSONArray appts = server.state.list("appointments");
        JSONObject appt = appts.getJSONObject(appts.length() - 1);
        assertEquals(4, appt.getInt("mode"));
        assertEquals(PATIENT_ID, appt.getInt("patient_id"));
        Intent video = shadowOf(instant).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(appt.getString("id"), video.getStringExtra("AppointmentId"));

        // again within five minutes: refused
        BookSlotActivity again = Robolectric.buildActivity(BookSlotActivity.class, book).setup().get();
        again.findViewById(R.id.bookProceedBtn).performClick();
        assertEquals(again.getString(R.string.you_can_not_book_services), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void videoConsult() throws Exception {
        signIn();
        // The appointment is put into the stub directly, with the next free id, as a mode 1
        // consult with status 1, so no booking flow is needed before the call.
        int id = server.state.nextId("appointments");
        server.state.list("appointments").put(new JSONObject().put("id", id).put("patient_id", PATIENT_ID)
                .put("doctor_id", 101).put("mode", 1).put("status", 1));
        Intent join = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("AppointmentId", "" + id);
        VideoActivity call = Robolectric.buildActivity(VideoActivity.class, join).setup().get();
        TextView state = call.findViewById(R.id.videoCallStateTv);
        idleUntil(() -> state.getText().toString().equals(call.getString(R.string.video_waiting)));
        assertEquals("Dr. Meera Rao", text(call, R.id.videoDocNameTv));

        // the doctor joins the appointment's session
        List<String> doctorSaw = new ArrayList<>();
        // A second session in the test plays the doctor. Its session id "appt-" plus the
        // appointment id is the one the call screen is expected to join, so the state label
        // changes once it connects.
        Session doctor = new Session.Builder(call, "key", "appt-" + id).build();
        doctor.setConnectionListener(new Session.ConnectionListener() {
            public void onConnectionCreated(Session s, Connection c) {
                doctorSaw.add("joined");
            }

            public void onConnectionDestroyed(Session s, Connection c) {
                doctorSaw.add("left");
            }
        });
        doctor.connect("doctor-token");
        idleUntil(() -> state.getText().toString().equals(call.getString(R.string.video_doctor_joined)));

        // Ending the call finishes the activity, and the doctor's listener must then see the
        // patient's connection go away.
        call.findViewById(R.id.videoEndCallBtn).performClick();
        assertTrue(call.isFinishing());
        idleUntil(() -> doctorSaw.contains("left"));
    }

    @Test
    public void clinicSlotTakenMeanwhileIsRefused() throws Exception {
        signIn();
        Intent book = serviceTap(R.id.clinicCard);
        Calendar opened = Calendar.getInstance();
        opened.set(Calendar.MILLISECOND, 0);
        BookSlotActivity slots = Robolectric.buildActivity(BookSlotActivity.class, book).setup().get();
        // Clinic consults show the pay-at-clinic note instead of a price. Their slots come from
        // the "101-clinic" service, and their rules are mode 3.
        assertEquals(slots.getString(R.string.pay_at_clinic), text(slots, R.id.bookPriceExtraTv));
        GridView grid = slots.findViewById(R.id.bookslotGridView);
        idleUntil(() -> grid.getChildCount() > 0);
        JSONObject slot = BookingApi.freeSlots(server.state, "101-clinic", opened).getJSONObject(0);
        assertEquals(hhmm(slot.getString("start")), cells(grid).get(0));
        slots.findViewById(R.id.bookBottomInfo).performClick();
        TextView rules = slots.findViewById(R.id.rulesText);
        idleUntil(() -> rules.getText().length() > 0);
        assertEquals(rule(3, 1), rules.getText().toString());

        grid.getChildAt(0).performClick();
        slots.findViewById(R.id.bookProceedBtn).performClick();
        ConfirmOrderActivity confirm = Robolectric.buildActivity(ConfirmOrderActivity.class,
                shadowOf(slots).getNextStartedActivity()).setup().get();
        // The competing booking by patient 502 is added after the confirmation screen is built.
        // Adding it earlier would remove the slot from the grid before it could be picked.
        int before = server.state.list("appointments").length();
        server.state.list("appointments").put(new JSONObject().put("id", 1).put("patient_id", 502).put("saas_id", "101-clinic")
                .put("start", slot.getString("start")).put("finish", slot.getString("finish")).put("status", 1));
        confirm.findViewById(R.id.confirmOrderBtn).performClick();
        // The order button being enabled again marks the server's reply. The refusal leaves the
        // screen open, and the appointment count grows only by the competing booking.
        idleUntil(() -> confirm.findViewById(R.id.confirmOrderBtn).isEnabled());
        assertEquals(confirm.getString(R.string.booking_slot_taken), ShadowToast.getTextOfLatestToast());
        assertFalse(confirm.isFinishing());
        assertEquals(before + 1, server.state.list("appointments").length());
    }

    @Test
    public void instantRefusedByServerWithinFiveMinutes() throws Exception {
        // The refusal has to come from the server. The app saw no earlier instant booking, so the
        // slot screen lets Proceed through.
        signIn();
        // booked a minute ago on another phone: this one holds no InstantTimestamp
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, -1);
        int id = server.state.nextId("appointments");
        server.state.list("appointments").put(new JSONObject().put("id", id).put("patient_id", PATIENT_ID).put("doctor_id", 101)
                .put("mode", 4).put("start", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now.getTime())).put("status", 1));
        BookSlotActivity slots = Robolectric.buildActivity(BookSlotActivity.class, serviceTap(R.id.serviceTabInstantCard)).setup().get();
        slots.findViewById(R.id.bookProceedBtn).performClick();
        InstantVideoActivity instant = Robolectric.buildActivity(InstantVideoActivity.class,
                shadowOf(slots).getNextStartedActivity()).setup().get();
        instant.findViewById(R.id.confirmOrderBtn).performClick();
        idleUntil(() -> instant.findViewById(R.id.confirmOrderBtn).isEnabled());
        assertEquals(instant.getString(R.string.you_can_not_book_services), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(instant).getNextStartedActivity());
        // The last appointment is still the one added one minute back, so the refused order stored
        // nothing.
        assertEquals(id, server.state.list("appointments").getJSONObject(server.state.list("appointments").length() - 1).getInt("id"));
    }

    @Test
    public void staleSignInIsDroppedAndADayWithoutSlotsSaysSo() throws Exception {
        signIn();
        // Clearing the stub's tokens makes the saved sign-in invalid. Loading slots should then
        // empty the in-memory token and the stored user data, so Proceed goes back to
        // LoginActivity.
        server.state.tokens.clear();
        BookSlotActivity slots = Robolectric.buildActivity(BookSlotActivity.class, serviceTap(R.id.serviceTabVideoCard)).setup().get();
        GridView grid = slots.findViewById(R.id.bookslotGridView);
        idleUntil(() -> grid.getChildCount() > 0 && AppConfigClass.loginToken.isEmpty());
        assertTrue(new AppDatabaseManager(slots).getUserData().isEmpty());
        grid.getChildAt(0).performClick();
        slots.findViewById(R.id.bookProceedBtn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(slots).getNextStartedActivity().getComponent().getClassName());

        JSONArray schedules = server.state.list("schedules");
        // With every schedule's weekdays emptied, the next day has no slots, so the screen shows
        // its empty text and the adapter holds zero items.
        for (int i = 0; i < schedules.length(); i++) schedules.getJSONObject(i).put("weekdays", new JSONArray());
        slots.findViewById(R.id.bookGotoNextTv).performClick();
        idleUntil(() -> slots.findViewById(R.id.bookEmptyText).getVisibility() == View.VISIBLE);
        assertEquals(0, grid.getAdapter().getCount());
    }

    /** Picks today plus the given days in the date picker that the day label opens. */
    private Calendar pickDay(TextView day, int daysAhead) {
        day.performClick();
        // The picker is read from the latest dialog once the label click has opened it. The
        // positive button applies the date set by `updateDate`.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar picked = Calendar.getInstance();
        picked.add(Calendar.DATE, daysAhead);
        picker.updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return picked;
    }

    @Test
    public void aPickedSlotStaysWithItsDay() throws Exception {
        // A picked slot belongs to its day. After the picker or "earliest" changes the day,
        // Proceed starts nothing, because no slot is picked any more.
        signIn();
        BookSlotActivity slots = Robolectric.buildActivity(BookSlotActivity.class, serviceTap(R.id.serviceTabVideoCard)).setup().get();
        GridView grid = slots.findViewById(R.id.bookslotGridView);
        TextView day = slots.findViewById(R.id.bookCurrentDateTv);
        idleUntil(() -> grid.getChildCount() > 0);

        // a slot picked, then another day from the picker or "earliest": nothing is picked
        grid.getChildAt(0).performClick();
        pickDay(day, 9);
        idleUntil(() -> !cells(grid).isEmpty());
        slots.findViewById(R.id.bookProceedBtn).performClick();
        assertEquals(null, shadowOf(slots).getNextStartedActivity());
        grid.getChildAt(0).performClick();
        slots.findViewById(R.id.bookGotoEarliestTv).performClick();
        idleUntil(() -> !cells(grid).isEmpty());
        slots.findViewById(R.id.bookProceedBtn).performClick();
        assertEquals(null, shadowOf(slots).getNextStartedActivity());

        // "next" twice before a reply: the grid holds the slots of the one day its label shows
        slots.findViewById(R.id.bookGotoNextTv).performClick();
        slots.findViewById(R.id.bookGotoNextTv).performClick();
        idleUntil(() -> !cells(grid).isEmpty());
        long settled = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > settled);
        Calendar shown = Calendar.getInstance();
        // Parsing the "MMM dd, yyyy" label gives midnight of that day, which is the query start
        // used for the expected slots.
        shown.setTime(new SimpleDateFormat("MMM dd, yyyy").parse(day.getText().toString()));
        assertEquals(times(BookingApi.freeSlots(server.state, "101-video", shown)), cells(grid));
    }

    /** Opens doctor 101's profile and taps a card of its Services tab; returns what it starts. */
    private Intent serviceTap(int card) {
        Intent profile = new Intent(RuntimeEnvironment.getApplication(), DoctorDetailActivity.class).putExtra("doc_id", "101");
        DoctorDetailActivity detail = Robolectric.buildActivity(DoctorDetailActivity.class, profile).setup().get();
        idleUntil(() -> detail.findViewById(card) != null && detail.findViewById(card).isShown());
        detail.findViewById(card).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    /**
     * Returns the first stub rule with the given mode and rule_type, for example mode 1 and type 2
     * for the video cancellation text, and fails the test when none matches.
     */
    private String rule(int mode, int type) throws Exception {
        JSONArray rules = server.state.list("rules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject r = rules.getJSONObject(i);
            if (r.getInt("mode") == mode && r.getInt("rule_type") == type) return r.getString("rule_description");
        }
        throw new AssertionError("no rule");
    }

    /**
     * Gives local midnight of the date plus `daysOn` days. For example, `at(d, 1)` is the start of
     * the day after d.
     */
    private static Calendar at(String yyyyMMdd, int daysOn) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd));
        c.add(Calendar.DATE, daysOn);
        return c;
    }

    /**
     * The day label is the first slot's "sdate" in "MMM dd, yyyy" form. An empty array or a bad
     * date is rethrown unchecked.
     */
    private static String label(JSONArray free) {
        try {
            return new SimpleDateFormat("MMM dd, yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(free.getJSONObject(0).getString("sdate")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The "HH:mm" of each slot's start, in server order, which is the form the grid cells take.
     */
    private static List<String> times(JSONArray free) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < free.length(); i++) list.add(hhmm(free.getJSONObject(i).getString("start")));
        return list;
    }

    /**
     * Reads the adapter rather than the child views, so it also counts slots that are not laid out
     * on screen.
     */
    private static List<String> cells(GridView grid) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) list.add((String) grid.getAdapter().getItem(i));
        return list;
    }

    /**
     * Characters 11 to 16 of a "yyyy-MM-dd HH:mm:ss" stamp, so a start ending "09:30:00" gives
     * "09:30".
     */
    private static String hhmm(String stamp) {
        return stamp.substring(11, 16);
    }

    /**
     * Text of a TextView found by id in the whole activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The same lookup limited to one view, such as a list row.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
