package com.elvevo.core.admin;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.elvevo.core.CoreAndroidWallet;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleEbt;
import com.elvevo.core.CoreSaleEmv;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleTrack;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreUtil;
import com.elvevo.core.admin.rest.RestConnector;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.DeviceState;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.TerminalState;
import com.elvevo.core.common.enums.TerminalType;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Android front end of the terminal. Instances come from getInstance, which needs initialize
 * afterwards, or from the public constructor. The public constructor does not set the shared
 * singleton, so both routes can exist at once.
 */
public final class AndroidTerminal extends TerminalBase {
	private static String LOG_NAME = "AndroidTerminal: ";
	//INTERNAL VARIABLES
	private static AndroidTerminal singleton;
	private AndroidListener androidListener;
	private Context context;
	private AndroidPluginManager pluginManager;

	private AtomicBoolean useTerminalContextFeature=new AtomicBoolean(false);

	/**
	 * Creates a new instance of <b>AndroidTerminal</b> class without any <u>CoreAPIListener</u> delegate.
	 *
	 */
	private AndroidTerminal() {
	}

	/**
	 * Creates a new instance of <b>AndroidTerminal</b> class with the <u>CoreAPIListener</u> delegate <i>listener.</i>
	 * @param listener
	 * <i>{CoreAPIListener} </i> An instance of class that implements <u>CoreAPIListener</u> interface to receive callbacks from the Core library.
	 *
	 */
	public AndroidTerminal(CoreAPIListener listener) {
		// Unlike initialize, this path skips initializeContext, so the terminal context is not
		// reset before setUp marks it READY.
		super.initListener();
		setUp(listener);
	}

	/**
	 * Returns the singleton instance, creating it if required.
	 *
	 * @return {@link AndroidTerminal}
	 */
	public static AndroidTerminal getInstance() {
		// Created lazily on first call. The private constructor runs neither initListener nor
		// setUp, so pluginManager and the listener stay null until initialize is called.
		if (singleton == null) {
			singleton = new AndroidTerminal();
		}
		return singleton;
	}

	/**
	 * initializes the Android object with the <u>CoreAPIListener</u> delegate.
	 *
	 * @param listener
	 * <i>{CoreAPIListener} </i> An instance of class that implements <u>CoreAPIListener</u> interface to receive callbacks from the Core library.
	 */
	public void initialize(CoreAPIListener listener) {
		initializeContext();
		super.initListener();
		setUp(listener);
	}

	/**
	 * initializes the Android defaults without a <u>CoreAPIListener</u> delegate.
	 *
	 */
	public void initialize() {
		initializeContext();
		super.initListener();
		setUp(null);
	}

	/**
	 * Only PENDING_INIT or READY is reset to INITIALIZING/DISCONNECTED, and a BUSY device blocks
	 * that reset. In every case the calling initialize still runs setUp afterwards.
	 */
	private void initializeContext(){

		//terminalContext
		if (getTerminalContext().getTerminalState().equals(TerminalState.PENDING_INIT)
				||getTerminalContext().getTerminalState().equals(TerminalState.READY)){

			if (getTerminalContext().getDeviceState().equals(DeviceState.BUSY)){
				sendError(CoreDeviceError.DEVICE_BUSY, EventTypeEnum.ERROR_DEVICE);
				return;
			}else {
				TerminalContext terminalContext=new TerminalContext(TerminalState.INITIALIZING, DeviceState.DISCONNECTED);
				setTerminalContext(terminalContext);
			}
		}else if (getTerminalContext().getTerminalState().equals(TerminalState.INITIALIZING)){
			sendCallback(EventTypeEnum.ERROR_SETTINGS, "error", CoreError.ERROR_TERMINAL_INITIALIZING);
		}
	}
	/*
	 * Creates the plugin manager, attaches an AndroidListener (wrapping the given listener, if any),
	 * sets up the logger and marks the terminal as ready.
	 */

	private void setUp(CoreAPIListener listener) {
		pluginManager = new AndroidPluginManager(this);

		if (listener == null) {
			androidListener = new AndroidListener();
		} else {
			androidListener = new AndroidListener(listener);
		}
		addAPIListener(androidListener);
		AdminLogger.getInstance().setTerminalConnector(this);
		// Log files go to a "core" folder under the external storage root.
		AdminLogger.getInstance().sePath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/core/");
		String[][] array={{"Platform","Android"},{"SDK Version", getSdkVersion()}};
		log(LOG_NAME+"\n"+CoreUtil.getAsciiTableString("SDK INFORMATION",array), LogLevel.LEVEL_INFO);

		// Set last, after the listener and logger exist. initDevice needs READY when the terminal
		// context feature is on.
		getTerminalContext().setTerminalState(TerminalState.READY);

	}

