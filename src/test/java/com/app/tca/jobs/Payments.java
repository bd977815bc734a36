package com.app.tca.jobs;

import com.app.tca.Backend;
import com.app.tca.helpers.MyPreference;
import com.pax.poslink.BatchRequest;
import com.pax.poslink.CommSetting;
import com.pax.poslink.POSLinkAndroid;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.poslink.POSLinkCreator;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tests' set-up of payments: sales recorded on the backend stand-in with the fields the app
 * sends, in the session of the user signed in on the app, and sales on the PAX terminal stand-in.
 */
final class Payments {
    private Payments() {
    }

    /** A sale the backend records, as the payment screen sends it; its payment_id. */
    static String record(String service, String type, String total, String... more) {
        MyPreference pref = new MyPreference(RuntimeEnvironment.getApplication());
        Map<String, String> form = new HashMap<>();
        form.put("user_id", pref.getUserId());
        form.put("user_token", pref.getUserToken());
        form.put("merchant_id", pref.getMerchantID());
        form.put("payment_checkout_type", type);
        form.put("amount", total);
        form.put("tax", "0.0");
        form.put("tip", "0.0");
        form.put("nca", "0.0");
        form.put("total", total);
        form.put("status", "S");
        for (int i = 0; i < more.length; i += 2) {
            form.put(more[i], more[i + 1]);
        }
        JSONObject reply = Backend.post(service, form);
        try {
            return reply.getString("payment_id");
        } catch (Exception e) {
            throw new AssertionError(service + ": " + reply);
        }
    }

    /** A credit sale of so many cents approved by the PAX terminal, recorded as ReaderActivity records it. */
    static String paxCredit(int cents) {
        PaymentResponse sale = terminal("SALE", cents, "");
        return record("makepaymentpax", "C", String.valueOf(cents / 100.0), "payment_mode", "P",
                "payment_reference", sale.RefNum, "txn_id", sale.RefNum, "payment_batchid", tag(sale.ExtData, "BatchNum"),
                "card_number", sale.BogusAccountNum, "card_type", sale.CardType, "user_name", tag(sale.ExtData, "PLNameOnCard"),
                "payment_method", "Inserted", "terminal_type", "A", "tip_adjustment_enabled", "N");
    }

    /** A payment request to the PAX terminal stand-in. */
    static PaymentResponse terminal(String transType, int cents, String origRefNum) {
        PosLink link = link();
        PaymentRequest request = new PaymentRequest();
        request.TenderType = request.ParseTenderType("CREDIT");
        request.TransType = request.ParseTransType(transType);
        request.Amount = cents < 0 ? "" : String.valueOf(cents);
        request.OrigRefNum = origRefNum;
        request.ECRRefNum = "1";
        link.PaymentRequest = request;
        link.ProcessTrans();
        return link.PaymentResponse;
    }

    /** Closes the PAX terminal's open batch and then that batch on the backend, as the batch screen does. */
    static void closeBatch(String batchNumber) {
        PosLink link = link();
        BatchRequest request = new BatchRequest();
        request.TransType = request.ParseTransType("BATCHCLOSE");
        request.EDCType = request.ParseEDCType("ALL");
        link.BatchRequest = request;
        link.ProcessTrans();
        MyPreference pref = new MyPreference(RuntimeEnvironment.getApplication());
        Map<String, String> form = new HashMap<>();
        form.put("user_id", pref.getUserId());
        form.put("user_token", pref.getUserToken());
        form.put("batch_number", batchNumber);
        Backend.post("batchclose", form);
    }

    /**
     * Moves each payment to as many days before the first was made as its id is past the first:
     * calendar days where the app runs (a day of a daylight-saving change is not 24 hours), from
     * one time of day (payments made either side of midnight would share a day).
     */
    static void spreadOverDays() throws Exception {
        JSONObject state = Backend.state();
        JSONObject payments = state.getJSONObject("payments");
        double first = Double.MAX_VALUE;
        for (Iterator<String> ids = payments.keys(); ids.hasNext(); ) {
            first = Math.min(first, payments.getJSONObject(ids.next()).getDouble("created"));
        }
        ZonedDateTime made = Instant.ofEpochMilli((long) (first * 1000)).atZone(TimeZone.getDefault().toZoneId());
        for (Iterator<String> ids = payments.keys(); ids.hasNext(); ) {
            JSONObject p = payments.getJSONObject(ids.next());
            p.put("created", made.minusDays(p.getInt("payment_id") - 1).toInstant().toEpochMilli() / 1000.0);
        }
        Backend.load(state);
    }

    /** A payment the backend holds. */
    static JSONObject payment(String id) throws Exception {
        return Backend.state().getJSONObject("payments").getJSONObject(id);
    }

    private static PosLink link() {
        CommSetting setting = new CommSetting();
        setting.setType("AIDL");
        setting.setTimeOut("60000");
        POSLinkAndroid.init(RuntimeEnvironment.getApplication(), setting);
        PosLink link = POSLinkCreator.createPoslink(RuntimeEnvironment.getApplication());
        link.SetCommSetting(setting);
        return link;
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }
}
