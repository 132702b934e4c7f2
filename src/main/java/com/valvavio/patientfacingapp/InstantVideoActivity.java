package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Confirms an instant video consult: shows the service, date, minutes and price, books it on
 * Confirm, stores the booking time ("InstantTimestamp", read by BookSlotActivity) and opens the
 * video call.
 */
public class InstantVideoActivity extends AppCompatActivity {

    private AppConfigClass appConfigClass;
    private SharedPreferences sharedPreferences;
    private String slotServiceId, slotProdId;
    private Button confirmBtn;
    private ProgressBar loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.confirm_title));

        appConfigClass = new AppConfigClass();
        sharedPreferences = getSharedPreferences(appConfigClass.appSharedPref, MODE_PRIVATE);

        slotServiceId = getIntent().getStringExtra("slot_service_id");
        slotProdId = getIntent().getStringExtra("slot_prod_id");

        // time_slot holds the consult's length in minutes
        ((TextView) findViewById(R.id.confirmServiceTv)).setText(getIntent().getStringExtra("slot_service"));
        ((TextView) findViewById(R.id.confirmDateTv)).setText(getIntent().getStringExtra("date"));
        ((TextView) findViewById(R.id.confirmTimeLabel)).setText(getResources().getString(R.string.confirm_duration));
        ((TextView) findViewById(R.id.confirmTimeTv)).setText(getIntent().getStringExtra("time_slot") + getResources().getString(R.string.confirm_minutes));
        ((TextView) findViewById(R.id.confirmPriceTv)).setText(getIntent().getStringExtra("price"));

        loader = (ProgressBar) findViewById(R.id.confirmLoader);
        confirmBtn = (Button) findViewById(R.id.confirmOrderBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject param = new JSONObject();
                    param.put("product_id", slotProdId);
                    param.put("service_id", slotServiceId);
                    param.put("saas_id", "");
                    bookInstantVideo(param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void bookInstantVideo(JSONObject param) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        loader.setVisibility(View.VISIBLE);
        confirmBtn.setEnabled(false);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, appConfigClass.bookAppointment, param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        loader.setVisibility(View.GONE);
                        try {
                            JSONObject booked = response.getJSONObject("response");

                            // BookSlotActivity allows the next instant booking 5 minutes after this
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putLong("InstantTimestamp", new Date().getTime());
                            editor.commit();

                            Intent video = new Intent(InstantVideoActivity.this, VideoActivity.class);
                            video.putExtra("AppointmentId", booked.getString("appointment_id"));
                            video.putExtra("DocName", booked.getString("doc_name"));
                            startActivity(video);
                            finish();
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
                // 429: an instant consult was booked less than five minutes ago.
                int message = R.string.booking_failed;
                if (error instanceof NoConnectionError) {
                    message = R.string.check_internet_connection;
                } else if (error.networkResponse != null && error.networkResponse.statusCode == 429) {
                    message = R.string.you_can_not_book_services;
                }
                Toast.makeText(InstantVideoActivity.this, getResources().getString(message), Toast.LENGTH_SHORT).show();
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
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        requestQueue.add(jsonObjectRequest);
    }
}