	/**
	 * Initialises the CORE library with the terminalId and secret string resources of the client Android project.
	 *
	 * @param context
	 * <i>{Application Context)</i> the Application context from where to retrieve the configuration settings.
	 */

	public void initWithConfiguration(Context context) {
		// Credentials come from string resources named "terminalId" and "secret". getIdentifier
		// returns 0 for a missing name. Both values must be non-empty, otherwise only the error
		// callback is sent.
		log(LOG_NAME + " initWithConfiguration payconfig", LogLevel.LEVEL_INFO);
		String terminalId = "";
		String secret = "";

		int resId = 0;

		resId = context.getResources().getIdentifier("terminalId", "string", context.getApplicationInfo().packageName);
		if (resId != 0) {
			terminalId = context.getString(resId);
		}

		resId = context.getResources().getIdentifier("secret", "string", context.getApplicationInfo().packageName);
		if (resId != 0) {
			secret = context.getString(resId);
		}
		if (!terminalId.isEmpty() && !secret.isEmpty()) {
			initWithConfiguration(context, terminalId, secret);
		} else {
			sendCallback(EventTypeEnum.ERROR_SETTINGS, "error", CoreError.TERMINALID_OR_SECRET_NOT_DEFINED_IN_PAYCONFIG);

		}
	}

	/**
	 * Initializes the CORE library with the given credentials; the gateway URL, ISV token and custom BIN ranges
	 * are read from the resources of the client Android project.
	 *
	 * @param context
	 * <i>{Application Context)</i> the Application context where to retrieve the configuration settings.
	 * @param terminalId
	 * <i>{String}</i> possibly unique code that identifies the terminal.
	 * @param secret
	 * <i>{String}</i> possibly unique code that secures a particular device.
	 */
	public void initWithConfiguration(Context context, String terminalId, String secret) {
		log(LOG_NAME + " initWithConfiguration", LogLevel.LEVEL_INFO);

		String url = retrieveUrlFromResourceFile(context);
		// A missing "customBinRanges" array gives null, which keeps the current
		// CoreUtil.customBinRanges (see the null check below).
		int resId=context.getResources().getIdentifier("customBinRanges", "array", context.getApplicationInfo().packageName);
		String[] customBinRanges= resId!=0? context.getResources().getStringArray(resId):null;
		setContext(context);

		setConfigurationAndRetrieveSettings(context,  terminalId,  secret,  url,  retrieveIsvTokenFromResourceFile(context),customBinRanges, getLogCount());
	}

	/**
	 * Initialises the CORE library with key-value pairs specified in the 'configuration' map.
	 *
	 * @param configuration
	 * <i>{HashMap}</i> Contains the properties to set the configuration for the application in order to communicate with the Gateway. <br/>
	 *                                            <b>Keys:</b><br/>
	 *                                                            gatewayTestUrl - <i>{String}</i > gatewayDevUrl - <i>{String}</i > gatewayLiveUrl - <i>{String}</i >
	 *                                                            isvToken - <i>{String}</i > customBinRangesArray - <i>{String[]}</i > logFileMaxLines - <i>{Integer}</i >
	 */
	public void initWithConfiguration(Context context, String terminalId, String secret, HashMap<String, Object> configuration) {
		log(LOG_NAME + " initWithConfiguration configuration", LogLevel.LEVEL_INFO);
		try {
			if (configuration != null) {


				log(Collections.singletonList(configuration.keySet()).toString(), LogLevel.LEVEL_INFO);
				String gatewayUrl="";
				// The URL key depends on the mode, so setMode must run before this call. A missing
				// key leaves an empty URL, which later reports ERROR_INVALID_URL.
				if (getMode().equals(CoreMode.TEST)){
					if (configuration.containsKey("gatewayTestUrl"))
					gatewayUrl=(String) configuration.get("gatewayTestUrl");
				}else if (getMode().equals(CoreMode.DEV)) {
					if (configuration.containsKey("gatewayDevUrl"))
					gatewayUrl=(String) configuration.get("gatewayDevUrl");
				}else{
					if (configuration.containsKey("gatewayLiveUrl"))
					gatewayUrl = (String) configuration.get("gatewayLiveUrl");
				}

				// An absent isvToken becomes an empty string, not null.
				String isvToken = configuration.containsKey("isvToken")? (String) configuration.get("isvToken"):"";

				String[] customBinRanges = configuration.containsKey("customBinRangesArray") ? (String[]) configuration.get("customBinRangesArray"):null;


				int logCountFromConfig=0;
				if (configuration.containsKey("logFileMaxLines")){
					try{
						// A value that is not an Integer leaves 0, and 0 later selects the default
						// of 10000 lines.
						logCountFromConfig=(Integer) configuration.get("logFileMaxLines");
					}catch (Exception e){
						// wrong format
					}
				}


				setConfigurationAndRetrieveSettings(context, terminalId, secret, gatewayUrl, isvToken,customBinRanges,logCountFromConfig);
			} else {
				sendCallback(EventTypeEnum.ERROR_SETTINGS, "error", CoreError.INCORRECT_PAYCONFIG_SETTINGS);
			}
		} catch (Exception error) {
			sendCallback(EventTypeEnum.ERROR_SETTINGS, "error", CoreError.INCORRECT_PAYCONFIG_SETTINGS);
		}
	}

