/*
 * Holds one offered tip (a TipType with an amount and a percentage) and adds all three to the
 * inherited hash.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.enums.TipType;

import java.math.BigDecimal;

/**
 * A tip the gateway offers for the terminal.
 */
class TerminalTip extends WNObject {
    protected TipType type;
    protected BigDecimal amount;
    protected BigDecimal percentage;

    @Override
    public String calcHash() {
        // The fields are appended as type, amount, percentage before the inherited hash is taken,
        // so reordering them changes what is hashed.
        appendObjectToHash(this.type);
        appendNumberToHash(this.amount, 2);
        appendNumberToHash(this.percentage, 5);
        return super.calcHash();
    }
}
