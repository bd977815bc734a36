package com.elvevo.core.common.enums;

/**
 * MANUAL: the app collects the signature itself, so the SDK does not wait for one.
 */
public enum SignatureCollection {
    MANUAL
}
