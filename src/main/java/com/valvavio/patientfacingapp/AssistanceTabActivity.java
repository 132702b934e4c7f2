/*
 * A chat-style assistant screen in which the user speaks or types a message. The message is echoed
 * into chatData as a "Self" row, resolved through the ai.api SDK, then posted to the app's query
 * service. Depending on the wording of the query, the reply is either decoded straight away as
 * part of a record-saving conversation or forwarded to the router service. decodeResponseData
 * turns the final JSON into typed rows (records, doctor choices, bookable services, medicine
 * orders, delay notices or plain messages), and ChatRoomListAdapter renders those rows from the
 * shared chatData list. The queryType, savingRecord, aiQuery, aiQueryResponse and pos fields carry
 * state between the asynchronous callbacks, so the order in which those callbacks fire decides
 * what each turn does.
 */
package com.valvavio.patientfacingapp;

import ai.api.AIDataService;
import ai.api.AIListener;
import ai.api.AIServiceException;
import ai.api.android.AIConfiguration;
import ai.api.android.AIService;
import ai.api.model.AIError;
import ai.api.model.AIRequest;
import ai.api.model.AIResponse;
import ai.api.model.Result;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AIListener so the SDK's voice callbacks (onResult, onError and the listening start,
 * cancel and finish events) arrive on this fragment, which then drives the same text pipeline used
 * for typed messages.
 */
public class AssistanceTabActivity extends Fragment implements AIListener
{

    private EditText aiMessageBox;
    private FloatingActionButton aiSendRequest;
    /**
     * Handles microphone recognition; its results arrive in onResult.
     */
    private AIService aiService;
    /**
     * Sends already-typed text to the SDK for intent resolution, off the main thread, inside
     * SendTextAIRequest.
     */
    AIDataService aiDataService;

    private ListView chatListView;
    private ChatRoomListAdapter chatRoomListAdapter;
    /**
     * The single list backing the chat adapter. Every row is a String map whose "Type" key
     * ("Self", "Error", "ShowRecord", "BookApt", "BookAptDocList", "OrderMed", "DelayIntimate")
     * tells the adapter how to draw it. Rows are only appended, never removed, so each change must
     * be followed by notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> chatData;
    private AppConfigClass appConfigClass;
    /**
     * Holds the last reply from the query service. getDocDetail edits this object in place and
     * resends it, so it must already be set by getAIQuery before a doctor is chosen.
     */
    private JSONObject aiQueryResponse;
    /**
     * The request body reused across turns. SendTextAIRequest fills lang, timezone, sessionId and
     * query. During a record-saving conversation only "query" is replaced, so the earlier
     * sessionId keeps the turns in one session.
     */
    private JSONObject aiQuery;
    /**
     * True while a multi-turn record-saving exchange is in progress. While it is set, new input
     * skips the SDK and goes straight to getAIQuery. It is cleared by the delay_intimation object
     * reply and by the error fallback in decodeResponseData.
     */
    private boolean savingRecord = false;
    private String savingRecordSessionId = "";
    /**
     * Rebuilt from the context names of each record_insert reply.
     */
    private JSONArray contextArray;
    /**
     * 0 means the message box is empty and the button acts as a microphone toggle. 1 means text is
     * present and the button sends it. The text watcher sets this field, and the send path and
     * getAIQuery reset it.
     */
    private int queryType = 0;
    private SharedPreferences sharedPreferences;
    /**
     * Replaced with a new Timer on every cancelAppt call; the scheduled task cancels it once all
     * appointments have been sent.
     */
    public Timer cancelApptTimer;

    /**
     * Request code passed to requestPermissions in onError and matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_CALLBACK_CONSTANT = 100;
    private static final int REQUEST_PERMISSION_SETTING = 101;
    String[] permissionsRequired = new String[]{Manifest.permission.RECORD_AUDIO};
    /**
     * Tracks whether the microphone is active, so the same button tap can either start or stop
     * listening.
     */
    private boolean inListeningMode = false;

