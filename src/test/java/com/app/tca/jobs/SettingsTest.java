/*
 * Drives the merchant's settings screens end to end under Robolectric, as cafe.owner. Each test
 * opens one row of the settings menu and waits for the screen body to show. It then changes
 * toggles, text fields or spinners and leaves with back, which is when the screen saves. Right
 * after that it reads the settings object the backend holds for the user. Most tests then reopen
 * the screen to see the stored values shown again, and log out and in to see them reach the
 * MyPreference store. Some tests change a setting through SaleScreenTest.setting while a screen is
 * open, to check that leaving it unchanged writes nothing over that value.
 */
package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.ConfigurationSettingsActivity;
import com.app.tca.activities.ConfigureReceiptActivity;
import com.app.tca.activities.MainActivity;
import com.app.tca.activities.ReceiptSettingsActivity;
import com.app.tca.activities.SecuritySettingsActivity;
import com.app.tca.activities.SetPinActivity;
import com.app.tca.activities.SettingsActivity;
import com.app.tca.activities.SignatureSettingsActivity;
import com.app.tca.activities.TaxSettingsActivity;
import com.app.tca.activities.TipSettingsActivity;
import com.app.tca.helpers.MyPreference;
import com.suke.widget.SwitchButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The merchant's settings screens, reached from the side menu: each loads from and saves to the backend. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit runs this before every test method, so each test starts right after Backend.reset,
     * whatever order the tests run in.
     */
    @Before
    public void seed() {
        Backend.reset();
    }

    /** Signs in as the cafe owner and opens one row of the settings menu. */
    private static Host open(int row) {
        // Signs in afresh on every call, so each test calls open once and then moves between
        // screens with click, back and menu.
        Host host = Host.signIn("cafe.owner", "cafe1234");
        host.menu(R.id.drawerSettings);
        // The settings menu is confirmed as the top screen before the row is clicked, so the click
        // lands on the menu and not on the screen the login left showing.
        host.top(SettingsActivity.class);
        host.click(row);
        return host;
    }

    /** Waits until the screen has loaded its settings from the backend and shows them. */
    private static void loaded(Host host) {
        // A visible body is the sign that loading has finished; the last argument names what was
        // awaited, should the wait run out.
        host.waitUntil(() -> host.view(R.id.body).getVisibility() == View.VISIBLE, 20000, "the settings to load");
    }

    private static boolean on(Host host, int toggle) {
        // The cast holds only for ids of SwitchButton views; any other view makes this throw
        // ClassCastException.
        return ((SwitchButton) host.view(toggle)).isChecked();
    }

    private static JSONObject saved() {
        // optJSONObject gives null when the user record has no settings object, and the tests'
        // chained optString calls would then fail with a NullPointerException.
        return Backend.user("cafe.owner").optJSONObject("settings");
    }

    private static MyPreference pref() {
        // Builds a new MyPreference on every call, so each read sees the stored values as they are
        // at that moment, for example just after a relogin.
        return new MyPreference(RuntimeEnvironment.getApplication());
    }

    private static void pick(Host host, int spinner, int position) {
        host.pick((Spinner) host.view(spinner), position);
    }

    /** Logs out from the side menu and in again. */
    private static void relogin(Host host) {
        // Back first leaves the settings screen so the side menu can be reached; after logIn,
        // pref() shows what that login loaded into the preferences.
        host.back();
        host.menu(R.id.drawerLogout);
        host.logIn("cafe.owner", "cafe1234");
    }

    @Test
    public void tips() {
        Host host = open(R.id.btn_tips);
        host.top(TipSettingsActivity.class);
        loaded(host);
        // Tip-on-signature starts off for this user, so one tap turns it on, which is later saved
        // as "Y".
        assertFalse(on(host, R.id.tipSignToggle));
        host.tap(R.id.tipSignToggle);
        // Each tip field is reached by clicking its layout before typing, as a user would.
        host.click(R.id.tipValueLayout1);
        host.type(R.id.tipValue1, "12.5");
        host.click(R.id.tipValueLayout3);
        // "1..5" is not a number: the field shows "0.0" in its place, and that is also what gets
        // saved for user_custom_tip3.
        host.type(R.id.tipValue3, "1..5");
        assertEquals("0.0", host.text(R.id.tipValue3));
        host.back();
        host.top(SettingsActivity.class);
        // The backend is checked only once SettingsActivity is back on top, as leaving the tip
        // screen is what sent the save.
        assertEquals("Y", saved().optString("user_tip_on_sign_enabled"));
        assertEquals("12.5", saved().optString("user_custom_tip1"));
        assertEquals("0.0", saved().optString("user_custom_tip3"));

        // Reopening loads from the backend again: the sign toggle comes back on and the first tip
        // shows the 12.5 typed before.
        host.click(R.id.btn_tips);
        host.top(TipSettingsActivity.class);
        loaded(host);
        assertTrue(on(host, R.id.tipSignToggle));
        assertEquals("12.5", host.text(R.id.tipValue1));
        // Turning tips off hides the whole settingContainer, and "N" is saved for
        // user_tip_enabled.
        host.tap(R.id.tipToggle);
        assertEquals(View.GONE, host.view(R.id.settingContainer).getVisibility());
        host.back();
        host.top(SettingsActivity.class);
        assertEquals("N", saved().optString("user_tip_enabled"));

        relogin(host);
        // After the relogin the preference store holds tips off, yet the screen still shows the
        // first tip value, so turning tips off keeps the custom amounts.
        assertFalse(pref().getTipEnabled());
        host.menu(R.id.drawerSettings);
        host.click(R.id.btn_tips);
        host.top(TipSettingsActivity.class);
        loaded(host);
        assertFalse(on(host, R.id.tipToggle));
        assertEquals("12.5", host.text(R.id.tipValue1));
    }

    @Test
    public void signature() {
        Host host = open(R.id.btn_signature);
        host.top(SignatureSettingsActivity.class);
        loaded(host);
        // Three changes are made in one visit: threshold on, amount 40 and spinner position 1,
        // saved as "Y", "40.0" and "V".
        host.tap(R.id.threshold_toggle);
        host.click(R.id.thresholdAmountLayout);
        host.type(R.id.threshold_amount, "40");
        pick(host, R.id.signatureScreenSpinner, 1);
        host.back();
        host.top(SettingsActivity.class);
        assertEquals("Y", saved().optString("user_sign_threshold_enabled"));
        assertEquals("40.0", saved().optString("user_sign_threshold_value"));
        assertEquals("V", saved().optString("user_sign_window"));

        host.click(R.id.btn_signature);
        host.top(SignatureSettingsActivity.class);
        loaded(host);
        assertTrue(on(host, R.id.threshold_toggle));
        // The reloaded amount is shown with two decimals, "40.00", while the backend holds "40.0".
        assertEquals("40.00", host.text(R.id.threshold_amount));
        assertEquals(1, ((Spinner) host.view(R.id.signatureScreenSpinner)).getSelectedItemPosition());
        host.click(R.id.thresholdAmountLayout);
        // Clearing the amount saves "0.0" rather than an empty value; the signature toggle then
        // hides settingContainer.
        host.type(R.id.threshold_amount, "");
        host.tap(R.id.signature_toggle);
        assertEquals(View.GONE, host.view(R.id.settingContainer).getVisibility());
        host.back();
        host.top(SettingsActivity.class);
        assertEquals("N", saved().optString("user_sign_enabled"));
        assertEquals("0.0", saved().optString("user_sign_threshold_value"));

        relogin(host);
        assertFalse(pref().getSignEnabled());
        // The window choice "V" survives in the preferences even though signature is now off.
        assertEquals("V", pref().getSignWindow());
    }

    @Test
    public void receiptOptions() {
        Host host = open(R.id.btn_receipts);
        host.top(ReceiptSettingsActivity.class);
        loaded(host);
        // For this user the print receipt section is hidden as soon as the screen loads.
        assertEquals(View.GONE, host.view(R.id.printReceiptContainer).getVisibility());
        // Text and product receipts start on, since one tap each saves "N"; email is not touched
        // and stays "Y".
        host.tap(R.id.textReceiptToggle);
        host.tap(R.id.productReceiptToggle);
        host.back();
        host.top(SettingsActivity.class);
        assertEquals("N", saved().optString("user_text_receipt_enabled"));
        assertEquals("N", saved().optString("user_product_receipt_enabled"));
        assertEquals("Y", saved().optString("user_email_receipt_enabled"));

        host.click(R.id.btn_receipts);
        host.top(ReceiptSettingsActivity.class);
        loaded(host);
        assertFalse(on(host, R.id.textReceiptToggle));
        assertTrue(on(host, R.id.emailReceiptToggle));
        // Turning customer receipts off hides customerReceiptContainer, and "N" is saved for
        // user_customer_receipt_enabled.
        host.tap(R.id.customertReceiptToggle);
        assertEquals(View.GONE, host.view(R.id.customerReceiptContainer).getVisibility());
        host.back();
        host.top(SettingsActivity.class);
        assertEquals("N", saved().optString("user_customer_receipt_enabled"));

        relogin(host);
        // Both switches turned off on this screen during the test reach the preferences at the
        // next login.
        assertFalse(pref().getCustomerReceiptEnabled());
        assertFalse(pref().getProductReceiptEnabled());
    }

    @Test
    public void receiptHeaderAndFooter() {
        Host host = open(R.id.btn_receipts);
        host.top(ReceiptSettingsActivity.class);
        loaded(host);
        // ConfigureReceiptActivity loads its own data, so loaded is called again for it before its
        // fields are read.
        host.click(R.id.configureReceipt);
        host.top(ConfigureReceiptActivity.class);
        loaded(host);
        // These are the seeded header and footer lines the backend holds for this user.
        assertEquals("Corner Cafe", host.text(R.id.receipt_header_1));
        assertEquals("1 Main Street", host.text(R.id.receipt_header_2));
        assertEquals("Thank you!", host.text(R.id.receipt_footer_1));
        host.type(R.id.receipt_header_2, "");
        host.type(R.id.receipt_header_3, "Open 7 to 7");
        host.type(R.id.receipt_footer_2, "See you soon");
        // Leaving saves every line; footer 1, never edited, still holds its stored "Thank you!".
        host.back();
        host.top(ReceiptSettingsActivity.class);
        JSONObject s = saved();
        assertEquals("", s.optString("user_receipt_header2"));
        assertEquals("Open 7 to 7", s.optString("user_receipt_header3"));
        assertEquals("See you soon", s.optString("user_receipt_footer2"));
        assertEquals("Thank you!", s.optString("user_receipt_footer1"));

        host.click(R.id.configureReceipt);
        host.top(ConfigureReceiptActivity.class);
        loaded(host);
        assertEquals("Open 7 to 7", host.text(R.id.receipt_header_3));
        host.back();
        host.top(ReceiptSettingsActivity.class);
        // Lines changed elsewhere are not overwritten by the stored ones after a fetch that failed.
        SaleScreenTest.setting(host, "updatereceiptformat", "header3", "Open 8 to 8");
        Backend.fail("fetchusersettings", false);
        host.click(R.id.configureReceipt);
        host.top(ConfigureReceiptActivity.class);
        loaded(host);
        // The screen shows "Open 7 to 7", the line it last stored, and leaving without a change
        // keeps the "Open 8 to 8" set meanwhile in the backend.
        assertEquals("Open 7 to 7", host.text(R.id.receipt_header_3));
        host.back();
        host.top(ReceiptSettingsActivity.class);
        assertEquals("Open 8 to 8", saved().optString("user_receipt_header3"));
        host.back();
        host.top(SettingsActivity.class);
        relogin(host);
        // Footer lines are read from the preferences by their number as a string.
        assertEquals("See you soon", pref().getReceiptFooter("2"));
    }

    @Test
    public void configuration() {
        Host host = open(R.id.btn_configuration);
        host.top(ConfigurationSettingsActivity.class);
        loaded(host);
        host.tap(R.id.disclosureToggle);
        host.tap(R.id.summaryToggle);
        // The Wi-Fi switch's start value is not fixed here, so it is read first; the check is that
        // one tap flips it in the preferences, not in the backend settings.
        boolean wifi = pref().getWifiEnabled();
        host.tap(R.id.wifiToggle);
        // Spinner position 1 saves "I" as the default homepage; position 0, picked on the next
        // visit, saves "S".
        pick(host, R.id.defaultPageSpinner, 1);
        host.back();
        host.top(SettingsActivity.class);
        JSONObject s = saved();
        assertEquals("Y", s.optString("user_disclosure_enabled"));
        assertEquals("N", s.optString("user_summary_enabled"));
        assertEquals("I", s.optString("user_default_homepage"));
        assertEquals(!wifi, pref().getWifiEnabled());

        host.click(R.id.btn_configuration);
        host.top(ConfigurationSettingsActivity.class);
        loaded(host);
        // Reopening shows the saved states: disclosure on, summary off and the spinner at position
        // 1.
        assertTrue(on(host, R.id.disclosureToggle));
        assertFalse(on(host, R.id.summaryToggle));
        assertEquals(1, ((Spinner) host.view(R.id.defaultPageSpinner)).getSelectedItemPosition());
        pick(host, R.id.defaultPageSpinner, 0);
        host.tap(R.id.inventoryToggle);
        host.back();
        host.top(SettingsActivity.class);
        assertEquals("S", saved().optString("user_default_homepage"));
        assertEquals("N", saved().optString("user_inventory_enabled"));
        // Leaving without a change saves nothing over a setting changed elsewhere meanwhile.
        host.click(R.id.btn_configuration);
        host.top(ConfigurationSettingsActivity.class);
        loaded(host);
        // The summary is set to "Y" after the screen loaded it as off, so the screen still holds
        // the old value when it is left.
        SaleScreenTest.setting(host, "updateconfigsetting", "summary_enable", "Y");
        host.back();
        host.top(SettingsActivity.class);
        assertEquals("Y", saved().optString("user_summary_enabled"));

        relogin(host);
        // After the relogin the preferences hold disclosure on and merchant inventory off, both
        // set on this screen earlier.
        assertTrue(pref().getDisclosureEnabled());
        assertFalse(pref().getMerchantInventory());
    }

    @Test
    public void pinLock() {
        Host host = open(R.id.btn_security);
        host.top(SecuritySettingsActivity.class);
        loaded(host);
        // The PIN lock starts off for this user, so one tap turns it on and "Y" is saved.
        assertFalse(on(host, R.id.pinToggle));
        host.tap(R.id.pinToggle);
        host.back();
        host.top(SettingsActivity.class);
        assertEquals("Y", saved().optString("user_pin_enabled"));

        // At the next login the lock asks for a PIN: this user has none yet, so one is made.
        host.back();
        host.menu(R.id.drawerLogout);
        host.logIn("cafe.owner", "cafe1234");
        // The PIN screen appears at login; keying the same four digits twice enters and confirms
        // it, then the sale screen opens.
        host.top(SetPinActivity.class);
        host.keyIn("2468");
        host.keyIn("2468");
        host.top(MainActivity.class);

        host.menu(R.id.drawerSettings);
        host.click(R.id.btn_security);
        host.top(SecuritySettingsActivity.class);
        loaded(host);
        assertTrue(on(host, R.id.pinToggle));
        // Turning the lock off saves "N", and the relogin that follows reaches MainActivity with
        // no PIN screen.
        host.tap(R.id.pinToggle);
        host.back();
        host.top(SettingsActivity.class);
        assertEquals("N", saved().optString("user_pin_enabled"));
        relogin(host);
        host.top(MainActivity.class);
    }

    @Test
    public void changePassword() {
        Host host = open(R.id.btn_security);
        host.top(SecuritySettingsActivity.class);
        loaded(host);
        // With only a new password typed, the old-password field gets an inline error on save.
        host.type(R.id.enterNewPassword, "cafe5678");
        host.click(R.id.btn_save);
        assertEquals("Please enter old password.", String.valueOf(((EditText) host.view(R.id.enterOldPassword)).getError()));
        // A wrong old password is refused by the backend in a dialog, which OK dismisses before
        // the next try.
        host.type(R.id.enterOldPassword, "cafe9999");
        host.click(R.id.btn_save);
        host.waitUntil(() -> String.valueOf(host.dialogText()).contains("The old password is not correct."), 20000, "the refusal");
        host.choose("OK");
        host.type(R.id.enterOldPassword, "cafe1234");
        host.click(R.id.btn_save);
        host.waitUntil(() -> String.valueOf(host.dialogText()).contains("Password changed successfully."), 20000, "the change");
        host.choose("OK");
        // After a successful change the old-password field is cleared.
        assertEquals("", host.text(R.id.enterOldPassword));

        // Two backs leave the security and settings screens to reach the side menu; the login that
        // follows uses the new password.
        host.back();
        host.back();
        host.menu(R.id.drawerLogout);
        host.logIn("cafe.owner", "cafe5678");
        host.top(MainActivity.class);
    }

    @Test
    public void resetPin() {
        Host host = open(R.id.btn_security);
        host.top(SecuritySettingsActivity.class);
        loaded(host);
        host.click(R.id.resetPinToggle);
        host.top(SetPinActivity.class);
        // After the first entry the label asks for confirmation.
        host.keyIn("1357");
        assertEquals("Confirm your PIN", host.text(R.id.pin_label));
        host.keyIn("1375");
        // A confirmation that differs from the first entry shows a mismatch dialog.
        host.waitUntil(() -> String.valueOf(host.dialogText()).contains("PIN does not match. Try again !!"), 5000, "the mismatch");
        host.choose("OK");
        // After the mismatch one more entry is enough: it is compared with the first PIN, still
        // held, and a match returns to the security screen.
        host.keyIn("1357");
        host.top(SecuritySettingsActivity.class);
        // The new PIN is stored both in the backend user record and in the preferences.
        assertEquals("1357", Backend.user("cafe.owner").optString("user_pin"));
        assertEquals("1357", pref().getUserPin());
    }

    @Test
    public void taxes() {
        Host host = open(R.id.btn_tax);
        host.top(TaxSettingsActivity.class);
        loaded(host);
        RecyclerView rows = (RecyclerView) host.view(R.id.tax_recycler_view);
        // The user is seeded with one tax row, labelled State.
        host.waitUntil(() -> rows.getChildCount() == 1, 5000, "the stored tax row");
        assertEquals("State", ((EditText) rows.getChildAt(0).findViewById(R.id.taxLabelTextBox)).getText().toString());
        // Add appends an empty second row; the reference to it is kept so its fields can be
        // filled.
        host.click(R.id.addTaxBtn);
        host.waitUntil(() -> rows.getChildCount() == 2, 5000, "a new tax row");
        View row = rows.getChildAt(1);
        row.findViewById(R.id.taxLabelLayout).performClick();
        ((EditText) row.findViewById(R.id.taxLabelTextBox)).setText("City");
        // Back with a label but no value is refused with a dialog, and the screen stays open.
        host.back();
        host.waitUntil(() -> String.valueOf(host.dialogText()).contains("Please fill up all tax label and values."), 5000, "the refusal");
        host.choose("OK");
        host.top(TaxSettingsActivity.class);
        row.findViewById(R.id.taxValueLayout).performClick();
        ((EditText) row.findViewById(R.id.taxValueTextBox)).setText("1.25");
        // With both fields filled, back saves the rows in list order: State 6.5, then City 1.25.
        host.back();
        host.top(SettingsActivity.class);
        JSONArray taxes = saved().optJSONArray("user_tax");
        assertEquals(2, taxes.length());
        assertEquals("State 6.5 City 1.25", taxes.optJSONObject(0).optString("tax_name") + " " + taxes.optJSONObject(0).optString("tax_value")
                + " " + taxes.optJSONObject(1).optString("tax_name") + " " + taxes.optJSONObject(1).optString("tax_value"));
        // The preferences hold the rates as a map keyed by tax name.
        assertEquals("1.25", pref().getTax().get("City"));
        // Leaving without a change keeps a rate changed elsewhere meanwhile.
        String rates = "{\"tax\":[{\"tax_name\":\"State\",\"tax_value\":\"7\"},{\"tax_name\":\"City\",\"tax_value\":\"1.25\"}]}";
        host.click(R.id.btn_tax);
        host.top(TaxSettingsActivity.class);
        loaded(host);
        RecyclerView unchanged = (RecyclerView) host.view(R.id.tax_recycler_view);
        host.waitUntil(() -> unchanged.getChildCount() == 2, 5000, "both tax rows");
        // The rate is changed only after both rows are shown, so the screen holds the older 6.5
        // when it is left.
        SaleScreenTest.setting(host, "updatetaxsetting", "user_tax", rates);
        host.back();
        host.top(SettingsActivity.class);
        assertEquals("7", saved().optJSONArray("user_tax").optJSONObject(0).optString("tax_value"));

        host.click(R.id.btn_tax);
        host.top(TaxSettingsActivity.class);
        loaded(host);
        RecyclerView again = (RecyclerView) host.view(R.id.tax_recycler_view);
        host.waitUntil(() -> again.getChildCount() == 2, 5000, "both tax rows");
        // Turning taxes off saves "N"; after the relogin the preferences hold taxes off but keep
        // both rates.
        host.tap(R.id.taxToggle);
        host.back();
        host.top(SettingsActivity.class);
        assertEquals("N", saved().optString("user_tax_enabled"));
        relogin(host);
        assertFalse(pref().getTaxEnabled());
        assertEquals(2, pref().getTax().size());

        // Deleting a row is a change that is saved.
        SaleScreenTest.setting(host, "updatetaxsetting", "tax_enable", "Y", "user_tax", rates);
        // The setting call above turned taxes on again with both rates, so the screen opens with
        // two rows.
        host.menu(R.id.drawerSettings);
        host.top(SettingsActivity.class);
        host.click(R.id.btn_tax);
        host.top(TaxSettingsActivity.class);
        loaded(host);
        RecyclerView rest = (RecyclerView) host.view(R.id.tax_recycler_view);
        host.waitUntil(() -> rest.getChildCount() == 2, 5000, "both tax rows");
        rest.getChildAt(1).findViewById(R.id.btnDelete).performClick();
        host.back();
        host.top(SettingsActivity.class);
        assertEquals(1, saved().optJSONArray("user_tax").length());
    }
}
