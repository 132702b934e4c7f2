package com.valvavio.patientfacingapp;

import java.util.ArrayList;
import java.util.List;

/**
 * One lab order as PathologyOrderViewAdapter shows it. Order type 1 is a test order, 0 an uploaded
 * prescription, and -1 the entry the list keeps at its end for the load-more footer. Strings start
 * empty and the file list empty, so the adapter can read them before anything is set.
 */
public class PathologyOrderViewModel {

    private int orderId;
    private int orderType;
    private String orderDate = "";
    private String testCount = "";
    private String paymentAmount = "";
    private String collectionAddress = "";
    private String reportCount = "0";
    private String orderStatus = "";
    private String colorCode;
    private int paymentStatus;
    private String remainingPayment = "";
    private int cancelState;
    private String fileUrl = "";
    private List<String> fileUrlArrList = new ArrayList<>();

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    /**
     * The number of tests in the order, as text.
     */
    public String getTestCount() {
        return testCount;
    }

    public void setTestCount(String testCount) {
        this.testCount = testCount;
    }

    public String getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(String paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public String getCollectionAddress() {
        return collectionAddress;
    }

    public void setCollectionAddress(String collectionAddress) {
        this.collectionAddress = collectionAddress;
    }

    public String getReportCount() {
        return reportCount;
    }

    public void setReportCount(String reportCount) {
        this.reportCount = reportCount;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    /**
     * The status colour as "#RRGGBB", or null to keep the view's colour.
     */
    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    /**
     * 3 fully paid, 2 partly paid, 1 nothing paid yet.
     */
    public int getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(int paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    /**
     * The amount still to pay.
     */
    public String getRemainingPayment() {
        return remainingPayment;
    }

    public void setRemainingPayment(String remainingPayment) {
        this.remainingPayment = remainingPayment;
    }

    /**
     * 0 when the order can still be cancelled.
     */
    public int getCancelState() {
        return cancelState;
    }

    public void setCancelState(int cancelState) {
        this.cancelState = cancelState;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public List<String> getFileUrlArrList() {
        return fileUrlArrList;
    }

    public void setFileUrlArrList(List<String> fileUrlArrList) {
        this.fileUrlArrList = fileUrlArrList;
    }
}
