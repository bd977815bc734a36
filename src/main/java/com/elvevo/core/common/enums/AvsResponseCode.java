package com.elvevo.core.common.enums;

/**
 * Address verification result of a sale.
 */
public enum AvsResponseCode {
}
