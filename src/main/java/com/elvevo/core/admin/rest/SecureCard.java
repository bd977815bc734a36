package com.elvevo.core.admin.rest;

/**
 * A request to store, update, fetch or delete a card at the gateway (action REGISTER, UPDATE,
 * RETRIEVE or DELETE) under the merchant's reference, with the card data read by a reader.
 */
class SecureCard extends ProtectedMethod {
    protected String action;
    protected String merchantRef;
    protected String deviceType;
    protected String serial;
    protected String cardEntryMode;
    protected String tlvString;
    protected String encryptedTrackData;
    protected String ksn;
    protected String cardHolderName;

    SecureCard(String action, String merchantRef) {
        this.action = action;
        this.merchantRef = merchantRef;
    }

    @Override
    public String calcHash() {
        appendStringToHash(this.action);
        appendStringToHash(this.merchantRef);
        appendStringToHash(this.deviceType);
        appendStringToHash(this.serial);
        appendStringToHash(this.cardEntryMode);
        appendStringToHash(this.tlvString);
        appendStringToHash(this.encryptedTrackData);
        appendStringToHash(this.ksn);
        appendStringToHash(this.cardHolderName);
        return super.calcHash();
    }

    /**
     * Merchant fields sent with a sale made on a stored card.
     */
    static class CustomFields extends WNObject {
    }
}
