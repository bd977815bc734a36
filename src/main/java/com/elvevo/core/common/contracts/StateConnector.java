package com.elvevo.core.common.contracts;

import com.elvevo.core.common.enums.DeviceState;

/**
 * Where a plugin reads and records the state of its reader.
 */
public interface StateConnector {

    DeviceState getDeviceState();

    void setDeviceState(DeviceState deviceState);
}
