/*
 * Fills a doctor's About tab with four text blocks: experience, languages, qualifications and
 * focus areas, each next to an icon tinted with the default icon colour. The doctor id is read
 * from shared preferences under appConfigClass.docId, not from fragment arguments, so a missing
 * key sends an empty id. The detail is requested once each time the view is created, through
 * AppImageRequest's shared queue. Request errors are only logged, and the text views then keep
 * their layout content.
 */
package com.valvavio.patientfacingapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocDetailAboutTabActivity extends Fragment {
    private TextView docFocusArea,docQuali,docLang,docExp;
    private AppConfigClass appConfigClass;
    private SharedPreferences sharedPreferences;
    private ImageView expIcon,qualifyIcon,focusIcon,langIcon;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.activity_docdet_about_tab,container,false);
        docExp=view.findViewById(R.id.aboutTabExpTv);
        docQuali=view.findViewById(R.id.aboutTabQualiTv);
        docFocusArea=view.findViewById(R.id.aboutTabFocusTv);
        docLang=view.findViewById(R.id.aboutTabLangTv);
        expIcon=view.findViewById(R.id.aboutTabExpIcon);
        qualifyIcon=view.findViewById(R.id.aboutTabQualiIcon);
        focusIcon=view.findViewById(R.id.aboutTabFocusIcon);
        langIcon=view.findViewById(R.id.aboutTabLangIcon);


        appConfigClass=new AppConfigClass();
        sharedPreferences=getActivity().getSharedPreferences(appConfigClass.appSharedPref,Context.MODE_PRIVATE);

        //apply theme to custom drawable resource
        int color = view.getResources().getColor(R.color.colorIconDefault);
        // SRC_IN keeps each icon's shape and alpha but replaces its colours with the given colour.
        expIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        qualifyIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        focusIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        langIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        getDocDetail();
        return view;
    }
    private void getDocDetail() {
        RequestQueue requestQueue = AppImageRequest.getInstance(getActivity()).getRequestQueue();
        LanguagePreGlobalValue globalValue=(LanguagePreGlobalValue)getContext().getApplicationContext();

        // For a stored id of 42 this becomes getDocDetail followed by "?id=42&lang=" and the app's
        // language code.
        String url = appConfigClass.getDocDetail + "?id=" + sharedPreferences.getString(appConfigClass.docId, "")+"&lang="+globalValue.getLangPreCode();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @SuppressLint("ResourceType")
                    @Override
                    public void onResponse(JSONObject response) {
                        // The fields are filled in order inside one try. A missing key such as
                        // "qualifications" throws into the catch, leaving experience and languages
                        // set and the later fields untouched.
                        try {
                            JSONObject jsonObject = response.optJSONObject("response");
                            JSONArray user = jsonObject.getJSONArray("user");
                            JSONObject jsonObject1 = user.getJSONObject(0);
                            String exp="";
                            // Only digits decide the case: "5 years" keeps "5", so the raw value
                            // plus the experience suffix is shown, while "N/A" strips to empty and
                            // shows the no-experience text.
                            if(!jsonObject1.getString("exp").replaceAll("[^0-9]","").isEmpty()) {
                                exp=jsonObject1.getString("exp")+getResources().getString(R.string.user_experience);
                            }else{
                                exp=getResources().getString(R.string.no_user_expreience);
                            }
                            docExp.setText(exp);

                            String lang="";
                            JSONArray languages=jsonObject1.getJSONArray("languages");
                            if(languages.length()!=0) {
                                // Each language becomes a numbered, capitalised line, so
                                // ["english","french"] gives "1. English\n2. French\n".
                                for (int i = 0; i < languages.length(); i++) {
                                    JSONObject jsonObject2 = languages.getJSONObject(i);
                                    lang += (i+1) + ". " + jsonObject2.getString("language").substring(0, 1).toUpperCase() + jsonObject2.getString("language").substring(1) + "\n";
                                }
                            }else{
                                // An empty array shows the shared no-data string, and the
                                // qualifications and focus areas below do the same.
                                lang=getResources().getString(R.string.no_user_data);
                            }
                            docLang.setText(lang);

                            String qualification="";
                            JSONArray qualifications=jsonObject1.getJSONArray("qualifications");
                            if(qualifications.length()!=0) {
                                for (int i = 0; i< qualifications.length(); i++) {
                                    JSONObject object = qualifications.getJSONObject(i);
                                    qualification += (i + 1) + ". " + object.getString("qualification") + "\n";
                                }
                            }else{
                                qualification=getResources().getString(R.string.no_user_data);
                            }

                            docQuali.setText(qualification);

                            String focusArea="";
                            JSONArray focusAreas=jsonObject1.getJSONArray("focuses");
                            if(focusAreas.length()!=0) {
                                for (int i = 0; i < focusAreas.length(); i++) {
                                    JSONObject object = focusAreas.getJSONObject(i);
                                    focusArea += (i + 1) + ". " + object.getString("focus") + "\n";
                                }
                            }else{
                                focusArea=getResources().getString(R.string.no_user_data);
                            }
                            docFocusArea.setText(focusArea);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Doc Error.Response", error.toString());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // No Authorization header is sent, even when a user is logged in.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);

                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }
}
