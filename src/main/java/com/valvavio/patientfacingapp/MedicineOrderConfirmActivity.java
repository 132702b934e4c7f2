/*
 * Shows a medicine order for the patient to check and then places it. onCreate keeps the record id
 * and address id in fields and copies the address, name and phone extras straight into text views.
 * It hides the image view when no image URL came. Confirm calls placeOrder, which sends the two
 * saved ids with the signed-in token. Only a reply from the server closes the screen.
 */
package com.valvavio.patientfacingapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Confirms a medicine order picked in the assistant: a previous prescription, or the last order
 * to repeat. It shows the prescription (its image, when the row had one), the delivery address and
 * the contact from the intent's String extras RecordId, AddressId, Address, Name, Phone and
 * RecordImg. Confirm places the order for that prescription and address, and the screen closes.
 */
public class MedicineOrderConfirmActivity extends AppCompatActivity {

    /**
     * Built once per screen, so placeOrder can read its orderMedicines URL and appOrigin header
     * value.
     */
    private AppConfigClass appConfigClass;
    /**
     * Created anew on each placeOrder call and dismissed by either reply listener.
     */
    private ProgressDialog loader;
    /**
     * Kept from the intent because placeOrder runs later, when Confirm is pressed; each is null if
     * its extra was absent.
     */
    private String recordId, addressId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_order_confirm);

        TextView recordTv = findViewById(R.id.medOrderRecordTv);
        NetworkImageView recordImg = findViewById(R.id.medOrderRecordImg);
        TextView addressTv = findViewById(R.id.medOrderAddressTv);
        TextView nameTv = findViewById(R.id.medOrderNameTv);
        TextView phoneTv = findViewById(R.id.medOrderPhoneTv);
        Button confirmBtn = findViewById(R.id.medOrderConfirmBtn);
        appConfigClass = new AppConfigClass();

        getSupportActionBar().setTitle(getResources().getString(R.string.medicine_order_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back);
        // Tints the back arrow white; SRC_IN keeps the arrow's shape and replaces only its colour.
        drawable.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        Intent intent = getIntent();
        recordId = intent.getStringExtra("RecordId");
        addressId = intent.getStringExtra("AddressId");
        String recordImage = intent.getStringExtra("RecordImg");

        // The id is appended unchanged after the localized label string.
        recordTv.setText(getResources().getString(R.string.medicine_order_prescription) + recordId);
        // A repeated last order comes without an image, so only the prescription number shows.
        if (recordImage == null || recordImage.isEmpty()) {
            recordImg.setVisibility(View.GONE);
        } else {
            // A URL that fails to load shows the system alert icon in place of the prescription.
            recordImg.setErrorImageResId(android.R.drawable.ic_dialog_alert);
            recordImg.setImageUrl(recordImage, AppImageRequest.getInstance(this).getImageLoader());
        }
        // Address, Name and Phone are only displayed; the order itself carries just the two ids.
        addressTv.setText(intent.getStringExtra("Address"));
        nameTv.setText(intent.getStringExtra("Name"));
        phoneTv.setText(intent.getStringExtra("Phone"));

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                placeOrder();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes instead of navigating to a parent, so the patient returns to
                // whichever screen opened this one.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * POSTs {record_id, address_id} to orderMedicines behind a non-cancelable spinner. A reply
     * toasts the new order's number and closes the screen; an error toasts and keeps it open.
     */
    private void placeOrder() {
        RequestQueue requestQueue = Volley.newRequestQueue(MedicineOrderConfirmActivity.this);
        JSONObject jsonRequestParamsObject = new JSONObject();
        try {
            jsonRequestParamsObject.put("record_id", recordId);
            // Both ids are sent as the strings read from the extras; with org.json, putting a null
            // value removes the key, so a missing extra leaves that key out of the body.
            jsonRequestParamsObject.put("address_id", addressId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        loader = new ProgressDialog(this);
        loader.setMessage(getResources().getString(R.string.medicine_order_placing));
        loader.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Non-cancelable, so the back key cannot dismiss the spinner while the request is in
        // flight.
        loader.setCancelable(false);
        loader.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, appConfigClass.orderMedicines, jsonRequestParamsObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Medicine Order", response.toString());
                loader.dismiss();
                // The order is placed once the reply arrives; its number is shown when present.
                String orderId = response.optJSONObject("response") == null ? "" : response.optJSONObject("response").optString("order_id");
                Toast.makeText(MedicineOrderConfirmActivity.this, getResources().getString(R.string.medicine_order_placed) + orderId, Toast.LENGTH_SHORT).show();
                // Closing on any success reply means the same order cannot be placed twice from
                // this screen.
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Medicine Order Error", error.toString());
                // On failure the screen stays open with its ids intact, so Confirm can simply be
                // pressed again.
                loader.dismiss();
                Toast.makeText(MedicineOrderConfirmActivity.this, getResources().getString(R.string.medicine_order_failed), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                // The token is the static value set at sign-in or restored by MainActivity at
                // start.
                params.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return params;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }
}
