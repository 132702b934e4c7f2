/*
 * Checks the doctor list and a doctor's profile against the test server. It covers names,
 * specialisations and prices on the list rows, photos loaded into image views, and the profile's
 * Services and About tabs. The offline test first loads a profile online so its services are
 * cached. It then rebuilds the screen with no network, and again with the server stopped, to show
 * the cached cards. Waiting uses idleUntil and showsPhoto, which steps the main looper so image
 * requests can finish.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

/** The doctor list and a doctor's profile with its Services and About tabs. */
public class DoctorsTest extends AppTestBase {

    /**
     * The first row is a doctor with all three prices; the second has no chat price, so its chat
     * cost is hidden.
     */
    @Test
    public void listShowsDoctorsAndTapOpensProfileWithServicesAndAbout() {
        DocListActivity list = Robolectric.buildActivity(DocListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.docListView);
        idleUntil(() -> listView.getChildCount() == 2);
        View row = listView.getChildAt(0);
        assertEquals("Dr. Meera Rao", text(row, R.id.docListNameTv));
        assertEquals("General Physician, Diabetology", text(row, R.id.docListSpecialisationTv));
        // List prices are prefixed with common_rs, while the profile uses common_inr.
        String rs = list.getString(R.string.common_rs);
        assertEquals(rs + "500", text(row, R.id.docListVideoCostTv));
        assertEquals(rs + "200", text(row, R.id.docListChatCostTv));
        assertEquals(rs + "400", text(row, R.id.docListClinicCostTv));
        View second = listView.getChildAt(1);
        assertEquals(View.GONE, second.findViewById(R.id.docListChatCostTv).getVisibility());
        ImageView photo = row.findViewById(R.id.docListIcon);
        // Waits until the row's image is a bitmap wider than 48 px.
        idleUntil(() -> showsPhoto(photo));

        // Tapping the card starts DoctorDetailActivity, which the test builds from the captured
        // intent.
        row.findViewById(R.id.docListCardLayout).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(DoctorDetailActivity.class.getName(), open.getComponent().getClassName());
        DoctorDetailActivity detail = Robolectric.buildActivity(DoctorDetailActivity.class, open).setup().get();
        idleUntil(() -> text(detail, R.id.docDetailSpec).equals("General Physician, Diabetology"));
        assertEquals("Dr. Meera Rao", text(detail, R.id.docDetailName));
        ImageView docPhoto = detail.findViewById(R.id.docDetailImage);
        idleUntil(() -> showsPhoto(docPhoto));

        String inr = detail.getString(R.string.common_inr);
        idleUntil(() -> detail.findViewById(R.id.serviceTabVideoCard).getVisibility() == View.VISIBLE);
        assertEquals(inr + "500", text(detail, R.id.serviceTabVideoCost));
        assertEquals(inr + "200", text(detail, R.id.serviceTabChatCost));
        assertEquals(inr + "700", text(detail, R.id.serviceTabInstantCost));
        RecyclerView clinics = detail.findViewById(R.id.serviceTabClinicList);
        // Clinics fill a RecyclerView; one child means one clinic row was bound.
        idleUntil(() -> clinics.getChildCount() == 1);
        assertEquals(detail.getString(R.string.clinic_one), text(clinics.getChildAt(0), R.id.serviceTabClinic));
        assertEquals(inr + "400", text(clinics.getChildAt(0), R.id.serviceTabClinicCost));

        // The About tab fills after the Services tab, so the test waits for the experience text.
        idleUntil(() -> !text(detail, R.id.aboutTabExpTv).isEmpty());
        assertEquals("12" + detail.getString(R.string.user_experience), text(detail, R.id.aboutTabExpTv));
        // Lists show as numbered lines, each ending in a newline.
        assertEquals("1. English\n2. Hindi\n", text(detail, R.id.aboutTabLangTv));
        assertEquals("1. MBBS\n2. MD (Internal Medicine)\n", text(detail, R.id.aboutTabQualiTv));
        assertEquals("1. Diabetes\n2. Hypertension\n3. Thyroid disorders\n", text(detail, R.id.aboutTabFocusTv));
    }

