package com.elvevo.core.common.enums;

/**
 * Messages for the user, sent through CoreAPIListener.onMessage. Reader prompts and PIN entry
 * results whose names match a constant here are passed on under it.
 */
public enum CoreMessage {
    DEVICE_INITIALISING,
    DEVICE_NOT_CONNECTED,
    DEVICE_ALREADY_CONNECTED,
    DEVICE_CONNECTION_CANCELLED,
    RECONNECTING,
    SCAN_STARTED,
    SCAN_STOPPED,
    AUTO_CONFIG_COMPLETED,
    BATTERY_LOW,
    AMOUNT,
    CARD_INSERT,
    CARD_SWIPE,
    CARD_TAP,
    CARD_INSERT_OR_TAP,
    CARD_INSERT_SWIPE,
    CARD_SWIPE_OR_TAP,
    INSERT_OR_SWIPE_OR_TAP_CARD,
    CARD_SWIPE_DETECTED,
    CARD_REQUIRES_CHIP_READ,
    CARD_ACCEPTED,
    CARD_ERROR,
    NOT_ICC_CARD,
    SWIPE_AGAIN_PLEASE,
    USE_MAG_STRIPE,
    TRY_AGAIN,
    INSERT_SWIPE_OR_TRY_ANOTHER_CARD,
    ENTER_PIN,
    ENTERED,
    BYPASS,
    TIMEOUT,
    PROCESSING,
    AUTHORISING,
    REVERSAL_ATTEMPTING,
    TRANSACTION_TERMINATED
}
