/*
 * Lists lab tests fetched once in onCreate and lets the patient build an order from them.
 * getLabTests fills testList with one map of strings per test, and the inner adapter renders those
 * maps. selectedTests holds the ids of ticked rows and is the state shared between row clicks and
 * the Order button. Order refuses an empty selection; otherwise it turns the ids into integers and
 * hands them to the static placeOrder, which takes any activity and request body. A successful
 * order replaces the calling screen with PathologyOrderViewActivity.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The lab tests on offer from getLabTests, each with its price and samples. The patient ticks
 * some and Order places a test order with them; with none ticked Order is refused. A placed order
 * opens My Orders.
 */
public class PathologyLabTestListActivity extends AppCompatActivity {
    private ListView testListView;
    private ProgressBar loader;
    private TextView emptyText;
    private Button orderTest;
    /**
     * Each row maps LabTestId, LabTestName, LabTestPrice and LabTestSamples to strings; the
     * adapter reads these same keys, so renaming one means changing both places.
     */
    private ArrayList<HashMap<String, String>> testList;
    /**
     * Ids of the ticked tests, in tick order.
     */
    private ArrayList<String> selectedTests;
    /**
     * Holds no data of its own; it reads testList and selectedTests from the enclosing activity,
     * so notifyDataSetChanged must follow any change to testList.
     */
    private LabTestListAdapter labTestListAdapter;
    private AppConfigClass appConfigClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pathology_lab_test_list);

        getSupportActionBar().setTitle(getResources().getString(R.string.lab_tests));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back);
        drawable.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        testListView = findViewById(R.id.labTestList);
        loader = findViewById(R.id.labTestLoader);
        emptyText = findViewById(R.id.labTestEmptyText);
        orderTest = findViewById(R.id.labTestOrder);

        testList = new ArrayList<>();
        selectedTests = new ArrayList<>();
        appConfigClass = new AppConfigClass();
        labTestListAdapter = new LabTestListAdapter();
        testListView.setAdapter(labTestListAdapter);

        orderTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing ticked, no request is made and only the toast appears.
                if (selectedTests.size() == 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_select_lab_test), Toast.LENGTH_SHORT).show();
                } else {
                    placeOrder();
                }
            }
        });

        // Runs only here, so the list loads once each time the screen is created; testList is
        // appended to and never cleared.
        getLabTests();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * GET getLabTests?lang=..; each test becomes a row.
     */
    private void getLabTests() {
        RequestQueue requestQueue = Volley.newRequestQueue(PathologyLabTestListActivity.this);
        LanguagePreGlobalValue languagePreGlobalValue = (LanguagePreGlobalValue) getApplicationContext();
        // The language code comes from the application object, so the server can return test names
        // in the app's chosen language.
        String getTests = appConfigClass.getLabTests + "?lang=" + languagePreGlobalValue.getLangPreCode();

        // The spinner stays visible until either listener hides it.
        loader.setVisibility(View.VISIBLE);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, getTests, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Lab Tests", response.toString());
                loader.setVisibility(View.GONE);
                try {
                    // getJSONArray and getString throw when a key is missing, which sends the
                    // reply to the catch branch and its error message.
                    JSONArray tests = response.getJSONArray("response");
                    for (int i = 0; i < tests.length(); i++) {
                        JSONObject test = tests.getJSONObject(i);
                        HashMap<String, String> hp = new HashMap<>();
                        hp.put("LabTestId", test.getString("id"));
                        hp.put("LabTestName", test.getString("name"));
                        hp.put("LabTestPrice", test.getString("price"));
                        JSONArray samples = test.getJSONArray("samples");
                        String sampleText = "";
                        for (int j = 0; j < samples.length(); j++) {
                            // Joins the sample names with commas: ["Blood","Urine"] gives "Blood,
                            // Urine", and an empty array gives an empty string.
                            sampleText += (j > 0 ? ", " : "") + samples.getString(j);
                        }
                        hp.put("LabTestSamples", sampleText);
                        testList.add(hp);
                    }
                    // The adapter is told of the change once, here, after the loop has run over
                    // the whole array.
                    labTestListAdapter.notifyDataSetChanged();
                    // The empty message appears only when the reply parsed and held no tests.
                    if (testList.size() == 0) {
                        emptyText.setText(getResources().getString(R.string.no_lab_test_available));
                        emptyText.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    emptyText.setText(getResources().getString(R.string.common_opps_somthing_went_wrong_message));
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Lab Tests Error", error.toString());
                // A network or server error leaves the list empty and shows the generic error
                // message in its place.
                loader.setVisibility(View.GONE);
                emptyText.setText(getResources().getString(R.string.common_opps_somthing_went_wrong_message));
                emptyText.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                // The token set at sign-in is sent as a bearer value, the same as in the order
                // request.
                params.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return params;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * POST placePathoOrder {"tests":[ids]} with the ticked tests.
     */
    private void placeOrder() {
        // Ids are stored as strings for the rows but sent as integers in tick order; for example,
        // ticking "3" and then "7" gives {"tests":[3,7]}.
        JSONObject orderParam = new JSONObject();
        try {
            JSONArray tests = new JSONArray();
            for (String id : selectedTests) {
                tests.put(Integer.parseInt(id));
            }
            orderParam.put("tests", tests);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Passes this activity to the static overload so it can show its spinner on this screen
        // and finish it.
        placeOrder(this, orderParam);
    }

    /**
     * POST placePathoOrder with a test order {"tests"} or a prescription order {"file_url"}; on
     * success My Orders opens in place of the ordering screen.
     */
    static void placeOrder(final Activity activity, JSONObject orderParam) {
        // A fresh AppConfigClass is built because the static method cannot reach the instance
        // field.
        final AppConfigClass appConfigClass = new AppConfigClass();
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        final ProgressDialog loadingPop = new ProgressDialog(activity);
        loadingPop.setMessage(activity.getResources().getString(R.string.placing_lab_order));
        loadingPop.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Non-cancelable, so the back key cannot dismiss the spinner while the order is in flight.
        loadingPop.setCancelable(false);
        loadingPop.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, appConfigClass.placePathoOrder, orderParam, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Lab Order", response.toString());
                loadingPop.dismiss();
                // The application context keeps the toast showing after the activity finishes just
                // below.
                Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.lab_order_placed), Toast.LENGTH_SHORT).show();
                // My Orders starts before finish, so the back stack leads to it and no longer
                // holds the ordering screen.
                activity.startActivity(new Intent(activity, PathologyOrderViewActivity.class));
                activity.finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Lab Order Error", error.toString());
                loadingPop.dismiss();
                // On failure the ordering screen stays open, and in the list screen the ticked
                // tests stay selected for a retry.
                Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.lab_order_could_not_place), Toast.LENGTH_SHORT).show();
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
     * One row per test; tapping a row ticks or unticks it.
     */
    private class LabTestListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return testList.size();
        }

        @Override
        public Object getItem(int position) {
            return testList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id; the test's own id stays a string inside the map.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps whatever it last showed, so every field and the click listener
            // are set again below for the current test.
            if (convertView == null) {
                convertView = LayoutInflater.from(PathologyLabTestListActivity.this).inflate(R.layout.pathology_lab_test_row, parent, false);
            }
            final HashMap<String, String> test = testList.get(position);
            final CheckBox check = (CheckBox) convertView.findViewById(R.id.labTestCheck);
            ((TextView) convertView.findViewById(R.id.labTestName)).setText(test.get("LabTestName"));
            ((TextView) convertView.findViewById(R.id.labTestPrice)).setText(getResources().getString(R.string.common_rs) + test.get("LabTestPrice"));
            ((TextView) convertView.findViewById(R.id.labTestSamples)).setText(getResources().getString(R.string.lab_samples) + test.get("LabTestSamples"));
            // The tick is derived from selectedTests and not stored in the view, so a recycled row
            // never shows the previous test's state.
            check.setChecked(selectedTests.contains(test.get("LabTestId")));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggling through contains keeps each id in the list at most once; remove
                    // drops the matching id.
                    if (selectedTests.contains(test.get("LabTestId"))) {
                        selectedTests.remove(test.get("LabTestId"));
                    } else {
                        selectedTests.add(test.get("LabTestId"));
                    }
                    // Reading the list again after the toggle keeps the checkbox in step with
                    // selectedTests.
                    check.setChecked(selectedTests.contains(test.get("LabTestId")));
                }
            });
            return convertView;
        }
    }
}
