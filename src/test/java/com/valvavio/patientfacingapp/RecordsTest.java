/*
 * Exercises the records hub through Robolectric against the stub server. It covers the own-records
 * tab, which lists categories with counts, the footer's delete and share modes over whole
 * categories, and the shared-with-me tab, which steps from doctors to their categories. Tests edit
 * server.state, swap an API route for a failing one, or stop the server to reach the empty and
 * error paths. open returns the ActivityController so a test can replay the lifecycle. row and
 * rows read entries through the adapter, and RecordViewTest also imports row.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.ApiError;
import stubserver.RecordApi;

/** The records hub: own categories, deleting or sharing whole categories, and shared with me. */
public class RecordsTest extends AppTestBase {

    @Test
    public void categoriesWithCountsOrEmptyMessage() {
        signIn();
        RecordsActivity hub = open().get();
        ListView list = hub.findViewById(R.id.recordCreateList);
        // Each entry is a category name plus the number of the patient's records in it, from the
        // fixture data.
        assertEquals("[Weight 12, Blood Glucose 2, Prescription 1]", rows(list).toString());
        row(list, 0).performClick();
        Intent open = shadowOf(hub).getNextStartedActivity();
        // Clicking a category passes its id and the own-record type "1" to the record list screen.
        assertEquals(RecordViewActivity.class.getName() + " 1 1", open.getComponent().getClassName() + " "
                + open.getStringExtra("RecordCatId") + " " + open.getStringExtra("RecordType"));
        // The add-new area inside a row starts record creation for that row's category only, here
        // Blood Glucose with id 3.
        row(list, 1).findViewById(R.id.recordAddNewLayout).performClick();
        Intent add = shadowOf(hub).getNextStartedActivity();
        assertEquals(RecordCreateActivity.class.getName() + " 3", add.getComponent().getClassName() + " " + add.getStringExtra("CategoryId"));

        JSONArray records = server.state.list("records");
        // Walking backwards keeps the indices of records not yet visited stable while removing.
        // Every record whose doctor_id is 0 or missing (optInt gives 0 for both) is stripped,
        // leaving only doctor-shared ones.
        for (int i = records.length() - 1; i >= 0; i--) {
            if (records.optJSONObject(i).optInt("doctor_id") == 0) records.remove(i);
        }
        // Tapping the tab again reloads the list, which now has no own categories and must show
        // the empty message.
        hub.findViewById(R.id.recordCreateTab).performClick();
        TextView empty = hub.findViewById(R.id.recordEmptyText);
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(hub.getString(R.string.you_have_no_record_yet), empty.getText().toString());
    }

