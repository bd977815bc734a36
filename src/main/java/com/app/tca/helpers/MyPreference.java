/*
 * Keeps the app's settings and in-progress checkout state in the default SharedPreferences store,
 * one fixed string key per value, read and written through paired getter and setter methods. Each
 * getter returns a hard-coded fallback when its key has never been written. Each setter opens an
 * editor, puts one value and commits at once, so the write reaches disk before the call returns.
 * Two values are kept as JSON text: the tax map, written with Gson and read back with org.json,
 * and the Payment object, written and read with Gson. clearSession wipes the whole store but first
 * reads the four reseller values and writes them back afterwards.
 */
package com.app.tca.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.app.tca.models.Payment;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the storage and maintenance of SharedPreference key-value pairs
 */
public class MyPreference {
    /**
     * The single store behind every method. A key must always be read with the type it was written
     * with, because SharedPreferences throws ClassCastException when, for example, getString meets
     * a key last stored with putInt; each getter here pairs with a setter of the same type.
     */
    SharedPreferences preferences;

    /**
     * Binds to the app's default preferences file for the given context. Every instance of this
     * class in the same app therefore reads and writes the same values, and a setting written
     * through one instance is visible through another.
     */
    public MyPreference(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns "-1" until a reseller id has been stored. clearSession reads this before wiping and
     * writes it back, so the id outlives a reset.
     */
    public String getResellerID() {
        String id = preferences.getString("reseller_id", "-1");
        return id;
    }

    /**
     * commit() writes to disk before returning and reports success as a boolean that is not passed
     * back to the caller. Every setter in the class repeats this open, put, commit sequence with
     * its own key.
     */
    public void setResellerID(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("reseller_id", newValue);
        editor.commit();
    }

    /**
     * Falls back to the same hex colour string that getTopbarColor uses. This is one of the four
     * values clearSession carries across a wipe.
     */
    public String getResellerPrimaryColor() {
        String primaryColor = preferences.getString("reseller_primary_color", "#231f20");
        return primaryColor;
    }

    public void setResellerPrimaryColor(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("reseller_primary_color", newValue);
        editor.commit();
    }

    /**
     * Returns the empty string rather than the "-1" that the id getters use, so callers test for
     * emptiness here instead of a sentinel.
     */
    public String getReaderType() {
        String readerType = preferences.getString("reader_type", "");
        return readerType;
    }

    /**
     * The value is stored as given; none of the string setters check content, so any string,
     * including an empty one, round-trips unchanged.
     */
    public void setReaderType(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("reader_type", newValue);
        editor.commit();
    }

    /**
     * The fallback matches the root of this class's own Java package, so an unset value reads as
     * that name rather than as empty.
     */
    public String getPackageName() {
        String packageName = preferences.getString("package_name", "com.app.tca");
        return packageName;
    }

    public void setPackageName(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("package_name", newValue);
        editor.commit();
    }

    /**
     * Reads true until a value is written, like most of the boolean flags below; the few that fall
     * back to false are noted where they occur.
     */
    public boolean getTipOnSignEnabled() {
        boolean tipOnSignEnabled = preferences.getBoolean("user_tip_sign_enabled", true);
        return tipOnSignEnabled;
    }

    public void setTipOnSignEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("user_tip_sign_enabled", newValue);
        editor.commit();
    }

    /**
     * Stored as a one-letter code with "V" as the fallback. Nothing here limits the letter, so a
     * caller may write any string and get it back unchanged.
     */
    public String getSignWindow() {
        String signWindow = preferences.getString("user_sign_window", "V");
        return signWindow;
    }

    public void setSignWindow(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_sign_window", newValue);
        editor.commit();
    }

    /**
     * When this key was never set, clearSession reads the fallback and then writes it back. After
     * a reset, the key therefore exists explicitly with the fallback value.
     */
    public String getResellerName() {
        String name = preferences.getString("reseller_name", "Acme Payments");
        return name;
    }

    public void setResellerName(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("reseller_name", newValue);
        editor.commit();
    }

    /**
     * Despite the local name, the fallback is a bare file name, not a URL; whatever string the
     * caller stores is returned unchanged.
     */
    public String getResellerImage() {
        String imageURL = preferences.getString("reseller_image", "logo.png");
        return imageURL;
    }

    public void setResellerImage(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("reseller_image", newValue);
        editor.commit();
    }

    /**
     * Shares the "-1" fallback with the reseller id, merchant id, email, name and username
     * getters, so an unset value reads as the same sentinel across all of them.
     */
    public String getUserId() {
        String userId = preferences.getString("user_id", "-1");
        return userId;
    }

    public void setUserId(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_id", newValue);
        editor.commit();
    }

