package com.valvavio.patientfacingapp;

/**
 * One bar of the health tracker graph. The value starts at 0 until setValue is called.
 */
public class HealthMatrixDetailModel {

    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
