/*
 * Runs the patient side of one appointment's video call. onCreate reads AppointmentId and DocName
 * from the intent, wires End Call and calls getVideoSession, which GETs the session credentials
 * for that appointment. Its reply supplies the apiKey, sessionId and token used to build and
 * connect an OpenTok Session, with this activity as both its session and connection listener. The
 * callbacks shown only change the state text, from waiting to doctor joined to call ended.
 * mSession is null until the reply arrives, and End Call and onDestroy both disconnect it.
 */
package com.valvavio.patientfacingapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.opentok.android.Connection;
import com.opentok.android.Session;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The video consult of one appointment: gets the appointment's session from the server, joins
 * it, and shows the doctor's name and the state of the call until End Call.
 */
public class VideoActivity extends AppCompatActivity implements Session.SessionListener, Session.ConnectionListener {

    private AppConfigClass appConfigClass;
    private TextView docNameText, callStateText;
    private String appointmentId, docName;
    /**
     * Null until the session reply is handled, so both disconnect paths check it first.
     */
    private Session mSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        getSupportActionBar().setTitle(getResources().getString(R.string.video_slot_name));

        appConfigClass = new AppConfigClass();
        appointmentId = getIntent().getStringExtra("AppointmentId");
        docName = getIntent().getStringExtra("DocName");

        docNameText = (TextView) findViewById(R.id.videoDocNameTv);
        callStateText = (TextView) findViewById(R.id.videoCallStateTv);
        docNameText.setText(docName);
        callStateText.setText(getResources().getString(R.string.video_connecting));

        Button endCall = (Button) findViewById(R.id.videoEndCallBtn);
        endCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null when End Call is tapped before the reply arrives; finish still closes the
                // screen.
                if (mSession != null) {
                    mSession.disconnect();
                }
                finish();
            }
        });

        getVideoSession();
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen any way ends the call
        if (mSession != null) {
            // Disconnecting here also covers leaving through the back button or a system finish,
            // not only End Call.
            mSession.disconnect();
        }
        super.onDestroy();
    }

    private void getVideoSession() {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // The appointment id goes in the query string of a GET, so no request body is sent.
        String url = appConfigClass.getVideoSession + "?appointment_id=" + appointmentId;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // All session fields sit under "response"; a missing key throws into
                            // the catch, which shows the could-not-start text.
                            JSONObject sessionObj = response.getJSONObject("response");
                            // DocName is not sent from the appointment detail; the session reply
                            // names the doctor then.
                            if (docName == null || docName.isEmpty()) {
                                docName = sessionObj.optString("doc_name");
                                docNameText.setText(docName);
                            }
                            // If the user has already left, no session is built, so nothing stays
                            // connected after onDestroy has run; the doctor name above is still
                            // filled in.
                            if (isFinishing()) {
                                return;
                            }
                            mSession = new Session.Builder(VideoActivity.this, sessionObj.getString("apiKey"),
                                    sessionObj.getString("sessionId")).build();
                            // The listeners are set before connect, so onConnected and the
                            // connection callbacks are not missed.
                            mSession.setSessionListener(VideoActivity.this);
                            mSession.setConnectionListener(VideoActivity.this);
                            // Connecting is asynchronous; the state text changes when onConnected
                            // arrives.
                            mSession.connect(sessionObj.getString("token"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            callStateText.setText(getResources().getString(R.string.video_could_not_start));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Video Error.Response", error.toString());
                // A network or HTTP error leaves mSession null, so End Call only closes the
                // screen.
                callStateText.setText(getResources().getString(R.string.video_could_not_start));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    @Override
    public void onConnected(Session session) {
        // Connected but alone in the session, so the text tells the user to wait for the doctor.
        callStateText.setText(getResources().getString(R.string.video_waiting));
    }

    @Override
    public void onDisconnected(Session session) {
        callStateText.setText(getResources().getString(R.string.video_call_ended));
    }

    /**
     * Another connection in the appointment's session is the doctor joining.
     */
    @Override
    public void onConnectionCreated(Session session, Connection connection) {
        callStateText.setText(getResources().getString(R.string.video_doctor_joined));
    }

    @Override
    public void onConnectionDestroyed(Session session, Connection connection) {
        // Another connection leaving is shown as the call ending, but this session stays connected
        // until End Call or onDestroy.
        callStateText.setText(getResources().getString(R.string.video_call_ended));
    }
}
