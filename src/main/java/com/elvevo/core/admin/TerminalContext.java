package com.elvevo.core.admin;

import com.elvevo.core.common.contracts.StateConnector;
import com.elvevo.core.common.enums.DeviceState;
import com.elvevo.core.common.enums.TerminalState;

/**
 * State of the terminal and of its reader. The reader plugin records its state here when the
 * terminal context feature is on.
 */
class TerminalContext implements StateConnector {
    private volatile TerminalState terminalState;
    private volatile DeviceState deviceState;

    TerminalContext(TerminalState terminalState, DeviceState deviceState) {
        this.terminalState = terminalState;
        this.deviceState = deviceState;
    }

    TerminalState getTerminalState() {
        return terminalState;
    }

    void setTerminalState(TerminalState terminalState) {
        this.terminalState = terminalState;
    }

    @Override
    public DeviceState getDeviceState() {
        return deviceState;
    }

    @Override
    public void setDeviceState(DeviceState deviceState) {
        this.deviceState = deviceState;
    }
}
