/*
 * Exercises the local database manager on the Robolectric application: a service cache that keeps
 * one row per service name and doctor id, and a patient row that is updated and deleted by user
 * id. Each test builds its own manager. The second test needs signIn from the base class to insert
 * the patient row first.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class AppDatabaseManagerTest extends AppTestBase {

    @Test
    public void serviceCacheReplacesByNameAndDoctor() {
        AppDatabaseManager db = new AppDatabaseManager(RuntimeEnvironment.getApplication());
        db.addService(new AppDocServiceManager("11", "111", "101-video", "Video Consult", "120", "500", "101"));
        db.addService(new AppDocServiceManager("21", "121", "102-video", "Video Consult", "1440", "800", "102"));
        // This repeats the name and doctor 101 of the first add with a new price, so the cache
        // should hold one row for that pair priced 550, not two.
        db.addService(new AppDocServiceManager("11", "111", "101-video", "Video Consult", "120", "550", "101"));

        List<AppDocServiceManager> saved = db.getServiceDetail("Video Consult", "101");
        assertEquals(1, saved.size());
        assertEquals("550", saved.get(0).getServicePrice());
        assertEquals(1, db.getDocService("102").size());

        // Deleting by name alone should clear that service for both doctors.
        db.deleteService("Video Consult");
        assertEquals(0, db.getDocService("101").size() + db.getDocService("102").size());
    }

    @Test
    public void userRowIsUpdatedAndDeletedByUserId() {
        AppDatabaseManager db = new AppDatabaseManager(RuntimeEnvironment.getApplication());
        signIn();
        db.updatePatient(new AppUserManager(PATIENT_ID, "Asha P", "9876543210", 2, "a@example.com", "A+", "Apr 7, 1990", "t"));
        assertEquals("Asha P", db.getUserData().get(0).getUserName());

        // User id 7 matches no stored row, so the delete reports zero rows affected.
        assertEquals(0, db.deletePatient(new AppUserManager(7, "", "", 0, "", "", "", "")));
        assertEquals(1, db.deletePatient(db.getUserData().get(0)));
        assertEquals(0, db.getUserData().size());
    }
}
