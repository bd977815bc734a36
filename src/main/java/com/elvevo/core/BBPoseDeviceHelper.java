/*
 * Static helpers for BBPos card readers and printers: building hex TLV strings, checking network
 * state, mapping currencies to reader display characters, building a receipt as one printer
 * command stream, and identifying a device and its card input methods. It also computes a SHA-1
 * checksum of a CAPK using the hex-conversion helpers. genReceipt writes printer commands in order
 * into one buffer, and each style command stays in effect until a later one changes it, so the
 * order of writes decides how the receipt looks. parseDeviceMap builds the device map that
 * returnDeviceType reads its productID from. getSupportedInputMethods feeds
 * checkSupportedInputMethods. The class holds no state apart from constant byte arrays.
 */
package com.elvevo.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import com.elvevo.core.admin.AdminLogger;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.LogLevel;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Helper class for BBPos device specific functions
 */
class BBPoseDeviceHelper {

    // Known BBPos device names
    static final String[] DEVICE_NAMES = {"BBPOS","CH","WP","M","WISEPAD","NOMAD"};

    /*
    TAGS for printing
     */
    private static byte[] INIT = new byte[]{(byte)0x1b,(byte)0x40};
    /**
     * Fixed printer command sequences, written unchanged into the stream by genReceipt. POWER_ON
     * is written near the start of every receipt and POWER_OFF as its last command, so a new
     * receipt layout should keep that bracketing.
     */
    private static byte[] POWER_ON = new byte[]{(byte)0x1b,(byte)0x3d,0x01};
    private static byte[] POWER_OFF = new byte[]{(byte)0x1b,(byte)0x3d,0x02};
    private static byte[] NEW_LINE = new byte[]{(byte)0x0a};

    /**
     * The alignment, emphasis, font and size commands below change the printer state for all text
     * that follows, until the same kind of command is sent again.
     */
    private static byte[] ALIGN_LEFT = new byte[]{(byte)0x1b,(byte)0x61,0x00};
    private static byte[] ALIGN_CENTER = new byte[]{(byte)0x1b,(byte)0x61,0x01};
    private static byte[] ALIGN_RIGHT = new byte[]{(byte)0x1b,(byte)0x61,0x02};

    private static byte[] EMPHASIZE_ON = new byte[]{(byte)0x1b,(byte)0x45,0x01};
    private static byte[] EMPHASIZE_OFF = new byte[]{(byte)0x1b,(byte)0x45,0x00};

    private static byte[] FONT_5X8 = new byte[]{(byte)0x1b,(byte)0x4d,0x00};
    private static byte[] FONT_5X12 = new byte[]{(byte)0x1b,(byte)0x4d,0x01};
    private static byte[] FONT_8X12 = new byte[]{(byte)0x1b,(byte)0x4d,0x02};
    private static byte[] FONT_10X18 = new byte[]{(byte)0x1b,(byte)0x4d,0x03};

    /**
     * genReceipt switches between FONT_SIZE_0 and FONT_SIZE_1, so the lines after each switch keep
     * that size until the next switch.
     */
    private static byte[] FONT_SIZE_0 = new byte[]{(byte)0x1d,(byte)0x21,0x00};
    private static byte[] FONT_SIZE_1 = new byte[]{(byte)0x1d,(byte)0x21,0x11};

    private static byte[] CHAR_SPACING_0 = new byte[]{(byte)0x1b,(byte)0x20,0x00};
    private static byte[] CHAR_SPACING_1 = new byte[]{(byte)0x1b,(byte)0x20,0x01};

    private static byte[] KANJI_FONT_24X24 = new byte[]{(byte)0x1c,(byte)0x28,(byte)0x41,0x02,0x00,0x30,0x00};
    private static byte[] KANJI_FONT_16X16 = new byte[]{(byte)0x1c,(byte)0x28,(byte)0x41,0x02,0x00,0x30,0x01};

