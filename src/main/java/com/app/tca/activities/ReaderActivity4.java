/*
 * Runs the checkout step that reads a card (or skips reading for other tenders), saves the payment
 * to a server and then opens the next screen, using the current Payment and merchant settings held
 * in MyPreference. On PAX hardware with gateway P, onCreate starts a POSLink sale on a worker
 * thread and passes the terminal response to sendPaymentPax. On other hardware, onResume starts a
 * read through DeviceService: gateway M uses a card check and sendPayment, other gateways use a
 * CoreSale and sendPaymentWorldnet. pref, context, progressDialog, instruction and several flags
 * are static so the static senders can reach them, so onCreate must have run before any sender is
 * called. Each successful save updates the split-check totals in MyPreference before navigating.
 */
package com.app.tca.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.helpers.PrintController;
import com.app.tca.models.Payment;
import com.app.tca.services.DeviceService;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.pax.poslink.CommSetting;
import com.pax.poslink.POSLinkAndroid;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.peripheries.POSLinkCashDrawer;
import com.pax.poslink.poslink.POSLinkCreator;
import com.elvevo.core.CoreSale;
import com.elvevo.core.common.enums.SignatureCollection;

import java.io.StringReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Most state lives in static fields and MyPreference, so a new instance inherits values the last
 * one left, such as worldnetFlag, unless onCreate resets them.
 */
public class ReaderActivity4 extends AppCompatActivity {
    /**
     * Tapping this area restarts a read on devices that are not PAX; the click handler in onCreate
     * decides which read.
     */
    private RelativeLayout startTransaction;
    /**
     * Static so doTransaction and the static senders can reach the prompt label; findViews sets
     * it, so it holds the label of the most recently created instance.
     */
    public static TextView instruction;

    /**
     * Set in onCreate; every sender reads the current Payment and merchant settings through it, so
     * a static sender called before onCreate fails on null.
     */
    public static MyPreference pref;
    /**
     * One loading dialog shared by all paths: each step replaces it, and the save callbacks
     * dismiss it only if it is still showing.
     */
    public static KProgressHUD progressDialog;
    private Button btnKeyincard;
    /**
     * This activity, stored statically in onCreate so the static senders can start activities and
     * show dialogs from it.
     */
    public static Context context;
    public ImageView snapshot;
    /**
     * Built in the sendPaymentPax success callback and read by loadNextPage for the signature path
     * and for printing the merchant copy.
     */
    public static PrintController printController;

    /**
     * Created by loadThread on the calling thread, the main thread from onCreate or a dialog
     * button, so results posted by the worker thread run on the UI thread; openDrawer also
     * replaces it.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * These four fields are filled from the terminal response in sendPaymentPax and handed to
     * PrintController after the save succeeds; for non-card tenders they keep their earlier
     * values.
     */
    private String batchNum = "";
    String CardType = "";
    String BogusAcctNum = "";
    String user_name = "";
    public static int transactionFlag = 0;
    /**
     * Static, so it outlives this instance. It is set only by Continue on a duplicate result. It
     * is cleared by a successful sale, by No on the failure dialog, or when onCreate starts a new
     * sale.
     */
    public static boolean dupTxnFlag = false;
    /**
     * 1 while a sale started by doTransaction is in progress. The save callbacks, a failed save,
     * the key-in button and back clear it.
     */
    public static int worldnetFlag = 0;
    ImageView readerLogo;

    /**
     * Written by the worker thread in loadThread and read by the runnable it posts back to the
     * main thread.
     */
    private PaymentResponse pResponse;

    /**
     * Per-instance guard so onResume posts a non-card payment only once, even when the screen
     * resumes again after another screen.
     */
    private boolean nonCardPaymentSent = false;

    /**
     * Sets up the screen, then chooses the start path by hardware and gateway. Only PAX hardware
     * with gateway P starts work here: card tenders C, D and E launch loadThread, and other
     * tenders are saved at once through sendPaymentPax with no terminal response. That null is
     * never read, since only the card branch of sendPaymentPax reads the response. On other
     * hardware nothing starts here, and onResume takes over.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets are locked to landscape and phones to portrait, so a rotation never recreates
        // the screen during a read.
        if (AndroidUtils.isTablet(ReaderActivity4.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Registers this activity with DeviceService and marks the current screen as R before the
        // layout is loaded.
        DeviceService.context = ReaderActivity4.this;
        context = ReaderActivity4.this;
        DeviceService.currentActivity = "R";
        setContentView(R.layout.activity_reader);
        pref = new MyPreference(this);

        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);

        TextView actionBarLogo = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        findViews();

        setColors();

        // C, D and E are the card tenders everywhere in this class: they show the reader logo and
        // the card title, and any other tender blanks the prompt and hides the logo.
        if (pref.getPayment().getPaymentType().equals("C") || pref.getPayment().getPaymentType().equals("D") || pref.getPayment().getPaymentType().equals("E")) {
            actionBarLogo.setText("PROCESS CARD");
            readerLogo.setVisibility(View.VISIBLE);
        } else {
            instruction.setText("");
            readerLogo.setVisibility(View.GONE);
            actionBarLogo.setText("PROCESSING...");
        }

        // Gateway P has no key-in option, so the button is hidden; this runs after findViews and
        // overrides the visibility set there.
        if (pref.getPaymentGateway().equals("P")) {
            btnKeyincard.setVisibility(View.GONE);
        } else {
            btnKeyincard.setVisibility(View.VISIBLE);
        }

        if (AndroidUtils.getDeviceManufacturer().equals("PAX")) {

            Log.d("PAYMENT TYPE", pref.getPayment().getPaymentType());

            if (pref.getPayment().getPaymentType().equals("C") || pref.getPayment().getPaymentType().equals("D") || pref.getPayment().getPaymentType().equals("E")) {
                if (pref.getPaymentGateway().equals("P")) {
                    instruction.setText("");
                    // A new screen always starts without the Force extension, even if an earlier
                    // screen left the static flag set.
                    dupTxnFlag = false;
                    loadThread(dupTxnFlag);
                }
            } else {
                if (pref.getPaymentGateway().equals("P")) {
                    sendPaymentPax(null);
                }
            }
        }

        // Tapping the reader area restarts a read. Gateway M starts a card check only when none is
        // running and a controller exists. Other gateways start a sale only when none is in
        // progress, the device is not PAX and the gateway is W.
        startTransaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getPaymentGateway().equals("M")) {
                    if (DeviceService.checkCardFlag == 0) {
                        if (DeviceService.bbDeviceController != null) {
                            DeviceService.startCheckCard();
                        }
                    }
                } else {
                    if (worldnetFlag == 0) {
                        if (!AndroidUtils.getDeviceManufacturer().equals("PAX")) {
                            if (pref.getPaymentGateway().equals("W")) {
                                doTransaction();
                            }
                        }
                    }
                }
            }
        });

        Log.d("PAYMENT", pref.getPayment().getPaymentAmount() + " " + pref.getPayment().getCardName());
        // Cancels the pending read before manual card entry opens. Gateway M cancels the card
        // check, and any other gateway cancels the terminal sale and clears worldnetFlag, so a
        // later resume can start a new one.
        btnKeyincard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getPaymentGateway().equals("M")) {
                    if (DeviceService.bbDeviceController != null) {
                        DeviceService.bbDeviceController.cancelCheckCard();
                    }
                } else {
                    DeviceService.terminal.cancelTransaction();
                    worldnetFlag = 0;
                }

                Intent in = new Intent(context, CardActivity.class);
                startActivity(in);
            }
        });
    }

    /**
     * Starts a sale on the connected reader through DeviceService.terminal, and only when
     * connectedDevice is 1; otherwise it just shows a connect prompt. The sale amount is subtotal
     * plus tip, for example 20.00 + 3.00 gives 23.00, with tax and the nca value not added.
     * worldnetFlag is set to 1 first, which stops onResume and the start tap from launching a
     * second sale while this one runs.
     */
    public void doTransaction() {
        Log.d("TRANSACTION", "START");
        if (DeviceService.connectedDevice == 1) {
            worldnetFlag = 1;
            ReaderActivity4.instruction.setText("Swipe/Insert/Tap Card");
            CoreSale s = new CoreSale(BigDecimal.valueOf(pref.getPayment().getSubtotal() + pref.getPayment().getTip()));
            // The terminal is told to collect signatures manually and not to require one.
            s.setSignatureCollection(SignatureCollection.MANUAL);
            s.setSignatureRequired(false);
            DeviceService.terminal.processSale(s);
        } else {
            ReaderActivity4.instruction.setText("Please connect device from settings.");
        }
    }

