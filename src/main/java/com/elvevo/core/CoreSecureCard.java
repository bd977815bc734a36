package com.elvevo.core;

import com.elvevo.core.common.enums.CoreCardEntryMode;

import java.io.Serializable;

/**
 * A card to store at the gateway (secure card) under the merchant's reference. The reader fills
 * in its type and serial, how the card was read and the card data (the token method).
 */
public class CoreSecureCard implements Serializable {
    private String merchantRef;
    private String deviceType;
    private String serial;
    private CoreCardEntryMode coreCardEntryMode;
    private CoreTokenMethod coreTokenMethod;

    public CoreSecureCard(String merchantRef) {
        this.merchantRef = merchantRef;
    }

    public String getMerchantRef() {
        return merchantRef;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public CoreCardEntryMode getCoreCardEntryMode() {
        return coreCardEntryMode;
    }

    public void setCoreCardEntryMode(CoreCardEntryMode coreCardEntryMode) {
        this.coreCardEntryMode = coreCardEntryMode;
    }

    public CoreTokenMethod getCoreTokenMethod() {
        return coreTokenMethod;
    }

    public void setCoreTokenMethod(CoreTokenMethod coreTokenMethod) {
        this.coreTokenMethod = coreTokenMethod;
    }
}
