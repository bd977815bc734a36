/*
 * Builds signed gateway requests from the core sale, reversal, settings, batch, report and
 * secure-card inputs, sends each to the terminal URL plus an operation path, and maps the checked
 * answer back to core response objects. Every public method follows the same order: check the
 * terminal, fill a request, sign it last so the hash covers every field, pass it through send,
 * then copy the answer's fields. send is the single point where transport errors, gateway error
 * objects, unreadable bodies and hash mismatches become CoreException with the caller's event
 * type. Order ids come from one process-wide counter shared by all threads.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.CoreCaCertificate;
import com.elvevo.core.CoreCloseBatchResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleEmv;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSaleTrack;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSecureCardResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.CoreTip;
import com.elvevo.core.CoreTransactionReports;
import com.elvevo.core.CoreUtil;
import com.elvevo.core.common.CoreException;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.TipType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Requests to the card gateway. Each request is a signed JSON object (see ProtectedMethod) POSTed
 * to the terminal's URL followed by the operation's path; each answer's hash is checked with the
 * terminal secret before it is used. A failure throws CoreException with the event it belongs to.
 */
public class RestConnector extends RestConnectorBase {

    /**
     * Shared by all calls; the request and answer classes here are plain field holders that it
     * writes and reads field by field.
     */
    private static final Gson gson = new Gson();
    /**
     * Holds the last order id handed out by newOrderId, so ids keep rising across threads for the
     * life of the process.
     */
    private static final AtomicLong lastOrderId = new AtomicLong();

    /**
     * Sends a sale and returns the gateway's answer, approved ("A") or declined ("D").
     */
    public static CoreSaleResponse processSale(CoreTerminal terminal, CoreSale coreSale) throws CoreException {
        // Each request first checks the terminal, so a bad terminal fails before any request
        // object is built.
        validateTerminal(terminal);
        Sale sale = new Sale();
        sale.setOrderId(newOrderId());
        sale.setAmount(coreSale.getAmount());
        sale.setCurrency(terminal.getCurrency());
        // Asks the gateway for receipt data, which fills the ReceiptFields read further down.
        sale.setReceiptDetailsRequired(true);
        if (coreSale.getDeviceType() != null) {
            // A device block goes out only when a reader type is known; a sale typed into the app
            // goes without one.
            sale.setDevice(new Device(coreSale.getDeviceType(), coreSale.getSerial(), coreSale.getDeviceFirmware()));
        }
        // May be null for a sale that is neither keyed, track nor EMV; the request then carries no
        // card data.
        sale.setPaymentMethod(toPaymentMethod(coreSale));
        if (coreSale.getTip() != null) {
            sale.setTip(new Tip(coreSale.getTip().getTipType(), coreSale.getTip().getAmount(), coreSale.getTip().getPercentage()));
        }
        sale.setTransactionType(coreSale.getTransactionType());
        sale.setCardHolderName(coreSale.getCardHolderName());
        sale.setMaskedPan(coreSale.getMaskedPAN());
        sale.setCardEntryMode(cardEntryMode(coreSale));
        sale.setBypassSurcharge(coreSale.getBypassSurcharge());
        // Signing must stay after every setter, because the hash is taken over the fields as they
        // are at this moment; a field set afterwards would be sent but not covered by the hash.
        sale.sign(terminal.getTerminalId(), now(), terminal.getSecret());

        HeaderParameters headers = new HeaderParameters(null, terminal.getIsvToken());
        // For keyed sales without a reader these header values are null.
        headers.setDeviceName(coreSale.getDeviceType());
        headers.setDeviceFirmwareVersion(coreSale.getDeviceFirmware());
        TransactionResponse answer = send(terminal, "sale", sale, headers, TransactionResponse.class, ERROR_SALE);

        CoreSaleResponse response = new CoreSaleResponse();
        response.setCode(answer.getCode());
        response.setDescription(answer.getDescription());
        response.setDateTime(answer.getDateTime());
        // The order id comes from the request, since it was made here and not read from the
        // answer.
        response.setOrderId(sale.getOrderId());
        response.setUniqueRef(answer.getUniqueRef());
        response.setApprovalCode(answer.getApprovalCode());
        response.setAuthorizedAmount(answer.getAuthorizedAmount());
        response.setBankResponseCode(answer.getBankResponseCode());
        response.setCardReferenceNumber(answer.getSecureCardReference());
        response.setInputMethod(inputMethod(coreSale));
        ReceiptFields receipt = answer.getReceiptFields();
        // Each receipt field prefers the gateway's value and falls back to what the sale already
        // had, e.g. a null receipt card number gives the reader's masked PAN.
        response.setCardNumber(receipt != null && receipt.getCardNumber() != null ? receipt.getCardNumber() : coreSale.getMaskedPAN());
        response.setCardType(receipt != null && receipt.getCardType() != null ? receipt.getCardType() : coreSale.getCardType());
        response.setCardHolderName(receipt != null && receipt.getCardHolderName() != null ? receipt.getCardHolderName() : coreSale.getCardHolderName());
        for (EmvTag tag : answer.getEmvTags()) {
            // A tag that appears twice keeps the value of its last occurrence in the map.
            response.getEmvTags().put(tag.getTag(), tag.getValue());
        }
        return response;
    }

