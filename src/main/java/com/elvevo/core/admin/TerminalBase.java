/*
 * Fans each result out to every AndroidListener, while the EventController worker runs gateway
 * calls through RestConnector one at a time. Plugin calls are posted to the main looper through
 * runOnMain. The plugin reports back through the TerminalConnector methods, which pass results to
 * the listeners or send a sale on to the gateway. A card sale goes plugin, sendSaleOnline, worker,
 * gateway, then back to the plugin's onSaleRetrieved on the main thread. Gateway failures arrive
 * as CoreException, and notifyError turns them into onError calls.
 */
package com.elvevo.core.admin;

import android.os.Handler;
import android.os.Looper;

import com.elvevo.core.CoreCloseBatchResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSecureCardResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.CoreTransactionReports;
import com.elvevo.core.admin.rest.RestConnector;
import com.elvevo.core.common.CoreException;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.DeviceState;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.SignatureCollection;
import com.elvevo.core.common.enums.TerminalState;
import com.elvevo.core.common.enums.TerminalType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The terminal: it keeps the app's listeners, runs events and gateway requests through its queue,
 * and stands between the reader plugin and the app and gateway. Requests to the gateway run on
 * the queue's worker thread; calls into the plugin run on the main thread, where the plugin drives
 * its reader; the listeners are called on the main thread by AndroidListener.
 */
public abstract class TerminalBase extends CoreTerminal implements TerminalConnector {
    private static final String LOG_NAME = "TerminalBase: ";
    private static final String SDK_VERSION = "1.5.13";

    /**
     * Set by sendDeviceConnected; reset to NODEVICE by sendDeviceDisconnected and
     * releaseResources.
     */
    protected DeviceEnum connectedDevice = DeviceEnum.NODEVICE;
    /**
     * Written by setPluginCallBack and cleared by releaseResources. Every use checks it for null,
     * because the reader may be gone by the time a posted task runs.
     */
    protected Plugin pluginCallBack;
    /** The secure card operation waiting for the reader: "register", "update" or "get". */
    protected String action;
    /**
     * Created with this terminal during field initialization, so queued events call handleEvent on
     * this instance.
     */
    protected EventController controller = new EventController(this);

    private DeviceEnum device = DeviceEnum.NODEVICE;
    /**
     * Starts as PENDING_INIT with the reader DISCONNECTED. setTerminalContext replaces the whole
     * object; this class never changes it in place.
     */
    private TerminalContext terminalContext = new TerminalContext(TerminalState.PENDING_INIT, DeviceState.DISCONNECTED);
    /**
     * Copy-on-write, so the loops over it on the worker and main threads each walk a snapshot, and
     * a listener added meanwhile cannot break a loop.
     */
    private final CopyOnWriteArrayList<AndroidListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a level set on one thread is seen by sendLogMessage on any other thread.
     */
    private volatile LogLevel logLevel = LogLevel.LEVEL_INFO;

    // <editor-fold desc="Listeners and log">

    /**
     * Starts the terminal with no listener; setUp then adds the app's.
     */
    void initListener() {
        // Drops every wrapper, so listeners registered before this call are lost.
        listeners.clear();
    }

    void addAPIListener(AndroidListener listener) {
        // A wrapper with no app listener is always added. A wrapper whose app listener is already
        // registered (compared with ==) is ignored.
        if (listener.getListener() != null && findListener(listener.getListener()) != null) {
            return;
        }
        listeners.add(listener);
    }

    private AndroidListener findListener(CoreAPIListener listener) {
        // Linear search that returns the first wrapper holding this exact object.
        for (AndroidListener registered : listeners) {
            if (registered.getListener() == listener) {
                return registered;
            }
        }
        return null;
    }

    /**
     * Each register method adds the listener once, however often it is registered.
     */
    private void registerListener(CoreAPIListener listener) {
        // A null listener is ignored, as is a listener that is already registered.
        if (listener != null && findListener(listener) == null) {
            listeners.add(new AndroidListener(listener));
        }
    }

    /**
     * The six register methods differ only in name: each listener gets every callback, whichever
     * method added it.
     */
    public void registerCoreAPIDeviceListener(CoreAPIListener listener) {
        registerListener(listener);
    }

    public void registerCoreAPISaleListener(CoreAPIListener listener) {
        registerListener(listener);
    }

    public void registerCoreAPIRefundListener(CoreAPIListener listener) {
        registerListener(listener);
    }

    public void registerCoreAPIReversalListener(CoreAPIListener listener) {
        registerListener(listener);
    }

