/*
 * Describes one tax entry with an id, label, edit value and two Double amounts, and sends it
 * between components as a Parcel. writeToParcel and the Parcel constructor share the order string,
 * string, double, string, double, so both must change together.
 */
package com.app.tca.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Tax implements Parcelable {
    String taxId;
    String taxLabel;
    String taxEdit;

    public Double getTaxValueCalculate() {
        return taxValueCalculate;
    }

    public void setTaxValueCalculate(Double taxValueCalculate) {
        this.taxValueCalculate = taxValueCalculate;
    }

    /**
     * Both amounts are boxed Doubles that start as null; writeToParcel unboxes them for
     * writeDouble, so each must be set before parceling or a NullPointerException is thrown.
     */
    Double taxValue;
    Double taxValueCalculate;

    public Tax() {
    }

    public String getTaxId() {
        return taxId;
    }

    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    public String getTaxLabel() {
        return taxLabel;
    }

    public void setTaxLabel(String taxLabel) {
        this.taxLabel = taxLabel;
    }

    public Double getTaxValue() {
        return taxValue;
    }

    public void setTaxValue(Double taxValue) {
        this.taxValue = taxValue;
    }

    public String getTaxEdit() {
        return taxEdit;
    }

    public void setTaxEdit(String taxEdit) {
        this.taxEdit = taxEdit;
    }

    public Tax(Parcel in) {
        taxId = in.readString();
        taxLabel = in.readString();
        // readDouble returns a primitive that is autoboxed here, so a Tax rebuilt from a Parcel
        // never has null amounts.
        taxValue = in.readDouble();
        taxEdit = in.readString();
        taxValueCalculate=in.readDouble();
    }

    public static final Parcelable.Creator<Tax> CREATOR = new Parcelable.Creator<Tax>() {
        public Tax createFromParcel(Parcel in) {

            return new Tax(in);
        }

        public Tax[] newArray(int size) {
            return new Tax[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(taxId);
        dest.writeString(taxLabel);
        dest.writeDouble(taxValue);
        dest.writeString(taxEdit);
        dest.writeDouble(taxValueCalculate);
    }
}