    /**
     * Asks the gateway to reverse an approved sale the card then declined.
     */
    public static CoreResponse processReversal(CoreTerminal terminal, CoreReversal coreReversal) throws CoreException {
        validateTerminal(terminal);
        Reversal reversal = new Reversal();
        reversal.setDeviceType(coreReversal.getDeviceType());
        reversal.setUniqueRef(coreReversal.getUniqueRef());
        reversal.setReason(coreReversal.getReason());
        reversal.setTlvString(coreReversal.getTlvString());
        // Signed after every reversal field is set, so the reference, reason and TLV all fall
        // under the hash.
        reversal.sign(terminal.getTerminalId(), now(), terminal.getSecret());
        Response answer = send(terminal, "reversal", reversal, new HeaderParameters(null, terminal.getIsvToken()), Response.class, ERROR_REVERSAL);
        CoreResponse response = new CoreResponse();
        response.setCode(answer.getCode());
        response.setDescription(answer.getDescription());
        return response;
    }

    /**
     * Fetches the terminal's configuration: features, currency, surcharge, tips and revoked keys.
     */
    public static CoreSettings getSettings(CoreTerminal terminal) throws CoreException {
        // Uses the two-argument check, unlike the other operations.
        validateTerminal(terminal, true);
        TerminalConfiguration request = new TerminalConfiguration();
        request.sign(terminal.getTerminalId(), now(), terminal.getSecret());
        TerminalConfiguration configuration = send(terminal, "terminalConfiguration", request,
                new HeaderParameters(null, terminal.getIsvToken()), TerminalConfiguration.class, ERROR_SETTINGS);

        Currency currency = terminal.getCurrency();
        // The first currency the gateway lists wins; with no list, or an empty one, the terminal's
        // own currency stays.
        if (configuration.getCurrencies() != null && !configuration.getCurrencies().getCurrency().isEmpty()) {
            currency = configuration.getCurrencies().getCurrency().get(0);
        }
        // Tips and revoked keys are empty lists, never null, when the configuration has none.
        ArrayList<CoreTip> tips = new ArrayList<>();
        if (configuration.getTerminalTips() != null) {
            for (TerminalTip tip : configuration.getTerminalTips().getTerminalTip()) {
                tips.add(new CoreTip(tip.type, tip.amount, tip.percentage));
            }
        }
        ArrayList<CoreCaCertificate> revoked = new ArrayList<>();
        if (configuration.getRevokedCaCertificate() != null) {
            for (CaCertificate certificate : configuration.getRevokedCaCertificate().getCaCertificate()) {
                revoked.add(new CoreCaCertificate(certificate.rid));
            }
        }
        return new CoreSettings(currency, configuration.getFeatures(), configuration.getSurchargePercentage(), tips, revoked);
    }

