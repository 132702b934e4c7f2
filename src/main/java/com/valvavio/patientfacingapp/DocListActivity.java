/*
 * Fetches the clinic's doctors with one GET to checkDoc when the screen opens and turns each
 * doctor into a row map for DocListAdapter. The list view and the adapter share one ArrayList made
 * in onCreate; the reply handler appends to it and then notifies the adapter, so rows appear
 * without a new adapter. While the request runs the loader shows and the empty text is hidden.
 * Afterwards either the rows or a message saying why there are none is shown.
 */
package com.valvavio.patientfacingapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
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
 * Lists the clinic's doctors from the server with their specializations, prices and photos. A tap
 * on a row (DocListAdapter) opens that doctor's profile.
 */
public class DocListActivity extends AppCompatActivity {

    /**
     * Passed on to the doctor's profile as "CallingAction"; "chat" opens chat booking there. Never
     * null: the profile's Services tab compares the extra whenever it is present.
     */
    public static String callingAction = "";

    private AppConfigClass appConfigClass;
    /**
     * Row maps keyed DocId, DocName, DocSpecList, ChatCost, VideoCost, ClinicCost and DocImage;
     * docListAdapter holds this same instance, so it must be changed in place, not replaced.
     */
    private ArrayList<HashMap<String, String>> docListData;
    private DocListAdapter docListAdapter;
    private ProgressBar loader;
    /**
     * Tells why the list is empty: no doctors, no connection, or another failure.
     */
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.doc_list_title));

        appConfigClass = new AppConfigClass();
        loader = (ProgressBar) findViewById(R.id.docListLoader);
        emptyText = (TextView) findViewById(R.id.docListEmptyText);

        docListData = new ArrayList<>();
        docListAdapter = new DocListAdapter(DocListActivity.this, docListData);
        ListView docListView = (ListView) findViewById(R.id.docListView);
        docListView.setAdapter(docListAdapter);

        // The request starts once per onCreate; nothing reloads the list later.
        getDoctors();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the list from checkDoc. A null price leaves that service out of the row.
     */
    private void getDoctors() {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        loader.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        // A GET with no body; the headers below carry no Authorization token.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, appConfigClass.checkDoc, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        loader.setVisibility(View.GONE);
                        try {
                            // A missing field throws and ends the loop early; rows already added
                            // stay, and the adapter is still notified below.
                            JSONArray doctors = response.getJSONObject("response").getJSONArray("doctors");
                            for (int i = 0; i < doctors.length(); i++) {
                                JSONObject doc = doctors.getJSONObject(i);
                                HashMap<String, String> row = new HashMap<>();
                                row.put("DocId", doc.getString("id"));
                                row.put("DocName", doc.getString("fname"));

                                JSONArray specs = doc.getJSONArray("specializations");
                                String specText = "";
                                for (int j = 0; j < specs.length(); j++) {
                                    // Joins the names with commas, e.g. ["Cardiology", "ENT"]
                                    // gives "Cardiology, ENT"; an empty array gives "".
                                    specText += (j > 0 ? ", " : "") + specs.getString(j);
                                }
                                row.put("DocSpecList", specText);
                                // isNull is true both for a JSON null and for a missing key, so
                                // either case stores a null price.
                                row.put("ChatCost", doc.isNull("chat_price") ? null : doc.getString("chat_price"));
                                row.put("VideoCost", doc.isNull("video_price") ? null : doc.getString("video_price"));
                                row.put("ClinicCost", doc.isNull("clinic_price") ? null : doc.getString("clinic_price"));
                                // A missing image becomes an empty string, never null.
                                row.put("DocImage", doc.optString("image", ""));
                                docListData.add(row);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        docListAdapter.notifyDataSetChanged();
                        // Also reached after a parse failure, so a reply that yields no rows shows
                        // the empty-list text rather than an error.
                        if (docListData.isEmpty()) {
                            emptyText.setText(getResources().getString(R.string.doc_list_empty));
                            emptyText.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                loader.setVisibility(View.GONE);
                // A lost connection gets its own message; every other failure, an HTTP error
                // status included, gets the general one.
                emptyText.setText(getResources().getString(error instanceof NoConnectionError
                        ? R.string.check_internet_connection : R.string.somthing_went_wrong));
                emptyText.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }
}
