/*
 * Looks for the reader plugin classes once, in its constructor, and lists them for the app by
 * device. A plugin is loaded by class name through reflection, so a build without that class still
 * runs, with that device missing from the map.
 */
package com.elvevo.core.admin;

import com.elvevo.core.common.contracts.PluginListener;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The reader plugins the SDK carries, by device.
 */
class PluginManagerBase {
    protected Map<DeviceEnum, Class<? extends PluginListener>> pluginClasses = new HashMap<>();
    protected CoreMode mode;

    PluginManagerBase() {
        try {
            // Only ClassNotFoundException is caught; asSubclass throws ClassCastException if the
            // loaded class does not implement PluginListener.
            pluginClasses.put(DeviceEnum.BBPOSDEVICE, Class.forName("com.elvevo.core.BBPosDevice").asSubclass(PluginListener.class));
        } catch (ClassNotFoundException e) {
            AdminLogger.getInstance().log("PluginManagerBase: BBPOS plugin not found", LogLevel.LEVEL_ERROR);
        }
    }

    /**
     * The devices that have a plugin: their name, and the plugin class that drives them.
     */
    LinkedHashMap<String, String> getPaymentDevices() {
        // Walks DeviceEnum in declaration order, which the LinkedHashMap keeps. With only BBPOS
        // found, the map holds BBPOSDEVICE → com.elvevo.core.BBPosDevice.
        LinkedHashMap<String, String> devices = new LinkedHashMap<>();
        for (DeviceEnum device : DeviceEnum.values()) {
            if (pluginClasses.get(device) != null) {
                devices.put(device.name(), pluginClasses.get(device).getName());
            }
        }
        return devices;
    }

    void setMode(CoreMode mode) {
        this.mode = mode;
    }
}
