package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.AddTipActivity;
import com.app.tca.activities.MainActivity;
import com.app.tca.activities.PostSignatureActivity;
import com.app.tca.activities.ReaderActivity;
import com.app.tca.activities.ReceiptActivity;
import com.app.tca.activities.SummaryActivity;
import com.app.tca.helpers.ModelCapability;
import com.app.tca.helpers.PrinterSettingManager;
import com.app.tca.models.PrinterSettings;
import com.bbpos.bbdevice.BBDeviceController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The signature after the payment, and the customer's receipt. */
@RunWith(RobolectricTestRunner.class)
public class AfterPaymentTest {
    @Before
    public void seed() {
        Backend.reset();
    }

    @After
    public void takeCardOut() {
        BBDeviceController.card = null;
    }

    /** A card sale of cents, no tip, up to the screen after the reader. */
    private static void pay(Host h, String cents) {
        Till.ringUp(h, cents, 0);
        h.top(AddTipActivity.class);
        h.click(R.id.notip);
        h.top(SummaryActivity.class);
        h.click(R.id.btn_confirm);
        h.top(PostSignatureActivity.class);
    }

    /** The customer signs after paying; no signature is refused; the signature is uploaded. */
    @Test
    public void signAfterPaying() throws Exception {
        Host h = Host.signIn("grill.owner", "grill1234");
        Till.pairReader(h, true);
        pay(h, "1800");
        assertEquals("", Till.lastPayment().getString("signature"));
        h.click(R.id.btn_continue);
        assertEquals("TCA Please sign here. OK", h.dialogText());
        h.dialog().dismiss();
        h.sign(h.view(R.id.signature_pad));
        h.click(R.id.btn_continue);
        h.top(ReceiptActivity.class);
        assertTrue(Till.lastPayment().getString("signature").endsWith(".png"));
    }

    /**
     * On a PAX terminal: the merchant copy prints by itself, Print prints the customer's;
     * the receipt goes by text (a short number is refused) and, after the next sale, by email.
     */
    @Test
    public void receiptPrintedTextedAndEmailed() throws Exception {
        Till.paxTerminal("A920");
        Path paper = Paths.get(System.getProperty("pax.printer.out", "target/pax-printer.txt"));
        Files.deleteIfExists(paper);
        Host h = Host.signIn("market.owner", "market1234");
        pay(h, "1450");
        h.click(R.id.btn_continue);
        h.top(ReceiptActivity.class);
        h.waitUntil(() -> prints(paper) == 1, 10000, "the merchant copy");
        h.click(R.id.printContainer);
        h.waitUntil(() -> prints(paper) == 2, 10000, "the customer copy");

        h.click(R.id.btn_phone);
        send(h, R.id.phoneNumber, "555123456");
        assertEquals("Please enter valid phone number.", String.valueOf(((EditText) h.dialog().findViewById(R.id.phoneNumber)).getError()));
        send(h, R.id.phoneNumber, "5551234567");
        sent(h);

        pay(h, "1550");
        h.click(R.id.btn_continue);
        Till.merchantCopyPrinted(h);
        h.click(R.id.btn_email);
        send(h, R.id.emailAddress, "guest@example.com");
        sent(h);

        JSONArray receipts = Backend.state().getJSONArray("receipts");
        assertEquals(2, receipts.length());
        assertEquals("S", receipts.getJSONObject(0).getString("type"));
        assertEquals("+15551234567", receipts.getJSONObject(0).getString("send_to"));
        assertEquals("E", receipts.getJSONObject(1).getString("type"));
        assertEquals("guest@example.com", receipts.getJSONObject(1).getString("send_to"));
    }

    /**
     * Without PAX: Print appears when the stored Star printer answers, and prints the
     * receipt of the sale just made, read by the reader or keyed in.
     */
    @Test
    public void receiptPrintedOnTheStarPrinter() throws Exception {
        Host h = Host.signIn("grill.owner", "grill1234");
        new PrinterSettingManager(RuntimeEnvironment.getApplication()).storePrinterSettings(0,
                new PrinterSettings(6, ModelCapability.getModelTitle(6), "TCP:10.77.0.1", ModelCapability.getPortSettings(6),
                        "", "", true, ModelCapability.getDefaultPaperSize(6), "R"));
        Till.pairReader(h, true);
        pay(h, "2100");
        h.sign(h.view(R.id.signature_pad));
        h.click(R.id.btn_continue);
        printReceipt(h, "Transaction #: " + Till.lastPayment().getString("custom_ref"), "CARDHOLDER/TEST");
        h.click(R.id.btnThanks);

        // No card in the reader: the merchant keys it in.
        BBDeviceController.card = "none";
        Till.ringUp(h, "900", 0);
        h.top(AddTipActivity.class);
        h.click(R.id.notip);
        h.top(SummaryActivity.class);
        h.click(R.id.btn_confirm);
        h.top(ReaderActivity.class);
        h.click(R.id.btn_keyincard);
        h.type(R.id.card_name, "Robin Diner");
        h.type(R.id.card_number, "4111111111111111");
        h.type(R.id.card_expiration, Till.expiry());
        h.type(R.id.card_csc, "123");
        h.type(R.id.card_zip, "02110");
        h.click(R.id.btn_process);
        h.top(ReceiptActivity.class);
        printReceipt(h, "Transaction #: " + Till.lastPayment().getString("custom_ref"), "Robin Diner");
    }

    /** Taps Print on the receipt screen once the printer answers; what it printed must hold each text. */
    private static void printReceipt(Host h, String... texts) {
        Path paper = Paths.get("target/printer-out.txt");
        h.top(ReceiptActivity.class);
        h.waitUntil(() -> h.view(R.id.printContainer).getVisibility() == View.VISIBLE, 20000, "the printer to answer");
        int before = printed(paper).length();
        h.click(R.id.printContainer);
        h.waitUntil(() -> printed(paper).contains("CUSTOMER COPY") && printed(paper).substring(before).contains("CUSTOMER COPY"), 30000, "the receipt printed");
        for (String text : texts) {
            assertTrue(printed(paper).substring(before), printed(paper).substring(before).contains(text));
        }
    }

    /** How many receipts the PAX printer printed (the stand-in heads each with "---- print"). */
    private static int prints(Path paper) {
        return printed(paper).split("---- print", -1).length - 1;
    }

    private static String printed(Path paper) {
        try {
            return Files.exists(paper) ? new String(Files.readAllBytes(paper), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Types into the receipt dialog's field and presses OK. */
    private static void send(Host h, int field, String text) {
        ((EditText) h.dialog().findViewById(field)).setText(text);
        h.dialogButton(DialogInterface.BUTTON_POSITIVE);
        h.settle();
    }

    /** "Receipt sent successfully.", then OK goes back to a new sale. */
    private static void sent(Host h) {
        h.waitUntil(() -> h.dialogText() != null && h.dialogText().contains("Receipt sent"), 10000, "the receipt sent");
        assertEquals("Receipt Receipt sent successfully. OK", h.dialogText());
        h.dialogButton(DialogInterface.BUTTON_POSITIVE);
        h.top(MainActivity.class);
    }
}
