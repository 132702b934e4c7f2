/*
 * Shows the signed-in patient's appointments as a paged list with active and past tabs, a search
 * box and filters, plus a detail panel where an appointment can be cancelled, rescheduled into a
 * free slot, or joined by video. Every list load goes through getAppointmentList, which turns the
 * current duration, consult, type, tab and page values into a GET query and appends one map of
 * display strings per appointment to appointmentList, the list the adapter draws from. Tabs,
 * refresh, search, filter and reschedule reset paging before calling it, and the load-more footer
 * advances it. Reschedule state builds up over several calls: the reschedule button stores appId
 * and prodId in rescheduleParam and fetches slots through getSlots, a picked date refetches them
 * through setDate, and the confirm button adds startSlot and endSlot before rescheduleAppointment
 * posts the object. Most requests send a bearer token from AppConfigClass.loginToken, but getSlots
 * sends only the content type and App-Origin headers.
 */
package com.valvavio.patientfacingapp;

import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnDateSetListener so a date picker dialog can hand the chosen day back to onDateSet;
 * DatePickerFragment below casts its hosting activity to this interface, and that cast only works
 * for a host that implements it.
 */
public class AppointmentActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    private AppointmentListAdapter appointmentListAdapter;
    private AppConfigClass appConfigClass;
    private ProgressBar loader;
    private LinearLayout emptyViewLayout;
    private SwipeRefreshLayout swipeContainer;
    private ListView appointmentListView;
    private FloatingActionButton bookAppt;
    /**
     * Body of the reschedule POST. The reschedule button replaces it with a new object holding
     * appId and prodId, and the confirm button then adds startSlot and endSlot, so the two clicks
     * must happen in that order for the body to hold all four keys.
     */
    public JSONObject rescheduleParam;
    private ProgressDialog loadingPop;
    private TextView currentDate, emptyText, ruleText;
    /**
     * Filter dialog buttons, assigned only when openFilter inflates its layout;
     * resetFilterRadioLayout and setFilter dereference them, so they can run only after openFilter
     * has filled these fields.
     */
    private RadioButton all, today, week, month, clinic, video, apptAll, apptRoutine,apptFollow, apptProcedure, apptOther;
    private ImageView closeBookSlot;
    private NestedScrollView bottomSheet;
    private RelativeLayout activeTab, pastTab, appointDetailLayout;
    private SharedPreferences sharedPreferences;
    private BottomSheetBehavior bottomSheetBehavior;
    private BookSlotGridAdapter bookSlotGridAdapter;
    /**
     * Rows behind the list adapter, one map of display strings per appointment under keys such as
     * ApptDocName, ApptId, ApptType, ApptDate and ApptTime. The adapter is built on this same
     * instance, and this class only clears and refills it in place, so every change must be
     * followed by notifyDataSetChanged or a new setAdapter.
     */
    public ArrayList<HashMap<String, String>> appointmentList;
    /**
     * Current filter values reused by reloads. durationFilter and consultFilter hold the text of
     * the chosen radio button, with "All" meaning no filter; apptTypeFilter holds button text
     * while the dialog is open and becomes a code from "0" to "4" when the filter is applied.
     */
    public String durationFilter = "All", consultFilter = "All", apptTypeFilter = "All";
    /**
     * activePastFilter is sent as the type parameter and is either "active" or "past". slotSaasID
     * keeps the id handed to getSlots for the appointment being rescheduled so a newly picked day
     * can refetch, and dateStr is the yyyy-MM-dd HH:mm:ss lower bound sent as from in slot
     * queries.
     */
    public String activePastFilter = "active", slotSaasID = "",dateStr = "";
    /**
     * cancelTimeLimit is overwritten from timelimit.cancellation_time on every parsed list
     * response. pageNumber is 1-based; tabs, refresh and a successful reschedule set it back to 1,
     * and the load-more footer sets it to the page after the one just received.
     */
    public int cancelTimeLimit = 0, pageNumber = 1;
    private boolean hasMore = true;
    /**
     * Set by a submitted search and cleared when the search text becomes empty; it only chooses
     * which message the empty view shows when a load returns no rows.
     */
    public boolean isFilterApplied = false;
    private GridView bookSlotGrid;
    private LinearLayout bookSlotLayout, tabLayout, rulesLayout;
    /**
     * Parallel lists of slot start and end times as HH:mm, where the same index describes one
     * slot. The grid adapter receives these instances in onCreate, so they are cleared and
     * appended to rather than reassigned.
     */
    private ArrayList<String> slotTimeArr, slotEndTimeArr;
    private ProgressBar slotLoader, ruleLoader;
    private Button confirmReschedule, btnLoadMore;
    private AppDatabaseManager appDatabaseManager;
    /**
     * Patient id sent as id in list queries. A value of 0 means the stored user has no id yet,
     * which makes onCreate look the patient up through getPatientDetails before the first load.
     */
    private int userID;
    /**
     * True when this activity is the only one in its task; back and up then start MainActivity
     * before finishing, so finishing does not leave the task without a screen.
     */
    private boolean isLastActivity = false;
    /**
     * Doctor id of the latest slot fetch, kept so setDate can ask for another day's slots of the
     * same doctor without being passed it again.
     */
    private String currentDocId;
    /**
     * Options menu, stored so group 0 can be hidden while the detail panel is shown and shown
     * again when it closes; it stays null until onCreateOptionsMenu has run.
     */
    private Menu menu;
    private View activeTabBottom, pastTabBottom;
    private AlertDialog filterDialog;
    private SearchView searchView;

    /**
     * Wires every view and listener, seeds the slot search with the current time, and starts the
     * first load, or first a patient lookup when no user id is stored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment);

        getSupportActionBar().setTitle(getResources().getString(R.string.actionbar_my_appointment));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tints the up arrow white; SRC_IN keeps the drawable's shape and replaces its colours.
        Drawable actionBarArrow = getResources().getDrawable( R.drawable.ic_arrow_back);
        actionBarArrow.setColorFilter( Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN );
        getSupportActionBar().setHomeAsUpIndicator( actionBarArrow );

        // Decides whether this activity opened as the only screen in its task. getRunningTasks
        // lists the most recent task first, so entry 0 is the task in front; a single activity
        // whose top class is this one sets isLastActivity.
        ActivityManager mngr = (ActivityManager) getSystemService( ACTIVITY_SERVICE );

        if (mngr != null) {
            List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(10);

            if(taskList.get(0).numActivities == 1 &&
                    taskList.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
                isLastActivity = true;
            }
        }

        activeTab = (RelativeLayout)findViewById(R.id.appointActiveTab);
        pastTab = (RelativeLayout)findViewById(R.id.appointPastTab);
        activeTabBottom = findViewById(R.id.appointTabActiveBottom);
        pastTabBottom = findViewById(R.id.appointTabPastBottom);

        appointmentListView = (ListView)findViewById(R.id.appointmentList);
        currentDate = (TextView)findViewById(R.id.bookCurrentDateTv);
        closeBookSlot = (ImageView)findViewById(R.id.appointCloseBookSlot);
        bookSlotLayout = (LinearLayout)findViewById(R.id.appointBookSlotView);
        confirmReschedule = (Button)findViewById(R.id.appointRescheduleBtn);
        // Created before the adapters below so that the list adapter and this activity share one
        // list object.
        appointmentList = new ArrayList<HashMap<String, String>>();
        appConfigClass = new AppConfigClass();

        //Set the starting slots
        slotTimeArr = new ArrayList<String>();
        slotEndTimeArr = new ArrayList<String>();

        // Private preferences file named by appConfigClass.appSharedPref; the book button reads
        // two stored ints from it.
        sharedPreferences = getSharedPreferences(appConfigClass.appSharedPref , MODE_PRIVATE);

        bookSlotGrid = (GridView)findViewById(R.id.bookslotGridView);
        // The grid adapter keeps references to both slot lists. getSlots fills them and notifies
        // the adapter, and the confirm button reads the tapped slot back from the adapter's
        // selectedSlot and selectedEndSlot fields.
        bookSlotGridAdapter = new BookSlotGridAdapter(this, slotTimeArr, slotEndTimeArr);
        bookSlotGrid.setAdapter(bookSlotGridAdapter);

        bottomSheet = (NestedScrollView)findViewById(R.id.bottom_sheet);
        // Collapsed with a peek height of 0, so no part of the sheet is visible until its state is
        // changed elsewhere.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setPeekHeight(0);
        rescheduleParam = new JSONObject();
        appDatabaseManager = new AppDatabaseManager(this);
        emptyViewLayout = (LinearLayout)findViewById(R.id.appointEmptyViewLayout);
        swipeContainer = (SwipeRefreshLayout)findViewById(R.id.appointmentSwipeContainer);
        appointDetailLayout = (RelativeLayout)findViewById(R.id.appointDetailLayout);
        tabLayout = (LinearLayout)findViewById(R.id.appointTab);
        rulesLayout = (LinearLayout)findViewById(R.id.appointDetailRulesLayout);
        bookAppt = (FloatingActionButton)findViewById(R.id.appointBookApptFab);
        loader = (ProgressBar)findViewById(R.id.appointLoader);
        // Shown from the start because a load begins further down; each list response and each
        // list error hides it.
        loader.setVisibility(View.VISIBLE);
        emptyText = (TextView)findViewById(R.id.appointEmptyText);
        slotLoader = (ProgressBar)findViewById(R.id.appointBookSlotLoader);
        ruleLoader = (ProgressBar)findViewById(R.id.appointRuleLoader);

        appointmentListAdapter = new AppointmentListAdapter(AppointmentActivity.this, appointmentList);

        // Takes the first stored user row; its id decides between loading appointments at once and
        // fetching the patient first.
        AppUserManager currentUser = appDatabaseManager.getUserData().get(0);
        userID = currentUser.getUserId();

        // When the id is known, the first load asks for page 1 of ten rows with duration and mode
        // "All", no search text, appointment type "0" for every type, and the current tab.
        if(userID == 0) {
            // Fetch the patient first if the user ID is not stored locally
            getPatientDetails();
        } else {
            //Get Appointment data
            getAppointmentList("All", "All", "", ""+pageNumber, "10", activePastFilter, "0", Integer.toString(userID));
        }

        // Switches to upcoming appointments: moves the underline, drops the load-more footer,
        // empties the list and redraws at once so old rows vanish while the request runs, then
        // loads page 1 with duration and mode "All" and type "0". The stored filter fields keep
        // their values, so a later pull-to-refresh sends them again.
        activeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeTabBottom.setVisibility(View.VISIBLE);
                pastTabBottom.setVisibility(View.INVISIBLE);
                // Removed the Load more view
                if(btnLoadMore != null && btnLoadMore.getParent() != null){
                    appointmentListView.removeFooterView(btnLoadMore);
                }

                //Repopulate the listview
                pageNumber = 1;
                appointmentList.clear();
                if(appointmentListAdapter != null) {
                    appointmentListAdapter.notifyDataSetChanged();
                }

                loader.setVisibility(View.VISIBLE);

                activePastFilter = "active";
                getAppointmentList("All", "All", "", ""+pageNumber, "10", activePastFilter, "0", Integer.toString(userID));
            }
        });

        // Same reset as the active tab, but loads past appointments by sending "past" as the type.
        pastTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeTabBottom.setVisibility(View.INVISIBLE);
                pastTabBottom.setVisibility(View.VISIBLE);
                // Removed the Load more view
                if(btnLoadMore != null && btnLoadMore.getParent() != null){
                    appointmentListView.removeFooterView(btnLoadMore);
                }

                //Repopulate the listview
                pageNumber = 1;
                appointmentList.clear();
                if(appointmentListAdapter != null) {
                    appointmentListAdapter.notifyDataSetChanged();
                }

                loader.setVisibility(View.VISIBLE);

                activePastFilter = "past";
                getAppointmentList("All", "All", "", ""+pageNumber, "10", activePastFilter, "0", Integer.toString(userID));
            }
        });

        // Seeds the slot search with the current moment: dateStr uses the server format yyyy-MM-dd
        // HH:mm:ss, while the label shows the day in the device's medium date style.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateStr = df.format(c.getTime());
        Log.d("Current Data", dateStr);
        DateFormat dateInstance = DateFormat.getDateInstance(DateFormat.MEDIUM);
        currentDate.setText(dateInstance.format(c.getTime()));

        // Tapping the date label opens the date picker so another day's slots can be chosen.
        currentDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker(view);
            }
        });

        // Closes the slot panel and resets it: date back to now and no slot selected, so the next
        // reschedule starts without a leftover choice.
        closeBookSlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bookSlotLayout.setVisibility(View.GONE);

                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateStr = df.format(c.getTime());
                Log.d("Current Data", dateStr);
                DateFormat dateInstance = DateFormat.getDateInstance(DateFormat.MEDIUM);
                currentDate.setText(dateInstance.format(c.getTime()));
                bookSlotGridAdapter.selectedSlot = "";
                bookSlotGridAdapter.selectedEndSlot = "";
            }
        });

        // Builds the new start and end times from the shown day and the grid's selection, then
        // sends the reschedule. An empty selectedSlot means no slot was tapped, and only a toast
        // appears.
        confirmReschedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (!bookSlotGridAdapter.selectedSlot.equalsIgnoreCase("")) {

                        // The label is parsed with the MMM dd, yyyy pattern that getSlots writes
                        // into it; text in any other form throws and is caught below, so no
                        // request is sent. The day is then rewritten as yyyy-MM-dd for the server.
                        SimpleDateFormat format1 = new SimpleDateFormat("MMM dd, yyyy");
                        Date date1 = format1.parse(currentDate.getText().toString());
                        SimpleDateFormat postDate = new SimpleDateFormat("yyyy-MM-dd");
                        String newDateStr = postDate.format(date1);

                        // Slots are stored as HH:mm, so ":00" completes the seconds; a selected
                        // 14:30 gives startSlot as the day followed by " 14:30:00".
                        String startSlot = newDateStr+" "+bookSlotGridAdapter.selectedSlot+":00";

                        SimpleDateFormat format2 = new SimpleDateFormat("MMM dd, yyyy");
                        Date date2 = format2.parse(currentDate.getText().toString());
                        SimpleDateFormat endDate = new SimpleDateFormat("yyyy-MM-dd");
                        String newEndDateStr = endDate.format(date2);

                        // The end time is placed on the same day as the start; a 14:30 to 15:00
                        // slot gives an endSlot ending in " 15:00:00".
                        String endSlot = newEndDateStr+" "+bookSlotGridAdapter.selectedEndSlot+":00";

                        // Added to the object the reschedule button already filled with appId and
                        // prodId; put overwrites startSlot and endSlot from an earlier confirm.
                        rescheduleParam.put("startSlot", startSlot);
                        rescheduleParam.put("endSlot", endSlot);

                        Log.d("Slot Selected", rescheduleParam.toString());

                        //code to send reschedule request
                        rescheduleAppointment();
                    } else {
                        Toast.makeText(AppointmentActivity.this, getResources().getString(R.string.please_select_a_slot), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Parse and JSON failures are only printed, and the slot panel stays open with
                    // its selection.
                    e.printStackTrace();
                }
            }
        });

        //Swipe to refresh list
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Pull-to-refresh reloads page 1 with the stored duration and consult filters, but
            // sends "0" as the appointment type and no search text.
            @Override
            public void onRefresh() {

                pageNumber = 1;
                appointmentList.clear();
                if(appointmentListAdapter != null) {
                    appointmentListAdapter.notifyDataSetChanged();
                }
                loader.setVisibility(View.VISIBLE);

                //Fetch the list
                getAppointmentList(durationFilter, consultFilter, "", "1", "10", activePastFilter, "0", Integer.toString(userID));
            }
        });

        // Builds a separate drawable from ic_add's constant state and mutates it, so the white
        // tint changes only the button's copy.
        Drawable iconDrawable = getResources().getDrawable(R.drawable.ic_add).getConstantState().newDrawable();
        iconDrawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        bookAppt.setImageDrawable(iconDrawable);

        // Chooses where booking starts from two ints stored under isSpecList and isDocList, each 0
        // when missing. With the first at most 2 and the second at most 1, such as 2 and 1, it
        // opens DoctorDetailActivity; with 3 and 1, or 1 and 2, it opens DocListActivity.
        bookAppt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int specCount = sharedPreferences.getInt(appConfigClass.isSpecList, 0);
                int docCount = sharedPreferences.getInt(appConfigClass.isDocList, 0);

                if(specCount <= 2 && docCount <= 1){
                    Intent docDetail = null;

                    Log.d("Home", "Going to direct Doc Detail");

                    docDetail = new Intent(AppointmentActivity.this, DoctorDetailActivity.class);
                    AppointmentActivity.this.startActivity(docDetail);

                } else{
                    Intent docList = null;

                    Log.d("Home", "Going to direct Doc list");

                    docList = new Intent(AppointmentActivity.this, DocListActivity.class);
                    AppointmentActivity.this.startActivity(docList);

                }
            }
        });
    }

    /**
     * Inflates the menu, wires the search view and keeps the menu for showing and hiding group 0.
     * searchView is assigned here, and both back handlers read it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_appointment_list, menu);

        //Setup the searchView in menu
        searchQuery(menu);

        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // Decision order: collapse an open search, go home when this is the task's only
            // screen, close the rules panel, close the detail panel and restore the list,
            // otherwise finish. Because the home check comes second, open panels are not closed
            // first when isLastActivity is true.
            case android.R.id.home:
                //Call the simple stack operator
                if(!searchView.isIconified()) {
                    searchView.setIconified(true);
                } else if(isLastActivity) {
                    Intent homeIntent = new Intent(this, MainActivity.class);
                    startActivity(homeIntent);
                    finish();
                }else if(rulesLayout.getVisibility() == View.VISIBLE) {
                    rulesLayout.setVisibility(View.GONE);
                }
                else if(appointDetailLayout.getVisibility() == View.VISIBLE) {
                    appointDetailLayout.setVisibility(View.GONE);
                    appointmentListView.setVisibility(View.VISIBLE);
                    tabLayout.setVisibility(View.VISIBLE);
                    // Brings back the menu items that showAppointDetail hid.
                    menu.setGroupVisible(0, true);
                }else {
                    finish();
                }
                return true;

            // Hands the activity and the current duration, consult, type and tab values to the
            // filter sheet before showing it.
            case R.id.actionFilter:

                // Call the filter dialog
                AppointmentFilterBottomSheet dialogFragment = new AppointmentFilterBottomSheet();

                dialogFragment.setupConfig(AppointmentActivity.this, durationFilter, consultFilter, apptTypeFilter, activePastFilter);

                dialogFragment.show(getSupportFragmentManager(), "Bottom Sheet Dialog Fragment");

                // Breaks rather than returns, so the superclass also receives this selection.
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same decision order as the up button, applied to the system back key.
     */
    @Override
    public void onBackPressed() {
        if(!searchView.isIconified()) {
            searchView.setIconified(true);
        } else if(isLastActivity) {
            Intent homeIntent = new Intent(this, MainActivity.class);
            startActivity(homeIntent);
            finish();
        }else if(rulesLayout.getVisibility() == View.VISIBLE) {
            rulesLayout.setVisibility(View.GONE);
        }
        else if(appointDetailLayout.getVisibility() == View.VISIBLE) {
            appointDetailLayout.setVisibility(View.GONE);
            appointmentListView.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
            menu.setGroupVisible(0, true);
        }else {
            finish();
        }
    }

    /**
     * Loads one page of appointments and appends its rows to appointmentList, so callers clear the
     * list first when they want page 1 alone. Every argument is placed into the query as given
     * except search, which is URL-encoded; a typical query reads
     * duration=All&mode=All&search=&page=1&per_page=10&type=active&appt_type=0 followed by id and
     * lang. On success it also decides whether a load-more footer is shown, and that footer calls
     * this method again with the same arguments and the next page.
     */
    public void getAppointmentList(String duration, String mode, String search, String pageNum, String perPage, String type, String apptType, String id){

        // The application object must be a LanguagePreGlobalValue; its language code is sent as
        // the lang parameter of the query.
        LanguagePreGlobalValue languagePreGlobalValue = (LanguagePreGlobalValue) getApplicationContext();

        //Define the strings
        String getAppointmentUrl = appConfigClass.getAppointmentList + "?duration=" + duration + "&mode=" + mode + "&search=" + Uri.encode(search) + "&page=" + pageNum + "&per_page=" + perPage + "&type=" + type+ "&appt_type=" + apptType+ "&id=" + id+ "&lang=" + languagePreGlobalValue.getLangPreCode();

        //Initialise the Volley request
        RequestQueue getData = AppImageRequest.getInstance(AppointmentActivity.this).getRequestQueue();

        //To make the empty layout invisible when API call starts
        emptyViewLayout.setVisibility(View.GONE);

        //Initialise the response
        JsonObjectRequest getAppointmentRequest = new JsonObjectRequest(Request.Method.GET, getAppointmentUrl, null, new Response.Listener<JSONObject>() {
            // Parses one page of the list response; Volley delivers it on the main thread, so the
            // views can be changed directly here.
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Appointment Response", response.toString());
                // The loader and the refresh spinner are stopped before parsing, so they also stop
                // when parsing fails.
                loader.setVisibility(View.GONE);
                if(swipeContainer.isRefreshing())
                    swipeContainer.setRefreshing(false);
                try {
                    //get Time limit for cancellation
                    JSONObject timeLimit = response.getJSONObject("response");
                    // Expected shape is response.timelimit.cancellation_time and response.data, an
                    // array of appointments; a missing key throws into the catch below.
                    JSONObject getTimeLimit = timeLimit.getJSONObject("timelimit");
                    cancelTimeLimit = getTimeLimit.getInt("cancellation_time");
                    JSONArray responseObj = timeLimit.getJSONArray("data");
                    // Rows are processed when this page has rows or earlier pages are already
                    // shown; with ten rows on screen and an empty page 2, the list is kept and
                    // only the footer is removed below.
                    if ((responseObj.length() > 0) || (appointmentList.size() > 0)) {
                        emptyViewLayout.setVisibility(View.GONE);

                        // Each row becomes one map of display strings; a missing key in any row
                        // throws, and rows added before it stay in the list.
                        for (int i = 0; i < responseObj.length(); i++) {
                            HashMap<String, String> data = new HashMap<>();
                            JSONObject docObj = responseObj.getJSONObject(i);

                            // Only the first entry of the doctor array is read, and its fname is
                            // used as the displayed name.
                            JSONObject doctor = docObj.getJSONArray("doctor").getJSONObject(0);
                            data.put("ApptDocName", doctor.getString("fname"));
                            data.put("ApptDocId", doctor.getString("id"));

                            JSONObject app = docObj.getJSONObject("app");
                            data.put("ApptId", app.getString("id"));
                            // Mode 3 is labelled "Clinic Consult" and also stores the clinic
                            // address; mode 1 is labelled "Video Consult" and has no address. A
                            // row of any other mode gets none of the ApptType, ApptProductId,
                            // ApptSaasId or ApptApproval keys.
                            if (app.getInt("mode") == 3) {
                                data.put("ApptType", "Clinic Consult");
                                JSONObject product = responseObj.getJSONObject(i).getJSONObject("product");
                                data.put("ApptProductId", product.getString("id"));

                                JSONObject prodService = product.getJSONObject("prod_service");
                                data.put("ApptAddress", prodService.getString("address"));
                                // ApptSaasId is what the detail panel later passes to getSlots
                                // when rescheduling.
                                data.put("ApptSaasId", prodService.getString("internal_supersaas_id"));
                                data.put("ApptApproval", prodService.getString("need_approval"));
                            } else if (app.getInt("mode") == 1) {
                                JSONObject product = responseObj.getJSONObject(i).getJSONObject("product");
                                data.put("ApptProductId", product.getString("id"));

                                data.put("ApptType", "Video Consult");
                                JSONObject prodService = product.getJSONObject("prod_service");

                                data.put("ApptSaasId", prodService.getString("internal_supersaas_id"));
                                data.put("ApptApproval", prodService.getString("need_approval"));
                            }

                            // scheduled_start_time arrives as yyyy-MM-dd HH:mm:ss and is split
                            // into ApptDate (day, short month, two-digit year) and ApptTime
                            // (HH:mm); a start at 09:05:00 gives ApptTime "09:05".
                            JSONObject appInfo = responseObj.getJSONObject(i).getJSONObject("app");
                            String ApptDateTime = appInfo.getString("scheduled_start_time");
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = sdf.parse(ApptDateTime);
                            SimpleDateFormat formatterDate = new SimpleDateFormat("d MMM yy");
                            SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm");
                            data.put("ApptDate", formatterDate.format(date));
                            data.put("ApptTime", formatterTime.format(date));
                            data.put("ApptCancelBy", appInfo.getString("cancelled_by"));
                            // The server's status value is stored under ApptCancelReason, next to
                            // cancelled_by under ApptCancelBy.
                            data.put("ApptCancelReason", appInfo.getString("status"));
                            data.put("ApptInfo", appInfo.getString("appt_type"));
                            data.put("ApptTypeText", appInfo.getString("appt_type_text"));
                            // Each row keeps the tab it was loaded under, which the detail panel
                            // uses to hide the action buttons for past appointments.
                            data.put("ApptActivePast", activePastFilter);

                            appointmentList.add(data);
                        }

                        // Page 1 binds the adapter again, while later pages only notify it so the
                        // rows already shown stay in place.
                        if(pageNum.equals("1")) {
                            appointmentListView.setAdapter(appointmentListAdapter);
                        } else {
                            appointmentListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Change empty message
                        appointmentList.clear();
                        // Reached only when this page and the list are both empty: the footer is
                        // removed and the empty view appears.
                        appointmentListView.removeFooterView(btnLoadMore);
                        emptyViewLayout.setVisibility(View.VISIBLE);
                        appointmentListAdapter.notifyDataSetChanged();
                        emptyText.setText(getResources().getString(R.string.appointment_not_booked_message));
                        // A submitted search switches the message to the no-match text in place of
                        // the default one.
                        if(isFilterApplied) {
                            emptyText.setText(getResources().getString(R.string.no_appointment_matching));
                        }
                    }

                    // The size checked is the page just received: a full page of 10 rows shows the
                    // footer, a shorter page removes it.
                    if(responseObj.length() == 10) {
                        // The old footer is removed before a new one is added, so repeated full
                        // pages leave one button attached; a new button is made each time so its
                        // listener captures this call's arguments.
                        appointmentListView.removeFooterView(btnLoadMore);
                        btnLoadMore = new Button(AppointmentActivity.this);
                        btnLoadMore.setText(getResources().getString(R.string.common_load_more));
                        appointmentListView.addFooterView(btnLoadMore);

                        btnLoadMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The next page follows the page just received and repeats its
                                // query, search text and filters included.
                                pageNumber = Integer.parseInt(pageNum) + 1;
                                // Repeats this call with the same duration, mode, search, page
                                // size, type, appointment type and id, so the next page matches
                                // the rows above it.
                                getAppointmentList(duration, mode, search, ""+pageNumber, perPage, type, apptType, id);
                            }
                        });
                    } else {
                        // A page shorter than ten rows, including an empty one, takes the footer
                        // away.
                        appointmentListView.removeFooterView(btnLoadMore);
                    }

                } catch (Exception e) {

                    // A parse failure shows the generic error text in the empty view; rows parsed
                    // before the failure stay in appointmentList.
                    e.printStackTrace();
                    emptyViewLayout.setVisibility(View.VISIBLE);
                    emptyText.setText(getResources().getString(R.string.common_opps_somthing_went_wrong_message));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failure: the loader and refresh spinner stop and the generic
                // error text shows, while the rows already listed are kept.
                Log.d("Appointment Error", error.toString());
                loader.setVisibility(View.GONE);
                emptyViewLayout.setVisibility(View.VISIBLE);
                emptyText.setText(getResources().getString(R.string.common_opps_somthing_went_wrong_message));
                if(swipeContainer.isRefreshing())
                    swipeContainer.setRefreshing(false);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The header map is built when Volley asks for it, so the current loginToken is
                // the one sent.
                Map<String,String> headerMap = new HashMap<String, String>();
                headerMap.put("Content-Type", "application/json");
                headerMap.put("App-Origin", appConfigClass.appOrigin);
                headerMap.put("Authorization", "Bearer "+AppConfigClass.loginToken);
                return headerMap;
            }
        };

        //Execute the API call
        getData.add(getAppointmentRequest);


    }

    /**
     * Fetches one day of free slots for a doctor into the two parallel slot lists. The lists are
     * cleared and the grid redrawn first so old slots vanish while loading, and docId is stored
     * for setDate to reuse.
     */
    public void getSlots(String productId, final String docId){
        RequestQueue getData = AppImageRequest.getInstance(getApplication()).getRequestQueue();
        slotTimeArr.clear();
        slotEndTimeArr.clear();
        bookSlotGridAdapter.notifyDataSetChanged();

        currentDocId = docId;

        slotLoader.setVisibility(View.VISIBLE);

        Log.d("Slot Saas", productId);

        // Fetch the free slots of the doctor from the selected date
        String slotsUrl = appConfigClass.getFreeSlots + "?doctor_id=" + docId + "&id=" + productId + "&from=" + dateStr.replace(" ", "%20");
        // In the query above, dateStr's one space is replaced with %20 and the colons are left as
        // they are, so the from value reads yyyy-MM-dd%20HH:mm:ss.
        JsonObjectRequest getSlotsRequest = new JsonObjectRequest(Request.Method.GET, slotsUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Doc Detail Response", response.toString());

                slotLoader.setVisibility(View.GONE);
                try {
                    // Expects response.slots to be an array of arrays; only the first inner array,
                    // one day's slots, is read.
                    JSONObject slots = response.getJSONObject("response");
                    JSONArray slotsArr = slots.getJSONArray("slots");
                    JSONArray slotsArr1 = slotsArr.getJSONArray(0);
                    // Each slot's start and finish are cut to HH:mm and appended at the same index
                    // of the two lists, which is how the grid pairs a start with its end.
                    for (int j = 0; j < slotsArr1.length(); j++ ) {
                        JSONObject slot = slotsArr1.getJSONObject(j);
                        String ApptDateTime = slot.getString("start");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = sdf.parse(ApptDateTime);
                        SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm");
                        String slotTime = formatterTime.format(date);

                        slotTimeArr.add(slotTime);

                        String ApptEndDateTime = slot.getString("finish");
                        SimpleDateFormat endSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date endDate = endSdf.parse(ApptEndDateTime);
                        SimpleDateFormat endFormatterTime = new SimpleDateFormat("HH:mm");
                        String slotEndTime = endFormatterTime.format(endDate);

                        slotEndTimeArr.add(slotEndTime);
                    }
                    // Notified once after the loop rather than per slot.
                    bookSlotGridAdapter.notifyDataSetChanged();

                    // The shown day is taken from the first slot's sdate and written as MMM dd,
                    // yyyy, the pattern the confirm button parses. With no slots, getJSONObject(0)
                    // throws and the label keeps its previous day.
                    String slotDate = slotsArr1.getJSONObject(0).getString("sdate");
                    SimpleDateFormat scheduledDate = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = scheduledDate.parse(slotDate);
                    SimpleDateFormat newDate = new SimpleDateFormat("MMM dd, yyyy");
                    String rescheduledDate = newDate.format(date);
                    currentDate.setText(rescheduledDate);

                } catch (Exception e){
                    // Failures are only printed; the slot loader was already hidden above.
                    e.printStackTrace();
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                // On failure only the slot loader is hidden, and the grid stays empty.
                slotLoader.setVisibility(View.GONE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Unlike the other requests here, this header map carries no Authorization entry.
                Map<String,String> headerMap = new HashMap<String, String>();
                headerMap.put("Content-Type", "application/json");
                headerMap.put("App-Origin", appConfigClass.appOrigin);
                return headerMap;
            }
        };

        getData.add(getSlotsRequest);
    }

    /**
     * Shows BookSlotActivity's DatePickerFragment under the tag "date".
     */
    public void datePicker(View view) {
        BookSlotActivity.DatePickerFragment newFragment = new BookSlotActivity.DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "date");
    }

    /**
     * Date picker dialog whose default day is today and whose listener is the hosting activity,
     * cast to OnDateSetListener; a host that does not implement it throws ClassCastException when
     * the dialog is created.
     */
    public static class DatePickerFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity(), year, month, day);

            // Days before today cannot be picked; subtracting one second puts the lower bound just
            // before now, so today itself stays selectable.
            dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

            return dialog;
        }
    }

    /**
     * Shows the picked day and builds the slot query's from value for it. Today gives the current
     * time, so earlier hours are excluded: picking today at 14:30:05 yields the date followed by "
     * 14:30:05", and any other day yields " 00:00:00". It then refetches slots for the stored id
     * and doctor.
     */
    private void setDate(final Calendar calendar) {
        DateFormat dateInstance = DateFormat.getDateInstance(DateFormat.MEDIUM);
        currentDate.setText(dateInstance.format(calendar.getTime()));

        SimpleDateFormat postDate = new SimpleDateFormat("yyyy-MM-dd");
        dateStr = postDate.format(calendar.getTime());

        // This local String shadows the currentDate TextView field, which is why the label was set
        // above before this line.
        String currentDate = postDate.format(new Date());

        if(dateStr.equals(currentDate)) {
            Log.d("Same Date", "*********");
            SimpleDateFormat postTime = new SimpleDateFormat("HH:mm:ss");
            dateStr = dateStr+" "+postTime.format(new Date());
        } else {
            dateStr = dateStr + " 00:00:00";
        }

        Log.d("Date Selected", dateStr);

        // The lists are emptied here and again by getSlots, which also redraws the grid.
        slotTimeArr.clear();
        slotEndTimeArr.clear();
        // A slot picked on the previous day is not carried to the new one.
        bookSlotGridAdapter.selectedSlot = "";

        // Uses the id and doctor kept from the last reschedule click, so a date change fetches
        // slots for the same appointment.
        getSlots(slotSaasID, currentDocId);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker months are 0-based, as are GregorianCalendar's, so month is passed through
        // unchanged.
        final Calendar c = new GregorianCalendar(year, month, dayOfMonth);
        setDate(c);
    }

    //Post request to reschedule the appointment
    public void rescheduleAppointment() {
        // Posts rescheduleParam to the reschedule endpoint behind a modal spinner, which both
        // listeners dismiss. Only a "success" response returns the screen to a freshly loaded
        // list.
        RequestQueue getData = AppImageRequest.getInstance(this).getRequestQueue();

        //Set api url
        String reschedule = appConfigClass.rescheduleAppointment;

        // The spinner cannot be dismissed by the user, so it blocks the screen until a response or
        // error arrives.
        loadingPop = new ProgressDialog(this);
        loadingPop.setMessage(getResources().getString(R.string.reschedule_loader_message));
        loadingPop.setTitle(getResources().getString(R.string.reschedule_loader_title));
        loadingPop.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingPop.setCancelable(false);
        loadingPop.show();

        JsonObjectRequest getSubmit = new JsonObjectRequest(Request.Method.POST, reschedule, rescheduleParam, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingPop.dismiss();
                try{
                    Log.d("Appointment Reschedule", response.getString("response"));
                    // Success is a response string equal to "success", ignoring case; any other
                    // value closes the spinner and changes nothing else.
                    if(response.getString("response").equalsIgnoreCase("success")) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.common_appointment_reschedule_message), Toast.LENGTH_SHORT).show();
                        // Resets the slot panel the same way the close button does, so the next
                        // reschedule starts from now with no slot.
                        bookSlotLayout.setVisibility(View.GONE);
                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        dateStr = df.format(c.getTime());
                        Log.d("Current Data", dateStr);
                        DateFormat dateInstance = DateFormat.getDateInstance(DateFormat.MEDIUM);
                        currentDate.setText(dateInstance.format(c.getTime()));
                        bookSlotGridAdapter.selectedSlot = "";
                        bookSlotGridAdapter.selectedEndSlot = "";

                        appointmentList.clear();
                        pageNumber = 1;

                        // Leaves the detail panel and restores the list, tabs and menu items.
                        appointDetailLayout.setVisibility(View.GONE);
                        appointmentListView.setVisibility(View.VISIBLE);
                        tabLayout.setVisibility(View.VISIBLE);
                        menu.setGroupVisible(0, true);

                        appointmentList.clear();
                        // Reloads page 1 with all stored filters, including apptTypeFilter, so the
                        // moved appointment shows at its new time.
                        getAppointmentList(durationFilter, consultFilter, "", "1", "10", activePastFilter, apptTypeFilter, Integer.toString(userID));
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                // On failure the spinner closes and a toast reports the failure; the slot panel
                // stays open for another try.
                loadingPop.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.appointment_couldnot_reschedule), Toast.LENGTH_SHORT).show();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headerMap = new HashMap<String, String>();
                headerMap.put("Content-Type", "application/json");
                headerMap.put("App-Origin", appConfigClass.appOrigin);
                headerMap.put("Authorization", "Bearer "+AppConfigClass.loginToken);

                return headerMap;
            }
        };

        getData.add(getSubmit);
        // Sets a DefaultRetryPolicy with a 0 ms initial timeout, one retry and a backoff
        // multiplier of 1.0.
        getSubmit.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
    }

    //Post request to cancel the appointment
    public void cancelAppointment(final JSONObject cancelParam) {
        // Posts a cancel body built by the detail panel (appId as an int and cancel as "5") behind
        // a modal spinner. On success the matching row is removed locally and the list is redrawn
        // without reloading, so paging and the rows already loaded stay as they are.
        RequestQueue getData = AppImageRequest.getInstance(this).getRequestQueue();

        //Set api url
        String cancel = appConfigClass.cancelAppointment;

        loadingPop = new ProgressDialog(this);
        loadingPop.setMessage(getResources().getString(R.string.appointment_cancel_loader_message));
        loadingPop.setTitle(getResources().getString(R.string.appointment_cancel_loader_title));
        loadingPop.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingPop.setCancelable(false);
        loadingPop.show();

        JsonObjectRequest getSubmit = new JsonObjectRequest(Request.Method.POST, cancel, cancelParam, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingPop.dismiss();
                try{
                    Log.d("Appointment Cancel", response.getString("response"));
                    // Success is a response string equal to "success", ignoring case; any other
                    // value only closes the spinner.
                    if(response.getString("response").equalsIgnoreCase("success")) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.common_appontment_cancel_message), Toast.LENGTH_SHORT).show();

                        // Finds the row whose ApptId, parsed as an int, equals appId; a
                        // non-numeric ApptId throws, is caught below, and the detail panel then
                        // stays open.
                        for (int i = 0; i < appointmentList.size(); i++) {
                            HashMap<String, String> data1 = appointmentList.get(i);
                            int idCompare = cancelParam.getInt("appId");
                            if(Integer.parseInt(data1.get("ApptId")) == idCompare) {
                                // Only the first match is removed, and the loop stops at once, so
                                // removing by index does not skip rows.
                                appointmentList.remove(i);
                                break;
                            }
                        }
                        // Closes the detail panel and restores the list, tabs and menu items
                        // before redrawing.
                        appointDetailLayout.setVisibility(View.GONE);
                        appointmentListView.setVisibility(View.VISIBLE);
                        tabLayout.setVisibility(View.VISIBLE);
                        menu.setGroupVisible(0, true);
                        appointmentListAdapter.notifyDataSetChanged();

                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                // On failure the spinner closes, a toast appears and the row stays in the list.
                loadingPop.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.appointment_couldnot_cancel), Toast.LENGTH_SHORT).show();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headerMap = new HashMap<String, String>();
                headerMap.put("Content-Type", "application/json");
                headerMap.put("App-Origin", appConfigClass.appOrigin);
                headerMap.put("Authorization", "Bearer "+AppConfigClass.loginToken);

                return headerMap;
            }
        };

        getData.add(getSubmit);
        getSubmit.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
    }

    /**
     * Builds and shows the filter dialog, marks the stored filters as selected, and wires the
     * radio groups so each pick updates the matching filter field at once. Nothing is loaded until
     * Apply, which turns the type label into a code and reloads page 1.
     */
    public void openFilter() {

        LayoutInflater inflater = LayoutInflater.from(this);
        View subView = inflater.inflate(R.layout.appoint_list_filter_dialog, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(subView);
        // Touching outside does not close the dialog; only Apply or Cancel does.
        alertDialog.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.common_apply_filter),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("Filter Applied", durationFilter);
                                Log.d("Filter Applied", consultFilter);
                                Log.d("Filter Applied", apptTypeFilter);

                                // Turns the chosen type label into the code the server takes:
                                // "All" to "0", "Routine" to "1", "Follow Up" to "2", "Procedure"
                                // to "3", "Other" to "4". The labels come from the buttons' text,
                                // and a value that is already a code, such as "2" from an earlier
                                // Apply, matches none and is kept.
                                if(apptTypeFilter.equalsIgnoreCase("All")){
                                    apptTypeFilter = "0";
                                } else if(apptTypeFilter.equalsIgnoreCase("Routine")){
                                    apptTypeFilter = "1";
                                } else if(apptTypeFilter.equalsIgnoreCase("Follow Up")){
                                    apptTypeFilter = "2";
                                } else if(apptTypeFilter.equalsIgnoreCase("Procedure")){
                                    apptTypeFilter = "3";
                                } else if(apptTypeFilter.equalsIgnoreCase("Other")){
                                    apptTypeFilter = "4";
                                }

                                // Clears the rows and loads page 1 with the new filters and the
                                // current tab, without search text.
                                appointmentList.clear();
                                getAppointmentList(durationFilter, consultFilter, "", "1", "10", activePastFilter, apptTypeFilter, Integer.toString(userID));

                            }
                        })
                .setNegativeButton(getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel closes the dialog, but filter fields already changed by taps keep
                        // their new values.
                        dialog.cancel();
                    }
                });

        filterDialog = alertDialog.create();

        filterDialog.show();

        //Map the filter
        RadioGroup durationGroup = (RadioGroup)subView.findViewById(R.id.filterDurationGroup);
        // Duration is split over two groups (All and Today, Week and Month) and type over two
        // groups (All, Routine and Follow Up, then Procedure and Other), so a check in one group
        // does not clear the other.
        RadioGroup durationGroup2 = (RadioGroup)subView.findViewById(R.id.filterDurationGroup2);
        RadioGroup consultGroup = (RadioGroup)subView.findViewById(R.id.filterConsultGroup);
        RadioGroup apptTypeGroup = (RadioGroup)subView.findViewById(R.id.filterApptTypeGroup);
        RadioGroup apptTypeGroup2 = (RadioGroup)subView.findViewById(R.id.filterApptTypeGroup2);
        ImageView filterClear = (ImageView)subView.findViewById(R.id.filterClear);

        all = (RadioButton) subView.findViewById(R.id.filterDurationAll);
        today = (RadioButton) subView.findViewById(R.id.filterDurationToday);
        week = (RadioButton) subView.findViewById(R.id.filterDurationWeek);
        month = (RadioButton) subView.findViewById(R.id.filterDurationMonth);
        video = (RadioButton) subView.findViewById(R.id.filterVideoType);
        clinic = (RadioButton) subView.findViewById(R.id.filterClinicType);

        apptAll = (RadioButton) subView.findViewById(R.id.filterApptTypeAll);
        apptRoutine = (RadioButton) subView.findViewById(R.id.filterApptTypeRoutine);
        apptFollow = (RadioButton) subView.findViewById(R.id.filterApptTypeFollow);
        apptProcedure = (RadioButton) subView.findViewById(R.id.filterApptTypeProcedure);
        apptOther = (RadioButton) subView.findViewById(R.id.filterApptTypeOther);

        // Marks the stored filter values as selected, with highlight colours and a checked state.
        setFilter(durationFilter, consultFilter, apptTypeFilter);

        // Groups are cleared before their listeners are attached, so clearing fires no listener
        // and does not overwrite the stored filters; the highlight colours set by setFilter stay.
        durationGroup.clearCheck();
        durationGroup2.clearCheck();

        // Because the four duration buttons sit in two groups, each branch repaints all four so
        // only the chosen one looks selected; the filter value is the chosen button's text.
        durationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(all.isChecked()) {
                    durationFilter = all.getText().toString();
                    all.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                    today.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    week.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    month.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    all.setTextColor(Color.WHITE);
                    today.setTextColor(Color.BLACK);
                    week.setTextColor(Color.BLACK);
                    month.setTextColor(Color.BLACK);
                } else if(today.isChecked()) {
                    durationFilter = today.getText().toString();
                    today.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                    all.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    week.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    month.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    today.setTextColor(Color.WHITE);
                    all.setTextColor(Color.BLACK);
                    week.setTextColor(Color.BLACK);
                    month.setTextColor(Color.BLACK);
                }
            }
        });

        // Second duration group: Week and Month, repainting the same four buttons.
        durationGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(week.isChecked()) {
                    durationFilter = week.getText().toString();
                    week.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                    all.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    today.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    month.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    week.setTextColor(Color.WHITE);
                    all.setTextColor(Color.BLACK);
                    today.setTextColor(Color.BLACK);
                    month.setTextColor(Color.BLACK);
                } else if(month.isChecked()) {
                    durationFilter = month.getText().toString();
                    month.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                    all.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    today.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    week.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    month.setTextColor(Color.WHITE);
                    all.setTextColor(Color.BLACK);
                    week.setTextColor(Color.BLACK);
                    today.setTextColor(Color.BLACK);
                }
            }
        });

        apptTypeGroup.clearCheck();
        apptTypeGroup2.clearCheck();

        // First type group: All, Routine and Follow Up, each branch repainting all five type
        // buttons and storing the button text.
        apptTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(apptAll.isChecked()) {
                    apptTypeFilter = apptAll.getText().toString();
                    apptAll.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                    apptRoutine.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptFollow.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptProcedure.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptOther.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptAll.setTextColor(Color.WHITE);
                    apptRoutine.setTextColor(Color.BLACK);
                    apptFollow.setTextColor(Color.BLACK);
                    apptProcedure.setTextColor(Color.BLACK);
                    apptOther.setTextColor(Color.BLACK);
                } else if(apptRoutine.isChecked()) {
                    apptTypeFilter = apptRoutine.getText().toString();
                    apptRoutine.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                    apptAll.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptFollow.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptProcedure.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptOther.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptRoutine.setTextColor(Color.WHITE);
                    apptAll.setTextColor(Color.BLACK);
                    apptFollow.setTextColor(Color.BLACK);
                    apptProcedure.setTextColor(Color.BLACK);
                    apptOther.setTextColor(Color.BLACK);
                } else if(apptFollow.isChecked()) {
                    apptTypeFilter = apptFollow.getText().toString();
                    apptFollow.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                    apptRoutine.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptAll.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptProcedure.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptOther.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptFollow.setTextColor(Color.WHITE);
                    apptRoutine.setTextColor(Color.BLACK);
                    apptAll.setTextColor(Color.BLACK);
                    apptProcedure.setTextColor(Color.BLACK);
                    apptOther.setTextColor(Color.BLACK);
                }
            }
        });

        // Second type group: Procedure and Other, repainting all five type buttons.
        apptTypeGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(apptProcedure.isChecked()) {
                    apptTypeFilter = apptProcedure.getText().toString();
                    apptProcedure.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                    apptRoutine.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptAll.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptFollow.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptOther.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptProcedure.setTextColor(Color.WHITE);
                    apptRoutine.setTextColor(Color.BLACK);
                    apptFollow.setTextColor(Color.BLACK);
                    apptAll.setTextColor(Color.BLACK);
                    apptOther.setTextColor(Color.BLACK);
                } else if(apptOther.isChecked()) {
                    apptTypeFilter = apptOther.getText().toString();
                    apptOther.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                    apptRoutine.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptAll.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptProcedure.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptFollow.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    apptOther.setTextColor(Color.WHITE);
                    apptRoutine.setTextColor(Color.BLACK);
                    apptFollow.setTextColor(Color.BLACK);
                    apptProcedure.setTextColor(Color.BLACK);
                    apptAll.setTextColor(Color.BLACK);
                }
            }
        });

        consultGroup.clearCheck();

        // Video and Clinic share one group; the chosen button's text becomes consultFilter.
        consultGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(video.isChecked()) {
                    consultFilter = video.getText().toString();
                    video.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                    clinic.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    video.setTextColor(Color.WHITE);
                    clinic.setTextColor(Color.BLACK);
                } else if(clinic.isChecked()) {
                    consultFilter = clinic.getText().toString();
                    clinic.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                    video.setBackground(getResources().getDrawable(R.drawable.filter_outline));
                    clinic.setTextColor(Color.WHITE);
                    video.setTextColor(Color.BLACK);
                }
            }
        });

        // Resets the three filters to "All" and unchecks and repaints every button; the list is
        // reloaded only when Apply is pressed, which maps the type "All" to "0".
        filterClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                durationFilter = "All";
                consultFilter = "All";
                apptTypeFilter = "All";
                resetFilterRadioLayout();
            }
        });

    }

    /**
     * Paints all eleven filter buttons as unselected and unchecks them; it reads the fields
     * openFilter assigns, so it runs only while the dialog's views exist.
     */
    void resetFilterRadioLayout() {
        all.setBackground(getResources().getDrawable(R.drawable.filter_outline));
        today.setBackground(getResources().getDrawable(R.drawable.filter_outline));
        week.setBackground(getResources().getDrawable(R.drawable.filter_outline));
        month.setBackground(getResources().getDrawable(R.drawable.filter_outline));
        apptAll.setBackground(getResources().getDrawable(R.drawable.filter_outline));
        apptRoutine.setBackground(getResources().getDrawable(R.drawable.filter_outline));
        apptFollow.setBackground(getResources().getDrawable(R.drawable.filter_outline));
        apptProcedure.setBackground(getResources().getDrawable(R.drawable.filter_outline));
        apptOther.setBackground(getResources().getDrawable(R.drawable.filter_outline));
        video.setBackground(getResources().getDrawable(R.drawable.filter_outline));
        clinic.setBackground(getResources().getDrawable(R.drawable.filter_outline));

        all.setTextColor(Color.BLACK);
        today.setTextColor(Color.BLACK);
        week.setTextColor(Color.BLACK);
        month.setTextColor(Color.BLACK);
        clinic.setTextColor(Color.BLACK);
        video.setTextColor(Color.BLACK);
        apptProcedure.setTextColor(Color.BLACK);
        apptRoutine.setTextColor(Color.BLACK);
        apptFollow.setTextColor(Color.BLACK);
        apptAll.setTextColor(Color.BLACK);
        apptOther.setTextColor(Color.BLACK);

        all.setChecked(false);
        today.setChecked(false);
        week.setChecked(false);
        month.setChecked(false);
        clinic.setChecked(false);
        video.setChecked(false);
        apptProcedure.setChecked(false);
        apptRoutine.setChecked(false);
        apptFollow.setChecked(false);
        apptAll.setChecked(false);
        apptOther.setChecked(false);
    }

    /**
     * Marks the buttons matching the given values, whose parameters shadow the fields of the same
     * names. Duration is matched against "All", "Today", "Week" and "Month", consult against
     * "Video" and "Clinic", and type only against the codes "1" to "4"; an "All" consult or a type
     * of "0" or "All" leaves every button in that section plain.
     */
    void setFilter(String durationFilter, String consultFilter, String apptTypeFilter) {

        switch (durationFilter) {
            case "All" :
                all.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                all.setTextColor(Color.WHITE);
                all.setChecked(true);
                break;

            case "Today" :
                today.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                today.setTextColor(Color.WHITE);
                today.setChecked(true);
                break;

            case "Week" :
                week.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                week.setTextColor(Color.WHITE);
                week.setChecked(true);
                break;

            case "Month" :
                month.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                month.setTextColor(Color.WHITE);
                month.setChecked(true);
                break;
            default:
                break;
        }

        switch (consultFilter){
            case "Video" :
                video.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                video.setTextColor(Color.WHITE);
                video.setChecked(true);
                break;

            case "Clinic" :
                clinic.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                clinic.setTextColor(Color.WHITE);
                clinic.setChecked(true);
                break;
            default:
                break;
        }

        switch (apptTypeFilter) {
            case "1":
                apptRoutine.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                apptRoutine.setTextColor(Color.WHITE);
                apptRoutine.setChecked(true);
                break;

            case "2":
                apptFollow.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                apptFollow.setTextColor(Color.WHITE);
                apptFollow.setChecked(true);
                break;

            case "3":
                apptProcedure.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                apptProcedure.setTextColor(Color.WHITE);
                apptProcedure.setChecked(true);
                break;

            case "4":
                apptOther.setBackground(getResources().getDrawable(R.drawable.login_capsule_btn));
                apptOther.setTextColor(Color.WHITE);
                apptOther.setChecked(true);
                break;

            default:
                break;
        }
    }

    //Search the appointment list
    private boolean searchQuery(Menu menu) {

        // Wires the search box: a submitted query reloads page 1 with it under the stored filters,
        // and clearing the text reloads page 1 without it. Typing non-empty text loads nothing
        // until it is submitted.
        MenuItem searchItem = menu.findItem(R.id.actionSearch);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                Log.d("Search Submit Query", query);
                View v = getWindow().getCurrentFocus();
                // Marks the list as searched so an empty result shows the no-match message.
                isFilterApplied = true;
                if (v != null) {

                    // Hides the keyboard from whichever view has focus, when one does.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                loader.setVisibility(View.VISIBLE);
                appointmentList.clear();
                if(appointmentListAdapter != null) {
                    appointmentListAdapter.notifyDataSetChanged();
                }
                getAppointmentList(durationFilter, consultFilter, query, "1", "10", activePastFilter, apptTypeFilter, Integer.toString(userID));

                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                Log.d("Search Query Filter", query);

                // Only an empty query triggers a reload; the list is cleared without notifying the
                // adapter, so the old rows stay drawn until the response arrives.
                if(TextUtils.isEmpty(query)) {
                    isFilterApplied = false;
                    appointmentList.clear();
                    getAppointmentList(durationFilter, consultFilter, "", "1", "10", activePastFilter, apptTypeFilter, Integer.toString(userID));
                }
                return true;
            }
        });
        return true;
    }

    /**
     * Replaces the list with the detail panel for one appointment and hides menu group 0. The
     * views are looked up on every call, and the listeners set here replace those of the previous
     * call, so each one captures the values of the appointment shown now.
     */
    public void showAppointDetail(final String docName, final String date, final String time, final String type, final String apptId, final String saasId, final String productId, final String docId, String activePast) {
        appointDetailLayout.setVisibility(View.VISIBLE);
        appointmentListView.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        menu.setGroupVisible(0, false);

        TextView docNameTv = (TextView)findViewById(R.id.appointDetailDocNameTv);
        TextView dateTv = (TextView)findViewById(R.id.appointDetailDateTv);
        final TextView typeTv = (TextView)findViewById(R.id.appointDetailTypeTv);
        RelativeLayout docLayout = (RelativeLayout)findViewById(R.id.appointDetailDocLayout);
        RelativeLayout hiwLayout = (RelativeLayout)findViewById(R.id.appointDetailHIWLayout);
        RelativeLayout cancelLayout = (RelativeLayout)findViewById(R.id.appointDetailCancelLayout);
        RelativeLayout hiwTab = (RelativeLayout)findViewById(R.id.appointDetailHIWTab);
        RelativeLayout cancelTab = (RelativeLayout)findViewById(R.id.appointDetailCancelTab);
        RelativeLayout reschTab = (RelativeLayout)findViewById(R.id.appointDetailReschTab);
        Button cancelButton = (Button)findViewById(R.id.appointDetailCancel);
        Button rescheduleButton = (Button)findViewById(R.id.appointDetailReschedule);
        Button joinButton = (Button)findViewById(R.id.appointDetailJoin);
        ImageView docIcon = (ImageView)findViewById(R.id.appointDetailDocIcon);
        ImageView typeIcon = (ImageView)findViewById(R.id.appointDetailTypeIcon);
        ImageView timeIcon = (ImageView)findViewById(R.id.appointDetailTimeIcon);
        ImageView hiwIcon = (ImageView)findViewById(R.id.appointDetailHIWIcon);
        ImageView cancelIcon = (ImageView)findViewById(R.id.appointDetailCancelIcon);
        ImageView infoIcon = (ImageView)findViewById(R.id.appointDetailInfoIcon);
        ImageView info2Icon = (ImageView)findViewById(R.id.appointDetailInfo2Icon);
        ImageView info3Icon = (ImageView)findViewById(R.id.appointDetailInfo3Icon);
        ruleText = (TextView)findViewById(R.id.appointDetailRules);

        final View hiwTabLine = findViewById(R.id.appointDetailHWBottomLine);
        final View cancelTabLine = findViewById(R.id.appointDetailCancelBottomLine);
        final View reschTabLine = findViewById(R.id.appointDetailResBottomLine);
        LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.appointDetailBottom);


        // All eight icons get the same default tint.
        docIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        typeIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        timeIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        hiwIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        cancelIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        infoIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        info2Icon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        info3Icon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);


        docNameTv.setText(docName);
        dateTv.setText(date+" "+time);
        typeTv.setText(type);

        // Defaults to the video icon with the join button visible; only a type exactly equal to
        // "Clinic Consult", ignoring case, hides the join button and switches to the clinic icon.
        typeIcon.setImageResource(R.drawable.ic_videocam);
        joinButton.setVisibility(View.VISIBLE);
        if(type.equalsIgnoreCase("Clinic Consult")) {
            joinButton.setVisibility(View.GONE);
            typeIcon.setImageResource(R.drawable.ic_hospital);
        }

        bottomLayout.setVisibility(View.VISIBLE);
        // For rows loaded under the past tab, the whole action bar at the bottom is hidden.
        if(activePast.equalsIgnoreCase("past")) {
            bottomLayout.setVisibility(View.GONE);
        }

        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts VideoActivity with the appointment id as the AppointmentId extra.
                Intent videoConsult = new Intent(AppointmentActivity.this, VideoActivity.class);
                videoConsult.putExtra("AppointmentId", apptId);
                startActivity(videoConsult);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list adapter's canModifyAppt decides, from the shown date, time and type,
                // whether the appointment may still be cancelled; if not, only a toast appears.
                boolean cancelCheck = appointmentListAdapter.canModifyAppt(date, time, type);
                if(cancelCheck){

                    try{

                        JSONObject appointParam = new JSONObject();
                        // The cancel body sends appId as an int, which cancelAppointment later
                        // compares with each row's ApptId.
                        appointParam.put("appId", Integer.parseInt(apptId));
                        appointParam.put("cancel", "5");

                        cancelAppointment(appointParam);
                        Log.d("Appointment ID", apptId);

                    } catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(AppointmentActivity.this, getResources().getString(R.string.appointment_cannot_cancel), Toast.LENGTH_SHORT).show();
                }
            }
        });

        rescheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same canModifyAppt check as cancelling before opening the slot panel.
                boolean rescheduleCheck = appointmentListAdapter.canModifyAppt(date, time, type);
                if(rescheduleCheck){


                    // Shows the slot panel and raises it above its sibling views so it draws over
                    // the detail panel.
                    LinearLayout bookSlots = (LinearLayout)findViewById(R.id.appointBookSlotView);
                    bookSlots.setVisibility(View.VISIBLE);
                    bookSlots.bringToFront();

                    //Set Sasss Id
                    getSlots(saasId, docId);
                    // getSlots above receives the appointment's saasId as its productId argument,
                    // and the same id is kept so a date change can refetch slots for it.
                    slotSaasID = saasId;

                    JSONObject jsonObject = new JSONObject();

                    try {
                        jsonObject.put("appId", apptId);
                        jsonObject.put("prodId", productId);
                        // A new object replaces rescheduleParam, so keys from an earlier attempt,
                        // including old slot times, are dropped; appId is a string here, whereas
                        // the cancel body sends it as an int.
                        rescheduleParam = jsonObject;

                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(AppointmentActivity.this, getResources().getString(R.string.appointment_cannot_reschedule), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // The doctor row opens SettingsActivity with the doctor's id as the DocId extra.
        docLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent docDetail = new Intent(AppointmentActivity.this, SettingsActivity.class);
                docDetail.putExtra("DocId", docId);
                startActivity(docDetail);
            }
        });

        // Opens the rules panel on its first tab. Mode "3" for clinic and "1" for video match the
        // mode values read in getAppointmentList; rule type "1" is fetched here, "2" by the
        // cancellation entries and "3" by the reschedule tab. A type label containing neither word
        // fetches nothing.
        hiwLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rulesLayout.setVisibility(View.VISIBLE);
                hiwTabLine.setVisibility(View.VISIBLE);
                cancelTabLine.setVisibility(View.GONE);
                reschTabLine.setVisibility(View.GONE);
                // Cleared first so the previous rules are not shown while the new ones load.
                ruleText.setText("");
                if(typeTv.getText().toString().contains("Clinic")) {
                    getApptRules("3", "1");
                } else if(typeTv.getText().toString().contains("Video")) {
                    getApptRules("1", "1");
                }
            }
        });

        // Opens the rules panel directly on the cancellation rules, rule type "2".
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rulesLayout.setVisibility(View.VISIBLE);
                hiwTabLine.setVisibility(View.GONE);
                cancelTabLine.setVisibility(View.VISIBLE);
                reschTabLine.setVisibility(View.GONE);
                ruleText.setText("");
                if(typeTv.getText().toString().contains("Clinic")) {
                    getApptRules("3", "2");
                } else if(typeTv.getText().toString().contains("Video")) {
                    getApptRules("1", "2");
                }
            }
        });

        // The tabs inside the open panel only move the underline and refetch; the panel's
        // visibility is left as it is.
        hiwTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hiwTabLine.setVisibility(View.VISIBLE);
                cancelTabLine.setVisibility(View.GONE);
                reschTabLine.setVisibility(View.GONE);
                ruleText.setText("");
                if(typeTv.getText().toString().contains("Clinic")) {
                    getApptRules("3", "1");
                } else if(typeTv.getText().toString().contains("Video")) {
                    getApptRules("1", "1");
                }
            }
        });

        cancelTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelTabLine.setVisibility(View.VISIBLE);
                hiwTabLine.setVisibility(View.GONE);
                reschTabLine.setVisibility(View.GONE);
                ruleText.setText("");
                if(typeTv.getText().toString().contains("Clinic")) {
                    getApptRules("3", "2");
                } else if(typeTv.getText().toString().contains("Video")) {
                    getApptRules("1", "2");
                }
            }
        });

        reschTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reschTabLine.setVisibility(View.VISIBLE);
                cancelTabLine.setVisibility(View.GONE);
                hiwTabLine.setVisibility(View.GONE);
                ruleText.setText("");
                if(typeTv.getText().toString().contains("Clinic")) {
                    getApptRules("3", "3");
                } else if(typeTv.getText().toString().contains("Video")) {
                    getApptRules("1", "3");
                }
            }
        });
    }

    /**
     * Fetches one rule text for a consult mode and rule type and shows it in ruleText. Parsing
     * falls back to a fixed message for types "2" and "3", while a network error only hides the
     * loader.
     */
    public void getApptRules(String consultId, final String rulesId) {

        RequestQueue getData = AppImageRequest.getInstance(this).getRequestQueue();

        // The language code is sent as lang, as in list queries.
        LanguagePreGlobalValue languagePreGlobalValue = (LanguagePreGlobalValue) getApplicationContext();

        //Set api url
        String rulesUrl = appConfigClass.getRules + "?mode=" + consultId + "&rule_type=" + rulesId + "&lang=" + languagePreGlobalValue.getLangPreCode();

        ruleLoader.setVisibility(View.VISIBLE);

        JsonObjectRequest getRulesRequest = new JsonObjectRequest(Request.Method.GET, rulesUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                ruleLoader.setVisibility(View.GONE);
                try {
                    Log.d("Appointment Rules", response.getString("response"));

                    // Expected shape: response holds an object under the key "0" with
                    // rule_description, plus an array canclePolicy; a missing part throws into the
                    // fallback below.
                    JSONObject responseObj = response.getJSONObject("response");
                    JSONObject subObj = responseObj.getJSONObject("0");
                    String rulesDescription = subObj.getString("rule_description");
                    JSONArray cancelPolicyArr = responseObj.getJSONArray("canclePolicy");

                    //If cancellation rule then add the policy of different fees applying at different time
                    if(cancelPolicyArr.length() > 0) {
                        // Policy lines are appended as a numbered list after a blank line; two
                        // entries a and b give the description, then "Amount Deduction Policy:",
                        // then "1. a" and "2. b", each followed by a blank line.
                        rulesDescription = rulesDescription+"\r\n\r\n";
                        rulesDescription += "Amount Deduction Policy:\r\n";
                        for(int x=0; x<cancelPolicyArr.length(); x++) {
                            rulesDescription += (x+1)+". "+cancelPolicyArr.getString(x)+"\r\n\r\n";
                        }
                    }

                    ruleText.setText(rulesDescription);

                } catch (Exception e){
                    // Type "2" falls back to "No Cancellation Policy" and type "3" to "No
                    // Reschedule Policy"; type "1" keeps the empty text its caller set.
                    e.printStackTrace();
                    if(rulesId.equalsIgnoreCase("2")) {
                        ruleText.setText("No Cancellation Policy");
                    } else if(rulesId.equalsIgnoreCase("3")) {
                        ruleText.setText("No Reschedule Policy");
                    }
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                // On a network error only the loader is hidden, and the rules text stays empty.
                ruleLoader.setVisibility(View.GONE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headerMap = new HashMap<String, String>();
                headerMap.put("Content-Type", "application/json");
                headerMap.put("App-Origin", appConfigClass.appOrigin);
                headerMap.put("Authorization", "Bearer "+AppConfigClass.loginToken);
                return headerMap;
            }
        };

        getData.add(getRulesRequest);

    }

    /**
     * Fetches the signed-in patient when no user id is stored locally, then starts the first list
     * load with the id it returns. A failure is only logged, and no list load starts.
     */
    public void getPatientDetails(){

        RequestQueue getData = AppImageRequest.getInstance(this).getRequestQueue();
        String getPatientDetail = appConfigClass.getPatientDetail;

        JsonObjectRequest getUserData = new JsonObjectRequest(Request.Method.GET, getPatientDetail, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Login Patient Detail", response.toString());
                try{
                    JSONObject user = response.getJSONObject("user");
                    // The id goes into the shared static AppConfigClass.patientId and into userID,
                    // so later reloads from this activity send the same id.
                    AppConfigClass.patientId = user.getInt("id");
                    // The first page load follows only once the id has arrived.
                    userID = user.getInt("id");

                    //Get Appointment data
                    getAppointmentList("All", "All", "", ""+pageNumber, "10", activePastFilter, "0", Integer.toString(AppConfigClass.patientId));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headerMap = new HashMap<String, String>();
                headerMap.put("Content-Type", "application/json");
                headerMap.put("App-Origin", appConfigClass.appOrigin);
                headerMap.put("Authorization", "Bearer "+AppConfigClass.loginToken);

                return headerMap;
            }
        };

        getData.add(getUserData);
    }
}
