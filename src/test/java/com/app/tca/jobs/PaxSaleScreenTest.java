/*
 * Sale-screen tests run with the device reported as a PAX E700 and signed in as market.owner. They
 * use the SaleScreenTest helpers for sign-in, taps, tabs, keyed amounts, OK dialogs, printer
 * output and backend payments. One test prints a ticket and opens the drawer through the btn_down1
 * popup, with the results read from a printer output file. One redeems day passes by account
 * number, by last-name search and by scan. One records a gift-card sale. Assertions read both the
 * screens and the backend's stored passes and payments.
 */
package com.app.tca.jobs;

import static com.app.tca.jobs.SaleScreenTest.cashKeys;
import static com.app.tca.jobs.SaleScreenTest.okDialog;
import static com.app.tca.jobs.SaleScreenTest.payments;
import static com.app.tca.jobs.SaleScreenTest.printed;
import static com.app.tca.jobs.SaleScreenTest.saleScreen;
import static com.app.tca.jobs.SaleScreenTest.tab;
import static com.app.tca.jobs.SaleScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.MainActivity;
import com.app.tca.activities.ReceiptActivity;
import com.app.tca.activities.SummaryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The sale screen on a PAX E700 terminal (market.owner, gateway P). */
@RunWith(RobolectricTestRunner.class)
public class PaxSaleScreenTest {
    /**
     * Runs before each test: it resets the backend and sets the device identity that the app's PAX
     * checks read.
     */
    @Before
    public void seed() {
        Backend.reset();
        // Robolectric restores ShadowBuild values between tests, so the manufacturer and model are
        // set again before every test.
        ShadowBuild.setManufacturer("PAX");
        ShadowBuild.setModel("E700");
    }

    /** On PAX: the ticket goes to the terminal's printer, and the drawer opens. */
    @Test
    public void printATicketAndOpenTheCashDrawer() {
        Host host = saleScreen("market.owner", "market1234");
        // The printer output path comes from the pax.printer.out system property, defaulting to
        // target/pax-printer.txt.
        File out = new File(System.getProperty("pax.printer.out", "target/pax-printer.txt"));
        // The file's current length is passed to printed as a starting point, so only output
        // written by this test is searched.
        long before = out.length();
        host.keyIn("1000");
        host.popup(R.id.btn_down1, R.id.action_print);
        host.waitUntil(() -> printed(out, before).contains("---- print "), 20000, "the ticket printed");
        assertTrue(printed(out, before).contains("#"));

        // A second mark, taken after the ticket, keeps the drawer check from matching the ticket's
        // output.
        long printedAlready = out.length();
        host.popup(R.id.btn_down1, R.id.action_drawer);
        host.waitUntil(() -> printed(out, printedAlready).contains("---- cash drawer opened"), 20000, "the drawer opened");
    }

