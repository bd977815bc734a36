/*
 * Runs the card-reader side of payments through one of two stacks, chosen by the stored payment
 * gateway. When the gateway is "M" it uses BBDeviceController with the nested listener; otherwise
 * it uses the AndroidTerminal core API, and this service itself receives the callbacks.
 * onStartCommand has to run first, because it creates pref and either the controller or the
 * terminal that the static methods and callbacks then use. Connection callbacks keep shared static
 * state (readerList, currentDevice, connectedDevice and the flags) and refresh whichever screen
 * currentActivity names. A card sale goes from startCheckCard to onReturnCheckCardResult, then
 * either straight to a swipe payment or through startEmv and the online-process and
 * transaction-result callbacks, storing card fields in the saved Payment before ReaderActivity
 * sends it.
 */
package com.app.tca.services;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.app.tca.activities.CardActivity;
import com.app.tca.activities.ReaderActivity;
import com.app.tca.activities.ReaderSettingsActivity;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.helpers.TLVParser;
import com.app.tca.models.Payment;
import com.app.tca.models.Reader;
import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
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
import com.elvevo.core.admin.AndroidTerminal;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.enums.Button;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.RequestPinType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reader state lives in static fields so the static methods and the nested listener can reach it.
 * The instance methods serve as the core API callbacks that onStartCommand registers.
 */
public class DeviceService extends Service implements CoreAPIListener {


