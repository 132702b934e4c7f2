package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Horizontal age picker of HealthCalculatorInputActivity, one age per item. Age 0 marks the blank
 * lead-in items and shows no text. The row's default size and colour (20sp, colorCardBack) are the
 * ones the input screen restores when a drag starts.
 */
public class HealthCalculatorAgeAdapter extends RecyclerView.Adapter<HealthCalculatorAgeAdapter.MyViewHolder> {
    private List<HealthCalculatorModel> healthCalculatorModelList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView age;

        public MyViewHolder(View view) {
            super(view);
            age = (TextView) view.findViewById(R.id.healthCalAge);
        }
    }

    public HealthCalculatorAgeAdapter(List<HealthCalculatorModel> healthCalculatorModelList, Activity activity) {
        this.healthCalculatorModelList = healthCalculatorModelList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.health_cal_age_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        int age = healthCalculatorModelList.get(position).getAge();
        if (age == 0) {
            holder.age.setText("");
        } else {
            holder.age.setText(Integer.toString(age));
        }
    }

    @Override
    public int getItemCount() {
        return healthCalculatorModelList.size();
    }
}
