/*
 * Robolectric tests that make card sales on a PAX terminal through the app, then list, search,
 * open, print and close its batches, and check the daily automatic close alarm. Each test drives
 * the screens through a signed-in Host, then checks three outside records: the backend's JSON
 * state, the terminal's open-batch record count read with POSLink report requests, and the
 * printer's output file, where each print adds a line starting "---- print ". The backend is reset
 * before each test, but the terminal is not, so seed settles it first. The alarm helpers check
 * that AlarmManager holds exactly one wake-up alarm at the next occurrence of a clock time, and
 * fire it by sending its PendingIntent.
 */
package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.AddTipActivity;
import com.app.tca.activities.BatchDetailsActivity;
import com.app.tca.activities.BatchSuccessActivity;
import com.app.tca.activities.MainActivity;
import com.app.tca.activities.NewBatchActivity;
import com.app.tca.activities.PostSignatureActivity;
import com.app.tca.activities.ReceiptActivity;
import com.app.tca.activities.SummaryActivity;
import com.pax.poslink.BatchRequest;
import com.pax.poslink.CommSetting;
import com.pax.poslink.PosLink;
import com.pax.poslink.ReportRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The batches of gateway P, on a PAX A920 with its terminal and printer. */
@RunWith(RobolectricTestRunner.class)
public class BatchTest {
    /**
     * Nothing here empties this file between tests, so tests count prints relative to a count
     * taken just before (prints + 1, prints + 2) rather than as absolute numbers.
     */
    static final File PRINTER = new File("target/pax-printer.txt");

    @Before
    public void seed() {
        Backend.reset();
        // The manufacturer and model make the app behave as on a PAX A920; the daily-close test
        // switches the model to E800 before signing in.
        ShadowBuild.setManufacturer("PAX");
        ShadowBuild.setModel("A920");
        // A card number set by an earlier test would otherwise be used for every sale here; only
        // openABatchAndPrintItsReport sets one, for its second sale.
        System.clearProperty("pax.card.number");
        // The terminal lives on between tests: it settles what earlier runs left open, as the
        // backend starts afresh.
        settleTerminal();
    }

    @After
    public void card() {
        System.clearProperty("pax.card.number");
    }

    @Test
    public void browseAndSearchTheBatches() throws Exception {
        Host h = Host.signIn("market.owner", "market1234");
        String first = sale(h, "1250");
        openBatches(h);
        assertEquals(List.of("Batch #" + first + " Open Gross Total: $13.31"), rows(h));
        closeAll(h);
        String second = sale(h, "725");
        openBatches(h);
        // Closed rows carry a close date and time that changes on each run, so the regex strips it
        // before comparing; the newer, open batch is listed first.
        assertEquals(List.of("Batch #" + second + " Open Gross Total: $7.72",
                "Batch #" + first + " Closed Method: Manual Gross Total: $13.31"), rows(h).stream()
                .map(r -> r.replaceAll(" \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d [AP]M", "")).toList());
        // Searching by the first batch number filters the list down to that one closed row.
        h.type(R.id.searchText, first);
        h.waitUntil(() -> rows(h).size() == 1, 5000, "the search");
        assertTrue(rows(h).get(0).startsWith("Batch #" + first + " Closed"));
        // No batch has this number: the list is empty until the search is cleared.
        h.type(R.id.searchText, "99999");
        // The search empties the list as it asks: the answer has come when the screen stops loading.
        h.waitUntil(() -> rows(h).isEmpty() && !loading(h), 5000, "the search");
        // Clearing the search brings back both batches.
        h.type(R.id.searchText, "");
        h.waitUntil(() -> rows(h).size() == 2, 5000, "the whole list again");
    }

