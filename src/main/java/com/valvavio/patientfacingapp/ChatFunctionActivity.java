/*
 * Lets the patient pick records to post into a chat, using one ListView for two levels. On start
 * it fetches record counts per category. Tapping a category row in ChatFunctionListAdapter sets
 * type to 1 and calls getSingleRecordData, which replaces the list with that category's records.
 * The Up button with type 1 goes back to the category list. Both loads refill the shared
 * recordOverview list and build a fresh adapter, so the checked ids kept in the adapter reset on
 * every load. The share button posts the checked ids and, on success, returns their labels to the
 * caller as a result and closes the screen.
 */
package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatFunctionActivity extends AppCompatActivity {
    private Button share;
    private ListView recordList;
    /**
     * Row maps shown by the adapter. Every adapter is built on this same list instance, so
     * clearing it here empties the list on screen after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> recordOverview;
    /**
     * Null until the first successful list response. A new instance replaces it on every response,
     * which drops any earlier selections.
     */
    private ChatFunctionListAdapter chatFunctionListAdapter;
    /**
     * Current level, read by the adapter to pick its row layout: 0 for categories, 1 for the
     * records of one category. The adapter's row click sets it to 1 and the Up button sets it back
     * to 0.
     */
    public int type = 0;
    /**
     * Copied into the adapter on each category row it draws; it decides whether category rows show
     * a checkbox.
     */
    public boolean showCheckbox = false;
    private AppConfigClass appConfigClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_function);
        getSupportActionBar().setTitle("Select Record");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The Up button uses a close icon; onOptionsItemSelected decides whether it closes the
        // screen or returns to the category list.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);

        recordList = (ListView) findViewById(R.id.chatFunRecordList);
        share = (Button) findViewById(R.id.chatFunShare);

        appConfigClass = new AppConfigClass();
        recordOverview = new ArrayList<>();

        // The request is asynchronous, so the list stays empty and chatFunctionListAdapter stays
        // null until the response arrives.
        getRecordOverview();

        //BUTTON FUNCTION (share)
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareData();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu){
        switch (menu.getItemId()) {
            // At the record level, Up returns to the categories instead of closing. The adapter is
            // non-null here because type only becomes 1 from a click on one of its rows.
            case android.R.id.home:
                if(type == 1){
                    // Emptying the shared list and notifying clears the old records at once, while
                    // the category request is still in flight.
                    recordOverview.clear();
                    chatFunctionListAdapter.notifyDataSetChanged();
                    getRecordOverview();
                    // Because type is set before the response arrives, the new adapter draws
                    // category rows.
                    type = 0;
                }else{
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(menu);
        }
    }

    /**
     * Fetches category summaries and turns each one into a row map. Every row is typed "1", which
     * makes the adapter open that category's records when the row is clicked.
     */
    private void getRecordOverview(){
        //GET OVERALL RECORDS
        RequestQueue recordQueue = AppImageRequest.getInstance(this).getRequestQueue();
        LanguagePreGlobalValue langPre = (LanguagePreGlobalValue) getApplicationContext();
        String getRecords = appConfigClass.getRecordOverview;
        getRecords += "?lang=" + langPre.getLangPreCode();

        JsonObjectRequest recordReq = new JsonObjectRequest(Request.Method.GET, getRecords, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Record Response 1", response.toString());

                        try {
                            // Expects response.recordCount to be an array of objects with
                            // category, count and id fields. A missing key throws a JSONException
                            // that is caught below, so no adapter is set for that response.
                            JSONObject resObj = response.getJSONObject("response");
                            JSONArray objArray = resObj.getJSONArray("recordCount");

                            //GET ALL RECORDS
                            for (int i = 0; i < objArray.length(); i++) {
                                JSONObject obj = objArray.getJSONObject(i);

                                HashMap<String, String> map = new HashMap<>();
                                map.put("RecordCat", obj.getString("category"));
                                map.put("RecordCount", obj.getString("count"));
                                map.put("RecordCatId", obj.getString("id"));
                                map.put("RecordType", "1");

                                recordOverview.add(map);
                            }

                            // A new adapter is set even when a list is already shown, so its
                            // selection arrays start empty.
                            chatFunctionListAdapter = new ChatFunctionListAdapter(ChatFunctionActivity.this, recordOverview);
                            recordList.setAdapter(chatFunctionListAdapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Record Error.Response", error.toString());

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
        recordQueue.add(recordReq);
    }

    /**
     * Loads one page of records for a category. rec_type is sent as sharedOrCreated and copied
     * into each row's RecordType; the adapter hides a row's checkbox when it is "0". The page size
     * is fixed at 10, and curPage is passed as text.
     */
    public void getSingleRecordData(String rec_type, String cat_id, String doc_id, String curPage){
        //GET SINGLE RECORD DATA
        RequestQueue recordViewQueue = AppImageRequest.getInstance(this).getRequestQueue();
        LanguagePreGlobalValue langPre = (LanguagePreGlobalValue) getApplicationContext();
        String getRecordsView = appConfigClass.getSingleRecordData;
        // For cat_id "5", doc_id "12" and curPage "1", the query starts
        // "?catid=5&doctorId=12&patientId=" followed by the stored patient id, then the fixed
        // visibility, pref and per_page=10 values, "&page=1" and the language code.
        getRecordsView += "?catid=" + cat_id + "&doctorId=" + doc_id + "&patientId=" + AppConfigClass.patientId + "&sharedOrCreated=" + rec_type +
                "&visibility=patient_view_visible&pref=patient_view_pref&per_page=10&page=" + curPage + "&lang=" + langPre.getLangPreCode();

        // Needs chatFunctionListAdapter, which exists here because this method is only called from
        // one of its row clicks. Clearing first empties the screen while the request runs.
        recordOverview.clear();
        chatFunctionListAdapter.notifyDataSetChanged();

        JsonObjectRequest recordViewReq = new JsonObjectRequest(Request.Method.GET, getRecordsView, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Record Response", response.toString());

                        try {

                            JSONObject resObj = response.getJSONObject("response");
                            // patient_view_pref says which record fields to show. Each _field
                            // value is a label shown in the row, and each _key value names the
                            // record property to read. The primary pair is required: a missing one
                            // throws and leaves the list empty. The secondary and tertiary pairs
                            // fall back to empty strings.
                            JSONObject viewprefObj = resObj.getJSONObject("patient_view_pref");
                            String primaryKeyContent = viewprefObj.getString("primary_field");
                            String primaryDbkey = viewprefObj.getString("primary_key");
                            String secondaryKeyContent = "";
                            if (viewprefObj.has("secondary_field")) {
                                secondaryKeyContent = viewprefObj.getString("secondary_field");
                            }
                            String secondaryDbKey = "";
                            if (viewprefObj.has("secondary_key")) {
                                secondaryDbKey = viewprefObj.getString("secondary_key");
                            }
                            String ternaryKeyContent = "";
                            if (viewprefObj.has("tertiary_field")) {
                                ternaryKeyContent = viewprefObj.getString("tertiary_field");
                            }
                            String ternaryDbKey = "";
                            if (viewprefObj.has("tertiary_key")) {
                                ternaryDbKey = viewprefObj.getString("tertiary_key");
                            }
                            JSONArray objArray = resObj.getJSONArray("records");

                            //GET ALL RECORD VIEW
                            for (int j = 0; j < objArray.length(); j++) {
                                HashMap<String, String> map = new HashMap<>();
                                JSONObject obj = objArray.getJSONObject(j);
                                map.put("RecordViewID",obj.getString("record_id"));
                                map.put("RecordViewPrimaryKey", primaryKeyContent);
                                // Label and value are stored under separate keys so the adapter
                                // can print them as "label: value".
                                map.put("RecordViewPrimary", obj.getString(primaryDbkey));
                                // Empty labels and keys are left out of the map, so the adapter
                                // gets null for them and hides the matching label. A value is also
                                // skipped when the record lacks that property.
                                if(!secondaryKeyContent.equals("")) {
                                    map.put("RecordViewSecondaryKey", secondaryKeyContent);
                                }
                                if(!secondaryDbKey.equals("") && obj.has(secondaryDbKey)){
                                    map.put("RecordViewSecondary", obj.getString(secondaryDbKey));
                                }
                                if(!ternaryKeyContent.equals("")) {
                                    map.put("RecordViewTernaryKey", ternaryKeyContent);
                                }
                                if(!ternaryDbKey.equals("") && obj.has(ternaryDbKey)){
                                    map.put("RecordViewTernary", obj.getString(ternaryDbKey));
                                }
                                map.put("RecordType", rec_type);
                                map.put("RecordUrl", obj.getString("url"));

                                recordOverview.add(map);
                            }

                            chatFunctionListAdapter = new ChatFunctionListAdapter(ChatFunctionActivity.this, recordOverview);
                            recordList.setAdapter(chatFunctionListAdapter);

                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Record Error.Response", error.toString());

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
        recordViewQueue.add(recordViewReq);
    }

    /**
     * Posts the ids checked in the current adapter to the chat. This needs at least one list
     * response, because chatFunctionListAdapter is set only there; before it, nothing is posted.
     * At the category level the ids are category ids; at the record level they are record ids.
     */
    public void shareData(){
        //SHARE DATA TO CHAT
        if(chatFunctionListAdapter == null){
            return;
        }
        RequestQueue shareQueue = AppImageRequest.getInstance(this).getRequestQueue();
        String shareChat = appConfigClass.shareChatRecords;
        JSONObject shareObject = new JSONObject();
        try {
            // One timestamp is used for both added_on and shared_on, formatted in the device's
            // default time zone.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();

            // The adapter keeps ids and their labels in parallel arrays; only the ids are posted
            // here.
            shareObject.put("record_id", chatFunctionListAdapter.recordIdArr);
            shareObject.put("chat_id", AppConfigClass.chatId);
            shareObject.put("added_on", dateFormat.format(date));
            shareObject.put("added", AppConfigClass.patientId);
            shareObject.put("shared", "yes");
            shareObject.put("shared_on", dateFormat.format(date));
            shareObject.put("shared_by", AppConfigClass.patientId);
            shareObject.put("shared_with", AppConfigClass.doctorId);
            shareObject.put("added_with", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("Shared Data", shareObject.toString());

        // The JSON object built above is sent as the POST body.
        JsonObjectRequest shareRecordReq = new JsonObjectRequest(Request.Method.POST, shareChat, shareObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Share Response 1", response.toString());

                        try {
                            Intent returnIntent = new Intent();
                            // The labels of the checked rows go back to the calling activity as
                            // one JSON array string under "share_data".
                            returnIntent.putExtra("share_data", chatFunctionListAdapter.sharedData.toString());
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the screen stays open with the selection intact, so the user can
                // press share again.
                Log.d("Share Error.Response", error.toString());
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
        shareQueue.add(shareRecordReq);
    }
}
