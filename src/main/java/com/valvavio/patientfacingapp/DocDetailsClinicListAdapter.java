/*
 * Binds a list of clinic records, each a map of string fields, into RecyclerView rows and opens
 * the slot-booking screen when a row's card is tapped. onCreateViewHolder inflates a row,
 * MyViewHolder caches its views, and onBindViewHolder fills them from the map at that position.
 * The click handler reads its values back from the tapped row's own TextViews, including the id
 * fields, not from the list, so the booking extras are exactly what the row displays. getItemCount
 * ties the number of rows to the list size.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class DocDetailsClinicListAdapter extends RecyclerView.Adapter<DocDetailsClinicListAdapter.MyViewHolder> {

    /**
     * Rows are read from this list by position; each map is expected to carry the keys ClinicName,
     * ClinicAddress, ClinicPrice, ClinicSaasId, ClinicId and ClinicServiceId. The adapter keeps
     * the caller's list reference, so changes to it appear only after the RecyclerView is
     * notified.
     */
    private ArrayList<HashMap<String, String>> data;
    private static LayoutInflater inflater = null;
    public ImageLoader imageLoader;
    /**
     * Supplies the color and string resources used in binding and is the context that starts
     * BookSlotActivity.
     */
    private Activity activity;

    public DocDetailsClinicListAdapter(ArrayList<HashMap<String, String>> data, Activity a)           {
        this.data=data;
        this.activity=a;
    }

    /**
     * Created once per inflated row and reused across positions, so the findViewById lookups run
     * only when a row is first made.
     */
    public class MyViewHolder extends  RecyclerView.ViewHolder{

        /**
         * The id TextViews are storage as well as display: the click listener reads them back to
         * build the booking intent.
         */
        TextView clinicName,
                 clinicAddress,
                 clinicPrice,
                 clinicId,
                 clinicSaas,
                 clinicServiceId;

        ImageView clinicIcon;

        View viewLine;
        RelativeLayout clinicCard;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            clinicName                =  (TextView) itemView.findViewById(R.id.serviceTabClinic);
            clinicAddress             =  (TextView) itemView.findViewById(R.id.serviceTabClinicSubText);
            clinicPrice               =  (TextView) itemView.findViewById(R.id.serviceTabClinicCost);
            clinicSaas                =  (TextView) itemView.findViewById(R.id.serviceTabClinicSaas);
            clinicId                  =  (TextView) itemView.findViewById(R.id.serviceTabClinicId);
            clinicServiceId           =  (TextView) itemView.findViewById(R.id.serviceTabClinicServiceId);
            clinicIcon                =  (ImageView) itemView.findViewById(R.id.serviceTabCLIcon);

            viewLine                  =  itemView.findViewById(R.id.serviceTabCLViewline);
            clinicCard                =  (RelativeLayout) itemView.findViewById(R.id.clinicCard);

        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView attaches the row itself; passing the
        // parent still lets the row's layout params resolve.
        View itemView= LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.service_tab_clinic_list_row,viewGroup,false);

        return new DocDetailsClinicListAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder viewHolder, int position) {

        // SRC_IN keeps the icon's shape and replaces its color with the primary color; this runs
        // on every bind.
        viewHolder.clinicIcon.setColorFilter(activity.getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);

        // The last row has no divider line
        if(position == data.size()-1)
        {
            viewHolder.viewLine.setVisibility(View.GONE);
        }
        else
        {
            // This branch is needed because rows are recycled: a view last bound as the final row
            // would otherwise keep its divider hidden. With 3 items, position 2 hides the line and
            // positions 0 and 1 show it.
            viewHolder.viewLine.setVisibility(View.VISIBLE);
        }

        HashMap<String, String> doctList = new HashMap<String, String>();
        // The empty map created on the line above is discarded at once; doctList is the list's own
        // entry for this position.
        doctList = data.get(position);

        // Server names "Clinic 1" to "Clinic 20", compared ignoring case, are swapped for
        // localized string resources; for example "clinic 3" shows R.string.clinic_three. A name
        // outside this set is not written to the TextView.
        if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 1"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_one));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 2"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_two));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 3"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_three));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 4"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_four));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 5"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_five));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 6"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_six));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 7"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_seven));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 8"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_eight));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 9"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_nine));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 10"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_ten));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 11"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_eleven));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 12"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_twelve));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 13"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_thirteen));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 14"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_fourteen));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 15"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_fifteen));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 16"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_sixteen));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 17"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_seventeen));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 18"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_eighteen));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 19"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_nineteen));
        }
        else    if(doctList.get("ClinicName").equalsIgnoreCase("Clinic 20"))
        {
            viewHolder.clinicName.setText(activity.getResources().getString(R.string.clinic_twenty));
        }

        viewHolder.clinicAddress.setText(doctList.get("ClinicAddress"));

        // The price shows as the common_inr string followed by the raw ClinicPrice value, e.g. the
        // prefix plus "500"; this combined text is what the click handler later sends as
        // slot_service_price.
        String costText = activity.getResources().getString(R.string.common_inr) + doctList.get("ClinicPrice");
        viewHolder.clinicPrice.setText(costText);

        // These ids are placed in the row so the click handler can recover them from the tapped
        // view alone.
        viewHolder.clinicSaas.setText(doctList.get("ClinicSaasId"));
        viewHolder.clinicId.setText(doctList.get("ClinicId"));
        viewHolder.clinicServiceId.setText(doctList.get("ClinicServiceId"));

        // A fresh listener is set on every bind, replacing the one left from the view's previous
        // position.
        viewHolder.clinicCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // Lookups start at v, the clinicCard, so these TextViews must sit inside the card
                // in the row layout.
                TextView clSaasId  = (TextView) v.findViewById(R.id.serviceTabClinicSaas);
                TextView clCost    = (TextView) v.findViewById(R.id.serviceTabClinicCost);
                TextView clname    = (TextView) v.findViewById(R.id.serviceTabClinic);
                TextView clService = (TextView) v.findViewById(R.id.serviceTabClinicServiceId);
                TextView clId      = (TextView) v.findViewById(R.id.serviceTabClinicId);


                Intent bookSlotActivity = new Intent(activity, BookSlotActivity.class);
                bookSlotActivity.putExtra("slot_saas_id",      clSaasId.getText().toString());
                bookSlotActivity.putExtra("slot_service_price",clCost.getText().toString());
                // This sends the localized display name chosen above, not the raw ClinicName
                // value.
                bookSlotActivity.putExtra("slot_service_name", clname.getText().toString());
                bookSlotActivity.putExtra("slot_service_id",   clService.getText().toString());
                bookSlotActivity.putExtra("slot_prod_id",      clId.getText().toString());
                activity.startActivity(bookSlotActivity);

            }
        });

    }

    @Override
    public int getItemCount() {

        // The last-row divider check in onBindViewHolder depends on this count matching the list
        // size.
        return data.size();
    }
}
