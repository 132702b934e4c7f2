/*
 * Turns a list of appointment records, each a map of string fields such as "ApptDate" and
 * "ApptType", into cards and wires each card's buttons to the hosting activity. getView first
 * copies the map values into text views. It then sets icons, visibility and layout from the type,
 * the approval flag and the active or past state. The click handlers read their values back from
 * those text views, not from the map. Cancel and reschedule both pass through canModifyAppt, which
 * compares the shown date and time with the device clock. Every handler that calls back casts the
 * activity to AppointmentActivity.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Positions index straight into the list given to the constructor. That list is stored, not
 * copied, so changes the caller makes to it show in the next getCount and getView.
 */
public class AppointmentListAdapter extends BaseAdapter {
    private Activity activity;
    private SharedPreferences sharedPreferences;
    private AppConfigClass appConfigClass;
    private AppDatabaseManager appDatabaseManager;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static, so all instances share one inflater, and each new adapter replaces it with the
     * inflater of its own activity.
     */
    private static LayoutInflater inflater = null;
    public ImageLoader imageLoader;
    public AppointmentListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        appConfigClass = new AppConfigClass();
        // Preferences are opened under the name held in appConfigClass.appSharedPref, private to
        // the app.
        sharedPreferences = activity.getSharedPreferences(appConfigClass.appSharedPref,Context.MODE_PRIVATE);
        appDatabaseManager = new AppDatabaseManager(activity);
    }

    /**
     * The list view asks getView only for positions 0 to size minus 1, so an empty list draws no
     * rows.
     */
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the boxed index, not the row's map; code that needs the row data must read the list
     * itself.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds the map at this position into a new or recycled row view and attaches fresh click
     * handlers. A missing key among ApptTypeText, ApptApproval, ApptType or ApptActivePast makes
     * its equalsIgnoreCase call throw.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view keeps the constraints and card margin set for the row it showed before;
        // the visibility and text colour of its parts are set again below.
        final View vi = convertView==null?inflater.inflate(R.layout.appointment_list_row, null):convertView;

        // All views are found again on each bind, since no holder object is kept on the row.
        final TextView docNameTv = (TextView) vi.findViewById(R.id.appointListDocNameTv);
        final TextView docIdTv = (TextView) vi.findViewById(R.id.appointDocIdTv);
        final TextView type = (TextView) vi.findViewById(R.id.appointListTypeTv);
        final TextView dateTv = (TextView) vi.findViewById(R.id.appointListDateTv);
        final TextView infoTv = (TextView) vi.findViewById(R.id.appointListInfoTv);
        final TextView timeTv = (TextView) vi.findViewById(R.id.appointListTimeTv);
        final TextView addressTv = (TextView) vi.findViewById(R.id.appointListAddressTv);
        final TextView appointIdView = (TextView) vi.findViewById(R.id.appointIdTv);
        final TextView productIdView = (TextView) vi.findViewById(R.id.appointProductIdTv);

        // Cancel, reschedule and share are plain TextViews with click listeners; only join video
        // is a real Button.
        final TextView cancelButton = (TextView) vi.findViewById(R.id.appointListCancelBtn);
        final TextView rescheduleButton = (TextView) vi.findViewById(R.id.appointListRescheduleBtn);
        final TextView shareRecoButton = (TextView) vi.findViewById(R.id.appointListShareRecoBtn);
        final Button joinVideoButton = (Button) vi.findViewById(R.id.appointListJoinVBtn);

        final ImageView appDocIcon = (ImageView) vi.findViewById(R.id.appointListDocIcon);
        final ImageView appTypeIconView = (ImageView) vi.findViewById(R.id.appointListTypeIcon);
        final ImageView appDateIconView = (ImageView) vi.findViewById(R.id.appointListDateIcon);
        final ImageView appRecoIconView = (ImageView) vi.findViewById(R.id.appointListInfoIcon2); // Reco Tab
        final ImageView appConsultedIconView = (ImageView) vi.findViewById(R.id.appointListInfoIcon); // Cancel Tab
        final ImageView appAddressIconView = (ImageView) vi.findViewById(R.id.appointListAddressIcon);

        final View separatorView = vi.findViewById(R.id.appointListViewSeparator);

        final ConstraintLayout cardLayout = (ConstraintLayout) vi.findViewById(R.id.appointListCardLayout);
        final TextView appSaasIdView = (TextView) vi.findViewById(R.id.appointListSaasId);

        final TextView approvalLblTv = (TextView) vi.findViewById(R.id.appointListApprovalTv); // Approvaal Label
        final ImageView approvalIcon = (ImageView) vi.findViewById(R.id.appointListApprovalIcon); // approval icon

        // Icon Color
        appRecoIconView.setColorFilter(vi.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        // Tints are applied again on every bind, so a recycled view always starts from these
        // colours. Only the reco icon uses the primary colour.
        appDocIcon.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        appTypeIconView.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        appDateIconView.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        appConsultedIconView.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        appAddressIconView.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        approvalIcon.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);

        HashMap<String, String> objectProperties = data.get(position);

        // Setting all values in listview
        docNameTv.setText(objectProperties.get("ApptDocName"));
        docIdTv.setText(objectProperties.get("ApptDocId"));
        type.setText(objectProperties.get("ApptType"));
        dateTv.setText(objectProperties.get("ApptDate"));
        timeTv.setText(objectProperties.get("ApptTime"));
        appointIdView.setText(objectProperties.get("ApptId"));
        productIdView.setText(objectProperties.get("ApptProductId"));
        appSaasIdView.setText(objectProperties.get("ApptSaasId"));

        // Kept in a final local so the card's click handler can pass it on to the detail view.
        final String activePast = objectProperties.get("ApptActivePast");

        // Both are made visible first because a recycled row may have hidden them in the branch
        // below.
        appConsultedIconView.setVisibility(View.VISIBLE);
        infoTv.setVisibility(View.VISIBLE);

        if (!objectProperties.get("ApptTypeText").equalsIgnoreCase("")){
            infoTv.setText(objectProperties.get("ApptTypeText"));
        } else {
            infoTv.setVisibility(View.GONE);
            appConsultedIconView.setVisibility(View.GONE);

            // The clone copies the card's current constraints, so only the approval icon's top
            // link changes; the final 60 is the margin in pixels.
            ConstraintSet set = new ConstraintSet();
            set.clone(cardLayout);
            // Place the approval icon below the address icon
            set.connect( approvalIcon.getId() , ConstraintSet.TOP,  appAddressIconView.getId(), ConstraintSet.BOTTOM, 60);
            set.applyTo(cardLayout);

        }


        Log.d("Appt Approval", objectProperties.get("ApptApproval"));

        // Approval Needed
        if (objectProperties.get("ApptApproval").equalsIgnoreCase("1")){
            // Only the string "1" reaches this branch; any other value hides both the label and
            // the icon.
            approvalLblTv.setVisibility(View.VISIBLE);
            approvalIcon.setVisibility(View.VISIBLE);
            approvalLblTv.setText("Approval Needed");
        } else {
            approvalLblTv.setVisibility(View.GONE);
            approvalIcon.setVisibility(View.GONE);
        }

        // Any type other than "Video Consult", ignoring case, is drawn as an in-person visit with
        // an address and the hospital icon. canModifyAppt uses different tests: a case-sensitive
        // contains of "Clinic" or "Video".
        if (objectProperties.get("ApptType").equalsIgnoreCase("Video Consult")){
            joinVideoButton.setVisibility(View.VISIBLE);
            addressTv.setVisibility(View.GONE);
            appAddressIconView.setVisibility(View.GONE);
            appTypeIconView.setImageDrawable( activity.getResources().getDrawable(R.drawable.ic_videocam));
            // The tint is set again after the drawable is swapped so the new icon matches the
            // others.
            appTypeIconView.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);

        } else {
            joinVideoButton.setVisibility(View.GONE);
            addressTv.setVisibility(View.VISIBLE);
            appAddressIconView.setVisibility(View.VISIBLE);
            addressTv.setText(objectProperties.get("ApptAddress"));
            appTypeIconView.setImageDrawable( activity.getResources().getDrawable(R.drawable.ic_hospital));
            appTypeIconView.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);

        }

        // This block must come after the approval and type blocks. It overrides them, hiding join
        // video for a past video consult and the approval label even when the flag is "1".
        if (objectProperties.get("ApptActivePast").equalsIgnoreCase("past")){
            cancelButton.setVisibility(View.GONE);
            rescheduleButton.setVisibility(View.GONE);
            joinVideoButton.setVisibility(View.GONE);
            shareRecoButton.setVisibility(View.GONE);
            appRecoIconView.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);

            // Replacing the card's layout params with RelativeLayout params gives a 20 pixel top
            // margin, which holds only while the card sits in a RelativeLayout.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = 20;
            cardLayout.setLayoutParams(params);
            approvalLblTv.setVisibility(View.GONE);
            approvalIcon.setVisibility(View.GONE);

            // The info line is shown again even when ApptTypeText was empty, because the switch
            // below fills it in.
            infoTv.setVisibility(View.VISIBLE);
            // Integer.parseInt throws NumberFormatException on an empty or non-numeric value here,
            // and getView does not catch it. For example, reason 4 with ApptCancelBy equal to
            // AppConfigClass.patientId becomes 5, so the row reads as cancelled by you.
            int cancelReason = Integer.parseInt(objectProperties.get("ApptCancelReason"));
            int currentUserId = AppConfigClass.patientId;
            int cancelledById = Integer.parseInt(objectProperties.get("ApptCancelBy"));
            if (cancelledById == currentUserId){ // If current id == cancelled by id -> cancel by you
                cancelReason = 5;
            }
            Log.d("Cancel Case", ""+cancelReason);

            // Only case 3 turns the text green. In the default case the text set earlier from
            // ApptTypeText stays, now in red, or, if that was empty, whatever text the recycled
            // view held.
            infoTv.setTextColor(activity.getResources().getColor(R.color.colorDanger)); // Default in Red
            switch (cancelReason) {
                case 3: // Consulted
                    infoTv.setText(activity.getResources().getString(R.string.common_appointment_cunsulted)); // Appointment Consulted
                    infoTv.setTextColor(activity.getResources().getColor(R.color.colorSuccess)); // change in green
                    appConsultedIconView.setVisibility(View.VISIBLE);
                    break;
                case 4: // Cancelled
                    infoTv.setText(activity.getResources().getString(R.string.common_appointment_cancelled));
                    appConsultedIconView.setVisibility(View.VISIBLE);
                    break;
                case 5: // Cancelled by you
                    infoTv.setText(activity.getResources().getString(R.string.common_appointment_cancel_by_you));
                    appConsultedIconView.setVisibility(View.VISIBLE);
                    break;
                case 6: // You didnot show up
                    infoTv.setText(activity.getResources().getString(R.string.common_you_didnot_show_up));
                    appConsultedIconView.setVisibility(View.VISIBLE);
                    break;
                case 7: // Doctor Didnot Show up
                    infoTv.setText(activity.getResources().getString(R.string.common_docotor_did_not_show_up));
                    appConsultedIconView.setVisibility(View.VISIBLE);
                    break;
                case 8: // Cancelled by doctor
                    infoTv.setText(activity.getResources().getString(R.string.common_cancelled_by_doctor));
                    appConsultedIconView.setVisibility(View.VISIBLE);
                    break;
                default:
                    // Do Nothing
            }
        } else {
            // An active row shows its actions and the layout's text colour again, which a
            // recycled past row may have hidden or changed.
            cancelButton.setVisibility(View.VISIBLE);
            rescheduleButton.setVisibility(View.VISIBLE);
            shareRecoButton.setVisibility(View.VISIBLE);
            appRecoIconView.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.VISIBLE);
            // Copies the type label's colour list, so the info text matches the other row text.
            infoTv.setTextColor(type.getTextColors());
        }

        // Each bind replaces the listeners left on a recycled view. They read the text views when
        // clicked, and those views hold this row's values because they were set above.
        rescheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean canReschedule = canModifyAppt(dateTv.getText().toString(), timeTv.getText().toString(), type.getText().toString());
                if (canReschedule) {

                    // Show Reschedule View
                    final LinearLayout slotView = (LinearLayout) activity.findViewById(R.id.appointBookSlotView);
                    slotView.setVisibility(View.VISIBLE);

                    final AppointmentActivity appointActivity = (AppointmentActivity) activity;
                    appointActivity.getSlots(appSaasIdView.getText().toString(), docIdTv.getText().toString());
                    appointActivity.slotSaasID = appSaasIdView.getText().toString();

                    JSONObject getSlotParam = new JSONObject();
                    try {
                        // Both ids are stored as strings in the activity's rescheduleParam for the
                        // later rebooking step. Cancel, by contrast, sends appId as an int.
                        getSlotParam.put("appId", "" + appointIdView.getText().toString());
                        getSlotParam.put("prodId", "" + productIdView.getText().toString());
                        appointActivity.rescheduleParam = getSlotParam;
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                }
                else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.appointment_cannot_reschedule), Toast.LENGTH_SHORT).show();
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppointmentActivity appointActivity = (AppointmentActivity) activity;

                boolean canCancel = canModifyAppt(dateTv.getText().toString(), timeTv.getText().toString(), type.getText().toString());
                if (canCancel) {
                    try{
                        JSONObject appointObject = new JSONObject();
                        // A non-numeric id makes parseInt throw; the catch below swallows it, so
                        // nothing is sent. The "5" cancel value is the same code getView shows as
                        // cancelled by you.
                        appointObject.put("appId",Integer.parseInt(appointIdView.getText().toString()));
                        appointObject.put("cancel","5");
                        appointActivity.cancelAppointment(appointObject);
                        Log.d("Appointment ID", appointIdView.getText().toString());
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.appointment_cannot_cancel), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Join Video Button
        joinVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video screen receives the appointment id and the doctor's name as string
                // extras.
                Intent videoInt = new Intent(activity, VideoActivity.class);
                videoInt.putExtra("AppointmentId", appointIdView.getText().toString());
                videoInt.putExtra("DocName", docNameTv.getText().toString());
                activity.startActivity(videoInt);
            }
        });

        // Reco Share
        shareRecoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the records screen without passing any data from this row.
                Intent recordInt = new Intent(activity, RecordsActivity.class);
                activity.startActivity(recordInt);
            }
        });


        // A tap anywhere on the card opens the detail view with the row's shown values plus the
        // active or past marker.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppointmentActivity appointActivity = (AppointmentActivity) activity;
                appointActivity.showAppointDetail(docNameTv.getText().toString(),dateTv.getText().toString(),timeTv.getText().toString(), type.getText().toString(), appointIdView.getText().toString(), appSaasIdView.getText().toString(), productIdView.getText().toString(), docIdTv.getText().toString(), activePast);
            }
        });



        return vi;
    }

    /**
     * Returns true when the appointment falls on a later calendar day, and false for a past day or
     * when parsing fails. On the same day the answer depends on how many minutes remain and on the
     * type. Dates must match "dd MMM yy", with month names in the default locale.
     */
    public boolean canModifyAppt(String dateStr, String timeStr, String typeStr){
        boolean returnFlag = false;

        try {
            // Today is formatted and then parsed again so that both dates are midnight values and
            // their difference is in whole days.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy");
            Date currentDate = new Date();
            String currentDateStr = sdf.format(currentDate);

            Date appointDate = sdf.parse(dateStr);
            Date currentOnlyDate = sdf.parse(currentDateStr);


            long difference = appointDate.getTime() - currentOnlyDate.getTime();
            // 1000*60*60*24 = 86,400,000 ms, which fits in an int; "06 Mar 24" against today "05
            // Mar 24" gives 1. Rounding keeps a 23- or 25-hour day across a daylight saving change
            // at one day.
            int days = (int) Math.round(difference / (double) (1000*60*60*24));
            Log.d("Day Difference", ""+days);

            // Both times are parsed with "HH:mm" only, so they land on the same base day and their
            // difference is minutes within a day. For example, now 10:00 and appointment 10:20
            // gives 20: a clinic visit passes (more than 15), but a video consult does not (60 or
            // less). Exactly 15 fails, and a type containing neither word is always false.
            if (days == 0) { // Same Day
                sdf = new SimpleDateFormat("HH:mm");
                String currentTime = sdf.format(currentDate);

                Date appointTime = sdf.parse(timeStr);
                Date currentTimeOld = sdf.parse(currentTime);
                long timeDiff = appointTime.getTime() - currentTimeOld.getTime();
                long timeDifferenceMin = TimeUnit.MILLISECONDS.toMinutes(timeDiff);

                Log.d("Time Difference", ""+timeDifferenceMin);
                if (timeDifferenceMin > 15 && typeStr.contains("Clinic")){ // Can Cancel for clinic appointments ahead of 15 minutes
                    returnFlag = true;
                } else if (timeDifferenceMin > 60  && typeStr.contains("Video")){  // Can Cancel for Video appointments ahead of 60 minutes
                    returnFlag = true;
                } else {
                    returnFlag = false;
                }
            } else if (days <= 0) { // Past Date
                // Reached only for negative day counts, since 0 is handled above.
                returnFlag = false;
            } else {// Future Date
                returnFlag = true;
            }
        } catch (Exception e){
            // Any parse failure, including a null or malformed date or time, leaves the initial
            // false, so the action is refused.
            e.printStackTrace();
        }


        return returnFlag;
    }
}
