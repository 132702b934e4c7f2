package com.valvavio.patientfacingapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Sign-in screen: the patient's phone number, then the one-time code sent to it. While the code
 * is awaited, AppSmsReceiver fills it in from the SMS ("Your login code is 123456"). On success
 * the patient is stored as the local user row, AppConfigClass.loginToken and patientId are set and
 * the screen finishes back to its caller.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The language codes this APK ships strings for: "en" in res/values, "hi" in res/values-hi.
     */
    public static String[] apkLanguageVALUES = {"en", "hi"};

    private static final int PERMISSION_CALLBACK_CONSTANT = 100;

    private LinearLayout phoneLayout, codeLayout;
    private EditText phoneNum, code;
    private TextView codeInfo;
    private Button sendBtn, verifyBtn;
    private ProgressDialog otpLoading;
    private AppConfigClass appConfigClass;
    /**
     * The number the code was sent to; verifyOtp is asked with this one.
     */
    private String phone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().setTitle(getResources().getString(R.string.login_title));
        appConfigClass = new AppConfigClass();
        otpLoading = new ProgressDialog(this);
        otpLoading.setMessage(getResources().getString(R.string.common_please_wait_loading_message));
        otpLoading.setTitle(getResources().getString(R.string.login_title));
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpLoading.setCancelable(false);
        // The screen that asked for sign-in.
        Log.d("CallingActivity", String.valueOf(getIntent().getStringExtra("CallingActivity")));

        phoneLayout = (LinearLayout) findViewById(R.id.loginPhoneLayout);
        codeLayout = (LinearLayout) findViewById(R.id.loginCodeLayout);
        phoneNum = (EditText) findViewById(R.id.loginPhone);
        code = (EditText) findViewById(R.id.loginCode);
        codeInfo = (TextView) findViewById(R.id.loginCodeInfo);
        sendBtn = (Button) findViewById(R.id.loginSendBtn);
        verifyBtn = (Button) findViewById(R.id.loginVerifyBtn);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (phoneNum.getText().toString().trim().isEmpty()) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_enter_phone), Toast.LENGTH_SHORT).show();
                } else {
                    sendOtp(phoneNum.getText().toString().trim());
                }
            }
        });

        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (code.getText().toString().trim().isEmpty()) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_enter_code), Toast.LENGTH_SHORT).show();
                } else {
                    verifyOtp(code.getText().toString().trim());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppSmsReceiver.bindListener(null);
    }

    /**
     * Asks the server to send a code to the number. On success the code field is shown and the
     * SMS receiver is bound to fill it in.
     */
    private void sendOtp(final String number) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("phone", number);
        } catch (Exception e) {
            e.printStackTrace();
        }

        otpLoading.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, appConfigClass.sendOtp, sendObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Send OTP Response", response.toString());
                otpLoading.dismiss();
                phone = number;
                codeInfo.setText(getResources().getString(R.string.login_code_sent) + number);
                phoneLayout.setVisibility(View.GONE);
                codeLayout.setVisibility(View.VISIBLE);
                // Without this permission the code is typed by the patient.
                if (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.RECEIVE_SMS}, PERMISSION_CALLBACK_CONSTANT);
                }
                AppSmsReceiver.bindListener(new AppSmsReceiver.SmsListener() {
                    @Override
                    public void messageReceived(String messageText) {
                        // The code is the first run of six digits in the message.
                        Matcher matcher = Pattern.compile("\\d{6}").matcher(messageText);
                        if (matcher.find()) {
                            code.setText(matcher.group());
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Send OTP Error", error.toString());
                otpLoading.dismiss();
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_could_not_send), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Checks the code. A right code signs the patient in and closes the screen; a wrong one is
     * refused with a message.
     */
    private void verifyOtp(String otp) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("phone", phone);
            sendObj.put("otp", otp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        otpLoading.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, appConfigClass.verifyOtp, sendObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Verify OTP Response", response.toString());
                otpLoading.dismiss();
                try {
                    JSONObject responseObj = response.getJSONObject("response");
                    String token = responseObj.getString("token");
                    JSONObject user = responseObj.getJSONObject("user");
                    // A JSON null reads as "null" through optString, so those fields are kept
                    // empty instead.
                    AppUserManager appUserManager = new AppUserManager(user.getInt("id"),
                            user.getString("fname"), user.optString("phone", ""), user.optInt("gender", 0),
                            user.isNull("email") ? "" : user.optString("email", ""),
                            user.isNull("blood_group") ? "" : user.optString("blood_group", ""),
                            user.isNull("dob") ? "" : user.optString("dob", ""), token);
                    new AppDatabaseManager(LoginActivity.this).addPatient(appUserManager);
                    AppConfigClass.loginToken = token;
                    AppConfigClass.patientId = user.getInt("id");
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_signed_in), Toast.LENGTH_SHORT).show();
                    // A screen opened from the home list waits for the sign-in; a caller below
                    // this one (BookSlotActivity) is simply shown again.
                    Intent next = getIntent().getParcelableExtra("NextIntent");
                    if (next != null) {
                        startActivity(next);
                    }
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.somthing_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Verify OTP Error", error.toString());
                otpLoading.dismiss();
                // The server refuses a wrong code with 401.
                if (error instanceof AuthFailureError) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_wrong_code), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.slow_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }
}
