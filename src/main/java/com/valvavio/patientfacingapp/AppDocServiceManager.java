package com.valvavio.patientfacingapp;

/**
 * A cached row: either a doctor's service (the address slot holds the clinic address, the chat
 * description, the video notice in minutes or the instant video minutes per use), or the home
 * menu of an interface (its names joined with ':').
 */
public class AppDocServiceManager {

    private String productId;
    private String serviceId;
    private String internalSaasId;
    private String serviceName;
    private String serviceAddress;
    private String servicePrice;
    private String docId;
    private String appOrigin;
    private String menuItem;

    public AppDocServiceManager(String productId, String serviceId, String internalSaasId, String serviceName,
                                String serviceAddress, String servicePrice, String docId) {
        this.productId = productId;
        this.serviceId = serviceId;
        this.internalSaasId = internalSaasId;
        this.serviceName = serviceName;
        this.serviceAddress = serviceAddress;
        this.servicePrice = servicePrice;
        this.docId = docId;
    }

    public AppDocServiceManager(String appOrigin, String menuItem) {
        this.appOrigin = appOrigin;
        this.menuItem = menuItem;
    }

    public String getProductId() {
        return productId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getInternalSaasId() {
        return internalSaasId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceAddress() {
        return serviceAddress;
    }

    public String getServicePrice() {
        return servicePrice;
    }

    public String getDocId() {
        return docId;
    }

    public String getAppOrigin() {
        return appOrigin;
    }

    public String getMenuItem() {
        return menuItem;
    }
}