    public void registerCoreAPIUpdateListener(CoreAPIListener listener) {
        registerListener(listener);
    }

    public void registerCoreAPIMessageListener(CoreAPIListener listener) {
        registerListener(listener);
    }

    /**
     * Log lines at this level or a lower one (LEVEL_ERROR lowest) reach the app's onLogMessage.
     */
    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public void log(String message, LogLevel level) {
        AdminLogger.getInstance().log(message, level);
    }

    @Override
    public void sendLogMessage(String message, LogLevel level) {
        // Compares enum ordinals, so the order of LogLevel's constants decides the filter. For
        // example, with the default LEVEL_INFO, any level declared after LEVEL_INFO is dropped.
        if (level.ordinal() <= logLevel.ordinal()) {
            for (AndroidListener listener : listeners) {
                listener.onLogMessage(message);
            }
        }
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    TerminalContext getTerminalContext() {
        return terminalContext;
    }

    void setTerminalContext(TerminalContext terminalContext) {
        this.terminalContext = terminalContext;
    }

    // </editor-fold>
    // <editor-fold desc="Queue">

    void sendCallback(EventTypeEnum eventType, String key, Object value) {
        // Wraps one value in a new one-entry map. For example, sendError(DEVICE_NOT_CONNECTED,
        // ERROR_DEVICE) queues {"error": DEVICE_NOT_CONNECTED}.
        HashMap<String, Object> data = new HashMap<>();
        data.put(key, value);
        sendCallback(eventType, data);
    }

    void sendCallback(EventTypeEnum eventType, HashMap<String, Object> data) {
        controller.sendToQueue(eventType, data);
    }

    /**
     * Same as sendCallback with one key; both end on the queue.
     */
    void sendToQueue(EventTypeEnum eventType, String key, Object value) {
        sendCallback(eventType, key, value);
    }

    void sendError(CoreError error, EventTypeEnum eventType) {
        sendCallback(eventType, "error", error);
    }

    void sendError(CoreDeviceError error, EventTypeEnum eventType) {
        sendCallback(eventType, "error", error);
    }

    /**
     * Runs one event of the queue, on its worker thread.
     */
    void handleEvent(EventTypeEnum eventType, final HashMap<String, Object> data) {
        log(LOG_NAME + "event " + eventType, LogLevel.LEVEL_INFO);
        switch (eventType) {
            case DEVICE_INIT:
                // startInitDevice runs on the main thread, so the worker only posts it. The whole
                // event map, including its "device" entry, becomes the device configuration.
                runOnMain(() -> startInitDevice((DeviceEnum) data.get("device"), data));
                break;
            case REQUEST_CARD:
                runOnMain(() -> {
                    // Checked on the main thread, because the plugin may have been released after
                    // the event was queued.
                    if (pluginCallBack != null) {
                        pluginCallBack.onRequestCard((CoreSale) data.get("coreSale"));
                    } else {
                        notifyError(CoreError.DEVICE_NOT_CONNECTED, "No card reader is connected.");
                    }
                });
                break;
            case PRINT_RECEIPT:
                runOnMain(() -> {
                    if (pluginCallBack != null) {
                        pluginCallBack.requestPrint(data);
                    } else {
                        notifyError(CoreError.DEVICE_NOT_CONNECTED, "No card reader is connected.");
                    }
                });
                break;
            case SETTINGS_RETRIEVED_AND_PARSED:
                // Runs on the worker itself; each AndroidListener then posts to the main thread.
                for (AndroidListener listener : listeners) {
                    listener.onSettingsRetrieved((CoreSettings) data.get("settings"));
                }
                break;
            case CLOSE_TRANSACTION_BATCH:
                try {
                    // Blocking gateway call on the worker, so later queued events wait until it
                    // returns or fails.
                    CoreCloseBatchResponse response = RestConnector.closeBatch(this);
                    for (AndroidListener listener : listeners) {
                        listener.onRequestCloseBatchResponse(response);
                    }
                } catch (CoreException e) {
                    notifyError(e);
                }
                break;
            case TRANSACTION_REPORT:
                try {
                    // The three criteria are read by key; a missing key passes null.
                    CoreTransactionReports reports = RestConnector.getTransactionReports(this, (String) data.get("settlementDate"),
                            (String) data.get("criterionType"), (String) data.get("criterionValue"));
                    for (AndroidListener listener : listeners) {
                        listener.onTransactionReportRetrieved(reports);
                    }
                } catch (CoreException e) {
                    notifyError(e);
                }
                break;
            default:
                // Error events land here. For example, {"error": DEVICE_NOT_CONNECTED} with no
                // "message" entry becomes onError(DEVICE_NOT_CONNECTED, "") for each listener.
                Object error = data.get("error");
                String message = data.get("message") != null ? (String) data.get("message") : "";
                // CoreDeviceError is tested first. A value of neither type, or no "error" entry,
                // ends the event with no callback.
                if (error instanceof CoreDeviceError) {
                    for (AndroidListener listener : listeners) {
                        listener.onDeviceError((CoreDeviceError) error, message);
                    }
                } else if (error instanceof CoreError) {
                    notifyError((CoreError) error, message);
                }
                break;
        }
    }

    private void runOnMain(Runnable task) {
        // Posts without waiting, so the worker goes on to its next task before the main thread
        // runs this one.
        new Handler(Looper.getMainLooper()).post(task);
    }

    private void notifyError(CoreError error, String message) {
        log(LOG_NAME + error + " " + message, LogLevel.LEVEL_ERROR);
        for (AndroidListener listener : listeners) {
            listener.onError(error, message);
        }
    }

    private void notifyError(CoreException exception) {
        // The exception's message becomes the text the listeners receive.
        notifyError(exception.getError(), exception.getMessage());
    }

    // </editor-fold>
    // <editor-fold desc="Configuration">

    /**
     * Sets the credentials and fetches the terminal's settings from the gateway, then reports
     * them with SETTINGS_RETRIEVED_AND_PARSED.
     */
    void initWithConfiguration(String terminalId, String secret) {
        // The credentials are set on the calling thread before the request is queued, so the
        // worker's getSettings sees them.
        setTerminalId(terminalId);
        setSecret(secret);
        // CHP applies only when no terminal type was set earlier.
        if (getTerminalType() == null) {
            setTerminalType(TerminalType.CHP);
        }
        controller.run(() -> {
            try {
                CoreSettings retrieved = RestConnector.getSettings(this);
                // Stored before the listeners hear of it, so a listener that reads the terminal's
                // settings gets the new ones.
                settings = retrieved;
                // A null currency in the answer keeps the currency already set.
                if (retrieved.getCurrency() != null) {
                    setCurrency(retrieved.getCurrency());
                }
                HashMap<String, Object> data = new HashMap<>();
                data.put("settings", retrieved);
                // Called directly because this task already runs on the worker. Queuing it again
                // would let events queued in the meantime run before the settings are announced.
                handleEvent(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED, data);
            } catch (CoreException e) {
                notifyError(e);
            }
        });
    }

    void setDevice(DeviceEnum device) {
        this.device = device;
    }

    /**
     * Creates and starts the plugin of device. Runs on the main thread.
     */
    public abstract void startInitDevice(DeviceEnum device, HashMap<String, Object> deviceConfiguration);

    // </editor-fold>
    // <editor-fold desc="Sales">

    /**
     * Sends a sale that already carries its card data to the gateway, and gives the answer to the
     * app.
     */
    public void processSale(final CoreSale sale) {
        controller.run(() -> {
            try {
                // Runs on the worker. On success, each listener gets the response; a CoreException
                // becomes onError instead.
                CoreSaleResponse response = RestConnector.processSale(this, sale);
                log(LOG_NAME + "sale answered " + response.getCode(), LogLevel.LEVEL_INFO);
                for (AndroidListener listener : listeners) {
                    listener.onSaleResponse(response);
                }
            } catch (CoreException e) {
                notifyError(e);
            }
        });
    }

    public void submitSignature(final CoreSignature signature) {
        // Runs on the main thread; the signature is dropped if no plugin is present by then.
        runOnMain(() -> {
            if (pluginCallBack != null) {
                pluginCallBack.onSignatureCompleted(signature);
            }
        });
    }

    boolean isDelayedAuthEnabled() {
        // False when no plugin is set.
        return pluginCallBack != null && pluginCallBack.isDelayedAuthEnabled();
    }

    boolean isPluginNull() {
        // Queues ERROR_DEVICE, so the listeners later get onError(DEVICE_NOT_CONNECTED, "") from
        // the worker, while the caller gets true at once.
        if (pluginCallBack == null) {
            log(LOG_NAME + "no card reader plugin", LogLevel.LEVEL_ERROR);
            sendError(CoreError.DEVICE_NOT_CONNECTED, EventTypeEnum.ERROR_DEVICE);
            return true;
        }
        return false;
    }

    public void cancelTransaction() {
        if (pluginCallBack != null) {
            // Unlike submitSignature, this calls the plugin on the caller's thread without
            // posting.
            pluginCallBack.cancelTransaction();
        }
    }

    // </editor-fold>
    // <editor-fold desc="Reader">

    public void selectBTDevice(int index) {
        if (pluginCallBack != null) {
            // Called on the caller's thread; the plugin receives the index the app chose from
            // onSelectBTDevice.
            pluginCallBack.onSelectedBluetoothCompleted(index);
        }
    }

    public void submitApplication(int index) {
        if (pluginCallBack != null) {
            // Called on the caller's thread; the plugin receives the index the app chose from
            // onSelectApplication.
            pluginCallBack.onSelectApplicationCompleted(index);
        }
    }

    public void disconnectDevice() {
        releaseResources();
    }

    /**
     * Stops the plugin and forgets it.
     */
    void releaseResources() {
        // Reads the field once, so stop and the null check apply to the same plugin.
        Plugin plugin = pluginCallBack;
        if (plugin != null) {
            plugin.stop();
        }
        // Cleared even when the field was already null, leaving no plugin and NODEVICE.
        pluginCallBack = null;
        connectedDevice = DeviceEnum.NODEVICE;
    }

    // </editor-fold>
    // <editor-fold desc="Secure cards">

    public void registerSecureCard(CoreSecureCard secureCard) {
        // Each public secure card method passes its own action string and the merchant reference
        // to the same queued request.
        secureCardRequest("REGISTER", secureCard.getMerchantRef(), secureCard);
    }

    public void editSecureCard(CoreSecureCard secureCard) {
        secureCardRequest("UPDATE", secureCard.getMerchantRef(), secureCard);
    }

    public void retrieveSecureCard(String merchantRef) {
        secureCardRequest("RETRIEVE", merchantRef, null);
    }

    public void deleteSecureCard(CoreSecureCard secureCard) {
        // Only the merchant reference is sent; the card object is passed as null, as in
        // retrieveSecureCard.
        secureCardRequest("DELETE", secureCard.getMerchantRef(), null);
    }

    private void secureCardRequest(final String secureCardAction, final String merchantRef, final CoreSecureCard secureCard) {
        controller.run(() -> {
            try {
                // Runs on the worker. On success, each listener gets the answer; a CoreException
                // becomes onError.
                CoreSecureCardResponse response = RestConnector.secureCard(this, secureCardAction, merchantRef, secureCard);
                for (AndroidListener listener : listeners) {
                    listener.onSecureCardResponse(response);
                }
            } catch (CoreException e) {
                notifyError(e);
            }
        });
    }

    // </editor-fold>
    // <editor-fold desc="TerminalConnector: what the plugin reports">

    @Override
    public void setPluginCallBack(Plugin plugin) {
        // Plain assignment: a later plugin replaces the earlier one, and null leaves the terminal
        // with no plugin.
        this.pluginCallBack = plugin;
    }

    @Override
    public void sendUserMessages(CoreMessage message) {
        for (AndroidListener listener : listeners) {
            listener.onMessage(message);
        }
    }

    @Override
    public void sendDeviceError(CoreDeviceError error) {
        // The device error is logged, then each listener gets it with "" as the message.
        log(LOG_NAME + "device error " + error, LogLevel.LEVEL_ERROR);
        for (AndroidListener listener : listeners) {
            listener.onDeviceError(error, "");
        }
    }

    @Override
    public void sendConnectionError(String message) {
        // The message goes only to the log; listeners get a callback with no argument.
        log(LOG_NAME + "connection error " + message, LogLevel.LEVEL_ERROR);
        for (AndroidListener listener : listeners) {
            listener.onDeviceConnectionError();
        }
    }

    @Override
    public void sendConnectionError(CoreDeviceError error) {
        // Each listener gets two callbacks, first onDeviceError with "" and then
        // onDeviceConnectionError.
        sendDeviceError(error);
        for (AndroidListener listener : listeners) {
            listener.onDeviceConnectionError();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void sendDeviceConnected(HashMap<String, Object> deviceParams) {
        // The plugin's map must hold a DeviceEnum under "device" and a String map under
        // "deviceInfo". A missing key gives null.
        DeviceEnum connected = (DeviceEnum) deviceParams.get("device");
        HashMap<String, String> deviceInfo = (HashMap<String, String>) deviceParams.get("deviceInfo");
        // Recorded before the listeners are called.
        connectedDevice = connected;
        for (AndroidListener listener : listeners) {
            listener.onDeviceConnected(connected, deviceInfo);
        }
    }

    @Override
    public void sendDeviceDisconnected(DeviceEnum device) {
        // Reset even if the named device is not the one recorded.
        connectedDevice = DeviceEnum.NODEVICE;
        for (AndroidListener listener : listeners) {
            listener.onDeviceDisconnected(device);
        }
    }

    @Override
    public void sendDeviceInfo(HashMap<String, String> deviceInfo) {
        for (AndroidListener listener : listeners) {
            listener.onDeviceInfoReturned(deviceInfo);
        }
    }

    @Override
    public void sendSelectBluetoothRequired(ArrayList<Object> devices) {
        for (AndroidListener listener : listeners) {
            listener.onSelectBTDevice(devices);
        }
    }

    @Override
    public void sendSelectApplicationRequired(ArrayList<String> applications) {
        for (AndroidListener listener : listeners) {
            listener.onSelectApplication(applications);
        }
    }

    /**
     * A sale whose signature the app collects itself (MANUAL), or that needs none, goes on at
     * once; otherwise the app is asked for it and the sale waits for submitSignature.
     */
    @Override
    public void sendSignatureRequired(CoreSale sale) {
        // A sale that needs no signature, or one collected MANUAL, goes straight to
        // submitSignature with the sale's own signature, which reaches the plugin on the main
        // thread.
        if (!sale.isSignatureRequired() || sale.getSignatureCollection() == SignatureCollection.MANUAL) {
            submitSignature(sale.getSignature());
        } else {
            for (AndroidListener listener : listeners) {
                // Each listener gets its own new, empty signature object.
                listener.onSignatureRequired(new CoreSignature());
            }
        }
    }

    /**
     * Sends the reader's sale to the gateway and hands the answer back to the plugin, which
     * passes it to the card. When the gateway cannot be asked, the app gets the error and the
     * plugin ends the sale.
     */
    @Override
    public void sendSaleOnline(final CoreSale sale) {
        // Raised before the request is queued, so PROCESSING is posted to the main thread ahead of
        // any answer.
        sendUserMessages(CoreMessage.PROCESSING);
        controller.run(() -> {
            try {
                final CoreSaleResponse response = RestConnector.processSale(this, sale);
                log(LOG_NAME + "sale answered " + response.getCode(), LogLevel.LEVEL_INFO);
                // The answer goes back to the plugin on the main thread.
                runOnMain(() -> {
                    if (pluginCallBack != null) {
                        pluginCallBack.onSaleRetrieved(response);
                    } else {
                        // If the plugin was released while the gateway was answering, the app gets
                        // the response straight away.
                        sendTransactionFinished(response);
                    }
                });
            } catch (CoreException e) {
                notifyError(e);
                // Posted after onError has been sent, so the app hears of the failure before the
                // plugin stops the sale.
                runOnMain(() -> {
                    if (pluginCallBack != null) {
                        pluginCallBack.onErrorPerm();
                    }
                });
            }
        });
    }

    @Override
    public void sendTransactionFinished(CoreSaleResponse response) {
        // A null response becomes a TRANSACTION_ERROR device error, not an onSaleResponse.
        if (response == null) {
            sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
            return;
        }
        for (AndroidListener listener : listeners) {
            listener.onSaleResponse(response);
        }
    }

    /**
     * Asks the gateway to reverse the sale; the plugin gets the answer, or null when there is
     * none.
     */
    @Override
    public void sendTransactionReversal(final CoreReversal reversal) {
        controller.run(() -> {
            // Stays null when the gateway call fails, and that null still reaches the plugin.
            CoreResponse response = null;
            try {
                response = RestConnector.processReversal(this, reversal);
            } catch (CoreException e) {
                notifyError(e);
            }
            final CoreResponse answer = response;
            // Posted before the listeners post theirs, so the plugin's onReversalCompleted runs
            // first on the main thread.
            runOnMain(() -> {
                if (pluginCallBack != null) {
                    pluginCallBack.onReversalCompleted(answer);
                }
            });
            // The app gets no reversal callback when the call failed; it has already had onError.
            if (answer != null) {
                for (AndroidListener listener : listeners) {
                    listener.onReversalRetrieved(answer);
                }
            }
        });
    }

    @Override
    public void sendOnRequestAmount(CoreSale sale) {
        for (AndroidListener listener : listeners) {
            listener.onRequestSetAmount(sale);
        }
    }

    @Override
    public void sendAutoConfigProgressUpdate(String progress) {
        for (AndroidListener listener : listeners) {
            listener.onAutoConfigProgressUpdate(progress);
        }
    }

    // </editor-fold>
}