    /**
     * Inflates the layout, configures the SDK and the listeners, then creates the adapter and
     * requests the help text. getAIHelp runs last because its response handler notifies
     * chatRoomListAdapter, which must already exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.activity_assistance_tab, container, false);
        aiMessageBox = (EditText) view.findViewById(R.id.aiMessageBox);
        aiSendRequest = (FloatingActionButton) view.findViewById(R.id.aiSend);
        appConfigClass = new AppConfigClass();
        chatData = new ArrayList<HashMap<String, String>>();
        aiQuery = new JSONObject();

        // Tints the button icon white without changing the drawable resource itself.
        aiSendRequest.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // Opened in private mode and used by getDocDetail to store the chosen doctor's name.
        sharedPreferences = getActivity().getSharedPreferences(appConfigClass.appSharedPref, Activity.MODE_PRIVATE);
        cancelApptTimer = new Timer();

        // Configuring The AI
        final AIConfiguration aiConfig = new AIConfiguration(appConfigClass.aiClientId,
                AIConfiguration.SupportedLanguages.English,
                AIConfiguration.RecognitionEngine.System);
        // Points the SDK at the configured service URL instead of its default endpoint; this has
        // to happen before the config is handed to getService and AIDataService.
        aiConfig.setServiceUrl(appConfigClass.aiServiceUrl);
        aiService = AIService.getService(getActivity(), aiConfig);
        aiDataService = new AIDataService(aiConfig);
        aiService.setListener(this);
        // Leaves the recognizer idle until the user taps the button.
        aiService.stopListening();

        // Button Taps
        aiSendRequest.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Empty box: the tap toggles the microphone instead of sending text.
                if (queryType == 0)
                {
                    if (inListeningMode)
                    {
                        aiService.stopListening();
                        inListeningMode = false;
                    }
                    else
                    {
                        // The danger-tinted close icon shows that listening is active. newDrawable
                        // plus mutate gives this button its own copy, so the tint does not leak to
                        // other users of ic_close.
                        aiService.startListening();
                        Drawable mDrawable = getResources().getDrawable(R.drawable.ic_close);
                        Drawable mutableDrawable = mDrawable.getConstantState().newDrawable();
                        mutableDrawable.mutate().setColorFilter(getResources().getColor(R.color.colorDanger), PorterDuff.Mode.SRC_IN);
                        aiSendRequest.setImageDrawable(mutableDrawable);
                        inListeningMode = true;
                    }
                }
                else if(queryType == 1)
                {
                    // The "HH:mm" pattern gives a 24-hour stamp, for example 14:05.
                    Format formatter = new SimpleDateFormat("HH:mm");
                    Date now = new Date();
                    String s = formatter.format(now);
                    HashMap<String, String> chatDataHashMap = new HashMap<String, String>();
                    chatDataHashMap.put("ChatMessage", aiMessageBox.getText().toString());
                    chatDataHashMap.put("ChatTime", s);
                    chatDataHashMap.put("Type", "Self");
                    chatData.add(chatDataHashMap);
                    chatRoomListAdapter.notifyDataSetChanged();
                    AIRequest aiRequest = new AIRequest();
                    aiRequest.setQuery(aiMessageBox.getText().toString());
                    // The word "help", in any letter case, fetches the help text instead of
                    // querying the assistant.
                    if(aiMessageBox.getText().toString().equalsIgnoreCase("help"))
                    {
                        getAIHelp();
                    }
                    else
                    {
                        // Mid-conversation replies bypass the SDK and reuse aiQuery, so the stored
                        // sessionId, lang and timezone stay, and only the query text changes.
                        if (savingRecord)
                        {
                            try
                            {
                                aiQuery.remove("query");
                                aiQuery.put("query", aiMessageBox.getText().toString());
                                getAIQuery(aiQuery);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            // Otherwise the SDK resolves the text first, and SendTextAIRequest
                            // then builds aiQuery from its reply.
                            new SendTextAIRequest().execute(aiRequest);
                        }
                    }
                    // Clearing the box fires afterTextChanged, which sets queryType to 0 and shows
                    // the close icon. The next lines repeat the reset and replace that icon with
                    // the microphone, so the button ends up ready for voice.
                    aiMessageBox.setText("");
                    queryType = 0;
                    aiMessageBox.setHint(getResources().getString(R.string.type_a_message));
                    aiSendRequest.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_mic_assistance));
                }
            }
        });

        chatListView = (ListView) view.findViewById(R.id.aiMessageList);
        // The adapter receives this fragment as well as the shared chatData list.
        chatRoomListAdapter = new ChatRoomListAdapter(getActivity(), chatData, this);
        chatListView.setAdapter(chatRoomListAdapter);

        // Other Event Listeners
        aiMessageBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            // Runs after every edit. The button first becomes a send button (queryType 1), and an
            // empty box then overrides that with the red close icon and queryType 0. For example,
            // typing "a" gives send/1, and deleting it gives close/0.
            @Override
            public void afterTextChanged(Editable s)
            {
                aiSendRequest.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_send));
                queryType = 1;
                if (aiMessageBox.getText().toString().isEmpty())
                {
                    Drawable mDrawable = getResources().getDrawable(R.drawable.ic_close);
                    Drawable mutableDrawable = mDrawable.getConstantState().newDrawable();
                    mutableDrawable.mutate().setColorFilter(getResources().getColor(R.color.colorDanger), PorterDuff.Mode.SRC_IN);
                    aiSendRequest.setImageDrawable(mutableDrawable);
                    queryType = 0;
                }
            }
        });

        // Shows the introduction and help text as the first message of the chat.
        getAIHelp();

        return view;
    }

    /**
     * Handles a finished voice recognition. The recognized text follows the same route as a typed
     * message: into getAIQuery during a record-saving exchange, otherwise through the SDK text
     * request. The echo row is added after the request has been dispatched, because the replies
     * come back through asynchronous callbacks.
     */
    @Override
    public void onResult(AIResponse result)
    {
        Result result1 = result.getResult();
        Log.d("AI", result.toString());
        if (savingRecord)
        {
            try
            {
                aiQuery.remove("query");
                // Only the query text is swapped; the session fields stored earlier in aiQuery are
                // kept.
                aiQuery.put("query", result1.getResolvedQuery());
                getAIQuery(aiQuery);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            AIRequest aiRequest = new AIRequest();
            aiRequest.setQuery(result1.getResolvedQuery());
            new SendTextAIRequest().execute(aiRequest);
        }

        Format formatter = new SimpleDateFormat("HH:mm");
        Date now = new Date();
        String s = formatter.format(now);
        HashMap<String, String> chatDataHashMap = new HashMap<String, String>();
        chatDataHashMap.put("ChatMessage", result1.getResolvedQuery());
        chatDataHashMap.put("Type", "Self");
        chatDataHashMap.put("ChatTime", s);
        chatData.add(chatDataHashMap);
        chatRoomListAdapter.notifyDataSetChanged();

        aiMessageBox.setHint(getResources().getString(R.string.type_a_message));
    }

    /**
     * When recognition fails and the microphone permission is missing, the permission is
     * requested. onRequestPermissionsResult then starts listening if it is granted. Any other
     * error just returns the button and hint to the idle voice state.
     */
    @Override
    public void onError(AIError error)
    {
        Log.d("AI Error XXXXXXXXXXXXXX", error.toString());

        if (ActivityCompat.checkSelfPermission(getActivity(), permissionsRequired[0]) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
        }
        else
        {
            aiMessageBox.setHint(getResources().getString(R.string.type_a_message));
            aiSendRequest.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_assistance));
            inListeningMode = false;
        }
    }

    @Override
    public void onAudioLevel(float level)
    {

    }

    /**
     * Clearing the box here also runs afterTextChanged, which sets queryType to 0 so that the next
     * tap is treated as a microphone toggle.
     */
    @Override
    public void onListeningStarted()
    {
        Log.d("AI Listening Started", "*********************");
        aiMessageBox.setText("");
        aiMessageBox.setHint("Listening....");
    }

    @Override
    public void onListeningCanceled()
    {
        Log.d("AI Listening Canceled", "*********************");

        aiMessageBox.setHint(getResources().getString(R.string.type_a_message));
        aiSendRequest.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_assistance));
    }

    /**
     * Resets the hint, icon and flag after recognition ends, so the next tap starts a new
     * listening session.
     */
    @Override
    public void onListeningFinished()
    {
        Log.d("AI Listening Finished", "*********************");
        aiMessageBox.setHint(getResources().getString(R.string.type_a_message));

        aiService.stopListening();
        aiSendRequest.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_assistance));

        inListeningMode = false;
    }

    // Async Task To Get SDK AI Query
    public class SendTextAIRequest extends AsyncTask<AIRequest, Void, AIResponse>
    {
        @Override
        protected AIResponse doInBackground(AIRequest... requests)
        {
            // Only the first request passed to execute is used.
            final AIRequest request = requests[0];
            try
            {
                return aiDataService.request(request);
            }
            catch (AIServiceException e)
            {
            }
            return null;
        }

        /**
         * Runs on the main thread with the SDK reply. It copies the SDK session id and the
         * resolved query into the shared aiQuery and hands it to the query service. The session
         * fields stay in aiQuery for later record-saving turns.
         */
        @Override
        protected void onPostExecute(AIResponse response)
        {
            if (response != null)
            {
                Log.d("AI Text Query", "!!!!!!!!!!!!!!");
                Result result = response.getResult();
                try
                {
                    aiQuery.put("lang", "en");
                    aiQuery.put("timezone", "Asia/Almaty");
                    aiQuery.put("sessionId", response.getSessionId());
                    aiQuery.put("query", result.getResolvedQuery());
                    getAIQuery(aiQuery);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    // Sends The Query To The AI Query Service
    private void getAIQuery(final JSONObject jsonRequestParamsObject)
    {
        RequestQueue queue = AppImageRequest.getInstance(getContext()).getRequestQueue();
        String url = appConfigClass.aiQueryLink;

        Log.d("AI QUERY", jsonRequestParamsObject.toString());
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonRequestParamsObject,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("AI QUERY Response", response.toString());
                        aiQueryResponse = response;
                        // Any reply returns the button to voice mode as far as the click handler
                        // is concerned.
                        queryType = 0;
                        try {

                            // The test uses case-sensitive contains. "my fasting glucose is 110"
                            // has a keyword and no "show", so it takes the saving path. "show my
                            // glucose" goes to the router. "Glucose 110" matches no keyword and
                            // also goes to the router, unless savingRecord is already true.
                            if (!jsonRequestParamsObject.getString("query").contains("show") &&
                                    (jsonRequestParamsObject.getString("query").contains("glucose") ||
                                    jsonRequestParamsObject.getString("query").contains("fasting") ||
                                    jsonRequestParamsObject.getString("query").contains("glucose") ||
                                    jsonRequestParamsObject.getString("query").contains("lunch") ||
                                    jsonRequestParamsObject.getString("query").contains("glucose") ||
                                    jsonRequestParamsObject.getString("query").contains("dinner") ||
                                    jsonRequestParamsObject.getString("query").contains("weight")) || savingRecord)
                            {
                                Log.d("AI QUERY", "Saving @@@@@@@@@@@@@");
                                savingRecord = true;
                                // The same object is passed as both request and response, so the
                                // intent type and the fulfillment text are both read from the
                                // query service reply.
                                decodeResponseData(response, response);
                            } else {
                                // The query service reply itself becomes the router request body.
                                getAiRequest(response);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.d("AI Error.Response", error.toString());
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                // This service takes the client id as its bearer token, unlike the router and
                // cancellation calls, which send the user's login token.
                params.put("Authorization", "Bearer " + appConfigClass.aiClientId);
                return params;
            }
        };
        // Uses a 5000 ms socket timeout with Volley's default retry count and backoff.
        req.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(req);
    }

    // AI Request Sending After Choosing Doctor(Additional)
    public void getAiRequest(final JSONObject jsonRequestParamsObject)
    {
        RequestQueue queue = AppImageRequest.getInstance(getContext()).getRequestQueue();
        String url = appConfigClass.aiRouter;

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonRequestParamsObject,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("AI Detail Response", response.toString());
                        // The body that was sent is passed as the request, so decodeResponseData
                        // reads result.parameters.type from it and the data rows from the router
                        // reply.
                        decodeResponseData(jsonRequestParamsObject, response);
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d("AI Error.Response", error.toString());
                // This comparison holds only when the error's string form is exactly its class
                // name, which Throwable.toString produces when the error carries no message. In
                // that case a sign-in prompt is shown; every other failure is only logged.
                if(error.toString().equalsIgnoreCase("com.android.volley.AuthFailureError"))
                {
                    Format formatter = new SimpleDateFormat("HH:mm");
                    Date now = new Date();
                    String s = formatter.format(now);
                    HashMap<String, String> chatDataHashMap = new HashMap<String, String>();
                    chatDataHashMap.put("ChatMessage", "You Need To Sign In First To Use Our AI");
                    chatDataHashMap.put("Type", "Error");
                    chatDataHashMap.put("ChatTime", s);
                    chatData.add(chatDataHashMap);
                    chatRoomListAdapter.notifyDataSetChanged();
                }
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                params.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return params;
            }
        };
        queue.add(req);
    }

    // Parsing The Data Sent From AI Response
    private void decodeResponseData(JSONObject jsonObjectRequest, JSONObject jsonObjectResponse)
    {
        boolean isError = false;

        try
        {
            // Throws if the request has no result.parameters.type, which sends the call straight
            // to the fallback message.
            String type = jsonObjectRequest.getJSONObject("result").getJSONObject("parameters").getString("type");
            // Records to display. patient_view_pref names which key of each record holds the value
            // to show and which label goes with it.
            if (type.equalsIgnoreCase("record_get"))
            {
                String primaryKey = jsonObjectResponse.getJSONObject("speech").getJSONObject("patient_view_pref").getString("primary_key");
                String primaryField = jsonObjectResponse.getJSONObject("speech").getJSONObject("patient_view_pref").getString("primary_field");

                // An empty string marks an optional column as absent; the loop below uses that to
                // skip it.
                String secondaryKey = "";
                String ternaryKey = "";
                String secondaryField = "";
                String ternaryField = "";
                if (jsonObjectResponse.getJSONObject("speech").getJSONObject("patient_view_pref").has("secondary_key")) {
                    secondaryKey = jsonObjectResponse.getJSONObject("speech").getJSONObject("patient_view_pref").getString("secondary_key");
                    secondaryField = jsonObjectResponse.getJSONObject("speech").getJSONObject("patient_view_pref").getString("secondary_field");
                }
                if (jsonObjectResponse.getJSONObject("speech").getJSONObject("patient_view_pref").has("tertiary_key")) {
                    ternaryKey = jsonObjectResponse.getJSONObject("speech").getJSONObject("patient_view_pref").getString("tertiary_key");
                    ternaryField = jsonObjectResponse.getJSONObject("speech").getJSONObject("patient_view_pref").getString("tertiary_field");
                }

                // One "ShowRecord" row per record. If primary_key were "v", each row would show
                // record.v under the primary_field label, with up to two more columns when their
                // keys were present.
                JSONArray jsonArray = jsonObjectResponse.getJSONObject("speech").getJSONArray("records");
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject innerParam = jsonArray.getJSONObject(i);
                    HashMap<String, String> chatDataHashMap = new HashMap<String, String>();
                    chatDataHashMap.put("RecordPrimary", innerParam.getString(primaryKey));
                    chatDataHashMap.put("RecordPrimaryField", primaryField);
                    if (!secondaryKey.equals("")) {
                        chatDataHashMap.put("RecordSecondary", innerParam.getString(secondaryKey));
                        chatDataHashMap.put("RecordSecondaryField", secondaryField);
                    }
                    if (!ternaryKey.equals("")) {
                        chatDataHashMap.put("RecordTernary", innerParam.getString(ternaryKey));
                        chatDataHashMap.put("RecordTernaryField", ternaryField);
                    }
                    chatDataHashMap.put("Type", "ShowRecord");
                    Format formatter = new SimpleDateFormat("HH:mm");
                    Date now = new Date();
                    String s = formatter.format(now);
                    chatDataHashMap.put("RecordTime", s);

                    chatData.add(chatDataHashMap);
                }

                chatRoomListAdapter.notifyDataSetChanged();
            }

            else if (type.equalsIgnoreCase("consult_create"))
            {
                JSONObject speechObj = jsonObjectResponse.getJSONObject("speech");
                int drCount = speechObj.getInt("dr_count");
                Log.d("Doctor Count", drCount + "");
                if (drCount > 1)
                {
                    final JSONArray jsonArray = speechObj.getJSONArray("data");
                    HashMap<String, String> chatDataHashMap = new HashMap<String, String>();
                    chatDataHashMap.put("ChatMessage", "Who would you like to consult?");
                    chatDataHashMap.put("Type", "Error");
                    chatData.add(chatDataHashMap);
                    chatRoomListAdapter.notifyDataSetChanged();
                    List<JSONObject> jsonValues = new ArrayList<JSONObject>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonValues.add(jsonArray.getJSONObject(i));
                    }
                    // Sorts by the user's first name with String.compareTo, which is
                    // case-sensitive, so "Zed" comes before "adam". A doctor whose name lookup
                    // fails compares as "" and moves toward the front.
                    Collections.sort(jsonValues, new Comparator<JSONObject>() {

                        @Override
                        public int compare(JSONObject jsonObjectFirst, JSONObject jsonObjectSecond) {
                            String nameFirst = "";
                            String nameSecond = "";
                            try {
                                nameFirst = jsonObjectFirst.getJSONObject("user").getString("fname");
                                nameSecond = jsonObjectSecond.getJSONObject("user").getString("fname");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return nameFirst.compareTo(nameSecond);
                        }
                    });
                    // Writes the sorted objects back into jsonArray, so the following loop reads
                    // the doctors in name order.
                    for (int i = 0; i < jsonValues.size(); i++) {
                        jsonArray.remove(i);
                        jsonArray.put(i, jsonValues.get(i));
                    }
                    // Each doctor row keeps the id and first name for the adapter, plus only the
                    // first listed specialization; an empty specializations array throws and
                    // triggers the fallback.
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject innerParam = jsonArray.getJSONObject(i);
                        HashMap<String, String> chatDataHashMap1 = new HashMap<String, String>();
                        chatDataHashMap1.put("BookAptDocId", innerParam.getString("doctor_id"));
                        JSONObject innerNameParam = innerParam.getJSONObject("user");
                        chatDataHashMap1.put("BookAptDocName", innerNameParam.getString("fname"));
                        JSONArray specializations = innerNameParam.getJSONArray("specializations");
                        JSONObject firstSpecialization = specializations.getJSONObject(0);
                        chatDataHashMap1.put("BookAptDocSpec", firstSpecialization.getString("specialization"));
                        chatDataHashMap1.put("Type", "BookAptDocList");
                        chatData.add(chatDataHashMap1);
                    }
                }

                else {
                    final JSONArray jsonArray = speechObj.getJSONArray("data");
                    final HashMap<String, String> chatDataHashMap = new HashMap<String, String>();
                    // optString gives an empty string when the key is absent, but the has check
                    // below keeps that empty message out of the chat.
                    String aiSpeech = jsonObjectRequest.getJSONObject("result").getJSONObject("fulfillment").optString("speech");

                    if (jsonObjectRequest.getJSONObject("result").getJSONObject("fulfillment").has("speech")) {

                        Format formatter = new SimpleDateFormat("HH:mm");
                        Date now = new Date();
                        String s = formatter.format(now);
                        chatDataHashMap.put("ChatMessage", aiSpeech);
                        chatDataHashMap.put("ChatTime", s);
                        chatDataHashMap.put("Type", "Error");
                        chatData.add(chatDataHashMap);
                        chatRoomListAdapter.notifyDataSetChanged();
                    }

                    Format formatter = new SimpleDateFormat("HH:mm");
                    Date now = new Date();
                    String s = formatter.format(now);
                    // Each service becomes a "BookApt" row; a price of 500 is shown as "Rs. 500".
                    if (jsonArray.length() > 0)
                    {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject innerParam = jsonArray.getJSONObject(i);
                            HashMap<String, String> chatDataHashMapNew = new HashMap<String, String>();
                            chatDataHashMapNew.put("BookAptId", innerParam.getString("id"));
                            chatDataHashMapNew.put("BookAptMinPerUse", innerParam.getString("mins_per_use"));
                            chatDataHashMapNew.put("BookAptChatMessage", innerParam.getString("name"));
                            chatDataHashMapNew.put("BookAptServiceId", innerParam.getString("dr_service_id"));
                            chatDataHashMapNew.put("BookAptChatPrice", "Rs. " + Integer.toString(innerParam.getInt("price")));
                            chatDataHashMapNew.put("BookAptChatSubType", "2");
                            chatDataHashMapNew.put("Type", "BookApt");
                            chatDataHashMapNew.put("BookApptTime", s);

                            // "Video" and "Clinic" services are listed only when their status is
                            // "1" and a slots object exists, and only the first slot is shown.
                            // Other inactive or slotless services of these two kinds are dropped
                            // silently.
                            if (innerParam.getString("name").equalsIgnoreCase("Video") || innerParam.getString("name").equalsIgnoreCase("Clinic")) {
                                if (innerParam.getString("status").equalsIgnoreCase("1")) {
                                    if (innerParam.has("slots")) {
                                        JSONArray jsonArraySlot = innerParam.getJSONObject("slots").getJSONArray("slots");
                                        JSONObject innerSlotParam = jsonArraySlot.getJSONObject(0);
                                        String slotTime = innerSlotParam.getString("start");

                                        // Slot start and finish are re-formatted from "yyyy-MM-dd
                                        // HH:mm:ss" to "dd-MM-yyyy HH:mm" for display.
                                        Date slotDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(slotTime);
                                        Format bookingFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                        String newStartBookingTime = bookingFormat.format(slotDate);
                                        chatDataHashMapNew.put("BookAptChatSlot", newStartBookingTime);

                                        // The finish time is reformatted with the same display
                                        // pattern as the start time.
                                        slotTime = innerSlotParam.getString("finish");
                                        slotDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(slotTime);
                                        String newEndBookingTime = bookingFormat.format(slotDate);
                                        chatDataHashMapNew.put("BookAptChatEndSlot", newEndBookingTime);
                                        chatData.add(chatDataHashMapNew);
                                    }
                                }
                            } else {
                                // "Instant Video" has no slot and shows "Check Now". Any other
                                // service name shows its description in the slot field.
                                if (innerParam.getString("name").equalsIgnoreCase("Instant Video")) {
                                    chatDataHashMapNew.put("BookAptChatSlot", "Check Now");
                                    chatData.add(chatDataHashMapNew);
                                } else {
                                    chatDataHashMapNew.put("BookAptChatSlot", innerParam.getString("desc"));
                                    chatData.add(chatDataHashMapNew);
                                }
                            }

                        }
                    }
                    else
                    {
                        // An empty service list produces a single notice instead of booking rows.
                        HashMap<String, String> chatDataHashMapError = new HashMap<String, String>();
                        chatDataHashMapError.put("ChatMessage", "No Service Available Yet");

                        chatDataHashMapError.put("ChatTime", s);
                        chatDataHashMapError.put("Type", "Error");
                        chatData.add(chatDataHashMapError);
                        chatRoomListAdapter.notifyDataSetChanged();
                    }
                }
            }
            else if (type.equalsIgnoreCase("record_insert"))
            {
                JSONObject resultObject = jsonObjectResponse.getJSONObject("result");
                JSONArray contextJSONArray = resultObject.getJSONArray("contexts");
                contextArray = new JSONArray();
                for (int j = 0; j < contextJSONArray.length(); j++)
                {
                    JSONObject contextObj = contextJSONArray.getJSONObject(j);
                    contextArray.put(contextObj.getString("name"));
                    Log.d("Context Array", contextArray.getString(j));
                }

                JSONObject parameterObject = resultObject.getJSONObject("parameters");
                Format formatter = new SimpleDateFormat("HH:mm");
                Date now = new Date();
                String s = formatter.format(now);
                if (parameterObject.has("Proceed"))
                {
                  // The router reply returns to this method with this reply as the request, so the
                  // type is read from the same parameters again.
                  getAiRequest(jsonObjectResponse);
                }
                else
                {
                    JSONObject fulfillmentObj = resultObject.getJSONObject("fulfillment");
                    HashMap<String, String> chatDataHashMap = new HashMap<String, String>();
                    chatDataHashMap.put("ChatMessage", fulfillmentObj.getString("speech"));
                    chatDataHashMap.put("Type", "Error");
                    chatDataHashMap.put("ChatTime", s);
                    chatData.add(chatDataHashMap);
                }
            }
            else if (type.equalsIgnoreCase("order_medicines"))
            {
                JSONObject speechObj = jsonObjectResponse.getJSONObject("speech");
                JSONObject jsonObject = speechObj.getJSONObject("prescriptions").getJSONObject("patient_view_pref");
                String primaryKey = jsonObject.getString("primary_key");
                String secondaryKey = jsonObject.getString("secondary_key");
                JSONArray jsonArray = speechObj.getJSONObject("prescriptions").getJSONArray("records");
                int cnt = 0;
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject innerObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> chatDataHashMapMsg1 = new HashMap<String, String>();
                    chatDataHashMapMsg1.put("PrimaryVal", innerObject.getString(primaryKey));
                    chatDataHashMapMsg1.put("SecondaryVal", innerObject.getString("218"));
                    chatDataHashMapMsg1.put("TernaryVal", innerObject.getString(secondaryKey));
                    chatDataHashMapMsg1.put("Type", "OrderMed");
                    chatDataHashMapMsg1.put("OrderType", "Previous");
                    chatDataHashMapMsg1.put("OrderRecordId", innerObject.getString("record_id"));
                    chatDataHashMapMsg1.put("OrderRecordImg", innerObject.getString("url"));
                    cnt++;
                    // Numbers the previous prescriptions as position/total, for example 2/3 for
                    // the second of three.
                    chatDataHashMapMsg1.put("OrderTopText", cnt + "/" + jsonArray.length());

                    // The same all_address object is read again for every row, so every
                    // previous-prescription row carries the same address.
                    JSONObject allAddress = speechObj.getJSONObject("all_address");
                    chatDataHashMapMsg1.put("OrderAddId", allAddress.getString("id"));
                    chatDataHashMapMsg1.put("OrderAdd", allAddress.getString("address"));
                    JSONObject allUserAddress = allAddress.getJSONObject("user_address");
                    chatDataHashMapMsg1.put("OrderContactPerson", allUserAddress.getString("contact_person"));
                    chatDataHashMapMsg1.put("OrderContactNumber", allUserAddress.getString("contact_phone"));

                    chatData.add(chatDataHashMapMsg1);
                }

                // The last order takes its address text from the separate "address" object but its
                // id from the order itself.
                JSONObject innerOrderObjRecord = speechObj.getJSONObject("order");
                HashMap<String, String> chatDataHashMap1 = new HashMap<String, String>();
                chatDataHashMap1.put("PrimaryVal", innerOrderObjRecord.getString("order_id"));
                chatDataHashMap1.put("SecondaryVal", innerOrderObjRecord.getString("created_at"));
                chatDataHashMap1.put("TernaryVal", innerOrderObjRecord.getString("status"));
                chatDataHashMap1.put("Type", "OrderMed");
                chatDataHashMap1.put("OrderRecordId", innerOrderObjRecord.getString("record_id"));
                chatDataHashMap1.put("OrderRecordImg", "");

                chatDataHashMap1.put("OrderAddId", innerOrderObjRecord.getString("address_id"));
                JSONObject lastAddress = speechObj.getJSONObject("address");
                chatDataHashMap1.put("OrderAdd", lastAddress.getString("address"));
                JSONObject lastUserAddress = lastAddress.getJSONObject("user_address");
                chatDataHashMap1.put("OrderContactPerson", lastUserAddress.getString("contact_person"));
                chatDataHashMap1.put("OrderContactNumber", lastUserAddress.getString("contact_phone"));
                chatDataHashMap1.put("OrderType", "Last");
                chatDataHashMap1.put("OrderTopText", "Here is your last order. Please click it if you want to repeat it");
                chatData.add(chatDataHashMap1);

            }
            else if (type.equalsIgnoreCase("delay_intimation"))
            {

                if (jsonObjectResponse.has("speech"))
                {
                    if (jsonObjectResponse.get("speech") instanceof JSONObject)
                    {
                        JSONObject speechObject = jsonObjectResponse.getJSONObject("speech");
                        String desp = speechObject.getString("desp");
                        // A delay reply ends any record-saving exchange, so the next message goes
                        // through the SDK again.
                        savingRecord = false;
                        HashMap<String, String> chatDataHashMapMsg4 = new HashMap<String, String>();
                        chatDataHashMapMsg4.put("ChatMessage", desp);
                        chatDataHashMapMsg4.put("ChatStatus", speechObject.getString("status"));
                        // The appointment ids are stored as a JSON string, which is the form that
                        // cancelAppt parses back into an array.
                        chatDataHashMapMsg4.put("DelayApptIds", speechObject.getJSONArray("apptIds").toString());
                        chatDataHashMapMsg4.put("DelayAmt", speechObject.getString("delay"));
                        chatDataHashMapMsg4.put("DelayUnit", speechObject.getString("unit"));
                        chatDataHashMapMsg4.put("Type", "DelayIntimate");
                        chatData.add(chatDataHashMapMsg4);
                        chatRoomListAdapter.notifyDataSetChanged();
                    }
                    else if(jsonObjectResponse.get("speech") instanceof String)
                    {
                        String aiError = jsonObjectResponse.getString("speech");
                        HashMap<String, String> chatDataHashMapError = new HashMap<String, String>();
                        chatDataHashMapError.put("ChatMessage", aiError);
                        chatDataHashMapError.put("ChatTime", "");
                        chatDataHashMapError.put("Type", "Error");
                        chatData.add(chatDataHashMapError);
                        chatRoomListAdapter.notifyDataSetChanged();
                    }


                }
            }

            // Some branches add rows without notifying, so one notify here refreshes the list for
            // all of them.
            chatRoomListAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            isError = true;
            e.printStackTrace();
        }

        // Fallback message after any decoding failure. Exceptions here are only logged.
        try
        {
            if (isError)
            {

                Format formatter = new SimpleDateFormat("HH:mm");
                Date now = new Date();
                String s = formatter.format(now);

                // In a record-saving exchange, the message comes from result.fulfillment.speech
                // and from a top-level speech string. If both exist, two rows are added. Either
                // one ends the exchange.
                if (savingRecord)
                {
                    if(jsonObjectResponse.has("result"))
                    {
                        String aiError = jsonObjectResponse.getJSONObject("result").getJSONObject("fulfillment").getString("speech");
                        savingRecord = false;
                        HashMap<String, String> chatDataHashMapError = new HashMap<String, String>();
                        chatDataHashMapError.put("ChatMessage", aiError);
                        chatDataHashMapError.put("ChatTime", s);
                        chatDataHashMapError.put("Type", "Error");
                        chatData.add(chatDataHashMapError);
                        chatRoomListAdapter.notifyDataSetChanged();
                    }
                    if(jsonObjectResponse.has("speech"))
                    {
                        String aiError = jsonObjectResponse.getString("speech");
                        savingRecord = false;
                        HashMap<String, String> chatDataHashMapError = new HashMap<String, String>();
                        chatDataHashMapError.put("ChatMessage", aiError);
                        chatDataHashMapError.put("ChatTime", s);
                        chatDataHashMapError.put("Type", "Error");
                        chatData.add(chatDataHashMapError);
                        chatRoomListAdapter.notifyDataSetChanged();
                    }

                }
                else
                {
                    // Otherwise the request's own fulfillment speech is shown; if it has none, a
                    // generic retry prompt that mentions help is shown.
                    String aiSpeech = jsonObjectRequest.getJSONObject("result").getJSONObject("fulfillment").optString("speech");
                    if (jsonObjectRequest.getJSONObject("result").getJSONObject("fulfillment").has("speech"))
                    {
                        Format formatter2 = new SimpleDateFormat("HH:mm");
                        Date now2 = new Date();
                        String s2 = formatter2.format(now2);
                        HashMap<String, String> chatDataHashMapError = new HashMap<String, String>();
                        chatDataHashMapError.put("ChatMessage", aiSpeech);
                        chatDataHashMapError.put("ChatTime", s2);
                        chatDataHashMapError.put("Type", "Error");
                        chatData.add(chatDataHashMapError);
                        chatRoomListAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        String aiError = "Sorry, didn't get you. Please try again."
                                + "\n\n If you need any help type or say help.";
                        HashMap<String, String> chatDataHashMapError = new HashMap<String, String>();
                        chatDataHashMapError.put("ChatMessage", aiError);
                        chatDataHashMapError.put("ChatTime", s);
                        chatDataHashMapError.put("Type", "Error");
                        chatData.add(chatDataHashMapError);
                        chatRoomListAdapter.notifyDataSetChanged();
                    }
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fetches help text in the user's language and shows it after the assistance_intro string as
     * an assistant row. The application context must be a LanguagePreGlobalValue, or the cast
     * throws. A failed request is only logged.
     */
    private void getAIHelp()
    {
        RequestQueue queue = AppImageRequest.getInstance(getContext()).getRequestQueue();
        LanguagePreGlobalValue languagePreGlobalValue = (LanguagePreGlobalValue) getContext().getApplicationContext();
        String langCode = languagePreGlobalValue.getLangPreCode();
        // The language code is sent as a query parameter, for example "?lang=en".
        String url = appConfigClass.aiHelp + "?lang=" + langCode;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("AI Help Response", response.toString());
                        try {
                            Format formatter = new SimpleDateFormat("HH:mm");
                            Date now = new Date();
                            String s = formatter.format(now);
                            String aiTextToVoice = getResources().getString(R.string.assistance_intro) + response.getString("response");
                            HashMap<String, String> chatDataHashMapMsg = new HashMap<String, String>();
                            chatDataHashMapMsg.put("ChatMessage", aiTextToVoice);
                            chatDataHashMapMsg.put("ChatTime", s);
                            chatDataHashMapMsg.put("Type", "Error");
                            chatData.add(chatDataHashMapMsg);

                            chatRoomListAdapter.notifyDataSetChanged();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d("AI Help Error.Response", error.toString());
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                return params;
            }
        };
        queue.add(req);
    }

    /**
     * Handles the answer to the microphone request made in onError. If every result is granted,
     * listening starts and the button turns into the red close icon.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_CALLBACK_CONSTANT)
        {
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
                aiService.startListening();
                Drawable mDrawable = getResources().getDrawable(R.drawable.ic_close);
                Drawable mutableDrawable = mDrawable.getConstantState().newDrawable();
                mutableDrawable.mutate().setColorFilter(getResources().getColor(R.color.colorDanger), PorterDuff.Mode.SRC_IN);
                aiSendRequest.setImageDrawable(mutableDrawable);
                inListeningMode = true;
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.you_have_to_give_mice_permission), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Handles the return from a screen opened with REQUEST_PERMISSION_SETTING.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PERMISSION_SETTING)
        {
            ActivityCompat.checkSelfPermission(getContext(), permissionsRequired[0]);
        }
    }

    /**
     * Called with the doctor picked from a "BookAptDocList" row. It saves the name to preferences,
     * sets the static doctorId, adds selected_doctor to the stored query reply and resends that
     * reply to the router for the doctor's services. A non-numeric id or a missing aiQueryResponse
     * throws, and the exception is only logged.
     */
    public void getDocDetail(String selectedDocId, String docName)
    {
        try
        {
            Log.d("Doctor Selected", selectedDocId);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(appConfigClass.docName, docName);
            editor.apply();
            AppConfigClass.doctorId = Integer.parseInt(selectedDocId);
            // Edits aiQueryResponse in place, so selected_doctor stays in it for any later resend.
            aiQueryResponse.getJSONObject("result").getJSONObject("parameters").put("selected_doctor", selectedDocId);
            getAiRequest(aiQueryResponse);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Posts one cancellation. The success message is added by whichever response arrives while pos
     * equals the array length, which happens after cancelAppt has sent the last id and before its
     * next tick resets pos. A failure shows a toast for that appointment only.
     */
    public void cancelAppointment(final JSONObject jsonRequestParamsObject, final int apptArrLength)
    {
        RequestQueue queue = AppImageRequest.getInstance(getContext()).getRequestQueue();
        String url = appConfigClass.cancelAppointment;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonRequestParamsObject,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {
                            Log.d("Appointment Cancel Detail Response", response.getString("response"));
                            // For two ids, pos reaches 2 right after the second request is sent. A
                            // response received before the next 3000 ms tick therefore adds the
                            // message.
                            if(apptArrLength == pos)
                            {
                                HashMap<String, String> chatDataHashMapError = new HashMap<String, String>();
                                chatDataHashMapError.put("ChatMessage", "Appointments have been cancelled successfully");
                                chatDataHashMapError.put("ChatTime", "");
                                chatDataHashMapError.put("Type", "Error");
                                chatData.add(chatDataHashMapError);
                                chatRoomListAdapter.notifyDataSetChanged();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.d("Doc Error.Response", error.toString());
                Toast.makeText(getContext(), getResources().getString(R.string.appointment_couldnot_cancel), Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                params.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return params;
            }
        };
        queue.add(req);
        // Sets a 0 ms initial timeout together with Volley's default retry count and backoff
        // multiplier.
        req.setRetryPolicy(new DefaultRetryPolicy(0,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }


    /**
     * Index of the next appointment to cancel. Timer ticks advance it, and cancelAppointment's
     * responses compare it against the array length.
     */
    int pos = 0;
    /**
     * Receives the stored apptIds string and cancels the appointments one at a time. The first
     * request goes 500 ms after the call and each later one 3000 ms after the previous. For
     * "[12,15]", id 12 is cancelled at 500 ms, id 15 at 3500 ms, and at 6500 ms the timer stops
     * and pos returns to 0.
     */
    public void cancelAppt(String jsonArray)
    {
        HashMap<String, String> chatDataHashMapError = new HashMap<String, String>();
        chatDataHashMapError.put("ChatMessage", "Please wait while we cancel your appointments..");
        chatDataHashMapError.put("ChatTime", "");
        chatDataHashMapError.put("Type", "Error");
        chatData.add(chatDataHashMapError);
        chatRoomListAdapter.notifyDataSetChanged();
        try
        {
            final JSONArray apptArr = new JSONArray(jsonArray);
            cancelApptTimer = new Timer();
            cancelApptTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Ticks that fire after the fragment has left its activity do nothing, and
                    // getActivity returning null there would otherwise throw.
                    if (getActivity() != null) {
                        // The work runs on the UI thread, so pos and chatData change on the same
                        // thread as the Volley callbacks.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try
                                {
                                    if(pos < apptArr.length())
                                    {
                                        JSONObject cancelParams = new JSONObject();
                                        cancelParams.put("appId", apptArr.getInt(pos));
                                        cancelParams.put("cancel", "5");
                                        cancelAppointment(cancelParams, apptArr.length());
                                        Log.d("Canceling Appt", "*********" + apptArr.getInt(pos));
                                        pos++;
                                    }
                                    else
                                    {
                                        cancelApptTimer.cancel();
                                        pos = 0;
                                    }
                                }
                                catch (Exception e)
                                {
                                    // A non-integer id, or any other failure, stops the whole run
                                    // and resets pos, so the remaining ids are not sent.
                                    e.printStackTrace();
                                    cancelApptTimer.cancel();
                                    pos = 0;
                                }
                            }
                        });
                    }
                }
            }, 500, 3000);
        }
        catch (Exception e)
        {
            // A string that is not a JSON array is only logged, after the "please wait" row has
            // already been added.
            e.printStackTrace();
        }
    }
}
