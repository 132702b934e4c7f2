/*
 * Binds RecordViewActivity's record rows from a list of string maps, one map per record, and keeps
 * the tick selection intact through scrolling and view recycling. getView fills the three
 * label/value slots and rearranges them when one slot is the attachment flag. It then restores the
 * row's checkbox from recordIDArr and wires three taps: the row calls showMoreInfoView with the
 * record id, the attachment text calls getAttachmentImage with the row's hidden URL, and the
 * checkbox adds or removes the id. RecordViewActivity reads and empties the selection through the
 * public recordIDArr and deleteRecordObj.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of RecordViewActivity: up to three label/value pairs per record. A tap opens the record's
 * details; a slot labelled "Attachment" with the value "yes" shows "View Attachment", which opens
 * the attachment. The ticked record ids are kept as ints in recordIDArr, and deleteRecordObj holds
 * that same array under "ids", so emptying recordIDArr also empties the selection.
 */
public class RecordViewListAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * One map per record, read by position; the keys used are RecordViewID, the primary, secondary
     * and ternary values and keys, RecordUrl and RecordType.
     */
    private ArrayList<HashMap<String, String>> data;
    private RecordViewActivity recordViewActivity;
    private LayoutInflater inflater;
    /**
     * Ticked record ids as ints, in the order they were ticked; unticking removes every copy of
     * the id.
     */
    public JSONArray recordIDArr;
    public JSONObject deleteRecordObj;
    /**
     * Null until the first share, when RecordViewActivity sets it to deleteRecordObj.
     */
    public JSONObject shareObj;

    /**
     * The activity must be a RecordViewActivity, because the cast below throws otherwise and the
     * row taps call back into it.
     */
    public RecordViewListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        recordViewActivity = (RecordViewActivity) activity;
        recordIDArr = new JSONArray();
        deleteRecordObj = new JSONObject();
        try {
            deleteRecordObj.put("ids", recordIDArr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the record map.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled view is reused as it is, so every field below is set again on each bind;
        // inflating with a null parent leaves the layout params to the ListView.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.record_view_list_row, null);
        }

        final TextView recordId = (TextView) vi.findViewById(R.id.recordViewRecordIdTv);
        TextView primaryValue = (TextView) vi.findViewById(R.id.recordViewPrimaryTv);
        TextView secondaryValue = (TextView) vi.findViewById(R.id.recordViewSecondaryTv);
        TextView ternaryValue = (TextView) vi.findViewById(R.id.recordViewTernaryTv);
        TextView primaryKey = (TextView) vi.findViewById(R.id.recordViewPrimaryKeyTv);
        TextView secondaryKey = (TextView) vi.findViewById(R.id.recordViewSecondaryKeyTv);
        TextView ternaryKey = (TextView) vi.findViewById(R.id.recordViewTernaryKeyTv);
        CheckBox recordVCb = (CheckBox) vi.findViewById(R.id.recordViewSelectedCb);
        // Hidden view that carries the attachment URL, so the click listener reads it from the row
        // instead of from the map.
        final TextView recordImageUrl = (TextView) vi.findViewById(R.id.recordViewImageUrl);

        final HashMap<String, String> recordMap = data.get(position);
        recordId.setText(recordMap.get("RecordViewID"));
        primaryValue.setText(recordMap.get("RecordViewPrimary"));
        secondaryValue.setText(recordMap.get("RecordViewSecondary"));
        ternaryValue.setText(recordMap.get("RecordViewTernary"));
        recordImageUrl.setText(recordMap.get("RecordUrl"));

        // A recycled row may still carry the attachment styling of another record.
        secondaryValue.setTypeface(null, Typeface.NORMAL);
        secondaryValue.setTextColor(ternaryValue.getTextColors());
        secondaryValue.setOnClickListener(null);
        secondaryValue.setClickable(false);

        // Type "0" rows, a doctor's shared category as RecordListAdapter opens it, get no
        // checkbox; any other value, null included, shows it.
        recordVCb.setVisibility("0".equals(recordMap.get("RecordType")) ? View.GONE : View.VISIBLE);

        primaryKey.setText(recordMap.get("RecordViewPrimaryKey") + ": ");
        // The secondary and ternary labels are hidden when their key is absent, but their text is
        // still set, so a recycled row shows the right label once it is visible again.
        secondaryKey.setVisibility(recordMap.get("RecordViewSecondaryKey") != null ? View.VISIBLE : View.GONE);
        secondaryKey.setText(recordMap.get("RecordViewSecondaryKey") + ": ");
        ternaryKey.setVisibility(recordMap.get("RecordViewTernaryKey") != null ? View.VISIBLE : View.GONE);
        ternaryKey.setText(recordMap.get("RecordViewTernaryKey") + ": ");

        // Whichever slot is labelled "Attachment" moves to the secondary slot as "View Attachment"
        // or "No Attachment", and the secondary pair takes that slot's place.
        String attachment = null;
        // contains matches any label with Attachment in it. For example, primary Attachment =
        // "yes" and secondary Test = "Lipid" give a primary slot of "Test: Lipid" and a secondary
        // slot of "Attachment: View Attachment".
        if (recordMap.get("RecordViewPrimaryKey").contains("Attachment")) {
            // Prefixing "" turns a null value into the string "null", so attachment is still set
            // and the row shows "No Attachment".
            attachment = "" + recordMap.get("RecordViewPrimary");
            primaryKey.setText(recordMap.get("RecordViewSecondaryKey") + ": ");
            primaryValue.setText(recordMap.get("RecordViewSecondary"));
            secondaryKey.setText(recordMap.get("RecordViewPrimaryKey") + ": ");
        }
        else if (recordMap.get("RecordViewSecondaryKey") != null && recordMap.get("RecordViewSecondaryKey").contains("Attachment")) {
            attachment = "" + recordMap.get("RecordViewSecondary");
        }
        else if (recordMap.get("RecordViewTernaryKey") != null && recordMap.get("RecordViewTernaryKey").contains("Attachment")) {
            // The ternary pair swaps with the secondary one: the secondary label becomes the
            // attachment label, and the old secondary pair drops to the ternary slot.
            attachment = "" + recordMap.get("RecordViewTernary");
            secondaryKey.setText(recordMap.get("RecordViewTernaryKey") + ": ");
            ternaryKey.setText(recordMap.get("RecordViewSecondaryKey") + ": ");
            ternaryValue.setText(recordMap.get("RecordViewSecondary"));
        }
        if (attachment != null) {
            // Forced visible because the attachment line sits here even when the record had no
            // secondary key.
            secondaryKey.setVisibility(View.VISIBLE);
            // Only "yes", in any case, makes the line clickable; any other value, including
            // "null", shows the plain text.
            if (attachment.equalsIgnoreCase("yes")) {
                secondaryValue.setText("View Attachment");
                secondaryValue.setTypeface(null, Typeface.BOLD);
                secondaryValue.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                secondaryValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The URL is read at click time from the hidden view, so a recycled row
                        // opens the URL of the record it now shows.
                        recordViewActivity.getAttachmentImage(recordImageUrl.getText().toString());
                    }
                });
            } else {
                secondaryValue.setText("No Attachment");
            }
        }

        // Rebuilt from recordIDArr on each bind; a non-numeric record id throws in parseInt and
        // leaves the box unticked.
        recordVCb.setChecked(false);
        try {
            for (int j = 0; j < recordIDArr.length(); j++) {
                if (recordIDArr.getInt(j) == Integer.parseInt(recordId.getText().toString())) {
                    recordVCb.setChecked(true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the record's details through RecordViewActivity, keyed by the id text of
                // this row.
                recordViewActivity.showMoreInfoView(recordId.getText().toString());
            }
        });

        recordVCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int id = Integer.parseInt(recordId.getText().toString());
                    // The box has already toggled itself when this runs, so checked means it was
                    // just ticked.
                    if (((CheckBox) v).isChecked()) {
                        recordIDArr.put(id);
                    } else {
                        // Walks backward so that remove(j) does not shift entries still to be
                        // checked, and every copy of the id is dropped.
                        for (int j = recordIDArr.length() - 1; j >= 0; j--) {
                            if (recordIDArr.getInt(j) == id) {
                                recordIDArr.remove(j);
                            }
                        }
                    }
                    Log.d("Selected IDs", recordIDArr.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return vi;
    }
}
