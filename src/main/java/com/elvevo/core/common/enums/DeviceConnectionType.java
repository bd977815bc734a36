package com.elvevo.core.common.enums;

/**
 * How a card reader is connected. The names are reported to the app as they are.
 */
public enum DeviceConnectionType {
    AUDIO, BLUETOOTH
}
