/*
 * Wraps one app CoreAPIListener, or none, and relays each SDK callback to it by posting a task to
 * the main looper. A callback raised on TerminalBase's worker thread therefore returns at once,
 * and the app's method runs later on the main thread. TerminalBase keeps a list of these wrappers
 * and calls every one for each event; it compares their getListener results by identity so that
 * each app listener gets one wrapper. Tasks posted to one looper run in the order they were
 * posted. Every callback except onLogMessage first writes its own name to AdminLogger at
 * LEVEL_FULL.
 */
package com.elvevo.core.admin;

import android.os.Handler;
import android.os.Looper;

import com.elvevo.core.CoreCloseBatchResponse;
import com.elvevo.core.CoreLoyaltyCardData;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureCardResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTransactionReports;
import com.elvevo.core.CoreTransactions;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.enums.Button;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.RequestPinType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Passes the SDK's callbacks to the app's listener on the main thread, where the app may show
 * dialogs. Without a listener, callbacks are only logged.
 */
class AndroidListener implements CoreAPIListener {
    /**
     * Prefix of each AdminLogger line, followed by the callback's name, e.g. "AndroidListener:
     * onSaleResponse".
     */
    private static final String LOG_NAME = "AndroidListener: ";
    /**
     * The app's listener, or null. It is final, so the null check in each callback still holds
     * when the posted task runs later.
     */
    private final CoreAPIListener listener;

    /**
     * A wrapper with no app listener: its callbacks only log. TerminalBase.addAPIListener always
     * adds such a wrapper, even when one is already in its list.
     */
    AndroidListener() {
        this(null);
    }

    AndroidListener(CoreAPIListener listener) {
        this.listener = listener;
    }

    /**
     * TerminalBase compares this with ==, so two equal but distinct listener objects get two
     * wrappers.
     */
    CoreAPIListener getListener() {
        return listener;
    }

