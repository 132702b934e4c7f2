/*
 * Shows the patient's record categories and lets the user pick some of them to delete or to share
 * with a doctor. The screen moves between modes held in showCheckbox, the text on the calculate
 * button and which of the two lists is visible: the normal list, a selection mode entered from the
 * delete or share menu item, and a doctor list reached from share selection. getRecordOverview
 * fills healthMatrixModels on start. deleteRecord and shareRecord post the picks kept in the
 * adapter's recordIdArr, and getDocList fetches the doctors. Every request goes through one Volley
 * queue with the same JSON, App-Origin and bearer-token headers, and its callbacks update the
 * views when it returns.
 */
package com.valvavio.patientfacingapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HealthMatrixActivity extends AppCompatActivity {

    /**
     * Record category list. It and docList take turns being visible, and which one is shown tells
     * the up button what to undo.
     */
    private RecyclerView matrixList;
    /**
     * Doctor list that takes the place of matrixList while the user picks who to share with.
     */
    private ListView docList;
    /**
     * Message for an empty category list or an empty doctor list; hidden otherwise.
     */
    private TextView emptyText;
    private ProgressBar loader;
    /**
     * Its text doubles as the mode marker. health_cal opens the calculator, common_delete_record
     * deletes the picks, and shared_record moves on to the doctor list; onClick compares the text
     * against these strings.
     */
    private Button calculate;
    /**
     * The adapter is built on this same list object, so rows added here or removed by deleteRecord
     * show after notifyDataSetChanged.
     */
    private List<HealthMatrixModel> healthMatrixModels;
    private HealthMatrixListAdapter healthMatrixListAdapter;
    private DocListAdapter docListAdapter;
    /**
     * Rows for the doctor list, each map holding DocId and DocName. It is cleared before each
     * fetch and when backing out of the doctor list.
     */
    private ArrayList<HashMap<String, String>> docListData;
    private AppConfigClass appConfigClass;
    /**
     * Scratch drawable reused for whichever icon is tinted white next; it holds no lasting state.
     */
    private Drawable homeIcon;
    /**
     * True while the list is in selection mode for delete or share. The menu items set it, and the
     * up button and shareRecord's callbacks clear it; each change is followed by
     * notifyDataSetChanged so the rows are bound again.
     */
    public boolean showCheckbox;
    /**
     * Non-cancelable spinner shown while a delete or share request is pending. Each new request
     * replaces it, and that request's callbacks dismiss it.
     */
    private ProgressDialog otpLoading;
    /**
     * Options menu saved in onCreateOptionsMenu; it stays null until then. Item 0 is delete and
     * item 1 is share, and the code hides or shows them by index.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_matrix);
        matrixList = (RecyclerView) findViewById(R.id.healthMatrixList);
        emptyText = (TextView) findViewById(R.id.healthMatrixEmptyText);
        loader = (ProgressBar) findViewById(R.id.healthMatrixListLoader);
        calculate = (Button) findViewById(R.id.healthMatrixCalculate);
        docList = (ListView) findViewById(R.id.recordDocList);
        healthMatrixModels = new ArrayList<HealthMatrixModel>();
        // The adapter also gets this activity, besides the shared list.
        healthMatrixListAdapter = new HealthMatrixListAdapter(healthMatrixModels, HealthMatrixActivity.this);
        appConfigClass = new AppConfigClass();
        showCheckbox = false;
        docListData = new ArrayList<HashMap<String, String>>();

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        matrixList.setLayoutManager(mLayoutManager);
        matrixList.setItemAnimator(new DefaultItemAnimator());
        matrixList.setAdapter(healthMatrixListAdapter);
        getSupportActionBar().setTitle(getResources().getString(R.string.health_matrix));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        homeIcon = getResources().getDrawable(R.drawable.ic_arrow_back);
        // SRC_IN paints the icon's shape in solid white while keeping its transparency; the same
        // white back arrow is put back whenever selection mode ends.
        homeIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(homeIcon);
        // Starts the category fetch; the rows appear only when the response arrives.
        getRecordOverview();

        calculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete selection mode: the picked ids are posted only when at least one row is
                // picked, otherwise a toast asks for a pick.
                if (calculate.getText().equals(getResources().getString(R.string.common_delete_record))){
                    JSONObject deleteObj = new JSONObject();
                    try {
                        deleteObj.put("ids", healthMatrixListAdapter.recordIdArr);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if (healthMatrixListAdapter.recordIdArr.length() > 0){
                        deleteRecord(deleteObj);
                    }else{
                        Toast.makeText(HealthMatrixActivity.this, getResources().getString(R.string.please_select_record_message), Toast.LENGTH_SHORT).show();
                    }
                }else if (calculate.getText().equals(getResources().getString(R.string.shared_record))){
                    if (healthMatrixListAdapter.recordIdArr.length() > 0){
                        getDocList();
                        menu.getItem(0).setVisible(false);
                        menu.getItem(1).setVisible(false);
                    }else {
                        Toast.makeText(HealthMatrixActivity.this, getResources().getString(R.string.please_select_record_message), Toast.LENGTH_SHORT).show();
                    }
                }else {
                    // Normal mode: the button opens the calculator screen.
                    Intent calculatorIntent = new Intent(HealthMatrixActivity.this, HealthCalculatorActivity.class);
                    startActivity(calculatorIntent);
                }

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_record_view, menu);
        // The first item gets the delete icon and the second the share icon; the rest of the class
        // relies on this order by index.
        homeIcon = getResources().getDrawable(R.drawable.ic_delete);
        homeIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        menu.getItem(0).setIcon(homeIcon);

        homeIcon = getResources().getDrawable(R.drawable.ic_share);
        homeIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        menu.getItem(1).setIcon(homeIcon);
        // Kept so the response handlers and mode changes can hide or show the two items later.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The first tap enters delete selection: rows are bound again, the title and close
            // icon change, share is hidden and the button becomes the delete action. A second tap
            // while selecting deletes the picks, as the button does.
            case R.id.actionDelete:
                if (!showCheckbox){
                    showCheckbox = true;
                    healthMatrixListAdapter.notifyDataSetChanged();
                    getSupportActionBar().setTitle(getResources().getString(R.string.select_record_to_delete));
                    homeIcon = getResources().getDrawable(R.drawable.ic_close);
                    homeIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
                    getSupportActionBar().setHomeAsUpIndicator(homeIcon);
                    menu.getItem(1).setVisible(false);
                    calculate.setText(getResources().getString(R.string.common_delete_record));
                }else {
                    JSONObject deleteObj = new JSONObject();
                    try {
                        deleteObj.put("ids", healthMatrixListAdapter.recordIdArr);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if (healthMatrixListAdapter.recordIdArr.length() > 0){
                        deleteRecord(deleteObj);
                    }else {
                        Toast.makeText(HealthMatrixActivity.this, getResources().getString(R.string.please_select_record_message), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            // Same two-step pattern for sharing. The first tap enters selection with delete
            // hidden, and a second tap fetches the doctor list if anything is picked.
            case R.id.actionShare:
                if (!showCheckbox){
                    showCheckbox = true;
                    healthMatrixListAdapter.notifyDataSetChanged();
                    getSupportActionBar().setTitle(getResources().getString(R.string.select_record_to_share));
                    homeIcon = getResources().getDrawable(R.drawable.ic_close);
                    homeIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
                    getSupportActionBar().setHomeAsUpIndicator(homeIcon);
                    menu.getItem(0).setVisible(false);
                    calculate.setText(getResources().getString(R.string.shared_record));
                }else {
                    if (healthMatrixListAdapter.recordIdArr.length() > 0){
                        getDocList();
                        menu.getItem(0).setVisible(false);
                        menu.getItem(1).setVisible(false);
                    }else {
                        Toast.makeText(HealthMatrixActivity.this, getResources().getString(R.string.please_select_record_message), Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            // The up button steps back one level: from the doctor list to share selection, from
            // selection to the normal list, and from the normal list out of the screen.
            case android.R.id.home:
                if (showCheckbox){
                    emptyText.setVisibility(View.GONE);
                    // Backing out of the doctor list keeps the picks and showCheckbox, so the user
                    // lands in share selection again with the share item and button restored.
                    if (docList.getVisibility() == View.VISIBLE){
                        matrixList.setVisibility(View.VISIBLE);
                        docList.setVisibility(View.GONE);
                        docListData.clear();
                        healthMatrixListAdapter.notifyDataSetChanged();
                        getSupportActionBar().setTitle(getResources().getString(R.string.select_record_to_share));
                        menu.getItem(1).setVisible(true);
                        calculate.setVisibility(View.VISIBLE);
                    }else {
                        // Leaving selection mode restores the normal title, back arrow and button
                        // text. The menu items come back only if there are categories; an empty
                        // list shows the no-records message instead.
                        showCheckbox = false;
                        healthMatrixListAdapter.notifyDataSetChanged();
                        getSupportActionBar().setTitle(getResources().getString(R.string.health_matrix));
                        homeIcon = getResources().getDrawable(R.drawable.ic_arrow_back);
                        homeIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
                        getSupportActionBar().setHomeAsUpIndicator(homeIcon);
                        if (healthMatrixModels.size() == 0){
                            menu.getItem(0).setVisible(false);
                            menu.getItem(1).setVisible(false);
                            emptyText.setVisibility(View.VISIBLE);
                            emptyText.setText(getResources().getString(R.string.you_have_no_record_yet));
                            calculate.setText(getResources().getString(R.string.health_cal));
                        }else {
                            menu.getItem(0).setVisible(true);
                            menu.getItem(1).setVisible(true);
                            calculate.setText(getResources().getString(R.string.health_cal));
                            emptyText.setVisibility(View.GONE);
                        }
                    }
                }else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the record overview for the user's language and rebuilds healthMatrixModels from its
     * recordCount array, keeping only the categories this screen lists. The loader shows until a
     * response or error arrives, and the error path only hides the loader.
     */
    private void getRecordOverview(){
        RequestQueue queue = AppImageRequest.getInstance(this).getRequestQueue();
        LanguagePreGlobalValue languagePreGlobalValue = (LanguagePreGlobalValue) getApplicationContext();
        // The language code from the application object is sent as the lang query parameter.
        String URL = appConfigClass.getRecordOverview+"?lang="+languagePreGlobalValue.getLangPreCode();
        loader.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        // Cleared before the request so a repeat call does not append duplicate rows.
        healthMatrixModels.clear();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Record Response 1", response.toString());
                loader.setVisibility(View.GONE);
                try {
                    // Each entry needs id, category and count. A missing key throws into the
                    // catch, which keeps the rows added so far but skips the empty check and the
                    // adapter refresh.
                    JSONObject jsonObject = response.getJSONObject("response");
                    JSONArray jsonArray = jsonObject.getJSONArray("recordCount");
                    if (jsonArray.length() > 0){
                        for (int i = 0 ; i< jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            // Only record categories 48 and 49 are listed on this screen
                            if (jsonObject.getString("id").equals("48") || jsonObject.getString("id").equals("49")) {
                                HealthMatrixModel healthMatrixModel = new HealthMatrixModel();
                                healthMatrixModel.setMatrixName(jsonObject.getString("category"));
                                healthMatrixModel.setMatrixCount(jsonObject.getString("count"));
                                // The id is parsed to an int so deleteRecord can compare it with
                                // the getInt values of the posted ids.
                                healthMatrixModel.setId(Integer.parseInt(jsonObject.getString("id")));
                                healthMatrixModels.add(healthMatrixModel);
                            }
                        }
                        // Categories may come back with none of ids 48 or 49; that is treated the
                        // same as an empty response.
                        if (healthMatrixModels.size() == 0){
                            emptyText.setVisibility(View.VISIBLE);
                            emptyText.setText(getResources().getString(R.string.you_have_no_record_yet));
                            menu.getItem(0).setVisible(false);
                            menu.getItem(1).setVisible(false);
                        }
                        healthMatrixListAdapter.notifyDataSetChanged();
                    }else {
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(getResources().getString(R.string.you_have_no_record_yet));
                        menu.getItem(0).setVisible(false);
                        menu.getItem(1).setVisible(false);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Record Error.Response", error.toString());
                loader.setVisibility(View.GONE);
            }
        }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer "+ AppConfigClass.loginToken);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * Posts the given body, whose ids array holds the picked record ids, to the delete endpoint
     * behind a blocking spinner. A response of 1 removes the matching categories and empties the
     * selection. Any other response only closes the spinner and leaves the list and the picks as
     * they were.
     */
    public void deleteRecord(final JSONObject data){
        // Shared request queue from the AppImageRequest singleton, the same one every request here
        // uses.
        RequestQueue queue = AppImageRequest.getInstance(this).getRequestQueue();
        String URL = appConfigClass.deleteRecordCategory;
        otpLoading = new ProgressDialog(this);
        otpLoading.setMessage(getResources().getString(R.string.common_please_wait_loading_message));
        otpLoading.setTitle(getResources().getString(R.string.deleting_your_record));
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the spinner stays up until a callback dismisses it.
        otpLoading.setCancelable(false);
        otpLoading.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Record Response", response.toString());
                otpLoading.dismiss();
                try {
                    // The ids come from the request body, so the rows removed are the ones that
                    // were posted.
                    JSONArray jsonArray = data.getJSONArray("ids");
                    // getString turns a numeric 1 into the text "1", so both a number and a string
                    // count as success.
                    if (response.getString("response").equalsIgnoreCase("1")){
                        Toast.makeText(HealthMatrixActivity.this, getResources().getString(R.string.record_delete_successfully), Toast.LENGTH_SHORT).show();
                        // For each posted id, categories with that id are taken out. For example,
                        // ids [48] against the list [48, 49] leaves [49].
                        for (int i =0;i < jsonArray.length(); i++){
                            int rId = jsonArray.getInt(i);
                            for (int j = 0; j < healthMatrixModels.size(); j++){
                                HealthMatrixModel healthMatrixModel = healthMatrixModels.get(j);
                                if (healthMatrixModel.getId() == rId){
                                    healthMatrixModels.remove(healthMatrixModel);
                                }
                            }
                        }
                        // When the last category is gone, both menu items are hidden and the
                        // no-records message is shown.
                        if (healthMatrixModels.size() == 0){
                            menu.getItem(0).setVisible(false);
                            menu.getItem(1).setVisible(false);
                            emptyText.setVisibility(View.VISIBLE);
                            emptyText.setText(getResources().getString(R.string.you_have_no_record_yet));
                        }
                        healthMatrixListAdapter.notifyDataSetChanged();
                        // Walking from the end removes every entry, since each removal only shifts
                        // the entries after it. Afterwards the adapter starts with no picks.
                        for (int i = healthMatrixListAdapter.recordIdArr.length() - 1; i >= 0; i--){
                            healthMatrixListAdapter.recordIdArr.remove(i);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    otpLoading.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Record Error.Response", error.toString());
                otpLoading.dismiss();
            }
        }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer "+ AppConfigClass.loginToken);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * Switches the screen to picking a doctor. It fetches the same overview URL, reads its doctrs
     * array into docListData and shows docList in place of the category list. The picks in
     * recordIdArr are left untouched, so shareRecord can post them once a doctor is chosen.
     */
    public void getDocList(){
        RequestQueue queue = AppImageRequest.getInstance(this).getRequestQueue();
        getSupportActionBar().setTitle(getResources().getString(R.string.select_doctor));
        // The button is hidden while a doctor is being picked. Back, a finished or failed share,
        // or a failed doctor list brings it back.
        calculate.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        // Cleared first so a repeated fetch replaces the rows rather than adding to them.
        docListData.clear();
        LanguagePreGlobalValue languagePreGlobalValue = (LanguagePreGlobalValue) getApplicationContext();
        String URL = appConfigClass.getRecordOverview+"?lang="+languagePreGlobalValue.getLangPreCode();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Doc List Response", response.toString());
                try {
                    JSONObject jsonObject = response.getJSONObject("response");
                    JSONArray jsonArray = jsonObject.getJSONArray("doctrs");
                    if (jsonArray.length() > 0){
                        for (int i =0; i < jsonArray.length(); i++){
                            JSONObject docObj = jsonArray.getJSONObject(i);
                            HashMap<String, String> docMap = new HashMap<String, String>();
                            // Each row keeps the id field under DocId and the fname field under
                            // DocName.
                            docMap.put("DocId",docObj.getString("id"));
                            docMap.put("DocName",docObj.getString("fname"));
                            docListData.add(docMap);
                        }
                        matrixList.setVisibility(View.GONE);
                        docList.setVisibility(View.VISIBLE);
                        // A new adapter is made on each successful fetch, bound to the freshly
                        // filled docListData.
                        docListAdapter = new DocListAdapter(HealthMatrixActivity.this, docListData);
                        docList.setAdapter(docListAdapter);
                    }else {
                        // With no doctors, the empty doctor list still replaces the categories and
                        // shows a message, so the up button's doctor-list branch handles going
                        // back.
                        matrixList.setVisibility(View.GONE);
                        docList.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(getResources().getString(R.string.you_have_no_doctor_mapped_message));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                // Back to share selection with the picks kept, as the back step from the doctor
                // list does, so the share can be tried again.
                getSupportActionBar().setTitle(getResources().getString(R.string.select_record_to_share));
                menu.getItem(1).setVisible(true);
                calculate.setVisibility(View.VISIBLE);
            }
        }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer "+ AppConfigClass.loginToken);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * Posts the picked ids, the chosen doctor's id and the static patient id to the share endpoint
     * behind a blocking spinner. On a success response, or on a network error, the screen returns
     * to the normal list with both menu items shown. Any other response only closes the spinner
     * and leaves the doctor list up.
     */
    public void shareRecord(String docId){
        JSONObject data = new JSONObject();
        try {
            data.put("ids",healthMatrixListAdapter.recordIdArr);
            data.put("docId",docId);
            data.put("userId",AppConfigClass.patientId);
        }catch (Exception e){
            e.printStackTrace();
        }
        RequestQueue queue = AppImageRequest.getInstance(this).getRequestQueue();
        otpLoading = new ProgressDialog(this);
        otpLoading.setMessage(getResources().getString(R.string.updating_record_data));
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpLoading.setCancelable(false);
        otpLoading.show();
        String URL = appConfigClass.shareRecordCategory;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Shared Record Response", response.toString());
                otpLoading.dismiss();
                try {
                    // Only the word success counts here, in any letter case, unlike deleteRecord's
                    // check for 1.
                    if (response.getString("response").equalsIgnoreCase("success")){
                        Toast.makeText(HealthMatrixActivity.this, getResources().getString(R.string.record_share_successfully), Toast.LENGTH_SHORT).show();
                        // The success path undoes every mode change: it shows the category list,
                        // ends selection, restores the title, arrow, button text and visibility,
                        // and shows both menu items.
                        docList.setVisibility(View.GONE);
                        matrixList.setVisibility(View.VISIBLE);
                        showCheckbox = false;
                        healthMatrixListAdapter.notifyDataSetChanged();
                        getSupportActionBar().setTitle(getResources().getString(R.string.health_matrix));
                        homeIcon = getResources().getDrawable(R.drawable.ic_arrow_back);
                        homeIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
                        getSupportActionBar().setHomeAsUpIndicator(homeIcon);
                        calculate.setText(getResources().getString(R.string.health_cal));
                        calculate.setVisibility(View.VISIBLE);
                        menu.getItem(0).setVisible(true);
                        menu.getItem(1).setVisible(true);
                        for (int i =0;i < healthMatrixListAdapter.recordIdArr.length(); i++){
                            healthMatrixListAdapter.recordIdArr.remove(i);
                        }
                        // A new empty array replaces the selection, so the next selection mode
                        // starts with nothing picked.
                        healthMatrixListAdapter.recordIdArr = new JSONArray();
                        Log.d("Record Selected List", healthMatrixListAdapter.recordIdArr.length()+"");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    otpLoading.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed share leaves the doctor list for the normal list the same way as
                // success, without the toast, and recordIdArr is left as it was.
                Log.d("Doc Error.Response", error.toString());
                otpLoading.dismiss();
                docList.setVisibility(View.GONE);
                matrixList.setVisibility(View.VISIBLE);
                showCheckbox = false;
                healthMatrixListAdapter.notifyDataSetChanged();
                getSupportActionBar().setTitle(getResources().getString(R.string.health_matrix));
                homeIcon = getResources().getDrawable(R.drawable.ic_arrow_back);
                homeIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
                getSupportActionBar().setHomeAsUpIndicator(homeIcon);
                calculate.setText(getResources().getString(R.string.health_cal));
                calculate.setVisibility(View.VISIBLE);
                menu.getItem(0).setVisible(true);
                menu.getItem(1).setVisible(true);
            }
        }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer "+ AppConfigClass.loginToken);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
        // Volley's default policy with a 20000 ms timeout, one retry and backoff 1.0. The retry's
        // timeout grows by 20000 × 1.0, so the first try waits 20 s and the retry 40 s.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
    }
}
