/*
 * Holds one suspended order as plain fields for the saved orders list. It computes nothing itself,
 * so orderPrice and keypadPrice are kept as given and nothing checks that they agree.
 */
package com.app.tca.models;

/**
 * A suspended (saved) order. orderInfo is the saved cart as JSON with a "products" array;
 * orderPrice includes keypadPrice.
 */
public class Order {
    String orderID;
    String orderNumber;
    /**
     * orderInfo is kept as raw JSON text; this class neither checks nor parses it, so whoever
     * reads it does the parsing.
     */
    String orderInfo;
    String orderDateTime;
    double orderPrice;
    double keypadPrice;

    public Order() {
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    public String getOrderDateTime() {
        return orderDateTime;
    }

    public void setOrderDateTime(String orderDateTime) {
        this.orderDateTime = orderDateTime;
    }

    public double getOrderPrice() {
        return orderPrice;
    }

    public void setOrderPrice(double orderPrice) {
        this.orderPrice = orderPrice;
    }

    public double getKeypadPrice() {
        return keypadPrice;
    }

    public void setKeypadPrice(double keypadPrice) {
        this.keypadPrice = keypadPrice;
    }
}
