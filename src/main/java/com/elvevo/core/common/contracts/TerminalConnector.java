package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.admin.Plugin;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What a card reader plugin asks of the terminal: its settings, and the events of the reader and
 * of the sale, which the terminal passes on to the app or to the gateway.
 */
public interface TerminalConnector {

    void log(String message, LogLevel level);

    /** Passes a line already written by AdminLogger on to the app, when its level is enabled. */
    void sendLogMessage(String message, LogLevel level);

    CoreSettings getSettings();

    Currency getCurrency();

    CoreMode getMode();

    void setPluginCallBack(Plugin plugin);

    void sendUserMessages(CoreMessage message);

    void sendDeviceError(CoreDeviceError error);

    void sendConnectionError(String message);

    void sendConnectionError(CoreDeviceError error);

    /** Keys "device" (DeviceEnum) and "deviceInfo" (HashMap of String to String). */
    void sendDeviceConnected(HashMap<String, Object> deviceParams);

    void sendDeviceDisconnected(DeviceEnum device);

    void sendDeviceInfo(HashMap<String, String> deviceInfo);

    void sendSelectBluetoothRequired(ArrayList<Object> devices);

    void sendSelectApplicationRequired(ArrayList<String> applications);

    void sendSignatureRequired(CoreSale sale);

    void sendSaleOnline(CoreSale sale);

    void sendTransactionFinished(CoreSaleResponse response);

    void sendTransactionReversal(CoreReversal reversal);

    void sendOnRequestAmount(CoreSale sale);

    void sendAutoConfigProgressUpdate(String progress);

    void onCompleteReadSecureCard(CoreSecureCard secureCard);
}