    /**
     * Closes the terminal's open batch at the gateway.
     */
    public static CoreCloseBatchResponse closeBatch(CoreTerminal terminal) throws CoreException {
        validateTerminal(terminal);
        CloseBatch request = new CloseBatch();
        request.sign(terminal.getTerminalId(), now(), terminal.getSecret());
        CloseBatchResult answer = send(terminal, "closeBatch", request, new HeaderParameters(null, terminal.getIsvToken()), CloseBatchResult.class, ERROR_REPORTING);
        // A missing transaction count becomes 0; batch number and total amount pass through as
        // they are, null included.
        CoreCloseBatchResponse response = new CoreCloseBatchResponse(answer.batchNumber,
                answer.transactionCount == null ? 0 : answer.transactionCount, answer.totalAmount);
        response.setCode(answer.getCode());
        response.setDescription(answer.getDescription());
        return response;
    }

    /**
     * The terminal's transactions settled on settlementDate (dd-MM-yyyy) whose criterionType field
     * (code, cardType, ...) equals criterionValue.
     */
    public static CoreTransactionReports getTransactionReports(CoreTerminal terminal, String settlementDate, String criterionType, String criterionValue) throws CoreException {
        validateTerminal(terminal);
        TransactionReport request = new TransactionReport();
        // The three criteria go into the hash ahead of the terminal id, date-time and secret, in
        // the order TransactionReport.calcHash appends them.
        request.settlementDate = settlementDate;
        request.criterionType = criterionType;
        request.criterionValue = criterionValue;
        request.sign(terminal.getTerminalId(), now(), terminal.getSecret());
        TransactionReportResult answer = send(terminal, "transactionReport", request, new HeaderParameters(null, terminal.getIsvToken()), TransactionReportResult.class, ERROR_REPORTING);
        CoreTransactionReports reports = new CoreTransactionReports();
        reports.setCode(answer.getCode());
        reports.setDescription(answer.getDescription());
        // Without a transaction list the report is returned with only code and description.
        if (answer.transactions != null) {
            for (ReportedTransaction transaction : answer.transactions) {
                // Report rows reuse the sale response type; only the fields copied below are
                // filled, the rest stay at their defaults.
                CoreSaleResponse sale = new CoreSaleResponse();
                sale.setCode(transaction.code);
                sale.setDescription(transaction.description);
                sale.setUniqueRef(transaction.uniqueRef);
                sale.setOrderId(transaction.orderId);
                sale.setAuthorizedAmount(transaction.amount);
                sale.setCardNumber(transaction.cardNumber);
                sale.setCardType(transaction.cardType);
                sale.setDateTime(transaction.dateTime);
                reports.getTransactions().add(sale);
            }
        }
        return reports;
    }