    /**
     * One-letter code with "M" as the fallback. The same letter is the fallback of
     * getPaymentGateway, but the two are kept under different keys and never affect each other.
     */
    public String getUserType() {
        String userType = preferences.getString("user_type", "M");
        return userType;
    }

    public void setUserType(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_type", newValue);
        editor.commit();
    }

    /**
     * Kept as a string flag, not a boolean, so callers compare text; "0" comes back until
     * something else is written.
     */
    public String getAudioPermissionCheck() {
        String permissionCheck = preferences.getString("audio_permission_check", "0");
        return permissionCheck;
    }

    public void setAudioPermissionCheck(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("audio_permission_check", newValue);
        editor.commit();
    }

    /**
     * Stored under a key prefixed "merchant_", unlike the method name. Code reading the store
     * directly must use the key in the call, not one built from the method name.
     */
    public String getPaymentGateway() {
        String paymentGateway = preferences.getString("merchant_payment_gateway", "M");
        return paymentGateway;
    }

    public void setPaymentGateway(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("merchant_payment_gateway", newValue);
        editor.commit();
    }

    /**
     * Returns a boxed Boolean but reads a primitive with a true fallback, so the result is never
     * null.
     */
    public Boolean getDisclosureEnabled() {
        boolean disclosureEnabled = preferences.getBoolean("merchant_disclosure_enabled", true);
        return disclosureEnabled;
    }

    /**
     * Takes a boxed Boolean that putBoolean unboxes. Passing null throws NullPointerException
     * before the editor writes anything.
     */
    public void setDisclosureEnabled(Boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("merchant_disclosure_enabled", newValue);
        editor.commit();
    }

    /**
     * One-letter mode code with "P" as the fallback, held separately from the gateway code read by
     * getPaymentGateway.
     */
    public String getPaymentGatewayMode() {
        String paymentGatewayMode = preferences.getString("merchant_payment_mode", "P");
        return paymentGatewayMode;
    }

    public void setPaymentGatewayMode(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("merchant_payment_mode", newValue);
        editor.commit();
    }

    /**
     * The key name differs from the method name, and "0" is the fallback. Anything reading the raw
     * store must use the key shown here.
     */
    public String getPaymentGatewayID() {
        String paymentGatewayId = preferences.getString("merchant_worldnet_id", "0");
        return paymentGatewayId;
    }

    public void setPaymentGatewayID(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("merchant_worldnet_id", newValue);
        editor.commit();
    }

    public String getPaymentGatewaySecretPass() {
        String paymentGatewaySecretPass = preferences.getString("merchant_worldnet_secretpass", "0");
        return paymentGatewaySecretPass;
    }

    public void setPaymentGatewaySecretPass(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("merchant_worldnet_secretpass", newValue);
        editor.commit();
    }

    public String getUserEmail() {
        String email = preferences.getString("user_email", "-1");
        return email;
    }

    public void setUserEmail(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_email", newValue);
        editor.commit();
    }

    /**
     * One of the flags that falls back to false, so portrait mode is off in a fresh store until
     * set.
     */
    public boolean getUserPortraitEnabled() {
        boolean portraitEnabled = preferences.getBoolean("user_portrait_enabled", false);
        return portraitEnabled;
    }

