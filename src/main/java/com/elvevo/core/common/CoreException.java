package com.elvevo.core.common;

import com.elvevo.core.common.enums.CoreError;

/**
 * A failed request: the error to report, and the name of the event it belongs to (ERROR_SALE,
 * ERROR_SETTINGS, ...).
 */
public class CoreException extends Exception {

    private final CoreError error;
    private final String eventType;

    public CoreException(CoreError error, String message, String eventType) {
        super(message);
        this.error = error;
        this.eventType = eventType;
    }

    public CoreError getError() {
        return error;
    }

    public String getEventType() {
        return eventType;
    }
}