    /**
     * Loading dialog created by startEmv; onReturnTransactionResult closes it if it is still
     * showing.
     */
    public static KProgressHUD progressDialog;
    /**
     * Options table for the latest checkCard or startEmv request; each of those methods replaces
     * it with a new table before filling it.
     */
    public static Hashtable<String, Object> data;
    /**
     * Context used for dialogs and toasts raised from callbacks; several callbacks skip their
     * toast or dialog when it is null.
     */
    public static Context context;
    /**
     * Assigned only in onStartCommand, so callbacks that store the reader type rely on the service
     * having been started first.
     */
    public static MyPreference pref;
    /**
     * Builder and dialog of the disconnect confirmation built in showDialogToDisconnect.
     */
    public static AlertDialog.Builder builder;
    public static AlertDialog alert;
    /**
     * Created once by setupController, only on the gateway "M" path; it stays null on the core
     * terminal path.
     */
    public static BBDeviceController bbDeviceController;
    public static MyBBDeviceControllerListener listener;
    /**
     * Set to TAP by onRequestStartEmv before it starts EMV.
     */
    private static BBDeviceController.CheckCardMode checkCardMode;
    /**
     * Last device list delivered by onBTReturnScanResults.
     */
    protected static List<BluetoothDevice> foundDevices;
    /**
     * Core terminal created in onStartCommand when the gateway is not "M"; the WorldNet search
     * methods and the core callbacks use it.
     */
    public static AndroidTerminal terminal;
    /**
     * Rows shown by the settings screen adapter. A non-empty list counts as a reader already
     * connected, which blocks a new search or an audio start. Connect callbacks replace it with a
     * single row and disconnect callbacks clear it.
     */
    public static ArrayList<Reader> readerList = new ArrayList<Reader>();
    public static ArrayAdapter<String> arrayAdapter;
    /**
     * 1 once a reader connects on either stack, 0 after a disconnect.
     */
    public static int connectedDevice = 0;
    /**
     * Compared with "S", "R" and "C" to decide whether to touch ReaderSettingsActivity,
     * ReaderActivity or CardActivity widgets; any other value leaves all screens alone.
     */
    public static String currentActivity = "";
    /**
     * Core-path scan flag. It is 1 from SCAN_STARTED until a device is picked, the list is
     * cancelled, a device connects or disconnects, or an error arrives; onMessage reads it to
     * report an empty scan.
     */
    public static int btflag = 0;
    /**
     * 1 while the reader waits for a card (onWaitingForCard); reset to 0 when a check result or a
     * cancel result arrives.
     */
    public static int checkCardFlag = 0;
    /**
     * 1 while the retry dialog of showDialogToDConnect is open, 0 after YES or NO.
     */
    public static int dialogFlag = 0;
    /**
     * Holds "A" after an audio reader connects and "B" after a Bluetooth one; the disconnect
     * handlers clear the reader list only when this matches their own link.
     */
    public static String currentDevice = "";
    public static String paymentActivity = "";
    /**
     * Name filter given to startBTScan in searchBluetoothDevice: one entry for each letter from A
     * to Z and each digit from 0 to 9, 36 entries in all.
     */
    public static final String[] DEVICE_NAMES = new String[]{"A", "B",
            "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};


    /**
     * Starts a BBDeviceController Bluetooth scan unless a reader is already listed. Results arrive
     * in onBTReturnScanResults, or in onBTScanTimeout if nothing is found. It uses
     * bbDeviceController directly, so setupController must have run.
     */
    public static void searchBluetoothDevice() {

        if (readerList.size() > 0) {
            AndroidUtils.showAlertDialog(context, "Device is already connected, Please disconnect this device to connect another.");
        } else {

            // The spinner appears only on the settings screen; onBTReturnScanResults,
            // onBTScanStopped or onBTScanTimeout dismisses it.
            if (currentActivity.equals("S")) {
                ReaderSettingsActivity.progressDialog = AndroidUtils.showLoadingDialog(context, "Searching for devices...");
            }

            bbDeviceController.startBTScan(DEVICE_NAMES, 20);
        }
    }


    /**
     * Asks the core terminal to start an audio-jack reader with an empty options map; the outcome
     * comes back through onDeviceConnected, onDeviceError or onError. Only the non-"M" path
     * creates terminal.
     */
    public static void searchWorldNetAudio() {

        HashMap<String, Object> optionsMap = new HashMap<String, Object>();

        terminal.initDevice(DeviceEnum.BBPOSDEVICE, DeviceConnectionType.AUDIO, optionsMap);
    }


    /**
     * Bluetooth counterpart of searchWorldNetAudio. The core API then reports SCAN_STARTED, offers
     * devices through onSelectBTDevice, and ends with onDeviceConnected or SCAN_STOPPED in
     * onMessage.
     */
    public static void searchWorldNetBT() {

        HashMap<String, Object> optionsMap = new HashMap<String, Object>();

        terminal.initDevice(DeviceEnum.BBPOSDEVICE, DeviceConnectionType.BLUETOOTH, optionsMap);
    }

    /**
     * Creates the controller and its listener only the first time, so repeated service starts keep
     * the same controller and callbacks.
     */
    public static void setupController(final Context mainContext) {

        Log.d("SETUP", "SETUP CONTROLLER");

        if (bbDeviceController == null) {

            listener = new MyBBDeviceControllerListener();
            bbDeviceController = BBDeviceController.getInstance(mainContext, listener);
            bbDeviceController = BBDeviceController.getInstance(mainContext, listener);

            BBDeviceController.setDebugLogEnabled(true);
            // Plug detection lets inserting an audio reader trigger onAudioDevicePlugged without
            // any user action.
            bbDeviceController.setDetectAudioDevicePlugged(true);
        }
    }

    /**
     * Receives the BBDeviceController callbacks on the gateway "M" path. Many are empty; the rest
     * update the shared static state, the reader screens and the stored Payment.
     */
    static class MyBBDeviceControllerListener implements BBDeviceController.BBDeviceControllerListener {

        @Override
        public void onBatteryLow(BBDeviceController.BatteryStatus status) {

            // The battery warning is skipped when no context has been set.
            if (DeviceService.context != null) {
                AndroidUtils.showToast(DeviceService.context, "Reader Device Battery is low. Please charge the Reader Device.");
            }
        }

        @Override
        public void onReturnControlLEDResult(boolean success, String message) {

        }

        @Override
        public void onAudioDevicePlugged() {

            // Acts only when the controller confirms the reader is present, and refuses a second
            // reader while readerList still holds one.
            if (bbDeviceController.isAudioDevicePlugged()) {

                if (readerList.size() > 0) {
                    AndroidUtils.showAlertDialog(context, "Device is already connected, Please disconnect this device to connect another.");
                } else {

                    Log.d("AUDIO", "START");
                    // getDeviceInfo answers in onReturnDeviceInfo, which builds the reader row for
                    // the settings list.
                    bbDeviceController.startAudio();
                    bbDeviceController.getDeviceInfo();

                    connectedDevice = 1;
                    currentDevice = "A";
                    pref.setReaderType("A");

                    // On the reader screen the card check starts at once, so a sale can proceed as
                    // soon as the reader is plugged in.
                    if (currentActivity.equals("R")) {
                        startCheckCard();
                    }
                }
            }
        }

        @Override
        public void onAudioDeviceUnplugged() {

            // Audio is stopped on every unplug, but state is cleared only when the audio reader
            // was the current device, so a Bluetooth connection survives an unrelated unplug.
            bbDeviceController.stopAudio();

            if (currentDevice.equals("A")) {

                readerList.clear();

                if (currentActivity.equals("S")) {
                    ReaderSettingsActivity.readerAdapter.notifyDataSetChanged();
                }

                if (currentActivity.equals("R")) {
                    ReaderActivity.instruction.setText("Please connect reader device.");
                }

                // currentActivity is cleared too, so later callbacks stop updating either screen
                // until it is set again.
                currentActivity = "";
                currentDevice = "";
                connectedDevice = 0;
                pref.setReaderType("");
            }
        }

        @Override
        public void onBTConnected(BluetoothDevice device) {

            // The device row is filled later, when getDeviceInfo answers in onReturnDeviceInfo.
            currentDevice = "B";
            pref.setReaderType("B");

            connectedDevice = 1;
            bbDeviceController.getDeviceInfo();
        }

        @Override
        public void onBTDisconnected() {

            // The connection flag and the stored reader type are reset on any Bluetooth drop; the
            // list and the screens only when Bluetooth was the current device.
            connectedDevice = 0;
            pref.setReaderType("");

            if (currentDevice.equals("B")) {

                readerList.clear();
                if (currentActivity.equals("R")) {
                    ReaderActivity.instruction.setText("Please connect reader device.");
                } else if (currentActivity.equals("S")) {
                    ReaderSettingsActivity.readerAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onBTReturnScanResults(List<BluetoothDevice> devices) {

            foundDevices = devices;
            readerList.clear();
            Log.d("foundDevices", "" + devices.size());

            // Every found reader is listed and the one chosen from the list is connected
            final List<BluetoothDevice> choices = devices;
            // names is filled in the same order as choices, so the tapped position maps back to
            // the same BluetoothDevice; a device with no name is shown by its address.
            CharSequence[] names = new CharSequence[devices.size()];

            for (int i = 0; i < devices.size(); i++) {

                Reader reader = new Reader();
                reader.setModelName(devices.get(i).getName());
                reader.setModelNumber(devices.get(i).getAddress());
                readerList.add(reader);

                String name = devices.get(i).getName();
                names[i] = (name != null) ? name : devices.get(i).getAddress();
            }

            if (currentActivity.equals("S")) {

                ReaderSettingsActivity.readerAdapter.notifyDataSetChanged();
                ReaderSettingsActivity.progressDialog.dismiss();
            }

            // Scanning stops before the choice dialog opens; a connection is made only when a row
            // is tapped.
            bbDeviceController.stopBTScan();

            // With no devices or no context no dialog appears, and readerList stays empty after
            // the clear above.
            if (choices.size() > 0 && DeviceService.context != null) {

                AlertDialog.Builder selection = new AlertDialog.Builder(DeviceService.context);

                selection.setTitle("Bluetooth devices");

                selection.setItems(names, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A successful connection comes back in onBTConnected.
                        bbDeviceController.connectBT(choices.get(which));
                    }
                });

                selection.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                selection.create().show();
            }
        }

        @Override
        public void onBTRequestPairing() {

        }

        @Override
        public void onBarcodeReaderConnected() {

        }

        @Override
        public void onError(BBDeviceController.Error error, String message) {

            // A fresh preference object is built from context rather than using pref, and only
            // when a context exists.
            MyPreference preference = null;

            if (context != null) {
                preference = new MyPreference(context);
            }

            if (context != null) {

                // Each listed error gets its own message; any other error shows no dialog.
                if (error == BBDeviceController.Error.AUDIO_PERMISSION_DENIED) {

                    // The audio permission prompt appears only while the stored audio-permission
                    // check is "0".
                    if (preference != null && preference.getAudioPermissionCheck().equals("0")) {
                        AndroidUtils.threeButtonDialog(context, "Please allow audio permission to the app.");
                    }

                } else if (error == BBDeviceController.Error.BLUETOOTH_PERMISSION_DENIED) {

                    AndroidUtils.showAlertDialog(context, "Please allow bluetooth permission to the app.");

                } else if (error == BBDeviceController.Error.FAIL_TO_START_AUDIO) {

                    AndroidUtils.showAlertDialog(context, "Failed to start device. Please replugged the device.");

                } else if (error == BBDeviceController.Error.FAIL_TO_START_BT) {

                    AndroidUtils.showAlertDialog(context, "Failed to connect device. Please try again.");
                }
            }

            // Handled outside the context check, since it only changes the reader screen's
            // instruction text.
            if (error == BBDeviceController.Error.COMM_LINK_UNINITIALIZED) {

                if (currentActivity.equals("R")) {
                    ReaderActivity.instruction.setText("Please connect device from settings.");
                }
            }
        }

        @Override
        public void onEnterStandbyMode() {

        }

        @Override
        public void onNoAudioDeviceDetected() {

        }

        @Override
        public void onPrintDataCancelled() {

        }

        @Override
        public void onPrintDataEnd() {

        }

        @Override
        public void onReturnAmount(Hashtable<String, String> amountData) {

        }

        @Override
        public void onReturnAmountConfirmResult(boolean confirmed) {

        }

        @Override
        public void onReturnApduResult(boolean success, Hashtable<String, Object> apduData) {

        }

        @Override
        public void onReturnBarcode(String barcode) {

        }

        @Override
        public void onReturnBatchData(String tlv) {

            Hashtable<String, String> decodeData = BBDeviceController.decodeTlv(tlv);

            Object[] key = decodeData.keySet().toArray();

            Arrays.sort(key);

            String batch_data = "Batch Data";

            for (Object anAry : key) {

                String d = decodeData.get(anAry);
                batch_data += anAry + ": " + d;
            }
        }

        @Override
        public void onReturnCAPKDetail(CAPK capk) {

        }

        @Override
        public void onReturnCAPKList(List<CAPK> capkList) {

        }

        @Override
        public void onReturnCAPKLocation(String location) {

        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {

            // The keys batteryPercentage and bID fill a single row; for example, a battery value
            // of "80" is shown as "Battery: 80%", and a missing battery key prints as "Battery:
            // null%".
            String batteryLevel = deviceInfo.get("batteryPercentage");
            String serialNumber = deviceInfo.get("bID");

            // Replacing the list keeps at most one row, for the reader that just reported.
            readerList.clear();

            Reader reader = new Reader();
            reader.setModelName(serialNumber);
            reader.setModelNumber("Battery: " + batteryLevel + "%");
            readerList.add(reader);

            if (currentActivity.equals("S")) {
                ReaderSettingsActivity.readerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onReturnEmvCardDataResult(boolean success, String tlv) {

        }

        @Override
        public void onReturnEmvCardNumber(boolean success, String cardNumber) {

        }

        @Override
        public void onReturnEmvReport(String report) {

        }

        @Override
        public void onReturnEmvReportList(Hashtable<String, String> reportList) {

        }

        @Override
        public void onReturnEncryptDataResult(boolean success, Hashtable<String, String> result) {

        }

        @Override
        public void onReturnEncryptPinResult(boolean success, Hashtable<String, String> result) {

        }

        @Override
        public void onReturnInjectSessionKeyResult(boolean success, Hashtable<String, String> result) {

        }

        @Override
        public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> result) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean success) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean success, String ksn, String atr, int atrLength) {

        }

        @Override
        public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {

        }

        @Override
        public void onReturnReadAIDResult(Hashtable<String, Object> aidData) {

        }

        @Override
        public void onReturnReversalData(String tlv) {

        }

        @Override
        public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
            if (BBDeviceController.TransactionResult.DECLINED == BBDeviceController.TransactionResult.DECLINED) {

                // Closes the "Detecting Card..." dialog that startEmv opened before the payment is
                // sent.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // For chip and tap cards, onRequestOnlineProcess is the method that stores the
                // encrypted EMV data in the Payment preference that the send step uses.
                ReaderActivity.sendPayment();

            }
        }

        @Override
        public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> statuses) {

        }

        @Override
        public void onReturnUpdateCAPKResult(boolean success) {

        }

        @Override
        public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus status) {

        }

