package com.elvevo.core.common.enums;

/**
 * Kind of PIN the reader asks for.
 */
public enum RequestPinType {
    
}
