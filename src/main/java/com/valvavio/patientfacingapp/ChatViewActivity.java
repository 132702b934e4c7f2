/*
 * Shows one chat conversation: it loads the history from the server, lets the patient post new
 * messages, and relays them live through an OpenTok session. onCreate wires the views and starts
 * getChatMessage, whose response fills the message list and, when it carries a token, builds and
 * connects the session. The send button echoes a message at once and hands it to sendMsg, which
 * posts it, removes it again on failure and signals it on success; onSignalReceived appends
 * messages from other connections. All of these paths feed msgListData and lastMessage, and back
 * or home returns lastMessage with chat_id as the result.
 */
package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.opentok.android.Connection;
import com.opentok.android.Session;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own OpenTok signal listener, but it is registered only after the session exists, so
 * signals arrive only once the history response has supplied a token.
 */
public class ChatViewActivity extends AppCompatActivity implements  Session.SignalListener {
    private ListView msgListView;
    private FloatingActionButton sendMsg,recordAction,addRecord,share,viewRecord;
    private EditText chatViewMsgBox;
    private AppConfigClass appConfigClass;
    /**
     * The adapter is given this same list, so each change must be followed by
     * notifyDataSetChanged. Each map uses the keys Type ("Self" or "Error"), ChatMessage and
     * ChatTime, and ChatRead on own messages only.
     */
    private ArrayList<HashMap<String,String>> msgListData;
    private ChatRoomListAdapter chatRoomListAdapter;
    private String chatId,chatName;
    private TextView emptyText;
    private RelativeLayout chatViewOptionLayout,addRecordLayout,shareLayout,viewRecordLayout,rootLayout,chatBottomLayout;
    //chat data
    private String docId;
    /**
     * Holds the newest message text seen by any path (history, send or received signal) and is
     * returned to the caller on leaving; it stays empty if the history has no messages and nothing
     * is sent.
     */
    private String lastMessage="";

