package com.app.tca.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.tca.models.PrinterSettings;
import com.google.gson.Gson;

/**
 * Stores the Star printers in a preferences file of their own, one JSON entry per slot: slot 0
 * holds the receipt printer ("R") and slot 1 the kitchen printer ("K"). The printers belong to the
 * device, so MyPreference.clearSession on logout leaves them in place.
 */
public class PrinterSettingManager {
    private static final String PREFERENCES_NAME = "printer_settings";
    private static final String SLOT_KEY = "printer_";
    private SharedPreferences preferences;

    public PrinterSettingManager(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Replaces whatever the slot held.
     */
    public void storePrinterSettings(int index, PrinterSettings settings) {
        preferences.edit().putString(SLOT_KEY + index, new Gson().toJson(settings)).commit();
    }

    /**
     * Returns null when nothing is stored in the slot.
     */
    public PrinterSettings getPrinterSettings(int index) {
        String json = preferences.getString(SLOT_KEY + index, null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, PrinterSettings.class);
    }

    /**
     * Returns the stored printer of the given type ("R" or "K"), or null when there is none.
     */
    public PrinterSettings getSinglePrinterSettings(String type) {
        for (String key : preferences.getAll().keySet()) {
            PrinterSettings settings = new Gson().fromJson(preferences.getString(key, null), PrinterSettings.class);
            if (type.equals(settings.getPrinterType())) {
                return settings;
            }
        }
        return null;
    }

    public void removePrinter(String type) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            PrinterSettings settings = new Gson().fromJson(preferences.getString(key, null), PrinterSettings.class);
            if (type.equals(settings.getPrinterType())) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    public static void removePrinters(Context context) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
