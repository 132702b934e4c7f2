/*
 * Runs one settings screen with two modes, chosen by the launching intent. With a DocId extra it
 * shows a specialist's profile fetched from the server. Otherwise it shows the signed-in patient's
 * settings: edit profile, change password, language, logout and policy links. The patient profile
 * comes from the server when a network is up and from the first local database row when not, and
 * both paths fill the userData, userID and dob state that the profile update later reads. Subpages
 * are shown by toggling layout visibility, and settingType records which one is open so the single
 * update button knows what to send. Each server call builds a fresh Volley queue, sends App-Origin
 * and a bearer token from the static AppConfigClass.loginToken, and reports results through
 * toasts, dialogs and the shared otpLoading dialog.
 */
package com.valvavio.patientfacingapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnDateSetListener because DatePickerFragment casts its host activity to that
 * listener, so the picked date comes back here through onDateSet.
 */
public class SettingsActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener{

    private ImageView editProfileIcon,passwordIcon,editProfileArrow,passwordArrow,langIconMain;
    private RelativeLayout editProfileRowLayout,passwordRowLayout,docDetailLayout;
    private LinearLayout editProfileLayout,passwordLayout,settingMainLayout,settingLogoutLayout,settingLanguageLayout;
    private EditText profileName,phoneNum,email,oldPass,newPass,confirmPass;
    private ImageView profileNameIcon,bdayIcon,phoneIcon,genderIcon,emailIcon,bloodIcon,logoutIcon,expIcon,qualifyIcon,
            focusIcon,langIcon;
    private TextView bday;
    private Spinner bloodGroup,gender;
    private Button updateBtn;
    private AppConfigClass appConfigClass;
    private TextView docName,docExp,docQuali,docFocusArea,docLang,docSpecial,privacy,tnc;
    private TextView editTextView,changePasswordTextView,logoutTextView;
    private AppDatabaseManager appDatabaseManager;
    /**
     * Starts as an empty object and is replaced by the whole server user object in getUserDetail.
     * updateUserInfo overwrites only the profile keys and posts the object, so any other keys the
     * server sent go back as they came.
     */
    private JSONObject userData;
    /**
     * Stays 0 until a user is read, either from the server response or from the local database
     * row. updateUserInfo builds its URL from it and stores it in the local row.
     */
    private int userID;
    /**
     * Shared by every request method except changeLanguagePref. Each call assigns a new dialog
     * here, so a callback dismisses whichever dialog was created most recently.
     */
    private ProgressDialog otpLoading;
    private NetworkImageView docImage;
    public ImageLoader imageLoader;
    private List<AppUserManager>appUserManagers;
    private ArrayAdapter<String>genderAdapter;
    private ArrayAdapter<String>bloodAdapter;

    private Locale myLocale;
    /**
     * 0 means the main list is showing, 1 the edit-profile form and 2 the change-password form.
     * The update button acts only on 1 and 2, and both back paths reset it to 0.
     */
    private int settingType = 0;
    private SharedPreferences sharedPreferences;
    /**
     * Never assigned in this class, so it holds null. It is the extra key used both when onCreate
     * reads currentLanguage and when setLocale passes the new code to MainActivity, so the two
     * sides use the same key.
     */
    private String currentLang;
    /**
     * Replaced in onCreate by the intent extra, so it is null when the launching intent carries
     * none. setLocale compares the newly chosen code against it.
     */
    private String currentLanguage = "en";
    private String versionName = "";
    private TextView textViewVersionInfo;
    /**
     * This class only reads this static adapter and never fills it. The language dialog needs it
     * to hold items when the row is tapped.
     */
    public static ArrayAdapter<LanguageDataModel>arrayAdapter;
    /**
     * Read from shared preferences each time the language dialog opens. The default is -1 when
     * nothing has been saved yet.
     */
    public int selectedLangPref;
    /**
     * Set only when the user picks a language that differs from the saved one.
     * changeLanguagePref's success callback reads it to switch the locale.
     */
    private String selectedLanguageCode;
    private SimpleDateFormat dateFormatter;
    /** The birthday as the server sends and takes it, yyyy-MM-dd, whatever the screen shows. */
    private String dob = "";
    private DatePickerDialog toDatePickerDialog;

