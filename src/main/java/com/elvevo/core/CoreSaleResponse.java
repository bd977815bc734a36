/*
 * Holds the gateway's answer to a sale as plain fields set one by one, and turns it into JSON with
 * Gson for the app. CoreUtil.convertToTLV reads emvTags, bankResponseCode and the code from
 * CoreResponse to build the TLV the reader hands back to the card. On a tap, convertToTLV can swap
 * that TLV's 8A value for a retry.
 */
package com.elvevo.core;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

/**
 * Answer of the gateway to a sale, with what the receipt needs. emvTags holds the host's EMV tags
 * (tag to hex value) that go back to the card.
 */
public class CoreSaleResponse extends CoreResponse {
    private String uniqueRef;
    private String orderId;
    private String approvalCode;
    private BigDecimal authorizedAmount;
    /**
     * When emvTags has no 8A, convertToTLV uses this code as the response code, written as ASCII
     * hex, so "00" becomes "3030". When this code is also empty, an inherited code of "A" stands
     * for "00" and any other code for "05".
     */
    private String bankResponseCode;
    private String cardNumber;
    private String cardType;
    private String cardHolderName;
    private String inputMethod;
    private String dateTime;
    private String cardReferenceNumber;
    /**
     * Starts non-null, so looking up 8A works before any tag is added. Insertion order is kept,
     * and convertToTLV writes the tags other than 8A in that order.
     */
    private LinkedHashMap<String, String> emvTags = new LinkedHashMap<>();

    /**
     * This response as a JSON object string, under the field names above.
     */
    public String getAsJsonObject() {
        // Gson writes the fields here and those inherited from CoreResponse, and by default leaves
        // out fields that are still null.
        return new Gson().toJson(this);
    }

    public String getUniqueRef() {
        return uniqueRef;
    }

    public void setUniqueRef(String uniqueRef) {
        this.uniqueRef = uniqueRef;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public void setApprovalCode(String approvalCode) {
        this.approvalCode = approvalCode;
    }

    public BigDecimal getAuthorizedAmount() {
        return authorizedAmount;
    }

    public void setAuthorizedAmount(BigDecimal authorizedAmount) {
        this.authorizedAmount = authorizedAmount;
    }

    public String getBankResponseCode() {
        return bankResponseCode;
    }

    public void setBankResponseCode(String bankResponseCode) {
        this.bankResponseCode = bankResponseCode;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getInputMethod() {
        return inputMethod;
    }

    public void setInputMethod(String inputMethod) {
        this.inputMethod = inputMethod;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getCardReferenceNumber() {
        return cardReferenceNumber;
    }

    public void setCardReferenceNumber(String cardReferenceNumber) {
        this.cardReferenceNumber = cardReferenceNumber;
    }

    /**
     * Returns the live map, not a copy. There is no setter, so tags are added by putting them into
     * what this returns.
     */
    public LinkedHashMap<String, String> getEmvTags() {
        return emvTags;
    }
}
