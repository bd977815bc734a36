package com.elvevo.core.common.enums;

/**
 * Kind of terminal: CHP is cardholder present.
 */
public enum TerminalType {
    CHP
}
