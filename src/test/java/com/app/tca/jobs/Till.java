package com.app.tca.jobs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.MainActivity;
import com.app.tca.activities.ReaderSettingsActivity;
import com.app.tca.activities.ReceiptActivity;
import com.app.tca.activities.SettingsActivity;
import com.app.tca.services.DeviceService;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Iterator;

/** What the merchant does at the till on the way to a payment, shared by the payment jobs' tests. */
final class Till {
    private Till() {
    }

    /** The app runs on a PAX terminal of this model. */
    static void paxTerminal(String model) {
        ShadowBuild.setManufacturer("PAX");
        ShadowBuild.setModel(model);
    }

    /**
     * Pairs the card reader on the Readers screen, as the merchant does: Add, Bluetooth (gateway W
     * first asks for the kind of reader), the reader found; back on the sale screen.
     */
    static void pairReader(Host h, boolean askKind) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        h.menu(R.id.drawerReaders);
        h.top(ReaderSettingsActivity.class);
        h.option(R.id.action_add);
        if (askKind) {
            h.choose("Bluetooth");
        }
        h.waitUntil(() -> h.dialogText() != null && h.dialogText().contains("WISEPAD"), 10000, "the reader found");
        h.choose("WISEPAD-0119");
        h.waitUntil(() -> DeviceService.connectedDevice == 1 && !DeviceService.readerList.isEmpty(), 10000, "the reader connected");
        h.back();
        h.top(MainActivity.class);
    }

    /** Turns a switch of a settings screen (Settings, then row) and leaves it, which saves it. */
    static void turn(Host h, int row, int toggle) {
        h.menu(R.id.drawerSettings);
        h.top(SettingsActivity.class);
        h.click(row);
        h.waitUntil(() -> !(h.top() instanceof SettingsActivity) && h.top().findViewById(toggle) != null
                && h.view(toggle).isShown(), 10000, "the settings screen");
        h.tap(toggle);
        h.back();
        h.top(SettingsActivity.class);
        h.back();
        h.top(MainActivity.class);
    }

    /** On a PAX terminal the receipt screen prints the merchant copy first: waits till it is printed. */
    static void merchantCopyPrinted(Host h) {
        h.top(ReceiptActivity.class);
        h.waitUntil(() -> !String.valueOf(h.dialogText()).contains("Printing Merchant Receipt"), 20000, "the merchant copy printed");
    }

    /** Keys an amount on the sale screen's keypad ("1250" is $12.50), on tender tab tab, and checks out. */
    static void ringUp(Host h, String cents, int tab) {
        h.top(MainActivity.class);
        ((TabLayout) h.view(R.id.tabs)).getTabAt(tab).select();
        h.keyIn(cents);
        h.click(R.id.btn_checkout);
        h.waitUntil(() -> !(h.top() instanceof MainActivity), 10000, "the screen after checkout");
    }

    /** The payment the backend recorded last. */
    static JSONObject lastPayment() {
        JSONObject payments = Backend.state().optJSONObject("payments");
        assertNotNull("no payment recorded", payments);
        JSONObject last = null;
        for (Iterator<String> it = payments.keys(); it.hasNext(); ) {
            JSONObject p = payments.optJSONObject(it.next());
            if (last == null || p.optInt("payment_id") > last.optInt("payment_id")) {
                last = p;
            }
        }
        assertNotNull("no payment recorded", last);
        return last;
    }

    /** A card's expiry (MM/YY), December four years on: never expired, whenever the tests run. */
    static String expiry() {
        return String.format("12/%02d", (java.time.LocalDate.now().getYear() + 4) % 100);
    }

    /** How many payments the backend holds. */
    static int payments() {
        JSONObject payments = Backend.state().optJSONObject("payments");
        return payments == null ? 0 : payments.length();
    }
}
