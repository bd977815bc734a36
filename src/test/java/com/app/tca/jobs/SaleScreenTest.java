/*
 * Exercises the sale screen end to end through Robolectric: keyed amounts and catalogue products,
 * taxes and the card fee, checkout routing, cash and check tenders, split bills, suspended orders
 * and printing. Static helpers wrap Host so tests read as user steps: saleScreen signs in and
 * waits out the loading dialog, tab and cashKeys drive the tender tabs and cash pad, and
 * chargeAndFinish walks the summary and receipt back to the sale screen. payments, setting and
 * printed read or change state outside the UI. Amounts are checked both in the screen's text and
 * in the payments and orders held by Backend.state().
 */
package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.AddTipActivity;
import com.app.tca.activities.DisclosureActivity;
import com.app.tca.activities.MainActivity;
import com.app.tca.activities.ProductDetailsActivity;
import com.app.tca.activities.ReaderActivity;
import com.app.tca.activities.ReceiptActivity;
import com.app.tca.activities.SignatureActivity;
import com.app.tca.activities.SummaryActivity;
import com.app.tca.helpers.ModelCapability;
import com.app.tca.helpers.MyPreference;
import com.app.tca.helpers.PrinterSettingManager;
import com.app.tca.models.Payment;
import com.app.tca.models.PrinterSettings;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The sale screen (MainActivity with MenuFragment), on a phone unless said otherwise. */
@RunWith(RobolectricTestRunner.class)
public class SaleScreenTest {
    @Before
    public void seed() {
        // Runs before every test through JUnit's @Before; later assertions count payments and
        // orders in Backend.state() as absolute numbers.
        Backend.reset();
    }

    /** Signs in and waits on the sale screen until the catalogue has loaded. */
    static Host saleScreen(String user, String password) {
        Host host = Host.signIn(user, password);
        host.top(MainActivity.class);
        // A dialog still showing is taken as the catalogue still loading; the wait allows up to
        // 20000 ms.
        host.waitUntil(() -> host.dialog() == null, 20000, "the catalogue");
        return host;
    }

    /**
     * Maps each digit character to its key by c - '0', so "1065" taps 1, 0, 6, 5. Amounts are
     * typed in cents, so "1065" stands for $10.65, and a non-digit such as '.' gives a negative
     * index and an ArrayIndexOutOfBoundsException.
     */
    static void cashKeys(Host host, String digits) {
        int[] keys = {R.id.btn_c0, R.id.btn_c1, R.id.btn_c2, R.id.btn_c3, R.id.btn_c4, R.id.btn_c5, R.id.btn_c6, R.id.btn_c7, R.id.btn_c8, R.id.btn_c9};
        for (char c : digits.toCharArray()) {
            host.click(keys[c - '0']);
        }
    }

