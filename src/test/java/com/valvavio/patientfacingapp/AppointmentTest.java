/*
 * Drives the My Appointments screen under Robolectric against the stub server, whose appointments
 * list each test fills through addAppt, either before or after opening the screen. open signs in,
 * sets up a task stack, builds the activity and waits for the first load. Later steps poll the
 * main looper through waitForList or idleUntil, because Volley delivers replies there. Rows are
 * read through row, which first lets layout settle, and texts through shown, which reports a
 * hidden view as "(hidden)". Server-side effects are checked on the same JSONObject that the
 * server's list holds.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

import stubserver.BookingApi;

/** My Appointments: the lists, search, filter, cancel, reschedule, detail and booking. */
public class AppointmentTest extends AppTestBase {

    /**
     * This matches the server's start and finish stamps: addAppt formats with it, and time and the
     * slot checks parse with it.
     */
    private static final SimpleDateFormat STAMP = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Set by open and read by every helper below.
     */
    private AppointmentActivity activity;
    private ListView list;

    @Test
    public void activeAndPastTabsListTheAppointments() throws Exception {
        open();
        // Nothing is booked yet, so the active tab shows the not-booked message.
        assertEquals(text(R.string.appointment_not_booked_message), shown(R.id.appointEmptyText));

        Calendar start = inDays(2);
        // Mode 3 takes the doctor's first clinic service instead of the video one, which is where
        // the clinic type and address checked below come from.
        addAppt(101, 3, start);
        // The appointment was added after the first load, so the tab click must reload before the
        // row can appear.
        activity.findViewById(R.id.appointActiveTab).performClick();
        waitForList();
        assertEquals(1, rows());
        View row = row(0);
        assertEquals("Dr. Meera Rao", shown(row, R.id.appointListDocNameTv));
        assertEquals("Clinic Consult", shown(row, R.id.appointListTypeTv));
        // Date and time are shown in the device's zone in the row's own formats, so the expected
        // values are formatted from the same Calendar.
        assertEquals(new SimpleDateFormat("d MMM yy").format(start.getTime()), shown(row, R.id.appointListDateTv));
        assertEquals(new SimpleDateFormat("HH:mm").format(start.getTime()), shown(row, R.id.appointListTimeTv));
        assertEquals("12 MG Road, Bengaluru", shown(row, R.id.appointListAddressTv));
        assertEquals("Routine", shown(row, R.id.appointListInfoTv));

        activity.findViewById(R.id.appointPastTab).performClick();
        waitForList();
        // Both past rows come from the seed data; the one added above is two days ahead and stays
        // active.
        assertEquals(2, rows());
        assertEquals("Dr. Arjun Sen", shown(row(0), R.id.appointListDocNameTv));
        assertEquals(text(R.string.common_cancelled_by_doctor), shown(row(0), R.id.appointListInfoTv));
        assertEquals(text(R.string.common_appointment_cunsulted), shown(row(1), R.id.appointListInfoTv));
        // A consulted past appointment offers no cancel button.
        assertEquals(View.GONE, row(1).findViewById(R.id.appointListCancelBtn).getVisibility());
    }

