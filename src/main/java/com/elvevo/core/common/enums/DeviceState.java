package com.elvevo.core.common.enums;

/**
 * State of the card reader, kept in the terminal context.
 */
public enum DeviceState {
    DISCONNECTED, CONNECTING, INITIALIZING, READY, BUSY, RELEASING_RESOURCES
}
