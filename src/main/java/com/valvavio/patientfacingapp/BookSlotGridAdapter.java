package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * GridView adapter for the free slots of one day, drawn as "HH:mm" start times. The host keeps the
 * two lists and refills them in place, index i of both being the same slot; a tap on a cell picks
 * that slot and highlights it.
 */
public class BookSlotGridAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<String> slotTimes;
    private ArrayList<String> slotEndTimes;

    /** Start and end ("HH:mm") of the picked slot; "" while none is picked. */
    public String selectedSlot = "";
    public String selectedEndSlot = "";

    public BookSlotGridAdapter(Activity a, ArrayList<String> startTimes, ArrayList<String> endTimes) {
        activity = a;
        slotTimes = startTimes;
        slotEndTimes = endTimes;
    }

    @Override
    public int getCount() {
        return slotTimes.size();
    }

    @Override
    public Object getItem(int i) {
        return slotTimes.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        View vi = view;
        if (view == null)
            vi = LayoutInflater.from(activity).inflate(R.layout.book_slot_grid_cell, viewGroup, false);

        TextView slotText = (TextView) vi.findViewById(R.id.bookSlotCellTv);
        slotText.setText(slotTimes.get(i));

        // The picked cell is the one whose start time equals selectedSlot
        boolean picked = slotTimes.get(i).equals(selectedSlot);
        slotText.setActivated(picked);
        slotText.setTextColor(activity.getResources().getColor(picked ? R.color.colorWhite : R.color.colorDarkGrey));

        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedSlot = slotTimes.get(i);
                selectedEndSlot = i < slotEndTimes.size() ? slotEndTimes.get(i) : "";
                notifyDataSetChanged();
            }
        });
        return vi;
    }
}
