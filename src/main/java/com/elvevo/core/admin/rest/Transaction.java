package com.elvevo.core.admin.rest;

import com.elvevo.core.common.enums.Currency;

import java.math.BigDecimal;

/**
 * A transaction request: its amount and currency. receiptDetailsRequired asks the gateway for the
 * receipt fields in its answer; it is not part of the hash.
 */
class Transaction extends ProtectedMethod {
    protected BigDecimal amount;
    protected Currency currency;
    protected Boolean receiptDetailsRequired;

    @Override
    public String calcHash() {
        appendNumberToHash(this.amount, 2);
        appendObjectToHash(this.currency);
        return super.calcHash();
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Boolean getReceiptDetailsRequired() {
        return receiptDetailsRequired;
    }

    public void setReceiptDetailsRequired(Boolean receiptDetailsRequired) {
        this.receiptDetailsRequired = receiptDetailsRequired;
    }
}
