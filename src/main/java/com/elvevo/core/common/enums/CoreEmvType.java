package com.elvevo.core.common.enums;

/**
 * EMV flow: the standard one, or quick chip (the card may be removed before the host answers).
 */
public enum CoreEmvType {
    STANDARD, QUICK_CHIP
}