    public String docId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The title is set to Settings here and replaced by the About string further down when a
        // specialist id is passed.
        getSupportActionBar().setTitle(getResources().getString(R.string.common_settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // SRC_IN keeps the arrow's shape and replaces its colour with the parsed one.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back);
        drawable.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        // Reads the extra under the null-valued currentLang key. If the extra is absent,
        // currentLanguage becomes null and setLocale treats any chosen code as a change.
        currentLanguage=getIntent().getStringExtra(currentLang);
        // Must run after setContentView, because it looks up textViewVersionInfo. The click
        // listeners and both back handlers below toggle that view.
        getVersionInfo();

        editProfileIcon = (ImageView)findViewById(R.id.settingEditIcon);
        passwordIcon = (ImageView)findViewById(R.id.settingPassworkIcon);
        editProfileRowLayout = (RelativeLayout) findViewById(R.id.settingEditProfileRowLayout);
        passwordRowLayout = (RelativeLayout) findViewById(R.id.settingPasswordRowLayout);
        editProfileArrow = (ImageView)findViewById(R.id.settingEditArrowIcon);
        passwordArrow = (ImageView)findViewById(R.id.settingPasswordArrowIcon);
        editProfileLayout = (LinearLayout)findViewById(R.id.settingEditProfileLayout);
        passwordLayout = (LinearLayout)findViewById(R.id.settingPasswordLayout);
        settingMainLayout = (LinearLayout)findViewById(R.id.settingMainLayout);

        //profile
        profileNameIcon = (ImageView)findViewById(R.id.settingProfileNameIcon);
        bdayIcon = (ImageView)findViewById(R.id.settingBdayIcon);
        phoneIcon = (ImageView)findViewById(R.id.settingPhoneIcon);
        genderIcon = (ImageView)findViewById(R.id.settingSexIcon);
        emailIcon = (ImageView)findViewById(R.id.settingEmailIcon);
        bloodIcon = (ImageView)findViewById(R.id.settingBloodGroupIcon);
        dateFormatter = new SimpleDateFormat("dd:MM:yyyy", Locale.US);
        profileName = (EditText) findViewById(R.id.settingProfileName);
        bday = (TextView) findViewById(R.id.settingBday);
        phoneNum = (EditText) findViewById(R.id.settingPhone);
        email = (EditText) findViewById(R.id.settingEmail);
        bloodGroup = (Spinner) findViewById(R.id.settingBloodGroup);
        gender = (Spinner) findViewById(R.id.settingSex);
        updateBtn = (Button) findViewById(R.id.settingSubmit);
        appConfigClass = new AppConfigClass();
        userData = new JSONObject();
        //password
        oldPass = (EditText) findViewById(R.id.settingOldPass);
        newPass = (EditText) findViewById(R.id.settingNewPass);
        confirmPass = (EditText) findViewById(R.id.settingConfirmPass);

        appDatabaseManager = new AppDatabaseManager(this);

        //setting Alert
        settingLogoutLayout = (LinearLayout) findViewById(R.id.settingLogout);
        settingLanguageLayout = (LinearLayout) findViewById(R.id.settingLanguage);
        logoutIcon = (ImageView)findViewById(R.id.settingLogoutIcon);

        docName = (TextView)findViewById(R.id.settingDocName);
        docExp = (TextView)findViewById(R.id.settingDocExpTv);
        docQuali = (TextView)findViewById(R.id.settingDocQualiTv);
        docFocusArea = (TextView)findViewById(R.id.settingDocFocusTv);
        docLang = (TextView)findViewById(R.id.settingDocLangTv);
        expIcon = (ImageView)findViewById(R.id.settingDocExpIcon);
        qualifyIcon = (ImageView)findViewById(R.id.settingDocQualiIcon);
        focusIcon = (ImageView)findViewById(R.id.settingDocFocusIcon);
        langIcon = (ImageView)findViewById(R.id.settingDocLangIcon);
        langIconMain = (ImageView)findViewById(R.id.settingLanguageIcon);
        tnc = (TextView)findViewById(R.id.settingTnc);
        privacy = (TextView)findViewById(R.id.settingPrivacy);
        appConfigClass = new AppConfigClass();
        // This preferences file holds languagePref, LanguageCode, AppName and the push player id
        // that logout reads.
        sharedPreferences = getSharedPreferences(appConfigClass.appSharedPref, Context.MODE_PRIVATE);

        docDetailLayout = (RelativeLayout) findViewById(R.id.settingDocDetailLayout);
        docImage = (NetworkImageView) findViewById(R.id.settingDocImage);
        docSpecial = (TextView)findViewById(R.id.settingDocSpecial);

        editTextView = (TextView)findViewById(R.id.settingEditProfileTextView);
        changePasswordTextView = (TextView)findViewById(R.id.settingChangePasswordTextView);
        logoutTextView = (TextView)findViewById(R.id.settingLogoutTextView);

        // Every icon on the screen gets the same default tint with SRC_IN, so only its shape comes
        // from the drawable.
        editProfileIcon.setColorFilter(this.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        passwordIcon.setColorFilter(this.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        editProfileArrow.setColorFilter(this.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        passwordArrow.setColorFilter(this.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        profileNameIcon.setColorFilter(this.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        bdayIcon.setColorFilter(this.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        phoneIcon.setColorFilter(this.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        genderIcon.setColorFilter(this.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        emailIcon.setColorFilter(this.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        bloodIcon.setColorFilter(this.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        logoutIcon.setColorFilter(this.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        expIcon.setColorFilter(this.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        qualifyIcon.setColorFilter(this.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        focusIcon.setColorFilter(this.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        langIcon.setColorFilter(this.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        langIconMain.setColorFilter(this.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        // The list order is significant: the server's integer gender is used directly as the
        // spinner position, so 0 is the placeholder, 1 Male and 2 Female.
        List<String> genderItems = new ArrayList<String>();
        genderItems.add("Select Gender");
        genderItems.add("Male");
        genderItems.add("Female");

        genderAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, genderItems);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gender.setAdapter(genderAdapter);

        // Position 0 is a placeholder that is sent as an empty blood group. The real types follow
        // in order, so for example "A+" is at position 3 and "AB-" at position 8.
        List<String> bloodTypes = new ArrayList<String>();
        bloodTypes.add("Select Blood Type");
        bloodTypes.add("O+");
        bloodTypes.add("O-");
        bloodTypes.add("A+");
        bloodTypes.add("A-");
        bloodTypes.add("B+");
        bloodTypes.add("B-");
        bloodTypes.add("AB+");
        bloodTypes.add("AB-");

        bloodAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, bloodTypes);
        bloodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bloodGroup.setAdapter(bloodAdapter);
        // A DocId extra switches the screen into read-only specialist mode. The profile form,
        // logout, language, password and update views are hidden, and the title becomes About.
        if (getIntent().getStringExtra("DocId") != null){
            getSupportActionBar().setTitle(getResources().getString(R.string.common_about));
            // The request is asynchronous. The layout changes below take effect at once, and the
            // text fields fill in later when the response arrives.
            getDocDetail(getIntent().getStringExtra("DocId"));

            docDetailLayout.setVisibility(View.VISIBLE);
            editProfileLayout.setVisibility(View.GONE);
            settingLogoutLayout.setVisibility(View.GONE);
            settingLanguageLayout.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.GONE);

            updateBtn.setVisibility(View.GONE);
        }
        else {
            // The connectivity check only decides where the profile comes from. Every later action
            // still calls the server.
            if(isOnline()){
                getUserDetail();
            }
            else {
                //get offline data
                //get user from database
                List<AppUserManager>appUserManagers = appDatabaseManager.getUserData();
                if (appUserManagers.size() > 0){

                    // Restoring the token here lets later requests send a bearer header even
                    // though no login happened on this screen.
                    AppConfigClass.loginToken = appUserManagers.get(0).getToken();

                    profileName.setText(appUserManagers.get(0).getUserName());
                    email.setText(appUserManagers.get(0).getUserEmail());
                    phoneNum.setText(appUserManagers.get(0).getUserPHno());
                    bday.setText(appUserManagers.get(0).getUserBday());
                    // A row saved by updateUserInfo holds dob as yyyy-MM-dd. The birthday field
                    // therefore shows that raw text offline instead of the Apr 07, 1990 style used
                    // online.
                    dob = appUserManagers.get(0).getUserBday();
                    // The stored gender integer is the spinner position, matching the order of
                    // genderItems.
                    gender.setSelection(appUserManagers.get(0).getUserGender());
                    // getPosition returns the list index of the stored text. A row saved with the
                    // placeholder label maps back to position 0, and text not in the list gives
                    // -1.
                    int bloodPos = bloodAdapter.getPosition(appUserManagers.get(0).getBloodType());
                    bloodGroup.setSelection(bloodPos);
                    userID = appUserManagers.get(0).getUserId();
                }

            }

        }

        // Opens the profile form and sets settingType to 1, so the update button will post profile
        // data. The fields were already filled during onCreate.
        editProfileRowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                settingMainLayout.setVisibility(View.GONE);
                textViewVersionInfo.setVisibility(View.GONE);
                editProfileLayout.setVisibility(View.VISIBLE);
                settingLogoutLayout.setVisibility(View.GONE);
                settingLanguageLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.GONE);
                updateBtn.setVisibility(View.VISIBLE);
                settingType = 1;

            }
        });

        // The three password fields are cleared each time this row is opened, so earlier input is
        // never resent.
        passwordRowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                oldPass.setText("");
                newPass.setText("");
                confirmPass.setText("");

                settingMainLayout.setVisibility(View.GONE);
                textViewVersionInfo.setVisibility(View.GONE);
                editProfileLayout.setVisibility(View.GONE);
                settingLogoutLayout.setVisibility(View.GONE);
                settingLanguageLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.VISIBLE);
                updateBtn.setVisibility(View.VISIBLE);

                settingType = 2;
            }
        });

        // Tapping the birthday text opens the date picker; the chosen date arrives in onDateSet.
        bday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker(view);
            }
        });

        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With settingType 0 nothing happens. The button is hidden in that state anyway.
                if(settingType == 1){
                    updateUserInfo();
                }else if(settingType == 2){

                    try {
                        // The check is length > 7, so at least 8 characters are required. For
                        // example, "abc12345" (8 characters) passes, while "abc1234" (7
                        // characters) shows the too-short toast.
                        if (newPass.getText().toString().length()> 7){
                            // The new and confirm fields are compared here before any request is
                            // made. Both values are still sent to the server as password and
                            // cpassword.
                            if(newPass.getText().toString().equals(confirmPass.getText().toString())){

                                JSONObject userNewPass = new JSONObject();
                                userNewPass.put("oldpassword", oldPass.getText().toString());
                                userNewPass.put("password",newPass.getText().toString());
                                userNewPass.put("cpassword",confirmPass.getText().toString());

                                changePassword(userNewPass);

                            }else {
                                Toast.makeText(SettingsActivity.this,getResources().getString(R.string.confirm_password_not_match),Toast.LENGTH_SHORT).show();
                            }

                        }else {
                            Toast.makeText(SettingsActivity.this,getResources().getString(R.string.password_length_too_small),Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                
                }
            }
        });
        // The logout row triggers a server logout right away, with no confirmation dialog.
        settingLogoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });

        // Builds the language dialog from the static arrayAdapter. The current choice is
        // pre-marked only when an item's id equals the saved preference; with the default -1, no
        // item is marked.
        settingLanguageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                inflater.inflate(R.layout.poupup_language_list,null);
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setIcon(R.drawable.ic_language);
                builder.setTitle(getResources().getString(R.string.select_language));

                selectedLangPref = sharedPreferences.getInt("languagePref",-1);

                for (int i = 0; i < arrayAdapter.getCount(); i++) {
                    if (arrayAdapter.getItem(i).getId() == selectedLangPref) {
                        builder.setSingleChoiceItems(arrayAdapter, i, null);
                    }
                }
                builder.setNegativeButton(getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // Item clicks are handled by this listener. The listener passed to
                // setSingleChoiceItems above is null.
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // commit writes the preference synchronously, before the server request.
                        // The new id and code therefore stay saved even if changeLanguagePref
                        // later fails.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("languagePref",arrayAdapter.getItem(i).getId());
                        editor.putString("LanguageCode",arrayAdapter.getItem(i).getCode());
                        editor.commit();

                        // The cast requires the application object to be a LanguagePreGlobalValue.
                        // getDocDetail later reads the same code for its lang query parameter.
                        LanguagePreGlobalValue globalValue = (LanguagePreGlobalValue)getApplicationContext();
                        globalValue.setLangPreCode(arrayAdapter.getItem(i).getCode());
                        // selectedLangPref was read when the dialog opened, before the commit
                        // above. So this compares against the previous choice, and the new id and
                        // code are saved either way.
                        if (arrayAdapter.getItem(i).getId() == selectedLangPref){
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.you_have_already_selected) + arrayAdapter.getItem(i).getName(),Toast.LENGTH_LONG).show();
                        }else {
                            selectedLanguageCode = arrayAdapter.getItem(i).getCode();
                            // Only a changed language reaches the server. changeLanguagePref then
                            // calls setLocale, which restarts MainActivity.
                            changeLanguagePref(arrayAdapter.getItem(i).getId());
                            dialogInterface.dismiss();
                        }
                    }
                });
                builder.show();
            }
        });

        // Type 2 selects the terms-and-conditions URL from the policy response, and privacy below
        // uses type 1.
        tnc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPrivacyPolicy(2);
            }
        });

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPrivacyPolicy(1);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // When a subpage is open, the up button returns to the main list and resets
                // settingType. Otherwise it closes the activity. In specialist mode both subpages
                // are hidden, so up always finishes.
                if (editProfileLayout.getVisibility() == View.VISIBLE || passwordLayout.getVisibility() == View.VISIBLE) {
                    settingMainLayout.setVisibility(View.VISIBLE);
                    textViewVersionInfo.setVisibility(View.VISIBLE);
                    editProfileLayout.setVisibility(View.GONE);
                    settingLogoutLayout.setVisibility(View.VISIBLE);
                    settingLanguageLayout.setVisibility(View.VISIBLE);
                    passwordLayout.setVisibility(View.GONE);
                    updateBtn.setVisibility(View.GONE);
                    settingType = 0;

                }else {
                    finish();
                }
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Mirrors the up-button handling, so the hardware back key also leaves a subpage before it
        // leaves the activity.
        if (editProfileLayout.getVisibility() == View.VISIBLE || passwordLayout.getVisibility() == View.VISIBLE) {
            settingMainLayout.setVisibility(View.VISIBLE);
            textViewVersionInfo.setVisibility(View.VISIBLE);
            editProfileLayout.setVisibility(View.GONE);
            settingLogoutLayout.setVisibility(View.VISIBLE);
            settingLanguageLayout.setVisibility(View.VISIBLE);
            passwordLayout.setVisibility(View.GONE);
            updateBtn.setVisibility(View.GONE);
            settingType = 0;
        }else {
            finish();
        }
    }

    /**
     * The picker is shown as a support DialogFragment tagged "date". Its result is delivered to
     * onDateSet rather than returned here.
     */
    public void datePicker(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "date");
    }

    /**
     * Keeps two forms of the same date: a display string in the device's medium style, and dob in
     * the yyyy-MM-dd form sent to the server. For 7 April 1990 on a US English device, these are
     * "Apr 7, 1990" and "1990-04-07".
     */
    private void setDate(final Calendar calendar) {
        String dateString = null;
        DateFormat dateFormat1 = DateFormat.getDateInstance(DateFormat.MEDIUM);

        dateString = dateFormat1.format(calendar.getTime());
        bday.setText(dateString);
        dob = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }
    /**
     * Declared static, as fragments must be recreatable without an enclosing instance. Because it
     * has no access to the activity's fields, it sends the result through the host cast to
     * OnDateSetListener.
     */
    public static class DatePickerFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The picker always opens on today's date, not on the birthday currently shown.
            final Calendar calendar = Calendar.getInstance();
            int yy = calendar.get(Calendar.YEAR);
            int mm = calendar.get(Calendar.MONTH);
            int dd = calendar.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(getActivity(),
                    AlertDialog.THEME_HOLO_LIGHT, (DatePickerDialog.OnDateSetListener) getActivity(), yy, mm, dd);
        }
    }
    /**
     * monthOfYear is zero-based, as Calendar expects. For example, year 1990, month 3 and day 7
     * become 7 April 1990 before setDate formats them.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear,
                          int dayOfMonth) {
        final Calendar calendar = new GregorianCalendar(year, monthOfYear,
                dayOfMonth);

        setDate(calendar);
    }
    
    /**
     * Loads the signed-in patient with a GET request and fills the profile form. It shows no
     * progress dialog, and failures are only logged.
     */
    private void getUserDetail(){

        final RequestQueue requestQueue=Volley.newRequestQueue(this);
        String activitiesUrl=appConfigClass.getPatientDetail;

        JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.GET,activitiesUrl,null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Patient Detail Response", response.toString());

                try {

                    JSONObject patientDetail = response.getJSONObject("user");
                    // Keeps the full server object so that updateUserInfo can send it back with
                    // the edited fields replaced.
                    userData = patientDetail;
                    userID = patientDetail.getInt("id");
                    profileName.setText(patientDetail.getString("fname"));
                    email.setText(patientDetail.getString("email"));
                    phoneNum.setText(patientDetail.getString("phone"));
                    Log.d("gender", ""+patientDetail.getInt("gender"));
                    // The server's gender integer is used directly as the spinner position.
                    gender.setSelection(patientDetail.getInt("gender"));
                    // Maps the server's blood-group text to its list index. For example, "B+"
                    // gives 5.
                    int bloodPos = bloodAdapter.getPosition(patientDetail.getString("blood_group"));
                    Log.d("blood type", ""+patientDetail.getString("blood_group"));
                    bloodGroup.setSelection(bloodPos);

                    String dateOfBirth= patientDetail.getString("dob");
                    // Android's JSONObject.getString returns the text "null" for a JSON null. That
                    // case leaves both the display and dob untouched.
                    if(!dateOfBirth.equalsIgnoreCase("null")){
                        bday.setText(dateOfBirth);
                        dob = dateOfBirth;
                    }


                    // Reformats the server date for display only, while dob keeps the yyyy-MM-dd
                    // text. For example, "1990-04-07" becomes "Apr 07, 1990". If parsing fails,
                    // the raw string set just above stays on screen.
                    if (!dateOfBirth.equalsIgnoreCase("") && dateOfBirth != null && !dateOfBirth.equalsIgnoreCase("null") ) {
                        Date date = new SimpleDateFormat("yyyy-MM-dd").parse(dateOfBirth);
                        String formattedDate = new SimpleDateFormat("MMM dd, yyyy").format(date);
                        bday.setText(formattedDate);

                    }



                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d("Doc Error.Response", error.toString());

            }
        }){
            // The bearer token is read when Volley asks for headers, so it reflects
            // AppConfigClass.loginToken at send time.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String,String>headers=new HashMap<String, String>();
                headers.put("Content-Type","application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);
                headers.put("Authorization","Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Posts the edited profile to the update endpoint and, on a "1" response, mirrors the same
     * values into the local database row.
     */
    private void updateUserInfo(){

        final RequestQueue requestQueue=Volley.newRequestQueue(this);
        String activitiesUrl = "";

        // The dialog cannot be cancelled by the user. Each outcome below, including the early
        // return, dismisses it.
        otpLoading = new ProgressDialog(this);
        otpLoading.setMessage(getResources().getString(R.string.common_updating));
        otpLoading.setTitle(getResources().getString(R.string.user_info_update));
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpLoading.setCancelable(false);
        otpLoading.show();



        try {
            // userID comes from the user object fetched by getUserDetail or, offline, from the
            // local user row. It stays 0 only when neither was read.
            if (userID == 0){
                //send request with  PatientID
                activitiesUrl=appConfigClass.updatePatientDetials +"/"+ userData.getInt("id");
            }
            else {


                Log.d("Setting APp", "USer PResenrt #########3");

                activitiesUrl=appConfigClass.updatePatientDetials +"/"+ userID;
                // Writing userID into the body keeps the id in the JSON equal to the one in the
                // URL.
                userData.put("id",userID);

            }

            userData.remove("fname");
            userData.remove("phone");
            userData.remove("gender");
            userData.remove("email");
            userData.remove("blood_group");
            userData.remove("dob");


            userData.put("fname",profileName.getText().toString());
            userData.put("phone",phoneNum.getText().toString());
            // For an ArrayAdapter the item id is the position, so this sends 0, 1 or 2, the same
            // numbering the server sent.
            userData.put("gender",gender.getSelectedItemId());
            userData.put("email",email.getText().toString());
            userData.put("blood_group", bloodGroup.getSelectedItem().toString());
            // The birthday is sent as yyyy-MM-dd, not as the text on screen, which is either the
            // reformatted server date or the date picker's medium-format string.
            userData.put("dob", dob);

            // The placeholder must not reach the server as a blood group, so position 0 overwrites
            // the value put above with an empty string.
            if (bloodGroup.getSelectedItemPosition() == 0) {
                userData.put("blood_group", "");
            }

            Log.d("User Update", userData.toString());
        } catch (Exception e) {
            e.printStackTrace();
            otpLoading.dismiss();
            Toast.makeText(SettingsActivity.this,getResources().getString(R.string.error_occurred_while_updating),Toast.LENGTH_SHORT).show();
            return;
        }




        JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST,activitiesUrl,userData,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Patient Update Response", response.toString());
                otpLoading.dismiss();

                try {
                    // Success is the response text "1", compared case-insensitively. Any other
                    // value dismisses the dialog and shows no message.
                    String status = response.getString("response");
                    if (status.equalsIgnoreCase("1")){

                        Toast.makeText(SettingsActivity.this,getResources().getString(R.string.information_updated),Toast.LENGTH_SHORT).show();


                        // The local row stores gender as a position, dob as yyyy-MM-dd and the
                        // current token. Blood group is stored as the spinner's label text, so the
                        // placeholder row holds the label even though the server was sent an empty
                        // string.
                        AppUserManager appUserManager = new AppUserManager(userID,
                                profileName.getText().toString(),phoneNum.getText().toString(),
                                gender.getSelectedItemPosition(),
                                email.getText().toString(),bloodGroup.getSelectedItem().toString(),
                                dob,AppConfigClass.loginToken);

                        appDatabaseManager.updatePatient(appUserManager);


                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    otpLoading.dismiss();
                    Toast.makeText(SettingsActivity.this,getResources().getString(R.string.error_occurred_while_updating),Toast.LENGTH_SHORT).show();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d("Update Error.Response", error.toString());
                otpLoading.dismiss();
                Toast.makeText(SettingsActivity.this,getResources().getString(R.string.error_occurred_while_updating),Toast.LENGTH_SHORT).show();

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String,String>headers=new HashMap<String, String>();
                headers.put("Content-Type","application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);
                headers.put("Authorization","Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Sends the old, new and confirm passwords in a POST request. The form closes only when the
     * reply text reports success.
     */
    private void changePassword(JSONObject userNewPass){

        final RequestQueue requestQueue=Volley.newRequestQueue(this);
        String activitiesUrl=appConfigClass.changePassword;

        otpLoading = new ProgressDialog(this);
        otpLoading.setMessage("Updating...");
        otpLoading.setTitle("Password Update");
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpLoading.setCancelable(false);
        otpLoading.show();

        JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST,activitiesUrl,userNewPass,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Patient Update Response", response.toString());
                //reset fragment layout


                try {
                    String status = response.getString("response");
                    // Success is recognised only by the word "successfully" inside the response
                    // text. Any other text is shown as a failure.
                    if (status.contains("successfully")){
                        Toast.makeText(SettingsActivity.this,getResources().getString(R.string.Password_update),Toast.LENGTH_SHORT).show();

                        // Success returns the screen to the main list and resets settingType, as
                        // the back handlers do.
                        settingMainLayout.setVisibility(View.VISIBLE);
                        textViewVersionInfo.setVisibility(View.VISIBLE);
                        editProfileLayout.setVisibility(View.GONE);
                        passwordLayout.setVisibility(View.GONE);
                        updateBtn.setVisibility(View.GONE);
                        settingLogoutLayout.setVisibility(View.VISIBLE);
                        settingLanguageLayout.setVisibility(View.VISIBLE);
                        otpLoading.dismiss();

                        settingType = 0;

                    } else {
                        otpLoading.dismiss();
                        Toast.makeText(SettingsActivity.this,getResources().getString(R.string.could_not_update_password),Toast.LENGTH_SHORT).show();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SettingsActivity.this,getResources().getString(R.string.could_not_update_password),Toast.LENGTH_SHORT).show();

                    otpLoading.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d("Doc Error.Response", error.toString());
                otpLoading.dismiss();
                Toast.makeText(SettingsActivity.this,getResources().getString(R.string.old_password_does_not_match),Toast.LENGTH_SHORT).show();

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String,String>headers=new HashMap<String, String>();
                headers.put("Content-Type","application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);
                headers.put("Authorization","Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Tells the server this patient and push player are logging out, then clears the token and the
     * local user row when the server confirms.
     */
    private void logout(){

        // The patient id comes from the first local row, or stays 0 when the table is empty.
        int patientId = 0;
        final List<AppUserManager> appUserManagers = appDatabaseManager.getUserData();
        if (appUserManagers.size() > 0){
            patientId = appUserManagers.get(0).getUserId();
        }

        otpLoading = new ProgressDialog(this);
        otpLoading.setMessage(getResources().getString(R.string.common_please_wait_loading_message));
        otpLoading.setTitle(getResources().getString(R.string.logging_out));
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpLoading.setCancelable(false);
        otpLoading.show();


        // The push player id is read from shared preferences under the key
        // AppConfigClass.playerId. An empty string is used when none was stored.
        String playerId = sharedPreferences.getString(appConfigClass.playerId,"");

        final RequestQueue requestQueue=Volley.newRequestQueue(this);
        // Both values go into the query string as they are. For example, patient 12 with no stored
        // player id gives "?user_id=12&type=patient&action=logout&player_id=".
        String logoutUrl=appConfigClass.logout + "?user_id="+ patientId
                + "&type=patient&action=logout&player_id="+playerId;
        Log.d("Url Url", logoutUrl);
        Log.d("User Data", ""+patientId);
        Log.d("User Data", ""+playerId);


        JsonObjectRequest logoutRequest=new JsonObjectRequest(Request.Method.GET,logoutUrl,null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Patient Logout Response", response.toString());
                otpLoading.dismiss();

                try {
                    // Success is a boolean response field. A false value just dismisses the dialog
                    // without a message.
                    boolean status = response.getBoolean("response");
                    if(status){

                        //make user logout
                        AppConfigClass.loginToken = "";
                        Toast.makeText(SettingsActivity.this,getResources().getString(R.string.you_have_been_successfully_logged_out),Toast.LENGTH_SHORT).show();

                        // With an empty user list, get(0) throws here, and the catch below handles
                        // it after the token was already cleared.
                        int res = appDatabaseManager.deletePatient(appUserManagers.get(0));
                        Log.d("Delete response", ""+res);
                        // The screen closes only when exactly one row was deleted. Any other count
                        // leaves the user on this screen, logged out on the server side.
                        if(res == 1) {
                            //successfully deleted
                            AppConfigClass.loginToken = "";
                            finish();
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

                Log.d("Doc Error.Response", error.toString());
                otpLoading.dismiss();
                Toast.makeText(SettingsActivity.this,getResources().getString(R.string.could_not_log_you_out),Toast.LENGTH_SHORT).show();

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String,String>headers=new HashMap<String, String>();
                headers.put("Content-Type","application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);
                headers.put("Authorization","Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };

        requestQueue.add(logoutRequest);
    }

    /**
     * Fetches one specialist by id, in the app's saved language code, and fills the read-only
     * detail views. Failures are shown as dismissible dialogs.
     */
    private void getDocDetail(String docId){

        final RequestQueue requestQueue=Volley.newRequestQueue(this);
        LanguagePreGlobalValue globalValue = (LanguagePreGlobalValue)this.getApplicationContext();
        String activitiesUrl= appConfigClass.getDocDetail +"?id="+docId+ "&lang="+globalValue.getLangPreCode();

        otpLoading = new ProgressDialog(this);
        otpLoading.setMessage(getResources().getString(R.string.fetching_details));
        otpLoading.setTitle(getResources().getString(R.string.specialist_details));
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpLoading.setCancelable(false);
        otpLoading.show();

        JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.GET,activitiesUrl,null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Doc Detail Response", response.toString());
                otpLoading.dismiss();

                try {

                    // The specialist is the first element of response.user. If the response key is
                    // missing, optJSONObject gives null and the chained call throws into the catch
                    // below.
                    JSONObject docDetail = response.optJSONObject("response").getJSONArray("user")
                            .getJSONObject(0);
                    docName.setText(docDetail.getString("fname"));


                    // exp is kept as the server wrote it whenever it contains at least one digit.
                    // For example, "5 years" keeps its text and gets the experience suffix
                    // appended, while "N/A" has no digits and shows the no-experience string
                    // instead.
                    String expString = docDetail.getString("exp").replaceAll("[^0-9]","");
                    String docExperience = "";
                    if (!expString.isEmpty() ) {
                        docExperience =docDetail.getString("exp") +
                                getResources().getString(R.string.user_experience);

                    }else {
                        docExperience = getResources().getString(R.string.no_user_expreience);
                    }
                    docExp.setText(docExperience);

                    JSONArray langArray = docDetail.getJSONArray("languages");
                    String langStr = "";

                    // Each language is numbered and has its first letter capitalised. For example,
                    // ["english","french"] becomes "1. English\n2. French\n". An empty language
                    // string makes substring throw, which ends in the parse-error dialog.
                    if (langArray.length() != 0) {
                        int i;
                        for ( i = 0; i < langArray.length(); i++) {
                            JSONObject jsonLang = langArray.getJSONObject(i);
                            langStr +=  (i+1) + ". " + jsonLang.getString("language").substring(0,1).toUpperCase()
                                    + jsonLang.getString("language").substring(1)+ "\n";
                        }
                    }else {
                        langStr = getResources().getString(R.string.no_user_data);
                    }
                    docLang.setText(langStr);


                    JSONArray qualiArray = docDetail.getJSONArray("qualifications");
                    String qualiStr = "";

                    // Numbered the same way as languages, one qualification per line. An empty
                    // array shows the no-data string.
                    if (qualiArray.length() != 0) {
                        int i;
                        for ( i = 0; i < qualiArray.length(); i++) {
                            JSONObject jsonQuali = qualiArray.getJSONObject(i);
                            qualiStr +=  (i+1) + ". " + jsonQuali.getString("qualification") + "\n";
                        }
                    }else {
                        qualiStr = getResources().getString(R.string.no_user_data);
                    }
                    docQuali.setText(qualiStr);


                    JSONArray focusArray = docDetail.getJSONArray("focuses");
                    String focusStr = "";

                    // Focus areas use the same numbered format, with the no-data string for an
                    // empty array.
                    if (focusArray.length() != 0) {
                        int i;
                        for ( i = 0; i < focusArray.length(); i++) {
                            JSONObject jsonFocus = focusArray.getJSONObject(i);
                            focusStr +=  (i+1) + ". " + jsonFocus.getString("focus") + "\n";
                        }
                    }else {
                        focusStr = getResources().getString(R.string.no_user_data);
                    }
                    docFocusArea.setText(focusStr);


                    JSONArray specialityArray = docDetail.getJSONArray("specializations");
                    String special = "";
                    // Specializations are joined with " | " separators and no trailing separator.
                    // For example, ["Cardiology","Surgery"] becomes "Cardiology | Surgery". An
                    // empty array leaves the text empty.
                    for (int i=0;i<specialityArray.length();i++){
                        JSONObject object = specialityArray.getJSONObject(i);
                        special += object.getString("specialization");
                        if (i != specialityArray.length() - 1) {
                            special += " | ";
                        }

                    }
                    docSpecial.setText(special);

                    // The image loader comes from the shared AppImageRequest instance. The
                    // listener shows ic_reload while loading and ic_profile if the image fails.
                    imageLoader=AppImageRequest.getInstance(SettingsActivity.this).getImageLoader();
                    imageLoader.get(docDetail.getString("image_v2"), ImageLoader.getImageListener(docImage,
                            R.drawable.ic_reload, R.drawable.ic_profile));

                    docImage.setImageUrl(docDetail.getString("image_v2"),imageLoader);
                    RelativeLayout settingRootLayout = (RelativeLayout)findViewById(R.id.settingRootLayout);
                    int paddingValue = 0;
                    // Padding on the root layout is set to zero on every axis only after a
                    // successful parse.
                    settingRootLayout.setPadding(paddingValue,paddingValue,paddingValue,paddingValue);




                } catch (Exception e) {
                    e.printStackTrace();
                    otpLoading.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setMessage(getResources().getString(R.string.error_parsing_specialist_details));
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "Dismiss",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d("Doc Error.Response", error.toString());
                otpLoading.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setMessage(getResources().getString(R.string.sorry_could_not_fetch_details));
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "Dismiss",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String,String>headers=new HashMap<String, String>();
                headers.put("Content-Type","application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);
                // The Authorization header is added only when a local user row exists, so a
                // visitor without a stored user requests the profile with no token.
                appUserManagers = appDatabaseManager.getUserData();
                if (appUserManagers.size()> 0){
                    try{
                        headers.put("Authorization","Bearer " + AppConfigClass.loginToken);
                    }catch (Exception e){
                    }
                }
                return headers;
            }
        };

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Fetches the policy links and opens the selected one in an external viewer. Type 1 is the
     * privacy policy and type 2 is the terms and conditions.
     */
    private void getPrivacyPolicy(final int type){

        final RequestQueue requestQueue=Volley.newRequestQueue(this);
        String activitiesUrl = appConfigClass.getPolicy;

        otpLoading = new ProgressDialog(this);
        otpLoading.setMessage(getResources().getString(R.string.fetching_polices));
        otpLoading.setTitle(getResources().getString(R.string.compny_polices));
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpLoading.setCancelable(false);
        otpLoading.show();

        JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.GET,activitiesUrl,null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Policy Update Response", response.toString());

                try {

                    JSONObject policyDetail = response.getJSONObject("response");
                    String url = "";
                    if (type == 1) {
                        url = policyDetail.getString("privacy_policy_url");

                    }else if (type == 2){
                        url = policyDetail.getString("terms_and_conditions_url");

                    }
                    // If no installed app can handle the URL, startActivity throws
                    // ActivityNotFoundException, and the catch below only dismisses the dialog.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    otpLoading.dismiss();


                } catch (Exception e) {
                    e.printStackTrace();
                    otpLoading.dismiss();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d("Doc Error.Response", error.toString());
                otpLoading.dismiss();
                Toast.makeText(SettingsActivity.this,getResources().getString(R.string.could_not_fetch_the_data),Toast.LENGTH_SHORT).show();

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String,String> headers=new HashMap<String, String>();
                headers.put("Content-Type","application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);
                headers.put("Authorization","Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Connecting counts as online, and a missing active network counts as offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    public void hello(){
        Toast.makeText(this, "selected", Toast.LENGTH_LONG).show();
    }

    /**
     * Posts the chosen language to the server, then switches the app's locale only when a
     * non-empty response arrives. It uses its own local progress dialog rather than otpLoading.
     */
    public void changeLanguagePref(final int id){

        final RequestQueue requestQueue = Volley.newRequestQueue(this);

        String url = appConfigClass.changeLanguagePreferrence;

        Log.d("UpdatePreferrence","*********");

        final  ProgressDialog loader = new ProgressDialog(this);
        loader.setMessage(getResources().getString(R.string.common_please_wait_loading_message));
        loader.setTitle(getResources().getString(R.string.changing_language));
        loader.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loader.setCancelable(false);
        loader.show();

        JSONObject sendObj = new JSONObject();
        try {
            // lang_code is sent as the numeric preference id, not the string code. The code itself
            // is kept in selectedLanguageCode for the locale switch.
            sendObj.put("lang_code",id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("status Obj", sendObj.toString());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                com.android.volley.Request.Method.POST, url, sendObj, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("Status response ", response.toString());
                loader.dismiss();

                try {
                    // An empty JSON object skips both the locale change and the saved app name.
                    if (response.length()> 0){
                        JSONObject interface_data = response.getJSONObject("response").getJSONObject("interface_data");
                        String app_name = interface_data.getString("name");

                        // setLocale may call finish, but that does not stop this callback, so the
                        // interface name is still saved afterward.
                        setLocale(selectedLanguageCode);
                        Log.d("INTERFACE_NAME ", app_name);
                        // to shared preference
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("AppName",app_name );
                        editor.commit();

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    loader.dismiss();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                // Every listed error class shows the same slow-connection toast. An error of any
                // other class shows no toast, but the loader is still dismissed.
                if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.slow_internet_connection), Toast.LENGTH_LONG).show();

                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.slow_internet_connection), Toast.LENGTH_LONG).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.slow_internet_connection), Toast.LENGTH_LONG).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.slow_internet_connection), Toast.LENGTH_LONG).show();

                } else if (error instanceof ParseError) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.slow_internet_connection), Toast.LENGTH_LONG).show();
                }
                loader.dismiss();
            }
        }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);
                headers.put("Authorization","Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Applies a new locale to this activity's resources and restarts MainActivity as the root of a
     * fresh task. A code equal to currentLanguage only shows a toast.
     */
    public void setLocale(String lang) {

        if (!lang.equals(currentLanguage)){
            myLocale = new Locale(lang);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // Configuration.locale and updateConfiguration change the resources of this context
            // only. The restart that follows is what rebuilds the screens in the new language.
            conf.locale = myLocale;
            res.updateConfiguration(conf, dm);
            Intent refresh = new Intent(this, MainActivity.class);
            refresh.putExtra(currentLang, lang);
            // NEW_TASK together with CLEAR_TASK removes every activity in the task, this one
            // included, before MainActivity starts.
            refresh.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(refresh);
            finish();
        }else {
            Toast.makeText(this,getResources().getString(R.string.language_already_selected),Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Reads the installed version name and writes it into the version label. It must run after
     * setContentView because it looks up the label by id.
     */
    private void getVersionInfo() {
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = pInfo.versionName;

            Log.d("VersionName", "VersionName" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        textViewVersionInfo = (TextView) findViewById(R.id.versionDisplayText);
        // The text is set only if the layout shows the label. If the package lookup fails,
        // versionName stays empty and the label shows just its prefix.
        if (textViewVersionInfo.getVisibility() == View.VISIBLE){
            textViewVersionInfo.setText(getResources().getString(R.string.version_display) + versionName.toString());

        }
    }

}
