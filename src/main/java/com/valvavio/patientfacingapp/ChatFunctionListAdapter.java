/*
 * Draws the rows of ChatFunctionActivity's list and keeps track of which rows the user has
 * checked. On every call, getView reads the activity's type to choose between category rows (name,
 * count badge, checkbox) and record rows (up to three label/value pairs, with attachment flags
 * shown as a styled line). A checkbox click adds or removes an integer id in recordIdArr and a
 * display label at the same index in sharedData. The activity's shareData posts the ids and
 * returns the labels. Because views are recycled, each row's checked state is rebuilt from
 * recordIdArr rather than kept in the view.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class ChatFunctionListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private ChatFunctionActivity chatFunctionActivity;
    private boolean showCheckbox = false;
    /**
     * Static and reassigned by every constructor call, so it comes from the latest activity passed
     * in.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    /**
     * Checked ids: category ids at type 0, record ids at type 1. Index j here and index j in
     * sharedData describe the same selection.
     */
    public JSONArray recordIdArr;
    /**
     * Display text for each checked row, stored at the same index as its id in recordIdArr.
     */
    public JSONArray sharedData;

    public ChatFunctionListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        // Kept by reference, so the activity's clear() and notifyDataSetChanged() act on this
        // list.
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        recordIdArr = new JSONArray();
        sharedData = new JSONArray();
        // The host must be a ChatFunctionActivity; otherwise this cast throws ClassCastException.
        chatFunctionActivity = (ChatFunctionActivity)activity;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the row map; getView reads row data from data directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        // The level is read from the activity on each call, so a change of type takes effect on
        // the next redraw.
        if(chatFunctionActivity.type == 0){
            // Inflates only when there is no view to recycle; a recycled view is reused as it is.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.record_list_row, null);
            }

            final TextView recordCat = (TextView) vi.findViewById(R.id.recordCategoryTv);
            final TextView recordCatId = (TextView) vi.findViewById(R.id.recordCategoryListId);
            TextView recordCount = (TextView) vi.findViewById(R.id.recordNumOfCountTv);
            ImageView recordArrow = (ImageView) vi.findViewById(R.id.recordForwardIcon);
            ImageView recordAdd = (ImageView) vi.findViewById(R.id.recordAddIcon);
            LinearLayout countBg = (LinearLayout) vi.findViewById(R.id.recordCategoryCountLayout);
            RelativeLayout addRelLay = (RelativeLayout) vi.findViewById(R.id.recordAddNewLayout);
            View separator = (View) vi.findViewById(R.id.recordSeparator);
            CheckBox recordCb = (CheckBox) vi.findViewById(R.id.recordCategorySelectedCb);

            showCheckbox = chatFunctionActivity.showCheckbox;

            // The separator and the add-new block of this shared row layout are hidden in the chat
            // picker.
            separator.setVisibility(View.GONE);
            addRelLay.setVisibility(View.GONE);

            // The arrow and the count badge are fixed at 60 by 60 pixels, with the badge placed
            // left of the arrow.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(60,60);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            recordArrow.setLayoutParams(params);

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(60,60);
            params1.addRule(RelativeLayout.CENTER_IN_PARENT);
            params1.addRule(RelativeLayout.LEFT_OF,R.id.recordForwardIcon);
            countBg.setLayoutParams(params1);

            recordArrow.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), android.graphics.PorterDuff.Mode.SRC_IN);
            recordAdd.setColorFilter(vi.getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
            Drawable countBgColor = countBg.getBackground();
            // SRC_ATOP tints the badge's background drawable and keeps its shape.
            countBgColor.setColorFilter(activity.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            countBg.setBackground(countBgColor);

            HashMap<String, String> recordMap = new HashMap<>();
            recordMap = data.get(position);

            // Setting all values in listview
            recordCat.setText(recordMap.get("RecordCat"));
            recordCatId.setText(recordMap.get("RecordCatId"));
            recordCount.setText(recordMap.get("RecordCount"));
            final String recordType = recordMap.get("RecordType");

            RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams)recordCat.getLayoutParams();
            // With checkboxes shown, the name moves right of the checkbox; otherwise it aligns to
            // the start.
            if(showCheckbox){
                recordCb.setVisibility(View.VISIBLE);
                rParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                rParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                rParams.addRule(RelativeLayout.RIGHT_OF, R.id.recordCategorySelectedCb);
                recordCat.setLayoutParams(rParams);
            }else{
                recordCb.setVisibility(View.GONE);
                rParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                rParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                recordCat.setLayoutParams(rParams);
            }

            try {
                // Reset first because the view may be recycled from a checked row, then checked
                // again only if this category id is in recordIdArr. A non-numeric id throws
                // NumberFormatException, which is caught and leaves the box unchecked.
                recordCb.setChecked(false);
                if (recordIdArr.length() > 0) {
                    boolean con = false;

                    for (int j = 0; j < recordIdArr.length(); j++) {
                        if (recordIdArr.getInt(j) == Integer.parseInt(recordCatId.getText().toString())) {
                            con = true;
                            break;
                        }
                    }
                    if (con) {
                        recordCb.setChecked(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Category rows from getRecordOverview are typed "1", so a click opens that
                    // category's records. Type becomes 1 before the call, so the emptied list and
                    // then the new rows are drawn with the record layout. The patient id is passed
                    // as the doctorId argument, and page "1" is requested.
                    if(recordType.equals("1") || recordType.equals("2")){
                        chatFunctionActivity.type = 1;
                        chatFunctionActivity.getSingleRecordData("1", recordCatId.getText().toString(), "" + AppConfigClass.patientId, "1");
                    }else{
                        ((RecordsActivity) activity).getSharedDocData();
                    }
                }
            });

            // The add block is hidden on this screen. If shown, it would open RecordCreateActivity
            // with this category's id and name.
            addRelLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(activity, RecordCreateActivity.class);
                    in.putExtra("CategoryId", recordCatId.getText().toString());
                    in.putExtra("CategoryName", recordCat.getText().toString());
                    activity.startActivity(in);
                }
            });

            recordCb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        CheckBox chk = (CheckBox) v;
                        // A check appends the category id and name at matching indexes. An uncheck
                        // removes the entry with the matching id from both arrays at the same
                        // index, which keeps them aligned.
                        if (chk.isChecked()) {
                            recordIdArr.put(Integer.parseInt(recordCatId.getText().toString()));
                            sharedData.put(recordCat.getText().toString());
                        } else {
                            for (int j = 0; j < recordIdArr.length(); j++) {
                                if (recordIdArr.getInt(j) == Integer.parseInt(recordCatId.getText().toString())) {
                                    recordIdArr.remove(j);
                                    sharedData.remove(j);
                                }
                            }
                        }
                        Log.d("Delete Record JSON", recordIdArr.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }else if(chatFunctionActivity.type == 1){
            if(convertView == null) {
                vi = inflater.inflate(R.layout.record_view_list_row, null);
            }

            final TextView recordId = (TextView) vi.findViewById(R.id.recordViewRecordIdTv);
            final TextView primaryValue = (TextView) vi.findViewById(R.id.recordViewPrimaryTv);
            final TextView secondaryValue = (TextView) vi.findViewById(R.id.recordViewSecondaryTv);
            final TextView ternaryValue = (TextView) vi.findViewById(R.id.recordViewTernaryTv);
            final TextView primaryKey = (TextView) vi.findViewById(R.id.recordViewPrimaryKeyTv);
            final TextView secondaryKey = (TextView) vi.findViewById(R.id.recordViewSecondaryKeyTv);
            final TextView ternaryKey = (TextView) vi.findViewById(R.id.recordViewTernaryKeyTv);
            CheckBox recordVCb = (CheckBox) vi.findViewById(R.id.recordViewSelectedCb);
            TextView recordImageUrl = (TextView) vi.findViewById(R.id.recordViewImageUrl);

            HashMap<String, String> recordMap = new HashMap<>();
            recordMap = data.get(position);

            // Setting all values in listview
            recordId.setText(recordMap.get("RecordViewID"));
            primaryValue.setText(recordMap.get("RecordViewPrimary"));
            secondaryValue.setText(recordMap.get("RecordViewSecondary"));
            // A recycled view may still carry the "View Attachment" style of an earlier row.
            secondaryValue.setTypeface(null, Typeface.NORMAL);
            secondaryValue.setTextColor(activity.getResources().getColor(R.color.colorIconDefault));
            ternaryValue.setText(recordMap.get("RecordViewTernary"));
            recordImageUrl.setText(recordMap.get("RecordUrl"));

            // Rows whose RecordType is "0" get no checkbox. ChatFunctionActivity loads records
            // with type "1", so its rows show one.
            String recChkType = recordMap.get("RecordType");
            if(recChkType.equals("0")){
                recordVCb.setVisibility(View.GONE);
            }else{
                recordVCb.setVisibility(View.VISIBLE);
            }

            // A missing label makes map.get return null, which concatenates to "null: "; that text
            // is what hides the secondary and ternary labels below. For example, with no
            // secondary_field in the view preferences, sKeyStr is "null: " and the label is set to
            // GONE.
            String pKeyStr = recordMap.get("RecordViewPrimaryKey") + ": ";

            primaryKey.setText(pKeyStr);

            String sKeyStr = recordMap.get("RecordViewSecondaryKey") + ": ";

            if(!sKeyStr.contains("null:")){
                secondaryKey.setText(sKeyStr);
                secondaryKey.setVisibility(View.VISIBLE);
            }else{
                secondaryKey.setVisibility(View.GONE);
            }

            String tKeyStr = recordMap.get("RecordViewTernaryKey") + ": ";

            if(!tKeyStr.contains("null:")){
                ternaryKey.setText(tKeyStr);
                ternaryKey.setVisibility(View.VISIBLE);
            }else{
                ternaryKey.setVisibility(View.GONE);
            }

            try {
                // Same restore as for category rows, matched on the record id.
                recordVCb.setChecked(false);
                if (recordIdArr.length() > 0) {
                    boolean con = false;

                    for (int j = 0; j < recordIdArr.length(); j++) {
                        if (recordIdArr.getInt(j) == Integer.parseInt(recordId.getText().toString())) {
                            con = true;
                            break;
                        }
                    }
                    if (con) {
                        recordVCb.setChecked(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When a field's label contains "Attachment", its value is read as a yes/no flag. The
            // secondary value line then shows "View Attachment" in bold primary colour, or "No
            // Attachment". Only the first matching label, checked in primary, secondary, ternary
            // order, is handled.
            if(recordMap.get("RecordViewPrimaryKey").contains("Attachment")){
                if(recordMap.get("RecordViewPrimary").equalsIgnoreCase("yes")){
                    secondaryValue.setText("View Attachment");
                    secondaryValue.setTypeface(null, Typeface.BOLD);
                    secondaryValue.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                    // The flag took the primary slot, so the secondary value moves up to replace
                    // it; the primary label stays as set above.
                    primaryValue.setText(recordMap.get("RecordViewSecondary"));
                }else{
                    secondaryValue.setText("No Attachment");
                }
            }else if(recordMap.get("RecordViewSecondaryKey") != null && recordMap.get("RecordViewSecondaryKey").contains("Attachment")){
                if(recordMap.get("RecordViewSecondary").equalsIgnoreCase("yes")){
                    secondaryValue.setText("View Attachment");
                    secondaryValue.setTypeface(null, Typeface.BOLD);
                    secondaryValue.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                }else{
                    secondaryValue.setText("No Attachment");
                }

                String secStr = recordMap.get("RecordViewSecondaryKey") + ": ";

                secondaryKey.setText(secStr);
                ternaryValue.setText(recordMap.get("RecordViewTernary"));

            }else if(recordMap.get("RecordViewTernaryKey") != null && recordMap.get("RecordViewTernaryKey").contains("Attachment")){
                if(recordMap.get("RecordViewTernary") != null && recordMap.get("RecordViewTernary").equalsIgnoreCase("yes")){
                    secondaryValue.setText("View Attachment");
                    secondaryValue.setTypeface(null, Typeface.BOLD);
                    secondaryValue.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                }else{
                    secondaryValue.setText("No Attachment");
                }

                // The attachment status now sits in the secondary line, so the labels swap. The
                // ternary label goes above the status, and the secondary label goes above the
                // ternary line, which shows the secondary value. With labels Title, Date,
                // Attachment and values A, B, yes, the row shows Title: A, Attachment: View
                // Attachment, Date: B.
                String secTerKeyStr = recordMap.get("RecordViewTernaryKey") + ": ";
                String terSecKeyStr = recordMap.get("RecordViewSecondaryKey") + ": ";

                secondaryKey.setText(secTerKeyStr);
                ternaryKey.setText(terSecKeyStr);
                ternaryValue.setText(recordMap.get("RecordViewSecondary"));

            }

            // A check appends the record id and a label built from the primary label text and
            // value. With label text "Title: " and value "Scan", the stored label is "Title:
            // Scan". For attachment rows, the primary value may be the secondary value that was
            // moved up.
            recordVCb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        CheckBox chk = (CheckBox) v;
                        if (chk.isChecked()) {
                            recordIdArr.put(Integer.parseInt(recordId.getText().toString()));
                            sharedData.put(primaryKey.getText().toString() + " " + primaryValue.getText().toString());
                        } else {
                            for (int j = 0; j < recordIdArr.length(); j++) {
                                if (recordIdArr.getInt(j) == Integer.parseInt(recordId.getText().toString())) {
                                    recordIdArr.remove(j);
                                    sharedData.remove(j);
                                }
                            }
                        }
                        Log.d("Selected IDs", recordIdArr.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        }

        // Returns the view filled for the current type. For a type other than 0 or 1, convertView
        // is returned unchanged.
        return vi;
    }
}
