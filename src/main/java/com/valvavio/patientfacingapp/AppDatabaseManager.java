/*
 * Keeps the signed-in patient, doctors, doctor services and per-interface home menus in a local
 * SQLite database, one table each. The tables are created when the database is first made and
 * dropped on a version upgrade. Writers build ContentValues and insert with CONFLICT_REPLACE, so
 * adding a row whose key already exists replaces the old row instead of failing. Readers query
 * every column in table order and map column indexes straight to the model constructors, closing
 * each cursor before returning the list.
 */
package com.valvavio.patientfacingapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store: the signed-in patient, the cached doctor, the doctors' services and the
 * home menu of each interface.
 */
public class AppDatabaseManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "patientApp.db";
    /**
     * Raising this makes onUpgrade drop every table, so all cached rows, the stored token
     * included, are lost on upgrade.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_USER = "user";
    private static final String TABLE_DOCTOR = "doctor";
    private static final String TABLE_SERVICE = "service";
    private static final String TABLE_MENU = "menu";

    public AppDatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order fixes the cursor indexes that getUserData reads (0 user_id through 7
        // token); adding or moving a column means updating those reads too.
        db.execSQL("CREATE TABLE " + TABLE_USER + " (user_id INTEGER PRIMARY KEY, name TEXT, phone TEXT,"
                + " gender INTEGER, email TEXT, blood TEXT, bday TEXT, token TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_DOCTOR + " (doc_id INTEGER PRIMARY KEY, name TEXT, phone TEXT,"
                + " gender INTEGER, email TEXT, exp TEXT, languages TEXT)");
        // The key is (service_name, doc_id), so one doctor holds each service name once, and
        // addService's CONFLICT_REPLACE swaps the old row out. Ids are TEXT here, unlike the
        // INTEGER doc_id of the doctor table.
        db.execSQL("CREATE TABLE " + TABLE_SERVICE + " (product_id TEXT, service_id TEXT, saas_id TEXT,"
                + " service_name TEXT, service_address TEXT, service_price TEXT, doc_id TEXT,"
                + " PRIMARY KEY (service_name, doc_id))");
        // One cached menu per app_origin; storing again for the same origin replaces the earlier
        // menu.
        db.execSQL("CREATE TABLE " + TABLE_MENU + " (app_origin TEXT PRIMARY KEY, menu TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOCTOR);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVICE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MENU);
        onCreate(db);
    }

    /**
     * Stores the signed-in patient, replacing any row of the same user.
     */
    public void addPatient(AppUserManager user) {
        SQLiteDatabase db = getWritableDatabase();
        db.insertWithOnConflict(TABLE_USER, null, userValues(user), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<AppUserManager> getUserData() {
        List<AppUserManager> users = new ArrayList<>();
        // All columns with no filter or sort, so the list holds every stored user in the order
        // SQLite returns them; an empty table gives an empty list.
        Cursor cursor = getReadableDatabase().query(TABLE_USER, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            // Indexes follow the CREATE TABLE order: 3 is gender, read as int, and 7 is the token.
            users.add(new AppUserManager(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                    cursor.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                    cursor.getString(7)));
        }
        cursor.close();
        return users;
    }

    /**
     * Matches on user_id and returns the number of rows changed, 0 when no such user is stored;
     * unlike addPatient it never inserts.
     */
    public int updatePatient(AppUserManager user) {
        return getWritableDatabase().update(TABLE_USER, userValues(user), "user_id = ?",
                new String[]{String.valueOf(user.getUserId())});
    }

    /**
     * Returns the number of rows deleted, 0 or 1 since user_id is the key.
     */
    public int deletePatient(AppUserManager user) {
        return getWritableDatabase().delete(TABLE_USER, "user_id = ?",
                new String[]{String.valueOf(user.getUserId())});
    }

    private ContentValues userValues(AppUserManager user) {
        ContentValues values = new ContentValues();
        values.put("user_id", user.getUserId());
        values.put("name", user.getUserName());
        values.put("phone", user.getUserPHno());
        values.put("gender", user.getUserGender());
        values.put("email", user.getUserEmail());
        values.put("blood", user.getBloodType());
        values.put("bday", user.getUserBday());
        values.put("token", user.getToken());
        return values;
    }

    public void addDoctor(AppDoctorManager doctor) {
        ContentValues values = new ContentValues();
        values.put("doc_id", doctor.getDocId());
        values.put("name", doctor.getDocName());
        values.put("phone", doctor.getDocPhone());
        values.put("gender", doctor.getDocGender());
        values.put("email", doctor.getDocEmail());
        values.put("exp", doctor.getDocExp());
        values.put("languages", doctor.getDocLanguages());
        getWritableDatabase().insertWithOnConflict(TABLE_DOCTOR, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<AppDoctorManager> getDoctorData() {
        List<AppDoctorManager> doctors = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_DOCTOR, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            doctors.add(new AppDoctorManager(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                    cursor.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)));
        }
        cursor.close();
        return doctors;
    }

    /**
     * Inserts a service, or replaces the one with the same name for the same doctor.
     */
    public void addService(AppDocServiceManager service) {
        ContentValues values = new ContentValues();
        values.put("product_id", service.getProductId());
        values.put("service_id", service.getServiceId());
        values.put("saas_id", service.getInternalSaasId());
        values.put("service_name", service.getServiceName());
        values.put("service_address", service.getServiceAddress());
        values.put("service_price", service.getServicePrice());
        values.put("doc_id", service.getDocId());
        getWritableDatabase().insertWithOnConflict(TABLE_SERVICE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<AppDocServiceManager> getServiceDetail(String serviceName, String docId) {
        // Both parts of the key are given, so the list has at most one entry.
        return getServices("service_name = ? AND doc_id = ?", new String[]{serviceName, docId});
    }

    public List<AppDocServiceManager> getDocService(String docId) {
        return getServices("doc_id = ?", new String[]{docId});
    }

    /**
     * Matches on the name alone, so it removes that service from every doctor, not only one.
     */
    public void deleteService(String serviceName) {
        getWritableDatabase().delete(TABLE_SERVICE, "service_name = ?", new String[]{serviceName});
    }

    /**
     * Shared by both service lookups; args must line up with the ? marks in selection.
     */
    private List<AppDocServiceManager> getServices(String selection, String[] args) {
        List<AppDocServiceManager> services = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_SERVICE, null, selection, args, null, null, null);
        while (cursor.moveToNext()) {
            services.add(new AppDocServiceManager(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)));
        }
        cursor.close();
        return services;
    }

    public void addMenu(AppDocServiceManager menu) {
        ContentValues values = new ContentValues();
        values.put("app_origin", menu.getAppOrigin());
        values.put("menu", menu.getMenuItem());
        getWritableDatabase().insertWithOnConflict(TABLE_MENU, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<AppDocServiceManager> getMenuItem(String appOrigin) {
        List<AppDocServiceManager> menus = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_MENU, null, "app_origin = ?", new String[]{appOrigin},
                null, null, null);
        while (cursor.moveToNext()) {
            // Column 0 is app_origin and 1 is menu, matching the two-argument constructor; with
            // app_origin as the key the list has zero or one entry.
            menus.add(new AppDocServiceManager(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return menus;
    }
}
