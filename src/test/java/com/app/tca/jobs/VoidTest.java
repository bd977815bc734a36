/*
 * Runs void, refund and tip-adjust flows from the transaction details screen against a reset
 * Backend, with payments seeded through the Payments helpers. The path the app takes depends on
 * the gateway, the batch and the tender. A PAX card sale in an open batch is voided on the
 * terminal (status "V"). A PAX sale of a closed batch, cash and gift sales, and other gateways'
 * sales are refunded (status "R"). Most flows run open() then signAndConfirm(), wait for the
 * success dialog, and check the backend through status(). paxDevice() is also called from
 * UnsavedTest.
 */
package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.TransactionDetailsActivity;
import com.app.tca.activities.TransactionsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Void or refund a transaction; adjust the tip of a PAX sale. */
@RunWith(RobolectricTestRunner.class)
public class VoidTest {
    /**
     * Tests that need a PAX device call paxDevice themselves; the others sign in as merchants of
     * other gateways.
     */
    @Before
    public void seed() {
        Backend.reset();
    }

    @Test
    public void aPaxSaleIsVoidedOnTheTerminalWhileItsBatchIsOpen() throws Exception {
        paxDevice("A920");
        Host host = Host.signIn("market.owner", "market1234");
        // 1500 cents is the $15.00 shown in the list row.
        String sale = Payments.paxCredit(1500);
        open(host, "Amount: $15.00");
        assertEquals("VOID TRANSACTION", host.text(R.id.btn_void_transaction));
        host.click(R.id.btn_void_transaction);
        Dialog signature = host.dialog();
        // The first confirm is made on a blank pad, so the app refuses it with the sign-here
        // prompt.
        signature.findViewById(R.id.btnConfirm).performClick();
        host.settle();
        assertEquals("TCA Please sign here. OK", host.dialogText());
        host.choose("OK");
        // Counting prints first lets the wait require exactly one more print, the void copy.
        int printed = TransactionsTest.prints();
        // The same signature dialog is then signed and confirmed.
        host.sign(signature.findViewById(R.id.signature_pad));
        signature.findViewById(R.id.btnConfirm).performClick();
        host.waitUntil(() -> TransactionsTest.prints() == printed + 1
                && "TCA Transaction voided successfully. OK".equals(host.dialogText()), 10000, "the void, and its copy printed");
        assertEquals("V", status(sale));
        assertFalse(Payments.payment(sale).getString("void_signature").isEmpty());
        assertTrue(host.text(R.id.voidInformation).startsWith("Transaction voided on"));
        assertFalse(host.view(R.id.btn_void_transaction).isShown());
        // Asking the terminal to void the same reference again returns ALREADY VOIDED, which shows
        // the void reached the terminal.
        assertEquals("ALREADY VOIDED", Payments.terminal("VOID", -1, Payments.payment(sale).getString("payment_reference")).ResultTxt);
        host.choose("OK");
        host.back();
        host.top(TransactionsActivity.class);
        host.waitUntil(() -> host.screenText().contains("voided"), 10000, "the list showing the void");
    }

    @Test
    public void theTerminalsAnswerDecidesWhatTheBackendRecords() throws Exception {
        paxDevice("A920");
        Host host = Host.signIn("market.owner", "market1234");
        String voided = Payments.paxCredit(1800);
        // The sale is voided on the terminal behind the app's back, so only the backend still
        // lists it as a sale.
        Payments.terminal("VOID", -1, Payments.payment(voided).getString("payment_reference"));
        // This payment's reference "999" was never made on the terminal.
        String unknown = Payments.record("makepaymentpax", "C", "19.00", "payment_mode", "P", "payment_reference", "999",
                "txn_id", "999", "payment_batchid", "1", "card_number", "1111", "card_type", "VISA");
        open(host, "Amount: $18.00");
        signAndConfirm(host);
        // The app's void meets a terminal record that is already voided, and it still reports
        // success and records "V".
        host.waitUntil(() -> "TCA Transaction voided successfully. OK".equals(host.dialogText()), 10000,
                "the void already made on the terminal, and its copy printed");
        assertEquals("V", status(voided));
        host.choose("OK");
        host.back();
        host.top(TransactionsActivity.class);
        host.waitUntil(() -> host.screenText().contains("voided"), 10000, "the list showing the void");
        host.clickRow(R.id.transaction_item, "Amount: $19.00");
        host.top(TransactionDetailsActivity.class);
        host.waitUntil(() -> host.view(R.id.body).isShown(), 10000, "the receipt");
        signAndConfirm(host);
        host.waitUntil(() -> host.dialogText() != null && host.dialogText().contains("Error"), 10000, "the terminal's refusal");
        // The terminal cannot find reference 999, so the error is shown and the backend keeps the
        // sale at "S".
        assertEquals("TCA Transaction failed to refund. Error: TRANS NOT FOUND OK", host.dialogText());
        assertEquals("S", status(unknown));
    }

