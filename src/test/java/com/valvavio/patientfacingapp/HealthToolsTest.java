/*
 * Runs the health tools end to end from the Library tab of MainActivity. The calculator picks BMI,
 * BMR or both, the input screen checks gender, weight, height and age in that order, and the
 * result screen shows the BMI band and BMR and can save both as records. The tracker lists saved
 * categories with counts and switches into delete or share mode, where the bottom button and
 * action-bar items change role. Helpers build each screen from the intent the previous one
 * started, drive lists by touch, and read records and shares back from the test server's state.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubserver.RecordApi;

/**
 * The health tools, reached from the Library tab: the BMI/BMR calculator, its result and
 * sheets, saving to the stand-in, and the health tracker (delete, share, detail graph).
 */
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class HealthToolsTest extends AppTestBase {

    /**
     * The list offers three calculations; proceeding with none ticked is refused with a toast.
     */
    @Test
    public void choosingCalculations() {
        HealthCalculatorActivity calc = calculator();
        assertEquals(calc.getString(R.string.health_cal), calc.getSupportActionBar().getTitle());
        assertEquals(3, ((RecyclerView) calc.findViewById(R.id.healthCalList)).getAdapter().getItemCount());
        proceedRefused(calc);

        // Tapping BMI's row ticks it, and ticking BMR's checkbox adds BMR.
        tap(calc, R.id.healthCalList, 0, R.id.healthCalListRow);
        tap(calc, R.id.healthCalList, 1, R.id.healthCalCheck);
        // Unticking BMI while BMR stays ticked takes BMI out and leaves BMR.
        tap(calc, R.id.healthCalList, 0, R.id.healthCalCheck);
        calc.findViewById(R.id.healthCalProceed).performClick();
        Intent next = shadowOf(calc).getNextStartedActivity();
        assertEquals(HealthCalculatorInputActivity.class.getName(), next.getComponent().getClassName());
        // Only method 2, BMR, is passed on; method ids are the row index plus one.
        assertEquals(Arrays.asList(2), next.getIntegerArrayListExtra("SelectMethod"));

        // Tapping BMR's row again unticks it, leaving nothing ticked, so proceeding is refused
        // again.
        tap(calc, R.id.healthCalList, 1, R.id.healthCalListRow);
        proceedRefused(calc);
    }

    @Test
    public void eachMissingInputIsRefused() {
        HealthCalculatorInputActivity in = input(0, 1);
        View calculate = in.findViewById(R.id.healthCalCalculate);
        EditText weight = in.findViewById(R.id.healthCalWeight);
        EditText height = in.findViewById(R.id.healthCalHeight);
        calculate.performClick();
        assertToast(R.string.select_gender_msg);
        in.findViewById(R.id.healthCalFemale).performClick();
        // Minus on the empty weight leaves it empty, so weight is still missing.
        in.findViewById(R.id.healthCalMinusW).performClick();
        calculate.performClick();
        assertToast(R.string.enter_weight_msg);
        weight.setText("69");
        // Plus on 69 gives 70, the weight sent on.
        in.findViewById(R.id.healthCalPlusW).performClick();
        // A height of zero counts as missing.
        height.setText("0");
        calculate.performClick();
        assertToast(R.string.enter_height_msg);
        height.setText("175");
        calculate.performClick();
        assertToast(R.string.select_age_msg);
        assertNull(shadowOf(in).getNextStartedActivity());

        RecyclerView ages = in.findViewById(R.id.healthCalAgeList);
        // Two swipes move the centred age to 3, which is drawn at 30 sp.
        swipe(ages);
        swipe(ages);
        TextView picked = (TextView) centred(ages);
        assertEquals("3", picked.getText().toString());
        // scaledDensity turns 30 sp into pixels; the 0.1 px tolerance absorbs float rounding.
        assertEquals(30f * in.getResources().getDisplayMetrics().scaledDensity, picked.getTextSize(), 0.1);
        calculate.performClick();
        Intent out = shadowOf(in).getNextStartedActivity();
        assertEquals("70", out.getStringExtra("weight"));
        assertEquals("175", out.getStringExtra("height"));
        assertEquals("3", out.getStringExtra("age"));
        assertEquals("Female", out.getStringExtra("gender"));
        // Both BMI and BMR were chosen, so ids 1 and 2 both go on.
        assertEquals(Arrays.asList(1, 2), out.getIntegerArrayListExtra("selectedMethod"));
    }

    @Test
    public void resultShowsBmiBandBmrAndSheets() {
        HealthCalculatorOutputActivity out = result("70", 0, 1);
        assertEquals(View.VISIBLE, out.findViewById(R.id.healthCalBMINW).getVisibility());
        for (int band : new int[]{R.id.healthCalBMIUW, R.id.healthCalBMIOW, R.id.healthCalBMIOBW}) {
            assertEquals(View.GONE, out.findViewById(band).getVisibility());
        }
        assertEquals("22.9", text(out, R.id.BMINWValue));
        int green = out.getResources().getColor(R.color.colorSuccess);
        assertEquals(green, ((ColorDrawable) out.findViewById(R.id.healthCalOutputColor).getBackground()).getColor());
        assertEquals(green, out.getWindow().getStatusBarColor());
        // Male, 70 kg, 175 cm, age 2 (one swipe): 700 + 1093.75 - 10 + 5.
        assertEquals("1788", text(out, R.id.healthCalBMRValue));
        // Nothing is signed in here, and the save button is gone.
        assertEquals(View.GONE, out.findViewById(R.id.healthCalSave).getVisibility());

        // The BMI chart sheet marks the normal band. The other marks stay invisible rather than
        // gone, and the BMR section is left out.
        out.findViewById(R.id.healthCalBMIChart).performClick();
        View chart = sheet(out);
        assertEquals("Your BMI: 22.9", text(chart, R.id.healthSheetBMIValue));
        assertEquals(View.VISIBLE, chart.findViewById(R.id.healthSheetNWMark).getVisibility());
        assertEquals(View.INVISIBLE, chart.findViewById(R.id.healthSheetOWMark).getVisibility());
        assertEquals(View.GONE, chart.findViewById(R.id.healthSheetBMR).getVisibility());

        // The BMR sheet shows the reverse: the BMR section is in and the BMI section out.
        out.findViewById(R.id.healthCalBMRMore).performClick();
        View more = sheet(out);
        assertEquals(View.VISIBLE, more.findViewById(R.id.healthSheetBMR).getVisibility());
        assertEquals(View.GONE, more.findViewById(R.id.healthSheetBMI).getVisibility());
    }

    /** BMI alone needs no age; each band has its own colour, and the chart marks that band. */
    @Test
    public void bmiBandsFollowTheValue() {
        // With only BMI chosen the age row is hidden, and calculate needs no age.
        HealthCalculatorInputActivity in = input(0);
        assertEquals(View.GONE, in.findViewById(R.id.healthCalAgeLayout).getVisibility());
        // At 175 cm these weights give BMIs of about 18.3, 18.6, 26.1, 30.04 and 30.4. Each is
        // checked against the band, colour and chart mark at the same index.
        String[] weights = {"56", "57", "80", "92", "93"};
        int[] bands = {R.id.healthCalBMIUW, R.id.healthCalBMINW, R.id.healthCalBMIOW, R.id.healthCalBMIOW, R.id.healthCalBMIOBW};
        int[] colours = {R.color.colorBlue, R.color.colorSuccess, R.color.colorYellow, R.color.colorYellow, R.color.colorDanger};
        int[] marks = {R.id.healthSheetUWMark, R.id.healthSheetNWMark, R.id.healthSheetOWMark, R.id.healthSheetOWMark, R.id.healthSheetOBMark};
        in.findViewById(R.id.healthCalMale).performClick();
        ((EditText) in.findViewById(R.id.healthCalHeight)).setText("175");
        for (int i = 0; i < weights.length; i++) {
            ((EditText) in.findViewById(R.id.healthCalWeight)).setText(weights[i]);
            // Each calculate starts a new result screen, built from the latest started intent.
            in.findViewById(R.id.healthCalCalculate).performClick();
            HealthCalculatorOutputActivity out = Robolectric.buildActivity(HealthCalculatorOutputActivity.class,
                    shadowOf(in).getNextStartedActivity()).setup().get();
            assertEquals(View.GONE, out.findViewById(R.id.healthCalBMRLayout).getVisibility());
            assertEquals(weights[i], View.VISIBLE, out.findViewById(bands[i]).getVisibility());
            assertEquals(out.getResources().getColor(colours[i]), out.getWindow().getStatusBarColor());
            out.findViewById(R.id.healthCalBMIChart).performClick();
            assertEquals(weights[i], View.VISIBLE, sheet(out).findViewById(marks[i]).getVisibility());
        }
    }

    @Test
    public void savingStoresRecordsAndOpensTracker() throws Exception {
        signIn();
        HealthCalculatorOutputActivity out = result("70", 0, 1);
        long threads = volleyThreads();
        out.findViewById(R.id.healthCalSave).performClick();
        // Waits until the BMR record is stored and the result screen has finished.
        idleUntil(() -> records("49").size() == 1 && out.isFinishing());
        // Both records go through the one app-wide queue: at most its four threads are new.
        assertTrue(volleyThreads() - threads <= 4);
        assertToast(R.string.record_added_successfully);
        List<JSONObject> bmi = records("48");
        assertEquals(1, bmi.size());
        // The BMI record holds gender, weight and height as decimals plus the rounded BMI under
        // its four field ids. assertFields also checks that no other field is present.
        assertFields(bmi.get(0), "443", "Male", "444", "70.0", "445", "175.0", "450", "22.9");
        // The BMR record stores 1788.75 unrounded, while the screen showed 1788.
        assertFields(records("49").get(0), "446", "Male", "447", "70.0", "448", "175.0", "449", "2", "451", "1788.75");

        Intent next = shadowOf(out).getNextStartedActivity();
        assertEquals(HealthMatrixActivity.class.getName(), next.getComponent().getClassName());
        HealthMatrixActivity tracker = Robolectric.buildActivity(HealthMatrixActivity.class, next).setup().get();
        RecyclerView list = tracker.findViewById(R.id.healthMatrixList);
        // The tracker lists one row per category with its count.
        idleUntil(() -> list.getChildCount() == 2);
        assertEquals("BMI 1", row(list, 0));
        assertEquals("BMR 1", row(list, 1));
    }

    /** A comma-decimal locale, or no height, still gives a result screen. */
    @Test
    public void resultOpensWithCommaLocaleOrNoHeight() {
        Locale locale = Locale.getDefault();
        // A German default locale uses a comma as decimal separator, yet the value must still read
        // 22.9. The finally block restores the locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("22.9", text(result("70", 0, 1), R.id.BMINWValue));
        } finally {
            Locale.setDefault(locale);
        }
        // An intent built by hand with an empty height, age 30 and both methods; the empty height
        // counts as 0.
        Intent noHeight = new Intent(RuntimeEnvironment.getApplication(), HealthCalculatorOutputActivity.class)
                .putExtra("weight", "70").putExtra("height", "").putExtra("age", "30").putExtra("gender", "Male")
                .putIntegerArrayListExtra("selectedMethod", new ArrayList<>(Arrays.asList(1, 2)));
        HealthCalculatorOutputActivity out = Robolectric.buildActivity(HealthCalculatorOutputActivity.class, noHeight).setup().get();
        // 700 + 0 - 150 + 5
        assertEquals("555", text(out, R.id.healthCalBMRValue));
    }

    /** With both records sent and both refused, each loading dialog closes. */
    @Test
    public void failedSaveOfBothRecordsClosesBothDialogs() {
        signIn();
        HealthCalculatorOutputActivity out = result("70", 0, 1);
        // Clearing the tokens makes the server refuse the save. Both requests start at once, each
        // with its own loading dialog.
        server.state.tokens.clear();
        out.findViewById(R.id.healthCalSave).performClick();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // Both dialogs must close once their requests fail.
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void trackerDeletesChosenCategories() throws Exception {
        HealthMatrixActivity tracker = tracker();
        RecyclerView list = tracker.findViewById(R.id.healthMatrixList);
        // The tracker starts with two BMI records and one BMR record.
        assertEquals("BMI 2", row(list, 0));
        assertEquals("BMR 1", row(list, 1));
        View button = tracker.findViewById(R.id.healthMatrixCalculate);
        // Outside selection mode the bottom button opens the calculator.
        button.performClick();
        assertEquals(HealthCalculatorActivity.class.getName(),
                shadowOf(tracker).getNextStartedActivity().getComponent().getClassName());

        // Delete mode retitles the screen, turns the button into delete and hides share; with
        // nothing ticked, delete only shows a toast.
        menu(tracker, R.id.actionDelete).performClick();
        assertEquals(tracker.getString(R.string.select_record_to_delete), tracker.getSupportActionBar().getTitle());
        assertEquals(tracker.getString(R.string.common_delete_record), text(tracker, R.id.healthMatrixCalculate));
        assertNull(menu(tracker, R.id.actionShare));
        button.performClick();
        assertToast(R.string.please_select_record_message);

        // Ticking BMR's checkbox and pressing delete removes every BMR record on the server and
        // leaves the BMI ones.
        tap(tracker, R.id.healthMatrixList, 1, R.id.healthMatSelectedCb);
        button.performClick();
        idleUntil(() -> list.getChildCount() == 1);
        // Measured after the first delete, so the second delete, started from the menu item this
        // time, must add no threads.
        long threads = volleyThreads();
        assertToast(R.string.record_delete_successfully);
        assertEquals("BMI 2", row(list, 0));
        assertEquals(0, records("49").size());
        assertEquals(2, records("48").size());

        tap(tracker, R.id.healthMatrixList, 0, R.id.healthMatSelectedCb);
        menu(tracker, R.id.actionDelete).performClick();
        idleUntil(() -> list.getChildCount() == 0);
        assertEquals(threads, volleyThreads());
        assertEquals(0, records("48").size());
        // With no categories left the empty text shows and the delete item is hidden.
        assertEquals(tracker.getString(R.string.you_have_no_record_yet), text(tracker, R.id.healthMatrixEmptyText));
        assertNull(menu(tracker, R.id.actionDelete));
    }

    @Test
    public void trackerSharesCategoriesWithPickedDoctor() throws Exception {
        HealthMatrixActivity tracker = tracker();
        menu(tracker, R.id.actionShare).performClick();
        assertEquals(tracker.getString(R.string.select_record_to_share), tracker.getSupportActionBar().getTitle());
        assertNull(menu(tracker, R.id.actionDelete));
        menu(tracker, R.id.actionShare).performClick();
        assertToast(R.string.please_select_record_message);

        tap(tracker, R.id.healthMatrixList, 0, R.id.healthMatSelectedCb);
        tap(tracker, R.id.healthMatrixList, 1, R.id.healthMatSelectedCb);
        // With both rows ticked, the button opens the doctor list in the same screen, titled
        // select_doctor.
        tracker.findViewById(R.id.healthMatrixCalculate).performClick();
        ListView doctors = tracker.findViewById(R.id.recordDocList);
        idleUntil(() -> doctors.getChildCount() == 2);
        assertEquals(tracker.getString(R.string.select_doctor), tracker.getSupportActionBar().getTitle());
        View second = doctors.getChildAt(1);
        assertEquals("Dr. Arjun Sen", text(second, R.id.docListNameTv));
        // Picking the second doctor shares both categories with that doctor; the tracker list
        // returns and the screen goes back to normal mode.
        second.findViewById(R.id.docListCardLayout).performClick();
        idleUntil(() -> tracker.findViewById(R.id.healthMatrixList).getVisibility() == View.VISIBLE);
        assertToast(R.string.record_share_successfully);
        // Each entry is patient, doctor and category, for categories 48 and 49 only.
        assertEquals("[501 102 48, 501 102 49]", shares().toString());
        assertEquals(tracker.getString(R.string.health_matrix), tracker.getSupportActionBar().getTitle());
        assertEquals(tracker.getString(R.string.health_cal), text(tracker, R.id.healthMatrixCalculate));
        assertEquals(View.GONE, doctors.getVisibility());
    }

    /** A failed doctor list, then a failed share, each give the button and menu back. */
    @Test
    public void failedShareGivesActionsBack() throws Exception {
        HealthMatrixActivity tracker = tracker();
        View button = tracker.findViewById(R.id.healthMatrixCalculate);
        menu(tracker, R.id.actionShare).performClick();
        // Runs the switch into share mode before the checkbox is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        tap(tracker, R.id.healthMatrixList, 0, R.id.healthMatSelectedCb);
        server.state.tokens.clear();
        button.performClick();
        idleUntil(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(tracker.getString(R.string.select_record_to_share), tracker.getSupportActionBar().getTitle());
        assertNotNull(menu(tracker, R.id.actionShare));

        // Maps the app's login token back to the patient so the doctor list loads.
        server.state.tokens.put(AppConfigClass.loginToken, PATIENT_ID);
        button.performClick();
        ListView doctors = tracker.findViewById(R.id.recordDocList);
        idleUntil(() -> doctors.getChildCount() == 2);
        server.state.tokens.clear();
        doctors.getChildAt(1).findViewById(R.id.docListCardLayout).performClick();
        idleUntil(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(tracker.getString(R.string.health_cal), text(tracker, R.id.healthMatrixCalculate));
        assertNotNull(menu(tracker, R.id.actionDelete));
        assertNotNull(menu(tracker, R.id.actionShare));
    }

    @Test
    public void categoryOpensDetailGraph() throws Exception {
        HealthMatrixActivity tracker = tracker();
        tap(tracker, R.id.healthMatrixList, 1, R.id.healthMatrixCategoryCard);
        Intent next = shadowOf(tracker).getNextStartedActivity();
        HealthMatrixDetailActivity detail = Robolectric.buildActivity(HealthMatrixDetailActivity.class, next).setup().get();
        RecyclerView graph = detail.findViewById(R.id.healthMatrixGraph);
        assertEquals(28, graph.getAdapter().getItemCount());
        swipe(graph);
        swipe(graph);
        TextView value = centred(graph).findViewById(R.id.graphValue);
        assertEquals(detail.getResources().getColor(R.color.colorAccent), value.getCurrentTextColor());
        assertEquals(value.getText().toString(), text(detail, R.id.matrixValue) + ".0");
    }

    /**
     * In selection mode the category name moves to just after the row's checkbox (with the rule
     * naming another row's checkbox it stayed over by the count badge).
     */
    @Test
    public void selectionPutsNameBesideCheckbox() throws Exception {
        HealthMatrixActivity tracker = tracker();
        menu(tracker, R.id.actionDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View row = ((RecyclerView) tracker.findViewById(R.id.healthMatrixList)).getChildAt(0);
        View box = row.findViewById(R.id.healthMatSelectedCb);
        assertEquals(View.VISIBLE, box.getVisibility());
        // The name's left edge equals the box's right edge only when the name is laid out just
        // after this row's checkbox.
        assertEquals(box.getRight(), row.findViewById(R.id.healthMatCategoryTv).getLeft());
    }

    // --- helpers -------------------------------------------------------------------------------

    /** Opens the Library tab in MainActivity, taps a row and returns the screen it starts. */
    private Intent fromLibrary(int rowId) {
        // Tab 2 is the Library tab; idling lets its content appear before the row is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.mainTabLayout)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(rowId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private HealthCalculatorActivity calculator() {
        return Robolectric.buildActivity(HealthCalculatorActivity.class, fromLibrary(R.id.libraryCalculatorRow)).setup().get();
    }

    /** The input screen after ticking the given rows (0 BMI, 1 BMR) and proceeding. */
    private HealthCalculatorInputActivity input(int... rows) {
        HealthCalculatorActivity calc = calculator();
        // Tapping a row ticks its calculation: row 0 is BMI and row 1 is BMR.
        for (int row : rows) tap(calc, R.id.healthCalList, row, R.id.healthCalListRow);
        calc.findViewById(R.id.healthCalProceed).performClick();
        return Robolectric.buildActivity(HealthCalculatorInputActivity.class, shadowOf(calc).getNextStartedActivity()).setup().get();
    }

    /** The result for a man of the given weight, 175 cm, age 2 (one swipe) when BMR is chosen. */
    private HealthCalculatorOutputActivity result(String weight, int... rows) {
        HealthCalculatorInputActivity in = input(rows);
        in.findViewById(R.id.healthCalMale).performClick();
        ((EditText) in.findViewById(R.id.healthCalWeight)).setText(weight);
        ((EditText) in.findViewById(R.id.healthCalHeight)).setText("175");
        // One swipe sets age 2, which the result uses when BMR is chosen.
        swipe(in.findViewById(R.id.healthCalAgeList));
        in.findViewById(R.id.healthCalCalculate).performClick();
        return Robolectric.buildActivity(HealthCalculatorOutputActivity.class, shadowOf(in).getNextStartedActivity()).setup().get();
    }

    /** The tracker, signed in, with two BMI records and one BMR record on the stand-in. */
    private HealthMatrixActivity tracker() {
        signIn();
        // Records with empty data under categories 48 and 49 give the tracker rows BMI 2 and BMR
        // 1.
        RecordApi.addRecord(server.state, PATIENT_ID, "48", new JSONObject(), "");
        RecordApi.addRecord(server.state, PATIENT_ID, "48", new JSONObject(), "");
        RecordApi.addRecord(server.state, PATIENT_ID, "49", new JSONObject(), "");
        HealthMatrixActivity tracker = Robolectric.buildActivity(HealthMatrixActivity.class,
                fromLibrary(R.id.libraryTrackerRow)).setup().get();
        RecyclerView list = tracker.findViewById(R.id.healthMatrixList);
        // Waits for both category rows before tests read them.
        idleUntil(() -> list.getChildCount() == 2);
        return tracker;
    }

    private void proceedRefused(HealthCalculatorActivity calc) {
        calc.findViewById(R.id.healthCalProceed).performClick();
        assertToast(R.string.health_select_calculation_msg);
        assertNull(shadowOf(calc).getNextStartedActivity());
    }

    private static void tap(Activity activity, int listId, int position, int viewId) {
        RecyclerView list = activity.findViewById(listId);
        // findViewHolderForAdapterPosition needs the position laid out. Idling afterwards lets the
        // click's updates run before the next step.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A short right-to-left flick across a horizontal list, as a finger gives it. */
    private static void swipe(View list) {
        // Starts at 60% of the width and moves 40 px left in four 10 ms steps, lifting at 50 ms.
        // Two seconds of idle let the list settle on an item.
        float x = list.getWidth() * 0.6f;
        float y = list.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x - 40, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The item under the middle of a horizontal list. */
    private static View centred(RecyclerView list) {
        // Returns the child whose span holds the middle x, left edge included and right excluded;
        // if none does, the test fails.
        int middle = list.getWidth() / 2;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getLeft() <= middle && middle < child.getRight()) return child;
        }
        throw new AssertionError("nothing centred");
    }

    /** The view of the bottom sheet shown last. */
    private static View sheet(AppCompatActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        List<android.support.v4.app.Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The last fragment added is taken as the sheet just shown, and its dialog must be
        // showing.
        DialogFragment sheet = (DialogFragment) fragments.get(fragments.size() - 1);
        assertTrue(sheet.getDialog().isShowing());
        return sheet.getView();
    }

    /** The action-bar item the patient taps, or null when it is hidden. */
    private static View menu(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // Hidden items and absent ones both give null, so a test can assert an item is gone either
        // way.
        View item = activity.getWindow().getDecorView().findViewById(id);
        return item != null && item.isShown() ? item : null;
    }

    private static String row(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Reads as the category name, a space and the count, as in BMI 2.
        return text(row, R.id.healthMatCategoryTv) + " " + text(row, R.id.recordNumOfCountTv);
    }

    private List<JSONObject> records(String catId) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = server.state.list("records");
        for (int i = 0; i < all.length(); i++) {
            JSONObject record = all.optJSONObject(i);
            // Keeps the signed-in patient's records in the given category; catid is compared as
            // text.
            if (record.optInt("patient_id") == PATIENT_ID && record.optString("catid").equals(catId)) out.add(record);
        }
        return out;
    }

    /** The stand-in's category shares of the health categories: patient, doctor, category. */
    private List<String> shares() {
        List<String> out = new ArrayList<>();
        JSONArray all = server.state.list("recordShares");
        for (int i = 0; i < all.length(); i++) {
            JSONObject share = all.optJSONObject(i);
            // The pattern keeps only categories 48 and 49, the BMI and BMR categories.
            if (share.optString("category_id").matches("4[89]")) {
                out.add(share.optInt("patient_id") + " " + share.optInt("doctor_id") + " " + share.optString("category_id"));
            }
        }
        return out;
    }

    private static void assertFields(JSONObject record, String... fieldsAndValues) {
        JSONObject metadata = record.optJSONObject("metadata");
        // Equal lengths mean the record holds exactly the listed fields; values are compared as
        // strings.
        assertEquals(fieldsAndValues.length / 2, metadata.length());
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            assertEquals(fieldsAndValues[i + 1], metadata.optString(fieldsAndValues[i]));
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void assertToast(int message) {
        // Only the most recent toast is compared.
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(message), ShadowToast.getTextOfLatestToast());
    }
}