    @Test
    public void openABatchAndPrintItsReport() throws Exception {
        Host h = Host.signIn("market.owner", "market1234");
        String batch = sale(h, "1250");
        // The second sale is paid with a card starting 5454, which the details screen shows as
        // MASTERCARD 5454 and the report counts under MC.
        System.setProperty("pax.card.number", "5454545454545454");
        sale(h, "2000");
        openBatches(h);
        openRow(h, 0);
        assertEquals(" Open", h.text(R.id.batchStatus));
        assertEquals("2", h.text(R.id.batchTransactions));
        assertEquals("$34.61", h.text(R.id.batchGross));
        // The details list has one row per transaction, here the two sales.
        assertEquals(2, ((RecyclerView) h.view(R.id.batch_recycler_view)).getAdapter().getItemCount());
        h.type(R.id.searchText, "5454");
        h.waitUntil(() -> ((RecyclerView) h.view(R.id.batch_recycler_view)).getAdapter().getItemCount() == 1, 5000, "the card search");
        assertTrue(h.screenText(), h.screenText().matches(".* MASTERCARD 5454 .* Amount: \\$21.30 .*"));
        h.type(R.id.searchText, "");
        h.waitUntil(() -> ((RecyclerView) h.view(R.id.batch_recycler_view)).getAdapter().getItemCount() == 2, 5000, "the whole batch");
        // The print count taken here is the base for every later print check in this test.
        int prints = prints();
        // With the backend out of reach the report cannot be had: the error is told, nothing prints.
        Backend.fail("batchprint", false);
        h.option(R.id.action_print);
        h.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("ServerError"), 10000, "the error");
        assertEquals(prints, prints());
        // This request is expected to reach the backend and add exactly one print.
        h.option(R.id.action_print);
        h.waitUntil(() -> prints() == prints + 1, 10000, "the batch report on the PAX printer");
        // lastPrint gives width, "gray" and gray level; 404 wide with gray 500 is the A920 print,
        // against 576 and gray 4 on the E800.
        assertTrue(lastPrint(), lastPrint().matches("404x\\d+ gray 500"));
        // The report is read by reflection from the activity's batchPrintController, whose
        // rootView holds the laid-out report; its visible texts are joined with spaces.
        String report = String.join(" ", texts((View) field(field(h.top(), "batchPrintController"), "rootView")));
        assertTrue(report, report.contains("Batch # " + batch + " "));
        assertTrue(report, report.contains("Card Count Total Tips"));
        assertTrue(report, report.contains("VI 1 $13.31 $0.00"));
        assertTrue(report, report.contains("MC 1 $21.30 $0.00"));
        // Printing leaves the batch open on the terminal and the backend.
        assertEquals(2, terminalRecords());
        assertEquals("O", batch(batch, "status"));
        // A closed batch's report also tells when it was closed.
        closeAll(h);
        openBatches(h);
        openRow(h, 0);
        h.option(R.id.action_print);
        // prints + 2, because the open batch's report printed earlier in this test.
        h.waitUntil(() -> prints() == prints + 2, 10000, "the closed batch's report on the PAX printer");
        report = String.join(" ", texts((View) field(field(h.top(), "batchPrintController"), "rootView")));
        assertTrue(report, report.matches(".*Batch # " + batch + " \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d [AP]M .*"));
    }

    @Test
    public void closeABatch() throws Exception {
        Host h = Host.signIn("market.owner", "market1234");
        String batch = sale(h, "1250");
        openBatches(h);
        openRow(h, 0);
        // Cancel at the question closes nothing.
        h.click(R.id.btn_close_batch);
        // The negative button is Cancel; the pause gives any close that did start time to reach
        // the terminal and backend before they are checked.
        h.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        h.pause(500);
        assertEquals(1, terminalRecords());
        assertEquals("O", batch(batch, "status"));
        int prints = prints();
        h.click(R.id.btn_close_batch);
        assertEquals(h.top().getString(R.string.app_name) + " Are you sure you are ready to close this batch ? Cancel Close",
                h.dialogText());
        h.dialogButton(DialogInterface.BUTTON_POSITIVE);
        h.top(BatchSuccessActivity.class);
        assertEquals("Batch #" + batch + " closed successfully.", h.text(R.id.batchMessage));
        // Closing settles the terminal (no records left) and marks the backend batch closed ("C")
        // with close type manual ("M").
        assertEquals(0, terminalRecords());
        assertEquals("C", batch(batch, "status"));
        assertEquals("M", batch(batch, "close_type"));
        // A successful close also prints the closed batch's report.
        h.waitUntil(() -> prints() == prints + 1, 10000, "the closed batch's report on the PAX printer");
        h.click(R.id.btnDone);
        h.top(NewBatchActivity.class);
        h.waitUntil(() -> !rows(h).isEmpty(), 10000, "the batch list");
        // After Done the list shows the closed batch with its close time and method.
        assertTrue(rows(h).get(0), rows(h).get(0).matches("Batch #" + batch + " Closed \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d [AP]M Method: Manual Gross Total: \\$13.31"));
    }

    @Test
    public void closeAllBatches() throws Exception {
        Host h = Host.signIn("market.owner", "market1234");
        String first = sale(h, "1250");
        // The merchant settled on the terminal itself: the backend still holds that batch open.
        settleTerminal();
        String second = sale(h, "725");
        openBatches(h);
        h.option(R.id.action_batch_close);
        h.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        // After Cancel the terminal still holds only the second sale, and both backend batches
        // stay open.
        assertEquals(1, terminalRecords());
        assertEquals(List.of("O", "O"), List.of(batch(first, "status"), batch(second, "status")));
        // Closing all closes both backend batches, including the one the terminal had already
        // settled.
        closeAll(h);
        assertEquals(0, terminalRecords());
        for (String b : List.of(first, second)) {
            assertEquals("C", batch(b, "status"));
            assertEquals("M", batch(b, "close_type"));
        }
    }

    @Test
    public void theDailyCloseRunsAtTheMerchantsTimeAndAgainAfterARestart() throws Exception {
        // On an E800, which reaches the terminal over USB and has the wide printer with a cutter.
        ShadowBuild.setModel("E800");
        long signedIn = System.currentTimeMillis();
        Host h = Host.signIn("market.owner", "market1234");
        // Sign-in sets the alarm for 21:00, the close time here when the merchant's settings are
        // left as seeded.
        ShadowAlarmManager.ScheduledAlarm alarm = batchCloseAlarm(21, 0, signedIn);
        String batch = sale(h, "1250");
        int prints = prints();
        long fired = System.currentTimeMillis();
        fire(h, alarm);
        h.waitUntil(() -> "C".equals(batch(batch, "status")), 10000, "the automatic close");
        // Close type "A" marks the automatic close, against "M" for a close from the screens.
        assertEquals("A", batch(batch, "close_type"));
        assertEquals(0, terminalRecords());
        h.waitUntil(() -> prints() == prints + 1, 10000, "the closed batch's report on the PAX printer");
        assertTrue(lastPrint(), lastPrint().matches("576x\\d+ gray 4"));
        // The printed lines are read once: the terminal's printer may be writing between two reads.
        h.waitUntil(() -> printLines().stream().reduce((first, last) -> last).orElse("").equals("---- cut paper (mode 0) ----"), 5000, "the paper cut");
        // After it goes off, exactly one alarm is set again for the next 21:00 after the firing
        // time.
        batchCloseAlarm(21, 0, fired);
        // A restart loses the alarm; the boot broadcast sets it again.
        alarms().cancel(alarm.operation);
        assertEquals(null, shadowOf(alarms()).getNextScheduledAlarm());
        long booted = System.currentTimeMillis();
        // The boot-completed broadcast is expected to set the alarm again for the next 21:00.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        h.settle();
        batchCloseAlarm(21, 0, booted);
    }

    @Test
    public void theDailyCloseTimeFollowsTheMerchantsSettings() throws Exception {
        // With an empty close time, the alarm that sign-in sets is for 17:30.
        merchantSetting("merchant_batch_close_time", "");
        long signedIn = System.currentTimeMillis();
        Host h = Host.signIn("market.owner", "market1234");
        batchCloseAlarm(17, 30, signedIn);
        h.menu(R.id.drawerLogout);
        // With auto close turned off, no alarm is scheduled after signing in again.
        merchantSetting("merchant_batch_auto_close_enabled", "N");
        h.logIn("market.owner", "market1234");
        assertEquals(List.of(), shadowOf(alarms()).getScheduledAlarms());
    }

    @Test
    public void theDailyCloseWaitsWhileNoOneIsSignedIn() throws Exception {
        long signedIn = System.currentTimeMillis();
        Host h = Host.signIn("market.owner", "market1234");
        String batch = sale(h, "1250");
        ShadowAlarmManager.ScheduledAlarm alarm = batchCloseAlarm(21, 0, signedIn);
        h.menu(R.id.drawerLogout);
        h.top(com.app.tca.activities.LoginActivity.class);
        int prints = prints();
        // Firing while signed out must leave the terminal record, the open backend batch and the
        // print count unchanged.
        fire(h, alarm);
        // A fixed pause, because a close that does not happen gives nothing to wait for.
        h.pause(1500);
        assertEquals(1, terminalRecords());
        assertEquals("O", batch(batch, "status"));
        assertEquals(prints, prints());
    }

    // ---- the merchant's steps

    /** A card sale of the amount keyed in (cents) through checkout, paid on the PAX terminal; its batch number. */
    static String sale(Host h, String cents) throws Exception {
        // Each sale starts from the main screen, however deep the previous step left the app.
        toMain(h);
        h.keyIn(cents);
        h.click(R.id.btn_checkout);
        h.top(AddTipActivity.class);
        h.click(R.id.notip);
        h.top(SummaryActivity.class);
        h.click(R.id.btn_confirm);
        // The paid sale ends on the signature screen or straight on the receipt, depending on
        // whether the app asks for a signature.
        h.waitUntil(() -> h.top() instanceof PostSignatureActivity || h.top() instanceof ReceiptActivity, 20000, "the paid sale");
        if (h.top() instanceof PostSignatureActivity) {
            h.sign(h.view(R.id.signature_pad));
            h.click(R.id.btn_continue);
        }
        h.top(ReceiptActivity.class);
        h.click(R.id.btnThanks);
        h.top(MainActivity.class);
        // The backend payment with the largest payment_id is taken to be this sale's, and its
        // batch_id is returned.
        JSONObject payments = Backend.state().getJSONObject("payments");
        JSONObject last = null;
        for (String id : payments.keySet()) {
            if (last == null || payments.getJSONObject(id).getInt("payment_id") > last.getInt("payment_id")) {
                last = payments.getJSONObject(id);
            }
        }
        return last.getString("batch_id");
    }

    static void toMain(Host h) {
        // Presses back until MainActivity is on top.
        while (!(h.top() instanceof MainActivity)) {
            h.back();
        }
    }

    static void openBatches(Host h) {
        toMain(h);
        h.menu(R.id.drawerBatches);
        h.top(NewBatchActivity.class);
        // Waits for at least one row, so this is only for use once a batch exists.
        h.waitUntil(() -> !rows(h).isEmpty(), 10000, "the batch list");
    }

    static void closeAll(Host h) throws Exception {
        // Reuses the batch list if it is already showing, otherwise opens it from the main screen.
        if (!(h.top() instanceof NewBatchActivity)) {
            openBatches(h);
        }
        h.option(R.id.action_batch_close);
        h.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The confirmation dialog's text begins with the app name, its title, and ends with its OK
        // button.
        h.waitUntil(() -> (h.top().getString(R.string.app_name) + " All batches are closed forcefully. OK").equals(h.dialogText()), 10000, "the close of all batches");
        h.dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    static void openRow(Host h, int row) {
        RecyclerView list = (RecyclerView) h.view(R.id.batch_recycler_view);
        // findViewHolderForAdapterPosition returns a holder only for a row that is laid out, so
        // the row must be on screen.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        h.top(BatchDetailsActivity.class);
        // The details have loaded once the transaction count is no longer empty.
        h.waitUntil(() -> !h.text(R.id.batchTransactions).isEmpty(), 10000, "the batch's details");
    }

    // ---- what the app shows and what the stand-ins hold

    /** The batch list's rows, each as its visible texts. */
    static List<String> rows(Host h) {
        // Only the RecyclerView's current child views are read, not every item of its adapter.
        RecyclerView list = (RecyclerView) h.view(R.id.batch_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Texts are joined with spaces, then runs of whitespace collapse to one space so
            // layout line breaks do not matter.
            rows.add(String.join(" ", texts(list.getChildAt(i))).replaceAll("\\s+", " ").trim());
        }
        return rows;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE adds nothing, nor does any of its children; views that are
        // neither TextView nor ViewGroup are skipped.
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView) {
                out.add(((TextView) v).getText().toString());
            } else if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    out.addAll(texts(((ViewGroup) v).getChildAt(i)));
                }
            }
        }
        return out;
    }

    /** Whether the batch list waits for the backend's answer. */
    static boolean loading(Host h) {
        try {
            // Reads the top activity's private "loading" field; any reflection error becomes an
            // AssertionError, so the waitUntil lambdas need no throws clause.
            return (Boolean) field(h.top(), "loading");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A field of the batch that the backend holds for Parkside Market (merchant 103). */
    static String batch(String number, String key) {
        try {
            // Backend batches are keyed by merchant id and batch number, as "103:" + number.
            return Backend.state().getJSONObject("batches").getJSONObject("103:" + number).getString(key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Changes a setting of Parkside Market (merchant 103) on the backend. */
    static void merchantSetting(String key, String value) throws Exception {
        JSONObject state = Backend.state();
        state.getJSONObject("merchants").getJSONObject("103").put(key, value);
        // The changed state is loaded back with Backend.load so the backend answers with the new
        // setting.
        Backend.load(state);
    }

    static PosLink terminal() {
        PosLink link = new PosLink();
        // Every helper request uses a default CommSetting.
        link.SetCommSetting(new CommSetting());
        return link;
    }

    /** A batch close on the terminal's own menu. */
    static void settleTerminal() {
        PosLink link = terminal();
        link.BatchRequest = new BatchRequest();
        // Closes the batch for all EDC types at once, as a close from the terminal's own menu
        // would.
        link.BatchRequest.EDCType = link.BatchRequest.ParseEDCType("ALL");
        link.BatchRequest.TransType = link.BatchRequest.ParseTransType("BATCHCLOSE");
        link.ProcessTrans();
    }

    /** The transactions of the terminal's open batch. */
    static int terminalRecords() {
        PosLink link = terminal();
        link.ReportRequest = new ReportRequest();
        // A local detail report over all EDC types; its TotalRecord, parsed as an int, is the
        // number of transactions in the open batch.
        link.ReportRequest.TransType = link.ReportRequest.ParseTransType("LOCALDETAILREPORT");
        link.ReportRequest.EDCType = link.ReportRequest.ParseEDCType("ALL");
        link.ProcessTrans();
        return Integer.parseInt(link.ReportResponse.TotalRecord);
    }

    static List<String> printLines() {
        try {
            // A missing file counts as no output, so prints() is then 0.
            return PRINTER.exists() ? Files.readAllLines(PRINTER.toPath(), StandardCharsets.UTF_8) : List.of();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int prints() {
        // Each print writes one header line starting "---- print ", so counting those lines counts
        // prints.
        return (int) printLines().stream().filter(l -> l.startsWith("---- print ")).count();
    }

    /** Size and gray of the last print: "404x428 gray 500". */
    static String lastPrint() {
        List<String> heads = printLines().stream().filter(l -> l.startsWith("---- print ")).toList();
        // Needs at least one print. With words split on spaces, indexes 4 to 6 give e.g.
        // "404x428", "gray", "500" from the header.
        String[] w = heads.get(heads.size() - 1).split(" ");
        return w[4] + " " + w[5] + " " + w[6];
    }

    static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The one alarm set, which must go off at hour:minute today or tomorrow, whichever comes first
     * after it was set (at since or later, and by now).
     */
    static ShadowAlarmManager.ScheduledAlarm batchCloseAlarm(int hour, int minute, long since) {
        List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms()).getScheduledAlarms();
        // Exactly one alarm may be scheduled, so a second or leftover alarm fails here.
        assertEquals(1, set.size());
        ShadowAlarmManager.ScheduledAlarm alarm = set.get(0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The seconds must be 0 as well, so the trigger is exactly on the minute.
        assertEquals(hour + ":" + minute + ":0", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE) + ":" + at.get(Calendar.SECOND));
        long ahead = alarm.triggerAtTime - since;
        // Example: set at 10:00 for 21:00 gives 21:00 today, equal to next(21, 0, now) and under
        // the 1000 ms slack; an alarm for tomorrow fails. If 21:00 passes between setting and now,
        // next moves to tomorrow and today's alarm still passes.
        assertTrue("alarm " + ahead + " ms after it was set", ahead > 0 && alarm.triggerAtTime < next(hour, minute, System.currentTimeMillis()) + 1000);
        // RTC_WAKEUP: a wall-clock time that wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        return alarm;
    }

    /** The first hour:minute after the time t, on the clock where the app runs. */
    static long next(int hour, int minute, long t) {
        ZonedDateTime from = Instant.ofEpochMilli(t).atZone(TimeZone.getDefault().toZoneId());
        // with(LocalTime) also zeroes seconds and nanos. Example: from 21:00:00.500 gives at
        // 21:00:00.000, not after from, so the result is 21:00 tomorrow; an exactly equal time
        // also moves to tomorrow.
        ZonedDateTime at = from.with(LocalTime.of(hour, minute));
        return (at.isAfter(from) ? at : at.plusDays(1)).toInstant().toEpochMilli();
    }

    /** The alarm goes off: AlarmManager sends its broadcast and forgets it. */
    static void fire(Host h, ShadowAlarmManager.ScheduledAlarm alarm) {
        // Cancelling first removes the alarm from the shadow's list, as a one-shot alarm that has
        // gone off is removed, before its intent is sent.
        alarms().cancel(alarm.operation);
        try {
            alarm.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Lets the app finish handling the broadcast before the caller checks its effects.
        h.settle();
    }
}