    @Test
    public void aPaxSaleOfAClosedBatchIsRefundedOnTheTerminal() throws Exception {
        paxDevice("A920");
        Host host = Host.signIn("market.owner", "market1234");
        String whole = Payments.paxCredit(1600);
        String part = Payments.paxCredit(1700);
        // Closing the batch turns the button into a refund.
        Payments.closeBatch(Payments.payment(whole).getString("batch_id"));
        open(host, "Amount: $16.00");
        assertEquals("REFUND TRANSACTION", host.text(R.id.btn_void_transaction));
        // The tip cannot be adjusted on a sale whose batch is closed.
        assertFalse(host.view(R.id.btn_adjust_tip).isShown());
        signAndConfirm(host);
        host.waitUntil(() -> "TCA Transaction refunded successfully. OK".equals(host.dialogText()), 10000, "the refund, and its copy printed");
        assertEquals("R", status(whole));
        host.choose("OK");
        host.back();

        // The E series asks how much to refund.
        paxDevice("E800");
        host.top(TransactionsActivity.class);
        host.waitUntil(() -> host.screenText().contains("refunded"), 10000, "the list showing the refund");
        host.clickRow(R.id.transaction_item, "Amount: $17.00");
        host.top(TransactionDetailsActivity.class);
        host.waitUntil(() -> host.view(R.id.body).isShown(), 10000, "the receipt");
        signAndConfirm(host);
        // The amount field has the id emailAddress.
        EditText amount = host.dialog().findViewById(R.id.emailAddress);
        host.choose("OK");
        // Confirming with the field empty sets this error and keeps the dialog open.
        assertEquals("Please valid amount.", String.valueOf(amount.getError()));
        // A part refund: $5.00 of the $17.00 sale.
        amount.setText("5.00");
        host.choose("OK");
        host.waitUntil(() -> "TCA Transaction refunded successfully. OK".equals(host.dialogText()), 10000, "the part refund, and its copy printed");
        assertEquals("R", status(part));
    }

    @Test
    public void cashCheckAndGiftSalesAreRefundedOnTheBackendOnly() throws Exception {
        paxDevice("A920");
        Host host = Host.signIn("market.owner", "market1234");
        // Arguments after the endpoint are the checkout type, the total, then key/value pairs; "K"
        // shows as Cash and "G" as Gift Card.
        String cash = Payments.record("makepaymentpax", "K", "8.00", "payment_mode", "P", "terminal_type", "A");
        String gift = Payments.record("makepaymentpax", "G", "9.00", "payment_mode", "P", "terminal_type", "A");
        open(host, "Amount: $8.00");
        assertEquals("Method: Cash", host.text(R.id.method));
        assertEquals("REFUND TRANSACTION", host.text(R.id.btn_void_transaction));
        // Even a refund made on the backend only asks for an amount and prints one copy.
        int printed = TransactionsTest.prints();
        signAndConfirm(host);
        EditText amount = host.dialog().findViewById(R.id.emailAddress);
        host.choose("OK");
        assertEquals("Please valid amount.", String.valueOf(amount.getError()));
        amount.setText("8.00");
        host.choose("OK");
        host.waitUntil(() -> TransactionsTest.prints() == printed + 1
                && "TCA Transaction refunded successfully. OK".equals(host.dialogText()), 10000, "the refund, and its copy printed");
        assertEquals("R", status(cash));
        host.choose("OK");
        host.back();
        host.top(TransactionsActivity.class);
        host.waitUntil(() -> host.screenText().contains("refunded"), 10000, "the list showing the refund");
        host.clickRow(R.id.transaction_item, "Amount: $9.00");
        host.top(TransactionDetailsActivity.class);
        host.waitUntil(() -> host.view(R.id.body).isShown(), 10000, "the receipt");
        assertEquals("Method: Gift Card", host.text(R.id.method));
        signAndConfirm(host);
        ((EditText) host.dialog().findViewById(R.id.emailAddress)).setText("9.00");
        host.choose("OK");
        host.waitUntil(() -> "TCA Transaction refunded successfully. OK".equals(host.dialogText()), 10000, "the gift refund, and its copy printed");
        assertEquals("R", status(gift));
    }

