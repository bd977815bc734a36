package com.elvevo.core.common.enums;

/**
 * How the card of a secure card request was read.
 */
public enum CoreCardEntryMode {
    SWIPED, ICC
}
