package com.elvevo.core;

import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.TerminalCategory;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Object to build an unreferenced refund transaction request.
 * An unreferenced refund does not correspond to a previous sale transaction.
 */
public class CoreUnreferencedRefund implements Serializable {

    /**
     * None of the fields is transient, so every one of them, card data included, is part of the
     * serialized state; any field added later must be of a serializable type.
     */
    private String cardHolderName;
    private String cardNumber;
    private String cardCvv;
    private String expiryDate;
    private String cardType;
    /**
     * Protected rather than private, so subclasses and classes in this package can read or write
     * it directly without going through setMaskedPAN.
     */
    protected String maskedPAN;
    /**
     * Boolean wrapper: it stays null until setAutoReady is called, so readers must handle null
     * separately from false.
     */
    private Boolean autoReady;
    private String operator;
    private String reason;
    private String encryptedTrackData;
    private String ksn;
    private BigDecimal amount;
    private String tlvString;
    private String encryptedPAN;
    private String orderId;
    private CoreTransactionInputMethod transactionInputMethod;
    private String serial;
    private String deviceType;
    /**
     * Primitive int, so it reads 0 until setCardRequestTimeout is called.
     */
    private int cardRequestTimeout;
    /**
     * Stays null until setFallback is called; this flag and transactionInputMethod are set
     * independently and nothing here keeps them consistent.
     */
    private Boolean fallback;
    private TerminalCategory terminalCategory;

    /**
     * First digit of the PAN, used to distinguish the card brand.
     */
    private int firstDigitOfPan;

    /**
     * The amount is stored as given, with no check for null, zero or sign; orderId stays null with
     * this constructor.
     */
    public CoreUnreferencedRefund(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Amount and orderId have no setters, so the values passed to a constructor are fixed for the
     * object's lifetime.
     */
    public CoreUnreferencedRefund(BigDecimal amount, String orderId) {
        this.amount = amount;
        this.orderId = orderId;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardCvv(String cardCvv) {
        this.cardCvv = cardCvv;
    }

    public String getCardCvv() {
        return cardCvv;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardType() {
        return cardType;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * Indicates whether autoReady is forced or not.
     *
     * @return Boolean
     */
    public Boolean getAutoReady() {
        return autoReady;
    }

    public void setAutoReady(Boolean autoReady) {
        this.autoReady = autoReady;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    /**
     * Sets the encrypted track data for the card used in the transaction.
     *
     * @param encryptedTrackData String - the encrypted card data.
     */
    public void setEncryptedTrackData(String encryptedTrackData) {
        this.encryptedTrackData = encryptedTrackData;
    }

    public String getEncryptedTrackData() {
        return encryptedTrackData;
    }

    /**
     * Sets the KSN (key serial number) code
     * used to encrypt the track 2 card
     *
     * @param ksn String
     */
    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getKsn() {
        return ksn;
    }

    /**
     * Gets the transaction input method set for the request.
     * E.g. Fallback
     *
     * @return CoreTransactionInputMethod
     */
    public CoreTransactionInputMethod getTransactionInputMethod() {
        return transactionInputMethod;
    }

    public void setTransactionInputMethod(CoreTransactionInputMethod transactionInputMethod) {
        this.transactionInputMethod = transactionInputMethod;
    }

    /**
     * Gets the TLV string which should accompany the request when using encrypted track 2 data
     *
     * @return string which represents the TLV
     */
    public String getTlvString() {
        return tlvString;
    }

    /**
     * Sets the TLV (tag length value) string for encrypted payments.
     *
     * @param tlvString String - tlv string to be sent with the request
     */
    public void setTlvString(String tlvString) {
        this.tlvString = tlvString;
    }

    /**
     * Returns the first digit of pan to determine the brand of the card
     *
     * @return first digit of pan to determine the brand of the card
     */
    public int getFirstDigitOfPan() {
        // Returns 0 when setFirstDigitOfPan was never called, since the field is a primitive int.
        return firstDigitOfPan;
    }

    /**
     * Sets the first digit of a card number
     *
     * @param firstDigitOfPan first digit of pan to determine the brand of the card
     */
    public void setFirstDigitOfPan(int firstDigitOfPan) {
        this.firstDigitOfPan = firstDigitOfPan;
    }

    /**
     * Gets the terminal serial set by the user.
     *
     * @return String - serial number to allocate the terminal used to perform the transaction.
     */
    public String getSerial() {
        return serial;
    }

    /**
     * Sets the serial number
     *
     * @param serial String - to allocate the terminal from which the Refund transaction originated.
     */
    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * Gets the TerminalCategory
     * Indicates the type of terminal to be used for the Refund
     *
     * @return TerminalCategory
     */
    public TerminalCategory getTerminalCategory() {
        return terminalCategory;
    }

    /**
     * Sets the TerminalCategory
     * i.e. the type of terminal to be used for the Refund
     *
     * @param terminalCategory
     */
    public void setTerminalCategory(TerminalCategory terminalCategory) {
        this.terminalCategory = terminalCategory;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setEncryptedPAN(String encryptedPAN) {
        this.encryptedPAN = encryptedPAN;
    }

    public String getEncryptedPAN() {
        return encryptedPAN;
    }

    public String getMaskedPAN() {
        return maskedPAN;
    }

    public void setMaskedPAN(String maskedPAN) {
        this.maskedPAN = maskedPAN;
    }

    public int getCardRequestTimeout() {
        return cardRequestTimeout;
    }

    public void setCardRequestTimeout(int cardRequestTimeout) {
        this.cardRequestTimeout = cardRequestTimeout;
    }

    public void setFallback(Boolean fallback) {
        this.fallback = fallback;
    }

    /**
     * May return null, so callers must not unbox it straight into a boolean.
     */
    public Boolean getFallback() {
        return fallback;
    }

}
