package com.valvavio.patientfacingapp;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Filter sheet of My Appointments, with the choices of AppointmentActivity.openFilter: duration
 * (All, Today, Week, Month), consult type (Video, Clinic) and appointment type (All, Routine,
 * Follow Up, Procedure, Other). The button texts are the values sent to the server; the
 * appointment type label becomes its code on Apply (All 0, Routine 1, Follow Up 2, Procedure 3,
 * Other 4). Apply stores the choices in the activity and reloads its list from page 1. The clear
 * icon resets every choice to All.
 */
public class AppointmentFilterBottomSheet extends BottomSheetDialogFragment {

    private AppointmentActivity act;
    private String duration = "All", consult = "All", apptType = "All", activePast = "active";

    public AppointmentFilterBottomSheet() {
    }

    /**
     * Receives the host screen and its current filter values; apptType may be a label or a code.
     */
    public void setupConfig(AppointmentActivity act, String duration, String consult, String apptType, String activePast) {
        this.act = act;
        this.duration = duration;
        this.consult = consult;
        this.apptType = apptType;
        this.activePast = activePast;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.appoint_list_filter_dialog, container, false);
        if (act == null) {
            act = (AppointmentActivity) getActivity();
        }

        final RadioGroup durationGroup = (RadioGroup) view.findViewById(R.id.filterDurationGroup);
        final RadioGroup durationGroup2 = (RadioGroup) view.findViewById(R.id.filterDurationGroup2);
        final RadioGroup consultGroup = (RadioGroup) view.findViewById(R.id.filterConsultGroup);
        final RadioGroup apptTypeGroup = (RadioGroup) view.findViewById(R.id.filterApptTypeGroup);
        final RadioGroup apptTypeGroup2 = (RadioGroup) view.findViewById(R.id.filterApptTypeGroup2);
        ImageView filterClear = (ImageView) view.findViewById(R.id.filterClear);
        Button apply = (Button) view.findViewById(R.id.filterApplyBtn);

        // Pre-check the current choices
        int[] durationIds = {R.id.filterDurationAll, R.id.filterDurationToday, R.id.filterDurationWeek, R.id.filterDurationMonth};
        String[] durations = {"All", "Today", "Week", "Month"};
        for (int i = 0; i < durations.length; i++) {
            if (durations[i].equals(duration)) {
                ((RadioButton) view.findViewById(durationIds[i])).setChecked(true);
            }
        }
        if (consult.equals("Video")) {
            consultGroup.check(R.id.filterVideoType);
        } else if (consult.equals("Clinic")) {
            consultGroup.check(R.id.filterClinicType);
        }
        int[] apptTypeIds = {R.id.filterApptTypeAll, R.id.filterApptTypeRoutine, R.id.filterApptTypeFollow, R.id.filterApptTypeProcedure, R.id.filterApptTypeOther};
        String code = apptTypeCode(apptType);
        if (code.matches("[0-4]")) {
            ((RadioButton) view.findViewById(apptTypeIds[Integer.parseInt(code)])).setChecked(true);
        }

        // Duration and appointment type are split over two groups each; a choice in one group
        // clears the other, so only one button of a kind stays checked.
        onChoice(durationGroup, durationGroup2, 0);
        onChoice(durationGroup2, durationGroup, 0);
        onChoice(consultGroup, null, 1);
        onChoice(apptTypeGroup, apptTypeGroup2, 2);
        onChoice(apptTypeGroup2, apptTypeGroup, 2);

        filterClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                duration = "All";
                consult = "All";
                apptType = "All";
                durationGroup.clearCheck();
                durationGroup2.clearCheck();
                consultGroup.clearCheck();
                apptTypeGroup.clearCheck();
                apptTypeGroup2.clearCheck();
            }
        });

        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String apptTypeFilter = apptTypeCode(apptType);
                act.durationFilter = duration;
                act.consultFilter = consult;
                act.apptTypeFilter = apptTypeFilter;
                // Any choice other than All makes an empty result show the "no matching" message.
                act.isFilterApplied = !(duration.equals("All") && consult.equals("All") && apptTypeFilter.equals("0"));

                act.appointmentList.clear();
                act.getAppointmentList(duration, consult, "", "1", "10", activePast, apptTypeFilter, Integer.toString(AppConfigClass.patientId));
                dismiss();
            }
        });

        return view;
    }

    /**
     * Stores the text of the button checked in group (kind 0 duration, 1 consult, 2 appointment
     * type) and clears the other group of the same kind.
     */
    private void onChoice(RadioGroup group, final RadioGroup other, final int kind) {
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checked = (RadioButton) group.findViewById(checkedId);
                // A cleared group reports -1 and changes nothing
                if (checked == null || !checked.isChecked()) {
                    return;
                }
                if (other != null) {
                    other.clearCheck();
                }
                String value = checked.getText().toString();
                if (kind == 0) {
                    duration = value;
                } else if (kind == 1) {
                    consult = value;
                } else {
                    apptType = value;
                }
            }
        });
    }

    /**
     * The appointment type label as the code sent in appt_type; a value that is already a code is
     * kept as is.
     */
    private static String apptTypeCode(String apptType) {
        if (apptType.equalsIgnoreCase("All")) {
            return "0";
        } else if (apptType.equalsIgnoreCase("Routine")) {
            return "1";
        } else if (apptType.equalsIgnoreCase("Follow Up")) {
            return "2";
        } else if (apptType.equalsIgnoreCase("Procedure")) {
            return "3";
        } else if (apptType.equalsIgnoreCase("Other")) {
            return "4";
        }
        return apptType;
    }
}
