/*
 * Shows one doctor's name, specialisation and photo on a carousel page, and opens SettingsActivity
 * with that doctor's id when "read more" is tapped. When a network is available, getInterfaceData
 * takes the first entry's id and fetches that doctor's detail as a type 1 request. When offline,
 * or when a detail request fails, loadCache fills the name from the first stored doctor row. A
 * detail reply fills the views, starts a separate image request, and saves the doctor only if the
 * local table is empty. The docId field is shared by the replies, the cache and the click
 * listener, and every request goes through AppImageRequest's single queue.
 */
package com.valvavio.patientfacingapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

public class DocAboutCarouselPageFragment extends Fragment {

    private TextView docName,docSpecialisation,readMore,docContact,docEmail;
    private ProgressBar progressBar;
    /**
     * Sent to SettingsActivity as the "DocId" extra. It is set by a type 0 reply, the interface
     * reply or loadCache, and stays null until one of them runs.
     */
    private String docId;
    private AppConfigClass appConfigClass;
    private SharedPreferences sharedPreferences;
    private ImageView docImg;
    private AppDatabaseManager appDatabaseManager;
    private List<AppUserManager> appUserManagers;
    /**
     * Holds the interface-data URL only; the detail URLs are built as local strings and never
     * stored here.
     */
    private String url;

    /**
     * The fragment framework needs this public no-argument constructor to recreate the fragment.
     */
    public DocAboutCarouselPageFragment(){}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        ViewGroup view=(ViewGroup)inflater.inflate(R.layout.docabout_carousel_view,container,false);

        docName=view.findViewById(R.id.docAboutNameTv);
        docSpecialisation=view.findViewById(R.id.docAboutSpecialTv);
        docImg=view.findViewById(R.id.docAboutImg);
        readMore=view.findViewById(R.id.docAboutReadMoreTv);
        progressBar=view.findViewById(R.id.docAboutLoader);

        appConfigClass=new AppConfigClass();
        // These are the private preferences where a type 0 reply records the spec and doctor list
        // lengths.
        sharedPreferences=getActivity().getSharedPreferences(appConfigClass.appSharedPref,Context.MODE_PRIVATE);

        appDatabaseManager=new AppDatabaseManager(getContext());

