/*
 * Drives the screen that lists one category's records through Robolectric against the stub server
 * from AppTestBase, with each test signing in first. The open helper starts the screen with the
 * category extras and waits for the first page to arrive. The text helper flattens a record row or
 * a details screen into one comparable string, and rows are read through RecordsTest.row. Tests
 * change server.state before or while a screen is open, to set up cases the screen must handle,
 * such as a record added between pages or a value that reads like an id.
 */
package com.valvavio.patientfacingapp;

import static com.valvavio.patientfacingapp.RecordsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import stubserver.Json;
import stubserver.RecordApi;

/** One category's records: paging, details, attachments, deleting and sharing chosen records. */
public class RecordViewTest extends AppTestBase {

    @Test
    public void pagesDetailsAndAttachment() {
        signIn();
        RecordViewActivity weights = open("Weight", "1", "1");
        ListView list = weights.findViewById(R.id.recordViewList);
        // Clicking the last of the eleven rows fetches the next page, after which the count
        // settles at 13.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("Weight: 67.2|Date: 05-12-2026", text(row(list, 0)));
        row(list, 10).performClick();
        // The page arrives asynchronously, so the test idles until the count changes instead of
        // asserting at once.
        idleUntil(() -> list.getAdapter().getCount() == 13);
        assertEquals("Weight: 72|Date: 05-01-2026", text(row(list, 11)));
        weights.findViewById(R.id.recordViewAddNew).performClick();
        // Add new passes the category id on to the creation screen as the "CategoryId" extra.
        assertEquals("1", shadowOf(weights).getNextStartedActivity().getStringExtra("CategoryId"));

        row(list, 0).performClick();
        // The details screen is built from the very intent the row click started, so it gets the
        // same extras the list screen put in.
        RecordsMoreInfoActivity info = Robolectric.buildActivity(RecordsMoreInfoActivity.class,
                shadowOf(weights).getNextStartedActivity()).setup().get();
        assertEquals("Weight: 67.2|Date: 05-12-2026", text(info.findViewById(R.id.recordMoreInfoLayout)));

        RecordViewActivity prescriptions = open("Prescription", "21", "1");
        ListView rx = prescriptions.findViewById(R.id.recordViewList);
        // In the prescription category the secondary value slot holds a "View Attachment" link
        // instead of a value, and clicking it is expected to open an AlertDialog holding an image
        // view.
        TextView attachment = row(rx, 0).findViewById(R.id.recordViewSecondaryTv);
        assertEquals("View Attachment", attachment.getText().toString());
        attachment.performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.imageView) != null);

        row(rx, 0).performClick();
        info = Robolectric.buildActivity(RecordsMoreInfoActivity.class,
                shadowOf(prescriptions).getNextStartedActivity()).setup().get();
        assertTrue(text(info.findViewById(R.id.recordMoreInfoLayout)).startsWith("Medicines: Metformin"));
        View image = info.findViewById(R.id.recordMoreInfoImage);
        // The details image becomes visible only once its load finishes, hence the wait instead of
        // a plain assert.
        idleUntil(() -> image.getVisibility() == View.VISIBLE);
    }

    @Test
    public void deleteAndShareChosenRecords() throws Exception {
        signIn();
        // A weight that reads like another record's id must not take that row with it.
        server.state.find("records", 1009).getJSONObject("metadata").put("1", "1012");
        RecordViewActivity weights = open("Weight", "1", "1");
        ListView list = weights.findViewById(R.id.recordViewList);

        // With no checkbox ticked, both delete and share only toast a prompt.
        shadowOf(weights).clickMenuItem(R.id.actionDelete);
        assertEquals(weights.getString(R.string.please_select_a_record_to_delete), ShadowToast.getTextOfLatestToast());
        shadowOf(weights).clickMenuItem(R.id.actionShare);
        assertEquals(weights.getString(R.string.please_select_record_to_share), ShadowToast.getTextOfLatestToast());

        row(list, 0).findViewById(R.id.recordViewSelectedCb).performClick();
        shadowOf(weights).clickMenuItem(R.id.actionDelete);
        // Ticking row 0 (record 1012) and deleting takes the count from 11 to 10. Record 1009,
        // whose weight now reads 1012, must stay and now sits at index 2, so the row that goes is
        // chosen by record and not by a matching shown value.
        idleUntil(() -> list.getAdapter().getCount() == 10);
        assertEquals(null, server.state.find("records", 1012));
        assertEquals("Weight: 1012|Date: 05-09-2026", text(row(list, 2)));

        ListView doctors = weights.findViewById(R.id.recordViewDocList);
        // Round 0 shares row 0 with the first doctor and round 1 shares row 1 with the second. The
        // server's share list starts with one entry, so it should reach 2 and then 3.
        for (int pick = 0; pick < 2; pick++) {
            row(list, pick).findViewById(R.id.recordViewSelectedCb).performClick();
            shadowOf(weights).clickMenuItem(R.id.actionShare);
            // The doctor list's adapter is already set in round 1, so the wait also checks that
            // the parent layer is visible again and does not read the list left from the previous
            // round.
            idleUntil(() -> doctors.getAdapter() != null && doctors.getParent() instanceof View
                    && ((View) doctors.getParent()).getVisibility() == View.VISIBLE);
            assertEquals(2, doctors.getAdapter().getCount());
            row(doctors, pick).findViewById(R.id.docListCardLayout).performClick();
            int shares = 2 + pick;
            idleUntil(() -> server.state.list("recordShares").length() == shares);
            idleUntil(() -> ((View) doctors.getParent()).getVisibility() == View.GONE);
        }
        // The third share, from round 1, pairs doctor 102 (the second doctor row) with record 1010
        // (row 1 after the delete).
        JSONObject second = server.state.list("recordShares").getJSONObject(2);
        assertEquals(102, second.getInt("doctor_id"));
        assertEquals(1010, second.getInt("record_id"));
    }

    @Test
    public void deleteRemovesEveryRowOfTheRecord() {
        signIn();
        RecordViewActivity weights = open("Weight", "1", "1");
        ListView list = weights.findViewById(R.id.recordViewList);
        // A record added meanwhile moves page 1's last record to the top of page 2, next to itself.
        RecordApi.addRecord(server.state, PATIENT_ID, "1", new JSONObject(), "");
        row(list, 10).performClick();
        // The added record pushes page one's last record onto page two, so it appears twice: rows
        // 9 and 10 read the same, and the count is 14 instead of 13.
        idleUntil(() -> list.getAdapter().getCount() == 14);
        assertEquals(text(row(list, 9)), text(row(list, 10)));
        row(list, 9).findViewById(R.id.recordViewSelectedCb).performClick();
        shadowOf(weights).clickMenuItem(R.id.actionDelete);
        // A toast is awaited before the count is read, so the delete has finished.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Deleting through row 9 must remove both copies of the record, taking the count from 14
        // to 12.
        assertEquals(12, list.getAdapter().getCount());
    }

    @Test
    public void sharedRecordsAndConsultationNotes() throws Exception {
        signIn();
        // In RecordsTest, opening a doctor on the shared tab sets AppConfigClass.doctorId. Setting
        // it to 101 here with type "0" yields one Blood Glucose record, not the patient's own two,
        // and hides add new.
        AppConfigClass.doctorId = 101;
        RecordViewActivity glucose = open("Blood Glucose", "3", "0");
        ListView list = glucose.findViewById(R.id.recordViewList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Glucose: 126|Reading: Fasting|Date: 02-11-2026", text(row(list, 0)));
        assertEquals(View.GONE, glucose.findViewById(R.id.recordViewAddNew).getVisibility());

        // Ten newer encounters, ids 801 to 810 dated 11 to 20 December, fill the first notes page,
        // so the fixture's older note appears only after paging.
        for (int i = 1; i <= 10; i++) {
            server.state.list("encounters").put(Json.obj("id", 800 + i, "patient_id", PATIENT_ID, "doctor_id", 101,
                    "date", "2026-12-" + (10 + i) + " 09:00:00", "title", "Check " + i, "note", ""));
        }
        RecordViewActivity notes = open("Consultation Notes", "cn", "0");
        ListView noteList = notes.findViewById(R.id.recordViewList);
        assertEquals(11, noteList.getAdapter().getCount());
        row(noteList, 10).performClick();
        idleUntil(() -> noteList.getAdapter().getCount() >= 12);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 11; i++) titles.add(text(row(noteList, i)));
        // All eleven entries must differ, so the page boundary may not repeat a note.
        assertEquals(11, new HashSet<>(titles).size());
        assertEquals("Title: Diabetes follow-up|Date: 02 Nov 2026|Time: 10:30:00", titles.get(10));

        row(noteList, 10).performClick();
        // A note opens the same details screen that records use.
        Intent info = shadowOf(notes).getNextStartedActivity();
        assertEquals(RecordsMoreInfoActivity.class.getName(), info.getComponent().getClassName());
    }

    /**
     * Passes the category name, id and type as string extras and waits until the list has at least
     * one row, so callers can read rows straight away.
     */
    private RecordViewActivity open(String name, String catId, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordViewActivity.class)
                .putExtra("RecordCatName", name).putExtra("RecordCatId", catId).putExtra("RecordType", type);
        RecordViewActivity screen = Robolectric.buildActivity(RecordViewActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.recordViewList);
        idleUntil(() -> list.getAdapter().getCount() > 0);
        return screen;
    }

    /** A record row's visible "label: value" slots, or the lines of the details screen, joined by "|". */
    private static String text(View view) {
        List<String> out = new ArrayList<>();
        // A details screen is a LinearLayout of TextView lines, read in order. Any other view is
        // treated as a record row.
        if (view instanceof LinearLayout) {
            LinearLayout lines = (LinearLayout) view;
            for (int i = 0; i < lines.getChildCount(); i++) out.add(((TextView) lines.getChildAt(i)).getText().toString());
        }
        int[] slots = {R.id.recordViewPrimaryKeyTv, R.id.recordViewPrimaryTv, R.id.recordViewSecondaryKeyTv,
                R.id.recordViewSecondaryTv, R.id.recordViewTernaryKeyTv, R.id.recordViewTernaryTv};
        // Slots come in key/value pairs, so i steps by two. A hidden key drops its pair, which is
        // why a row with two shown pairs gives "Weight: 67.2|Date: 05-12-2026".
        for (int i = 0; i < slots.length && !(view instanceof LinearLayout); i += 2) {
            TextView key = view.findViewById(slots[i]);
            // The empty string makes + a String concatenation; two CharSequence operands alone
            // would not compile.
            if (key.getVisibility() == View.VISIBLE) out.add(key.getText() + "" + ((TextView) view.findViewById(slots[i + 1])).getText());
        }
        return String.join("|", out);
    }
}
