/*
 * Base for objects that build a colon-separated hash string. Subclasses call the append methods
 * for their fields in a chosen order, then calcHash returns the accumulated text and clears it.
 * Nested WNObjects are folded in through their own calcHash, so each level empties its own buffer.
 */
package com.elvevo.core.admin.rest;

import java.math.BigDecimal;

abstract class WNObject {
    protected transient StringBuilder hashString;

    public WNObject() {
    }

    /**
     * Null and empty strings are dropped entirely, so no empty segment or extra colon appears.
     * Appending "a", then null, then "b" gives "a:b".
     */
    public void appendStringToHash(String str) {
        if (str == null || str.isEmpty()) {
            return;
        }

        if(hashString == null) {
            hashString = new StringBuilder(str);
        } else {
            hashString.append(":").append(str);
        }
    }

    public void appendBooleanToHash(Boolean bool) {
        if(bool == null) {
            return;
        } else {
            appendStringToHash(bool == true ? "true" : "false");
        }
    }

    /**
     * Truncates toward zero after scaling. At two decimals, 12.345 becomes 1234.5 and then 1234,
     * and -1.239 becomes -123.
     */
    public void appendNumberToHash(BigDecimal bd, int decimals) {
        if(bd == null) {
            return;
        } else {
            // shift the decimal point right and drop the remaining fraction
            BigDecimal multiplier = BigDecimal.TEN.pow(decimals);
            appendStringToHash(bd.multiply(multiplier).toBigInteger().toString());
        }
    }

    /**
     * Values that are neither enum constants nor WNObjects are skipped silently.
     */
    public void appendObjectToHash(Object duckObject) {
        if(duckObject == null) {
            return;
        } else if(duckObject.getClass().isEnum()) {
            appendStringToHash(duckObject.toString());
        } else if(duckObject instanceof WNObject) {
            WNObject wnObject = (WNObject) duckObject;
            appendStringToHash(wnObject.calcHash());
        }
    }

    public void appendIntegerToHash(Integer intValue) {
        if(intValue != null) {
            appendStringToHash(intValue.toString());
        }
    }

    public <T extends WNObject> void appendArrayToHash(WNArray<T> items) {
        if(items == null) {
            return;
        }
        for(WNObject item : items) {
            appendObjectToHash(item);
        }
    }

    /**
     * Clearing makes the result single-use: a second call with no new appends returns null.
     */
    public String calcHash() {
        if(hashString == null) {
            return null;
        } else {
            String result = hashString.toString();
            hashString = null;
            return result;
        }
    }
}