    /**
     * Makes a new Handler on the main looper for each call. post only queues the task, so the
     * SDK's calling thread never waits for the app's code to run.
     */
    private void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /**
     * TerminalBase calls this from its worker thread after processSale, and also through
     * sendTransactionFinished; in both cases the app gets the response on the main thread.
     */
    @Override
    public void onSaleResponse(final CoreSaleResponse saleResponse) {
        AdminLogger.getInstance().log(LOG_NAME + "onSaleResponse", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onSaleResponse(saleResponse));
        }
    }

    @Override
    public void onRefundResponse(final CoreRefundResponse refundResponse) {
        AdminLogger.getInstance().log(LOG_NAME + "onRefundResponse", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onRefundResponse(refundResponse));
        }
    }

    /**
     * TerminalBase calls this only with a non-null reversal answer, and only after it has posted
     * the plugin's onReversalCompleted, so on the main thread the plugin's task runs before the
     * app's.
     */
    @Override
    public void onReversalRetrieved(final CoreResponse response) {
        AdminLogger.getInstance().log(LOG_NAME + "onReversalRetrieved", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onReversalRetrieved(response));
        }
    }

    @Override
    public void onBalanceInquiryRetrieved(final CoreResponse response) {
        AdminLogger.getInstance().log(LOG_NAME + "onBalanceInquiryRetrieved", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onBalanceInquiryRetrieved(response));
        }
    }

    @Override
    public void onRequestUpdateResponse(final CoreResponse response) {
        AdminLogger.getInstance().log(LOG_NAME + "onRequestUpdateResponse", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onRequestUpdateResponse(response));
        }
    }

    @Override
    public void onOfflineSaleRequest(final CoreSale sale) {
        AdminLogger.getInstance().log(LOG_NAME + "onOfflineSaleRequest", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onOfflineSaleRequest(sale));
        }
    }

    @Override
    public void onRequestCloseBatchResponse(final CoreCloseBatchResponse closeBatchResponse) {
        AdminLogger.getInstance().log(LOG_NAME + "onRequestCloseBatchResponse", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onRequestCloseBatchResponse(closeBatchResponse));
        }
    }

    /**
     * TerminalBase calls this for each of its secure card requests, whatever the action, with the
     * gateway's answer.
     */
    @Override
    public void onSecureCardResponse(final CoreSecureCardResponse secureCardResponse) {
        AdminLogger.getInstance().log(LOG_NAME + "onSecureCardResponse", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onSecureCardResponse(secureCardResponse));
        }
    }

    /**
     * TerminalBase calls this from its worker thread once the TRANSACTION_REPORT event has fetched
     * the reports from the gateway.
     */
    @Override
    public void onTransactionReportRetrieved(final CoreTransactionReports transactionReports) {
        AdminLogger.getInstance().log(LOG_NAME + "onTransactionReportRetrieved", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onTransactionReportRetrieved(transactionReports));
        }
    }

    @Override
    public void onTransactionListResponse(final CoreTransactions transactions) {
        AdminLogger.getInstance().log(LOG_NAME + "onTransactionListResponse", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onTransactionListResponse(transactions));
        }
    }

    @Override
    public void onLoyaltyCardDataRetrieved(final CoreLoyaltyCardData loyaltyCardData) {
        AdminLogger.getInstance().log(LOG_NAME + "onLoyaltyCardDataRetrieved", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onLoyaltyCardDataRetrieved(loyaltyCardData));
        }
    }

    /**
     * The lambda captures the map by reference, so the app sees any change made to the map before
     * the main thread runs the task.
     */
    @Override
    public void onGiftCardDataReturned(final HashMap<String, String> data) {
        AdminLogger.getInstance().log(LOG_NAME + "onGiftCardDataReturned", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onGiftCardDataReturned(data));
        }
    }

    /**
     * TerminalBase calls this on the worker thread after initWithConfiguration has already stored
     * the settings and currency.
     */
    @Override
    public void onSettingsRetrieved(final CoreSettings settings) {
        AdminLogger.getInstance().log(LOG_NAME + "onSettingsRetrieved", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onSettingsRetrieved(settings));
        }
    }

    @Override
    public void onLoginUrlRetrieved(final String url) {
        AdminLogger.getInstance().log(LOG_NAME + "onLoginUrlRetrieved", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onLoginUrlRetrieved(url));
        }
    }

    /**
     * For errors the plugin reports, TerminalBase passes "" as the message. For errors that go
     * through the event queue, it passes the queued "message" entry, or "" when there is none.
     */
    @Override
    public void onDeviceError(final CoreDeviceError error, final String message) {
        AdminLogger.getInstance().log(LOG_NAME + "onDeviceError", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onDeviceError(error, message));
        }
    }

    /**
     * TerminalBase reaches this through notifyError, which logs the error at LEVEL_ERROR before it
     * calls any listener.
     */
    @Override
    public void onError(final CoreError error, final String message) {
        AdminLogger.getInstance().log(LOG_NAME + "onError", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onError(error, message));
        }
    }

    /**
     * sendSaleOnline raises PROCESSING before it queues the gateway request, so the app receives
     * this message ahead of the sale's answer.
     */
    @Override
    public void onMessage(final CoreMessage message) {
        AdminLogger.getInstance().log(LOG_NAME + "onMessage", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onMessage(message));
        }
    }

    /**
     * Writes nothing to AdminLogger, unlike the other callbacks. TerminalBase.sendLogMessage calls
     * it only for lines that pass its level filter.
     */
    @Override
    public void onLogMessage(final String message) {
        if (listener != null) {
            post(() -> listener.onLogMessage(message));
        }
    }

    /**
     * TerminalBase records the device as connected before calling this. deviceInfo is the map the
     * plugin put under "deviceInfo", or null if it put none.
     */
    @Override
    public void onDeviceConnected(final DeviceEnum device, final HashMap<String, String> deviceInfo) {
        AdminLogger.getInstance().log(LOG_NAME + "onDeviceConnected", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onDeviceConnected(device, deviceInfo));
        }
    }

    /**
     * TerminalBase has already reset its connected device to NODEVICE by the time this is called.
     */
    @Override
    public void onDeviceDisconnected(final DeviceEnum device) {
        AdminLogger.getInstance().log(LOG_NAME + "onDeviceDisconnected", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onDeviceDisconnected(device));
        }
    }

    @Override
    public void onDeviceInfoReturned(final HashMap<String, String> deviceInfo) {
        AdminLogger.getInstance().log(LOG_NAME + "onDeviceInfoReturned", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onDeviceInfoReturned(deviceInfo));
        }
    }

    @Override
    public void onAutoConfigProgressUpdate(final String progress) {
        AdminLogger.getInstance().log(LOG_NAME + "onAutoConfigProgressUpdate", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onAutoConfigProgressUpdate(progress));
        }
    }

    /**
     * Takes no argument: the message passed to TerminalBase.sendConnectionError(String) only goes
     * to the log.
     */
    @Override
    public void onDeviceConnectionError() {
        AdminLogger.getInstance().log(LOG_NAME + "onDeviceConnectionError", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onDeviceConnectionError());
        }
    }

    @Override
    public void onButtonPressed(final Button button) {
        AdminLogger.getInstance().log(LOG_NAME + "onButtonPressed", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onButtonPressed(button));
        }
    }

    @Override
    public void onRequestExpiryDate() {
        AdminLogger.getInstance().log(LOG_NAME + "onRequestExpiryDate", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onRequestExpiryDate());
        }
    }

    @Override
    public void onRequestPin(final RequestPinType requestPinType) {
        AdminLogger.getInstance().log(LOG_NAME + "onRequestPin", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onRequestPin(requestPinType));
        }
    }

    /**
     * TerminalBase.sendOnRequestAmount passes the plugin's sale on unchanged.
     */
    @Override
    public void onRequestSetAmount(final CoreSale sale) {
        AdminLogger.getInstance().log(LOG_NAME + "onRequestSetAmount", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onRequestSetAmount(sale));
        }
    }

    /**
     * TerminalBase passes a new, empty CoreSignature here, not the sale's own. The app's answer
     * goes back through submitSignature.
     */
    @Override
    public void onSignatureRequired(final CoreSignature signature) {
        AdminLogger.getInstance().log(LOG_NAME + "onSignatureRequired", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onSignatureRequired(signature));
        }
    }

    /**
     * The app answers with the chosen index, which TerminalBase.submitApplication hands to the
     * plugin.
     */
    @Override
    public void onSelectApplication(final ArrayList<String> applications) {
        AdminLogger.getInstance().log(LOG_NAME + "onSelectApplication", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onSelectApplication(applications));
        }
    }

    /**
     * The app answers with the chosen index, which TerminalBase.selectBTDevice hands to the
     * plugin.
     */
    @Override
    public void onSelectBTDevice(final ArrayList<Object> devices) {
        AdminLogger.getInstance().log(LOG_NAME + "onSelectBTDevice", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onSelectBTDevice(devices));
        }
    }

    @Override
    public void onSelectSerialPort(final ArrayList<String> ports) {
        AdminLogger.getInstance().log(LOG_NAME + "onSelectSerialPort", LogLevel.LEVEL_FULL);
        if (listener != null) {
            post(() -> listener.onSelectSerialPort(ports));
        }
    }
}