    /**
     * Method to prepend a tlv to the front of a string
     * @param string This is the initial string
     * @param tagId This is the tag in the tlv
     * @param value This is the value in the tlv
     * @return The new tlv string with the initial string appended to the end of it
     */
    static String appendTLV(String string, String tagId, String value) {
        // Builds tag + one-byte length + value, all in hex, and puts it in front of string, so
        // repeated calls add TLVs in reverse call order. The length is in bytes, which is half the
        // hex character count. Example: value "000000001000" has 12 characters, so 6 bytes, so
        // "6". It is padded to "06", and with tag "9F02" and string "AABB" the result is
        // "9F0206000000001000AABB".
        StringBuilder result = new StringBuilder(Integer.toHexString(value.length()/2));
        // Integer.toHexString has no leading zero, so lengths below 16 bytes get one here to keep
        // the length field two characters wide.
        if (result.length() < 2) {
            result.insert(0,'0');
        }
        result.insert(0,tagId);
        result.append(value);
        result.append(string);
        return result.toString();
    }

    /**
     * Determine if the device has internet access
     * @param context The reference app context
     * @return True if the device has internet access
     */
    static boolean isInternetAvailable(Context context) {
        // Returns true only if there is an active network and it reports being connected. This
        // checks the link, not whether a server can be reached.
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo is called twice, so the null check and the isConnected call may see
        // two different snapshots.
        return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Get the array of currency character that represent this currency enum
     * @param currency The enum representing the currency for the transaction
     * @return The array of currency characters that represent this currency enum
     */
    static BBDeviceController.CurrencyCharacter[] getCurrencyCharacters(Currency currency) {
        // USD, EUR and GBP map to one symbol character. The other codes are spelled as their three
        // letters, e.g. CAD gives C, A, D. Any Currency constant not listed falls to the default
        // and is shown as a dollar sign, so a newly added currency needs its own case here.
        switch (currency) {
            case USD:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.DOLLAR};
            case EUR:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.EURO};
            case GBP:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.POUND};
            case AED:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.A,BBDeviceController.CurrencyCharacter.E,BBDeviceController.CurrencyCharacter.D};
            case ANG:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.A,BBDeviceController.CurrencyCharacter.N,BBDeviceController.CurrencyCharacter.G};
            case ARS:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.A,BBDeviceController.CurrencyCharacter.R,BBDeviceController.CurrencyCharacter.S};
            case AUD:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.A,BBDeviceController.CurrencyCharacter.U,BBDeviceController.CurrencyCharacter.D};
            case AWG:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.A,BBDeviceController.CurrencyCharacter.W,BBDeviceController.CurrencyCharacter.G};
            case BBD:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.B,BBDeviceController.CurrencyCharacter.B,BBDeviceController.CurrencyCharacter.D};
            case BDT:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.B,BBDeviceController.CurrencyCharacter.D,BBDeviceController.CurrencyCharacter.T};
            case BHD:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.B,BBDeviceController.CurrencyCharacter.H,BBDeviceController.CurrencyCharacter.D};
            case BMD:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.B,BBDeviceController.CurrencyCharacter.M,BBDeviceController.CurrencyCharacter.D};
            case BRL:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.B,BBDeviceController.CurrencyCharacter.R,BBDeviceController.CurrencyCharacter.L};
            case BSD:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.B,BBDeviceController.CurrencyCharacter.S,BBDeviceController.CurrencyCharacter.D};
            case CAD:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.C,BBDeviceController.CurrencyCharacter.A,BBDeviceController.CurrencyCharacter.D};
            case CHF:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.C,BBDeviceController.CurrencyCharacter.H,BBDeviceController.CurrencyCharacter.F};
            case CNY:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.C,BBDeviceController.CurrencyCharacter.N,BBDeviceController.CurrencyCharacter.Y};
            case COP:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.C,BBDeviceController.CurrencyCharacter.O,BBDeviceController.CurrencyCharacter.P};
            case CZK:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.C,BBDeviceController.CurrencyCharacter.Z,BBDeviceController.CurrencyCharacter.K};
            case DKK:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.D,BBDeviceController.CurrencyCharacter.K,BBDeviceController.CurrencyCharacter.K};
            case HKD:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.H,BBDeviceController.CurrencyCharacter.K,BBDeviceController.CurrencyCharacter.D};
            case HUF:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.H,BBDeviceController.CurrencyCharacter.U,BBDeviceController.CurrencyCharacter.F};
            case ILS:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.I,BBDeviceController.CurrencyCharacter.L,BBDeviceController.CurrencyCharacter.S};
            case INR:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.I,BBDeviceController.CurrencyCharacter.N,BBDeviceController.CurrencyCharacter.R};
            case ISK:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.I,BBDeviceController.CurrencyCharacter.S,BBDeviceController.CurrencyCharacter.K};
            case JMD:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.J,BBDeviceController.CurrencyCharacter.M,BBDeviceController.CurrencyCharacter.D};
            case JPY:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.J,BBDeviceController.CurrencyCharacter.P,BBDeviceController.CurrencyCharacter.Y};
            case KES:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.K,BBDeviceController.CurrencyCharacter.E,BBDeviceController.CurrencyCharacter.S};
            case KRW:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.K,BBDeviceController.CurrencyCharacter.R,BBDeviceController.CurrencyCharacter.W};
            case KWD:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.K,BBDeviceController.CurrencyCharacter.W,BBDeviceController.CurrencyCharacter.D};
            case KYD:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.K,BBDeviceController.CurrencyCharacter.Y,BBDeviceController.CurrencyCharacter.D};
            case LVL:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.L,BBDeviceController.CurrencyCharacter.V,BBDeviceController.CurrencyCharacter.L};
            case MAD:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.M,BBDeviceController.CurrencyCharacter.A,BBDeviceController.CurrencyCharacter.D};
            case MXN:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.M,BBDeviceController.CurrencyCharacter.X,BBDeviceController.CurrencyCharacter.N};
            case MYR:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.M,BBDeviceController.CurrencyCharacter.Y,BBDeviceController.CurrencyCharacter.R};
            case NOK:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.N,BBDeviceController.CurrencyCharacter.O,BBDeviceController.CurrencyCharacter.K};
            case NZD:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.N,BBDeviceController.CurrencyCharacter.Z,BBDeviceController.CurrencyCharacter.D};
            case OMR:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.O,BBDeviceController.CurrencyCharacter.M,BBDeviceController.CurrencyCharacter.R};
            case PAB:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.P,BBDeviceController.CurrencyCharacter.A,BBDeviceController.CurrencyCharacter.B};
            case PLN:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.P,BBDeviceController.CurrencyCharacter.L,BBDeviceController.CurrencyCharacter.N};
            case QAR:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.Q,BBDeviceController.CurrencyCharacter.A,BBDeviceController.CurrencyCharacter.R};
            case RON:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.R,BBDeviceController.CurrencyCharacter.O,BBDeviceController.CurrencyCharacter.N};
            case RUB:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.R,BBDeviceController.CurrencyCharacter.U,BBDeviceController.CurrencyCharacter.B};
            case SAR:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.S,BBDeviceController.CurrencyCharacter.A,BBDeviceController.CurrencyCharacter.R};
            case SEK:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.S,BBDeviceController.CurrencyCharacter.E,BBDeviceController.CurrencyCharacter.K};
            case SGD:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.S,BBDeviceController.CurrencyCharacter.G,BBDeviceController.CurrencyCharacter.D};
            case THB:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.T,BBDeviceController.CurrencyCharacter.H,BBDeviceController.CurrencyCharacter.B};
            case TRY:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.T,BBDeviceController.CurrencyCharacter.R,BBDeviceController.CurrencyCharacter.Y};
            case TTD:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.T,BBDeviceController.CurrencyCharacter.T,BBDeviceController.CurrencyCharacter.D};
            case TWD:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.T,BBDeviceController.CurrencyCharacter.W,BBDeviceController.CurrencyCharacter.D};
            case UAH:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.U,BBDeviceController.CurrencyCharacter.A,BBDeviceController.CurrencyCharacter.H};
            case VEF:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.V,BBDeviceController.CurrencyCharacter.E,BBDeviceController.CurrencyCharacter.F};
            case XCD:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.X,BBDeviceController.CurrencyCharacter.C,BBDeviceController.CurrencyCharacter.D};
            case ZAR:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.Z,BBDeviceController.CurrencyCharacter.A,BBDeviceController.CurrencyCharacter.R};
            // Unlisted currencies show DOLLAR rather than failing.
            default:
                return new BBDeviceController.CurrencyCharacter[] {BBDeviceController.CurrencyCharacter.DOLLAR};
        }
    }

    /**
     * Generate the byte[] to send to the BBPos printer to generate the receipt
     * @param logo The bitmap of the logo to print out
     * @param footerMessage The message lines to print in the body of the receipt
     * @return The byte[] string to send to the receipt printer
     */
    static byte[] genReceipt(Context context, Bitmap logo, String footerMessage) {
        // Builds the receipt as one byte array: init and power on, the centered scaled logo, a
        // bold header, the footer lines, a "CARDHOLDER'S COPY" label, a barcode with its text
        // below it, then power off.
        String line = "";
        for (int i = 0; i < 48; i++) {
            line+="-";
        }
        String shortline = "";
        for (int i = 0; i < 48; i++) {
            shortline+="=";
        }
        try {
            // Every command and text block goes into this buffer in print order. Nothing reaches
            // the printer until the caller sends the returned array.
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Initialization
            out.write(BBPoseDeviceHelper.INIT);
            // INIT is written first, before POWER_ON and before any style commands, so the styles
            // set later are not undone by the initialisation.
            out.write(BBPoseDeviceHelper.POWER_ON);
            out.write(NEW_LINE);

            // Center align message and logo
            out.write(BBPoseDeviceHelper.ALIGN_CENTER);

            // Print the logo
            double ratio = ((double)384)/((double) logo.getWidth());
            // The logo is scaled to 384 pixels wide with its height scaled by the same ratio.
            // Example: a 768x200 logo gives ratio 0.5 and becomes 384x100. A null logo throws
            // here, which the catch below turns into a null return.
            Bitmap convertedLogo = Bitmap.createScaledBitmap(logo,384,(int)Math.round(((double)logo.getHeight())*ratio), false);
            // BBDeviceController turns the scaled bitmap into printer image bytes. The value 150
            // is passed through unchanged.
            byte[] logoData = BBDeviceController.getImageCommand(convertedLogo,150);
            out.write(logoData, 0, logoData.length);
            out.write(NEW_LINE);

            // Set font to normal
            out.write(BBPoseDeviceHelper.CHAR_SPACING_0);
            // Size 0, no extra spacing, bold and the 5x12 font are set before the header, so the
            // two header lines print in that style.
            out.write(BBPoseDeviceHelper.FONT_SIZE_0);
            out.write(BBPoseDeviceHelper.EMPHASIZE_ON);
            out.write(BBPoseDeviceHelper.FONT_5X12);

            // Print header
            out.write(("Example Payments").getBytes());
            out.write(NEW_LINE);
            out.write(("Sample Street 1").getBytes());
            out.write(NEW_LINE);

            // The title switches to FONT_SIZE_1. That size stays in effect for the footer lines,
            // because nothing resets it before them.
            out.write(BBPoseDeviceHelper.FONT_SIZE_1);
            out.write(BBPoseDeviceHelper.FONT_5X12);
            out.write(("OFFICIAL RECEIPT").getBytes());
            out.write(NEW_LINE);

            // Print each individual line of the message
            Pattern newLine = Pattern.compile("\\s*\n\\s*");
            List<String> messageList = Arrays.asList(newLine.split(footerMessage));
            for (String temp:messageList) {
                // Emphasis is turned off before each footer line, so the footer prints in regular
                // weight while the header above it is bold.
                out.write(BBPoseDeviceHelper.EMPHASIZE_OFF);
                out.write((temp).getBytes());
                out.write(NEW_LINE);
            }

            // Center align barcode
            out.write(BBPoseDeviceHelper.ALIGN_CENTER);

            // Bold, the larger size and the 8x12 font are set again for the copy label. The three
            // newlines after it leave space before the barcode.
            out.write(BBPoseDeviceHelper.FONT_SIZE_1);
            out.write(BBPoseDeviceHelper.EMPHASIZE_ON);
            out.write(BBPoseDeviceHelper.FONT_8X12);
            out.write(("CARDHOLDER'S COPY").getBytes());
            out.write(NEW_LINE);
            out.write(NEW_LINE);
            out.write(NEW_LINE);

            // Print barcode
            Hashtable<String, String> dataTable = new Hashtable<>();
            dataTable.put("barcodeDataString", "EXAMPLEPAY");
            dataTable.put("barcodeHeight", "50");
            dataTable.put("barcodeType", "128");
            out.write(BBDeviceController.getBarcodeCommand(dataTable));

            // The barcode data is also printed as text in the 10x18 font. The blank lines after it
            // feed paper before POWER_OFF.
            out.write(BBPoseDeviceHelper.EMPHASIZE_ON);
            out.write(BBPoseDeviceHelper.FONT_10X18);
            out.write(NEW_LINE);
            out.write("EXAMPLEPAY".getBytes());
            out.write(NEW_LINE);
            out.write(NEW_LINE);
            out.write(NEW_LINE);
            out.write(NEW_LINE);
            out.write(BBPoseDeviceHelper.POWER_OFF);

            // This point is reached only if every write succeeded. Any exception, such as from a
            // null logo or footerMessage, is printed, and the method then returns null, so callers
            // must check for null before sending.
            return out.toByteArray();
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Generates a single hash map of all of the device information
     * @param dataTable The hash table of device infomration
     * @param connectionType The device connection type
     * @param bluetoothAddress The bluetooth address, pass in null if not applicable
     * @param bluetoothID The bluetooth id, pass in null if not applicable
     * @return The hashmap of all devicd informationi
     */
    static HashMap<String, String> parseDeviceMap(Hashtable<String, String> dataTable, DeviceConnectionType connectionType, String bluetoothAddress, String bluetoothID ) {
        // A LinkedHashMap keeps insertion order. Bluetooth fields come first when present, then
        // connectionType, then printSupport, then the dataTable entries in whatever order the
        // Hashtable gives them.
        HashMap<String, String> returnValueMap = new LinkedHashMap<>();
        try {
            // The Bluetooth address and ID are recorded only for Bluetooth connections, and each
            // only when it is non-null. For other connection types, both arguments are ignored.
            if (connectionType.equals(DeviceConnectionType.BLUETOOTH)) {
                if (bluetoothAddress != null) {
                    returnValueMap.put("bluetoothAddress", bluetoothAddress);
                }
                if (bluetoothID != null) {
                    returnValueMap.put("bluetoothID", bluetoothID);
                }
            }
            returnValueMap.put("connectionType", connectionType.toString());
            // printSupport is set to "true" only when productID starts with the given prefix.
            // Otherwise the key is not added at all, rather than being set to "false".
            if (dataTable.get("productID") != null && !dataTable.get("productID").isEmpty()) {
                if (dataTable.get("productID").startsWith("57505032")) {
                    returnValueMap.put("printSupport","true");
                }
            }
            // The dataTable entries are copied last, so any key they share with the entries above,
            // such as "connectionType", replaces the earlier value.
            for (Map.Entry<String, String> entry : dataTable.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                returnValueMap.put(key, value);
            }
        } catch (Exception e) {
        }
        // Any exception is swallowed, so the map may be partly filled. A null connectionType gives
        // an empty map. A null dataTable gives a map with only the Bluetooth fields and
        // connectionType.
        return returnValueMap;
    }

    /**
     * Get the list of supported input methods for this device
     * @param device The named parameter device
     * @return the list of supported input methods
     */
    static ArrayList<CoreTransactionInputMethod> getSupportedInputMethods(BBPosDevice device) {
        // Builds a new list on each call, so a caller can change it without affecting other
        // callers.
        ArrayList<CoreTransactionInputMethod> supportedInputMethods = new ArrayList<>();
        // A device with delayed auth enabled supports only swiping. Any other device supports all
        // eight methods below, including the combined ones and manual PAN entry.
        if (device.isDelayedAuthEnabled()){
            supportedInputMethods.add(CoreTransactionInputMethod.SWIPE);
        } else {
            supportedInputMethods.add(CoreTransactionInputMethod.SWIPE);
            supportedInputMethods.add(CoreTransactionInputMethod.INSERT);
            supportedInputMethods.add(CoreTransactionInputMethod.TAP);
            supportedInputMethods.add(CoreTransactionInputMethod.SWIPE_OR_INSERT);
            supportedInputMethods.add(CoreTransactionInputMethod.SWIPE_OR_TAP);
            supportedInputMethods.add(CoreTransactionInputMethod.INSERT_OR_TAP);
            supportedInputMethods.add(CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP);
            supportedInputMethods.add(CoreTransactionInputMethod.MANUAL_PAN_ENTRY);
        }
        return supportedInputMethods;
    }

    /**
     * Check if the input method is supported by the device
     * @param inputMethod The named parameter input method
     * @param device The named parameter device
     *
     *@return True if the input method is supported
     */
    static boolean checkSupportedInputMethods(CoreTransactionInputMethod inputMethod, BBPosDevice device) {
        // A null input method means no method was requested. That is accepted for every device
        // except one with delayed auth enabled, which returns false here.
        if (inputMethod==null && device.isDelayedAuthEnabled()){
            return false;
        }

        // A non-null method is checked against a fresh list from getSupportedInputMethods.
        // Example: TAP on a delayed-auth device is not in its list of SWIPE only, so the result is
        // false.
        return inputMethod==null || getSupportedInputMethods(device).contains(inputMethod);
    }

    /**
     * Identifies the device type.
     * @param connectionType The device connection type
     * @param deviceDataMap The map of other device information
     * @param delayedAuthString The delayed authentication flag as a string
     * @return The device type
     */
    static String returnDeviceType(DeviceConnectionType connectionType, HashMap<String,String> deviceDataMap, String delayedAuthString){
        // For Bluetooth, the result depends on the delayed-auth string, which is "true", "false"
        // or anything else including null, and on the productID. For other connections, only the
        // delayed-auth string matters.
        if (connectionType.equals(DeviceConnectionType.BLUETOOTH)){
            // productId defaults to empty when the map is null or has no productID key, so the
            // checks below fall through to their default branches.
            String productId = "";
            if (deviceDataMap != null && deviceDataMap.containsKey("productID")){
                productId = deviceDataMap.get("productID");
            }
            // When the flag is "true", one exact productID gives WALKER_C2X, and every other ID
            // gives WISEPAD.
            if("true".equals(delayedAuthString)){
                if (productId.equals("4348423230")){
                    return "WALKER_C2X";
                } else {
                    return "WISEPAD";
                }
            } else if ("false".equals(delayedAuthString)){
                if (productId.equals("4348423130")){
                    return "WALKER";
                } else {
                    return "NOMAD";
                }
            } else {
                // When the flag is neither value, the device can only be identified by an exact
                // match on one of these four product IDs. Example: productID "57504331" gives
                // NOMAD.
                if (productId.equals("43484231")){
                    return "WALKER";
                } else if (productId.equals("43484232")) {
                    return "WALKER_C2X";
                } else if (productId.equals("57504331")) {
                    return "NOMAD";
                } else if (productId.equals("57504332")) {
                    return "WISEPAD";
                } else {
                    // This is the only branch that can return "UNKNOWN", and it logs an error
                    // first.
                    AdminLogger.getInstance().log("BBPosDeviceHelper: returnDeviceType - Could not identify device type, setting it to UNKNOWN", LogLevel.LEVEL_ERROR);
                    return "UNKNOWN";
                }
            }
        } else {
            // Any non-Bluetooth connection gives WALKER_C2X when the flag is exactly "true", and
            // WALKER otherwise, including when the flag is null.
            if("true".equals(delayedAuthString)){
                return "WALKER_C2X";
            } else {
                return "WALKER";
            }
        }
    }

    /**
     * The RID, index, modulus and exponent are joined as hex text and turned into bytes. Their
     * SHA-1 digest is returned as 40 uppercase hex characters. If any field is not valid hex,
     * stringToByteArray throws, and the catch returns the joined string without hashing it.
     */
    protected static String generateChecksum(CAPK capk) {
        String checkSum = capk.rid + capk.index + capk.modulus + capk.exponent;
        try {
            MessageDigest msgDigest = MessageDigest.getInstance("SHA-1");
            byte[] hmac = msgDigest.digest(BBPoseDeviceHelper.stringToByteArray(checkSum));
            checkSum = BBPoseDeviceHelper.byteArrayToHexString(hmac);
        }catch(Exception e) {
            e.printStackTrace();
        }
        return checkSum;
    }

    /**
     * Each byte becomes two uppercase hex characters, high nibble first. Example: byte 0x3A gives
     * "3A", and an empty array gives "".
     */
    protected static String byteArrayToHexString(byte[] data) {
        final char[] HEXES = "0123456789ABCDEF".toCharArray();
        char[] hex = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF treats the signed byte as 0 to 255. Example: byte -1 becomes 255,
            // whose nibbles both index 'F'. Without the mask, the shift would give a negative
            // index.
            int value = data[i] & 0xFF;
            hex[2 * i] = HEXES[value >>> 4];
            hex[2 * i + 1] = HEXES[value & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first. Example: "1F" gives (1 << 4)
     * + 15 = 31. Upper and lower case digits are both accepted.
     */
    protected static byte[] stringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Any character that is not a hex digit makes Character.digit return -1, and the
            // method throws IllegalArgumentException before writing that byte.
            if(Character.digit(s.charAt(i), 16) == -1 || Character.digit(s.charAt(i+1), 16) == -1) {
                throw new IllegalArgumentException();
            }
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
}
