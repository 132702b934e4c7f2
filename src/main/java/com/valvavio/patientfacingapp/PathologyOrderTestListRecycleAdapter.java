/*
 * Binds each test map of an order to a row: the name, the samples joined into one line after a
 * localized label, the pre-test instructions, and the status text coloured by the report-status
 * code. Every value is read from the map at bind time, and nothing is kept between binds.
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

import org.json.JSONArray;

/**
 * The tests of one order in PathologyOrderDetailsActivity: name, samples (TestSample holds them
 * as JSON array text), pre-test instructions and the status name. TestReportStatus, the status
 * number, colours the status: 3 (report ready) green, 4 (cancelled) red, others orange.
 */
public class PathologyOrderTestListRecycleAdapter extends RecyclerView.Adapter<PathologyOrderTestListRecycleAdapter.MyViewHolder> {

    private ArrayList<HashMap<String, String>> testList;
    private Activity activity;

    public PathologyOrderTestListRecycleAdapter(ArrayList<HashMap<String, String>> testList, Activity activity) {
        this.testList = testList;
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pathology_order_test_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        HashMap<String, String> test = testList.get(position);
        holder.testName.setText(test.get("TestName"));

        // Starts empty, so only the label shows when TestSample is missing or is not a JSON array;
        // the parse error is only logged. For example ["Blood","Urine"] gives "Blood, Urine": the
        // separator goes before every item but the first.
        String samples = "";
        try {
            JSONArray sampleArr = new JSONArray(test.get("TestSample"));
            for (int i = 0; i < sampleArr.length(); i++) {
                samples += (i > 0 ? ", " : "") + sampleArr.getString(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The label string is put directly before the samples, so any space between them has to be
        // in the resource.
        holder.testSamples.setText(activity.getResources().getString(R.string.lab_samples) + samples);
        holder.testPreInst.setText(test.get("TestPreInst"));

        holder.testStatus.setText(test.get("TestStatus"));
        // The code is compared as a string, so a missing TestReportStatus falls to orange. Each
        // branch sets a colour because rows are reused and would otherwise keep the colour of the
        // test they last showed.
        if ("3".equals(test.get("TestReportStatus"))) {
            holder.testStatus.setTextColor(activity.getResources().getColor(R.color.colorSuccess));
        } else if ("4".equals(test.get("TestReportStatus"))) {
            holder.testStatus.setTextColor(activity.getResources().getColor(R.color.colorDanger));
        } else {
            holder.testStatus.setTextColor(activity.getResources().getColor(R.color.colorOrange));
        }
    }

    @Override
    public int getItemCount() {
        return testList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView testName, testSamples, testPreInst, testStatus;

        public MyViewHolder(View view) {
            super(view);
            testName = (TextView) view.findViewById(R.id.pathoTestName);
            testSamples = (TextView) view.findViewById(R.id.pathoTestSamples);
            testPreInst = (TextView) view.findViewById(R.id.pathoTestPreInst);
            testStatus = (TextView) view.findViewById(R.id.pathoTestStatus);
        }
    }
}
