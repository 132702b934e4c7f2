/*
 * Part of the backend stand-in (see StubServer): the chat with a doctor. Chats live in the state's
 * "chats" list (created by a chat booking); this serves a chat's history with its OpenTok session,
 * stores the patient's messages, and records the records shared into a chat.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public final class ChatApi {

    /** The OpenTok project key handed out with every chat session. */
    static final String API_KEY = "stub-opentok-key";

    private ChatApi() {
    }

    static void register(StubServer server) {
        final State state = server.state;

        // GET ?chat_id=&lang=: the messages oldest first, the doctor's name and the live session.
        server.route("api/getChatData", call -> {
            JSONObject patient = call.patient();
            JSONObject chat = ownChat(state, patient, call.param("chat_id", ""));
            JSONArray stored = chat.optJSONArray("messages");
            List<JSONObject> messages = new ArrayList<>();
            for (int i = 0; stored != null && i < stored.length(); i++) messages.add(stored.getJSONObject(i));
            // Stable sort: messages with the same time keep the order they were stored in.
            Collections.sort(messages, (a, b) -> a.optString("tstamp").compareTo(b.optString("tstamp")));
            JSONArray chatMsgs = new JSONArray();
            for (JSONObject m : messages) {
                chatMsgs.put(Json.obj("sender_id", m.getInt("sender_id"), "message", m.getString("message"),
                        "tstamp", m.getString("tstamp"), "read_by_recipient", m.optString("read_by_recipient", "0")));
            }
            JSONObject doctor = state.find("doctors", chat.optInt("doctor_id"));
            return Json.response(Json.obj(
                    "chatMsgs", chatMsgs,
                    "otherUser", Json.obj("fname", doctor == null ? "" : doctor.optString("fname")),
                    "token", "T1==" + UUID.randomUUID(),
                    "chatSession", chat.getString("session_id"),
                    "apiKey", API_KEY));
        });

        // POST {chat_id, recipient_id, message}: stores the patient's message in an active chat.
        server.route("api/sendChatMsg", call -> {
            JSONObject patient = call.patient();
            JSONObject body = call.json();
            JSONObject chat = ownChat(state, patient, body.optString("chat_id"));
            if ("past".equalsIgnoreCase(chat.optString("status"))) throw new ApiError(403, "this chat is closed");
            String message = body.optString("message", "");
            if (message.isEmpty()) throw new ApiError(400, "empty message");
            String recipient = body.optString("recipient_id", "");
            if (!recipient.isEmpty() && !recipient.equals(String.valueOf(chat.optInt("doctor_id")))) {
                throw new ApiError(400, "the recipient is not this chat's doctor");
            }
            JSONArray messages = chat.optJSONArray("messages");
            if (messages == null) {
                messages = new JSONArray();
                chat.put("messages", messages);
            }
            int id = 0;
            for (int i = 0; i < messages.length(); i++) id = Math.max(id, messages.getJSONObject(i).optInt("id"));
            messages.put(Json.obj("id", id + 1, "sender_id", patient.optInt("id"), "message", message,
                    "tstamp", now(), "read_by_recipient", "0"));
            return Json.response("sent");
        });

        // POST {record_id:[...], chat_id, shared_on, ...}: shares the patient's own records with the
        // chat's doctor.
        server.route("api/shareChatRecords", call -> {
            JSONObject patient = call.patient();
            JSONObject body = call.json();
            JSONObject chat = ownChat(state, patient, body.optString("chat_id"));
            JSONArray ids = body.optJSONArray("record_id");
            if (ids == null || ids.length() == 0) throw new ApiError(400, "no records to share");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject record = state.find("records", ids.optInt(i, Integer.MIN_VALUE));
                if (record == null || record.optInt("patient_id") != patient.optInt("id")) {
                    throw new ApiError(404, "no record " + ids.opt(i));
                }
            }
            String sharedOn = body.optString("shared_on", "");
            if (sharedOn.isEmpty()) sharedOn = now();
            int doctorId = chat.optInt("doctor_id");
            JSONArray shared = chat.optJSONArray("shared_records");
            if (shared == null) {
                shared = new JSONArray();
                chat.put("shared_records", shared);
            }
            for (int i = 0; i < ids.length(); i++) {
                int recordId = ids.getInt(i);
                JSONObject entry = null;
                for (int j = 0; j < shared.length(); j++) {
                    JSONObject s = shared.getJSONObject(j);
                    if (s.optInt("record_id") == recordId && s.optInt("doctor_id") == doctorId) entry = s;
                }
                if (entry == null) {
                    shared.put(Json.obj("record_id", recordId, "doctor_id", doctorId, "shared_on", sharedOn));
                } else {
                    entry.put("shared_on", sharedOn);
                }
            }
            return Json.response("success");
        });
    }

    /** The chat with this id if it is the patient's own; anything else is refused. */
    static JSONObject ownChat(State state, JSONObject patient, String chatId) throws ApiError {
        int id;
        try {
            id = Integer.parseInt(chatId.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "bad chat_id " + chatId);
        }
        JSONObject chat = state.find("chats", id);
        if (chat == null || chat.optInt("patient_id") != patient.optInt("id")) throw new ApiError(404, "no chat " + chatId);
        return chat;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
