/*
 * Adds chip data fields to a sale. A CoreSale becomes one through copyTo, which brings over the
 * base fields but leaves these five null until they are set.
 */
package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A chip or contactless sale: the reader's TLV data, with the encrypted PIN block and its KSN
 * when a PIN was entered.
 */
public class CoreSaleEmv extends CoreSale {
    private String tlvString;
    /**
     * ksn goes with tlvString and pinBlockKsn goes with encryptedPinBlock; the two KSNs are kept
     * apart and must not be swapped.
     */
    private String ksn;
    private String encryptedPinBlock;
    private String pinBlockKsn;
    private String encryptedC2;

    /**
     * Only the amount is set; every chip field starts null.
     */
    public CoreSaleEmv(BigDecimal amount) {
        super(amount);
    }

    public String getTlvString() {
        return tlvString;
    }

    public void setTlvString(String tlvString) {
        this.tlvString = tlvString;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getEncryptedPinBlock() {
        return encryptedPinBlock;
    }

    public void setEncryptedPinBlock(String encryptedPinBlock) {
        this.encryptedPinBlock = encryptedPinBlock;
    }

    public String getPinBlockKsn() {
        return pinBlockKsn;
    }

    public void setPinBlockKsn(String pinBlockKsn) {
        this.pinBlockKsn = pinBlockKsn;
    }

    public String getEncryptedC2() {
        return encryptedC2;
    }

    public void setEncryptedC2(String encryptedC2) {
        this.encryptedC2 = encryptedC2;
    }
}
