package com.elvevo.core;

import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.Currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers shared by the terminal and the reader plugins.
 */
public class CoreUtil {

    /**
     * BIN ranges the app adds for its own card types, from the "customBinRanges" string array.
     */
    public static String[] customBinRanges = new String[0];

    /**
     * Checks that a sale has what the gateway needs: a positive amount and, for a sale keyed in
     * the app, the card number, the expiry (MMYY) and the CVV. A sale keyed on a reader carries
     * encrypted data instead, which the reader has checked.
     */
    public static Validator validateFields(CoreSale sale) {
        if (sale == null) {
            return new Validator(CoreError.REQUIRED_FIELD_MISSING, "sale");
        }
        if (sale.getAmount() == null || sale.getAmount().signum() <= 0) {
            return new Validator(CoreError.REQUIRED_FIELD_MISSING, "amount");
        }
        if (sale instanceof CoreSaleKeyed && isNullOrEmpty(((CoreSaleKeyed) sale).getEncryptedData())) {
            CoreSaleKeyed keyed = (CoreSaleKeyed) sale;
            if (isNullOrEmpty(keyed.getCardNumber())) {
                return new Validator(CoreError.REQUIRED_FIELD_MISSING, "cardNumber");
            }
            if (isNullOrEmpty(keyed.getExpiryDate()) || !keyed.getExpiryDate().matches("\\d{4}")) {
                return new Validator(CoreError.REQUIRED_FIELD_MISSING, "expiryDate");
            }
            if (isNullOrEmpty(keyed.getCardCvv())) {
                return new Validator(CoreError.REQUIRED_FIELD_MISSING, "cardCvv");
            }
        }
        return new Validator(null, null);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * True for a real date written dd-MM-yyyy, such as 31-01-2024.
     */
    public static boolean isValidDateFormat(String date) {
        if (isNullOrEmpty(date) || !date.matches("\\d{2}-\\d{2}-\\d{4}")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        return format.parse(date, position) != null && position.getIndex() == date.length();
    }

    /**
     * The constant of witness's enum named name, or null when there is none.
     */
    public static Object checkIfEnumExists(Enum<?> witness, String name) {
        if (witness == null || name == null) {
            return null;
        }
        for (Object constant : witness.getDeclaringClass().getEnumConstants()) {
            if (((Enum<?>) constant).name().equals(name)) {
                return constant;
            }
        }
        return null;
    }

    /**
     * The host's answer for the card as TLV: 8A (the response code, "00" approved or "05"
     * declined, in ASCII hex) first, then the other EMV tags of the response. On a tap, an 8A
     * found among replacements' keys is replaced by its value, and the result asks the reader to
     * retry the tap once.
     */
    public static TlvResult convertToTLV(CoreSaleResponse response, boolean tapCard, HashMap<String, String> replacements) {
        String responseCode = response.getEmvTags().get("8A");
        if (isNullOrEmpty(responseCode)) {
            String bankCode = response.getBankResponseCode();
            if (isNullOrEmpty(bankCode)) {
                bankCode = "A".equals(response.getCode()) ? "00" : "05";
            }
            responseCode = convertAsciiToHex(bankCode).toUpperCase();
        }
        boolean singleTapRetry = false;
        if (tapCard && replacements != null && replacements.containsKey(responseCode.toUpperCase())) {
            responseCode = replacements.get(responseCode.toUpperCase());
            singleTapRetry = true;
        }
        StringBuilder tlv = new StringBuilder();
        appendTlv(tlv, "8A", responseCode);
        for (Map.Entry<String, String> tag : response.getEmvTags().entrySet()) {
            if (!tag.getKey().equalsIgnoreCase("8A")) {
                appendTlv(tlv, tag.getKey(), tag.getValue());
            }
        }
        return new TlvResult(tlv.toString(), singleTapRetry);
    }

    private static void appendTlv(StringBuilder tlv, String tag, String value) {
        String length = Integer.toHexString(value.length() / 2).toUpperCase();
        tlv.append(tag).append(length.length() < 2 ? "0" + length : length).append(value);
    }

    public static CoreSaleEmv retrieveEmvFromCoreSale(CoreSale sale) {
        if (sale instanceof CoreSaleEmv) {
            return (CoreSaleEmv) sale;
        }
        CoreSaleEmv emv = new CoreSaleEmv(sale.getAmount());
        sale.copyTo(emv);
        return emv;
    }

    public static CoreSaleKeyed retrieveKeyedFromCoreSale(CoreSale sale) {
        if (sale instanceof CoreSaleKeyed) {
            return (CoreSaleKeyed) sale;
        }
        CoreSaleKeyed keyed = new CoreSaleKeyed(sale.getAmount());
        sale.copyTo(keyed);
        return keyed;
    }

    public static CoreSaleTrack retrieveTrackFromCoreSale(CoreSale sale) {
        if (sale instanceof CoreSaleTrack) {
            return (CoreSaleTrack) sale;
        }
        CoreSaleTrack track = new CoreSaleTrack(sale.getAmount());
        sale.copyTo(track);
        return track;
    }

    /**
     * Amount, tip and surcharge added up, written with the currency's decimals ("12.50" for
     * USD), as the reader shows it.
     */
    public static String addUpAllAmounts(CoreSale sale, Currency currency) {
        BigDecimal total = sale.getAmount().add(sale.getTipAmount());
        if (sale.getSurcharge() != null) {
            total = total.add(sale.getSurcharge());
        }
        return total.setScale(getDecimals(currency), RoundingMode.HALF_UP).toPlainString();
    }

    private static int getDecimals(Currency currency) {
        if (currency == null) {
            return 2;
        }
        switch (currency) {
            case JPY:
            case KRW:
                return 0;
            case BHD:
            case KWD:
            case OMR:
                return 3;
            default:
                return 2;
        }
    }

    /**
     * null for text that is not a number.
     */
    public static BigDecimal parseStringToBigDecimal(String value) {
        try {
            return new BigDecimal(value.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each character as two lowercase hex digits: "3.0" gives "332e30".
     */
    public static String convertAsciiToHex(String value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.US_ASCII)) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Version of the contactless data the reader reports (tag DF79) for a card brand. Every
     * brand the SDK handles reads its taps in version 1.0.
     */
    public static String getVersionBasedOnBrand(String cardType) {
        return "1.0";
    }

    public static String addLeadingZeros(String value, int length) {
        StringBuilder padded = new StringBuilder(value);
        while (padded.length() < length) {
            padded.insert(0, '0');
        }
        return padded.toString();
    }

    public static String decimalToHex(long value) {
        return Long.toHexString(value).toUpperCase();
    }

    /**
     * SHA-256 of the UTF-8 text, as uppercase hex.
     */
    public static String generateSha256(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A boxed table for the log: the title on top, then one row per pair.
     */
    public static String getAsciiTableString(String title, String[][] rows) {
        int keyWidth = 0;
        int valueWidth = 0;
        for (String[] row : rows) {
            keyWidth = Math.max(keyWidth, String.valueOf(row[0]).length());
            valueWidth = Math.max(valueWidth, String.valueOf(row.length > 1 ? row[1] : "").length());
        }
        int width = Math.max(title.length(), keyWidth + valueWidth + 3);
        valueWidth = width - keyWidth - 3;
        String border = "+" + repeat('-', keyWidth + 2) + "+" + repeat('-', valueWidth + 2) + "+\n";
        StringBuilder table = new StringBuilder();
        table.append("+").append(repeat('-', width + 2)).append("+\n");
        table.append("| ").append(pad(title, width)).append(" |\n");
        table.append(border);
        for (String[] row : rows) {
            table.append("| ").append(pad(String.valueOf(row[0]), keyWidth)).append(" | ")
                    .append(pad(String.valueOf(row.length > 1 ? row[1] : ""), valueWidth)).append(" |\n");
        }
        table.append(border);
        return table.toString();
    }

    private static String repeat(char c, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            s.append(c);
        }
        return s.toString();
    }

    private static String pad(String value, int width) {
        return value + repeat(' ', width - value.length());
    }

    /**
     * Result of validateFields: isError, with the error and the name of the field at fault.
     */
    public static class Validator {
        private final CoreError errorType;
        private final String missingField;

        Validator(CoreError errorType, String missingField) {
            this.errorType = errorType;
            this.missingField = missingField;
        }

        public boolean isError() {
            return errorType != null;
        }

        public CoreError getErrorType() {
            return errorType;
        }

        public String getMissingField() {
            return missingField;
        }
    }

    /**
     * Result of convertToTLV: the TLV for the reader, and whether the tap should be retried.
     */
    public static class TlvResult {
        private final String tlv;
        private final boolean singleTapRetry;

        TlvResult(String tlv, boolean singleTapRetry) {
            this.tlv = tlv;
            this.singleTapRetry = singleTapRetry;
        }

        public String getTlv() {
            return tlv;
        }

        public boolean isSingleTapRetry() {
            return singleTapRetry;
        }
    }
}
