/*
 * Holds one row of the list adapter: an int id, used as the selection key in `recordIdArr`, a
 * display name and a count kept as a `String` and passed straight to `setText`.
 */
package com.valvavio.patientfacingapp;

public class HealthMatrixModel {

    private int id;
    private String matrixName;
    private String matrixCount;

    public String getMatrixName() {
        return matrixName;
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

    public void setMatrixName(String matrixName) {
        this.matrixName = matrixName;
    }

    public void setMatrixCount(String matrixCount) {
        this.matrixCount = matrixCount;
    }
}
