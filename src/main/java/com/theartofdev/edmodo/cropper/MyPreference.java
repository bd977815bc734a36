/*
 * Stores the app's reseller, merchant, owner, terminal, location and employee settings as
 * key/value pairs in the application's default SharedPreferences file, with one getter and one
 * setter per key. Getters read straight from the store and fall back to a hard-coded default when
 * the key is absent, so nothing has to be loaded or initialised first. Setters open an editor, put
 * one key and commit it synchronously. Flags arrive as strings and are stored as true only for an
 * exact "Y", and numbers arrive as strings parsed with Float.parseFloat. clearSession empties the
 * whole store but reads the four reseller values first and writes them back afterwards.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps no cached copies of its own: every call goes to the SharedPreferences object, so several
 * MyPreference instances built from the same application see each other's committed writes. Each
 * key in this class is written and read with a single type; reading one of these keys through a
 * getter of another type would make SharedPreferences throw ClassCastException.
 */
public class MyPreference {
	
	/**
	 * Package-private and assigned only in the constructor, so every accessor and clearSession
	 * work on the same store.
	 */
	SharedPreferences preferences;
	
	public MyPreference(Context context)
	{
		// The default preference file is resolved from the context's package, so an Activity
		// context and the application context give the same store and the same stored values.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	// RESELLER
	
	public String getResellerID()
	{
		// Returns "-1" until setResellerID has stored something. clearSession keeps this key, so
		// after a session clear it still holds the last stored ID, or an explicitly written "-1"
		// if none was ever set.
		return preferences.getString("reseller_id", "-1");
	}
	
	/**
	 * Pattern shared by every String setter below: edit(), put one key, commit(). commit() writes
	 * to disk on the calling thread and returns whether the write succeeded; that result is not
	 * passed back to the caller. Passing null to putString removes the key, so the matching getter
	 * returns its default again.
	 */
	public void setResellerID(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("reseller_id", value);
		editor.commit();
	}

	public String getResellerPrimaryColor()
	{
		// The default is a hex color string. Setters store whatever string they are given without
		// a format check, so later readers get exactly what was written.
		return preferences.getString("reseller_primary_color", "#231f20");
	}
	
	/**
	 * One of the four reseller keys that survive clearSession, together with the ID, name and
	 * image.
	 */
	public void setResellerPrimaryColor(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("reseller_primary_color", value);
		editor.commit();
	}
	
	public String getResellerName()
	{
		// Uses the same default text as getMerchantName and getLocationName, but the three keys
		// are independent: setting one leaves the others on their defaults.
		return preferences.getString("reseller_name", "Acme Payments");
	}
	
	public void setResellerName(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("reseller_name", value);
		editor.commit();
	}
	
	public String getResellerImage()
	{
		// Only the file name string is stored; this class neither loads nor checks the image it
		// names.
		return preferences.getString("reseller_image", "logo.png");
	}
	
	public void setResellerImage(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("reseller_image", value);
		editor.commit();
	}

	// MERCHANT
	
	public String getMID()
	{
		// Reads the key "location_mid", the same key setMID writes. It defaults to an empty
		// string, not "-1" like the other ID getters, so an "is it set" test has to match the
		// getter being used.
		return preferences.getString("location_mid", "");
	}
	
	public void setMID(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("location_mid", value);
		editor.commit();
	}
	
	public boolean getUserPortraitEnabled()
	{
		// Unlike most flags in this class, this one is stored from a real boolean, so no "Y"
		// conversion happens on the way in.
		return preferences.getBoolean("user_portrait_enabled", false);
	}
	
	public void setUserPortraitEnabled(boolean value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("user_portrait_enabled", value);
		editor.commit();
	}
	
	public String getMerchantName()
	{
		// Its default matches the reseller and location names, so an unset merchant name is not
		// distinguishable from one set to that same text.
		return preferences.getString("merchant_name", "Acme Payments");
	}
	
	public void setMerchantName(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("merchant_name", value);
		editor.commit();
	}

	// OWNER
	
	public String getOwnerID()
	{
		// Like the other ID getters, returns "-1" when the key is missing, including right after
		// clearSession.
		return preferences.getString("owner_id", "-1");
	}
	
	public void setOwnerID(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("owner_id", value);
		editor.commit();
	}
	
	public String getOwnerFirstName()
	{
		// Empty string when unset. First and last names are separate keys, and nothing here joins
		// them.
		return preferences.getString("owner_firstname", "");
	}
	
	public void setOwnerFirstName(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("owner_firstname", value);
		editor.commit();
	}
	
	public String getOwnerLastName()
	{
		return preferences.getString("owner_lastname", "");
	}
	
	public void setOwnerLastName(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("owner_lastname", value);
		editor.commit();
	}

	public String getLocationID()
	{
		// Location ID, default "-1". It is a different key from the "location_mid" value read by
		// getMID.
		return preferences.getString("location_id", "-1");
	}
	
	public void setLocationID(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("location_id", value);
		editor.commit();
	}
	
	public String getMerchantID()
	{
		// Merchant ID, default "-1", stored apart from both the location ID and the MID.
		return preferences.getString("merchant_id", "-1");
	}
	
	public void setMerchantID(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("merchant_id", value);
		editor.commit();
	}
	
	public String getOwnerType()
	{
		return preferences.getString("owner_type", "");
	}
	
	public void setOwnerType(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("owner_type", value);
		editor.commit();
	}
	
	public String getOwnerToken()
	{
		// Removed by clearSession along with every other non-reseller key, so reading it after a
		// clear gives an empty string until setOwnerToken runs again.
		return preferences.getString("owner_token", "");
	}
	
	public void setOwnerToken(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("owner_token", value);
		editor.commit();
	}
	
	// TERMINAL
	
	public String getTerminalID()
	{
		// Terminal ID, default "-1" like the other IDs.
		return preferences.getString("terminal_id", "-1");
	}
	
	public void setTerminalID(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_id", value);
		editor.commit();
	}
	
	public String getTerminalType()
	{
		// Stored and returned as a String with default "-1"; no parsing or range check is applied.
		return preferences.getString("terminal_type", "-1");
	}
	
	public void setTerminalType(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_type", value);
		editor.commit();
	}
	
	public boolean getTerminalTaxEnabled()
	{
		// Default false, so a terminal with no stored tax setting reports tax as off.
		return preferences.getBoolean("terminal_tax_enabled", false);
	}
	
	/**
	 * Pattern shared by every flag setter that takes a String: the value becomes true only when it
	 * equals "Y" exactly, case-sensitive. "Y" stores true; "N", "y", "yes" and "" all store false.
	 * A null value throws NullPointerException at equals, before anything is put or committed.
	 */
	public void setTerminalTaxEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_tax_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalSignEnabled()
	{
		// Default false; set through the "Y" conversion in setTerminalSignEnabled.
		return preferences.getBoolean("terminal_sign_enabled", false);
	}
	
	public void setTerminalSignEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_sign_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalSignThresholdEnabled()
	{
		// Independent of the sign flag and the threshold amount; each is read separately, and this
		// class does not combine them.
		return preferences.getBoolean("terminal_sign_threshold_enabled", false);
	}
	
	public void setTerminalSignThresholdEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_sign_threshold_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public float getTerminalSignThreshold()
	{
		// Read as a float with default 0, so an unset threshold reads as 0.0f.
		return preferences.getFloat("terminal_sign_threshold_amount", 0);
	}
	
	/**
	 * Pattern shared by every numeric setter: Float.parseFloat turns "25" into 25.0f and "12.50"
	 * into 12.5f, and trims surrounding whitespace. A non-numeric or empty string throws
	 * NumberFormatException before anything is put, so the old value stays. A float holds about
	 * seven significant digits, so "1234567.89" is stored as 1234567.875f.
	 */
	public void setTerminalSignThreshold(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("terminal_sign_threshold_amount", Float.parseFloat(value));
		editor.commit();
	}
	
	public boolean getTerminalSignOnReceiptEnabled()
	{
		return preferences.getBoolean("terminal_sign_on_receipt_enabled", false);
	}
	
	public void setTerminalSignOnReceiptEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_sign_on_receipt_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public String getTerminalSignScreenOrientation()
	{
		// Default "V". The value is free text; nothing here limits it to particular letters.
		return preferences.getString("terminal_sign_screen_orientation", "V");
	}

	public void setTerminalSignScreenOrientation(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_sign_screen_orientation", value);
		editor.commit();
	}

	public boolean getTerminalTipEnabled()
	{
		// Default false; the on-screen, suggestion, on-sign and adjust tip flags below are
		// separate keys with their own defaults.
		return preferences.getBoolean("terminal_tip_enabled", false);
	}
	
	public void setTerminalTipEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_tip_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalTipOnScreenEnabled()
	{
		// Default false, read independently of getTerminalTipEnabled.
		return preferences.getBoolean("terminal_tip_on_screen_enabled", false);
	}
	
	public void setTerminalTipOnScreenEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_tip_on_screen_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalTipSuggestionEnabled()
	{
		// Default false. It switches nothing by itself: the three percentage slots below are read
		// separately.
		return preferences.getBoolean("terminal_tip_suggestion_enabled", false);
	}
	
	public void setTerminalTipSuggestionEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_tip_suggestion_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public float getTerminalTipSuggestionPercentage1()
	{
		// The three percentage slots are independent keys, and each reads 0 until its own setter
		// runs, so callers may see stored and default slots mixed.
		return preferences.getFloat("terminal_tip_suggestion_percentage1", 0);
	}
	
	/**
	 * Example: "18" stores 18.0f. The number is kept as given, with no scaling between 18 and
	 * 0.18.
	 */
	public void setTerminalTipSuggestionPercentage1(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("terminal_tip_suggestion_percentage1", Float.parseFloat(value));
		editor.commit();
	}
	
	public float getTerminalTipSuggestionPercentage2()
	{
		return preferences.getFloat("terminal_tip_suggestion_percentage2", 0);
	}
	
	/**
	 * Same parsing as slot 1; a failed parse here leaves slots 1 and 3 untouched because each slot
	 * commits on its own.
	 */
	public void setTerminalTipSuggestionPercentage2(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("terminal_tip_suggestion_percentage2", Float.parseFloat(value));
		editor.commit();
	}
	
	public float getTerminalTipSuggestionPercentage3()
	{
		return preferences.getFloat("terminal_tip_suggestion_percentage3", 0);
	}
	
	public void setTerminalTipSuggestionPercentage3(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("terminal_tip_suggestion_percentage3", Float.parseFloat(value));
		editor.commit();
	}
	
	public boolean getTerminalTipSuggestionAmountEnabled()
	{
		// Default false. It is a separate key from the percentage flag, so both can be true at
		// once.
		return preferences.getBoolean("terminal_tip_suggestion_amount_enabled", false);
	}
	
	public void setTerminalTipSuggestionAmountEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_tip_suggestion_amount_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public float getTerminalTipSuggestionAmount1()
	{
		// Fixed amount slot 1, default 0.0f when unset.
		return preferences.getFloat("terminal_tip_suggestion_amount1", 0);
	}
	
	/**
	 * Example: "2.5" stores 2.5f; "$2.50" is not a valid float string and throws
	 * NumberFormatException.
	 */
	public void setTerminalTipSuggestionAmount1(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("terminal_tip_suggestion_amount1", Float.parseFloat(value));
		editor.commit();
	}
	
	public float getTerminalTipSuggestionAmount2()
	{
		return preferences.getFloat("terminal_tip_suggestion_amount2", 0);
	}
	
	public void setTerminalTipSuggestionAmount2(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("terminal_tip_suggestion_amount2", Float.parseFloat(value));
		editor.commit();
	}
	
	public float getTerminalTipSuggestionAmount3()
	{
		// Third amount slot, independent of the first two, default 0.0f.
		return preferences.getFloat("terminal_tip_suggestion_amount3", 0);
	}
	
	public void setTerminalTipSuggestionAmount3(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("terminal_tip_suggestion_amount3", Float.parseFloat(value));
		editor.commit();
	}
	
	public float getTerminalTipThresholdPercentageAmount()
	{
		// Single float with default 0; the stored value is kept exactly as parsed.
		return preferences.getFloat("terminal_tip_threshold_percentage_amount", 0);
	}
	
	public void setTerminalTipThresholdPercentageAmount(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("terminal_tip_threshold_percentage_amount", Float.parseFloat(value));
		editor.commit();
	}
	
	public boolean getTerminalTipOnSignEnabled()
	{
		// Default false, read independently of the other tip flags.
		return preferences.getBoolean("terminal_tip_on_sign_enabled", false);
	}
	
	public void setTerminalTipOnSignEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_tip_on_sign_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalTipAdjustEnabled()
	{
		// Default false. The tip-adjust group below mirrors the tip-suggestion group above, but
		// every key carries the "adjust" prefix, so changing one group never alters the other.
		return preferences.getBoolean("terminal_tip_adjust_enabled", false);
	}
	
	public void setTerminalTipAdjustEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_tip_adjust_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalTipAdjustSuggestionEnabled()
	{
		// Default false; separate from the plain tip suggestion flag at
		// "terminal_tip_suggestion_enabled".
		return preferences.getBoolean("terminal_tip_adjust_suggestion_enabled", false);
	}
	
	public void setTerminalTipAdjustSuggestionEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_tip_adjust_suggestion_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public float getTerminalTipAdjustSuggestionPercentage1()
	{
		// Adjust percentage slot 1, default 0.0f, stored under its own adjust-prefixed key.
		return preferences.getFloat("terminal_tip_adjust_suggestion_percentage1", 0);
	}
	
	public void setTerminalTipAdjustSuggestionPercentage1(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("terminal_tip_adjust_suggestion_percentage1", Float.parseFloat(value));
		editor.commit();
	}
	
	public float getTerminalTipAdjustSuggestionPercentage2()
	{
		return preferences.getFloat("terminal_tip_adjust_suggestion_percentage2", 0);
	}
	
	public void setTerminalTipAdjustSuggestionPercentage2(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("terminal_tip_adjust_suggestion_percentage2", Float.parseFloat(value));
		editor.commit();
	}
	
	public float getTerminalTipAdjustSuggestionPercentage3()
	{
		return preferences.getFloat("terminal_tip_adjust_suggestion_percentage3", 0);
	}
	
	public void setTerminalTipAdjustSuggestionPercentage3(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("terminal_tip_adjust_suggestion_percentage3", Float.parseFloat(value));
		editor.commit();
	}
	
	public boolean getTerminalTipAdjustAmountEnabled()
	{
		// Reads "terminal_tip_adjust_amount_enabled", which has no "suggestion" in its key, unlike
		// the amount slots that follow. setTerminalTipAdjustAmountEnabled writes that same key.
		return preferences.getBoolean("terminal_tip_adjust_amount_enabled", false);
	}
	
	public void setTerminalTipAdjustAmountEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_tip_adjust_amount_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public float getTerminalTipAdjustSuggestionAmount1()
	{
		// Adjust amount slot 1, default 0.0f.
		return preferences.getFloat("terminal_tip_adjust_suggestion_amount1", 0);
	}
	
	public void setTerminalTipAdjustSuggestionAmount1(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("terminal_tip_adjust_suggestion_amount1", Float.parseFloat(value));
		editor.commit();
	}
	
	public float getTerminalTipAdjustSuggestionAmount2()
	{
		return preferences.getFloat("terminal_tip_adjust_suggestion_amount2", 0);
	}
	
	public void setTerminalTipAdjustSuggestionAmount2(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("terminal_tip_adjust_suggestion_amount2", Float.parseFloat(value));
		editor.commit();
	}
	
	public float getTerminalTipAdjustSuggestionAmount3()
	{
		return preferences.getFloat("terminal_tip_adjust_suggestion_amount3", 0);
	}
	
	public void setTerminalTipAdjustSuggestionAmount3(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("terminal_tip_adjust_suggestion_amount3", Float.parseFloat(value));
		editor.commit();
	}
	
	public float getTerminalTipAdjustThresholdPercentageAmount()
	{
		// Adjust threshold, default 0.0f, separate from the non-adjust threshold key.
		return preferences.getFloat("terminal_tip_adjust_threshold_percentage_amount", 0);
	}
	
	public void setTerminalTipAdjustThresholdPercentageAmount(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("terminal_tip_adjust_threshold_percentage_amount", Float.parseFloat(value));
		editor.commit();
	}
	
	public boolean getTerminalReceiptEnabled()
	{
		// Default false. The merchant, customer, print, text and email receipt flags below are
		// separate keys, and this class does not derive any of them from this one.
		return preferences.getBoolean("terminal_receipt_enabled", false);
	}
	
	public void setTerminalReceiptEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_receipt_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalMerchantReceiptEnabled()
	{
		// Default false; read on its own key regardless of getTerminalReceiptEnabled.
		return preferences.getBoolean("terminal_merchant_receipt_enabled", false);
	}
	
	public void setTerminalMerchantReceiptEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_merchant_receipt_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCustomerReceiptEnabled()
	{
		// Default false; the print, text and email channels below each have their own flag.
		return preferences.getBoolean("terminal_customer_receipt_enabled", false);
	}
	
	public void setTerminalCustomerReceiptEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_customer_receipt_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCustomerPrintReceiptEnabled()
	{
		// Default false.
		return preferences.getBoolean("terminal_customer_print_receipt_enabled", false);
	}
	
	public void setTerminalCustomerPrintReceiptEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_customer_print_receipt_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCustomerTextReceiptEnabled()
	{
		// Default false.
		return preferences.getBoolean("terminal_customer_text_receipt_enabled", false);
	}
	
	public void setTerminalCustomerTextReceiptEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_customer_text_receipt_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCustomerEmailReceiptEnabled()
	{
		// Default false.
		return preferences.getBoolean("terminal_customer_email_receipt_enabled", false);
	}
	
	public void setTerminalCustomerEmailReceiptEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_customer_email_receipt_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalProductOnReceiptEnabled()
	{
		// Default false.
		return preferences.getBoolean("terminal_product_on_receipt_enabled", false);
	}
	
	public void setTerminalProductOnReceiptEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_product_on_receipt_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public String getTerminalReceiptHeader1()
	{
		return preferences.getString("terminal_receipt_header_1", "");
	}
	
	/**
	 * A null value removes the key through putString, so the getter returns "" again.
	 */
	public void setTerminalReceiptHeader1(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_receipt_header_1", value);
		editor.commit();
	}
	
	public String getTerminalReceiptHeader2()
	{
		return preferences.getString("terminal_receipt_header_2", "");
	}
	
	public void setTerminalReceiptHeader2(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_receipt_header_2", value);
		editor.commit();
	}
	
	public String getTerminalReceiptHeader3()
	{
		return preferences.getString("terminal_receipt_header_3", "");
	}
	
	public void setTerminalReceiptHeader3(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_receipt_header_3", value);
		editor.commit();
	}

	public String getTerminalReceiptHeader4()
	{
		return preferences.getString("terminal_receipt_header_4", "");
	}
	
	public void setTerminalReceiptHeader4(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_receipt_header_4", value);
		editor.commit();
	}
	
	public String getTerminalReceiptHeader5()
	{
		return preferences.getString("terminal_receipt_header_5", "");
	}
	
	public void setTerminalReceiptHeader5(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_receipt_header_5", value);
		editor.commit();
	}
	
	public String getTerminalReceiptFooter1()
	{
		return preferences.getString("terminal_receipt_footer_1", "");
	}
	
	public void setTerminalReceiptFooter1(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_receipt_footer_1", value);
		editor.commit();
	}
	
	public String getTerminalReceiptFooter2()
	{
		return preferences.getString("terminal_receipt_footer_2", "");
	}
	
	public void setTerminalReceiptFooter2(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_receipt_footer_2", value);
		editor.commit();
	}
	
	public String getTerminalReceiptFooter3()
	{
		return preferences.getString("terminal_receipt_footer_3", "");
	}
	
	public void setTerminalReceiptFooter3(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_receipt_footer_3", value);
		editor.commit();
	}

	public String getTerminalReceiptFooter4()
	{
		return preferences.getString("terminal_receipt_footer_4", "");
	}
	
	public void setTerminalReceiptFooter4(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_receipt_footer_4", value);
		editor.commit();
	}
	
	public String getTerminalReceiptFooter5()
	{
		return preferences.getString("terminal_receipt_footer_5", "");
	}
	
	public void setTerminalReceiptFooter5(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_receipt_footer_5", value);
		editor.commit();
	}
	
	public boolean getTerminalInternalPrinterEnabled()
	{
		// Default false. Internal and external printer flags are separate keys, so both can be
		// true or both false.
		return preferences.getBoolean("terminal_internal_printer_enabled", false);
	}
	
	public void setTerminalInternalPrinterEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_internal_printer_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalExternalPrinterEnabled()
	{
		// Default false, independent of the internal printer flag.
		return preferences.getBoolean("terminal_external_printer_enabled", false);
	}
	
	public void setTerminalExternalPrinterEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_external_printer_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalPinEnabled()
	{
		// Default true: with nothing stored, PIN entry reports as enabled, unlike the flags above
		// that default to false. The same true default holds for every flag from here through
		// getTerminalCartFeesEnabled.
		return preferences.getBoolean("terminal_pin_enabled", true);
	}
	
	public void setTerminalPinEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_pin_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalServiceFeeDisclosureEnabled()
	{
		// Default true, so an unset disclosure flag reads as enabled.
		return preferences.getBoolean("terminal_service_fee_disclosure_enabled", true);
	}
	
	public void setTerminalServiceFeeDisclosureEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_service_fee_disclosure_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCashCreditEnabled()
	{
		// Default true.
		return preferences.getBoolean("terminal_cash_credit_enabled", true);
	}
	
	public void setTerminalCashCreditEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_cash_credit_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalSummaryEnabled()
	{
		// Default true.
		return preferences.getBoolean("terminal_summary_enabled", true);
	}
	
	public void setTerminalSummaryEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_summary_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCheckoutKeyedEnabled()
	{
		// Default true. Each checkout entry flag below is its own key, and this class sets no rule
		// that at least one must be on.
		return preferences.getBoolean("terminal_checkout_keyed_enabled", true);
	}
	
	public void setTerminalCheckoutKeyedEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_checkout_keyed_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCheckoutRegisterEnabled()
	{
		// Default true.
		return preferences.getBoolean("terminal_checkout_register_enabled", true);
	}
	
	public void setTerminalCheckoutRegisterEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_checkout_register_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}

