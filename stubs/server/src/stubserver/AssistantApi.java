/*
 * Part of the backend stand-in (see StubServer): the assistant. It stands in for two services:
 * the language-understanding agent the ai.api SDK and the app post queries to ("ai/query"), which
 * here is a set of plain keyword rules setting result.parameters.type, and the app's router
 * ("api/aiRouter"), which computes its answer from the state: records, doctors and their services
 * with free slots, prescriptions and medicine orders, today's appointments. Also the help text
 * and the medicine-order endpoint.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AssistantApi {

    private static final String STAMP = "yyyy-MM-dd HH:mm:ss";
    private static final String DAY = "dd-MM-yyyy";
    private static final Pattern DATE = Pattern.compile("(\\d{1,2})[-/.](\\d{1,2})[-/.](\\d{4})");
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

    private AssistantApi() {
    }

    static void register(StubServer server) {
        final State state = server.state;
        // The reading being saved, per agent session, kept between the turns of record_insert.
        final Map<String, JSONObject> pending = new HashMap<>();

        // The agent: the SDK's own request ({"query":["..."], sessionId also in the URL}) and the
        // app's ({"query":"...", "sessionId":...}) get the same reply for the same text.
        server.route("ai/query", call -> {
            JSONObject body = call.json();
            Object q = body.opt("query");
            String query = q instanceof JSONArray ? ((JSONArray) q).optString(0, "") : body.optString("query", "");
            // A query without a session id is answered under a blank id, so all such callers share
            // one pending reading, whereas Dialogflow v1 refuses a query that carries no
            // sessionId.
            String sessionId = body.optString("sessionId", call.param("sessionId", ""));
            return understand(state, pending, query, sessionId, body.optString("lang", "en"));
        });

        server.route("api/aiHelp", call -> Json.response(helpText(state, call.param("lang", "en"))));

        server.route("api/aiRouter", call -> {
            JSONObject body = call.json();
            JSONObject result = body.optJSONObject("result");
            JSONObject params = result == null ? null : result.optJSONObject("parameters");
            String type = params == null ? "" : params.optString("type", "");
            switch (type) {
                case "record_get":
                    return recordGet(state, call.patientId(), params);
                case "consult_create":
                    call.patientId();
                    return consult(state, params);
                case "record_insert":
                    // An unfinished reading is still a question for the patient: it goes back as
                    // it came, and the app shows its prompt.
                    return params.has("Proceed") ? saveReading(state, call.patientId(), params) : body;
                case "order_medicines":
                    return medicines(state, call.patientId());
                case "delay_intimation":
                    return delay(state, call.patientId(), params);
                default:
                    // Help and text the agent could not place need no patient: the app shows the
                    // agent's own answer.
                    return new JSONObject();
            }
        });

        server.route("api/orderMedicines", call -> {
            int patientId = call.patientId();
            JSONObject body = call.json();
            JSONObject record = state.find("records", body.optInt("record_id"));
            JSONObject address = state.find("addresses", body.optInt("address_id"));
            if (record == null || record.optInt("patient_id") != patientId) throw new ApiError(400, "no such prescription");
            if (address == null || address.optInt("patient_id") != patientId) throw new ApiError(400, "no such address");
            JSONArray orders = state.list("medicineOrders");
            int orderId = 0;
            for (int i = 0; i < orders.length(); i++) orderId = Math.max(orderId, orders.getJSONObject(i).optInt("order_id"));
            orderId++;
            orders.put(Json.obj("order_id", orderId, "patient_id", patientId, "record_id", record.optInt("id"),
                    "address_id", address.optInt("id"), "created_at", now(), "status", 0));
            return Json.response(Json.obj("order_id", orderId));
        });
    }

    // ---- the agent ---------------------------------------------------------------------------

    private static JSONObject understand(State state, Map<String, JSONObject> pending, String query,
                                         String sessionId, String lang) throws JSONException {
        String q = " " + query.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9.\\-/ ]", " ") + " ";
        String reading = readingOf(q);
        // A reading in progress stays in pending until it is finished or cancelled, or until
        // another request replaces it, however many turns pass. A Dialogflow context, by contrast,
        // lapses once its lifespan of turns is used up, even though the reply below reports a
        // lifespan of 2.
        JSONObject saving = pending.get(sessionId);
        if (saving != null) {
            if (has(q, "cancel", "no", "stop", "dont", "don t")) {
                pending.remove(sessionId);
                return reply(query, sessionId, lang, "cancel", new JSONObject(), "Okay, I have not saved it.");
            }
            boolean sameReading = reading != null && reading.equals(saving.getString("record"));
            if (sameReading || reading == null && !isRequest(q)) {
                boolean understood = merge(saving, q) || sameReading;
                return readingReply(pending, saving, query, sessionId, lang, understood ? "" : "Sorry, I did not get that. ");
            }
            pending.remove(sessionId);
        }

        if (has(q, "help", "what can you do")) {
            return reply(query, sessionId, lang, "help", new JSONObject(), helpText(state, lang).trim());
        }
        if (has(q, "late", "delay", "delayed")) {
            Matcher m = NUMBER.matcher(q);
            if (!m.find()) {
                return reply(query, sessionId, lang, "delay", new JSONObject(),
                        "How late will you be? For example, say: I will be late by 15 minutes.");
            }
            String unit = has(q, "hour", "hours", "hr", "hrs") ? "h" : "min";
            JSONObject params = Json.obj("type", "delay_intimation", "Delay", "late", "appointment", "",
                    "intimate", "", "appointments-type", "",
                    "duration", Json.obj("amount", (int) Double.parseDouble(m.group()), "unit", unit));
            return reply(query, sessionId, lang, "delay_intimation", params, "Let me look at today's appointments.");
        }
        String category = categoryOf(q);
        if (category != null && has(q, "show", "view", "see", "list")) {
            if (!q.contains("show") && appSavesIt(q)) {
                // The app sends such text to the saving turns, not to the router.
                return reply(query, sessionId, lang, "record_hint", new JSONObject(),
                        "To see your readings, say: show my " + categoryName(category).toLowerCase(Locale.ROOT) + ".");
            }
            JSONObject params = Json.obj("type", "record_get", "record", categoryName(category), "catid", category);
            return reply(query, sessionId, lang, "record_get", params,
                    "I found no " + categoryName(category).toLowerCase(Locale.ROOT) + " records.");
        }
        if (reading != null) {
            saving = Json.obj("record", reading, "catid", "weight".equals(reading) ? "1" : "3");
            merge(saving, q);
            pending.put(sessionId, saving);
            return readingReply(pending, saving, query, sessionId, lang, "");
        }
        if (has(q, "order", "orders", "medicine", "medicines", "pharmacy")) {
            return reply(query, sessionId, lang, "order_medicines", Json.obj("type", "order_medicines"),
                    "You have no earlier medicine order yet. To order, tap one of your prescriptions.");
        }
        if (has(q, "consult", "consultation", "doctor", "doctors", "appointment", "book")) {
            return reply(query, sessionId, lang, "consult_create", Json.obj("type", "consult_create"),
                    "Here are the services you can book.");
        }
        return reply(query, sessionId, lang, "input.unknown", new JSONObject(), state.data.getJSONObject("ai").getString("fallback"));
    }

    /** The next turn of saving a reading: ask for what is missing, or hand it on with Proceed. */
    private static JSONObject readingReply(Map<String, JSONObject> pending, JSONObject saving, String query,
                                           String sessionId, String lang, String prefix) throws JSONException {
        boolean weight = "weight".equals(saving.getString("record"));
        JSONObject params = new JSONObject(saving.toString());
        params.put("type", "record_insert");
        params.put("unit", weight ? "kg" : "mg/dL");
        String ask;
        if (!saving.has("value")) {
            ask = weight ? "What is your weight in kg?" : "What was your blood glucose reading in mg/dL?";
        } else if (!weight && !saving.has("reading")) {
            ask = "Was it taken fasting, after lunch or after dinner?";
        } else if (!saving.has("date")) {
            ask = "When was it measured? Say today, yesterday or a date like "
                    + new SimpleDateFormat(DAY, Locale.US).format(new Date()) + ".";
        } else {
            pending.remove(sessionId);
            params.put("Proceed", "yes");
            return reply(query, sessionId, lang, "record_insert", params, "Saving your " + describe(params) + ".");
        }
        JSONArray contexts = Json.arr(Json.obj("name", "record_insert", "lifespan", 2, "parameters", new JSONObject(saving.toString())));
        String speech = prefix + ask + (prefix.isEmpty() ? "" : " Say cancel to stop.");
        return withContexts(reply(query, sessionId, lang, "record_insert", params, speech), contexts);
    }

    private static JSONObject withContexts(JSONObject reply, JSONArray contexts) throws JSONException {
        reply.getJSONObject("result").put("contexts", contexts);
        return reply;
    }

    /** Takes the value, the reading time and the date found in the text; true when any was found. */
    private static boolean merge(JSONObject saving, String q) throws JSONException {
        boolean found = false;
        String rest = q;
        Matcher d = DATE.matcher(q);
        Calendar day = Calendar.getInstance();
        if (d.find()) {
            day.set(Integer.parseInt(d.group(3)), Integer.parseInt(d.group(2)) - 1, Integer.parseInt(d.group(1)));
            saving.put("date", new SimpleDateFormat(DAY, Locale.US).format(day.getTime()));
            rest = q.substring(0, d.start()) + " " + q.substring(d.end());
            found = true;
        } else if (has(q, "today", "yesterday")) {
            if (has(q, "yesterday")) day.add(Calendar.DAY_OF_MONTH, -1);
            saving.put("date", new SimpleDateFormat(DAY, Locale.US).format(day.getTime()));
            found = true;
        }
        Matcher m = NUMBER.matcher(rest);
        if (m.find()) {
            saving.put("value", m.group());
            found = true;
        }
        if (!"weight".equals(saving.getString("record"))) {
            String reading = q.contains("fasting") ? "Fasting" : q.contains("lunch") ? "After Lunch" : q.contains("dinner") ? "After Dinner" : null;
            if (reading != null) {
                saving.put("reading", reading);
                found = true;
            }
        }
        return found;
    }

    /**
     * An AIResponse as the SDK reads it (Dialogflow v1). The query comes back in lower case, as the
     * rules matched it; the app tests that text for its routing words.
     */
    private static JSONObject reply(String query, String sessionId, String lang, String action,
                                    JSONObject params, String speech) throws JSONException {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Every reply claims a score of 1.0 and actionIncomplete false, even while a reading is
        // still missing its value, time or date. Dialogflow instead gives a match confidence
        // between 0 and 1 and sets actionIncomplete while required parameters of the matched
        // intent are still unfilled.
        JSONObject result = Json.obj("source", "agent", "resolvedQuery", query.toLowerCase(Locale.ROOT), "action", action,
                "actionIncomplete", false, "score", 1.0, "parameters", params, "contexts", new JSONArray(),
                "metadata", Json.obj("intentName", action), "fulfillment", Json.obj("speech", speech));
        return Json.obj("id", UUID.randomUUID().toString(), "timestamp", iso.format(new Date()), "lang", lang,
                "result", result, "status", Json.obj("code", 200, "errorType", "success"), "sessionId", sessionId);
    }

    private static String helpText(State state, String lang) throws JSONException {
        JSONObject help = state.data.getJSONObject("ai").getJSONObject("help");
        return help.optString(lang, help.getString("en"));
    }

    private static boolean has(String q, String... words) {
        for (String w : words) if (q.contains(" " + w + " ")) return true;
        return false;
    }

    /** "weight" or "glucose" when the text names a reading the assistant can save. */
    private static String readingOf(String q) {
        if (q.contains("weight")) return "weight";
        if (q.contains("glucose") || q.contains("sugar") || q.contains("fasting") || q.contains("lunch") || q.contains("dinner")) return "glucose";
        return null;
    }

    /** The words AssistanceTabActivity sends straight to the saving turns when "show" is absent. */
    private static boolean appSavesIt(String q) {
        return q.contains("glucose") || q.contains("fasting") || q.contains("lunch") || q.contains("dinner") || q.contains("weight");
    }

    private static boolean isRequest(String q) {
        return categoryOf(q) != null || has(q, "help", "show", "view", "late", "delay", "order", "medicine",
                "medicines", "consult", "doctor", "appointment", "book");
    }

    private static String categoryOf(String q) {
        if (q.contains("weight")) return "1";
        if (q.contains("glucose") || q.contains("sugar") || q.contains("fasting")) return "3";
        if (q.contains("prescription")) return "21";
        if (q.contains("bmi")) return "48";
        if (q.contains("bmr")) return "49";
        if (q.contains("immuni") || q.contains("vaccin")) return "2";
        if (q.contains("procedure")) return "4";
        if (q.contains("investigation")) return "5";
        if (q.contains("problem")) return "14";
        return null;
    }

    private static String categoryName(String catId) {
        switch (catId) {
            case "1": return "Weight";
            case "3": return "Blood Glucose";
            case "21": return "Prescription";
            case "48": return "BMI";
            case "49": return "BMR";
            case "2": return "Immunization";
            case "4": return "Procedure";
            case "5": return "Investigation";
            default: return "Problem";
        }
    }

    private static String describe(JSONObject p) {
        boolean weight = "weight".equals(p.optString("record"));
        return (weight ? "weight of " : p.optString("reading").toLowerCase(Locale.ROOT) + " blood glucose of ")
                + p.optString("value") + " " + (weight ? "kg" : "mg/dL") + " for " + p.optString("date");
    }

    // ---- the router --------------------------------------------------------------------------

    private static JSONObject recordGet(State state, int patientId, JSONObject params) throws JSONException, ApiError {
        JSONObject cat = RecordApi.category(state, params.optString("catid"));
        if (cat == null) throw new ApiError(404, "no record category " + params.optString("catid"));
        JSONArray records = new JSONArray();
        for (JSONObject r : RecordApi.records(state, patientId, -1, cat.getString("id"))) records.put(RecordApi.row(state, r));
        JSONObject speech = Json.obj("patient_view_pref", RecordApi.viewPref(cat));
        // With no records the list is left out, so the app shows the agent's "no records" answer.
        if (records.length() > 0) speech.put("records", records);
        return Json.obj("speech", speech);
    }

    private static JSONObject consult(State state, JSONObject params) throws JSONException, ApiError {
        JSONArray doctors = state.list("doctors");
        String selected = params.optString("selected_doctor", "");
        if (selected.isEmpty() && doctors.length() > 1) {
            JSONArray data = new JSONArray();
            for (int i = 0; i < doctors.length(); i++) {
                JSONObject d = doctors.getJSONObject(i);
                JSONArray specs = new JSONArray();
                JSONArray names = d.optJSONArray("specializations");
                for (int j = 0; names != null && j < names.length(); j++) specs.put(Json.obj("specialization", names.getString(j)));
                data.put(Json.obj("doctor_id", d.getInt("id"), "user", Json.obj("fname", d.getString("fname"), "specializations", specs)));
            }
            return Json.obj("speech", Json.obj("dr_count", doctors.length(), "data", data));
        }
        JSONObject doctor = selected.isEmpty() ? doctors.optJSONObject(0) : state.find("doctors", Integer.parseInt(selected.trim()));
        if (doctor == null) throw new ApiError(404, "no such doctor");
        JSONArray data = new JSONArray();
        JSONObject video = doctor.optJSONObject("video");
        if (video != null) {
            Calendar from = Calendar.getInstance();
            from.add(Calendar.MINUTE, video.optInt("advance_notice_in_mins"));
            data.put(bookable(state, video, "Video", from));
        }
        JSONObject chat = doctor.optJSONObject("chat");
        if (chat != null) {
            data.put(service(chat, "Chat", 0).put("desc", chat.optString("desc")));
        }
        JSONObject instant = doctor.optJSONObject("instant");
        if (instant != null) {
            data.put(service(instant, "Instant Video", instant.optInt("mins_per_use")));
        }
        JSONArray clinics = doctor.optJSONArray("clinics");
        for (int i = 0; clinics != null && i < clinics.length(); i++) {
            data.put(bookable(state, clinics.getJSONObject(i), "Clinic", Calendar.getInstance()));
        }
        return Json.obj("speech", Json.obj("dr_count", 1, "data", data));
    }

    private static JSONObject service(JSONObject s, String name, int minsPerUse) throws JSONException {
        return Json.obj("id", s.getInt("product_id"), "dr_service_id", s.getInt("service_id"), "name", name,
                "price", s.getInt("price"), "mins_per_use", minsPerUse, "status", "1");
    }

    /** A video or clinic service with its free slots (left out when there are none). */
    private static JSONObject bookable(State state, JSONObject s, String name, Calendar from) throws JSONException {
        String saasId = s.optString("saas_id");
        int minutes = 0;
        JSONArray schedules = state.list("schedules");
        for (int i = 0; i < schedules.length(); i++) {
            if (saasId.equals(schedules.getJSONObject(i).optString("saas_id"))) minutes = schedules.getJSONObject(i).optInt("minutes");
        }
        JSONObject row = service(s, name, minutes);
        JSONArray slots = BookingApi.freeSlots(state, saasId, from);
        if (slots.length() > 0) row.put("slots", Json.obj("slots", slots));
        return row;
    }

    private static JSONObject saveReading(State state, int patientId, JSONObject params) throws JSONException {
        boolean weight = "1".equals(params.optString("catid"));
        JSONObject metadata = weight
                ? Json.obj("1", params.optString("value"), "2", params.optString("date"))
                : Json.obj("5", params.optString("value"), "6", params.optString("reading"), "7", params.optString("date"));
        RecordApi.addRecord(state, patientId, weight ? "1" : "3", metadata, "");
        String text = describe(params);
        return Json.obj("speech", "Your " + text + " has been saved.");
    }

    private static JSONObject medicines(State state, int patientId) throws JSONException {
        JSONArray records = new JSONArray();
        for (JSONObject r : RecordApi.records(state, patientId, -1, "21")) {
            JSONObject doctor = state.find("doctors", r.optInt("doctor_id"));
            records.put(RecordApi.row(state, r).put("doctor", doctor == null ? "" : doctor.optString("fname")));
        }
        JSONObject speech = Json.obj("prescriptions", Json.obj("patient_view_pref", Json.obj(
                "primary_key", "220", "primary_field", "Date", "secondary_key", "doctor", "secondary_field", "Doctor"),
                "records", records));
        JSONObject home = null;
        JSONArray addresses = state.list("addresses");
        for (int i = 0; i < addresses.length() && home == null; i++) {
            if (addresses.getJSONObject(i).optInt("patient_id") == patientId) home = addresses.getJSONObject(i);
        }
        // Without an address or an earlier order those parts are left out; the app then ends the
        // list with the agent's own answer.
        if (home != null) speech.put("all_address", address(home).put("id", home.getInt("id")));
        JSONObject last = null;
        JSONArray orders = state.list("medicineOrders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            if (o.optInt("patient_id") == patientId && (last == null || o.optInt("order_id") > last.optInt("order_id"))) last = o;
        }
        if (last != null) {
            speech.put("order", Json.obj("order_id", last.getInt("order_id"), "created_at", last.getString("created_at"),
                    "status", last.getInt("status"), "record_id", last.getInt("record_id"), "address_id", last.getInt("address_id")));
            JSONObject where = state.find("addresses", last.getInt("address_id"));
            if (where != null) speech.put("address", address(where));
        }
        return Json.obj("speech", speech);
    }

    private static JSONObject address(JSONObject a) {
        return Json.obj("address", a.optString("address"), "user_address",
                Json.obj("contact_person", a.optString("contact_person"), "contact_phone", a.optString("contact_phone")));
    }

    private static JSONObject delay(State state, int patientId, JSONObject params) throws JSONException {
        JSONObject duration = params.optJSONObject("duration");
        int amount = duration == null ? 0 : duration.optInt("amount");
        String unit = duration == null ? "min" : duration.optString("unit", "min");
        String late = amount + ("h".equals(unit) ? (amount == 1 ? " hour" : " hours") : (amount == 1 ? " minute" : " minutes"));
        String nowText = now();
        String today = nowText.substring(0, 10);
        List<JSONObject> todays = new ArrayList<>();
        JSONArray appts = state.list("appointments");
        for (int i = 0; i < appts.length(); i++) {
            JSONObject a = appts.getJSONObject(i);
            String start = a.optString("start");
            if (a.optInt("patient_id") == patientId && a.optInt("status") == 1 && start.startsWith(today) && start.compareTo(nowText) > 0) {
                todays.add(a);
            }
        }
        todays.sort((a, b) -> a.optString("start").compareTo(b.optString("start")));
        JSONArray ids = new JSONArray();
        StringBuilder list = new StringBuilder();
        List<String> doctorNames = new ArrayList<>();
        for (JSONObject a : todays) {
            ids.put(a.getInt("id"));
            JSONObject doctor = state.find("doctors", a.optInt("doctor_id"));
            String name = doctor == null ? "your doctor" : doctor.optString("fname");
            if (!doctorNames.contains(name)) doctorNames.add(name);
            list.append("\n").append(modeName(a.optInt("mode"))).append(" with ").append(name)
                    .append(" at ").append(a.optString("start").substring(11, 16));
        }
        if ("inform".equals(params.optString("intimate"))) {
            if (todays.isEmpty()) return Json.obj("speech", "You have no more appointments today, so nobody needs to be told.");
            state.list("delayNotices").put(Json.obj("id", state.nextId("delayNotices"), "patient_id", patientId,
                    "appointment_ids", ids, "delay", amount, "unit", unit, "created_at", nowText));
            return Json.obj("speech", "We have told " + String.join(", ", doctorNames) + " that you will be " + late + " late.");
        }
        if (todays.isEmpty()) {
            return Json.obj("speech", Json.obj("desp", "You have no more appointments today.", "status", "1",
                    "apptIds", ids, "delay", String.valueOf(amount), "unit", unit));
        }
        return Json.obj("speech", Json.obj("desp", "You will be " + late + " late for today's appointments:" + list
                        + "\nShall we inform the doctor, or cancel these appointments?", "status", "0",
                "apptIds", ids, "delay", String.valueOf(amount), "unit", unit));
    }

    private static String modeName(int mode) {
        switch (mode) {
            case 1: return "Video consult";
            case 2: return "Chat consult";
            case 3: return "Clinic visit";
            default: return "Instant video consult";
        }
    }

    private static String now() {
        return new SimpleDateFormat(STAMP, Locale.US).format(new Date());
    }
}
