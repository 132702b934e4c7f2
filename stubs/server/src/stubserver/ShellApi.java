/*
 * Part of the backend stand-in (see StubServer): the app's start and the patient's account. Serves
 * the interface (name, logo, languages, contact preference), the home menu and carousel images,
 * the one-time-code sign-in, and the settings calls (profile, password, language, policy links,
 * logout). The code of a sign-in is printed on the console instead of being sent by SMS.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.UUID;

public final class ShellApi {

    private static final SecureRandom RANDOM = new SecureRandom();

    private ShellApi() {
    }

    static void register(StubServer server) {
        final State state = server.state;

        // GET ?interface_id=[&loggedin_user_id=]: the interface; the language preference is the
        // signed-in patient's when the id names one.
        server.route("api/getInterfaceData", call -> {
            JSONObject face = state.data.getJSONObject("interface");
            if (!face.optString("interface_id").equals(call.param("interface_id", ""))) {
                throw new ApiError(404, "unknown interface");
            }
            int langPref = face.optInt("lang_preference");
            try {
                JSONObject patient = state.find("patients", Integer.parseInt(call.param("loggedin_user_id", "")));
                if (patient != null) langPref = patient.optInt("lang_preference", langPref);
            } catch (NumberFormatException e) {
                // no signed-in patient named: the interface's preference stays
            }
            String logo = face.optString("logo", "");
            return Json.response(Json.arr(Json.obj(
                    "id", face.get("id"),
                    "interface_name", face.getString("interface_name"),
                    "logo_url", logo.isEmpty() ? "default" : state.url(logo),
                    "lang_preference", langPref,
                    "lang_preference_obj", language(face, langPref),
                    "contact_preference", face.optInt("contact_preference"),
                    "languages", face.getJSONArray("languages"))));
        });

        // GET ?type=patient&lang=: the menu in the seed's order, in the language asked for or in
        // English.
        server.route("api/getMenuData", call -> {
            String lang = call.param("lang", "en");
            JSONArray menu = state.list("menu");
            JSONArray items = new JSONArray();
            for (int i = 0; i < menu.length(); i++) {
                JSONObject entry = menu.getJSONObject(i);
                JSONObject texts = entry.getJSONObject("menu");
                items.put(Json.obj("interface_menu", Json.obj("id", entry.getInt("id"),
                        "menu", texts.optString(lang, texts.optString("en")))));
            }
            return Json.obj("menuItem", items);
        });

        server.route("api/imageSlider", call -> {
            JSONArray slider = state.list("slider");
            JSONArray images = new JSONArray();
            for (int i = 0; i < slider.length(); i++) {
                images.put(Json.obj("image_url", state.url(slider.getString(i))));
            }
            return Json.response(images);
        });

        // POST {phone}: a new code for a known patient's phone.
        server.route("api/sendOtp", call -> {
            String phone = call.json().optString("phone", "").trim();
            if (patientByPhone(state, phone) == null) throw new ApiError(404, "no patient with this phone");
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            state.codes.put(phone, code);
            System.out.println("stub server: one-time code for " + phone + ": " + code);
            return Json.response("code sent");
        });

        // POST {phone, otp}: the right code gives a new token for the patient.
        server.route("api/verifyOtp", call -> {
            JSONObject body = call.json();
            String phone = body.optString("phone", "").trim();
            String code = state.codes.get(phone);
            JSONObject patient = patientByPhone(state, phone);
            if (code == null || patient == null || !code.equals(body.optString("otp", "").trim())) {
                throw new ApiError(401, "wrong code");
            }
            state.codes.remove(phone);
            String token = UUID.randomUUID().toString();
            state.tokens.put(token, patient.getInt("id"));
            return Json.response(Json.obj("token", token, "user", user(patient)));
        });

        server.route("api/getPatientDetail", call -> Json.obj("user", user(call.patient())));

        // POST updatePatientDetials/<id>: stores the profile fields as sent.
        server.route("api/updatePatientDetials", call -> {
            JSONObject patient = call.patient();
            if (!call.pathId.equals(String.valueOf(patient.getInt("id")))) {
                throw new ApiError(403, "not this patient's profile");
            }
            JSONObject body = call.json();
            for (String key : new String[]{"fname", "phone", "email", "gender", "blood_group", "dob"}) {
                if (body.has(key)) patient.put(key, body.get(key));
            }
            return Json.response("1");
        });

        // POST {oldpassword, password, cpassword}.
        server.route("api/changePassword", call -> {
            JSONObject patient = call.patient();
            JSONObject body = call.json();
            if (!patient.optString("password").equals(body.optString("oldpassword"))) {
                throw new ApiError(400, "the old password does not match");
            }
            String password = body.optString("password", "");
            if (password.equals(body.optString("oldpassword"))) {
                return Json.response("The new password must differ from the old one");
            }
            if (password.length() < 8 || !password.equals(body.optString("cpassword"))) {
                throw new ApiError(400, "the new password is too short or not confirmed");
            }
            patient.put("password", password);
            return Json.response("Password changed successfully");
        });

        // GET ?user_id=&type=patient&action=logout&player_id=: ends the session of the user the
        // token belongs to.
        server.route("api/logout", call -> {
            if (!call.param("user_id", "").equals(String.valueOf(call.patientId()))) {
                throw new ApiError(400, "not this user's session");
            }
            state.tokens.remove(call.token());
            return Json.response(true);
        });

        server.route("api/getPolicy", call -> {
            JSONObject face = state.data.getJSONObject("interface");
            return Json.response(Json.obj(
                    "privacy_policy_url", state.url(face.optString("privacy_policy_url")),
                    "terms_and_conditions_url", state.url(face.optString("terms_and_conditions_url"))));
        });

        // POST {lang_code: <language id>}: stores the patient's language.
        server.route("api/changeLanguagePreferrence", call -> {
            JSONObject patient = call.patient();
            JSONObject face = state.data.getJSONObject("interface");
            int id = call.json().optInt("lang_code", -1);
            if (language(face, id) == null) throw new ApiError(400, "unknown language");
            patient.put("lang_preference", id);
            return Json.response(Json.obj("interface_data", Json.obj("name", face.getString("interface_name"))));
        });
    }

    /** The interface's language with this id, or null. */
    private static JSONObject language(JSONObject face, int id) {
        JSONArray languages = face.optJSONArray("languages");
        for (int i = 0; languages != null && i < languages.length(); i++) {
            JSONObject language = languages.optJSONObject(i);
            if (language != null && language.optInt("id") == id) return language;
        }
        return null;
    }

    private static JSONObject patientByPhone(State state, String phone) {
        JSONArray patients = state.list("patients");
        for (int i = 0; i < patients.length(); i++) {
            JSONObject patient = patients.optJSONObject(i);
            if (patient != null && !phone.isEmpty() && phone.equals(patient.optString("phone"))) return patient;
        }
        return null;
    }

    /** The patient as the app sees it: no password. */
    private static JSONObject user(JSONObject patient) {
        return Json.obj("id", patient.opt("id"), "fname", patient.opt("fname"), "phone", patient.opt("phone"),
                "email", patient.opt("email"), "gender", patient.opt("gender"),
                "blood_group", patient.opt("blood_group"), "dob", patient.opt("dob"),
                "lang_preference", patient.opt("lang_preference"));
    }
}
