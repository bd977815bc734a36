package com.elvevo.core.admin.rest;

import java.math.BigDecimal;

/**
 * An amount of money in an answer of the gateway.
 */
class Amount extends WNObject {
    protected BigDecimal amount;

    @Override
    public String calcHash() {
        appendNumberToHash(this.amount, 2);
        return super.calcHash();
    }
}