	private void setConfigurationAndRetrieveSettings(Context context, String terminalId, String secret, String url, String isvToken,String customBinRanges[],int logCountFromConfig) {

		// Only null is rejected here. Empty terminalId or secret strings pass through to the base
		// class.
		if (terminalId == null) {
			sendCallback(EventTypeEnum.ERROR_SETTINGS, "error", CoreError.INCORRECT_SETTINGS_TERMINAL);
			return;
		}

		if (secret == null) {
			sendCallback(EventTypeEnum.ERROR_SETTINGS, "error", CoreError.INCORRECT_SETTINGS_SECRET);
			return;
		}

		if (url == null || url.isEmpty()) {
			sendCallback(EventTypeEnum.ERROR_SETTINGS, "error", CoreError.ERROR_INVALID_URL);
			return;
		}
		log("COREPAY URL " + url, LogLevel.LEVEL_INFO);
		log("SDK version " + getSdkVersion(), LogLevel.LEVEL_INFO);

		setContext(context);
		// The URL is already known to be non-empty, so this catches a whitespace-only value such
		// as "  ".
		if (!"".equals(url.trim())) {
			setUrl(url);
		} else {
			sendCallback(EventTypeEnum.ERROR_SETTINGS, "error", CoreError.ERROR_INVALID_URL);
			return;
		}

		// Limit rule. 0 (unset) gives 10000. Any value of 50 or less, negatives included, is
		// replaced by 10000. Larger values are kept, so 30 becomes 10000 and 200 stays 200.
		if (logCountFromConfig!=0){
			if (logCountFromConfig<=50){
				logCountFromConfig=10000;
			}
			AdminLogger.getInstance().setLogFileMaxLines(logCountFromConfig);
		}else{
			AdminLogger.getInstance().setLogFileMaxLines(10000);
		}


		setIsvToken(isvToken);
		// BIN ranges are a static in CoreUtil, so they are shared by every terminal instance and
		// kept when none are given.
		if (customBinRanges != null)
			CoreUtil.customBinRanges = customBinRanges;
		super.initWithConfiguration(terminalId, secret);
	}

	private int getLogCount(){
		int logCount=0;
		int resId;
		try {
			resId=context.getResources().getIdentifier("logFileMaxLines", "string", context.getApplicationInfo().packageName);
			if (resId != 0) {
				// A non-numeric resource throws NumberFormatException, which is logged, and the
				// method returns 0, i.e. the default.
				logCount= Integer.valueOf(context.getString(resId));
			}
		} catch (Exception e) {
			log("setLogCount " + e.getMessage(), LogLevel.LEVEL_ERROR);
		}
		return logCount;
	}

	/**
	 * Initializes the CORE library with the <b>CoreSettings</b> and the credentials.
	 *
	 * @param settings
	 * <i>{CoreSettings} </i> The CoreSettings for the application in order to communicate with the Gateway.
	 */

