/*
 * Reads the booking's details from the starting Intent in onCreate and shows them. A Confirm tap
 * builds a JSON body with bookingParams and posts it with bookAppointment. A successful reply
 * hands its "response" object to onBooked; a failed one ends in a toast, with HTTP statuses mapped
 * through refusalMessage. The three hooks are protected so InstantVideoActivity can swap the body,
 * the follow-up and the status messages while reusing this screen and its request. Confirm stays
 * disabled from the tap until a failure re-enables it; on success the activity finishes instead.
 */
package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows the chosen service, date, time and price and books it on Confirm. A video or clinic
 * booking then closes with a message (it is listed in My Appointments); a chat booking opens the
 * new chat.
 */
public class ConfirmOrderActivity extends AppCompatActivity {

    protected AppConfigClass appConfigClass;
    /**
     * Copied from the Intent extras once in onCreate and not changed afterwards; protected so
     * InstantVideoActivity can read them for its own text and request body. Any of them is null
     * when its extra is missing.
     */
    protected String timeSlot, endTimeSlot, date, price, slotService, slotServiceId, slotProdId, slotSaasId;
    /**
     * True for a chat booking; it decides the time label, whether start and finish are sent, and
     * whether onBooked opens a chat or only closes.
     */
    private boolean isChat;
    private Button confirmBtn;
    private ProgressBar loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.confirm_title));

        appConfigClass = new AppConfigClass();

        timeSlot = getIntent().getStringExtra("time_slot");
        endTimeSlot = getIntent().getStringExtra("end_time_slot");
        date = getIntent().getStringExtra("date");
        price = getIntent().getStringExtra("price");
        slotService = getIntent().getStringExtra("slot_service");
        slotServiceId = getIntent().getStringExtra("slot_service_id");
        slotProdId = getIntent().getStringExtra("slot_prod_id");
        slotSaasId = getIntent().getStringExtra("slot_saas_id");
        // A chat has no slot: its time_slot carries the chat description instead.
        isChat = slotService != null && slotService.equalsIgnoreCase(getResources().getString(R.string.chat_slot_name));

        // A slot shows its range, e.g. "09:30" and "10:00" give "09:30 - 10:00"; a chat, or a slot
        // with no end, shows time_slot alone.
        String time = timeSlot;
        if (!isChat && endTimeSlot != null && !endTimeSlot.isEmpty()) {
            time = timeSlot + " - " + endTimeSlot;
        }
        ((TextView) findViewById(R.id.confirmServiceTv)).setText(slotService);
        ((TextView) findViewById(R.id.confirmDateTv)).setText(date);
        ((TextView) findViewById(R.id.confirmTimeTv)).setText(time);
        ((TextView) findViewById(R.id.confirmPriceTv)).setText(price);
        // For a chat the label above the time row is renamed, since that row holds the chat's
        // description.
        if (isChat) {
            ((TextView) findViewById(R.id.confirmTimeLabel)).setText(getResources().getString(R.string.confirm_details));
        }

        loader = (ProgressBar) findViewById(R.id.confirmLoader);
        confirmBtn = (Button) findViewById(R.id.confirmOrderBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Building the body can throw, from a JSON put or from a date label that neither
                // format can parse; then no request is sent and only the failure toast appears.
                try {
                    bookAppointment(bookingParams());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ConfirmOrderActivity.this, getResources().getString(R.string.booking_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The booking request: the product and service, and for a slot its start and finish.
     */
    protected JSONObject bookingParams() throws Exception {
        JSONObject param = new JSONObject();
        param.put("product_id", slotProdId);
        param.put("service_id", slotServiceId);
        // A null saas id is sent as an empty string; a JSONObject put with a null value removes
        // the key instead of storing it.
        param.put("saas_id", slotSaasId == null ? "" : slotSaasId);
        if (!isChat) {
            // The slot's day comes from the date label: "MMM dd, yyyy" after a slot
            // reply, else the locale's medium date.
            Date day;
            // The first pattern reads month names in the device's default locale; if the fallback
            // also fails, its ParseException is not caught here and reaches the click handler.
            try {
                day = new SimpleDateFormat("MMM dd, yyyy").parse(date);
            } catch (Exception e) {
                day = DateFormat.getDateInstance(DateFormat.MEDIUM).parse(date);
            }
            // Day and time are joined and seconds appended, e.g. a slot at "09:30" becomes start
            // "<yyyy-MM-dd> 09:30:00", so time_slot is expected as hours and minutes.
            String dayStr = new SimpleDateFormat("yyyy-MM-dd").format(day);
            param.put("start", dayStr + " " + timeSlot + ":00");
            // A slot without an end time is sent with start only.
            if (endTimeSlot != null && !endTimeSlot.isEmpty()) {
                param.put("finish", dayStr + " " + endTimeSlot + ":00");
            }
        }
        return param;
    }

    /**
     * After a booking: a chat opens the new chat; a video or clinic consult closes with a message.
     */
    protected void onBooked(JSONObject booked) throws Exception {
        // A chat reply must hold chat_id, doc_name and doctor_id; a missing one throws, the caller
        // re-enables Confirm and the activity stays open.
        if (isChat) {
            Intent chat = new Intent(ConfirmOrderActivity.this, ChatViewActivity.class);
            chat.putExtra("ChatId", booked.getString("chat_id"));
            chat.putExtra("ChatName", booked.getString("doc_name"));
            chat.putExtra("ChatDocId", booked.getString("doctor_id"));
            chat.putExtra("ChatType", "Active");
            startActivity(chat);
        } else {
            Toast.makeText(ConfirmOrderActivity.this, getResources().getString(R.string.booking_confirmed), Toast.LENGTH_SHORT).show();
        }
        // Both kinds of booking close this screen after their follow-up, so Back does not return
        // to an already booked confirmation.
        finish();
    }

    /**
     * The message for a refused booking; 409: the slot was booked by someone else since the grid
     * was loaded.
     */
    protected int refusalMessage(int status) {
        // Any other status, e.g. 400 or 500, gets the generic failure text; InstantVideoActivity
        // overrides this to handle 429.
        return status == 409 ? R.string.booking_slot_taken : R.string.booking_failed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void bookAppointment(JSONObject param) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        loader.setVisibility(View.VISIBLE);
        // Disabled while the request runs, so one tap books once.
        confirmBtn.setEnabled(false);

        // Posts param as the JSON body to the bookAppointment address held by AppConfigClass.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, appConfigClass.bookAppointment, param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        loader.setVisibility(View.GONE);
                        try {
                            // The booking data sits under the reply's "response" key; a reply
                            // without it throws here and Confirm is enabled again.
                            onBooked(response.getJSONObject("response"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            confirmBtn.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Book Error.Response", error.toString());
                loader.setVisibility(View.GONE);
                confirmBtn.setEnabled(true);
                // Order matters: a lost connection carries no networkResponse, so it is checked
                // first; another error with a status goes through refusalMessage, and one with
                // neither, such as a timeout, keeps the generic text.
                int message = R.string.booking_failed;
                if (error instanceof NoConnectionError) {
                    message = R.string.check_internet_connection;
                } else if (error.networkResponse != null) {
                    message = refusalMessage(error.networkResponse.statusCode);
                }
                Toast.makeText(ConfirmOrderActivity.this, getResources().getString(message), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sends the JSON content type, the app's origin value and the patient's token,
                // read from AppConfigClass.loginToken when Volley builds the request.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        // DefaultRetryPolicy takes the initial timeout in milliseconds, the retry count and the
        // backoff multiplier: here 0, 1 and 1.0.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        requestQueue.add(jsonObjectRequest);
    }
}
