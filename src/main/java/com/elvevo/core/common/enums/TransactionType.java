package com.elvevo.core.common.enums;

/**
 * Kind of sale sent to the gateway. OFFLINE_DECLINE records a sale the card declined before going online.
 */
public enum TransactionType {
    OFFLINE_DECLINE
}
