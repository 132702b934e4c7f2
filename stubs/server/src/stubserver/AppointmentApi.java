/*
 * Part of the backend stand-in (see StubServer): the patient's appointments (My Appointments):
 * the list, cancelling and rescheduling, computed from the "appointments" and "doctors" state.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class AppointmentApi {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private AppointmentApi() {
    }

    static void register(StubServer server) {
        State state = server.state;

        // GET ?duration=All|Today|Week|Month&mode=All|Video|Clinic&search=&page=&per_page=
        // &type=active|past&appt_type=0|All|1..4&id=&lang=
        server.route("api/getAppointmentList", call -> {
            int patientId = call.patientId();
            boolean active = !"past".equals(call.param("type", "active"));
            String duration = call.param("duration", "All");
            String mode = call.param("mode", "All");
            String search = call.param("search", "").trim().toLowerCase(Locale.ROOT);
            String apptType = call.param("appt_type", "0");
            int page = Math.max(1, parseInt(call.param("page", "1"), 1));
            int perPage = Math.max(1, parseInt(call.param("per_page", "10"), 10));
            Date now = new Date();

            List<JSONObject> found = new ArrayList<>();
            JSONArray all = state.list("appointments");
            for (int i = 0; i < all.length(); i++) {
                JSONObject appt = all.getJSONObject(i);
                int apptMode = listMode(appt);
                if (appt.optInt("patient_id") != patientId || apptMode == 0) continue;
                if (isActive(appt, now) != active) continue;
                if (mode.equals("Video") && apptMode != 1 || mode.equals("Clinic") && apptMode != 3) continue;
                if (!apptType.equals("0") && !apptType.equalsIgnoreCase("All")
                        && !apptType.equals(String.valueOf(appt.optInt("appt_type")))) continue;
                if (!inDuration(duration, time(appt.optString("start")), now)) continue;
                JSONObject doctor = state.find("doctors", appt.optInt("doctor_id"));
                if (!search.isEmpty() && !(doctor != null && doctor.optString("fname").toLowerCase(Locale.ROOT).contains(search))
                        && !appt.optString("appt_type_text").toLowerCase(Locale.ROOT).contains(search)) continue;
                found.add(appt);
            }
            // Active ones soonest first, past ones latest first
            found.sort((a, b) -> active ? a.optString("start").compareTo(b.optString("start"))
                    : b.optString("start").compareTo(a.optString("start")));

            JSONArray data = new JSONArray();
            for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
                data.put(row(state, found.get(i)));
            }
            return Json.response(Json.obj("timelimit", Json.obj("cancellation_time", 60), "data", data));
        });

        // POST {"appId": int, "cancel": "5"}: the patient cancels an active appointment
        server.route("api/cancelAppointment", call -> {
            int patientId = call.patientId();
            JSONObject appt = ownActive(state, call.json().optInt("appId"), patientId);
            appt.put("status", 5);
            appt.put("cancelled_by", patientId);
            return Json.response("success");
        });

        // POST {appId, prodId, startSlot, endSlot}: moves an active appointment to a free slot of
        // the same service; a slot that is not free is refused with 409
        server.route("api/rescheduleAppointment", call -> {
            JSONObject body = call.json();
            JSONObject appt = ownActive(state, body.optInt("appId"), call.patientId());
            String startSlot = body.optString("startSlot");
            Date start = time(startSlot);
            if (start == null || !start.after(new Date())) throw new ApiError(409, "slot not available");
            Calendar from = Calendar.getInstance();
            from.setTime(start);
            String saasId = saasId(state, appt);
            JSONArray free = BookingApi.freeSlots(state, saasId, from);
            for (int i = 0; i < free.length(); i++) {
                JSONObject slot = free.getJSONObject(i);
                if (slot.optString("start").equals(startSlot)) {
                    appt.put("saas_id", saasId);
                    appt.put("start", slot.optString("start"));
                    appt.put("finish", slot.optString("finish"));
                    return Json.response("success");
                }
            }
            throw new ApiError(409, "slot not available");
        });
    }

    /** One list row in the shape AppointmentActivity reads. */
    private static JSONObject row(State state, JSONObject appt) {
        JSONObject doctor = state.find("doctors", appt.optInt("doctor_id"));
        int mode = listMode(appt);
        JSONObject service = service(doctor, appt);
        JSONObject prodService = Json.obj(
                "address", mode == 3 && service != null ? service.optString("address", "") : "",
                "internal_supersaas_id", saasId(state, appt),
                "need_approval", service == null ? "0" : service.optString("need_approval", "0"));
        return Json.obj(
                "doctor", Json.arr(Json.obj("fname", doctor == null ? "" : doctor.optString("fname"), "id", appt.optInt("doctor_id"))),
                "app", Json.obj(
                        "id", appt.optInt("id"),
                        "mode", mode,
                        "scheduled_start_time", appt.optString("start"),
                        "cancelled_by", appt.optInt("cancelled_by"),
                        "status", appt.optInt("status"),
                        "appt_type", appt.optInt("appt_type"),
                        "appt_type_text", appt.optString("appt_type_text", "")),
                "product", Json.obj("id", appt.optInt("product_id"), "prod_service", prodService));
    }

    /**
     * The mode the list shows: video (1) and clinic (3) as stored, an instant consult (4) as the
     * video call it is, and 0 for chat (2), which the list leaves out.
     */
    private static int listMode(JSONObject appt) {
        int mode = appt.optInt("mode");
        return mode == 4 ? 1 : mode == 1 || mode == 3 ? mode : 0;
    }

    /** The booked service of the doctor: the clinic for mode 3, else the video service. */
    private static JSONObject service(JSONObject doctor, JSONObject appt) {
        if (doctor == null) return null;
        return listMode(appt) == 3 ? clinic(doctor, appt.optInt("product_id")) : doctor.optJSONObject("video");
    }

    /** The slot schedule of the appointment: its saas_id, else that of its video or clinic service. */
    private static String saasId(State state, JSONObject appt) {
        String saasId = appt.optString("saas_id", "");
        JSONObject service = service(state.find("doctors", appt.optInt("doctor_id")), appt);
        if (saasId.isEmpty() && service != null && appt.optInt("mode") != 4) saasId = service.optString("saas_id", "");
        return saasId;
    }

    /** The doctor's clinic with this product id, else the first clinic, else null. */
    private static JSONObject clinic(JSONObject doctor, int productId) {
        JSONArray clinics = doctor.optJSONArray("clinics");
        if (clinics == null || clinics.length() == 0) return null;
        for (int i = 0; i < clinics.length(); i++) {
            if (clinics.optJSONObject(i).optInt("product_id") == productId) return clinics.optJSONObject(i);
        }
        return clinics.optJSONObject(0);
    }

    /** Booked (status 1) and not yet finished. */
    private static boolean isActive(JSONObject appt, Date now) {
        Date finish = time(appt.optString("finish", appt.optString("start")));
        return appt.optInt("status") == 1 && finish != null && finish.after(now);
    }

    /** Today: the same calendar day; Week and Month: within 7 and 30 days of now, either way. */
    private static boolean inDuration(String duration, Date start, Date now) {
        if (start == null) return duration.equals("All");
        switch (duration) {
            case "Today":
                SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
                return day.format(start).equals(day.format(now));
            case "Week":
                return Math.abs(start.getTime() - now.getTime()) <= 7 * DAY;
            case "Month":
                return Math.abs(start.getTime() - now.getTime()) <= 30 * DAY;
            default:
                return true;
        }
    }

    /** The patient's own active appointment; unknown or another's gives 404, a closed one 409. */
    private static JSONObject ownActive(State state, int appId, int patientId) throws ApiError {
        JSONObject appt = state.find("appointments", appId);
        if (appt == null || appt.optInt("patient_id") != patientId) throw new ApiError(404, "no such appointment");
        if (!isActive(appt, new Date())) throw new ApiError(409, "appointment is not active");
        return appt;
    }

    private static Date time(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
