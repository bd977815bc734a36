/*
 * Drives a card reader through BBDeviceController. It connects over Bluetooth (by stored address
 * or by scan) or over audio, reads device info, and then runs card reads for sales and for
 * secure-card tokens. Terminal-side calls such as onRequestCard, onSaleRetrieved and
 * cancelTransaction issue controller commands, and the listener field receives the controller's
 * callbacks and reports through the TerminalConnector. A sale passes through an optional on-reader
 * tip prompt, card detection, EMV or swipe handling, host authorisation and the reader's final
 * result. Shared fields (coreSale, inTxn, currentStep, saleResponse, cancel and stop flags) carry
 * state between callbacks, and init must run first.
 */
package com.elvevo.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import com.elvevo.core.admin.AndroidPlugin;
import com.elvevo.core.common.contracts.StateConnector;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreCardEntryMode;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.DeviceState;
import com.elvevo.core.common.enums.FallbackReason;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.TipType;
import com.elvevo.core.common.enums.TransactionType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

class BBPosDevice extends AndroidPlugin {
    private static String LOG = "BBPos: ";
    /**
     * Upper-case name prefixes accepted by leScanCallback through checkDeviceNamePrefix; the
     * controller's own scan (startBTScan) filters with BBPoseDeviceHelper.DEVICE_NAMES instead.
     */
    private static final List<String> BBPOS_PREFIXES = Arrays.asList("BBPOS","CH","WP","M","WISEPAD","NOMAD");
    /**
     * Optional; it stays null when init(TerminalConnector) was used, and setDeviceState then does
     * nothing.
     */
    private StateConnector stateConnector;
    /**
     * Created on the main thread in initDevice and recreated after an audio-mode cancel;
     * releaseBBPOSResources sets it to null, so most callers check it first.
     */
    private BBDeviceController bbDeviceController;
    /**
     * Parsed reader details keyed by names such as "serialNumber", "firmwareVersion" and "pinKsn".
     * onReturnDeviceInfo fills it, and disconnect or unplug set it to null, so the transaction
     * methods that read it assume a connected reader.
     */
    private HashMap<String, String> deviceInfo;
    /**
     * The sale being read. It is replaced by EMV, track or keyed subtypes through the
     * CoreUtil.retrieve...FromCoreSale calls as the entry type becomes known, and set to null in
     * several cancel and error paths.
     */
    private CoreSale coreSale;
    private TerminalConnector terminal;
    /**
     * Built by onReturnReversalData. While it is non-null, onReturnTransactionResult does not
     * finish the sale itself and leaves that to onReversalCompleted.
     */
    private CoreReversal reversal;
    /**
     * True between onBTConnected and onBTDisconnected (or an audio unplug); connectBTWithLock,
     * initDevice and startAutoConfig do not start a new connection while it is set.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * True while a card read for a sale is running. Cancel, error and finish paths clear it, and
     * onSaleRetrieved uses it to tell a live read from one abandoned while the host was
     * authorising.
     */
    private boolean inTxn = false;
    private String bluetoothDeviceName;
    /**
     * Set when a swipe needs a PIN on the reader; onReturnPinEntryResult only builds and sends the
     * sale while it is set.
     */
    private boolean msrPin = false;
    /**
     * Receipt data for the current print job; onRequestPrintData indexes into it, so it must be
     * filled before startPrint is called.
     */
    private ArrayList<byte[]> receipts;
    /**
     * Set by onBTReturnScanResults when the stored address is among the results; the delayed check
     * in sendBluetoothListIfNotConnected only offers the list while it stays false.
     */
    private boolean foundBluetoothDeviceByName = false;
    /**
     * Devices from both scans, deduplicated by name in removeDuplicates; the index the caller
     * passes to onSelectedBluetoothCompleted refers to this list.
     */
    private CopyOnWriteArrayList<BluetoothDevice> foundDevices;
    /**
     * Devices seen by leScanCallback, one per name; the whole list is passed to
     * onBTReturnScanResults each time a new one appears.
     */
    private CopyOnWriteArrayList<BluetoothDevice> foundLEDevices;
    /**
     * The list last offered for selection; an equal non-empty scan result is ignored so the same
     * list is not offered twice.
     */
    private List<BluetoothDevice> bluetoothDevicesRequired;
    /**
     * True when the current read may be contactless; it chooses the DF79 version value and is
     * handed to CoreUtil.convertToTLV with the host reply.
     */
    private boolean tapCard = false;
    /**
     * Set by onReturnBatchData when batch data arrived for a sale that never went online;
     * onReturnTransactionResult then sends the sale as OFFLINE_DECLINE.
     */
    private boolean offlineDecline = false;
    /**
     * Three states: 0 normal, 1 after the reader displayed USE_MAG_STRIPE, and 2 for the one
     * transaction that onRequestCard starts after that. Only 2 lets a chip service code be
     * accepted on a swipe. Example: 0, then the display sets 1, the next onRequestCard makes 2,
     * and the one after makes 0 again.
     */
    private int useMagStripe = 0;
    /**
     * Auto-config text written by AsyncCallWS on its background thread and read in onPostExecute.
     */
    private String webAutoConfigString = "";
    private List<CAPK> listCAPK;
    /**
     * Marks a getDeviceInfo call made through deviceInfo(). onReturnDeviceInfo then hands the info
     * to the caller instead of running the connect steps, and onError answers with an empty map.
     */
    private AtomicBoolean deviceInfoCalledByUser = new AtomicBoolean(false);
    /**
     * The reader's "isSupportedNfc" value as reported, or "NA" when the reader sent none; only
     * "true" enables contactless in doDefaultTransaction.
     */
    private String isSupportedNfc;
    /**
     * Host response for the current sale. Once it is set, onRequestDisplayText stops forwarding
     * reader prompts, and onReturnReversalData may act on it.
     */
    private CoreSaleResponse saleResponse;
    /**
     * Card reference taken from the host response and put back on it by onReversalCompleted.
     */
    private String secureCardReferenceNumber;
    /**
     * True for a secure-card read. onRequestCard keeps it only when it is called with a null sale,
     * which is how onRequestSecureCard starts one.
     */
    private boolean secureCardRequested;
    private CoreSecureCard coreSecureCard;
    /**
     * Sale given by submitAmount for delayed authorisation; onSignatureCompleted uses it instead
     * of coreSale while delayed auth is on.
     */
    private CoreSale coreSaleDelayedAuth;
    private boolean delayedAuth;
    private BigDecimal delayedAuthInitialAmount;
    /**
     * Whether the next startTransaction shows the tip prompt on the reader. resetCoreTip re-arms
     * it from enableTips, and restarts turn it off so a repeated read does not ask for the tip
     * again.
     */
    private boolean showTipPrompt;
    /**
     * Set when a chip read failed and fallback is allowed; it is copied to the sale by setFallback
     * and also lets chip service codes be swiped.
     */
    private boolean isFallback;
    /**
     * Set when NO_EMV_APPS switched the sale to swipe. onReturnTransactionResult then restarts the
     * read after 3500 ms instead of finishing, and onReturnBatchData ignores its data.
     */
    private boolean restartTransactionAfterIsFinished = false;
    /**
     * Set by cancel paths and by the reader's terminated prompt. While it is set,
     * onRequestOnlineProcess answers with a null result and onReturnTransactionResult only reports
     * READY.
     */
    private boolean isTransactionCancelled;
    /**
     * Failed or unreadable swipes in this transaction; countSwipeAttempts gives up on the third.
     */
    private int swipeAttempts;
    /**
     * Set when the cardholder bypassed PIN on the reader; in onRequestOnlineProcess it only takes
     * part in the first online branch.
     */
    private boolean isBypassProcess;
    /**
     * Set when the reader asks for a PIN, and cleared when an inserted card starts EMV.
     */
    private boolean chipAndPin;
    /**
     * Passed to startEmv; it is true unless the sale (or emvType, when initDevice runs) is
     * QUICK_CHIP.
     */
    private boolean disableQuickChip;
    /**
     * Last flag from CoreUtil.convertToTLV; while it is true, onRequestOnlineProcess adds tag CE
     * with value 01 to the next online request.
     */
    private boolean singleTapRetry = false;

    /**
     * Substitutions handed, together with tapCard, to CoreUtil.convertToTLV when the host reply is
     * turned into the reader's TLV; the values are used as they stand.
     */
    private HashMap<String, String> singleTapReplacements = new HashMap<String, String>() {{
        put("3635", "3530");
        put("3730", "3530");
    }};


    /**
     * True when the sale asked for swipe only. Being static, it is shared by every instance and
     * only recomputed in onRequestCard. It stops an inserted card from starting EMV and lets chip
     * service codes be swiped.
     */
    private static boolean msrOnly;

    private void setSingleTapRetry(boolean singleTapRetry) {
        this.singleTapRetry = singleTapRetry;
        terminal.log(String.format("Setting singleTapRetry to \"%s\"", singleTapRetry), LogLevel.LEVEL_INFO);
    }

    /**
     * Replaces the "UNKNOWN" device type with the default type; the paths that send a sale online
     * call it just before sendSaleOnline.
     */
    private void checkUnknownDeviceType(){
        if (coreSale != null && coreSale.getDeviceType() != null && coreSale.getDeviceType().equals("UNKNOWN")) {
            terminal.log(LOG + "UNKNOWN device setting it to default WISEPAD", LogLevel.LEVEL_INFO);
            //we then assume it is a WISEPAD
            coreSale.setDeviceType("WISEPAD");
        }
    }

    /**
     * Stores the delayed-auth settings and always reports success.
     */
    @Override
    public boolean enableDelayedAuth(BigDecimal delayedAuthInitialAmount, boolean delayedAuth) {
        this.delayedAuthInitialAmount = delayedAuthInitialAmount;
        this.delayedAuth = delayedAuth;
        return true;
    }

    @Override
    public boolean isDelayedAuthEnabled() {
        return delayedAuth;
    }

    @Override
    public BigDecimal getDelayedAuthInitialAmount() {
        return delayedAuthInitialAmount;
    }

    /**
     * Completes delayed authorisation once the caller has entered the amount. A sale that needs a
     * signature goes to signature first (onSignatureCompleted then sends it online); any other
     * sale goes straight online.
     */
    @Override
    public void submitAmount(CoreSale sale, boolean done) {
        this.coreSaleDelayedAuth = sale;
        if(coreSaleDelayedAuth.isSignatureRequired()){
            terminal.sendSignatureRequired(coreSaleDelayedAuth);
        }else{
            checkUnknownDeviceType();
            terminal.sendSaleOnline(coreSaleDelayedAuth);
        }
    }

    @Override
    public ArrayList<CoreTransactionInputMethod> listSupportedInputMethods() {
        return BBPoseDeviceHelper.getSupportedInputMethods(this);
    }

    @Override
    public void terminalWasSetToOffline() {
        terminal.log(LOG + " terminalWasSetToOffline ", LogLevel.LEVEL_INFO);
    }

    @Override
    public void onRequestUnreferencedRefund(CoreUnreferencedRefund unreferencedRefund) {

    }

    /**
     * Starts a card read for a sale, or for a secure card when it is called with null after
     * onRequestSecureCard. It rejects unsupported input methods, resets the per-transaction state,
     * puts device type and firmware on the sale, adds a surcharge if needed and calls
     * startTransaction. onReturnAmount calls it again with the same sale after the tip prompt,
     * with showTipPrompt already off.
     */
    @Override
    public void onRequestCard(CoreSale sale) {
        // The secure-card test comes first, so a null sale never reaches
        // getTransactionInputMethod.
        if(!secureCardRequested && (!BBPoseDeviceHelper.checkSupportedInputMethods(sale.getTransactionInputMethod(), this))){
            terminal.log(LOG +" input method onReturnCAPKList not supported ", LogLevel.LEVEL_ERROR);
            terminal.sendDeviceError(isDelayedAuthEnabled() ?
                    CoreDeviceError.INPUT_METHOD_NOT_SUPPORTED_FOR_DELAYED_AUTH :
                    CoreDeviceError.INPUT_METHOD_NOT_SUPPORTED);
            return;
        }

        setDeviceState(DeviceState.BUSY);

        // Quick chip is disabled unless the sale asks for QUICK_CHIP; a null sale or a null EMV
        // type also disables it.
        disableQuickChip = sale == null || sale.getEmvType() == null || !sale.getEmvType().equals(CoreEmvType.QUICK_CHIP);

        // A missing EMV type is written back to the sale as STANDARD.
        if(sale != null && sale.getEmvType() == null){
            sale.setEmvType(CoreEmvType.STANDARD);
        }

        // The per-transaction fields start clean for every read, including the re-entry after the
        // tip prompt.
        currentStep = Step.UNKKNOWN_STEP;
        isTransactionCancelled = false;
        secureCardReferenceNumber = null;
        terminal.log(LOG + " Starting txn ", LogLevel.LEVEL_INFO);
        this.coreSale = sale;
        restartTransactionAfterIsFinished = false;
        swipeAttempts = 0;
        isFallback = false;
        isBypassProcess = false;
        setSingleTapRetry(false);
        inTxn = true;
        isCancelCheckCardCalled.set(false);
        msrPin = false;
        saleResponse = null;
        reversal = null;
        offlineDecline = false;
        // Advances the USE_MAG_STRIPE pass: 1 becomes 2 for this transaction only, and any other
        // value returns to 0.
        if (useMagStripe == 1) {
            useMagStripe = 2;
        } else {
            useMagStripe = 0;
        }
        // A real sale ends any earlier secure-card mode. With a null sale the flag set by
        // onRequestSecureCard survives, and the secure path below runs.
        if(coreSale != null){
            secureCardRequested = false;
        }
        if(secureCardRequested){
            // A secure-card read carries the device type on coreSecureCard and skips all sale
            // setup.
            coreSecureCard.setDeviceType(BBPoseDeviceHelper.returnDeviceType(connectionType, deviceInfo, isSupportedNfc));
            startTransaction();
            return;
        }
        coreSale.setDeviceType(BBPoseDeviceHelper.returnDeviceType(connectionType, deviceInfo, isSupportedNfc));
        coreSale.setDeviceFirmware(deviceInfo.get("firmwareVersion") != null ? deviceInfo.get("firmwareVersion") : "");
        // msrOnly is only recomputed here, so restarts that go through startTransaction keep the
        // earlier value.
        msrOnly = coreSale.getTransactionInputMethod() != null && coreSale.getTransactionInputMethod().equals(CoreTransactionInputMethod.SWIPE);
        tapCard = false;

        // The surcharge is added once: a sale that already has one (for example on re-entry after
        // the tip prompt) or that bypasses surcharges is left alone.
        if(enableSurcharges && !coreSale.getBypassSurcharge() && coreSale.getSurcharge() == null){
            coreSale.addSurchargeWithPercentage(terminal.getSettings().getSurchargePercentage());
        }

        startTransaction();
    }