    //OpenTok key, token, session id
    private String CHAT_TOKEN = "", CHAT_SESSION = "", API_KEY = "";
    /**
     * Stays null until a history response contains "token", so every caller checks it, except
     * onSignalReceived, which can only run after it is set.
     */
    private Session mSession;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_view);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        msgListView = (ListView)findViewById(R.id.chatViewMsgList);
        sendMsg = (FloatingActionButton)findViewById(R.id.chatViewSendMsg);

        chatViewMsgBox = (EditText)findViewById(R.id.chatViewMsgBox);
        chatViewOptionLayout = (RelativeLayout)findViewById(R.id.chatViewOptionLayout);
        addRecordLayout = (RelativeLayout)findViewById(R.id.chatViewAddOptionLayout);
        shareLayout = (RelativeLayout)findViewById(R.id.chatViewShareOptionLayout);
        viewRecordLayout = (RelativeLayout)findViewById(R.id.chatViewViewOptionLayout);

        addRecord = (FloatingActionButton)findViewById(R.id.chatViewAddFab);
        share = (FloatingActionButton)findViewById(R.id.chatViewShareFab);
        viewRecord = (FloatingActionButton)findViewById(R.id.chatViewViewFab);
        rootLayout = (RelativeLayout)findViewById(R.id.chatViewRootLayout);
        chatBottomLayout = (RelativeLayout)findViewById(R.id.chatViewBottomLayout);

        emptyText = (TextView)findViewById(R.id.chatViewEmptyText);
        appConfigClass = new AppConfigClass();
        msgListData = new ArrayList<>();
        // Starts empty; rows appear only after getChatMessage's asynchronous response or a local
        // send.
        chatRoomListAdapter= new ChatRoomListAdapter(ChatViewActivity.this,msgListData,null);
        msgListView.setAdapter(chatRoomListAdapter);

        // These extras are read once here; chatId and docId become the chat_id and recipient_id of
        // every outgoing message.
        chatId = getIntent().getStringExtra("ChatId");
        chatName = getIntent().getStringExtra("ChatName");
        docId = getIntent().getStringExtra("ChatDocId");
        String type = getIntent().getStringExtra("ChatType");

        getSupportActionBar().setTitle(chatName);

        // Stored in a static field, so the value outlives this screen instance; the add-record
        // click sets it again before opening RecordsActivity.
        AppConfigClass.chatId = chatId;
        recordAction = (FloatingActionButton)findViewById(R.id.chatViewRecordAction);

        // A "Past" chat hides the whole bottom bar, so neither the send button nor the options
        // button can be reached.
        if (type.equalsIgnoreCase("Past")){
            chatBottomLayout.setVisibility(View.GONE);
        }
        //change color for drawable resource
        Drawable addDrawable  = getResources().getDrawable(R.drawable.ic_add).getConstantState().newDrawable();
        addDrawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        addRecord.setImageDrawable(addDrawable);

        Drawable shareDrawable  = getResources().getDrawable(R.drawable.ic_share).getConstantState().newDrawable();
        shareDrawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        share.setImageDrawable(shareDrawable);

        Drawable viewDrawable = getResources().getDrawable(R.drawable.ic_info).getConstantState().newDrawable();
        viewDrawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        viewRecord.setImageDrawable(viewDrawable);

        Drawable sendDrawable = getResources().getDrawable(R.drawable.ic_send).getConstantState().newDrawable();
        sendDrawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        sendMsg.setImageDrawable(sendDrawable);

        Drawable recordDrawable = getResources().getDrawable(R.drawable.ic_menu_more).getConstantState().newDrawable();
        recordDrawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        recordAction.setImageDrawable(recordDrawable);

        // Fires the history request before the listeners are attached; its result arrives later,
        // on the response callback.
        getChatMessage();
        sendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only an exactly empty box is skipped; text made only of spaces is still
                    // sent.
                    if (!chatViewMsgBox.getText().toString().equals("")) {
                        JSONObject sendChatMsgObj = new JSONObject();
                        sendChatMsgObj.put("chat_id", chatId);
                        sendChatMsgObj.put("recipient_id", docId);
                        sendChatMsgObj.put("message", chatViewMsgBox.getText().toString());

                        // The message is echoed locally at once with ChatRead "0". A failed POST
                        // takes it out of the list again.
                        final HashMap<String, String> msgData = new HashMap<>();
                        msgData.put("Type", "Self");
                        msgData.put("ChatMessage", sendChatMsgObj.getString("message"));
                        // The local time is shown as two-digit day, short month name, two-digit
                        // year and 24-hour time, the same pattern the history rows are converted
                        // to.
                        DateFormat dateFormat = new SimpleDateFormat("dd MMM yy HH:mm");
                        Date date = new Date();
                        msgData.put("ChatTime", dateFormat.format(date));
                        msgData.put("ChatRead", "0");
                        msgListData.add(msgData);
                        Log.d("Message Obj", sendChatMsgObj.toString());
                        chatRoomListAdapter.notifyDataSetChanged();
                        lastMessage = chatViewMsgBox.getText().toString();
                        // Clearing must come after every read of the box above, or lastMessage
                        // would carry an empty string.
                        chatViewMsgBox.setText("");
                        chatViewMsgBox.setHint(getResources().getString(R.string.type_a_message));
                        // The same map instance is passed on so that the error callback can take
                        // this row out of the list.
                        sendMsg(sendChatMsgObj, msgData);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // Tapping anywhere on the root closes the options panel opened by recordAction.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatViewOptionLayout.setVisibility(View.GONE);
            }
        });

        addRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfigClass.chatId = chatId;
                Intent intent=new Intent(ChatViewActivity.this,RecordsActivity.class);
                // RecordAdd 1 and the caller name are passed as extras to RecordsActivity.
                intent.putExtra("RecordAdd",1);
                intent.putExtra("ActivityName","ChatViewActivity");
                startActivity(intent);
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(ChatViewActivity.this,ChatFunctionActivity.class);
                // Request code 1 is the only code onActivityResult handles, so the share result is
                // matched by it.
                startActivityForResult(intent,1);
            }
        });

        // Unlike add and share, this listener sits on the button rather than its surrounding
        // layout, and the intent carries no extras.
        viewRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(ChatViewActivity.this,RecordsActivity.class);
                startActivity(intent);
            }
        });

        recordAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the options panel between visible and gone.
                if(chatViewOptionLayout.getVisibility()==View.VISIBLE)
                    chatViewOptionLayout.setVisibility(View.GONE);
                else
                    chatViewOptionLayout.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The session is disconnected before the result is built, because finish follows
                // at once.
                if(mSession != null) {
                    mSession.disconnect();
                }
                Intent intent = new Intent();
                // The caller receives the last message text and the chat id so it can update its
                // own view of this chat.
                intent.putExtra("last_message", this.lastMessage);
                intent.putExtra("chat_id",this.chatId);
                setResult(RESULT_OK, intent);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Same steps as the home button: disconnect, return last_message and chat_id, then finish.
        if(mSession != null) {
            mSession.disconnect();
        }
        Intent intent = new Intent();
        intent.putExtra("last_message", this.lastMessage);
        intent.putExtra("chat_id",this.chatId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Leaving by any other way (a rotation, or the system closing the screen) must not keep
        // this screen's session connected.
        if(mSession != null) {
            mSession.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning screen closes the options panel first, whatever its result.
        chatViewOptionLayout.setVisibility(View.GONE);
        if(requestCode == 1) {
            if(resultCode == RESULT_OK){
                Bundle extras = data.getExtras();
                if (extras != null) {
                    try {
                        // share_data must be a JSON array string; a parse failure is caught and
                        // nothing is added.
                        JSONArray dataArray = new JSONArray(extras.getString("share_data"));
                        String shareDataStr = "Shared Data:\n";
                        // Each element goes on its own line under the header, e.g. ["a","b"] gives
                        // "Shared Data:\na\nb\n".
                        for(int i = 0; i < dataArray.length(); i++){
                            shareDataStr += dataArray.getString(i) + "\n";
                        }
                        HashMap<String, String> msgData = new HashMap<>();
                        msgData.put("Type","Self");
                        msgData.put("ChatMessage",shareDataStr);
                        DateFormat dateFormat = new SimpleDateFormat("dd MMM yy HH:mm");
                        Date date = new Date();
                        msgData.put("ChatTime",dateFormat.format(date));
                        msgData.put("ChatRead","0");
                        // Only the local list gains this entry; this method sends no request for
                        // it.
                        msgListData.add(msgData);
                        chatRoomListAdapter.notifyDataSetChanged();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            if (resultCode == RESULT_CANCELED) {
                System.out.println("RESULT CANCELLED");
            }
        }
    }

    //Load the chat history and connect to the OpenTok session
    private void getChatMessage(){
        RequestQueue queue = AppImageRequest.getInstance(getApplication()).getRequestQueue();
        LanguagePreGlobalValue languagePreGlobalValue=((LanguagePreGlobalValue)getApplicationContext());
        // The history URL carries the chat id and the app's chosen language code as query
        // parameters.
        String getChatRoomStr = appConfigClass.getChatData+"?chat_id="+chatId+"&lang="+languagePreGlobalValue.getLangPreCode();
        // The empty text is hidden while loading and shown again on any parse or network failure.
        emptyText.setVisibility(View.GONE);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, getChatRoomStr, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Chat data Response", response.toString());
                        try {

                            JSONObject responseObj = response.getJSONObject("response");
                            JSONArray chatMsgData = responseObj.getJSONArray("chatMsgs");
                            for (int i=0;i<chatMsgData.length();i++){
                                HashMap<String,String> msgData = new HashMap<>();
                                JSONObject chatObj = chatMsgData.getJSONObject(i);
                                // A message counts as the patient's own only when its numeric
                                // sender_id equals the static patientId; every other sender gets
                                // Type "Error".
                                if (chatObj.getInt("sender_id") == AppConfigClass.patientId) {
                                    msgData.put("Type", "Self");
                                    msgData.put("ChatMessage", chatObj.getString("message"));
                                    String dateStr = chatObj.getString("tstamp");
                                    // Server stamps such as "yyyy-MM-dd HH:mm:ss" are re-formatted
                                    // to the display pattern; an unparseable stamp jumps to the
                                    // catch, leaving the rows already added in the list.
                                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date date = dateFormat.parse(dateStr);

                                    DateFormat outFormat = new SimpleDateFormat("dd MMM yy HH:mm");
                                    msgData.put("ChatTime", outFormat.format(date));
                                    // Only the patient's own rows carry a read flag, taken from
                                    // read_by_recipient.
                                    msgData.put("ChatRead", chatObj.getString("read_by_recipient"));
                                    msgListData.add(msgData);
                                } else {
                                    msgData.put("Type", "Error");
                                    msgData.put("ChatMessage", chatObj.getString("message"));
                                    String dateStr = chatObj.getString("tstamp");
                                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date date = dateFormat.parse(dateStr);

                                    DateFormat outFormat = new SimpleDateFormat("dd MMM yy HH:mm");
                                    msgData.put("ChatTime", outFormat.format(date));
                                    msgListData.add(msgData);
                                }
                                // Overwritten each pass, so it ends as the last message in the
                                // array.
                                lastMessage = chatObj.getString("message");
                            }
                            chatRoomListAdapter.notifyDataSetChanged();

                            // The session is built only when the response has a token; chatSession
                            // and apiKey are then read as well.
                            if(responseObj.has("token")){
                                CHAT_TOKEN = responseObj.getString("token");
                                CHAT_SESSION = responseObj.getString("chatSession");
                                API_KEY = responseObj.getString("apiKey");
                                mSession = new Session.Builder(ChatViewActivity.this, API_KEY, CHAT_SESSION).build();
                                // The listener is set before connect so that no signal arriving
                                // after connection is missed.
                                mSession.setSignalListener(ChatViewActivity.this);
                                mSession.connect(CHAT_TOKEN);
                            }

                            //Get other user's name
                            JSONObject otherUserObj = responseObj.getJSONObject("otherUser");
                            String name = otherUserObj.getString("fname");
                            // The title from the intent extra is replaced by the other user's
                            // first name.
                            getSupportActionBar().setTitle(name);
                        }catch (Exception e){
                            e.printStackTrace();
                            emptyText.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Chat data Error.Response", error.toString());
                emptyText.setVisibility(View.VISIBLE);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type","application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);
                headers.put("Authorization","Bearer "+ AppConfigClass.loginToken);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);

    }

    private void sendMsg(final JSONObject sendChatMsgObj, final HashMap<String, String> msgData){
        // Each send goes through the app's one request queue.
        RequestQueue queue = AppImageRequest.getInstance(getApplication()).getRequestQueue();
        // The body is the JSON object built by the send button: chat_id, recipient_id and message.
        String sendChatMsgUrl = appConfigClass.sendChatMsg;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, sendChatMsgUrl, sendChatMsgObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Once the server has stored the message, it goes out as a signal, but only
                        // when a session was built from the history response.
                        Log.d("Send Msg Response", response.toString());
                        if (mSession != null) {
                            // The signal type "TextChat" is the one onSignalReceived accepts, and
                            // its data is the bare message text.
                            mSession.sendSignal("TextChat", sendChatMsgObj.optString("message"));
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Send Msg Error.Response", error.toString());
                // Takes back the row echoed by the send button and tells the user with a short
                // toast.
                msgListData.remove(msgData);
                chatRoomListAdapter.notifyDataSetChanged();
                Toast.makeText(ChatViewActivity.this, getResources().getString(R.string.chat_message_not_sent), Toast.LENGTH_SHORT).show();

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type","application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);
                headers.put("Authorization","Bearer "+ AppConfigClass.loginToken);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    @Override
    public void onSignalReceived(Session session, String type, String data, Connection connection) {
        // Compares the sender's connection with this session's own connection, so the signal this
        // device sends after a successful POST is not added a second time.
        boolean isReceivingData = !connection.equals(mSession.getConnection());
        Log.d("Remote Connection", isReceivingData + "");
        if(isReceivingData) {
            // Signals of any other type are ignored.
            if(type.equals("TextChat")) {
                Log.d("Received Data",data);
                HashMap<String,String> msgData = new HashMap<>();
                // Received rows are tagged like the other party's history rows and carry no
                // ChatRead key.
                msgData.put("Type","Error");
                msgData.put("ChatMessage",data);
                Date date = new Date();
                DateFormat dateFormat = new SimpleDateFormat("dd MMM yy HH:mm");
                msgData.put("ChatTime",dateFormat.format(date));
                // A received message also becomes the text returned to the caller on leaving.
                lastMessage = data;
                msgListData.add(msgData);
                chatRoomListAdapter.notifyDataSetChanged();
            }
        }
    }
}
