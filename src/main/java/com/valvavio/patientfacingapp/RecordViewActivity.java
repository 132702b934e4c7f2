/*
 * Lists the records of one category for the signed-in patient. Rows are loaded from the server
 * into recordViews, which RecordViewListAdapter renders, and the user can delete selected rows,
 * share them with a mapped doctor, open a record in RecordsMoreInfoActivity or view an attachment
 * image in a dialog. onResume clears the list and refetches from the start, using
 * getConsultantNote when the category id is "cn" and getSingleRecordData otherwise. Delete and
 * share read the selection state the adapter holds (deleteRecordObj, shareObj, recordIDArr), and
 * this activity removes rows or clears that selection when the server confirms. Every request gets
 * its own Volley queue and sends the same content type, app origin and bearer token headers.
 */
package com.valvavio.patientfacingapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordViewActivity extends AppCompatActivity{

    /**
     * Supplies endpoint URLs and the app origin through instance fields, while the doctor id,
     * patient id and login token are read from static fields of the same class.
     */
    private AppConfigClass appConfigClass;

    /**
     * Set by getAttachmentImage from the AppImageRequest singleton each time an attachment
     * response arrives.
     */
    public ImageLoader imageLoader; //image loader

    /**
     * fieldDic holds the "field-dictionary" of the latest record page and recordDetailObj that
     * page's whole "response" object; each page replaces both.
     */
    private JSONObject fieldDic, recordDetailObj;
    /**
     * recordArr gathers the "records" of every page since page 1, and recordDetailsArr holds each
     * page's "response" object in arrival order; both are rebuilt when page 1 arrives and are
     * handed on by showMoreInfoView.
     */
    private JSONArray recordArr, recordDetailsArr;

    /**
     * catId "cn" switches the screen to consultant notes and "21" changes what showMoreInfoView
     * sends; recordType is sent as sharedOrCreated and stored on every row.
     */
    private String catId, catName, recordType; //category data
    /**
     * Reset to 1 by onResume and incremented by each load-more click on a record list; the
     * response handler checks it to decide whether to start the accumulated arrays over.
     */
    private int pageNumber = 1; //page number
    /**
     * Used only for consultant notes; each load-more click adds 10, and onResume does not reset
     * it, so a resumed screen keeps asking for the larger count.
     */
    private int consultPerPage = 10;

    /**
     * recordListLayout and docListLayout are swapped during sharing; moreInfoView is removed from
     * recordListLayout when going back while the record list is invisible.
     */
    private RelativeLayout recordListLayout, docListLayout, moreInfoView; //view layout
    private ListView recordViewList, docList; //list to show all results

    /**
     * Null until onCreateOptionsMenu runs and stores it, after which setMenuVisible can change its
     * groups.
     */
    private Menu menu;
    private FloatingActionButton addNewFab; //floating button to add new record
    /**
     * recordViews is the same list object the record adapter draws from, so rows change by
     * mutating it and notifying; docListData holds one DocId and DocName map per doctor.
     */
    private ArrayList<HashMap<String, String>> recordViews, docListData;
    private RecordViewListAdapter recordViewListAdapter; //listview adapter to show records
    private DocListAdapter docListAdapter;
    private AppDatabaseManager appDatabaseManager; //DB manager
    private ProgressBar loader; //page loader
    private TextView emptyText; //text to show no data found
    private Button btnLoadMore; //button to load more results

    /**
     * Taken from the first stored user, or from AppConfigClass.doctorId when the record type extra
     * is "0"; sent as the doctor id in record and note requests.
     */
    private String docId; //doctor id

    /**
     * A modal spinner shown only while a share request is in flight.
     */
    private ProgressDialog progressBar; //progressbar


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_view);

        //Init all elements from Activity XML
        recordViewList = (ListView) findViewById(R.id.recordViewList);
        docList = (ListView) findViewById(R.id.recordViewDocList);
        recordListLayout = (RelativeLayout) findViewById(R.id.recordViewListLayout);
        docListLayout = (RelativeLayout) findViewById(R.id.recordViewDocListLayout);
        addNewFab = (FloatingActionButton) findViewById(R.id.recordViewAddNew);
        loader = (ProgressBar) findViewById(R.id.recordViewLoader);
        emptyText = (TextView) findViewById(R.id.recordViewEmptyText);

        appConfigClass = new AppConfigClass();

        recordViews = new ArrayList<HashMap<String, String>>();
        docListData = new ArrayList<HashMap<String, String>>();

        // The category id and record type extras are dereferenced below and in onResume, so the
        // starting intent has to carry both.
        catName = getIntent().getStringExtra("RecordCatName");
        catId = getIntent().getStringExtra("RecordCatId");
        recordType = getIntent().getStringExtra("RecordType");

        appDatabaseManager = new AppDatabaseManager(RecordViewActivity.this);
        // The adapter is given recordViews itself, so later changes to that list appear after
        // notifyDataSetChanged.
        recordViewListAdapter = new RecordViewListAdapter(RecordViewActivity.this, recordViews);
        recordViewList.setAdapter(recordViewListAdapter);

        // Starting with empty arrays lets showMoreInfoView serialize valid data before any page
        // has arrived.
        recordArr = new JSONArray();
        recordDetailsArr = new JSONArray();
        fieldDic = new JSONObject();

        getSupportActionBar().setTitle(catName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable backArrow = getResources().getDrawable(R.drawable.ic_arrow_back);
        // SRC_IN keeps the arrow's shape and replaces its colour with white.
        backArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);

        List<AppUserManager> userData = appDatabaseManager.getUserData();

        // docId is only set when the database returns at least one user.
        if (userData.size() > 0) {
            docId = Integer.toString(userData.get(0).getUserId());
        }

        // For type "0" the doctor id becomes AppConfigClass.doctorId, the add button is hidden,
        // and recordType is rewritten to "1", which every later request and row then carries.
        if (recordType.equals("0")) {
            docId = Integer.toString(AppConfigClass.doctorId);
            addNewFab.setVisibility(View.GONE);
            recordType = "1";
        }

        // Built once and reused by every share; not cancelable, so it stays until the share
        // response or error handler dismisses it.
        progressBar = new ProgressDialog(RecordViewActivity.this);
        progressBar.setMessage(getResources().getString(R.string.updating_record_data)); //setting message for progress bar
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER); //progress style
        progressBar.setCancelable(false); //not cancelable when clicking out of dialog

        // Opens the create screen for this category; a record added there shows up because
        // onResume reloads the list when this activity comes back to the front.
        addNewFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent recordCreateIntent = new Intent(RecordViewActivity.this, RecordCreateActivity.class);
                recordCreateIntent.putExtra("CategoryId", catId);
                recordCreateIntent.putExtra("CategoryName", catName);
                startActivity(recordCreateIntent);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The delete and share icons below are set by position, so menu_record_view must put
        // delete at index 0 and share at index 1.
        getMenuInflater().inflate(R.menu.menu_record_view, menu); //call menu from menu XML

        Drawable deleteIcon = getResources().getDrawable(R.drawable.ic_delete);
        deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        menu.getItem(0).setIcon(deleteIcon);

        Drawable shareIcon = getResources().getDrawable(R.drawable.ic_share);
        shareIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        menu.getItem(1).setIcon(shareIcon);

        // Kept so setMenuVisible can toggle groups 0 and 1; both start visible.
        this.menu = menu;
        this.menu.setGroupVisible(0, true);
        this.menu.setGroupVisible(1, true);

        return super.onCreateOptionsMenu(menu);
    }

    //options item click listener
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // While the record list is invisible, going up removes moreInfoView and shows the list
            // instead of closing the activity, the same rule onBackPressed applies.
            case android.R.id.home:
                if (recordViewList.getVisibility() == View.INVISIBLE) {
                    recordListLayout.removeView(moreInfoView);
                    recordViewList.setVisibility(View.VISIBLE);
                }
                else {
                    finish();
                }
                return true;
            // Deletion proceeds only when the adapter's deleteRecordObj has a non-empty "ids"
            // array; a missing array throws a JSONException, and the catch shows the same
            // select-a-record prompt.
            case R.id.actionDelete:
                Log.d("Deleting Obj", recordViewListAdapter.deleteRecordObj.toString());
                try {
                    if (recordViewListAdapter.deleteRecordObj.getJSONArray("ids").length() > 0) {
                        deleteRecord(recordViewListAdapter.deleteRecordObj);
                    }
                    else {
                        Toast.makeText(RecordViewActivity.this, getResources().getString(R.string.please_select_a_record_to_delete), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(RecordViewActivity.this, getResources().getString(R.string.please_select_a_record_to_delete), Toast.LENGTH_LONG).show();
                }


                return true;
            // Uses the same selection check as delete, then loads the doctor list; the post itself
            // is made by shareRecord, which takes a doctor id.
            case R.id.actionShare:
                try {
                    if (recordViewListAdapter.deleteRecordObj.getJSONArray("ids").length() > 0) {
                        getDocList();
                    }
                    else {
                        Toast.makeText(RecordViewActivity.this, getResources().getString(R.string.please_select_record_to_share), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(RecordViewActivity.this, getResources().getString(R.string.please_select_record_to_share), Toast.LENGTH_LONG).show();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //on back pressed
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back is handled entirely here: restore the list if
        // it is hidden, otherwise finish.
        if (recordViewList.getVisibility() == View.INVISIBLE) {
            recordListLayout.removeView(moreInfoView);
            recordViewList.setVisibility(View.VISIBLE);
        }
        else {
            finish();
        }

    }

    //on resume
    @Override
    public void onResume() {
        super.onResume();

        // Every resume starts from an empty list and page 1, so rows created elsewhere appear
        // without duplicating rows already loaded.
        recordViews.clear();
        recordViewListAdapter.notifyDataSetChanged();
        // Drops any load-more footer from an earlier load; a new one is added only if the first
        // response comes back full.
        recordViewList.removeFooterView(btnLoadMore); //remove the load more button
        pageNumber = 1; //default page number

        // Consultant notes come from a different endpoint and are paged by size; every other
        // category loads records with the current record type.
        if (catId.equals("cn")) {
            getConsultantNote();
        }
        else {
            getSingleRecordData(recordType);
        }
    }

    //get data for the selected category
    private void getSingleRecordData(final String recordType) {
        // The record type is a final parameter so the response handler and the load-more listener
        // can reuse it; each call builds a fresh request queue.
        RequestQueue requestQueue = Volley.newRequestQueue(RecordViewActivity.this);
        LanguagePreGlobalValue global = (LanguagePreGlobalValue) getApplicationContext(); //get global value

        // per_page is fixed at 10 here, which is why a full page is recognised as exactly 10 rows;
        // the cast needs the application object to be a LanguagePreGlobalValue.
        String getSingleRecordUrl = appConfigClass.getSingleRecordData + "?catid=" + catId + "&doctorId=" +
                docId + "&patientId=" + AppConfigClass.patientId + "&sharedOrCreated=" +recordType +
                "&visibility=patient_view_visible&pref=patient_view_pref&per_page=10&page="+pageNumber +
                "&lang=" + global.getLangPreCode();

        Log.d("URL", getSingleRecordUrl);

        // The spinner shows and the empty text hides until a response or error arrives.
        loader.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        JsonObjectRequest getSingleRecordRequest = new JsonObjectRequest(Request.Method.GET, getSingleRecordUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("Record Response", response.toString());

                loader.setVisibility(View.GONE); //set loader view gone on response
                emptyText.setVisibility(View.GONE);

                try {
                    // A missing key from here on (response, records, field-dictionary,
                    // patient_view_pref, primary_field, primary_key, or a record's record_id, url
                    // or primary value) throws into the catch; rows built before the failure stay
                    // in recordViews, but notifyDataSetChanged and the load-more check are
                    // skipped.
                    JSONObject jsonObject = response.getJSONObject("response");
                    recordDetailObj = jsonObject;
                    // Pages add up, so the details of a record from an earlier page can still be shown.
                    if (pageNumber == 1) { recordDetailsArr = new JSONArray(); recordArr = new JSONArray(); }
                    recordDetailsArr.put(jsonObject);
                    // Appends this page's records, so after page 2 recordArr holds page 1's
                    // records followed by page 2's.
                    for (int r = 0; r < jsonObject.getJSONArray("records").length(); r++) recordArr.put(jsonObject.getJSONArray("records").get(r));
                    // Only the latest page's dictionary is kept, replacing any earlier one.
                    fieldDic = jsonObject.getJSONObject("field-dictionary");
                    // Each level pairs a label with a record key: the *_field value is stored as
                    // the row label and the *_key value names the record property read. For
                    // example, if primary_field were "Test" and primary_key "test_name", each row
                    // would carry the label Test and that record's test_name value.
                    JSONObject viewPref = jsonObject.getJSONObject("patient_view_pref");

                    String primaryKey = viewPref.getString("primary_field");
                    String primaryValue = viewPref.getString("primary_key");

                    // Secondary and tertiary levels are optional; an absent entry stays the empty
                    // string, which the loop treats as not configured.
                    String secondaryKey = "";
                    if (viewPref.has("secondary_field")) {
                        secondaryKey = viewPref.getString("secondary_field");
                    }
                    String secondaryValue = "";
                    if (viewPref.has("secondary_key")) {
                        secondaryValue = viewPref.getString("secondary_key");
                    }

                    String ternaryKey = "";
                    if (viewPref.has("tertiary_field")) {
                        ternaryKey = viewPref.getString("tertiary_field");
                    }
                    String ternaryValue = "";
                    if (viewPref.has("tertiary_key")) {
                        ternaryValue = viewPref.getString("tertiary_key");
                    }


                    JSONArray records = jsonObject.getJSONArray("records");
                    for(int i = 0; i < records.length(); i++) {
                        HashMap<String, String> recordHashMap = new HashMap<String, String>();

                        recordHashMap.put("RecordViewID", records.getJSONObject(i).getString("record_id"));

                        recordHashMap.put("RecordViewPrimaryKey", primaryKey);
                        // getString throws if a record lacks the primary property, ending the
                        // page.
                        recordHashMap.put("RecordViewPrimary", records.getJSONObject(i).getString(primaryValue));

                        // Labels are added whenever configured, but values only when the record
                        // has that key, so a row can carry a secondary or tertiary label without a
                        // value.
                        if (!secondaryKey.equals("")) {
                            recordHashMap.put("RecordViewSecondaryKey", secondaryKey);
                        }

                        if (!secondaryValue.equals("") && records.getJSONObject(i).has(secondaryValue)) {
                            recordHashMap.put("RecordViewSecondary", records.getJSONObject(i).getString(secondaryValue));
                        }

                        if (!ternaryKey.equals("")) {
                            recordHashMap.put("RecordViewTernaryKey", ternaryKey);
                        }

                        if (!ternaryValue.equals("") && records.getJSONObject(i).has(ternaryValue)) {
                            recordHashMap.put("RecordViewTernary", records.getJSONObject(i).getString(ternaryValue));
                        }

                        recordHashMap.put("RecordType", recordType);

                        recordHashMap.put("RecordUrl", records.getJSONObject(i).getString("url"));

                        recordViews.add(recordHashMap);

                    }

                    // The adapter is notified once per page, after every row of the page is added.
                    recordViewListAdapter.notifyDataSetChanged();

                    Log.d("Length", ""+recordViews.size());

                    // Counts all rows loaded so far, not just this page: a first page of 10 rows
                    // adds the button and a first page of 7 adds none, while after page 2 the
                    // count is past 10, so the footer from page 1 stays and serves later clicks.
                    if (recordViews.size() == 10) {
                        //create button
                        btnLoadMore = new Button(RecordViewActivity.this);
                        btnLoadMore.setText(getResources().getString(R.string.common_load_more));
                        recordViewList.addFooterView(btnLoadMore); //add as a footer view
                        btnLoadMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Incrementing before the fetch makes the response append, since
                                // pageNumber is no longer 1.
                                pageNumber ++; //change page number to get data
                                getSingleRecordData(recordType);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // After a parse failure the empty text appears only when no rows are listed,
                    // so a bad later page leaves earlier rows visible.
                    if (recordViews.size() == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Record Error.Response", error.toString());
                loader.setVisibility(View.GONE); //loader gone on error
                emptyText.setVisibility(View.VISIBLE);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer "+AppConfigClass.loginToken);
                return headers;
            }
        };

        requestQueue.add(getSingleRecordRequest);
    }

    //function to delete the record
    public void deleteRecord(final JSONObject deleteRecord) {
        // Posts the selection object, which must hold an "ids" array, to the delete endpoint;
        // local rows are removed only after the server answers "1".
        RequestQueue requestQueue = Volley.newRequestQueue(RecordViewActivity.this);

        String deleteRecordUrl = appConfigClass.deleteRecord;

        try {
            // put changes the object passed in, which on the menu path is the adapter's own
            // deleteRecordObj, so it keeps "shared": 0 afterwards.
            deleteRecord.put("shared", 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest deleteRecordRequest = new JsonObjectRequest(Request.Method.POST, deleteRecordUrl, deleteRecord, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Record Response", response.toString());
                try {
                    // The ids read back are the ones sent, because the same object was posted.
                    JSONArray deleteIdArr = deleteRecord.getJSONArray("ids"); //getting the ids that to be deleted
                    // Any other answer leaves the list and selection unchanged with no message.
                    if (response.getString("response").equalsIgnoreCase("1")) {
                        Toast.makeText(RecordViewActivity.this, getResources().getString(R.string.record_delete_successfully), Toast.LENGTH_SHORT).show(); //success message

                        for (int i = 0; i < deleteIdArr.length(); i++) {
                            // getInt accepts numbers or numeric strings; the id is turned back
                            // into a string to match RecordViewID values.
                            int id = deleteIdArr.getInt(i); //current id
                            String recordId = Integer.toString(id);

                            //remove the record from list
                            for (int j = 0; j < recordViews.size(); j++) {
                                HashMap<String, String> map = recordViews.get(j);
                                if (recordId.equals(map.get("RecordViewID"))) {
                                    recordViews.remove(map);
                                    // remove shifts later rows down one place, so j steps back to
                                    // recheck this index; removing index 2 of 5 moves the old
                                    // index 3 to 2, which the next pass checks.
                                    j--;
                                }
                            }
                        }

                        //clear the record IDs array
                        for (int k = recordViewListAdapter.recordIDArr.length() - 1; k >= 0; k--) {
                            recordViewListAdapter.recordIDArr.remove(k);
                        }
                        recordViewListAdapter.notifyDataSetChanged();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A delete error is only logged; rows and selection stay as they were.
                Log.d("Record Error.Response", error.toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer "+AppConfigClass.loginToken);
                return headers;
            }
        };

        requestQueue.add(deleteRecordRequest);
    }

    //function used to share to a doctor
    public void shareRecord(String id) {

        try {
            // With no separate share object, the delete selection object itself is used, so the
            // docId and userId below are added to that same object.
            if (recordViewListAdapter.shareObj == null) { //share object is null
                recordViewListAdapter.shareObj = recordViewListAdapter.deleteRecordObj; //then assign delete object to it
            }
            // The chosen doctor id goes as docId and the patient id as userId, alongside whatever
            // selection the object already holds.
            recordViewListAdapter.shareObj.put("docId", id);
            recordViewListAdapter.shareObj.put("userId", AppConfigClass.patientId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestQueue shareQueue = Volley.newRequestQueue(RecordViewActivity.this);

        // Shown before the request and dismissed in both the response and error handlers.
        progressBar.show(); //show progress

        String shareRecordUrl = appConfigClass.shareRecord;

        JsonObjectRequest shareReq = new JsonObjectRequest(Request.Method.POST, shareRecordUrl, recordViewListAdapter.shareObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("Shared Record Response", response.toString());

                progressBar.dismiss(); //dismiss dialog

                try {
                    // Only "success", ignoring case, counts; the doctor list is then hidden, the
                    // record list shown and the adapter's selected ids cleared from the end, as in
                    // deleteRecord.
                    if (response.getString("response").equalsIgnoreCase("success")) {
                        Toast.makeText(RecordViewActivity.this, getResources().getString(R.string.record_share_successfully), Toast.LENGTH_SHORT).show();

                        docListLayout.setVisibility(View.GONE);
                        recordListLayout.setVisibility(View.VISIBLE);

                        for (int i = recordViewListAdapter.recordIDArr.length() - 1; i >= 0; i--) {
                            recordViewListAdapter.recordIDArr.remove(i);
                        }

                        recordViewListAdapter.notifyDataSetChanged();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                progressBar.dismiss();
                // On error the dialog closes and the record list returns, but the selection is
                // kept.
                docListLayout.setVisibility(View.GONE);
                recordListLayout.setVisibility(View.VISIBLE);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer "+AppConfigClass.loginToken);
                return headers;
            }
        };

        shareQueue.add(shareReq);

        // The policy names a 20000 ms initial timeout with Volley's default retry count and
        // backoff multiplier.
        shareReq.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    //get the list of doctors to share with
    public void getDocList() {
        // Loads the doctors available for sharing from the record overview endpoint and swaps to
        // the doctor list.
        RequestQueue docRequest = Volley.newRequestQueue(RecordViewActivity.this);

        getSupportActionBar().setTitle(getResources().getString(R.string.select_doctor));

        emptyText.setVisibility(View.GONE);
        // Cleared first so repeated share attempts do not list doctors twice.
        docListData.clear();

        LanguagePreGlobalValue global = (LanguagePreGlobalValue) getApplicationContext(); //get global value

        String getDocUrl = appConfigClass.getRecordOverview + "?lang=" + global.getLangPreCode();

        JsonObjectRequest getDocReq = new JsonObjectRequest(Request.Method.GET, getDocUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("Doc List Response", response.toString());

                try {

                    JSONObject docObj = response.getJSONObject("response");

                    // Each entry needs id and fname; a missing key ends the loop in the catch,
                    // leaving the layouts unswapped.
                    JSONArray docArr = docObj.getJSONArray("doctrs");

                    if (docArr.length() > 0) {
                        for (int i = 0; i < docArr.length(); i++) {
                            JSONObject current = docArr.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("DocId", current.getString("id"));
                            map.put("DocName", current.getString("fname"));

                            docListData.add(map);
                        }
                        recordListLayout.setVisibility(View.GONE);
                        docListLayout.setVisibility(View.VISIBLE);
                        // A new adapter is built over the same docListData list on each successful
                        // load.
                        docListAdapter = new DocListAdapter(RecordViewActivity.this, docListData);
                        docList.setAdapter(docListAdapter);
                    }
                    else {
                        // With no doctors the doctor layout still replaces the record list, and
                        // the empty text carries the no-doctor message.
                        recordListLayout.setVisibility(View.GONE);
                        docListLayout.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(getResources().getString(R.string.you_have_no_doctor_mapped_message));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged, so the record list stays on screen while the title keeps
                // the select-doctor text set above.
                Log.d("Doc Error.Response", error.toString());
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer "+AppConfigClass.loginToken);
                return headers;
            }
        };

        docRequest.add(getDocReq);
    }

    //method used to set the visibility of the menu groups
    public void setMenuVisible(boolean visibility) {
        // Needs onCreateOptionsMenu to have run, since menu is null before; groups 0 and 1 always
        // change together.
        this.menu.setGroupVisible(0, visibility);
        this.menu.setGroupVisible(1, visibility);
    }

    public void showMoreInfoView(String id) {
        // Both branches serialize the data with toString, so the detail screen receives a snapshot
        // of the arrays as they stand at this call.
        Log.d("Record Id", id);

        // Category "21" receives the raw records array plus the field dictionary. Every other
        // category receives the whole response object of each page loaded, in an array.
        if (!catId.equalsIgnoreCase("21")) {
            Intent moreInfoIntent = new Intent(RecordViewActivity.this, RecordsMoreInfoActivity.class);
            moreInfoIntent.putExtra("CatId", catId);
            moreInfoIntent.putExtra("RecordId", id);
            moreInfoIntent.putExtra("RecordDetail", recordDetailsArr.toString());
            startActivity(moreInfoIntent);
        }
        else {
            Intent moreInfoIntent = new Intent(RecordViewActivity.this, RecordsMoreInfoActivity.class);
            moreInfoIntent.putExtra("CatId", catId);
            moreInfoIntent.putExtra("RecordId", id);
            moreInfoIntent.putExtra("RecordDetail", recordArr.toString());
            moreInfoIntent.putExtra("RecordFieldDic", fieldDic.toString());
            startActivity(moreInfoIntent);
        }

    }

    //method to get the consultant data
    public void getConsultantNote() {
        // Loads consultant notes for the current doctor and patient; unlike record pages, each
        // response replaces recordViews entirely.
        RequestQueue requestQueue = Volley.newRequestQueue(RecordViewActivity.this);

        loader.setVisibility(View.VISIBLE);
        // Unlike getSingleRecordData, no language code, page number or record type is sent.
        String getConsultUrl = appConfigClass.getConsultantData + "?doctor_id=" + docId + "&patient_id=" + AppConfigClass.patientId + "&per_page="+consultPerPage;

        JsonObjectRequest consultReq = new JsonObjectRequest(Request.Method.GET, getConsultUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Consult List Response", response.toString());

                loader.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);

                try {
                    JSONObject responseObj = response.getJSONObject("response");
                    // Expects response.existing_notes.data; a missing key lands in the catch and
                    // shows the empty text.
                    JSONObject notesObj = responseObj.getJSONObject("existing_notes");
                    JSONArray dataArr = notesObj.getJSONArray("data");

                    // Cleared before rebuilding because each response starts from the first note.
                    recordViews.clear();
                    for (int i = 0; i < dataArr.length(); i++) {
                        JSONObject current = dataArr.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();

                        map.put("RecordViewID", current.getString("id"));

                        // Notes use fixed labels Title, Date and Time rather than a server view
                        // preference.
                        map.put("RecordViewPrimaryKey", "Title");
                        map.put("RecordViewPrimary", current.getString("title"));

                        map.put("RecordViewSecondaryKey", "Date");
                        // The date string is split at spaces: the part before the first space must
                        // be in yyyy-MM-dd form and is reformatted as dd MMM yyyy, with the month
                        // name in the device's default locale, and the part after it becomes the
                        // time; a date with no space, or an unparsable one, throws into the catch.
                        String getDate = current.getString("date").split(" ")[0];
                        Date date = new SimpleDateFormat("yyyy-MM-dd").parse(getDate);
                        map.put("RecordViewSecondary", new SimpleDateFormat("dd MMM yyyy").format(date));

                        map.put("RecordType", recordType);

                        map.put("RecordViewTernaryKey", "Time");
                        map.put("RecordViewTernary", current.getString("date").split(" ")[1]);

                        recordViews.add(map);
                    }

                    // Replacing the adapter field means delete and share now read the selection
                    // state of this adapter rather than the one made in onCreate.
                    recordViewListAdapter = new RecordViewListAdapter(RecordViewActivity.this, recordViews);
                    recordViewList.setAdapter(recordViewListAdapter);

                    // The list size equals per_page on a full response: 10 on the first load adds
                    // the footer, and after a click the list reaches 20, so no second footer is
                    // added while the first remains.
                    if (recordViews.size() == 10) {
                        //create button
                        btnLoadMore = new Button(RecordViewActivity.this);
                        btnLoadMore.setText(getResources().getString(R.string.common_load_more));
                        recordViewList.addFooterView(btnLoadMore); //add as a footer view
                        btnLoadMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Notes are paged by asking for a larger per_page and not by a
                                // page number, so each request covers the notes from the start
                                // and its rows replace the list. For example, the second click
                                // requests per_page=30.
                                consultPerPage +=10; //request more notes per page
                                getConsultantNote();
                            }
                        });
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Consult Error.Response", error.toString());
                loader.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer "+AppConfigClass.loginToken);
                return headers;
            }
        };

        requestQueue.add(consultReq);

    }

    public void getAttachmentImage(String url) {

        // Posts a body of {"url": url} to the attachment endpoint and shows the returned
        // "response" string as an image address in a dialog.
        RequestQueue attachmentReq = Volley.newRequestQueue(RecordViewActivity.this);
        String getAttachmentUrl = appConfigClass.getAttachment;

        JSONObject postReqObj = new JSONObject();

        try {
            postReqObj.put("url", url);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest getAttachmentReq = new JsonObjectRequest(Request.Method.POST, getAttachmentUrl, postReqObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    LayoutInflater inflater = getLayoutInflater();
                    // Inflated with a null parent because the view is attached to the dialog
                    // through setView.
                    final View convertView = inflater.inflate(R.layout.image_view_dialog, null);

                    final NetworkImageView imageView = (NetworkImageView) convertView.findViewById(R.id.imageView);

                    // The listener shows ic_reload while the image loads and the system alert icon
                    // if loading fails; setImageUrl then binds the same address to the view.
                    imageLoader = AppImageRequest.getInstance(RecordViewActivity.this).getImageLoader();
                    imageLoader.get(response.getString("response"),
                            ImageLoader.getImageListener(imageView, R.drawable.ic_reload, android.R.drawable.ic_dialog_alert));
                    imageView.setImageUrl(response.getString("response"), imageLoader);

                    AlertDialog.Builder attachmentDialog = new AlertDialog.Builder(RecordViewActivity.this);
                    // The Ok button only dismisses the dialog.
                    attachmentDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    attachmentDialog.setView(convertView);

                    attachmentDialog.show();


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are logged under the consult tag, and no dialog appears.
                Log.d("Consult Error.Response", error.toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer "+AppConfigClass.loginToken);
                return headers;
            }
        };

        attachmentReq.add(getAttachmentReq);


    }
}
