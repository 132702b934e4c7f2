/*
 * Holds one patient row as written to or read from the user table. AppDatabaseManager maps each
 * field to a column by position, so the constructor's argument order mirrors the table's columns.
 */
package com.valvavio.patientfacingapp;

/**
 * The signed-in patient's row in the local user table. Gender is the spinner position (0-2).
 */
public class AppUserManager {

    /**
     * Key of the user table; updatePatient and deletePatient match rows by it.
     */
    private int userId;
    private String userName;
    private String userPHno;
    /**
     * Stored in an INTEGER column and read back with getInt.
     */
    private int userGender;
    private String userEmail;
    private String bloodType;
    private String userBday;
    /**
     * Last column of the user table, read at cursor index 7.
     */
    private String token;

    public AppUserManager(int userId, String userName, String userPHno, int userGender, String userEmail,
                          String bloodType, String userBday, String token) {
        this.userId = userId;
        this.userName = userName;
        this.userPHno = userPHno;
        this.userGender = userGender;
        this.userEmail = userEmail;
        this.bloodType = bloodType;
        this.userBday = userBday;
        this.token = token;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPHno() {
        return userPHno;
    }

    public int getUserGender() {
        return userGender;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getBloodType() {
        return bloodType;
    }

    public String getUserBday() {
        return userBday;
    }

    public String getToken() {
        return token;
    }
}
