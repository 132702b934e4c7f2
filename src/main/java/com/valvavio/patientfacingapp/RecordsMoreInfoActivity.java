/*
 * Builds the detail screen of one record from JSON passed in the intent. It gathers the candidate
 * records into one array, finds those whose record_id equals the RecordId extra, and adds one
 * TextView for each filled field, in the order the field dictionary yields its keys. When a
 * matching record has a non-empty url, getAttachment posts that url and loads the returned image
 * URL into the NetworkImageView through the shared ImageLoader. A parse failure stops the build
 * where it happens, and the empty text shows whenever no field line was added.
 */
package com.valvavio.patientfacingapp;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one record's fields as "label: value" lines, and its attachment if it has one. The extras
 * come from RecordViewActivity.showMoreInfoView: CatId, RecordId and RecordDetail, which is the
 * records array with the field dictionary in RecordFieldDic for category "21", and otherwise an
 * array of the record responses (records and field-dictionary), one per page loaded.
 */
public class RecordsMoreInfoActivity extends AppCompatActivity {

    /**
     * Source of the endpoint URL and the App-Origin header; the login token is read from its
     * static field.
     */
    private AppConfigClass appConfigClass;
    /**
     * Made visible only once the server returns a loadable URL.
     */
    private NetworkImageView attachmentImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_records_more_info);

        LinearLayout fieldLayout = (LinearLayout) findViewById(R.id.recordMoreInfoLayout);
        attachmentImage = (NetworkImageView) findViewById(R.id.recordMoreInfoImage);
        TextView emptyText = (TextView) findViewById(R.id.recordMoreInfoEmptyText);
        appConfigClass = new AppConfigClass();

        getSupportActionBar().setTitle(getResources().getString(R.string.record_details_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable backArrow = getResources().getDrawable(R.drawable.ic_arrow_back);
        // Tints the up arrow white before it is set as the home indicator.
        backArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);

        String catId = getIntent().getStringExtra("CatId");
        String recordId = getIntent().getStringExtra("RecordId");
        // Counts the field lines added. It stays zero when no record matches, when no field is
        // filled or when an exception comes first, and zero shows the empty text.
        int shown = 0;
        try {
            JSONArray records;
            JSONObject fieldDic;
            // Category "21" arrives as a flat records array with the dictionary in its own extra;
            // any other id, null included, takes the paged form below.
            if ("21".equalsIgnoreCase(catId)) {
                records = new JSONArray(getIntent().getStringExtra("RecordDetail"));
                fieldDic = new JSONObject(getIntent().getStringExtra("RecordFieldDic"));
            } else {
                // One response per page loaded so far, each with its own records.
                JSONArray pages = new JSONArray(getIntent().getStringExtra("RecordDetail"));
                // The first page's dictionary serves for every page; an empty pages array throws
                // here, so nothing is shown.
                fieldDic = pages.getJSONObject(0).getJSONObject("field-dictionary");
                records = new JSONArray();
                for (int p = 0; p < pages.length(); p++) {
                    JSONArray page = pages.getJSONObject(p).getJSONArray("records");
                    // For example, two pages of 20 and 7 records give one array of 27 to search.
                    for (int i = 0; i < page.length(); i++) records.put(page.get(i));
                }
            }

            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                // optString gives "" for a missing record_id, so such a record never matches a
                // non-empty RecordId; several matches each add their lines in turn.
                if (!record.optString("record_id").equals(recordId)) {
                    continue;
                }
                String url = record.optString("url", "");
                // The dictionary lists the category's fields in form order. Unfilled fields and
                // the image field, whose value is the attachment itself, are left out.
                Iterator<String> keys = fieldDic.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = record.optString(key, "");
                    // A field holding the same string as url is taken as the image field; with no
                    // url, url is "" and the same test just drops empty values.
                    if (value.equals("") || value.equals(url)) {
                        continue;
                    }
                    TextView line = new TextView(this);
                    // The label is the dictionary's value for the key. For example, {"bp":"Blood
                    // pressure"} with a record value of "120/80" gives "Blood pressure: 120/80".
                    line.setText(fieldDic.getString(key) + ": " + value);
                    line.setTextSize(17f);
                    line.setPadding(0, 20, 0, 20);
                    fieldLayout.addView(line);
                    shown++;
                }
                if (!url.equals("")) {
                    // Runs once for each matching record that has an attachment, and each call
                    // starts its own request.
                    getAttachment(url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        emptyText.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen, returning to whichever screen started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the server for a loadable URL of the attachment, as RecordViewActivity does, and shows
     * the image below the fields. Errors are only logged.
     */
    private void getAttachment(String url) {
        // A new queue is created for each call instead of being shared.
        RequestQueue attachmentReq = Volley.newRequestQueue(RecordsMoreInfoActivity.this);
        JSONObject postReqObj = new JSONObject();
        try {
            postReqObj.put("url", url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The server's reply carries the loadable image URL as a string under "response".
        JsonObjectRequest getAttachmentReq = new JsonObjectRequest(Request.Method.POST, appConfigClass.getAttachment, postReqObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    ImageLoader imageLoader = AppImageRequest.getInstance(RecordsMoreInfoActivity.this).getImageLoader();
                    // The default image shows while loading, and the error image shows if that URL
                    // fails to load.
                    attachmentImage.setDefaultImageResId(R.drawable.ic_reload);
                    attachmentImage.setErrorImageResId(android.R.drawable.ic_dialog_alert);
                    attachmentImage.setImageUrl(response.getString("response"), imageLoader);
                    attachmentImage.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Attachment Error", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Same headers as the other calls: JSON content type, App-Origin, and the static
                // login token as a bearer token.
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        attachmentReq.add(getAttachmentReq);
    }
}
