package com.valvavio.patientfacingapp;

/**
 * Fields start at 0 and null until their setters are called.
 */
public class HealthMatrixModel {

    private int id;
    /**
     * Getter and setter keep the "matirx" spelling, and callers use it as written.
     */
    private String matirxName;
    private String matrixCount;

    public String getMatirxName() {
        return matirxName;
    }

    public String getMatrixCount() {
        return matrixCount;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMatirxName(String matirxName) {
        this.matirxName = matirxName;
    }

    public void setMatrixCount(String matrixCount) {
        this.matrixCount = matrixCount;
    }
}
