/*
 * Part of the backend stand-in (see StubServer): one HTTP request as an endpoint sees it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Call {

    /** One part of a multipart/form-data body. */
    public static class Part {
        public final String fileName;
        public final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public final String method;
    /** The path after the endpoint name, without the slash: "12" in getPathoOrderDetails/12. */
    public final String pathId;
    public final Map<String, String> query = new HashMap<>();
    public final byte[] body;
    private final HttpExchange exchange;
    private final State state;

    Call(HttpExchange exchange, String pathId, State state) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.pathId = pathId;
        this.state = state;
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(decode(key), decode(value));
            }
        }
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        body = out.toByteArray();
    }

    private static String decode(String s) {
        try {
            // A '+' in the query stays a literal plus here, because it is escaped to %2B before
            // decoding; URLDecoder on its own would turn it into a space, as standard form
            // decoding does.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A query value, or the fallback when it is missing. */
    public String param(String name, String fallback) {
        String value = query.get(name);
        return value == null ? fallback : value;
    }

    /** The JSON body; an empty body gives an empty object. */
    public JSONObject json() throws ApiError {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new ApiError(400, "body is not a JSON object");
        }
    }

    /** The bearer token, or null. */
    public String token() {
        String auth = header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        return auth.substring(7).trim();
    }

    /** The signed-in patient; a missing or unknown token is refused with 401. */
    public JSONObject patient() throws ApiError {
        JSONObject patient = state.patientForToken(token());
        if (patient == null) throw new ApiError(401, "sign in first");
        return patient;
    }

    public int patientId() throws ApiError {
        return patient().optInt("id");
    }

    /** The parts of a multipart/form-data body, by name. */
    public Map<String, Part> multipart() throws ApiError {
        String type = header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) throw new ApiError(400, "not a multipart body");
        byte[] boundary = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, start);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            if (name != null) parts.put(name, new Part(attribute(headers, "filename"), data));
            pos = next;
        }
        return parts;
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) at = headers.indexOf(";" + key + "=\"");
        if (at < 0) return null;
        int from = at + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
