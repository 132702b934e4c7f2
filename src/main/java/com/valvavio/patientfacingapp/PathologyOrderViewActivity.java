/*
 * Shows the patient's lab orders page by page in one list that the adapter reads by reference, and
 * reacts to row taps. getOrderList fetches a page and parses each order with parseOrder. It takes
 * the footer entry off and puts it back around the new rows so the footer stays last, and the
 * shown list changes only once every order of the page has parsed. cancelOrder replaces one row
 * with the server's reply, and getAttachment asks the server for a file's URL and hands it to a
 * viewer. All three requests carry the same headers, including the bearer token held in
 * AppConfigClass.
 */
package com.valvavio.patientfacingapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in patient's lab orders, newest first, 10 a page, through PathologyOrderViewAdapter.
 * A test order opens its details, a file of an uploaded prescription opens through getAttachment,
 * Cancel cancels the order and the footer's "Load more" adds the next page.
 */
public class PathologyOrderViewActivity extends AppCompatActivity implements PathologyOrderViewItemClickListner {

    /**
     * True while the server holds more orders than the list shows. The adapter's footer shows
     * "Load more" only then.
     */
    public static boolean isMoreData = false;

    private RecyclerView orderListView;
    private ProgressBar loader;
    private TextView emptyText;
    private PathologyOrderViewAdapter pathologyOrderViewAdapter;
    private List<PathologyOrderViewModel> orderList;
    private AppConfigClass appConfigClass;
    private ProgressDialog loadingPop;
    /**
     * The last page that loaded. It starts at 1 and only a successful reply moves it, so after a
     * failed Load more the next tap asks for the same page again.
     */
    private int pageNumber = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pathology_order_view);

        getSupportActionBar().setTitle(getResources().getString(R.string.my_lab_orders));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back);
        drawable.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        orderListView = findViewById(R.id.pathoOrderList);
        loader = findViewById(R.id.pathoOrderLoader);
        emptyText = findViewById(R.id.pathoOrderEmptyText);

        orderList = new ArrayList<>();
        appConfigClass = new AppConfigClass();
        // Reset because the field is static and would otherwise keep the value left by an earlier
        // instance of this screen.
        isMoreData = false;

        // The adapter keeps this list by reference, so rows are added to it and never replaced.
        pathologyOrderViewAdapter = new PathologyOrderViewAdapter(PathologyOrderViewActivity.this, orderList, this);
        orderListView.setLayoutManager(new LinearLayoutManager(this));
        orderListView.setAdapter(pathologyOrderViewAdapter);

        getOrderList(pageNumber);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(View v, int position, String action, int orderId, int orderType, String fileUrl, String loadMore, String extra) {
        // The checks run in this order: the footer's tap, then Cancel, then a test order's row,
        // then a prescription's file. A prescription row tapped with no file does nothing.
        if (loadMore.equals("LOADMORE")) {
            // Hidden while the page loads, so a second tap cannot fetch the same page again.
            pathologyOrderViewAdapter.footerHolder.footerText.setVisibility(View.GONE);
            // Asks for the page after the last one loaded; pageNumber itself is set only in the
            // reply.
            getOrderList(pageNumber + 1);
        } else if (action.equals("CANCEL")) {
            cancelOrder(orderId);
        } else if (orderType == 1) {
            Intent intent = new Intent(PathologyOrderViewActivity.this, PathologyOrderDetailsActivity.class);
            intent.putExtra("OrderId", orderId);
            startActivity(intent);
        } else if (fileUrl != null && !fileUrl.equals("")) {
            getAttachment(fileUrl);
        }
    }

    /**
     * GET getPathoOrderList?page=..&per_page=10&lang=.. and adds the page's orders to the list.
     */
    private void getOrderList(final int page) {
        RequestQueue requestQueue = Volley.newRequestQueue(PathologyOrderViewActivity.this);
        LanguagePreGlobalValue languagePreGlobalValue = (LanguagePreGlobalValue) getApplicationContext();
        // Example: loading the second page asks for ?page=2&per_page=10&lang= followed by the
        // saved language code.
        String getOrders = appConfigClass.getPathoOrderList + "?page=" + page + "&per_page=10&lang=" + languagePreGlobalValue.getLangPreCode();

        // The empty message is hidden while loading, so a message left by an earlier failure does
        // not stay under the loader.
        loader.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, getOrders, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Order List", response.toString());
                loader.setVisibility(View.GONE);
                try {
                    JSONObject resObj = response.getJSONObject("response");
                    JSONArray orders = resObj.getJSONArray("orders");
                    // Orders are parsed into a separate list first, so if any of them fails to
                    // parse, the exception reaches showError before the shown list is touched.
                    List<PathologyOrderViewModel> pageOrders = new ArrayList<>();
                    for (int i = 0; i < orders.length(); i++) {
                        pageOrders.add(parseOrder(orders.getJSONObject(i)));
                    }
                    // The footer entry is taken off before the page is added and put back after it.
                    removeFooter();
                    orderList.addAll(pageOrders);
                    pageNumber = page;
                    // Counted after the old footer is removed and before the new one is added, so
                    // only real orders are compared with the server's total. With a total of 25,
                    // ten rows give true and 25 rows give false.
                    isMoreData = orderList.size() < resObj.getInt("total");
                    addFooter();
                    // A full refresh, because the footer entry moved as well as rows being added.
                    pathologyOrderViewAdapter.notifyDataSetChanged();

                    // Only a first page with no orders can leave the list empty, since an empty
                    // reply on a later page keeps the rows already shown.
                    if (orderList.size() == 0) {
                        emptyText.setText(getResources().getString(R.string.you_have_no_lab_order));
                        emptyText.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showError();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Order List Error", error.toString());
                loader.setVisibility(View.GONE);
                showError();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                params.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return params;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * With no rows the message takes the list's place; otherwise a toast tells it, and the
     * footer's "Load more" comes back so the page can be asked for again.
     */
    private void showError() {
        if (orderList.size() == 0) {
            emptyText.setText(getResources().getString(R.string.common_opps_somthing_went_wrong_message));
            emptyText.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.common_opps_somthing_went_wrong_message), Toast.LENGTH_SHORT).show();
            pathologyOrderViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One order of getPathoOrderList (or of the cancelPathoOrder reply) as a list model.
     */
    private PathologyOrderViewModel parseOrder(JSONObject order) throws Exception {
        PathologyOrderViewModel model = new PathologyOrderViewModel();
        model.setOrderId(order.getInt("id"));
        model.setOrderType(order.getInt("type"));
        // created_at must match this pattern, and the output month name follows the device's
        // default locale. Every key read with getInt or getString must be present, or the
        // exception fails the whole page or the cancel reply.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        model.setOrderDate(new SimpleDateFormat("d MMM yyyy").format(sdf.parse(order.getString("created_at"))));
        model.setTestCount(order.getString("test_count"));
        model.setPaymentAmount(order.getString("amount"));
        model.setCollectionAddress(order.getString("collection_address"));
        model.setReportCount(order.getString("report_count"));
        model.setOrderStatus(order.getString("status"));
        // Checked first because getString on a JSON null gives the text "null" rather than null.
        model.setColorCode(order.isNull("color_code") ? null : order.getString("color_code"));
        model.setPaymentStatus(order.getInt("payment_status"));
        model.setRemainingPayment(order.getString("remaining_payment"));
        model.setCancelState(order.getInt("cancel_state"));
        model.setFileUrl(order.getString("file_url"));
        // The files array is copied into a new list of plain strings; an empty array gives an
        // empty list.
        JSONArray files = order.getJSONArray("files");
        List<String> fileUrls = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            fileUrls.add(files.getString(i));
        }
        model.setFileUrlArrList(fileUrls);
        return model;
    }

    private void removeFooter() {
        // The footer is recognized by type -1 and only ever sits last, so only the last entry is
        // checked.
        if (orderList.size() > 0 && orderList.get(orderList.size() - 1).getOrderType() == -1) {
            orderList.remove(orderList.size() - 1);
        }
    }

    /**
     * The adapter binds the last entry as its footer once the list holds 10 or more, so an entry
     * of type -1, carrying the last order's id, follows the orders whenever that happens.
     */
    private void addFooter() {
        // Called with the footer already removed, so size is the order count: 9 orders give 9 + 1
        // = 10 and get a footer, while 8 orders do not. The guard also keeps get(size - 1) from
        // running on an empty list.
        if (orderList.size() + 1 >= 10) {
            PathologyOrderViewModel footer = new PathologyOrderViewModel();
            footer.setOrderType(-1);
            // Carries the last order's id, which is why cancelOrder skips type -1 when it matches
            // ids.
            footer.setOrderId(orderList.get(orderList.size() - 1).getOrderId());
            orderList.add(footer);
        }
    }

    /**
     * POST cancelPathoOrder {"order_id"}; the reply is the order's new row, which replaces it.
     */
    private void cancelOrder(int orderId) {
        RequestQueue requestQueue = Volley.newRequestQueue(PathologyOrderViewActivity.this);
        JSONObject cancelParam = new JSONObject();
        try {
            cancelParam.put("order_id", orderId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Not cancelable, so the screen stays blocked until the reply or the error dismisses it.
        loadingPop = new ProgressDialog(this);
        loadingPop.setMessage(getResources().getString(R.string.lab_order_cancel_loader_message));
        loadingPop.setTitle(getResources().getString(R.string.appointment_cancel_loader_title));
        loadingPop.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingPop.setCancelable(false);
        loadingPop.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, appConfigClass.cancelPathoOrder, cancelParam, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Order Cancel", response.toString());
                loadingPop.dismiss();
                try {
                    // The reply is parsed with the same rules as a list row. If parsing fails, the
                    // dialog is already gone but no toast is shown.
                    PathologyOrderViewModel cancelled = parseOrder(response.getJSONObject("response"));
                    for (int i = 0; i < orderList.size(); i++) {
                        // Matched by id among real orders only. If no row matches, the list stays
                        // as it is but the success toast still shows.
                        if (orderList.get(i).getOrderType() != -1 && orderList.get(i).getOrderId() == cancelled.getOrderId()) {
                            orderList.set(i, cancelled);
                            // Only this row is rebound, as the list's length and footer do not
                            // change.
                            pathologyOrderViewAdapter.notifyItemChanged(i);
                            break;
                        }
                    }
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.lab_order_cancelled), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Order Cancel Error", error.toString());
                loadingPop.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.lab_order_could_not_cancel), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                params.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return params;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * POST getAttachment {"url"} and opens the URL in the reply with ACTION_VIEW, as
     * PathologyOrderDetailsActivity does.
     */
    private void getAttachment(String urlString) {
        RequestQueue requestQueue = Volley.newRequestQueue(PathologyOrderViewActivity.this);
        // This local name hides the loader ProgressBar field inside this method, so loader here
        // and in the listeners below is this dialog.
        final ProgressDialog loader = new ProgressDialog(this);
        loader.setMessage(getResources().getString(R.string.wait_we_fetching_your_data));
        loader.setTitle(getResources().getString(R.string.fetching_attachment));
        loader.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loader.setCancelable(false);
        loader.show();

        JSONObject urlObj = new JSONObject();
        try {
            urlObj.put("url", urlString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, appConfigClass.getAttachment, urlObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Attachment", response.toString());
                loader.dismiss();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The reply's response value is taken as the URL. If it is missing or no app
                    // can view it, the exception is only logged and nothing opens.
                    intent.setData(Uri.parse(response.getString("response")));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Attachment Error", error.toString());
                // A failed request only closes the dialog; no message is shown.
                loader.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                params.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return params;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }
}
