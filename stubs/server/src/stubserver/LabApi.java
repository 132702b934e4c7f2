/*
 * Part of the backend stand-in (see StubServer): the lab-test endpoints. The tests on offer are
 * the seed's "labTests" {id, name, price, samples [..], pre_test_instructions}; the patients'
 * orders are "pathoOrders" {id, patient_id, type (1 test order, 0 prescription upload),
 * created_at "yyyy-MM-dd HH:mm:ss", tests [{test_id, status 1-4}], status, discount,
 * payments [{amount, paid_on}], reports [{report_url, status, test_ids [..]}], files [url],
 * collection_address}. Prices, amounts due, payment states and counts are computed from them; the
 * stand-in charges no tax. File and report URLs are stored as server paths ("images/x.png") or
 * as the full URLs the app sent, and replied as full URLs.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class LabApi {

    static final String BOOKED = "Booked";
    static final String RECEIVED = "Prescription Received";
    static final String CANCELLED = "Cancelled";
    /** Names of a test's status 1-4 within an order. */
    static final String[] TEST_STATUS = {"", "Booked", "Sample Collected", "Report Ready", "Cancelled"};

    private LabApi() {
    }

    static void register(StubServer server) {
        final State state = server.state;

        // ?page=&per_page=&lang= : the patient's orders, newest first, one page of them.
        server.route("api/getPathoOrderList", call -> {
            int patientId = call.patientId();
            int page = Math.max(1, number(call.param("page", "1"), 1));
            int perPage = Math.max(1, number(call.param("per_page", "10"), 10));
            List<JSONObject> mine = new ArrayList<>();
            JSONArray all = state.list("pathoOrders");
            for (int i = 0; i < all.length(); i++) {
                JSONObject order = all.getJSONObject(i);
                if (order.optInt("patient_id") == patientId) mine.add(order);
            }
            mine.sort((a, b) -> {
                int byDate = b.optString("created_at").compareTo(a.optString("created_at"));
                return byDate != 0 ? byDate : Integer.compare(b.optInt("id"), a.optInt("id"));
            });
            JSONArray rows = new JSONArray();
            for (int i = (page - 1) * perPage; i < Math.min(mine.size(), page * perPage); i++) {
                rows.put(summary(state, mine.get(i)));
            }
            return Json.response(Json.obj("orders", rows, "page", page, "per_page", perPage,
                    "total", mine.size()));
        });

        // /<id>?lang= : one order, in the shape PathologyOrderDetailsActivity reads.
        server.route("api/getPathoOrderDetails", call -> {
            JSONObject order = own(state, call, number(call.pathId, 0));
            JSONArray files = urls(state, order.optJSONArray("files"));
            JSONArray prescriptions = new JSONArray();
            for (int i = 0; i < files.length(); i++) {
                prescriptions.put(Json.obj("file_url", files.getString(i)));
            }
            JSONArray tests = new JSONArray();
            JSONArray ordered = order.optJSONArray("tests");
            for (int i = 0; ordered != null && i < ordered.length(); i++) {
                JSONObject item = ordered.getJSONObject(i);
                JSONObject test = state.find("labTests", item.optInt("test_id"));
                int status = item.optInt("status", 1);
                tests.put(Json.obj("id", item.optInt("test_id"),
                        "name", test == null ? "" : test.optString("name"),
                        "samples", test == null ? new JSONArray() : test.optJSONArray("samples"),
                        "status", String.valueOf(status),
                        "pre_test_instructions", test == null ? "" : test.optString("pre_test_instructions"),
                        "status_details", Json.obj("id", status, "name", TEST_STATUS[Math.max(0, Math.min(4, status))])));
            }
            JSONArray reports = new JSONArray();
            JSONArray stored = order.optJSONArray("reports");
            for (int i = 0; stored != null && i < stored.length(); i++) {
                JSONObject report = stored.getJSONObject(i);
                StringBuilder names = new StringBuilder();
                JSONArray ids = report.optJSONArray("test_ids");
                for (int j = 0; ids != null && j < ids.length(); j++) {
                    JSONObject test = state.find("labTests", ids.optInt(j));
                    if (test == null) continue;
                    if (names.length() > 0) names.append(", ");
                    names.append(test.optString("name"));
                }
                reports.put(Json.obj("report_url", state.url(report.optString("report_url")),
                        "status", report.optString("status"), "testNames", names.toString()));
            }
            double price = price(state, order);
            double total = total(state, order);
            return Json.response(Json.obj("id", order.optInt("id"), "type", order.optInt("type"),
                    "created_at", order.optString("created_at"),
                    "status", order.optString("status"), "color_code", color(order.optString("status")),
                    "prescriptions", prescriptions, "tests", tests,
                    "has_attached_prescriptions", files.length() > 0 ? 1 : 0,
                    "final_rate_pre_tax", money(price), "discount", money(order.optDouble("discount", 0)),
                    "final_rate_post_tax", money(total), "original_rate_post_tax", money(price),
                    "total_payment_amount", money(paid(order)), "reports", reports));
        });

        // POST {order_id}: a booked order (or a received prescription) becomes "Cancelled";
        // replies the order's new list row.
        server.route("api/cancelPathoOrder", call -> {
            JSONObject order = own(state, call, call.json().optInt("order_id", 0));
            if (!CANCELLED.equals(order.optString("status"))) {
                if (!cancellable(order)) throw new ApiError(409, "this order can no longer be cancelled");
                order.put("status", CANCELLED);
                JSONArray tests = order.optJSONArray("tests");
                for (int i = 0; tests != null && i < tests.length(); i++) {
                    tests.getJSONObject(i).put("status", 4);
                }
            }
            return Json.response(summary(state, order));
        });

        // ?lang= : the tests on offer (no patient data, so no sign-in needed).
        server.route("api/getLabTests", call -> Json.response(state.list("labTests")));

        // POST {tests: [ids]} (a test order) or {file_url} (a prescription order): replies the new
        // order's id.
        server.route("api/placePathoOrder", call -> {
            int patientId = call.patientId();
            JSONObject body = call.json();
            JSONArray ids = body.optJSONArray("tests");
            String fileUrl = body.optString("file_url", "");
            JSONArray tests = new JSONArray();
            JSONArray files = new JSONArray();
            int type;
            if (ids != null && ids.length() > 0 && fileUrl.isEmpty()) {
                type = 1;
                List<Integer> seen = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++) {
                    int id = ids.optInt(i, 0);
                    if (state.find("labTests", id) == null) throw new ApiError(400, "no lab test " + ids.opt(i));
                    if (seen.contains(id)) continue;
                    seen.add(id);
                    tests.put(Json.obj("test_id", id, "status", 1));
                }
            } else if ((ids == null || ids.length() == 0) && !fileUrl.isEmpty()) {
                type = 0;
                files.put(fileUrl);
            } else {
                throw new ApiError(400, "send either tests or file_url");
            }
            int id = state.nextId("pathoOrders");
            JSONObject clinic = state.data.optJSONObject("interface");
            state.list("pathoOrders").put(Json.obj("id", id, "patient_id", patientId, "type", type,
                    "created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
                    "tests", tests, "status", type == 1 ? BOOKED : RECEIVED, "discount", 0,
                    "payments", new JSONArray(), "reports", new JSONArray(), "files", files,
                    "collection_address", "Collection at " + (clinic == null ? "the clinic" : clinic.optString("interface_name"))));
            return Json.response(Json.obj("order_id", id));
        });
    }

    /** One order as a row of getPathoOrderList (and the reply of cancelPathoOrder). */
    static JSONObject summary(State state, JSONObject order) throws JSONException {
        double total = total(state, order);
        double paid = paid(order);
        JSONArray files = urls(state, order.optJSONArray("files"));
        JSONArray tests = order.optJSONArray("tests");
        JSONArray reports = order.optJSONArray("reports");
        String status = order.optString("status");
        // 3 fully paid, 2 partly paid, 1 nothing paid yet
        int paymentStatus = total > 0 && paid >= total ? 3 : paid > 0 ? 2 : 1;
        return Json.obj("id", order.optInt("id"), "type", order.optInt("type"),
                "created_at", order.optString("created_at"),
                "test_count", tests == null ? 0 : tests.length(), "amount", money(total),
                "collection_address", order.optString("collection_address"),
                "report_count", reports == null ? 0 : reports.length(),
                "status", status, "color_code", color(status), "payment_status", paymentStatus,
                "remaining_payment", money(Math.max(0, total - paid)),
                "cancel_state", cancellable(order) ? 0 : 1,
                "file_url", files.length() > 0 ? files.getString(0) : "", "files", files);
    }

    /** The order of this id if it is the signed-in patient's; 404 otherwise. */
    private static JSONObject own(State state, Call call, int id) throws ApiError {
        int patientId = call.patientId();
        JSONObject order = state.find("pathoOrders", id);
        if (order == null || order.optInt("patient_id") != patientId) throw new ApiError(404, "no order " + id);
        return order;
    }

    private static boolean cancellable(JSONObject order) {
        String status = order.optString("status");
        return BOOKED.equals(status) || RECEIVED.equals(status);
    }

    static String color(String status) {
        switch (status) {
            case BOOKED: return "#1565C0";
            case RECEIVED: return "#0288D1";
            case "Sample Collected": return "#EF6C00";
            case "Completed": return "#2E7D32";
            case CANCELLED: return "#D32F2F";
            default: return "#607D8B";
        }
    }

    /** The ordered tests' prices. */
    static double price(State state, JSONObject order) {
        double sum = 0;
        JSONArray tests = order.optJSONArray("tests");
        for (int i = 0; tests != null && i < tests.length(); i++) {
            JSONObject item = tests.optJSONObject(i);
            JSONObject test = item == null ? null : state.find("labTests", item.optInt("test_id"));
            if (test != null) sum += test.optDouble("price", 0);
        }
        return sum;
    }

    /** What the patient owes in all: the price less the discount. */
    static double total(State state, JSONObject order) {
        return Math.max(0, price(state, order) - order.optDouble("discount", 0));
    }

    static double paid(JSONObject order) {
        double sum = 0;
        JSONArray payments = order.optJSONArray("payments");
        for (int i = 0; payments != null && i < payments.length(); i++) {
            JSONObject payment = payments.optJSONObject(i);
            if (payment != null) sum += payment.optDouble("amount", 0);
        }
        return sum;
    }

    private static JSONArray urls(State state, JSONArray paths) {
        JSONArray urls = new JSONArray();
        for (int i = 0; paths != null && i < paths.length(); i++) urls.put(state.url(paths.optString(i)));
        return urls;
    }

    static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }
}
