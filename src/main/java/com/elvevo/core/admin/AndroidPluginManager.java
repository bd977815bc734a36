package com.elvevo.core.admin;

import android.content.Context;

import com.elvevo.core.AndroidPluginConnector;
import com.elvevo.core.CoreCustomTips;
import com.elvevo.core.CoreUtil;
import com.elvevo.core.CoreVasSmartTapConfig;
import com.elvevo.core.common.contracts.PluginListener;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;

/**
 * Responsible for creating devices and handling requests via the plugin requested.
 */
class AndroidPluginManager extends PluginManagerBase {

  private static String LOG = "AndroidPluginManager";
  private AndroidTerminal terminal;

  AndroidPluginManager(AndroidTerminal terminal) {
    this.terminal = terminal;
  }

  /**
   * Initialises the device based on the requested device enum.
   *
   * @param deviceCode the enum that represents the card present device to be initialised
   * @param initData a hashmap containing specific data needed by certain device models for initalisation
   *
   */
  void initialize(DeviceEnum deviceCode, HashMap<String, Object> initData) {
    // Releases the current device first, so each initialize call replaces any previously created
    // plugin.
    terminal.releaseResources();
    Plugin plugin;

    try {
      // A device code with no registered plugin class is reported as ERROR_DEVICE_NOT_SUPPORTED
      // rather than thrown.
      if(pluginClasses.get(deviceCode) != null) {
        Class<? extends PluginListener> pluginClass = pluginClasses.get(deviceCode);
        // INGENICO ignores the registered class and loads its implementation by name; if that
        // class is absent, the exception reaches the outer catch, which logs and queues an error
        // event.
        if (deviceCode.equals(DeviceEnum.INGENICO)){
          pluginClass =  (Class.forName("com.elvevo.core.IngenicoAndroid")).asSubclass(PluginListener.class);

        }

        // Any failure of the Context constructor, not only its absence, falls back to the
        // no-argument constructor; if that also fails, the outer catch handles it.
        try {
          //attempt to initialise the plugin based on the constructor that takes the Android Context as a parameter
          Constructor<? extends PluginListener> pluginConstructor = pluginClass.getConstructor(Context.class);
          plugin =  (Plugin) AndroidPluginConnector.getPluginInstanceWithContext(pluginConstructor, terminal.getContext());
        } catch (Exception ex) {
          //if the constructor requiring android context does not exist
          //then create the plugin based on the default constructor
          AdminLogger.getInstance().log(LOG+ "Context constructor doesn't exists ", LogLevel.LEVEL_INFO);
          Constructor<? extends PluginListener> pluginConstructor = pluginClass.getConstructor();
          plugin =  (Plugin) AndroidPluginConnector.getPluginInstance(pluginConstructor);
        }

        // Settings are applied before init so the plugin starts with them; when the self-check
        // time is rejected, init is never called and only an error event is queued.
        boolean initDataSuccess = setPluginData(plugin, initData);
        if (initDataSuccess) {
          if (terminal.useTerminalContextFeature()) {
            //initialise with the TerminalContext rather than the Terminal object
            plugin.init(terminal, terminal.getTerminalContext());
          } else {
            plugin.init(terminal);
          }
        } else {
          terminal.sendToQueue(EventTypeEnum.ERROR_DEVICE, "error", CoreDeviceError.INVALID_INIT_DEVICE_DATA);
        }

      } else {
        terminal.sendToQueue(EventTypeEnum.ERROR_DEVICE, "error", CoreDeviceError.ERROR_DEVICE_NOT_SUPPORTED);
      }
    } catch (Exception e) {
      // Failures here, including a ClassCastException from a wrongly typed initData value, are
      // logged and reported to the queue as an error event.
      e.printStackTrace();
      AdminLogger.getInstance().log(LOG + " Exception occurred while initialising device " + deviceCode.name(), LogLevel.LEVEL_ERROR);
      terminal.sendToQueue(EventTypeEnum.ERROR_DEVICE, "error", (e instanceof ClassCastException) ? CoreDeviceError.INVALID_INIT_DEVICE_DATA : CoreDeviceError.ERROR_DEVICE_NOT_SUPPORTED);
    }
  }

