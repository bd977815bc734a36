/*
 * Holds the gateway's answer to a stored card request: the merchant's reference, the card
 * reference, and the card number and type, along with what CoreResponse adds. Every field starts
 * null and is set one by one.
 */
package com.elvevo.core;

/**
 * Answer of the gateway to a secure card (stored card) request.
 */
public class CoreSecureCardResponse extends CoreResponse {
    private String merchantRef;
    private String cardReference;
    private String cardNumber;
    private String cardType;

    public String getMerchantRef() {
        return merchantRef;
    }

    public void setMerchantRef(String merchantRef) {
        this.merchantRef = merchantRef;
    }

    public String getCardReference() {
        return cardReference;
    }

    public void setCardReference(String cardReference) {
        this.cardReference = cardReference;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }
}
