package com.elvevo.core.common.enums;

/**
 * Card security code result of a sale.
 */
public enum CvvResponseCode {
    
}