    /** Taps the tender tab tagged C, D, K, G, Q or E. */
    static void tab(Host host, String tag) {
        // Finds the tab whose tag equals the given one; tabs with a null tag simply never match.
        TabLayout tabs = (TabLayout) host.view(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tag.equals(tabs.getTabAt(i).getTag())) {
                tabs.getTabAt(i).view.performClick();
                // Settles after the click so the tab's change is applied before the caller reads
                // the screen.
                host.settle();
                return;
            }
        }
        // No tab carried the tag, so the test fails here instead of going on with the wrong
        // tender.
        throw new AssertionError("no tender tab " + tag);
    }

    static String heading() {
        // Reads the static heading view on MainActivity, which holds whatever heading the sale
        // screen set last.
        return MainActivity.heading.getText().toString();
    }

    static void tap(View v, Host host) {
        v.performClick();
        // Settling after the click lets the work the click posts run before the caller asserts.
        host.settle();
    }

    static void okDialog(Host host, String message) {
        // The expected text wraps the message between "TCA " and " OK"; the dialog is then
        // dismissed so later steps see no dialog.
        assertEquals("TCA " + message + " OK", host.dialogText());
        host.dialog().dismiss();
        host.settle();
    }

    /** From the cash pad's charge through the summary and the payment screen to the receipt, then back. */
    static void chargeAndFinish(Host host, String tendered) {
        // The tender is keyed in cents: on a $21.30 cash total, "5000" tenders $50.00 and leaves
        // $28.70 change. The steps expect the summary screen to be shown, then the receipt, and
        // finish by waiting for the sale screen's loading dialog to clear.
        cashKeys(host, tendered);
        host.click(R.id.btn_ccheckout);
        host.top(SummaryActivity.class);
        host.click(R.id.btn_confirm);
        host.top(ReceiptActivity.class);
        host.click(R.id.btnThanks);
        host.top(MainActivity.class);
        host.waitUntil(() -> host.dialog() == null, 20000, "the catalogue");
    }

    static JSONArray payments() throws Exception {
        // Payments are keyed "1", "2", … in the order they were made; the loop stops at the first
        // missing key, so two payments give a list of length 2, and a gap would end the list
        // early.
        JSONObject all = Backend.state().getJSONObject("payments");
        JSONArray list = new JSONArray();
        for (int i = 1; all.has("" + i); i++) {
            list.put(all.getJSONObject("" + i));
        }
        return list;
    }

    /** Settings changed on the merchant's account (as from another device), given as field, value, …; the app reads them at checkout. */
    static void setting(Host host, String service, String... fieldsAndValues) {
        // The user id and token are read from the app's preferences, so the change is posted as
        // the signed-in merchant.
        MyPreference pref = new MyPreference(host.top());
        java.util.Map<String, String> form = new java.util.HashMap<>();
        form.put("user_id", pref.getUserId());
        form.put("user_token", pref.getUserToken());
        // Arguments are taken in field/value pairs; an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            form.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        // A status other than "1" fails the test at once, before any screen reads the setting.
        assertEquals("1", Backend.post(service, form).optString("status"));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int count(Host host, int list) {
        // Counts the adapter's items, so rows not laid out yet are included.
        return ((RecyclerView) host.view(list)).getAdapter().getItemCount();
    }

    /** Opens the Coffee's details from the product grid and picks Large (+$0.75). */
    static void largeCoffee(Host host) {
        // The Coffee's details screen opens with ProductDetailsActivity on top and is left open,
        // so the caller decides how to add the line.
        tap(host.row(R.id.itemRecyclerView, "Coffee"), host);
        host.top(ProductDetailsActivity.class);
        host.waitUntil(() -> host.dialog() == null, 20000, "the coffee's options");
        tap(host.row(R.id.modifierRecyclerView, "Size").findViewById(R.id.expand_button), host);
        tap(host.row(R.id.modifierOptionList, "Large").findViewById(R.id.menuItem), host);
    }

    /** Opens Resume and waits till its list holds rows rows (the first is the prompt). */
    static Spinner savedOrders(Host host, int rows) {
        // The first spinner entry is a prompt, so rows of 3 means two saved orders.
        host.popup(R.id.btn_down, R.id.action_resume);
        host.waitUntil(() -> host.dialog() != null && host.dialog().findViewById(R.id.modifierGroup) != null
                && ((Spinner) host.dialog().findViewById(R.id.modifierGroup)).getCount() == rows, 20000, "the saved orders");
        return host.dialog().findViewById(R.id.modifierGroup);
    }

    @Test
    public void ringUpAnAmountOnTheKeypadAndCheckOut() {
        Host host = saleScreen("cafe.owner", "cafe1234");
        assertEquals("Sale - Keypad", heading());
        host.click(R.id.btn_checkout);
        // Checking out with nothing keyed is refused with a dialog.
        okDialog(host, "Please enter valid amount.");

        // Keys "1259", the back key drops the last digit to 125, then "0" gives 1250 cents, i.e.
        // $12.50.
        host.keyIn("1259");
        host.click(R.id.btn_back);
        host.keyIn("0");
        assertEquals("$12.50", host.text(R.id.paymentAmount));
        // 6.5% of $12.50 is 0.8125, shown as $0.81, so the checkout total is $13.31.
        assertEquals("$0.81", text(host.row(R.id.tax_recycler_view, "State (6.5%)"), R.id.taxValue));
        assertEquals("Checkout $13.31", host.text(R.id.btn_checkout));

        host.click(R.id.btn_checkout);
        host.top(AddTipActivity.class);
        host.click(R.id.notip);
        host.top(SummaryActivity.class);
        host.click(R.id.btn_confirm);
        host.top(ReaderActivity.class);
        // By the time ReaderActivity is shown, the payment is stored in MyPreference with the
        // amount before tax and the total after it.
        Payment payment = new MyPreference(host.top()).getPayment();
        assertEquals("C", payment.getPaymentType());
        assertEquals(12.50f, payment.getPaymentAmount(), 0.001f);
        assertEquals(13.31f, payment.getTotal(), 0.001f);
    }

    /** Which screens checkout leads through, as the merchant's settings say. */
    @Test
    public void checkoutGoesThroughTheScreensTheSettingsAskFor() {
        Host host = saleScreen("grill.owner", "grill1234");
        // With the disclosure on, checkout opens DisclosureActivity before the tip screen.
        setting(host, "updateconfigsetting", "disclosure_enable", "Y");
        View field = host.view(R.id.paymentAmountEditText);
        // Hardware keys 2, 0, 0, 0 key $20.00, and ENTER starts checkout without tapping the
        // checkout button.
        for (int key : new int[]{KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_ENTER}) {
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        host.top(DisclosureActivity.class);
        // $20.00 plus $1.30 tax plus the 3.5% fee on $21.30 (0.7455, shown as $0.75) is $22.05.
        assertEquals("Pay with Card - $22.05", host.text(R.id.btn_confirm));
        host.click(R.id.btn_confirm);
        host.top(AddTipActivity.class);
        // Two backs return from the tip screen through the disclosure to the sale screen.
        host.back();
        host.back();

        setting(host, "updateconfigsetting", "disclosure_enable", "N");
        // With tip signing on, checkout goes straight to SignatureActivity.
        setting(host, "updatetipsetting", "user_tip_sign_enabled", "Y");
        host.top(MainActivity.class);
        host.click(R.id.btn_checkout);
        host.top(SignatureActivity.class);
        host.back();

        setting(host, "updatetipsetting", "tip_enable", "N");
        // With tips and the summary both off, checkout reaches ReaderActivity directly, and the
        // stored payment's subtotal is the full $22.05.
        setting(host, "updateconfigsetting", "summary_enable", "N");
        host.top(MainActivity.class);
        host.click(R.id.btn_checkout);
        host.top(ReaderActivity.class);
        assertEquals(22.05f, new MyPreference(host.top()).getPayment().getSubtotal(), 0.001f);
    }

    @Test
    public void addProductsByCategoryWithModifiersAndQuantityThenChangeAndRemoveLines() {
        Host host = saleScreen("cafe.owner", "cafe1234");
        host.option(R.id.action_salepad);
        assertEquals("Sale - Inventory", heading());
        // The inventory shows all 3 products, and DRINKS narrows the grid to 2.
        assertEquals(3, count(host, R.id.itemRecyclerView));
        tap(host.row(R.id.category_items, "DRINKS").findViewById(R.id.menuItem), host);
        host.waitUntil(() -> host.dialog() == null, 20000, "the drinks");
        assertEquals(2, count(host, R.id.itemRecyclerView));

        // The first tap adds a Tea line; the second raises its quantity, so the count stays at 1
        // and the price is 2 × $2.00.
        tap(host.row(R.id.itemRecyclerView, "Tea"), host);
        assertEquals("Item added in cart.", ShadowToast.getTextOfLatestToast());
        tap(host.row(R.id.itemRecyclerView, "Tea"), host);
        assertEquals("1 Items Added", host.text(R.id.orderQuantity));
        assertEquals("$4.00", host.text(R.id.orderPrice));

        largeCoffee(host);
        host.click(R.id.btn_add_multiple);
        ((EditText) host.dialog().findViewById(R.id.quantity)).setText("0");
        tap(host.dialog().findViewById(R.id.btnAdd), host);
        okDialog(host, "Please select atleast oen quantity.");
        host.click(R.id.btn_add_multiple);
        // One press of plus gives the x2 the cart shows later: 2 Large Coffees at $3.25 bring the
        // order to $10.50, and 6.5% tax ($0.6825, shown as $0.68) makes $11.18.
        tap(host.dialog().findViewById(R.id.btnPlus), host);
        tap(host.dialog().findViewById(R.id.btnAdd), host);
        host.top(MainActivity.class);
        assertEquals("2 Items Added", host.text(R.id.orderQuantity));
        assertEquals("$10.50", host.text(R.id.orderPrice));
        assertEquals("Checkout $11.18", host.text(R.id.btn_checkout));

        host.click(R.id.btnCart);
        // Gives the cart time to open before its rows are read.
        host.pause(800);
        View coffee = host.row(R.id.order_items, "Coffee");
        assertEquals("x2", text(coffee, R.id.productQuantity));
        assertTrue(text(coffee, R.id.modifierList).contains("Large ($0.75)"));
        tap(coffee.findViewById(R.id.btnEdit), host);
        host.top(ProductDetailsActivity.class);
        assertEquals("SAVE ITEM", host.text(R.id.btn_save_product));
        tap(host.row(R.id.modifierRecyclerView, "Size").findViewById(R.id.expand_button), host);
        // Tapping Large again deselects it, so the two Coffees drop to 2 × $2.50 = $5.00 and the
        // order to $9.00.
        tap(host.row(R.id.modifierOptionList, "Large").findViewById(R.id.menuItem), host);
        host.click(R.id.btn_save_product);
        host.top(MainActivity.class);
        assertEquals("$9.00", host.text(R.id.orderPrice));
        assertEquals("$5.00", text(host.row(R.id.order_items, "Coffee"), R.id.productPrice));

        // A tap takes off one Tea ($9.00 to $7.00); the long click then takes off the last Tea,
        // leaving only the Coffee line at $5.00.
        tap(host.row(R.id.order_items, "Tea").findViewById(R.id.btnDelete), host);
        assertEquals("$7.00", host.text(R.id.orderPrice));
        host.row(R.id.order_items, "Tea").findViewById(R.id.btnDelete).performLongClick();
        host.settle();
        assertEquals("1 Items Added", host.text(R.id.orderQuantity));
        assertEquals("$5.00", host.text(R.id.orderPrice));

        tap(host.row(R.id.order_items, "Coffee").findViewById(R.id.btnEdit), host);
        host.top(ProductDetailsActivity.class);
        // Deleting from the details screen removes the whole line and returns to the sale screen.
        host.click(R.id.btn_delete_product);
        assertEquals("Item removed from cart.", ShadowToast.getTextOfLatestToast());
        host.top(MainActivity.class);
        assertEquals("0 Items Added", host.text(R.id.orderQuantity));
        assertEquals("Checkout", host.text(R.id.btn_checkout));
    }

    /** On a tablet, where the product's details open as a dialog over the sale screen. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletTheDetailsDialogAddsAndRemovesALine() {
        Host host = saleScreen("cafe.owner", "cafe1234");
        host.option(R.id.action_salepad);
        tap(host.row(R.id.itemRecyclerView, "Coffee"), host);
        host.waitUntil(() -> host.dialog() != null && host.dialog().findViewById(R.id.body) != null
                && host.dialog().findViewById(R.id.body).isShown(), 20000, "the coffee's options");
        tap(host.dialog().findViewById(R.id.btn_save_product), host);
        // One plain Coffee: $2.50 plus 6.5% tax ($0.1625, shown as $0.16) is $2.66.
        assertEquals("Checkout $2.66", host.text(R.id.btn_checkout));
        assertEquals(1, count(host, R.id.order_items));

        tap(host.row(R.id.order_items, "Coffee").findViewById(R.id.btnEdit), host);
        host.waitUntil(() -> host.dialog() != null, 20000, "the coffee's line");
        tap(host.dialog().findViewById(R.id.btn_delete_product), host);
        assertEquals("Item removed from cart.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(host, R.id.order_items));
        assertEquals("Checkout", host.text(R.id.btn_checkout));
    }

    @Test
    public void taxesTaxExemptAndTheNonCashFee() {
        Host host = saleScreen("grill.owner", "grill1234");
        host.keyIn("2000");
        // $20.00 is taxed $1.30; the fee is 3.5% of $21.30, i.e. 0.7455, shown as $0.75.
        assertEquals("$1.30", text(host.row(R.id.tax_recycler_view, "State (6.5%)"), R.id.taxValue));
        assertEquals("Card Service Fee (3.5%)", host.text(R.id.ncaLabel));
        assertEquals("$0.75", host.text(R.id.ncaValue));
        assertEquals("Checkout $22.05", host.text(R.id.btn_checkout));

        // Tax exempt hides the tax rows, and the fee is recomputed on $20.00 as $0.70, giving
        // $20.70.
        host.popup(R.id.btn_down1, R.id.action_tax);
        assertEquals(View.GONE, host.view(R.id.tax_recycler_view).getVisibility());
        assertEquals("Checkout $20.70", host.text(R.id.btn_checkout));
        // Bypassing the fee hides it too, leaving the bare $20.00.
        host.popup(R.id.btn_down1, R.id.action_bypass);
        assertEquals(View.GONE, host.view(R.id.ncaContainer).getVisibility());
        assertEquals("Checkout $20.00", host.text(R.id.btn_checkout));

        PopupMenu menu = host.popupMenu(R.id.btn_down1);
        // Once applied, both menu entries switch their titles to offer undoing the change.
        assertEquals("Apply Tax", menu.getMenu().findItem(R.id.action_tax).getTitle().toString());
        assertEquals("Apply Fee", menu.getMenu().findItem(R.id.action_bypass).getTitle().toString());
        // Applies the fee again while the tax stays off, so $10.00 keyed after clearing totals
        // $10.35.
        menu.getMenu().performIdentifierAction(R.id.action_bypass, 0);
        host.settle();
        host.click(R.id.btn_clear);
        host.keyIn("1000");
        assertEquals("Checkout $10.35", host.text(R.id.btn_checkout));

        tab(host, "K");
        // On the cash tab the fee entry is hidden and no fee is charged, so with tax still off the
        // total is the keyed $10.00.
        assertFalse(host.popupMenu(R.id.btn_down1).getMenu().findItem(R.id.action_bypass).isVisible());
        assertEquals("Checkout $10.00", host.text(R.id.btn_checkout));
    }

    /** Cash and check, with the change due (a gift card, on the PAX terminal: PaxSaleScreenTest). */
    @Test
    public void cashAndCheckWithTheChangeDue() throws Exception {
        Host host = saleScreen("cafe.owner", "cafe1234");
        tab(host, "K");
        // On cash, $20.00 plus $1.30 tax is $21.30, so a $20.00 tender is refused and $50.00
        // leaves $28.70.
        host.keyIn("2000");
        host.click(R.id.btn_checkout);
        assertEquals("CASH CHARGE", heading());
        cashKeys(host, "2000");
        host.click(R.id.btn_ccheckout);
        okDialog(host, "Amount should not be less than total.");
        host.click(R.id.btn_cclear);
        chargeAndFinish(host, "5000");
        assertEquals("CASH DUE", heading());
        assertEquals("$28.70", host.text(R.id.changeAmount));
        host.click(R.id.btn_cashgiven);
        // Confirming the change was handed over hides the change panel.
        assertEquals(View.GONE, host.view(R.id.confirmCashGiven).getVisibility());

        host.option(R.id.action_salepad);
        tab(host, "Q");
        // A check for $10.00 plus $0.65 tax is tendered exactly at $10.65, so no change panel
        // stays open.
        host.keyIn("1000");
        host.click(R.id.btn_checkout);
        assertEquals("CHECK CHARGE", heading());
        chargeAndFinish(host, "1065");
        assertEquals(View.GONE, host.view(R.id.confirmCashGiven).getVisibility());

        // Payments are recorded in the order made: the cash sale first, then the check.
        JSONArray paid = payments();
        assertEquals(2, paid.length());
        assertEquals("K", paid.getJSONObject(0).getString("checkout_type"));
        assertEquals(21.3, paid.getJSONObject(0).getDouble("total"), 0.001);
        assertEquals("Q", paid.getJSONObject(1).getString("checkout_type"));
        assertEquals(10.65, paid.getJSONObject(1).getDouble("total"), 0.001);
    }

    /** Every share of the bill is paid, the last share takes what is still due, and the split ends with it. */
    @Test
    public void splitTheBillByCountAndPayEachPart() throws Exception {
        Host host = saleScreen("cafe.owner", "cafe1234");
        host.popup(R.id.btn_down1, R.id.action_split);
        // Splitting with no amount keyed is refused.
        okDialog(host, "Amount must be greater than zero.");
        host.keyIn("5190");
        host.popup(R.id.btn_down1, R.id.action_split);
        assertEquals("Split", heading());
        assertEquals("$51.90", host.text(R.id.dueAmount));
        host.click(R.id.btn_checkout);
        okDialog(host, "Please select split type.");
        ((Spinner) host.view(R.id.splitSpinner)).setSelection(2);
        host.settle();
        // A third of 51.90 is 17.30 (+ $1.12 tax), to the cent: exactly $18.42 pays each share.
        payShares(host, "$51.90 $34.60 $17.30", "1842", "1842", "1842");
        splitEnded(host);

        // The next sale is not a split; $10.00 in 3 is 3.33, 3.33 and the 3.34 still due (+ tax).
        host.keyIn("1000");
        assertEquals("Checkout $10.65", host.text(R.id.btn_checkout));
        host.popup(R.id.btn_down1, R.id.action_split);
        ((Spinner) host.view(R.id.splitSpinner)).setSelection(2);
        host.settle();
        // $3.33 plus tax $0.2165 is $3.55, and the last $3.34 plus $0.2171 is $3.56; the due runs
        // $10.00, $6.67, $3.34.
        payShares(host, "$10.00 $6.67 $3.34", "355", "355", "356");
        splitEnded(host);

        // Close leaves a split whose second share is still due, after confirming.
        host.keyIn("2000");
        host.popup(R.id.btn_down1, R.id.action_split);
        ((Spinner) host.view(R.id.splitSpinner)).setSelection(1);
        host.settle();
        payShares(host, "$20.00", "1065");
        host.option(R.id.action_close);
        // Confirms the close; the unpaid share is dropped and the split view ends.
        host.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        splitEnded(host);

        // Split by amount in cash: more than is due is refused before the cash pad opens.
        host.keyIn("2000");
        host.popup(R.id.btn_down1, R.id.action_split);
        // $25.00 is more than the $20.00 due.
        host.type(R.id.splitByAmount, "25.00");
        tab(host, "K");
        host.click(R.id.btn_checkout);
        okDialog(host, "Amount must not be greater than due amount.");
        assertEquals("Split", heading());
        host.option(R.id.action_close);
        host.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        splitEnded(host);

        JSONArray paid = payments();
        // The first three payments share one parent_id and the next three share another, so each
        // split groups its own shares under one id.
        double[] amounts = {17.30, 17.30, 17.30, 3.33, 3.33, 3.34};
        for (int i = 0; i < amounts.length; i++) {
            assertEquals(amounts[i], paid.getJSONObject(i).getDouble("amount"), 0);
            // Shares 0–2 are compared with payment 0's parent_id and shares 3–5 with payment 3's.
            assertEquals(paid.getJSONObject(i < 3 ? 0 : 3).getInt("parent_id"), paid.getJSONObject(i).getInt("parent_id"));
        }
        assertEquals(18.42, paid.getJSONObject(0).getDouble("total"), 0);
        assertTrue(paid.getJSONObject(0).getInt("parent_id") != paid.getJSONObject(3).getInt("parent_id"));
    }

    /** Pays each share of a split bill in cash, tendering exactly its "Checkout" amount; dues is what is due before each. */
    private static void payShares(Host host, String dues, String... cents) {
        // dues needs at least one entry per share or split(" ")[i] throws. The count of recorded
        // split transactions must equal the number of shares already paid.
        for (int i = 0; i < cents.length; i++) {
            assertEquals("Split", heading());
            assertEquals(dues.split(" ")[i], host.text(R.id.dueAmount));
            assertEquals(i, count(host, R.id.splitTransactions));
            // The checkout label is built from cents with BigDecimal, so "1842" becomes $18.42 and
            // "355" becomes $3.55.
            assertEquals("Checkout $" + new java.math.BigDecimal(cents[i]).movePointLeft(2), host.text(R.id.btn_checkout));
            tab(host, "K");
            host.click(R.id.btn_checkout);
            chargeAndFinish(host, cents[i]);
            // Tendering exactly the checkout amount leaves $0.00 change, which is then confirmed.
            assertEquals("$0.00", host.text(R.id.changeAmount));
            host.click(R.id.btn_cashgiven);
        }
    }

    /** After a split's last share: the split view is closed and its preferences cleared. */
    static void splitEnded(Host host) {
        // The split view is hidden, the heading is back to a "Sale - " one, and the split's stored
        // due, count and parent id are all zeroed.
        assertEquals(View.GONE, host.view(R.id.splitLayout).getVisibility());
        assertTrue(heading(), heading().startsWith("Sale - "));
        MyPreference pref = new MyPreference(host.top());
        assertFalse(pref.getSplitCheck());
        assertEquals(0f, pref.getSplitDueAmount(), 0);
        assertEquals(0, pref.getCheckoutCount());
        assertEquals(0, pref.getParentId());
    }

    @Test
    public void suspendAnOrderResumeItAndDeleteASavedOrder() throws Exception {
        Host host = saleScreen("cafe.owner", "cafe1234");
        host.keyIn("435");
        host.option(R.id.action_salepad);
        // The keyed $4.35 is not a cart item, so suspending is refused until a product is added.
        host.popup(R.id.btn_down, R.id.action_suspend);
        okDialog(host, "Please add items in the cart first.");

        largeCoffee(host);
        host.click(R.id.btn_add_multiple);
        tap(host.dialog().findViewById(R.id.btnPlus), host);
        tap(host.dialog().findViewById(R.id.btnAdd), host);
        host.top(MainActivity.class);
        host.popup(R.id.btn_down, R.id.action_suspend);
        // Suspending answers after a backend call, so the test waits for the success dialog before
        // checking it.
        host.waitUntil(() -> host.dialogText() != null && host.dialogText().contains("suspended"), 20000, "the order saved");
        okDialog(host, "Order suspended successully.");
        assertEquals("0 Items Added", host.text(R.id.orderQuantity));
        // A single Tea is added and suspended as a second order, so the backend holds two.
        tap(host.row(R.id.itemRecyclerView, "Tea"), host);
        host.popup(R.id.btn_down, R.id.action_suspend);
        host.waitUntil(() -> host.dialogText() != null && host.dialogText().contains("suspended"), 20000, "the order saved");
        okDialog(host, "Order suspended successully.");
        assertEquals(2, Backend.state().getJSONObject("orders").length());

        Spinner list = savedOrders(host, 3);
        android.app.Dialog orders = host.dialog();
        // The newest saved order comes first; the other's $10.85 is its $6.50 of Coffees plus the
        // keyed $4.35.
        assertTrue(list.getItemAtPosition(1).toString().startsWith("#S101-0002 - "));
        assertTrue(list.getItemAtPosition(2).toString().endsWith(" - $10.85"));
        // Loading with the prompt still selected is refused.
        tap(orders.findViewById(R.id.btnLoadModifier), host);
        okDialog(host, "Please select order.");

        list.setSelection(1);
        // Deletes the Tea order at position 1; once the list shrinks to 2, position 1 is the
        // remaining order.
        tap(orders.findViewById(R.id.btnDelete), host);
        host.waitUntil(() -> list.getCount() == 2, 20000, "the order deleted");
        okDialog(host, "Order deleted successfully.");
        list.setSelection(1);
        tap(orders.findViewById(R.id.btnLoadModifier), host);
        assertEquals("1 Items Added", host.text(R.id.orderQuantity));
        assertEquals("$6.50", host.text(R.id.orderPrice));
        assertEquals("$4.35", host.text(R.id.paymentAmount));
        // The loaded order restores the Coffee line and the keyed $4.35; $10.85 plus 6.5% tax
        // ($0.705, shown as $0.71) is $11.56.
        assertEquals("Checkout $11.56", host.text(R.id.btn_checkout));
        host.option(R.id.action_salepad);
        // The keypad carries on from the resumed amount: "0" makes 4350 cents, and back returns it
        // to $4.35.
        host.keyIn("0");
        assertEquals("$43.50", host.text(R.id.paymentAmount));
        host.click(R.id.btn_back);
        assertEquals("$4.35", host.text(R.id.paymentAmount));
        JSONObject left = Backend.state().getJSONObject("orders");
        assertEquals(1, left.length());
        assertEquals("S101-0001", left.getJSONObject(left.keys().next()).getString("saved_number"));

        tab(host, "K");
        host.click(R.id.btn_checkout);
        chargeAndFinish(host, "1800");
        // Charging the resumed order removes it from the saved orders.
        assertEquals(0, Backend.state().getJSONObject("orders").length());
        // Charged and recorded at the saved total: Coffee Large x2, $6.50 (not its options or
        // quantity counted twice).
        JSONObject coffee = payments().getJSONObject(0).getJSONArray("products").getJSONObject(0);
        assertEquals("Coffee 2 6.50", coffee.getString("product_name") + " " + coffee.getInt("product_quantity") + " " + coffee.getString("product_price"));
        assertEquals(11.56, payments().getJSONObject(0).getDouble("total"), 0.001);
    }

    /** On a Star printer (the cash drawer and the PAX printer: PaxSaleScreenTest). */
    @Test
    public void printAnOrderAndKitchenTicket() throws Exception {
        Host host = saleScreen("cafe.owner", "cafe1234");
        host.option(R.id.action_salepad);
        PopupMenu none = host.popupMenu(R.id.btn_down);
        // With no printer stored, neither Print nor the cash drawer is offered.
        assertFalse(none.getMenu().findItem(R.id.action_print).isVisible());
        assertFalse(none.getMenu().findItem(R.id.action_drawer).isVisible());
        none.dismiss();

        PrinterSettingManager printers = new PrinterSettingManager(host.top());
        // Both entries point at one address, and the receipt and the kitchen ticket are both read
        // back from target/printer-out.txt.
        printers.storePrinterSettings(0, new PrinterSettings(0, ModelCapability.getModelTitle(0), "TCP:10.77.0.1",
                ModelCapability.getPortSettings(0), "", "", true, ModelCapability.getDefaultPaperSize(0), "R"));
        printers.storePrinterSettings(1, new PrinterSettings(0, ModelCapability.getModelTitle(0), "TCP:10.77.0.1",
                ModelCapability.getPortSettings(0), "", "", true, ModelCapability.getDefaultPaperSize(0), "K"));
        tap(host.row(R.id.itemRecyclerView, "Tea"), host);
        tap(host.row(R.id.itemRecyclerView, "Bagel"), host);
        File out = new File("target/printer-out.txt");
        // The file's length is noted first so that printed() reads only what this step appends.
        long before = out.length();
        PopupMenu menu = host.popupMenu(R.id.btn_down);
        // The menu offers Print once the receipt printer answers its status check.
        host.waitUntil(() -> menu.getMenu().findItem(R.id.action_print).isVisible(), 20000, "the printer to answer");
        assertTrue(menu.getMenu().findItem(R.id.action_print).isVisible());
        menu.getMenu().performIdentifierAction(R.id.action_print, 0);
        // (?s) lets . match newlines, so the wait passes once the kitchen section, with its Bagel,
        // has been written.
        host.waitUntil(() -> printed(out, before).matches("(?s).*Kitchen.*Bagel.*"), 30000, "the tickets printed");
        String tickets = printed(out, before);
        String receipt = tickets.substring(0, tickets.indexOf("Kitchen"));
        String kitchen = tickets.substring(tickets.indexOf("Kitchen"));
        // The receipt is everything before "Kitchen"; $5.59 is the $5.25 of Tea and Bagel plus
        // 6.5% tax ($0.34125, shown as $0.34).
        assertTrue(tickets, receipt.contains("Tea") && receipt.contains("Bagel") && receipt.contains("$5.59"));
        assertTrue(kitchen, kitchen.contains("Tea") && kitchen.contains("Bagel"));

        long suspended = out.length();
        host.pause(1000);
        // Suspending prints the order's tickets as well, now carrying its saved number.
        host.popup(R.id.btn_down, R.id.action_suspend);
        host.waitUntil(() -> printed(out, suspended).matches("(?s).*Kitchen.*Bagel.*"), 30000, "the order's tickets printed");
        assertTrue(printed(out, suspended), printed(out, suspended).contains("Transaction #: S101-0001"));

        // The order resumed and printed twice: each copy carries its number once.
        savedOrders(host, 2).setSelection(1);
        tap(host.dialog().findViewById(R.id.btnLoadModifier), host);
        // Each pass notes the file length, reopens the menu and prints again, so each copy is
        // checked on its own output.
        for (int copy = 0; copy < 2; copy++) {
            long from = out.length();
            host.pause(1000);
            PopupMenu again = host.popupMenu(R.id.btn_down);
            host.waitUntil(() -> again.getMenu().findItem(R.id.action_print).isVisible(), 20000, "the printer to answer");
            again.getMenu().performIdentifierAction(R.id.action_print, 0);
            host.waitUntil(() -> printed(out, from).matches("(?s).*Kitchen.*Bagel.*"), 30000, "the resumed order's tickets");
            String copyPrinted = printed(out, from);
            assertTrue(copyPrinted, copyPrinted.contains("Transaction #: S101-0001") && !copyPrinted.contains("Transaction #: Transaction"));
        }
    }

    static String printed(File file, long from) {
        try {
            byte[] all = Files.readAllBytes(file.toPath());
            // The offset is clamped to the file's length and the count to zero, so an offset past
            // the end yields "". A missing or unreadable file also gives "", which keeps the waits
            // above polling instead of failing.
            return new String(all, (int) Math.min(from, all.length), (int) Math.max(0, all.length - from), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
