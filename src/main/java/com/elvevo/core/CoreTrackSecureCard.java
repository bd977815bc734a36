package com.elvevo.core;

import java.io.Serializable;

/**
 * Swiped data of a card to store: the encrypted track 2, its KSN and the cardholder's name.
 */
public class CoreTrackSecureCard implements Serializable {
    private String ksn;
    private String cardHolderName;
    private String encryptedTrackData;

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getEncryptedTrackData() {
        return encryptedTrackData;
    }

    public void setEncryptedTrackData(String encryptedTrackData) {
        this.encryptedTrackData = encryptedTrackData;
    }
}
