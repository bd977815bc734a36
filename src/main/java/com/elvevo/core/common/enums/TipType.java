package com.elvevo.core.common.enums;

/**
 * A tip is a fixed amount or a percentage of the sale.
 */
public enum TipType {
    FIXED_AMOUNT, PERCENTAGE
}
