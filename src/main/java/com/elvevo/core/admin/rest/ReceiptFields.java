package com.elvevo.core.admin.rest;

/**
 * What the receipt shows of the card: the masked number, the card type and the cardholder.
 */
class ReceiptFields extends WNObject {
    protected String cardNumber;
    protected String cardType;
    protected String cardHolderName;

    @Override
    public String calcHash() {
        appendStringToHash(this.cardNumber);
        appendStringToHash(this.cardType);
        appendStringToHash(this.cardHolderName);
        return super.calcHash();
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }
}
