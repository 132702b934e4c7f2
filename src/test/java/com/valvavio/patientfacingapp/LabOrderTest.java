/*
 * Drives the lab-test screens under Robolectric and checks what they show against the server state
 * that each test reads and edits directly. Each test signs in and reaches a screen through the
 * home dashboard with fromHome, or by building the activity directly. It then follows the intents
 * that each click starts. open turns an intent into a running activity, and waitForStart polls
 * until the next started intent appears. orderList opens My Orders and waits until its adapter
 * holds an exact count, and row scrolls a RecyclerView so a bound holder exists before its views
 * are read. The expected strings and numbers come from the server's seeded orders, so changing
 * that data means changing the assertions.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Lab tests from the home dashboard: order tests, upload a prescription, my orders, order details.
 */
public class LabOrderTest extends AppTestBase {

    @Test
    public void orderTests() throws Exception {
        signIn();
        // The "Order Lab Tests" row opens a screen for choosing the mode, and its browse button
        // starts the test list.
        Activity mode = open(fromHome("Order Lab Tests"));
        mode.findViewById(R.id.pathoOrderModeBrowseTest).performClick();
        Activity tests = open(shadowOf(mode).getNextStartedActivity());
        ListView list = tests.findViewById(R.id.labTestList);
        // Waits for all eight tests to arrive. populateItems then makes the ListView build its
        // child rows, so getChildAt(7) returns a view and not null.
        idleUntil(() -> list.getAdapter().getCount() == 8);
        shadowOf(list).populateItems();
        assertEquals("Rs. 650", text(list.getChildAt(7), R.id.labTestPrice));
        assertEquals("Samples: Blood, Urine", text(list.getChildAt(7), R.id.labTestSamples));

        // Ordering with nothing selected only shows a toast and starts no screen.
        tests.findViewById(R.id.labTestOrder).performClick();
        assertEquals(tests.getString(R.string.please_select_lab_test), ShadowToast.getTextOfLatestToast());

        // Selecting the rows at positions 0 and 2 stores test ids 1 and 3, as the final assertion
        // shows. Together they total Rs. 500.00.
        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        tests.findViewById(R.id.labTestOrder).performClick();
        // The first page of orders holds 11 entries, which is ten orders plus the footer row. The
        // new order is shown at position 0, so the list runs newest first.
        RecyclerView orders = orderList(waitForStart(tests), 11);
        View row = row(orders, 0);
        assertEquals("2 test(s)", text(row, R.id.Test_Name));
        assertEquals("Total: Rs. 500.00", text(row, R.id.payment_amount));
        assertEquals("Booked", text(row, R.id.status));
        // The order just placed is the last entry of the server's list, and each chosen test is
        // saved with status 1.
        JSONArray all = server.state.list("pathoOrders");
        assertEquals("[{\"test_id\":1,\"status\":1},{\"test_id\":3,\"status\":1}]",
                all.getJSONObject(all.length() - 1).getJSONArray("tests").toString());
    }

    @Test
    public void uploadPrescription() throws Exception {
        signIn();
        Activity mode = open(fromHome("Order Lab Tests"));
        mode.findViewById(R.id.pathoOrderModeUpPres).performClick();
        Activity upload = open(shadowOf(mode).getNextStartedActivity());
        // The order button refuses to act until a file is attached.
        upload.findViewById(R.id.uploadPresOrder).performClick();
        assertEquals(upload.getString(R.string.please_attached_file), ShadowToast.getTextOfLatestToast());

        upload.findViewById(R.id.uploadPresPick).performClick();
        // pickImage answers the ACTION_GET_CONTENT request. The upload only starts after that
        // result, so the check waits for the success toast before counting the server's files.
        assertEquals(Intent.ACTION_GET_CONTENT, pickImage(upload).getAction());
        idleUntil(() -> upload.getString(R.string.image_upload_sucessfully).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.state.files.size());

        upload.findViewById(R.id.uploadPresOrder).performClick();
        Intent next = waitForStart(upload);
        RecyclerView orders = orderList(next, 11);
        View row = row(orders, 0);
        assertEquals("Prescription uploaded", text(row, R.id.Test_Name));
        assertEquals("Prescription Received", text(row, R.id.status));
        // fileUrl holds one label per attached file, and the first is "File 1". Clicking it starts
        // a view intent for the uploaded file's server URL.
        ViewGroup files = row.findViewById(R.id.fileUrl);
        assertEquals("File 1", ((TextView) files.getChildAt(0)).getText().toString());
        files.getChildAt(0).performClick();
        // The view intent is started by the orders activity, which is reached through the
        // RecyclerView's context.
        Intent view = waitForStart((Activity) orders.getContext());
        assertEquals(server.baseUrl() + "files/upload1.png", view.getDataString());
    }

