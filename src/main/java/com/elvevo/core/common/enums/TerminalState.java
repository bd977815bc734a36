package com.elvevo.core.common.enums;

/**
 * State of the terminal itself.
 */
public enum TerminalState {
    PENDING_INIT, INITIALIZING, READY
}
