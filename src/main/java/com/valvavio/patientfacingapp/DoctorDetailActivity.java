/*
 * Shows a doctor's profile under a collapsing app bar, with two tabs, service and about, backed by
 * DocDetailTabPageAdapter. onCreate first settles the doctor id, from the doc_id extra, which it
 * saves to shared preferences, or else from the saved value, then calls getDocDetail. getDocDetail
 * sends a GET with that id and the app's language code; its response handler fills the name and
 * specialisation views, saves the name to preferences and calls getImageData, which loads the
 * photo into the header image. The app-bar listener later reads the name from the docName view
 * filled by that response.
 */
package com.valvavio.patientfacingapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorDetailActivity extends AppCompatActivity {

    /**
     * Set in onCreate before getDocDetail builds its URL from it.
     */
    public String docId;
    private SharedPreferences sharedPreferences;
    private AppConfigClass appConfigClass;

    private TextView   docName,
                       docSpec;
    private ImageView  docImage;

    private AppDatabaseManager     appDatabaseManager;
    /**
     * Refilled from the local database in getHeaders each time a request is sent; only its size is
     * checked.
     */
    private List<AppUserManager>   appUserManagers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appDatabaseManager = new AppDatabaseManager(getApplicationContext());


        docImage = (ImageView)findViewById(R.id.docDetailImage);
        docName  = (TextView) findViewById(R.id.docDetailName);
        docSpec  = (TextView) findViewById(R.id.docDetailSpec);

        /************   Get App Config Class           *************/

        appConfigClass = new AppConfigClass();

        sharedPreferences = this.getSharedPreferences(appConfigClass.appSharedPref, Context.MODE_PRIVATE);

        // A doc_id extra takes precedence and is saved, so a later start without the extra reuses
        // the last saved id.
        if(getIntent().getStringExtra("doc_id") != null) {

            docId = getIntent().getStringExtra("doc_id");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(appConfigClass.docId, docId);
            // commit writes synchronously, so the id is stored before the request below is queued.
            editor.commit();
        }
        else 
        {
            docId =  sharedPreferences.getString(appConfigClass.docId,"");
        }

        Log.d("Doctor Id",docId);

        // Called only after docId is settled, because the URL includes it; the response arrives
        // asynchronously, so the name and specialisation views may still be empty for a while
        // after onCreate.
        getDocDetail();

        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        // Show the doctor's name as title only while the app bar is fully collapsed
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The total scroll range is read on the first callback and cached for later ones.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset goes from 0 when expanded down to minus the scroll range when
                // collapsed; with a range of 300, an offset of -300 sums to 0 and shows the name.
                // isShow lets the title be cleared once on leaving that state instead of on every
                // scroll event.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitle(docName.getText().toString());
                    isShow = true;
                } else if(isShow) {
                    collapsingToolbar.setTitle("");
                    isShow = false;
                }
            }
        });

        /************    Start Doc Detail Tab Code *****************/

        TabLayout detailTabLayout = (TabLayout) findViewById(R.id.docDetailTabLayout);
        // The pager adapter is given this tab count, 2, so tabs and pages match by position.
        detailTabLayout.addTab(detailTabLayout.newTab().setText(getResources().getString(R.string.common_service)));
        detailTabLayout.addTab(detailTabLayout.newTab().setText(getResources().getString(R.string.common_about)));


        detailTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.docDetailViewPager);
        final DocDetailTabPageAdapter  docDetailTabPageAdapter = new DocDetailTabPageAdapter
                                                           (getSupportFragmentManager(), detailTabLayout.getTabCount());

        viewPager.setAdapter(docDetailTabPageAdapter);

        // Keep tabs and pager in sync

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(detailTabLayout));

        // Tab taps move the pager here, while the page-change listener added above moves the tab
        // indicator on swipes; both are needed to keep them in step.
        detailTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        /************    End Doc Detail Tab Code   *****************/
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button closes this screen and returns to whatever started it.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getDocDetail() {

        // Every call goes through the app's one request queue.
        RequestQueue requestQueue = AppImageRequest.getInstance(this).getRequestQueue();

        // The cast requires the application object to be a LanguagePreGlobalValue; its language
        // code is sent as the lang parameter.
        LanguagePreGlobalValue language  = (LanguagePreGlobalValue) getApplicationContext();
        String langCode =   language.getLangPreCode();

        // The URL is getDocDetail followed by "?id=" plus docId and "&lang=" plus the language
        // code; for id 42 that is "?id=42&lang=" and the code.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET,
                        appConfigClass.getDocDetail + "?id=" + docId + "&lang=" + langCode,
                        null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {

                                try {

                                    // Expected shape: a "response" object holding a "user" array
                                    // whose first entry has fname, image_v2 and a specializations
                                    // array. Any missing key throws, the catch below only prints
                                    // it, and fields after the failing step stay unset.
                                    JSONObject jsonObject    =   response.optJSONObject("response");
                                    JSONObject userObject    =   jsonObject.getJSONArray("user").getJSONObject(0);

                                    docName.setText(userObject.getString("fname"));

                                    SharedPreferences.Editor    editor   =   sharedPreferences.edit();
                                    // The name is saved under appConfigClass.docName, read back
                                    // from the view just set.
                                    editor.putString(appConfigClass.docName,docName.getText().toString());
                                    editor.commit();

                                    getImageData(userObject.getString("image_v2"));

                                    JSONArray objArray = userObject.getJSONArray("specializations");
                                    String specTextFull = "";
                                    // Joins each specialization with ", ", and the substring then
                                    // drops the final separator; ["Cardiology","ENT"] builds
                                    // "Cardiology, ENT, " and shows "Cardiology, ENT".
                                    for(int j=0;j<objArray.length();j++){
                                        specTextFull = specTextFull+objArray.getJSONObject(j).getString("specialization")+", ";
                                    }
                                    specTextFull = specTextFull.substring(0,specTextFull.length()-2);

                                    docSpec.setText(specTextFull);

                                } catch (Exception e) {

                                    e.printStackTrace();
                                }

                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                            // Failures are only logged; the name, specialisation and photo keep
                            // their layout values.
                            Log.d("Doc Error.Response",error.toString());
                    }

                }) {
                    /**
                     * Passing some request headers
                     * */

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Volley calls this when the request is sent; Content-Type and App-Origin
                        // are always set, and Authorization is added only when the local database
                        // returns at least one user row.
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json");
                        headers.put("App-Origin", appConfigClass.appOrigin);

                        appUserManagers = appDatabaseManager.getUserData();
                        if(appUserManagers.size() > 0) {

                            try {
                                // The bearer token is read from the static
                                // AppConfigClass.loginToken when the headers are built.
                                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                            } catch (Exception e) {

                            }

                        }
                        return headers;
                    }
                };

        requestQueue.add(jsObjRequest);
    }
    /**
     * Loads the photo as a Bitmap: a max width and height of 0 mean no downscaling, a null config
     * uses the default decode, and any failure shows the ic_profile drawable instead.
     */
    public void getImageData(String urlLink){

        RequestQueue requestQueue = AppImageRequest.getInstance(this).getRequestQueue();

        ImageRequest imageRequest = new ImageRequest(urlLink,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {

                        docImage.setImageBitmap(response);

                    }
                }, 0, 0, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        docImage.setImageResource(R.drawable.ic_profile);

                    }
                });
        requestQueue.add(imageRequest);
    }
}
