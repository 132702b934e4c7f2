/*
 * Fills a ListView with doctor rows from maps of string fields, showing id, name, specialisations,
 * photo and the cost of each consultation type the map contains. getView reuses a recycled row
 * when one is passed in, hides every cost view, then shows only those whose key is present. The
 * host Activity's simple class name chooses both the row style and the tap action: in
 * RecordViewActivity, RecordsActivity and HealthMatrixActivity rows are compact and a tap shares a
 * record with that doctor, while elsewhere the photo is loaded and a tap opens
 * DoctorDetailActivity. Every tap first stores the doctor id in AppConfigClass.doctorId.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class DocListAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, String>> data;
    private static LayoutInflater inflater = null;
    public ImageLoader imageLoader;
    private Activity activity;
    private SharedPreferences sharedPreferences;
    private AppConfigClass appConfigClass;


    public DocListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {

        activity = a;
        data = d;
        // Taken from the activity's system service and used by getView to inflate new rows.
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        appConfigClass = new AppConfigClass();
        sharedPreferences = activity.getSharedPreferences(appConfigClass.appSharedPref,Context.MODE_PRIVATE);


    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View vi = view;
        // A recycled view keeps whatever its last bind set, which is why the visibilities below
        // are reset before this row's data is applied.
        if (view == null)
            vi = inflater.inflate(R.layout.doc_list_row, null);

        TextView id,name,specialisation,chatCost,videoCost,clinicCost;
        NetworkImageView docImage;
        ImageView chatIcon,videoIcon,clinicIcon;
        CardView cardLayout;
        View lineDivider;
        RelativeLayout topLayout;

        id=(TextView) vi.findViewById(R.id.docListIdTv);
        name=(TextView) vi.findViewById(R.id.docListNameTv);
        chatCost=(TextView) vi.findViewById(R.id.docListChatCostTv);
        videoCost=(TextView) vi.findViewById(R.id.docListVideoCostTv);
        clinicCost=(TextView) vi.findViewById(R.id.docListClinicCostTv);
        specialisation=(TextView) vi.findViewById(R.id.docListSpecialisationTv);
        docImage=(NetworkImageView) vi.findViewById(R.id.docListIcon);
        chatIcon=(ImageView) vi.findViewById(R.id.docListChatIcon);
        videoIcon=(ImageView) vi.findViewById(R.id.docListVideoIcon);
        clinicIcon=(ImageView) vi.findViewById(R.id.docListClinicIcon);
        cardLayout=(CardView) vi.findViewById(R.id.docListCardLayout);
        lineDivider = vi.findViewById(R.id.docListLineDivider);
        topLayout = (RelativeLayout) vi.findViewById(R.id.docListTopLayout);

        chatIcon.setColorFilter(vi.getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
        videoIcon.setColorFilter(vi.getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
        clinicIcon.setColorFilter(vi.getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);

        // All cost pairs start hidden so a reused row that showed a cost does not keep it; each
        // check below turns a pair back on only when its key is present.
        chatIcon.setVisibility(View.GONE);
        videoIcon.setVisibility(View.GONE);
        clinicIcon.setVisibility(View.GONE);

        chatCost.setVisibility(View.GONE);
        videoCost.setVisibility(View.GONE);
        clinicCost.setVisibility(View.GONE);

        HashMap<String, String> docList = new HashMap<String, String>();
        docList = data.get(i);

        id.setText(docList.get("DocId"));
        name.setText(docList.get("DocName"));
        specialisation.setText(docList.get("DocSpecList"));

        // A null value keeps the pair hidden; for example a map with ChatCost and ClinicCost but
        // no VideoCost shows the chat and clinic costs only, each prefixed with the common_rs
        // string.
        if(docList.get("ChatCost") != null){

            String docCost =  activity.getResources().getString(R.string.common_rs) + docList.get("ChatCost");
            chatCost.setText(docCost);
            chatIcon.setVisibility(View.VISIBLE);
            chatCost.setVisibility(View.VISIBLE);
        }

        if(docList.get("VideoCost") != null){

            String docCost =  activity.getResources().getString(R.string.common_rs) + docList.get("VideoCost");
            videoCost.setText(docCost);
            videoIcon.setVisibility(View.VISIBLE);
            videoCost.setVisibility(View.VISIBLE);
        }
        if(docList.get("ClinicCost") != null){

            String docCost =  activity.getResources().getString(R.string.common_rs) + docList.get("ClinicCost");
            clinicCost.setText(docCost);
            clinicIcon.setVisibility(View.VISIBLE);
            clinicCost.setVisibility(View.VISIBLE);
        }

        // Record sharing screens show a compact row with the name only
        if(activity.getClass().getSimpleName().equalsIgnoreCase("RecordViewActivity") ||
                activity.getClass().getSimpleName().equalsIgnoreCase("RecordsActivity") ||
                activity.getClass().getSimpleName().equalsIgnoreCase("HealthMatrixActivity"))

        {

            specialisation.setVisibility(View.GONE);
            chatCost.setVisibility(View.GONE);
            videoCost.setVisibility(View.GONE);
            clinicCost.setVisibility(View.GONE);
            chatIcon.setVisibility(View.GONE);
            videoIcon.setVisibility(View.GONE);
            clinicIcon.setVisibility(View.GONE);
            lineDivider.setVisibility(View.GONE);
            docImage.setVisibility(View.GONE);

            // The card gets a fixed height of 250 pixels, since LayoutParams sizes are in pixels,
            // and LinearLayout params, so its parent is expected to be a LinearLayout.
            cardLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 250));
            topLayout.setGravity(Gravity.CENTER_VERTICAL);
        }
        else
        {
            // The shared ImageLoader is fetched on each bind and kept in the public field; the row
            // shows ic_reload while loading and the system alert icon if the DocImage URL fails.
            imageLoader = AppImageRequest.getInstance(activity).getImageLoader();

            docImage.setDefaultImageResId(R.drawable.ic_reload);
            docImage.setErrorImageResId(android.R.drawable.ic_dialog_alert);
            docImage.setImageUrl(docList.get("DocImage"), imageLoader);

        }

        cardLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The id is read from the tapped card's id TextView, so the handler does not
                // depend on the position captured at bind time.
                TextView tv = (TextView) v.findViewById(R.id.docListIdTv);

                // Integer.parseInt requires the DocId text to be a plain integer; the value is
                // stored before branching, so both the share and the detail paths leave it set.
                AppConfigClass.doctorId = Integer.parseInt( tv.getText().toString());

                // These class-name checks match the ones that made the row compact, so compact
                // rows share a record; each cast matches the checked name, and shareRecord
                // receives the id as text.
                if(activity.getClass().getSimpleName().equalsIgnoreCase("RecordViewActivity"))
                {

                    RecordViewActivity r = (RecordViewActivity)activity;
                    r.shareRecord(tv.getText().toString());

                }
                else  if(activity.getClass().getSimpleName().equalsIgnoreCase("RecordsActivity"))
                {

                    RecordsActivity r = (RecordsActivity)activity;
                    r.shareRecord(tv.getText().toString());

                }
                else if(activity.getClass().getSimpleName().equalsIgnoreCase("HealthMatrixActivity"))
                {

                    HealthMatrixActivity r = (HealthMatrixActivity)activity;
                    r.shareRecord(tv.getText().toString());

                }
                else {

                    // doc_id is the extra DoctorDetailActivity reads and saves; CallingAction is
                    // taken from DocListActivity's static callingAction field at tap time.
                    Intent intent = new Intent(activity, DoctorDetailActivity.class);
                    intent.putExtra("doc_id", tv.getText().toString());
                    intent.putExtra("CallingAction",DocListActivity.callingAction);
                    activity.startActivity(intent);
                }
            }

        });

        return vi;
    }
}