        @Override
        public void onSessionError(BBDeviceController.SessionError sessionError, String message) {

        }

        @Override
        public void onSessionInitialized() {

        }

        @Override
        public void onUsbConnected() {

        }

        @Override
        public void onUsbDisconnected() {

        }

        @Override
        public void onWaitingForCard(BBDeviceController.CheckCardMode mode) {

            checkCardFlag = 1;
        }

        @Override
        public void onWaitingReprintOrPrintNext() {

        }

        @Override
        public void onReturnCheckCardResult(BBDeviceController.CheckCardResult result,
                                            Hashtable<String, String> cardData) {
            // The reader no longer waits for a card, so the next sale's ReaderActivity starts a check.
            checkCardFlag = 0;

            // Failures that need the user (no card, not a chip card, bad swipe, magnetic head
            // failure) cancel the pending check and offer a restart through showDialogToDConnect.
            // Chip and contactless results move on to startEmv.
            if (result == BBDeviceController.CheckCardResult.NO_CARD) {

                bbDeviceController.cancelCheckCard();
                showDialogToDConnect("No card available. Please try again!!");

            } else if (result == BBDeviceController.CheckCardResult.INSERTED_CARD) {

                // INSERTED_CARD and USE_ICC_CARD both start EMV in INSERT mode; TAP_CARD_DETECTED
                // uses TAP.
                startEmv(BBDeviceController.CheckCardMode.INSERT);

            } else if (result == BBDeviceController.CheckCardResult.NOT_ICC) {

                bbDeviceController.cancelCheckCard();
                showDialogToDConnect("Please try to insert card with chip!!");

            } else if (result == BBDeviceController.CheckCardResult.BAD_SWIPE) {

                bbDeviceController.cancelCheckCard();
                showDialogToDConnect("Please try to swipe card again!!");

            } else if (result == BBDeviceController.CheckCardResult.MSR) {

                // A swipe is paid straight from the returned track data: the saved Payment is
                // updated and sent with no EMV step. A null cardData does nothing.
                if (cardData != null) {

                    Log.d("DATA ", "Card swiped");

                    String cardUtility = cardData.get("expiryDate");
                    String cardName = cardData.get("cardholderName");
                    String ksn = cardData.get("ksn");
                    String track1 = cardData.get("encTrack1");
                    String track2 = cardData.get("encTrack2");

                    // Only whether each encrypted track is present gets logged, not its contents.
                    Log.d("TRACK1", track1 != null ? "received" : "missing");
                    Log.d("TRACK2", track2 != null ? "received" : "missing");


                    // The Payment is read from and written back to ReaderActivity's preference, so
                    // the send step sees these card fields.
                    Payment payment = ReaderActivity.pref.getPayment();

                    payment.setType("M");
                    payment.setCardName(cardName);

                    String pan = cardData.get("maskedPAN");

                    // Only the last four characters of the masked PAN are kept; for example,
                    // "XXXXXXXXXXXX4321" becomes "4321". A null or empty PAN stores an empty
                    // string.
                    if (pan != null && !pan.equals("")) {
                        payment.setCardNumber(pan.substring(pan.length() - 4));
                    } else {
                        payment.setCardNumber("");
                    }

                    payment.setTrack1(track1);
                    payment.setTrack2(track2);
                    // The swipe's ksn value is stored in the EMV KSN field of the Payment.
                    payment.setEmvDataKsn(ksn);
                    ReaderActivity.pref.setPayment(payment);

                    ReaderActivity.sendPayment();
                }

            } else if (result == BBDeviceController.CheckCardResult.MAG_HEAD_FAIL) {

                bbDeviceController.cancelCheckCard();
                showDialogToDConnect("Please try to swipe card again!!");

            } else if (result == BBDeviceController.CheckCardResult.USE_ICC_CARD) {

                startEmv(BBDeviceController.CheckCardMode.INSERT);

            } else if (result == BBDeviceController.CheckCardResult.TAP_CARD_DETECTED) {

                startEmv(BBDeviceController.CheckCardMode.TAP);

            } else if (result == BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY) {
            }
        }

