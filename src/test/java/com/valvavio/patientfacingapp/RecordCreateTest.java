/*
 * Exercises adding a record. The records hub opens a category sheet that starts
 * RecordCreateActivity, and that screen builds its form from the category's fields as the server
 * returns them. Each field's view id equals its field id, so the tests find inputs such as 5, 110
 * or 198 by number, and the stored metadata is keyed by those ids as strings. form and openForm
 * start the screen and wait for the fields. select, pick and submit act as the patient would, each
 * idling the main looper afterwards, and last reads the newest record on the server. The tests
 * cover validation toasts, each kind of field, image upload from the gallery and the camera, and a
 * task's repeat fields.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import stubserver.Json;
import stubserver.RecordApi;

/** Adding a record: the category sheet, the form built from the stand-in's fields, images, tasks. */
public class RecordCreateTest extends AppTestBase {

    /**
     * Used to read started intents, the package manager and the cache directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void addRecordFromTheCategorySheet() throws Exception {
        signIn();
        ActivityController<RecordsActivity> c = Robolectric.buildActivity(RecordsActivity.class).setup();
        RecordsActivity hub = c.get();
        // The sheet lists the hub's categories, so the check waits for all ten first.
        idleUntil(() -> hub.recordCategoryInfo.size() == 10);
        hub.findViewById(R.id.recordBottomAddLayout).performClick();
        // The sheet fragment is added asynchronously under this tag.
        idleUntil(() -> hub.getSupportFragmentManager().findFragmentByTag("Bottom Sheet Dialog Fragment") != null);
        Fragment sheet = hub.getSupportFragmentManager().findFragmentByTag("Bottom Sheet Dialog Fragment");
        ListView categories = sheet.getView().findViewById(R.id.recordCategorySheetList);
        assertEquals(10, categories.getAdapter().getCount());
        // Position 2 is "Blood Glucose", which is saved with catid 3. The started intent is read
        // from the application's shadow.
        categories.performItemClick(null, 2, 2);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("Blood Glucose", next.getStringExtra("CategoryName"));

        // The field views carry their field ids: 5 for glucose, 6 for the reading spinner and 7
        // for the date.
        RecordCreateActivity form = openForm(next);
        EditText glucose = form.findViewById(5);
        Spinner reading = form.findViewById(6);
        TextView date = form.findViewById(7);
        assertEquals("Glucose *", glucose.getHint().toString());
        // The date field starts at today's date in dd-MM-yyyy.
        assertEquals(today(), date.getText().toString());
        // Validation stops at the first problem. First the empty mandatory text is rejected, and
        // once it is filled the unselected spinner is.
        submit(form);
        assertEquals("Glucose is mandatory.", ShadowToast.getTextOfLatestToast());
        glucose.setText("131");
        submit(form);
        assertEquals(form.getString(R.string.select_option), ShadowToast.getTextOfLatestToast());
        // Position 2 of the reading spinner is stored as "After Lunch".
        select(reading, 2);
        submit(form);
        idleUntil(form::isFinishing);
        assertEquals(form.getString(R.string.record_added_successfully), ShadowToast.getTextOfLatestToast());
        JSONObject stored = last();
        assertEquals("3", stored.getString("catid"));
        assertEquals("{\"5\":\"131\",\"6\":\"After Lunch\",\"7\":\"" + today() + "\"}", stored.getJSONObject("metadata").toString());

        // Cycling the hub back to resumed makes it reload. Its list then shows 3 entries, and row
        // 1's count reaches 3.
        c.pause().stop().restart().start().resume();
        ListView list = hub.findViewById(R.id.recordCreateList);
        idleUntil(() -> list.getAdapter().getCount() == 3
                && ((TextView) RecordsTest.row(list, 1).findViewById(R.id.recordNumOfCountTv)).getText().toString().equals("3"));
    }

    @Test
    public void formFieldsOfEachKind() throws Exception {
        signIn();
        // Category 14 has text field 110, spinner 111 and checkbox 115. A checked box stores its
        // own label as the value.
        RecordCreateActivity problem = openForm(form("14", "Problem"));
        assertTrue(problem.findViewById(110) instanceof EditText);
        assertTrue(problem.findViewById(111) instanceof Spinner);
        assertEquals("Runs in the family", ((CheckBox) problem.findViewById(115)).getText().toString());
        ((EditText) problem.findViewById(110)).setText("Asthma");
        select(problem.findViewById(111), 2);
        ((CheckBox) problem.findViewById(115)).setChecked(true);
        submit(problem);
        idleUntil(problem::isFinishing);
        assertEquals("Runs in the family", last().getJSONObject("metadata").getString("115"));

        RecordCreateActivity procedure = openForm(form("4", "Procedure"));
        ((EditText) procedure.findViewById(30)).setText("Knee X-ray");
        select(procedure.findViewById(31), 2);
        // The month is zero-based, so 2026, 0, 15 is saved as "15-01-2026". A negative day makes
        // pick use the time picker, and 9:45 is saved without a leading zero.
        pick(procedure, 33, 2026, 0, 15);
        pick(procedure, 34, 9, 45, -1);
        ((EditText) procedure.findViewById(35)).setText("No fracture");
        submit(procedure);
        idleUntil(procedure::isFinishing);
        JSONObject metadata = last().getJSONObject("metadata");
        assertEquals("Knee X-ray|Done|15-01-2026|9:45|No fracture", metadata.getString("30") + "|" + metadata.getString("31")
                + "|" + metadata.getString("33") + "|" + metadata.getString("34") + "|" + metadata.getString("35"));
    }

    @Test
    public void prescriptionImageFromGalleryAndCamera() throws Exception {
        signIn();
        RecordCreateActivity form = openForm(form("21", "Prescription"));
        ((EditText) form.findViewById(218)).setText("Amlodipine 5 mg");
        // The image field is a group. Child 0 picks from the gallery and child 2 uses the camera.
        ViewGroup image = form.findViewById(219);
        submit(form);
        assertEquals(form.getString(R.string.please_attached_file), ShadowToast.getTextOfLatestToast());

        image.getChildAt(0).performClick();
        // The tap starts a chooser for a result, answered with a file URI of a generated PNG. A
        // dialog shows during the upload and closes when the reply arrives.
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        File picked = png(new File(app.getCacheDir(), "picked.png"));
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(form.getString(R.string.image_upload_sucessfully), ShadowToast.getTextOfLatestToast());

        // Registers an activity for ACTION_IMAGE_CAPTURE so the capture intent resolves. The
        // camera tap asks for the permission with request code 100, and the grant is then passed
        // to the callback by hand.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        image.getChildAt(2).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        form.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
        // The capture output is a content URI. A PNG is written into the first file in the app's
        // Pictures directory before RESULT_OK is returned with no data.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        png(form.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0]);
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // There are now two uploads, and the record keeps the URL of the later one.
        assertEquals(2, server.state.files.size());

        submit(form);
        idleUntil(form::isFinishing);
        assertEquals(server.baseUrl() + "files/upload2.png", last().getString("url"));
    }

    @Test
    public void uploadReplyWithoutUrlClosesTheDialog() throws Exception {
        signIn();
        // The upload route answers with an empty object. The progress dialog must still close.
        server.route("api/uploadRecordImage", call -> Json.response(new JSONObject()));
        RecordCreateActivity form = openForm(form("21", "Prescription"));
        ((ViewGroup) form.findViewById(219)).getChildAt(0).performClick();
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        File picked = png(new File(app.getCacheDir(), "picked.png"));
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void taskCameraAsksForPermission() throws Exception {
        signIn();
        // Adds an image field, 201 of type 5, to the Task category. Its camera child must ask for
        // the permission with code 100.
        RecordApi.category(server.state, "30").getJSONArray("fields").put(Json.obj("id", 201, "field", "Photo", "type", 5,
                "is_mandatory", 0, "values", "", "default_value", ""));
        RecordCreateActivity task = openForm(form("30", "Task"));
        ((ViewGroup) task.findViewById(201)).getChildAt(2).performClick();
        assertEquals(100, shadowOf(task).getLastRequestedPermission().requestCode);
    }

    @Test
    public void taskWithRepeatFields() throws Exception {
        signIn();
        RecordCreateActivity task = openForm(form("30", "Task"));
        ((EditText) task.findViewById(190)).setText("Morning walk");
        // End date field 195 is hidden until option 2 of field 191 is chosen.
        assertEquals(View.GONE, task.findViewById(195).getVisibility());
        select(task.findViewById(191), 2);
        assertEquals(View.VISIBLE, task.findViewById(195).getVisibility());
        // Switching field 191 through options 1, 2, 0 and 2 must leave exactly one view with id
        // 198, and it must be this same instance.
        View repeatEvery = task.findViewById(198);
        select(task.findViewById(191), 1);
        select(task.findViewById(191), 2);
        select(task.findViewById(191), 0);
        select(task.findViewById(191), 2);
        ViewGroup fields = task.findViewById(R.id.recordCreateFormLayout);
        int repeatFields = 0;
        for (int i = 0; i < fields.getChildCount(); i++) if (fields.getChildAt(i).getId() == 198) repeatFields++;
        assertEquals(1, repeatFields);
        // Picked again after one time, the repeat fields are the ones built first.
        assertSame(repeatEvery, task.findViewById(198));
        // The missing end date is reported first, then the missing repeat interval.
        submit(task);
        assertEquals("Set End Date", ShadowToast.getTextOfLatestToast());

        // 2027, 5, 30 is saved as "30-06-2027" because the month is zero-based.
        pick(task, 195, 2027, 5, 30);
        pick(task, 196, 18, 0, -1);
        submit(task);
        assertEquals("E.g. Once every 2 days is Mandatory", ShadowToast.getTextOfLatestToast());
        ((EditText) task.findViewById(198)).setText("2");
        // Position 3 of field 199 is "Days". Fields 192 and 197 are not set here, yet the record
        // holds "Days" and "Patient" for them.
        select(task.findViewById(199), 3);
        submit(task);
        idleUntil(task::isFinishing);
        JSONObject metadata = last().getJSONObject("metadata");
        assertEquals("Repeat|2|Days|Days|Patient|30-06-2027", metadata.getString("191") + "|" + metadata.getString("198") + "|"
                + metadata.getString("199") + "|" + metadata.getString("192") + "|" + metadata.getString("197") + "|" + metadata.getString("195"));
    }

    private Intent form(String catId, String name) {
        return new Intent(app, RecordCreateActivity.class).putExtra("CategoryId", catId).putExtra("CategoryName", name);
    }

    private RecordCreateActivity openForm(Intent intent) {
        RecordCreateActivity form = Robolectric.buildActivity(RecordCreateActivity.class, intent).setup().get();
        ViewGroup fields = form.findViewById(R.id.recordCreateFormLayout);
        idleUntil(() -> fields.getChildCount() > 0);
        // The extra 100 ms lets work posted with a delay finish before the form is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return form;
    }

    /**
     * Picks an option as a patient would. The real selection path reports it once, on the next
     * layout (Robolectric's default also reports it at once, so twice in all).
     */
    private void select(Spinner spinner, int position) {
        // Real spinner selection is switched on only for this call and is cleared afterwards. The
        // 100 ms idle lets the layout-driven callback run.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        spinner.setSelection(position);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(position, spinner.getSelectedItemPosition());
    }

    /** Taps a date (day >= 0) or time field and sets it in the picker that opens. */
    private void pick(RecordCreateActivity form, int field, int yearOrHour, int monthOrMinute, int day) {
        // The picker dialog opens after the click and an idle. After the positive button, a second
        // idle lets the field show the chosen value.
        form.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (day >= 0) {
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(yearOrHour, monthOrMinute, day);
        } else {
            ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(yearOrHour, monthOrMinute);
        }
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void submit(RecordCreateActivity form) {
        form.findViewById(R.id.recordCreateSubmit).performClick();
        // Runs posted work so validation toasts can be checked at once. Callers that submit to the
        // server wait on isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject last() throws Exception {
        // The newest record is the last entry in the server's list.
        JSONArray records = server.state.list("records");
        return records.getJSONObject(records.length() - 1);
    }

    private static String today() {
        // Uses the same dd-MM-yyyy format as the form's date fields.
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    }

    private static File png(File file) throws Exception {
        // Writes an 840 x 600 bitmap filled with a single color as a PNG into the given file, and
        // returns that file.
        Bitmap bitmap = Bitmap.createBitmap(840, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
