/*
 * Stand-in for the clinic's REST backend, which can't be had here. A small HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver, org.json for JSON) that keeps its state in memory,
 * loaded from a seed data file, and computes every reply from the request and that state. The
 * endpoints live in the *Api classes beside this one, one per area of the app; placeholder images
 * are served from the images folder beside the seed file and uploads under files/.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {

    public interface Endpoint {
        /** Returns the reply: a JSONObject, or the bytes of a PNG image. */
        Object handle(Call call) throws Exception;
    }

    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    public final State state;
    private final HttpServer http;
    private final Map<String, Endpoint> routes = new HashMap<>();

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public StubServer(String seedFile, int port) throws IOException {
        state = new State(new File(seedFile));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::dispatch);
        // One worker: requests are handled one at a time, so the state needs no locking.
        http.setExecutor(Executors.newSingleThreadExecutor());
        state.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        ShellApi.register(this);
        BookingApi.register(this);
        AppointmentApi.register(this);
        ChatApi.register(this);
        RecordApi.register(this);
        AssistantApi.register(this);
        LabApi.register(this);
        http.start();
    }

    public String baseUrl() {
        return state.baseUrl;
    }

    /** Serves path, such as "api/getMenuData", and any path below it. */
    public void route(String path, Endpoint endpoint) {
        routes.put(path, endpoint);
    }

    public void stop() {
        http.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        byte[] reply;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("images/") || path.startsWith("files/")) {
                reply = file(path);
                type = "image/png";
                exchange.getRequestBody().close();
            } else {
                String name = path;
                String pathId = "";
                while (!routes.containsKey(name) && name.lastIndexOf('/') > 0) {
                    pathId = name.substring(name.lastIndexOf('/') + 1) + (pathId.isEmpty() ? "" : "/" + pathId);
                    name = name.substring(0, name.lastIndexOf('/'));
                }
                Endpoint endpoint = routes.get(name);
                if (endpoint == null) throw new ApiError(404, "no endpoint " + path);
                Object result = endpoint.handle(new Call(exchange, pathId, state));
                if (result instanceof byte[]) {
                    reply = (byte[]) result;
                    type = "image/png";
                } else {
                    reply = result.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (ApiError e) {
            status = e.status;
            reply = Json.obj("error", e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = Json.obj("error", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("stub server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private byte[] file(String path) throws IOException, ApiError {
        String name = path.substring(path.indexOf('/') + 1);
        byte[] data = path.startsWith("files/") ? state.files.get(name) : null;
        File image = new File(state.imageDir, name);
        if (data == null && path.startsWith("images/") && image.getParentFile().equals(state.imageDir) && image.isFile()) {
            data = Files.readAllBytes(image.toPath());
        }
        if (data == null) throw new ApiError(404, "no file " + path);
        return data;
    }

    /** Runs the server by hand: [port] [seed file]. */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 1 ? args[1] : DEFAULT_SEED,
                args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stub server listening on " + server.baseUrl());
    }
}
