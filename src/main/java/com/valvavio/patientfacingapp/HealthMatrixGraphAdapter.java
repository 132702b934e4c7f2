/*
 * Binds each `HealthMatrixDetailModel` to one graph row: a text value, a date label and a bar
 * whose height is proportional to the value. Rows with a zero-height bar hide both labels.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class HealthMatrixGraphAdapter extends RecyclerView.Adapter<HealthMatrixGraphAdapter.MyViewHolder> {

    private List<HealthMatrixDetailModel> healthMatrixDetailModels;
    private Activity activity;

    public HealthMatrixGraphAdapter(List<HealthMatrixDetailModel> healthMatrixDetailModels, Activity activity) {
        this.healthMatrixDetailModels = healthMatrixDetailModels;
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.health_matrix_graph_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final HealthMatrixDetailModel healthMatrixDetailModel = healthMatrixDetailModels.get(position);
        // The integer is printed with ".0" appended, so 7 is shown as "7.0".
        holder.value.setText(Integer.toString(healthMatrixDetailModel.getValue())+".0");
        // Bar height scales the value (max 50) to at most 300 px
        int barHeight = (int) ((300*(((((double)healthMatrixDetailModel.getValue()/50)*100))))/100);
        // Width is a fixed 50 px; these layout params take raw pixels.
        LinearLayout.LayoutParams graphBarParams = new LinearLayout.LayoutParams(50,
                barHeight);
        graphBarParams.gravity= Gravity.CENTER;
        holder.graphBar.setLayoutParams(graphBarParams);
        // The else branch is needed because holders are recycled, and a row that once held a zero
        // would otherwise keep its labels hidden.
        if (barHeight == 0){
            holder.value.setVisibility(View.GONE);
            holder.date.setVisibility(View.GONE);
        }
        else {
            holder.value.setVisibility(View.VISIBLE);
            holder.date.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return healthMatrixDetailModels.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView value, date;
        private View graphBar;

        public MyViewHolder(View itemView) {
            super(itemView);

            value = (TextView)itemView.findViewById(R.id.graphValue);
            graphBar = (View)itemView.findViewById(R.id.graphBar);
            date = (TextView)itemView.findViewById(R.id.graphDate);
        }
    }
}
