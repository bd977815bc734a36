package com.app.tca.models;

/**
 * A product category as the server lists it. categoryEdit is "Y" while the row is being renamed in
 * place; categoryProducts is the product count as text.
 */
public class Category {
    String categoryID;
    String categoryName;
    String categoryEdit = "N";
    String categoryProducts;

    public Category() {
    }

    public String getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryEdit() {
        return categoryEdit;
    }

    public void setCategoryEdit(String categoryEdit) {
        this.categoryEdit = categoryEdit;
    }

    public String getCategoryProducts() {
        return categoryProducts;
    }

    public void setCategoryProducts(String categoryProducts) {
        this.categoryProducts = categoryProducts;
    }
}