	public boolean initWithConfiguration(Context context, String terminalId, String secret, CoreSettings settings) {
		log(LOG_NAME + " InitWithConfiguration ", LogLevel.LEVEL_INFO);
		// Currency is required here because it is copied into the terminal below.
		if (settings == null || settings.getCurrency() == null || terminalId == null || secret == null) {
			sendError(CoreError.INCORRECT_SETTINGS, EventTypeEnum.ERROR_SETTINGS);

			return false;
		}
		setContext(context);
		// This path reads the URL and token from resources, never calls the base
		// initWithConfiguration, and fixes the type to CHP. It reports
		// SETTINGS_RETRIEVED_AND_PARSED itself with the given settings.
		String url = retrieveUrlFromResourceFile(context);
		if (url == null) {
			sendError(CoreError.RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND, EventTypeEnum.ERROR_SETTINGS);
			return false;
		}

		String isvToken = retrieveIsvTokenFromResourceFile(context);

		log("SDK version " + getSdkVersion(), LogLevel.LEVEL_INFO);
		log("COREPAY URL " + url, LogLevel.LEVEL_INFO);
		if (isvToken != null) {
			log("ISV Token set", LogLevel.LEVEL_INFO);
		}
		setUrl(url);
		setTerminalId(terminalId);
		setSecret(secret);
		setTerminalType(TerminalType.CHP);
		this.settings = settings;
		setIsvToken(isvToken);

		setCurrency(settings.getCurrency());
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("settings", settings);
		sendCallback(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED, map);
		return true;
	}


	/**
	 * Initializes the card reader with optional configuration information
	 *
	 *
	 * @param device
	 * <i>{DeviceEnum}</i> Payment device which should be initialized
	 * @param  connectionType
	 * <i>{DeviceConnectionType}</i> Type of connection of the device (USB, Bluetooth)
	 * @param  bluetoothAddress
	 * <i>{String}</i> bluetooth address of connected device (available from the pairing list of the phone bluetooth configuration)
	 */

	public void initDevice(DeviceEnum device, DeviceConnectionType connectionType, String bluetoothAddress) {
		HashMap<String,Object> map=new HashMap<String, Object>();
		if (bluetoothAddress!=null) {
			map.put("bluetoothAddress",bluetoothAddress);
		}
		initDevice(device,connectionType,map);
	}
	public void initDevice(DeviceEnum device, DeviceConnectionType connectionType, String bluetoothAddress,HashMap<String,Object> deviceConfiguration) {

			// With a null deviceConfiguration the Bluetooth address is dropped and null is passed
			// on.
			if (deviceConfiguration !=null &&( bluetoothAddress!=null)) {
				// This writes into the caller's map.
				deviceConfiguration.put("bluetoothAddress",bluetoothAddress);
			}
			initDevice(device,connectionType,deviceConfiguration);
	}