    /**
     * Sends the signed sale online, using the delayed-auth sale while that mode is on; if no
     * transaction is running any more, TRANSACTION_ABORTED is reported instead.
     */
    @Override
    public void onSignatureCompleted(CoreSignature signature) {
        if(inTxn){
            checkUnknownDeviceType();
            if(isDelayedAuthEnabled()){
                this.coreSaleDelayedAuth.setSignature(signature);
                terminal.sendSaleOnline(coreSaleDelayedAuth);
            }
            else{
                this.coreSale.setSignature(signature);
                terminal.sendSaleOnline(coreSale);
            }
        }else{
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
        }
    }

    /**
     * Receives the host authorisation. Delayed-auth and manual-entry sales finish at once. For a
     * running EMV read, the reply is converted to TLV and given to the reader, whose final result
     * then finishes the sale; swipe sales finish straight away. If the read was abandoned
     * meanwhile, the reader gets a null result and the sale finishes anyway.
     */
    @Override
    public void onSaleRetrieved(CoreSaleResponse response) {
        this.saleResponse = response;
        resetCoreTip();

        if(isDelayedAuthEnabled() || coreSale.getTransactionInputMethod() == CoreTransactionInputMethod.MANUAL_PAN_ENTRY){
            this.inTxn = false;
            FinishTransaction(saleResponse);
            return;
        }

        // Kept so onReversalCompleted can put it back on the final response.
        if(saleResponse.getCardReferenceNumber() != null){
            secureCardReferenceNumber =  saleResponse.getCardReferenceNumber();
        }
        if (inTxn) {
            if (!(coreSale instanceof CoreSaleTrack)) {
                // The conversion also reports whether a single-tap retry is wanted; this is stored
                // before the TLV is sent, so the next onRequestOnlineProcess can mark it.
                CoreUtil.TlvResult tlvResult = CoreUtil.convertToTLV(saleResponse, tapCard, singleTapReplacements);
                terminal.log("Sending tags to device "+ tlvResult.getTlv(), LogLevel.LEVEL_FULL);
                this.setSingleTapRetry(tlvResult.isSingleTapRetry());
                bbDeviceController.sendOnlineProcessResult(tlvResult.getTlv());
            } else {
                FinishTransaction(saleResponse);
            }
        } else {
            inTxn = false;
            if (!(coreSale instanceof CoreSaleTrack)) {
                bbDeviceController.sendOnlineProcessResult(null);
            }
            FinishTransaction(saleResponse);
        }
    }

    /**
     * Handles the caller's choice from the offered Bluetooth list. -1 cancels scanning and reports
     * DISCONNECTED, and an index in range connects to that entry of foundDevices and remembers its
     * address and name. Example: with three devices and i = 3, size - 1 = 2 < 3, so nothing
     * happens. The choice is refused while connecting or while the controller already has a
     * connection mode.
     */
    @Override
    public void onSelectedBluetoothCompleted(int i) {
        if (stateConnector != null && stateConnector.getDeviceState().equals(DeviceState.CONNECTING)) {
            terminal.sendDeviceError(CoreDeviceError.DEVICE_CONNECTING);
            return;
        }

        if (bbDeviceController != null && !bbDeviceController.getConnectionMode().equals(BBDeviceController.ConnectionMode.NONE)) {
            terminal.sendDeviceError(CoreDeviceError.DEVICE_ALREADY_CONNECTED);
            return;
        }

        terminal.log(LOG + " bluetooth selection " + i, LogLevel.LEVEL_INFO);

        //cancel scanning
        if (i == -1) {
            if (bbDeviceController != null) {
                bbDeviceController.stopBTScan();
            }
            // Both the controller scan and the platform LE scan with discovery are stopped,
            // because connectDeviceOrScanDevice started both.
            BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            setDeviceState(DeviceState.DISCONNECTED);
            return;
        }

        if (foundDevices == null || foundDevices.size() - 1 < i) {
            return;
        }
        setDeviceState(DeviceState.CONNECTING);
        BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        bluetoothDeviceAddress = foundDevices.get(i).getAddress();
        bluetoothDeviceName = foundDevices.get(i).getName();
        connectBTWithLock(foundDevices.get(i));
    }

    /**
     * Finishes a sale after a reversal. The response always becomes a decline ("D"), and its
     * description depends on whether the reversal came back with code "A". Nothing happens when
     * there is no sale response.
     */
    @Override
    public void onReversalCompleted(CoreResponse coreResponse) {
        if(this.saleResponse == null){
            return;
        }

        terminal.log(LOG + " onReversalCompleted", LogLevel.LEVEL_INFO);

        saleResponse.setCode("D");
        if(coreResponse == null || coreResponse.getCode() == null || !coreResponse.getCode().equals("A")){
            saleResponse.setDescription("Failed Reversal Attempt. Contact Bank!");
        }
        else{
            saleResponse.setDescription("Reversal Completed!");
        }
        if (secureCardReferenceNumber != null) {
            saleResponse.setCardReferenceNumber(secureCardReferenceNumber);
        }
        FinishTransaction(saleResponse);
    }

    /**
     * Runs audio auto-configuration through AsyncCallWS unless a reader is already connected;
     * nothing happens without a controller.
     */
    @Override
    public void startAutoConfig() {
        terminal.log(LOG + " startAutoConfig", LogLevel.LEVEL_INFO);

        if (connected.get()) {
            // Already connected
            terminal.sendUserMessages(CoreMessage.DEVICE_ALREADY_CONNECTED);
            return;
        }
        if (bbDeviceController != null) {
            new AsyncCallWS().execute();
        }


    }

    /**
     * Ends the current sale after a permanent error. Without internet, the reader gets a null
     * result and the method returns early, leaving coreSale and inTxn set. Otherwise EMV sales get
     * a fixed TLV result, swipe sales get none, and the sale state is cleared and the device set
     * READY.
     */
    @Override
    public void onErrorPerm() {
        resetCoreTip();
        if (this.coreSale != null) {
            if (!(coreSale instanceof CoreSaleTrack)) {
                if (!BBPoseDeviceHelper.isInternetAvailable(context)) {
                    bbDeviceController.sendOnlineProcessResult(null);
                    return;
                }
                bbDeviceController.sendOnlineProcessResult("8A023035");
            }
            this.coreSale = null;
            inTxn = false;
            setDeviceState(DeviceState.READY);
            restartTransactionAfterIsFinished = false;
        }
    }

    /**
     * Renders the receipt text and the optional signature bitmap into receipt data and starts a
     * print job; the reader then asks for each page by index in onRequestPrintData.
     */
    @Override
    public void requestPrint(HashMap<String, Object> data) {
        terminal.log(LOG + " onRequestPrint", LogLevel.LEVEL_INFO);
        String receiptBody = (String) data.get("receipt");
        Bitmap signatureBitmap = (Bitmap) data.get("bitmap");

        receipts = new ArrayList<>();
        receipts.add(BBPoseDeviceHelper.genReceipt(context, signatureBitmap, receiptBody));
        // The page count comes from the list, so it is 1 here; 60 is passed as the library's
        // second argument.
        bbDeviceController.startPrint(receipts.size(), 60);
    }

    /**
     * Passes the caller's application choice to the reader, only while a sale or a secure card is
     * active.
     */
    @Override
    public void onSelectApplicationCompleted(int i) {
        terminal.log(LOG + " onSelectApplicationCompleted " + i, LogLevel.LEVEL_INFO);
        if (coreSale != null || coreSecureCard != null) {
            bbDeviceController.selectApplication(i);
        }
    }

    /**
     * Tears down the reader. If cancelTransaction sent cancelCheckCard, releasing the controller
     * and clearing isStopping are left to onReturnCancelCheckCardResult, and the finally block
     * skips its state reports. Otherwise resources are released here, and the finally block clears
     * isStopping, reports DISCONNECTED and, if the reader had been connected, sends a disconnected
     * event.
     */
    @Override
    public void stop() {
        try {
            setDeviceState(DeviceState.RELEASING_RESOURCES);
            isStopping.set(true);
            // Cleared first, so that only a cancelCheckCard sent by the cancelTransaction below
            // can defer the release.
            isCancelCheckCardCalled.set(false);
            if (bbDeviceController != null) {
                terminal.log(LOG + " killController bbdevice ", LogLevel.LEVEL_INFO);
                cancelTransaction();
                inTxn = false;
                bluetoothDeviceAddress = null;
                if(!isCancelCheckCardCalled.get()) {
                    releaseBBPOSResources();
                }
            }

        } catch (Exception e) {
            terminal.log(LOG +"stop - exception: "+e.getMessage(), LogLevel.LEVEL_ERROR);
        } finally {
            if(!isCancelCheckCardCalled.get()) {
                isStopping.set(false);
                setDeviceState(DeviceState.DISCONNECTED);
                if (connected.get()) {
                    terminal.sendDeviceDisconnected(DeviceEnum.BBPOSDEVICE);
                    terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
                }
            }
        }
    }

    /**
     * Stops a running scan, or, when no scan runs and nothing is connected, reports a cancelled
     * connection or a stopped scan. It then disconnects Bluetooth or stops audio, releases the
     * controller and drops the reference so later callers see null.
     */
    private void releaseBBPOSResources() {
        if (bbDeviceController != null) {
            bbDeviceController.getConnectionMode();
            if (connectionType == DeviceConnectionType.BLUETOOTH) {
                if (hasScanStarted.get()) {
                    bbDeviceController.stopBTScan();
                    BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    hasScanStarted.set(false);
                } else {
                    // With no scan running and no connection, the isOnSelectedBTCompletedCalled
                    // flag decides whether a cancelled connection or a stopped scan is reported.
                    if (!connected.get()) {
                        if (isOnSelectedBTCompletedCalled.get()) {
                            terminal.sendConnectionError("");
                            terminal.sendUserMessages(CoreMessage.DEVICE_CONNECTION_CANCELLED);
                        } else {
                            terminal.sendUserMessages(CoreMessage.SCAN_STOPPED);
                        }
                    }
                }
                bbDeviceController.disconnectBT();
            } else if (connectionType == DeviceConnectionType.AUDIO) {
                bbDeviceController.stopAudio();
            }
            bbDeviceController.releaseBBDeviceController();
            bbDeviceController = null;
        }
    }

    /**
     * Starts a card read that yields a token instead of a sale: it sets secure-card mode, copies
     * the reader serial when known and enters onRequestCard with a null sale.
     */
    @Override
    public void onRequestSecureCard(CoreSecureCard secureCard) {
        terminal.log(LOG +"onRequestSecureCard", LogLevel.LEVEL_INFO);
        this.secureCardRequested = true;
        this.coreSecureCard = secureCard;
        if (deviceInfo.get("serialNumber") != null && !deviceInfo.get("serialNumber").isEmpty())
            coreSecureCard.setSerial(deviceInfo.get("serialNumber"));
        onRequestCard(null);
    }

    /**
     * Tells the reader the transaction went offline (a fixed TLV result for EMV sales), then
     * clears the sale and sets the device READY; the tip is reset either way.
     */
    @Override
    public void transactionWentOffline() {
        if (this.coreSale != null) {
            if (!(coreSale instanceof CoreSaleTrack)) {
                bbDeviceController.sendOnlineProcessResult("8A023030");
            }

            this.coreSale = null;
            inTxn = false;
            setDeviceState(DeviceState.READY);
            restartTransactionAfterIsFinished = false;
        }
        resetCoreTip();
    }

    /**
     * Drops any tip on the current sale and re-arms showTipPrompt from enableTips, so the next
     * startTransaction shows the prompt again while tips are on.
     */
    private void resetCoreTip(){
        if(coreSale != null && coreSale.getTip() != null){
            coreSale.setTip(null);
        }

        showTipPrompt = enableTips;
    }

    /**
     * Asks the reader for its info on the caller's behalf, with the answer coming back in
     * onReturnDeviceInfo; without a connected reader, an empty map is returned at once.
     */
    @Override
    public void deviceInfo() {
        if (bbDeviceController != null && connected.get()) {
            deviceInfoCalledByUser.set(true);
            bbDeviceController.getDeviceInfo();
        } else {
            terminal.sendDeviceInfo(new HashMap<String, String>());
        }
    }

    @Override
    public void init(TerminalConnector terminal) {
        initDevice(terminal, null);
    }

    @Override
    public void init(TerminalConnector terminal, StateConnector stateConnector) {
        initDevice(terminal, stateConnector);
    }