    @Test
    public void servicesTabOfflineComesFromTheCache() {
        Intent profile = new Intent(RuntimeEnvironment.getApplication(), DoctorDetailActivity.class).putExtra("doc_id", "101");
        DoctorDetailActivity online = Robolectric.buildActivity(DoctorDetailActivity.class, profile).setup().get();
        // clinicCard appearing marks the online load as done, so its data is cached before the
        // network goes.
        idleUntil(() -> online.findViewById(R.id.clinicCard) != null);

        ConnectivityManager cm = (ConnectivityManager) online.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // Removing the active network makes the next screen load offline; the original NetworkInfo
        // is kept to restore later.
        shadowOf(cm).setActiveNetworkInfo(null);
        DoctorDetailActivity offline = Robolectric.buildActivity(DoctorDetailActivity.class, profile).setup().get();
        String inr = offline.getString(R.string.common_inr);
        // Read straight after setup with no waiting, so the cached values must be shown at once.
        assertEquals(inr + "500", text(offline, R.id.serviceTabVideoCost));
        assertEquals("2" + offline.getString(R.string.video_hour_notice), text(offline, R.id.serviceTabVideoSubText));
        assertEquals("Chat with the doctor for 24 hours", text(offline, R.id.serviceTabChatSubText));
        assertEquals(inr + "700", text(offline, R.id.serviceTabInstantCost));
        RecyclerView clinics = offline.findViewById(R.id.serviceTabClinicList);
        idleUntil(() -> clinics.getChildCount() == 1);
        assertEquals(inr + "400", text(clinics.getChildAt(0), R.id.serviceTabClinicCost));
        assertEquals("12 MG Road, Bengaluru", text(clinics.getChildAt(0), R.id.serviceTabClinicSubText));

        // a tap on a cached card books as from a fresh one
        offline.findViewById(R.id.serviceTabVideoCard).performClick();
        Intent book = shadowOf(offline).getNextStartedActivity();
        // The booking intent carries the same slot ids a freshly loaded card would.
        assertEquals("101-video", book.getStringExtra("slot_saas_id"));
        assertEquals("11", book.getStringExtra("slot_prod_id"));

        // online, but the request fails: the loader goes and the cache fills the cards
        shadowOf(cm).setActiveNetworkInfo(network);
        // Stopping the server makes the profile request fail while the network still reports
        // connected.
        server.stop();
        DoctorDetailActivity failed = Robolectric.buildActivity(DoctorDetailActivity.class, profile).setup().get();
        // Waits until the loader is hidden, after the failed request has fallen back to the cache.
        idleUntil(() -> failed.findViewById(R.id.serviceTabLoader).getVisibility() == View.GONE);
        assertEquals(inr + "500", text(failed, R.id.serviceTabVideoCost));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.serviceTabVideoCard).getVisibility());
    }

    @Test
    public void aReusedRowKeepsThePhotoOfItsNewDoctor() throws Exception {
        DocListActivity list = Robolectric.buildActivity(DocListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.docListView);
        idleUntil(() -> listView.getChildCount() == 2);
        View row = listView.getChildAt(0);
        ImageView photo = row.findViewById(R.id.docListIcon);
        idleUntil(() -> showsPhoto(photo));
        ArrayList<HashMap<String, String>> docs = new ArrayList<>();
        // The first doctor's image URL differs from the one already shown, so binding to it starts
        // a new request.
        for (String image : new String[]{"images/doctor102.png?late", "images/doctor101.png"}) {
            HashMap<String, String> doc = new HashMap<>();
            doc.put("DocId", "101");
            doc.put("DocImage", server.baseUrl() + image);
            docs.add(doc);
        }
        DocListAdapter adapter = new DocListAdapter(list, docs);
        // Passing the same row as convertView both times reuses its ImageView, the case where an
        // earlier request could land on the wrong doctor.
        adapter.getView(0, row, listView);
        adapter.getView(1, row, listView);
        Drawable shown = photo.getDrawable();
        // Ten rounds of 100 ms of looper time plus a 50 ms sleep let any pending image reply
        // arrive before the drawable is compared by identity.
        for (int i = 0; i < 10; i++) {
            showsPhoto(photo);
            Thread.sleep(50);
        }
        assertSame(shown, photo.getDrawable());
    }

    /** A photo from the stand-in (96 px, or the 64 px view size), not a 48 px placeholder; lets Volley's 100 ms image batching pass. */
    private static boolean showsPhoto(ImageView view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() > 48;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
