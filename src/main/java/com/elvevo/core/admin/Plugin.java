/*
 * Holds the reader configuration that code in this package writes through package-private setters.
 * A subclass in any package can read the protected fields, but only this package can change them.
 * Fields that are never set keep Java defaults: false, 0 or null. The two empty callbacks give
 * every plugin a do-nothing default that a reader overrides when it needs the value.
 */
package com.elvevo.core.admin;

import com.elvevo.core.CoreCustomTips;
import com.elvevo.core.CoreVasSmartTapConfig;
import com.elvevo.core.common.contracts.PluginListener;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceConnectionType;

/**
 * Base of the reader plugins: the configuration the app gives with initDevice.
 */
public abstract class Plugin implements PluginListener {
    protected DeviceConnectionType connectionType;
    protected String bluetoothDeviceAddress;
    protected boolean enableTips;
    protected int tipPreDefinedAmount;
    protected boolean enableSurcharges;
    protected CoreCustomTips customTips;
    protected CoreEmvType emvType;
    protected CoreTransactionInputMethod inputMethod;
    /**
     * Set by setConnection; null until a Bluetooth link is given.
     */
    protected PluginBluetoothConnector connection;
    protected boolean performCardExpirationCheckInOfflineMode;
    /**
     * Integer rather than int, so it stays null when no value is given, unlike the int and boolean
     * fields.
     */
    protected Integer reconnectionAttempts;
    protected Integer reconnectionInterval;
    protected String customOfflineMessage;
    protected boolean languageSelection;
    protected boolean deviceLogsEnabled;
    protected CoreVasSmartTapConfig vasSmartTapConfig;
    protected boolean externalPinpad;
    /**
     * Kept as the string it was given; nothing in this class parses it.
     */
    protected String selfCheckTime;

    void setConnection(PluginBluetoothConnector connection) {
        this.connection = connection;
    }

    void setConnectionType(DeviceConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    void setBluetoothDeviceAddress(String bluetoothDeviceAddress) {
        this.bluetoothDeviceAddress = bluetoothDeviceAddress;
    }

    /**
     * Unboxes into a boolean field, so setEnableTips(null) throws NullPointerException.
     */
    void setEnableTips(Boolean enableTips) {
        this.enableTips = enableTips;
    }

    /**
     * Unboxes into an int, so a null amount throws NullPointerException. Without this call the
     * amount stays 0.
     */
    void setTipPreDefinedAmount(Integer tipPreDefinedAmount) {
        this.tipPreDefinedAmount = tipPreDefinedAmount;
    }

    void setEnableSurcharges(Boolean enableSurcharges) {
        this.enableSurcharges = enableSurcharges;
    }

    void setCustomTips(CoreCustomTips customTips) {
        this.customTips = customTips;
    }

    /**
     * Unboxes like the other Boolean setters, so null throws NullPointerException.
     */
    void setPerformCardExpirationCheckInOfflineMode(Boolean performCardExpirationCheckInOfflineMode) {
        this.performCardExpirationCheckInOfflineMode = performCardExpirationCheckInOfflineMode;
    }

    void setReconnectionAttempts(Integer reconnectionAttempts) {
        this.reconnectionAttempts = reconnectionAttempts;
    }

    void setReconnectionInterval(Integer reconnectionInterval) {
        this.reconnectionInterval = reconnectionInterval;
    }

    void setCustomOfflineMessage(String customOfflineMessage) {
        this.customOfflineMessage = customOfflineMessage;
    }

    /**
     * Unboxes like the other Boolean setters, so null throws NullPointerException.
     */
    void setLanguageSelection(Boolean languageSelection) {
        this.languageSelection = languageSelection;
    }

    void setDeviceLogsEnabled(Boolean deviceLogsEnabled) {
        this.deviceLogsEnabled = deviceLogsEnabled;
    }

    void setVasSmartTapConfig(CoreVasSmartTapConfig vasSmartTapConfig) {
        this.vasSmartTapConfig = vasSmartTapConfig;
    }

    /**
     * Unboxes like the other Boolean setters, so null throws NullPointerException.
     */
    void setExternalPinpad(Boolean externalPinpad) {
        this.externalPinpad = externalPinpad;
    }

    void setSelfCheckTime(String selfCheckTime) {
        this.selfCheckTime = selfCheckTime;
    }

    void setEmvType(CoreEmvType emvType) {
        this.emvType = emvType;
    }

    void setInputMethod(CoreTransactionInputMethod inputMethod) {
        this.inputMethod = inputMethod;
    }

    /**
     * The card number the reader showed, confirmed by the user. Readers that do not ask for it
     * ignore it.
     */
    public void onConfirmCardNum(String cardNumber) {
    }

    /**
     * The expiry date the reader asked for. Readers that do not ask for it ignore it.
     */
    public void onExpiryDateSubmitted(String expiryDate) {
    }
}
