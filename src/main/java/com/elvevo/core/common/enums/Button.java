package com.elvevo.core.common.enums;

/**
 * Reader button pressed.
 */
public enum Button {
    
}
