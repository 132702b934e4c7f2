/*
 * Part of the backend stand-in (see StubServer): everything the server holds, in memory. It starts
 * as a copy of the seed data file; what the app creates is added to it, and later replies are
 * computed from it.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class State {

    /** The seed data, changed in place by the endpoints. */
    public final JSONObject data;
    /** Bearer token to patient id. */
    public final Map<String, Integer> tokens = new HashMap<>();
    /** Phone number to the one-time code last sent to it. */
    public final Map<String, String> codes = new HashMap<>();
    /** Uploaded files by name, served under files/. */
    public final Map<String, byte[]> files = new HashMap<>();
    public final File imageDir;
    String baseUrl;

    State(File seedFile) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("seed file " + seedFile + " is not JSON: " + e.getMessage());
        }
        imageDir = new File(seedFile.getAbsoluteFile().getParentFile(), "images");
    }

    /** http://127.0.0.1:port/ */
    public String baseUrl() {
        return baseUrl;
    }

    /** A full URL for a path under the server, such as "images/logo.png". */
    public String url(String path) {
        return path == null || path.isEmpty() || path.startsWith("http") ? path : baseUrl + path;
    }

    /** The array stored under key, created empty when missing. */
    public JSONArray list(String key) {
        JSONArray list = data.optJSONArray(key);
        if (list == null) {
            list = new JSONArray();
            try {
                data.put(key, list);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }

    /** The object with this "id" in the array under key, or null. */
    public JSONObject find(String key, int id) {
        JSONArray list = list(key);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && item.optInt("id", Integer.MIN_VALUE) == id) return item;
        }
        return null;
    }

    /** One more than the largest "id" in the array under key. */
    public int nextId(String key) {
        int max = 0;
        JSONArray list = list(key);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) max = Math.max(max, item.optInt("id"));
        }
        return max + 1;
    }

    public JSONObject patientForToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : find("patients", id);
    }
}
