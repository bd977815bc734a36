/*
 * Holds the state of one card sale. A CoreSale starts with only an amount, and copyTo later moves
 * every base field into a subclass so that the card data can be added there. Tip and surcharge are
 * stored apart from the amount. getTipAmount turns a percentage tip into money on each call, while
 * addSurchargeWithPercentage fixes the surcharge once, from the amount it sees at that moment.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.FallbackReason;
import com.elvevo.core.common.enums.SignatureCollection;
import com.elvevo.core.common.enums.TipType;
import com.elvevo.core.common.enums.TransactionType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A sale: the amount, and what the reader learnt of the card and of itself. The card data itself
 * is carried by the subclasses (CoreSaleEmv, CoreSaleTrack, CoreSaleKeyed).
 */
public class CoreSale implements Serializable {
    /**
     * amount is the base sale amount; tip and surcharge are held in their own fields and are never
     * added into it here.
     */
    private BigDecimal amount;
    private CoreTip tip;
    /**
     * surcharge stays null until addSurchargeWithPercentage sets it, so getSurcharge returns null,
     * not zero, before then.
     */
    private BigDecimal surcharge;
    private boolean bypassSurcharge;
    private CoreTransactionInputMethod transactionInputMethod;
    private CoreEmvType emvType;
    private String deviceType;
    private String deviceFirmware;
    private String serial;
    private String maskedPAN;
    private String cardHolderName;
    private String cardType;
    private boolean signatureRequired;
    private SignatureCollection signatureCollection;
    private CoreSignature signature;
    private boolean fallback;
    private FallbackReason fallbackReason;
    private boolean contactlessMsr;
    private TransactionType transactionType;
    private boolean delayedAuthEnabled;

    /**
     * Every other field starts at null or false; callers fill them through the setters.
     */
    public CoreSale(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Copies every field of this sale into other, so a sale can change its subclass once the
     * reader has told how the card was read.
     */
    void copyTo(CoreSale other) {
        // References are copied, so both sales share the same tip and signature objects;
        // BigDecimal values are immutable and need no copy. A field added to this class must also
        // be added here, or it is lost when a sale changes subclass. The subclass's own fields are
        // not touched.
        other.amount = amount;
        other.tip = tip;
        other.surcharge = surcharge;
        other.bypassSurcharge = bypassSurcharge;
        other.transactionInputMethod = transactionInputMethod;
        other.emvType = emvType;
        other.deviceType = deviceType;
        other.deviceFirmware = deviceFirmware;
        other.serial = serial;
        other.maskedPAN = maskedPAN;
        other.cardHolderName = cardHolderName;
        other.cardType = cardType;
        other.signatureRequired = signatureRequired;
        other.signatureCollection = signatureCollection;
        other.signature = signature;
        other.fallback = fallback;
        other.fallbackReason = fallbackReason;
        other.contactlessMsr = contactlessMsr;
        other.transactionType = transactionType;
        other.delayedAuthEnabled = delayedAuthEnabled;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public CoreTip getTip() {
        return tip;
    }

    public void setTip(CoreTip tip) {
        this.tip = tip;
    }

    /**
     * Replaces any earlier tip, a percentage tip included, with a fixed amount.
     */
    public void addTipWithAmount(BigDecimal tipAmount) {
        this.tip = new CoreTip(TipType.FIXED_AMOUNT, tipAmount, null);
    }

    /**
     * The tip as an amount: a percentage tip is taken of the sale amount, to the cent. Zero
     * without a tip.
     */
    public BigDecimal getTipAmount() {
        // No tip gives zero rather than null, so callers can add the result directly.
        if (tip == null) {
            return BigDecimal.ZERO;
        }
        if (tip.getTipType() == TipType.PERCENTAGE && tip.getPercentage() != null) {
            // Example: amount 12.35 with a 15% tip gives 185.25 / 100 = 1.8525, rounded half up to
            // 1.85. The tip is computed on each call, so a later setAmount changes it.
            return amount.multiply(tip.getPercentage()).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        }
        // A fixed tip, or a percentage tip whose percentage is null, uses the stored amount, or
        // zero when that is null too.
        return tip.getAmount() != null ? tip.getAmount() : BigDecimal.ZERO;
    }

    public BigDecimal getSurcharge() {
        return surcharge;
    }

    /**
     * Sets the surcharge to percentage % of the amount, rounded to the cent. A null percentage
     * adds nothing.
     */
    public void addSurchargeWithPercentage(BigDecimal percentage) {
        // If either value is null, any earlier surcharge is left unchanged.
        if (percentage == null || amount == null) {
            return;
        }
        // Example: amount 33.33 at 3% gives 99.99 / 100 = 0.9999, rounded to 1.00. The result is
        // fixed here and does not follow later changes to the amount.
        this.surcharge = amount.multiply(percentage).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    /**
     * The flag is only stored; nothing in this class skips the surcharge when it is set.
     */
    public boolean getBypassSurcharge() {
        return bypassSurcharge;
    }

    public void setBypassSurcharge(boolean bypassSurcharge) {
        this.bypassSurcharge = bypassSurcharge;
    }

    public CoreTransactionInputMethod getTransactionInputMethod() {
        return transactionInputMethod;
    }

    public void setTransactionInputMethod(CoreTransactionInputMethod transactionInputMethod) {
        this.transactionInputMethod = transactionInputMethod;
    }

    public CoreEmvType getEmvType() {
        return emvType;
    }

    public void setEmvType(CoreEmvType emvType) {
        this.emvType = emvType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceFirmware() {
        return deviceFirmware;
    }

    public void setDeviceFirmware(String deviceFirmware) {
        this.deviceFirmware = deviceFirmware;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getMaskedPAN() {
        return maskedPAN;
    }

    public void setMaskedPAN(String maskedPAN) {
        this.maskedPAN = maskedPAN;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public void setSignatureRequired(boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }

    public SignatureCollection getSignatureCollection() {
        return signatureCollection;
    }

    public void setSignatureCollection(SignatureCollection signatureCollection) {
        this.signatureCollection = signatureCollection;
    }

    public CoreSignature getSignature() {
        return signature;
    }

    public void setSignature(CoreSignature signature) {
        this.signature = signature;
    }

    /**
     * fallback and fallbackReason are set independently; this class does not tie one to the other.
     */
    public boolean isFallback() {
        return fallback;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    public FallbackReason getFallbackReason() {
        return fallbackReason;
    }

    public void setFallbackReason(FallbackReason fallbackReason) {
        this.fallbackReason = fallbackReason;
    }

    public boolean isContactlessMsr() {
        return contactlessMsr;
    }

    public void setContactlessMsr(boolean contactlessMsr) {
        this.contactlessMsr = contactlessMsr;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * A plain flag carried with the sale and copied by copyTo; nothing in this class acts on it.
     */
    public boolean isDelayedAuthEnabled() {
        return delayedAuthEnabled;
    }

    public void setDelayedAuthEnabled(boolean delayedAuthEnabled) {
        this.delayedAuthEnabled = delayedAuthEnabled;
    }
}