    @Test
    public void salesOfTheOtherGatewaysAreRefundedOnTheBackend() throws Exception {
        // Expiry is split for the backend: "12/30" from Till.expiry() gives month "12" and year
        // "30".
        Host host = Host.signIn("cafe.owner", "cafe1234");
        String card = Payments.record("makepayment", "C", "11.00", "payment_type", "N", "card_number", "4111111111111111",
                "expiry_month", "12", "expiry_year", Till.expiry().substring(3), "cvv", "123");
        open(host, "Amount: $11.00");
        assertEquals("REFUND TRANSACTION", host.text(R.id.btn_void_transaction));
        signAndConfirm(host);
        host.waitUntil(() -> "TCA Transaction refunded successfully. OK".equals(host.dialogText()), 10000, "the refund");
        assertEquals("R", status(card));
        assertTrue(host.text(R.id.voidInformation).startsWith("Transaction refunded on"));

        host.choose("OK");
        host.back();
        host.back();
        // Logs out and back in as a merchant whose sales go through makepaymentworldnet.
        host.menu(R.id.drawerLogout);
        host.logIn("grill.owner", "grill1234");
        String sale = Payments.record("makepaymentworldnet", "C", "13.00", "card_number", "5454", "card_type", "MASTERCARD");
        open(host, "Amount: $13.00");
        signAndConfirm(host);
        host.waitUntil(() -> "TCA Transaction refunded successfully. OK".equals(host.dialogText()), 10000, "the refund of the gateway-W sale");
        assertEquals("R", status(sale));
    }

    @Test
    public void theTipOfAPaxSaleIsAdjustedOnTheTerminalWhileItsBatchIsOpen() throws Exception {
        paxDevice("A920");
        Host host = Host.signIn("market.owner", "market1234");
        String sale = Payments.paxCredit(2100);
        open(host, "Amount: $21.00");
        host.click(R.id.btn_adjust_tip);
        EditText tip = host.dialog().findViewById(R.id.adjustTip);
        host.choose("OK");
        // An empty tip is rejected with an error on the field.
        assertEquals("Please enter valid tip amount.", String.valueOf(tip.getError()));
        tip.setText("2.50");
        host.choose("OK");
        host.waitUntil(() -> String.valueOf(host.dialogText()).startsWith("TCA Tip Adjustment Successful."), 10000, "the tip adjusted");
        // The total shown is 21.00 + 2.50 = 23.50.
        assertEquals("TCA Tip Adjustment Successful.\n\nTip: $2.50\n\nTotal: $23.50 OK", host.dialogText());
        JSONObject adjusted = Payments.payment(sale);
        assertEquals(2.5, adjusted.getDouble("tip"), 0.001);
        assertEquals(23.5, adjusted.getDouble("total"), 0.001);
        // Once a tip is adjusted the button is hidden.
        assertFalse(host.view(R.id.btn_adjust_tip).isShown());
        host.waitUntil(() -> host.screenText().contains("Tip $2.50"), 10000, "the receipt showing the tip");
        host.choose("OK");
        host.back();
        host.top(TransactionsActivity.class);
        host.waitUntil(() -> host.screenText().contains("Tip: $2.50"), 10000, "the list showing the tip");
        // The list row now shows the new total, $23.50.
        host.clickRow(R.id.transaction_item, "Amount: $23.50");
        host.top(TransactionDetailsActivity.class);
        host.waitUntil(() -> host.view(R.id.body).isShown(), 10000, "the receipt");
        assertFalse("a tip is adjusted once", host.view(R.id.btn_adjust_tip).isShown());
    }

    /**
     * Sets the Build manufacturer and model that the app reads.
     */
    static void paxDevice(String model) {
        ShadowBuild.setManufacturer("PAX");
        ShadowBuild.setModel(model);
    }

    /** Opens, from the drawer's Transactions, the transaction whose row shows the text. */
    static void open(Host host, String row) {
        host.menu(R.id.drawerTransactions);
        host.top(TransactionsActivity.class);
        // Waits for the row text because the list fills after the screen opens.
        host.waitUntil(() -> host.screenText().contains(row), 10000, "the sale in the list");
        host.clickRow(R.id.transaction_item, row);
        host.top(TransactionDetailsActivity.class);
        host.waitUntil(() -> host.view(R.id.body).isShown(), 10000, "the receipt");
    }

    /** Taps the void/refund button, signs and confirms. */
    static void signAndConfirm(Host host) {
        host.click(R.id.btn_void_transaction);
        Dialog signature = host.dialog();
        // The pad is signed before the first confirm, so no sign-here prompt appears.
        host.sign(signature.findViewById(R.id.signature_pad));
        signature.findViewById(R.id.btnConfirm).performClick();
        // Lets the host settle so the dialog the confirm opens is there for the caller.
        host.settle();
    }

    static String status(String payment) {
        try {
            // A missing payment or status field becomes an AssertionError that carries its cause.
            return Payments.payment(payment).getString("status");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
