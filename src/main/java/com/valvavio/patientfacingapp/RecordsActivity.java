/*
 * Shows a patient's health records in two tabs: their own records grouped by category, and records
 * that doctors have shared. Users can delete their own categories or share them with a doctor.
 * Every load is a Volley request carrying a bearer token, and each reply rebuilds a list of string
 * maps shown by a RecordListAdapter or a DocListAdapter. Three values carry the screen's state:
 * selection mode in showCheckbox, the footer's current action in the footer label's text, and a
 * doctor's drill-down view in sharedState. The back button, the home arrow and the reply handlers
 * all read and reset these together. Selected ids live in recordListAdapter.recordIdArr, which the
 * delete and share requests send as their ids.
 */
package com.valvavio.patientfacingapp;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordsActivity extends AppCompatActivity {

    /**
     * recordDocList holds the doctor picker. Back and home check whether it is visible to tell
     * picking a doctor apart from picking records.
     */
    private RelativeLayout createdRecordTab, sharedRecordTab , recordDocList;
    private TextView createTabText, sharedTabText , emptyText;
    private RelativeLayout createdRecord, sharedRecord;
    private View tabHighlight1 , tabHighlight2;
    private ListView recordList, sharedRecordList , docList;
    private ProgressBar loader;
    private ImageView addIcon , shareIcon;
    private AppConfigClass appConfigClass;
    /**
     * Rows of the user's own categories, each a map with RecordCat, RecordCount, RecordCatId and
     * RecordType "1". The list is cleared on every resume and reload, and trimmed in place after a
     * successful delete.
     */
    private ArrayList<HashMap<String, String>> recordOverview;
    /**
     * sharedRecordOverview feeds the shared tab and is refilled by three loaders, with RecordType
     * "0" or "2". recordCategoryInfo is appended to only by getRecordCategoryType, with
     * RecordCatId, RecordCatName and, when a local match exists, RecordCatIcon.
     */
    public ArrayList<HashMap<String, String>> sharedRecordOverview , recordCategoryInfo;
    /**
     * recordListAdapter is created when getRecordOverview gets back its list, even an empty one,
     * or fails. The share, delete and back paths read its recordIdArr, so they depend on that load
     * having happened.
     */
    private RecordListAdapter recordListAdapter, sharedRecordListAdapter;
    boolean isScreen1;
    /**
     * True while the user is ticking records to delete or share. The adapter is notified each time
     * it flips, and back and home leave this mode before doing anything else.
     */
    public boolean showCheckbox;
    private LinearLayout tabHeader , bottomFooter;
    private TextView bottomTextView;
    private RelativeLayout addNew , bottomShare;
    /**
     * Assigned in onCreateOptionsMenu. Item 0 carries the delete icon and item 1 the share icon,
     * and the handlers reach them by these positions, so reordering the menu resource changes
     * which action they hide or show.
     */
    private Menu menu;


    private NestedScrollView bottomSheet;
    private BottomSheetBehavior mBottomSheetBehavior;

    /**
     * A scratch drawable that is reassigned each time an icon is loaded and tinted white. It holds
     * no lasting state.
     */
    private Drawable whiteIcon;

    private View bottomSeparator;
    private SharedPreferences sharedPreferences;
    private RecordCategoryBottomSheet bottomSheetDialogFragment;

    /**
     * progressBar is created once in onCreate and reused by every shareRecord call. otpLoading is
     * built fresh for each deleteRecord call.
     */
    private ProgressDialog progressBar,otpLoading ;
    private TextView bottomShareButton;

    /**
     * Rows of DocId and DocName for the doctor picker. It is emptied when the picker opens and
     * when back or home leaves it.
     */
    private ArrayList<HashMap<String,String>> docListData;
    private DocListAdapter docListAdapter;

    /**
     * Value of the "RecordAdd" extra, 0 when absent. A value of 1 opens the category sheet once
     * categories load. A value of 0 lets a chat entry start straight in share selection.
     */
    private int fromHomeMenu = 0;
    /**
     * Value of the "DocID" extra, 0 when absent. Any non-zero value starts on the shared tab via
     * getSharedDocData and stops onResume from loading the user's own records.
     */
    private int fromNotification = 0;
    /**
     * Set to 1 while the per-doctor category view from getSharedDocData is shown. In that state
     * back and home reload getSharedRecordOverview and reset it to 0 instead of finishing.
     */
    private int sharedState = 0 ;
    /**
     * The "ActivityName" extra. It is null when the caller did not set it, which is why
     * getRecordOverview checks for null before comparing.
     */
    public String chatVariable = "";

    private float x1,x2,y1,y2;
    static final int MIN_DISTANCE = 150;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_records);

        createdRecordTab = findViewById(R.id.recordCreateTab);
        sharedRecordTab = findViewById(R.id.recordSharedTab);
        recordDocList = findViewById(R.id.recordDocListLayout);
        createdRecord = findViewById(R.id.recordCreateLayout);
        sharedRecord = findViewById(R.id.recordSharedLayout);

        tabHighlight1 = findViewById(R.id.tabHighlight1);
        tabHighlight2 = findViewById(R.id.tabHighlight2);

        createTabText = findViewById(R.id.recordCreateTabTextTv);
        sharedTabText = findViewById(R.id.recordSharedTabTextTv);

        recordList = findViewById(R.id.recordCreateList);
        sharedRecordList=  findViewById(R.id.recordSharedList);
        docList = findViewById(R.id.recordDocList);
        loader = findViewById(R.id.recordListLoader);
        bottomShareButton = findViewById(R.id.recordBottomShareRecord);

        // Supplies the endpoints, the origin header, the preferences name and the local category
        // JSON. The login token and the doctor and patient ids are instead read from static
        // AppConfigClass fields.
        appConfigClass = new AppConfigClass();
        // Every list is created before any request is sent, so reply handlers and onResume can
        // clear them without null checks.
        recordOverview = new ArrayList<>();
        sharedRecordOverview = new ArrayList<>();
        recordCategoryInfo = new ArrayList<>();
        isScreen1 = true ;
        showCheckbox = false;
        docListData = new ArrayList<>();
        progressBar = new ProgressDialog(RecordsActivity.this);

        tabHeader = findViewById(R.id.tabHeader);
        bottomTextView = findViewById(R.id.recordBottomAddNewRecord);
        emptyText = findViewById(R.id.recordEmptyText);
        addIcon = findViewById(R.id.recordAddIcon);
        shareIcon = findViewById(R.id.recordShareIcon);
        sharedPreferences = getSharedPreferences(appConfigClass.appSharedPref, MODE_PRIVATE);
        addIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
        shareIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);

        bottomSeparator = findViewById(R.id.recordBottomSeparator);
        bottomShare = findViewById(R.id.recordBottomShareLayout);
        bottomFooter = findViewById(R.id.recordBottomAddNew);

        getSupportActionBar().setTitle(getResources().getString(R.string.common_record));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        whiteIcon = getResources().getDrawable(R.drawable.ic_arrow_back);
        whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(whiteIcon);

        // Both extras default to 0, so an intent without them gives the plain entry: own records
        // tab, no sheet opened automatically.
        fromHomeMenu = getIntent().getIntExtra("RecordAdd",0);
        fromNotification = getIntent().getIntExtra("DocID",0);

        // getSharedDocData starts here, before onResume runs. onResume then sees a non-zero
        // fromNotification and skips loading the user's own records, which would otherwise race on
        // the shared loader and empty text.
        if(fromNotification != 0) {
            createdRecord.setVisibility(View.GONE);
            sharedRecord.setVisibility(View.VISIBLE);
            tabHighlight1.setVisibility(View.GONE);
            tabHighlight2.setVisibility(View.VISIBLE);
            getSharedDocData();
        }
        chatVariable = getIntent().getStringExtra("ActivityName");

        // Categories are fetched once per activity instance. onResume does not repeat this
        // request.
        getRecordCategoryType();


        bottomSheet = (NestedScrollView) findViewById(R.id.bottom_sheet);
        mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        addNew = findViewById(R.id.recordBottomAddLayout);
        // The footer button has no mode field of its own. It picks its action by comparing the
        // footer label, case-insensitively, with three string resources. Whatever text the action
        // handlers last set therefore decides what a tap does.
        addNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // In normal mode the label reads add_new_record, so a tap opens a fresh category
                // bottom sheet.
                if(bottomTextView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.add_new_record))) {
                    bottomSheetDialogFragment = new RecordCategoryBottomSheet();
                    bottomSheetDialogFragment.show(getSupportFragmentManager(), "Bottom Sheet Dialog Fragment");
                }

                else if(bottomTextView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.shared_record))){

                    if(recordListAdapter.recordIdArr.length() > 0) {
                        Log.d("Select Docotor", "******");
                        getDocList();
                        // Both actions are hidden while the doctor picker is up. Back and home
                        // restore only the share item, since the user is still in share selection.
                        menu.getItem(0).setVisible(false);
                        menu.getItem(1).setVisible(false);
                    }
                    else{
                        Toast.makeText(RecordsActivity.this,getResources().getString(R.string.please_select_record_message),Toast.LENGTH_SHORT).show();
                    }
                }

                else if(bottomTextView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.common_delete_record))){

                    JSONObject object = new JSONObject();

                    try{
                        object.put("ids",recordListAdapter.recordIdArr);

                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    if(recordListAdapter.recordIdArr.length() > 0) {
                        deleteRecord(object);
                    }
                    else{
                        Toast.makeText(RecordsActivity.this,getResources().getString(R.string.please_select_record_message),Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        // Switching to the created tab shows both menu groups, drops any doctor drill-down state
        // and reloads the user's own categories from the server.
        createdRecordTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createdRecord.setVisibility(View.VISIBLE);
                sharedRecord.setVisibility(View.GONE);
                tabHighlight1.setVisibility(View.VISIBLE);
                tabHighlight2.setVisibility(View.GONE);
                menu.setGroupVisible(0,true);
                menu.setGroupVisible(1,true);
                sharedState = 0;
                bottomFooter.setVisibility(View.VISIBLE);
                getRecordOverview();
            }
        });

        // Switching to the shared tab hides the menu groups and the footer, then loads the list of
        // doctors who have shared encounters. sharedState is left as it was.
        sharedRecordTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createdRecord.setVisibility(View.GONE);
                sharedRecord.setVisibility(View.VISIBLE);
                tabHighlight1.setVisibility(View.GONE);
                tabHighlight2.setVisibility(View.VISIBLE);
                menu.setGroupVisible(0,false);
                menu.setGroupVisible(1,false);
                bottomFooter.setVisibility(View.GONE);
                getSharedRecordDocList();
            }
        });

        // This is a two-step button. The first tap enters share selection: checkboxes on, close
        // icon, delete item hidden, footer relabelled so the footer button also shares. A later
        // tap with at least one id selected opens the doctor picker.
        bottomShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!showCheckbox) {
                    showCheckbox = true;
                    recordListAdapter.notifyDataSetChanged();
                    getSupportActionBar().setTitle(getResources().getString(R.string.select_record_to_share));
                    whiteIcon = getResources().getDrawable(R.drawable.ic_close);
                    whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
                    getSupportActionBar().setHomeAsUpIndicator(whiteIcon);
                    menu.getItem(0).setVisible(false);
                    bottomTextView.setText(getResources().getString(R.string.shared_record));
                    bottomSeparator.setVisibility(View.GONE);
                    bottomShare.setVisibility(View.GONE);
                    addIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_share));
                    addIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
                }

                else {

                    if(recordListAdapter.recordIdArr.length() > 0) {
                        getDocList();
                        menu.getItem(0).setVisible(false);
                        menu.getItem(1).setVisible(false);
                    }
                    else{
                        Toast.makeText(RecordsActivity.this,getResources().getString(R.string.please_select_record_message),Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_record_view, menu);

        // Each icon is loaded and tinted white before it is attached. whiteIcon is only a holder
        // while that happens.
        whiteIcon = getResources().getDrawable(R.drawable.ic_delete);
        whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
        menu.getItem(0).setIcon(whiteIcon);

        whiteIcon = getResources().getDrawable(R.drawable.ic_share);
        whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
        menu.getItem(1).setIcon(whiteIcon);

        // The menu is kept so that later clicks and network replies can show or hide items 0 and
        // 1. Those paths need this callback to have run first.
        this.menu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();

        switch (id){

            // The first press enters delete selection and hides the share item, so only one mode
            // is active. It also relabels the footer so the footer button deletes too.
            case R.id.actionDelete:
                if(!showCheckbox) {
                    showCheckbox = true;
                    recordListAdapter.notifyDataSetChanged();
                    getSupportActionBar().setTitle(getResources().getString(R.string.select_record_to_delete));
                    whiteIcon = getResources().getDrawable(R.drawable.ic_close);
                    whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
                    getSupportActionBar().setHomeAsUpIndicator(whiteIcon);
                    menu.getItem(1).setVisible(false);
                    bottomTextView.setText(getResources().getString(R.string.common_delete_record));

                    addIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete));
                    addIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
                    bottomSeparator.setVisibility(View.GONE);
                    bottomShare.setVisibility(View.GONE);
                }

                else {

                    // The second press behaves the same as the footer's delete branch. It sends
                    // the selected ids, or shows a toast if none are ticked.
                    JSONObject object = new JSONObject();

                    try{
                        object.put("ids",recordListAdapter.recordIdArr);

                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    if(recordListAdapter.recordIdArr.length() > 0) {
                        deleteRecord(object);
                    }
                    else{
                        Toast.makeText(RecordsActivity.this,getResources().getString(R.string.please_select_record_message),Toast.LENGTH_SHORT).show();
                    }
                }
                return true;

            // The share action works like the footer share button: the first press enters
            // selection and hides delete, and a later press with a selection opens the doctor
            // picker.
            case R.id.actionShare:

                if(!showCheckbox) {
                    showCheckbox = true;
                    recordListAdapter.notifyDataSetChanged();
                    getSupportActionBar().setTitle(getResources().getString(R.string.select_record_to_share));
                    whiteIcon = getResources().getDrawable(R.drawable.ic_close);
                    whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
                    getSupportActionBar().setHomeAsUpIndicator(whiteIcon);
                    menu.getItem(0).setVisible(false);
                    bottomTextView.setText(getResources().getString(R.string.shared_record));
                    addIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_share));
                    addIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
                    bottomSeparator.setVisibility(View.GONE);
                    bottomShare.setVisibility(View.GONE);
                }

                else {

                    if(recordListAdapter.recordIdArr.length() > 0) {
                        getDocList();
                        menu.getItem(0).setVisible(false);
                        menu.getItem(1).setVisible(false);
                    }
                    else{
                        Toast.makeText(RecordsActivity.this,getResources().getString(R.string.please_select_record_message),Toast.LENGTH_SHORT).show();
                    }

                }
                return true;


            // The toolbar arrow or close icon repeats onBackPressed step for step, so both paths
            // must change together.
            case android.R.id.home:

                if(showCheckbox){
                    emptyText.setVisibility(View.GONE);
                    // From the doctor picker, this goes back to record selection rather than
                    // leaving it. The selected ids in recordIdArr are kept, and the share item
                    // comes back.
                    if (recordDocList.getVisibility() == View.VISIBLE) {
                        recordList.setVisibility(View.VISIBLE);
                        recordDocList.setVisibility(View.GONE);
                        docListData.clear();
                        recordListAdapter.notifyDataSetChanged();
                        getSupportActionBar().setTitle(getResources().getString(R.string.select_record_to_share));
                        addNew.setVisibility(View.VISIBLE);
                        tabHeader.setVisibility(View.VISIBLE);
                        menu.getItem(1).setVisible(true);
                        bottomFooter.setVisibility(View.VISIBLE);
                    }
                    else {
                        // Leaving selection restores the normal title, arrow icon, share footer
                        // and add icon. The footer label returns to add_new_record, so the footer
                        // button opens the category sheet again.
                        showCheckbox = false;
                        recordListAdapter.notifyDataSetChanged();
                        getSupportActionBar().setTitle(getResources().getString(R.string.common_record));
                        whiteIcon = getResources().getDrawable(R.drawable.ic_arrow_back);
                        whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
                        getSupportActionBar().setHomeAsUpIndicator(whiteIcon);
                        bottomSeparator.setVisibility(View.VISIBLE);
                        bottomShare.setVisibility(View.VISIBLE);

                        addIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_circle));
                        addIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);


                        // With no rows left, for example after deleting every category, both
                        // actions stay hidden and the empty message shows. Otherwise both actions
                        // come back.
                        if (recordOverview.size() == 0) {
                            menu.getItem(0).setVisible(false);
                            menu.getItem(1).setVisible(false);
                            emptyText.setVisibility(View.VISIBLE);
                            emptyText.setText(getResources().getString(R.string.you_have_no_record_yet));
                            bottomTextView.setText(getResources().getString(R.string.add_new_record));
                        }
                        else{
                            menu.getItem(0).setVisible(true);
                            menu.getItem(1).setVisible(true);
                            bottomTextView.setText(getResources().getString(R.string.add_new_record));
                            emptyText.setVisibility(View.GONE);
                        }
                    }
                }
                else{
                    // Outside selection, back first leaves a doctor's category view by reloading
                    // the shared overview. Only a second back, with sharedState at 0, closes the
                    // activity.
                    if(sharedState == 1){
                        sharedState = 0;
                        getSharedRecordOverview();
                    }
                    else {
                        finish();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back unwinds one layer at a time: from the doctor picker to record selection, from selection
     * to the normal list, from a doctor's categories to the shared overview, and only then out of
     * the activity.
     */
    @Override
    public void onBackPressed() {

        if(showCheckbox){
            emptyText.setVisibility(View.GONE);
            if (recordDocList.getVisibility() == View.VISIBLE) {
                recordList.setVisibility(View.VISIBLE);
                recordDocList.setVisibility(View.GONE);
                // Only the picker rows are dropped here. The chosen record ids survive, so the
                // user can pick a doctor again without re-ticking.
                docListData.clear();
                recordListAdapter.notifyDataSetChanged();
                getSupportActionBar().setTitle(getResources().getString(R.string.select_record_to_share));
                addNew.setVisibility(View.VISIBLE);
                tabHeader.setVisibility(View.VISIBLE);
                menu.getItem(1).setVisible(true);
                bottomFooter.setVisibility(View.VISIBLE);
            }
            else {
                showCheckbox = false;
                recordListAdapter.notifyDataSetChanged();
                getSupportActionBar().setTitle(getResources().getString(R.string.common_record));
                whiteIcon = getResources().getDrawable(R.drawable.ic_arrow_back);
                whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
                getSupportActionBar().setHomeAsUpIndicator(whiteIcon);
                bottomSeparator.setVisibility(View.VISIBLE);
                bottomShare.setVisibility(View.VISIBLE);

                addIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_circle));
                addIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);


                // The empty state is decided from recordOverview as it is now, so rows removed by
                // a delete in this session count.
                if (recordOverview.size() == 0) {
                    menu.getItem(0).setVisible(false);
                    menu.getItem(1).setVisible(false);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(getResources().getString(R.string.you_have_no_record_yet));
                    bottomTextView.setText(getResources().getString(R.string.add_new_record));
                }
                else{
                    menu.getItem(0).setVisible(true);
                    menu.getItem(1).setVisible(true);
                    bottomTextView.setText(getResources().getString(R.string.add_new_record));
                    emptyText.setVisibility(View.GONE);
                }
            }
        }
        else{
            // sharedState is reset before the reload, so the next back press finishes the activity
            // unless a doctor view is opened again.
            if(sharedState == 1){
                sharedState = 0;
                getSharedRecordOverview();
            }
            else {
                finish();
            }
        }

    }

    /**
     * Runs after onCreate and on every return to this screen. It empties the own-records list
     * straight away so stale rows are not shown while the reload runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("On Resume" , "@@@@@@@@@@@@@@@@@");
        recordOverview.clear();
        if(recordListAdapter != null){
            recordListAdapter.notifyDataSetChanged();
        }
        // Any category sheet held from an earlier show is dismissed, so returning from a record
        // screen does not leave it open.
        if(bottomSheetDialogFragment != null){
            bottomSheetDialogFragment.dismiss();
        }

        // The user's own records are reloaded only for a normal entry with the created tab
        // showing. A notification entry or an open shared tab keeps its own data.
        if(fromNotification == 0 && sharedRecord.getVisibility() != View.VISIBLE) {
            getRecordOverview();
        }
    }

    /**
     * Loads the user's category counts and rebuilds the created-records list. Every reply path,
     * including an empty list or a network error, ends with a new recordListAdapter over
     * recordOverview, which the selection and delete paths rely on.
     */
    private void getRecordOverview() {
        // Each call builds its own request queue, as every request method here does.
        RequestQueue queue = Volley.newRequestQueue(RecordsActivity.this);
        LanguagePreGlobalValue preGlobalValue = (LanguagePreGlobalValue) getApplicationContext();
        // The language code from the application object is added as the lang query parameter, so
        // category names come back in the user's language.
        String URL = appConfigClass.getRecordOverview + "?lang="+preGlobalValue.getLangPreCode();
        loader.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        // The list is cleared before sending, so the old rows vanish while the loader spins. A
        // reply then starts from an empty list.
        recordOverview.clear();
        if(recordListAdapter != null){
            recordListAdapter.notifyDataSetChanged();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Record Response 1", response.toString());
                loader.setVisibility(View.GONE);
                try {
                    JSONObject jsonResponse = response.getJSONObject("response");
                    // Rows come from response.recordCount, each giving category, count and id. The
                    // id is stored as RecordCatId, which deleteRecord later matches against the
                    // selected ids.
                    JSONArray jsonArray = jsonResponse.getJSONArray("recordCount");


                    if(jsonArray.length() > 0) {
                        // A reply to an earlier, overlapping reload may have filled the list already.
                        recordOverview.clear();
                        for (int x = 0; x < jsonArray.length(); x++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(x);
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("RecordCat", jsonObject.getString("category"));
                            map.put("RecordCount", jsonObject.getString("count"));
                            map.put("RecordCatId", jsonObject.getString("id"));
                            map.put("RecordType","1");
                            recordOverview.add(map);
                        }
                        // A new adapter is set on each successful load, which replaces any earlier
                        // adapter and its selection array.
                        recordListAdapter = new RecordListAdapter(RecordsActivity.this, recordOverview);
                        recordList.setAdapter(recordListAdapter);
                        // With rows present, both delete and share become available.
                        menu.getItem(0).setVisible(true);
                        menu.getItem(1).setVisible(true);

                        // Opened from a chat to pick records: start directly in share selection mode
                        if(chatVariable!= null && chatVariable.equalsIgnoreCase("ChatViewActivity")){

                            // A chat entry that did not come from the home menu turns on
                            // checkboxes and the close icon as soon as data is there, so the user
                            // can pick records at once.
                            if(fromHomeMenu == 0) {
                                showCheckbox = true;
                                recordListAdapter.notifyDataSetChanged();
                                getSupportActionBar().setTitle(getResources().getString(R.string.select_record_to_share));
                                whiteIcon = getResources().getDrawable(R.drawable.ic_close);
                                whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
                                getSupportActionBar().setHomeAsUpIndicator(whiteIcon);
                            }
                        }
                    }
                    else{
                        // An empty reply still gets an adapter, so later share or delete taps can
                        // read an empty recordIdArr. The screen shows the no-records message and
                        // hides both actions.
                        recordListAdapter = new RecordListAdapter(RecordsActivity.this, recordOverview);
                        recordList.setAdapter(recordListAdapter);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(getResources().getString(R.string.you_have_no_record_yet));
                        menu.getItem(0).setVisible(false);
                        menu.getItem(1).setVisible(false);
                    }



                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Record Error.Response", error.toString());
                loader.setVisibility(View.GONE);
                // As with an empty reply, the footer share then works on an empty list.
                recordListAdapter = new RecordListAdapter(RecordsActivity.this, recordOverview);
                recordList.setAdapter(recordListAdapter);
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * Reloads the shared tab's overview of doctors who shared records. Back and home use it to
     * return from a doctor's category view. Unlike the other loaders, its URL carries no language
     * parameter.
     */
    private void getSharedRecordOverview() {
        RequestQueue queue = Volley.newRequestQueue(RecordsActivity.this);
        String URL = appConfigClass.getSharedRecordOverview;
        loader.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        sharedRecordOverview.clear();
        if (sharedRecordListAdapter != null) {
            sharedRecordListAdapter.notifyDataSetChanged();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Record Response", response.toString());
                loader.setVisibility(View.GONE);
                try {
                    // Here the response field is itself an array, one entry per doctor. The
                    // doctor's fname becomes the row title and record_count becomes the count.
                    JSONArray jsonResponse = response.getJSONArray("response");

                    if(jsonResponse.length() > 0) {
                        sharedRecordOverview.clear();
                        for (int x = 0; x < jsonResponse.length(); x++) {

                            JSONObject jsonObject = jsonResponse.getJSONObject(x);
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("RecordCat", jsonObject.getString("fname"));
                            map.put("RecordCatId", jsonObject.getString("id"));
                            map.put("RecordCount",jsonObject.getString("record_count"));
                            // RecordType "0" marks a per-doctor row, as opposed to "1" for the
                            // user's own categories and "2" for categories within one doctor's
                            // share.
                            map.put("RecordType","0");
                            sharedRecordOverview.add(map);
                        }
                        sharedRecordListAdapter = new RecordListAdapter(RecordsActivity.this, sharedRecordOverview);
                        sharedRecordList.setAdapter(sharedRecordListAdapter);
                    }
                    else{
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(getResources().getString(R.string.no_record_hasbeen_share_with_you));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // A failed request only hides the loader. The list stays empty, and no message is
            // shown.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Record Error.Response", error.toString());
                loader.setVisibility(View.GONE);
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * Loads the categories of records shared by one doctor and marks the screen as being in that
     * doctor's view. The doctor and patient ids come from static AppConfigClass fields, not from
     * the DocID extra, so they must be set before this runs.
     */
    public void getSharedDocData(){

        RequestQueue queue = Volley.newRequestQueue(RecordsActivity.this);
        String URL = appConfigClass.getSharedDocRecordList + "?doctorId="+AppConfigClass.doctorId+"&patientId="+AppConfigClass.patientId;

        // sharedState is set before the request goes out, so back reloads the overview even if
        // this load fails or is still pending.
        sharedState = 1;
        sharedRecordOverview.clear();
        if (sharedRecordListAdapter != null) {
            sharedRecordListAdapter.notifyDataSetChanged();
        }
        loader.setVisibility(View.VISIBLE);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Record Response", response.toString());
                loader.setVisibility(View.GONE);
                try {
                    JSONArray jsonResponse = response.getJSONArray("response");
                    // The list is cleared again on arrival, so only this reply's rows remain.
                    sharedRecordOverview.clear();


                    for (int x = 0; x < jsonResponse.length(); x++) {

                        JSONObject jsonObject = jsonResponse.getJSONObject(x);
                        HashMap<String, String> map = new HashMap<String, String>();

                        // The category name is compared exactly, case-sensitively, with
                        // "Consultation Notes". That row gets the fixed id "cn" instead of the
                        // category field, so its category field is never read.
                        if (!jsonObject.getString("name").equals("Consultation Notes")) {
                            map.put("RecordCat", jsonObject.getString("name"));
                            map.put("RecordCatId", jsonObject.getString("category"));
                            map.put("RecordCount",jsonObject.getString("count"));
                            map.put("RecordType","2");
                            sharedRecordOverview.add(map);
                        }
                        else{
                            map.put("RecordCat", jsonObject.getString("name"));
                            map.put("RecordCount",jsonObject.getString("count"));
                            map.put("RecordCatId","cn");
                            map.put("RecordType","2");
                            sharedRecordOverview.add(map);
                        }
                    }
                    // The adapter is rebuilt even when the array is empty. This path sets no
                    // empty-state text.
                    sharedRecordListAdapter = new RecordListAdapter(RecordsActivity.this, sharedRecordOverview);
                    sharedRecordList.setAdapter(sharedRecordListAdapter);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // On error the loader is hidden and sharedState stays 1, so back still returns to the
            // overview.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Record Error.Response", error.toString());
                loader.setVisibility(View.GONE);
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * Builds recordCategoryInfo by joining the server's category list with the app's local
     * category JSON, which supplies icons. For a home-menu entry it then opens the category sheet.
     */
    private void getRecordCategoryType() {
        RequestQueue queue = Volley.newRequestQueue(RecordsActivity.this);
        LanguagePreGlobalValue preGlobalValue = (LanguagePreGlobalValue) getApplicationContext();
        String URL = appConfigClass.getRecordCategoryTypes + "?lang="+preGlobalValue.getLangPreCode();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Record Response", response.toString());
                try {

                    // The local JSON is parsed for each reply. If it cannot be parsed, nothing is
                    // added and the sheet does not open.
                    JSONObject catList = new JSONObject(appConfigClass.recordCategoryJSON);
                    JSONArray catArray = catList.getJSONArray("recordcatlist");

                    JSONArray jsonArray = response.getJSONArray("response");
                    for (int x = 0; x < jsonArray.length(); x++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(x);
                        Log.d("Category Name",jsonObject.getString("name"));
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("RecordCatId", jsonObject.getString("category"));
                        map.put("RecordCatName", jsonObject.getString("name"));

                        // Attach the local icon for this category
                        for(int z = 0; z < catArray.length(); z++){
                            JSONObject jsonObjectCat = catArray.getJSONObject(z);
                            if(jsonObjectCat.getString("categoryId").equalsIgnoreCase(jsonObject.getString("category"))){
                                map.put("RecordCatIcon", jsonObjectCat.getString("icon"));
                            }
                        }
                        // Rows are appended without clearing first. onCreate is this private
                        // method's only caller, so each activity instance fills the list once.
                        recordCategoryInfo.add(map);

                    }
                    // Opening the sheet here rather than in onCreate means it appears only after
                    // recordCategoryInfo has been filled. If the request fails, it never opens
                    // automatically.
                    if(fromHomeMenu==1){
                        bottomSheetDialogFragment = new RecordCategoryBottomSheet();
                        bottomSheetDialogFragment.show(getSupportFragmentManager(), "Bottom Sheet Dialog Fragment");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Record Error.Response", error.toString());
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " +AppConfigClass.loginToken);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * Posts the selected ids to delete them. On a "1" reply it removes the matching rows locally
     * instead of reloading, then empties the selection. A non-modal wait is not possible here: the
     * dialog is not cancelable until a reply or an error arrives.
     */
    public void deleteRecord(final JSONObject deleteRecord) {
        RequestQueue queue = Volley.newRequestQueue(RecordsActivity.this);
        String URL = appConfigClass.deleteRecordCategory;
        otpLoading = new ProgressDialog(RecordsActivity.this);
        otpLoading.setMessage(getResources().getString(R.string.common_please_wait_loading_message));
        otpLoading.setTitle(getResources().getString(R.string.deleting_your_record));
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpLoading.setCancelable(false);
        otpLoading.show();

        // The same JSONObject is both the request body and, after the reply, the source of the ids
        // removed from the list. Local removals therefore match exactly what was sent.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, deleteRecord, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Record Response", response.toString());
                otpLoading.dismiss();
                try {
                    JSONArray recordIds = deleteRecord.getJSONArray("ids");

                    // Any response value other than "1" (compared case-insensitively) makes no
                    // local change and shows no toast. A missing response field throws into the
                    // catch.
                    if(response.getString("response").equalsIgnoreCase("1")){
                        Toast.makeText(RecordsActivity.this,getResources().getString(R.string.record_delete_successfully),Toast.LENGTH_SHORT).show();
                        for(int x = 0; x < recordIds.length(); x++) {
                            // Ids are compared as text with each row's id, so a numeric id of 12
                            // is looked for as "12".
                            String deletedRecordId = Integer.toString(recordIds.getInt(x));

                            // Each id is checked against every row, and z is stepped back after a
                            // removal so the row that moves into slot z is checked too. With ids
                            // [12, 15] and rows "12", "7", "15", the list ends as just "7".
                            for (int z = 0; z < recordOverview.size(); z++) {
                                HashMap<String, String> map = recordOverview.get(z);
                                if (deletedRecordId.equals(map.get("RecordCatId"))) {
                                    recordOverview.remove(map);
                                    z--;
                                }
                            }
                        }

                        // Once the last row is gone, both actions are hidden and the no-records
                        // message shows. The activity stays in delete selection until back or home
                        // is pressed.
                        if(recordOverview.size() == 0){
                            menu.getItem(0).setVisible(false);
                            menu.getItem(1).setVisible(false);
                            emptyText.setVisibility(View.VISIBLE);
                            emptyText.setText(getResources().getString(R.string.you_have_no_record_yet));
                        }
                        recordListAdapter.notifyDataSetChanged();
                        // The selection array is emptied from its last index down, so each
                        // remove(z) still points at an existing element. Anything ticked before
                        // the delete is not carried into the next action.
                        for (int z = recordListAdapter.recordIdArr.length() - 1; z >= 0; z--) {
                            recordListAdapter.recordIdArr.remove(z);
                        }
                    }
                } catch (Exception e) {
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
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " +AppConfigClass.loginToken);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * Sends the selected record ids, the given doctor id and the patient id to the share endpoint.
     * On "success" it returns the screen to normal mode with nothing selected.
     */
    public void shareRecord(String docId){

        // The body has the form {"ids": [...], "docId": docId, "userId": patientId}. A failure
        // while building it is only logged, and the request is still sent.
        JSONObject object = new JSONObject();
        try{
            object.put("ids",recordListAdapter.recordIdArr);
            object.put("docId",docId);
            object.put("userId", AppConfigClass.patientId);

        }catch(Exception e){
            e.printStackTrace();
        }
        RequestQueue queue = Volley.newRequestQueue(RecordsActivity.this);
        // The single progressBar dialog is reused, so its message and style are set again on each
        // call before it is shown.
        progressBar.setMessage(getResources().getString(R.string.updating_record_data));
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setCancelable(false);
        progressBar.show();
        String URL = appConfigClass.shareRecordCategory;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Shared Record Response", response.toString());
                progressBar.dismiss();
                try {
                    // Only the text "success", compared case-insensitively, resets the screen. Any
                    // other reply just closes the dialog, leaving the doctor picker and selection
                    // as they were.
                    if(response.getString("response").equalsIgnoreCase("success")){
                        Toast.makeText(RecordsActivity.this,getResources().getString(R.string.record_share_successfully),Toast.LENGTH_SHORT).show();

                            recordDocList.setVisibility(View.GONE);
                            recordList.setVisibility(View.VISIBLE);
                            showCheckbox = false;
                            recordListAdapter.notifyDataSetChanged();
                            getSupportActionBar().setTitle(getResources().getString(R.string.common_record));
                            whiteIcon = getResources().getDrawable(R.drawable.ic_arrow_back);
                            whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
                            getSupportActionBar().setHomeAsUpIndicator(whiteIcon);
                            bottomTextView.setText(getResources().getString(R.string.add_new_record));
                            bottomFooter.setVisibility(View.VISIBLE);
                            addNew.setVisibility(View.VISIBLE);
                            tabHeader.setVisibility(View.VISIBLE);
                            // Both actions are shown again without checking whether recordOverview
                            // has rows.
                            menu.getItem(0).setVisible(true);
                            menu.getItem(1).setVisible(true);
                            bottomSeparator.setVisibility(View.VISIBLE);
                            bottomShare.setVisibility(View.VISIBLE);

                            addIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_circle));
                            addIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);

                            for (int x = 0; x < recordListAdapter.recordIdArr.length(); x++) {
                                recordListAdapter.recordIdArr.remove(x);
                            }
                            // Replacing recordIdArr with a new empty JSONArray makes sure nothing
                            // stays selected after a share, whatever the loop above removed.
                            recordListAdapter.recordIdArr = new JSONArray();
                            Log.d("Record Selected List",Integer.toString(recordListAdapter.recordIdArr.length()));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progressBar.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            // On a network error the dialog closes, the record list replaces the picker, and
            // selection mode ends with the arrow icon back.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                progressBar.dismiss();
                recordDocList.setVisibility(View.GONE);
                recordList.setVisibility(View.VISIBLE);
                showCheckbox = false;
                recordListAdapter.notifyDataSetChanged();
                getSupportActionBar().setTitle(getResources().getString(R.string.common_record));
                whiteIcon = getResources().getDrawable(R.drawable.ic_arrow_back);
                whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
                getSupportActionBar().setHomeAsUpIndicator(whiteIcon);
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };

        queue.add(jsonObjectRequest);

        // The policy sets a 20 000 ms timeout and one retry, with a backoff multiplier of 1.0, so
        // the retry also waits 20 s.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000,1,1.0f));
    }


    /**
     * Opens the doctor picker for sharing. The add button, tab header, footer and empty text are
     * hidden at once. The record list is swapped for the picker only when the reply arrives.
     */
    public void getDocList() {
        RequestQueue queue = Volley.newRequestQueue(RecordsActivity.this);
        getSupportActionBar().setTitle(getResources().getString(R.string.select_doctor));
        addNew.setVisibility(View.GONE);
        tabHeader.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        docListData.clear();
        bottomFooter.setVisibility(View.GONE);
        LanguagePreGlobalValue preGlobalValue = (LanguagePreGlobalValue) getApplicationContext();
        // This is the same endpoint as getRecordOverview, but here only the response's doctrs
        // array is read. Each doctor's id and fname become a picker row.
        String URL = appConfigClass.getRecordOverview + "?lang="+preGlobalValue.getLangPreCode();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Doc List Response", response.toString());
                try {

                    JSONObject jsonObject = response.getJSONObject("response");

                    JSONArray doctorList = jsonObject.getJSONArray("doctrs");


                    // Both branches, and a failure, swap the record list for the doctor list.
                    // That way back still returns to selection even when no doctor is shown.
                    if (doctorList.length() > 0) {


                        for (int x = 0; x < doctorList.length(); x++) {

                            JSONObject docObject = doctorList.getJSONObject(x);

                            HashMap<String, String> docMap = new HashMap<>();
                            docMap.put("DocId", docObject.getString("id"));
                            docMap.put("DocName", docObject.getString("fname"));

                            docListData.add(docMap);

                        }
                        recordList.setVisibility(View.GONE);
                        recordDocList.setVisibility(View.VISIBLE);


                        docListAdapter = new DocListAdapter(RecordsActivity.this, docListData);
                        docList.setAdapter(docListAdapter);
                    } else {
                        recordList.setVisibility(View.GONE);
                        recordDocList.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(getResources().getString(R.string.you_have_no_doctor_mapped_message));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse and network failures also swap in the picker area, so back and home
                    // still see it visible and return to record selection.
                    recordList.setVisibility(View.GONE);
                    recordDocList.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                recordList.setVisibility(View.GONE);
                recordDocList.setVisibility(View.VISIBLE);
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }


    /**
     * Fills the shared tab with doctors who have shared encounters. Each row is titled with the
     * doctor's fname, keyed by the doctor's id and counted by encounter_count. The shared tab
     * click calls this method.
     */
    private void getSharedRecordDocList() {
        RequestQueue queue = Volley.newRequestQueue(RecordsActivity.this);
        LanguagePreGlobalValue preGlobalValue = (LanguagePreGlobalValue) getApplicationContext();
        String URL = appConfigClass.getEncounterDocList + "?lang="+preGlobalValue.getLangPreCode();
        loader.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        sharedRecordOverview.clear();
        if (sharedRecordListAdapter != null) {
            sharedRecordListAdapter.notifyDataSetChanged();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Record Response", response.toString());
                loader.setVisibility(View.GONE);
                try {
                    JSONArray jsonResponse = response.getJSONArray("response");

                    if(jsonResponse.length() > 0) {
                        sharedRecordOverview.clear();
                        for (int x = 0; x < jsonResponse.length(); x++) {

                            JSONObject jsonObject = jsonResponse.getJSONObject(x);
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("RecordCount",jsonObject.getString("encounter_count"));
                            // These rows use RecordType "0", the same as the rows from
                            // getSharedRecordOverview.
                            map.put("RecordType","0");

                            // Name and id come from the nested doctor_info object. A row without
                            // it throws, ending the loop and showing the empty message from the
                            // catch.
                            JSONObject docInfo = jsonObject.getJSONObject("doctor_info");
                            map.put("RecordCat", docInfo.getString("fname"));
                            map.put("RecordCatId", docInfo.getString("id"));

                            sharedRecordOverview.add(map);
                        }
                        sharedRecordListAdapter = new RecordListAdapter(RecordsActivity.this, sharedRecordOverview);
                        sharedRecordList.setAdapter(sharedRecordListAdapter);
                    }
                    else{
                        // An empty array, a parse failure or a network error all end in the same
                        // no-shared-records message. The user sees one state whatever went wrong.
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(getResources().getString(R.string.no_record_hasbeen_share_with_you));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(getResources().getString(R.string.no_record_hasbeen_share_with_you));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Record Error.Response", error.toString());
                loader.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(getResources().getString(R.string.no_record_hasbeen_share_with_you));
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);

    }
}
