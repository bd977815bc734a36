/*
 * Holds one modifier's id, name, edit value and group id together with a list of Option entries,
 * and moves it through Android Parcels. The Parcel constructor, reached through CREATOR, reads the
 * four strings and then the list, in the same order that writeToParcel writes them.
 */
package com.app.tca.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Modifier implements Parcelable {
    String modifierId;
    String modifierName;
    String modifierEdit;
    String modifierGroupID;
    /**
     * The list starts empty so the Parcel constructor can append into it with readList. setOptions
     * replaces the list reference rather than copying the list.
     */
    private List<Option> option = new ArrayList<>();

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public String getModifierName() {
        return modifierName;
    }

    public void setModifierName(String modifierName) {
        this.modifierName = modifierName;
    }

    public String getModifierEdit() {
        return modifierEdit;
    }

    public void setModifierEdit(String modifierEdit) {
        this.modifierEdit = modifierEdit;
    }

    public String getModifierGroupID() {
        return modifierGroupID;
    }

    public void setModifierGroupID(String modifierGroupID) {
        this.modifierGroupID = modifierGroupID;
    }

    public Modifier() {
    }

    public Modifier(Parcel parcel) {
        this.modifierId = parcel.readString();
        this.modifierName = parcel.readString();
        this.modifierEdit = parcel.readString();
        this.modifierGroupID = parcel.readString();
        // The list must stay last here, just as it is in writeToParcel. The Option class loader is
        // needed so that readList can rebuild the stored elements.
        parcel.readList(option, Option.class.getClassLoader());
    }

    public static final Creator<Modifier> CREATOR = new Creator<Modifier>() {
        @Override
        public Modifier createFromParcel(Parcel in) {
            return new Modifier(in);
        }

        @Override
        public Modifier[] newArray(int size) {
            return new Modifier[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the live list, so changes made by the caller show up in this Modifier and in the
     * next writeToParcel.
     */
    public List<Option> getOptions() {
        return option;
    }

    public void setOptions(List<Option> option) {
        this.option = option;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.modifierId);
        parcel.writeString(this.modifierName);
        parcel.writeString(this.modifierEdit);
        parcel.writeString(this.modifierGroupID);
        parcel.writeList(option);
    }
}
