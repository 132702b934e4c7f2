/*
 * Part of the backend stand-in (see StubServer): the endpoints of one area of the app, doctors
 * and booking. The doctor list and profile, free slots and rules are computed from the seed keys
 * "doctors", "schedules" and "rules"; a booking adds to "appointments" (and "chats" for a chat
 * consult), which later slot, appointment and chat replies read.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

public final class BookingApi {

    /** The video service's api key handed out with every session. */
    static final String API_KEY = "stub-opentok-key";

    private static final String STAMP = "yyyy-MM-dd HH:mm:ss";

    private BookingApi() {
    }

    static void register(StubServer server) {
        final State state = server.state;

        // The clinic's doctors as the doctor list shows them; a price is null when the service
        // is not offered.
        server.route("api/checkDoc", call -> {
            JSONArray doctors = new JSONArray();
            JSONArray all = state.list("doctors");
            for (int i = 0; i < all.length(); i++) {
                JSONObject doc = all.getJSONObject(i);
                JSONArray clinics = doc.optJSONArray("clinics");
                doctors.put(Json.obj("id", doc.getInt("id"),
                        "fname", doc.getString("fname"),
                        "specializations", doc.optJSONArray("specializations"),
                        "chat_price", price(doc.optJSONObject("chat")),
                        "video_price", price(doc.optJSONObject("video")),
                        "clinic_price", clinics == null || clinics.length() == 0 ? null : price(clinics.getJSONObject(0)),
                        "image", state.url(doc.optString("image"))));
            }
            return Json.response(Json.obj("doctors", doctors));
        });

        // One doctor's profile, services and schedules; an unknown id gives an empty user list.
        server.route("api/getDocDetail", call -> {
            JSONObject doc = doctor(state, call.param("id", ""));
            if (doc == null) return Json.response(Json.obj("user", new JSONArray(), "service", new JSONArray()));
            JSONObject user = Json.obj("id", doc.getInt("id"), "fname", doc.getString("fname"),
                    "phone", doc.optString("phone"), "gender", doc.optInt("gender"),
                    "email", doc.optString("email"), "exp", doc.optString("exp"),
                    "image_v2", state.url(doc.optString("image")),
                    "languages", wrap(doc.optJSONArray("languages"), "language"),
                    "qualifications", wrap(doc.optJSONArray("qualifications"), "qualification"),
                    "focuses", wrap(doc.optJSONArray("focuses"), "focus"),
                    "specializations", wrap(doc.optJSONArray("specializations"), "specialization"));
            JSONObject reply = Json.obj("user", Json.arr(user));
            JSONArray service = new JSONArray();
            JSONObject video = doc.optJSONObject("video");
            JSONObject chat = doc.optJSONObject("chat");
            JSONObject instant = doc.optJSONObject("instant");
            JSONArray clinics = doc.optJSONArray("clinics");
            reply.put("video_product", "");
            reply.put("chat_product", "");
            reply.put("inst_video", "");
            if (video != null) {
                service.put(1);
                reply.put("video_product", Json.obj("id", video.getInt("product_id"),
                        "dr_service_id", video.getInt("service_id"), "interfacePrice", price(video)));
                reply.put("videoSch", Json.arr(Json.obj("advance_notice_in_mins", video.optInt("advance_notice_in_mins"),
                        "internal_supersaas_id", video.getString("saas_id"))));
            }
            if (chat != null) {
                service.put(2);
                reply.put("chat_product", Json.obj("id", chat.getInt("product_id"),
                        "dr_service_id", chat.getInt("service_id"), "interfacePrice", price(chat),
                        "desc", chat.optString("desc")));
            }
            if (instant != null) {
                reply.put("inst_video", Json.obj("id", instant.getInt("product_id"),
                        "interfacePrice", price(instant), "mins_per_use", instant.optInt("mins_per_use")));
            }
            JSONArray products = new JSONArray();
            JSONArray schedules = new JSONArray();
            if (clinics != null && clinics.length() > 0) {
                service.put(3);
                for (int i = 0; i < clinics.length(); i++) {
                    JSONObject clinic = clinics.getJSONObject(i);
                    products.put(Json.obj("id", clinic.getInt("product_id"),
                            "dr_service_id", clinic.getInt("service_id"), "name", clinic.optString("name", "Clinic"),
                            "interfacePrice", price(clinic),
                            "prod_service", Json.obj("address", clinic.optString("address"))));
                    schedules.put(Json.obj("internal_supersaas_id", clinic.getString("saas_id")));
                }
            }
            reply.put("clinic_products", products);
            reply.put("clinicSch", schedules);
            reply.put("service", service);
            return Json.response(reply);
        });

        // The free slots of the first day on or after "from" that has any.
        server.route("api/getFreeSlots", call -> {
            Calendar from = Calendar.getInstance();
            try {
                from.setTime(new SimpleDateFormat(STAMP).parse(call.param("from", "")));
            } catch (ParseException e) {
                throw new ApiError(400, "from must be yyyy-MM-dd HH:mm:ss");
            }
            JSONArray day = freeSlots(state, call.param("id", ""), from);
            return Json.response(Json.obj("slots", day.length() == 0 ? new JSONArray() : Json.arr(day)));
        });

        // One rule text of a service kind, with its deduction policy.
        server.route("api/getRules", call -> {
            int mode = number(call.param("mode", ""));
            int type = number(call.param("rule_type", ""));
            JSONArray rules = state.list("rules");
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                if (rule.optInt("mode") == mode && rule.optInt("rule_type") == type) {
                    return Json.response(Json.obj("0", Json.obj("rule_description", rule.optString("rule_description")),
                            "canclePolicy", rule.optJSONArray("canclePolicy") == null ? new JSONArray() : rule.getJSONArray("canclePolicy")));
                }
            }
            throw new ApiError(404, "no rule for mode " + mode + " and type " + type);
        });

        // Books a product for the signed-in patient. Body: {product_id, service_id, saas_id,
        // start, finish} with times as yyyy-MM-dd HH:mm:ss (video and clinic only).
        server.route("api/bookAppointment", call -> {
            int patientId = call.patientId();
            JSONObject body = call.json();
            int productId = number(body.optString("product_id"));
            JSONObject doc = null;
            JSONObject product = null;
            int mode = 0;
            JSONArray all = state.list("doctors");
            for (int i = 0; i < all.length() && product == null; i++) {
                doc = all.getJSONObject(i);
                String[] kinds = {"video", "chat", "instant"};
                for (int k = 0; k < kinds.length; k++) {
                    JSONObject p = doc.optJSONObject(kinds[k]);
                    if (p != null && p.optInt("product_id") == productId) {
                        product = p;
                        mode = k == 0 ? 1 : k == 1 ? 2 : 4;
                    }
                }
                JSONArray clinics = doc.optJSONArray("clinics");
                for (int c = 0; clinics != null && c < clinics.length(); c++) {
                    if (clinics.getJSONObject(c).optInt("product_id") == productId) {
                        product = clinics.getJSONObject(c);
                        mode = 3;
                    }
                }
            }
            if (product == null) throw new ApiError(404, "no product " + body.optString("product_id"));

            SimpleDateFormat stamp = new SimpleDateFormat(STAMP);
            Calendar now = Calendar.getInstance();
            String start;
            String finish;
            String saasId = "";
            if (mode == 1 || mode == 3) {
                saasId = body.optString("saas_id");
                if (saasId.isEmpty()) saasId = product.getString("saas_id");
                Calendar at = Calendar.getInstance();
                try {
                    at.setTime(stamp.parse(body.optString("start")));
                } catch (ParseException e) {
                    throw new ApiError(400, "start must be yyyy-MM-dd HH:mm:ss");
                }
                start = stamp.format(at.getTime());
                finish = null;
                JSONArray free = freeSlots(state, saasId, at);
                for (int i = 0; i < free.length(); i++) {
                    if (free.getJSONObject(i).getString("start").equals(start)) finish = free.getJSONObject(i).getString("finish");
                }
                if (finish == null) throw new ApiError(409, "this slot is no longer free");
            } else {
                start = stamp.format(now.getTime());
                Calendar end = (Calendar) now.clone();
                if (mode == 4) {
                    Calendar recent = (Calendar) now.clone();
                    recent.add(Calendar.MINUTE, -5);
                    String since = stamp.format(recent.getTime());
                    JSONArray appts = state.list("appointments");
                    for (int i = 0; i < appts.length(); i++) {
                        JSONObject a = appts.getJSONObject(i);
                        if (a.optInt("patient_id") == patientId && a.optInt("mode") == 4 && a.optString("start").compareTo(since) >= 0) {
                            throw new ApiError(429, "an instant consult was booked less than five minutes ago");
                        }
                    }
                    end.add(Calendar.MINUTE, product.optInt("mins_per_use"));
                } else {
                    // A chat stays open for a day.
                    end.add(Calendar.HOUR_OF_DAY, 24);
                }
                finish = stamp.format(end.getTime());
            }

            int apptId = state.nextId("appointments");
            state.list("appointments").put(Json.obj("id", apptId, "patient_id", patientId, "doctor_id", doc.getInt("id"),
                    "mode", mode, "product_id", productId, "service_id", product.optInt("service_id"), "saas_id", saasId,
                    "start", start, "finish", finish, "status", 1, "cancelled_by", 0, "appt_type", 0,
                    "appt_type_text", "", "price", product.optInt("price")));
            JSONObject reply = Json.obj("appointment_id", apptId, "doctor_id", doc.getInt("id"), "doc_name", doc.getString("fname"));
            if (mode == 2) {
                int chatId = state.nextId("chats");
                state.list("chats").put(Json.obj("id", chatId, "appointment_id", apptId, "patient_id", patientId,
                        "doctor_id", doc.getInt("id"), "status", "active", "session_id", "chat-" + chatId,
                        "messages", new JSONArray(), "shared_records", new JSONArray()));
                reply.put("chat_id", chatId);
            }
            return Json.response(reply);
        });

        // Video credentials for one of the signed-in patient's appointments.
        server.route("api/getVideoSession", call -> {
            int patientId = call.patientId();
            JSONObject appt = state.find("appointments", number(call.param("appointment_id", "")));
            if (appt == null || appt.optInt("patient_id") != patientId) throw new ApiError(404, "no such appointment");
            JSONObject doc = doctor(state, appt.optString("doctor_id"));
            return Json.response(Json.obj("apiKey", API_KEY, "sessionId", "appt-" + appt.getInt("id"),
                    "token", UUID.randomUUID().toString(), "doc_name", doc == null ? "" : doc.getString("fname")));
        });
    }

    /**
     * The free slots ({start, finish, sdate}) of schedule saasId on the first day on or after
     * from that has any, counting only slots starting at or after from and not overlapping a
     * booked appointment of that schedule; empty when none in 30 days.
     */
    public static JSONArray freeSlots(State state, String saasId, Calendar from) {
        JSONArray slots = new JSONArray();
        try {
            JSONObject schedule = null;
            JSONArray schedules = state.list("schedules");
            for (int i = 0; i < schedules.length(); i++) {
                if (schedules.getJSONObject(i).optString("saas_id").equals(saasId)) schedule = schedules.getJSONObject(i);
            }
            if (schedule == null) return slots;
            SimpleDateFormat stamp = new SimpleDateFormat(STAMP);
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
            String[] open = schedule.getString("start").split(":");
            String[] close = schedule.getString("end").split(":");
            int minutes = schedule.getInt("minutes");
            JSONArray weekdays = schedule.getJSONArray("weekdays");
            JSONArray appts = state.list("appointments");
            Calendar day = (Calendar) from.clone();
            for (int d = 0; d < 30 && slots.length() == 0; d++, day.add(Calendar.DATE, 1)) {
                boolean works = false;
                for (int w = 0; w < weekdays.length(); w++) {
                    if (weekdays.getInt(w) == day.get(Calendar.DAY_OF_WEEK) - 1) works = true;
                }
                if (!works) continue;
                Calendar slot = (Calendar) day.clone();
                slot.set(Calendar.HOUR_OF_DAY, Integer.parseInt(open[0]));
                slot.set(Calendar.MINUTE, Integer.parseInt(open[1]));
                slot.set(Calendar.SECOND, 0);
                slot.set(Calendar.MILLISECOND, 0);
                Calendar end = (Calendar) slot.clone();
                end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(close[0]));
                end.set(Calendar.MINUTE, Integer.parseInt(close[1]));
                while (true) {
                    Calendar next = (Calendar) slot.clone();
                    next.add(Calendar.MINUTE, minutes);
                    if (next.after(end)) break;
                    String start = stamp.format(slot.getTime());
                    String finish = stamp.format(next.getTime());
                    boolean taken = false;
                    for (int a = 0; a < appts.length(); a++) {
                        JSONObject appt = appts.getJSONObject(a);
                        if (appt.optInt("status") == 1 && saasId.equals(appt.optString("saas_id"))
                                && appt.optString("start").compareTo(finish) < 0 && appt.optString("finish").compareTo(start) > 0) {
                            taken = true;
                        }
                    }
                    if (!slot.before(from) && !taken) {
                        slots.put(Json.obj("start", start, "finish", finish, "sdate", dayFormat.format(slot.getTime())));
                    }
                    slot = next;
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("schedule of " + saasId + " is malformed", e);
        }
        return slots;
    }

    private static JSONObject doctor(State state, String id) {
        try {
            return state.find("doctors", Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object price(JSONObject service) {
        return service == null ? null : service.opt("price");
    }

    /** ["a", "b"] as [{key: "a"}, {key: "b"}]. */
    private static JSONArray wrap(JSONArray values, String key) {
        JSONArray list = new JSONArray();
        for (int i = 0; values != null && i < values.length(); i++) list.put(Json.obj(key, values.opt(i)));
        return list;
    }

    private static int number(String text) throws ApiError {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "not a number: " + text);
        }
    }
}
