/*
 * Models one transaction's identifier, amounts, card data, date, status, refund type, type and
 * reference as strings, plus a nested list of further Transactions, and parcels them for transfer
 * between components. The Parcel constructor and writeToParcel agree on one field order, and the
 * child list sits in the middle of it. Because the children are Transactions too, each child is
 * written and read through this same pair of methods, so a tree of transactions is flattened
 * recursively into the Parcel.
 */
package com.app.tca.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Transactions implements Parcelable {


    String transactionID;
    /**
     * Amounts such as transactionTotal and transactionTip are held as strings and parceled with
     * writeString, so they come back exactly as set, with no numeric rounding.
     */
    String transactionTotal;
    String transactionCardNumber;
    String transactionCardType;
    String transactionTip;
    /**
     * Starts empty because the Parcel constructor appends children into it; setTransactions
     * replaces this reference without copying.
     */
    private List<Transactions> transactions = new ArrayList<>();


    String transactionDatetime;
    String transactionStatus;
    String transactionReference;
    String transactionType;

    public String getTransactionReference() {
        return transactionReference;
    }

    public void setTransactionReference(String transactionReference) {
        this.transactionReference = transactionReference;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * Leaves all string fields null and the child list empty.
     */
    public Transactions() {
    }

    /**
     * Reads in the order writeToParcel writes: seven strings, the child list, then refundType,
     * transactionType and transactionReference.
     */
    public Transactions(Parcel in) {
        transactionID = in.readString();
        transactionTotal = in.readString();
        transactionCardNumber = in.readString();
        transactionCardType = in.readString();
        transactionTip = in.readString();
        transactionDatetime = in.readString();
        transactionStatus = in.readString();
        // This class's loader lets readList find the CREATOR for each nested Transactions, which
        // rebuilds it through this same constructor.
        in.readList(transactions, Transactions.class.getClassLoader());
        refundType=in.readString();
        transactionType=in.readString();
        transactionReference=in.readString();
    }

    public String getRefundType() {
        return refundType;
    }

    public void setRefundType(String refundType) {
        this.refundType = refundType;
    }

    /**
     * refundType is declared after the accessors but parceled right after the child list and
     * before transactionType; both sides must keep that position.
     */
    String refundType;

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(String transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public List<Transactions> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<Transactions> transaction) {
        this.transactions = transaction;
    }


    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public String getTransactionTotal() {
        return transactionTotal;
    }

    public void setTransactionTotal(String transactionTotal) {
        this.transactionTotal = transactionTotal;
    }

    public String getTransactionCardNumber() {
        return transactionCardNumber;
    }

    public void setTransactionCardNumber(String transactionCardNumber) {
        this.transactionCardNumber = transactionCardNumber;
    }

    public String getTransactionCardType() {
        return transactionCardType;
    }

    public void setTransactionCardType(String transactionCardType) {
        this.transactionCardType = transactionCardType;
    }

    public String getTransactionTip() {
        return transactionTip;
    }

    public void setTransactionTip(String transactionTip) {
        this.transactionTip = transactionTip;
    }

    public String getTransactionDatetime() {
        return transactionDatetime;
    }

    public void setTransactionDatetime(String transactionDatetime) {
        this.transactionDatetime = transactionDatetime;
    }


    public static final Parcelable.Creator<Transactions> CREATOR = new Parcelable.Creator<Transactions>() {
        public Transactions createFromParcel(Parcel in) {
            return new Transactions(in);
        }

        public Transactions[] newArray(int size) {
            return new Transactions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(transactionID);
        dest.writeString(transactionTotal);
        dest.writeString(transactionCardNumber);
        dest.writeString(transactionCardType);
        dest.writeString(transactionTip);
        dest.writeString(transactionDatetime);
        dest.writeString(transactionStatus);
        // Writes the list length and then each child, and each child runs this method in turn, so
        // the list must not contain this object or one of its ancestors.
        dest.writeList(transactions);
        dest.writeString(refundType);
        dest.writeString(transactionType);
        dest.writeString(transactionReference);
    }
}
