package com.elvevo.core.admin.rest;

import com.elvevo.core.common.enums.TipType;

import java.math.BigDecimal;

/**
 * A tip on a sale: a fixed amount, or a percentage of the amount.
 */
class Tip extends WNObject {
    protected TipType type;
    protected BigDecimal amount;
    protected BigDecimal percentage;

    Tip(TipType type, BigDecimal amount, BigDecimal percentage) {
        this.type = type;
        this.amount = amount;
        this.percentage = percentage;
    }

    @Override
    public String calcHash() {
        appendObjectToHash(this.type);
        appendNumberToHash(this.amount, 2);
        appendNumberToHash(this.percentage, 5);
        return super.calcHash();
    }
}
