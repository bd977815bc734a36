package com.pax.poslink;

/**
 * Stand-in for the PAX POSLink SDK's manage request. The app sets TransType as a number: 10 has
 * the customer sign on the terminal, 5 fetches that signature into a file under SigSavePath.
 */
public class ManageRequest {

    public int TransType;
    public int EDCType;
    public String TimeOut = "";
    public String SigSavePath = "";

    /** "ALL", "CREDIT", "DEBIT" or "EBT". */
    public int ParseEDCType(String name) {
        return Terminal.code(Terminal.EDC_TYPES, name);
    }
}
