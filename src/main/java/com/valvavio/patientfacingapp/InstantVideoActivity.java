package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONObject;

/**
 * Confirms an instant video consult: shows the service, date, minutes and price, books it on
 * Confirm, stores the booking time ("InstantTimestamp", read by BookSlotActivity) and opens the
 * video call.
 */
public class InstantVideoActivity extends ConfirmOrderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // time_slot holds the consult's length in minutes
        ((TextView) findViewById(R.id.confirmTimeLabel)).setText(getResources().getString(R.string.confirm_duration));
        ((TextView) findViewById(R.id.confirmTimeTv)).setText(timeSlot + getResources().getString(R.string.confirm_minutes));
    }

    /**
     * An instant consult has no slot: the product and service alone.
     */
    @Override
    protected JSONObject bookingParams() throws Exception {
        JSONObject param = new JSONObject();
        param.put("product_id", slotProdId);
        param.put("service_id", slotServiceId);
        param.put("saas_id", "");
        return param;
    }

    @Override
    protected void onBooked(JSONObject booked) throws Exception {
        // BookSlotActivity allows the next instant booking 5 minutes after this
        SharedPreferences.Editor editor = getSharedPreferences(appConfigClass.appSharedPref, MODE_PRIVATE).edit();
        editor.putLong("InstantTimestamp", new Date().getTime());
        editor.commit();

        Intent video = new Intent(InstantVideoActivity.this, VideoActivity.class);
        video.putExtra("AppointmentId", booked.getString("appointment_id"));
        video.putExtra("DocName", booked.getString("doc_name"));
        startActivity(video);
        finish();
    }

    /**
     * 429: an instant consult was booked less than five minutes ago.
     */
    @Override
    protected int refusalMessage(int status) {
        return status == 429 ? R.string.you_can_not_book_services : R.string.booking_failed;
    }
}
