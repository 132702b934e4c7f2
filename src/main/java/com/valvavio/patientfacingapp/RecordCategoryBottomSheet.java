package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sheet of record categories RecordsActivity opens to add a record. It lists the activity's
 * recordCategoryInfo with each category's icon; a pick opens RecordCreateActivity for that category,
 * passing on the activity's chatVariable so a record made for a chat is linked to it.
 */
public class RecordCategoryBottomSheet extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.record_category_sheet, container, false);
        ListView categoryList = (ListView) view.findViewById(R.id.recordCategorySheetList);

        final RecordsActivity recordsActivity = (RecordsActivity) getActivity();
        final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        for (HashMap<String, String> category : recordsActivity.recordCategoryInfo) {
            HashMap<String, Object> row = new HashMap<>();
            // The icon is a drawable name from AppConfigClass.recordCategoryJSON; a category
            // missing from that table gets the plain file icon.
            int icon = 0;
            if (category.get("RecordCatIcon") != null) {
                icon = getResources().getIdentifier(category.get("RecordCatIcon"), "drawable", recordsActivity.getPackageName());
            }
            row.put("RecordCatIcon", icon != 0 ? icon : R.drawable.ic_files);
            row.put("RecordCatName", category.get("RecordCatName"));
            row.put("RecordCatId", category.get("RecordCatId"));
            rows.add(row);
        }

        categoryList.setAdapter(new SimpleAdapter(recordsActivity, rows, R.layout.record_category_row,
                new String[]{"RecordCatIcon", "RecordCatName"},
                new int[]{R.id.recordCategoryRowIcon, R.id.recordCategoryRowName}));

        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(recordsActivity, RecordCreateActivity.class);
                intent.putExtra("CategoryId", (String) rows.get(position).get("RecordCatId"));
                intent.putExtra("CategoryName", (String) rows.get(position).get("RecordCatName"));
                intent.putExtra("ActivityName", recordsActivity.chatVariable);
                startActivity(intent);
                dismiss();
            }
        });
        return view;
    }
}
