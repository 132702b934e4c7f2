/*
 * Shows a doctor's bookable services (video, chat, instant video and clinics) as cards with
 * prices, and starts BookSlotActivity when a card is tapped. When a network is available,
 * getServiceDetails sends a GET request and decodeResponse turns the reply into visible cards,
 * fills the three JSON holder objects and adds or deletes rows in a local service store. When
 * there is no network, or the request fails, getFromCache rebuilds the same cards and holders from
 * the stored rows. The card click listeners read only those holder objects and the price labels,
 * so they depend on one of the two fill paths having run first.
 */
package com.valvavio.patientfacingapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Card visibility also serves as state: decodeResponse shows cards in its first pass and then
 * reads their visibility to decide which product objects to parse and which stored rows to write
 * or delete.
 */
public class DocDetailServiceTabActivity extends Fragment {
    private AppConfigClass appConfigClass;
    private SharedPreferences sharedPreferences;

    private ImageView videoIcon,chatIcon,instantIcon,clinicIcon;
    private TextView videoText;
    private RecyclerView clinicListView;

    private RelativeLayout videoLayout,chatLayout,instantLayout,clinicLayout;

    private TextView videoPrice,videoSubText,chatSubText,instantSubText,chatPrice,instantPrice,clinicSubText,clinicPrice;
    /**
     * These objects start empty and are filled by decodeResponse or getFromCache. If a card is
     * tapped before its object has the keys, getString throws JSONException, the listener's catch
     * prints it, and no activity starts.
     */
    private JSONObject videoDataObj,chatDataObj,instantVDataObj;

    private String slotSaasId="",slotServicePrice="",slotServiceId="";

    private DocDetailsClinicListAdapter docDetailClinicListAdapter;

    private TextView emptyText;
    private ProgressBar loader;

