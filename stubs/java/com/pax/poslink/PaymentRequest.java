package com.pax.poslink;

/**
 * Stand-in for the PAX POSLink SDK's payment request. Amounts are whole cents as text. ExtData may
 * carry "<Force>T</Force>" to push a sale through that the terminal saw as a duplicate.
 */
public class PaymentRequest {

    public int TenderType;
    public int TransType;
    public String Amount = "";
    public String TipAmt = "";
    public String SurchargeAmt = "";
    public String ECRRefNum = "";
    public String OrigRefNum = "";
    public String ExtData = "";

    /** "CREDIT", "DEBIT" or "EBT_CASHBENEFIT"; -1 for a name the terminal does not know. */
    public int ParseTenderType(String name) {
        return Terminal.code(Terminal.TENDER_TYPES, name);
    }

    /** "SALE", "RETURN", "VOID" or "ADJUST"; -1 for a name the terminal does not know. */
    public int ParseTransType(String name) {
        return Terminal.code(Terminal.PAYMENT_TYPES, name);
    }
}
