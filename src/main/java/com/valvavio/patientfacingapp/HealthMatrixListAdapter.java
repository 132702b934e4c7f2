/*
 * Binds `HealthMatrixModel` rows showing a name and a count string, and tints the forward icon and
 * the count background. Tapping the card opens `HealthMatrixDetailActivity`. A checkbox is shown
 * when the host `HealthMatrixActivity` has `showCheckbox` set, and checking or unchecking adds or
 * removes the row's id in `recordIdArr`. On each bind, the checkbox state is rebuilt from that
 * array, so selection survives view recycling.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;

public class HealthMatrixListAdapter extends RecyclerView.Adapter<HealthMatrixListAdapter.MyViewHolder> {

    private List<HealthMatrixModel> healthMatrixModels;
    private Activity activity;
    /**
     * Public selection store holding the ids of checked rows; the host reads it, and every bind
     * checks against it.
     */
    public JSONArray recordIdArr;

    public HealthMatrixListAdapter(List<HealthMatrixModel> healthMatrixModels, Activity activity) {
        this.healthMatrixModels = healthMatrixModels;
        this.activity = activity;
        recordIdArr = new JSONArray();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.health_matrix_list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final HealthMatrixModel healthMatrixModel = healthMatrixModels.get(position);
        holder.catName.setText(healthMatrixModel.getMatrixName());
        holder.catCount.setText(healthMatrixModel.getMatrixCount());

        holder.forwardIcon.setColorFilter(activity.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        // The count layout's existing background drawable is tinted with the accent colour and set
        // back on the view.
        Drawable drawable = holder.countLayout.getBackground();
        drawable.setColorFilter(activity.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        holder.countLayout.setBackground(drawable);

        holder.categoryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, HealthMatrixDetailActivity.class);
                activity.startActivity(intent);
            }
        });

        // The adapter requires its activity to be a `HealthMatrixActivity`; any other host throws
        // `ClassCastException` here.
        HealthMatrixActivity healthMatrixActivity = (HealthMatrixActivity)activity;
        RelativeLayout.LayoutParams catNameParams = (RelativeLayout.LayoutParams)holder.catName.getLayoutParams();
        // `showCheckbox` is read only at bind time, so toggling it takes effect only after the
        // rows are rebound.
        if (healthMatrixActivity.showCheckbox){
            holder.checkBox.setVisibility(View.VISIBLE);
            // In checkbox mode, the name is placed after the checkbox instead of against the
            // parent's start edge.
            catNameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            catNameParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            catNameParams.addRule(RelativeLayout.END_OF, R.id.healthMatSelectedCb);
            holder.catName.setLayoutParams(catNameParams);
        }else{
            holder.checkBox.setVisibility(View.GONE);
            catNameParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            catNameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            holder.catName.setLayoutParams(catNameParams);
        }

        // Restore the checked state from the selected record ids
        try{
            // A recycled holder may carry the previous row's checked state, so it is cleared
            // before the id lookup.
            holder.checkBox.setChecked(false);
            if(recordIdArr.length() > 0){
                boolean ticked = false;
                for (int i=0; i<recordIdArr.length(); i++){
                    // Linear scan of the selected ids; if any entry equals this row's id, the box
                    // is ticked.
                    if (recordIdArr.getInt(i) == healthMatrixModels.get(position).getId()){
                        ticked = true;
                    }
                }
                if (ticked){
                    holder.checkBox.setChecked(true);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // The listener reads the position captured when the row was bound.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    final CheckBox cb = (CheckBox)v;
                    // `isChecked` already reflects the state after the click, so checked means
                    // "add this id".
                    if(cb.isChecked()){
                        recordIdArr.put(healthMatrixModels.get(position).getId());
                    }else{
                        // Removes entries equal to this row's id from the array.
                        for (int i=0; i<recordIdArr.length(); i++){
                            if(recordIdArr.getInt(i) == healthMatrixModels.get(position).getId()){
                                recordIdArr.remove(i);
                            }
                        }
                    }
                    // Logs the whole selection after each change.
                    Log.d("Delete Record JSON",  recordIdArr.toString());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return healthMatrixModels.size();
    }

    public class MyViewHolder  extends RecyclerView.ViewHolder {
        public TextView catName, catCount;
        public ImageView forwardIcon, addIcon;
        public LinearLayout countLayout;
        public CheckBox checkBox;
        public RelativeLayout categoryCard;

        public MyViewHolder(View view) {
            super(view);
            catName = (TextView)view.findViewById(R.id.healthMatCategoryTv);
            catCount = (TextView)view.findViewById(R.id.recordNumOfCountTv);
            forwardIcon = (ImageView)view.findViewById(R.id.recordForwardIcon);
            addIcon = (ImageView)view.findViewById(R.id.recordAddIcon);
            countLayout = (LinearLayout)view.findViewById(R.id.healthMatCountLayout);
            checkBox = (CheckBox)view.findViewById(R.id.healthMatSelectedCb);
            categoryCard = (RelativeLayout)view.findViewById(R.id.healthMatrixCategoryCard);
        }
    }
}
