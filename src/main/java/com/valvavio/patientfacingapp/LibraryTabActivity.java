/*
 * Inflates the library tab's layout and turns its two rows into launchers: the calculator row
 * starts HealthCalculatorActivity and the tracker row starts HealthMatrixActivity, each from the
 * hosting activity.
 */
package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment for the library tab: the health tools, the Health Calculator and the Health Tracker.
 */
public class LibraryTabActivity extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False leaves the view unattached, because the fragment manager adds the returned view to
        // the container itself; attaching it here would add it twice.
        View view = inflater.inflate(R.layout.activity_library_tab, container, false);
        view.findViewById(R.id.libraryCalculatorRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), HealthCalculatorActivity.class));
            }
        });
        view.findViewById(R.id.libraryTrackerRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), HealthMatrixActivity.class));
            }
        });
        return view;
    }
}
