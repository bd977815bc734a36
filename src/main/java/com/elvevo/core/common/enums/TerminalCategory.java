package com.elvevo.core.common.enums;

/**
 * Category of the terminal.
 */
public enum TerminalCategory {
    
}