  /**
   * Sets the devices initiation data based on the provided hashmap of data.
   * This functionality is dynamic and will execute the relevant methods based on the specific
   * data included in the hashmap.
   *
   * @param plugin the card device implementation
   * @param initData a hashmap containing specific data needed by certain device models for initalisation
   *
   * @return true if the initialisation was successful.
   */
  private boolean setPluginData(Plugin plugin, HashMap<String, Object> initData) {
    boolean isSelfCheckTimeSuccess = true;
    // The match is on class name, case-insensitively; only this plugin gets a Bluetooth connector
    // here.
    if (plugin.getClass().getName().equalsIgnoreCase("com.elvevo.core.Bluepad")) {
      plugin.setConnection(new PluginBluetoothConnector(terminal));
    }

    // These defaults are applied at the end even when initData is null: STANDARD EMV type and a
    // null input method.
    CoreEmvType emvType = CoreEmvType.STANDARD;
    CoreTransactionInputMethod inputMethod = null;

    if (initData != null) {
      // Each value is cast to its expected type without a check; a mismatch throws outside the
      // selfCheckTime try block and aborts initialisation.
      if (initData.containsKey("connectionType")) {
        plugin.setConnectionType((DeviceConnectionType)initData.get("connectionType"));
      }
      if (initData.containsKey("bluetoothAddress")) {
        plugin.setBluetoothDeviceAddress((String)initData.get("bluetoothAddress"));
      }
      if (initData.containsKey("emvType")) {
        emvType = (CoreEmvType)initData.get("emvType");
      }
      if (initData.containsKey("inputMethod")) {
        inputMethod = (CoreTransactionInputMethod)initData.get("inputMethod");
      }
      if (initData.containsKey("enableTips")) {
        plugin.setEnableTips((Boolean)initData.get("enableTips"));
      }
      if (initData.containsKey("tipPreDefinedAmount")) {
        plugin.setTipPreDefinedAmount((Integer)initData.get("tipPreDefinedAmount"));
      }
      if (initData.containsKey("enableSurcharges")) {
        plugin.setEnableSurcharges((Boolean)initData.get("enableSurcharges"));
      }
      if (initData.containsKey("customTips")) {
        plugin.setCustomTips((CoreCustomTips) initData.get("customTips"));
      }
      if (initData.containsKey("performCardExpirationCheckInOfflineMode")) {
        plugin.setPerformCardExpirationCheckInOfflineMode((Boolean)initData.get("performCardExpirationCheckInOfflineMode"));
      }
      if (initData.containsKey("reconnectionAttempts")) {
        plugin.setReconnectionAttempts((Integer)initData.get("reconnectionAttempts"));
      }
      if (initData.containsKey("reconnectionInterval")) {
        plugin.setReconnectionInterval((Integer)initData.get("reconnectionInterval"));
      }
      if (initData.containsKey("customOfflineMessage")) {
        plugin.setCustomOfflineMessage((String) initData.get("customOfflineMessage"));
      }
      if (initData.containsKey("languageSelection")) {
        plugin.setLanguageSelection((Boolean)initData.get("languageSelection"));
      }
      if (initData.containsKey("enableDeviceLogs")) {
        plugin.setDeviceLogsEnabled((Boolean)initData.get("enableDeviceLogs"));
      }
      if (initData.containsKey("vasSmartTapConfig")) {
        plugin.setVasSmartTapConfig((CoreVasSmartTapConfig) initData.get("vasSmartTapConfig"));
      }
      if (initData.containsKey("externalPinpad")) {
        plugin.setExternalPinpad((Boolean) initData.get("externalPinpad"));
      }
      if (initData.containsKey("selfCheckTime")) {
        String timeString = "";
        try {
          timeString = (String) initData.get("selfCheckTime");
          // Expects hhmm: the first two characters are the hour and everything after them is the
          // minute, so 0930 is 09:30, while 12345 gives minute 345 and is rejected. Fewer than 4
          // characters fails without parsing.
          if (CoreUtil.isNullOrEmpty(timeString) || timeString.length() < 4) {
            isSelfCheckTimeSuccess = false;
          } else {
            int timeHour = Integer.parseInt(timeString.substring(0, 2));
            int timeMinute = Integer.parseInt(timeString.substring(2));

            if (timeHour > 23 || timeHour < 0 || timeMinute > 59 || timeMinute < 0) {
              isSelfCheckTimeSuccess = false;
            } else {
              plugin.setSelfCheckTime(timeString);
            }
          }
        } catch (Exception e) {
          // Non-numeric text or a non-String value ends up here and is reported as a failed
          // self-check time.
          AdminLogger.getInstance().log("Self Check Time must be a string in 24-hour format: hhmm\n" +
              "e.g. 2300 for 11:00 PM" + "\n" +
              "Self Check Time given: " + timeString, LogLevel.LEVEL_ERROR);
          isSelfCheckTimeSuccess = false;
        }
      }
      terminal.log(LOG + " initDevice info ", LogLevel.LEVEL_INFO);
      // Logs the whole initData map, relying on each value's toString.
      terminal.log(Collections.singletonList(initData).toString(), LogLevel.LEVEL_INFO);
    }

    plugin.setEmvType(emvType);
    plugin.setInputMethod(inputMethod);

    // Only the selfCheckTime entry can make this false; every other key is applied without
    // validation.
    return isSelfCheckTimeSuccess;
  }
}
