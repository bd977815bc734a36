package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.AddTipActivity;
import com.app.tca.activities.CardActivity;
import com.app.tca.activities.MainActivity;
import com.app.tca.activities.PostSignatureActivity;
import com.app.tca.activities.ReaderActivity;
import com.app.tca.activities.ReceiptActivity;
import com.app.tca.activities.SummaryActivity;
import com.bbpos.bbdevice.BBDeviceController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Taking the card payment on each gateway. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {
    @Before
    public void seed() {
        Backend.reset();
    }

    @After
    public void takeCardsOut() {
        BBDeviceController.card = null;
        System.clearProperty("bbpos.pan");
        System.clearProperty("pax.card.entry");
    }

    /** From the sale screen to the reader, with no tip. */
    private static void toReader(Host h, String cents, int tab) {
        Till.ringUp(h, cents, tab);
        noTipAndConfirm(h);
    }

    /** From the tip screen that checkout opens, no tip, then confirms the summary. */
    private static void noTipAndConfirm(Host h) {
        h.top(AddTipActivity.class);
        h.click(R.id.notip);
        h.top(SummaryActivity.class);
        h.click(R.id.btn_confirm);
    }

    /**
     * Gateway M reads the card on the BBPOS reader and the backend processes it. A card
     * the reader cannot read asks to begin again; a swiped card then pays, a 15-digit one saved
     * with its last four digits.
     */
    @Test
    public void cardSaleWithGatewayM() throws Exception {
        Host h = Host.signIn("cafe.owner", "cafe1234");
        Till.pairReader(h, false);
        System.setProperty("bbpos.pan", "371449635398431");
        BBDeviceController.card = "badread";
        toReader(h, "1500", 0);
        h.waitUntil(() -> h.dialogText() != null && h.dialogText().contains("begin transaction again"), 10000, "the bad read");
        assertEquals("Confirm Please try to swipe card again!!Are you sure you want to begin transaction again ? NO YES", h.dialogText());
        BBDeviceController.card = "swipe";
        h.dialogButton(DialogInterface.BUTTON_POSITIVE);
        h.top(PostSignatureActivity.class);
        JSONObject paid = Till.lastPayment();
        assertEquals("M", paid.getString("gateway"));
        assertEquals("S", paid.getString("status"));
        assertEquals("Swiped", paid.getString("payment_method"));
        assertEquals("8431", paid.getString("card_number"));
        assertEquals(15.98, paid.getDouble("total"), 0.001);
    }

    /**
     * Gateway M: whatever the reader ends with goes to the backend, which
     * decides. A chip card that declined on the reader brings no card data, so it is declined;
     * a 15-digit chip card then pays, saved with its last four digits.
     */
    @Test
    public void aCardTheReaderDeclinesIsNotPaid() throws Exception {
        Host h = Host.signIn("cafe.owner", "cafe1234");
        Till.pairReader(h, false);
        BBDeviceController.card = "declined";
        toReader(h, "1600", 0);
        h.waitUntil(() -> h.dialogText() != null && h.dialogText().contains("Declined"), 10000, "the decline");
        assertEquals("TCA Transaction Declined. The card data could not be read. OK", h.dialogText());
        assertEquals("F", Till.lastPayment().getString("status"));
        h.top(ReaderActivity.class);

        h.dialog().dismiss();
        System.setProperty("bbpos.pan", "371449635398431");
        BBDeviceController.card = "insert";
        h.back();
        h.top(SummaryActivity.class);
        h.click(R.id.btn_confirm);
        h.top(PostSignatureActivity.class);
        assertEquals("S 8431", Till.lastPayment().getString("status") + " " + Till.lastPayment().getString("card_number"));
        // The chip read was made for the amount charged (tag 9F02, in cents).
        List<ShadowLog.LogItem> reads = ShadowLog.getLogsForTag("DATA 2");
        String read = reads.get(reads.size() - 1).msg;
        assertTrue(read, read.contains(String.format("9F02=%012d", Math.round(Till.lastPayment().getDouble("total") * 100))));
    }

    /**
     * Gateway W runs the sale through the SDK and the gateway. A card the gateway declines
     * is recorded as failed and its reason shown; the next card is approved.
     */
    @Test
    public void cardSaleWithGatewayW() throws Exception {
        Host h = Host.signIn("grill.owner", "grill1234");
        Till.pairReader(h, true);
        System.setProperty("bbpos.pan", "4761739001010118");
        toReader(h, "1200", 0);
        h.waitUntil(() -> h.dialogText() != null && h.dialogText().contains("Declined"), 20000, "the decline");
        assertTrue(h.dialogText(), h.dialogText().startsWith("TCA Transaction Declined.\n\nReason: "));
        assertEquals("F", Till.lastPayment().getString("status"));
        h.dialog().dismiss();

        System.clearProperty("bbpos.pan");
        h.click(R.id.startTransaction);
        h.top(PostSignatureActivity.class);
        JSONObject paid = Till.lastPayment();
        assertEquals(2, Till.payments());
        assertEquals("W", paid.getString("gateway"));
        assertEquals("S", paid.getString("status"));
        assertEquals("Inserted", paid.getString("payment_method"));
        assertEquals("VISA", paid.getString("card_type"));
        assertEquals(13.23, paid.getDouble("total"), 0.001);
    }

    /** Gateway P on a PAX terminal: a credit card inserted, then a debit card swiped. */
    @Test
    public void cardSaleWithGatewayP() throws Exception {
        Till.paxTerminal("A920");
        Host h = Host.signIn("market.owner", "market1234");
        toReader(h, "1300", 0);
        h.top(PostSignatureActivity.class);
        JSONObject paid = Till.lastPayment();
        assertEquals("P", paid.getString("gateway"));
        assertEquals("C", paid.getString("checkout_type"));
        assertEquals("Inserted", paid.getString("payment_method"));
        assertEquals("1111", paid.getString("card_number"));
        assertEquals("A", paid.getString("terminal_type"));
        assertEquals("1", paid.getString("batch_id"));

        // Tip adjust is on: no signature is asked for.
        h.click(R.id.btn_continue);
        Till.merchantCopyPrinted(h);
        h.click(R.id.btnThanks);
        System.setProperty("pax.card.entry", "1");
        toReader(h, "700", 1);
        h.top(PostSignatureActivity.class);
        paid = Till.lastPayment();
        assertEquals("D", paid.getString("checkout_type"));
        assertEquals("Swiped", paid.getString("payment_method"));
    }

    /**
     * Gateway W: a keyed card goes through the SDK; a missing CSC is asked for, a card
     * number the gateway declines shows the decline, a good one is recorded as keyed.
     */
    @Test
    public void keyedSaleWithGatewayW() throws Exception {
        Host h = Host.signIn("grill.owner", "grill1234");
        Till.pairReader(h, true);
        // No card in the reader: the merchant keys it in.
        BBDeviceController.card = "none";
        toReader(h, "1000", 0);
        key(h, "Robin Diner", "4111111111111112", Till.expiry(), "", "02110");
        assertEquals("CSC code required.", String.valueOf(((EditText) h.view(R.id.card_csc)).getError()));
        h.type(R.id.card_csc, "123");
        h.click(R.id.btn_process);
        h.waitUntil(() -> h.dialogText() != null && !h.dialogText().contains("Processing"), 20000, "the decline");
        assertEquals("TCA INVALID CARD NUMBER OK", h.dialogText());
        assertEquals(0, Till.payments());
        h.dialog().dismiss();

        h.type(R.id.card_number, "4111111111111111");
        h.click(R.id.btn_process);
        h.top(ReceiptActivity.class);
        JSONObject paid = Till.lastPayment();
        assertEquals("W", paid.getString("gateway"));
        assertEquals("Keyed", paid.getString("payment_method"));
        assertEquals("1111", paid.getString("card_number"));
        assertEquals("Robin Diner", paid.getString("card_name"));
    }

    /** Gateway M: the keyed card goes to the backend, which declines a bad number. */
    @Test
    public void keyedSaleWithGatewayM() throws Exception {
        Host h = Host.signIn("cafe.owner", "cafe1234");
        Till.pairReader(h, false);
        BBDeviceController.card = "none";
        toReader(h, "900", 0);
        key(h, "Alex Guest", "5555555555554443", Till.expiry(), "321", "02110");
        h.waitUntil(() -> h.dialogText() != null && !h.dialogText().contains("Processing"), 20000, "the decline");
        assertEquals("TCA Transaction Declined. Invalid card number. OK", h.dialogText());
        h.dialog().dismiss();

        h.type(R.id.card_number, "5555555555554444");
        h.click(R.id.btn_process);
        h.top(PostSignatureActivity.class);
        JSONObject paid = Till.lastPayment();
        assertEquals("S", paid.getString("status"));
        assertEquals("Keyed", paid.getString("payment_method"));
        assertEquals("4444", paid.getString("card_number"));
    }

    /** Opens manual entry from the reader screen, keys the card and processes it. */
    private static void key(Host h, String name, String number, String expiry, String csc, String zip) {
        h.top(ReaderActivity.class);
        h.click(R.id.btn_keyincard);
        h.top(CardActivity.class);
        h.type(R.id.card_name, name);
        h.type(R.id.card_number, number);
        h.type(R.id.card_expiration, expiry);
        h.type(R.id.card_csc, csc);
        h.type(R.id.card_zip, zip);
        h.click(R.id.btn_process);
    }

    /**
     * A sale the terminal answers "DUP TRANSACTION" offers to continue, which sends it
     * again, forced, and records it.
     */
    @Test
    public void duplicateSaleOffersToContinue() throws Exception {
        Till.paxTerminal("A920");
        Host h = Host.signIn("market.owner", "market1234");
        toReader(h, "1100", 0);
        h.top(PostSignatureActivity.class);
        h.click(R.id.btn_continue);
        Till.merchantCopyPrinted(h);
        h.click(R.id.btnThanks);
        h.top(MainActivity.class);

        toReader(h, "1100", 0);
        h.waitUntil(() -> h.dialogText() != null && h.dialogText().contains("duplicate"), 10000, "the duplicate");
        assertEquals("TCA You are processing duplicate transaction. Do you want to continue? No Continue", h.dialogText());
        assertEquals(1, Till.payments());
        h.dialogButton(DialogInterface.BUTTON_POSITIVE);
        h.top(PostSignatureActivity.class);
        assertEquals(2, Till.payments());
    }

    /**
     * A split bill paid by card, gateway M: $33.33 split by amount in three shares of 11.11, two read on
     * the reader (each share starts its own read) and the last keyed, which ends the split as a
     * cash share does.
     */
    @Test
    public void aSplitBillPaidByCardEndsWithItsLastShare() throws Exception {
        Host h = Host.signIn("cafe.owner", "cafe1234");
        Till.pairReader(h, false);
        h.keyIn("3333");
        h.popup(R.id.btn_down1, R.id.action_split);
        h.type(R.id.splitByAmount, "35.00");
        h.click(R.id.btn_checkout);
        SaleScreenTest.okDialog(h, "Amount must not be greater than due amount.");
        for (String due : new String[]{"$33.33", "$22.22"}) {
            assertEquals(due, h.text(R.id.dueAmount));
            h.type(R.id.splitByAmount, "11.11");
            splitShare(h, () -> { });
        }

        BBDeviceController.card = "none";
        h.type(R.id.splitByAmount, "11.11");
        splitShare(h, () -> key(h, "Alex Guest", "5555555555554444", Till.expiry(), "321", "02110"));
        SaleScreenTest.splitEnded(h);
        JSONArray paid = SaleScreenTest.payments();
        assertEquals(3, paid.length());
        for (int i = 0; i < 3; i++) {
            JSONObject share = paid.getJSONObject(i);
            assertEquals((i < 2 ? "S Inserted" : "S Keyed") + " 11.11 " + paid.getJSONObject(0).getInt("parent_id"),
                    share.getString("status") + " " + share.getString("payment_method") + " " + share.getDouble("amount") + " " + share.getInt("parent_id"));
        }
    }

    /** Checks out one share of the split view by card, pays it (keying the card if asked), signs, and returns to the sale screen. */
    private static void splitShare(Host h, Runnable keyIn) {
        h.click(R.id.btn_checkout);
        noTipAndConfirm(h);
        keyIn.run();
        h.top(PostSignatureActivity.class);
        h.sign(h.view(R.id.signature_pad));
        h.click(R.id.btn_continue);
        h.top(ReceiptActivity.class);
        h.click(R.id.btnThanks);
        h.top(MainActivity.class);
        h.waitUntil(() -> h.dialog() == null, 20000, "the catalogue");
    }
}
