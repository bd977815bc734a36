/*
 * Holds one batch's ten text fields and carries them across Android Parcels, for example inside an
 * Intent between screens. The getters and setters only store and return values. Nothing is parsed,
 * so amounts and times stay exactly the strings given. writeToParcel and the Parcel constructor,
 * which is reached through CREATOR, must handle the fields in one shared order.
 */
package com.app.tca.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Batch implements Parcelable {
    /**
     * Every field is a String, including the amounts and the closing time. Any of them may be
     * null, because Parcel's string methods carry null through unchanged.
     */
    String batchNumber;
    String batchTransactions;
    String batchGross;
    String batchTip;
    String batchStatus;
    String batchSettlement;
    String batchTax;
    String batchNca;
    String batchClosingTime;
    String batchMethod;


    public String getBatchGross() {
        return batchGross;
    }

    public void setBatchGross(String batchGross) {
        this.batchGross = batchGross;
    }

    public String getBatchSettlement() {
        return batchSettlement;
    }

    public void setBatchSettlement(String batchSettlement) {
        this.batchSettlement = batchSettlement;
    }

    public String getBatchTax() {
        return batchTax;
    }

    public void setBatchTax(String batchTax) {
        this.batchTax = batchTax;
    }

    public String getBatchNca() {
        return batchNca;
    }

    public void setBatchNca(String batchNca) {
        this.batchNca = batchNca;
    }

    public String getBatchMethod() {
        return batchMethod;
    }

    public void setBatchMethod(String batchMethod) {
        this.batchMethod = batchMethod;
    }


    public String getBatchClosingTime() {
        return batchClosingTime;
    }

    public void setBatchClosingTime(String batchClosingTime) {
        this.batchClosingTime = batchClosingTime;
    }

    public Batch() {
    }

    /**
     * Reads the ten strings in exactly the order writeToParcel writes them. Because every field is
     * a string, reading them out of order raises no error. For example, swapping the reads for
     * gross and tip would silently put each value into the other's field.
     */
    public Batch(Parcel parcel) {
        this.batchNumber = parcel.readString();
        this.batchTransactions = parcel.readString();
        this.batchGross = parcel.readString();
        this.batchTip = parcel.readString();
        this.batchStatus = parcel.readString();
        this.batchSettlement = parcel.readString();
        this.batchTax = parcel.readString();
        this.batchNca = parcel.readString();
        this.batchClosingTime = parcel.readString();
        this.batchMethod = parcel.readString();

    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public String getBatchTransactions() {
        return batchTransactions;
    }

    public void setBatchTransactions(String batchTransactions) {
        this.batchTransactions = batchTransactions;
    }

    public String getBatchTip() {
        return batchTip;
    }

    public void setBatchTip(String batchTip) {
        this.batchTip = batchTip;
    }

    public String getBatchStatus() {
        return batchStatus;
    }

    public void setBatchStatus(String batchStatus) {
        this.batchStatus = batchStatus;
    }

    /**
     * Android looks up this static field by name to rebuild a Batch from a Parcel. newArray only
     * allocates an empty array of the requested size.
     */
    public static final Creator<Batch> CREATOR = new Creator<Batch>() {
        @Override
        public Batch createFromParcel(Parcel in) {
            return new Batch(in);
        }
        @Override
        public Batch[] newArray(int size) {
            return new Batch[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because nothing written by this class is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
            // This order defines the layout that the Parcel constructor depends on. A new field
            // must be added at the same position in both places.
            parcel.writeString(this.batchNumber);
            parcel.writeString(this.batchTransactions);
            parcel.writeString(this.batchGross);
            parcel.writeString(this.batchTip);
            parcel.writeString(this.batchStatus);
            parcel.writeString(this.batchSettlement);
            parcel.writeString(this.batchTax);
            parcel.writeString(this.batchNca);
            parcel.writeString(this.batchClosingTime);
            parcel.writeString(this.batchMethod);

    }
}
