/*
 * Carries a card reader's model name and model number, and passes them through a Parcel as two
 * strings, written and read in the order name then number.
 */
package com.app.tca.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Reader implements Parcelable {
    String modelName;
    String modelNumber;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public Reader() {
    }

    /**
     * Either field may be null; writeString and readString carry a null through unchanged.
     */
    public Reader(Parcel in) {
        modelName = in.readString();
        modelNumber = in.readString();
    }

    public static final Parcelable.Creator<Reader> CREATOR = new Parcelable.Creator<Reader>() {
        public Reader createFromParcel(Parcel in) {
            return new Reader(in);
        }

        public Reader[] newArray(int size) {
            return new Reader[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(modelName);
        dest.writeString(modelNumber);
    }
}
