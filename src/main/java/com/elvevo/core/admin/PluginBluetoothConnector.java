package com.elvevo.core.admin;

/**
 * Bluetooth link a plugin may be given to reach its reader through the terminal.
 */
class PluginBluetoothConnector {
    private final AndroidTerminal terminal;

    PluginBluetoothConnector(AndroidTerminal terminal) {
        this.terminal = terminal;
    }
}