    @Test
    public void passesByNumberByLastNameAndByScan() throws Exception {
        Host host = saleScreen("market.owner", "market1234");
        // Passes are sold from the salepad, which the options menu opens.
        host.option(R.id.action_salepad);

        tap(host.row(R.id.itemRecyclerView, "KSF"), host);
        Dialog pass = host.dialog();
        // With account entry chosen but the field empty, Continue only shows a toast and no
        // request is made.
        tap(pass.findViewById(R.id.btn_acct), host);
        tap(pass.findViewById(R.id.btn_continue), host);
        assertEquals("Please enter valid RSAI Acct #.", ShadowToast.getTextOfLatestToast());
        ((EditText) pass.findViewById(R.id.acct_text)).setText("100200999");
        tap(pass.findViewById(R.id.btn_continue), host);
        // The answer appears in a new dialog over the pass dialog; the wait skips the one whose
        // text starts with "Verifying".
        host.waitUntil(() -> host.dialog() != pass && host.dialogText() != null && !host.dialogText().startsWith("Verifying"), 20000, "the answer");
        okDialog(host, "Pass not found.");
        ((EditText) pass.findViewById(R.id.acct_text)).setText("100200300");
        tap(pass.findViewById(R.id.btn_continue), host);
        // A redeemed pass closes its dialog.
        host.waitUntil(() -> !pass.isShowing(), 20000, "the pass redeemed");
        okDialog(host, "Pass redeemed sucessfully.");

        tap(host.row(R.id.itemRecyclerView, "KSF"), host);
        Dialog search = host.dialog();
        tap(search.findViewById(R.id.btn_search), host);
        ((EditText) search.findViewById(R.id.search_text)).setText("Park");
        tap(search.findViewById(R.id.btnContinueSearch), host);
        // The search dialog is on top again once its results have loaded.
        host.waitUntil(() -> host.dialog() == search, 20000, "the passes found");
        assertEquals("1 results found.", ((android.widget.TextView) search.findViewById(R.id.resultCount)).getText().toString());
        tap(host.row(R.id.rsaiList, "Park, Lee").findViewById(R.id.btnUser), host);
        host.waitUntil(() -> !search.isShowing(), 20000, "the pass redeemed");
        okDialog(host, "Pass redeemed sucessfully.");

        tap(host.row(R.id.itemRecyclerView, "KSF"), host);
        Dialog scan = host.dialog();
        tap(scan.findViewById(R.id.btn_scan), host);
        // The scanner is recognised only by its activity's name, CaptureActivity.
        host.waitUntil(() -> "CaptureActivity".equals(host.topName()), 20000, "the scanner");
        // The test finishes the scanner itself with RESULT_OK and a SCAN_RESULT extra.
        host.finishTop(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "RS100200300"));
        host.top(MainActivity.class);
        assertEquals("Scanned: RS100200300", ShadowToast.getTextOfLatestToast());
        // The scanned text, "RS" prefix included, goes into the account field unchanged.
        assertEquals("RS100200300", ((EditText) scan.findViewById(R.id.acct_text)).getText().toString());
        tap(scan.findViewById(R.id.btn_continue), host);
        host.waitUntil(() -> !scan.isShowing(), 20000, "the pass redeemed");
        okDialog(host, "Pass redeemed sucessfully.");

        // After the three redemptions, the two passes' remaining uses depend on the uses each one
        // starts with in the backend's seed.
        JSONObject passes = Backend.state().getJSONObject("passes");
        assertEquals(3, passes.getJSONObject("1").getInt("uses_left"));
        assertEquals(0, passes.getJSONObject("2").getInt("uses_left"));
        JSONArray paid = payments();
        // Each redemption records its own payment, checkout type "O" with a "Day Pass" product.
        assertEquals(3, paid.length());
        for (int i = 0; i < 3; i++) {
            assertEquals("O", paid.getJSONObject(i).getString("checkout_type"));
            assertEquals("Day Pass", paid.getJSONObject(i).getJSONArray("products").getJSONObject(0).getString("product_name"));
        }
    }

    /** A gift card, recorded through makepaymentpax. */
    @Test
    public void aGiftCardSale() throws Exception {
        Host host = saleScreen("market.owner", "market1234");
        // Tab "G" switches the screen to gift-card charges.
        tab(host, "G");
        host.keyIn("1500");
        host.click(R.id.btn_checkout);
        assertEquals("GIFT CHARGE", MainActivity.heading.getText().toString());
        // The amount keyed here becomes the recorded total: "1598" gives 15.98, not the 15.00
        // keyed first.
        cashKeys(host, "1598");
        host.click(R.id.btn_ccheckout);
        host.top(SummaryActivity.class);
        host.click(R.id.btn_confirm);
        host.top(ReceiptActivity.class);
        JSONArray paid = payments();
        assertEquals(1, paid.length());
        assertEquals("G", paid.getJSONObject(0).getString("checkout_type"));
        // "P" is this merchant's gateway.
        assertEquals("P", paid.getJSONObject(0).getString("gateway"));
        assertEquals(15.98, paid.getJSONObject(0).getDouble("total"), 0.001);
    }
}