    /**
     * Posts a sale to the makeworldnetpayment endpoint and routes on the reply. For card tender C,
     * result is the terminal's JSON; other tenders pass an empty string and send blank card fields
     * with status S. It reads everything from pref and the static context, so onCreate must have
     * set them. Any exception while building the request reaches the outer catch, which dismisses
     * the dialog, clears worldnetFlag and shows a toast. For C, an empty or malformed result ends
     * there, because the JSONObject constructor throws.
     */
    public static void sendPaymentWorldnet(String result) {
        Log.d("PAYMENT", result);
        final Payment payment = pref.getPayment();
        try {
            // A dialog from an earlier step may still be showing; it is closed before the saving
            // dialog takes over the shared field.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            progressDialog = AndroidUtils.showLoadingDialog(context, "Saving Payment...");

            Map<String, String> params = new HashMap<String, String>();
            params.put("merchant_id", pref.getMerchantID());
            params.put("user_id", pref.getUserId());

            // A missing signature is sent as an empty string rather than left out.
            if (payment.getSignature() != null) {
                params.put("signature_file", payment.getSignature());
            } else {
                params.put("signature_file", "");
            }

            params.put("user_token", pref.getUserToken());

            // Disabled features send 0.0 instead of dropping the key, so the server always
            // receives tip, tax and nca.
            if (pref.getTipEnabled()) {
                params.put("tip", "" + payment.getTip());
            } else {
                params.put("tip", "0.0");
            }

            // With tax on, a tax-exempt payment still sends its own tax amount but an empty
            // tax_data list; otherwise the stored tax JSON is sent as well.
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

            if (pref.getNCAEnabled()) {
                params.put("nca", "" + payment.getNca());
            } else {
                params.put("nca", "0.0");
            }

            params.put("amount", "" + payment.getPaymentAmount());
            // total is subtotal plus tip, for example 20.00 + 3.00 = 23.0, while amount is the
            // payment's own amount.
            params.put("total", "" + (payment.getSubtotal() + payment.getTip()));
            if (payment.getPaymentType().equals("C")) {
                JSONObject resultObj = new JSONObject(result);
                // cardHolderName may be absent; in that case the key goes as an empty string
                // instead of failing the whole request.
                try {
                    params.put("user_name", resultObj.getString("cardHolderName"));
                } catch (Exception ex) {
                    params.put("user_name", "");
                }

                // Maps the reader's input method: chip to Inserted, contactless to Tapped, keyed
                // to Keyed, and any other value to Swiped.
                if (resultObj.getString("inputMethod").equals("INPUT_METHOD_ICC")) {
                    params.put("payment_method", "Inserted");
                } else if (resultObj.getString("inputMethod").equals("INPUT_METHOD_CONTACTLESS_ICC")) {
                    params.put("payment_method", "Tapped");
                } else if (resultObj.getString("inputMethod").equals("INPUT_METHOD_KEYED")) {
                    params.put("payment_method", "Keyed");
                } else {
                    params.put("payment_method", "Swiped");
                }

                params.put("payment_reference", resultObj.getString("uniqueRef"));
                params.put("txn_id", resultObj.getString("orderId"));
                // Only the last four characters are sent: for a 16-character number, substring(12)
                // keeps characters 12 to 15. A number shorter than four characters throws into the
                // outer catch.
                params.put("card_number", resultObj.getString("cardNumber").substring(resultObj.getString("cardNumber").length()-4));
                params.put("card_type", resultObj.getString("cardType"));
                // Approval code A is recorded as status S and every other code as F, so declined
                // sales are saved too.
                if (resultObj.getString("code").equals("A")) {
                    params.put("status", "S");
                } else {
                    params.put("status", "F");
                }
            } else {
                params.put("user_name", "");
                params.put("payment_method", "");
                params.put("payment_reference", "");
                params.put("txn_id", "");
                params.put("card_number", "");
                params.put("card_type", "");
                params.put("status", "S");
            }
            params.put("payment_checkout_type", payment.getPaymentType());
            params.put("payment_mode", pref.getPaymentGatewayMode());
            // Parent id 0 means no split payment has been saved yet. The product list is built
            // from the inventories and cached, so later split payments send the same list from
            // getSplitInventories.
            if (pref.getParentId() == 0) {
                params.put("product_details", AndroidUtils.processProductOrder(payment.getInventories()));
                pref.setSplitInventories(AndroidUtils.processProductOrder(payment.getInventories()));
            } else {
                params.put("product_details", pref.getSplitInventories());
            }
            params.put("payment_batchid", "");

            // payment_parent_id is sent only once a split has a parent id, which links each later
            // split payment to the first one.
            if (pref.getParentId() != 0) {
                params.put("payment_parent_id", "" + pref.getParentId());
                Log.d("payment_parent_id", "" + pref.getParentId());
            }

            // The saved order key is left out when its id is the string 0.
            if (!payment.getSavedOrderID().equals("0"))
                params.put("saved_order_id", payment.getSavedOrderID());
            // Only the keys are logged, the values hold the user token
            Log.d("PARAMS", params.keySet().toString());
            NetworkUtils.sendVolleyPostRequest(TcaAPI.makeworldnetpayment, new NetworkUtils.VolleyCallbackString() {
                // Runs when the server answers and clears worldnetFlag whatever the reply, so a
                // new sale can start. Status 1 stores the payment id and reference and then
                // routes, status 0 shows the server message, and any other status does nothing
                // more. A parsing error shows a generic toast.
                @Override
                public void onSuccess(String result2) {
                    Log.d("RESULT", result2);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    worldnetFlag = 0;
                    try {
                        JSONObject resObj = new JSONObject(result2);
                        if (resObj.getString("status").equals("1")) {
                            payment.setPaymentID(resObj.getString("payment_id"));
                            String statusCode = "";
                            String statusText = "";
                            // Non-card tenders are treated as approved, with code A and no
                            // description.
                            if (payment.getPaymentType().equals("C")) {
                                JSONObject resultObj = new JSONObject(result);
                                statusCode = resultObj.getString("code");
                                statusText = resultObj.getString("description");
                            } else {
                                statusCode = "A";
                                statusText = "";
                            }

                            // In a split, the server's parent_id becomes the link for the
                            // remaining payments.
                            if (pref.getSplitCheck()) {
                                pref.setParentId(Integer.parseInt(resObj.getString("parent_id")));
                            }

                            payment.setPaymentReference(resObj.getString("custom_ref"));

                            payment.setTip(payment.getTip());

                            // Split bookkeeping runs only for approved split payments. The payment
                            // is appended to the stored JSON list, the checkout count goes up by
                            // one, and its amount is taken off the due. Example: due 30.00 and
                            // paid 20.00 leaves 10.00, so the split stays open; paying 10.00 next
                            // brings the due to 0, and every split field is reset. A declined
                            // split payment changes nothing here.
                            if (pref.getSplitCheck() && statusCode.equals("A")) {
                                String json = pref.getSplitTransaction();
                                Gson gson = new Gson();
                                Payment[] splitTransactions = gson.fromJson(json, Payment[].class);
                                ArrayList<Payment> list = new ArrayList<Payment>(Arrays.asList(splitTransactions));
                                list.add(payment);
                                pref.setCheckoutCount(pref.getCheckoutCount() + 1);
                                String json2 = new Gson().toJson(list);
                                Log.d("JSON", json2);
                                pref.setSplitTransaction(json2);
                                pref.setSplitDueAmount(pref.getSplitDueAmount() - payment.getPaymentAmount());
                                if (!(pref.getSplitDueAmount() > 0)) {
                                    pref.setSplitCheck(false);
                                    pref.setSplitDueAmount(0);
                                    pref.setSplitTotalAmount(0);
                                    pref.setCheckoutCount(0);
                                    pref.setSplitCount(0);
                                    pref.setParentId(0);
                                    pref.setSplitInventories("");
                                    pref.setSplitTaxExempt(false);
                                    pref.setSplitNCABypass(false);
                                    pref.setSplitTransaction("");
                                }
                            } else if (!pref.getSplitCheck()) {
                                pref.setSplitNCABypass(false);
                            }
                            // The updated payment is stored before navigating, so the next screen
                            // reads the new id and reference.
                            pref.setPayment(payment);
                            // Tenders K, G and Q go straight to the receipt screen. Other tenders
                            // reach it only when signing and tip-on-sign are both on; otherwise
                            // they go to the post-signature screen, whether signing is on or not.
                            if (statusCode.equals("A")) {
                                if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {
                                    Intent in = new Intent(context, ReceiptActivity.class);
                                    context.startActivity(in);
                                } else {
                                    if (pref.getSignEnabled()) {
                                        if (pref.getTipOnSignEnabled()) {
                                            Intent in = new Intent(context, ReceiptActivity.class);
                                            context.startActivity(in);
                                        } else {
                                            Intent in = new Intent(context, PostSignatureActivity.class);
                                            context.startActivity(in);
                                        }
                                    } else {
                                        Intent in = new Intent(context, PostSignatureActivity.class);
                                        context.startActivity(in);
                                    }
                                }
                            } else {
                                // A decline shows the terminal's description after the Reason
                                // label and keeps this screen open.
                                AndroidUtils.showAlertDialog(context, "Transaction Declined.\n\nReason: " + statusText);
                            }
                        } else if (resObj.getString("status").equals("0")) {
                            // Status 0 shows the server's own message and leaves the screen in
                            // place for another attempt.
                            AndroidUtils.showAlertDialog(context, resObj.getString("message"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                    }
                }

                // The toast appears only if the dialog was still showing, but worldnetFlag is
                // cleared either way so the sale can be retried.
                @Override
                public void onError(String error) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        AndroidUtils.showToast(context, error);
                    }
                    worldnetFlag = 0;
                }
            }, context, params);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            worldnetFlag = 0;
            AndroidUtils.showToast(context, "Something went wrong! Please try again!");
        }
    }

    /**
     * Posts a gateway M payment to the sendpayment endpoint. It sends the card data held in the
     * Payment instead of a terminal result. Like sendPaymentWorldnet, it needs onCreate to have
     * set pref and context. There is no approve or decline check here: any reply with status 1
     * counts as success and leads to split bookkeeping and navigation.
     */
    public static void sendPayment() {
        // Unlike the other senders, it shows a new dialog without first closing one that may
        // already be showing.
        progressDialog = AndroidUtils.showLoadingDialog(context, "Processing Payment...");
        final Payment payment = pref.getPayment();

        Map<String, String> params = new HashMap<String, String>();
        params.put("merchant_id", pref.getMerchantID());
        params.put("user_id", pref.getUserId());
        if (payment.getSignature() != null) {
            params.put("signature_file", payment.getSignature());
        } else {
            params.put("signature_file", "");
        }
        params.put("user_token", pref.getUserToken());

        if (pref.getTipEnabled()) {
            params.put("tip", "" + payment.getTip());
        } else {
            params.put("tip", "0.0");
        }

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

        if (pref.getNCAEnabled()) {
            params.put("nca", "" + payment.getNca());
        } else {
            params.put("nca", "0.0");
        }

        params.put("payment_checkout_type", payment.getPaymentType());

        params.put("amount", "" + payment.getPaymentAmount());
        params.put("total", "" + (payment.getSubtotal() + payment.getTip()));

        // For tender C, the card entry type and holder name come from the Payment; any other
        // tender is sent with payment_type C and no user_name key.
        if (payment.getPaymentType().equals("C")) {
            params.put("payment_type", payment.getType());
            params.put("user_name", payment.getCardName());
        } else {
            params.put("payment_type", "C");
        }

        if (pref.getParentId() == 0) {
            params.put("product_details", AndroidUtils.processProductOrder(payment.getInventories()));
            pref.setSplitInventories(AndroidUtils.processProductOrder(payment.getInventories()));
        } else {
            params.put("product_details", pref.getSplitInventories());
        }

        if (payment.getPaymentType().equals("C")) {

            if (payment.getType().equals("I")) {
                params.put("emvData", payment.getEmvData());
                params.put("emvDataKsn", payment.getEmvDataKsn());
                params.put("card_number", payment.getCardNumber());
            } else if (payment.getType().equals("N")) {
                params.put("card_number", payment.getCardNumber().replaceAll(" ", ""));
                params.put("expiry_year", payment.getCardExpiryYear());
                params.put("expiry_month", payment.getCardExpiryMonth());
                params.put("cvv", payment.getCsc());
                params.put("address", payment.getAddress());
                params.put("zip_code", payment.getZip());
            } else if (payment.getType().equals("M")) {
                params.put("track1", payment.getTrack1());
                params.put("track2", payment.getTrack2());
                params.put("card_number", payment.getCardNumber());
                params.put("track1Ksn", payment.getEmvDataKsn());
                params.put("track2Ksn", payment.getEmvDataKsn());
            }
        }
        // Only the keys are logged, the values hold card data and the user token
        Log.d("PARAMS", params.keySet().toString());

        // These keys are added after the log line above, so they never appear in it.
        if (pref.getParentId() != 0) {
            params.put("payment_parent_id", "" + pref.getParentId());
            Log.d("payment_parent_id", "" + pref.getParentId());
        }

        if (!payment.getSavedOrderID().equals("0"))
            params.put("saved_order_id", payment.getSavedOrderID());

        NetworkUtils.sendVolleyPostRequest(TcaAPI.sendpayment, new NetworkUtils.VolleyCallbackString() {
            // worldnetFlag is not touched on this path, and every status 1 reply is handled as
            // approved.
            @Override
            public void onSuccess(String result) {
                Log.d("RESULT", result);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject resObj = new JSONObject(result);
                    if (resObj.getString("status").equals("1")) {
                        payment.setPaymentID(resObj.getString("payment_id"));

                        if (pref.getSplitCheck()) {
                            pref.setParentId(Integer.parseInt(resObj.getString("parent_id")));
                        }

                        payment.setTip(payment.getTip());
                        payment.setPaymentReference(resObj.getString("custom_ref"));

                        pref.setPayment(payment);

                        // Each successful split payment is appended to the stored list and taken
                        // off the due, and the current split checkout type is cleared. When the
                        // due reaches 0 or below, the split fields are reset; for example, 30.00
                        // due minus 30.00 paid gives 0 and ends the split. Unlike the other two
                        // senders, this path keeps the stored transaction list.
                        if (pref.getSplitCheck()) {
                            String json = pref.getSplitTransaction();
                            Gson gson = new Gson();
                            Payment[] splitTransactions = gson.fromJson(json, Payment[].class);
                            ArrayList<Payment> list = new ArrayList<Payment>(Arrays.asList(splitTransactions));
                            list.add(payment);
                            pref.setCheckoutCount(pref.getCheckoutCount() + 1);
                            String json2 = new Gson().toJson(list);
                            Log.d("JSON", json2);
                            pref.setSplitTransaction(json2);
                            pref.setSplitDueAmount(pref.getSplitDueAmount() - payment.getPaymentAmount());
                            pref.setCurrentSplitCheckoutType("");
                            if (!(pref.getSplitDueAmount() > 0)) {
                                pref.setSplitCheck(false);
                                pref.setSplitDueAmount(0);
                                pref.setSplitTotalAmount(0);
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

                        // Routing matches sendPaymentWorldnet; finish is not called, so this
                        // screen stays in the back stack.
                        if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {
                            Intent in = new Intent(context, ReceiptActivity.class);
                            context.startActivity(in);
                        } else {
                            if (pref.getSignEnabled()) {
                                if (pref.getTipOnSignEnabled()) {
                                    Intent in = new Intent(context, ReceiptActivity.class);
                                    context.startActivity(in);
                                } else {
                                    Intent in = new Intent(context, PostSignatureActivity.class);
                                    context.startActivity(in);
                                }
                            } else {
                                Intent in = new Intent(context, PostSignatureActivity.class);
                                context.startActivity(in);
                            }
                        }
                    } else if (resObj.getString("status").equals("0")) {
                        AndroidUtils.showAlertDialog(context, resObj.getString("message"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                }
            }

            @Override
            public void onError(String error) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    AndroidUtils.showToast(context, error);
                }
            }
        }, context, params);
    }

    /**
     * Binds the views, storing the label in the static instruction field. The key-in button is
     * made visible here on devices that are not PAX, but onCreate then sets its final visibility
     * by gateway.
     */
    private void findViews() {
        startTransaction = (RelativeLayout) findViewById(R.id.startTransaction);
        instruction = (TextView) findViewById(R.id.instruction);
        snapshot = (ImageView) findViewById(R.id.snapshot);
        btnKeyincard = (Button) findViewById(R.id.btn_keyincard);
        readerLogo = (ImageView) findViewById(R.id.readerLogo);

        if (!AndroidUtils.getDeviceManufacturer().equals("PAX")) {
            btnKeyincard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs after onCreate and on every return to this screen. On devices that are not PAX, card
     * tenders start or restart a read, and other tenders are sent to the server the first time
     * this runs. PAX is driven from onCreate only.
     */
    @Override
    public void onResume() {
        super.onResume();
        DeviceService.currentActivity = "R";
        // Card tenders on devices that are not PAX: with no connected device, only a prompt is
        // shown. Gateway M starts a card check when none is running and no DeviceService dialog is
        // open; any other gateway starts a sale unless one is in progress.
        if (pref.getPayment().getPaymentType().equals("C") || pref.getPayment().getPaymentType().equals("D") || pref.getPayment().getPaymentType().equals("E")) {
            if (!AndroidUtils.getDeviceManufacturer().equals("PAX")) {
                if (DeviceService.connectedDevice == 0) {
                    instruction.setText("Please connect device from settings.");
                } else {
                    if (pref.getPaymentGateway().equals("M")) {
                        if (DeviceService.checkCardFlag == 0 && DeviceService.dialogFlag == 0) {
                            DeviceService.startCheckCard();
                        }
                    } else {
                        if (worldnetFlag == 0) {
                            doTransaction();
                        }
                    }
                }
            }
        } else {
            // The guard is set before sending, so coming back to this screen later never posts the
            // same payment twice. Gateway M uses sendPayment, and any other gateway uses
            // sendPaymentWorldnet with an empty result.
            if (!AndroidUtils.getDeviceManufacturer().equals("PAX") && !nonCardPaymentSent) {
                nonCardPaymentSent = true;
                if (pref.getPaymentGateway().equals("M")) {
                    sendPayment();
                } else {
                    sendPaymentWorldnet("");
                }
            }
        }
    }

    /**
     * Colors come from stored color strings; a value Color.parseColor cannot read throws
     * IllegalArgumentException out of onCreate.
     */
    public void setColors() {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        btnKeyincard.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
    }

    /**
     * Runs one POSLink sale for card tenders. It shows the processing dialog and builds a Handler
     * on the calling thread, then a new thread sets up the link, sends the request and blocks in
     * ProcessTrans until the terminal answers. The outcome is posted back through the handler: an
     * ERROR result code goes to errorPAXTransaction, OK to sendPaymentPax, ABORTED to
     * abortedTransaction, and any other text or a missing response to failedTransaction. dupFlag
     * adds the Force extension to the request.
     */
    public void loadThread(final boolean dupFlag) {
        progressDialog = AndroidUtils.showLoadingDialog(context, "Processing Payment...");
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                CommSetting commSetting = new CommSetting();

                // The listed models reach the terminal over USB with the proxy enabled; all others
                // use AIDL. Both set a timeout string of 60000.
                if (AndroidUtils.getDeviceModel().equals("E500") || AndroidUtils.getDeviceModel().equals("E800") || AndroidUtils.getDeviceModel().equals("E700")) {
                    commSetting.setType("USB");
                    commSetting.setTimeOut("60000");
                    commSetting.setEnableProxy(true);
                    commSetting.setEnableProxy(true);
                } else {
                    commSetting.setType("AIDL");
                    commSetting.setTimeOut("60000");
                }

                // POSLink is initialized with these settings on every attempt, before the link
                // object is created.
                POSLinkAndroid.init(getApplicationContext(), commSetting);
                PosLink poslink = POSLinkCreator.createPoslink(getApplicationContext());
                ProcessTransResult ptResult = new ProcessTransResult();
                PaymentRequest paymentRequest = new PaymentRequest();
                pResponse = new PaymentResponse();
                poslink.SetCommSetting(commSetting);

                // C, D and E map to the credit, debit and EBT cash benefit tender names; any other
                // tender leaves TenderType unset.
                if (pref.getPayment().getPaymentType().equals("C")) {
                    paymentRequest.TenderType = paymentRequest.ParseTenderType("CREDIT");
                } else if (pref.getPayment().getPaymentType().equals("D")) {
                    paymentRequest.TenderType = paymentRequest.ParseTenderType("DEBIT");
                } else if (pref.getPayment().getPaymentType().equals("E")) {
                    paymentRequest.TenderType = paymentRequest.ParseTenderType("EBT_CASHBENEFIT");
                }

                paymentRequest.TransType = paymentRequest.ParseTransType("SALE");
                // The terminal amount is payment amount plus tax plus the nca value; the tip is
                // sent separately in TipAmt.
                float totalAmount = pref.getPayment().getPaymentAmount() + pref.getPayment().getTax() + pref.getPayment().getNca();
                float surchargeAmount = pref.getPayment().getNca();
                float tipAmount = pref.getPayment().getTip();
                // Small offset so float values are not rounded down a cent
                totalAmount = totalAmount + 0.000004f;
                surchargeAmount = surchargeAmount + 0.000004f;

                Log.d("TOTAL AMOUNT", "" + totalAmount + " " + pref.getPayment().getPaymentAmount() + " " + pref.getPayment().getTax() + " " + pref.getPayment().getTip());
                Log.d("SURCHARGE", "" + surchargeAmount);

                // Amounts become whole cents in two steps. Each is first cut to at most three
                // decimals, then multiplied by 100 and formatted with no decimals, which rounds
                // half-even. Example: 10.00 + 0.80 + 0.30 is about 11.10, formatted as 11.1; times
                // 100 gives about 1110.0, formatted as 1110, and sent as the string 1110.
                totalAmount = Float.parseFloat(new DecimalFormat("##.###", DecimalFormatSymbols.getInstance(Locale.US)).format(totalAmount));
                surchargeAmount = Float.parseFloat(new DecimalFormat("##.###", DecimalFormatSymbols.getInstance(Locale.US)).format(surchargeAmount));
                tipAmount = Float.parseFloat(new DecimalFormat("##.###", DecimalFormatSymbols.getInstance(Locale.US)).format(tipAmount + 0.000004f));
                Log.d("AFTER ROUND DOWN", totalAmount + " " + surchargeAmount);
                totalAmount = totalAmount * 100;
                surchargeAmount = surchargeAmount * 100;
                tipAmount = tipAmount * 100;
                totalAmount = Float.parseFloat(new DecimalFormat("##").format(totalAmount));
                surchargeAmount = Float.parseFloat(new DecimalFormat("##").format(surchargeAmount));
                tipAmount = Float.parseFloat(new DecimalFormat("##").format(tipAmount));
                Log.d("AFTER ROUND DOWN", totalAmount + " " + surchargeAmount);

                String amount = String.valueOf((int) totalAmount);
                String surAmount = String.valueOf((int) surchargeAmount);
                String tipAmt = String.valueOf((int) tipAmount);
                Log.d("FINAL AMOUNT", surAmount + " " + amount);

                // Credit tender sends a surcharge of 0, because the nca value is already inside
                // Amount.
                if (pref.getPayment().getPaymentType().equals("C")) {
                    paymentRequest.SurchargeAmt = String.valueOf(0);
                }

                paymentRequest.TipAmt = tipAmt;
                paymentRequest.Amount = amount;

                paymentRequest.ECRRefNum = "1";

                // dupFlag is true while dupTxnFlag is set. That starts with Continue on a
                // duplicate result and lasts through later Yes retries until a success or No
                // clears it.
                if (dupFlag) {
                    paymentRequest.ExtData = "<Force>T</Force>";
                }

                poslink.PaymentRequest = paymentRequest;
                // This is a blocking call, made on the worker thread so the UI keeps running while
                // the terminal waits for the card.
                ptResult = poslink.ProcessTrans();
                pResponse = poslink.PaymentResponse;

                String res = ptResult.Code + " " + ptResult.Msg;
                // Only the result code ERROR is handled as a link failure; every other code is
                // judged by the response text on the main thread.
                if (!ptResult.Code.toString().equals("ERROR")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (pResponse != null) {
                                if (pResponse.ResultTxt.equals("OK")) {
                                    // A success clears the duplicate flag, so the next sale starts
                                    // without the extension.
                                    dupTxnFlag = false;
                                    sendPaymentPax(pResponse);
                                } else if (pResponse.ResultTxt.equals("ABORTED")) {
                                    abortedTransaction(pResponse);
                                } else {
                                    failedTransaction(pResponse);
                                }
                            } else {
                                failedTransaction(pResponse);
                            }
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            errorPAXTransaction(res);
                        }
                    });
                }
            }
        };

        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Shows a link error with the result code and message and offers a retry. Yes runs loadThread
     * again with the current duplicate flag. No opens MainActivity as a new task that clears the
     * old one, with PIN set to false, and finishes this screen. The dialog is dismissed without a
     * null check, so loadThread must have created it.
     */
    public void errorPAXTransaction(String error) {
        progressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage("Error occurred: " + error + " !! Please try again !!");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                loadThread(dupTxnFlag);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("PIN", false);
                ReaderActivity4.this.startActivity(intent);
                ReaderActivity4.this.finish();
            }
        });

        builder.show();
    }

    /**
     * Saves a PAX sale to the makepaymentpax endpoint. For card tenders C, D and E it reads the
     * terminal response: entry mode, batch number and cardholder name come from the ExtData XML,
     * and reference, account number and card type come from its fields. Other tenders may pass
     * null, because only the card branch reads the response. On success it builds the
     * PrintController used by loadNextPage, updates the split state and calls loadNextPage.
     */
    public void sendPaymentPax(PaymentResponse pResponse) {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        progressDialog = AndroidUtils.showLoadingDialog(context, "Saving Payment...");
        final Payment payment = pref.getPayment();

        Map<String, String> params = new HashMap<String, String>();
        params.put("merchant_id", pref.getMerchantID());
        params.put("user_id", pref.getUserId());
        if (payment.getSignature() != null) {
            params.put("signature_file", payment.getSignature());
        } else {
            params.put("signature_file", "");
        }
        params.put("user_token", pref.getUserToken());

        if (pref.getTipEnabled()) {
            params.put("tip", "" + payment.getTip());
        } else {
            params.put("tip", "0.0");
        }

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
        params.put("payment_checkout_type", payment.getPaymentType());
        // payment_mode is fixed to P here instead of the stored gateway mode.
        params.put("payment_mode", "P");

        if (pref.getNCAEnabled()) {
            params.put("nca", "" + payment.getNca());
        } else {
            params.put("nca", "0.0");
        }

        params.put("amount", "" + payment.getPaymentAmount());
        // total here is the Payment's own total, not subtotal plus tip as in the other two
        // senders.
        params.put("total", "" + payment.getTotal());
        if (pref.getParentId() != 0) {
            params.put("payment_parent_id", "" + pref.getParentId());
            Log.d("payment_parent_id", "" + pref.getParentId());
        }
        // The device serial goes with every save from this path.
        params.put("sn", Build.SERIAL);

        if (payment.getPaymentType().equals("C") || payment.getPaymentType().equals("D") || payment.getPaymentType().equals("E")) {
            // ExtData holds sibling XML elements with no single root, so wrapping them in a data
            // element lets the parser read them as one document.
            String pax_data = "<data>" + pResponse.ExtData + "</data>";
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = null;
            String msg = "";
            try {
                db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(pax_data));
                Document doc = db.parse(is);
                // PLEntryMode is required: if it is missing, item(0) is null, and the outer catch
                // leaves payment_method empty and skips user_name.
                String type = doc.getElementsByTagName("PLEntryMode").item(0).getTextContent();
                batchNum = "";
                // BatchNum and PLNameOnCard are optional; a missing one is logged and sent as an
                // empty string.
                try {
                    batchNum = doc.getElementsByTagName("BatchNum").item(0).getTextContent();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    user_name = doc.getElementsByTagName("PLNameOnCard").item(0).getTextContent();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    user_name = "";
                }
                params.put("user_name", user_name.trim());

                // Entry mode codes map as listed: 0 and 3 to Keyed, 1 and 5 to Swiped, 2 to Tapped
                // and 4 to Inserted; any other value leaves the method empty.
                if (type.equals("0")) {
                    msg = "Keyed";
                } else if (type.equals("1")) {
                    msg = "Swiped";
                } else if (type.equals("2")) {
                    msg = "Tapped";
                } else if (type.equals("3")) {
                    msg = "Keyed";
                } else if (type.equals("4")) {
                    msg = "Inserted";
                } else if (type.equals("5")) {
                    msg = "Swiped";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Kept in fields because the receipt built after a successful save needs them.
            CardType = pResponse.CardType;
            BogusAcctNum = pResponse.BogusAccountNum;
            params.put("payment_reference", pResponse.RefNum);
            params.put("txn_id", pResponse.RefNum);
            params.put("payment_batchid", batchNum);
            params.put("card_number", pResponse.BogusAccountNum);
            params.put("card_type", pResponse.CardType);
            params.put("payment_method", msg);
            Log.d("PARAMS", pResponse.toString());
        } else {
            params.put("user_name", "");
            params.put("payment_reference", "");
            params.put("txn_id", "");
            params.put("payment_batchid", "");
            params.put("card_number", "");
            params.put("card_type", "");
            params.put("payment_method", "");
        }

        if (pref.getParentId() == 0) {
            params.put("product_details", AndroidUtils.processProductOrder(payment.getInventories()));
            pref.setSplitInventories(AndroidUtils.processProductOrder(payment.getInventories()));
        } else {
            params.put("product_details", pref.getSplitInventories());
        }

        // The model string picks a one-letter terminal_type, and any model not listed is sent as
        // M.
        if (AndroidUtils.getDeviceModel().equals("A920")) {
            params.put("terminal_type", "A");
        } else if (AndroidUtils.getDeviceModel().equals("E500")) {
            params.put("terminal_type", "E");
        } else if (AndroidUtils.getDeviceModel().equals("A80")) {
            params.put("terminal_type", "8");
        } else if (AndroidUtils.getDeviceModel().equals("E800") || AndroidUtils.getDeviceModel().equals("E700")) {
            params.put("terminal_type", "I");
        } else {
            params.put("terminal_type", "M");
        }

        // tip_adjustment_enabled is N only when tip adjust is on and the tip is exactly 0; every
        // other case sends Y.
        if (pref.getTipAdjustEnabled() && payment.getTip() == 0) {
            params.put("tip_adjustment_enabled", "N");
        } else {
            params.put("tip_adjustment_enabled", "Y");
        }
        // This path always records status S, since it runs only after the terminal reported OK or
        // for a non-card tender.
        params.put("status", "S");
        if (!payment.getSavedOrderID().equals("0"))
            params.put("saved_order_id", payment.getSavedOrderID());
        NetworkUtils.sendVolleyPostRequest(TcaAPI.makepaymentpax, new NetworkUtils.VolleyCallbackString() {
            // Status 1 stores the ids, builds the receipt data, updates the split and leaves the
            // screen through loadNextPage. Status 0 shows the server message and stays on the
            // screen.
            @Override
            public void onSuccess(String result) {
                Log.d("RESULT", result);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject resObj = new JSONObject(result);
                    if (resObj.getString("status").equals("1")) {
                        payment.setPaymentID(resObj.getString("payment_id"));
                        if (pref.getSplitCheck()) {
                            pref.setParentId(Integer.parseInt(resObj.getString("parent_id")));
                        }
                        payment.setPaymentReference(resObj.getString("custom_ref"));
                        payment.setTip(payment.getTip());
                        pref.setPayment(payment);

                        LayoutInflater inflater = getLayoutInflater();
                        View view = inflater.inflate(R.layout.print_receipt, null);

                        // Receipt time uses the full weekday name, then month/day/year and 12-hour
                        // time with an AM/PM marker, in the device time zone.
                        SimpleDateFormat df = new SimpleDateFormat("EEEE MM/dd/yyyy hh:mm a");
                        df.setTimeZone(TimeZone.getDefault());
                        String formattedDate = df.format(new Date());

                        // keypadFlag is Y only for tax-exempt payments.
                        String keypadFlag = "N";
                        if (payment.getTaxExempt()) {
                            keypadFlag = "Y";
                        }

                        // Tax comes from pref.getTax rather than the Payment, and the total passed
                        // is subtotal plus tip; the transaction label and signature path come from
                        // the server reply.
                        printController = new PrintController(ReaderActivity4.context, payment.getTip(), pref.getTax(), payment.getSubtotal() + payment.getTip(), payment.getPaymentAmount(), payment.getNca(), "Transaction #: " + resObj.getString("custom_ref"), formattedDate, resObj.getString("signature"), payment.getInventories(), CardType, BogusAcctNum, batchNum, payment.getSignatureFlag(), payment.getPaymentType(), keypadFlag, user_name, payment.getKeypadPrice());
                        printController.printFrom = "R";

                        // Split bookkeeping works as in the other senders; here the stored
                        // transaction list is also cleared when the split completes.
                        if (pref.getSplitCheck()) {
                            String json = pref.getSplitTransaction();
                            Gson gson = new Gson();
                            Payment[] splitTransactions = gson.fromJson(json, Payment[].class);
                            ArrayList<Payment> list = new ArrayList<Payment>(Arrays.asList(splitTransactions));
                            list.add(payment);
                            pref.setCheckoutCount(pref.getCheckoutCount() + 1);
                            String json2 = new Gson().toJson(list);
                            Log.d("JSON", json2);
                            pref.setSplitTransaction(json2);
                            pref.setSplitDueAmount(pref.getSplitDueAmount() - payment.getPaymentAmount());
                            pref.setCurrentSplitCheckoutType("");
                            if (!(pref.getSplitDueAmount() > 0)) {
                                pref.setSplitCheck(false);
                                pref.setSplitDueAmount(0);
                                pref.setSplitTotalAmount(0);
                                pref.setCheckoutCount(0);
                                pref.setSplitCount(0);
                                pref.setParentId(0);
                                pref.setSplitInventories("");
                                pref.setSplitTaxExempt(false);
                                pref.setSplitNCABypass(false);
                                pref.setSplitTransaction("");
                            }
                        } else {
                            pref.setSplitNCABypass(false);
                        }

                        // Called only after pref holds the saved payment, since loadNextPage reads
                        // it to choose the route.
                        loadNextPage();
                    } else if (resObj.getString("status").equals("0")) {
                        AndroidUtils.showAlertDialog(context, resObj.getString("message"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                }
            }

            @Override
            public void onError(String error) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    AndroidUtils.showToast(context, error);
                }
            }
        }, context, params);
    }

    /**
     * Routes after a save the same way the static senders do, but also finishes this screen so
     * back does not return to it.
     */
    public void loadNextPageNormal() {
        Payment payment = pref.getPayment();
        if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {
            Intent in = new Intent(context, ReceiptActivity.class);
            context.startActivity(in);
            finish();
        } else {
            if (pref.getSignEnabled()) {
                if (pref.getTipOnSignEnabled()) {
                    Intent in = new Intent(context, ReceiptActivity.class);
                    context.startActivity(in);
                    finish();
                } else {
                    Intent in = new Intent(context, PostSignatureActivity.class);
                    context.startActivity(in);
                    finish();
                }
            } else {
                Intent in = new Intent(context, PostSignatureActivity.class);
                context.startActivity(in);
                finish();
            }
        }
    }

    /**
     * Chooses the screen after a PAX save, opening the cash drawer first. Other tenders with
     * signing on but tip-on-sign off go to post-signature. Every other case follows the receipt
     * settings. With only the merchant receipt on, a merchant copy is printed on PAX, the Payment
     * is reset and MainActivity opens. With the customer receipt on, ReceiptActivity opens. With
     * neither receipt on, the Payment is reset and MainActivity opens.
     */
    public void loadNextPage() {
        openDrawer();
        final Payment payment = pref.getPayment();
        if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {
            if (pref.getReceiptEnabled() || pref.getCustomerReceiptEnabled()) {
                if (pref.getReceiptEnabled() && !pref.getCustomerReceiptEnabled()) {
                    if (AndroidUtils.getDeviceManufacturer().equals("PAX")) {
                        try {
                            // Glide loads the signature image asynchronously at 300 by 200. The
                            // print runs in its callback, without an image if the load fails,
                            // while the reset and navigation below run at once. If starting the
                            // load throws, the copy prints without a signature.
                            Glide.with(context)
                                    .load(TcaAPI.signatureBaseUrl + printController.signaturepath)
                                    .asBitmap().into(new SimpleTarget<Bitmap>(300, 200) {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    Log.d("SIGNATURE", "FOUND IMAGE");
                                    printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", resource);
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    Log.d("SIGNATURE", "NOT FOUND IMAGE");
                                    printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", null);
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", null);
                        }
                    }

                    // A new empty Payment replaces the stored one, so the next checkout starts
                    // blank.
                    Payment temp = new Payment();
                    pref.setPayment(temp);

                    Intent intent = new Intent(context, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK clears the existing task, so back cannot return
                    // into the checkout; PIN false is passed to MainActivity as an extra.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("PIN", false);
                    startActivity(intent);
                    finish();
                } else {
                    Intent in = new Intent(context, ReceiptActivity.class);
                    context.startActivity(in);
                    finish();
                }
            } else {
                Payment temp = new Payment();
                pref.setPayment(temp);

                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("PIN", false);
                startActivity(intent);
                finish();
            }
        } else {
            Log.d("SIGN", "" + pref.getSignEnabled());
            // Signing with tip-on-sign follows the same receipt rules as tenders K, G and Q.
            if (pref.getSignEnabled()) {
                if (pref.getTipOnSignEnabled()) {
                    if (pref.getReceiptEnabled() || pref.getCustomerReceiptEnabled()) {
                        if (pref.getReceiptEnabled() && !pref.getCustomerReceiptEnabled()) {
                            if (AndroidUtils.getDeviceManufacturer().equals("PAX")) {
                                try {
                                    Glide.with(context)
                                            .load(TcaAPI.signatureBaseUrl + printController.signaturepath)
                                            .asBitmap().into(new SimpleTarget<Bitmap>(300, 200) {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            Log.d("SIGNATURE", "FOUND IMAGE");
                                            printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", resource);
                                        }

                                        @Override
                                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                            Log.d("SIGNATURE", "NOT FOUND IMAGE");
                                            printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", null);
                                        }
                                    });
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", null);
                                }
                            }

                            Payment temp = new Payment();
                            pref.setPayment(temp);

                            Intent intent = new Intent(context, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("PIN", false);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent in = new Intent(context, ReceiptActivity.class);
                            context.startActivity(in);
                            finish();
                        }
                    } else {
                        Payment temp = new Payment();
                        pref.setPayment(temp);

                        Intent intent = new Intent(context, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("PIN", false);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // Signing without tip-on-sign always goes to the post-signature screen, and
                    // the Payment is not reset here.
                    Intent in = new Intent(context, PostSignatureActivity.class);
                    context.startActivity(in);
                    finish();
                }
            } else {
                // Without signing, the receipt settings decide exactly as for tenders K, G and Q.
                if (pref.getReceiptEnabled() || pref.getCustomerReceiptEnabled()) {
                    if (pref.getReceiptEnabled() && !pref.getCustomerReceiptEnabled()) {
                        if (AndroidUtils.getDeviceManufacturer().equals("PAX")) {
                            try {
                                Glide.with(context)
                                        .load(TcaAPI.signatureBaseUrl + printController.signaturepath)
                                        .asBitmap().into(new SimpleTarget<Bitmap>(300, 200) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        Log.d("SIGNATURE", "FOUND IMAGE");
                                        printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", resource);
                                    }

                                    @Override
                                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                        Log.d("SIGNATURE", "NOT FOUND IMAGE");
                                        printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", null);
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", null);
                            }
                        }

                        Payment temp = new Payment();
                        pref.setPayment(temp);

                        Intent intent = new Intent(context, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("PIN", false);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent in = new Intent(context, ReceiptActivity.class);
                        context.startActivity(in);
                        finish();
                    }
                } else {
                    Payment temp = new Payment();
                    pref.setPayment(temp);

                    Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("PIN", false);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Opens the cash drawer on a new thread, only for the three device names listed and only for
     * tenders K, G and Q; otherwise it does nothing. It replaces the handler and runnable fields
     * that loadThread also uses.
     */
    public void openDrawer() {
        if (AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800") || AndroidUtils.getDeviceName().equals("PAX E700")) {
            if (pref.getPayment().getPaymentType().equals("K") || pref.getPayment().getPaymentType().equals("G") || pref.getPayment().getPaymentType().equals("Q")) {
                handler = new Handler();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        POSLinkCashDrawer cashDrawer = POSLinkCashDrawer.getInstance(context);
                        cashDrawer.open();
                    }
                };

                Thread t = new Thread(runnable);
                t.start();
            }
        }
    }

    /**
     * Shown when the terminal reports ABORTED. Yes retries with the current duplicate flag, and No
     * returns to MainActivity in a new task. Unlike failedTransaction, No here leaves dupTxnFlag
     * as it is.
     */
    public void abortedTransaction(PaymentResponse pResponse) {
        progressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(context.getResources().getString(R.string.app_name));
        builder.setMessage("Transaction Aborted !! Please try again !!");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                loadThread(dupTxnFlag);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("PIN", false);
                ReaderActivity4.this.startActivity(intent);
                ReaderActivity4.this.finish();
            }
        });

        builder.show();
    }

    /**
     * Shown for any terminal result other than OK or ABORTED, and for a missing response. A DUP
     * TRANSACTION result offers Continue, which sets dupTxnFlag and retries with the Force
     * extension. Other results offer Yes, which retries with the flag unchanged. No clears the
     * flag and returns to MainActivity in a new task.
     */
    public void failedTransaction(PaymentResponse pResponse) {
        progressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(context.getResources().getString(R.string.app_name));
        if (pResponse != null) {
            // Any other result echoes the terminal text, so a ResultTxt of X becomes the message
            // X. Please try again !!
            if (pResponse.ResultTxt.equals("DUP TRANSACTION")) {
                builder.setMessage("You are processing duplicate transaction. Do you want to continue?");
            } else {
                builder.setMessage(pResponse.ResultTxt + ". Please try again !!");
            }
        } else {
            builder.setMessage("Transaction has failed. Do you want to try again?");
        }
        if (pResponse != null) {
            if (pResponse.ResultTxt.equals("DUP TRANSACTION")) {
                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dupTxnFlag = true;
                        loadThread(dupTxnFlag);
                    }
                });
            } else {
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        loadThread(dupTxnFlag);
                    }
                });
            }
        } else {
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    loadThread(dupTxnFlag);
                }
            });
        }
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dupTxnFlag = false;
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("PIN", false);
                ReaderActivity4.this.startActivity(intent);
                ReaderActivity4.this.finish();
            }
        });

        builder.show();
    }

    /**
     * On devices that are not PAX, the pending read is cancelled before leaving. Gateway M cancels
     * the card check if a controller exists, and other gateways clear worldnetFlag and cancel the
     * terminal sale. PAX devices leave without cancelling here.
     */
    @Override
    public void onBackPressed() {
        if (!AndroidUtils.getDeviceManufacturer().equals("PAX")) {
            if (pref.getPaymentGateway().equals("M")) {
                if (DeviceService.bbDeviceController != null) {
                    DeviceService.bbDeviceController.cancelCheckCard();
                }
            } else {
                worldnetFlag = 0;
                DeviceService.terminal.cancelTransaction();
            }
        }
        super.onBackPressed();
    }

    /**
     * The action bar's up arrow takes the same path as the back button, so it cancels the pending
     * read too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
