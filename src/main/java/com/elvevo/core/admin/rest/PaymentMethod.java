package com.elvevo.core.admin.rest;

/**
 * The card data of a sale. type says which fields are set: KEYED (card number, expiry MMYY and
 * CVV as typed), ENCRYPTED_KEYED (encrypted PAN, KSN and expiry from a reader's keypad), TRACK
 * (encrypted track 2 and KSN, with a PIN block for debit) or EMV (the reader's TLV, KSN, PIN block
 * and encrypted C2).
 */
class PaymentMethod extends WNObject {
    protected String type;
    protected String cardNumber;
    protected String cardType;
    protected String expiryDate;
    protected String cvv;
    protected String encryptedData;
    protected String encryptedTrackData;
    protected String tlvString;
    protected String ksn;
    protected String encryptedPinBlock;
    protected String pinBlockKsn;
    protected String encryptedC2;

    PaymentMethod(String type) {
        this.type = type;
    }

    @Override
    public String calcHash() {
        appendStringToHash(this.type);
        appendStringToHash(this.cardNumber);
        appendStringToHash(this.cardType);
        appendStringToHash(this.expiryDate);
        appendStringToHash(this.cvv);
        appendStringToHash(this.encryptedData);
        appendStringToHash(this.encryptedTrackData);
        appendStringToHash(this.tlvString);
        appendStringToHash(this.ksn);
        appendStringToHash(this.encryptedPinBlock);
        appendStringToHash(this.pinBlockKsn);
        appendStringToHash(this.encryptedC2);
        return super.calcHash();
    }
}
