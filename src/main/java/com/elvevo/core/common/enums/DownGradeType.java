package com.elvevo.core.common.enums;

/**
 * Downgrade of a sale.
 */
public enum DownGradeType {
    
}