        // The source is chosen once each time the view is created. A failed detail request still
        // ends in loadCache through getDocData's error listener.
        if(isOnline()){
            getInterfaceData();
        }else{
            loadCache();
        }
        readMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(getActivity(),SettingsActivity.class);
                // docId is read at tap time, so the extra holds whatever the latest reply or cache
                // load set.
                intent.putExtra("DocId",docId);
                startActivity(intent);
            }
        });
        return view;
    }

    public static DocAboutCarouselPageFragment newInstance(String text){
        DocAboutCarouselPageFragment docAboutCarouselPageFragment=new DocAboutCarouselPageFragment();
        Bundle b=new Bundle();
        // The text is stored under the argument key "msg".
        b.putString("msg",text);
        docAboutCarouselPageFragment.setArguments(b);
        return docAboutCarouselPageFragment;
    }

    /**
     * type selects how decodeResponse parses the reply: 0 expects "spec" and "doctors" arrays, 1
     * expects a "user" detail. Every call goes through the app's one request queue.
     */
    public void getDocData(String url, final int type){
        // The loader is shown before sending, and both the success and error listeners hide it
        // again.
        RequestQueue requestQueue= AppImageRequest.getInstance(getActivity()).getRequestQueue();
        progressBar.setVisibility(View.VISIBLE);
        JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.GET,url,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);
                        decodeResponse(response,type);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The loader goes and the cached doctor, if any, is shown instead.
                        Log.d("Doc Error.Response",error.toString());
                        progressBar.setVisibility(View.GONE);
                        loadCache();
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String>headers=new HashMap<>();
                headers.put("Content-Type","application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);


                // The user table is read again each time Volley asks for headers. The bearer
                // token, taken from the static AppConfigClass.loginToken, is added only when at
                // least one local user row exists.
                appUserManagers=appDatabaseManager.getUserData();
                if(appUserManagers.size()>0) {
                    try {
                        headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                    }catch (Exception e){

                    }
                }

                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }
    public void decodeResponse(JSONObject response, int type){
        // A type 0 reply records the list lengths and then chains a type 1 detail request for the
        // first doctor.
        if(type==0) {
            //decoding first part of the response
            try {
                JSONObject jsonObject = response.optJSONObject("response");
                JSONArray spec = jsonObject.getJSONArray("spec");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(appConfigClass.isSpecList, spec.length());
                // commit writes synchronously. It runs once for each count, so the spec count is
                // saved even if reading "doctors" then throws.
                editor.commit();
                JSONArray doctors = jsonObject.getJSONArray("doctors");
                editor.putInt(appConfigClass.isDocList, doctors.length());
                editor.commit();
                // An empty doctors array makes getJSONObject(0) throw. The catch absorbs it, so no
                // detail request follows.
                JSONObject jsonObject1 = doctors.getJSONObject(0);
                docId=jsonObject1.getString("user_id");
                LanguagePreGlobalValue globalValue=(LanguagePreGlobalValue)getContext().getApplicationContext();
                // For user_id 42 the URL is getDocDetail followed by "?id=42&lang=" and the stored
                // language code.
                getDocData(appConfigClass.getDocDetail + "?id=" + jsonObject1.getString("user_id")+"&lang="+globalValue.getLangPreCode(), 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(type==1){
            progressBar.setVisibility(View.GONE);
            try {
                // The detail reply holds a "user" array, of which only the first element is used.
                JSONObject jsonObject = response.optJSONObject("response");

                JSONArray user = jsonObject.getJSONArray("user");
                JSONObject jsonObject1 = user.getJSONObject(0);

                JSONArray specializations = jsonObject1.getJSONArray("specializations");
                String specialize = "";
                // The specialisations are joined with " | ", so ["Cardiology","Surgery"] gives
                // "Cardiology | Surgery". One entry gets no separator, and an empty array leaves
                // the text blank.
                for (int i = 0; i < specializations.length(); i++) {
                    JSONObject jsonObject2 = specializations.getJSONObject(i);
                    specialize += jsonObject2.getString("specialization");
                    if(i==specializations.length()-1){
                        //do nothing
                    }else {
                        specialize += " | ";
                    }
                }

                docName.setText(jsonObject1.getString("fname"));
                docSpecialisation.setText(specialize);

                String imageUrl=jsonObject1.getString("image_v2");
                // The photo comes from its own request, so the name and specialisation appear
                // before the image does.
                getImageData(imageUrl);

                String language="";
                JSONArray languages=jsonObject1.getJSONArray("languages");
                for(int j=0;j<languages.length();j++){
                    JSONObject jsonObject2=languages.getJSONObject(j);
                    // Each language is capitalised and followed by a colon, so ["english","hindi"]
                    // gives "English:Hindi:". An empty name makes substring throw, and then the
                    // catch skips the caching below.
                    language+=jsonObject2.getString("language").substring(0,1).toUpperCase()+jsonObject2.getString("language").substring(1)+":";

                }
                List<AppDoctorManager>appDoctorManagerList=appDatabaseManager.getDoctorData();
                Log.d("Lenght",""+appDoctorManagerList.size());
                // Only the first detail ever received is stored. Later replies leave that row as
                // it is and put its id in the static AppConfigClass.doctorId.
                if(appDoctorManagerList.size()==0) {
                    AppDoctorManager appDoctorManager = new AppDoctorManager(jsonObject1.getInt("id"), jsonObject1.getString("fname"), jsonObject1.getString("phone"), jsonObject1.getInt("gender"), jsonObject1.getString("email"), jsonObject1.getString("exp"), language);
                    appDatabaseManager.addDoctor(appDoctorManager);
                }else{
                    AppConfigClass.doctorId=appDoctorManagerList.get(0).getDocId();
                    Log.d("Doctor ID",""+AppConfigClass.doctorId);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    public void getImageData(final String imageUrl){
        RequestQueue requestQueue = AppImageRequest.getInstance(getActivity()).getRequestQueue();

        // A width and height of 0 ask Volley to decode the bitmap at full size.
        ImageRequest imageRequest = new ImageRequest(
                imageUrl, // Image URL
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        docImg.setImageBitmap(response);
                    }
                },
                0, // Image width
                0, // Image height
                null, //Image decode configuration
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // If the image fails to load, the launcher icon is shown instead.
                        docImg.setImageResource(R.mipmap.ic_launcher);
                    }
                }
        );
        requestQueue.add(imageRequest);
    }
    //network checker
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as online, so it takes the network path.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    private void loadCache(){
        List<AppDoctorManager> appDoctorManagers=appDatabaseManager.getDoctorData();

        // With no cached doctor row yet, such as on a first launch offline, nothing is shown.
        if(appDoctorManagers.size()==0) return;
        // Only the first stored doctor is used, and only the name and id are restored; the
        // specialisation and image views stay as inflated.
        AppDoctorManager appDoctorManager=appDoctorManagers.get(0);
        docName.setText(appDoctorManager.getDocName());

        // The stored id is an int, so it is turned into the String form that the click listener
        // sends.
        docId=Integer.toString(appDoctorManager.getDocId());
    }
    private void getInterfaceData() {
        RequestQueue requestQueue = AppImageRequest.getInstance(getActivity()).getRequestQueue();
        appUserManagers = appDatabaseManager.getUserData();
        // When a user is stored, the first user row's id is added as loggedin_user_id.
        if (appUserManagers.size() > 0) {
            try {
                url = appConfigClass.getInterfaceData + "?interface_id=" + appConfigClass.appOrigin + "&loggedin_user_id=" + appUserManagers.get(0).getUserId();
            } catch (Exception e) {

            }
        } else {
            // With no stored user, the URL carries only the interface_id taken from appOrigin.
            url = appConfigClass.getInterfaceData + "?interface_id=" + appConfigClass.appOrigin;
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Interface Detail Response", response.toString());
                        try {
                            // Here "response" is an array, not an object as in the detail reply.
                            // The first element's id names the doctor.
                            JSONArray jsonArray = response.getJSONArray("response");
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            docId=jsonObject.getString("id");
                            LanguagePreGlobalValue globalValue=(LanguagePreGlobalValue)getContext().getApplicationContext();
                            String url = appConfigClass.getDocDetail + "?id=" + jsonObject.getString("id")+"&lang="+globalValue.getLangPreCode();
                                 // This call goes straight to a type 1 detail request, so the type
                                 // 0 list counts are not written on this path.
                                 getDocData(url, 1);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors here are only logged; this listener does not call loadCache.
                        Log.d("Interface Error.Response", error.toString());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Unlike getDocData, these headers never carry an Authorization value.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);

                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }
}
