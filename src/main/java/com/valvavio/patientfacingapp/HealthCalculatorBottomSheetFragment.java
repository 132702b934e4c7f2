package com.valvavio.patientfacingapp;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bottom sheet of HealthCalculatorOutputActivity. Argument "Type" 1 shows the BMI chart (the four
 * bands with their ranges and colours) with the patient's BMI, argument "BMI", marked on its band;
 * Type 2 explains what BMR means.
 */
public class HealthCalculatorBottomSheetFragment extends BottomSheetDialogFragment {

    public HealthCalculatorBottomSheetFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.health_cal_bottom_sheet, container, false);
        LinearLayout bmiLayout = (LinearLayout) view.findViewById(R.id.healthSheetBMI);
        LinearLayout bmrLayout = (LinearLayout) view.findViewById(R.id.healthSheetBMR);

        Bundle bundle = getArguments();
        if (bundle.getInt("Type") == 1) {
            bmrLayout.setVisibility(View.GONE);
            double bmi = bundle.getDouble("BMI");
            TextView bmiValue = (TextView) view.findViewById(R.id.healthSheetBMIValue);
            bmiValue.setText(getResources().getString(R.string.health_your_bmi) + bmi);

            // The same bands, upper bounds included, as the result screen uses.
            int markId;
            if (bmi <= 18.5) {
                markId = R.id.healthSheetUWMark;
            } else if (bmi <= 25) {
                markId = R.id.healthSheetNWMark;
            } else if (bmi <= 30) {
                markId = R.id.healthSheetOWMark;
            } else {
                markId = R.id.healthSheetOBMark;
            }
            view.findViewById(markId).setVisibility(View.VISIBLE);
        } else {
            bmiLayout.setVisibility(View.GONE);
        }
        return view;
    }
}
