/*
 * Holds a parent's and a child's first and last names plus a bar code, all as strings, and moves
 * them through Android Parcels. writeToParcel and the Parcel constructor, which is reached through
 * CREATOR, handle the five strings in one fixed order.
 */
package com.app.tca.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Pass implements Parcelable {
    String parentFirst;
    String parentLast;
    String childFirst;
    String childLast;
    /**
     * May be null, because Parcel's string methods carry null through unchanged.
     */
    String barCode;

    public String getParentFirst() {
        return parentFirst;
    }

    public void setParentFirst(String parentFirst) {
        this.parentFirst = parentFirst;
    }

    public String getParentLast() {
        return parentLast;
    }

    public void setParentLast(String parentLast) {
        this.parentLast = parentLast;
    }

    public String getChildFirst() {
        return childFirst;
    }

    public void setChildFirst(String childFirst) {
        this.childFirst = childFirst;
    }

    public String getChildLast() {
        return childLast;
    }

    public void setChildLast(String childLast) {
        this.childLast = childLast;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public Pass() {
    }

    /**
     * All five fields are strings, so reading them out of order throws nothing. It would just move
     * a value into the wrong field, for example a child's first name into parentLast. Keep this
     * sequence the same as in writeToParcel.
     */
    public Pass(Parcel parcel) {
        this.parentFirst = parcel.readString();
        this.parentLast = parcel.readString();
        this.childFirst = parcel.readString();
        this.childLast = parcel.readString();
        this.barCode = parcel.readString();
    }

    public static final Creator<Pass> CREATOR = new Creator<Pass>() {
        @Override
        public Pass createFromParcel(Parcel in) {
            return new Pass(in);
        }

        @Override
        public Pass[] newArray(int size) {
            return new Pass[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because nothing written by this class is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.parentFirst);
        parcel.writeString(this.parentLast);
        parcel.writeString(this.childFirst);
        parcel.writeString(this.childLast);
        parcel.writeString(this.barCode);
    }
}