        @Override
        public void onReturnCancelCheckCardResult(boolean cancelled) {

            checkCardFlag = 0;
        }

        @Override
        public void onRequestSelectApplication(ArrayList<String> applications) {

            Log.d("TEST", "APPLICATION");
        }

        @Override
        public void onRequestSetAmount() {

            // Uses the same charged amount as startEmv, with no cashback and GOODS as the
            // transaction type.
            Hashtable<String, Object> amountHashtable = new Hashtable<String, Object>();

            amountHashtable.put("amount", chargedAmount());
            amountHashtable.put("cashbackAmount", 0);
            amountHashtable.put("transactionType", BBDeviceController.TransactionType.GOODS);
            amountHashtable.put("currencyCode", "840");

            BBDeviceController.CurrencyCharacter[] currencyCharacters =
                    new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.DOLLAR};

            amountHashtable.put("currencyCharacters", currencyCharacters);

            // The final confirmation is sent only if the reader accepted the amount table.
            if (bbDeviceController.setAmount(amountHashtable)) {
                bbDeviceController.sendFinalConfirmResult(true);
            }
        }

        @Override
        public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {

        }

        @Override
        public void onDeviceHere(boolean isHere) {

        }

        @Override
        public void onDeviceReset() {

        }

        @Override
        public void onReturnAccountSelectionResult(
                BBDeviceController.AccountSelectionResult accountSelectionResult, int selectedAccount) {

        }

        @Override
        public void onReturnDisableAccountSelectionResult(boolean success) {

        }

        @Override
        public void onReturnDisableInputAmountResult(boolean success) {

        }

        @Override
        public void onReturnEnableAccountSelectionResult(boolean success) {

        }

        @Override
        public void onReturnEnableInputAmountResult(boolean success) {

        }

        @Override
        public void onReturnNfcDataExchangeResult(boolean success, Hashtable<String, String> result) {

        }

        @Override
        public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult,
                                                Hashtable<String, Object> result) {

        }

        @Override
        public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult phoneEntryResult, String phoneNumber) {

        }

        @Override
        public void onReturnSetPinPadButtonsResult(boolean success) {

        }

        @Override
        public void onReturnUpdateGprsSettingsResult(boolean success,
                                                     Hashtable<String, BBDeviceController.TerminalSettingStatus> statuses) {

        }

        @Override
        public void onRequestOnlineProcess(String tlvData) {

            Hashtable<String, String> decodeData = BBDeviceController.decodeTlv(tlvData);

            Object[] key = decodeData.keySet().toArray();

            Arrays.sort(key);

            String online_data = "REQUEST DATA TO SERVER";

            for (Object anAry : key) {

                String d = decodeData.get(anAry);
                online_data += anAry + ": " + d;
            }


            // TLVParser builds the map whose encOnlineMessage, onlineMessageKsn and maskedPAN
            // entries are read below.
            decodeData = TLVParser.parseToHashtable(tlvData);

            Log.d("DATA 2", decodeData.toString());

            // The chip or tap sale is marked "I" in the stored Payment, with an empty cardholder
            // name and with the encrypted online message and its KSN in upper case.
            Payment payment = ReaderActivity.pref.getPayment();

            payment.setType("I");
            payment.setCardName("");
            payment.setEmvData(decodeData.get("encOnlineMessage").toUpperCase());
            payment.setEmvDataKsn(decodeData.get("onlineMessageKsn").toUpperCase());

            String pan = decodeData.get("maskedPAN");

            if (pan != null && !pan.equals("")) {
                payment.setCardNumber(pan.substring(pan.length() - 4));
            } else {
                payment.setCardNumber("");
            }

            ReaderActivity.pref.setPayment(payment);

            Log.d("MESSAGE", decodeData.get("encOnlineMessage").toUpperCase());
            Log.d("KSN", decodeData.get("onlineMessageKsn").toUpperCase());

            // The reply sent to the reader is this fixed TLV string; nothing in this method builds
            // it from a server response.
            String emvData = "8A023030";

            bbDeviceController.sendOnlineProcessResult(emvData);
        }

        @Override
        public void onRequestTerminalTime() {

        }

        @Override
        public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {

            // Only these four prompts open the retry dialog; any other display request is ignored.
            if (displayText == BBDeviceController.DisplayText.TRY_AGAIN) {
                showDialogToDConnect("Error: Please try again ");
            }
            if (displayText == BBDeviceController.DisplayText.NOT_ICC_CARD) {
                showDialogToDConnect("Please insert card with chip.");
            }
            if (displayText == BBDeviceController.DisplayText.TRANSACTION_TERMINATED) {
                showDialogToDConnect("Transaction is terminated.");
            }
            if (displayText == BBDeviceController.DisplayText.TIMEOUT) {
                showDialogToDConnect("Timeout.");
            }
        }

        @Override
        public void onRequestFinalConfirm() {

            // The confirmation is always answered yes, so the reader never waits on the user at
            // this step.
            bbDeviceController.sendFinalConfirmResult(true);
        }

        @Override
        public void onAudioAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {

        }

        @Override
        public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError autoConfigError) {

        }

        @Override
        public void onAudioAutoConfigProgressUpdate(double percentage) {

        }

        @Override
        public void onBTScanStopped() {

            // Dismisses the settings spinner that searchBluetoothDevice started.
            ReaderSettingsActivity.progressDialog.dismiss();
        }

        @Override
        public void onBTScanTimeout() {

            // Exceptions raised while closing or showing the dialogs are printed rather than
            // passed on to the controller.
            try {

                if (currentActivity.equals("S")) {

                    if (ReaderSettingsActivity.progressDialog != null && ReaderSettingsActivity.progressDialog.isShowing()) {
                        ReaderSettingsActivity.progressDialog.dismiss();
                    }

                    AndroidUtils.showAlertDialog(DeviceService.context, "Device could not be found. Please try again.");
                }
            } catch (IllegalArgumentException e) {

                e.printStackTrace();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        @Override
        public void onBarcodeReaderDisconnected() {

        }

        @Override
        public void onDeviceDisplayingPrompt() {

        }

        @Override
        public void onPowerButtonPressed() {

        }

        @Override
        public void onPowerDown() {

        }

        @Override
        public void onRequestClearDisplay() {

        }

        @Override
        public void onRequestDisplayAsterisk(int count) {

        }

        @Override
        public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus status) {

        }

        @Override
        public void onRequestKeypadResponse() {

        }

        @Override
        public void onRequestPrintData(int index, boolean isReprint) {

        }

        @Override
        public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone tone) {

        }

        @Override
        public void onRequestStartEmv() {

            // An EMV start requested by the reader always uses TAP mode, and that mode is kept in
            // checkCardMode.
            checkCardMode = BBDeviceController.CheckCardMode.TAP;

            startEmv(checkCardMode);
        }

        @Override
        public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult displayPromptResult) {

        }

        @Override
        public void onReturnFunctionKey(BBDeviceController.FunctionKey functionKey) {

        }

        @Override
        public void onReturnReadGprsSettingsResult(boolean success, Hashtable<String, Object> settings) {

        }

        @Override
        public void onReturnReadTerminalSettingResult(Hashtable<String, Object> settings) {

        }

        @Override
        public void onReturnReadWiFiSettingsResult(boolean success, Hashtable<String, Object> settings) {

        }

        @Override
        public void onReturnRemoveCAPKResult(boolean success) {

        }

        @Override
        public void onReturnUpdateWiFiSettingsResult(boolean success,
                                                     Hashtable<String, BBDeviceController.TerminalSettingStatus> statuses) {

        }

        @Override
        public void onReturnVasResult(BBDeviceController.VASResult vasResult, Hashtable<String, Object> result) {

        }

        @Override
        public void onSerialConnected() {

        }

        @Override
        public void onSerialDisconnected() {

        }

    }

    /**
     * Starts a card check that accepts swipe, insert or tap. The listener's onWaitingForCard and
     * onReturnCheckCardResult handle the reply, and the latter routes to startEmv or to a swipe
     * payment.
     */
    public static void startCheckCard() {

        data = new Hashtable<String, Object>();
        data.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP);
        // The timeout is passed as the string "60" under checkCardTimeout.
        data.put("checkCardTimeout", "60");

        if (currentActivity.equals("R")) {
            ReaderActivity.instruction.setText("Swipe/Insert/Tap Card");
        }

        if (currentActivity.equals("R")) {
            // transactionFlag is set to 1 here and set back to 0 by the NO button of
            // showDialogToDConnect.
            ReaderActivity.transactionFlag = 1;
        }

        bbDeviceController.checkCard(data);
    }

    /** The amount charged, the total that ReaderActivity sends: subtotal plus tip. */
    private static String chargedAmount() {
        Payment payment = ReaderActivity.pref.getPayment();
        return String.format(Locale.US, "%.2f", payment.getSubtotal() + payment.getTip());
    }

    /**
     * Shows "Detecting Card..." and starts an EMV transaction in the given mode for the charged
     * amount. The listener's onRequestSetAmount, onRequestOnlineProcess and
     * onReturnTransactionResult handle the later steps.
     */
    public static void startEmv(BBDeviceController.CheckCardMode cardMode) {

        data = new Hashtable<String, Object>();

        // The dialog goes into the static progressDialog so that onReturnTransactionResult can
        // close it.
        progressDialog = AndroidUtils.showLoadingDialog(context, "Detecting Card...");

        data.put("checkCardMode", cardMode);

        // The terminal time is twelve digits, two each for year, month, day, hour, minute and
        // second, in the device's default time zone.
        String terminalTime = new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime());
        data.put("terminalTime", terminalTime);

        BBDeviceController.CurrencyCharacter[] currencyCharacters = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.U, BBDeviceController.CurrencyCharacter.S, BBDeviceController.CurrencyCharacter.D};
        data.put("currencyCharacters", currencyCharacters);
        data.put("transactionType", BBDeviceController.TransactionType.GOODS);
        data.put("currencyCode", "840");
        // The amount comes from chargedAmount; for example, a subtotal of 10.5 with a tip of 2
        // gives "12.50", and Locale.US keeps the dot as the decimal separator.
        data.put("amount", chargedAmount());

        bbDeviceController.startEmv(data);
    }

    /**
     * Shows a retry prompt with the given reason. YES starts a fresh card check; NO on the reader
     * screen cancels the check and resets the instruction and transactionFlag.
     */
    public static void showDialogToDConnect(String message) {

        // A local builder is used, so the static builder stays with showDialogToDisconnect.
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceService.context);

        dialogFlag = 1;

        builder.setTitle("Confirm");
        builder.setMessage(message + "Are you sure you want to begin transaction again ?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialogFlag = 0;
                // The restart goes through startCheckCard, which builds a new options table.
                startCheckCard();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialogFlag = 0;

                if (currentActivity.equals("R")) {
                    bbDeviceController.cancelCheckCard();
                    ReaderActivity.instruction.setText("Click here to start new transaction");
                    ReaderActivity.transactionFlag = 0;
                }

                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asks before disconnecting. YES disconnects through whichever stack the gateway preference
     * selects, then empties the settings list.
     */
    public static void showDialogToDisconnect() {

        builder = new AlertDialog.Builder(DeviceService.context);

        builder.setTitle("Confirm");
        builder.setMessage("Are you sure you want to disconnect this device ?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (pref.getPaymentGateway().equals("M")) {

                    // The controller's current connection mode decides between dropping Bluetooth
                    // and stopping audio; any other mode only resets the state.
                    BBDeviceController.ConnectionMode connectionMode = bbDeviceController.getConnectionMode();

                    if (connectionMode == BBDeviceController.ConnectionMode.BLUETOOTH) {
                        bbDeviceController.disconnectBT();
                    } else if (connectionMode == BBDeviceController.ConnectionMode.AUDIO) {
                        bbDeviceController.stopAudio();
                    }

                    connectedDevice = 0;
                    currentDevice = "";
                    pref.setReaderType("");

                } else {

                    // On the core path a Bluetooth reader is reported to the terminal as
                    // disconnected, while any other reader is disconnected directly.
                    if (currentDevice.equals("B")) {
                        terminal.sendDeviceDisconnected(DeviceEnum.BBPOSDEVICE);
                    } else {
                        terminal.disconnectDevice();
                    }
                }

                readerList.clear();
                // The settings adapter is notified whatever currentActivity holds.
                ReaderSettingsActivity.readerAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert = builder.create();
        alert.show();
    }


    @Override
    public IBinder onBind(Intent intent) {

        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onCreate() {

        Log.d("SERVICE", "Invoke background service onCreate method.");
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        Log.d("SERVICE", "Invoke background service onDestroy method.");
    }

    /**
     * Reads the stored gateway and sets up one of the two stacks. For "M" it creates the
     * BBDeviceController; otherwise it creates an AndroidTerminal with this service registered for
     * device, sale, refund, reversal, update and message callbacks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("SERVICE", "Invoke background service onStartCommand method.");

        // pref is created here, before any path that reads or writes the reader type.
        pref = new MyPreference(this);
        Log.d("PAYMENT GATEWAY", pref.getPaymentGateway());

        if (pref.getPaymentGateway().equals("M")) {

            setupController(DeviceService.this);

        } else {

            terminal = new AndroidTerminal(this);
            terminal.registerCoreAPIDeviceListener(this);
            terminal.registerCoreAPISaleListener(this);
            terminal.registerCoreAPIRefundListener(this);
            terminal.registerCoreAPIReversalListener(this);
            terminal.registerCoreAPIUpdateListener(this);
            terminal.registerCoreAPIMessageListener(this);

            Log.d("MODE", pref.getPaymentGatewayMode());

            // Gateway mode "P" selects live mode with error-only logging; any other value selects
            // test mode with full logging.
            if (pref.getPaymentGatewayMode().equals("P")) {
                terminal.setMode(CoreMode.LIVE);
                terminal.setLogLevel(LogLevel.LEVEL_ERROR);
            } else {
                terminal.setMode(CoreMode.TEST);
                terminal.setLogLevel(LogLevel.LEVEL_FULL);
            }

            if (terminal != null) {

                Gson gson = new Gson();

                // Fixed default settings are parsed from a single-quoted JSON string, which Gson's
                // lenient parsing accepts. They are then passed to initWithConfiguration together
                // with the stored gateway ID and secret.
                CoreSettings mySettings = gson.fromJson(
                        "{'applications': [],'caCertificates': [],'revokedCaCertificates': [],'currency': 'USD','emvTags': [],'features': {    'allowTip': false,    'allowMsrFallback': true,    'allowTax': false,    'allowCardholderSignatureBypass': false,    'avsCompulsory': false,    'payconexSdk': false,    'avsEnabled': false,    'allowUnreferenced': false,    'enableCardHolderReceipt': true,    'allowKeyed': true  },  'merchantDetails': {},  'taxList': [],  'tipList': []}"
                        , CoreSettings.class);

                Log.d("SETTINGS", "FETCH");
                terminal.initWithConfiguration(this, pref.getPaymentGatewayID(), pref.getPaymentGatewaySecretPass(), mySettings);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Routes the core sale response by its inputMethod field: "keyed" goes to CardActivity and any
     * other value to ReaderActivity. A response without that field throws JSONException, which is
     * printed, and nothing is forwarded.
     */
    @Override
    public void onSaleResponse(CoreSaleResponse saleResponse) {

        JSONObject object;
        try {
            object = new JSONObject(saleResponse.getAsJsonObject());

            if (object.getString("inputMethod").equals("keyed")) {

                CardActivity.sendPaymentWorldnet(saleResponse.getAsJsonObject());
            } else {

                ReaderActivity.sendPaymentWorldnet(saleResponse.getAsJsonObject());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSettingsRetrieved(CoreSettings coreSettings) {

        Log.d("SETTINGS", "RECEIVED");


        // The confirmation toast needs a context; the returned settings object is not kept.
        if (context != null) {
            AndroidUtils.showToast(context, "Gateway Settings retrieved successfully.");
        }
    }

    /**
     * Writes body to a file of the given name in a Notes folder on external storage. The writer
     * does not append, so earlier content is replaced, and the "Saved" toast appears only after a
     * successful write.
     */
    public void generateNoteOnSD(Context context, String fileName, String body) {

        try {

            // The folder is created on first use.
            File root = new File(Environment.getExternalStorageDirectory(), "Notes");

            if (!root.exists()) {
                root.mkdirs();
            }

            File noteFile = new File(root, fileName);
            try (FileWriter writer = new FileWriter(noteFile)) {
                writer.append(body);
                writer.flush();
            }

            Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the error and its message as a toast when a context is set. A TIMEOUT also resets the
     * reader screen's instruction and closes both screens' progress dialogs.
     */
    @Override
    public void onDeviceError(CoreDeviceError coreDeviceError, String message) {

        if (context != null) {
            AndroidUtils.showToast(context, coreDeviceError.toString() + " " + message);
        }

        if (coreDeviceError.toString().equals("TIMEOUT")) {

            Log.d("TIMEOUT", "YES");

            if (currentActivity.equals("R")) {

                ReaderActivity.instruction.setText("Click here to start new transaction");

                if (ReaderActivity.progressDialog != null) {
                    ReaderActivity.progressDialog.dismiss();
                }
            }

            if (ReaderSettingsActivity.progressDialog != null) {
                ReaderSettingsActivity.progressDialog.dismiss();
            }
        }
    }

    /**
     * Closes the progress dialog of the screen named by currentActivity and shows the error there;
     * with no matching screen it falls back to a toast.
     */
    @Override
    public void onError(CoreError coreError, String message) {

        Log.d("ERROR", currentActivity);

        if (currentActivity.equals("S")) {

            if (ReaderSettingsActivity.progressDialog != null) {
                ReaderSettingsActivity.progressDialog.dismiss();
            }

        } else if (currentActivity.equals("R")) {

            if (ReaderActivity.progressDialog != null) {
                ReaderActivity.progressDialog.dismiss();
            }

            AndroidUtils.showAlertDialog(DeviceService.context, coreError.toString());

            // DEVICE_NOT_CONNECTED also points the user to the settings screen.
            if (coreError.toString().equals("DEVICE_NOT_CONNECTED")) {
                ReaderActivity.instruction.setText("Please connect device from settings.");
            }
        } else if (currentActivity.equals("C")) {

            if (CardActivity.progressDialog != null) {
                CardActivity.progressDialog.dismiss();
            }

            AndroidUtils.showAlertDialog(DeviceService.context, coreError.toString());

        } else {

            if (context != null) {
                AndroidUtils.showToast(context, coreError.toString());
            }
        }

        // btflag is reset on every error, so a later SCAN_STOPPED will not report an empty scan.
        btflag = 0;

        Log.d("ERROR", coreError.toString() + " " + message);
    }

    /**
     * Reacts to core status messages by name. TIMEOUT resets the screens, SCAN_STARTED and
     * SCAN_STOPPED bracket a Bluetooth scan, PROCESSING and AUTHORISING open the payment spinner,
     * and TRANSACTION_TERMINATED closes it.
     */
    @Override
    public void onMessage(CoreMessage coreMessage) {

        Log.d("ALEX", coreMessage.toString());

        if (coreMessage.toString().equals("TIMEOUT")) {

            if (currentActivity.equals("R")) {

                ReaderActivity.instruction.setText("Click here to start new transaction");

                if (ReaderActivity.progressDialog != null) {
                    ReaderActivity.progressDialog.dismiss();
                }
            }

            if (ReaderSettingsActivity.progressDialog != null) {
                ReaderSettingsActivity.progressDialog.dismiss();
            }

        } else if (coreMessage.toString().equals("SCAN_STOPPED")) {

            if (ReaderSettingsActivity.progressDialog != null) {
                ReaderSettingsActivity.progressDialog.dismiss();
            }

            // If a scan stops with btflag still 1 and no device list has arrived, the user is told
            // nothing was found, and selectBTDevice(-1) ends the selection.
            if (btflag == 1 && arrayList.size() <= 0) {

                AndroidUtils.showAlertDialog(context, "No device found.");

                btflag = 0;

                terminal.selectBTDevice(-1);
            }

        } else if (coreMessage.toString().equals("SCAN_STARTED")) {

            // The device list from the previous scan is dropped, so SCAN_STOPPED sees only devices
            // from this scan.
            arrayList.clear();
            btflag = 1;
        }

        // These checks run after the chain above and independently of it; each one assigns a new
        // loading dialog to ReaderActivity.progressDialog.
        if (coreMessage.toString().equals("PROCESSING")) {

            ReaderActivity.progressDialog = AndroidUtils.showLoadingDialog(context, "Processing Payment...");
        }

        if (coreMessage.toString().equals("AUTHORISING")) {

            ReaderActivity.progressDialog = AndroidUtils.showLoadingDialog(context, "Processing Payment...");
        }

        if (coreMessage.toString().equals("TRANSACTION_TERMINATED")) {

            ReaderActivity.worldnetFlag = 0;

            if (ReaderActivity.progressDialog != null && ReaderActivity.progressDialog.isShowing()) {

                ReaderActivity.progressDialog.dismiss();
            }

        }
    }

    /**
     * Devices last offered by onSelectBTDevice. The list is emptied on SCAN_STARTED and on
     * disconnect, and onMessage reads it to detect an empty scan.
     */
    ArrayList<Object> arrayList = new ArrayList<Object>();
    /**
     * Current device-choice dialog, kept so that a newer device list can close it before opening
     * its own.
     */
    private AlertDialog bluetoothSelection;

    @Override
    public void onLogMessage(String message) {

        // Each message goes to logcat and is added as one line to a file named from pref.getMID(),
        // in the form log-<value>.txt.
        Log.d("LOGS", message);
        // Appended to the log file that Support uploads
        File logFolder = new File(Environment.getExternalStorageDirectory() + "/TakeCharge/log");
        // mkdirs does nothing once the folder exists, so the folder is created only for the first
        // message.
        logFolder.mkdirs();
        try (FileWriter writer = new FileWriter(new File(logFolder, "log-" + pref.getMID() + ".txt"), true)) {
            writer.append(message).append("\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefundResponse(CoreRefundResponse coreRefundResponse) {

    }

    /**
     * Records the connection that the core terminal reports. connectionType "AUDIO" sets reader
     * type "A" and any other value sets "B". The list is replaced by one row from serialNumber and
     * batteryPercentage, for example "Battery: 85%".
     */
    @Override
    public void onDeviceConnected(DeviceEnum device, HashMap<String, String> info) {

        btflag = 0;
        connectedDevice = 1;

        // All entries are joined into one log line.
        String data = "";

        for (Map.Entry map : info.entrySet()) {
            data += " " + map.getKey() + ": " + map.getValue();
        }

        Log.d("RESP", data);

        if (info.get("connectionType").equals("AUDIO")) {
            currentDevice = "A";
            pref.setReaderType("A");
        } else {
            currentDevice = "B";
            pref.setReaderType("B");
        }

        readerList.clear();

        Reader reader = new Reader();
        reader.setModelName(info.get("serialNumber"));
        reader.setModelNumber("Battery: " + info.get("batteryPercentage") + "%");
        readerList.add(reader);

        if (currentActivity.equals("S")) {

            ReaderSettingsActivity.readerAdapter.notifyDataSetChanged();

            if (ReaderSettingsActivity.progressDialog != null) {
                ReaderSettingsActivity.progressDialog.dismiss();
            }
        }
    }

    /**
     * Resets all connection state whichever reader dropped, and refreshes the settings list when
     * that screen is current.
     */
    @Override
    public void onDeviceDisconnected(DeviceEnum device) {

        if (ReaderSettingsActivity.progressDialog != null) {
            ReaderSettingsActivity.progressDialog.dismiss();
        }

        connectedDevice = 0;
        btflag = 0;
        currentDevice = "";
        pref.setReaderType("");
        arrayList.clear();
        readerList.clear();

        if (currentActivity.equals("S")) {
            ReaderSettingsActivity.readerAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onOfflineSaleRequest(CoreSale coreSale) {

    }

    @Override
    public void onRequestCloseBatchResponse(CoreCloseBatchResponse coreCloseBatchResponse) {

    }

    @Override
    public void onSecureCardResponse(CoreSecureCardResponse coreSecureCardResponse) {

    }

    @Override
    public void onTransactionReportRetrieved(CoreTransactionReports coreTransactionReports) {

    }

    @Override
    public void onDeviceInfoReturned(HashMap<String, String> hashMap) {

    }

    @Override
    public void onGiftCardDataReturned(HashMap<String, String> hashMap) {

    }

    @Override
    public void onLoginUrlRetrieved(String s) {

    }

    @Override
    public void onTransactionListResponse(CoreTransactions coreTransactions) {

    }

    @Override
    public void onBalanceInquiryRetrieved(CoreResponse coreResponse) {

    }

    @Override
    public void onLoyaltyCardDataRetrieved(CoreLoyaltyCardData coreLoyaltyCardData) {

    }

    @Override
    public void onReversalRetrieved(CoreResponse coreResponse) {

    }

    @Override
    public void onRequestUpdateResponse(CoreResponse coreResponse) {

    }

    @Override
    public void onAutoConfigProgressUpdate(String progress) {

    }

    @Override
    public void onButtonPressed(Button button) {

    }

    @Override
    public void onRequestExpiryDate() {

    }

    @Override
    public void onRequestPin(RequestPinType requestPinType) {

    }

    @Override
    public void onRequestSetAmount(CoreSale coreSale) {

    }

    @Override
    public void onSignatureRequired(CoreSignature coreSignature) {

    }

    /**
     * The first application in the list is always chosen; the user is not asked.
     */
    @Override
    public void onSelectApplication(ArrayList<String> list) {

        terminal.submitApplication(0);
    }

    /**
     * Shows the core terminal's device list. The tapped index goes back through selectBTDevice,
     * and Cancel sends -1.
     */
    @Override
    public void onSelectBTDevice(ArrayList<Object> devices) {

        // A dialog left over from an earlier list is closed, so only the newest list is shown.
        if ((bluetoothSelection != null) && bluetoothSelection.isShowing()) {
            bluetoothSelection.dismiss();
        }

        arrayList.clear();
        // Copied into arrayList so that SCAN_STOPPED in onMessage knows devices were found.
        arrayList.addAll(devices);

        // The found devices are offered in a list dialog for selection
        ArrayList<String> deviceName = new ArrayList<String>();

        // Names are added in the same order as devices, so the dialog index matches the terminal's
        // own list.
        for (BluetoothDevice device : (ArrayList<BluetoothDevice>) (ArrayList) devices) {
            deviceName.add(device.getName());
        }

        CharSequence[] itemsString = (CharSequence[]) deviceName.toArray(new CharSequence[devices.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Bluetooth devices");

        builder.setItems(itemsString, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                terminal.selectBTDevice(which);
                btflag = 0;

                // The searching spinner is swapped for a "Connecting..." spinner, which the
                // connect, disconnect and connection-error callbacks later close.
                if (ReaderSettingsActivity.progressDialog != null) {
                    ReaderSettingsActivity.progressDialog.dismiss();
                    ReaderSettingsActivity.progressDialog = AndroidUtils.showLoadingDialog(context, "Connecting...");
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Cancel passes -1, the same value that onMessage sends after an empty scan.
                terminal.selectBTDevice(-1);
                btflag = 0;
            }
        });

        bluetoothSelection = builder.create();
        bluetoothSelection.show();

    }

    @Override
    public void onSelectSerialPort(ArrayList<String> arrayList) {

    }

    /**
     * Only closes the settings spinner; the user gets no message from this callback.
     */
    @Override
    public void onDeviceConnectionError() {

        if (ReaderSettingsActivity.progressDialog != null) {
            ReaderSettingsActivity.progressDialog.dismiss();
        }
    }

    public static void loadDialog() {

    }


}
