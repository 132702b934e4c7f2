/*
 * Shows a splash screen while it loads the app's name, language, logo and doctor details from the
 * server, then opens MainActivity. onCreate applies the saved language and, when a network is up,
 * calls getInterfaceData; offline it calls loadLogo with an empty URL, so the request fails and
 * the error listener shows the logo file cached on disk. The interface reply updates
 * SharedPreferences and the application object, fills the settings language list, starts a
 * doctor-detail request through getDocData and chooses how to load the logo. The logo routes shown
 * here end in goToHomePage, either directly, after the permission answer, or through loadDefault,
 * while the SharedPreferences keys "LogoPath" and "ImageSave" carry logo state from one launch to
 * the next.
 */
package com.valvavio.patientfacingapp;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds between a goToHomePage call and the start of MainActivity, so 1000
     * keeps the splash visible for one more second.
     */
    private static int SPLASH_TIME_OUT = 1000;
    private ImageView splashIcon;
    int count = 0;
    private String url;
    private TextView splashText, splash_loading_text, splashBottomText;
    private ConstraintLayout splashScreenView;
    private AppConfigClass appConfigClass;
    /**
     * Set from the logo_url of the server reply; the image error listener reads it to retry one
     * download when no cached file exists.
     */
    private String logoUrl;
    /**
     * Private preferences file named by appConfigClass.appSharedPref; holds LanguageCode, AppName,
     * LogoPath, ImageSave, languagePref and the doctor name and id keys.
     */
    private SharedPreferences appPreference;
    private AppDatabaseManager appDatabaseManager;
    private List<AppUserManager> appUserManagers;
    private ProgressBar progressBar;
    private View loader1,loader2,loader3;
    private Locale myLocale;

    private String currentLang;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; 101
     * below is matched in onActivityResult.
     */
    private static final int PERMISSION_CALLBACK_CONSTANT = 100;
    private static final int REQUEST_PERMISSION_SETTING = 101;
    /**
     * The only permission checked before the downloaded logo is written to the images directory.
     */
    String[] permissionsRequired = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};


    /**
     * Compared with the requested code in setLocale; equal codes skip the configuration update.
     */
    private String currentLanguage = "en";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        splashIcon = findViewById(R.id.splashScreenIcon);
        splashText = findViewById(R.id.splashScreenTextTv);
        progressBar = findViewById(R.id.splashScreenLoader);
        splashScreenView = findViewById(R.id.splashScreenView);
        splash_loading_text = findViewById(R.id.splash_loading_text);
        splashBottomText = findViewById(R.id.splash_bottom_text);
        splashScreenView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        appConfigClass = new AppConfigClass();
        appPreference = getApplicationContext().getSharedPreferences(appConfigClass.appSharedPref, MODE_PRIVATE);
        appDatabaseManager = new AppDatabaseManager(this);

        // The bottom credit line depends on appConfigClass.appOrigin; three origin values show a
        // text and any other origin hides the view.
        if(appConfigClass.appOrigin.equalsIgnoreCase("1619")){
            splashBottomText.setVisibility(View.VISIBLE);
            splashBottomText.setText("Powered by NorthwindCareHub");
        } else if(appConfigClass.appOrigin.equalsIgnoreCase("1625")){
            splashBottomText.setVisibility(View.VISIBLE);
            splashBottomText.setText("Technology powered by Northwind");
        } else if(appConfigClass.appOrigin.equalsIgnoreCase("129")) {
            splashBottomText.setVisibility(View.VISIBLE);
            splashBottomText.setText("Powered by NorthwindCareHub");
        } else {
            splashBottomText.setVisibility(View.GONE);
            splashBottomText.setText("");
        }

        currentLanguage = getIntent().getStringExtra(appPreference.getString("LanguageCode", "en"));
        // Applies the language saved by an earlier reply, defaulting to "en" on a first launch.
        setLocale(appPreference.getString("LanguageCode", "en"));
        // Name stored by the last successful reply, or the bundled app_name when none was stored
        // yet.
        String appName = appPreference.getString("AppName", getResources().getString(R.string.app_name));
        // Offline, the empty URL makes the image request fail at once, so its error listener loads
        // images/app-logo.png.
        if (isOnline()) {
            Log.d("Interface Data", "!!!!!!!!11");
            splashText.setText(appName);
            getInterfaceData();
        } else {
            Log.d("Go To Home", "!!!!!!!!11");
            splashText.setText(appName);
            loadLogo("app-logo.png", "");
        }
    }

    private void getInterfaceData() {
        RequestQueue mQueue = Volley.newRequestQueue(this);
        // When a user row exists, the first row's id is added, e.g. interface_id equal to
        // appOrigin plus "&loggedin_user_id=42" for user 42.
        appUserManagers = appDatabaseManager.getUserData();
        if (appUserManagers.size() > 0) {
            try {
                url = appConfigClass.getInterfaceData + "?interface_id=" + appConfigClass.appOrigin + "&loggedin_user_id=" + appUserManagers.get(0).getUserId();
            } catch (Exception e) {
            }
        } else {
            url = appConfigClass.getInterfaceData + "?interface_id=" + appConfigClass.appOrigin;
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Interface Detail", response.toString());
                try {
                    // Expects {"response":[{...}]}; a missing response array or languages key
                    // throws to the outer catch, which calls loadDefault.
                    JSONObject responseObj = response.getJSONArray("response").getJSONObject(0);
                    JSONArray langs = responseObj.getJSONArray("languages");
                    // A JSONException in this inner block only skips the remaining language and
                    // name settings; AppName, the doctor request and the logo choice below still
                    // run.
                    try {
                        splashText.setText(responseObj.getString("interface_name"));
                        logoUrl = responseObj.getString("logo_url");
                        String langCode = responseObj.getJSONObject("lang_preference_obj").getString("code");

                        SharedPreferences.Editor editor = appPreference.edit();
                        editor.putInt("languagePref", responseObj.getInt("lang_preference"));
                        editor.putString("LanguageCode", langCode);
                        editor.commit();
                        // The application object keeps the language code and contact preference
                        // for other screens.
                        LanguagePreGlobalValue go = (LanguagePreGlobalValue)getApplicationContext();
                        go.setLangPreCode(langCode);
                        go.setContactPref(responseObj.getInt("contact_preference"));

                        // The static adapter is replaced on each reply, so SettingsActivity sees
                        // only the languages of the latest response.
                        SettingsActivity.arrayAdapter = new ArrayAdapter<LanguageDataModel>(
                                SplashScreenActivity.this,
                                android.R.layout.select_dialog_singlechoice);

                        // Keeps only server languages whose code appears in
                        // LoginActivity.apkLanguageVALUES; e.g. server codes en, fr, de against a
                        // list holding en and fr adds two entries, and a code listed twice would
                        // be added twice.
                        if (langs.length() > 0) {
                            for (int i = 0; i < langs.length(); i++) {
                                JSONObject langObject = langs.getJSONObject(i);
                                int id = langObject.getInt("id");
                                String name = langObject.getString("name");
                                String code = langObject.getString("code");
                               for(int j = 0; j < LoginActivity.apkLanguageVALUES.length; j++) {
                                   if(LoginActivity.apkLanguageVALUES[j].equals(code)){
                                       LanguageDataModel langModel = new LanguageDataModel(id, name, code);
                                       SettingsActivity.arrayAdapter.add(langModel);
                                       Log.d("LanguageEauvl:","LanguageEauvl:"+LoginActivity.apkLanguageVALUES[j]);
                                   }
                               }
                            }
                        }
                        currentLanguage = getIntent().getStringExtra(appPreference.getString("LanguageCode", langCode));
                        // LanguageCode was committed just above, so this applies the server's
                        // language and the langCode default only matters if that commit failed.
                        setLocale(appPreference.getString("LanguageCode", langCode));
                    } catch (JSONException e) {
                        Log.d("MY_LOG", "ERROR:" + e.getMessage());
                    }
                    // Second editor for AppName and LogoPath; it is committed only after the logo
                    // branch below has run.
                    SharedPreferences.Editor editor = appPreference.edit();
                    editor.putString("AppName", responseObj.getString("interface_name"));
                    LanguagePreGlobalValue go = (LanguagePreGlobalValue) getApplicationContext();
                    // The id of the interface is sent as the doctor id; mode 1 makes
                    // decodeResponse store the name and id straight away.
                    String docUrl = appConfigClass.getDocDetail + "?id=" + responseObj.getString("id") + "&lang="+go.getLangPreCode();
                    getDocData(docUrl, 1);
                    // This local shadows the field: it is the URL stored on an earlier launch,
                    // while the field holds the URL of this reply.
                    String logoUrl = appPreference.getString("LogoPath", "");
                    // Logo choice: a changed URL is downloaded; an unchanged, non-empty URL is
                    // read from the file when ImageSave is true, otherwise downloaded; "default"
                    // uses the bundled logo and clears the stored URL, and with no stored URL
                    // anything else goes through the failing empty request to the cached file.
                    if (!logoUrl.equalsIgnoreCase(responseObj.getString("logo_url")) && !responseObj.getString("logo_url").equalsIgnoreCase("default")) {
                        editor.putString("LogoPath", responseObj.getString("logo_url"));
                        loadLogo("app-logo.png", responseObj.getString("logo_url"));
                    } else {
                        if (!logoUrl.isEmpty() && !responseObj.getString("logo_url").equalsIgnoreCase("default")) {
                            if (appPreference.getBoolean("ImageSave", false)) {
                                getCache("app-logo.png", logoUrl);
                            } else {
                                getImageData(logoUrl, "app-logo.png");
                            }

                        } else {
                            if (!responseObj.getString("logo_url").equalsIgnoreCase("default")) {
                                getImageData("", "app-logo.png");
                            } else {
                                // Shows the bundled app name and goes home, and the stored path is
                                // cleared so the next reply starting with a real URL downloads it.
                                loadDefault();
                                editor.putString("LogoPath", "");
                            }

                        }
                    }
                    editor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                    loadDefault();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Interface Error", error.toString());
                // A network or server error never blocks the app: it shows the default name and
                // moves on.
                loadDefault();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Both requests send the same two headers; App-Origin repeats the interface id
                // given in the query string.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                return headers;
            }
        };

        mQueue.add(request);
    }

    /**
     * Fetches doctor data without affecting navigation; errors are only logged. The mode i is
     * handed to decodeResponse unchanged.
     */
    public void getDocData(String doc_url, final int i) {
        RequestQueue mQueue = Volley.newRequestQueue(this);
        JsonObjectRequest docRequest = new JsonObjectRequest(Request.Method.GET, doc_url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                decodeResponse(response, i);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                return headers;
            }
        };

        mQueue.add(docRequest);
    }

    /**
     * Mode 0 reads a doctors list and requests the detail of its first entry with mode 1; mode 1
     * stores the first user's fname and id. Other modes do nothing.
     */
    public void decodeResponse(JSONObject response, int i) {
        if (i == 0) {
            try {
                // optJSONObject gives null when "response" is absent, and the following call then
                // throws; the catch only prints it.
                JSONObject responseDetail = response.optJSONObject("response");
                JSONArray doctors = responseDetail.getJSONArray("doctors");
                JSONObject docDetail = doctors.getJSONObject(0);
                LanguagePreGlobalValue go = (LanguagePreGlobalValue) getApplicationContext();
                String docDetailUrl = appConfigClass.getDocDetail + "?id=" + docDetail.getString("user_id") + "&lang="+go.getLangPreCode();
                getDocData(docDetailUrl, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (i == 1) {
            try {
                JSONObject responseDetail = response.optJSONObject("response");
                JSONArray user = responseDetail.getJSONArray("user");
                JSONObject docDetail = user.getJSONObject(0);

                SharedPreferences.Editor editor = appPreference.edit();
                // Keys come from AppConfigClass; the image error listener logs the stored docName.
                editor.putString(appConfigClass.docName, docDetail.getString("fname"));
                editor.putString(appConfigClass.docId, docDetail.getString("id"));
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always writes to images/app-logo.png in the app's private directory, whatever name the
     * callers use, and returns that directory's path, which the callers here ignore.
     */
    private String saveToInternalStorage(Bitmap bitmapImage) {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // private app directory "images"
        File directory = cw.getDir("images", Context.MODE_PRIVATE);
        File mypath = new File(directory, "app-logo.png");

        FileOutputStream fos = null;
        SharedPreferences.Editor editor = appPreference.edit();
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 85, fos);
            // ImageSave tells the next interface reply with an unchanged URL to read this file
            // instead of downloading.
            editor.putBoolean("ImageSave", true);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write clears the flag so the next launch downloads the logo again.
            editor.putBoolean("ImageSave", false);
            editor.commit();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return directory.getAbsolutePath();
    }

    /**
     * Downloads a logo at full size (0 and 0 mean no scaling), shows it, then saves it and goes
     * home when write permission is held; otherwise the permission answer decides both in
     * onRequestPermissionsResult. On error it falls back to the cached file named imgName.
     */
    public void getImageData(String url, final String imgName) {
        RequestQueue mQueue = Volley.newRequestQueue(this);
        ImageRequest request = new ImageRequest(
                url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        splashIcon.setImageBitmap(response);
                        // Saving is tied to the storage permission; without it the user is asked
                        // and the bitmap stays only in the ImageView until the answer arrives.
                        if(ActivityCompat.checkSelfPermission(SplashScreenActivity.this, permissionsRequired[0])== PackageManager.PERMISSION_GRANTED){
                            saveToInternalStorage(response);
                            goToHomePage();
                        } else {
                            ActivityCompat.requestPermissions(SplashScreenActivity.this, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
                        }
                    }
                },
                0,
                0,
                null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            Log.d("Hello", "*********");
                            ContextWrapper cw = new ContextWrapper(getApplicationContext());
                            // fall back to the logo cached in the private "images" directory
                            File directory = cw.getDir("images", Context.MODE_PRIVATE);
                            File path = new File(directory, imgName);
                            FileInputStream in = new FileInputStream(path);
                            // An unreadable file gives a null bitmap, which leaves the splash icon
                            // empty but still leads home.
                            Bitmap b = BitmapFactory.decodeStream(in);
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            splashIcon.setImageBitmap(b);
                            Log.d("Doc Name", appPreference.getString(appConfigClass.docName, ""));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Log.d("logoUrl", String.valueOf(logoUrl));
                            // No cached file: retries logoUrl, the field set from the server
                            // reply, only when it is set and is not the URL that just failed; that
                            // request then goes home itself.
                            if (logoUrl != null && !logoUrl.isEmpty() && !logoUrl.equals(url)) {
                                loadLogo(imgName, logoUrl);
                                return;
                            }
                        }
                        // Reached after the cached logo is shown, or when no different URL is left
                        // to retry.
                        goToHomePage();
                    }
                });
        mQueue.add(request);
    }

    /**
     * Only swaps the argument order for getImageData.
     */
    private void loadLogo(String fileName, String logoPath) {
        getImageData(logoPath, fileName);
    }

    /**
     * Reads the cached logo and goes home; a missing or unreadable file makes it download logoPath
     * instead, which then handles navigation.
     */
    private void getCache(String fileName, String logoPath) {
        try {
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            // cached logo in the private "images" directory
            File directory = cw.getDir("images", Context.MODE_PRIVATE);
            File path = new File(directory, fileName);
            Log.d("Image File NAme", fileName);
            FileInputStream in = new FileInputStream(path);
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
            splashIcon.setImageBitmap(b);
            goToHomePage();
        } catch (Exception e) {
            e.printStackTrace();
            getImageData(logoPath, fileName);
        }
    }

    /**
     * The Handler is created on the UI thread, so MainActivity starts on the main looper after
     * SPLASH_TIME_OUT; finish removes the splash from the back stack.
     */
    private void goToHomePage() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                /* Start MainActivity after the splash delay. */
                Intent mainIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
                SplashScreenActivity.this.startActivity(mainIntent);
                SplashScreenActivity.this.finish();
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CALLBACK_CONSTANT) {
            //check if all permissions are granted
            boolean allgranted = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    allgranted = true;
                } else {
                    allgranted = false;
                    break;
                }
            }
            if (allgranted) {
                Drawable mDrawable = splashIcon.getDrawable();
                // The drawable was set by setImageBitmap in getImageData, which wraps the
                // downloaded Bitmap.
                Bitmap bitmap = ((BitmapDrawable) mDrawable).getBitmap();
                saveToInternalStorage(bitmap);
                goToHomePage();
            } else {
                goToHomePage();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only shows a confirmation when the settings screen returns with the permission granted;
        // it does not navigate.
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            if (ActivityCompat.checkSelfPermission(this, permissionsRequired[0]) == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "You Have All The Permission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean isOnline() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts a connecting network as online, so a request can still fail and reach the error
        // paths.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Resets the stored name to the bundled app_name so the next offline launch shows it, then
     * goes home.
     */
    private void loadDefault() {
        splashText.setText(R.string.app_name);
        SharedPreferences.Editor editor = appPreference.edit();
        editor.putString("AppName", getResources().getString(R.string.app_name));
        editor.commit();
        goToHomePage();
    }

    public void setLocale(String lang) {
        // When the code differs, the resource configuration is updated, so later getString calls,
        // such as the loading text below, return strings for that language; an equal code only
        // shows a toast.
        if (!lang.equals(currentLanguage)) {
            myLocale = new Locale(lang);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = myLocale;
            res.updateConfiguration(conf, dm);
            splash_loading_text.setText(getResources().getString(R.string.common_loading));
        } else {
            Toast.makeText(SplashScreenActivity.this, "Language already selected!", Toast.LENGTH_SHORT).show();
        }
    }
}
