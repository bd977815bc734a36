package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.AddTipActivity;
import com.app.tca.activities.DisclosureActivity;
import com.app.tca.activities.ReaderActivity;
import com.app.tca.activities.ReceiptActivity;
import com.app.tca.activities.SignatureActivity;
import com.app.tca.activities.SummaryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens between checkout and the card reader. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutScreensTest {
    @Before
    public void seed() {
        Backend.reset();
    }

    /** With the pricing notice turned on, a card sale shows the card fee before the tip. */
    @Test
    public void pricingNoticeComesBeforeTheTip() {
        Host h = Host.signIn("grill.owner", "grill1234");
        Till.turn(h, R.id.btn_configuration, R.id.disclosureToggle);
        Till.ringUp(h, "1200", 0);
        h.top(DisclosureActivity.class);
        assertEquals("3.50%", h.text(R.id.secondLine1));
        // 12.00 + 6.5% tax 0.78 + 3.5% card fee 0.45
        assertEquals("Pay with Card - $13.23", h.text(R.id.btn_confirm));
        h.click(R.id.btn_confirm);
        h.top(AddTipActivity.class);
    }

    /** A preset tip, a custom tip and no tip each reach the summary; an empty custom tip is refused. */
    @Test
    public void tipBeforePaying() {
        Host h = Host.signIn("cafe.owner", "cafe1234");
        Till.ringUp(h, "2000", 0);
        h.top(AddTipActivity.class);
        // 15% of 20.00 + 1.30 tax
        assertEquals("15.0%\n$3.19", h.text(R.id.tip1));
        h.click(R.id.tip1);
        assertEquals("$3.19", summaryTip(h));
        h.back();

        h.top(AddTipActivity.class);
        h.click(R.id.tip4);
        h.dialogButton(DialogInterface.BUTTON_POSITIVE);
        EditText custom = h.dialog().findViewById(R.id.customTipValue);
        assertEquals("Please enter tip value.", String.valueOf(custom.getError()));
        custom.setText("2.5");
        h.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("$2.50", summaryTip(h));
        h.back();

        h.top(AddTipActivity.class);
        h.click(R.id.notip);
        assertEquals("$0.00", summaryTip(h));

        // Where numbers are written with a decimal comma, a preset tip is taken all the same.
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            h.back();
            h.top(AddTipActivity.class);
            h.click(R.id.tip1);
            h.top(SummaryActivity.class);
            assertEquals(3.19f, new com.app.tca.helpers.MyPreference(h.top()).getPayment().getTip(), 0.001f);
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    private static String summaryTip(Host h) {
        h.top(SummaryActivity.class);
        return h.text(R.id.tipAmount);
    }

    /**
     * With tip-on-sign, the tip and the signature are taken on one screen; a tip without
     * the signature that the settings require is refused with "Please sign here.".
     */
    @Test
    public void tipAndSignBeforePaying() throws Exception {
        Host h = Host.signIn("cafe.owner", "cafe1234");
        Till.pairReader(h, false);
        Till.turn(h, R.id.btn_tips, R.id.tipSignToggle);
        Till.ringUp(h, "1000", 0);
        h.top(SignatureActivity.class);
        h.tap(R.id.tip2);
        // 10.00 + 0.65 tax, and 18% of it
        assertEquals("$12.57", h.text(R.id.paymentTotal));
        h.click(R.id.btn_continue);
        assertEquals("TCA Please sign here. OK", h.dialogText());
        h.dialog().dismiss();
        h.sign(h.view(R.id.signature_pad));
        h.click(R.id.btn_continue);
        assertEquals("$1.92", summaryTip(h));
        h.click(R.id.btn_confirm);
        // Signed already, so the reader's sale goes straight on to the receipt.
        h.top(ReceiptActivity.class);
        JSONObject paid = Till.lastPayment();
        assertEquals(1.92, paid.getDouble("tip"), 0.001);
        assertTrue(paid.getString("signature").endsWith(".png"));
    }

    /** The summary lists the amount, tax, card fee, tip and total, and goes on to the reader. */
    @Test
    public void summaryBeforePaying() {
        Host h = Host.signIn("grill.owner", "grill1234");
        Till.ringUp(h, "1200", 0);
        h.top(AddTipActivity.class);
        h.click(R.id.notip);
        h.top(SummaryActivity.class);
        assertEquals("$12.00", h.text(R.id.paymentAmount));
        assertEquals("Card Service Fee", h.text(R.id.ncaLabel));
        assertEquals("$0.45", h.text(R.id.paymentNca));
        assertEquals("$13.23", h.text(R.id.paymentTotal));
        h.click(R.id.btn_tooltip);
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tip.isShowing());
        assertTrue(((TextView) tip.getContentView()).getText().toString().contains("cash discount incentive of\n\n3.5%"));
        h.click(R.id.btn_confirm);
        h.top(ReaderActivity.class);
    }
}
