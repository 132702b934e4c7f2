package com.valvavio.patientfacingapp;

/**
 * One item of the health calculator screens: a calculation type (1 BMI, 2 BMR, 3 minimum
 * calories) in the calculation list, or an age in the age picker. Fields start at 0.
 */
public class HealthCalculatorModel {

    private int age;
    private int calType;

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getCalType() {
        return calType;
    }

    public void setCalType(int calType) {
        this.calType = calType;
    }
}
