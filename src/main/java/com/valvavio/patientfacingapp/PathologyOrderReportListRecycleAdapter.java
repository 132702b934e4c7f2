/*
 * Lists the reports of one order. Each row shows a map's TestName and TestReportStatus as text,
 * and a tap on the row's view link sends the map's TestReportUrl to the hosting activity. The
 * adapter keeps the list it was given by reference and reads it on every bind and count, so
 * changes the caller makes show after a notify.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The reports of one order in PathologyOrderDetailsActivity: the tests a report covers and its
 * status. Tapping "View report" opens the report the way the order's file links open theirs.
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
        // A missing key gives null, which setText shows as empty text.
        holder.reportName.setText(report.get("TestName"));
        holder.reportStatus.setText(report.get("TestReportStatus"));

        // The activity must be a PathologyOrderDetailsActivity, or the cast fails when the link is
        // tapped. The URL is read from the list at tap time, by the position this row was bound
        // with.
        holder.reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PathologyOrderDetailsActivity) activity).getPrescriptionAttached(reportList.get(position).get("TestReportUrl"));
            }
        });
    }

    @Override
    public int getItemCount() {
        return reportList.size();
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
