package com.elvevo.core;

import java.io.Serializable;

/**
 * Reversal of a sale the host approved but the card then declined: the sale's unique reference,
 * the reason and the reader's reversal TLV.
 */
public class CoreReversal implements Serializable {
    private String deviceType;
    private String uniqueRef;
    private String reason;
    private String tlvString;

    public CoreReversal(String deviceType, String uniqueRef, String reason, String tlvString) {
        this.deviceType = deviceType;
        this.uniqueRef = uniqueRef;
        this.reason = reason;
        this.tlvString = tlvString;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getUniqueRef() {
        return uniqueRef;
    }

    public String getReason() {
        return reason;
    }

    public String getTlvString() {
        return tlvString;
    }
}