    /**
     * Holds the last row built for addService. Each write builds a new instance, so nothing
     * carries over between services.
     */
    private AppDocServiceManager docServiceManager;
    private AppDatabaseManager appDatabaseManager;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.activity_docdet_service_tab,container,false);

        videoText= view.findViewById(R.id.serviceTabVideo);
        videoIcon= view.findViewById(R.id.serviceTabVIcon);
        instantIcon=view.findViewById(R.id.serviceTabIVIcon);
        chatIcon= view.findViewById(R.id.serviceTabCIcon);
        videoLayout= view.findViewById(R.id.serviceTabVideoCard);
        chatLayout= view.findViewById(R.id.serviceTabChatCard);
        instantLayout=view.findViewById(R.id.serviceTabInstantCard);
        clinicLayout= view.findViewById(R.id.serviceTabClinicCard);
        videoPrice= view.findViewById(R.id.serviceTabVideoCost);
        instantPrice=view.findViewById(R.id.serviceTabInstantCost);
        chatPrice= view.findViewById(R.id.serviceTabChatCost);
        videoSubText= view.findViewById(R.id.serviceTabVideoSubText);
        chatSubText= view.findViewById(R.id.serviceTabChatSubText);
        instantSubText=view.findViewById(R.id.serviceTabInstantSubText);
        clinicListView= view.findViewById(R.id.serviceTabClinicList);
        appConfigClass= new AppConfigClass();
        // The doctor id that getServiceDetails puts in the request URL is read from this
        // preferences file.
        sharedPreferences= getActivity().getSharedPreferences(appConfigClass.appSharedPref, Context.MODE_PRIVATE);
        videoDataObj= new JSONObject();
        chatDataObj= new JSONObject();
        instantVDataObj= new JSONObject();
        appDatabaseManager= new AppDatabaseManager(getContext());

        emptyText= view.findViewById(R.id.serviceTabEmptyText);
        loader= view.findViewById(R.id.serviceTabLoader);


        videoIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        instantIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        chatIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        // All cards start hidden, and only decodeResponse or getFromCache reveals them. Because of
        // this, the later visibility checks tell which services the doctor offers.
        videoLayout.setVisibility(View.GONE);
        chatLayout.setVisibility(View.GONE);
        clinicLayout.setVisibility(View.GONE);
        instantLayout.setVisibility(View.GONE);

        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent=new Intent(getActivity(),BookSlotActivity.class);
                    intent.putExtra("slot_saas_id",videoDataObj.getString("SaasID"));
                    // The price is taken from the label text, not from the holder, so it includes
                    // the common_inr prefix added when the label was set.
                    intent.putExtra("slot_service_price",videoPrice.getText().toString());
                    intent.putExtra("slot_service_name",getResources().getString(R.string.video_slot_name));
                    intent.putExtra("slot_service_id",videoDataObj.getString("ServiceID"));
                    intent.putExtra("slot_prod_id",videoDataObj.getString("ProdId"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The chat booking sends no slot_saas_id and adds the description as slot_price_extra. Its
        // product key is "ProdID", unlike the video holder's "ProdId", and each key must match the
        // spelling used when the holder was filled.
        chatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent=new Intent(getActivity(),BookSlotActivity.class);
                    intent.putExtra("slot_service_price",chatPrice.getText().toString());
                    intent.putExtra("slot_service_name",getResources().getString(R.string.chat_slot_name));
                    intent.putExtra("slot_service_id",chatDataObj.getString("ServiceID"));
                    intent.putExtra("slot_price_extra",chatDataObj.getString("Descp"));
                    intent.putExtra("slot_prod_id",chatDataObj.getString("ProdID"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        instantLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent=new Intent(getActivity(),BookSlotActivity.class);
                    // For instant video, the slot_saas_id extra carries the mins_per_use value
                    // stored under TimeFrame, not a scheduling id.
                    intent.putExtra("slot_saas_id",instantVDataObj.getString("TimeFrame"));
                    intent.putExtra("slot_service_price",instantPrice.getText().toString());
                    intent.putExtra("slot_service_name",getResources().getString(R.string.instatntVideo_slot_name));
                    intent.putExtra("slot_service_id",instantVDataObj.getString("ServiceID"));
                    intent.putExtra("slot_prod_id",instantVDataObj.getString("ProdID"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A device that is only connecting still counts as online, and a request that then fails
        // falls back to the cache in the error listener.
        if(isOnline())
            getServiceDetails();
        else
            getFromCache();
        return view;
    }

    private void getServiceDetails()
    {
        // The request goes on the shared queue held by the AppImageRequest singleton instead of a
        // queue made for this fragment.
        RequestQueue queue= AppImageRequest.getInstance(getActivity()).getRequestQueue();
        loader.setVisibility(View.VISIBLE);
        LanguagePreGlobalValue languagePreGlobalValue= (LanguagePreGlobalValue) getContext().getApplicationContext();
        // The URL is getDetail + "?id=" + the stored doctor id + "&lang=" + the language code.
        // When no id is stored, the id parameter is sent empty.
        String getDetailUrl=appConfigClass.getDocDetail+"?id="+sharedPreferences.getString(appConfigClass.docId,"")+"&lang="+languagePreGlobalValue.getLangPreCode();
        final JsonObjectRequest jsonObjectRequest= new JsonObjectRequest(Request.Method.GET, getDetailUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Volley delivers this callback on the main thread, so decodeResponse can change
                // views directly. The loader is hidden inside decodeResponse, not here.
                decodeResponse(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request hides the loader and shows the rows cached by earlier decodes.
                Log.d("Doc Error.Response", error.toString());
                loader.setVisibility(View.GONE);
                getFromCache();
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request sends a JSON content type and the App-Origin value from
                // AppConfigClass.
                HashMap headers= new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);
                return headers;
            }
        };
         queue.add(jsonObjectRequest);
    }

    /**
     * Expects response.response to hold a "service" array of ints, product objects and schedule
     * arrays. Any JSONException jumps to the catch, which only hides the loader. Visibility
     * changes already made stay in place, and later steps (cache writes, the chat auto-launch and
     * the empty text) are skipped.
     */
    private void decodeResponse(JSONObject response)
    {
        try {

            JSONObject mainObj= response.getJSONObject("response");

            JSONArray services= mainObj.getJSONArray("service");
            // An empty service array skips all card and cache handling and goes straight to the
            // empty text at the end.
            if(services.length()!=0)
            {
                loader.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
            // set once any service card has content to show
            boolean isEmpty=false;

            for (int i=0;i<services.length();i++)
            {
                // Only ids 1 (video), 2 (chat) and 3 (clinic) change anything, and other ids are
                // ignored. Instant video is not listed here; it is decided later by the inst_video
                // key.
                int serviceId=services.getInt(i);
                switch (serviceId)
                {
                    case 1 : {
                        // get throws when video_product is missing, which aborts the whole decode.
                        // A value that is present but not an object leaves the card hidden, and
                        // the stored video row is then deleted below.
                        if(mainObj.get("video_product") instanceof JSONObject)
                        {
                            videoLayout.setVisibility(View.VISIBLE);
                            emptyText.setVisibility(View.GONE);isEmpty=true;
                        }

                        break;
                    }
                    case 2 : {
                        if(mainObj.get("chat_product") instanceof JSONObject){
                        chatLayout.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.GONE);isEmpty=true;}
                        break;
                    }
                    case 3 : {
                        // The clinic card is shown from the service id alone. Whether any clinic
                        // rows exist is decided later, in the clinic block.
                        clinicLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            // When chat is not offered, the stored chat row is removed so the offline path cannot
            // show a stale chat card. The alert appears only when the host activity was opened
            // with CallingAction "chat", compared case-insensitively.
            if(chatLayout.getVisibility()==View.GONE)
            {
                if(getActivity().getIntent().getStringExtra("CallingAction")!=null && getActivity().getIntent().getStringExtra("CallingAction").equalsIgnoreCase("chat"))
                {
                    showNoChatAlert();
                }
                // The delete call passes only the service name, with no doctor id.
                appDatabaseManager.deleteService("Chat Consult");
            }

            // Presence is tested with getString, but the instantProd block reads the same key with
            // getJSONObject. A non-empty value that is not an object passes this test, then throws
            // there, and the catch skips every later step.
            if(mainObj.has("inst_video") && !mainObj.getString("inst_video").equalsIgnoreCase(""))
            {
                instantLayout.setVisibility(View.VISIBLE);
                isEmpty=true;
            }
            else
                appDatabaseManager.deleteService("Instant Video");

            if(videoLayout.getVisibility()==View.VISIBLE)
            {
                // getJSONObject(0) throws on an empty videoSch array, so the video card needs at
                // least one schedule entry.
                JSONObject videoPro= mainObj.getJSONObject("video_product");
                String price=getResources().getString(R.string.common_inr)+videoPro.getString("interfacePrice");
                videoPrice.setText(price);
                videoDataObj.put("Price",price);
                videoDataObj.put("ServiceID",videoPro.getString("dr_service_id"));
                videoDataObj.put("ProdId",videoPro.getString("id"));

                String intPrice = videoPro.getString("interfacePrice");

                JSONArray videoSchArray=mainObj.getJSONArray("videoSch");
                JSONObject videoSchArrayZero= videoSchArray.getJSONObject(0);

                int noticeMins=videoSchArrayZero.getInt("advance_notice_in_mins");
                // Integer division rounds down. For example, 2880 minutes gives 2 days, shown as
                // "2" plus the day text, and 1500 minutes gives 1 day, with the extra 60 minutes
                // dropped.
                int daysNotice=noticeMins/24/60;

                if(daysNotice!=0) {

                    String data=daysNotice+""+getResources().getString(R.string.video_day_notice);
                    videoSubText.setText(data);
                    videoDataObj.put("DaysNotice",daysNotice);
                }
                else {

                    // daysNotice is 0 here, so noticeMins is under 1440 and the %24 never changes
                    // the result. Anything under 60 minutes, such as 30, gives 0 and shows the
                    // no-notice text.
                    int noticeHr=((noticeMins/60)%24);
                    if(noticeHr!=0) {
                        String data=noticeHr+""+getResources().getString(R.string.video_hour_notice);
                        videoSubText.setText(data);
                    } else
                        videoSubText.setText(getResources().getString(R.string.video_no_notice_required));
                    // In this branch DaysNotice stores hours, not days, so its unit depends on
                    // which branch ran.
                    videoDataObj.put("DaysNotice",noticeHr);
                }
                videoDataObj.put("SaasID",videoSchArrayZero.getString("internal_supersaas_id"));

                // Stored rows are looked up by service name and the static
                // AppConfigClass.doctorId, not by the preferences id used in the request URL.
                List<AppDocServiceManager> savedDocs= appDatabaseManager.getServiceDetail("Video Consult",""+AppConfigClass.doctorId);
                // A row is written only when none exists or the first saved price differs,
                // compared case-insensitively. For example, saved "500" and new "500" skips the
                // write, while new "600" calls addService. A change to the notice or the saas id
                // alone is not saved.
                if (savedDocs.size()>0){

                    if(!savedDocs.get(0).getServicePrice().equalsIgnoreCase(intPrice)){
                    docServiceManager = new AppDocServiceManager(videoDataObj.getString("ProdId"),videoDataObj.getString("ServiceID"),
                            videoDataObj.getString("SaasID"),"Video Consult",videoSchArrayZero.getInt("advance_notice_in_mins")+"", intPrice,""+AppConfigClass.doctorId);
                        appDatabaseManager.addService(docServiceManager);}
                } else {
                    docServiceManager = new AppDocServiceManager(videoDataObj.getString("ProdId"),videoDataObj.getString("ServiceID"),
                            videoDataObj.getString("SaasID"),"Video Consult",videoSchArrayZero.getInt("advance_notice_in_mins")+"", intPrice,""+AppConfigClass.doctorId);
                    appDatabaseManager.addService(docServiceManager);
                }
            } else
                appDatabaseManager.deleteService("Video Consult");

            if(chatLayout.getVisibility()==View.VISIBLE)
            {
                // The chat row stores an empty saas id and puts the product description in the
                // address slot, which getFromCache shows as the chat subtext.
                JSONObject chatProd= mainObj.getJSONObject("chat_product");
                String price=getResources().getString(R.string.common_inr)+chatProd.getString("interfacePrice");
                chatPrice.setText(price);
                chatSubText.setText(chatProd.getString("desc"));
                chatDataObj.put("Price",price);
                chatDataObj.put("Descp",chatProd.getString("desc"));
                chatDataObj.put("ServiceID",chatProd.getString("dr_service_id"));
                chatDataObj.put("ProdID",chatProd.getString("id"));

                List<AppDocServiceManager> savedDocs= appDatabaseManager.getServiceDetail("Chat Consult",""+AppConfigClass.doctorId);

                if (savedDocs.size()>0){
                    if(!savedDocs.get(0).getServicePrice().equalsIgnoreCase(chatProd.getString("interfacePrice"))){
                    docServiceManager = new AppDocServiceManager(chatDataObj.getString("ProdID"),chatDataObj.getString("ServiceID"),
                            "","Chat Consult",chatProd.getString("desc"),chatProd.getString("interfacePrice"),""+AppConfigClass.doctorId);
                    appDatabaseManager.addService(docServiceManager);}
                } else {
                    docServiceManager = new AppDocServiceManager(chatDataObj.getString("ProdID"),chatDataObj.getString("ServiceID"),
                            "","Chat Consult",chatProd.getString("desc"),chatProd.getString("interfacePrice"),""+AppConfigClass.doctorId);
                    appDatabaseManager.addService(docServiceManager);
                }
            }

            if(instantLayout.getVisibility()==View.VISIBLE)
            {
                // ServiceID and ProdID both come from the product's "id". The address slot of the
                // stored row holds mins_per_use.
                JSONObject instantProd= mainObj.getJSONObject("inst_video");
                String price=getResources().getString(R.string.common_inr)+instantProd.getString("interfacePrice");
                instantPrice.setText(price);
                instantVDataObj.put("Price",price);
                instantVDataObj.put("ServiceID",instantProd.getString("id"));
                instantVDataObj.put("TimeFrame",instantProd.getString("mins_per_use"));
                instantVDataObj.put("ProdID",instantProd.getString("id"));


                List<AppDocServiceManager> savedDocs= appDatabaseManager.getServiceDetail("Instant Video",""+AppConfigClass.doctorId);

                if (savedDocs.size()>0){
                    if(!savedDocs.get(0).getServicePrice().equalsIgnoreCase(instantProd.getString("interfacePrice"))){
                        docServiceManager = new AppDocServiceManager(instantProd.getString("id"),instantProd.getString("id"),
                                "","Instant Video",  instantProd.getString("mins_per_use"),instantProd.getString("interfacePrice"),""+AppConfigClass.doctorId);
                        appDatabaseManager.addService(docServiceManager);}
                } else {
                    docServiceManager = new AppDocServiceManager(instantProd.getString("id"),instantProd.getString("id"),
                            "","Instant Video", instantProd.getString("mins_per_use"),instantProd.getString("interfacePrice"),""+AppConfigClass.doctorId);
                    appDatabaseManager.addService(docServiceManager);
                }
            }

            if(clinicLayout.getVisibility()==View.VISIBLE)
            {
                ArrayList<HashMap<String,String>> clinicList= new ArrayList<>();
                // clinicSch is matched to clinic_products by position m. If clinicSch is shorter,
                // getJSONObject(m) throws, and the catch skips the rest of the decode.
                JSONArray clinicTimings= mainObj.getJSONArray("clinicSch");
                JSONArray clinicProds= mainObj.getJSONArray("clinic_products");
                Log.d("Clinic Json",clinicProds.toString());
                // When clinic_products is empty, the card stays visible, but no adapter is set and
                // the flag is not set.
                if(clinicProds.length()!=0)
                {
                    emptyText.setVisibility(View.GONE);
                for(int m=0; m<clinicProds.length(); m++)
                {
                    JSONObject obj= clinicProds.getJSONObject(m);
                    HashMap<String,String> hashMap= new HashMap<>();
                    String name= obj.getString("name");
                    // Each name gets a 1-based position suffix, so the second product named "X"
                    // becomes "X 2". Stored rows are keyed by this suffixed name, so if the server
                    // reorders products, a clinic matches a different row.
                    name= name+" "+(m+1);
                    hashMap.put("ClinicName",name);
                    hashMap.put("ClinicAddress",obj.getJSONObject("prod_service").getString("address"));
                    hashMap.put("ClinicPrice",obj.getString("interfacePrice"));
                    hashMap.put("ClinicId",obj.getString("id"));
                    hashMap.put("ClinicServiceId",obj.getString("dr_service_id"));
                    hashMap.put("ClinicSaasId",clinicTimings.getJSONObject(m).getString("internal_supersaas_id"));
                    clinicList.add(hashMap);

                    // getFromCache rebuilds clinic cards only from rows whose name contains
                    // "Clinic", so a product name without that word is stored but never shown
                    // offline.
                    List<AppDocServiceManager> savedDocs= appDatabaseManager.getServiceDetail(name,""+AppConfigClass.doctorId);

                    if (savedDocs.size()>0){
                        if(!savedDocs.get(0).getServicePrice().equalsIgnoreCase(hashMap.get("ClinicPrice"))){
                            docServiceManager = new AppDocServiceManager(hashMap.get("ClinicId"),hashMap.get("ClinicServiceId"),
                                    hashMap.get("ClinicSaasId"),hashMap.get("ClinicName"),hashMap.get("ClinicAddress"),hashMap.get("ClinicPrice"),""+AppConfigClass.doctorId);
                            appDatabaseManager.addService(docServiceManager);}
                    } else {
                        docServiceManager = new AppDocServiceManager(hashMap.get("ClinicId"),hashMap.get("ClinicServiceId"),
                                hashMap.get("ClinicSaasId"),hashMap.get("ClinicName"),hashMap.get("ClinicAddress"),hashMap.get("ClinicPrice"),""+AppConfigClass.doctorId);
                        appDatabaseManager.addService(docServiceManager);
                    }

                }

                    // The adapter is built once, after the loop, with the full list. A throw
                    // inside the loop leaves the list unbound.
                    docDetailClinicListAdapter = new DocDetailsClinicListAdapter(clinicList,getActivity());
                    RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                    clinicListView.setLayoutManager(linearLayoutManager);
                    clinicListView.setItemAnimator(new DefaultItemAnimator());
                    clinicListView.setAdapter(docDetailClinicListAdapter);
                    isEmpty=true;
                }
            }

            // When chat is available and the activity was opened for chat, booking starts at once
            // with the chat holder values just filled above.
            if(chatLayout.getVisibility()==View.VISIBLE && getActivity().getIntent().hasExtra("CallingAction") && getActivity().getIntent().getStringExtra("CallingAction").equalsIgnoreCase("chat"))
            {
                Intent intent=new Intent(getActivity(),BookSlotActivity.class);
                intent.putExtra("slot_service_price",chatPrice.getText().toString());
                intent.putExtra("slot_service_name",getResources().getString(R.string.chat_slot_name));
                intent.putExtra("slot_service_id",chatDataObj.getString("ServiceID"));
                intent.putExtra("slot_price_extra",chatDataObj.getString("Descp"));
                intent.putExtra("slot_prod_id",chatDataObj.getString("ProdID"));
                startActivity(intent);
            }

            // isEmpty is set by the video, chat, instant video and clinic-list branches.
            if(!isEmpty)
                emptyText.setVisibility(View.VISIBLE);
            }
            else
            {
                // An empty service array hides the loader and shows only the empty text, and it
                // leaves stored rows unchanged.
                loader.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The empty text is left as it was, so a failed parse can leave neither cards nor the
            // empty message on screen.
            loader.setVisibility(View.GONE);
        }
    }

    private void showNoChatAlert()
    {
        // The title and message are fixed English strings, not resources, and the single button
        // only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("No Service");

        builder.setMessage("Sorry. Specialist does not provide chat service yet.");

        // Set up the buttons
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog= builder.create();
        dialog.show();
    }

    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, and that is treated
        // as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private void getFromCache()
    {
        // Rows are loaded for the static doctor id. A row's type is chosen by substrings of its
        // name, tested in order: "Video" (with "Instant" meaning instant video), then "Chat", then
        // "Clinic". A row matching none of these is ignored, and the loader and empty text are not
        // changed here.
        List<AppDocServiceManager> docService= appDatabaseManager.getDocService(""+AppConfigClass.doctorId);
        ArrayList<HashMap<String,String>> clinicList= new ArrayList<>();
        try {
            // One exception, such as a non-numeric notice value, ends the whole loop, and only
            // rows handled before it stay shown.
            for(int k=0;k<docService.size();k++) {

                // Because "Video" is tested first, a name containing both "Video" and "Chat" is
                // treated as a video row.
                if (docService.get(k).getServiceName().contains("Video")) {
                    if (docService.get(k).getServiceName().contains("Instant")) {
                        instantLayout.setVisibility(View.VISIBLE);
                        String price = getResources().getString(R.string.common_inr) + docService.get(k).getServicePrice();
                        instantPrice.setText(price);
                        instantVDataObj.put("Price", price);
                        instantVDataObj.put("ServiceID", docService.get(k).getServiceId());
                        instantVDataObj.put("TimeFrame", docService.get(k).getServiceAddress());
                        instantVDataObj.put("ProdID", docService.get(k).getProductId());
                    } else {
                        videoLayout.setVisibility(View.VISIBLE);
                        String price = getResources().getString(R.string.common_inr) + docService.get(k).getServicePrice();
                        videoPrice.setText(price);
                        videoDataObj.put("Price", price);
                        videoDataObj.put("ServiceID", docService.get(k).getServiceId());
                        videoDataObj.put("ProdId", docService.get(k).getProductId());

                        // the cached video entry keeps the advance notice in minutes in its address field
                        int noticeMins = Integer.parseInt(docService.get(k).getServiceAddress());
                        // The same rounding as in decodeResponse applies. For example, a stored
                        // "90" gives 0 days and 1 hour, and "45" shows the no-notice text.
                        int daysNotice = noticeMins / 24 / 60;

                        if (daysNotice != 0) {
                            String data = daysNotice + "" + getResources().getString(R.string.video_day_notice);
                            videoSubText.setText(data);
                            videoDataObj.put("DaysNotice", daysNotice);
                        } else {

                            int noticeHr = ((noticeMins / 60) % 24);
                            if (noticeHr != 0) {
                                String data = noticeHr + "" + getResources().getString(R.string.video_hour_notice);
                                videoSubText.setText(data);
                            } else
                                videoSubText.setText(getResources().getString(R.string.video_no_notice_required));
                            videoDataObj.put("DaysNotice", noticeHr);
                        }
                        // The internal saas id is read from its own field of the row, not from the
                        // address slot.
                        videoDataObj.put("SaasID", docService.get(k).getInternalSaasId());
                    }
                } else if (docService.get(k).getServiceName().contains("Chat")) {
                    chatLayout.setVisibility(View.VISIBLE);
                    String price = getResources().getString(R.string.common_inr) + docService.get(k).getServicePrice();
                    chatPrice.setText(price);
                    chatSubText.setText(docService.get(k).getServiceAddress());
                    chatDataObj.put("Price", price);
                    chatDataObj.put("Descp", docService.get(k).getServiceAddress());
                    chatDataObj.put("ServiceID", docService.get(k).getServiceId());
                    chatDataObj.put("ProdID", docService.get(k).getProductId());
                } else if (docService.get(k).getServiceName().contains("Clinic")) {
                    clinicLayout.setVisibility(View.VISIBLE);
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("ClinicName", docService.get(k).getServiceName());
                    hashMap.put("ClinicAddress", docService.get(k).getServiceAddress());
                    hashMap.put("ClinicPrice", docService.get(k).getServicePrice());
                    hashMap.put("ClinicId", docService.get(k).getProductId());
                    hashMap.put("ClinicServiceId", docService.get(k).getServiceId());
                    hashMap.put("ClinicSaasId", docService.get(k).getInternalSaasId());
                    clinicList.add(hashMap);
                    // A new adapter is built for each clinic row with the growing list, so the
                    // last one holds every clinic row read.
                    docDetailClinicListAdapter = new DocDetailsClinicListAdapter(clinicList, getActivity());
                    RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                    clinicListView.setLayoutManager(linearLayoutManager);
                    clinicListView.setItemAnimator(new DefaultItemAnimator());
                    clinicListView.setAdapter(docDetailClinicListAdapter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
