package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.NewPrinterActivity;
import com.app.tca.activities.ReceiptActivity;
import com.app.tca.activities.SettingsActivity;
import com.app.tca.activities.SummaryActivity;
import com.app.tca.helpers.MyPreference;
import com.app.tca.helpers.PrinterSettingManager;
import com.suke.widget.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.TreeSet;

/** The printer screen: the PAX built-in printer, and Star printers found by the printer search. */
@RunWith(RobolectricTestRunner.class)
public class PrintersTest {
    static final File OUT = new File("target/printer-out.txt");

    @Before
    public void seed() {
        Backend.reset();
    }

    /**
     * The printer search broadcasts on every network it is on, so it may run only in the network
     * namespace of tools/netns.sh, where the stand-in printer answers.
     */
    private static void onlyInTheTestNetwork() throws Exception {
        TreeSet<String> names = new TreeSet<>();
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            names.add(n.getName());
        }
        assertEquals("the printer search runs only in tools/netns.sh's network namespace", "[lo, veth0, veth1]", names.toString());
    }

    private static Host printers(String user, String password) {
        Host host = Host.signIn(user, password);
        host.menu(R.id.drawerSettings);
        host.top(SettingsActivity.class);
        host.click(R.id.btn_printer);
        host.top(NewPrinterActivity.class);
        return host;
    }

    private static void pick(Host host, int spinner, int position) {
        host.pick((Spinner) host.dialogView(spinner), position);
    }

    /** Adds the printer that the LAN search finds, as the given model (position in the list). */
    private static void addPrinter(Host host, int model, boolean kitchen) {
        host.option(R.id.action_add);
        pick(host, R.id.connectionMode, 3);
        Spinner found = (Spinner) host.dialogView(R.id.foundPrinter);
        host.waitUntil(() -> found.getCount() > 1 && found.isShown(), 30000, "the printer search");
        pick(host, R.id.foundPrinter, 1);
        pick(host, R.id.printerName, model);
        if (kitchen) {
            host.dialogView(R.id.kitchenPrinter).performClick();
            host.dialogView(R.id.printSuspended).performClick();
        }
        host.dialogView(R.id.btn_addPrinter).performClick();
        host.settle();
    }

    private static String rows(Host host) {
        RecyclerView list = (RecyclerView) host.view(R.id.printer_recycler_view);
        host.pause(300);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            b.append(((TextView) list.getChildAt(i).findViewById(R.id.headingDateTime)).getText()).append(';');
        }
        return b.toString();
    }

    @Test
    public void addAndRemoveStarPrinters() throws Exception {
        onlyInTheTestNetwork();
        Host host = printers("cafe.owner", "cafe1234");
        assertEquals(View.GONE, host.view(R.id.paxLayout).getVisibility());
        assertEquals("", rows(host));

        host.option(R.id.action_add);
        host.dialogView(R.id.btn_addPrinter).performClick();
        assertEquals("Select valid connection mode is required.", ShadowToast.getTextOfLatestToast());
        host.dialogView(R.id.iv_close_dialog).performClick();

        addPrinter(host, 5, false);
        addPrinter(host, 6, true);
        assertEquals("TSP100 (Receipt);TSP650II (Kitchen);", rows(host));
        PrinterSettingManager stored = new PrinterSettingManager(RuntimeEnvironment.getApplication());
        assertEquals("TCP:10.77.0.1", stored.getPrinterSettings(0).getPortName());
        assertEquals("K", stored.getPrinterSettings(1).getPrinterType());
        assertEquals("S", new MyPreference(RuntimeEnvironment.getApplication()).getPrintWhen());
        // A receipt printer added later keeps the kitchen printer's choice.
        addPrinter(host, 5, false);
        assertEquals("S", new MyPreference(RuntimeEnvironment.getApplication()).getPrintWhen());

        RecyclerView list = (RecyclerView) host.view(R.id.printer_recycler_view);
        list.getChildAt(1).performClick();
        host.choose("YES");
        assertEquals("TSP100 (Receipt);", rows(host));
        assertNull(stored.getSinglePrinterSettings("K"));

        // Next visit: the stored receipt printer is listed once it answers.
        host.back();
        host.click(R.id.btn_printer);
        host.top(NewPrinterActivity.class);
        host.waitUntil(() -> rows(host).equals("TSP100 (Receipt);"), 20000, "the stored printer to answer");
    }

    @Test
    public void paxPrinterToggle() {
        ShadowBuild.setManufacturer("PAX");
        ShadowBuild.setModel("A920");
        Host host = printers("market.owner", "market1234");
        assertEquals(View.VISIBLE, host.view(R.id.paxLayout).getVisibility());
        MyPreference pref = new MyPreference(RuntimeEnvironment.getApplication());
        boolean before = pref.getPaxPrinterEnabled();
        host.tap(R.id.paxToggle);
        assertEquals(!before, pref.getPaxPrinterEnabled());
        host.tap(R.id.paxToggle);
        assertEquals(before, pref.getPaxPrinterEnabled());
        host.back();
        host.click(R.id.btn_printer);
        assertEquals(before, ((SwitchButton) host.top(NewPrinterActivity.class).findViewById(R.id.paxToggle)).isChecked());
    }

    /**
     * A cash receipt printed from the receipt screen reaches the Star printer that the
     * printer screen stored; the sale is saved through the backend (gateway M) or through the
     * gateway-W save.
     */
    private static void cashReceiptPrints(String user, String password, String expected) throws Exception {
        onlyInTheTestNetwork();
        Host host = printers(user, password);
        // A Star Line model, so the receipt goes to the printer as text.
        addPrinter(host, 6, false);
        host.back();
        host.back();

        host.keyIn("1250");
        SaleScreenTest.tab(host, "K");
        host.click(R.id.btn_checkout);
        SaleScreenTest.cashKeys(host, "2000");
        host.click(R.id.btn_ccheckout);
        host.top(SummaryActivity.class);
        host.click(R.id.btn_confirm);
        host.top(ReceiptActivity.class);
        long before = OUT.length();
        host.waitUntil(() -> host.view(R.id.printContainer).getVisibility() == View.VISIBLE, 20000, "the printer to answer");
        // The screen shows the button as soon as the printer answers, and lets the printer go
        // just after; a merchant's tap comes later.
        host.pause(500);
        host.click(R.id.printContainer);
        // The receipt ends with the copy's name.
        host.waitUntil(() -> SaleScreenTest.printed(OUT, before).contains("CUSTOMER COPY"), 30000, "the receipt at the printer");
        String printed = SaleScreenTest.printed(OUT, before);
        assertTrue(printed, printed.contains(expected) && printed.contains("$13.31") && printed.contains("CUSTOMER COPY"));
    }

    @Test
    public void aCashReceiptPrintsGatewayM() throws Exception {
        cashReceiptPrints("cafe.owner", "cafe1234", "Corner Cafe");
    }

    @Test
    public void aCashReceiptPrintsGatewayW() throws Exception {
        cashReceiptPrints("grill.owner", "grill1234", "Harbor Grill");
    }
}