    /**
     * Stores (REGISTER), updates (UPDATE), fetches (RETRIEVE) or deletes (DELETE) a card at the
     * gateway. For RETRIEVE and DELETE only the merchant reference is sent.
     */
    public static CoreSecureCardResponse secureCard(CoreTerminal terminal, String action, String merchantRef, CoreSecureCard card) throws CoreException {
        validateTerminal(terminal);
        SecureCard request = new SecureCard(action, merchantRef);
        // With no card, only the action and merchant reference are signed and sent, as RETRIEVE
        // and DELETE need.
        if (card != null) {
            request.deviceType = card.getDeviceType();
            request.serial = card.getSerial();
            request.cardEntryMode = card.getCoreCardEntryMode() == null ? null : card.getCoreCardEntryMode().toString();
            // When a token method holds both forms, EMV data is used and the track data is
            // ignored.
            if (card.getCoreTokenMethod() != null && card.getCoreTokenMethod().getEmvSecureCard() != null) {
                request.tlvString = card.getCoreTokenMethod().getEmvSecureCard().getTlvString();
                request.ksn = card.getCoreTokenMethod().getEmvSecureCard().getKsn();
            } else if (card.getCoreTokenMethod() != null && card.getCoreTokenMethod().getTrackSecureCard() != null) {
                request.encryptedTrackData = card.getCoreTokenMethod().getTrackSecureCard().getEncryptedTrackData();
                request.ksn = card.getCoreTokenMethod().getTrackSecureCard().getKsn();
                request.cardHolderName = card.getCoreTokenMethod().getTrackSecureCard().getCardHolderName();
            }
        }
        request.sign(terminal.getTerminalId(), now(), terminal.getSecret());
        SecureCardResult answer = send(terminal, "secureCard", request, new HeaderParameters(null, terminal.getIsvToken()), SecureCardResult.class, ERROR_SECURE_CARD);
        CoreSecureCardResponse response = new CoreSecureCardResponse();
        response.setCode(answer.getCode());
        response.setDescription(answer.getDescription());
        response.setMerchantRef(answer.merchantRef);
        response.setCardReference(answer.cardReference);
        response.setCardNumber(answer.cardNumber);
        response.setCardType(answer.cardType);
        return response;
    }

    /**
     * POSTs the signed request and reads the answer as type. An answer with errorCode, one that
     * cannot be read, or one whose hash does not match is a CoreException of the given event.
     */
    private static <T extends WNObject> T send(CoreTerminal terminal, String path, WNObject request, HeaderParameters headers,
                                               Class<T> type, String eventType) throws CoreException {
        String url = terminal.getUrl();
        if (url == null || url.trim().isEmpty()) {
            throw new CoreException(CoreError.ERROR_INVALID_URL, "The gateway URL is not set.", eventType);
        }
        url = url.trim();
        // The path is joined with one slash: a base ending in "/api" or "/api/" both give
        // ".../api/sale".
        url = (url.endsWith("/") ? url : url + "/") + path;

        String body;
        try {
            // Any failure of the HTTP call, whatever its kind, is reported as a connection error
            // carrying the cause's message.
            body = doHttpRequest(gson.toJson(request), url, headers, false, false);
        } catch (Exception e) {
            throw new CoreException(CoreError.GATEWAY_CONNECTION_ERROR, "No answer from the gateway: " + e.getMessage(), eventType);
        }
        T answer;
        try {
            // A body that is not a JSON object throws here and ends as an unreadable answer.
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            if (json.has("errorCode")) {
                // The message is errorString when present, otherwise the errorCode value itself.
                String message = json.has("errorString") ? json.get("errorString").getAsString() : json.get("errorCode").getAsString();
                throw new CoreException(CoreError.GATEWAY_ERROR, message, eventType);
            }
            answer = gson.fromJson(json, type);
        } catch (CoreException e) {
            throw e;
        } catch (Exception e) {
            throw new CoreException(CoreError.GATEWAY_CONNECTION_ERROR, "Unreadable answer from the gateway: " + body, eventType);
        }
        // The answer is only returned if its hash matches with the terminal secret; a type that
        // extends neither Response nor ProtectedMethod always gives false here, so every type
        // passed in must extend one of them.
        boolean verified = answer instanceof Response ? ((Response) answer).verify(terminal.getSecret())
                : answer instanceof ProtectedMethod && ((ProtectedMethod) answer).verify(terminal.getSecret());
        if (!verified) {
            throw new CoreException(CoreError.GATEWAY_ERROR, "The gateway's answer does not carry a valid hash.", eventType);
        }
        return answer;
    }

