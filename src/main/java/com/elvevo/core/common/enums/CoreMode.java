package com.elvevo.core.common.enums;

/**
 * Gateway the SDK talks to: the test, development or live URL.
 */
public enum CoreMode {
    TEST, DEV, LIVE
}
