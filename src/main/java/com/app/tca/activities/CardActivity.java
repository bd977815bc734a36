/*
 * Takes card details typed by hand or scanned with card.io, validates them, and charges the card
 * through one of two paths chosen by the stored payment gateway setting. When the gateway is "M",
 * sendPayment posts every field to the server and handles the reply itself. Otherwise the instance
 * sendPaymentWorldnet hands a CoreSaleKeyed sale to DeviceService.terminal, and the static
 * sendPaymentWorldnet(String) takes a JSON transaction result and records the payment on the
 * server. Both paths share the static context, progressDialog and pref fields, and both read and
 * update split-check state held in MyPreference. On success they navigate to the signature or
 * receipt screens.
 */
package com.app.tca.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alihafizji.library.CreditCardEditText;
import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.models.Payment;
import com.app.tca.services.DeviceService;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.elvevo.core.CoreSaleKeyed;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CardActivity extends AppCompatActivity {
    Button btn_process;
    /**
     * Static so that the static sendPaymentWorldnet(String) can show dialogs and start activities.
     * It is assigned in onCreate, so onCreate must have run before that method is called.
     */
    public static Context context;
    /**
     * One loading dialog shared by both payment paths. Each step that shows a new dialog replaces
     * this reference, and each network callback dismisses whatever it currently points to.
     */
    public static KProgressHUD progressDialog;
    /**
     * Static preference store, created in onCreate. The static result handler reads merchant,
     * user, tax, tip and split settings from it.
     */
    static MyPreference pref;
    /**
     * Set by the process button handler just before a charge starts. The instance
     * sendPaymentWorldnet reads the card fields from it, so it must not be called before that
     * handler has run.
     */
    Payment payment;
    Toolbar toolbar;
    TextView heading;

    private ImageView btn_scan;
    private EditText cardName;
    private CreditCardEditText cardNumber;
    private EditText cardAddress;
    private EditText cardExpiration;
    private EditText cardCsc;
    private EditText cardZip;

    /**
     * Parses the JSON result and, only when its "code" is "A", posts a record of the sale to
     * TcaAPI.makeworldnetpayment. Any other code shows the result's "description" in an alert.
     * Except for cardHolderName, the fields are read with getString, so a missing inputMethod,
     * uniqueRef, orderId, cardNumber or cardType throws JSONException to the caller before any
     * request is sent.
     */
    public static void sendPaymentWorldnet(String json) throws JSONException {
        JSONObject r = new JSONObject(json);
        Log.d("PAYMENT", r.optString("code"));
        // Closes the "Processing Payment..." dialog that the instance overload left open, before a
        // new dialog may replace the shared reference.
        if (progressDialog != null &&
                progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (r.getString("code").equals("A")) {
            progressDialog = AndroidUtils.showLoadingDialog(context, "Saving Payment...");
            Payment payment = pref.getPayment();
            HashMap<String, String> params = new HashMap<>();
            params.put("merchant_id", pref.getMerchantID());
            params.put("user_id", pref.getUserId());
            if (payment.getSignature() != null) {
                params.put("signature_file", payment.getSignature());
            } else {
                params.put("signature_file", "");
            }
            params.put("user_token", pref.getUserToken());
            // When tipping is off, "0.0" is sent in place of the stored tip, so a leftover tip
            // value never reaches the server.
            if (pref.getTipEnabled())
                params.put("tip", payment.getTip() + "");
            else
                params.put("tip", "0.0");
            // A tax-exempt payment still sends its own tax figure but an empty tax_data array.
            // When tax is disabled, both are zeroed.
            if (pref.getTaxEnabled()) {
                if (payment.getTaxExempt()) {
                    params.put("tax_data", "[]");
                    params.put("tax", "" + payment.getTax());
                } else {
                    params.put("tax_data", pref.getTaxJSONData());
                    params.put("tax", "" + payment.getTax());
                }
            } else {
                params.put("tax_data", "[]");
                params.put("tax", "0.0");
            }
            if (pref.getNCAEnabled())
                params.put("nca", "" + payment.getNca());
            else
                params.put("nca", "0.0");

            // "amount" and "total" are separate values: total is subtotal plus tip, so a 20.0
            // subtotal with a 3.0 tip sends total "23.0", whatever getPaymentAmount returns.
            params.put("amount", "" + payment.getPaymentAmount());
            params.put("total", "" + (payment.getSubtotal() + payment.getTip()));
            // The holder name is optional in the result, so a missing key gives an empty user_name
            // instead of aborting the record.
            try {
                params.put("user_name", r.getString("cardHolderName"));
            } catch (Exception e) {
                params.put("user_name", "");
            }
            // Maps the reader's inputMethod to a label. Any value other than the three checked,
            // including an unexpected string, is recorded as "Swiped".
            if (r.getString("inputMethod").equals("INPUT_METHOD_ICC")) {
                params.put("payment_method", "Inserted");
            } else if (r.getString("inputMethod").equals("INPUT_METHOD_CONTACTLESS_ICC")) {
                params.put("payment_method", "Tapped");
            } else if (r.getString("inputMethod").equals("keyed")) {
                params.put("payment_method", "Keyed");
            } else {
                params.put("payment_method", "Swiped");
            }
            params.put("payment_checkout_type", payment.getPaymentType());
            params.put("payment_mode", pref.getPaymentGatewayMode());

            // A parent id of 0 means this is not a later part of a split. The product list is
            // built here and saved, so that later split payments send the same list instead of
            // rebuilding it.
            if (pref.getParentId() == 0) {
                params.put("product_details", AndroidUtils.processProductOrder(payment.getInventories()));
                pref.setSplitInventories(AndroidUtils.processProductOrder(payment.getInventories()));
            } else {
                params.put("product_details", pref.getSplitInventories());
            }

            params.put("payment_reference", r.getString("uniqueRef"));
            params.put("txn_id", r.getString("orderId"));
            params.put("payment_batchid", "");
            // Only the last four characters of the card number are sent, e.g. "4111111111111111"
            // gives "1111". The result's number therefore needs at least four characters, or
            // substring throws.
            params.put("card_number", r.getString("cardNumber").substring(r.getString("cardNumber").length() - 4));
            params.put("card_type", r.getString("cardType"));
            if (r.getString("code").equals("A")) {
                params.put("status", "S");
            } else {
                params.put("status", "F");
            }

            // PARENT ID
            if (pref.getParentId() != 0) {
                // Later payments in a split are linked to the first one through the parent id that
                // the server returned earlier.
                params.put("payment_parent_id", "" + pref.getParentId());
                Log.d("payment_parent_id", pref.getParentId() + "");
            }

            // A saved order id of "0" means no saved order, so the key is left out of the request
            // entirely.
            if (!payment.getSavedOrderID().equals("0")) {
                params.put("saved_order_id", payment.getSavedOrderID());
            }

            params.put("keypad_price", "" + payment.getKeypadPrice());

            // The reply is handled asynchronously, and params is read again in the callback for
            // card_type and user_name, so the map must not be changed after this call.
            NetworkUtils.sendVolleyPostRequest(TcaAPI.makeworldnetpayment, new NetworkUtils.VolleyCallbackString() {
                @Override
                public void onSuccess(String result) {
                    Log.d("RESULT", result);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try {
                        JSONObject object = new JSONObject(result);
                        String status = object.getString("status");

                        if (status.equals("1")) {
                            // While a split check is in progress, the server's parent_id is stored
                            // so that the following payments send it as payment_parent_id.
                            if (pref.getSplitCheck()) {
                                int parent_id = Integer.parseInt(object.getString("parent_id"));
                                pref.setParentId(parent_id);
                            }

                            payment.setPaymentID(object.getString("payment_id"));
                            payment.setPaymentReference(object.getString("custom_ref"));
                            payment.setTip(payment.getTip());

                            // The updated payment is stored before printing and before moving to
                            // the receipt screen, which can then read the payment id and reference
                            // from preferences.
                            pref.setPayment(payment);
                            ReaderActivity.makePrintController(context, payment, object, params.get("card_type"), params.get("user_name"));

                            // Appends this payment to the stored JSON array of split payments and
                            // counts one more checkout. The stored split-transaction string must
                            // parse to an array, or the exception is caught below as a generic
                            // failure.
                            if (pref.getSplitCheck()) {
                                Payment[] prevSplitTransactions = new Gson().fromJson(pref.getSplitTransaction(), Payment[].class);
                                ArrayList<Payment> prev = new ArrayList<>(Arrays.asList(prevSplitTransactions));
                                prev.add(payment);
                                int prevCount = pref.getCheckoutCount();
                                pref.setCheckoutCount(prevCount + 1);
                                String json = new Gson().toJson(prev);
                                pref.setSplitTransaction(json);
                                // Subtracts this payment from the amount still due. For example,
                                // 50 due minus a 30 payment leaves 20 and the split stays open,
                                // while a further 20 payment leaves 0.
                                pref.setSplitDueAmount(pref.getSplitDueAmount() - payment.getPaymentAmount());
                                pref.setCurrentSplitCheckoutType("");
                                // Once nothing positive is left due, every split setting is reset,
                                // so the next sale starts fresh with parent id 0.
                                if (!(pref.getSplitDueAmount() > 0F)) {
                                    pref.setSplitCheck(false);
                                    pref.setSplitDueAmount(0F);
                                    pref.setSplitTotalAmount(0F);
                                    pref.setCheckoutCount(0);
                                    pref.setSplitCount(0);
                                    pref.setParentId(0);
                                    pref.setSplitInventories("");
                                    pref.setSplitTaxExempt(false);
                                    pref.setSplitNCABypass(false);
                                }
                            } else {
                                pref.setSplitNCABypass(false);
                            }
                            if (r.getString("code").equals("A")) {
                                Intent intent = new Intent(context, ReceiptActivity.class);
                                context.startActivity(intent);
                            } else {
                                AndroidUtils.showAlertDialog(context, "Transaction Declined.\n\nReason: " + r.getString("description"));
                            }

                        } else if (status.equals("0")) {
                            AndroidUtils.showAlertDialog(context, object.getString("message"));
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                    }
                }

                // The error toast is shown only if the dialog was still showing, so an error
                // arriving after dismissal stays silent.
                @Override
                public void onError(String result) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        AndroidUtils.showToast(context, result);
                    }
                }
            }, context, params);
        }else{
            // A non-"A" code ends here without contacting the server.
            AndroidUtils.showAlertDialog(context, r.getString("description"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets are locked to landscape and phones to portrait, so the activity keeps one
        // layout.
        if (AndroidUtils.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_card);
        DeviceService.currentActivity = "C";
        // The static context and DeviceService.context both point at this instance, so the static
        // result handler and the device service can use it.
        context = this;

        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        DeviceService.context = this;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0f);

        toolbar = (Toolbar) getSupportActionBar().getCustomView().findViewById(R.id.toolbar);
        heading = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        heading.setText("KEY IN CARD");

        // Preferences must exist before setColors and any click handler, because all of them read
        // from pref.
        pref = new MyPreference(this);

        findViews();

        btn_process = (Button) findViewById(R.id.btn_process);

        btn_scan = (ImageView) findViewById(R.id.btn_scan);

        // Opens the card.io scanner with expiry, CVV and postal code required. Request code 1 is
        // matched again in onActivityResult.
        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent scanIntent = new Intent(context, CardIOActivity.class);

                // card.io scanner options
                scanIntent.putExtra("io.card.payment.requireExpiry", true);
                scanIntent.putExtra("io.card.payment.requireCVV", true);
                scanIntent.putExtra("io.card.payment.requirePostalCode", true);
                scanIntent.putExtra("io.card.payment.guideColor", getResources().getColor(R.color.colorPrimary));
                scanIntent.putExtra("io.card.payment.keepApplicationTheme", true);
                // hides the manual entry button
                scanIntent.putExtra("io.card.payment.suppressManual", true);
                scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);
                // hides the card.io logo
                scanIntent.putExtra("io.card.payment.hideLogo", true);
                startActivityForResult(scanIntent, 1);
            }
        });

        // Inserts the month/year slash automatically. Typing "123" gives length 3, so "/" goes
        // before the last character, producing "12/3", and the cursor moves to the end.
        cardExpiration.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String text = cardExpiration.getText().toString();
                int textlength = cardExpiration.getText().length();

                // Returning on a trailing slash lets the user delete back past it without it being
                // reinserted.
                if(text.endsWith("/")){
                    return;
                }

                // Only length 3 triggers the insert. The setText call re-enters this method with
                // "12/3", whose length is 4, so the insert does not loop.
                if(textlength == 3){
                    cardExpiration.setText(new StringBuilder(text).insert(text.length()-1, "/").toString());
                    cardExpiration.setSelection(cardExpiration.getText().length());
                }
            }
        });

        btn_process.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is charged unless toVerify passes. It flags only the first empty or
                // invalid field.
                if (toVerify()) {

                    // Starts from the stored payment so that amounts, tip and inventory set on
                    // earlier screens are kept, then overlays the typed card fields.
                    payment = pref.getPayment();
                    payment.setCardName(cardName.getText().toString());
                    payment.setCardNumber(cardNumber.getText().toString());

                    String res = cardExpiration.getText().toString();
                    // Splits the expiration on "/", e.g. "03/27" gives month "03" and year "27".
                    // Text without a slash would leave no index 1 and throw here.
                    String[] splited = res.split("/");

                    payment.setCardExpiryMonth(splited[0]);
                    payment.setCardExpiryYear(splited[1]);

                    payment.setAddress("");
                    payment.setZip(cardZip.getText().toString());
                    payment.setCsc(cardCsc.getText().toString());
                    payment.setType("N");

                    // The payment is written back before either path runs, because sendPayment
                    // rereads it from preferences instead of using the field.
                    pref.setPayment(payment);

                    // The gateway setting picks the path: "M" posts card data directly, and any
                    // other value goes through the terminal.
                    if (pref.getPaymentGateway().equals("M")) {
                        sendPayment();
                    } else {
                        sendPaymentWorldnet();
                    }
                }
            }
        });

        // Called last because it needs both pref and btn_process to be set.
        setColors();
    }

    /**
     * Starts a keyed sale on DeviceService.terminal and leaves the loading dialog open. Nothing
     * here handles the outcome, and the static sendPaymentWorldnet(String) begins by dismissing
     * this dialog.
     */
    public void sendPaymentWorldnet() {
        progressDialog = AndroidUtils.showLoadingDialog(context, "Processing Payment...");
        // The charged amount is subtotal plus tip, matching the "total" later sent to the server.
        CoreSaleKeyed sale = new CoreSaleKeyed(BigDecimal.valueOf(payment.getSubtotal() + payment.getTip()));

        sale.setCardHolderName(payment.getCardName());
        // Strips the spaces the card field shows, so "4111 1111 1111 1111" is sent as sixteen
        // digits.
        sale.setCardNumber(payment.getCardNumber().replace(" ", ""));
        sale.setCardCvv(payment.getCsc());
        sale.setCardType("UNKNOWN");
        // Month and year are joined without a separator, e.g. "03" and "27" give "0327".
        sale.setExpiryDate(payment.getCardExpiryMonth() + payment.getCardExpiryYear());
        DeviceService.terminal.processSale(sale);
    }

    /**
     * Builds one request that carries the whole charge, posts it to TcaAPI.sendpayment, then
     * updates the split state and picks the next screen. It reads the payment from preferences, so
     * the click handler must store it first.
     */
    public void sendPayment() {
        progressDialog = AndroidUtils.showLoadingDialog(context, "Processing Payment...");
        Payment payment = pref.getPayment();
        HashMap<String, String> params = new HashMap<>();
        params.put("merchant_id", pref.getMerchantID());
        params.put("user_id", pref.getUserId());
        if (payment.getSignature() != null) {
            params.put("signature_file", payment.getSignature());
        } else {
            params.put("signature_file", "");
        }
        params.put("user_token", pref.getUserToken());
        if (pref.getTipEnabled())
            params.put("tip", payment.getTip() + "");
        else
            params.put("tip", "0.0");
        if (pref.getTaxEnabled()) {
            if (payment.getTaxExempt()) {
                params.put("tax_data", "[]");
                params.put("tax", "" + payment.getTax());
            } else {
                params.put("tax_data", pref.getTaxJSONData());
                params.put("tax", "" + payment.getTax());
            }
        } else {
            params.put("tax_data", "[]");
            params.put("tax", "0.0");
        }
        if (pref.getNCAEnabled())
            params.put("nca", "" + payment.getNca());
        else
            params.put("nca", "0.0");

        params.put("amount", "" + payment.getPaymentAmount());
        params.put("total", "" + (payment.getSubtotal() + payment.getTip()));
        params.put("user_name", payment.getCardName());
        params.put("payment_type", payment.getType());

        // Same split rule as the terminal path: the first payment builds and saves the product
        // list, and later ones reuse it.
        if (pref.getParentId() == 0) {
            params.put("product_details", AndroidUtils.processProductOrder(payment.getInventories()));
            pref.setSplitInventories(AndroidUtils.processProductOrder(payment.getInventories()));
        } else {
            params.put("product_details", pref.getSplitInventories());
        }

        params.put("payment_checkout_type", payment.getPaymentType());
        // The card data sent depends on payment.getType(). "I" sends EMV data, "N" sends the keyed
        // card fields, and "M" sends both tracks, each with the EMV KSN. Any other type sends no
        // card data at all.
        if (payment.getType().equals("I")) {
            params.put("emvData", payment.getEmvData());
            params.put("emvDataKsn", payment.getEmvDataKsn());
        } else if (payment.getType().equals("N")) {
            params.put("card_number", payment.getCardNumber().replaceAll(" ", ""));
            params.put("expiry_year", payment.getCardExpiryYear());
            params.put("expiry_month", payment.getCardExpiryMonth());
            params.put("cvv", payment.getCsc());
            params.put("address", payment.getAddress());
            params.put("zip_code", payment.getZip());
            // Uses the card brand that the CreditCardEditText detected, or "Others" when it
            // detected none.
            if (cardNumber.getTypeOfSelectedCreditCard() != null) {
                params.put("card_type", cardNumber.getTypeOfSelectedCreditCard());
            } else {
                params.put("card_type", "Others");
            }
        } else if (payment.getType().equals("M")) {
            params.put("track1", payment.getTrack1());
            params.put("track2", payment.getTrack2());
            // Both track KSN keys carry the same stored EMV KSN value.
            params.put("track1Ksn", payment.getEmvDataKsn());
            params.put("track2Ksn", payment.getEmvDataKsn());
        }

        // PARENT ID
        if (pref.getParentId() != 0) {
            params.put("payment_parent_id", "" + pref.getParentId());
            Log.d("payment_parent_id", pref.getParentId() + "");
        }

        if (!payment.getSavedOrderID().equals("0")) {
            params.put("saved_order_id", payment.getSavedOrderID());
        }

        params.put("keypad_price", "" + payment.getKeypadPrice());

        // The callback reuses params for card_type when printing, and calls finish on this
        // activity after navigating.
        NetworkUtils.sendVolleyPostRequest(TcaAPI.sendpayment, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                Log.d("RESULT", result);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    JSONObject object = new JSONObject(result);
                    String status = object.getString("status");
                    // Unlike the terminal path, the payment is updated before the split parent id
                    // is stored. Both are written before pref.setPayment.
                    if (status.equals("1")) {
                        payment.setPaymentID(object.getString("payment_id"));
                        payment.setPaymentReference(object.getString("custom_ref"));
                        payment.setTip(payment.getTip());

                        if (pref.getSplitCheck()) {
                            int parent_id = Integer.parseInt(object.getString("parent_id"));
                            pref.setParentId(parent_id);
                        }

                        pref.setPayment(payment);
                        ReaderActivity.makePrintController(context, payment, object, params.get("card_type"), payment.getCardName());

                        // Same bookkeeping as the terminal path: record this payment, count it,
                        // reduce the amount due, and clear all split settings once nothing
                        // positive remains.
                        if (pref.getSplitCheck()) {
                            Payment[] prevSplitTransactions = new Gson().fromJson(pref.getSplitTransaction(), Payment[].class);
                            ArrayList<Payment> prev = new ArrayList<>(Arrays.asList(prevSplitTransactions));
                            prev.add(payment);
                            int prevCount = pref.getCheckoutCount();
                            pref.setCheckoutCount(prevCount + 1);
                            String json = new Gson().toJson(prev);
                            pref.setSplitTransaction(json);
                            pref.setSplitDueAmount(pref.getSplitDueAmount() - payment.getPaymentAmount());
                            pref.setCurrentSplitCheckoutType("");
                            if (!(pref.getSplitDueAmount() > 0F)) {
                                pref.setSplitCheck(false);
                                pref.setSplitDueAmount(0F);
                                pref.setSplitTotalAmount(0F);
                                pref.setCheckoutCount(0);
                                pref.setSplitCount(0);
                                pref.setParentId(0);
                                pref.setSplitInventories("");
                                pref.setSplitTaxExempt(false);
                                pref.setSplitNCABypass(false);
                            }
                        } else {
                            pref.setSplitNCABypass(false);
                        }

                        // Works out to this: the receipt screen opens only when signing and
                        // tip-on-sign are both enabled. Every other combination goes to
                        // PostSignatureActivity, and each case finishes this activity.
                        if (pref.getTipEnabled() && !pref.getTipOnSignEnabled()) {
                            Intent intent = new Intent(context, PostSignatureActivity.class);
                            context.startActivity(intent);
                            finish();
                        } else if (pref.getSignEnabled()) {
                            if (pref.getTipOnSignEnabled()) {
                                Intent intent = new Intent(context, ReceiptActivity.class);
                                context.startActivity(intent);
                                finish();
                            } else {
                                Intent intent = new Intent(context, PostSignatureActivity.class);
                                context.startActivity(intent);
                                finish();
                            }
                        } else {
                            Intent intent = new Intent(context, PostSignatureActivity.class);
                            context.startActivity(intent);
                            finish();
                        }
                    } else if (status.equals("0")) {
                        // An "auth" of "F" sends the user to login with session "1" and finishes
                        // this activity. The server message is still shown in an alert.
                        if (object.has("auth") && object.getString("auth").equals("F")) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("session", "1");
                            startActivity(intent);
                            finish();
                        }
                        AndroidUtils.showAlertDialog(context, object.getString("message"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                }
            }

            // As in the terminal path, the server's error text is toasted only if the dialog was
            // still open.
            @Override
            public void onError(String result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    AndroidUtils.showToast(context, result);
                }
            }
        }, context, params);
    }

    /**
     * Both colors are parsed from stored strings, so a stored value that Color.parseColor rejects
     * throws here during onCreate.
     */
    public void setColors() {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        btn_process.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
    }

    /**
     * Binds the five input fields that toVerify, the scan result and the process handler read.
     */
    private void findViews() {
        cardName = (EditText) findViewById(R.id.card_name);
        cardNumber = (CreditCardEditText) findViewById(R.id.card_number);
        cardExpiration = (EditText) findViewById(R.id.card_expiration);
        cardCsc = (EditText) findViewById(R.id.card_csc);
        cardZip = (EditText) findViewById(R.id.card_zip);
    }

    /**
     * Checks the fields in on-screen order and stops at the first failure, setting its error and
     * focus, so at most one error shows at a time. Returns true only when every check passes.
     */
    private boolean toVerify() {
        boolean result = false;
        if (cardName.getText().toString().isEmpty()) {
            cardName.setError("Please enter name.");
            cardName.requestFocus();
        } else if (cardNumber.getText().toString().isEmpty()) {
            cardNumber.setError("Card number is required.");
            cardNumber.requestFocus();
        } else if (cardExpiration.getText().toString().isEmpty() || AndroidUtils.validateExpiry(cardExpiration.getText().toString())) {
            cardExpiration.setError("Enter valid expiration date.");
            cardExpiration.requestFocus();
        } else if (cardCsc.getText().toString().isEmpty()) {
            cardCsc.setError("CSC code required.");
            cardCsc.requestFocus();
        } else if (cardZip.getText().toString().isEmpty()) {
            cardZip.setError("Zip is required.");
            cardZip.requestFocus();
        } else {
            result = true;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the scanner's request code 1 is handled. A null intent or a missing scan result
        // extra shows "Scan was canceled." instead.
        if (requestCode == 1) {
            if (intent != null && intent.hasExtra("io.card.payment.scanResult")) {
                CreditCard scanResult = intent.getParcelableExtra("io.card.payment.scanResult");

                // Each field is overwritten only when the scanner returned a value for it, so
                // anything the user already typed is kept otherwise.
                if (scanResult.cardholderName != null) {
                    cardName.setText(scanResult.cardholderName);
                }

                // The number is cleared, then appended one character at a time instead of set in
                // one call, so the field's text-change handling sees each digit.
                if (scanResult.cardNumber != null) {
                    cardNumber.getText().clear();
                    for (int i = 0; i < scanResult.cardNumber.length(); i++) {
                        cardNumber.append(String.valueOf(scanResult.cardNumber.charAt(i)));

                    }
                }

                // The month is padded to two digits and the year reduced by 2000, so month 3 of
                // 2027 becomes "03/27", the format the process handler splits.
                if (scanResult.isExpiryValid()) {
                    String formatted = new DecimalFormat("00").format(scanResult.expiryMonth);
                    cardExpiration.setText(formatted + "/" + (scanResult.expiryYear - 2000));
                }

                if (scanResult.cvv != null) {
                    cardCsc.setText(scanResult.cvv);
                }

                if (scanResult.postalCode != null) {
                    cardZip.setText(scanResult.postalCode);
                }

            } else {
                AndroidUtils.showAlertDialog(context, "Scan was canceled.");
            }
        }
    }

    /**
     * The action bar's up arrow behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