    @Test
    public void myOrders() throws Exception {
        signIn();
        // Ten orders plus the footer row at position 10.
        RecyclerView list = orderList(fromHome("My Lab Orders"), 11);
        Activity orders = (Activity) list.getContext();
        View first = row(list, 0);
        assertEquals("Order date: 1 Nov 2026", text(first, R.id.Order_date));
        assertEquals("2 test(s)", text(first, R.id.Test_Name));
        assertEquals("Total: Rs. 1100.00", text(first, R.id.payment_amount));
        assertEquals("Amount paid", text(first, R.id.paymentStatus));
        assertEquals("Booked", text(first, R.id.status));
        // The report count area is GONE for an order without reports. Row 6 has one report and an
        // unpaid balance of 350.
        assertEquals(View.GONE, first.findViewById(R.id.reportCountLayout).getVisibility());
        View partly = row(list, 6);
        assertEquals("Pending: Rs. 350.00", text(partly, R.id.paymentStatus));
        assertEquals("1 report(s) available", text(partly, R.id.reportCountTextView));
        assertEquals("Sample Collected", text(partly, R.id.status));

        // Tapping the footer loads the next page. The list grows to 15 entries, which is 14 orders
        // plus a footer whose text is now hidden because no further page exists.
        row(list, 10).findViewById(R.id.footer_text).performClick();
        idleUntil(() -> list.getAdapter().getItemCount() == 15);
        assertEquals(View.GONE, row(list, 14).findViewById(R.id.footer_text).getVisibility());
        assertEquals("Order date: 5 Aug 2026", text(row(list, 13), R.id.Order_date));
        // Position p holds order id 7014 - p, so row 0 is 7014 and row 13 is 7001. Each row's
        // address must match its server record.
        for (int p = 0; p < 14; p++) {
            assertEquals("row " + p, server.state.find("pathoOrders", 7014 - p).getString("collection_address"),
                    text(row(list, p), R.id.address_header));
        }

        // Row 2 is order 7012. Cancelling it changes both the row's status and the server record,
        // and the cancel button turns INVISIBLE, not GONE.
        row(list, 2).findViewById(R.id.cancel).performClick();
        idleUntil(() -> "Cancelled".equals(text(row(list, 2), R.id.status)));
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.cancel).getVisibility());
        assertEquals("Cancelled", server.state.find("pathoOrders", 7012).getString("status"));

        ((ViewGroup) row(list, 1).findViewById(R.id.fileUrl)).getChildAt(0).performClick();
        // The first file label of row 1 opens the lab prescription image as an ACTION_VIEW intent.
        Intent view = waitForStart(orders);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.baseUrl() + "images/lab_prescription.png", view.getDataString());
    }

    @Test
    public void orderDetails() throws Exception {
        signIn();
        RecyclerView list = orderList(fromHome("My Lab Orders"), 11);
        // Row 6 is order 7008 (7014 - 6). Clicking its layout passes that id in the "OrderId"
        // extra.
        row(list, 6).findViewById(R.id.orderListLayout).performClick();
        Intent intent = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(7008, intent.getIntExtra("OrderId", 0));
        Activity details = open(intent);
        RecyclerView tests = details.findViewById(R.id.pathoDetTestList);
        RecyclerView reports = details.findViewById(R.id.pathoDetReportList);
        // Reports load on their own, so the check waits for the one report row before reading the
        // other fields.
        idleUntil(() -> reports.getAdapter().getItemCount() == 1);
        assertEquals("Number of tests: 2", text(details, R.id.pathoDetNOTest));
        assertEquals("Fasting Blood Sugar", text(row(tests, 0), R.id.pathoTestName));
        assertEquals("Samples: Blood", text(row(tests, 0), R.id.pathoTestSamples));
        assertEquals("Report Ready", text(row(tests, 0), R.id.pathoTestStatus));
        assertEquals("Sample Collected", text(row(tests, 1), R.id.pathoTestStatus));
        assertEquals("Fasting Blood Sugar", text(row(reports, 0), R.id.pathoReportName));
        assertEquals(View.VISIBLE, details.findViewById(R.id.orderViewReportHeader).getVisibility());
        // Order price 650.00 minus discount 50.00 gives a total of 600.00. With 250.00 paid, 350
        // is pending, and it is shown as "350.0", unlike the two-decimal figures above.
        assertEquals("650.00", text(details, R.id.pathoDetPayOrderPrice));
        assertEquals("50.00", text(details, R.id.pathoDetPayDiscountPrice));
        assertEquals("600.00", text(details, R.id.pathoDetTotalAmt));
        assertEquals("250.00", text(details, R.id.pathoDetAmtPaid));
        assertEquals("Pending amount", text(details, R.id.pathoDetPendingText));
        assertEquals("350.0", text(details, R.id.pathoDetPending));

        ViewGroup files = details.findViewById(R.id.fileUrl);
        assertEquals("File 1", ((TextView) files.getChildAt(0)).getText().toString());
        files.getChildAt(0).performClick();
        assertEquals(server.baseUrl() + "images/lab_prescription.png", waitForStart(details).getDataString());
        // Records the count from volleyThreads. A second tap on the same file must leave that
        // count unchanged.
        long threads = volleyThreads();
        files.getChildAt(0).performClick();
        waitForStart(details);
        assertEquals(threads, volleyThreads());
        // The report row's view button opens the report image.
        row(reports, 0).findViewById(R.id.pathoReportView).performClick();
        assertEquals(server.baseUrl() + "images/lab_report.png", waitForStart(details).getDataString());
    }

    @Test
    public void nineOrdersAllShownWithoutLoadMore() throws Exception {
        signIn();
        JSONArray all = server.state.list("pathoOrders");
        // Removes the first five of the server's fourteen orders. The nine left, plus a footer
        // whose text is GONE, give 10 entries and no load-more option.
        for (int i = 0; i < 5; i++) all.remove(0);
        RecyclerView list = orderList(fromHome("My Lab Orders"), 10);
        assertEquals("Order date: 10 Sep 2026", text(row(list, 8), R.id.Order_date));
        assertEquals(View.GONE, row(list, 9).findViewById(R.id.footer_text).getVisibility());
    }

    @Test
    public void refusedCancelAndFailedPageKeepTheList() throws Exception {
        signIn();
        RecyclerView list = orderList(fromHome("My Lab Orders"), 11);
        Activity orders = (Activity) list.getContext();
        // The server now marks order 7012 as collected, so cancelling it is refused. The row keeps
        // "Booked" because the list is not reloaded.
        server.state.find("pathoOrders", 7012).put("status", "Sample Collected");
        row(list, 2).findViewById(R.id.cancel).performClick();
        idleUntil(() -> orders.getString(R.string.lab_order_could_not_cancel).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Booked", text(row(list, 2), R.id.status));

        // Clearing the tokens makes the next page request fail. The list keeps its 11 entries, and
        // the footer stays visible so the page can be requested again.
        server.state.tokens.clear();
        row(list, 10).findViewById(R.id.footer_text).performClick();
        idleUntil(() -> orders.getString(R.string.common_opps_somthing_went_wrong_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(list, 10).findViewById(R.id.footer_text).getVisibility());
    }

    @Test
    public void fullyPaidOrderWithoutFilesOrReports() throws Exception {
        signIn();
        RecyclerView list = orderList(fromHome("My Lab Orders"), 11);
        // Tapping the amount in row 0 also opens the details screen. That order is paid in full at
        // 1100.00.
        row(list, 0).findViewById(R.id.payment_amount).performClick();
        Activity details = open(shadowOf((Activity) list.getContext()).getNextStartedActivity());
        idleUntil(() -> text(details, R.id.pathoDetAmtPaid).equals("1100.00"));
        assertEquals("Full amount paid", text(details, R.id.pathoDetPendingText));
        assertEquals(View.GONE, details.findViewById(R.id.pathoDetPending).getVisibility());
        // With no files the screen shows "No attachment", and with no reports the report header is
        // GONE.
        assertEquals("No attachment", text(details, R.id.pathoDetViewAttach));
        assertEquals(View.GONE, details.findViewById(R.id.orderViewReportHeader).getVisibility());
    }

    /** An order paid in full at its discounted total has nothing pending. */
    @Test
    public void discountedOrderPaidInFull() throws Exception {
        signIn();
        RecyclerView list = orderList(fromHome("My Lab Orders"), 11);
        // Row 3 is order 7011. Its discount is 100.00 and it was paid 1000.00, which matches its
        // discounted total, so the pending amount is hidden.
        row(list, 3).findViewById(R.id.orderListLayout).performClick();
        Activity details = open(shadowOf((Activity) list.getContext()).getNextStartedActivity());
        idleUntil(() -> text(details, R.id.pathoDetAmtPaid).equals("1000.00"));
        assertEquals("100.00", text(details, R.id.pathoDetPayDiscountPrice));
        assertEquals("Full amount paid", text(details, R.id.pathoDetPendingText));
        assertEquals(View.GONE, details.findViewById(R.id.pathoDetPending).getVisibility());
    }

    @Test
    public void failedUploadLeavesNothingToOrder() throws Exception {
        signIn();
        // Builds the upload screen directly and skips the dashboard.
        Activity upload = Robolectric.buildActivity(PathologyUploadPres.class).setup().get();
        // The tokens are cleared after signing in, so the upload request fails. The failure toast
        // appears, and ordering is still refused because no file was kept.
        server.state.tokens.clear();
        upload.findViewById(R.id.uploadPresPick).performClick();
        pickImage(upload);
        idleUntil(() -> upload.getString(R.string.image_upload_failed).equals(ShadowToast.getTextOfLatestToast()));
        upload.findViewById(R.id.uploadPresOrder).performClick();
        assertEquals(upload.getString(R.string.please_attached_file), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the home dashboard and taps the row of that name; returns the intent it started. */
    private Intent fromHome(String rowName) {
        // Builds a new MainActivity on each call.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = main.findViewById(R.id.homeTabList);
        // Waits until the adapter is set and not empty, then has populateItems create the child
        // rows so the labels can be searched. Labels are compared after trimming.
        idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        shadowOf(rows).populateItems();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), R.id.homeListName).trim().equals(rowName)) {
                rows.getChildAt(i).performClick();
                // Returns the intent that the click recorded, which has not been opened yet. If no
                // row matches, an AssertionError is thrown.
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no home row " + rowName);
    }

    /** Plays the gallery: answers the screen's pick request with an image. */
    private Intent pickImage(Activity activity) throws Exception {
        // Takes the pick request off the started queue. It then makes a content URI return the
        // bytes of a PNG read from a path relative to the working directory, and answers RESULT_OK
        // with that URI. The pick intent is returned so callers can check its action.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        Uri image = Uri.parse("content://media/external/images/media/42");
        shadowOf(activity.getContentResolver()).registerInputStream(image,
                new ByteArrayInputStream(Files.readAllBytes(Paths.get("stubs/server/images/lab_prescription.png"))));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        return pick;
    }

    private Activity open(Intent intent) throws Exception {
        assertNotNull(intent);
        // Resolves the activity class from the intent's explicit component, and setup runs it
        // through create, start and resume.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens My Orders from the intent and waits for its list to hold that many entries. */
    private RecyclerView orderList(Intent intent, int entries) throws Exception {
        // Fails unless the intent targets the orders screen, then waits until the adapter count
        // equals entries exactly.
        assertEquals(PathologyOrderViewActivity.class.getName(), intent.getComponent().getClassName());
        RecyclerView list = open(intent).findViewById(R.id.pathoOrderList);
        idleUntil(() -> list.getAdapter().getItemCount() == entries);
        return list;
    }

    /** The view of a list position, scrolled into sight. */
    private View row(RecyclerView list, int position) {
        // Positions off screen have no view holder, so the list scrolls first and waits for the
        // holder to be bound.
        list.scrollToPosition(position);
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Object in, int id) {
        // Accepts either an Activity or a View as the root to search. Any other type fails the
        // cast.
        View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private Intent waitForStart(Activity activity) {
        // The one-element array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes an intent from the queue, so the found intent is returned and not fetched again.
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