    @Test
    public void deleteAndShareWholeCategories() {
        signIn();
        RecordsActivity hub = open().get();
        ListView list = hub.findViewById(R.id.recordCreateList);
        TextView footer = hub.findViewById(R.id.recordBottomAddNewRecord);

        // The delete menu item switches the footer into delete mode and relabels it. Tapping the
        // footer with no row chosen only toasts.
        shadowOf(hub).clickMenuItem(R.id.actionDelete);
        assertEquals(hub.getString(R.string.common_delete_record), footer.getText().toString());
        hub.findViewById(R.id.recordBottomAddLayout).performClick();
        assertEquals(hub.getString(R.string.please_select_record_message), ShadowToast.getTextOfLatestToast());
        row(list, 0).performClick();
        // A second click on the delete item, now with Weight chosen, runs the delete.
        shadowOf(hub).clickMenuItem(R.id.actionDelete);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        // Only the Weight row goes, though every row's type is "1" like Weight's id.
        assertEquals("[Blood Glucose 2, Prescription 1]", rows(list).toString());
        // On the server, Weight's own records are gone and Blood Glucose keeps both of its
        // records.
        assertEquals(0, ownRecords("1"));
        assertEquals(2, ownRecords("3"));

        hub.onBackPressed();
        hub.findViewById(R.id.recordBottomShareRecord).performClick();
        hub.findViewById(R.id.recordBottomAddLayout).performClick();
        assertEquals(hub.getString(R.string.please_select_record_message), ShadowToast.getTextOfLatestToast());
        // After the delete, row 0 is Blood Glucose, so the share is for category "3".
        row(list, 0).performClick();
        hub.findViewById(R.id.recordBottomAddLayout).performClick();
        ListView doctors = hub.findViewById(R.id.recordDocList);
        // Pressing the footer with a row chosen loads the two doctors and retitles the action bar
        // while they are shown.
        idleUntil(() -> doctors.getAdapter() != null && doctors.getAdapter().getCount() == 2);
        assertEquals(hub.getString(R.string.select_doctor), hub.getSupportActionBar().getTitle().toString());
        row(doctors, 1).findViewById(R.id.docListCardLayout).performClick();
        idleUntil(() -> hub.getString(R.string.record_share_successfully).equals(ShadowToast.getTextOfLatestToast()));
        // Index 1 is the new share, because the fixture already holds one. Doctor 102 is the
        // second doctor row, which was clicked.
        JSONObject share = server.state.list("recordShares").optJSONObject(1);
        assertEquals(102, share.optInt("doctor_id"));
        assertEquals("3", share.optString("category_id"));
        assertEquals(View.VISIBLE, hub.findViewById(R.id.tabHeader).getVisibility());

        // A failed doctor list still opens its layer, so back returns with the tabs and footer.
        server.route("api/getRecordOverview", call -> { throw new ApiError(500, "down"); });
        hub.findViewById(R.id.recordBottomShareRecord).performClick();
        row(list, 0).performClick();
        hub.findViewById(R.id.recordBottomAddLayout).performClick();
        idleUntil(() -> hub.findViewById(R.id.recordDocListLayout).getVisibility() == View.VISIBLE);
        hub.onBackPressed();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.tabHeader).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.recordBottomAddNew).getVisibility());
    }

    @Test
    public void sharedWithMeDoctorsCategoriesAndNotes() {
        signIn();
        RecordsActivity hub = open().get();
        hub.findViewById(R.id.recordSharedTab).performClick();
        ListView list = hub.findViewById(R.id.recordSharedList);
        // The shared tab loads its own list, so the wait is on its adapter appearing.
        idleUntil(() -> list.getAdapter() != null);
        assertEquals("[Dr. Meera Rao 1, Dr. Arjun Sen 1]", rows(list).toString());

        row(list, 0).performClick();
        // Opening a doctor replaces the doctor rows with that doctor's four shared categories in
        // the same list and stores the doctor in AppConfigClass.doctorId, which RecordViewTest
        // sets by hand for the same view.
        idleUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals(101, AppConfigClass.doctorId);
        assertEquals("[Blood Glucose 1, Investigation 1, Prescription 1, Consultation Notes 1]", rows(list).toString());
        row(list, 0).performClick();
        // These screens are started through the application rather than the hub, so the intents
        // are taken from the application's shadow.
        Intent records = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("3", records.getStringExtra("RecordCatId"));
        // Shared categories open with type "0", and the notes row uses the category id "cn"
        // instead of a number.
        assertEquals("0", records.getStringExtra("RecordType"));
        row(list, 3).performClick();
        Intent notes = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("cn", notes.getStringExtra("RecordCatId"));

        // Back steps from the categories to the doctor list rather than closing the hub, as the
        // isFinishing check confirms.
        hub.onBackPressed();
        list.layout(0, 0, 321, 477);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("[Dr. Meera Rao 4, Dr. Arjun Sen 2]", rows(list).toString());
        assertFalse(hub.isFinishing());
    }

    @Test
    public void createdTabReloadsOnReturn() {
        signIn();
        // The controller is kept so the test can replay pause through resume later.
        ActivityController<RecordsActivity> c = open();
        RecordsActivity hub = c.get();
        hub.findViewById(R.id.recordSharedTab).performClick();
        ListView list = hub.findViewById(R.id.recordCreateList);
        // Switching back to the own tab triggers a reload of the categories.
        hub.findViewById(R.id.recordCreateTab).performClick();
        list.layout(0, 0, 321, 477);
        idleUntil(() -> list.getAdapter().getCount() == 3);
        // A second tap while the first reload is on its way still lists each category once.
        hub.findViewById(R.id.recordCreateTab).performClick();
        hub.findViewById(R.id.recordCreateTab).performClick();
        // A second of wall-clock idling lets any late reply land before the count is read. A
        // duplicated reload would show more than 3 rows.
        long settled = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(3, list.getAdapter().getCount());

        RecordApi.addRecord(server.state, PATIENT_ID, "3", new JSONObject(), "");
        // Replaying the lifecycle, as when returning from another screen, must reload the list:
        // there are still three categories, and Blood Glucose goes from 2 to 3.
        c.pause().stop().restart().start().resume();
        idleUntil(() -> list.getAdapter().getCount() == 3 && rows(list).contains("Blood Glucose 3"));
    }

    @Test
    public void footerShareWithNoRecordsYet() {
        signIn();
        JSONArray records = server.state.list("records");
        for (int i = records.length() - 1; i >= 0; i--) {
            if (records.optJSONObject(i).optInt("doctor_id") == 0) records.remove(i);
        }
        // Built directly, because open waits for an adapter on the own list, while here the wait
        // is on the empty message.
        RecordsActivity hub = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        idleUntil(() -> hub.findViewById(R.id.recordEmptyText).getVisibility() == View.VISIBLE);
        // With nothing to choose, the footer's share mode still retitles the action bar.
        hub.findViewById(R.id.recordBottomShareRecord).performClick();
        assertEquals(hub.getString(R.string.select_record_to_share), hub.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void footerShareAfterTheListFailedToLoad() {
        signIn();
        server.stop();
        // With the server stopped, the loader hiding marks the end of the failed load.
        RecordsActivity hub = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        idleUntil(() -> hub.findViewById(R.id.recordListLoader).getVisibility() == View.GONE);
        hub.findViewById(R.id.recordBottomShareRecord).performClick();
        assertEquals(hub.getString(R.string.select_record_to_share), hub.getSupportActionBar().getTitle().toString());
    }

    private ActivityController<RecordsActivity> open() {
        ActivityController<RecordsActivity> c = Robolectric.buildActivity(RecordsActivity.class).setup();
        ListView list = c.get().findViewById(R.id.recordCreateList);
        idleUntil(() -> list.getAdapter() != null);
        return c;
    }

    /**
     * Counts the patient's own records in one category, own meaning doctor_id 0 or absent, since
     * optInt defaults to 0.
     */
    private int ownRecords(String catId) {
        int n = 0;
        JSONArray records = server.state.list("records");
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.optJSONObject(i);
            if (r.optInt("doctor_id") == 0 && r.optString("catid").equals(catId)) n++;
        }
        return n;
    }

    /**
     * getView with a null convertView builds a fresh row from the adapter's data. Clicks on it
     * reach the listeners the adapter attaches, regardless of what the ListView has drawn.
     */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** Each row of a category list as "name count". */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Each fresh row gives its category and count text joined by a space, such as "Weight
            // 12".
            View row = a.getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.recordCategoryTv)).getText() + " "
                    + ((TextView) row.findViewById(R.id.recordNumOfCountTv)).getText());
        }
        return out;
    }
}
