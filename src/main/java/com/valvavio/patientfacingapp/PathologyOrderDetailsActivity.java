/*
 * Shows one pathology order: onCreate binds the views and attaches two RecyclerViews to
 * list-backed adapters, then getOrderDetails sends an authenticated GET for the id in the
 * "OrderId" intent extra. The response handler fills the test count, prices and pending amount,
 * builds tappable numbered file labels from the prescription URLs, and appends rows to testListArr
 * and reportListArr before notifying the adapters. Tapping a file label calls
 * getPrescriptionAttached, which POSTs that file URL to the attachment endpoint and opens the
 * returned address with an ACTION_VIEW intent. The URL list, list arrays and loader dialog are
 * activity fields written from Volley callbacks.
 */
package com.valvavio.patientfacingapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PathologyOrderDetailsActivity extends AppCompatActivity {
    private TextView noOfTest, viewAttach, orderPrice, discountPrice, totalAmt, amtPaid, amtPending, amtPendingText,preTestInst;
    private RecyclerView testListView, reportListView;
    private PathologyOrderTestListRecycleAdapter pathologyOrderTestListRecycleAdapter;
    private PathologyOrderReportListRecycleAdapter pathologyOrderReportListRecycleAdapter;
    /**
     * One map per test row, with keys TestName, TestSample, TestReportStatus, TestPreInst and
     * TestStatus; the adapter holds this same list, so rows added later appear only after
     * notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> testListArr;
    /**
     * One map per report row, with keys TestReportUrl, TestReportStatus and TestName, shared with
     * the report adapter in the same way as testListArr.
     */
    private ArrayList<HashMap<String, String>> reportListArr;
    private RecyclerView.LayoutManager mLayoutManager;
    private AppConfigClass appConfigClass;
    private ProgressDialog loader;
    /**
     * Null until the response arrives, then holds the file_url of the last entry in
     * "prescriptions".
     */
    private String prescriptionUrl;
    private ImageView rsIcon1,rsIcon2,rsIcon3,rsIcon4,rsIcon5;
    private String sel_cat;
    /**
     * urlLinearLayoutOne receives the labels for files one to five and urlLinearLayoutTwo those
     * for file six onward.
     */
    public LinearLayout urlLinearLayoutOne, urlLinearLayoutTwo, urlLinearLayoutThree, urlLinearLayoutFour;
    private TextView orderViewReportHeader;

    /**
     * Prescription file URLs in response order; a label's number minus one is its index here, and
     * entries are only ever appended.
     */
    public ArrayList<String> urlArrList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pathology_order_details);

        testListView = findViewById(R.id.pathoDetTestList);
        reportListView = findViewById(R.id.pathoDetReportList);
        noOfTest = findViewById(R.id.pathoDetNOTest);
        viewAttach = findViewById(R.id.pathoDetViewAttach);
        orderPrice = findViewById(R.id.pathoDetPayOrderPrice);
        discountPrice = findViewById(R.id.pathoDetPayDiscountPrice);
        totalAmt = findViewById(R.id.pathoDetTotalAmt);
        amtPaid = findViewById(R.id.pathoDetAmtPaid);
        amtPending = findViewById(R.id.pathoDetPending);
        amtPendingText = findViewById(R.id.pathoDetPendingText);
        preTestInst = findViewById(R.id.pathoDetPreInst);
        urlLinearLayoutOne = findViewById(R.id.fileUrl);
        urlLinearLayoutTwo = findViewById(R.id.fileUrlTwo);
        rsIcon1 = findViewById(R.id.pathoDetRsIcon1);
        rsIcon2 = findViewById(R.id.pathoDetRsIcon2);
        rsIcon3 = findViewById(R.id.pathoDetRsIcon3);
        rsIcon4 = findViewById(R.id.pathoDetRsIcon4);
        rsIcon5 = findViewById(R.id.pathoDetRsIcon5);
        orderViewReportHeader = findViewById(R.id.orderViewReportHeader);

        testListArr = new ArrayList<>();
        reportListArr = new ArrayList<>();
        urlArrList = new ArrayList<>();
        appConfigClass = new AppConfigClass();

        // All five currency icons start in the default icon colour; rsIcon5 is hidden later when
        // nothing is pending.
        rsIcon1.setColorFilter(getResources().getColor(R.color.colorIconDefault), android.graphics.PorterDuff.Mode.SRC_IN);
        rsIcon2.setColorFilter(getResources().getColor(R.color.colorIconDefault), android.graphics.PorterDuff.Mode.SRC_IN);
        rsIcon3.setColorFilter(getResources().getColor(R.color.colorIconDefault), android.graphics.PorterDuff.Mode.SRC_IN);
        rsIcon4.setColorFilter(getResources().getColor(R.color.colorIconDefault), android.graphics.PorterDuff.Mode.SRC_IN);
        rsIcon5.setColorFilter(getResources().getColor(R.color.colorIconDefault), android.graphics.PorterDuff.Mode.SRC_IN);

        getSupportActionBar().setTitle(getResources().getString(R.string.order_detail));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back);
        drawable.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        // The request is only queued here and its response is posted to the main thread after
        // onCreate returns, so the adapters created below exist when the handler calls
        // notifyDataSetChanged; a missing extra falls back to order id 0.
        Intent intent = getIntent();
        getOrderDetails(intent.getIntExtra("OrderId", 0));

        // The response handler calls setClickable(false) on viewAttach in both branches, so after
        // that taps on it no longer reach this listener.
        viewAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPrescriptionAttached(prescriptionUrl);
            }
        });

        pathologyOrderTestListRecycleAdapter = new PathologyOrderTestListRecycleAdapter(testListArr, PathologyOrderDetailsActivity.this);
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        testListView.setLayoutManager(mLayoutManager);
        testListView.setItemAnimator(new DefaultItemAnimator());
        testListView.setAdapter(pathologyOrderTestListRecycleAdapter);

        pathologyOrderReportListRecycleAdapter = new PathologyOrderReportListRecycleAdapter(reportListArr, PathologyOrderDetailsActivity.this);
        // Each RecyclerView needs its own LayoutManager instance, since one manager cannot be
        // attached to two views, so a new one replaces the field value.
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        reportListView.setLayoutManager(mLayoutManager);
        reportListView.setItemAnimator(new DefaultItemAnimator());
        reportListView.setAdapter(pathologyOrderReportListRecycleAdapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The white up arrow closes this screen and returns to whatever started it.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the URL as getPathoOrderDetails, "/", the id and "?lang=" plus the language code, so
     * order 42 gives ".../42?lang=" followed by that code. The cast requires the application
     * object to be a LanguagePreGlobalValue.
     */
    private void getOrderDetails(int orderId) {
        RequestQueue requestQueue = AppImageRequest.getInstance(PathologyOrderDetailsActivity.this).getRequestQueue();
        LanguagePreGlobalValue languagePreGlobalValue = (LanguagePreGlobalValue) getApplicationContext();



        String getOrderDet = appConfigClass.getPathoOrderDetails + "/" + orderId+"?lang="+languagePreGlobalValue.getLangPreCode();

        // The spinner cannot be cancelled by the user and is dismissed in the success,
        // parse-failure and error paths.
        loader = new ProgressDialog(this);
        loader.setMessage(getResources().getString(R.string.wait_we_fetching_your_data));
        loader.setTitle(getResources().getString(R.string.fetching_order_details));
        loader.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loader.setCancelable(false);
        loader.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, getOrderDet, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Order Data", response.toString());
                loader.dismiss();
                try {
                    // Every key read below must exist: a missing key or wrong type throws
                    // JSONException, jumps to the catch, and leaves the views set so far in place
                    // and the lists unfilled.
                    JSONObject resObj = response.getJSONObject("response");

                    JSONArray preArr = resObj.getJSONArray("prescriptions");

                    if (preArr.length() > 0) {
                        for (int j = 0; j < preArr.length(); j++) {
                            JSONObject preObj = preArr.getJSONObject(j);

                            // Each pass overwrites prescriptionUrl, so only the last URL survives
                            // there while all of them go into urlArrList.
                            prescriptionUrl = preObj.getString("file_url");
                            urlArrList.add(prescriptionUrl);
                        }
                    }

                    // The count is the length of the "tests" array appended to the label string,
                    // e.g. three tests add "3".
                    noOfTest.setText(getResources().getString(R.string.number_of_test) + resObj.getJSONArray("tests").length());

                    // Labels are built only when this flag equals 1; with any other value the
                    // prescription URLs are still collected but not shown.
                    if (resObj.getInt("has_attached_prescriptions") == 1) {

                        // Sized for every URL, but the loop fills at most indices 0 to 4; with
                        // seven URLs, slots 5 and 6 stay null and never match a tapped view.
                        final TextView tv[] = new TextView[urlArrList.size()];
                        for (int z = 0; z < urlArrList.size() && z <= 4; z++) {
                            tv[z] = new TextView(getApplicationContext());
                            // The first row holds the first five files, each with a label ("File
                            // 1" to "File 5") and an underline. Later files go in the second row.
                            if (z <= 4) {
                                tv[z].setText(Html.fromHtml(getResources().getString(R.string.common_file) + (z + 1)).toString());
                                tv[z].setPaintFlags(tv[z].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            }
                            tv[z].setId(z);
                            tv[z].setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            tv[z].setTextColor(getApplicationContext().getResources().getColor(R.color.colorAccent));
                            tv[z].setPadding(20, 0, 0, 10);
                            // getDimension already returns pixels, so the unit COMPLEX_UNIT_PX
                            // applies that value without scaling it again.
                            tv[z].setTextSize(TypedValue.COMPLEX_UNIT_PX, getApplicationContext().getResources().getDimension(R.dimen.text_margin));

                            tv[z].setTypeface(null, Typeface.BOLD);
                            urlLinearLayoutOne.addView(tv[z]);
                            tv[z].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Finds which label was tapped by comparing view identity
                                    // against the array; the matching index is the URL index, so
                                    // tapping the third label opens urlArrList.get(2).
                                    for (int cc = 0; cc < tv.length; cc++) {
                                        if (view == tv[cc]) {
                                            getPrescriptionAttached(urlArrList.get(cc));
                                        }
                                    }
                                }
                            });
                        }

                        // Files from the sixth on are listed in the second row
                        if (urlArrList.size() > 5) {

                            // Only indices from 5 up are filled; with seven URLs m takes 5 and 6,
                            // giving labels numbered 6 and 7 in the second row.
                            final TextView tv1[] = new TextView[urlArrList.size()];
                            for (int m = 5; m < urlArrList.size(); m++) {
                                tv1[m] = new TextView(getApplicationContext());

                                if (m <= 9) {
                                    tv1[m].setText(Html.fromHtml(getResources().getString(R.string.common_file) + (m + 1)).toString());
                                    tv1[m].setPaintFlags(tv1[m].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                }

                                tv1[m].setId(m);
                                tv1[m].setLayoutParams(new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT));
                                tv1[m].setTextColor(getApplicationContext().getResources().getColor(R.color.colorAccent));
                                tv1[m].setPadding(20, 0, 0, 10);
                                tv1[m].setTextSize(TypedValue.COMPLEX_UNIT_PX, getApplicationContext().getResources().getDimension(R.dimen.text_margin));

                                tv1[m].setTypeface(null, Typeface.BOLD);
                                urlLinearLayoutTwo.addView(tv1[m]);
                                tv1[m].setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Starts at 5 because the lower slots of tv1 are null.
                                        for (int cc = 5; cc < tv1.length; cc++) {
                                            if (view == tv1[cc]) {
                                                getPrescriptionAttached(urlArrList.get(cc));
                                            }
                                        }
                                    }
                                });
                            }

                        }

                        // With attachments the file labels take the place of the viewAttach text,
                        // so it is blanked and made unclickable.
                        viewAttach.setText("");
                        viewAttach.setTextColor(getResources().getColor(R.color.colorAccent));
                        viewAttach.setClickable(false);

                    } else {
                        // Without attachments the no-attachment message is shown in the default
                        // icon colour and cannot be tapped.
                        viewAttach.setText(getResources().getString(R.string.common_no_attachment));
                        viewAttach.setTextColor(getResources().getColor(R.color.colorIconDefault));
                        viewAttach.setClickable(false);
                    }

                    // The server strings are shown as they are, with no number formatting.
                    orderPrice.setText(resObj.getString("final_rate_pre_tax"));
                    totalAmt.setText(resObj.getString("final_rate_post_tax"));
                    discountPrice.setText(resObj.getString("discount"));
                    amtPaid.setText(resObj.getString("total_payment_amount"));
                    // Pending is final_rate_post_tax, the total after the discount, minus
                    // total_payment_amount. For example, 500.00 - 450.00 = 50.0. A non-numeric
                    // string throws NumberFormatException, which stops the test and report lists
                    // from filling.
                    double pendAmt = Double.parseDouble(resObj.getString("final_rate_post_tax")) - Double.parseDouble(resObj.getString("total_payment_amount"));
                    // Exact comparison of the parsed doubles: "500.00" paid against "500" total
                    // gives 0.0 and shows the full-paid state, hiding the pending amount and its
                    // icon.
                    if (pendAmt == 0) {
                        amtPending.setTextColor(getResources().getColor(R.color.colorSuccess));
                        amtPendingText.setTextColor(getResources().getColor(R.color.colorSuccess));
                        amtPendingText.setText(getResources().getString(R.string.full_amount_paid));

                        rsIcon5.setVisibility(View.GONE);
                        amtPending.setVisibility(View.GONE);
                    } else {
                        amtPending.setTextColor(getResources().getColor(R.color.colorOrange));
                        amtPendingText.setTextColor(getResources().getColor(R.color.colorOrange));
                        amtPendingText.setText(getResources().getString(R.string.pending_amount));
                    }

                    // Set in both branches using Double's string form, e.g. 50.0, even when the
                    // view is hidden.
                    amtPending.setText("" + pendAmt);

                    JSONArray testArr = resObj.getJSONArray("tests");
                    if (testArr.length() > 0) {
                        for (int i = 0; i < testArr.length(); i++) {
                            JSONObject testObj = testArr.getJSONObject(i);

                            HashMap<String, String> hp = new HashMap<>();
                            hp.put("TestName", testObj.getString("name"));
                            // The samples array is stored as its JSON text, not as separate
                            // values.
                            hp.put("TestSample", testObj.getJSONArray("samples").toString());
                            hp.put("TestReportStatus", testObj.getString("status"));
                            hp.put("TestPreInst", testObj.getString("pre_test_instructions"));

                            // TestReportStatus keeps the raw "status" field while TestStatus takes
                            // the display name from the nested status_details object.
                            hp.put("TestStatus", testObj.getJSONObject("status_details").getString("name"));
                            testListArr.add(hp);
                        }

                        pathologyOrderTestListRecycleAdapter.notifyDataSetChanged();
                    }

                    // The report header is shown only when at least one report exists.
                    JSONArray reportsArr = resObj.getJSONArray("reports");
                    if(reportsArr.length()>0){
                        orderViewReportHeader.setVisibility(View.VISIBLE);
                    }else{
                        orderViewReportHeader.setVisibility(View.GONE);
                    }
                    if (reportsArr.length() > 0) {
                        for (int i = 0; i < reportsArr.length(); i++) {
                            JSONObject reportObj = reportsArr.getJSONObject(i);

                            HashMap<String, String> hp = new HashMap<>();
                            hp.put("TestReportUrl", reportObj.getString("report_url"));
                            hp.put("TestReportStatus", reportObj.getString("status"));
                            // The report's testNames field is stored under TestName.
                            hp.put("TestName", reportObj.getString("testNames"));
                            reportListArr.add(hp);
                        }

                        pathologyOrderReportListRecycleAdapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    loader.dismiss();
                }

            }
        }, new Response.ErrorListener() {
            // On a network or HTTP error the loader is closed and the views keep their layout
            // defaults; nothing is retried.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Order Error.Response", error.toString());
                loader.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                params.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return params;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * POSTs {"url": urlString} to the getAttachment endpoint, then reads the "response" string
     * from the reply as a URI and hands it to an ACTION_VIEW intent so another app opens it. It
     * uses its own local dialog rather than the loader field, so each tap closes only the dialog
     * it opened.
     */
    public void getPrescriptionAttached(String urlString) {
        RequestQueue requestQueue = AppImageRequest.getInstance(PathologyOrderDetailsActivity.this).getRequestQueue();
        String getDoc = appConfigClass.getAttachment;
        Log.d("Getting Attach", "*********");
        final ProgressDialog loader = new ProgressDialog(this);
        loader.setMessage(getResources().getString(R.string.wait_we_fetching_your_data));
        loader.setTitle(getResources().getString(R.string.fetching_attachment));
        loader.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loader.setCancelable(false);
        loader.show();

        JSONObject urlObj = new JSONObject();
        try {
            urlObj.put("url", urlString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("Url Obj", urlObj.toString());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, getDoc, urlObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Order ", response.toString());
                loader.dismiss();
                try {

                    // If no installed app handles the URI, startActivity throws
                    // ActivityNotFoundException, which the catch below swallows after printing it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(response.getString("response")));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    loader.dismiss();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                loader.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same headers as the order request: a JSON content type, the app origin and the
                // bearer token.
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                params.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return params;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

}
