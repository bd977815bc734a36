package com.elvevo.core.common.enums;

/**
 * Ways a reader may take the card in a sale.
 */
public enum CoreTransactionInputMethod {
    SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP, MANUAL_PAN_ENTRY
}