	public boolean getTerminalCheckoutBarcodeEnabled()
	{
		// Default true.
		return preferences.getBoolean("terminal_checkout_barcode_enabled", true);
	}
	
	public void setTerminalCheckoutBarcodeEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_checkout_barcode_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}

	public boolean getTerminalCheckoutServerEnabled()
	{
		// Default true.
		return preferences.getBoolean("terminal_checkout_server_enabled", true);
	}
	
	public void setTerminalCheckoutServerEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_checkout_server_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public String getTerminalCheckoutDefaultMode()
	{
		// Default "I". The string is stored as given, so any value a caller writes is returned
		// unchanged.
		return preferences.getString("terminal_checkout_default_mode", "I");
	}
	
	public void setTerminalCheckoutDefaultMode(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_checkout_default_mode", value);
		editor.commit();
	}
	
	public boolean getTerminalCheckoutCreditEnabled()
	{
		// Default true; the payment-type flags that follow each default to true as well.
		return preferences.getBoolean("terminal_checkout_credit_enabled", true);
	}
	
	public void setTerminalCheckoutCreditEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_checkout_credit_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCheckoutDebitEnabled()
	{
		// Default true.
		return preferences.getBoolean("terminal_checkout_debit_enabled", true);
	}
	
	public void setTerminalCheckoutDebitEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_checkout_debit_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCheckoutCashEnabled()
	{
		// Default true.
		return preferences.getBoolean("terminal_checkout_cash_enabled", true);
	}
	
	public void setTerminalCheckoutCashEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_checkout_cash_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCheckoutEBTEnabled()
	{
		// Reads "terminal_checkout_ebt_enabled" with default true; setTerminalCheckoutEBTEnabled
		// writes the same lowercase key.
		return preferences.getBoolean("terminal_checkout_ebt_enabled", true);
	}
	

	public void setTerminalCheckoutEBTEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_checkout_ebt_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	

	public boolean getTerminalCheckoutGiftEnabled()
	{
		// Default true.
		return preferences.getBoolean("terminal_checkout_gift_enabled", true);
	}
	
	public void setTerminalCheckoutGiftEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_checkout_gift_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}

	public boolean getTerminalCheckoutCheckEnabled()
	{
		// Default true.
		return preferences.getBoolean("terminal_checkout_check_enabled", true);
	}
	
	public void setTerminalCheckoutCheckEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_checkout_check_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCheckoutLoyaltyEnabled()
	{
		// Default true. It is a different key from "terminal_loyalty_program_enabled", which
		// defaults to false.
		return preferences.getBoolean("terminal_checkout_loyalty_enabled", true);
	}
	
	public void setTerminalCheckoutLoyaltyEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_checkout_loyalty_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public String getTerminalCheckoutOrder()
	{
		// Stored as one opaque string, and this class does not split or check it. An empty string
		// comes back when nothing was set.
		return preferences.getString("terminal_checkout_order", "");
	}
	
	public void setTerminalCheckoutOrder(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_checkout_order", value);
		editor.commit();
	}
	
	public boolean getTerminalCartCustomItemEnabled()
	{
		// Default true; the cart feature flags below each default to true on their own keys.
		return preferences.getBoolean("terminal_cart_custom_item_enabled", true);
	}
	
	public void setTerminalCartCustomItemEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_cart_custom_item_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCartNotesEnabled()
	{
		// Default true.
		return preferences.getBoolean("terminal_cart_notes_enabled", true);
	}
	
	public void setTerminalCartNotesEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_cart_notes_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCartBarcodeEnabled()
	{
		// Default true. It is a separate key from the checkout barcode flag, so the two can
		// differ.
		return preferences.getBoolean("terminal_cart_barcode_enabled", true);
	}
	
	public void setTerminalCartBarcodeEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_cart_barcode_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCartGiftEnabled()
	{
		// Default true, independent of the checkout gift flag.
		return preferences.getBoolean("terminal_cart_gift_enabled", true);
	}
	
	public void setTerminalCartGiftEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_cart_gift_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCartPrintTicketEnabled()
	{
		// Default true.
		return preferences.getBoolean("terminal_cart_print_ticket_enabled", true);
	}
	
	public void setTerminalCartPrintTicketEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_cart_print_ticket_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCartSuspendResumeEnabled()
	{
		// Default true.
		return preferences.getBoolean("terminal_cart_suspend_resume_enabled", true);
	}
	
	public void setTerminalCartSuspendResumeEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_cart_suspend_resume_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCartClearCartEnabled()
	{
		// Default true.
		return preferences.getBoolean("terminal_cart_clear_cart_enabled", true);
	}
	
	public void setTerminalCartClearCartEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_cart_clear_cart_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCartDiscountEnabled()
	{
		// Default true.
		return preferences.getBoolean("terminal_cart_discount_enabled", true);
	}
	
	public void setTerminalCartDiscountEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_cart_discount_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getTerminalCartFeesEnabled()
	{
		// Default true; the last flag with a true default before the survey flag returns to false.
		return preferences.getBoolean("terminal_cart_fees_enabled", true);
	}
	
	public void setTerminalCartFeesEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_cart_fees_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public String getTerminalCartOrder()
	{
		// Opaque string like the checkout order, default "".
		return preferences.getString("terminal_cart_order", "");
	}
	
	public void setTerminalCartOrder(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_cart_order", value);
		editor.commit();
	}
	
	public boolean getTerminalPostCheckoutSurveyEnabled()
	{
		// Default false again, unlike the checkout and cart flags above.
		return preferences.getBoolean("terminal_post_checkout_survey_enabled", false);
	}
	
	public void setTerminalPostCheckoutSurveyEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_post_checkout_survey_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public String getTerminalPostCheckoutSurveyMessage()
	{
		// Message text stored as given, default "". It is read independently of the survey flag.
		return preferences.getString("terminal_post_checkout_survey_message", "");
	}
	
	public void setTerminalPostCheckoutSurveyMessage(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_post_checkout_survey_message", value);
		editor.commit();
	}
	
	public boolean getTerminalLoyaltyProgramEnabled()
	{
		// Default false, separate from the checkout loyalty flag, which defaults to true.
		return preferences.getBoolean("terminal_loyalty_program_enabled", false);
	}
	
	public void setTerminalLoyaltyProgramEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_loyalty_program_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public String getTerminalLogo()
	{
		// Default "". Only the string is stored, not image data.
		return preferences.getString("terminal_logo", "");
	}
	
	public void setTerminalLogo(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_logo", value);
		editor.commit();
	}
	
	public String getTerminalPrimaryColor()
	{
		// Default "#000000". The primary, secondary and component colors share this default but
		// use separate keys.
		return preferences.getString("terminal_primary_color", "#000000");
	}
	
	public void setTerminalPrimaryColor(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_primary_color", value);
		editor.commit();
	}

	public String getTerminalSecondaryColor()
	{
		return preferences.getString("terminal_secondary_color", "#000000");
	}
	
	public void setTerminalSecondaryColor(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_secondary_color", value);
		editor.commit();
	}
	
	public String getTerminalComponentColor()
	{
		return preferences.getString("terminal_component_color", "#000000");
	}
	
	public void setTerminalComponentColor(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_component_color", value);
		editor.commit();
	}
	
	public String getTerminalTimezone()
	{
		// Default "". No time zone ID parsing or validation happens here.
		return preferences.getString("terminal_timezone", "");
	}
	
	public void setTerminalTimezone(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_timezone", value);
		editor.commit();
	}
	
	public String getTerminalGatewayType()
	{
		// Default "". The gateway type, username, password and mode are four independent keys.
		return preferences.getString("terminal_gateway_type", "");
	}
	
	public void setTerminalGatewayType(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_gateway_type", value);
		editor.commit();
	}
	
	public String getTerminalGatewayUsername()
	{
		return preferences.getString("terminal_gateway_username", "");
	}
	
	public void setTerminalGatewayUsername(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_gateway_username", value);
		editor.commit();
	}
	
	public String getTerminalGatewayPassword()
	{
		// Default ""; removed by clearSession like the other non-reseller keys.
		return preferences.getString("terminal_gateway_password", "");
	}
	
	public void setTerminalGatewayPassword(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_gateway_password", value);
		editor.commit();
	}
	
	public String getTerminalGatewayMode()
	{
		// Default "", stored as given.
		return preferences.getString("terminal_gateway_mode", "");
	}
	
	public void setTerminalGatewayMode(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_gateway_mode", value);
		editor.commit();
	}
	
	public String getTerminalAutobatchCloseTime()
	{
		// Reads key "terminal_auto_batch_close_time", default "". The time text is not parsed, so
		// any format a caller stores comes back unchanged.
		return preferences.getString("terminal_auto_batch_close_time", "");
	}
	
	public void setTerminalAutobatchCloseTime(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("terminal_auto_batch_close_time", value);
		editor.commit();
	}
	
	public boolean getTerminalAutoBatchCloseTimeEnabled()
	{
		// Reads "terminal_auto_batch_close_enabled", a different key from the close-time string
		// above. Default false.
		return preferences.getBoolean("terminal_auto_batch_close_enabled", false);
	}
	
	public void setTerminalAutoBatchCloseTimeEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("terminal_auto_batch_close_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	// LOCATION
	
	public String getLocationName()
	{
		// Same default text as the reseller and merchant names, but kept under its own key.
		return preferences.getString("location_name", "Acme Payments");
	}
	
	public void setLocationName(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("location_name", value);
		editor.commit();
	}
	
	public boolean getLocationServiceFeeEnabled()
	{
		// Default false. The fee type, name, amount and on-tip flag below are read separately.
		return preferences.getBoolean("location_service_fee_enabled", false);
	}
	
	public void setLocationServiceFeeEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("location_service_fee_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public String getLocationServiceFeeType()
	{
		// Default "P". The value is free text and is not checked against particular letters.
		return preferences.getString("location_service_fee_type", "P");
	}
	
	public void setLocationServiceFeeType(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("location_service_fee_type", value);
		editor.commit();
	}
	
	public String getLocationServiceFeeName()
	{
		// Default label "Non-Cash Adjustment" when no name is stored.
		return preferences.getString("location_service_fee_name", "Non-Cash Adjustment");
	}
	
	public void setLocationServiceFeeName(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("location_service_fee_name", value);
		editor.commit();
	}
	
	public float getLocationServiceFeePercentage()
	{
		// Reads key "location_service_fee", the same one setLocationServiceFee writes, even though
		// the method names differ. Default 0.0f.
		return preferences.getFloat("location_service_fee", 0);
	}
	
	/**
	 * Example: "3.5" stores 3.5f under "location_service_fee", which
	 * getLocationServiceFeePercentage returns.
	 */
	public void setLocationServiceFee(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("location_service_fee", Float.parseFloat(value));
		editor.commit();
	}
	
	public boolean getLocationServiceFeeOnTipEnabled()
	{
		// Default false, independent of the service fee flag itself.
		return preferences.getBoolean("location_service_fee_on_tip_enabled", false);
	}
	
	public void setLocationServiceFeeOnTipEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("location_service_fee_on_tip_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public boolean getLocationCashDiscountEnabled()
	{
		// Default false. The cash discount type and amount are separate keys.
		return preferences.getBoolean("location_cash_discount_enabled", false);
	}
	
	public void setLocationCashDiscountEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("location_cash_discount_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public String getLocationCashDiscountType()
	{
		// Default "P", the same default as the service fee type but on its own key.
		return preferences.getString("location_cash_discount_type", "P");
	}
	
	public void setLocationCashDiscountType(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("location_cash_discount_type", value);
		editor.commit();
	}
	
	public float getLocationCashDiscount()
	{
		// Default 0.0f when unset.
		return preferences.getFloat("location_cash_discount", 0);
	}
	
	public void setLocationCashDiscount(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("location_cash_discount", Float.parseFloat(value));
		editor.commit();
	}
	
	public boolean getLocationPricingMarkupEnabled()
	{
		// Default false.
		return preferences.getBoolean("location_pricing_markup_enabled", false);
	}
	
	public void setLocationPricingMarkupEnabled(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("location_pricing_markup_enabled", (value.equals("Y") ? true : false));
		editor.commit();
	}
	
	public float getLocationPricingMarkup()
	{
		// Default 0.0f; stored exactly as parsed.
		return preferences.getFloat("location_pricing_markup", 0);
	}
	
	public void setLocationPricingMarkup(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("location_pricing_markup", Float.parseFloat(value));
		editor.commit();
	}

	// EMPLOYEE 
	
	public String getEmpPIN()
	{
		// Default "". The PIN is kept as a string, so leading zeros such as "0042" are kept.
		return preferences.getString("emp_pin", "");
	}
	
	public void setEmpPIN(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("emp_pin", value);
		editor.commit();
	}
	
	public String getEmpID()
	{
		// Employee ID, default "-1" like the other IDs.
		return preferences.getString("emp_id", "-1");
	}
	
	public void setEmpID(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("emp_id", value);
		editor.commit();
	}
	
	public String getEmpFirstName()
	{
		// Default ""; first and last names are separate keys.
		return preferences.getString("emp_firstname", "");
	}
	
	public void setEmpFirstName(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("emp_firstname", value);
		editor.commit();
	}
	
	public String getEmpLastName()
	{
		return preferences.getString("emp_lastname", "");
	}
	
	public void setEmpLastName(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("emp_lastname", value);
		editor.commit();
	}
	
	public String getEmpType()
	{
		// Default "U", stored and returned as given.
		return preferences.getString("emp_type", "U");
	}
	
	public void setEmpType(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("emp_type", value);
		editor.commit();
	}
	
	public String getEmpRole()
	{
		// Default "S", stored and returned as given.
		return preferences.getString("emp_role", "S");
	}
	
	public void setEmpRole(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("emp_role", value);
		editor.commit();
	}
	
	public String getEmpToken()
	{
		// Default ""; cleared by clearSession like the owner token.
		return preferences.getString("emp_token", "");
	}
	
	public void setEmpToken(String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("emp_token", value);
		editor.commit();
	}

	// OTHER
	
	public void clearSession()
	{
		// The four reseller values have to be read before clear(); afterwards their getters would
		// return only defaults. If a key was never set, its default (for example "-1" for the ID)
		// is read here and written back, so after clearSession that key exists in the store
		// holding the default.
		String rID = this.getResellerID();
		String rName = this.getResellerName();
		String rPrimaryColor = this.getResellerPrimaryColor();
		String rImage = this.getResellerImage();
		// clear() empties every key in the default preference file, including keys written outside
		// this class. commit() performs that write synchronously before the values are restored.
		preferences.edit().clear().commit();
		
		// Restoring runs as four separate commits, each a synchronous write. Between the clear and
		// these writes the reseller keys are absent, so a read from another thread in that gap
		// gets the defaults.
		this.setResellerID(rID);
		this.setResellerName(rName);
		this.setResellerPrimaryColor(rPrimaryColor);
		this.setResellerImage(rImage);
	}
}