    @Test
    public void loadMoreReachesEveryPage() throws Exception {
        // Twenty-three appointments on consecutive days give pages of 10, 10 and 3.
        for (int i = 0; i < 23; i++) addAppt(101, 1, inDays(2 + i));
        open();
        assertEquals(10, rows());
        // Counted before paging, so the last check shows that loading more pages started no new
        // Volley network threads.
        long threads = volleyThreads();
        loadMore();
        assertEquals(20, rows());
        loadMore();
        assertEquals(23, rows());
        // After the short last page the load-more footer is removed.
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void loadMoreKeepsTheSearch() throws Exception {
        // There are twelve appointments with doctor 101 and three with doctor 102. The search
        // keeps only the twelve, so the second page must carry the query and add 2, not the other
        // doctor's rows.
        for (int i = 0; i < 12; i++) addAppt(101, 1, inDays(2 + i));
        for (int i = 0; i < 3; i++) addAppt(102, 1, inDays(2 + i));
        open();
        search("Meera Rao");
        assertEquals(10, rows());
        loadMore();
        assertEquals(12, rows());
    }

    @Test
    public void searchFilterAndRefreshNarrowAndReload() throws Exception {
        addAppt(101, 1, inDays(2));
        addAppt(102, 3, inDays(3));
        // The three active rows are video with doctor 101 in 2 days, clinic with 102 in 3 days,
        // and video with 102 in 10 days, marked type 4 "Other".
        addAppt(102, 1, inDays(10)).put("appt_type", 4).put("appt_type_text", "Other");
        open();
        assertEquals(3, rows());

        // A lower-case name matches, so the search ignores case; both of doctor 102's rows remain,
        // ordered by date.
        search("arjun");
        assertEquals(2, rows());
        assertEquals("Dr. Arjun Sen", shown(row(1), R.id.appointListDocNameTv));
        // Searching a specialty matches no row, and the empty text switches to the no-match
        // message.
        search("Cardiology");
        assertEquals(text(R.string.no_appointment_matching), shown(R.id.appointEmptyText));
        // An empty query restores the full list.
        search("");
        assertEquals(3, rows());

        filter(R.id.filterClinicType);
        assertEquals(1, rows());
        assertEquals("Clinic Consult", shown(row(0), R.id.appointListTypeTv));
        // Clear comes first so earlier choices are dropped; the week duration keeps the rows at 2
        // and 3 days and drops the one at 10.
        filter(R.id.filterClear, R.id.filterDurationWeek);
        assertEquals(2, rows());
        filter(R.id.filterClear, R.id.filterApptTypeOther);
        assertEquals(1, rows());
        assertEquals("Other", shown(row(0), R.id.appointListInfoTv));

        // With filters cleared, an appointment added on the server shows up only after the
        // pull-to-refresh reload.
        filter(R.id.filterClear);
        addAppt(101, 3, inDays(5));
        pullToRefresh();
        waitForList();
        assertEquals(4, rows());
        // The spinner must stop once the reload has finished.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.appointmentSwipeContainer)).isRefreshing());

        activity.findViewById(R.id.appointPastTab).performClick();
        waitForList();
        // On the past tab, the term matches only doctor 101's consulted row, not the row cancelled
        // by the doctor.
        search("Rao");
        assertEquals(1, rows());
        assertEquals(text(R.string.common_appointment_cunsulted), shown(row(0), R.id.appointListInfoTv));
    }

    @Test
    public void cancelIsAllowedAheadAndRefusedTooClose() throws Exception {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        // This appointment starts within the current minute, too close to be cancelled; the second
        // one is two days ahead.
        JSONObject close = addAppt(101, 1, now);
        JSONObject ahead = addAppt(101, 1, inDays(2));
        open();
        assertEquals(2, rows());

        row(0).findViewById(R.id.appointListCancelBtn).performClick();
        // The close one is refused with a toast, and the server record keeps status 1.
        assertEquals(text(R.string.appointment_cannot_cancel), ShadowToast.getTextOfLatestToast());
        assertEquals(1, close.getInt("status"));

        row(1).findViewById(R.id.appointListCancelBtn).performClick();
        // The appointment ahead is cancelled: the server sets status 5, and the row leaves the
        // active list.
        idleUntil(() -> ahead.optInt("status") == 5 && rows() == 1);
        // The server records the patient as the canceller.
        assertEquals(PATIENT_ID, ahead.getInt("cancelled_by"));
        assertEquals(text(R.string.common_appontment_cancel_message), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.appointPastTab).performClick();
        waitForList();
        // The cancelled row now sits on the past tab with the cancelled-by-you text.
        assertEquals(text(R.string.common_appointment_cancel_by_you), shown(row(0), R.id.appointListInfoTv));
    }

    @Test
    public void rescheduleMovesToThePickedSlot() throws Exception {
        // The appointment starts at the first free video slot two days out, so its old start is a
        // real slot that should be free again after the move.
        JSONObject appt = addAppt(101, 1, time(BookingApi.freeSlots(server.state, "101-video", inDays(2)).getJSONObject(0).getString("start")));
        String oldStart = appt.getString("start");
        // These are the free slots from now; the first one's start is taken as the slot the grid's
        // first cell offers.
        JSONArray free = BookingApi.freeSlots(server.state, "101-video", Calendar.getInstance());
        open();

        row(0).findViewById(R.id.appointListRescheduleBtn).performClick();
        GridView grid = activity.findViewById(R.id.bookslotGridView);
        idleUntil(() -> grid.getChildCount() > 0);
        activity.findViewById(R.id.appointRescheduleBtn).performClick();
        // Rescheduling with no slot picked only asks for one.
        assertEquals(text(R.string.please_select_a_slot), ShadowToast.getTextOfLatestToast());

        // The picked slot is taken by someone else meanwhile: refused; free again: moved there
        grid.getChildAt(0).performClick();
        String slot = free.getJSONObject(0).getString("start");
        // Another patient (502) books the picked slot on the server, so the first attempt is
        // refused and the old start kept.
        JSONObject other = addAppt(101, 1, time(slot)).put("patient_id", 502);
        activity.findViewById(R.id.appointRescheduleBtn).performClick();
        idleUntil(() -> text(R.string.appointment_couldnot_reschedule).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(oldStart, appt.getString("start"));
        // Moving that other booking to status 4 lets the same request succeed on the second tap.
        other.put("status", 4);
        activity.findViewById(R.id.appointRescheduleBtn).performClick();
        idleUntil(() -> text(R.string.common_appointment_reschedule_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(slot, appt.getString("start"));
        // A successful move hides the slot-booking panel.
        assertEquals(View.GONE, activity.findViewById(R.id.appointBookSlotView).getVisibility());
        JSONArray nowFree = BookingApi.freeSlots(server.state, "101-video", time(oldStart));
        // The old start is the first free slot again from that time on.
        assertEquals(oldStart, nowFree.getJSONObject(0).getString("start"));
        waitForList();
        // After the reload the row shows the new slot's time.
        assertEquals(new SimpleDateFormat("HH:mm").format(STAMP.parse(slot)),
                shown(row(0), R.id.appointListTimeTv));
    }

    @Test
    public void detailShowsRulesProfileAndJoin() throws Exception {
        JSONObject appt = addAppt(101, 1, inDays(2));
        open();
        // Tapping a row opens the detail layout inside the same activity.
        row(0).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appointDetailLayout).getVisibility());
        assertEquals("Dr. Meera Rao", shown(R.id.appointDetailDocNameTv));
        // Mode 1 uses the doctor's video service.
        assertEquals("Video Consult", shown(R.id.appointDetailTypeTv));

        activity.findViewById(R.id.appointDetailHIWLayout).performClick();
        // Each rules tab loads its text from the server, so each check polls until the expected
        // text arrives.
        idleUntil(() -> shown(R.id.appointDetailRules).startsWith("Join the video consult"));
        activity.findViewById(R.id.appointDetailCancelTab).performClick();
        idleUntil(() -> shown(R.id.appointDetailRules).contains("Amount Deduction Policy:\r\n1. No deduction"));
        activity.findViewById(R.id.appointDetailReschTab).performClick();
        idleUntil(() -> shown(R.id.appointDetailRules).startsWith("You can reschedule a video consult"));

        activity.findViewById(R.id.appointDetailDocLayout).performClick();
        // The doctor block starts SettingsActivity; built from that intent, it then fetches and
        // shows the doctor's name.
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), profile.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, profile).setup().get();
        idleUntil(() -> "Dr. Meera Rao".equals(((TextView) settings.findViewById(R.id.settingDocName)).getText().toString()));

        activity.findViewById(R.id.appointDetailJoin).performClick();
        Intent join = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), join.getComponent().getClassName());
        // Join starts VideoActivity with the appointment id passed as a string extra.
        assertEquals(appt.getString("id"), join.getStringExtra("AppointmentId"));
    }

    @Test
    public void bookButtonOpensDoctorListOrTheOnlyDoctor() throws Exception {
        open();
        // isDocList holds the doctor count as the home tab stores it: with 2 the button opens the
        // doctor list, and with 1 it opens that doctor's detail.
        AppConfigClass config = new AppConfigClass();
        // As the home tab stores them: the seed's two doctors, then a clinic with one
        activity.getSharedPreferences(config.appSharedPref, Context.MODE_PRIVATE).edit().putInt(config.isDocList, 2).commit();
        activity.findViewById(R.id.appointBookApptFab).performClick();
        assertEquals(DocListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.getSharedPreferences(config.appSharedPref, Context.MODE_PRIVATE).edit().putInt(config.isDocList, 1).commit();
        activity.findViewById(R.id.appointBookApptFab).performClick();
        assertEquals(DoctorDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void approvalNeededIsNotCarriedToARecycledRow() throws Exception {
        // Only doctor 101's video service needs approval, so the first row shows the approval
        // label and doctor 102's row must not.
        server.state.find("doctors", 101).getJSONObject("video").put("need_approval", "1");
        addAppt(101, 1, inDays(2));
        addAppt(102, 1, inDays(3));
        open();
        // Views are built straight through getView, so the second call can pass the first view as
        // convertView, as ListView recycling does.
        View recycled = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.appointListApprovalTv).getVisibility());
        list.getAdapter().getView(1, recycled, list);
        // On reuse the label must be hidden again, not left over from row 0.
        assertEquals(View.GONE, recycled.findViewById(R.id.appointListApprovalTv).getVisibility());
    }

    @Test
    public void anActiveRowOnARecycledPastRowShowsItsActions() throws Exception {
        addAppt(101, 1, inDays(2));
        open();
        activity.findViewById(R.id.appointPastTab).performClick();
        waitForList();
        // A past row's view, which hides the cancel button and possibly the other actions.
        View recycled = list.getAdapter().getView(0, null, list);
        activity.findViewById(R.id.appointActiveTab).performClick();
        waitForList();
        // The active row drawn into that view must show cancel, reschedule, share and the
        // separator again.
        list.getAdapter().getView(0, recycled, list);
        for (int id : new int[] {R.id.appointListCancelBtn, R.id.appointListRescheduleBtn, R.id.appointListShareRecoBtn, R.id.appointListViewSeparator}) {
            assertEquals(View.VISIBLE, recycled.findViewById(id).getVisibility());
        }
    }

    @Test
    public void rescheduleForgetsASlotPickedOnAnotherDay() throws Exception {
        addAppt(101, 1, inDays(2));
        open();
        row(0).findViewById(R.id.appointListRescheduleBtn).performClick();
        GridView grid = activity.findViewById(R.id.bookslotGridView);
        idleUntil(() -> grid.getChildCount() > 0);
        // A slot is picked on the first day shown.
        grid.getChildAt(0).performClick();
        // The date text opens a DatePickerDialog; moving it 9 days ahead loads that day's slots.
        activity.findViewById(R.id.bookCurrentDateTv).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = inDays(9);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> grid.getAdapter().getCount() > 0);
        activity.findViewById(R.id.appointRescheduleBtn).performClick();
        // The earlier pick belonged to another day, so rescheduling still asks for a slot.
        assertEquals(text(R.string.please_select_a_slot), ShadowToast.getTextOfLatestToast());
    }

    /** Signs in and opens My Appointments from another screen of the app, then waits for the list. */
    private void open() {
        signIn();
        // The ActivityManager shadow reports one task of two activities with this screen on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = 2;
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), AppointmentActivity.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // setup runs create, start and resume, so the first load starts here.
        activity = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        list = activity.findViewById(R.id.appointmentList);
        waitForList();
    }

    private void waitForList() {
        // Both conditions are checked so that an empty result, with no rows, also ends the wait.
        idleUntil(() -> activity.findViewById(R.id.appointLoader).getVisibility() == View.GONE
                && (rows() > 0 || activity.findViewById(R.id.appointEmptyViewLayout).getVisibility() == View.VISIBLE));
    }

    private int rows() {
        // The adapter is null before the first load, and the load-more footer counts in the
        // wrapping adapter, so it is subtracted.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Row i as the list has laid it out. */
    private View row(int i) {
        // Idling 100 ms lets pending layout run, so getChildAt gives the current child views; i
        // must be a row that is on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(i);
    }

    private void loadMore() {
        int before = rows();
        // Exactly one footer, the load-more row, is expected; it is the adapter's last position,
        // and clicking a view built for it fetches the next page.
        assertEquals(1, list.getFooterViewsCount());
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
        idleUntil(() -> rows() > before);
    }

    /** Drags the list down from its top and lets go, as a patient pulls to refresh. */
    private void pullToRefresh() throws Exception {
        View swipe = activity.findViewById(R.id.appointmentSwipeContainer);
        long t = SystemClock.uptimeMillis();
        // A down at y 20, moves from 40 to 600 in 40-pixel steps, then an up at 600 pull the
        // spinner down and let it go.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        // The spinner settles with a view animation whose end, reported as a frame is drawn,
        // starts the reload; this host draws no frames, so report that end as the device would
        for (int i = 0; i < ((ViewGroup) swipe).getChildCount(); i++) {
            View child = ((ViewGroup) swipe).getChildAt(i);
            // The ImageView child is taken as the spinner; onAnimationEnd is not public, so it is
            // reached by reflection.
            if (child instanceof ImageView) {
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(child);
            }
        }
    }

    private void search(String query) {
        Toolbar bar = activity.findViewById(R.id.action_bar);
        MenuItem item = bar.getMenu().findItem(R.id.actionSearch);
        // Expanding only once keeps later queries from clearing the text and reloading an extra
        // time.
        if (!item.isActionViewExpanded()) {
            // Opening the search clears its text, which reloads the list
            item.expandActionView();
            waitForList();
        }
        ((SearchView) item.getActionView()).setQuery(query, true);
        // The submitted query reloads the list.
        waitForList();
    }

    /** Opens the filter sheet, taps the given choices and Apply. */
    private void filter(int... choices) {
        Toolbar bar = activity.findViewById(R.id.action_bar);
        // Runs the toolbar's filter action as a tap would.
        bar.getMenu().performIdentifierAction(R.id.actionFilter, 0);
        // Idling lets the sheet's fragment transaction commit, so the tag lookup finds it.
        shadowOf(Looper.getMainLooper()).idle();
        BottomSheetDialogFragment sheet = (BottomSheetDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("Bottom Sheet Dialog Fragment");
        // Choices are tapped in the given order, so a leading filterClear resets earlier choices
        // before new ones are set.
        for (int id : choices) sheet.getDialog().findViewById(id).performClick();
        sheet.getDialog().findViewById(R.id.filterApplyBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForList();
    }

    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private String shown(int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    private static String shown(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Using isShown, a view hidden itself or through a parent reads as "(hidden)" instead of
        // its stale text.
        return view.isShown() ? view.getText().toString() : "(hidden)";
    }

    /**
     * Example: inDays(2) gives 11:00:00 two days from today, with seconds zeroed so the stamp
     * round-trips through STAMP.
     */
    private static Calendar inDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, 11);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    private static Calendar time(String stamp) throws Exception {
        Calendar c = Calendar.getInstance();
        // Parsed in the default time zone, the same one inDays and the screen use.
        c.setTime(STAMP.parse(stamp));
        return c;
    }

    /** A booked appointment of patient 501 held by the stand-in. */
    private JSONObject addAppt(int doctorId, int mode, Calendar start) throws Exception {
        Calendar finish = (Calendar) start.clone();
        // Every added appointment lasts 30 minutes.
        finish.add(Calendar.MINUTE, 30);
        JSONObject doctor = server.state.find("doctors", doctorId);
        // Any mode other than 3 uses the doctor's video service.
        JSONObject service = mode == 3 ? doctor.getJSONArray("clinics").getJSONObject(0) : doctor.getJSONObject("video");
        // The id comes from the server's counter, and status 1 with cancelled_by 0 makes the row
        // an active booking.
        JSONObject appt = new JSONObject().put("id", server.state.nextId("appointments")).put("patient_id", PATIENT_ID)
                .put("doctor_id", doctorId).put("mode", mode).put("product_id", service.getInt("product_id"))
                .put("saas_id", service.getString("saas_id")).put("start", STAMP.format(start.getTime()))
                .put("finish", STAMP.format(finish.getTime())).put("status", 1).put("cancelled_by", 0)
                .put("appt_type", 1).put("appt_type_text", "Routine");
        // The object is appended to the server's live list and returned, so later server edits
        // show in it and test edits reach the server.
        server.state.list("appointments").put(appt);
        return appt;
    }
}
