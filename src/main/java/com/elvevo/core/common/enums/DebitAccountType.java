package com.elvevo.core.common.enums;

/**
 * Debit account chosen for a sale.
 */
public enum DebitAccountType {
    
}
