/*
 * Declares what the terminal calls on a card reader plugin. Setup goes through init with a
 * TerminalConnector, optionally with a StateConnector. Other calls request a card read, a secure
 * card or an unreferenced refund, answer prompts the plugin raised, and control cancel, stop,
 * printing and offline notices. Only enableDelayedAuth, isDelayedAuthEnabled,
 * getDelayedAuthInitialAmount and listSupportedInputMethods return values to the terminal.
 */
package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the terminal asks of a card reader plugin.
 */
public interface PluginListener {

    /**
     * This overload passes only the TerminalConnector; the next one adds a StateConnector, where
     * the plugin reads and records its DeviceState.
     */
    void init(TerminalConnector terminal);

    void init(TerminalConnector terminal, StateConnector stateConnector);

    void onRequestCard(CoreSale sale);

    void onSignatureCompleted(CoreSignature signature);

    void onSaleRetrieved(CoreSaleResponse response);

    /** Index into the list sent with sendSelectBluetoothRequired, or -1 to cancel. */
    void onSelectedBluetoothCompleted(int index);

    void onSelectApplicationCompleted(int index);

    void onReversalCompleted(CoreResponse response);

    void onRequestSecureCard(CoreSecureCard secureCard);

    void onRequestUnreferencedRefund(CoreUnreferencedRefund unreferencedRefund);

    /** Keys "receipt" (String) and "bitmap" (android.graphics.Bitmap). */
    void requestPrint(HashMap<String, Object> data);

    void cancelTransaction();

    void stop();

    void deviceInfo();

    void startAutoConfig();

    /** The sale could not be sent online. */
    void onErrorPerm();

    void transactionWentOffline();

    void terminalWasSetToOffline();

    void submitAmount(CoreSale sale, boolean done);

    boolean enableDelayedAuth(BigDecimal delayedAuthInitialAmount, boolean delayedAuth);

    boolean isDelayedAuthEnabled();

    BigDecimal getDelayedAuthInitialAmount();

    /**
     * The values are CoreTransactionInputMethod constants, which include combined ones such as
     * SWIPE_OR_INSERT_OR_TAP, and MANUAL_PAN_ENTRY.
     */
    ArrayList<CoreTransactionInputMethod> listSupportedInputMethods();
}
