package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A keyed sale: either the card number, expiry (MMYY) and CVV typed into the app, or the
 * encrypted PAN and its KSN from a reader's manual entry.
 */
public class CoreSaleKeyed extends CoreSale {
    private String cardNumber;
    private String cardCvv;
    private String expiryDate;
    private String encryptedData;
    private String ksn;

    public CoreSaleKeyed(BigDecimal amount) {
        super(amount);
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardCvv() {
        return cardCvv;
    }

    public void setCardCvv(String cardCvv) {
        this.cardCvv = cardCvv;
    }

    /** MMYY. */
    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }
}
