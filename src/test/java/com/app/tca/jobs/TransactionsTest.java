/*
 * Drives the transactions list and the transaction details screen. The first test records eleven
 * payments, spreads them over days and checks the list shows ten per page, with the eleventh after
 * a scroll to the end. It also checks that a search by amount or reference narrows the list and
 * pages the same way. The second, on a PAX A920, resends a receipt by email and text and prints
 * it, counting sections in the PAX printer output file. The third stores a TCP printer setting and
 * checks the text it prints. scrollToEnd and prints are package-private static, so other tests in
 * the package can call them.
 */
package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.TransactionDetailsActivity;
import com.app.tca.activities.TransactionsActivity;
import com.app.tca.helpers.ModelCapability;
import com.app.tca.helpers.PrinterSettingManager;
import com.app.tca.models.PrinterSettings;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Browse and search the transactions; open one, resend and print its receipt. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    @Before
    public void seed() {
        Backend.reset();
    }

    @Test
    public void transactionsComeADayPageAtATimeAndAreSearched() throws Exception {
        Host host = Host.signIn("cafe.owner", "cafe1234");
        for (int day = 0; day < 11; day++) {
            // Days 0 to 10 alternate "K" and "Q" with amounts $10.00 to $20.00; for example day 5
            // records "Q" with "15.00".
            Payments.record("makepayment", day % 2 == 0 ? "K" : "Q", (10 + day) + ".00");
        }
        Payments.spreadOverDays();
        host.menu(R.id.drawerTransactions);
        host.top(TransactionsActivity.class);
        RecyclerView list = (RecyclerView) host.view(R.id.transaction_recycler_view);
        // The wait needs both ten children and no pending layout, so screenText reads rows that
        // are laid out.
        host.waitUntil(() -> list.getChildCount() == 10 && !list.isLayoutRequested(), 10000, "the first page: ten days");
        assertEquals(10, list.getAdapter().getItemCount());
        String firstPage = host.screenText();
        assertTrue(firstPage, firstPage.contains("Cash") && firstPage.contains("Check") && firstPage.contains("Amount: $19.00"));
        // The first page ends at $19.00; day 10's $20.00 only appears once the next page loads.
        assertFalse(firstPage.contains("$20.00"));
        scrollToEnd(host);
        host.waitUntil(() -> list.getAdapter().getItemCount() == 11 && host.screenText().contains("Amount: $20.00"), 10000,
                "the next page: the eleventh day");

        // $15.00 is day 5's payment alone, and the one row must show Check.
        host.type(R.id.searchText, "15.00");
        host.waitUntil(() -> list.getAdapter().getItemCount() == 1 && host.screenText().contains("Check"), 10000,
                "the one payment of $15.00");
        host.type(R.id.searchText, "99.99");
        // The search clears the list as it asks: the answer has come when the spinner stops.
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) host.view(R.id.swipeRefreshLayout);
        host.waitUntil(() -> list.getAdapter().getItemCount() == 0 && !spinner.isRefreshing(), 10000, "no payment of $99.99");
        // All eleven payments match this reference text, so search results page too: ten first,
        // the eleventh after a scroll.
        host.type(R.id.searchText, "1011");
        host.waitUntil(() -> list.getChildCount() == 10 && !list.isLayoutRequested(), 10000, "the first ten references that match");
        scrollToEnd(host);
        host.waitUntil(() -> list.getAdapter().getItemCount() == 11, 10000, "the eleventh reference");
    }

    @Test
    public void aReceiptIsResentByEmailAndTextAndPrinted() throws Exception {
        // The PAX make and model are set before sign-in.
        ShadowBuild.setManufacturer("PAX");
        ShadowBuild.setModel("A920");
        Host host = Host.signIn("market.owner", "market1234");
        Payments.paxCredit(1250);
        host.menu(R.id.drawerTransactions);
        host.top(TransactionsActivity.class);
        host.waitUntil(() -> host.screenText().contains("Amount: $12.50"), 10000, "the sale in the list");
        host.clickRow(R.id.transaction_item, "Amount: $12.50");
        host.top(TransactionDetailsActivity.class);
        host.waitUntil(() -> host.view(R.id.body).isShown(), 10000, "the receipt");
        String receipt = host.screenText();
        assertTrue(receipt, receipt.contains("Method: Credit Card") && receipt.contains("Account: VISA 1111")
                && receipt.contains("Batch #:") && receipt.contains("Total $12.50"));

        host.click(R.id.btn_send_receipt);
        // settle lets the dialog switch to the email form before its address field is looked up.
        host.dialog().findViewById(R.id.btn_email).performClick();
        host.settle();
        EditText email = host.dialog().findViewById(R.id.emailAddress);
        email.setText("customer@example");
        host.choose("OK");
        // An address with no dot after the @ is refused with an inline error, and the dialog stays
        // open.
        assertEquals("Please valid email address.", String.valueOf(email.getError()));
        email.setText("customer@example.com");
        host.choose("OK");
        host.waitUntil(() -> "Receipt Receipt sent successfully. OK".equals(host.dialogText()), 10000, "the email receipt sent");
        host.choose("OK");

        host.click(R.id.btn_send_receipt);
        host.dialog().findViewById(R.id.btn_text).performClick();
        host.settle();
        ((EditText) host.dialog().findViewById(R.id.phoneNumber)).setText("5550001234");
        host.choose("OK");
        host.waitUntil(() -> "Receipt Receipt sent successfully. OK".equals(host.dialogText()), 10000, "the text receipt sent");
        // The backend lists receipts in the order they were sent; the phone number is stored with
        // a +1 prefix.
        JSONArray sent = Backend.state().getJSONArray("receipts");
        assertEquals(2, sent.length());
        assertEquals("customer@example.com", sent.getJSONObject(0).getString("send_to"));
        assertEquals("+15550001234", sent.getJSONObject(1).getString("send_to"));
        host.choose("OK");

        // The count is taken before printing, so the check holds whatever earlier prints left in
        // the file.
        int printed = prints();
        host.click(R.id.btn_send_receipt);
        host.dialog().findViewById(R.id.btn_print).performClick();
        host.waitUntil(() -> prints() == printed + 1, 10000, "the receipt printed");
    }

    @Test
    public void elsewhereTheReceiptPrintsOnTheStarPrinter() throws Exception {
        Host host = Host.signIn("cafe.owner", "cafe1234");
        // The printer setting is stored before the sale, so the send-receipt dialog can find the
        // TCP printer and show its print button.
        new PrinterSettingManager(RuntimeEnvironment.getApplication()).storePrinterSettings(0, new PrinterSettings(3,
                ModelCapability.getModelTitle(3), "TCP:10.77.0.1", ModelCapability.getPortSettings(3), "", "TSP654", false, 576, "R"));
        Payments.record("makepayment", "K", "14.00");
        VoidTest.open(host, "Amount: $14.00");
        host.click(R.id.btn_send_receipt);
        View print = host.dialog().findViewById(R.id.btn_print);
        host.waitUntil(print::isShown, 15000, "the printer found online");
        File out = new File("target/printer-out.txt");
        // Only output after this offset is read, so text from earlier prints in the same file is
        // ignored.
        long before = out.length();
        print.performClick();
        host.waitUntil(() -> SaleScreenTest.printed(out, before).contains("CUSTOMER COPY"), 15000, "the receipt printed");
        String printed = SaleScreenTest.printed(out, before);
        assertTrue(printed, printed.contains("Method: Cash") && printed.contains("Transaction #:1011001")
                && printed.contains("$14.00") && printed.contains("CUSTOMER COPY"));
    }

    static void scrollToEnd(Host host) {
        // Scrolls so the bottom of the content meets the bottom of the view: content 3000 high in
        // a view 1200 high gives y = 1800. settle then lets the list react, for instance by
        // loading the next page.
        androidx.core.widget.NestedScrollView scroll = (androidx.core.widget.NestedScrollView) host.view(R.id.my_scroll_view);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight() - scroll.getHeight());
        host.settle();
    }

    /** Receipts printed by the PAX terminal's printer so far. */
    static int prints() {
        try {
            File out = new File("target/pax-printer.txt");
            // The -1 limit keeps trailing empty parts, so n "---- print " markers give n + 1 parts
            // and the count is n; with no file the count is 0.
            return out.exists() ? Files.readString(out.toPath(), StandardCharsets.UTF_8).split("---- print ", -1).length - 1 : 0;
        } catch (Exception e) {
            // Any read error fails the test as an AssertionError, so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
    }
}
