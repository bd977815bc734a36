package com.elvevo.core.common.enums;

/**
 * Card readers the SDK knows. NODEVICE while none is connected.
 */
public enum DeviceEnum {
    NODEVICE, BBPOSDEVICE, IDTECH, INGENICO
}
