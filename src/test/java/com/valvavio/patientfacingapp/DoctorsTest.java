package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Issue 4, job 1: the doctor list and a doctor's profile with its Services and About tabs. */
public class DoctorsTest extends AppTestBase {

    @Test
    public void listShowsDoctorsAndTapOpensProfileWithServicesAndAbout() {
        DocListActivity list = Robolectric.buildActivity(DocListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.docListView);
        idleUntil(() -> listView.getChildCount() == 2);
        View row = listView.getChildAt(0);
        assertEquals("Dr. Meera Rao", text(row, R.id.docListNameTv));
        assertEquals("General Physician, Diabetology", text(row, R.id.docListSpecialisationTv));
        String rs = list.getString(R.string.common_rs);
        assertEquals(rs + "500", text(row, R.id.docListVideoCostTv));
        assertEquals(rs + "200", text(row, R.id.docListChatCostTv));
        assertEquals(rs + "400", text(row, R.id.docListClinicCostTv));
        View second = listView.getChildAt(1);
        assertEquals(View.GONE, second.findViewById(R.id.docListChatCostTv).getVisibility());
        ImageView photo = row.findViewById(R.id.docListIcon);
        idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable);

        row.findViewById(R.id.docListCardLayout).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(DoctorDetailActivity.class.getName(), open.getComponent().getClassName());
        DoctorDetailActivity detail = Robolectric.buildActivity(DoctorDetailActivity.class, open).setup().get();
        idleUntil(() -> text(detail, R.id.docDetailSpec).equals("General Physician, Diabetology"));
        assertEquals("Dr. Meera Rao", text(detail, R.id.docDetailName));
        ImageView docPhoto = detail.findViewById(R.id.docDetailImage);
        idleUntil(() -> docPhoto.getDrawable() instanceof BitmapDrawable);

        String inr = detail.getString(R.string.common_inr);
        idleUntil(() -> detail.findViewById(R.id.serviceTabVideoCard).getVisibility() == View.VISIBLE);
        assertEquals(inr + "500", text(detail, R.id.serviceTabVideoCost));
        assertEquals(inr + "200", text(detail, R.id.serviceTabChatCost));
        assertEquals(inr + "700", text(detail, R.id.serviceTabInstantCost));
        RecyclerView clinics = detail.findViewById(R.id.serviceTabClinicList);
        idleUntil(() -> clinics.getChildCount() == 1);
        assertEquals(detail.getString(R.string.clinic_one), text(clinics.getChildAt(0), R.id.serviceTabClinic));
        assertEquals(inr + "400", text(clinics.getChildAt(0), R.id.serviceTabClinicCost));

        idleUntil(() -> !text(detail, R.id.aboutTabExpTv).isEmpty());
        assertEquals("12" + detail.getString(R.string.user_experience), text(detail, R.id.aboutTabExpTv));
        assertEquals("1. English\n2. Hindi\n", text(detail, R.id.aboutTabLangTv));
        assertEquals("1. MBBS\n2. MD (Internal Medicine)\n", text(detail, R.id.aboutTabQualiTv));
        assertEquals("1. Diabetes\n2. Hypertension\n3. Thyroid disorders\n", text(detail, R.id.aboutTabFocusTv));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
