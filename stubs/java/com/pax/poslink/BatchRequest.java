package com.pax.poslink;

/** Stand-in for the PAX POSLink SDK's batch request (batch close). */
public class BatchRequest {

    public int EDCType;
    public int TransType;

    /** "ALL", "CREDIT", "DEBIT" or "EBT". */
    public int ParseEDCType(String name) {
        return Terminal.code(Terminal.EDC_TYPES, name);
    }

    /** "BATCHCLOSE". */
    public int ParseTransType(String name) {
        return Terminal.code(Terminal.BATCH_TYPES, name);
    }
}
