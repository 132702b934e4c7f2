package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The reports of one order in PathologyOrderDetailsActivity: the tests a report covers and its
 * status. Tapping "View report" asks getAttachment for the report's URL and opens the reply with
 * ACTION_VIEW.
 */
public class PathologyOrderReportListRecycleAdapter extends RecyclerView.Adapter<PathologyOrderReportListRecycleAdapter.MyViewHolder> {

    private ArrayList<HashMap<String, String>> reportList;
    private Activity activity;

    public PathologyOrderReportListRecycleAdapter(ArrayList<HashMap<String, String>> reportList, Activity activity) {
        this.reportList = reportList;
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pathology_order_report_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        HashMap<String, String> report = reportList.get(position);
        holder.reportName.setText(report.get("TestName"));
        holder.reportStatus.setText(report.get("TestReportStatus"));

        holder.reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getReport(reportList.get(position).get("TestReportUrl"));
            }
        });
    }

    @Override
    public int getItemCount() {
        return reportList.size();
    }

    /**
     * POST getAttachment {"url"} and opens the URL in the reply, as the order's file links do.
     */
    private void getReport(String urlString) {
        final AppConfigClass appConfigClass = new AppConfigClass();
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        final ProgressDialog loader = new ProgressDialog(activity);
        loader.setMessage(activity.getResources().getString(R.string.wait_we_fetching_your_data));
        loader.setTitle(activity.getResources().getString(R.string.fetching_attachment));
        loader.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loader.setCancelable(false);
        loader.show();

        JSONObject urlx = new JSONObject();
        try {
            urlx.put("url", urlString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, appConfigClass.getAttachment, urlx, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Report", response.toString());
                loader.dismiss();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(response.getString("response")));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Report Error", error.toString());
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

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView reportName, reportStatus, reportView;

        public MyViewHolder(View view) {
            super(view);
            reportName = (TextView) view.findViewById(R.id.pathoReportName);
            reportStatus = (TextView) view.findViewById(R.id.pathoReportStatus);
            reportView = (TextView) view.findViewById(R.id.pathoReportView);
        }
    }
}