    /**
     * Binds the terminal and the optional state connector, checks the server features for
     * surcharges and tips, builds the tip presets and drops any earlier controller. It then
     * creates a new controller on the main thread: Bluetooth mode connects or scans, and audio
     * mode starts audio, asks for device info when a reader is plugged in and applies a stored
     * auto-config.
     */
    private void initDevice(TerminalConnector terminal, StateConnector stateConnector) {
        disableQuickChip = emvType == null || !emvType.equals(CoreEmvType.QUICK_CHIP);

        this.terminal = terminal;

        this.terminal.setPluginCallBack(this);

        this.stateConnector = stateConnector;

        setDeviceState(DeviceState.BUSY);

        this.terminal.log(LOG + "initing BBDevice ", LogLevel.LEVEL_INFO);

        // Surcharges stay on only if the server allows one of the two surcharge features;
        // otherwise the caller is told and surcharges are turned off. The feature values are
        // unboxed, so both keys must be present.
        if(enableSurcharges && !(boolean)this.terminal.getSettings().getFeatures().get("allowSurcharges")
                && !(boolean)this.terminal.getSettings().getFeatures().get("allowSurchargesForMobile")){
            this.terminal.sendDeviceError(CoreDeviceError.SURCHARGES_NOT_ENABLED_ON_THE_SERVER);
            enableSurcharges = false;
        }

        // Tips that the server disallows are turned off; otherwise configureTips builds the
        // presets (it does nothing while tips are off).
        if (enableTips && !(boolean)this.terminal.getSettings().getFeatures().get("allowTip")) {
            enableTips = false;
            this.terminal.sendDeviceError(CoreDeviceError.TIPS_NOT_ENABLED_ON_THE_SERVER);
        } else{
            configureTips();
        }

        resetCoreTip();

        // An earlier controller is released before a new one is requested.
        if(bbDeviceController != null) {
            bbDeviceController.releaseBBDeviceController();
            bbDeviceController = null;
        }
        try {
            // Controller creation and its first commands run on the main thread, so connection
            // work starts only after initDevice has returned.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    // A reader that is already connected is left as it is.
                    if (!connected.get()) {

                        bbDeviceController = BBDeviceController.getInstance(context, bbDeviceControllerListener);
                        if (connectionType.equals(DeviceConnectionType.BLUETOOTH)) {
                            // Fresh lists for this session's scan results.
                            foundDevices = new CopyOnWriteArrayList<>();
                            foundLEDevices = new CopyOnWriteArrayList<>();
                            bbDeviceController.setDetectAudioDevicePlugged(false);
                            connectDeviceOrScanDevice();
                        } else {
                            bbDeviceController.startAudio();
                            bbDeviceController.setDetectAudioDevicePlugged(true);
                            if (bbDeviceController.isAudioDevicePlugged()) {
                                terminal.sendUserMessages(CoreMessage.DEVICE_INITIALISING);
                                bbDeviceController.getDeviceInfo();
                            } else {
                                terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
                            }
                            setAutoConfig();
                        }
                    }
                }
            };
            mainHandler.post(myRunnable);
        }catch (Exception e){
            this.terminal.sendConnectionError("");
            this.terminal.log(LOG +" cannot initialize "+e.getMessage(), LogLevel.LEVEL_ERROR);
            setDeviceState(DeviceState.DISCONNECTED);
        }
    }

    /**
     * Loads an auto-config string saved earlier in settings.txt under the app's external-storage
     * data folder and applies it to the audio reader; any failure, including a missing file, just
     * skips setAudioAutoConfig.
     */
    private void setAutoConfig() {
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.elvevo.core/";
            FileInputStream fis = new FileInputStream(path + "settings.txt");
            // available() is taken as the file length, and one read fills the buffer.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            String autoConfigString = new String(buffer);
            bbDeviceController.setAudioAutoConfig(autoConfigString);
        } catch (Exception e) {

        }
    }


    /**
     * Cancels the current read. During a sale, currentStep picks the action: waiting for card,
     * application choice, amount, online processing and PIN entry each send their cancel command,
     * while a tip prompt is closed with disableInputAmount and finished in
     * onReturnDisableInputAmountResult. Audio mode recreates the controller instead. With no sale
     * running, a cancelCheckCard is tried 2000 ms later. The finally block sets READY unless the
     * reader is stopping or disconnected.
     */
    @Override
    public void cancelTransaction() {
        try {
            isTransactionCancelled = true;
            resetCoreTip();
            if (bbDeviceController != null && inTxn) {
                // The input method is read before coreSale is cleared, because the amount step
                // below needs it.
                CoreTransactionInputMethod inputMethod = coreSale == null ? null : coreSale.getTransactionInputMethod();
                coreSale = null;
                inTxn = false;

                if (connectionType.equals(DeviceConnectionType.AUDIO)) {
                    // Audio mode recreates the controller on the main thread instead of sending
                    // step-based cancels; the return below still runs the finally block.
                    bbDeviceController.releaseBBDeviceController();

                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            bbDeviceController = BBDeviceController.getInstance(context, bbDeviceControllerListener);
                            bbDeviceController.startAudio();
                            bbDeviceController.setDetectAudioDevicePlugged(true);
                        }
                    };
                    mainHandler.post(myRunnable);
                    terminal.log(LOG + " Transaction cancelled Walker", LogLevel.LEVEL_INFO);
                    currentStep = Step.UNKKNOWN_STEP;
                    return;
                }

                switch (currentStep) {
                    case UNKKNOWN_STEP:
                        break;
                    case WAITING_FOR_CARD:
                        terminal.log(LOG + " cancelTransaction() - WAITING FOR CARD", LogLevel.LEVEL_INFO);
                        bbDeviceController.cancelCheckCard();
                        // Recording that cancelCheckCard was sent lets stop() leave the release to
                        // onReturnCancelCheckCardResult.
                        isCancelCheckCardCalled.set(true);
                        break;
                    case SELECT_APPLICATION:
                        terminal.log(LOG + " cancelTransaction() - SELECT APPLICATION", LogLevel.LEVEL_INFO);
                        bbDeviceController.cancelCheckCard();
                        isCancelCheckCardCalled.set(true);
                        bbDeviceController.cancelSelectApplication();
                        break;
                    case SET_AMOUNT:
                        terminal.log(LOG + " cancelTransaction() - SET AMOUNT", LogLevel.LEVEL_INFO);
                        isCancelCheckCardCalled.set(true);
                        bbDeviceController.cancelSetAmount();
                        // For manual PAN entry the card check is still open as well, so it is
                        // cancelled too.
                        if(inputMethod == CoreTransactionInputMethod.MANUAL_PAN_ENTRY) {
                            bbDeviceController.cancelCheckCard();
                        }
                        break;
                    // The tip prompt is closed and the step moved to CONFIRM_TIP, so
                    // onReturnDisableInputAmountResult reports the cancel; returning skips the
                    // reset to UNKKNOWN_STEP, but the finally block still runs.
                    case SET_TIP:
                    case CONFIRM_TIP:
                        terminal.log(LOG + " cancelTransaction() - SET TIP/CONFIRM TIP", LogLevel.LEVEL_INFO);
                        bbDeviceController.disableInputAmount();
                        currentStep = Step.CONFIRM_TIP;
                        return;
                    case ONLINE_PROCESS:
                        terminal.log(LOG + " cancelTransaction() - ONLINE PROCESS", LogLevel.LEVEL_INFO);
                        bbDeviceController.cancelCheckCard();
                        isCancelCheckCardCalled.set(true);
                        // The pending online request is answered with null, as the other abort
                        // paths in this class do.
                        bbDeviceController.sendOnlineProcessResult(null);
                        break;
                    case PIN_ENTRY:
                        terminal.log(LOG + " cancelTransaction() - PIN_ENTRY", LogLevel.LEVEL_INFO);
                        bbDeviceController.cancelCheckCard();
                        isCancelCheckCardCalled.set(true);
                        bbDeviceController.cancelPinEntry();
                        break;
                    default:
                        break;
                }
                currentStep = Step.UNKKNOWN_STEP;

            } else if (bbDeviceController != null) {
                Handler mainHandler2 = new Handler(Looper.getMainLooper());

                Runnable runnable2 = new Runnable() {
                    @Override
                    public void run() {
                        if (bbDeviceController != null && inTxn) {
                            inTxn = false;
                            terminal.log(LOG + " cancelTransaction() - cancelCheckCard", LogLevel.LEVEL_INFO);
                            bbDeviceController.cancelCheckCard();
                            isCancelCheckCardCalled.set(true);
                        }
                    }
                };
                mainHandler2.postDelayed(runnable2, 2000);
            }

        } finally {
            // READY is only reported for a connected reader that is not stopping; stop() sets its
            // own states.
            if (!isStopping.get() && connected.get()) {
                setDeviceState(DeviceState.READY);
            }
        }
    }

    private void sendDeviceDisconnectedWithDelay() {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                     terminal.sendDeviceDisconnected(DeviceEnum.BBPOSDEVICE);
                     setDeviceState(DeviceState.DISCONNECTED);
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Offers the found devices to the caller 5000 ms (2500 × 2) after a scan result, unless the
     * stored address was matched in the meantime.
     */
    private void sendBluetoothListIfNotConnected(ArrayList<Object> listDevices){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!foundBluetoothDeviceByName) {
                    bluetoothDevicesRequired = foundDevices;
                    terminal.sendSelectBluetoothRequired(listDevices);
                }
            }
        }, 2500 * 2);
    }

    /**
     * Reports a connected reader with its info and device kind, then sets the device READY for
     * sales.
     */
    private void sendDeviceConnected() {
        HashMap<String, Object> deviceParams = new HashMap<>();
        deviceParams.put("deviceInfo", deviceInfo);
        deviceParams.put("device", DeviceEnum.BBPOSDEVICE);
        terminal.sendDeviceConnected(deviceParams);
        setDeviceState(DeviceState.READY);
    }

    /**
     * Sends the reader command that begins a read. With tips on and the prompt armed, it first
     * asks the reader for amount and tip; onReturnAmount then re-enters through onRequestCard with
     * the prompt off. Otherwise the sale's input method picks the command: checkCard for insert,
     * swipe and swipe-or-insert, startEMV for contactless and manual entry, and
     * doDefaultTransaction for no method and for secure-card reads.
     */
    private void startTransaction() {
        if(enableTips && showTipPrompt) {
            currentStep = Step.SET_TIP;
            Hashtable<String, Object> billpayValues = new Hashtable<>();
            billpayValues.put("currencyCode", terminal.getCurrency().getCurrencyCode());
            billpayValues.put("currencyExponent", "2");
            billpayValues.put("currencyCharacters", BBPoseDeviceHelper.getCurrencyCharacters(terminal.getCurrency()));
            billpayValues.put("amount", coreSale.getAmount().doubleValue());
            // Fewer than three fixed-amount tips always gives a percentage prompt. With three,
            // fixed amounts are used only for sales below tipPreDefinedAmount: with a threshold of
            // 10, an 8.00 sale shows fixed tips and a 25.00 sale shows percentages.
            if(tipAmountMap.isEmpty() || tipAmountMap.size() < 3){
                billpayValues.put("amountInputType", BBDeviceController.AmountInputType.AMOUNT_AND_TIPS_IN_PERCENTAGE);
            }else{
                billpayValues.put("amountInputType",  coreSale.getAmount().compareTo(BigDecimal.valueOf(Double.valueOf(tipPreDefinedAmount))) < 0?
                        BBDeviceController.AmountInputType.AMOUNT_AND_TIPS :
                        BBDeviceController.AmountInputType.AMOUNT_AND_TIPS_IN_PERCENTAGE);
            }

            // Presets are numbered from 1 in map order, which sortTipsMaps makes ascending, so
            // tipsPercentage1 and tipsAmount1 are the smallest; each map holds at most three.
            if(!tipPercentageMap.isEmpty()){
                int i = 1;
                for (CoreTip tip: tipPercentageMap.values()) {
                    billpayValues.put("tipsPercentage"+i, tip.getPercentage().doubleValue());
                    ++i;
                }
            }

            if(!tipAmountMap.isEmpty()){
                int i= 1;
                for (CoreTip tip: tipAmountMap.values()) {
                    billpayValues.put("tipsAmount"+i, tip.getAmount().doubleValue());
                    ++i;
                }
            }

            bbDeviceController.enableInputAmount(billpayValues);
        } else{
            // Re-arms the prompt for the next sale when this one skipped it.
            if(enableTips && !showTipPrompt){
                showTipPrompt = true;
            }
            inTxn = true;
            Hashtable<String, Object> ht = new Hashtable<>();
            // Timeout handed to checkCard as a string.
            ht.put("checkCardTimeout", "60");
            if(secureCardRequested){
                doDefaultTransaction(ht);
                return;
            }
            // There is nothing to read when neither a secure card nor a sale is set.
            if(coreSale == null){
                return;
            }
            CoreTransactionInputMethod inputMethod = coreSale.getTransactionInputMethod();
            if(inputMethod == null){
                    doDefaultTransaction(ht);
            }
            else {
                terminal.log("Transaction mode " + inputMethod.toString(), LogLevel.LEVEL_INFO);

                switch (inputMethod) {
                    case INSERT:
                        ht.put("checkCardMode", BBDeviceController.CheckCardMode.INSERT);
                        bbDeviceController.checkCard(ht);
                        break;
                    case SWIPE:
                        ht.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE);
                        bbDeviceController.checkCard(ht);
                        break;
                    case TAP:
                        tapCard = true;
                        startEMV(BBDeviceController.CheckCardMode.TAP);
                        break;
                    // INSERT_OR_TAP is sent to the reader as SWIPE_OR_TAP; the contactless modes
                    // go through startEMV, and tapCard marks the read as possibly tapped.
                    case INSERT_OR_TAP:
                        tapCard = true;
                        startEMV(BBDeviceController.CheckCardMode.SWIPE_OR_TAP);
                        break;
                    case SWIPE_OR_INSERT:
                        ht.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
                        bbDeviceController.checkCard(ht);
                        break;
                    case SWIPE_OR_TAP:
                        tapCard = true;
                        startEMV(BBDeviceController.CheckCardMode.SWIPE_OR_TAP);
                        break;
                    case SWIPE_OR_INSERT_OR_TAP:
                        tapCard = true;
                        startEMV(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP);
                        break;
                    case MANUAL_PAN_ENTRY:
                        startEMV(BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY);
                        break;
                    default:
                        doDefaultTransaction(ht);
                        break;
                }
            }
        }
    }

    /**
     * Picks the mode when the sale names no specific input method. In TEST or DEV mode, with a
     * reader reporting "true" for NFC, all three entry types are allowed (checkCard for secure
     * cards, startEMV for sales); otherwise only swipe or insert is allowed.
     */
    private void doDefaultTransaction(Hashtable<String, Object> ht) {
        if ((terminal.getMode().equals(CoreMode.TEST) || terminal.getMode().equals(CoreMode.DEV))
                && "true".equals(isSupportedNfc)) {
            tapCard = true;
            if (secureCardRequested){
                ht.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP);
                bbDeviceController.checkCard(ht);
            } else {
                startEMV(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP);
            }
        }else {
            ht.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
            bbDeviceController.checkCard(ht);
        }
    }

    /**
     * Starts an EMV session in the given card mode. The terminal time is the local clock as twelve
     * digits, two each for year, month, day, hour, minute and second; each step's timeout is "60",
     * and disableQuickChip switches quick chip.
     */
    private void startEMV(BBDeviceController.CheckCardMode checkCardMode) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
        Calendar c = Calendar.getInstance();
        String currentTime = dateFormat.format(c.getTime());
        Hashtable<String, Object> checkCardResults = new Hashtable<>();
        checkCardResults.put("terminalTime", currentTime);
        checkCardResults.put("checkCardTimeout", "60");
        checkCardResults.put("setAmountTimeout", "60");
        checkCardResults.put("selectApplicationTimeout", "60");
        checkCardResults.put("finalConfirmTimeout", "60");
        checkCardResults.put("onlineProcessTimeout", "60");
        checkCardResults.put("pinEntryTimeout", "60");
        checkCardResults.put("emvOption", BBDeviceController.EmvOption.START);
        checkCardResults.put("checkCardMode", checkCardMode);
        checkCardResults.put("disableQuickChip", disableQuickChip);
        bbDeviceController.startEmv(checkCardResults);
    }

    /**
     * Counts a failed swipe. The first and second failures prompt the cardholder and restart the
     * read after 2000 ms without the tip prompt; the third (swipeAttempts = 3) ends the sale with
     * SWIPE_FAILED and sets READY.
     */
    private void countSwipeAttempts(){
        ++swipeAttempts;
        if(swipeAttempts < 3){
            terminal.sendUserMessages(CoreMessage.SWIPE_AGAIN_PLEASE);
            showTipPrompt = false;
            restartTransaction();
        }else{
            inTxn = false;
            coreSale = null;
            resetCoreTip();
            terminal.sendDeviceError(CoreDeviceError.SWIPE_FAILED);
            setDeviceState(DeviceState.READY);
        }
    }

    /**
     * Restarts the read 2000 ms later on the calling thread's looper; coreSale and its input
     * method are kept.
     */
    private void restartTransaction(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startTransaction();
            }
        }, 2000);
    }

    /**
     * Reports a failed result as the CoreDeviceError that CoreUtil.checkIfEnumExists finds by the
     * result's name, or as TRANSACTION_ERROR when that lookup gives null.
     */
    private void transactionsResultError(BBDeviceController.TransactionResult result){
        CoreDeviceError error = (CoreDeviceError) CoreUtil.checkIfEnumExists(CoreDeviceError.APDU_ERROR, result.name());
        if(error != null) {
            terminal.sendDeviceError(error);
        } else {
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
        }
        setDeviceState(DeviceState.READY);
    }

    /**
     * Sends the final response and returns the device to READY.
     */
    private void FinishTransaction(CoreSaleResponse saleResponse){
        terminal.sendTransactionFinished(saleResponse);
        setDeviceState(DeviceState.READY);
    }

    private void setDeviceState(DeviceState state){
        if(stateConnector != null){
            stateConnector.setDeviceState(state);
        }
    }

    /**
     * With a stored address, it connects to that device directly, or reports Bluetooth as off;
     * without one, scanning starts 3000 ms later. A SecurityException is reported as
     * BLUETOOTH_NOT_ENABLED and any other exception as COMM_ERROR.
     */
    private void connectDeviceOrScanDevice() {
        //first try to connect to the device
        if (bluetoothDeviceAddress != null) {
            try {
                terminal.sendUserMessages(CoreMessage.DEVICE_INITIALISING);
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice device = btAdapter.getRemoteDevice(bluetoothDeviceAddress);
                if (btAdapter.isEnabled()) {
                    connectBTWithLock(device);
                    bluetoothDeviceName = device.getName();
                } else {
                    terminal.sendConnectionError(CoreDeviceError.BLUETOOTH_NOT_ENABLED);
                }
            } catch (Exception e) {
                hasScanStarted.set(false);
                if (e instanceof SecurityException) {
                    terminal.sendConnectionError(CoreDeviceError.BLUETOOTH_NOT_ENABLED);
                } else {
                    terminal.log(LOG + "Error while searching for device: " + e.toString(), LogLevel.LEVEL_ERROR);
                    terminal.sendConnectionError(CoreDeviceError.COMM_ERROR);
                }
            }
        } else {
            terminal.sendUserMessages(CoreMessage.SCAN_STARTED);
            foundDevices = new CopyOnWriteArrayList<>();
            foundLEDevices = new CopyOnWriteArrayList<>();
            // The delayed scan checks isStopping and the controller again, because stop() may run
            // during those 3000 ms.
            Handler scanHandler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (isStopping.get() || bbDeviceController == null) {
                        return;
                    }
                    try {
                        // The controller scan filters by BBPoseDeviceHelper.DEVICE_NAMES;
                        // discovery is cancelled and a platform LE scan started alongside, with
                        // its hits arriving in leScanCallback.
                        bbDeviceController.startBTScan(BBPoseDeviceHelper.DEVICE_NAMES, 60);
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                        BluetoothAdapter.getDefaultAdapter().startLeScan(leScanCallback);
                        hasScanStarted.set(true);
                    } catch (Exception e) {
                        hasScanStarted.set(false);
                        if (e instanceof SecurityException) {
                            terminal.sendConnectionError(CoreDeviceError.BLUETOOTH_NOT_ENABLED);
                        } else {
                            terminal.log(LOG + "Error while scanning for device: " + e.toString(), LogLevel.LEVEL_ERROR);
                            terminal.sendConnectionError(CoreDeviceError.COMM_ERROR);
                        }
                    }

                }
            };
            scanHandler.postDelayed(runnable, 3000);
        }
    }

    /**
     * Set by stop() during teardown. onReturnCancelCheckCardResult uses it to finish the release,
     * and leScanCallback and the delayed scan do nothing while it is set.
     */
    private AtomicBoolean isStopping = new AtomicBoolean(false);
    /**
     * Set whenever cancelCheckCard is sent; it tells stop() that the release will happen in
     * onReturnCancelCheckCardResult.
     */
    private AtomicBoolean isCancelCheckCardCalled = new AtomicBoolean(false);
    /**
     * Receives the controller's callbacks. Most only log; those that drive a transaction update
     * currentStep and the shared fields and report through terminal.
     */
    private BBDeviceController.BBDeviceControllerListener bbDeviceControllerListener = new BBPosDeviceListener() {
        @Override
        public void onRequestTerminalTime() {
            terminal.log(LOG + " onRequestTerminalTime ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onRequestDisplayAsterisk(int i) {
            terminal.log(LOG + " onRequestDisplayAsterisk ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) {
            terminal.log(LOG + " onRequestDisplayLEDIndicator ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone contactlessStatusTone) {
            terminal.log(LOG + " onRequestProduceAudioTone ", LogLevel.LEVEL_INFO);
        }

        // Forwards reader prompts as CoreMessages while a sale runs and before the host has
        // answered. Some prompts steer the flow: USE_MAG_STRIPE arms useMagStripe,
        // TRANSACTION_TERMINATED ends the sale, and chip failures arm fallback.
        @Override
        public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
            if (displayText == null) {
                return;
            }
            terminal.log(LOG + " onRequestDisplayText " + displayText.name(), LogLevel.LEVEL_INFO);
            // Recorded even outside a sale; onRequestCard turns 1 into 2 for the next read.
            if(displayText.equals(BBDeviceController.DisplayText.USE_MAG_STRIPE)){
                useMagStripe = 1;
            }
            if (inTxn && saleResponse == null) {
                // The display text is matched to a CoreMessage by name; a null result means
                // nothing is forwarded.
                CoreMessage coreMessage = (CoreMessage) CoreUtil.checkIfEnumExists(CoreMessage.AMOUNT, displayText.name());
                if (coreMessage != null && inTxn) {
                    terminal.log(LOG + " displayText message " + coreMessage, LogLevel.LEVEL_INFO);
                    terminal.sendUserMessages(coreMessage);
                    if(coreMessage.equals(CoreMessage.TRANSACTION_TERMINATED)){
                        isTransactionCancelled = true;
                        inTxn = false;
                        resetCoreTip();
                        terminal.sendDeviceError(CoreDeviceError.TERMINATED);
                        setDeviceState(DeviceState.READY);
                    }
                }
                if (displayText.equals(BBDeviceController.DisplayText.NOT_ICC_CARD) ||
                        displayText.equals(BBDeviceController.DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD) ||
                        displayText.equals(BBDeviceController.DisplayText.NO_EMV_APPS)) {
                    // A missing allowMsrFallback feature counts as allowed.
                    if ((terminal.getSettings().getFeatures().get("allowMsrFallback") == null) ||
                            (Boolean) terminal.getSettings().getFeatures().get("allowMsrFallback")) {
                        isFallback = true;
                    }
                    // With no EMV applications, the sale is switched to swipe and flagged, and
                    // onReturnTransactionResult starts the new read.
                    if(displayText.equals(BBDeviceController.DisplayText.NO_EMV_APPS) && coreSale != null){
                        coreSale.setFallbackReason(FallbackReason.EMPTY_CANDIDATE_LIST);
                        restartTransactionAfterIsFinished = true;
                        coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE);
                    }
                }
            }
        }

        @Override
        public void onRequestClearDisplay() {
            terminal.log(LOG + " onRequestClearDisplay ", LogLevel.LEVEL_INFO);
        }

        // Every final-confirm request is accepted automatically while a sale exists, and the
        // caller is told the card was accepted.
        @Override
        public void onRequestFinalConfirm() {
            terminal.log(LOG + " onRequestFinalConfirm ", LogLevel.LEVEL_INFO);
            tapCard = false;
            if (coreSale != null) {
                bbDeviceController.sendFinalConfirmResult(true);
                terminal.sendUserMessages(CoreMessage.CARD_ACCEPTED);
            }
        }

        // Sends the page the reader asks for; the index comes from the reader and must be within
        // receipts.
        @Override
        public void onRequestPrintData(int index, boolean b) {
            terminal.log(LOG + " onRequestPrintData ", LogLevel.LEVEL_FULL);
            bbDeviceController.sendPrintData (receipts.get (index));
        }

        @Override
        public void onPrintDataCancelled() {
            terminal.log(LOG + " onPrintDataCancelled ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onPrintDataEnd() {
            terminal.log(LOG + " onPrintDataEnd ", LogLevel.LEVEL_INFO);
        }

        // Plugging in an audio reader triggers a device-info request, whose answer completes the
        // connection in onReturnDeviceInfo.
        @Override
        public void onAudioDevicePlugged() {
            if (bbDeviceController != null) {
                terminal.log(LOG + " onAudioDevicePlugged ", LogLevel.LEVEL_INFO);
                terminal.sendUserMessages(CoreMessage.DEVICE_INITIALISING);
                bbDeviceController.getDeviceInfo();
            }
        }

        // Drops the reader info and the connected flag, then reports the disconnect.
        @Override
        public void onAudioDeviceUnplugged() {
            terminal.log(LOG + " onAudioDeviceUnplugged ", LogLevel.LEVEL_INFO);
            deviceInfo = null;
            connected.set(false);
            terminal.sendDeviceDisconnected(DeviceEnum.BBPOSDEVICE);
            setDeviceState(DeviceState.DISCONNECTED);
        }

        @Override
        public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {
            terminal.log(LOG + " onBatteryLow ", LogLevel.LEVEL_INFO);
            terminal.sendUserMessages(CoreMessage.BATTERY_LOW);
        }

        // Maps a controller error for the caller. CMD_NOT_AVAILABLE and COMM_LINK_UNINITIALIZED
        // are only logged. Other errors end a running sale; a name match in CoreDeviceError is
        // reported as that error, except that FAIL_TO_START_BT becomes a connection error with
        // DISCONNECTED and INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE is not reported; unmatched
        // errors become TRANSACTION_ERROR. A pending user info request gets an empty map.
        @Override
        public void onError(BBDeviceController.Error error, String message) {
            terminal.log(LOG + " onError " + error.name()+ ", message: "+message, LogLevel.LEVEL_ERROR);

            if (!error.equals(BBDeviceController.Error.CMD_NOT_AVAILABLE) && !error.equals(BBDeviceController.Error.COMM_LINK_UNINITIALIZED)) {
                if(inTxn) {
                    inTxn = false;
                    setDeviceState(DeviceState.READY);
                }
                CoreDeviceError coreDeviceError = (CoreDeviceError) CoreUtil.checkIfEnumExists(CoreDeviceError.APDU_ERROR, error.name());
                if(coreDeviceError != null) {
                    if (error.equals(BBDeviceController.Error.FAIL_TO_START_BT)) {
                        // The library's connectBT cancel message additionally tells the caller
                        // that the connection was cancelled.
                        if(message != null && message.equals("connectBT is cancelled")) {
                            terminal.sendUserMessages(CoreMessage.DEVICE_CONNECTION_CANCELLED);
                        }
                        terminal.sendConnectionError(coreDeviceError);
                        setDeviceState(DeviceState.DISCONNECTED);
                        // Returning here also skips the tip reset and the device-info answer
                        // below.
                        return;
                    } else if (!error.equals(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE)) {
                        terminal.sendDeviceError(coreDeviceError);
                    }
                } else {
                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                }
            }
            resetCoreTip();
            if (deviceInfoCalledByUser.get()) {
                deviceInfoCalledByUser.set(false);
                terminal.sendDeviceInfo(new HashMap<String, String>());
            }
        }

        @Override
        public void onSessionInitialized() {
            terminal.log(LOG + " onSessionInitialized ", LogLevel.LEVEL_INFO);
        }

        // Progress is sent as a whole-number string, so 42.7 becomes "42".
        @Override
        public void onAudioAutoConfigProgressUpdate(double v) {
            terminal.log(LOG + " onAutoConfigProgressUpdate " + v, LogLevel.LEVEL_INFO);
            terminal.sendAutoConfigProgressUpdate(String.valueOf((int) v));
        }

        // After device-driven auto-config: when the flag is true, the stored settings.txt is
        // deleted; otherwise the returned string is written to it, replacing any earlier file.
        // Both cases then request device info to complete the connection.
        @Override
        public void onAudioAutoConfigCompleted(boolean b, String s) {
            terminal.log(LOG + " onAudioAutoConfigCompleted ", LogLevel.LEVEL_INFO);
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.elvevo.core/";
            if (b) {
                File myFile = new File(path + "settings.txt");
                myFile.delete();
            } else {
                try {
                    File f = new File(path);
                    if (!f.isDirectory()) {
                        f.mkdirs();
                    }
                    FileOutputStream fOut = new FileOutputStream(path + "settings.txt", false);
                    fOut.write(s.getBytes());
                    fOut.flush();
                    fOut.close();
                } catch (Exception ex) {
                }
            }
            terminal.sendUserMessages(CoreMessage.AUTO_CONFIG_COMPLETED);
            bbDeviceController.getDeviceInfo();
        }

        @Override
        public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError audioAutoConfigError) {
            terminal.log(LOG + " onAudioAutoConfigError ", LogLevel.LEVEL_ERROR);
            terminal.sendDeviceError(CoreDeviceError.AUTO_CONFIG_ERROR);
        }

        @Override
        public void onNoAudioDeviceDetected() {
            terminal.log(LOG + " onNoAudioDeviceDetected ", LogLevel.LEVEL_INFO);
            terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
        }

        // A false result means the reader is not there, so connecting or scanning starts again.
        @Override
        public void onDeviceHere(boolean b) {
            terminal.log(LOG + " onDeviceHere : " + b, LogLevel.LEVEL_INFO);
            if (!b) {
                connectDeviceOrScanDevice();
            }
        }

        @Override
        public void onPowerDown() {
            terminal.log(LOG + " onPowerDown ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onPowerButtonPressed() {
            terminal.log(LOG + " onPowerButtonPressed ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onDeviceReset() {
            terminal.log(LOG + " onDeviceReset ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onEnterStandbyMode() {
            terminal.log(LOG + " onEnterStandbyMode ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnNfcDataExchangeResult(boolean b, Hashtable<String, String> hashtable) {
            terminal.log(LOG + " onReturnNfcDataExchangeResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> hashtable) {
            terminal.log(LOG + " onReturnNfcDetectCardResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnControlLEDResult(boolean b, String s) {
            terminal.log(LOG + " onReturnControlLEDResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnVasResult(BBDeviceController.VASResult VASResult, Hashtable<String, Object> hashtable) {
            terminal.log(LOG + " onReturnVasResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onRequestStartEmv() {
            terminal.log(LOG + " onRequestStartEmv ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onDeviceDisplayingPrompt() {
            terminal.log(LOG + " onDeviceDisplayingPrompt ", LogLevel.LEVEL_INFO);

        }

        @Override
        public void onRequestKeypadResponse() {
            terminal.log(LOG + " onRequestKeypadResponse ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult displayPromptResult) {
            terminal.log(LOG + " onReturnDisplayPromptResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onBarcodeReaderConnected() {
            terminal.log(LOG + " onBarcodeReaderConnected ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onBarcodeReaderDisconnected() {
            terminal.log(LOG + " onBarcodeReaderDisconnected ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnBarcode(String s) {
            terminal.log(LOG + " onReturnBarcode ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onSessionError(BBDeviceController.SessionError sessionError, String s) {
            terminal.log(LOG + " onSessionError ", LogLevel.LEVEL_ERROR);
        }

        // When batch data arrives for a sale never converted to EMV, it is treated as an offline
        // transaction. The sale becomes a CoreSaleEmv carrying the batch KSN and the TLV (with
        // 9f06 added from 4f when missing), and offlineDecline is set so onReturnTransactionResult
        // sends it online. Batch data is ignored during a NO_EMV_APPS restart, and after a cancel
        // the reader gets a null result.
        @Override
        public void onReturnBatchData(String tlv) {
            terminal.log(LOG + " onReturnBatchData ", LogLevel.LEVEL_INFO);

            if(restartTransactionAfterIsFinished) {
                return;
            }

            if (isTransactionCancelled) {
                bbDeviceController.sendOnlineProcessResult(null);
                return;
            }
            if (coreSale != null && !(coreSale instanceof CoreSaleEmv)) {
                terminal.log(LOG + "onReturnBatchData OFFLINE TRANSACTION ", LogLevel.LEVEL_INFO);
                offlineDecline = true;
                Hashtable<String, String> decodeData = BBDeviceController.decodeTlv(tlv);
                Iterator it = decodeData.entrySet().iterator();
                coreSale = CoreUtil.retrieveEmvFromCoreSale(coreSale);
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    String key = (String) pair.getKey();
                    String value = (String) pair.getValue();
                    if (key.equals("batchKsn")) {
                        ((CoreSaleEmv)coreSale).setKsn(value);
                    } else if (key.equals("4f") && !decodeData.containsKey("9f06")) {
                        tlv = BBPoseDeviceHelper.appendTLV(tlv, "9f06", value);
                    }
                }
                ((CoreSaleEmv)coreSale).setTlvString(tlv);
            }
        }

        // Starts a reversal when the reader reports reversal data for a sale the host approved
        // (code "A") in LIVE mode. The reversal carries the host's unique reference and the reader
        // data and is sent 1000 ms later; onReversalCompleted then finishes the sale.
        @Override
        public void onReturnReversalData(String s) {
            terminal.log(LOG + " onReturnReversalData ", LogLevel.LEVEL_INFO);
            if (saleResponse == null || saleResponse.getCode() == null || !saleResponse.getCode().equals("A")
                    || terminal.getMode() != CoreMode.LIVE) {
                return;
            }

            terminal.sendUserMessages(CoreMessage.REVERSAL_ATTEMPTING);
            reversal = new CoreReversal("NOMAD", saleResponse.getUniqueRef(), "Reversed by: " + coreSale.getDeviceType(), s);
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    terminal.sendTransactionReversal(reversal);
                }
            };
            handler.postDelayed(runnable, 1000);
        }

        @Override
        public void onReturnFunctionKey(BBDeviceController.FunctionKey functionKey) {
            terminal.log(LOG + " onReturnFunctionKey ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onBTRequestPairing() {
            terminal.log(LOG + " onBTRequestPairing ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnAmountConfirmResult(boolean b) {
            terminal.log(LOG + " onReturnAmountConfirmResult: " + String.valueOf(b), LogLevel.LEVEL_INFO);
        }

        // Handles PIN entry. CANCEL ends the sale. Other results are shown as the CoreMessage of
        // the same name, and BYPASS is remembered for onRequestOnlineProcess. For a swipe PIN
        // (msrPin), ENTERED attaches the encrypted PIN block and KSN when both are returned and
        // sends the sale online, while any other result ends the sale with PIN_FAILED.
        @Override
        public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> tips) {
            terminal.log(LOG + " onReturnPinEntryResult ", LogLevel.LEVEL_INFO);
            if (pinEntryResult == BBDeviceController.PinEntryResult.CANCEL) {
                terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                coreSale = null;
                resetCoreTip();
                setDeviceState(DeviceState.READY);
                return;
            }
            // valueOf needs a CoreMessage constant with the same name as each PinEntryResult that
            // reaches this line.
            CoreMessage coreMessage = CoreMessage.valueOf(pinEntryResult.name());
            terminal.sendUserMessages(coreMessage);
            if (pinEntryResult == BBDeviceController.PinEntryResult.BYPASS) {
                isBypassProcess = true;
            }
            if (msrPin) {
                if (pinEntryResult == BBDeviceController.PinEntryResult.ENTERED) {
                    msrPin = false;
                    for (Map.Entry<String, String> entry : tips.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        terminal.log(LOG +" pin key " + key + " value " + value, LogLevel.LEVEL_FULL);
                    }
                    if (tips.containsKey("epb") && tips.containsKey("ksn")) {
                        ((CoreSaleTrack)coreSale).setEncryptedPinBlock(tips.get("epb"));
                        ((CoreSaleTrack)coreSale).setPinBlockKsn(tips.get("ksn"));
                    }
                    checkUnknownDeviceType();
                    terminal.sendSaleOnline(coreSale);
                } else {
                    terminal.sendDeviceError(CoreDeviceError.PIN_FAILED);
                    coreSale = null;
                    resetCoreTip();
                    setDeviceState(DeviceState.READY);
                }
            }
        }

        @Override
        public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {
            terminal.log(LOG + " onReturnPrintResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult accountSelectionResult, int i) {
            terminal.log(LOG + " onReturnAccountSelectionResult ", LogLevel.LEVEL_INFO);
        }

        // Handles the amount and tip entered on the reader. A positive tip on a sale below
        // tipPreDefinedAmount is matched against the fixed presets; an unmatched tip is added as
        // an amount rounded to 2 places under HALF_EVEN (1.5 becomes 1.50, 1.005 becomes 1.00).
        // Any reply with a tipsAmount key, even zero, restarts the read through onRequestCard with
        // the prompt off.
        @Override
        public void onReturnAmount(Hashtable<String, String> billpay) {
            terminal.log(LOG + " onReturnAmount ", LogLevel.LEVEL_INFO);
            if (billpay != null && enableTips) {
                if (billpay.containsKey("tipsAmount")) {
                    if (Double.valueOf(billpay.get("tipsAmount")) > 0) {
                        BigDecimal tip = CoreUtil.parseStringToBigDecimal(billpay.get("tipsAmount"));

                        // Same threshold as startTransaction: below tipPreDefinedAmount the tip is
                        // looked up among the fixed amounts.
                        TipType tipType = coreSale.getAmount().compareTo(BigDecimal.valueOf(tipPreDefinedAmount)) < 0 ? TipType.FIXED_AMOUNT : TipType.PERCENTAGE;
                        if (tipType == TipType.FIXED_AMOUNT) {
                            for (CoreTip predefinedTip : tipAmountMap.values()){
                                if(predefinedTip.getAmount().compareTo(tip) == 0){
                                    coreSale.setTip(predefinedTip);
                                    break;
                                }
                            }
                        }

                        if(coreSale.getTip() == null) {
                            tip = tip.setScale(2, RoundingMode.HALF_EVEN);
                            coreSale.addTipWithAmount(tip);
                        }
                    }

                    showTipPrompt = false;
                    onRequestCard(coreSale);
                }
            }
        }

        @Override
        public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> terminalSettingStatusHashtable) {
            terminal.log(LOG + " onReturnUpdateAIDResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnUpdateGprsSettingsResult(boolean b, Hashtable<String, BBDeviceController.TerminalSettingStatus> terminalSettingStatusHashtable) {
            terminal.log(LOG + " onReturnUpdateGprsSettingsResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus) {
            terminal.log(LOG + " onReturnUpdateTerminalSettingResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnUpdateWiFiSettingsResult(boolean b, Hashtable<String, BBDeviceController.TerminalSettingStatus> terminalSettingStatusHashtable) {
            terminal.log(LOG + " onReturnUpdateWiFiSettingsResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnReadAIDResult(Hashtable<String, Object> stringObjectHashtable) {
            terminal.log(LOG + " onReturnReadAIDResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnReadGprsSettingsResult(boolean b, Hashtable<String, Object> stringObjectHashtable) {
            terminal.log(LOG + " onReturnReadGprsSettingsResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnReadTerminalSettingResult(Hashtable<String, Object> stringObjectHashtable) {
            terminal.log(LOG + " onReturnReadTerminalSettingResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnReadWiFiSettingsResult(boolean b, Hashtable<String, Object> stringObjectHashtable) {
            terminal.log(LOG + " onReturnReadWiFiSettingsResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnEnableAccountSelectionResult(boolean b) {
            terminal.log(LOG + " onReturnEnableAccountSelectionResult ", LogLevel.LEVEL_INFO);
        }


        // Takes revoked CA keys out of use on the reader. Each reader key whose RID and index
        // match a revoked certificate has its slot overwritten with a fixed placeholder key,
        // keeping the same location and index. Nothing is done when the server lists no revoked
        // certificates.
        @Override
        public void onReturnCAPKList(List<CAPK> list) {
            terminal.log(LOG + " onReturnCAPKList started", LogLevel.LEVEL_INFO);

            ArrayList<CoreCaCertificate> revokedCA = terminal.getSettings().getRevokedCaCertificates();
            if (revokedCA == null || revokedCA.size() == 0) {
                //if we have no revoked keys, then no need to continue
                return;
            }

            for (CAPK capk : list) {
                terminal.log(LOG + " CAPK found " + capk.rid + " index " + capk.index, LogLevel.LEVEL_FULL);
                for (CoreCaCertificate pu : revokedCA) {
                    // getRid holds the RID followed by a two-character index, so "AAAAAAAAAA07"
                    // splits into "AAAAAAAAAA" and "07".
                    String rid = pu.getRid().substring(0, pu.getRid().length() - 2);
                    String index = pu.getRid().substring(pu.getRid().length() - 2, pu.getRid().length());

                    if (capk.rid.equals(rid) && capk.index.equals(index)) {
                        terminal.log(LOG + " Removing CAPK found " + capk.rid + " index " + capk.index, LogLevel.LEVEL_FULL);
                        CAPK newCAPK = new CAPK();
                        newCAPK.location = capk.location;
                        newCAPK.rid = "0000000000";
                        newCAPK.index = capk.index;
                        newCAPK.exponent = "03";
                        newCAPK.size = "0008";
                        newCAPK.modulus = "03";
                        // The checksum is computed from the fields already set, so it must come
                        // after them.
                        newCAPK.checksum = BBPoseDeviceHelper.generateChecksum(newCAPK);
                        bbDeviceController.updateCAPK(newCAPK);
                    }
                }
            }

            terminal.log(LOG + " onReturnCAPKList finished ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnCAPKDetail(CAPK capk) {
            terminal.log(LOG + " onReturnCAPKDetail ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnCAPKLocation(String s) {
            terminal.log(LOG + " onReturnCAPKLocation ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnUpdateCAPKResult(boolean b) {
            terminal.log(LOG + " onReturnUpdateCAPKResult " + String.valueOf(b), LogLevel.LEVEL_FULL);
        }

        @Override
        public void onReturnRemoveCAPKResult(boolean b) {
            terminal.log(LOG + " onReturnRemoveCAPKResult " + String.valueOf(b), LogLevel.LEVEL_FULL);
        }

        @Override
        public void onReturnEmvReportList(Hashtable<String, String> hashtable) {
            terminal.log(LOG + " onReturnEmvReportList ", LogLevel.LEVEL_INFO);
            for (String k : hashtable.keySet()) {
                terminal.log("APPLICATION ID - " + hashtable.get(k), LogLevel.LEVEL_INFO);
            }
        }

        @Override
        public void onReturnEmvReport(String s) {
            terminal.log(LOG + " onReturnEmvReport ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnDisableAccountSelectionResult(boolean b) {
            terminal.log(LOG + " onReturnDisableAccountSelectionResult ", LogLevel.LEVEL_INFO);
        }

        // Once the reader reports the tip prompt as enabled, the step moves from SET_TIP to
        // CONFIRM_TIP, and a later disable result then means the prompt was cancelled.
        @Override
        public void onReturnEnableInputAmountResult(boolean b) {
            terminal.log(LOG + " onReturnEnableInputAmountResult ", LogLevel.LEVEL_INFO);
            if(enableTips){
                if(currentStep == Step.SET_TIP){
                    currentStep = Step.CONFIRM_TIP;
                }
            }
        }

        // Finishes a disabled tip prompt. Still at SET_TIP, the read continues without the prompt;
        // at CONFIRM_TIP, set by cancelTransaction or the enable result, TRANSACTION_CANCELLED is
        // reported and the tip cleared.
        @Override
        public void onReturnDisableInputAmountResult(boolean b) {
            terminal.log(LOG + " onReturnDisableInputAmountResult ", LogLevel.LEVEL_INFO);
            if(enableTips && b){
                if(currentStep == Step.SET_TIP){
                    showTipPrompt = false;
                    startTransaction();
                }else if(currentStep == Step.CONFIRM_TIP){
                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                    currentStep = Step.UNKKNOWN_STEP;
                    setDeviceState(DeviceState.READY);
                    resetCoreTip();
                }
            }
        }

        @Override
        public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult phoneEntryResult, String s) {
            terminal.log(LOG + " onReturnPhoneNumber ", LogLevel.LEVEL_INFO);
        }

        // Builds a secure-card token from an inserted card's EMV data. The TLV gets 9f06 from 4f
        // when missing, DF78 from the first 14 characters of pinKsn, a fixed 9F42 and an empty
        // 5F20 when absent, and DF79 as the hex of an ASCII version string. It is wrapped in a
        // CoreTokenMethod and the card returned with ICC entry mode. An empty TLV reports
        // UNSUPPORTED_CARD_TYPE.
        @Override
        public void onReturnEmvCardDataResult(boolean b, String tlv) {
            terminal.log(LOG + " onReturnEmvCardDataResult ", LogLevel.LEVEL_INFO);
            if(!secureCardRequested){
                return;
            }

            CoreEmvSecureCard coreEmvSecureCard = new CoreEmvSecureCard();
            Hashtable<String, String> decodeData = BBDeviceController.decodeTlv(tlv);
            if(decodeData == null || decodeData.size() == 0){
                terminal.sendDeviceError(CoreDeviceError.UNSUPPORTED_CARD_TYPE);
                return;
            }
            Iterator it = decodeData.entrySet().iterator();

            terminal.log(LOG + " TLV string is : " + tlv, LogLevel.LEVEL_FULL);
            coreSecureCard.setCoreCardEntryMode(CoreCardEntryMode.SWIPED);
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                String key = (String) pair.getKey();
                String value = (String) pair.getValue();

                switch (key){
                    case "batchKsn":
                        coreEmvSecureCard.setKsn(value);
                        break;
                    case "4f":
                        terminal.log("CARD AID: " + value, LogLevel.LEVEL_FULL);
                        if (!decodeData.containsKey("9f06"))
                            tlv = BBPoseDeviceHelper.appendTLV(tlv, "9f06", value);
                        break;
                }
            }

            String pinKsn = deviceInfo.get("pinKsn");
            if(pinKsn != null && !pinKsn.isEmpty()){
                tlv = BBPoseDeviceHelper.appendTLV(tlv, "DF78", deviceInfo.get("pinKsn").substring(0, 14));
            }

            if (!tlv.contains("9F42")) {
                tlv = BBPoseDeviceHelper.appendTLV(tlv, "9F42", "0840");
            }

            if (!tlv.contains("5F20")) {
                tlv = BBPoseDeviceHelper.appendTLV(tlv, "5F20", "");
            }

            // secureCardRequested is always true here because of the early return, so the device
            // type comes from coreSecureCard.
            String deviceType = secureCardRequested ? coreSecureCard.getDeviceType() : coreSale.getDeviceType();
            boolean isWalker = deviceType.equals("WALKER_C2X");
            String version = "3.0";
            String walkerVersion = "1.1";
            if (tapCard) {
                coreSale.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
                tlv = BBPoseDeviceHelper.appendTLV(tlv, "DF79", CoreUtil.convertAsciiToHex(isWalker ? walkerVersion : CoreUtil.getVersionBasedOnBrand(coreSale.getCardType())).toUpperCase());
            }else{
                tlv = BBPoseDeviceHelper.appendTLV(tlv, "DF79", CoreUtil.convertAsciiToHex(isWalker ? walkerVersion : version).toUpperCase());
            }
            coreEmvSecureCard.setTlvString(tlv);

            CoreTokenMethod coreTokenMethod = new CoreTokenMethod(coreEmvSecureCard);
            coreSecureCard.setCoreTokenMethod(coreTokenMethod);
            coreSecureCard.setCoreCardEntryMode(CoreCardEntryMode.ICC);
            terminal.onCompleteReadSecureCard(coreSecureCard);
        }

        // Returns the secure card unchanged when the reader reports a card number.
        @Override
        public void onReturnEmvCardNumber(boolean b, String s) {
            terminal.log(LOG + " onReturnEmvCardNumber ", LogLevel.LEVEL_INFO);
            terminal.onCompleteReadSecureCard(coreSecureCard);
        }

        @Override
        public void onReturnEncryptPinResult(boolean b, Hashtable<String, String> hashtable) {
            terminal.log(LOG + " onReturnEncryptPinResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnEncryptDataResult(boolean b, Hashtable<String, String> hashtable) {
            terminal.log(LOG + " onReturnEncryptDataResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnInjectSessionKeyResult(boolean b, Hashtable<String, String> hashtable) {
            terminal.log(LOG + " onReturnInjectSessionKeyResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {
            terminal.log(LOG + " onReturnPowerOnIccResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnPowerOffIccResult(boolean b) {
            terminal.log(LOG + " onReturnPowerOffIccResult ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onReturnApduResult(boolean b, Hashtable<String, Object> hashtable) {
            terminal.log(LOG + " onReturnApduResult ", LogLevel.LEVEL_INFO);
        }

        // Records the step for cancelTransaction and asks the caller to choose among the card's
        // applications; the choice comes back through onSelectApplicationCompleted.
        @Override
        public void onRequestSelectApplication(ArrayList<String> applications) {
            currentStep = Step.SELECT_APPLICATION;
            terminal.log(LOG + " onRequestSelectApplication ", LogLevel.LEVEL_INFO);
            if (coreSale != null || coreSecureCard != null) {
                terminal.sendSelectApplicationRequired(applications);
            }
        }

        // Answers the reader's amount request with the total from CoreUtil.addUpAllAmounts, a
        // second amount of "0", the terminal currency code and its display characters, as a goods
        // transaction.
        @Override
        public void onRequestSetAmount() {
            currentStep = Step.SET_AMOUNT;
            terminal.log(LOG + " onRequestSetAmount ", LogLevel.LEVEL_INFO);
            if (coreSale != null) {
                String amount = CoreUtil.addUpAllAmounts(coreSale, terminal.getCurrency());
                BBDeviceController.CurrencyCharacter[] currencyCharacters = BBPoseDeviceHelper.getCurrencyCharacters(terminal.getCurrency());
                bbDeviceController.setAmount(amount, "0", terminal.getCurrency().getCurrencyCode(), BBDeviceController.TransactionType.GOODS, currencyCharacters);
            }
        }

        // Records the step and chipAndPin, then prompts the cardholder, who enters the PIN on the
        // reader.
        @Override
        public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
            currentStep = Step.PIN_ENTRY;
            terminal.log(LOG + " onRequestPinEntry ", LogLevel.LEVEL_INFO);
            chipAndPin = true;
            terminal.sendUserMessages(CoreMessage.ENTER_PIN);
        }

        @Override
        public void onReturnSetPinPadButtonsResult(boolean b) {
            terminal.log(LOG + " onReturnSetPinPadButtonsResult: " + b, LogLevel.LEVEL_INFO);
        }

        // Builds the online request from the reader's EMV data. The decoded TLV supplies PIN
        // block, KSNs and encrypted data to a CoreSaleEmv, plus the CVM and entry mode. Tags are
        // appended: 9f06 from 4f, DF78 from pinKsn, a fixed 9F42 and an empty 5F20 when absent,
        // DF79 as a version, and CE for a single-tap retry. The sale then goes online or to
        // signature. Cancelled or sale-less requests get a null result.
        @Override
        public void onRequestOnlineProcess(String tlv) {
            currentStep = Step.ONLINE_PROCESS;
            if(coreSale == null || isTransactionCancelled){
                if(isTransactionCancelled) {
                    setDeviceState(DeviceState.READY);
                }
                bbDeviceController.sendOnlineProcessResult(null);
                return;
            }

            terminal.log(LOG + " onRequestOnlineProcess ", LogLevel.LEVEL_INFO);
            Hashtable<String, String> decodeData = BBDeviceController.decodeTlv(tlv);
            // pinentry becomes 1 whenever tag 9f34 is present, and pinByPass is set when its first
            // byte is 03, 5E or 1E.
            int pinentry = 0;
            boolean pinByPass = false;
            boolean quickChip = false;
            Iterator it = decodeData.entrySet().iterator();
            terminal.log(LOG + " TLV string is : " + tlv, LogLevel.LEVEL_FULL);
            coreSale = CoreUtil.retrieveEmvFromCoreSale(coreSale);
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                String key = (String) pair.getKey();
                String value = (String) pair.getValue();
                switch (key) {
                    case "99":
                        terminal.log("99 value : " + value, LogLevel.LEVEL_FULL);
                        ((CoreSaleEmv)coreSale).setEncryptedPinBlock(value);
                        break;
                    case "C1":
                        terminal.log("C1 value : " + value, LogLevel.LEVEL_FULL);
                        ((CoreSaleEmv)coreSale).setPinBlockKsn(value);
                        break;
                    case "C2":
                        terminal.log("C2 value : " + value, LogLevel.LEVEL_FULL);
                        ((CoreSaleEmv)coreSale).setEncryptedC2(value);
                        break;
                    case "4f":
                        terminal.log("CARD AID: " + value, LogLevel.LEVEL_FULL);
                        if (!decodeData.containsKey("9f06"))
                            tlv = BBPoseDeviceHelper.appendTLV(tlv, "9f06", value);
                        break;
                    case "9f34":
                        // CVM results that involve a signature
                        if (value.substring(0, 2).equals("03") || value.substring(0, 2).equals("5E") || value.substring(0, 2).equals("1E"))
                            pinByPass = true;
                        // This runs for any 9f34 value, because the if above governs only the
                        // pinByPass line.
                        pinentry = 1;
                        break;
                    // A 9f39 value of 91 sets contactless MSR on the sale, and 91 or 07 sets
                    // tapCard for the DF79 choice below.
                    case "9f39":
                        terminal.log("9F39 value : " + value, LogLevel.LEVEL_FULL);
                        if (value.equalsIgnoreCase("91")){
                            coreSale.setContactlessMsr(true);
                        }
                        tapCard = value.equalsIgnoreCase("91") || value.equalsIgnoreCase("07");
                        break;
                    case "DF8362":
                        terminal.log("Quick chip : " + value, LogLevel.LEVEL_FULL);
                        quickChip = value.equals("01");
                        break;
                    case "onlineMessageKsn":
                        ((CoreSaleEmv)coreSale).setKsn(value);
                    default:
                        break;
                }
            }

            String pinKsn = deviceInfo.get("pinKsn");
            if(pinKsn != null && !pinKsn.isEmpty()){
                // Only the first 14 characters of pinKsn are sent, so the value must hold at least
                // 14.
                tlv = BBPoseDeviceHelper.appendTLV(tlv, "DF78", deviceInfo.get("pinKsn").substring(0, 14));
            }

            if (!decodeData.containsKey("9F42")) {
                tlv = BBPoseDeviceHelper.appendTLV(tlv, "9F42", "0840");
            }

            if (!decodeData.containsKey("5F20")) {
                tlv = BBPoseDeviceHelper.appendTLV(tlv, "5F20", "");
            }

            // Except for one device type, a serial is required: the reader's serial is used when
            // known, and a missing serial on the default type cancels the read with a null result
            // and TRANSACTION_CANCELLED.
            if (!coreSale.getDeviceType().equals("NOMAD")) {
                if (deviceInfo.get("serialNumber") != null && !deviceInfo.get("serialNumber").isEmpty()) {
                    coreSale.setSerial(deviceInfo.get("serialNumber"));
                }else if(coreSale.getDeviceType().equals("WISEPAD")) {
                    terminal.log(LOG + " cancelTransaction() - WISEPAD NOT RETURNING SERIAL NUMBER", LogLevel.LEVEL_INFO);
                    bbDeviceController.sendOnlineProcessResult(null);
                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                    setDeviceState(DeviceState.READY);
                    return;
                }
                checkUnknownDeviceType();
            }

            boolean isWalker = coreSale.getDeviceType().equals("WALKER_C2X");
            String version = "3.0";
            String walkerVersion = "1.1";
            // Contactless reads that are not quick chip are marked TAP and send "1.0"; the others
            // send "3.0", and one device type uses "1.1" in both cases. The value is the hex of
            // the ASCII text, so "3.0" becomes "332E30", upper-cased only in the second branch.
            if(tapCard && !quickChip) {
                coreSale.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
                tlv = BBPoseDeviceHelper.appendTLV(tlv, "DF79", CoreUtil.convertAsciiToHex(isWalker ? walkerVersion : "1.0"));
            }else {
                tlv = BBPoseDeviceHelper.appendTLV(tlv, "DF79", CoreUtil.convertAsciiToHex(isWalker ? walkerVersion : version).toUpperCase());
            }
            if (singleTapRetry) {
                tlv = BBPoseDeviceHelper.appendTLV(tlv, "CE", "01");
            }

            ((CoreSaleEmv)coreSale).setTlvString(tlv);
            // Both online branches need pinentry != 0 and no pinByPass, so the sale goes online
            // exactly when 9f34 was present without one of the signature codes; otherwise a
            // signature is requested.
            if (chipAndPin && !pinByPass && !isBypassProcess && pinentry != 0) {
                terminal.sendSaleOnline(coreSale);
            } else if (!pinByPass && pinentry != 0) {
                terminal.sendSaleOnline(coreSale);
            } else {
                terminal.sendSignatureRequired(coreSale);
            }
        }

        // Prepares a delayed-auth sale: the amount is set to zero and the caller is asked for it,
        // and the answer comes back through submitAmount.
        private void doDelayedAuth(boolean signatureRequired) {
            coreSale.setSignatureRequired(signatureRequired);
            coreSale.setDelayedAuthEnabled(true);
            coreSale.setAmount(BigDecimal.valueOf(0L));
            terminal.sendOnRequestAmount(coreSale);
        }

        // Confirms a cancelCheckCard. The sale is reported cancelled only if it was still marked
        // running, and if stop() is in progress the deferred release happens here.
        @Override
        public void onReturnCancelCheckCardResult(boolean b) {
            terminal.log(LOG + " onReturnCancelCheckCardResult " + b, LogLevel.LEVEL_INFO);
            isTransactionCancelled = true;
            resetCoreTip();
            if (b && inTxn) {
                terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                setDeviceState(DeviceState.READY);
            }
            if(isStopping.get()) {
                releaseBBPOSResources();
                isStopping.set(false);
            }


        }

        // Completes a connection or answers deviceInfo(), keeping NFC support as reported or as
        // "NA". A user request just gets the info back. Otherwise empty info fails the connection
        // and calls stop(), while good info asks for the CA key list (checked in onReturnCAPKList)
        // and reports the device as connected.
        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> bBDeviceInfo) {
            terminal.log(LOG + " onReturnDeviceInfo", LogLevel.LEVEL_INFO);

            deviceInfo = BBPoseDeviceHelper.parseDeviceMap(bBDeviceInfo, connectionType, bluetoothDeviceAddress, bluetoothDeviceName);
            if (bBDeviceInfo.get("isSupportedNfc") != null && !bBDeviceInfo.get("isSupportedNfc").isEmpty()) {
                terminal.log(LOG +"isSupportedNfc is" + bBDeviceInfo.get("isSupportedNfc"), LogLevel.LEVEL_INFO);
                isSupportedNfc = bBDeviceInfo.get("isSupportedNfc");
            } else {
                terminal.log(LOG +" isSupportedNfc was not returned in the device info", LogLevel.LEVEL_ERROR);
                isSupportedNfc = "NA";
            }
            if (deviceInfoCalledByUser.get()) {
                terminal.sendDeviceInfo(deviceInfo);
            } else if(deviceInfo == null || deviceInfo.isEmpty()) {
                terminal.sendConnectionError(CoreDeviceError.EMPTY_DEVICE_INFO);
                stop();
            } else {
                if(bbDeviceController != null) {
                    bbDeviceController.getCAPKList();
                }
                sendDeviceConnected();
            }
            deviceInfoCalledByUser.set(false);
        }

        // Ends a transaction from the reader's final result. Cancelled and secure-card reads only
        // update state, a pending NO_EMV_APPS restart starts a new read after 3500 ms, and a card
        // removed during online processing is left to a pending reversal. Otherwise APPROVED
        // finishes with the host response, an offline DECLINED goes online as OFFLINE_DECLINE,
        // other declines finish with the host response or report an error, and any other result is
        // an error.
        @Override
        public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
            terminal.log(LOG + " onReturnTransactionResult " + transactionResult.toString(), LogLevel.LEVEL_INFO);
            if(coreSale != null && coreSale.getTip() != null ) {
                currentStep = Step.UNKKNOWN_STEP;
            }
            resetCoreTip();
            if (isTransactionCancelled || secureCardRequested) {
                if(isTransactionCancelled) {
                    setDeviceState(DeviceState.READY);
                }
                return;
            }
            if(restartTransactionAfterIsFinished) {
                restartTransactionAfterIsFinished = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startTransaction();
                    }
                }, 3500);
                return;
            }
            // With a reversal pending, onReversalCompleted finishes the sale, so this result is
            // dropped.
            if(transactionResult == BBDeviceController.TransactionResult.ICC_CARD_REMOVED && currentStep == Step.ONLINE_PROCESS){
                if(reversal != null){
                    return;
                }
            }
            if (inTxn) {
                inTxn = false;
                if (transactionResult.equals(BBDeviceController.TransactionResult.APPROVED)) {
                    FinishTransaction(saleResponse);
                } else if (transactionResult.equals(BBDeviceController.TransactionResult.DECLINED) ||
                           transactionResult.equals(BBDeviceController.TransactionResult.TERMINATED) ||
                           transactionResult.equals(BBDeviceController.TransactionResult.SELECT_APP_FAIL)) {
                    //offline decline, send the sale online
                    if (coreSale != null && saleResponse == null && offlineDecline && transactionResult.equals(BBDeviceController.TransactionResult.DECLINED)) {
                        offlineDecline = false;
                        terminal.log(LOG + " OFFLINE TRANSACTION ", LogLevel.LEVEL_INFO);
                        coreSale.setTransactionType(TransactionType.OFFLINE_DECLINE);
                        checkUnknownDeviceType();
                        terminal.sendSaleOnline(coreSale);
                    }
                    //declined reversal // terminating a txn etc
                    else if (reversal == null) {
                        if (saleResponse != null) {
                            FinishTransaction(saleResponse);
                        } else {
                            transactionsResultError(transactionResult);
                        }
                    }
                } else {
                    transactionsResultError(transactionResult);
                }
            }
        }

        // Routes the first card detection. An inserted chip starts EMV (or reads EMV card data for
        // a secure card) unless the sale is swipe-only. Manual entry builds a keyed sale, a
        // detected tap starts contactless EMV, and a non-chip card restarts as fallback when
        // allowed. Bad swipes count attempts, and the remaining results with track data become a
        // swipe sale or a swiped secure card.
        @Override
        public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> cardDetails) {
            terminal.log(LOG + " onReturnCheckCardResult", LogLevel.LEVEL_INFO);
            tapCard = false;
            if (checkCardResult == BBDeviceController.CheckCardResult.INSERTED_CARD) {
                if(secureCardRequested){
                    bbDeviceController.getEmvCardData();
                    return;
                }
                if (!msrOnly) {
                    chipAndPin = false;
                    startEMV(BBDeviceController.CheckCardMode.INSERT);
                }
            } else if (checkCardResult == BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY) {
                coreSale = CoreUtil.retrieveKeyedFromCoreSale(coreSale);
                // The first four characters are read as YYMM and stored as MMYY.
                String expiryTemp = cardDetails.get("expiryDate");
                expiryTemp = expiryTemp.substring(0, 4);
                String expiryMonth = expiryTemp.substring(2, 4);
                String expiryYear = expiryTemp.substring(0, 2);

                ((CoreSaleKeyed)coreSale).setExpiryDate(expiryMonth + expiryYear);
                ((CoreSaleKeyed)coreSale).setEncryptedData(cardDetails.get("encPAN"));
                ((CoreSaleKeyed)coreSale).setKsn(cardDetails.get("ksn"));
                coreSale.setMaskedPAN(cardDetails.get("maskedPAN"));
                coreSale.setSerial(deviceInfo.get("serialNumber"));
                checkUnknownDeviceType();
                terminal.sendSaleOnline(coreSale);
            } else if (checkCardResult == BBDeviceController.CheckCardResult.TAP_CARD_DETECTED) {
                tapCard = true;
                startEMV(BBDeviceController.CheckCardMode.TAP);
            } else if (checkCardResult == BBDeviceController.CheckCardResult.NOT_ICC) {
                // A missing allowMsrFallback feature counts as allowed; a disallowed fallback
                // cancels the card check instead.
                if ((terminal.getSettings().getFeatures().get("allowMsrFallback") == null) ||
                        (Boolean) terminal.getSettings().getFeatures().get("allowMsrFallback")) {
                    terminal.sendUserMessages(CoreMessage.NOT_ICC_CARD);
                    isFallback = true;
                    showTipPrompt = false;
                    restartTransaction();
                } else {
                    terminal.sendUserMessages(CoreMessage.CARD_ERROR);
                    bbDeviceController.cancelCheckCard();
                    isCancelCheckCardCalled.set(true);
                }
            }  else if (checkCardResult == BBDeviceController.CheckCardResult.BAD_SWIPE) {
                countSwipeAttempts();
            } else if (cardDetails != null) {
                if (cardDetails.get("track2Length") != null && !cardDetails.get("track2Length").isEmpty()) {
                    if (coreSale != null) {
                        // A track 2 length above 10 counts as a readable swipe; a shorter one
                        // counts as a failed attempt.
                        if (Integer.parseInt(cardDetails.get("track2Length")) > 10) {
                            coreSale = CoreUtil.retrieveTrackFromCoreSale(coreSale);
                            String serviceCode = cardDetails.get("serviceCode");
                            // A service code starting with 2 or 6 means a chip card, so the swipe
                            // is refused and the read restarted unless fallback, swipe-only mode
                            // or the USE_MAG_STRIPE pass (useMagStripe == 2) applies. Example:
                            // "201" is refused on a first swipe.
                            if (serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6') {
                                if (!isFallback && !msrOnly && !(useMagStripe == 2)) {
                                    terminal.sendUserMessages(CoreMessage.CARD_REQUIRES_CHIP_READ);
                                    restartTransaction();
                                    return;
                                }
                            }
                            // Swipe-only sales are never flagged as fallback.
                            coreSale.setFallback(msrOnly ? false : isFallback);
                            terminal.log(LOG + " cardDetails is not empty", LogLevel.LEVEL_INFO);
                            terminal.sendUserMessages(CoreMessage.CARD_SWIPE_DETECTED);
                            ((CoreSaleTrack)coreSale).setKsn(cardDetails.get("ksn").toUpperCase());
                            coreSale.setCardHolderName(cardDetails.get("cardholderName"));
                            ((CoreSaleTrack)coreSale).setEncryptedTrackData(cardDetails.get("encTrack2").toUpperCase());

                            // Except for one device type, a serial is required: the card read's
                            // serial first, then the reader's; the default type with neither
                            // cancels the sale.
                            if (!coreSale.getDeviceType().equals("NOMAD")) {
                                if (cardDetails.get("serialNumber") != null && !cardDetails.get("serialNumber").isEmpty()) {
                                    coreSale.setSerial(cardDetails.get("serialNumber"));
                                } else if (deviceInfo.get("serialNumber") != null && !deviceInfo.get("serialNumber").isEmpty()) {
                                    coreSale.setSerial(deviceInfo.get("serialNumber"));
                                }else if(coreSale.getDeviceType().equals("WISEPAD")) {
                                    terminal.log(LOG + " cancelTransaction() - WISEPAD NOT RETURNING SERIAL NUMBER", LogLevel.LEVEL_INFO);
                                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                                    inTxn = false;
                                    coreSale = null;
                                    resetCoreTip();
                                    setDeviceState(DeviceState.READY);
                                    return;
                                }
                            }
                            // Three listed card types need a PIN on the reader for a swipe, and
                            // onReturnPinEntryResult sends the sale; the others go to signature,
                            // or to the delayed-auth amount request.
                            if (("LINX").equals(coreSale.getCardType()) || ("NCB DEBIT").equals(coreSale.getCardType()) || ("JETS DEBIT").equals(coreSale.getCardType())) {
                                msrPin = true;
                                Hashtable<String, Object> ht2 = new Hashtable<>();
                                bbDeviceController.startPinEntry(ht2);
                            } else {
                                if(isDelayedAuthEnabled()){
                                    doDelayedAuth(true);
                                }
                                else {
                                    terminal.sendSignatureRequired(coreSale);
                                }
                            }
                        } else {
                            countSwipeAttempts();
                        }
                    } else if(secureCardRequested && coreSecureCard != null) {
                        if (cardDetails.get("track2Length") != null && !cardDetails.get("track2Length").isEmpty()) {
                            if (Integer.parseInt(cardDetails.get("track2Length")) > 10) {
                                String serviceCode = cardDetails.get("serviceCode");
                                if (serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6') {
                                    if (!isFallback && !msrOnly && !(useMagStripe == 2)) {
                                        terminal.sendUserMessages(CoreMessage.CARD_REQUIRES_CHIP_READ);
                                        restartTransaction();
                                        return;
                                    }
                                }
                                terminal.sendUserMessages(CoreMessage.CARD_SWIPE_DETECTED);
                                CoreTrackSecureCard trackSecureCard = new CoreTrackSecureCard();
                                trackSecureCard.setKsn(cardDetails.get("ksn").toUpperCase());
                                trackSecureCard.setCardHolderName(cardDetails.get("cardholderName"));
                                trackSecureCard.setEncryptedTrackData(cardDetails.get("encTrack2").toUpperCase());

                                CoreTokenMethod coreTokenMethod = new CoreTokenMethod(trackSecureCard);
                                coreSecureCard.setCoreTokenMethod(coreTokenMethod);

                                coreSecureCard.setCoreCardEntryMode(CoreCardEntryMode.SWIPED);
                                terminal.onCompleteReadSecureCard(coreSecureCard);
                            } else {
                                countSwipeAttempts();
                            }
                        } else {
                            countSwipeAttempts();
                        }
                    }else{
                        countSwipeAttempts();
                    }
                }
                else {
                    countSwipeAttempts();
                }
            } else {
                countSwipeAttempts();
            }
        }

        // Records the step and shows the matching prompt 100 ms later. If the sale was cancelled
        // or there is nothing to read, inTxn is forced true so that cancelTransaction takes its
        // step-based branch and sends cancelCheckCard.
        @Override
        public void onWaitingForCard(final BBDeviceController.CheckCardMode checkCardMode) {
            currentStep = Step.WAITING_FOR_CARD;
            terminal.log(LOG + " onWaitingForCard checkCardMode mode is: " + checkCardMode.toString(), LogLevel.LEVEL_INFO);
            if (isTransactionCancelled || (coreSale == null && !secureCardRequested)) {
                terminal.log(LOG + " onWaitingForCard transaction was cancelled, ignoring this action", LogLevel.LEVEL_INFO);
                inTxn = true;
                cancelTransaction();
                return;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (checkCardMode) {
                        case INSERT:
                            terminal.sendUserMessages(CoreMessage.CARD_INSERT);
                            break;
                        case SWIPE:
                            terminal.sendUserMessages(CoreMessage.CARD_SWIPE);
                            break;
                        case TAP:
                            terminal.sendUserMessages(CoreMessage.CARD_TAP);
                            break;
                        case INSERT_OR_TAP:
                            terminal.sendUserMessages(CoreMessage.CARD_INSERT_OR_TAP);
                            break;
                        case SWIPE_OR_INSERT:
                            terminal.sendUserMessages(CoreMessage.CARD_INSERT_SWIPE);
                            break;
                        case SWIPE_OR_TAP:
                            terminal.sendUserMessages(CoreMessage.CARD_SWIPE_OR_TAP);
                            break;
                        case SWIPE_OR_INSERT_OR_TAP:
                            terminal.sendUserMessages(CoreMessage.INSERT_OR_SWIPE_OR_TAP_CARD);
                            break;
                        default:
                            terminal.sendUserMessages(CoreMessage.CARD_INSERT_SWIPE);
                            break;

                    }
                }
            }, 100);
        }

        @Override
        public void onWaitingReprintOrPrintNext() {
            terminal.log(LOG + " onWaitingReprintOrPrintNext ", LogLevel.LEVEL_INFO);
        }

        // Keeps the first device for each name, compared ignoring case, and only names that start
        // with an entry of BBPoseDeviceHelper.DEVICE_NAMES; canAdd is true when that name is
        // already kept. The result is a new list, which the caller assigns to foundDevices.
        private CopyOnWriteArrayList<BluetoothDevice> removeDuplicates(){
            List <BluetoothDevice> finalBTList = new ArrayList<>();
            for (BluetoothDevice dev : foundDevices) {
                boolean canAdd = false;
                for (BluetoothDevice bluetoothDev : finalBTList) {
                    if (bluetoothDev.getName().equalsIgnoreCase(dev.getName())) {
                        canAdd = true;
                        break;
                    }
                }
                if (!canAdd) {
                    for (String bbposOrWalkerDeviceName : BBPoseDeviceHelper.DEVICE_NAMES) {
                        if (dev.getName().startsWith(bbposOrWalkerDeviceName)) {
                            finalBTList.add(dev);
                        }
                    }
                }
            }

            return new CopyOnWriteArrayList<>(finalBTList);
        }

        // Merges scan results from the controller and leScanCallback under scanLock. With a stored
        // address, a matching device is connected at once, and the list is offered 5000 ms later
        // only if none matched; without one, the list is offered right away. Nothing is offered
        // once connected, without a controller or with no devices.
        @Override
        public void onBTReturnScanResults(List<BluetoothDevice> list) {
            scanLock.lock();
            try {
                terminal.log(LOG + " onReturnScanResults ", LogLevel.LEVEL_INFO);

                if (list == null || foundDevices == null) {
                    return;
                }
                // A repeat of the list already offered is ignored.
                if (!list.isEmpty() && list.equals(bluetoothDevicesRequired)) {
                    return;
                }

                foundDevices.addAll(list);
                foundDevices = removeDuplicates();
                ArrayList<Object> listOfNames = new ArrayList<>();

                for (BluetoothDevice device : foundDevices) {
                    listOfNames.add(device);
                    terminal.log("Sending BT DEVICE " + device.getName() + " address " + device.getAddress(), LogLevel.LEVEL_INFO);
                }


                if (bbDeviceController != null && !connected.get()) {
                    if (foundDevices.size() == 0) {
                        return;
                    }
                    if (bluetoothDeviceAddress != null) {
                        terminal.log(LOG + " bluetoothDeviceAddress address stored " + bluetoothDeviceAddress, LogLevel.LEVEL_INFO);
                        // Reset for each batch, so the delayed offer reflects whether the latest
                        // results held the stored device.
                        foundBluetoothDeviceByName = false;
                        for (BluetoothDevice device : foundDevices) {
                            if (device.getAddress().equals(bluetoothDeviceAddress)) {
                                terminal.log(LOG + " connecting automatically to the address  " + device.getName(), LogLevel.LEVEL_INFO);
                                foundBluetoothDeviceByName = true;
                                bluetoothDeviceAddress = device.getAddress();
                                bluetoothDeviceName = device.getName();
                                BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
                                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                                connectBTWithLock(device);
                                break;
                            }
                        }
                        sendBluetoothListIfNotConnected(listOfNames);
                    } else {
                        bluetoothDevicesRequired = foundDevices;
                        terminal.sendSelectBluetoothRequired(listOfNames);
                    }
                }
            } finally {
                scanLock.unlock();
            }
        }

        // The scan timed out: both scans stop and the device is reported DISCONNECTED.
        @Override
        public void onBTScanTimeout() {
            terminal.log(LOG + " onScanTimeout ", LogLevel.LEVEL_INFO);
            hasScanStarted.set(false);
            BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            terminal.sendUserMessages(CoreMessage.SCAN_STOPPED);
            setDeviceState(DeviceState.DISCONNECTED);
        }

        @Override
        public void onBTScanStopped() {
            terminal.log(LOG + " onScanStopped ", LogLevel.LEVEL_INFO);
            hasScanStarted.set(false);
            BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            terminal.sendUserMessages(CoreMessage.SCAN_STOPPED);
            setDeviceState(DeviceState.DISCONNECTED);
        }

        // The Bluetooth link is up. Device info is requested 1000 ms later, and onReturnDeviceInfo
        // completes the connection; deviceInfoCalledByUser is cleared so that answer takes the
        // connect path.
        @Override
        public void onBTConnected(BluetoothDevice bluetoothDevice) {
            terminal.log(LOG + " onConnected ", LogLevel.LEVEL_INFO);
            hasScanStarted.set(false);
            connected.set(true);
            if (bbDeviceController != null) {
                terminal.log(LOG + " calling  getDeviceInfo", LogLevel.LEVEL_INFO);
                deviceInfoCalledByUser.set(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(bbDeviceController != null) {
                            bbDeviceController.getDeviceInfo();
                        }
                    }
                }, 1000);
            }
        }

        // The link was lost. A running read is cancelled and the caller told only when the reader
        // had been connected; the stop and scan flags are cleared either way.
        @Override
        public void onBTDisconnected() {
            terminal.log(LOG + " onDisconnected ", LogLevel.LEVEL_INFO);

            deviceInfo = null;
            setDeviceState(DeviceState.DISCONNECTED);
            if (connected.get()) {
                connected.set(false);
                cancelTransaction();
                terminal.sendDeviceDisconnected(DeviceEnum.BBPOSDEVICE);
            }
            isStopping.set(false);
            hasScanStarted.set(false);
        }

        @Override
        public void onUsbConnected() {
            terminal.log(LOG + " onUsbConnected ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onUsbDisconnected() {
            terminal.log(LOG + " onUsbDisconnected ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onSerialConnected() {
            terminal.log(LOG + " onSerialConnected ", LogLevel.LEVEL_INFO);
        }

        @Override
        public void onSerialDisconnected() {
            terminal.log(LOG + " onSerialDisconnected ", LogLevel.LEVEL_INFO);
        }

    };

    /**
     * Base type for the listener field; it adds nothing to the library interface.
     */
    abstract class BBPosDeviceListener implements BBDeviceController.BBDeviceControllerListener {
    }


    /**
     * Serialises onBTReturnScanResults, which both the controller and leScanCallback call.
     */
    private ReentrantLock scanLock = new ReentrantLock();
    /**
     * Serialises connect attempts, so connectBT is not started twice at once.
     */
    private ReentrantLock connectLock = new ReentrantLock();
    /**
     * True from scan start until timeout, stop, connect or failure; releaseBBPOSResources stops
     * the scans only while it is set.
     */
    private AtomicBoolean hasScanStarted = new AtomicBoolean(false);
    private AtomicBoolean isOnSelectedBTCompletedCalled = new AtomicBoolean(false);
    /**
     * Platform LE scan hook: named devices with an accepted prefix are added once per name to
     * foundLEDevices, and the whole list is passed to onBTReturnScanResults.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceName = device.getName();
            if (isStopping.get() || deviceName == null) {
                return;
            }
            if (checkIfExists(device) || !checkDeviceNamePrefix(deviceName)) {
                return;
            }
            terminal.log("BT DEVICE NAME " + deviceName, LogLevel.LEVEL_INFO);
            foundLEDevices.add(device);
            bbDeviceControllerListener.onBTReturnScanResults(foundLEDevices);
        }
    };




    /**
     * Reader step as last reported by the callbacks; cancelTransaction uses it to pick which
     * cancel command to send.
     */
    private enum Step{
        UNKKNOWN_STEP, WAITING_FOR_CARD, SELECT_APPLICATION, SET_AMOUNT, SET_TIP, CONFIRM_TIP, ONLINE_PROCESS, PIN_ENTRY
    }

    private Step currentStep;

    /**
     * Tip presets keyed 1 to 3; sortTipsByValue replaces them with maps that iterate from smallest
     * to largest.
     */
    private Map<Integer, CoreTip> tipPercentageMap = new HashMap<>();
    private Map<Integer, CoreTip> tipAmountMap = new HashMap<>();

    public BBPosDevice(Context context) {
        super(context);
    }

    /**
     * Compares names ignoring case, so two devices with the same name count as one.
     */
    private boolean checkIfExists(BluetoothDevice device) {
        for (BluetoothDevice bt : foundLEDevices) {
            if (device.getName().equalsIgnoreCase(bt.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name is upper-cased first, so "m123" matches the "M" prefix.
     */
    private boolean checkDeviceNamePrefix(String deviceName) {
        for (String prefix : BBPOS_PREFIXES) {
            if (deviceName.toUpperCase().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches an audio auto-config string on a background thread, using the phone maker, model and
     * library API version. onPostExecute runs on the main thread: a usable string is applied,
     * saved to settings.txt and followed by a device-info request; an empty string or "Error
     * occured" starts the reader's own auto-config instead, which reports back in
     * onAudioAutoConfigCompleted.
     */
    private class AsyncCallWS extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... voids) {
            terminal.log(LOG + " running AsyncCallWS ", LogLevel.LEVEL_INFO);
            webAutoConfigString = WebService.invokeGetAutoConfigString(Build.MANUFACTURER.toUpperCase(Locale.US), Build.MODEL.toUpperCase(Locale.US), BBDeviceController.getApiVersion(), "getAutoConfigString");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            terminal.log(LOG + " finished AsyncCallWS ", LogLevel.LEVEL_INFO);
            if (!webAutoConfigString.equalsIgnoreCase("Error occured") && !webAutoConfigString.equalsIgnoreCase(""))
            {
                bbDeviceController.setAudioAutoConfig(webAutoConfigString);
                try {
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.elvevo.core/";
                    File f = new File(path);
                    if (!f.isDirectory()) {
                        f.mkdirs();
                    }
                    FileOutputStream fOut = new FileOutputStream(path + "settings.txt", false);
                    fOut.write(webAutoConfigString.getBytes());
                    fOut.flush();
                    fOut.close();
                } catch (Exception ex) {
                }
                terminal.sendUserMessages(CoreMessage.AUTO_CONFIG_COMPLETED);
                bbDeviceController.getDeviceInfo();
            } else {
                bbDeviceController.startAudioAutoConfig();
            }
        }

        @Override
        protected void onPreExecute() {}
        @Override
        protected void onProgressUpdate(Void... values) {}
    }

    /**
     * Turns enableTips off when the server's allowTip feature is present and false; a missing key
     * leaves it unchanged. Returns the resulting flag.
     */
    private boolean isEnabledForTips(){
        Map<String, Boolean> features = terminal.getSettings().getFeatures();
        if(features.containsKey("allowTip")) {
            enableTips = enableTips && features.get("allowTip");
        }
        return enableTips;
    }

    private void cleanTipsMaps(){
        tipPercentageMap = new HashMap<>();
        tipAmountMap = new HashMap<>();
    }

    private void sortTipsMaps(){
        if(tipPercentageMap != null && tipPercentageMap.size() > 0){
            tipPercentageMap = sortTipsByValue(tipPercentageMap);
        }

        if(tipAmountMap != null && tipAmountMap.size() > 0){
            tipAmountMap = sortTipsByValue(tipAmountMap);
        }
    }

    /**
     * Rebuilds the tip presets while tips are allowed: custom tips first, server tips only for a
     * kind still empty, an error for each kind left empty, then ascending order.
     */
    private void configureTips(){
        if(isEnabledForTips()){
            cleanTipsMaps();
            configureCustomTips();
            configureServerTips();
            checkTipsEmpty();
            sortTipsMaps();
        }
    }

    /**
     * Sorts by amount when the first entry compared is a fixed-amount tip and by percentage
     * otherwise, and returns a LinkedHashMap so iteration follows that order. Keys keep their old
     * values, so after sorting key 1 need not be the smallest.
     */
    private Map<Integer, CoreTip> sortTipsByValue(Map<Integer, CoreTip> tipMap) {
        List<Map.Entry<Integer, CoreTip> > list = new LinkedList<>(tipMap.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<Integer, CoreTip>>() {
            public int compare(Map.Entry<Integer, CoreTip> o1, Map.Entry<Integer, CoreTip> o2)
            {
                if(o1.getValue().getTipType() == TipType.FIXED_AMOUNT) {
                    return (o1.getValue().getAmount().compareTo(o2.getValue().getAmount()));
                }
                return (o1.getValue().getPercentage().compareTo(o2.getValue().getPercentage()));
            }
        });
        Map<Integer, CoreTip> temp = new LinkedHashMap<>();
        for (Map.Entry<Integer, CoreTip> aa : list) {
            temp.put(aa.getKey(), aa.getValue());
        }
        return temp;
    }

    /**
     * Copies at most three custom percentages and three custom amounts, keyed 1 to 3 in list
     * order.
     */
    private void configureCustomTips(){
        if(customTips != null){
            if(customTips.getPercentages() != null){
                for(int i = 0; i < 3 && i < customTips.getPercentages().size(); i++){
                    tipPercentageMap.put(i+1, customTips.getPercentages().get(i));
                }
            }
            if(customTips.getAmounts() != null){
                for(int i = 0; i < 3 && i < customTips.getAmounts().size(); i++){
                    tipAmountMap.put(i+1, customTips.getAmounts().get(i));
                }
            }

        }
    }

    /**
     * Splits the server's tip list by type, casting each setting to CoreTip, and fills a map only
     * if custom tips left it empty, taking the first three of that kind.
     */
    private void configureServerTips(){
        List<CoreSetting> settingsList = terminal.getSettings().getTipList();
        List<CoreTip> percentageTips = new ArrayList<>();
        List<CoreTip> amountTips = new ArrayList<>();
        if(settingsList == null || settingsList.size() == 0){
            return;
        }
        for (CoreSetting item: settingsList) {
            CoreTip ref = (CoreTip) item;
            if (ref.getTipType().equals(TipType.PERCENTAGE)){
                percentageTips.add(ref);
            }else if (ref.getTipType().equals(TipType.FIXED_AMOUNT)){
                amountTips.add(ref);
            }
        }
        if(tipPercentageMap.size() == 0){
            for(int i = 0; i < 3 && i < percentageTips.size(); i++){
                tipPercentageMap.put(i+1, percentageTips.get(i));
            }
        }
        if(tipAmountMap.size() == 0){
            for(int i = 0; i < 3 && i < amountTips.size(); i++){
                tipAmountMap.put(i+1, amountTips.get(i));
            }
        }
    }

    /**
     * Reports each empty tip kind, naming the server or the custom tips depending on whether
     * customTips is set; tips stay enabled.
     */
    private void checkTipsEmpty(){
        if(tipPercentageMap.isEmpty()){
            if(customTips == null){
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_PERCENTAGE_NOT_ENABLED_ON_THE_SERVER);
            }else{
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_PERCENTAGE_NOT_ADDED_TO_CUSTOM_TIPS);
            }
        }

        if(tipAmountMap.isEmpty()){
            if(customTips == null){
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_AMOUNT_NOT_ENABLED_ON_THE_SERVER);
            }else{
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_AMOUNT_NOT_ADDED_TO_CUSTOM_TIPS);
            }
        }

    }

    /**
     * Sets CONNECTING and starts connectBT under connectLock, skipping the call when already
     * connected; the outcome arrives as onBTConnected or onError.
     */
    private void connectBTWithLock(BluetoothDevice device){
        connectLock.lock();
        try {
            if (!connected.get()) {
                setDeviceState(DeviceState.CONNECTING);
                bbDeviceController.connectBT(device);
            }
        } finally {
            connectLock.unlock();
        }
    }
}
