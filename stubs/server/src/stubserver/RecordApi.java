/*
 * Part of the backend stand-in (see StubServer): the health-records endpoints. Categories and
 * their fields come from the seed key "recordCategories"; records, encounters (with the doctors'
 * consultation notes) and the patient's shares live under "records", "encounters" and
 * "recordShares". Uploaded images are kept in state.files.
 *
 * A category: {id, name, task (optional), fields: [{id, field, type, is_mandatory, values,
 * default_value, create (false = not on the entry form), unit (optional)}], repeat (task only:
 * the repeat-field definition), patient_view_pref: {primary, secondary?, tertiary?}}, where each
 * pref names a field id or "attachment" (a "yes"/"no" value labelled "Attachment").
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RecordApi {

    private static final String[] PREFS = {"primary", "secondary", "tertiary"};

    private RecordApi() {
    }

    static void register(StubServer server) {
        final State state = server.state;

        server.route("api/getRecordCategoryTypes", call -> {
            call.patient();
            JSONArray out = new JSONArray();
            JSONArray cats = state.list("recordCategories");
            for (int i = 0; i < cats.length(); i++) {
                JSONObject cat = cats.getJSONObject(i);
                out.put(Json.obj("category", cat.getString("id"), "name", cat.getString("name")));
            }
            return Json.response(out);
        });

        server.route("api/getRecordOverview", call -> {
            int patientId = call.patientId();
            JSONArray counts = new JSONArray();
            JSONArray cats = state.list("recordCategories");
            for (int i = 0; i < cats.length(); i++) {
                JSONObject cat = cats.getJSONObject(i);
                int count = records(state, patientId, 0, cat.getString("id")).size();
                if (count > 0) {
                    counts.put(Json.obj("category", cat.getString("name"), "count", count,
                            "id", Integer.parseInt(cat.getString("id"))));
                }
            }
            JSONArray doctors = new JSONArray();
            JSONArray all = state.list("doctors");
            for (int i = 0; i < all.length(); i++) {
                JSONObject doc = all.getJSONObject(i);
                doctors.put(Json.obj("id", doc.getInt("id"), "fname", doc.optString("fname")));
            }
            return Json.response(Json.obj("recordCount", counts, "doctrs", doctors));
        });

        // Doctors who made records or wrote consultation notes for the patient.
        server.route("api/getSharedRecordOverview", call -> {
            int patientId = call.patientId();
            Map<Integer, Integer> perDoctor = new LinkedHashMap<>();
            for (JSONObject record : records(state, patientId, -1, null)) {
                int doctorId = record.optInt("doctor_id");
                if (doctorId != 0) perDoctor.merge(doctorId, 1, Integer::sum);
            }
            for (JSONObject note : notes(state, patientId, -1)) {
                perDoctor.merge(note.optInt("doctor_id"), 1, Integer::sum);
            }
            JSONArray out = new JSONArray();
            for (Map.Entry<Integer, Integer> e : perDoctor.entrySet()) {
                out.put(Json.obj("fname", doctorName(state, e.getKey()), "id", e.getKey(), "record_count", e.getValue()));
            }
            return Json.response(out);
        });

        server.route("api/getEncounterDocList", call -> {
            int patientId = call.patientId();
            Map<Integer, Integer> perDoctor = new LinkedHashMap<>();
            JSONArray encounters = state.list("encounters");
            for (int i = 0; i < encounters.length(); i++) {
                JSONObject enc = encounters.getJSONObject(i);
                if (enc.optInt("patient_id") == patientId) perDoctor.merge(enc.optInt("doctor_id"), 1, Integer::sum);
            }
            JSONArray out = new JSONArray();
            for (Map.Entry<Integer, Integer> e : perDoctor.entrySet()) {
                out.put(Json.obj("encounter_count", e.getValue(),
                        "doctor_info", Json.obj("fname", doctorName(state, e.getKey()), "id", e.getKey())));
            }
            return Json.response(out);
        });

        // One doctor's categories for the patient, then that doctor's consultation notes.
        server.route("api/getSharedDocRecordList", call -> {
            int patientId = call.patientId();
            int doctorId = intParam(call, "doctorId");
            JSONArray out = new JSONArray();
            JSONArray cats = state.list("recordCategories");
            for (int i = 0; i < cats.length(); i++) {
                JSONObject cat = cats.getJSONObject(i);
                int count = records(state, patientId, doctorId, cat.getString("id")).size();
                if (count > 0) out.put(Json.obj("name", cat.getString("name"), "category", cat.getString("id"), "count", count));
            }
            int noteCount = notes(state, patientId, doctorId).size();
            if (noteCount > 0) out.put(Json.obj("name", "Consultation Notes", "category", "cn", "count", noteCount));
            return Json.response(out);
        });

        server.route("api/getConsultantData", call -> {
            int patientId = call.patientId();
            int doctorId = intParam(call, "doctor_id");
            int perPage = Integer.parseInt(call.param("per_page", "10"));
            List<JSONObject> notes = notes(state, patientId, doctorId);
            JSONArray data = new JSONArray();
            for (int i = 0; i < notes.size() && i < perPage; i++) {
                JSONObject note = notes.get(i);
                data.put(Json.obj("id", note.getInt("id"), "title", note.optString("title"),
                        "date", note.optString("date"), "note", note.optString("note")));
            }
            return Json.response(Json.obj("existing_notes", Json.obj("data", data, "total", notes.size())));
        });

        server.route("api/getSingleRecordData", call -> {
            int patientId = call.patientId();
            JSONObject cat = category(state, call.param("catid", ""));
            if (cat == null) throw new ApiError(404, "no record category " + call.param("catid", ""));
            // The patient's own records are asked for with the patient's own id (or none).
            String doc = call.param("doctorId", "");
            int doctorId = doc.matches("\\d+") ? Integer.parseInt(doc) : 0;
            if (doctorId == patientId) doctorId = 0;
            int perPage = Math.max(1, Integer.parseInt(call.param("per_page", "10")));
            int page = Math.max(1, Integer.parseInt(call.param("page", "1")));
            List<JSONObject> all = records(state, patientId, doctorId, cat.getString("id"));
            JSONArray rows = new JSONArray();
            for (int i = (page - 1) * perPage; i < all.size() && i < page * perPage; i++) {
                rows.put(row(state, all.get(i)));
            }
            JSONObject dictionary = new JSONObject();
            JSONArray fields = cat.getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                dictionary.put(String.valueOf(field.getInt("id")), field.getString("field"));
            }
            return Json.response(Json.obj("records", rows, "field-dictionary", dictionary,
                    "patient_view_pref", viewPref(cat)));
        });

        server.route("api/getRecordFormStructure", call -> {
            call.patient();
            JSONObject cat = category(state, call.param("record_category_id", ""));
            if (cat == null) throw new ApiError(404, "no record category " + call.param("record_category_id", ""));
            JSONArray fields = cat.getJSONArray("fields");
            List<JSONObject> form = new ArrayList<>();
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                if (!field.optBoolean("create", true)) continue;
                form.add(Json.obj("id", field.getInt("id"), "field", field.getString("field"),
                        "field_type", Json.arr(Json.obj("type", field.getInt("type"), "is_mandatory", field.optInt("is_mandatory"))),
                        "field_values", Json.arr(field.optString("values")),
                        "default_value", field.optString("default_value")));
            }
            if (!cat.optBoolean("task")) return Json.response(Json.arr(form));
            // The task form: an object keyed "0".."n-1", whose last entry (id null) defines the
            // repeat fields.
            JSONObject repeat = cat.getJSONObject("repeat");
            form.add(Json.obj("id", null, "field", repeat.getString("field"),
                    "field_type", repeat.getJSONArray("field_type"),
                    "field_values", repeat.getJSONArray("field_values"), "default_value", ""));
            JSONObject keyed = new JSONObject();
            for (int i = 0; i < form.size(); i++) keyed.put(String.valueOf(i), form.get(i));
            return Json.response(keyed);
        });

        server.route("api/addNewRecord", call -> {
            int patientId = call.patientId();
            JSONObject body = call.json();
            JSONObject data = body.optJSONObject("record_data");
            String catId = data == null ? "" : data.optString("catid");
            JSONObject cat = category(state, catId);
            if (cat == null) throw new ApiError(400, "no record category " + catId);
            JSONObject metadata = body.optJSONObject("metadata");
            if (metadata == null) metadata = new JSONObject();
            String url = "";
            JSONArray fields = cat.getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                if (field.getInt("type") == 5) url = metadata.optString(String.valueOf(field.getInt("id")));
            }
            JSONObject record = addRecord(state, patientId, catId, metadata, url);
            return Json.response(Json.obj("id", record.getInt("id")));
        });

        server.route("api/uploadRecordImage", call -> {
            call.patient();
            Call.Part file = call.multipart().get("file");
            if (file == null || file.data.length == 0) throw new ApiError(400, "no file part");
            int n = state.files.size() + 1;
            while (state.files.containsKey("upload" + n + ".png")) n++;
            String name = "upload" + n + ".png";
            state.files.put(name, file.data);
            return Json.response(Json.obj("url", state.url("files/" + name)));
        });

        // Any file the server issued: seed images, uploads, lab files and reports.
        server.route("api/getAttachment", call -> {
            call.patient();
            String url = call.json().optString("url", "");
            String path = url.startsWith(state.baseUrl()) ? url.substring(state.baseUrl().length()) : url;
            boolean known = path.startsWith("files/") ? state.files.containsKey(path.substring(6))
                    : path.startsWith("images/") && !path.substring(7).contains("/")
                    && new java.io.File(state.imageDir, path.substring(7)).isFile();
            if (!known) throw new ApiError(404, "no file " + url);
            return Json.response(state.url(path));
        });

        server.route("api/deleteRecord", call -> {
            int patientId = call.patientId();
            JSONArray ids = call.json().optJSONArray("ids");
            if (ids == null || ids.length() == 0) return Json.response("0");
            List<JSONObject> doomed = new ArrayList<>();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject record = state.find("records", ids.optInt(i));
                // Only the patient's own records can be deleted.
                if (record == null || record.optInt("patient_id") != patientId || record.optInt("doctor_id") != 0) {
                    return Json.response("0");
                }
                doomed.add(record);
            }
            removeRecords(state, doomed);
            return Json.response("1");
        });

        server.route("api/deleteRecordCategory", call -> {
            int patientId = call.patientId();
            JSONArray ids = call.json().optJSONArray("ids");
            if (ids == null || ids.length() == 0) return Json.response("0");
            List<JSONObject> doomed = new ArrayList<>();
            for (int i = 0; i < ids.length(); i++) {
                doomed.addAll(records(state, patientId, 0, ids.optString(i)));
            }
            removeRecords(state, doomed);
            return Json.response("1");
        });

        server.route("api/shareRecord", call -> {
            int patientId = call.patientId();
            JSONObject body = call.json();
            int doctorId = shareDoctor(state, body);
            JSONArray ids = body.optJSONArray("ids");
            if (ids == null || ids.length() == 0) throw new ApiError(400, "no records to share");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject record = state.find("records", ids.optInt(i));
                if (record == null || record.optInt("patient_id") != patientId) throw new ApiError(404, "no record " + ids.opt(i));
            }
            for (int i = 0; i < ids.length(); i++) {
                addShare(state, patientId, doctorId, "record_id", ids.getInt(i));
            }
            return Json.response("success");
        });

        server.route("api/shareRecordCategory", call -> {
            int patientId = call.patientId();
            JSONObject body = call.json();
            int doctorId = shareDoctor(state, body);
            JSONArray ids = body.optJSONArray("ids");
            if (ids == null || ids.length() == 0) throw new ApiError(400, "no categories to share");
            for (int i = 0; i < ids.length(); i++) {
                if (category(state, ids.optString(i)) == null) throw new ApiError(404, "no record category " + ids.opt(i));
            }
            for (int i = 0; i < ids.length(); i++) {
                addShare(state, patientId, doctorId, "category_id", ids.optString(i));
            }
            return Json.response("success");
        });

        // Links a record made from a chat to that chat, as a record shared with its doctor.
        server.route("api/saveChatRecords", call -> {
            int patientId = call.patientId();
            JSONObject body = call.json();
            String chatId = body.optString("chat_id");
            JSONObject chat = chatId.matches("\\d+") ? state.find("chats", Integer.parseInt(chatId)) : null;
            if (chat == null || chat.optInt("patient_id") != patientId) throw new ApiError(404, "no chat " + chatId);
            JSONObject record = state.find("records", body.optInt("record_id"));
            if (record == null || record.optInt("patient_id") != patientId) throw new ApiError(404, "no record " + body.opt("record_id"));
            JSONArray shared = chat.optJSONArray("shared_records");
            if (shared == null) {
                shared = new JSONArray();
                chat.put("shared_records", shared);
            }
            String on = body.optString("added_on");
            shared.put(Json.obj("record_id", record.getInt("id"), "doctor_id", chat.optInt("doctor_id"),
                    "shared_on", on.isEmpty() ? now() : on));
            return Json.response("yes");
        });
    }

    /** Stores a record made by the patient (doctor_id 0, created now) and returns it. */
    public static JSONObject addRecord(State state, int patientId, String catId, JSONObject metadata, String url) {
        JSONObject record = Json.obj("id", state.nextId("records"), "patient_id", patientId, "catid", catId,
                "doctor_id", 0, "created_at", now(), "metadata", metadata == null ? new JSONObject() : metadata,
                "url", url == null ? "" : url);
        state.list("records").put(record);
        return record;
    }

    /** The record category with this id, or null. */
    public static JSONObject category(State state, String catId) {
        JSONArray cats = state.list("recordCategories");
        for (int i = 0; i < cats.length(); i++) {
            JSONObject cat = cats.optJSONObject(i);
            if (cat != null && cat.optString("id").equals(catId)) return cat;
        }
        return null;
    }

    /**
     * A category's patient_view_pref as the app reads it: {primary_field (label), primary_key
     * (key in a record row), secondary_*, tertiary_*}.
     */
    public static JSONObject viewPref(JSONObject cat) throws JSONException {
        JSONObject pref = cat.getJSONObject("patient_view_pref");
        JSONObject out = new JSONObject();
        for (String slot : PREFS) {
            String key = pref.optString(slot, "");
            if (key.isEmpty()) continue;
            out.put(slot + "_field", "attachment".equals(key) ? "Attachment" : label(cat, key));
            out.put(slot + "_key", key);
        }
        return out;
    }

    /**
     * One record as getSingleRecordData lists it: record_id, url, created_at, attachment
     * ("yes"/"no") and every field of its category under its field id ("" when not filled).
     */
    public static JSONObject row(State state, JSONObject record) throws JSONException {
        String url = record.optString("url", "");
        JSONObject out = Json.obj("record_id", record.getInt("id"), "url", state.url(url),
                "created_at", record.optString("created_at"), "attachment", url.isEmpty() ? "no" : "yes");
        JSONObject metadata = record.optJSONObject("metadata");
        JSONObject cat = category(state, record.optString("catid"));
        JSONArray fields = cat == null ? new JSONArray() : cat.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String key = String.valueOf(field.getInt("id"));
            String value = metadata == null ? "" : metadata.optString(key, "");
            out.put(key, field.getInt("type") == 5 ? state.url(value) : value);
        }
        return out;
    }

    /**
     * The patient's records, newest first: doctorId 0 = made by the patient, a doctor id = made by
     * that doctor, -1 = all; catId null = every category.
     */
    static List<JSONObject> records(State state, int patientId, int doctorId, String catId) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = state.list("records");
        for (int i = 0; i < all.length(); i++) {
            JSONObject record = all.optJSONObject(i);
            if (record == null || record.optInt("patient_id") != patientId) continue;
            if (doctorId >= 0 && record.optInt("doctor_id") != doctorId) continue;
            if (catId != null && !record.optString("catid").equals(catId)) continue;
            out.add(record);
        }
        out.sort((a, b) -> {
            int byDate = b.optString("created_at").compareTo(a.optString("created_at"));
            return byDate != 0 ? byDate : b.optInt("id") - a.optInt("id");
        });
        return out;
    }

    /** The consultation notes (encounters with a title) for the patient, newest first. */
    private static List<JSONObject> notes(State state, int patientId, int doctorId) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = state.list("encounters");
        for (int i = 0; i < all.length(); i++) {
            JSONObject enc = all.optJSONObject(i);
            if (enc == null || enc.optInt("patient_id") != patientId || enc.optString("title").isEmpty()) continue;
            if (doctorId >= 0 && enc.optInt("doctor_id") != doctorId) continue;
            out.add(enc);
        }
        out.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        return out;
    }

    private static String label(JSONObject cat, String fieldId) throws JSONException {
        JSONArray fields = cat.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if (String.valueOf(field.getInt("id")).equals(fieldId)) return field.getString("field");
        }
        return fieldId;
    }

    private static String doctorName(State state, int doctorId) {
        JSONObject doc = state.find("doctors", doctorId);
        return doc == null ? "" : doc.optString("fname");
    }

    private static int intParam(Call call, String name) throws ApiError {
        String value = call.param(name, "");
        if (!value.matches("\\d+")) throw new ApiError(400, "missing " + name);
        return Integer.parseInt(value);
    }

    private static int shareDoctor(State state, JSONObject body) throws ApiError {
        String doc = body.optString("docId");
        if (!doc.matches("\\d+") || state.find("doctors", Integer.parseInt(doc)) == null) {
            throw new ApiError(404, "no doctor " + doc);
        }
        return Integer.parseInt(doc);
    }

    private static void addShare(State state, int patientId, int doctorId, String key, Object value) throws JSONException {
        state.list("recordShares").put(Json.obj("id", state.nextId("recordShares"), "patient_id", patientId,
                "doctor_id", doctorId, key, value, "shared_on", now()));
    }

    private static void removeRecords(State state, List<JSONObject> doomed) {
        JSONArray all = state.list("records");
        for (int i = all.length() - 1; i >= 0; i--) {
            if (doomed.contains(all.opt(i))) all.remove(i);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
