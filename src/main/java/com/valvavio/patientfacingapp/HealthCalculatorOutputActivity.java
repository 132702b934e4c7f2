/*
 * Shows the results of a health calculator. It reads weight, height, age, gender and the chosen
 * calculations from the launching intent, computes BMI and BMR in onCreate, and shows only the
 * result panels that were chosen. The BMI falls into one of four bands, which sets the header
 * colour and, on Lollipop and later, the status bar colour. When a login token is present the save
 * button appears, and a tap packs each chosen result into its own JSON record and posts it through
 * addRecord. The results live in fields, so the click listeners, which run later, read the
 * finished numbers.
 */
package com.valvavio.patientfacingapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.lang.Math.pow;

public class HealthCalculatorOutputActivity extends AppCompatActivity {

    private TextView seeChart,bmrMore;
    private LinearLayout underWLayout,normalWLayout,overWLayout,obeseLayout;
    private TextView underWVal,normalWVal,overWVal,obeseVal;
    private TextView underWDesp,normalWDesp,overWDesp,obeseDesp;
    private View headerColor;
    private TextView bmrValue;
    private RelativeLayout bmiLayout,bmrLayout;
    private Button saveData;
    private ImageView back;

    /**
     * Built on each save tap rather than in onCreate, so they hold the values at the time of the
     * tap. Each key is a numeric field id and is sent as is.
     */
    private JSONObject bmiMetaData,bmrMetaData;

    private AppConfigClass appConfigClass;

    /**
     * Holds 1 for BMI and 2 for BMR. The empty list made in onCreate is replaced by the intent's
     * list before any tap can happen, and the save listener reads this field at tap time.
     */
    private ArrayList<Integer> selectedMethod;

    private ProgressDialog otpLoading;

    /**
     * Filled once in onCreate. bmiVal is stored already rounded to one decimal, while bmrVal keeps
     * its full fraction.
     */
    private double bmiVal,bmrVal;

    /**
     * These defaults stay when the matching intent extra is an empty string. A missing height
     * therefore leaves BMI at 0, and the BMR formula sees 0 for that term.
     */
    private double weight=0,height=0;
    private int age=0;
    private String gender="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_calculator_output);

        seeChart = (TextView)findViewById(R.id.healthCalBMIChart);
        bmrMore = (TextView)findViewById(R.id.healthCalBMRMore);
        underWLayout = (LinearLayout)findViewById(R.id.healthCalBMIUW);
        normalWLayout=(LinearLayout)findViewById(R.id.healthCalBMINW);
        overWLayout=(LinearLayout)findViewById(R.id.healthCalBMIOW);
        obeseLayout=(LinearLayout)findViewById(R.id.healthCalBMIOBW);
        underWVal=(TextView)findViewById(R.id.BMIUWValue);
        normalWVal=(TextView)findViewById(R.id.BMINWValue);
        overWVal=(TextView)findViewById(R.id.BMIOWValue);
        obeseVal=(TextView)findViewById(R.id.BMIOBWValue);
        underWDesp=(TextView)findViewById(R.id.BMIUWDesp);
        normalWDesp=(TextView)findViewById(R.id.BMINWDesp);
        overWDesp=(TextView)findViewById(R.id.BMIOWDesp);
        obeseDesp=(TextView)findViewById(R.id.BMIOBWDesp);
        headerColor=(View)findViewById(R.id.healthCalOutputColor);
        bmrValue=(TextView)findViewById(R.id.healthCalBMRValue);
        bmiLayout=(RelativeLayout)findViewById(R.id.healthCalBMILayout);
        bmrLayout=(RelativeLayout)findViewById(R.id.healthCalBMRLayout);
        back=(ImageView)findViewById(R.id.healthCalOpBack);
        saveData=(Button)findViewById(R.id.healthCalSave);

        selectedMethod=new ArrayList<>();
        appConfigClass=new AppConfigClass();

        // Underlines the two link-style labels by adding the flag to the existing paint flags
        // instead of replacing them.
        seeChart.setPaintFlags(seeChart.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        bmrMore.setPaintFlags(bmrMore.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The save button is made visible only when a non-empty token exists. Without one, its
        // visibility stays as the layout sets it.
        String tok= AppConfigClass.loginToken;
        if(tok!=null && !tok.equals(""))
        {
            saveData.setVisibility(View.VISIBLE);
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Type 1 tells the bottom sheet to show the BMI chart and passes the rounded BMI. Type 2
        // below sends no value.
        seeChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle=new Bundle();
                bundle.putDouble("BMI",bmiVal);
                bundle.putInt("Type",1);
                HealthCalculatorBottomSheetFragment bottomSheetFragment=new HealthCalculatorBottomSheetFragment();
                bottomSheetFragment.setArguments(bundle);
                bottomSheetFragment.show(getSupportFragmentManager(),bottomSheetFragment.getTag());
            }
        });

        bmrMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle=new Bundle();
                bundle.putInt("Type",2);
                HealthCalculatorBottomSheetFragment bottomSheetFragment=new HealthCalculatorBottomSheetFragment();
                bottomSheetFragment.setArguments(bundle);
                bottomSheetFragment.show(getSupportFragmentManager(),bottomSheetFragment.getTag());
            }
        });

        // Each selected calculation is sent as a separate request, BMI first. A failure while
        // building one payload is logged and does not stop the other.
        saveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(selectedMethod.contains(1)){
                    try{
                        bmiMetaData=new JSONObject();
                        bmiMetaData.put("443",gender);
                        // Numbers become strings by concatenation, so 70 kg is sent as "70.0" and
                        // a rounded BMI as "22.9".
                        bmiMetaData.put("444",weight+"");
                        bmiMetaData.put("445",height+"");
                        bmiMetaData.put("450",bmiVal+"");

                        JSONObject bmiRecordData=new JSONObject();
                        bmiRecordData.put("user_id",AppConfigClass.patientId);
                        bmiRecordData.put("patient_id",AppConfigClass.patientId);
                        // Both id fields carry the current patient's id and the doctor id is fixed
                        // to "0". catid picks the record category: 48 here and 49 for BMR.
                        bmiRecordData.put("doctor_id","0");
                        bmiRecordData.put("catid","48");

                        JSONObject bmiCompleteData=new JSONObject();
                        bmiCompleteData.put("record_data",bmiRecordData);
                        bmiCompleteData.put("dietdata",new JSONArray());
                        bmiCompleteData.put("metadata",bmiMetaData);

                        addRecord(bmiCompleteData);

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                if(selectedMethod.contains(2)){
                    try{
                        bmrMetaData=new JSONObject();
                        bmrMetaData.put("446",gender);
                        bmrMetaData.put("447",weight+"");
                        bmrMetaData.put("448",height+"");
                        bmrMetaData.put("449",age+"");
                        // BMR is sent unrounded, for example "1648.75", though the screen shows
                        // only its whole part.
                        bmrMetaData.put("451",bmrVal+"");

                        JSONObject bmrRecordData=new JSONObject();
                        bmrRecordData.put("user_id",AppConfigClass.patientId);
                        bmrRecordData.put("patient_id",AppConfigClass.patientId);
                        bmrRecordData.put("doctor_id","0");
                        bmrRecordData.put("catid","49");

                        JSONObject bmrCompleteData=new JSONObject();
                        bmrCompleteData.put("record_data",bmrRecordData);
                        bmrCompleteData.put("dietdata",new JSONArray());
                        bmrCompleteData.put("metadata",bmrMetaData);

                        addRecord(bmrCompleteData);

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

        // Replaces the placeholder list. Every later check and the save listener use this list.
        selectedMethod=getIntent().getIntegerArrayListExtra("selectedMethod");

        // Both panels are hidden first so that only the calculations in the list show. A list
        // holding 1 and 2 shows both.
        bmrLayout.setVisibility(View.GONE);
        bmiLayout.setVisibility(View.GONE);

        if(selectedMethod.contains(1)){
            bmiLayout.setVisibility(View.VISIBLE);
        }
        if(selectedMethod.contains(2)){
            bmrLayout.setVisibility(View.VISIBLE);
        }

        // Each extra is parsed only when it is not empty. A non-numeric string makes parseDouble
        // or parseInt throw.
        if(!getIntent().getStringExtra("weight").equals("")){
            weight=Double.parseDouble(getIntent().getStringExtra("weight"));
        }

        if(!getIntent().getStringExtra("height").equals("")){
            height=Double.parseDouble(getIntent().getStringExtra("height"));
        }

        if(!getIntent().getStringExtra("age").equals("")){
            age=Integer.parseInt(getIntent().getStringExtra("age"));
        }

        if(!getIntent().getStringExtra("gender").equals("")){
            gender=getIntent().getStringExtra("gender");
        }

        // height is given in centimetres. Without a height BMI stays 0, as dividing by it would
        // give Infinity or NaN, which the rounding below cannot parse back.
        if(height>0)
            bmiVal=weight/pow(height/100,2);
        // Rounds BMI to at most one decimal by formatting and parsing it back. For example, 70 kg
        // at 175 cm gives 70 / 1.75² = 22.857…, formatted as "22.9", then stored as 22.9. Grouping
        // is off because parseDouble rejects grouping separators, and the symbols are fixed to a
        // dot decimal separator because it rejects a comma too.
        DecimalFormat decimalFormat=new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.US));
        // Caps the fraction at one digit, although the pattern itself would allow three.
        decimalFormat.setMaximumFractionDigits(1);
        decimalFormat.setGroupingUsed(false);

        bmiVal=Double.parseDouble(decimalFormat.format(bmiVal));

        Log.d("BMI Val",bmiVal+"");

        // Starts at 0 and is set by whichever band matches. Because the ranges share their edges,
        // every finite BMI falls in exactly one band.
        int color=0;

        // Each band edge belongs to the lower band, so 18.5 counts as underweight, 25.0 as normal
        // and 30.0 as overweight. A BMI of 0 from a missing height also lands here. Only the
        // matching band's row is made visible and filled in.
        if(bmiVal<= 18.5){
            underWLayout.setVisibility(View.VISIBLE);
            underWVal.setText(bmiVal+"");
            headerColor.setBackgroundColor(getResources().getColor(R.color.colorBlue));
            color=getResources().getColor(R.color.colorBlue);
        }
        else if(bmiVal>18.5 && bmiVal<=25){
            normalWLayout.setVisibility(View.VISIBLE);
            normalWVal.setText(bmiVal+"");
            headerColor.setBackgroundColor(getResources().getColor(R.color.colorSuccess));
            color=getResources().getColor(R.color.colorSuccess);
        }
        else if(bmiVal>25 && bmiVal<=30){
            overWLayout.setVisibility(View.VISIBLE);
            overWVal.setText(bmiVal+"");
            headerColor.setBackgroundColor(getResources().getColor(R.color.colorYellow));
            color=getResources().getColor(R.color.colorYellow);
        }
        else if(bmiVal>30){
            obeseLayout.setVisibility(View.VISIBLE);
            obeseVal.setText(bmiVal+"");
            headerColor.setBackgroundColor(getResources().getColor(R.color.colorDanger));
            color=getResources().getColor(R.color.colorDanger);
        }

        // The status bar colour call exists only from API 21, so older devices keep their default
        // bar. The flag lets the window draw the bar background itself.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Do something for lollipop and above versions
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }

        Log.d("Gender",gender);
        // Mifflin-St Jeor equation
        if(gender.equals("Male"))
            bmrVal=(10.0*weight)+(6.25*height)-(5*age)+5;
        else
            bmrVal=(10*weight)+(6.25*height)-(5*age)-161;

        // The int cast drops the fraction instead of rounding. A 70 kg, 175 cm, 30-year-old male
        // gives 700 + 1093.75 − 150 + 5 = 1648.75, shown as 1648. Any gender other than exactly
        // "Male" uses −161 instead, giving 1482.
        bmrValue.setText((int)bmrVal+"");


    }

    /**
     * Posts one record as JSON with the bearer token. A non-cancelable dialog blocks the screen
     * until a response or an error arrives. Each call has its own dialog, so with both records
     * sent each reply closes its own.
     */
    private void addRecord(final JSONObject recordData){
        // Uses the shared queue from the app's singleton rather than creating a new queue per
        // call.
        RequestQueue requestQueue= AppImageRequest.getInstance(this).getRequestQueue();
        String url=appConfigClass.addNewRecord;

        Log.d("Json Record",recordData.toString());


        // Local and final, so the callbacks of this request dismiss exactly this dialog.
        final ProgressDialog otpLoading=new ProgressDialog(this);
        otpLoading.setMessage(getResources().getString(R.string.common_please_wait_loading_message));
        otpLoading.setTitle(getResources().getString(R.string.creating_your_record));
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpLoading.setCancelable(false);
        otpLoading.show();

        // The body is the record JSON as given. Volley delivers the listeners on the main thread,
        // so closing the dialog and starting an activity there is allowed.
        JsonObjectRequest objectRequest=new JsonObjectRequest(Request.Method.POST, url, recordData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("NEw Record Create",response.toString());

                // Dismissed before the toast and navigation, so the dialog does not outlive this
                // activity once it finishes.
                otpLoading.dismiss();
                try{

                    Toast.makeText(HealthCalculatorOutputActivity.this,getResources().getString(R.string.record_added_successfully),Toast.LENGTH_SHORT).show();
                    // On success the health matrix screen opens and this screen finishes.
                    Intent intent=new Intent(HealthCalculatorOutputActivity.this,HealthMatrixActivity.class);
                    startActivity(intent);
                    finish();
                }catch (Exception e){
                    e.printStackTrace();
                    otpLoading.dismiss();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On error the dialog closes and the user stays on this screen with no message, so
                // save can be tapped again.
                Log.d("NEw Record Create Error",error.toString());

                otpLoading.dismiss();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for headers when it sends the request, so the token is read at send
                // time. The three headers are the same for both requests in this class.
                HashMap<String,String> headers=new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer "+AppConfigClass.loginToken);
                return headers;
            }
        };
        requestQueue.add(objectRequest);
    }



    /**
     * Fetches the form structure for one record category, filtered to fields the patient may
     * create and given in the user's chosen language. The response is only logged.
     */
    private void getRecordStructure(String recordId){
        RequestQueue requestQueue= AppImageRequest.getInstance(this).getRequestQueue();

        // This cast works only when the application object is of this type, and it throws
        // otherwise.
        LanguagePreGlobalValue languagePreGlobalValue=(LanguagePreGlobalValue)getApplicationContext();

        // The id and language code are appended without encoding. An id of 48, for example, gives
        // "?record_category_id=48&visibility=patient_create_visible&lang=" followed by the code.
        String url=appConfigClass.getRecordFormStructure+"?record_category_id="+recordId+"&visibility=patient_create_visible&lang="+languagePreGlobalValue.getLangPreCode();

        JsonObjectRequest objectRequest=new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("Record Create Response",response.toString());

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d("Record Create Error",error.toString());

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers=new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer "+AppConfigClass.loginToken);
                return headers;
            }
        };
        requestQueue.add(objectRequest);

    }
}