	/**
	 * Initializes the card reader with optional configuration information
	 *
	 *
	 * @param device
	 * <i>{DeviceEnum}</i> Payment device which should be initialized
	 * @param  connectionType
	 * <i>{DeviceConnectionType}</i> Type of connection of the device (USB, Bluetooth)
	 * @param  deviceConfiguration
	 * <i>{HashMap}</i> list of possibly optional, device-specific configuration, e.g. bluetooth address or terminal owner
	 */
	public void initDevice(DeviceEnum device, DeviceConnectionType connectionType, HashMap<String,Object> deviceConfiguration) {

			if (device == null) {
				sendError(CoreDeviceError.DEVICE_CANNOT_BE_NULL,EventTypeEnum.ERROR_DEVICE);
				return;
			}

			if (deviceConfiguration!=null && deviceConfiguration.containsKey("useTerminalContextFeature")){
				// The flag is a field, so a value set by one call stays in effect for later calls
				// until a map supplies the key again.
				useTerminalContextFeature.set(((Boolean)deviceConfiguration.get("useTerminalContextFeature")));
			}
			// State checks run only with the terminal context feature on. Without it a device may
			// be initialised in any terminal or device state.
			if (useTerminalContextFeature.get()) {
				if (!checkTerminalStateForInitDevice())
					return;
				if (!checkDeviceStateForInitDevice())
					return;
			}
			if (deviceConfiguration != null) {
				// Reconnect defaults to true. Only an explicit forceReconnect=false stops a
				// re-init while a device is connected. A null map skips this check entirely.
				boolean reconnectDevice = deviceConfiguration.containsKey("forceReconnect") && !(Boolean) deviceConfiguration.get("forceReconnect") ? false : true;
				if (connectedDevice != DeviceEnum.NODEVICE && !reconnectDevice) {
					sendUserMessages(CoreMessage.DEVICE_ALREADY_CONNECTED);
					return;
				}
			}
			log(LOG_NAME + " initDevice " + device.toString(), LogLevel.LEVEL_INFO);
			super.setDevice(device);

			// For NODEVICE with settings present, no event and no error is sent. Only the device
			// was recorded above.
			if (settings != null && !device.equals(DeviceEnum.NODEVICE)) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("device", device);
				map.put("connectionType", connectionType);

				if (deviceConfiguration != null) {
					map.putAll(deviceConfiguration);
				}
				sendCallback(EventTypeEnum.DEVICE_INIT, map);
				// setDeviceState records the state only when the terminal context feature is on.
				setDeviceState(DeviceState.INITIALIZING);
			} else if (settings == null) {
				sendError(CoreDeviceError.SETTINGS_MISSING,EventTypeEnum.ERROR_DEVICE);
			}

	}

	private boolean checkTerminalStateForInitDevice(){

		// With no default case, any state other than the three listed returns false without an
		// error callback.
		switch ( getTerminalContext().getTerminalState()) {

			case PENDING_INIT:{
				sendError(CoreDeviceError.TERMINAL_NOT_READY,EventTypeEnum.ERROR_DEVICE);
				return false;
			}
			case INITIALIZING:{
				sendError(CoreDeviceError.TERMINAL_NOT_READY,EventTypeEnum.ERROR_DEVICE);
				return false;
			}
			case READY:{
				return true;
			}
		}
		return false;
	}

	private boolean checkDeviceStateForInitDevice(){

		log(LOG_NAME+"DeviceState: "+ getTerminalContext().getDeviceState().toString(), LogLevel.LEVEL_INFO);
		// DISCONNECTED is the only device state that allows initialisation. Every other listed
		// state reports its own error.
		switch ( getTerminalContext().getDeviceState()) {

			case READY:
				sendError(CoreDeviceError.DEVICE_ALREADY_CONNECTED,EventTypeEnum.ERROR_DEVICE);
				return false;
			case CONNECTING:
				sendError(CoreDeviceError.DEVICE_CONNECTING,EventTypeEnum.ERROR_DEVICE);
				return false;
			case BUSY:
				sendError(CoreDeviceError.DEVICE_BUSY,EventTypeEnum.ERROR_DEVICE);
				return false;
			case INITIALIZING:
				sendError(CoreDeviceError.DEVICE_INITIALIZING,EventTypeEnum.ERROR_DEVICE);
				return false;
			case RELEASING_RESOURCES:
				sendError(CoreDeviceError.DEVICE_RELEASING_RESOURCES,EventTypeEnum.ERROR_DEVICE);
				return false;
			case DISCONNECTED:
				return true;
		}
		return false;
	}

	@Override
	public void startInitDevice(DeviceEnum device, HashMap<String, Object> deviceConfiguration){
		super.setDevice(device);

		if (settings != null && !device.equals(DeviceEnum.NODEVICE)) {
			// An IDTECH reader over Bluetooth with an existing plugin callback counts as a
			// reconnect. The plugin is not initialised again, and only RECONNECTING is shown.
			if (device == DeviceEnum.IDTECH && pluginCallBack != null && pluginCallBack.connectionType == DeviceConnectionType.BLUETOOTH) {
				log("IDTech BT device reconnect, not re-initializing",LogLevel.LEVEL_INFO);
				sendUserMessages(CoreMessage.RECONNECTING);
				return;
			}


			pluginManager.initialize(device, deviceConfiguration);
		} else if (settings == null) {
			sendError(CoreDeviceError.SETTINGS_MISSING,EventTypeEnum.ERROR_DEVICE);
		}
	}


	/**
	 * processSale function.
	 * <ul>
	 * <li>for track, EMV, keyed and wallet sales - processes the sale directly</li>
	 * <li>for other sales with a connected device - triggers the <b>REQUEST_CARD</b> event with the sale</li>
	 * <li>for EBT sales without a connected device - processes the sale directly</li>
	 * </ul>
	 *
	 * @param saleDetails
	 * <i>{CoreSale} </i> saleDetails - Contains the properties and parameters pertaining to a standard sale.
	 */
	@Override
	public void processSale(CoreSale saleDetails) {
		log(LOG_NAME + " processSale ", LogLevel.LEVEL_INFO);
		// start validating for presence of required Card parameters and other details
		if (!validateFields(saleDetails)) return;
		log("Connected device is " + connectedDevice, LogLevel.LEVEL_INFO);
		// These sale types already carry their card data, so they go straight to the base class,
		// whatever device is connected.
		if (saleDetails instanceof CoreSaleTrack || saleDetails instanceof CoreSaleEmv || saleDetails instanceof CoreSaleKeyed || saleDetails instanceof CoreAndroidWallet) {
			super.processSale(saleDetails);
		} else if (!connectedDevice.equals(DeviceEnum.NODEVICE)) {

			// With a device connected but no plugin callback, no event or error is sent.
			if (pluginCallBack != null) {
				HashMap<String, Object> map = new HashMap<>();
				map.put("coreSale", saleDetails);
				sendCallback(EventTypeEnum.REQUEST_CARD, map);




			}
		} else {
			// EBT is the only remaining type that may run without a reader.
			if(saleDetails instanceof CoreSaleEbt){
				super.processSale(saleDetails);
			}else {
				log("processSale: device is not connected", LogLevel.LEVEL_ERROR);
				sendError(CoreError.DEVICE_NOT_CONNECTED, EventTypeEnum.ERROR_SALE);
			}
		}
	}

	boolean validateFields(CoreSale saleDetails) {
		// With delayed auth on and a device connected, field validation is skipped entirely.
		if (isDelayedAuthEnabled() && !connectedDevice.equals(DeviceEnum.NODEVICE)) {
			return true;
		}
		final CoreUtil.Validator validator = CoreUtil.validateFields(saleDetails);
		if (validator.isError()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("error", validator.getErrorType());
			map.put("message", "Missing field: " + validator.getMissingField());
			// The error goes through the controller queue as ERROR_SALE with the error type and
			// the name of the missing field.
			controller.sendToQueue(EventTypeEnum.ERROR_SALE, map);
			return false;
		}
		return true;
	}

	/**
	 * method to set connection and reading timeout of http connector
	 *
	 * @param connectionTimeOut
	 * <i>{Integer} </i> timeout for establishing the connection to the gateway or waiting for its response
	 *
	 * <br/><br/><b>Note:</b> setting this timeout to too small number may case exceptions in sending messages to gateway.
	 *                        Use this with caution
	 */

	public boolean setConnectionTimeOut(int connectionTimeOut) {
		return RestConnector.setConnectionTimeOut(connectionTimeOut);
	}

	/**
	 * Submits a captured signature for the current sale.
	 *
	 * @param coreSignature depends on payment method.
	 * <br/><b>EMV</b> - coreSignature of type CoreSignatureEmv containing gestureImage
	 * <br/><b>OEM TRACK</b> - coreSignature of type CoreSignatureTrack containing gestureImage, device serial number, application ID
	 */

	@Override
	public void submitSignature(CoreSignature coreSignature) {
		super.submitSignature(coreSignature);
	}

	/**
	 * This function is called to print customer receipt.
	 *
	 * @param receiptUrl
	 * <i>String </i> receiptUrl- the receipt to print
	 * @param context
	 * <i>android.content.Context </i> The context of an Android application, which allows access to application-specific resources and classes, as well as up-calls for application-level operations such as launching activities, broadcasting and receiving intents, etc.
	 * @param bitmap
	 * <i>android.graphics.Bitmap </i> The image representing the printable receipt
	 */

	public void printReceipt(String receiptUrl, Context context, Bitmap bitmap) {

		log(LOG_NAME + " printReceipt ", LogLevel.LEVEL_INFO);
		HashMap<String, Object> map = new HashMap<>();
		map.put("context", context);
		map.put("receipt", receiptUrl);
		map.put("bitmap", bitmap);
		sendCallback(EventTypeEnum.PRINT_RECEIPT, map);
	}

	/**
	 * This functions sends the receipt parameters to the delegates to be printed.
	 *
	 * @param params
	 * <i>HashMap </i> params - the receipt parameters
	 * @param context
	 * <i>android.content.Context </i> The context of an Android application, which allows access to application-specific resources and classes, as well as up-calls for application-level operations such as launching activities, broadcasting and receiving intents, etc.
	 * @param bitmap
	 * <i>android.graphics.Bitmap </i> The image representing the printable receipt
	 */
	public void printReceipt(HashMap<String, Object> params, Context context, Bitmap bitmap) {
		log(LOG_NAME + " printReceipt ", LogLevel.LEVEL_INFO);
		HashMap<String, Object> map = new HashMap<>();
		map.put("context", context);
		map.put("receipt", params);
		map.put("bitmap", bitmap);
		sendCallback(EventTypeEnum.PRINT_RECEIPT, map);
	}

	/**
	 * @return LinkedHashMap<String, String> the payment devices supported by the plugin manager
	 */

	public LinkedHashMap<String, String> listSupportedDevices() {
		// Needs pluginManager, which exists only after setUp.
		return pluginManager.getPaymentDevices();
	}

	/**
	 * Sets the running mode for the SDK, i.e. whether it is for testing or production.
	 *
	 * @param mode {CoreMode} CoreMode in which the SDK will run
	 *
	 */
	@Override
	public void setMode(CoreMode mode) {
		log(LOG_NAME + " setMode ", LogLevel.LEVEL_INFO);
		super.setMode(mode);
		// pluginManager is created in setUp, so calling this before initialize or the listener
		// constructor fails on it.
		pluginManager.setMode(mode);
	}


	/**
	 * Call this function to start the end of day transaction batch settlement.
	 * This function triggers the {@code CLOSE_TRANSACTION_BATCH} event.
	 */
	public void closeTransactionsBatch() {
		log(LOG_NAME + " closeTransactionsBatch ", LogLevel.LEVEL_INFO);
		HashMap<String, Object> map = new HashMap<>();
		map.put("coreTerminal", this);
		sendCallback(EventTypeEnum.CLOSE_TRANSACTION_BATCH, map);
	}

	/**
	 * Requests a transaction report. This function triggers the {@code TRANSACTION_REPORT} event.
	 *
	 * @param settlementDate     <i>{String}</i> The date of settlement (dd-MM-yyyy).
	 * @param criterionType      <i>{String}</i> The criterion type of the report.
	 * @param criterionValue     <i>{String}</i> The criterion value of the report.
	 */

	public void getTransactionReports(String settlementDate, String criterionType, String criterionValue) {
		log(LOG_NAME + " getTransactionReports", LogLevel.LEVEL_INFO);

		if (!CoreUtil.isValidDateFormat(settlementDate)) {
			log(LOG_NAME + " settlement date is not valid. Please use dd-MM-yyyy", LogLevel.LEVEL_INFO);
			sendError(CoreError.DATE_NOT_VALID_FORMAT,EventTypeEnum.ERROR_REPORTING);

			return;
		}

		if (com.elvevo.core.CoreUtil.isNullOrEmpty(criterionType)) {
			log(LOG_NAME + " criterionType cannot be empty", LogLevel.LEVEL_INFO);
			sendError(CoreError.CRITERION_TYPE_CANNOT_BE_EMPTY,EventTypeEnum.ERROR_REPORTING);

			return;
		}

		if (com.elvevo.core.CoreUtil.isNullOrEmpty(criterionValue)) {
			log(LOG_NAME + " criterionValue cannot be empty", LogLevel.LEVEL_INFO);
			sendError(CoreError.CRITERION_VALUE_CANNOT_BE_EMPTY,EventTypeEnum.ERROR_REPORTING);
			return;
		}

		HashMap<String, Object> map = new HashMap<>();
		map.put("settlementDate", settlementDate);
		map.put("criterionType", criterionType);
		map.put("criterionValue", criterionValue);
		map.put("coreTerminal", this);
		sendCallback(EventTypeEnum.TRANSACTION_REPORT, map);

	}

	private String retrieveUrlFromResourceFile(Context context) {
		int resId = 0;
		try {
			resId = getResourceIfExists(context);
		} catch (Exception e) {
			log("URL Host doesn't exists", LogLevel.LEVEL_ERROR);
			sendError(CoreError.RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND,EventTypeEnum.ERROR_SETTINGS);
		}

		if (resId == 0) {
			log("URL Host doesn't exists", LogLevel.LEVEL_ERROR);
			sendError(CoreError.RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND,EventTypeEnum.ERROR_SETTINGS);
			return null;
		}
		return context.getString(resId);
	}

	private String retrieveIsvTokenFromResourceFile(Context context) {
		int resId = 0;
		try {
			//isv token:

			resId = getResourceByTagName(context, "isvToken");

		} catch (Exception e) {
			log("ISV token doesn't exists", LogLevel.LEVEL_INFO);
		}

		if (resId == 0) {
			log("ISV token doesn't exists", LogLevel.LEVEL_INFO);

			return null;
		} else {

			// The returned token may be an empty string. Null is returned only when the resource
			// is missing.
			String tokenValue = context.getString(resId);
			if (!CoreUtil.isNullOrEmpty(tokenValue)) {
				log("ISV token parsed", LogLevel.LEVEL_INFO);
			}
			return tokenValue;
		}
	}

	// picks the gateway URL resource for the current mode, with fallbacks
	private int getResourceIfExists(Context context) {
		int resId;
		// TEST prefers gatewayDebugUrl, then gatewayTestUrl. DEV has no fallback. Any other mode
		// prefers gatewayUrl, then gatewayLiveUrl. 0 means no resource was found.
		if (getMode().equals(CoreMode.TEST)) {
			resId = getResourceByTagName(context, "gatewayDebugUrl");
			if (resId == 0) {
				resId = getResourceByTagName(context, "gatewayTestUrl");
			}
		} else if (getMode().equals(CoreMode.DEV)) {
			resId = getResourceByTagName(context, "gatewayDevUrl");
		} else {
			resId = getResourceByTagName(context, "gatewayUrl");
			if (resId == 0) {
				resId = getResourceByTagName(context, "gatewayLiveUrl");
			}
		}
		return resId;
	}

	private int getResourceByTagName(Context context, String tagName) {
		return context.getResources().getIdentifier(tagName, "string", context.getApplicationInfo().packageName);
	}

	Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void registerSecureCard(CoreSecureCard coreSecureCard) {
		// need to ask user to swipe card, when received, process will continue

		action = "register";
		log("Connected device is " + connectedDevice, LogLevel.LEVEL_INFO);
		HashMap<String, Object> map = new HashMap<>();
		map.put("coreSecureCard", coreSecureCard);

		// With a reader connected, the card is first read through the plugin. Without one, the
		// secure card is registered directly.
		if (!connectedDevice.equals(DeviceEnum.NODEVICE)) {

			if (pluginCallBack != null) {
				pluginCallBack.onRequestSecureCard(coreSecureCard);
			}
		} else {
			super.registerSecureCard(coreSecureCard);

		}
	}

	@Override
	public void editSecureCard(CoreSecureCard coreSecureCard) {
		// need to ask user to swipe card, when received, process will continue

		action = "update";
		log("Connected device is " + connectedDevice, LogLevel.LEVEL_INFO);
		HashMap<String, Object> map = new HashMap<>();
		map.put("coreSecureCard", coreSecureCard);

		if (!connectedDevice.equals(DeviceEnum.NODEVICE)) {

			if (pluginCallBack != null) {
				pluginCallBack.onRequestSecureCard(coreSecureCard);
			}
		} else {
			super.editSecureCard(coreSecureCard);

		}

	}

	@Override
	public void retrieveSecureCard(String externalKey) {
		action = "get";
		super.retrieveSecureCard(externalKey);
	}

	@Override
	public void deleteSecureCard(CoreSecureCard coreSecureCard) {
		super.deleteSecureCard(coreSecureCard);
	}

	@Override
	public void onCompleteReadSecureCard(CoreSecureCard coreSecureCard) {
		// Only "register" and "update" resume a base call. "get" or an unset action leaves the
		// read card unused.
		if (action != null && !action.isEmpty()) {
			switch (action) {
				case "register": {
					super.registerSecureCard(coreSecureCard);

					break;
				}
				case "update": {
					super.editSecureCard(coreSecureCard);
					break;
				}
			}
		}
	}

	private void setDeviceState(DeviceState deviceState){
		if (useTerminalContextFeature()){
			getTerminalContext().setDeviceState(deviceState);

		}
	}

	public boolean useTerminalContextFeature(){

		return useTerminalContextFeature.get();
	}

	public void submitCardNumber(String cadNumber){
		log(" submitCardNumber ",LogLevel.LEVEL_INFO);
		if (isPluginNull())return;
		pluginCallBack.onConfirmCardNum(cadNumber);
	}
	public void submitExpiryDate(String expiryDate){
		log(" submitExpiryDate ",LogLevel.LEVEL_INFO);
		if (isPluginNull())return;
		pluginCallBack.onExpiryDateSubmitted(expiryDate);
	}

}
