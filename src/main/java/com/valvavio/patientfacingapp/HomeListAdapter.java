package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * ListView adapter for the home dashboard rows. Each row map holds CatName, CatIcon, CatAction,
 * CatActionIcon and CatActivityName; icon names are drawable names. A row tap opens the activity
 * named by CatActivityName, and the action button (shown when CatAction is not empty) opens it
 * with RecordAdd=1. Screens that need a signed-in patient get LoginActivity on top of them while
 * nobody is signed in.
 */
public class HomeListAdapter extends BaseAdapter {

    /**
     * Activities that read or change the signed-in patient's data.
     */
    private static final List<String> SIGN_IN_NEEDED = Arrays.asList("AppointmentActivity", "RecordsActivity",
            "PathologyOrderModeActivity", "PathologyOrderViewActivity", "SettingsActivity");

    private ArrayList<HashMap<String, String>> data;
    private static LayoutInflater inflater = null;
    private Activity activity;

    public HomeListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = view;
        if (view == null)
            vi = inflater.inflate(R.layout.home_list_row, null);

        ImageView icon = (ImageView) vi.findViewById(R.id.homeListIcon);
        TextView name = (TextView) vi.findViewById(R.id.homeListName);
        LinearLayout action = (LinearLayout) vi.findViewById(R.id.homeListAction);
        ImageView actionIcon = (ImageView) vi.findViewById(R.id.homeListActionIcon);
        TextView actionText = (TextView) vi.findViewById(R.id.homeListActionText);

        final HashMap<String, String> row = data.get(i);
        name.setText(row.get("CatName"));
        // An unknown icon name resolves to 0, which leaves the image empty.
        icon.setImageResource(drawableId(row.get("CatIcon")));

        // Rows are recycled, so the action is hidden unless this row has one.
        action.setVisibility(View.GONE);
        if (row.get("CatAction") != null && !row.get("CatAction").isEmpty()) {
            actionText.setText(row.get("CatAction"));
            actionIcon.setImageResource(drawableId(row.get("CatActionIcon")));
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScreen(row.get("CatActivityName"), true);
                }
            });
        }

        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(row.get("CatActivityName"), false);
            }
        });
        return vi;
    }

    private int drawableId(String iconName) {
        if (iconName == null || iconName.isEmpty()) return 0;
        return activity.getResources().getIdentifier(iconName, "drawable", activity.getPackageName());
    }

    /**
     * Starts the activity of this package named activityName. The Library entry is a tab, not an
     * activity, so it switches MainActivity's pager instead.
     */
    private void openScreen(String activityName, boolean add) {
        if (activityName.equals("LibraryTabActivity")) {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).viewPager.setCurrentItem(2);
            }
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(activity, HomeListAdapter.class.getPackage().getName() + "." + activityName);
        if (add) {
            intent.putExtra("RecordAdd", 1);
        }
        if (SIGN_IN_NEEDED.contains(activityName)
                && (AppConfigClass.loginToken == null || AppConfigClass.loginToken.isEmpty())) {
            // Signing in comes first; LoginActivity opens the screen once the patient is signed in.
            Intent loginIntent = new Intent(activity, LoginActivity.class);
            loginIntent.putExtra("CallingActivity", activityName);
            loginIntent.putExtra("NextIntent", intent);
            activity.startActivity(loginIntent);
        } else {
            activity.startActivity(intent);
        }
    }
}
