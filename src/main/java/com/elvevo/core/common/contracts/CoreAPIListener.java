/*
 * Declares the callbacks an app implements to hear from the SDK. They cover results of sales,
 * refunds, reversals, batches, secure cards, reports and settings; errors and user messages; and
 * reader connection events. They also cover prompts that need the app to act, such as a PIN, an
 * expiry date, an amount, a signature, or a choice of application, reader or serial port. Every
 * method returns void, so the SDK gets nothing back from the call itself.
 */
package com.elvevo.core.common.contracts;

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
import com.elvevo.core.common.enums.Button;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.RequestPinType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callbacks of the SDK to the app. The terminal delivers them on the main thread.
 */
public interface CoreAPIListener {

    void onSaleResponse(CoreSaleResponse saleResponse);

    void onRefundResponse(CoreRefundResponse refundResponse);

    void onReversalRetrieved(CoreResponse response);

    void onBalanceInquiryRetrieved(CoreResponse response);

    void onRequestUpdateResponse(CoreResponse response);

    void onOfflineSaleRequest(CoreSale sale);

    void onRequestCloseBatchResponse(CoreCloseBatchResponse closeBatchResponse);

    void onSecureCardResponse(CoreSecureCardResponse secureCardResponse);

    void onTransactionReportRetrieved(CoreTransactionReports transactionReports);

    void onTransactionListResponse(CoreTransactions transactions);

    void onLoyaltyCardDataRetrieved(CoreLoyaltyCardData loyaltyCardData);

    void onGiftCardDataReturned(HashMap<String, String> data);

    void onSettingsRetrieved(CoreSettings settings);

    void onLoginUrlRetrieved(String url);

    void onDeviceError(CoreDeviceError error, String message);

    /**
     * Takes CoreError values, which cover terminal, settings and gateway request failures; reader
     * faults arrive separately through onDeviceError, with a CoreDeviceError and a message.
     */
    void onError(CoreError error, String message);

    /**
     * Takes a CoreMessage constant, so a reader prompt reaches the app only under a name that enum
     * defines.
     */
    void onMessage(CoreMessage message);

    void onLogMessage(String message);

    void onDeviceConnected(DeviceEnum device, HashMap<String, String> deviceInfo);

    void onDeviceDisconnected(DeviceEnum device);

    void onDeviceInfoReturned(HashMap<String, String> deviceInfo);

    void onAutoConfigProgressUpdate(String progress);

    void onDeviceConnectionError();

    void onButtonPressed(Button button);

    /**
     * Takes no arguments; the app learns only that an expiry date is wanted.
     */
    void onRequestExpiryDate();

    void onRequestPin(RequestPinType requestPinType);

    void onRequestSetAmount(CoreSale sale);

    void onSignatureRequired(CoreSignature signature);

    void onSelectApplication(ArrayList<String> applications);

    /**
     * The devices arrive as plain Objects, so this callback gives the app no reader-specific type.
     */
    void onSelectBTDevice(ArrayList<Object> devices);

    void onSelectSerialPort(ArrayList<String> ports);
}
