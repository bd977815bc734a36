/*
 * Holds one payment's card, amount, tax, reader and order values as plain fields with getters and
 * setters, and moves part of them between Android components through the Parcelable contract.
 * writeToParcel emits card, amount, tax, EMV, track, inventory, signature, cash-charge and keypad
 * values in one fixed sequence, and the Parcel constructor reads them back in that same sequence.
 * CREATOR is the entry point Android uses to rebuild an instance from a Parcel. Fields outside
 * that sequence, such as merchantID, sn, savedOrderID, taxExempt and signatureFlag, keep their
 * field initializer values in a copy rebuilt from a Parcel.
 */
package com.app.tca.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Payment implements Parcelable {


    /**
     * String fields start as empty strings rather than null, so their getters return "" until a
     * setter stores something else.
     */
    String cardName="";
    String cardNumber="";
    boolean signatureFlag;

    /**
     * Reads the same field as getTaxExempt; taxExempt is not written to the Parcel, so a copy made
     * by createFromParcel reports false here.
     */
    public boolean isTaxExempt() {
        return taxExempt;
    }

    float paymentAmount=0;
    /**
     * Written last by writeToParcel and read last by the Parcel constructor, so a new parceled
     * field added after it must go after it on both sides.
     */
    float keypadPrice=0;

    public float getKeypadPrice() {
        return keypadPrice;
    }

    public void setKeypadPrice(float keypadPrice) {
        this.keypadPrice = keypadPrice;
    }

    String cardExpiryMonth="";
    String cardExpiryYear="";
    String csc="";
    String address="";
    String zip="";
    float tax=0;
    float nca=0;
    float subtotal=0;
    String paymentID="";
    String type="";
    String emvData="";
    String emvDataKsn="";
    String track1="";
    String track2="";
    String signature="";
    String savedOrderID="";
    String paymentType="";
    float total= 0;
    /**
     * Starts as an empty list because the Parcel constructor appends into it with readList; field
     * initializers run before the constructor body, so the list exists when readList is called.
     */
    List<Inventory> inventories = new ArrayList<>();
    /**
     * Filled the same way as inventories: the Parcel constructor appends into this initialized
     * list rather than assigning a new one.
     */
    List<Float> cashCharge = new ArrayList<>();

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    String sn="";


    /**
     * Same value as getSignatureFlag; signatureFlag is not parceled, so it is false in any rebuilt
     * copy.
     */
    public boolean isSignatureFlag() {
        return signatureFlag;
    }

    boolean taxExempt;

    public String getMerchantID() {
        return merchantID;
    }

    public void setMerchantID(String merchantID) {
        this.merchantID = merchantID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getTaxData() {
        return taxData;
    }

    public void setTaxData(String taxData) {
        this.taxData = taxData;
    }

    public String getPaymentCheckoutType() {
        return paymentCheckoutType;
    }

    public void setPaymentCheckoutType(String paymentCheckoutType) {
        this.paymentCheckoutType = paymentCheckoutType;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public String getBatchID() {
        return batchID;
    }

    public void setBatchID(String batchID) {
        this.batchID = batchID;
    }

    public String getTxnID() {
        return txnID;
    }

    public void setTxnID(String txnID) {
        this.txnID = txnID;
    }

    public String getCustomReference() {
        return customReference;
    }

    public void setCustomReference(String customReference) {
        this.customReference = customReference;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public String getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(String productDetails) {
        this.productDetails = productDetails;
    }

    public String getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public String getTipAdjustFlag() {
        return tipAdjustFlag;
    }

    public void setTipAdjustFlag(String tipAdjustFlag) {
        this.tipAdjustFlag = tipAdjustFlag;
    }

    public String getPaymentDateTime() {
        return paymentDateTime;
    }

    public void setPaymentDateTime(String paymentDateTime) {
        this.paymentDateTime = paymentDateTime;
    }

    String merchantID="";
    String userID="";
    String taxData="";
    String paymentCheckoutType="";
    String paymentMode="";
    String paymentReference="";
    String parentID="";
    String batchID="";
    String txnID="";
    String customReference="";
    String cardType="";
    String paymentMethod="";
    String paymentStatus="";
    /**
     * Unlike the other string fields, productDetails starts as "[]" and tipAdjustFlag as "N";
     * neither is parceled, so a rebuilt copy shows these defaults whatever the sender held.
     */
    String productDetails="[]";
    String terminalType="";
    String tipAdjustFlag="N";
    String paymentDateTime="";

    public void setSavedOrderID(String savedOrderID) {
        this.savedOrderID = savedOrderID;
    }

    public String getSavedOrderID() {
        return savedOrderID;
    }

    public boolean getTaxExempt() {
        return taxExempt;
    }

    public void setTaxExempt(boolean taxExempt) {
        this.taxExempt = taxExempt;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public boolean getSignatureFlag() {
        return signatureFlag;
    }

    public void setSignatureFlag(boolean signatureFlag) {
        this.signatureFlag = signatureFlag;
    }

    public float getTotal() {

        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public List<Float> getCashCharge() {
        return cashCharge;
    }

    /**
     * Stores the given list reference without copying, so later changes the caller makes to that
     * list are seen here and are written by writeToParcel.
     */
    public void setCashCharge(List<Float> cashCharge) {
        this.cashCharge = cashCharge;
    }

    public String getSignature() {

        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public List<Inventory> getInventories() {
        return inventories;
    }

    public void setInventories(List<Inventory> inventories) {
        this.inventories = inventories;
    }
    /**
     * getProducts and setProducts are a second name for inventories: both read or replace the same
     * list as getInventories and setInventories.
     */
    public List<Inventory> getProducts() {
        return inventories;
    }

    public void setProducts(List<Inventory> inventories) {
        this.inventories = inventories;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEmvData() {
        return emvData;
    }

    public void setEmvData(String emvData) {
        this.emvData = emvData;
    }

    public String getEmvDataKsn() {
        return emvDataKsn;
    }

    public void setEmvDataKsn(String emvDataKsn) {
        this.emvDataKsn = emvDataKsn;
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getPaymentID() {
        return paymentID;
    }

    public void setPaymentID(String paymentID) {
        this.paymentID = paymentID;
    }

    public String getPaymentReference() {
        return paymentReference;
    }

    public void setPaymentReference(String paymentReference) {
        this.paymentReference = paymentReference;
    }

    float tip=0;

    public float getTip() {

        return tip;
    }

    public void setTip(float tip) {
        this.tip = tip;
    }


    /**
     * Leaves every field at its initializer value: empty strings, zero amounts, false flags and
     * empty lists.
     */
    public Payment() {


    }

    public float getTax() {
        return tax;
    }

    public void setTax(float tax) {
        this.tax = tax;
    }

    public float getNca() {
        return nca;
    }

    public void setNca(float nca) {
        this.nca = nca;
    }

    public float getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(float subtotal) {
        this.subtotal = subtotal;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public float getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(float paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public String getCsc() {
        return csc;
    }

    public void setCsc(String csc) {
        this.csc = csc;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCardExpiryMonth() {
        return cardExpiryMonth;
    }

    public void setCardExpiryMonth(String cardExpiryMonth) {
        this.cardExpiryMonth = cardExpiryMonth;
    }

    public String getCardExpiryYear() {
        return cardExpiryYear;
    }

    public void setCardExpiryYear(String cardExpiryYear) {
        this.cardExpiryYear = cardExpiryYear;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, because a Parcel carries no
     * field names. For example, tax, nca, subtotal and tip are four floats in a row, so swapping
     * two reads would silently exchange their values instead of failing.
     */
    public Payment(Parcel in) {

        cardName = in.readString();
        cardNumber = in.readString();
        paymentAmount = in.readFloat();
        csc = in.readString();
        cardExpiryMonth = in.readString();
        cardExpiryYear = in.readString();
        address = in.readString();
        zip = in.readString();
        tax = in.readFloat();
        nca = in.readFloat();
        subtotal = in.readFloat();
        tip = in.readFloat();
        paymentID = in.readString();
        paymentReference = in.readString();
        type = in.readString();
        emvData = in.readString();
        emvDataKsn = in.readString();
        track1 = in.readString();
        track2 = in.readString();
        // Appends the inventory items to the empty list; Inventory's class loader lets the Parcel
        // resolve each item's class when reading it back.
        in.readList(inventories, Inventory.class.getClassLoader());
        signature = in.readString();
        total = in.readFloat();
        paymentType = in.readString();
        // Cash charges are appended into the existing cashCharge list in the order they were
        // written.
        in.readList(cashCharge, List.class.getClassLoader());
        keypadPrice = in.readFloat();
    }

    /**
     * Android finds this by its exact name CREATOR through reflection, so it must stay public,
     * static, final and named this way.
     */
    public static final Parcelable.Creator<Payment> CREATOR = new Parcelable.Creator<Payment>() {
        public Payment createFromParcel(Parcel in) {
            return new Payment(in);
        }

        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };

    @Override
    public int describeContents() {
        // Returning 0 declares that no special objects such as file descriptors are among the
        // written values.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This sequence is the wire format shared with the Parcel constructor; any field added,
        // removed or moved here must change in the same place there.
        dest.writeString(cardName);
        dest.writeString(cardNumber);
        dest.writeFloat(paymentAmount);
        dest.writeString(csc);
        dest.writeString(cardExpiryMonth);
        dest.writeString(cardExpiryYear);
        dest.writeString(address);
        dest.writeString(zip);
        dest.writeFloat(tax);
        dest.writeFloat(nca);
        dest.writeFloat(subtotal);
        dest.writeFloat(tip);
        dest.writeString(paymentID);
        dest.writeString(paymentReference);
        dest.writeString(type);
        dest.writeString(emvData);
        dest.writeString(emvDataKsn);
        dest.writeString(track1);
        dest.writeString(track2);
        // writeList writes the list size and then each element through Parcel's generic value
        // writer, so every Inventory in the list must be a type Parcel can write.
        dest.writeList(inventories);
        dest.writeString(signature);
        dest.writeFloat(total);
        dest.writeString(paymentType);
        dest.writeList(cashCharge);
        dest.writeFloat(keypadPrice);
    }
}
