/*
 * Carries one modifier option between screens as a Parcelable, and also serves as the row model of
 * option lists. The Parcel constructor and writeToParcel must move the nine fields in the same
 * order and with the same types, because a Parcel holds no field names; a swapped pair would
 * quietly load one field's value into another.
 */
package com.app.tca.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One option of a modifier. The flags hold "Y" or "N": optionDefault marks a preselected option,
 * optionSelected one chosen for a cart line, optionEdit a row being edited in place and optionAdd
 * the trailing "add option" row of an editor list.
 */
public class Option implements Parcelable {
    /**
     * optionId and optionName start null, the four flags start at "N" and optionPrice at 0.0, so a
     * new option is unselected and free until set.
     */
    String optionId;
    String optionName;
    double optionPrice = 0.0;
    String optionDefault = "N";
    String optionSelected = "N";
    String optionEdit = "N";
    String optionAdd = "N";
    /**
     * modifierId and productId have setters only; they travel with the option through
     * writeToParcel and the Parcel constructor.
     */
    String modifierId;
    String productId;

    public Option() {
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    public Option(Parcel parcel) {
        // Every default is overwritten here, so a flag written as null comes back as null rather
        // than "N".
        this.optionId = parcel.readString();
        this.optionName = parcel.readString();
        this.optionPrice = parcel.readDouble();
        this.optionDefault = parcel.readString();
        this.optionSelected = parcel.readString();
        this.optionEdit = parcel.readString();
        this.optionAdd = parcel.readString();
        this.modifierId = parcel.readString();
        this.productId = parcel.readString();
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild options, and arrays of them, from
     * a Parcel.
     */
    public static final Creator<Option> CREATOR = new Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel in) {
            return new Option(in);
        }

        @Override
        public Option[] newArray(int size) {
            // Gives an array of the requested size that holds only nulls.
            return new Option[size];
        }
    };

    public String getOptionId() {
        return optionId;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    public String getOptionName() {
        return optionName;
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }

    public double getOptionPrice() {
        return optionPrice;
    }

    public void setOptionPrice(double optionPrice) {
        this.optionPrice = optionPrice;
    }

    public String getOptionDefault() {
        return optionDefault;
    }

    public void setOptionDefault(String optionDefault) {
        this.optionDefault = optionDefault;
    }

    public String getOptionSelected() {
        return optionSelected;
    }

    public void setOptionSelected(String optionSelected) {
        this.optionSelected = optionSelected;
    }

    public String getOptionEdit() {
        return optionEdit;
    }

    public void setOptionEdit(String optionEdit) {
        this.optionEdit = optionEdit;
    }

    public String getOptionAdd() {
        return optionAdd;
    }

    public void setOptionAdd(String optionAdd) {
        this.optionAdd = optionAdd;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    @Override
    public int describeContents() {
        // 0 says the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here must match the Parcel constructor: two strings, a double, then six
        // strings.
        parcel.writeString(this.optionId);
        parcel.writeString(this.optionName);
        parcel.writeDouble(this.optionPrice);
        parcel.writeString(this.optionDefault);
        parcel.writeString(this.optionSelected);
        parcel.writeString(this.optionEdit);
        parcel.writeString(this.optionAdd);
        parcel.writeString(this.modifierId);
        parcel.writeString(this.productId);
    }
}