    /**
     * Picks the payment method type from the sale's class and copies only the fields that type
     * uses, leaving the rest null; the hash then takes them in the fixed order of
     * PaymentMethod.calcHash.
     */
    private static PaymentMethod toPaymentMethod(CoreSale sale) {
        PaymentMethod method;
        if (sale instanceof CoreSaleKeyed) {
            CoreSaleKeyed keyed = (CoreSaleKeyed) sale;
            // A keyed sale with no encrypted data goes as plain card number, card type and CVV;
            // with encrypted data it goes as encrypted PAN and KSN instead.
            if (CoreUtil.isNullOrEmpty(keyed.getEncryptedData())) {
                method = new PaymentMethod("KEYED");
                method.cardNumber = keyed.getCardNumber();
                method.cardType = keyed.getCardType();
                method.cvv = keyed.getCardCvv();
            } else {
                method = new PaymentMethod("ENCRYPTED_KEYED");
                method.encryptedData = keyed.getEncryptedData();
                method.ksn = keyed.getKsn();
            }
            // Both keyed forms carry the expiry date.
            method.expiryDate = keyed.getExpiryDate();
        } else if (sale instanceof CoreSaleTrack) {
            CoreSaleTrack track = (CoreSaleTrack) sale;
            method = new PaymentMethod("TRACK");
            method.encryptedTrackData = track.getEncryptedTrackData();
            method.ksn = track.getKsn();
            method.encryptedPinBlock = track.getEncryptedPinBlock();
            method.pinBlockKsn = track.getPinBlockKsn();
        } else if (sale instanceof CoreSaleEmv) {
            CoreSaleEmv emv = (CoreSaleEmv) sale;
            method = new PaymentMethod("EMV");
            method.tlvString = emv.getTlvString();
            method.ksn = emv.getKsn();
            method.encryptedPinBlock = emv.getEncryptedPinBlock();
            method.pinBlockKsn = emv.getPinBlockKsn();
            method.encryptedC2 = emv.getEncryptedC2();
        } else {
            // Any other sale class yields no payment method.
            return null;
        }
        return method;
    }

    private static boolean isTap(CoreSale sale) {
        // A tap is either the TAP input method or a contactless read in magnetic-stripe mode.
        return sale.getTransactionInputMethod() == CoreTransactionInputMethod.TAP || sale.isContactlessMsr();
    }

    private static String cardEntryMode(CoreSale sale) {
        if (sale instanceof CoreSaleKeyed) {
            return "KEYED";
        } else if (sale instanceof CoreSaleTrack) {
            return sale.isFallback() ? "FALLBACK_SWIPED" : "SWIPED";
        } else if (sale instanceof CoreSaleEmv) {
            // The contactless-MSR test must come first, since isTap is also true for such a read
            // and would otherwise return "CONTACTLESS".
            return sale.isContactlessMsr() ? "CONTACTLESS_MSR" : isTap(sale) ? "CONTACTLESS" : "ICC";
        }
        return null;
    }

    /**
     * How the card was read, as the app reads it: "keyed" for a card typed into the app, else the
     * reader's INPUT_METHOD_ICC, INPUT_METHOD_CONTACTLESS_ICC, INPUT_METHOD_KEYED or
     * INPUT_METHOD_SWIPED.
     */
    private static String inputMethod(CoreSale sale) {
        if (sale instanceof CoreSaleKeyed) {
            // The two keyed forms differ here: a plain keyed card gives "keyed", a keyed entry
            // carrying encrypted data gives "INPUT_METHOD_KEYED".
            return CoreUtil.isNullOrEmpty(((CoreSaleKeyed) sale).getEncryptedData()) ? "keyed" : "INPUT_METHOD_KEYED";
        } else if (sale instanceof CoreSaleEmv) {
            return isTap(sale) ? "INPUT_METHOD_CONTACTLESS_ICC" : "INPUT_METHOD_ICC";
        } else if (sale instanceof CoreSaleTrack) {
            return "INPUT_METHOD_SWIPED";
        }
        // Reached only for a sale of none of the three classes.
        return "INPUT_METHOD_NONE";
    }

