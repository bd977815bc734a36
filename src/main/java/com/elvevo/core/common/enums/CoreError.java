package com.elvevo.core.common.enums;

/**
 * Errors of the terminal, its settings and its requests to the gateway, reported through
 * CoreAPIListener.onError.
 */
public enum CoreError {
    SETTINGS_MISSING,
    INCORRECT_SETTINGS,
    INCORRECT_SETTINGS_SECRET,
    INCORRECT_SETTINGS_TERMINAL,
    INCORRECT_PAYCONFIG_SETTINGS,
    TERMINALID_OR_SECRET_NOT_DEFINED_IN_PAYCONFIG,
    RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND,
    ERROR_INVALID_URL,
    ERROR_TERMINAL_INITIALIZING,
    ERROR_CURRENCY_NOT_SUPPORTED,
    DEVICE_NOT_CONNECTED,
    DATE_NOT_VALID_FORMAT,
    CRITERION_TYPE_CANNOT_BE_EMPTY,
    CRITERION_VALUE_CANNOT_BE_EMPTY,
    /** A field the sale needs is empty or not valid (CoreUtil.validateFields). */
    REQUIRED_FIELD_MISSING,
    /** The gateway could not be reached, did not answer in time, or answered with something unreadable. */
    GATEWAY_CONNECTION_ERROR,
    /** The gateway answered with an error, or with a hash that does not match. */
    GATEWAY_ERROR
}
