package com.valvavio.patientfacingapp;

/**
 * One language the interface offers. toString gives the name, which the language dialog shows.
 */
public class LanguageDataModel {

    private int id;
    private String name;
    private String code;

    public LanguageDataModel(int id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
