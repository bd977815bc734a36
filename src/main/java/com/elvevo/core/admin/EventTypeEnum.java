/*
 * Event kinds for TerminalBase.handleEvent: six have their own case, and all eight ERROR_ kinds go
 * to its default branch.
 */
package com.elvevo.core.admin;

/**
 * Events that go through the terminal's queue.
 */
enum EventTypeEnum {
    DEVICE_INIT,
    REQUEST_CARD,
    PRINT_RECEIPT,
    SETTINGS_RETRIEVED_AND_PARSED,
    CLOSE_TRANSACTION_BATCH,
    TRANSACTION_REPORT,
    ERROR_DEVICE,
    ERROR_SETTINGS,
    ERROR_SALE,
    ERROR_REFUND,
    ERROR_REVERSAL,
    ERROR_REPORTING,
    ERROR_UPDATE,
    ERROR_SECURE_CARD
}
