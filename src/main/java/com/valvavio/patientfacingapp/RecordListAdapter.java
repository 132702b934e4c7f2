package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Rows of RecordsActivity's lists. RecordType tells the row kind: "1" is one of the patient's own
 * categories, "0" a doctor on the shared tab and "2" a category shared by that doctor. Own
 * categories can be ticked while RecordsActivity.showCheckbox is set; the ticked category ids are
 * kept as ints in recordIdArr, which RecordsActivity reads, empties and replaces.
 */
public class RecordListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private RecordsActivity recordsActivity;
    private LayoutInflater inflater;
    public JSONArray recordIdArr;

    public RecordListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        recordIdArr = new JSONArray();
        recordsActivity = (RecordsActivity) activity;
    }

    @Override
    public int getCount() {
        return data.size();
    }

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
        if (convertView == null) {
            vi = inflater.inflate(R.layout.record_list_row, null);
        }

        final TextView recordCat = (TextView) vi.findViewById(R.id.recordCategoryTv);
        final TextView recordCatId = (TextView) vi.findViewById(R.id.recordCategoryListId);
        TextView recordCount = (TextView) vi.findViewById(R.id.recordNumOfCountTv);
        ImageView recordAdd = (ImageView) vi.findViewById(R.id.recordAddIcon);
        RelativeLayout addRelLay = (RelativeLayout) vi.findViewById(R.id.recordAddNewLayout);
        View separator = vi.findViewById(R.id.recordSeparator);
        final CheckBox recordCb = (CheckBox) vi.findViewById(R.id.recordCategorySelectedCb);

        HashMap<String, String> recordMap = data.get(position);
        recordCat.setText(recordMap.get("RecordCat"));
        recordCatId.setText(recordMap.get("RecordCatId"));
        recordCount.setText(recordMap.get("RecordCount"));
        final String recordType = recordMap.get("RecordType");
        recordAdd.setColorFilter(vi.getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);

        // Only own categories can take a new record or be ticked for delete and share.
        final boolean ownCategory = "1".equals(recordType);
        addRelLay.setVisibility(ownCategory ? View.VISIBLE : View.GONE);
        separator.setVisibility(addRelLay.getVisibility());
        recordCb.setVisibility(ownCategory && recordsActivity.showCheckbox ? View.VISIBLE : View.GONE);

        // The ticked state is rebuilt from recordIdArr on every bind, as a recycled row keeps the
        // previous row's state.
        recordCb.setChecked(false);
        try {
            for (int j = 0; j < recordIdArr.length(); j++) {
                if (recordIdArr.getInt(j) == Integer.parseInt(recordCatId.getText().toString())) {
                    recordCb.setChecked(true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode a tap on an own category ticks or unticks it.
                if (ownCategory && recordsActivity.showCheckbox) {
                    recordCb.performClick();
                }
                else if ("0".equals(recordType)) {
                    // A doctor row: getSharedDocData reads the doctor from AppConfigClass.doctorId.
                    AppConfigClass.doctorId = Integer.parseInt(recordCatId.getText().toString());
                    recordsActivity.getSharedDocData();
                }
                else {
                    // A shared category opens as type "0", so RecordViewActivity asks for the
                    // records of AppConfigClass.doctorId and hides its add button.
                    Intent intent = new Intent(activity, RecordViewActivity.class);
                    intent.putExtra("RecordCatName", recordCat.getText().toString());
                    intent.putExtra("RecordCatId", recordCatId.getText().toString());
                    intent.putExtra("RecordType", ownCategory ? "1" : "0");
                    activity.startActivity(intent);
                }
            }
        });

        addRelLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(activity, RecordCreateActivity.class);
                in.putExtra("CategoryId", recordCatId.getText().toString());
                in.putExtra("CategoryName", recordCat.getText().toString());
                in.putExtra("ActivityName", recordsActivity.chatVariable);
                activity.startActivity(in);
            }
        });

        recordCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int id = Integer.parseInt(recordCatId.getText().toString());
                    if (((CheckBox) v).isChecked()) {
                        recordIdArr.put(id);
                    } else {
                        for (int j = recordIdArr.length() - 1; j >= 0; j--) {
                            if (recordIdArr.getInt(j) == id) {
                                recordIdArr.remove(j);
                            }
                        }
                    }
                    Log.d("Selected Categories", recordIdArr.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return vi;
    }
}