    /**
     * A new order id for each sale of this process: the time in milliseconds, made larger than
     * the last one when two sales fall in the same millisecond.
     */
    private static String newOrderId() {
        // Example: if the last id was 1000 and the clock still reads 1000, the next id is 1001; if
        // the clock reads 1005, it is 1005.
        long now = System.currentTimeMillis();
        long last;
        long next;
        do {
            last = lastOrderId.get();
            next = Math.max(now, last + 1);
        } while (!lastOrderId.compareAndSet(last, next));
        return String.valueOf(next);
    }

    private static String now() {
        // A new formatter on each call, because SimpleDateFormat must not be shared between
        // threads; the time is in the JVM's default zone with no zone suffix, and Locale.US keeps
        // the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Used both to sign requests and to check answers, so both sides depend on this exact output:
     * 64 digest bytes as 128 lowercase hex characters.
     */
    static String sha512(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            StringBuilder hex = new StringBuilder();
            // A null input is hashed as an empty string rather than failing; the text is encoded
            // as UTF-8 before hashing.
            for (byte b : digest.digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8))) {
                // Masking gives the byte as 0 to 255, so each byte becomes exactly two hex digits.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            // SHA-512 is a standard JDK algorithm, so this is reached only if the platform lacks
            // it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Carries only the terminal id, date-time and hash that every signed request has.
     */
    static class CloseBatch extends ProtectedMethod {
    }

    /**
     * The batch fields go into the hash before the code, description and other Response fields.
     */
    static class CloseBatchResult extends Response {
        protected String batchNumber;
        protected Integer transactionCount;
        protected BigDecimal totalAmount;

        @Override
        public String calcHash() {
            appendStringToHash(this.batchNumber);
            appendIntegerToHash(this.transactionCount);
            // The total amount is appended with two decimals, so the gateway's hash must be built
            // over the same two-decimal form.
            appendNumberToHash(this.totalAmount, 2);
            return super.calcHash();
        }
    }

    static class TransactionReport extends ProtectedMethod {
        protected String settlementDate;
        protected String criterionType;
        protected String criterionValue;

        @Override
        public String calcHash() {
            appendStringToHash(this.settlementDate);
            appendStringToHash(this.criterionType);
            appendStringToHash(this.criterionValue);
            return super.calcHash();
        }
    }

    /**
     * One transaction of a report; its hash is fed by reference, order id, code and amount, while
     * description, card fields and date-time are read but do not enter it.
     */
    static class ReportedTransaction extends WNObject {
        protected String uniqueRef;
        protected String orderId;
        protected String code;
        protected String description;
        protected BigDecimal amount;
        protected String cardNumber;
        protected String cardType;
        protected String dateTime;

        @Override
        public String calcHash() {
            appendStringToHash(this.uniqueRef);
            appendStringToHash(this.orderId);
            appendStringToHash(this.code);
            appendNumberToHash(this.amount, 2);
            return super.calcHash();
        }
    }

    static class TransactionReportResult extends Response {
        protected WNArray<ReportedTransaction> transactions;

        @Override
        public String calcHash() {
            // The transaction list enters the answer's hash before the Response fields, so the
            // report rows are checked together with the answer they came in.
            appendArrayToHash(this.transactions);
            return super.calcHash();
        }
    }

    static class SecureCardResult extends Response {
        protected String merchantRef;
        protected String cardReference;
        protected String cardNumber;
        protected String cardType;

        @Override
        public String calcHash() {
            // The card fields precede code, description, terminal id, date-time and secret in the
            // checked string.
            appendStringToHash(this.merchantRef);
            appendStringToHash(this.cardReference);
            appendStringToHash(this.cardNumber);
            appendStringToHash(this.cardType);
            return super.calcHash();
        }
    }
}
