/*
 * Checks what happens to PAX sales whose save on the backend fails: they are written to the device
 * database, listed on the unsaved-transactions screen, and then synced by hand, dropped by the
 * background sync once the backend holds them, or deleted. Each test starts from a reset Backend.
 * The tests compare two sides: kept() reads the rows held on the device and payments() reads what
 * the backend recorded. keep() seeds device rows directly, and openUnsaved() reaches the list, so
 * the second test needs no failing sale of its own.
 */
package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.MainActivity;
import com.app.tca.activities.ReaderActivity;
import com.app.tca.activities.SummaryActivity;
import com.app.tca.activities.TransactionsActivity;
import com.app.tca.activities.UnsavedTransactionActivity;
import com.app.tca.helpers.DatabaseHelper;
import com.app.tca.helpers.MyPreference;
import com.app.tca.models.Payment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

/** PAX payments the backend did not record, kept on the device, synced or deleted. */
@RunWith(RobolectricTestRunner.class)
public class UnsavedTest {
    /**
     * Runs before each test, so every test starts with an empty backend and a device that reports
     * itself as a PAX A920.
     */
    @Before
    public void seed() {
        Backend.reset();
        VoidTest.paxDevice("A920");
    }

    /** A cash sale of cents, tendered in full, through the summary to the payment screen. */
    private static void cashSale(Host host, String cents, String tendered) {
        // The amount is keyed before the tab is chosen; the total later asserted for "1200" is
        // $12.78, not $12.00.
        host.keyIn(cents);
        // The "K" tab is the tender that the synced payment later reports as checkout_type "K".
        SaleScreenTest.tab(host, "K");
        host.click(R.id.btn_checkout);
        // The tendered amount covers the total, for example "2000" against $12.78.
        SaleScreenTest.cashKeys(host, tendered);
        host.click(R.id.btn_ccheckout);
        host.top(SummaryActivity.class);
        host.click(R.id.btn_confirm);
        // The sale ends on the reader screen, which is where its save on the backend is attempted.
        host.top(ReaderActivity.class);
    }

    @Test
    public void aSaleTheBackendMissedIsKeptListedAndSyncedByHand() throws Exception {
        Host host = Host.signIn("market.owner", "market1234");
        // With false the makepaymentpax call records nothing, as the zero-payment assertion below
        // shows; contrast true in the next test.
        Backend.fail("makepaymentpax", false);
        cashSale(host, "1200", "2000");
        host.waitUntil(() -> kept().size() == 1, 10000, "the sale kept on the device");
        assertEquals(0, payments().length());

        host.back();
        host.back();
        host.top(MainActivity.class);
        // The pause on the sale screen gives any background sync time to run, so the count that
        // follows shows it left the sale alone.
        host.pause(1000);
        assertEquals("the backend cannot complete in the background what it never got", 1, kept().size());

        // $12.78 is the total the app built from the 1200 keyed cents.
        openUnsaved(host, "$12.78");
        host.clickRow(R.id.paymentContainer, "$12.78");
        // The dialog text runs together the title, the question and the three button labels.
        assertEquals("TCA What do you want to do with this transaction ? Delete Cancel Sync", host.dialogText());
        host.choose("Sync");
        host.waitUntil(() -> kept().isEmpty(), 10000, "the sale synced");
        // After a reset the first payment the backend records has the key "1".
        JSONObject synced = payments().getJSONObject("1");
        assertEquals("K", synced.getString("checkout_type"));
        assertEquals(12.78, synced.getDouble("total"), 0.001);
        host.waitUntil(() -> !host.screenText().contains("$12.78"), 10000, "the list emptied");

        // Sync with an empty list answers with a notice instead of sending anything.
        host.option(R.id.action_sync);
        assertEquals("TCA There are no unsaved transactions. OK", host.dialogText());

        // With no network at all the sale is kept on the device too.
        host.dialog().dismiss();
        host.back();
        host.back();
        host.top(MainActivity.class);
        // The current network is saved here so the finally block can put it back even if the wait
        // fails.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // Setting a null active network makes the app see no connection at all.
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        try {
            // Clears the keypad left over from the first sale before the next amount is keyed.
            host.click(R.id.btn_clear);
            cashSale(host, "500", "600");
            host.waitUntil(() -> kept().size() == 1, 10000, "the sale kept on the device");
        } finally {
            org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(network);
        }
    }

