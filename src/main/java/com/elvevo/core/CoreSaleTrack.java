/*
 * Carries a swiped sale: the amount goes to CoreSale, and the encrypted track data, its KSN and a
 * PIN block with its own KSN are set afterwards. CoreUtil.retrieveTrackFromCoreSale returns one of
 * these as it is, or builds one from another sale's amount and copied fields.
 */
package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A swiped sale: the encrypted track 2 data and its KSN, with a PIN block for debit cards.
 */
public class CoreSaleTrack extends CoreSale {
    private String encryptedTrackData;
    private String ksn;
    private String encryptedPinBlock;
    /**
     * Paired with encryptedPinBlock, not with the track data's ksn.
     */
    private String pinBlockKsn;

    public CoreSaleTrack(BigDecimal amount) {
        super(amount);
    }

    public String getEncryptedTrackData() {
        return encryptedTrackData;
    }

    public void setEncryptedTrackData(String encryptedTrackData) {
        this.encryptedTrackData = encryptedTrackData;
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
}
