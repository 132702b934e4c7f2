/*
 * Lets a patient pick a day and a time slot for one service, then passes the choice on to the
 * login, order-confirmation or instant-video screen. onCreate reads the service details from the
 * launching intent and wires the views. For most services it then loads free slots with getSlots;
 * for the chat and instant-video services it opens the rules panel and loads rules with
 * getApptRules instead. dateStr is shared state: the earliest and next buttons, the date picker
 * (onDateSet then setDate) and every slots reply rewrite it, and each slot query sends it as the
 * from value. The grid adapter holds the same two slot lists, so they are changed in place and
 * followed by notifyDataSetChanged.
 */
package com.valvavio.patientfacingapp;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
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
 * Implements OnDateSetListener because DatePickerFragment casts its host activity to that
 * listener, so the picked date comes back through onDateSet.
 */
public class BookSlotActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener{

    private AppConfigClass appConfigClass;
    private TextView gotoEarliestDate, gotoNextDate, currentDate, bookPrice, bookPriceExtra, emptyText;
    private RelativeLayout hiwLayout, cancelLayout, rescheduleLayout, ruleLayout, bottomInfo;
    private LinearLayout ruleViewLayout;
    private Button proceedBtn;
    private ImageView bookInfoIcon;
    private ProgressBar progressBar, loader;
    /**
     * Service details come from the intent extras in onCreate, so these empty defaults last only
     * until then. A missing extra leaves null instead.
     */
    private String slotSaasID = "";
    /**
     * Query start for the next slot fetch, as "yyyy-MM-dd HH:mm:ss" text. It is rewritten by the
     * date buttons, by setDate and by each successful slots reply.
     */
    private String dateStr = "";
    private String slotServicePrice = "";
    /**
     * Sent as time_slot to ConfirmOrderActivity only in the chat branch of the proceed button.
     */
    private String slotPriceExtra = "";
    /**
     * Parallel lists: index i of slotTimeArr is a slot start as "HH:mm" and index i of slotEndTime
     * is its finish. The adapter gets these same list objects, so clearing or adding here changes
     * what the grid shows.
     */
    private ArrayList<String> slotTimeArr;
    private ArrayList<String> slotEndTime;
    private GridView bookSlotGrid;
    /**
     * Its selectedSlot and selectedEndSlot fields carry the user's pick, which the proceed button
     * reads. Every date change resets selectedSlot to "".
     */
    private BookSlotGridAdapter bookSlotGridAdapter;
    /**
     * Drives most branching here: which screen mode starts, which price layout is used, which
     * rules mode is requested and which proceed branch runs. A null extra would throw at the first
     * contains call.
     */
    private String slotServiceName = "";
    private String slotServiceId = "";
    private String slotProdID = "";
    private View hiwBottomView, cancelBottomView, rescheduleBottomView;
    private TextView ruleText;
    private AppDatabaseManager appDatabaseManager;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_slot);
        // Assumes the activity theme supplies an action bar; getSupportActionBar is dereferenced
        // directly here and in later handlers.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Get values from intent
        slotSaasID = getIntent().getStringExtra("slot_saas_id");
        slotServicePrice = getIntent().getStringExtra("slot_service_price");
        slotPriceExtra = getIntent().getStringExtra("slot_price_extra");
        slotServiceName = getIntent().getStringExtra("slot_service_name");
        slotServiceId = getIntent().getStringExtra("slot_service_id");
        slotProdID = getIntent().getStringExtra("slot_prod_id");
        // Set before the views are bound so the bar shows the service name even if a rules-only
        // mode follows.
        getSupportActionBar().setTitle(slotServiceName);

        gotoEarliestDate = (TextView) findViewById(R.id.bookGotoEarliestTv);
        gotoNextDate = (TextView) findViewById(R.id.bookGotoNextTv);
        currentDate = (TextView) findViewById(R.id.bookCurrentDateTv);
        bookInfoIcon = (ImageView) findViewById(R.id.bookInfoIcon);
        proceedBtn = (Button) findViewById(R.id.bookProceedBtn);
        ruleLayout = (RelativeLayout) findViewById(R.id.ruleLayout);
        hiwLayout = (RelativeLayout) findViewById(R.id.ruleHIWLayout);
        cancelLayout = (RelativeLayout) findViewById(R.id.ruleCancelLayout);
        rescheduleLayout = (RelativeLayout) findViewById(R.id.ruleResLayout);
        hiwBottomView = findViewById(R.id.ruleHWBottomLine);
        cancelBottomView = findViewById(R.id.ruleCancelBottomLine);
        rescheduleBottomView = findViewById(R.id.ruleResBottomLine);
        ruleViewLayout = (LinearLayout) findViewById(R.id.bookRuleLayoutView);
        bookPrice = (TextView) findViewById(R.id.bookPriceTv);
        bookPriceExtra = (TextView) findViewById(R.id.bookPriceExtraTv);
        progressBar = (ProgressBar) findViewById(R.id.bookLoading);
        bottomInfo = (RelativeLayout) findViewById(R.id.bookBottomInfo);
        ruleText = (TextView) findViewById(R.id.rulesText);
        emptyText = (TextView) findViewById(R.id.bookEmptyText);
        loader = (ProgressBar) findViewById(R.id.rulesLoader);
        appConfigClass = new AppConfigClass();
        // These preferences hold the doctor id used in the slots URL and the InstantTimestamp read
        // by the instant-video check.
        sharedPreferences = getSharedPreferences(appConfigClass.appSharedPref, MODE_PRIVATE);
        slotTimeArr = new ArrayList<>();
        slotEndTime = new ArrayList<>();
        bookInfoIcon.setColorFilter(BookSlotActivity.this.getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
        appDatabaseManager = new AppDatabaseManager(BookSlotActivity.this);
        // Fired first and asynchronously; its result updates AppConfigClass state and does not
        // block the slot or rules loading below.
        getPatientDetail();


        //Get Current Date
        Calendar cal = Calendar.getInstance();

        // Initial query start is the present moment with seconds, not midnight, so the first fetch
        // asks for slots from now on.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateStr = dateFormat.format(new Date());
        Log.d("Current Data", dateStr);
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // Header shows the date in the device locale's medium style until a slots reply replaces
        // it.
        currentDate.setText(formatter.format(cal.getTime()));


        Log.d("Service Price ########", slotServicePrice);
        bookPrice.setText(slotServicePrice);
        //Check consultation price property
        if (slotServiceName.contains(getResources().getString(R.string.common_cunsult))){
            bookPriceExtra.setVisibility(View.GONE);
            // With the extra price text gone, the price is re-anchored to the start edge and
            // centred in the parent so no gap is left.
            RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) bookPrice.getLayoutParams();
            textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
            bookPrice.setLayoutParams(textParams);
        }else {
            bookPriceExtra.setText(getResources().getString(R.string.pay_at_clinic));
        }


        // Chat and instant video have no time grid. The rules panel opens at once with a close
        // icon, the bottom info bar is disabled, and getSlots is never called, so the grid stays
        // empty and the proceed button falls through to the name-based branches.
        if (slotServiceName.equalsIgnoreCase(getResources().getString(R.string.chat_slot_name)) || slotServiceName.equalsIgnoreCase(getResources().getString(R.string.instatntVideo_slot_name))){
            ruleViewLayout.setVisibility(View.VISIBLE);
            // The title stays the service name, not the information title, so the home button
            // later finishes the activity instead of closing this panel.
            getSupportActionBar().setTitle(slotServiceName);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
            bottomInfo.setEnabled(false);
            progressBar.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);


            // Chat asks for rules mode 2; the other case here, instant video, asks for mode 4.
            // Both use rule type 1.
            if (slotServiceName.contains(getResources().getString(R.string.appointment_chat))){
                ruleText.setText("");
                getApptRules("2", "1");
            }else{
                ruleText.setText("");
                getApptRules("4", "1");
            }
        }else{
            // Every other service loads slots starting at dateStr.
            getSlots();
        }

        currentDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker(view);
            }
        });

        // The adapter is created after getSlots was already queued. Volley delivers replies on the
        // main thread, so the reply cannot run before onCreate returns and the adapter exists.
        bookSlotGrid = (GridView) findViewById(R.id.bookslotGridView);
        bookSlotGridAdapter = new BookSlotGridAdapter(BookSlotActivity.this, slotTimeArr, slotEndTime);
        bookSlotGrid.setAdapter(bookSlotGridAdapter);
        gotoEarliestDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Resets the query to the present moment, the same starting point onCreate uses.
                Calendar cal = Calendar.getInstance();

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateStr = dateFormat.format(cal.getTime());
                DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
                currentDate.setText(formatter.format(cal.getTime()));


                // Lists are emptied and the grid refreshed right away so old times are not shown
                // while the new request runs.
                slotTimeArr.clear();
                slotEndTime.clear();
                bookSlotGridAdapter.notifyDataSetChanged();
                // Cleared so a slot picked on another day is not carried into the order.
                bookSlotGridAdapter.selectedSlot = "";
                getSlots();
            }
        });
        // Advances one calendar day from dateStr, whatever date that currently holds, and
        // refetches.
        gotoNextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Log.d("Date Strrrrrrrrr", dateStr);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar calendar = Calendar.getInstance();
                    // If dateStr cannot be parsed, the catch below logs it and nothing else
                    // changes: no new date and no refetch.
                    calendar.setTime(dateFormat.parse(dateStr));
                    calendar.add(Calendar.DATE, 1);
                    // Only the hour is zeroed; minutes and seconds are kept. For example "…
                    // 14:25:10" becomes "… 00:25:10" on the next day. After a slots reply, dateStr
                    // is already at 00:00:00, so the result is midnight.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);

                    dateStr = dateFormat.format(calendar.getTime());
                    Log.d("Next Date", dateStr);
                    DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
                    currentDate.setText(formatter.format(calendar.getTime()));
                    slotTimeArr.clear();
                    slotEndTime.clear();
                    bookSlotGridAdapter.notifyDataSetChanged();
                    bookSlotGridAdapter.selectedSlot = "";
                    getSlots();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A picked grid slot takes priority. Only with no slot picked do the chat and
                // instant-video branches below apply.
                if (!bookSlotGridAdapter.selectedSlot.isEmpty()){

                    // A null or empty token counts as logged out. LoginActivity is told which
                    // screen called it, and no order data is passed along.
                    if (AppConfigClass.loginToken == null || AppConfigClass.loginToken.equals("")){
                        Intent intent = new Intent(BookSlotActivity.this, LoginActivity.class);
                        intent.putExtra("CallingActivity", "BookSlotActivity");
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(BookSlotActivity.this, ConfirmOrderActivity.class);
                        //Pass Slot name and time
                        intent.putExtra("time_slot", bookSlotGridAdapter.selectedSlot);
                        intent.putExtra("end_time_slot", bookSlotGridAdapter.selectedEndSlot);
                        // The date sent on is the displayed header text, not dateStr. That text is
                        // either the locale medium format or "MMM dd, yyyy" from the last slots
                        // reply.
                        intent.putExtra("date", currentDate.getText().toString());
                        intent.putExtra("price", slotServicePrice);
                        intent.putExtra("slot_service", slotServiceName);
                        intent.putExtra("slot_service_id", slotServiceId);
                        intent.putExtra("slot_prod_id", slotProdID);
                        intent.putExtra("slot_saas_id", slotSaasID);
                        startActivity(intent);
                    }

                }
                else if (slotServiceName.equalsIgnoreCase(getResources().getString(R.string.chat_slot_name))){
                    if (AppConfigClass.loginToken == null || AppConfigClass.loginToken.equals("")){
                        Intent intent = new Intent(BookSlotActivity.this, LoginActivity.class);
                        intent.putExtra("CallingActivity", "BookSlotActivity");
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(BookSlotActivity.this, ConfirmOrderActivity.class);
                        //Pass Slot name and time
                        intent.putExtra("date", currentDate.getText().toString());
                        intent.putExtra("time_slot", slotPriceExtra);
                        intent.putExtra("price", slotServicePrice);
                        intent.putExtra("slot_service", slotServiceName);
                        intent.putExtra("slot_service_id", slotServiceId);
                        intent.putExtra("slot_prod_id", slotProdID);
                        startActivity(intent);
                    }
                }
                else if (slotServiceName.equalsIgnoreCase(getResources().getString(R.string.instatntVideo_slot_name))){
                    if (AppConfigClass.loginToken == null || AppConfigClass.loginToken.equals("")){
                        Intent intent = new Intent(BookSlotActivity.this, LoginActivity.class);
                        intent.putExtra("CallingActivity", "BookSlotActivity");
                        startActivity(intent);
                    }else {
                        long timestamp = new Date().getTime();
                        // A missing InstantTimestamp reads as 0, so a first booking always passes
                        // the gap check below.
                        long lastTimeStamp = sharedPreferences.getLong("InstantTimestamp", 0L);

                        // Instant video can be booked again only after 5 minutes
                        if (timestamp - lastTimeStamp > 5*60*1000L){
                            Intent intent = new Intent(BookSlotActivity.this, InstantVideoActivity.class);
                            //Pass Slot name and time
                            intent.putExtra("date", currentDate.getText().toString());
                            // For instant video the time_slot extra carries slotSaasID, and the
                            // target is InstantVideoActivity, not the order screen.
                            intent.putExtra("time_slot", slotSaasID);
                            intent.putExtra("price", slotServicePrice);
                            intent.putExtra("slot_service", slotServiceName);
                            intent.putExtra("slot_service_id", slotServiceId);
                            intent.putExtra("slot_prod_id", slotProdID);
                            startActivity(intent);
                        }else {
                            Toast.makeText(BookSlotActivity.this, getResources().getString(R.string.you_can_not_book_services),
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                }
                else{
                    // Reached when no slot is picked and the service is neither chat nor instant
                    // video.
                    Toast.makeText(BookSlotActivity.this, getResources().getString(R.string.please_select_a_slot),
                            Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Opens the rules panel on its first tab. The title is set to the information string,
        // which onOptionsItemSelected uses to tell that the panel is open.
        ruleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ruleViewLayout.setVisibility(View.VISIBLE);
                getSupportActionBar().setTitle(getResources().getString(R.string.common_information));
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
                rescheduleBottomView.setVisibility(View.INVISIBLE);
                cancelBottomView.setVisibility(View.INVISIBLE);
                hiwBottomView.setVisibility(View.VISIBLE);
                ruleText.setText("");
                // Mode mapping for these rules calls: clinic is 3, video is 1, chat is 2. Clinic
                // is tested first, so a name containing both clinic and video words gets mode 3.
                // If no name matches, nothing is requested and ruleText stays empty.
                if (slotServiceName.contains(getResources().getString(R.string.common_clinic))){
                    getApptRules("3", "1");
                }
                else if (slotServiceName.contains(getResources().getString(R.string.common_video))){

                    getApptRules("1", "1");
                }else if(slotServiceName.contains(getResources().getString(R.string.appointment_chat))){

                    getApptRules("2", "1");
                }

            }
        });
        // Tab handlers move the underline and pick rule type 1, 2 or 3 for this tab, cancel and
        // reschedule. ruleText is emptied first so the previous tab's text never shows under the
        // new tab.
        hiwLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hiwBottomView.setVisibility(View.VISIBLE);
                cancelBottomView.setVisibility(View.INVISIBLE);
                rescheduleBottomView.setVisibility(View.INVISIBLE);
                ruleText.setText("");
                if (slotServiceName.contains(getResources().getString(R.string.common_clinic))){
                    getApptRules("3", "1");
                }
                else if (slotServiceName.contains(getResources().getString(R.string.common_video))){
                    getApptRules("1", "1");
                }else if(slotServiceName.contains(getResources().getString(R.string.appointment_chat))){
                    getApptRules("2", "1");
                }
            }
        });
        // Cancel tab: same mode mapping as above, with rule type 2.
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelBottomView.setVisibility(View.VISIBLE);
                hiwBottomView.setVisibility(View.INVISIBLE);
                rescheduleBottomView.setVisibility(View.INVISIBLE);
                ruleText.setText("");
                if (slotServiceName.contains(getResources().getString(R.string.common_clinic))){
                    getApptRules("3", "2");
                }
                else if (slotServiceName.contains(getResources().getString(R.string.common_video))){
                    getApptRules("1", "2");
                }else if(slotServiceName.contains(getResources().getString(R.string.appointment_chat))){
                    getApptRules("2", "2");
                }
            }
        });
        // Reschedule tab: same mode mapping, with rule type 3.
        rescheduleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rescheduleBottomView.setVisibility(View.VISIBLE);
                cancelBottomView.setVisibility(View.INVISIBLE);
                hiwBottomView.setVisibility(View.INVISIBLE);
                ruleText.setText("");
                if (slotServiceName.contains(getResources().getString(R.string.common_clinic))){
                    getApptRules("3", "3");
                }
                else if (slotServiceName.contains(getResources().getString(R.string.common_video))){
                    getApptRules("1", "3");
                }else if(slotServiceName.contains(getResources().getString(R.string.appointment_chat))){
                    getApptRules("2", "3");
                }
            }
        });
        // Same effect as tapping ruleLayout. For chat and instant video this bar was disabled in
        // onCreate.
        bottomInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ruleViewLayout.setVisibility(View.VISIBLE);
                getSupportActionBar().setTitle(getResources().getString(R.string.common_information));
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
                rescheduleBottomView.setVisibility(View.INVISIBLE);
                cancelBottomView.setVisibility(View.INVISIBLE);
                hiwBottomView.setVisibility(View.VISIBLE);
                ruleText.setText("");
                if (slotServiceName.contains(getResources().getString(R.string.common_clinic))){
                    getApptRules("3", "1");
                }
                else if (slotServiceName.contains(getResources().getString(R.string.common_video))){

                    getApptRules("1", "1");
                }else if(slotServiceName.contains(getResources().getString(R.string.appointment_chat))){

                    getApptRules("2", "1");
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The home button closes the rules panel when the title equals the information
                // string, restoring the service title and back arrow. Otherwise it finishes the
                // activity.
                if (getSupportActionBar().getTitle().toString().equalsIgnoreCase(getResources().getString(R.string.common_information))){
                    ruleViewLayout.setVisibility(View.GONE);
                    getSupportActionBar().setTitle(slotServiceName);
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

                }else{
                    finish();
                }
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    //Date Picker
    public void datePicker(View view){
        // Shows the picker as a fragment; the chosen date reaches onDateSet through the listener
        // cast in DatePickerFragment.
        DialogFragment dialogFragment = new DatePickerFragment();
        dialogFragment.show(getSupportFragmentManager(), "date");
    }
    /**
     * Static so the fragment manager can recreate it. It casts getActivity() to OnDateSetListener,
     * so any host that does not implement it throws ClassCastException.
     */
    public static class DatePickerFragment extends DialogFragment{
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener)getActivity(), year, month, day);
            // The minimum is one second before now, so today stays selectable and earlier days are
            // blocked.
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
            return datePickerDialog;
        }
    }
    /**
     * Builds dateStr for a picked day: today gets the current clock time, so the query starts from
     * now; any other day gets 00:00:00. Picking today at 15:40:12 gives "<today> 15:40:12", and
     * picking any later day gives "<that day> 00:00:00".
     */
    private void setDate(final Calendar calendar){
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
        currentDate.setText(formatter.format(calendar.getTime()));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateStr = dateFormat.format(calendar.getTime());
        String cDate = dateFormat.format(new Date());
        if (dateStr.equals(cDate)){
            Log.d("Same Date", "*********");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            dateStr = dateStr + " " + timeFormat.format(new Date());
        }else{
            dateStr = dateStr + " 00:00:00";
        }
        Log.d("Date Selected", dateStr);

        slotTimeArr.clear();
        slotEndTime.clear();
        bookSlotGridAdapter.notifyDataSetChanged();
        // The old selection is dropped for the same reason as in the date buttons.
        bookSlotGridAdapter.selectedSlot = "";
        getSlots();
    }
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
         // The picker's month is zero-based, which matches GregorianCalendar, so it is passed
         // through unchanged.
         Calendar c = new GregorianCalendar(year, month, dayOfMonth);
         setDate(c);
    }

    //Get Slots data from API and Adapter to BookslotGridAdapter
    public void getSlots(){

        final RequestQueue requestQueue = AppImageRequest.getInstance(getApplication()).getRequestQueue();
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        // The doctor id defaults to "" when it is absent from preferences. Only spaces in dateStr
        // are encoded, as %20; the rest of the URL is sent as built.
        String url = appConfigClass.getFreeSlots + "?doctor_id=" + sharedPreferences.getString(appConfigClass.docId,"") + "&id=" + slotSaasID + "&from=" + dateStr.replace(" ", "%20");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                try {
                    // Only the latest reply is shown: slots of an earlier request that came back
                    // first are dropped, not added to.
                    slotTimeArr.clear();
                    slotEndTime.clear();
                    bookSlotGridAdapter.notifyDataSetChanged();

                    // Expected shape: response.slots is an array of arrays, and only the first
                    // inner array is read. An empty outer array throws here, which the catch turns
                    // into the empty-state text.
                    JSONArray slotsArray = response.getJSONObject("response").getJSONArray("slots");

                    JSONArray jsonArray = slotsArray.getJSONArray(0);
                    for (int i =0; i<jsonArray.length();i++){
                        JSONObject slotObject = jsonArray.getJSONObject(i);
                        //Start Time
                        String time =slotObject.getString("start");
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date startDate = format.parse(time);
                        // Start and finish are cut down to hour and minute; "… 09:30:00" is shown
                        // as "09:30".
                        DateFormat dateFormat = new SimpleDateFormat("HH:mm");
                        String fTime = dateFormat.format(startDate);
                        slotTimeArr.add(fTime);

                        //End Time
                        String etime =slotObject.getString("finish");
                        Date endDate = format.parse(etime);
                        String feTime = dateFormat.format(endDate);
                        slotEndTime.add(feTime);
                    }
                    // Refresh happens once after the loop, not per slot.
                    bookSlotGridAdapter.notifyDataSetChanged();

                    //Show Date in Date TextView
                    JSONObject slotObject = jsonArray.getJSONObject(0);
                    String date = slotObject.getString("sdate");
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    Date cDate = format.parse(date);
                    DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
                    String mDate = dateFormat.format(cDate);
                    // The header follows the day of the reply's first slot, replacing whatever the
                    // user picked or the buttons set.
                    currentDate.setText(mDate);

                    //Set Date for next date fetch
                    String ndate =slotObject.getString("sdate");
                    format = new SimpleDateFormat("yyyy-MM-dd");
                    Date cDate2 = format.parse(ndate);
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // dateStr becomes that day at 00:00:00, so the next-date button advances from
                    // the day actually shown.
                    dateStr = dateFormatter.format(cDate2);


                } catch (Exception e) {
                    e.printStackTrace();
                    emptyText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                // Network or server errors show the same empty-state text as a reply with no
                // usable slots.
                emptyText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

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
        //add request to queue
        requestQueue.add(jsonObjectRequest);
    }

    //Get Appointment Rules from API
    public void getApptRules(String mode, final String rule_type){
        final RequestQueue requestQueue = AppImageRequest.getInstance(this).getRequestQueue();
        // Assumes the application object is a LanguagePreGlobalValue; the language code it returns
        // goes into the lang query value.
        final LanguagePreGlobalValue globalValue = (LanguagePreGlobalValue) getApplicationContext();
        String url = appConfigClass.getRules + "?mode=" + mode + "&rule_type=" + rule_type + "&lang=" + globalValue.getLangPreCode();

        loader.setVisibility(View.VISIBLE);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                loader.setVisibility(View.GONE);
                try {
                    Log.d("Appointment Rules", response.getString("response"));
                    // Expected shape: response."0".rule_description holds the main text, and
                    // response.canclePolicy is an array of policy lines.
                    String text = response.getJSONObject("response").getJSONObject("0").getString("rule_description");
                    // If canclePolicy is missing, this throws and the bundled fallback text below
                    // replaces the description that was already read.
                    JSONArray jsonArray = response.getJSONObject("response").getJSONArray("canclePolicy");
                    if(jsonArray.length() > 0){
                        text = text + "\r\n\r\n" + "Amount Deduction Policy:" + "\r\n";
                        for(int i=0; i < jsonArray.length(); i++){

                                // Policy lines are numbered from 1, each followed by a blank line;
                                // two entries a and b give "1. a\r\n\r\n2. b\r\n\r\n".
                                text = text + (i+1) + ". " + jsonArray.getString(i) + "\r\n\r\n";
                        }
                    }
                    ruleText.setText(text);
                } catch (Exception e) {
                    //Fall back to the bundled rules text
                    e.printStackTrace();

                    // The fallback text is chosen by rule_type only, ignoring mode. An unknown
                    // rule_type leaves ruleText empty.
                    if (rule_type.equalsIgnoreCase("1")){
                        ruleText.setText(getResources().getString(R.string.rule_one));
                    }else if (rule_type.equalsIgnoreCase("2")){
                        ruleText.setText(getResources().getString(R.string.rule_two));
                    }else if (rule_type.equalsIgnoreCase("3")){
                        ruleText.setText(getResources().getString(R.string.rule_three));
                    }

                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                // On a network error only the loader is hidden; ruleText stays as the caller
                // emptied it.
                loader.setVisibility(View.GONE);

            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);

                return headers;
            }
        };
        //add request to queue
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Stores the logged-in patient's id in AppConfigClass. If the server rejects the token, it
     * clears the login token and patient id and deletes the stored user.
     */
    private void getPatientDetail(){

        RequestQueue requestQueue = AppImageRequest.getInstance(this).getRequestQueue();

        String url = appConfigClass.getPatientDetail;
        // Read before the request is sent and captured by the error listener, so a deletion there
        // uses this snapshot.
        final List<AppUserManager> patientArray = appDatabaseManager.getUserData();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Patient Detail Response", response.toString());


                try {
                    // Expects the reply as user.id holding an int. If the key is missing, the
                    // exception is logged and patientId is left unchanged.
                    AppConfigClass.patientId = response.getJSONObject("user").getInt("id");

                }catch (Exception e){
                    e.printStackTrace();

                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Library Error.Response", error.toString());
                // This equality holds only when the error has no message, because
                // Throwable.toString then returns just the class name. The no-connection check
                // below uses contains, so it also matches when a message is present.
                if (error.toString().equalsIgnoreCase("com.android.volley.AuthFailureError")) {
                    AppConfigClass.loginToken = "";
                    AppConfigClass.patientId = 0;
                    //Delete entry from database
                    if (patientArray.size() > 0) {
                        AppUserManager appUserManager = patientArray.get(0);
                        appDatabaseManager.deletePatient(appUserManager);
                    }

                }else if (error.toString().contains("com.android.volley.NoConnectionError")){
                    // Any other error is only logged.
                    Toast.makeText(BookSlotActivity.this, "No Internet Connection Found", Toast.LENGTH_SHORT).show();
                }

            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);

                return headers;
            }
        };
        //add request to queue
        requestQueue.add(jsonObjectRequest);

    }
}
