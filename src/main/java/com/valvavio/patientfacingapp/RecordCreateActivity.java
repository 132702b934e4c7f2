/*
 * Builds a record-entry form at run time from a field list fetched from the server, checks the
 * user's answers and posts them as a new record. onCreate reads the category from the intent and
 * calls getRecordForm, whose response drives createFormElement, or createTaskForm when the
 * category name matches the common-task string, to append one view per field to formLayout with
 * the field id as the view id. On submit, getFormData or getTaskFormData walks formLayout's
 * children in order, stops at the first empty mandatory field, and collects answers keyed by view
 * id before addRecord posts them. Image fields go through the camera or gallery, then
 * onActivityResult and uploadImage, whose returned url is stored and later sent as that field's
 * answer. Date fields share dateTv with the picker, so datePicker must set it before onDateSet
 * writes to it.
 */
package com.valvavio.patientfacingapp;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnDateSetListener so that DatePickerFragment can cast its host activity to the
 * listener; onDateSet then writes the picked date into whichever view datePicker last stored in
 * dateTv.
 */
public class RecordCreateActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener{

    /**
     * Holds every generated field view. Its child order is the order in which the submit methods
     * read and validate answers, so the first empty mandatory field in this order is the one
     * reported.
     */
    private LinearLayout formLayout;
    /**
     * categoryId is compared as a string ("5", "2", "14", "4") to choose the tracking and
     * show/hide logic for each category. categoryName is compared with the common_task string to
     * choose between the task builder and the general builder.
     */
    private String categoryId, categoryName;
    private AppConfigClass appConfigClass;
    /**
     * Maps a field id to its display name. It is filled while fields are built and read on submit
     * only when a field has no answer; the presence of the key is the only test for whether that
     * field is mandatory.
     */
    private HashMap<Integer, String> mandatoryField;
    private Button submitRecord;
    ProgressDialog loadingDialog;
    /**
     * Holds the date view most recently built by case 8, and later the view that datePicker
     * targets. setDate always writes into whatever this field holds when the picker returns.
     */
    private TextView dateTv;
    /**
     * One preview ImageView is shared by every image field. It is also the source of the bitmap
     * that uploadImage sends, so it must hold the chosen picture before the upload starts.
     */
    private ImageView formImage;
    private String imageFilePath;
    /**
     * Set to the id of the most recently built image field and used in the upload path
     * "records/<id>/". With more than one image field, only the last id is kept.
     */
    private int formImageID = 0;
    private Bitmap bitmap;
    /**
     * Holds the url returned by a successful upload. It stays null until then, and getFormData
     * treats null as meaning no file was attached.
     */
    private String uploadImageResponse;
    private ArrayList<TextView> procedureDateList;

    private static final int REQUEST_PERMISSION_SETTING = 101;
    /**
     * This is the request code passed to requestPermissions from the camera icon and matched in
     * onRequestPermissionsResult to open the camera once access is granted.
     */
    private static final int PERMISSION_CALLBACK_CONSTANT = 100;
    private String[] permissionsRequired = new String[]{Manifest.permission.CAMERA};
    private  static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Set by openCamera to the location where the camera app writes the photo. onActivityResult
     * case 1 reads the image back from this uri, because the capture intent returns no bitmap when
     * EXTRA_OUTPUT is given.
     */
    private Uri fileUri;

    /* Attributes for common task form*/
    private ArrayList<TextView> taskHiddenTv;
    /**
     * Holds every number field built by createTaskForm. showTaskHiddenField shows these fields on
     * a repeat pick and removes them from the layout on a one-time pick.
     */
    private ArrayList<EditText> taskHiddenEt;
    /**
     * Holds the task spinners whose first option is "Minutes". They are shown or removed together
     * with the other repeat views.
     */
    private ArrayList<Spinner> taskHiddenSpinner;
    /* The views of the repeat fields, in the order they were built */
    private ArrayList<View> taskRepeatViews;
    /**
     * Holds the task response entry whose id is not an Integer. Its field_type array describes the
     * sub-fields that showTaskHiddenField builds the first time the repeat option is picked.
     */
    private JSONObject taskRepeatObj;

    /* Attributes for Active Investigation Form */
    private ArrayList<TextView> investDateList;
    /**
     * Holds the single-line text fields of category 5 in the order they were built.
     * showHiddenInvestField addresses them by index, and uses index 1.
     */
    private ArrayList<EditText> investEditText;

    /* Attributes for Completed Immunization Form */
    private ArrayList<TextView> immuDateList;
    /**
     * Holds only the text field with id 18 of category 2. showHiddenImmuField reads index 0.
     */
    private ArrayList<EditText> immuEditText;

    /*Array to hold the key values of the form fields*/
    private JSONArray catFieldObjArr;

    /* Attribute for Problems*/
    private ArrayList<TextView> probDateList;
    /**
     * Taken from the intent extra "ActivityName". When it equals "ChatViewActivity", addRecord
     * also links the newly created record to the current chat.
     */
    private String callingActivity;

    /**
     * A new progress dialog is created on every addRecord call. Both the success and the error
     * callbacks dismiss it.
     */
    private ProgressDialog otpLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views, lists and JSON holders below must all exist before getRecordForm is called,
        // because its asynchronous response adds views and entries to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_create);
        formLayout = (LinearLayout)findViewById(R.id.recordCreateFormLayout);
        submitRecord = (Button)findViewById(R.id.recordCreateSubmit);

        // categoryId is expected in the intent. equalsIgnoreCase is called on it later, in the
        // builders and listeners, and it is also sent as catid.
        categoryId = getIntent().getStringExtra("CategoryId");
        categoryName = getIntent().getStringExtra("CategoryName");
        appConfigClass = new AppConfigClass();
        mandatoryField = new HashMap<>();

        loadingDialog = new ProgressDialog(this);
        // This preview view is created once here and is only attached to the layout when the
        // response contains an image field (type 5).
        formImage = new ImageView(this);
        /* Initializing Variables for Task Form*/
        taskHiddenTv = new ArrayList<>();
        taskHiddenEt = new ArrayList<>();
        taskHiddenSpinner = new ArrayList<>();
        taskRepeatViews = new ArrayList<>();
        taskRepeatObj = new JSONObject();

        /* Initializing Variables for Active Investigation Form */
        investDateList = new ArrayList<>();
        investEditText = new ArrayList<>();

        /* Initializing Variables for Completed Immunization Form */
        immuDateList = new ArrayList<>();
        immuEditText = new ArrayList<>();

        /*Initializinig the array to hold the key values*/
        catFieldObjArr = new JSONArray();

        /*Attribute for problem*/
        probDateList = new ArrayList<>();
        procedureDateList = new ArrayList<>();

        callingActivity = getIntent().getStringExtra("ActivityName");
        // Logs the requested category id for tracing the form fetch.
        Log.d("Category ID", categoryId);