    public void setUserPortraitEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("user_portrait_enabled", newValue);
        editor.commit();
    }

    public String getUserPin() {
        String userPin = preferences.getString("user_pin", "-1");
        return userPin;
    }

    public void setUserPin(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_pin", newValue);
        editor.commit();
    }

    public String getUserName() {
        String userName = preferences.getString("user_name", "-1");
        return userName;
    }

    public void setUserName(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_name", newValue);
        editor.commit();
    }

    public String getUserUsername() {
        String userUsername = preferences.getString("user_username", "-1");
        return userUsername;
    }

    public void setUserUsername(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_username", newValue);
        editor.commit();
    }

    /**
     * Falls back to the empty string, not the "-1" that getMerchantID uses, so the two merchant
     * identifiers have different unset values.
     */
    public String getMID() {
        String mid = preferences.getString("mid", "");
        return mid;
    }

    public void setMID(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mid", newValue);
        editor.commit();
    }

    public String getServiceFeeName() {
        String serviceFeeName = preferences.getString("service_fee_name", "");
        return serviceFeeName;
    }

    public void setServiceFeeName(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("service_fee_name", newValue);
        editor.commit();
    }

    /**
     * Free-form code with an empty fallback. It is independent of the boolean read by
     * getDisclosureEnabled, which falls back to true.
     */
    public String getDisclosureType() {
        String disclosureType = preferences.getString("disclosure_type", "");
        return disclosureType;
    }

    public void setDisclosureType(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("disclosure_type", newValue);
        editor.commit();
    }

    /**
     * Tip-related flags start true in a fresh store; this one, getTipEnabled and
     * getCustomTipEnabled each have their own key and are set separately.
     */
    public boolean getTipAdjustEnabled() {
        boolean tipAdjustEnabled = preferences.getBoolean("tip_adjust_enabled", true);
        return tipAdjustEnabled;
    }

    public void setTipAdjustEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("tip_adjust_enabled", newValue);
        editor.commit();
    }

    /**
     * Kept under a "merchant_" key, separate from "nca_enabled" read by getNCAEnabled; changing
     * one leaves the other as it was.
     */
    public boolean getNCAOnTipEnabled() {
        boolean ncaEnabled = preferences.getBoolean("merchant_tip_nca_enabled", true);
        return ncaEnabled;
    }

    public void setNCAOnTipEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("merchant_tip_nca_enabled", newValue);
        editor.commit();
    }

    public boolean getTipEnabled() {
        boolean tipEnabled = preferences.getBoolean("tip_enabled", true);
        return tipEnabled;
    }

    public void setTipEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("tip_enabled", newValue);
        editor.commit();
    }

    public boolean getCustomTipEnabled() {
        boolean customEnabled = preferences.getBoolean("custom_tip_enabled", true);
        return customEnabled;
    }

    public void setCustomTipEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("custom_tip_enabled", newValue);
        editor.commit();
    }

    public boolean getTaxEnabled() {
        boolean taxEnabled = preferences.getBoolean("tax_enabled", true);
        return taxEnabled;
    }

    public void setTaxEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("tax_enabled", newValue);
        editor.commit();
    }

    public boolean getSignEnabled() {
        boolean signEnabled = preferences.getBoolean("sign_enabled", true);
        return signEnabled;
    }

    public void setSignEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("sign_enabled", newValue);
        editor.commit();
    }

    /**
     * Boolean switch with a true fallback, distinct from the float held under "user_nca" by getNca
     * and from the false-defaulting "nca_amount_enabled".
     */
    public boolean getNCAEnabled() {
        boolean ncaEnabled = preferences.getBoolean("nca_enabled", true);
        return ncaEnabled;
    }

    public void setNCAEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("nca_enabled", newValue);
        editor.commit();
    }

    /**
     * Another "merchant_"-prefixed key behind a shorter method name, with a true fallback.
     */
    public boolean getRSAIEnabled() {
        boolean rsaiEnabled = preferences.getBoolean("merchant_rsai_enabled", true);
        return rsaiEnabled;
    }

    public void setRSAIEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("merchant_rsai_enabled", newValue);
        editor.commit();
    }

    /**
     * Falls back to true, while the split variant read by getSplitNCABypass falls back to false;
     * the two keys are unrelated in storage.
     */
    public boolean getBypassNCAEnabled() {
        boolean bypassEnabled = preferences.getBoolean("bypass_nca_enabled", true);
        return bypassEnabled;
    }

    public void setBypassNCAEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("bypass_nca_enabled", newValue);
        editor.commit();
    }

    /**
     * One-letter code with "S" as the fallback; no check limits which letters are stored.
     */
    public String getPrintWhen() {
        String printWhen = preferences.getString("print_when", "S");
        return printWhen;
    }

    public void setPrintWhen(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("print_when", newValue);
        editor.commit();
    }

    /**
     * Printer switch that reads true until turned off.
     */
    public boolean getPaxPrinterEnabled() {
        boolean printerEnabled = preferences.getBoolean("pax_printer_enabled", true);
        return printerEnabled;
    }

    public void setPaxPrinterEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pax_printer_enabled", newValue);
        editor.commit();
    }

    /**
     * Split flags fall back to false, unlike most flags here, so a fresh store starts with neither
     * bypass nor exemption for split payments.
     */
    public boolean getSplitNCABypass() {
        boolean ncaBypassEnabled = preferences.getBoolean("split_nca_bypass", false);
        return ncaBypassEnabled;
    }

    public void setSplitNCABypass(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("split_nca_bypass", newValue);
        editor.commit();
    }

    public boolean getSplitTaxExempt() {
        boolean taxExempt = preferences.getBoolean("split_tax_exempt", false);
        return taxExempt;
    }

    public void setSplitTaxExempt(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("split_tax_exempt", newValue);
        editor.commit();
    }

    /**
     * The six checkout-method flags from here through getCheckoutEbt all fall back to true, so a
     * fresh store reads every method as enabled.
     */
    public boolean getCheckoutCredit() {
        boolean paymentWithCredit = preferences.getBoolean("checkout_credit", true);
        return paymentWithCredit;
    }

    public void setCheckoutCredit(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("checkout_credit", newValue);
        editor.commit();
    }

    public boolean getCheckoutDebit() {
        boolean paymentWithDebit = preferences.getBoolean("checkout_debit", true);
        return paymentWithDebit;
    }

    public void setCheckoutDebit(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("checkout_debit", newValue);
        editor.commit();
    }

    public boolean getCheckoutCash() {
        boolean paymentWithCash = preferences.getBoolean("checkout_cash", true);
        return paymentWithCash;
    }

    public void setCheckoutCash(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("checkout_cash", newValue);
        editor.commit();
    }

    public boolean getCheckoutCheck() {
        boolean paymentWithCheck = preferences.getBoolean("checkout_check", true);
        return paymentWithCheck;
    }

    public void setCheckoutCheck(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("checkout_check", newValue);
        editor.commit();
    }

    public boolean getCheckoutGift() {
        boolean paymentWithGift = preferences.getBoolean("checkout_gift", true);
        return paymentWithGift;
    }

    public void setCheckoutGift(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("checkout_gift", newValue);
        editor.commit();
    }

    public boolean getCheckoutEbt() {
        boolean paymentWithEbt = preferences.getBoolean("checkout_ebt", true);
        return paymentWithEbt;
    }

    public void setCheckoutEbt(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("checkout_ebt", newValue);
        editor.commit();
    }

    /**
     * Stored as an int with putInt. Reading "parent_id" through getString or getFloat would throw
     * ClassCastException, so keep the int pair.
     */
    public int getParentId() {
        int parentId = preferences.getInt("parent_id", 0);
        return parentId;
    }

    public void setParentId(int newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("parent_id", newValue);
        editor.commit();
    }


    /**
     * Split amounts are floats falling back to 0.0f. Only the due amount is rounded when written;
     * the total and split-by amounts are stored exactly as passed.
     */
    public float getSplitTotalAmount() {
        float total = preferences.getFloat("split_total_amount", 0.0f);
        return total;
    }

    public void setSplitTotalAmount(float newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("split_total_amount", newValue);
        editor.commit();
    }

    public float getSplitByAmount() {
        float splitBy = preferences.getFloat("split_by_amount", 0.0f);
        return splitBy;
    }

    public void setSplitByAmount(float newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("split_by_amount", newValue);
        editor.commit();
    }

    /**
     * Returns the value rounded to cents by the setter, since rounding happens on write rather
     * than on read.
     */
    public float getSplitDueAmount() {
        float splitDue = preferences.getFloat("split_due_amount", 0.0f);
        return splitDue;
    }

    /**
     * Multiplies by 100, rounds with Math.round(float) to an int, then divides by 100f. For
     * example, 10.006 becomes 1000.6, then 1001, then 10.01, and -0.125 becomes -12.5, then -12,
     * then -0.12, because Math.round rounds halves upward. An input above about 21,474,836.47
     * makes the product exceed the int range, where Math.round clamps to Integer.MAX_VALUE.
     */
    public void setSplitDueAmount(float newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        // Kept to the cent, so that the shares paid bring it to exactly 0.
        editor.putFloat("split_due_amount", Math.round(newValue * 100) / 100f);
        editor.commit();
    }

    /**
     * Counter that reads 0 until set. Nothing here increments it; callers read, change and write
     * it back themselves.
     */
    public int getCheckoutCount() {
        int checkoutCount = preferences.getInt("checkout_count", 0);
        return checkoutCount;
    }

    public void setCheckoutCount(int newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("checkout_count", newValue);
        editor.commit();
    }

    public int getSplitCount() {
        int splitCount = preferences.getInt("split_count", 0);
        return splitCount;
    }

    public void setSplitCount(int newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("split_count", newValue);
        editor.commit();
    }

    /**
     * One-letter split type with "A" as the fallback.
     */
    public String getSplitType() {
        String splitType = preferences.getString("split_type", "A");
        return splitType;
    }

    public void setSplitType(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("split_type", newValue);
        editor.commit();
    }

    /**
     * Held as one opaque string with an empty fallback; any structure inside it is left to the
     * code that writes and reads it.
     */
    public String getSplitInventories() {
        String splitInventories = preferences.getString("split_inventories", "");
        return splitInventories;
    }

    public void setSplitInventories(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("split_inventories", newValue);
        editor.commit();
    }

    public String getCurrentSplitCheckoutType() {
        String splitCheckoutType = preferences.getString("split_checkout_type", "");
        return splitCheckoutType;
    }

    public void setCurrentSplitCheckoutType(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("split_checkout_type", newValue);
        editor.commit();
    }

    /**
     * Empty string until set, like the current split checkout type above; both are plain strings
     * with no parsing here.
     */
    public String getSplitTransaction() {
        String splitTransaction = preferences.getString("split_txn", "");
        return splitTransaction;
    }

    public void setSplitTransaction(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("split_txn", newValue);
        editor.commit();
    }

    /**
     * Falls back to false, so a fresh store reports no split in progress for this flag.
     */
    public boolean getSplitCheck() {
        boolean splitCheck = preferences.getBoolean("split_check", false);
        return splitCheck;
    }

    public void setSplitCheck(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("split_check", newValue);
        editor.commit();
    }

    /**
     * Change figures are stored as passed, without the cent rounding applied to the split due
     * amount.
     */
    public float getChangeAmount() {
        float changeAmount = preferences.getFloat("change_amount", 0.0f);
        return changeAmount;
    }

    public void setChangeAmount(float newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("change_amount", newValue);
        editor.commit();
    }

    public float getChangeGivenAmount() {
        float changeGivenAmount = preferences.getFloat("change_given_amount", 0.0f);
        return changeGivenAmount;
    }

    public void setChangeGivenAmount(float newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("change_given_amount", newValue);
        editor.commit();
    }

    /**
     * One-letter default with "C" as the fallback, independent of the six checkout-method flags
     * that can switch methods off.
     */
    public String getDefaultCheckout() {
        String defaultCheckout = preferences.getString("checkout_default", "C");
        return defaultCheckout;
    }

    public void setDefaultCheckout(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("checkout_default", newValue);
        editor.commit();
    }

    public boolean getSingleCheckout() {
        boolean singleCheckout = preferences.getBoolean("checkout_single", false);
        return singleCheckout;
    }

    public void setSingleCheckout(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("checkout_single", newValue);
        editor.commit();
    }

    /**
     * Together with the merchant inventory, crash and wifi switches below, this flag falls back to
     * false rather than true.
     */
    public boolean getNCAAmountEnabled() {
        boolean ncaAmountEnabled = preferences.getBoolean("nca_amount_enabled", false);
        return ncaAmountEnabled;
    }

    public void setNCAAmountEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("nca_amount_enabled", newValue);
        editor.commit();
    }

    public boolean getMerchantInventory() {
        boolean merchantInventory = preferences.getBoolean("merchant_inventory_enabled", false);
        return merchantInventory;
    }

    public void setMerchantInventory(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("merchant_inventory_enabled", newValue);
        editor.commit();
    }

    public boolean getCrashEnabled() {
        boolean crashEnabled = preferences.getBoolean("crash_enabled", false);
        return crashEnabled;
    }

    public void setCrashEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("crash_enabled", newValue);
        editor.commit();
    }

    public boolean getWifiEnabled() {
        boolean wifiEnabled = preferences.getBoolean("wifi_enabled", false);
        return wifiEnabled;
    }

    public void setWifiEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("wifi_enabled", newValue);
        editor.commit();
    }

    /**
     * Three preset tips are kept under separate numbered keys, each a float falling back to 0.0f,
     * so an unset preset reads as zero.
     */
    public float getDefaultTip1() {
        float defaultTip1 = preferences.getFloat("user_tip_1", 0.0f);
        return defaultTip1;
    }

    public void setDefaultTip1(float newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("user_tip_1", newValue);
        editor.commit();
    }

    public float getDefaultTip2() {
        float defaultTip2 = preferences.getFloat("user_tip_2", 0.0f);
        return defaultTip2;
    }

    public void setDefaultTip2(float newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("user_tip_2", newValue);
        editor.commit();
    }

    public float getDefaultTip3() {
        float defaultTip3 = preferences.getFloat("user_tip_3", 0.0f);
        return defaultTip3;
    }

    public void setDefaultTip3(float newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("user_tip_3", newValue);
        editor.commit();
    }

    /**
     * Float held under "user_nca", a different key and type from the "nca_enabled" boolean, so
     * both can be set at once without collision.
     */
    public float getNca() {
        float nca = preferences.getFloat("user_nca", 0.0f);
        return nca;
    }

    public void setNca(float newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("user_nca", newValue);
        editor.commit();
    }

    /**
     * Gson turns the map into a JSON object, so {"City" -> "2.0"} is stored as the text
     * {"City":"2.0"} and logged to logcat under the tag "TAX". A null map is serialised as the
     * text "null", which getTax later fails to parse and reads as an empty map.
     */
    public void setTax(HashMap<String, String> newValue) {
        Gson gson = new Gson();
        String tax = gson.toJson(newValue);
        SharedPreferences.Editor editor = preferences.edit();
        Log.d("TAX", tax);
        editor.putString("user_tax", tax);
        editor.commit();
    }

    /**
     * Parses the stored JSON with org.json and copies each key and value into a fresh HashMap.
     * Changes to the returned map are not saved until setTax is called with it.
     */
    public HashMap<String, String> getTax() {

        HashMap<String, String> taxMapping = new HashMap<String, String>();
        try {
            // When nothing is stored, the fallback is the text of an empty JSONObject, which
            // parses cleanly and yields an empty map.
            String user_tax = preferences.getString("user_tax", new JSONObject().toString());

            JSONObject jsonObject = new JSONObject(user_tax);
            Iterator<String> keys = jsonObject.keys();

            while (keys.hasNext()) {
                String keyValue = (String) keys.next();
                // setTax only ever writes string values, so this cast holds for data written
                // through it. A numeric JSON value stored under this key by other means would make
                // the cast throw ClassCastException, which the catch below does not cover.
                String valueString = (String) jsonObject.get(keyValue);
                taxMapping.put(keyValue, valueString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return taxMapping;
    }

    /**
     * Returns "-1" when unset, unlike getMID, which returns the empty string.
     */
    public String getMerchantID() {
        String merchantId = preferences.getString("merchant_id", "-1");
        return merchantId;
    }

    public void setMerchantID(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("merchant_id", newValue);
        editor.commit();
    }

    /**
     * The support and merchant contact strings from here through getPhone all fall back to the
     * empty string and are stored without format checks.
     */
    public String getSupportPhone() {
        String supportPhone = preferences.getString("support_phone", "");
        return supportPhone;
    }

    public void setSupportPhone(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("support_phone", newValue);
        editor.commit();
    }

    public String getSupportEmail() {
        String supportEmail = preferences.getString("support_email", "");
        return supportEmail;
    }

    public void setSupportEmail(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("support_email", newValue);
        editor.commit();
    }

    public String getMerchantCity() {
        String merchantCity = preferences.getString("merchant_city", "");
        return merchantCity;
    }

    public void setMerchantCity(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("merchant_city", newValue);
        editor.commit();
    }

    public String getMerchantState() {
        String merchantState = preferences.getString("merchant_state", "");
        return merchantState;
    }

    public void setMerchantState(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("merchant_state", newValue);
        editor.commit();
    }

    public String getMerchantZip() {
        String merchantZip = preferences.getString("merchant_zip", "");
        return merchantZip;
    }

    public void setMerchantZip(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("merchant_zip", newValue);
        editor.commit();
    }

    public String getMerchantName() {
        String merchantName = preferences.getString("merchant_name", "");
        return merchantName;
    }

    public void setMerchantName(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("merchant_name", newValue);
        editor.commit();
    }

    /**
     * Shares its fallback hex colour with getResellerPrimaryColor, while the component and sidebar
     * colours share a different fallback. All three are wiped by clearSession.
     */
    public String getTopbarColor() {
        String topbarColor = preferences.getString("merchant_color_topbar", "#231f20");
        return topbarColor;
    }

    public void setTopbarColor(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("merchant_color_topbar", newValue);
        editor.commit();
    }

    public String getComponentColor() {
        String componentColor = preferences.getString("merchant_color_component", "#bf1e2e");
        return componentColor;
    }

    public void setComponentColor(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("merchant_color_component", newValue);
        editor.commit();
    }

    public String getSidebarColor() {
        String sidebarColor = preferences.getString("merchant_color_sidebar", "#bf1e2e");
        return sidebarColor;
    }

    public void setSidebarColor(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("merchant_color_sidebar", newValue);
        editor.commit();
    }

    /**
     * Returns the empty string when no logo is stored, unlike getResellerImage, which falls back
     * to a file name.
     */
    public String getLogo() {
        String merchantLogo = preferences.getString("merchant_logo", "");
        return merchantLogo;
    }

    public void setLogo(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("merchant_logo", newValue);
        editor.commit();
    }

    public String getAddress() {
        String merchantAddress = preferences.getString("merchant_address", "");
        return merchantAddress;
    }

    public void setAddress(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("merchant_address", newValue);
        editor.commit();
    }

    public String getPhone() {
        String merchantPhone = preferences.getString("merchant_phone", "");
        return merchantPhone;
    }

    public void setPhone(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("merchant_phone", newValue);
        editor.commit();
    }

    /**
     * Stored as a plain string with no parsing or time-format check here.
     */
    public String getBatchCloseTime() {
        String batchCloseTime = preferences.getString("batch_close_time", "");
        return batchCloseTime;
    }

    public void setBatchCloseTime(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("batch_close_time", newValue);
        editor.commit();
    }

    /**
     * Raw JSON text kept under "tax_json", separate from the "user_tax" map used by setTax and
     * getTax. Neither pair reads the other's key.
     */
    public String getTaxJSONData() {
        String taxJSONData = preferences.getString("tax_json", "");
        return taxJSONData;
    }

    public void setTaxJSONData(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("tax_json", newValue);
        editor.commit();
    }

    public String getDeviceSerial() {
        String deviceSerial = preferences.getString("device_serial", "");
        return deviceSerial;
    }

    public void setDeviceSerial(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("device_serial", newValue);
        editor.commit();
    }

    /**
     * Float threshold that reads 0.0f until set. Its on/off switch is the separate boolean read by
     * getSignatureThresholdEnabled, which falls back to true.
     */
    public float getSignatureThreshold() {
        float signatureThreshold = preferences.getFloat("signature_threshold", 0.0f);
        return signatureThreshold;
    }

    public void setSignatureThreshold(float newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("signature_threshold", newValue);
        editor.commit();
    }

    /**
     * Returns the empty string until a token is stored, and again after clearSession, which does
     * not carry it over.
     */
    public String getUserToken() {
        String userToken = preferences.getString("user_token", "");
        return userToken;
    }

    public void setUserToken(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_token", newValue);
        editor.commit();
    }

    /**
     * One-letter code with "A" as the fallback, matching the fallback letter of getSplitType under
     * a different key.
     */
    public String getSignatureValue() {
        String signatureValue = preferences.getString("signature_value", "A");
        return signatureValue;
    }

    public void setSignatureValue(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("signature_value", newValue);
        editor.commit();
    }


    public boolean getPinEnabled() {
        boolean pinEnabled = preferences.getBoolean("user_pin_enabled", true);
        return pinEnabled;
    }

    public void setPinEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("user_pin_enabled", newValue);
        editor.commit();
    }

    /**
     * A boolean kept under "default_home_changed", separate from the "default_home_age" string
     * read by getDefaultHomePage.
     */
    public boolean getDefaultHomePageChanged() {
        boolean defaultHomePage = preferences.getBoolean("default_home_changed", true);
        return defaultHomePage;
    }

    public void setDefaultHomePageChanged(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("default_home_changed", newValue);
        editor.commit();
    }

    /**
     * The receipt switches from here through getSignReceiptEnabled all fall back to true, so a
     * fresh store reads every receipt option as on.
     */
    public boolean getReceiptEnabled() {
        boolean receiptEnabled = preferences.getBoolean("user_receipt_enabled", true);
        return receiptEnabled;
    }

    public void setReceiptEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("user_receipt_enabled", newValue);
        editor.commit();
    }

    public boolean getCustomerReceiptEnabled() {
        boolean customerReceiptEnabled = preferences.getBoolean("customer_receipt_enabled", true);
        return customerReceiptEnabled;
    }

    public void setCustomerReceiptEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("customer_receipt_enabled", newValue);
        editor.commit();
    }

    public boolean getTextReceiptEnabled() {
        boolean textReceiptEnabled = preferences.getBoolean("text_receipt_enabled", true);
        return textReceiptEnabled;
    }

    public void setTextReceiptEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("text_receipt_enabled", newValue);
        editor.commit();
    }

    public boolean getEmailReceiptEnabled() {
        boolean emailReceiptEnabled = preferences.getBoolean("email_receipt_enabled", true);
        return emailReceiptEnabled;
    }

    public void setEmailReceiptEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("email_receipt_enabled", newValue);
        editor.commit();
    }

    public boolean getPrintReceiptEnabled() {
        boolean printReceiptEnabled = preferences.getBoolean("print_receipt_enabled", true);
        return printReceiptEnabled;
    }

    public void setPrintReceiptEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("print_receipt_enabled", newValue);
        editor.commit();
    }


    public boolean getSignReceiptEnabled() {
        boolean signReceiptEnabled = preferences.getBoolean("sign_receipt_enabled", true);
        return signReceiptEnabled;
    }

    public void setSignReceiptEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("sign_receipt_enabled", newValue);
        editor.commit();
    }

    /**
     * The key is "receipt_header" with the position appended, so position "1" reads
     * "receipt_header1". A null position appends the text "null" and reads "receipt_headernull".
     */
    public String getReceiptHeader(String position) {
        String receiptHeader1 = preferences.getString("receipt_header" + position, "");
        return receiptHeader1;
    }

    /**
     * The value comes first and the position second, the reverse of the usual key-then-value
     * order. Both are Strings, so swapping them compiles and writes to the wrong key.
     */
    public void setReceiptHeader(String newValue, String position) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("receipt_header" + position, newValue);
        editor.commit();
    }

    /**
     * Builds its key the same way as getReceiptHeader, so each position has its own independent
     * footer slot with an empty fallback.
     */
    public String getReceiptFooter(String position) {
        String receiptFooter1 = preferences.getString("receipt_footer" + position, "");
        return receiptFooter1;
    }

    public void setReceiptFooter(String newValue, String position) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("receipt_footer" + position, newValue);
        editor.commit();
    }

    public boolean getSummaryEnabled() {
        boolean summaryEnabled = preferences.getBoolean("user_summary_enabled", true);
        return summaryEnabled;
    }

    public void setSummaryEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("user_summary_enabled", newValue);
        editor.commit();
    }

    public boolean getSignatureThresholdEnabled() {
        boolean signatureThresholdEnabled = preferences.getBoolean("user_sign_threshold_enabled", true);
        return signatureThresholdEnabled;
    }

    public void setSignatureThresholdEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("user_sign_threshold_enabled", newValue);
        editor.commit();
    }

    public boolean getProductReceiptEnabled() {
        boolean productReceiptEnabled = preferences.getBoolean("user_product_receipt_enabled", true);
        return productReceiptEnabled;
    }

    public void setProductReceiptEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("user_product_receipt_enabled", newValue);
        editor.commit();
    }

    /**
     * Reads the key "default_home_age" with "I" as the fallback, so any code addressing this
     * setting directly must use that exact key.
     */
    public String getDefaultHomePage() {
        String defaultHomePage = preferences.getString("default_home_age", "I");
        return defaultHomePage;
    }

    public void setDefaultHomePage(String newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("default_home_age", newValue);
        editor.commit();
    }

    /**
     * Falls back to 1, not 0, and is stored as an int. It sits alongside the float read by
     * getDefaultTipValue, which falls back to 0.0f.
     */
    public int getDefaultTipIndex() {
        int defaultTipIndex = preferences.getInt("tip_default_index", 1);
        return defaultTipIndex;
    }

    public void setDefaultTipIndex(int newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("tip_default_index", newValue);
        editor.commit();
    }

    public float getDefaultTipValue() {
        float defaultTipValue = preferences.getFloat("tip_default_value", 0.0f);
        return defaultTipValue;
    }

    public void setDefaultTipValue(float newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("tip_default_value", newValue);
        editor.commit();
    }

    /**
     * The three custom tips use their own numbered keys, separate from the "user_tip_" presets
     * read by getDefaultTip1 through getDefaultTip3.
     */
    public float getCustomTip1() {
        float customTip = preferences.getFloat("custom_tip_1", 0.0f);
        return customTip;
    }

    public void setCustomTip1(float newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("custom_tip_1", newValue);
        editor.commit();
    }

    public float getCustomTip2() {
        float customTip = preferences.getFloat("custom_tip_2", 0.0f);
        return customTip;
    }

    public void setCustomTip2(float newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("custom_tip_2", newValue);
        editor.commit();
    }

    public float getCustomTip3() {
        float customTip = preferences.getFloat("custom_tip_3", 0.0f);
        return customTip;
    }

    public void setCustomTip3(float newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("custom_tip_3", newValue);
        editor.commit();
    }

    /**
     * Float that reads 0.0f until set and is stored without rounding.
     */
    public float getCurrentSaleAmount() {
        float saleAmount = preferences.getFloat("current_sale_amount", 0.0f);
        return saleAmount;
    }

    public void setCurrentSaleAmount(float newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("current_sale_amount", newValue);
        editor.commit();
    }

    /**
     * Gson returns null for the empty fallback string, so callers get null when no payment has
     * been stored or after clearSession has run.
     */
    public Payment getPayment() {
        String payment = preferences.getString("payment", "");
        Payment paymentObject = new Gson().fromJson(payment, Payment.class);

        return paymentObject;
    }

    /**
     * Serialises the whole Payment object with Gson. Passing null stores the text "null", which
     * getPayment turns back into null.
     */
    public void setPayment(Payment newValue) {
        String payment = new Gson().toJson(newValue);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("payment", payment);
        editor.commit();
    }

    /**
     * Reads the four reseller values before wiping; reading them afterwards would return only
     * fallbacks. Every other key, including tax, payment, split state, colours and user data, is
     * lost.
     */
    public void clearSession() {
        String resellerID = getResellerID();
        String resellerName = getResellerName();
        String resellerPrimaryColor = getResellerPrimaryColor();
        String resellerImageURL = getResellerImage();

        // The clear is committed in one write; each of the four setters below then commits
        // separately, giving five disk writes in total.
        preferences.edit().clear().commit();

        setResellerID(resellerID);
        setResellerName(resellerName);
        setResellerPrimaryColor(resellerPrimaryColor);
        setResellerImage(resellerImageURL);
    }
}
