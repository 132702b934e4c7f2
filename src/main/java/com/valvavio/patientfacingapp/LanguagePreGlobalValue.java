package com.valvavio.patientfacingapp;

import android.app.Application;

/**
 * The application object. It holds, in memory, the language code sent with every request and
 * the interface's contact preference (1 adds the "call us" page to the home carousel).
 */
public class LanguagePreGlobalValue extends Application {

    private String langPreCode;
    private int contactPref;

    public String getLangPreCode() {
        return langPreCode;
    }

    public void setLangPreCode(String langPreCode) {
        this.langPreCode = langPreCode;
    }

    public int getContactPref() {
        return contactPref;
    }

    public void setContactPref(int contactPref) {
        this.contactPref = contactPref;
    }
}
