/*
 * Value holder with no setters for one doctor row: AppDatabaseManager builds it from the doctor
 * table by column index and reads it back through the getters when caching.
 */
package com.valvavio.patientfacingapp;

/**
 * A cached doctor row; languages are joined with ':' as in "English:Hindi:".
 */
public class AppDoctorManager {

    /**
     * Key of the doctor table; caching a doctor with the same id replaces the earlier row.
     */
    private int docId;
    private String docName;
    private String docPhone;
    /**
     * Read with Cursor.getInt, matching the INTEGER gender column.
     */
    private int docGender;
    private String docEmail;
    /**
     * Kept as text, like the TEXT exp column.
     */
    private String docExp;
    private String docLanguages;

    public AppDoctorManager(int docId, String docName, String docPhone, int docGender, String docEmail,
                            String docExp, String docLanguages) {
        this.docId = docId;
        this.docName = docName;
        this.docPhone = docPhone;
        this.docGender = docGender;
        this.docEmail = docEmail;
        this.docExp = docExp;
        this.docLanguages = docLanguages;
    }

    public int getDocId() {
        return docId;
    }

    public String getDocName() {
        return docName;
    }

    public String getDocPhone() {
        return docPhone;
    }

    public int getDocGender() {
        return docGender;
    }

    public String getDocEmail() {
        return docEmail;
    }

    public String getDocExp() {
        return docExp;
    }

    public String getDocLanguages() {
        return docLanguages;
    }
}
