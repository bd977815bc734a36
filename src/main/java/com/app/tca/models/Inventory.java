/*
 * Represents a product line in an order, with its category, prices, quantity, child products and
 * modifiers, and moves it through Android Parcels. The Parcel constructor, reached through
 * CREATOR, reads back exactly what writeToParcel wrote, in the same order. Child products in
 * inventories are Inventory objects themselves, so parceling recurses through each level of
 * nesting. Each Modifier in turn parcels its own option list. The unit price is kept as a string
 * and the total as a nullable Double, and nothing in the class computes or checks either value.
 */
package com.app.tca.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Inventory implements Parcelable {
    String categoryID;
    String categoryName;
    String inventoryID;
    String inventoryName;

    /**
     * The Double is boxed, so getProductTotalPrice may return null. A caller that unboxes it into
     * a double would then get a NullPointerException.
     */
    Double productTotalPrice;
    String inventoryImage;
    String inventoryPrice;

    public boolean isResumedProduct() {
        return resumedProduct;
    }

    public void setResumedProduct(boolean resumedProduct) {
        this.resumedProduct = resumedProduct;
    }

    boolean resumedProduct;
    int modifierCount;
    int inventoryQuantity;
    /**
     * Both lists start empty, never null, on a new object. The Parcel constructor relies on this
     * because readList appends to the list it is given rather than replacing it.
     */
    private List<Inventory> inventories = new ArrayList<>();
    private List<Modifier> modifiers = new ArrayList<>();
    public Inventory() {

    }

    /**
     * Must mirror writeToParcel step for step: six strings, the quantity, the two lists, the total
     * price, the modifier count, the order id and the two flags. A mismatch in type or position corrupts every
     * value read after it.
     */
    public Inventory(Parcel parcel) {
        this.categoryID = parcel.readString();
        this.categoryName = parcel.readString();
        this.inventoryID = parcel.readString();
        this.inventoryName = parcel.readString();
        this.inventoryImage = parcel.readString();
        this.inventoryPrice = parcel.readString();
        this.inventoryQuantity = parcel.readInt();
        // Each element of inventories was written together with its class, so a nested Inventory
        // comes back through this same constructor. The class loaders let readList find Inventory
        // and Modifier when it rebuilds the elements.
        parcel.readList(inventories, Inventory.class.getClassLoader());
        parcel.readList(modifiers, Modifier.class.getClassLoader());
        // Comes after the two lists because writeToParcel writes it there; the list lengths decide
        // where this value starts.
        this.productTotalPrice = (Double) parcel.readValue(Double.class.getClassLoader());
        this.modifierCount = parcel.readInt();
        this.orderId = parcel.readString();
        // Each boolean travels as one byte. writeToParcel stores 1 for true and 0 for false, and
        // any nonzero byte reads back as true.
        this.resumedProduct = parcel.readByte() != 0;
        this.productAsPass = parcel.readByte() != 0;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int getModifierCount() {
        return modifierCount;
    }

    public void setModifierCount(int modifierCount) {
        this.modifierCount = modifierCount;
    }

    String orderId;

    public Double getProductTotalPrice() {
        return productTotalPrice;
    }

    public void setProductTotalPrice(Double productTotalPrice) {
        this.productTotalPrice = productTotalPrice;
    }

    public String getInventoryID() {
        return inventoryID;
    }

    public void setInventoryID(String inventoryID) {
        this.inventoryID = inventoryID;
    }

    public String getInventoryName() {
        return inventoryName;
    }

    public void setInventoryName(String inventoryName) {
        this.inventoryName = inventoryName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getInventoryPrice() {
        return inventoryPrice;
    }

    public void setInventoryPrice(String inventoryPrice) {
        this.inventoryPrice = inventoryPrice;
    }

    public String getInventoryImage() {
        return inventoryImage;
    }

    public void setInventoryImage(String inventoryImage) {
        this.inventoryImage = inventoryImage;
    }

    public String getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    public int getInventoryQuantity() {
        return inventoryQuantity;
    }

    public void setInventoryQuantity(int inventoryQuantity) {
        this.inventoryQuantity = inventoryQuantity;
    }

    public List<Inventory> getInventories() {
        return inventories;
    }

    public void setInventories(List<Inventory> inventories) {
        this.inventories = inventories;
    }

    public List<Modifier> getModifiers() {
        return modifiers;
    }

    public void setModifiers(List<Modifier> modifiers) {
        this.modifiers = modifiers;
    }

    /**
     * Android uses this static field to rebuild an Inventory from a Parcel or to allocate arrays
     * of them.
     */
    public static final Creator<Inventory> CREATOR = new Creator<Inventory>() {
        @Override
        public Inventory createFromParcel(Parcel in) {
            return new Inventory(in);
        }

        @Override
        public Inventory[] newArray(int size) {
            return new Inventory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isProductAsPass() {
        return productAsPass;
    }

    public void setProductAsPass(boolean productAsPass) {
        this.productAsPass = productAsPass;
    }

    boolean productAsPass;



    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.categoryID);
        parcel.writeString(this.categoryName);
        parcel.writeString(this.inventoryID);
        parcel.writeString(this.inventoryName);
        parcel.writeString(this.inventoryImage);
        parcel.writeString(this.inventoryPrice);
        parcel.writeInt(this.inventoryQuantity);
        // writeList records the list size and then each element with its type. This means nested
        // Inventory and Modifier objects are parceled through their own writeToParcel.
        parcel.writeList(inventories);
        parcel.writeList(modifiers);
        // Written as a value, so an unset productTotalPrice comes back null.
        parcel.writeValue(this.productTotalPrice);
        parcel.writeInt(this.modifierCount);
        parcel.writeString(this.orderId);
        parcel.writeByte((byte) (this.resumedProduct ? 1 : 0));
        parcel.writeByte((byte) (this.productAsPass ? 1 : 0));

    }
}