        /*Setting up data for action bar*/
        getSupportActionBar().setTitle(categoryName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        // SOFT_INPUT_ADJUST_PAN moves the window so that the focused generated field stays visible
        // above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        /*Calling the function to fetch the form*/
        getRecordForm(categoryId);


        /*Create Record On Button Press*/
        submitRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same category-name test that picked the builder in getRecordForm picks the
                // reader here, so a task form is always read by getTaskFormData.
                if(categoryName.equalsIgnoreCase(getResources().getString(R.string.common_task))) {
                    getTaskFormData();
                }else {
                    getFormData();
                }
            }
        });
    }

    /*Action Bar Button Click Functionality*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button simply closes this screen; other menu items fall through to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a GET request for the field layout of one category and builds the form from the reply.
     * The task category receives an object keyed by index, and every other category receives an
     * array.
     */
    private void getRecordForm(String recordCategoryId){
        /*Initialize Volley RequestQueue*/
        RequestQueue fetchCategoryField = Volley.newRequestQueue(this);

        // This cast requires the application class to be LanguagePreGlobalValue; its language code
        // selects the language of field labels and options.
        LanguagePreGlobalValue global= (LanguagePreGlobalValue) getApplicationContext();
        /*Get the App Url */
        String recordFormUrl = appConfigClass.getRecordFormStructure+"?record_category_id="+recordCategoryId+"&visibility=patient_create_visible&lang="+global.getLangPreCode();
        /* Adding Json Object Request to request queue*/

        fetchCategoryField.add(new JsonObjectRequest(Request.Method.GET, recordFormUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Record Create Response", response.toString());
                try {
                    if(categoryName.equalsIgnoreCase(getResources().getString(R.string.common_task))){
                        JSONObject conObj = response.getJSONObject("response");
                        // Visits the keys "0" to "length-1" only. With keys "0", "1" and "3" the
                        // length is 3, so key "3" is never reached and the missing "2" is skipped
                        // by the has check.
                        for (int i=0;i<conObj.length();i++){
                            if(conObj.has(""+i)){
                                JSONObject fieldObj = conObj.getJSONObject(""+i);
                                // Entries whose id is an Integer are ordinary fields. An entry
                                // with any other id type is kept as the repeat template, and a
                                // later such entry replaces an earlier one.
                                if(fieldObj.get("id") instanceof Integer) {
                                    int id = fieldObj.getInt("id");
                                    String name = fieldObj.getString("field");
                                    // Only the first field_type entry supplies the type and
                                    // mandatory flag, and only the first field_values string is
                                    // used, as a comma-separated option list.
                                    JSONObject fieldTypeObj = fieldObj.getJSONArray("field_type").getJSONObject(0);
                                    int type = fieldTypeObj.getInt("type");
                                    int mandatory = fieldTypeObj.getInt("is_mandatory");
                                    JSONObject con2Obj = conObj.getJSONObject("" + i);
                                    String value = con2Obj.getJSONArray("field_values").getString(0);
                                    // The default value is read but not passed on; a missing key
                                    // still throws, which ends the loop through the catch below.
                                    con2Obj.getString("default_value");
                                    createTaskForm(id, name, type, mandatory, value);
                                }else {
                                    taskRepeatObj = conObj.getJSONObject("" + i);
                                }
                            }
                        }
                    }else {
                        // The array form of the reply; each element becomes one view and one
                        // summary object, in array order.
                        JSONArray conObj = response.getJSONArray("response");
                        for (int i=0;i<conObj.length();i++){
                            JSONObject fieldObj = conObj.getJSONObject(i);
                            int id = fieldObj.getInt("id");
                            String name = fieldObj.getString("field");
                            JSONObject fieldTypeObj = fieldObj.getJSONArray("field_type").getJSONObject(0);
                            int type = fieldTypeObj.getInt("type");
                            int mandatory = fieldTypeObj.getInt("is_mandatory");
                            JSONObject conObj1 = conObj.getJSONObject(i);
                            String value = conObj1.getJSONArray("field_values").getString(0);
                            String defaultValue= conObj1.getString("default_value");
                            // Built before the summary object is added, so a failure inside the
                            // builder leaves no summary for that field.
                            createFormElement(id,name,type,mandatory,value,defaultValue);

                            /*Creating the array to hold the key values - types of field , id and mandatory*/
                            JSONObject idJobj = new JSONObject();
                            idJobj.put("id",id);
                            idJobj.put("name",name);
                            idJobj.put("type",type);
                            idJobj.put("isMand",mandatory);
                            idJobj.put("values",value);
                            idJobj.put("defaults",defaultValue);

                            catFieldObjArr.put(idJobj);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only a log entry is written; the form stays empty and nothing is
                // shown to the user.
                Log.d("Record Create Error.Response", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Each request carries the app origin and the bearer token from the static login
                // token, so the login step must have set that token beforehand.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer "+ AppConfigClass.loginToken);
                return headers;
            }
        });
    }

    /**
     * Appends the view for one field and sets the field id as its view id, so that getFormData can
     * key answers by it. Types other than 1, 2, 3, 4, 5, 7, 8 and 12 add nothing.
     */
    private void createFormElement(final int elementId, final String elementName, int fieldType, int mandatory, String elementValue,String defaultValue){
        int fieldtype_key = fieldType;

        // "Yes,No" splits into 2 parts and is shown as a dropdown whatever type was declared. A
        // single value, or an empty string, gives one part, so the declared type is kept.
        String[] optionSplit = elementValue.split(",");
        /*A field with several options is shown as a dropdown*/
        if(optionSplit.length >1){
            fieldtype_key = 4;
        }

        switch (fieldtype_key){
            /*Creating Single Line Text Edit Text*/
            case 1:
                EditText et = new EditText(this);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150);
                param.setMargins(0, 30, 0, 0);
                et.setLayoutParams(param);
                et.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                et.setPadding(40, 10, 10, 10);
                 et.setHint(elementName);
                et.setId(elementId);
                // Only a flag of exactly 1 makes a field mandatory here: it adds the marker to the
                // hint, records the field for submit checks and switches to the mandatory
                // background.
                if(mandatory==1){
                    et.setHint(elementName+getResources().getString(R.string.mandatory_hint));
                    mandatoryField.put(elementId, elementName);
                    et.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }

                // Every category-5 text field is tracked, but in category 2 only id 18 is. The
                // show/hide methods rely on these list positions.
                if(categoryId.equalsIgnoreCase("5")){
                    investEditText.add(et);
                }else if((categoryId.equalsIgnoreCase("2")) && (elementId == 18)){
                    immuEditText.add(et);
                }

                // Views are appended in reply order, and this order is the order in which the
                // submit code reads and validates them.
                formLayout.addView(et);
                break;

            /*Creating Multiline Text View*/
            case 2:
                EditText mt = new EditText(this);
                LinearLayout.LayoutParams multiLineParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                multiLineParam.setMargins(0, 30, 0, 0);
                mt.setLayoutParams(multiLineParam);
                mt.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                mt.setPadding(40, 10, 10, 10);

                mt.setHint(elementName);
                mt.setId(elementId);
                if(mandatory ==1){
                    mt.setHint(elementName+getResources().getString(R.string.mandatory_hint));
                    mandatoryField.put(elementId, elementName);
                    mt.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }
                mt.setSingleLine(false);
                // IME_FLAG_NO_ENTER_ACTION keeps the Enter key inserting new lines instead of
                // triggering an editor action.
                mt.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                mt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                // setting lines
                mt.setLines(5);
                // Setting Max Lines
                mt.setMaxLines(10);
                // setting Scroller
                mt.setVerticalScrollBarEnabled(true);
                // The scrolling movement method together with the 10-line cap lets longer text
                // scroll inside the box.
                mt.setMovementMethod(ScrollingMovementMethod.getInstance());
                mt.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
                formLayout.addView(mt);
                break;

            /*Creating Number Edit Text*/
            case 3:
                EditText num = new EditText(this);
                LinearLayout.LayoutParams numLineParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150);
                numLineParam.setMargins(0, 30, 0, 0);
                num.setLayoutParams(numLineParam);
                num.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                num.setPadding(40, 10, 10, 10);
                num.setHint(elementName);
                num.setId(elementId);
                // TYPE_CLASS_NUMBER restricts the keyboard to digits. The answer is still read and
                // sent as text.
                num.setInputType(InputType.TYPE_CLASS_NUMBER);
                if(mandatory == 1){
                    num.setHint(elementName+getResources().getString(R.string.mandatory_hint));
                    mandatoryField.put(elementId, elementName);
                    num.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }
                formLayout.addView(num);
                break;

            /*Creating TextView - Title of Spinner*/
            case 4:
                    /*Creating TextView and set it on screen*/
                TextView spnTv = new TextView(this);
                // Spinners have no hint, so a bold title view above the spinner carries the field
                // name; it has no id and is skipped on submit.
                LinearLayout.LayoutParams spinIdParm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                spinIdParm.setMargins(0, 30, 0, 0);
                spnTv.setLayoutParams(spinIdParm);
                spnTv.setText(elementName);
                spnTv.setTypeface(null, Typeface.BOLD);
                formLayout.addView(spnTv);

                final String[] items = elementValue.split(",");
                final ArrayList<String> spinnerArray = new ArrayList<String>();
                // Adding items in String Array
                for (int i = 0; i < items.length; i++) {
                    spinnerArray.add(items[i]);
                }
                /*Add Item to add for positial 0th index*/
                spinnerArray.add(0,getResources().getString(R.string.select_option));
                    /* Creating Spinner and set the values, Color and Style */
                final Spinner spinner = new Spinner(this);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(RecordCreateActivity.this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
                spinner.setAdapter(adapter);
                spinner.setId(elementId);
                spinner.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                // A mandatory spinner is only recorded and given the mandatory background, because
                // a spinner has no hint to mark.
                if (mandatory ==1){
                    mandatoryField.put(elementId, elementName);
                    spinner.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }

                /*Adding OnItemSelectedListener to handle Item selected event*/
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Routes the selected position to the show/hide method of the current
                        // category; other categories ignore the selection.
                        if(categoryId.equalsIgnoreCase("5")){
                            showHiddenInvestField(i);
                        }else if(categoryId.equalsIgnoreCase("2")){
                            showHiddenImmuField(i);
                        }else if(categoryId.equalsIgnoreCase("14")){
                            showHiddenProblemField(i);
                        }else if(categoryId.equalsIgnoreCase("4")){
                            showHiddenProcedureField(i);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                // getIndex falls back to 0, the placeholder, when defaultValue matches no option.
                // The listener is attached before this, so the initial selection also runs the
                // category show/hide logic.
                // Selection of the spinner
                spinner.setSelection(getIndex(spinner, defaultValue));


                LinearLayout.LayoutParams spinnerLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150);
                spinnerLayoutParam.setMargins(0, 30, 0, 0);
                formLayout.addView(spinner);
                break;

            /*Creating the Layout For the Image View**/
            case 5:
                // A horizontal row holds the attach icon, an "OR" label and the camera icon. The
                // two icons each take a weight of 0.40 out of the row's sum of 1.
                LinearLayout imageLayout = new LinearLayout(this);
                imageLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150));
                imageLayout.setWeightSum(1);
                imageLayout.setOrientation(LinearLayout.HORIZONTAL);

                /*Creating the Attachment Image View - to right choose any file*/
                ImageView attachIcon = new ImageView(this);
                LinearLayout.LayoutParams attachParam = new LinearLayout.LayoutParams(0, 150);
                attachParam.setMargins(0, 30, 0, 0);
                attachParam.weight = (float) 0.40;
                attachIcon.setLayoutParams(attachParam);
                 attachIcon.setImageResource(R.drawable.ic_attachment);
                imageLayout.addView(attachIcon);

                attachIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Picks an existing picture from the gallery; its result arrives in
                        // onActivityResult with request code 2.
                        openFileDialog();
                    }
                });

                /*Creating the OR text - between attachment and Camera Icon*/
                TextView orTv = new TextView(this);
                orTv.setText("OR");
                orTv.setTypeface(null, Typeface.BOLD);
                imageLayout.addView(orTv);

                /*Creating the Camera Icon - to launch the camera*/
                ImageView cameraIcon = new ImageView(this);
                LinearLayout.LayoutParams camParam = new LinearLayout.LayoutParams(0, 150);
                camParam.setMargins(0, 30, 0, 0);
                camParam.weight = (float) 0.40;

                cameraIcon.setLayoutParams(camParam);
                cameraIcon.setImageResource(R.drawable.ic_camera);
                imageLayout.addView(cameraIcon);

                cameraIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The camera opens at once only if CAMERA permission is already granted.
                        // Otherwise a request is made, and onRequestPermissionsResult opens the
                        // camera after the user grants it.
                        if (ActivityCompat.checkSelfPermission(RecordCreateActivity.this, permissionsRequired[0]) == PackageManager.PERMISSION_GRANTED) {

                            openCamera();
                        } else {
                            ActivityCompat.requestPermissions(RecordCreateActivity.this, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
                        }
                    }
                });

                if(mandatory ==1){
                    mandatoryField.put(elementId, elementName);
                }

                imageLayout.setGravity(Gravity.CENTER);
                // The row, not the preview, carries the field id. On submit, a LinearLayout with
                // this id is answered with the uploaded url.
                imageLayout.setId(elementId);
                this.formImageID = elementId;
                formLayout.addView(imageLayout);

               /*image View for the image*/
                LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(500, 500);
                imageParam.gravity = Gravity.CENTER;
                formImage.setLayoutParams(imageParam);
                formImage.setLayoutParams(imageParam);
                formImage.setVisibility(View.GONE);
                formLayout.addView(formImage);
                break;

            /*Creating Checkbox*/
            case 7:
                final CheckBox checkBox = new CheckBox(this);
                // The checkbox is wrapped in a layout so it can show the rectangle background.
                // getFormData reaches into this wrapper to read the box itself.
                final LinearLayout checkboxLayout = new LinearLayout(this);
                checkboxLayout.setBackground(getResources().getDrawable(R.drawable.rectangle_view));

                LinearLayout.LayoutParams chkParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150);
                chkParam.setMargins(0, 30, 0, 0);

                checkBox.setText(elementName);
                checkBox.setId(elementId);

                if(mandatory ==1){
                    mandatoryField.put(elementId, elementName);
                  checkboxLayout.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }

                checkboxLayout.setLayoutParams(chkParam);
                checkboxLayout.addView(checkBox);
                formLayout.addView(checkboxLayout);
                break;

            case 8:
                // Each date field is assigned to dateTv as it is built, so after parsing, dateTv
                // points at the last date field until datePicker retargets it.
                dateTv = new TextView(this);
                LinearLayout.LayoutParams dateparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150);
                dateparam.setMargins(0, 30, 0, 0);
                dateTv.setLayoutParams(dateparam);
                dateTv.setHint(elementName);
                dateTv.setId(elementId);
                dateTv.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                dateTv.setPadding(40, 40, 10, 10);
                dateTv.setTextSize(17f);

                // The field starts filled with today's date as two-digit day, two-digit month and
                // four-digit year separated by dashes, so an untouched date field already counts
                // as answered.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                String crtDate = dateFormat.format(Calendar.getInstance().getTime());
                dateTv.setText(crtDate);
                formLayout.addView(dateTv);

                /*Checking for Invesigation category. */
                if(categoryId.equalsIgnoreCase("5")){
                    Log.d("Investigation","***********");
                    investDateList.add(dateTv);
                    // Field 43 starts hidden. The category-5 spinner selection later shows or
                    // hides it again.
                    if(elementId == 43){
                        Log.d("Investigation","###############");
                        dateTv.setVisibility(View.GONE);
                    }
                }else if(categoryId.equalsIgnoreCase("2")){
                    immuDateList.add(dateTv);
                    if(elementId == 242){
                        dateTv.setVisibility(View.GONE);
                    }
                }else if(categoryId.equalsIgnoreCase("14")){
                    // In category 14 only field 114 is tracked, and in category 4 only field 33.
                    // Each list therefore holds the one view its show/hide method toggles.
                    if(elementId == 114){
                        probDateList.add(dateTv);
                    }
                }else if(categoryId.equalsIgnoreCase("4")){
                    if(elementId == 33){
                        procedureDateList.add(dateTv);
                    }
                }

                dateTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The clicked view becomes the picker's target, so each date field
                        // receives its own picked value.
                        datePicker((TextView) view);

                    }
                });
                break;

            case 12:
                TextView time = new TextView(this);
                LinearLayout.LayoutParams timeparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150);
                timeparam.setMargins(0, 30, 0, 0);
                time.setLayoutParams(timeparam);
                time.setHint(elementName);
                time.setId(elementId);
                time.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                time.setPadding(40, 40, 10, 10);
                time.setTextSize(17f);

                // The field is filled with the current 24-hour time as "HH:mm", so it also counts
                // as answered without user input.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String curTime = sdf.format(Calendar.getInstance().getTime());
                time.setText(curTime);

                formLayout.addView(time);
                time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        timePicker((TextView) view);
                    }
                });
                break;
        }

    }

    /**
     * Task-form version of createFormElement. Here a mandatory flag of 2 marks text, number, date
     * and time fields as mandatory, spinners accept 1 or 2, and image and checkbox fields use 1.
     */
    private void createTaskForm(int id,String text,int type,int mandatory,String values){
        // The task builder uses its own mandatory flags, described above, and has no
        // categoryId-based tracking; repeat-related views go into the taskHidden lists instead.
        switch (type){
            /*Creating Single Line Text Edit Text*/
            case 1:
                // Task text fields are not tracked, so they stay visible whichever repeat option
                // is chosen.
                EditText et = new EditText(this);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150);
                param.setMargins(0, 30, 0, 0);
                et.setLayoutParams(param);
                et.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                et.setPadding(40, 10, 10, 10);
                et.setHint(text);
                et.setId(id);
                if(mandatory==1){
                    et.setHint(text+getResources().getString(R.string.mandatory_hint));
                    mandatoryField.put(id,text);
                    et.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }
                formLayout.addView(et);

                break;
            case 2:
                EditText mt = new EditText(this);
                LinearLayout.LayoutParams multiLineParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                multiLineParam.setMargins(0, 30, 0, 0);
                mt.setLayoutParams(multiLineParam);
                mt.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                mt.setPadding(40, 10, 10, 10);

                mt.setHint(text);
                mt.setId(id);
                if(mandatory ==2){
                    mt.setHint(text+getResources().getString(R.string.mandatory_hint));
                    mandatoryField.put(id,text);
                    mt.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }
                mt.setSingleLine(false);
                mt.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                mt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                // setting lines
                mt.setLines(5);
                // Setting Max Lines
                mt.setMaxLines(10);
                // setting Scroller
                mt.setVerticalScrollBarEnabled(true);
                mt.setMovementMethod(ScrollingMovementMethod.getInstance());
                mt.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
                formLayout.addView(mt);
                break;

            /*Creating Number Edit Text*/
            case 3:
                EditText num = new EditText(this);
                LinearLayout.LayoutParams numLineParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150);
                numLineParam.setMargins(0, 30, 0, 0);
                num.setLayoutParams(numLineParam);
                num.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                num.setPadding(40, 10, 10, 10);
                num.setHint(text);
                num.setId(id);
                num.setInputType(InputType.TYPE_CLASS_NUMBER);
                if(mandatory ==2){
                    num.setHint(text+getResources().getString(R.string.mandatory_hint));
                    mandatoryField.put(id,text);
                    num.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }
                // Every number field in the task form is tracked, including those built from the
                // main reply. A one-time pick removes all of them from the layout.
                taskHiddenEt.add(num);
                formLayout.addView(num);
                break;

            /*Creating TextView - Title of Spinner*/
            case 4:
                TextView spnTv = new TextView(this);
                LinearLayout.LayoutParams spinIdParm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                spinIdParm.setMargins(0, 30, 0, 0);
                spnTv.setLayoutParams(spinIdParm);
                spnTv.setText(text);
                spnTv.setTypeface(null, Typeface.BOLD);
                formLayout.addView(spnTv);

                final String[] items = values.split(",");
                final ArrayList<String> spinnerArray = new ArrayList<String>();
                // Adding items in String Array
                for (int i = 0; i < items.length; i++) {
                    spinnerArray.add(items[i]);
                }
                /*Add Item to add for positial 0th index*/
                spinnerArray.add(0,getResources().getString(R.string.select_option));

                 /* Creating Spinner and set the values, Color and Style */
                final Spinner spinner = new Spinner(this);
                // The placeholder again occupies position 0, so the listener's position indexes
                // spinnerArray, where the placeholder comes first.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(RecordCreateActivity.this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
                spinner.setAdapter(adapter);
                spinner.setId(id);
                spinner.setBackground(getResources().getDrawable(R.drawable.rectangle_view));

                // Task spinners count as mandatory for either flag value 1 or 2.
                if(mandatory ==2 || mandatory == 1){
                    mandatoryField.put(id,text);
                    spinner.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }

                LinearLayout.LayoutParams spinnerLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150);
                spinnerLayoutParam.setMargins(0, 30, 0, 0);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Fires on the initial layout with the placeholder selected, which matches
                        // neither option, so the form starts unchanged.
                        Log.d("Selected ",spinnerArray.get(i));
                        // The repeat option shows the repeat fields and the one-time option
                        // hides them. Other options change nothing. The comparison uses
                        // translated strings, so it follows the current language.
                        if(spinnerArray.get(i).equalsIgnoreCase(getResources().getString(R.string.repeat))){
                            showTaskHiddenField(View.VISIBLE);
                        }else if(spinnerArray.get(i).equalsIgnoreCase(getResources().getString(R.string.one_time))){
                            showTaskHiddenField(View.GONE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                Log.d("Value @@@@@@@@@@2",items[0]);
                // A spinner whose first option is "Minutes" is treated as part of the repeat group
                // and is shown or removed with it. Its title view is tracked too.
                if((items[0].equalsIgnoreCase("Minutes"))){
                    taskHiddenSpinner.add(spinner);
                    taskHiddenTv.add(spnTv);
                }
                formLayout.addView(spinner);
                break;

            /*Creating the Layout For the Image View**/
            case 5:
                // This is the same attach/OR/camera row as in createFormElement, and it shares the
                // same formImage preview and formImageID.
                LinearLayout imageLayout = new LinearLayout(this);
                imageLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150));
                imageLayout.setWeightSum(1);
                imageLayout.setOrientation(LinearLayout.HORIZONTAL);

                /*Creating the Attachment Image View - to right choose any file*/
                ImageView attachIcon = new ImageView(this);
                LinearLayout.LayoutParams attachParam = new LinearLayout.LayoutParams(0, 150);
                attachParam.setMargins(0, 30, 0, 0);
                attachParam.weight = (float) 0.40;
                attachIcon.setLayoutParams(attachParam);
                attachIcon.setImageResource(R.drawable.ic_attachment);
                imageLayout.addView(attachIcon);

                attachIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openFileDialog();
                    }
                });

                /*Creating the OR text - between attachment and Camera Icon*/
                TextView orTv = new TextView(this);
                orTv.setText("OR");
                orTv.setTypeface(null, Typeface.BOLD);
                imageLayout.addView(orTv);

                /*Creating the Camera Icon - to launch the camera*/
                ImageView cameraIcon = new ImageView(this);
                LinearLayout.LayoutParams camParam = new LinearLayout.LayoutParams(0, 150);
                camParam.setMargins(0, 30, 0, 0);
                camParam.weight = (float) 0.40;
                cameraIcon.setLayoutParams(camParam);
                cameraIcon.setImageResource(R.drawable.ic_camera);
                imageLayout.addView(cameraIcon);

                cameraIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ActivityCompat.checkSelfPermission(RecordCreateActivity.this, permissionsRequired[0]) == PackageManager.PERMISSION_GRANTED) {
                            openCamera();
                        } else {
                            ActivityCompat.requestPermissions(RecordCreateActivity.this, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
                        }
                    }
                });

                // Image fields in the task form are mandatory only for a flag of 1.
                if(mandatory == 1){
                    mandatoryField.put(id,text);
                }

                imageLayout.setGravity(Gravity.CENTER);
                imageLayout.setId(id);
                this.formImageID = id;

                formLayout.addView(imageLayout);

               /*image View for the image*/
                LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(500, 500);
                imageParam.gravity = Gravity.CENTER;
                formImage.setLayoutParams(imageParam);
                formImage.setLayoutParams(imageParam);


                formImage.setVisibility(View.GONE);
                formLayout.addView(formImage);
                break;

            /*Creating Checkbox*/
            case 7:
                final CheckBox checkBox = new CheckBox(this);
                final LinearLayout checkboxLayout = new LinearLayout(this);
                checkboxLayout.setBackground(getResources().getDrawable(R.drawable.rectangle_view));

                LinearLayout.LayoutParams chkParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150);
                chkParam.setMargins(0, 30, 0, 0);

                checkBox.setText(text);
                checkBox.setId(id);

                // Checkboxes are appended in their wrapper, but getTaskFormData does not look
                // inside wrappers, so their answers are not collected.
                if(mandatory ==1){
                    mandatoryField.put(id,text);
                    checkboxLayout.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }

                checkboxLayout.setLayoutParams(chkParam);
                checkboxLayout.addView(checkBox);
                formLayout.addView(checkboxLayout);
                break;

            case 8:
                TextView rptTv = new TextView(this);
                LinearLayout.LayoutParams dateparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150);
                dateparam.setMargins(0, 30, 0, 0);
                rptTv.setLayoutParams(dateparam);
                rptTv.setHint(text);
                rptTv.setId(id);
                rptTv.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                rptTv.setPadding(40, 40, 10, 10);
                rptTv.setTextSize(17f);

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                String crtDate = dateFormat.format(Calendar.getInstance().getTime());
                rptTv.setText(crtDate);
                // Field 195 shows its own name instead of today's date and starts hidden.
                // getTaskFormData skips the text "End Date", so an unset field is not sent as an
                // answer.
                if(id == 195){
                    rptTv.setText(text);
                    if(mandatory == 2){
                        mandatoryField.put(id,text);
                    }
                    rptTv.setVisibility(View.GONE);
                    taskHiddenTv.add(rptTv);
                }
                formLayout.addView(rptTv);
                rptTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picker replaces the label with a real date, which is then collected
                        // on submit.
                        datePicker((TextView) view);

                    }
                });
                break;

            case 12:
                TextView rptTime = new TextView(this);
                LinearLayout.LayoutParams timeparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150);
                timeparam.setMargins(0, 30, 0, 0);
                rptTime.setLayoutParams(timeparam);
                rptTime.setHint(text);
                rptTime.setId(id);
                rptTime.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                rptTime.setPadding(40, 40, 10, 10);
                rptTime.setTextSize(17f);

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String curTime = sdf.format(Calendar.getInstance().getTime());
                rptTime.setText(curTime);
                // Field 196 behaves like field 195: it starts as its name, hidden and tracked. The
                // text "End Time" is skipped by getTaskFormData until a time is picked.
                if(id == 196){
                    rptTime.setText(text);
                    if(mandatory == 2){
                        mandatoryField.put(id,text);
                    }
                    rptTime.setVisibility(View.GONE);
                    taskHiddenTv.add(rptTime);
                }
                formLayout.addView(rptTime);
                rptTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        timePicker((TextView) view);
                    }
                });
                break;
        }
    }

    /**
     * Builds {record_data: {user, doctor "0", patient, catid}, dietdata: [], metadata: {fieldId:
     * answer}} from the visible form and passes it to addRecord only when every mandatory field
     * has an answer.
     */
    private void getFormData(){
        JSONObject jpb = new JSONObject();
        JSONObject rdJobj = new JSONObject();
        JSONObject metaJobj = new JSONObject();
        JSONArray dataArr = new JSONArray();

        try{
            rdJobj.put("user_id", AppConfigClass.patientId);
            rdJobj.put("doctor_id","0");
            rdJobj.put("patient_id",AppConfigClass.patientId);
            rdJobj.put("catid",categoryId);

            jpb.put("record_data",rdJobj);
            jpb.put("dietdata",dataArr);

            int childCount = formLayout.getChildCount();
            int allFieldFilled = 1; // 1 for true , 0 for false
            // Both the flag and the break end the walk at the first unanswered mandatory field,
            // and only that field's message is shown.
            for (int i = 0; i < childCount && allFieldFilled == 1; i++) {
                // A checkbox sits in a wrapper layout without an id, so the checkbox itself is read.
                final View childView = formLayout.getChildAt(i) instanceof LinearLayout && ((LinearLayout) formLayout.getChildAt(i)).getChildAt(0) instanceof CheckBox
                        ? ((LinearLayout) formLayout.getChildAt(i)).getChildAt(0) : formLayout.getChildAt(i);
                // The branch order matters: EditText and CheckBox are both TextView subclasses, so
                // they must be tested before the plain TextView branch.
                if (childView instanceof EditText) {
                    int keyID = childView.getId();
                    String value = ((EditText) childView).getText().toString();
                    // Views without an id (-1), such as spinner titles, are never sent. An empty
                    // optional field is skipped silently.
                    if((keyID != -1) && (!value.equals(""))) {
                        metaJobj.put(keyID+"", value);
                    }else if(mandatoryField.containsKey(keyID)){
                        String fieldName = mandatoryField.get(keyID);
                        Toast.makeText(this, fieldName+getResources().getString(R.string.is_mandatory), Toast.LENGTH_SHORT).show();
                        allFieldFilled = 0;
                        break;
                    }
                } else if (childView instanceof Spinner) {
                    int keyId = childView.getId();
                    String value = ((Spinner) childView).getSelectedItem().toString();
                    // The placeholder counts as no answer, so an optional spinner left on it sends
                    // nothing and a mandatory one stops submission.
                    if(keyId != -1 && (!value.equals("")) && (!value.equals(getResources().getString(R.string.select_option)))) {
                        metaJobj.put(keyId+"", value);
                    }else if(mandatoryField.containsKey(keyId)){
                        Toast.makeText(this, getResources().getString(R.string.select_option), Toast.LENGTH_SHORT).show();
                        allFieldFilled = 0;
                        break;
                    }
                } else if (childView instanceof CheckBox) {
                    int keyId = childView.getId();
                    // A ticked box answers with its label, an unticked one leaves no answer.
                    String value = ((CheckBox) childView).isChecked() ? ((CheckBox) childView).getText().toString() : "";
                    if(keyId != -1 && (!value.equals(""))) {
                        metaJobj.put(keyId+"", value);
                    }else if(mandatoryField.containsKey(keyId)){
                        Toast.makeText(this, getResources().getString(R.string.select_check_box_option), Toast.LENGTH_SHORT).show();
                        allFieldFilled = 0;
                        break;
                    }
                } else if (childView instanceof TextView) {
                    int keyId = childView.getId();
                    String value = ((TextView) childView).getText().toString();
                    if((keyId != -1) && (!value.equals(""))) {
                        metaJobj.put(keyId+"", value);
                    }else if(mandatoryField.containsKey(keyId)){
                        String fieldName = mandatoryField.get(keyId);
                        Toast.makeText(this, "Set "+fieldName, Toast.LENGTH_SHORT).show();
                        allFieldFilled = 0;
                        break;
                    }
                } else if(childView instanceof LinearLayout) {
                    int keyId = childView.getId();
                    if((keyId != -1) && (uploadImageResponse != null)) {
                        metaJobj.put(keyId+"", uploadImageResponse);
                    }else if(mandatoryField.containsKey(keyId)){
                        Toast.makeText(this, getResources().getString(R.string.please_attached_file), Toast.LENGTH_SHORT).show();
                        allFieldFilled = 0;
                        break;
                    }
                }
            }

            // Example: text field 12 holding "abc" and spinner 15 on "Done" give metadata
            // {"12":"abc","15":"Done"}, which is sent only if nothing stopped the walk.
            jpb.put("metadata",metaJobj);
            if(allFieldFilled == 1){
                Log.d("Record JSON", jpb.toString());
                addRecord(jpb);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Posts the assembled record. On success it closes the screen and, when the screen was opened
     * from ChatViewActivity, also links the new record to the current chat.
     */
    private void addRecord(JSONObject recordObj){
        /*Initialize Volley RequestQueue*/
        RequestQueue createRecord = Volley.newRequestQueue(this);
        /*Get the App Url */
        String addRecordUrl = appConfigClass.addNewRecord;

        // The dialog cannot be cancelled, so the user is held on this screen until one of the
        // callbacks dismisses it.
        otpLoading = new ProgressDialog(this);
        otpLoading.setMessage(getResources().getString(R.string.common_please_wait_loading_message));
        otpLoading.setTitle(getResources().getString(R.string.creating_your_record));
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpLoading.setCancelable(false);
        otpLoading.show();
                /* Adding Json Object Request to request queue*/
        createRecord.add(new JsonObjectRequest (Request.Method.POST, addRecordUrl, recordObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("NEw Record Create Response", response.toString());
                otpLoading.dismiss();
                try {
                    Toast.makeText(RecordCreateActivity.this, getResources().getString(R.string.record_added_successfully), Toast.LENGTH_SHORT).show();
                    // finish only schedules closing the activity; the code below still runs, and
                    // the chat link request is still sent.
                    finish();
                    if(callingActivity != null && callingActivity.equalsIgnoreCase("ChatViewActivity")){
                        // The new record's id is expected at response.id. If it is missing, the
                        // catch logs the error and no chat link is made.
                        JSONObject recordObj = response.getJSONObject("response");
                        // The timestamp uses the device's local time, in "yyyy-MM-dd HH:mm:ss"
                        // form.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date();

                        JSONObject chatRecJobj = new JSONObject();
                        chatRecJobj.put("record_id",recordObj.getInt("id"));
                        chatRecJobj.put("chat_id", AppConfigClass.chatId);
                        chatRecJobj.put("added_on", dateFormat.format(date));
                        chatRecJobj.put("added", AppConfigClass.patientId);
                        chatRecJobj.put("shared", "no");
                        chatRecJobj.put("shared_on", "");
                        chatRecJobj.put("shared_by", "");
                        chatRecJobj.put("shared_with", "");
                        chatRecJobj.put("added_with", "");

                        // The link object marks the record as not shared and leaves the share
                        // fields empty.
                        chatRecordUpdate(chatRecJobj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    otpLoading.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("NEw Record Create Error.Response", error.toString());
                otpLoading.dismiss();
            }
        })  {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer "+ AppConfigClass.loginToken);
                return headers;
            }


        });
    }


    /**
     * Stores the target view before the dialog opens, because onDateSet has no other way to know
     * which field to update.
     */
    public void datePicker(TextView dateText) {
        dateTv = dateText;
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "date");
    }
    /**
     * Formats the date the same way the fields are prefilled, so picked and default dates look
     * alike.
     */
    private void setDate(final Calendar calendar){
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        String selectedDate = dateFormat.format(calendar.getTime());
        dateTv.setText(selectedDate);
    }
    /*Date Picker Fragment Class*/
    public static class DatePickerFragment extends DialogFragment{
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            //Use the current date as the default date picker
            final Calendar calendar = Calendar.getInstance();
            // The dialog always opens at today's date, not at the date already shown in the field.
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            //create a new instance of DatePickerDialog and return it
            return  new DatePickerDialog (getActivity(), (DatePickerDialog.OnDateSetListener) getActivity(), year,month,day);
        }
    }
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker reports a zero-based month, the same convention GregorianCalendar uses, so
        // the values pass straight through.
        final Calendar calendar = new GregorianCalendar(year,month,dayOfMonth);
        setDate(calendar);
    }

    /**
     * Opens a 24-hour time dialog starting at the current time and writes the chosen time into the
     * given view.
     */
    private void timePicker(final TextView time){
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // Hour and minute are not zero-padded: 9 and 5 give "9:5", unlike the prefilled
                // "HH:mm" text such as "09:05".
                time.setText( selectedHour + ":" + selectedMinute);
            }
        }, hour, minute, true);//Yes 24 hour time
        mTimePicker.setTitle("Select Time");
        mTimePicker.show();

    }


    /**
     * Starts the camera with request code 1 and an output uri, so the photo is written to a file
     * that onActivityResult then reads through fileUri.
     */
    public void openCamera(){
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        File f = new File(Environment.getExternalStorageDirectory(), "Pic1.png");
        // Below API 24 a plain file uri to Pic1.png in the external storage root is passed. From
        // API 24 a FileProvider content uri is used instead.
        if (Build.VERSION.SDK_INT < 24) {
            /*Code for upto sdk 23*/
            fileUri =  Uri.fromFile(f);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        } else {
            /*Code for sdk 24 and above*/

            // Ensure that there's a camera activity to handle the intent
            if (intent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();

                } catch (IOException ex) {
                    // Error occurred while creating the File
                    ex.printStackTrace();

                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority is the package name plus ".provider", so it must match the
                    // provider declared in the manifest.
                    fileUri = FileProvider.getUriForFile(this,
                            getApplicationContext().getPackageName()
                                    + ".provider", photoFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                }
            }
        }

        // Lets the camera app read the granted content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Nothing happens when no app can handle image capture.
        if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
            startActivityForResult(intent,
                    1);
        }

    }

    /**
     * Opens a chooser for any image; its result arrives with request code 2.
     */
    private void openFileDialog(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the camera and 2 is the gallery. Both paths scale the picture, show it
        // in formImage and start the upload.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    try {
                        // The photo is read from the uri set in openCamera, because the capture
                        // intent returned no data.
                        Bitmap photo = BitmapFactory.decodeStream(getContentResolver().openInputStream(fileUri));
                        int oriHeight = photo.getHeight();
                        int oriWidth = photo.getWidth();
                        // Scales to a width of 420 while keeping the aspect ratio: a 1680 by 1260
                        // picture gives a factor of 0.25 and a height of 315.
                        int newWidth = 420;
                        double factor = (double) newWidth/oriWidth;
                        int newHeight = (int)(oriHeight*factor);
                        Bitmap scaledPhoto = Bitmap.createScaledBitmap(photo, newWidth, newHeight ,true);
                        formImage.setImageBitmap(scaledPhoto);
                        formImage.setVisibility(View.VISIBLE);
                        // The upload reads the bitmap back from formImage, so the preview must be
                        // set before this call.
                        uploadImage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 2:
                if (resultCode == RESULT_OK) {
                    // The gallery returns the chosen picture's uri in the result intent.
                    Uri selectedImage = data.getData();
                    try {
                        Bitmap photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                        int oriHeight = photo.getHeight();
                        int oriWidth = photo.getWidth();
                        int newWidth = 420;
                        double factor = (double) newWidth/oriWidth;
                        int newHeight = (int)(oriHeight*factor);
                        Bitmap scaledPhoto = Bitmap.createScaledBitmap(photo, newWidth, newHeight ,true);
                        formImage.setImageBitmap(scaledPhoto);
                        formImage.setVisibility(View.VISIBLE);
                        uploadImage();
                    } catch (IOException e) {
                        e.printStackTrace();


                    }
                }
                break;

            case REQUEST_PERMISSION_SETTING:
                ActivityCompat.checkSelfPermission(this, permissionsRequired[0]);
                break;
        }

    }

    /**
     * Uploads the preview bitmap as a multipart request with a path parameter. On success it
     * stores the returned url, which getFormData later sends as the image field's answer.
     */
    private void uploadImage(){
        String recordImageUploadUrl = appConfigClass.uploadRecordImage;
        loadingDialog.setMessage(getResources().getString(R.string.common_uploading_image));
        loadingDialog.setCancelable(false);
        loadingDialog.setInverseBackgroundForced(false);
        loadingDialog.show();
        AppImageUploader multipartRequest = new AppImageUploader (Request.Method.POST, recordImageUploadUrl, new com.android.volley.Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                // The body is decoded with the platform's default charset and parsed as JSON; the
                // url is expected at response.url.
                String resultResponse = new String(response.data);
                try {
                    JSONObject result = new JSONObject(resultResponse);
                    Log.d("Image Upload", result.toString());
                    String defaultUrl =  result.getJSONObject("response").getString("url");
                    // An empty url leaves uploadImageResponse unchanged, so a previous upload's
                    // url, or null, stays in place.
                    if (defaultUrl != null && !defaultUrl.equals("")){
                        uploadImageResponse = defaultUrl;
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.image_upload_sucessfully),Toast.LENGTH_SHORT).show();
                    }
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                }
            }
        },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Timeout, connection, auth, server, network and parse errors all show the
                        // slow-connection message; only other errors show the upload-failed
                        // message.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.slow_internet_connection),Toast.LENGTH_LONG).show();
                        } else if (error instanceof AuthFailureError) {
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.slow_internet_connection),Toast.LENGTH_LONG).show();
                        } else if (error instanceof ServerError) {
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.slow_internet_connection),Toast.LENGTH_LONG).show();
                        } else if (error instanceof NetworkError) {
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.slow_internet_connection),Toast.LENGTH_LONG).show();
                        } else if (error instanceof ParseError) {
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.slow_internet_connection),Toast.LENGTH_LONG).show();
                        }else {
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.image_upload_failed),Toast.LENGTH_SHORT).show();
                        }
                        loadingDialog.dismiss();
                    }
                }) {

            /*
            * Upload path sent along with the image
            * */

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // With formImageID 57 the path is "records/57/".
                params.put("path","records/"+formImageID+"/");
                return params;
            }

            /*
             * Here we are passing the image as Record.png
             * */
            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // setImageBitmap wraps the bitmap in a BitmapDrawable, so this cast holds as long
                // as formImage was filled through onActivityResult.
                Bitmap bitmap = ((BitmapDrawable) formImage.getDrawable()).getBitmap();
                params.put("file", new DataPart("Record.png", getFileDataFromDrawable(bitmap)));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer "+ AppConfigClass.loginToken);
                return headers;
            }
        };


        //adding the request to volley
        Volley.newRequestQueue(this).add(multipartRequest);
    }

    /*
    * The method is taking Bitmap as an argument
    * then it will return the byte[] array for the given bitmap
    * and we will send this array to the server
    * here we are using PNG Compression
    * */
    public byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 20 and the output keeps the
        // scaled bitmap's full detail.
        bitmap.compress(Bitmap.CompressFormat.PNG, 20, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }


    /**
     * viewStatus is used directly as a View visibility. 0 (VISIBLE) builds the repeat fields on
     * the first repeat pick, puts the same views back on later ones, and shows them. Any other value hides the tracked date and
     * time views and removes the tracked spinners and number fields from the layout. The tracking
     * lists are not cleared.
     */
    private void showTaskHiddenField(int viewStatus){
        if(viewStatus == View.VISIBLE){
            int fieldType = 0;
            int fieldId = 0;
            String fieldName = "";
            int mandatory;
            try{
                // Each field_type entry describes one sub-field with its own id, type and
                // mandatory flag. All of them take their label from the entry's single field name.
                JSONArray fieldTypeArr = taskRepeatObj.getJSONArray("field_type");
                // Fields built by an earlier repeat pick go back at the end in their order, and
                // are not built again.
                if (!taskRepeatViews.isEmpty()) fieldTypeArr = new JSONArray();
                for (View view : taskRepeatViews) { formLayout.removeView(view); formLayout.addView(view); }
                // Records the child count so that only the views createTaskForm appends in this
                // call are added to taskRepeatViews. With 10 children before and 3 built, indices
                // 10 to 12 are recorded.
                int builtFrom = formLayout.getChildCount();
                Log.d("Field",""+fieldTypeArr.length());
                for (int i=0;i<fieldTypeArr.length();i++){
                    JSONObject o = fieldTypeArr.getJSONObject(i);
                    fieldId = o.getInt("id");
                    fieldType = o.getInt("type");
                    fieldName = taskRepeatObj.getString("field");
                    mandatory = o.getInt("is_mandatory");
                    String values = "";
                    // Only dropdowns take options, and they come from the second field_values
                    // string, not the first.
                    if(fieldType == 4){
                        JSONArray valuesArr = taskRepeatObj.getJSONArray("field_values");
                        values = valuesArr.getString(1);
                    }
                    createTaskForm(fieldId, fieldName, fieldType, mandatory, values);
                }
                for (int i = builtFrom; i < formLayout.getChildCount(); i++) taskRepeatViews.add(formLayout.getChildAt(i));
            }catch (Exception e){
                e.printStackTrace();
            }

            // These loops only reset visibility. Spinners and number fields removed by a one-time
            // pick come back through the taskRepeatViews re-add above.
            for(int i = 0;i<taskHiddenTv.size();i++){
                TextView tv = taskHiddenTv.get(i);
                tv.setVisibility(viewStatus);
            }

            for(int i = 0;i<taskHiddenSpinner.size();i++){
                Spinner tv = taskHiddenSpinner.get(i);
                tv.setVisibility(viewStatus);
            }

            for(int i = 0;i<taskHiddenEt.size();i++){
                EditText tv = taskHiddenEt.get(i);
                tv.setVisibility(viewStatus);
            }
        }else{
            for(int i = 0;i<taskHiddenTv.size();i++){
                TextView tv = taskHiddenTv.get(i);
                tv.setVisibility(viewStatus);
                // Tracked text views showing exactly this example phrase are removed from the
                // layout; other tracked text views stay attached but hidden.
                if(tv.getText().toString().equalsIgnoreCase("E.g. Once every 2 days")){
                    formLayout.removeView(tv);
                }
            }

            // Spinners and number fields are removed rather than hidden, so getTaskFormData no
            // longer reads or validates them.
            for(int i = 0;i<taskHiddenSpinner.size();i++){
                Spinner tv = taskHiddenSpinner.get(i);
                formLayout.removeView(tv);
            }

            for(int i = 0;i<taskHiddenEt.size();i++){
                EditText tv = taskHiddenEt.get(i);
                formLayout.removeView(tv);
            }
        }



    }


    /**
     * Builds the same payload shape as getFormData, but reads only direct children, has no
     * checkbox or image branch, and adds two fixed metadata entries before sending.
     */
    private void getTaskFormData(){
        JSONObject jpb = new JSONObject();
        JSONObject rdJobj = new JSONObject();
        JSONObject metaJobj = new JSONObject();
        JSONArray dataArr = new JSONArray();

        try{
            rdJobj.put("user_id", AppConfigClass.patientId);
            rdJobj.put("doctor_id","0");
            rdJobj.put("patient_id", AppConfigClass.patientId);
            rdJobj.put("catid",categoryId);

            jpb.put("record_data",rdJobj);
            jpb.put("dietdata",dataArr);

            int childCount = formLayout.getChildCount();
            int allFieldFilled = 1; // 1 for true , 0 for false
            for (int i = 0; i < childCount && allFieldFilled == 1; i++) {
                // Checkbox wrappers and image rows are plain LinearLayouts here and match no
                // branch, so they add nothing to the metadata.
                final View childView = formLayout.getChildAt(i);
                if (childView instanceof EditText) {
                    int keyID = childView.getId();
                    String value = ((EditText) childView).getText().toString();
                    if((keyID != -1) && (!value.equals(""))) {
                        metaJobj.put(keyID+"", value);
                    }else if(mandatoryField.containsKey(keyID)){
                        String fieldName = mandatoryField.get(keyID);
                        Toast.makeText(this, fieldName+" is Mandatory", Toast.LENGTH_SHORT).show();
                        allFieldFilled = 0;
                        break;
                    }
                } else if (childView instanceof Spinner) {
                    int keyId = childView.getId();
                    String value = ((Spinner) childView).getSelectedItem().toString();
                    if(keyId != -1 && (!value.equals("")) && (!value.equals(getResources().getString(R.string.select_option)))) {
                        metaJobj.put(keyId+"", value);
                    }else if(mandatoryField.containsKey(keyId)){
                        Toast.makeText(this, "Select One Option", Toast.LENGTH_SHORT).show();
                        allFieldFilled = 0;
                        break;
                    }
                } else if (childView instanceof TextView) {
                    int keyId = childView.getId();
                    String value = ((TextView) childView).getText().toString();
                    // The labels "End Time" and "End Date" left in the unset fields 196 and 195
                    // count as no answer.
                    if((keyId != -1) && (!value.equals("")) && (!value.equalsIgnoreCase("End Time")) && (!value.equalsIgnoreCase("End Date"))) {
                        metaJobj.put(keyId+"", value);
                    }else if(mandatoryField.containsKey(keyId) && (childView.getVisibility() == View.VISIBLE)){
                        String fieldName = mandatoryField.get(keyId);
                        Toast.makeText(this, "Set "+fieldName, Toast.LENGTH_SHORT).show();
                        allFieldFilled = 0;
                        break;
                    }
                }
            }
            // These two fixed entries are added after the walk and replace any answer collected
            // under keys 192 or 197.
            metaJobj.put("192","Days");
            metaJobj.put("197","Patient");
            jpb.put("metadata",metaJobj);
            if(allFieldFilled == 1){
                Log.d("Record JSON", jpb.toString());
                addRecord(jpb);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * type is the selected spinner position. Position 2 shows the second tracked date, set to the
     * literal "To Be Conducted", and hides the first date and the second text field; position 1
     * reverses this. Position 0 changes nothing.
     */
    private void showHiddenInvestField(int type){
        if(type == 2){
            // Both investDateList and investEditText need at least two entries before a category-5
            // spinner reports position 1 or 2.
            TextView resultDate = investDateList.get(1);
            resultDate.setVisibility(View.VISIBLE);
            // The literal replaces the date and, because the TextView branch reads text whether or
            // not the view is visible, it is what gets submitted for that field.
            resultDate.setText("To Be Conducted");
            TextView conductOnTv = investDateList.get(0);
            conductOnTv.setVisibility(View.GONE);
            EditText resultEt = investEditText.get(1);
            resultEt.setVisibility(View.GONE);
        }else if (type == 1){
            TextView resultDate = investDateList.get(1);
            resultDate.setVisibility(View.GONE);
            TextView conductOnTv = investDateList.get(0);
            conductOnTv.setVisibility(View.VISIBLE);
            EditText resultEt = investEditText.get(1);
            resultEt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Position 1 shows the first date and the remarks field and hides the second date; position 2
     * does the opposite and labels the second date "Schedule On". This requires two tracked dates
     * and one tracked text field.
     */
    private void showHiddenImmuField(int type){
        if(type == 1){
            TextView administrationDate = immuDateList.get(0);
            administrationDate.setVisibility(View.VISIBLE);
            TextView nextDoseDate = immuDateList.get(1);
            nextDoseDate.setVisibility(View.GONE);
            EditText remarks = immuEditText.get(0);
            remarks.setVisibility(View.VISIBLE);
        }else if (type == 2){
            TextView administrationDate = immuDateList.get(0);
            administrationDate.setVisibility(View.GONE);
            TextView nextDoseDate = immuDateList.get(1);
            nextDoseDate.setVisibility(View.VISIBLE);
            // This label replaces the prefilled date and is sent as the answer unless a date is
            // picked.
            nextDoseDate.setText("Schedule On");
            EditText remarks = immuEditText.get(0);
            remarks.setVisibility(View.GONE);
        }
    }


    /**
     * Posts the record-to-chat link. A "yes" reply calls finish, which has no further effect if
     * addRecord has already finished the activity.
     */
    public void chatRecordUpdate(JSONObject recordObj){

        // The queue is built on the application context, so the request is not tied to this
        // activity after it finishes.
        RequestQueue addChatRecords = Volley.newRequestQueue(getApplication());
        /*Get the App Url */
        String chatRecordUrl = appConfigClass.saveChatRecords;
        /* Adding JSON object request to request queue*/

        addChatRecords.add(new JsonObjectRequest(Request.Method.POST, chatRecordUrl, recordObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Chat Record Response", response.toString());
                try {
                    if(response.getString("response").equalsIgnoreCase("yes")){
                        Log.d("Response Success","############");
                        finish();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Chat Record Error.Response", error.toString());
            }
        })  {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer "+ AppConfigClass.loginToken);
                return headers;
            }
        });

    }

    /**
     * Returns the last position whose item equals myString, or 0 when none does. With placeholder,
     * "Yes", "No" and a default of "No", it returns 2; a null default matches nothing and gives 0.
     */
    private int getIndex(Spinner spinner, String myString)
    {
        int index = 0;

        for (int i=0;i<spinner.getCount();i++){
            if (spinner.getItemAtPosition(i).equals(myString)){
                index = i;
            }
        }
        return index;
    }

    /**
     * Positions 1 and 2 hide the tracked date field 114 and position 3 shows it; this needs
     * probDateList to hold that field.
     */
    private void showHiddenProblemField(int type){
        if(type == 1 || type ==2){
            TextView cureDate = probDateList.get(0);
            cureDate.setVisibility(View.GONE);
        }else if(type ==3){
            TextView cureDate = probDateList.get(0);
            cureDate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Position 1 hides the tracked date field 33 and position 2 shows it; the placeholder leaves
     * it unchanged.
     */
    private void showHiddenProcedureField(int type){
        if(type == 1){
            Log.d("Procedure Gone","******");
            TextView procedureDate = procedureDateList.get(0);
            procedureDate.setVisibility(View.GONE);
        }else if (type == 2){
            Log.d("Procedure Visible","******");
            TextView procedureDate = procedureDateList.get(0);
            procedureDate.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the camera only if every result is granted; an empty result array, as when the
        // request is cancelled, shows the toast instead.
        if (requestCode == PERMISSION_CALLBACK_CONSTANT) {
            boolean allGranted = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    allGranted = true;
                } else {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                openCamera();
            } else {
                Toast.makeText(this, "You Need To Give Camera Permission", Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes with a
     * power-of-two sample size so the longer side ends up at or below 1024.
     */
    private Bitmap decodeFile(File f){
        Bitmap b = null;

        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        FileInputStream fis;
        try {
            fis = new FileInputStream(f);

            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }



        //Find the correct scale value. It should be the power of 2.
        int IMAGE_MAX_SIZE = 1024;
        int scale = 1;
        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
            // For 4000 by 3000, the ratio 1024/4000 = 0.256 takes 1.97 halvings, rounded up to 2,
            // so scale is 4 and the decoded bitmap is 1000 by 750.
            scale = (int) Math.pow(2,
                    (int) Math.ceil(Math.log(IMAGE_MAX_SIZE /
                            (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
        }

        //Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        try {
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d("Image Upload","Width :"+b.getWidth()+" Height :"+b.getHeight());

        return b;
    }

    /**
     * Creates a uniquely named file such as "IMG_<timestamp>_<random>.png" in the app's external
     * Pictures directory and keeps its path in imageFilePath.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile appends random characters between the prefix and the suffix, so two
        // captures within the same second still get different files.
        File image = File.createTempFile(imageFileName,  /* prefix */
                ".png",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        imageFilePath = image.getAbsolutePath();
        return image;
    }
}
