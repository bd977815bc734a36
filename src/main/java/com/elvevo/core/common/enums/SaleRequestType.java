package com.elvevo.core.common.enums;

/**
 * Kind of sale request.
 */
public enum SaleRequestType {
    
}