    @Test
    public void theBackgroundSyncCompletesWhatTheBackendGotAndADeleteStaysOnTheDevice() throws Exception {
        Host host = Host.signIn("market.owner", "market1234");
        // Seeds a $20.00 VISA card sale "1001" and a $7.50 cash sale "1002", both kept on the
        // device.
        keep("1001", "C", "20.00", "1111", "VISA");
        keep("1002", "K", "7.50", "", "");
        openUnsaved(host, "$7.50");
        // Searching by the card's digits filters the list down to the card sale.
        host.type(R.id.searchText, "1111");
        host.waitUntil(() -> !host.screenText().contains("$7.50"), 10000, "only the card sale listed");
        assertTrue(host.screenText().contains("$20.00"));

        // Sync all, of the sales listed: the card sale is recorded, but its answer is lost.
        Backend.fail("makepaymentpax", true);
        // Sync all sends only the sales still listed, so only 1001 reaches the backend.
        host.option(R.id.action_sync);
        host.waitUntil(() -> payments().length() == 1, 10000, "the card sale recorded");
        // Both rows are still kept, because the app never saw the lost answer.
        host.pause(500);
        assertEquals(2, kept().size());
        // The backend stores the device's payment id as client_payment_id, and that is how the
        // background sync can recognise the sale.
        assertEquals("1001", payments().getJSONObject("1").getString("client_payment_id"));

        // Back on the sale screen, the background sync finds it on the backend and drops it; the
        // cash sale, which the backend never got, stays.
        host.back();
        host.back();
        host.top(MainActivity.class);
        // The background sync runs once the sale screen is back on top.
        host.waitUntil(() -> kept().size() == 1, 10000, "the recorded sale dropped from the device");
        assertEquals("1002", kept().get(0).getPaymentID());
        assertEquals(1, payments().length());

        openUnsaved(host, "$7.50");
        host.clickRow(R.id.paymentContainer, "$7.50");
        // Delete removes the row from the device only; the backend count stays at 1.
        host.choose("Delete");
        assertTrue(kept().isEmpty());
        host.waitUntil(() -> !host.screenText().contains("$7.50"), 10000, "the list emptied");
        assertEquals(1, payments().length());
    }

    private static void openUnsaved(Host host, String row) {
        host.menu(R.id.drawerTransactions);
        host.top(TransactionsActivity.class);
        host.option(R.id.action_unsaved);
        host.top(UnsavedTransactionActivity.class);
        // The rows load after the screen opens, so the helper waits for the given text rather than
        // asserting it.
        host.waitUntil(() -> host.screenText().contains(row), 10000, "the kept sale listed");
    }

    /** A sale kept on the device as ReaderActivity keeps one whose save failed. */
    private static void keep(String id, String type, String total, String card, String cardType) {
        // Merchant and user ids come from the signed-in user's preferences, so this must run after
        // signIn.
        MyPreference pref = new MyPreference(RuntimeEnvironment.getApplication());
        HashMap<String, String> row = new HashMap<>();
        row.put("payment_id", id);
        row.put("merchant_id", pref.getMerchantID());
        row.put("user_id", pref.getUserId());
        row.put("signature_file", "");
        row.put("tip", "0.0");
        row.put("tax_data", "[]");
        row.put("tax", "0.0");
        row.put("payment_checkout_type", type);
        row.put("payment_mode", "P");
        row.put("nca", "0.0");
        row.put("amount", total);
        row.put("total", total);
        // A blank card number makes a cash row with empty card fields. A card row gets reference
        // and txn id "9" plus the id, so 1001 gives "91001", and batch "1".
        boolean isCard = !card.isEmpty();
        row.put("user_name", isCard ? "TEST CARD" : "");
        row.put("payment_reference", isCard ? "9" + id : "");
        row.put("txn_id", isCard ? "9" + id : "");
        row.put("payment_batchid", isCard ? "1" : "");
        row.put("card_number", card);
        row.put("card_type", cardType);
        row.put("payment_method", isCard ? "Inserted" : "");
        row.put("status", "S");
        row.put("product_details", "");
        row.put("terminal_type", "A");
        row.put("tip_adjustment_enabled", "N");
        row.put("saved_order_id", "");
        new DatabaseHelper(RuntimeEnvironment.getApplication()).addTransaction(row);
    }

    private static List<Payment> kept() {
        // Opens a new helper on each call, so every check sees the rows as they are at that
        // moment.
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getAllTxn("");
    }

    /**
     * Turns the checked JSON failure into an AssertionError so waitUntil lambdas can call this.
     * Unlike Till.payments(), a missing "payments" object fails the test instead of counting as
     * zero.
     */
    private static JSONObject payments() {
        try {
            return Backend.state().getJSONObject("payments");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
