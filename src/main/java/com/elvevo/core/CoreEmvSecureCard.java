package com.elvevo.core;

import java.io.Serializable;

/**
 * Chip data of a card to store: the reader's TLV and its KSN.
 */
public class CoreEmvSecureCard implements Serializable {
    private String ksn;
    private String tlvString;

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getTlvString() {
        return tlvString;
    }

    public void setTlvString(String tlvString) {
        this.tlvString = tlvString;
    }
}
