package com.pax.poslink;

/**
 * Stand-in for the PAX POSLink SDK's report request, over the terminal's open batch. Card type
 * "UNKNOWN" and an unset payment type select every record. RecordNum picks one record of a detail
 * report, counting from 0.
 */
public class ReportRequest {

    public int TransType;
    public int EDCType;
    public int CardType;
    public int PaymentType;
    public String RecordNum = "";

    /** "LOCALTOTALREPORT" or "LOCALDETAILREPORT". */
    public int ParseTransType(String name) {
        return Terminal.code(Terminal.REPORT_TYPES, name);
    }

    /** "ALL", "CREDIT", "DEBIT" or "EBT". */
    public int ParseEDCType(String name) {
        return Terminal.code(Terminal.EDC_TYPES, name);
    }

    /** "UNKNOWN" (any card), "VISA", "MASTERCARD", "AMEX", "DISCOVER", "DINERCLUB", … */
    public int ParseCardType(String name) {
        return Terminal.code(Terminal.CARD_TYPES, name);
    }

    /** "SALE", "RETURN", "VOID" or "ADJUST". */
    public int ParsePaymentType(String name) {
        return Terminal.code(Terminal.PAYMENT_TYPES, name);
    }
}
