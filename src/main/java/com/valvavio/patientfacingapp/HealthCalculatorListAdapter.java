/*
 * Shows one row per calculation type, choosing the icon, title and description for types 1, 2 and
 * 3, and keeps the host screen's selection list in step with each row's checkbox. The host passed
 * in must be a HealthCalculatorActivity, because the checkbox handler casts to it and edits its
 * selectedCalculation list directly. Tapping anywhere on the row flips the checkbox, which in turn
 * fires the same add or remove.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class HealthCalculatorListAdapter extends RecyclerView.Adapter<HealthCalculatorListAdapter.MyViewHolder> {
    private List<HealthCalculatorModel> healthCalculatorModelList;
    /**
     * Used for resources and as the owner of the selection list.
     */
    private Activity activity;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView name, desp;
        private ImageView icon;
        private CheckBox checkBox;
        private RelativeLayout rowLayout;

        public MyViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.healthCalName);
            desp = (TextView) view.findViewById(R.id.healthCalDesp);
            icon = (ImageView) view.findViewById(R.id.healthCalIcon);
            checkBox = (CheckBox) view.findViewById(R.id.healthCalCheck);
            rowLayout = (RelativeLayout) view.findViewById(R.id.healthCalListRow);
        }
    }

    public HealthCalculatorListAdapter(List<HealthCalculatorModel> healthCalculatorModelList, Activity activity) {
        this.healthCalculatorModelList = healthCalculatorModelList;
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.health_cal_list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final HealthCalculatorModel healthCalculatorModel = healthCalculatorModelList.get(position);

        // Types other than 1, 2 and 3 set no icon or text, so a recycled row would keep what it
        // showed before.
        if (healthCalculatorModel.getCalType() == 1) {
            Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_bmi);
            drawable.setColorFilter(activity.getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            holder.icon.setImageDrawable(drawable);
            holder.name.setText(activity.getResources().getString(R.string.bmi));
            holder.desp.setText(activity.getResources().getString(R.string.bmi_desp));
        } else if (healthCalculatorModel.getCalType() == 2) {
            Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_bmr);
            drawable.setColorFilter(activity.getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            holder.icon.setImageDrawable(drawable);
            holder.name.setText(activity.getResources().getString(R.string.bmr));
            holder.desp.setText(activity.getResources().getString(R.string.bmr_desp));
        } else if (healthCalculatorModel.getCalType() == 3) {
            Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_calculate_cal);
            drawable.setColorFilter(activity.getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            holder.icon.setImageDrawable(drawable);
            holder.name.setText(activity.getResources().getString(R.string.min_cal));
            holder.desp.setText(activity.getResources().getString(R.string.cal_desp));
        }

        // A new listener replaces the old one on every bind, so a recycled holder updates the list
        // for its current model rather than its previous one.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                HealthCalculatorActivity healthCalculatorActivity = (HealthCalculatorActivity) activity;
                if (isChecked) {
                    healthCalculatorActivity.selectedCalculation.add(healthCalculatorModel.getCalType());
                } else {
                    // Integer.valueOf makes this remove the matching value rather than the element
                    // at that index; remove(2) with an int would drop the third entry instead of
                    // type 2.
                    healthCalculatorActivity.selectedCalculation.remove(Integer.valueOf(healthCalculatorModel.getCalType()));
                }
            }
        });

        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling through setChecked fires the checkbox listener above, so row taps and
                // checkbox taps update the selection the same way.
                if (holder.checkBox.isChecked()) {
                    holder.checkBox.setChecked(false);
                } else {
                    holder.checkBox.setChecked(true);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return healthCalculatorModelList.size();
    }
}
