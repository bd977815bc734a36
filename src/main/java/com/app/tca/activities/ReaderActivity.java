/*
 * Runs the checkout screen that reads a card or takes a non-card tender, posts the result to the
 * server with cart, tax, tip and split-check data, then routes to the receipt, signature or main
 * screen. On devices whose maker is "PAX", loadThread runs a POSLink sale on a worker thread and
 * posts the outcome back to the UI thread. On "OK", sendPaymentPax saves the sale and loadNextPage
 * opens the drawer, prints or navigates. On other devices, onResume starts either DeviceService's
 * card check (gateway "M") or a CoreSale through doTransaction, and the static sendPayment and
 * sendPaymentWorldnet save the outcome. Static fields such as context, pref, instruction,
 * progressDialog, printController and the flags are shared with those static methods, so onCreate
 * must run before any of them is used.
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
import com.app.tca.helpers.DatabaseHelper;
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
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ReaderActivity extends AppCompatActivity {

    private Button btnKeyincard;
    /**
     * Static so doTransaction and onResume can write the prompt through the class name and so code
     * outside this instance can reach it; it holds the view bound by the latest findViews call.
     */
    public static TextView instruction;
    private RelativeLayout startTransaction;
    /**
     * Static so the static sendPayment and sendPaymentWorldnet can read settings and the current
     * Payment; each onCreate replaces pref and context with those of the newest instance.
     */
    public static MyPreference pref;
    public static Context context;
    public ImageView snapshot;
    /**
     * Built only after the server confirms a saved payment; loadNextPage prints through it, so it
     * must be set before any print path runs.
     */
    public static PrintController printController;
    /**
     * One loading dialog at a time: the save methods dismiss whatever is showing before replacing
     * it, and the error, abort and failure dialogs dismiss the one that loadThread showed.
     */
    public static KProgressHUD progressDialog;
    /**
     * dupTxnFlag survives retries: error, abort and failure dialogs pass it back to loadThread
     * unchanged, and only the duplicate "No" choice, an approval or a new sale in onCreate clears
     * it.
     */
    public static int transactionFlag = 0;
    public static boolean dupTxnFlag = false;



    /**
     * Written by the worker thread in loadThread and read inside the runnable that thread posts to
     * the UI thread, after ProcessTrans has returned.
     */
    private PaymentResponse pResponse;

    /**
     * onResume runs again whenever the screen returns to the front, so this guard lets a non-card
     * payment be posted only once per activity instance.
     */
    private boolean nonCardPaymentSent = false;
    /**
     * Both are replaced on every loadThread and openDrawer call; the Handler binds to the calling
     * thread's looper, and every caller shown here runs on the UI thread.
     */
    private Handler handler;
    private Runnable runnable;
    ImageView readerLogo;
    /**
     * Filled from the terminal's BatchNum element in sendPaymentPax and used both as
     * payment_batchid and on the printed receipt; it becomes empty when the element is missing.
     */
    private String batchNum = "";

    /**
     * Copied from the POSLink response in sendPaymentPax so the success callback can hand them to
     * PrintController once the request returns.
     */
    String CardType = "";
    String BogusAcctNum = "";
    String user_name = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is locked before the layout is inflated, landscape on tablets and portrait
        // otherwise, so that rotation does not recreate the activity and run onCreate's payment
        // start a second time.
        if(AndroidUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Registers this instance with DeviceService and sets its currentActivity marker to "R";
        // onResume sets the marker again each time the screen comes back.
        DeviceService.context = ReaderActivity.this;
        context = ReaderActivity.this;


        DeviceService.currentActivity = "R";


        setContentView(R.layout.activity_reader);


        // Must exist before setColors and the payment-type checks below, which all read from it.
        pref = new MyPreference(ReaderActivity.this);


        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);


        TextView actionBarLogo = getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);


        // findViews must run before setColors, which paints btnKeyincard, and before the
        // visibility checks that use readerLogo and instruction.
        findViews();
        setColors();

        // Types "C", "D" and "E" are the card tenders (loadThread maps them to CREDIT, DEBIT and
        // EBT_CASHBENEFIT), so they show the reader logo; any other type hides it and only shows a
        // processing title.
        if(pref.getPayment().getPaymentType().equals("C") || pref.getPayment().getPaymentType().equals("D") ||pref.getPayment().getPaymentType().equals("E")){
            actionBarLogo.setText("PROCESS CARD");
            readerLogo.setVisibility(View.VISIBLE);

        }else{

            instruction.setText("");
            readerLogo.setVisibility(View.GONE);
            actionBarLogo.setText("PROCESSING...");
        }


        // Runs after findViews, so for gateway "P" this hides the key-in button even where
        // findViews had made it visible.
        if(!pref.getPaymentGateway().equals("P")) {
            btnKeyincard.setVisibility(View.VISIBLE);
        }else{
            btnKeyincard.setVisibility(View.GONE);

        }

        // Only "PAX" devices start work here; other devices are driven from onResume, which also
        // runs right after onCreate.
        if(AndroidUtils.getDeviceManufacturer().equals("PAX")){

            Log.d("PAYMENT TYPE",pref.getPayment().getPaymentType());

            if(pref.getPayment().getPaymentType().equals("C") || pref.getPayment().getPaymentType().equals("D") ||pref.getPayment().getPaymentType().equals("E")){

                if(pref.getPaymentGateway().equals("P")){
                    instruction.setText("");
                    // dupTxnFlag is static and outlives earlier instances, so a new sale clears it
                    // to keep a previous duplicate override from forcing this one.
                    dupTxnFlag = false;
                    loadThread(dupTxnFlag);

                }

            }else{

                if(pref.getPaymentGateway().equals("P")){
                    // A non-card tender needs no terminal call, so it is saved at once with a null
                    // response; sendPaymentPax reads the response only in its card branch.
                    sendPaymentPax(null);
                }
            }
        }


        startTransaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if(pref.getPaymentGateway().equals("M")) {


                    // Starts a card check only when a controller exists and
                    // DeviceService.checkCardFlag is 0, so repeated taps do not start a second
                    // check.
                    if(DeviceService.checkCardFlag == 0) {

                        if (DeviceService.bbDeviceController != null) {
                            DeviceService.startCheckCard();
                        }
                    }
                }else{

                    // worldnetFlag 0 means no CoreSale from doTransaction is outstanding; the tap
                    // starts one only for gateway "W" on devices that are not "PAX".
                    if(worldnetFlag == 0) {
                        if (!AndroidUtils.getDeviceManufacturer().equals("PAX")) {
                            if (pref.getPaymentGateway().equals("W")) {
                                doTransaction();
                            }
                        }
                    }
                }

            }
        });

        Log.d("PAYMENT",pref.getPayment().getPaymentAmount()+" "+pref.getPayment().getCardName());
        btnKeyincard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The running reader operation is cancelled before CardActivity opens, and
                // worldnetFlag is reset so that onResume can start a fresh sale when the user
                // comes back.
                if(pref.getPaymentGateway().equals("M")) {


                    if(DeviceService.bbDeviceController != null) {
                        DeviceService.bbDeviceController.cancelCheckCard();
                    }
                }else{
                    DeviceService.terminal.cancelTransaction();
                    worldnetFlag = 0;
                }
                Intent intent = new Intent(context,CardActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * The receipt screen's PrintController for a card payment that the server saved: the reference
     * and signature come from its answer.
     */
    static void makePrintController(Context context, Payment payment, JSONObject saved, String cardType, String cardHolder) throws JSONException {
        // Takes the same receipt arguments in the same order as sendPaymentPax's PrintController,
        // but passes empty strings for the account number and batch, and formats the date in the
        // device's default time zone.
        printController = new PrintController(context, payment.getTip(), new MyPreference(context).getTax(), payment.getSubtotal() + payment.getTip(), payment.getPaymentAmount(), payment.getNca(), "Transaction #: " + saved.getString("custom_ref"), new SimpleDateFormat("EEEE MM/dd/yyyy hh:mm a").format(new Date()), saved.getString("signature"), payment.getInventories(), cardType, "", "", payment.getSignatureFlag(), payment.getPaymentType(), payment.getTaxExempt() ? "Y" : "N", cardHolder, payment.getKeypadPrice());
        printController.printFrom = "R";
    }

    /**
     * Set to 1 by doTransaction while a CoreSale is outstanding. The save callbacks, the key-in
     * button and back set it back to 0, which lets onResume and the tap handler start a new sale.
     */
    public static int worldnetFlag = 0;


    /**
     * Starts a CoreSale only when DeviceService.connectedDevice is 1. The amount is subtotal plus
     * tip with no tax or nca, for example 20.00 + 3.00 gives 23.00.
     */
    public void doTransaction(){

        Log.d("TRANSACTION","START");
        if (DeviceService.connectedDevice == 1) {
            worldnetFlag = 1;
            ReaderActivity.instruction.setText("Swipe/Insert/Tap Card");
            CoreSale sale = new CoreSale(BigDecimal.valueOf(pref.getPayment().getSubtotal()+pref.getPayment().getTip()));
            sale.setSignatureCollection(SignatureCollection.MANUAL);
            sale.setSignatureRequired(false);

            DeviceService.terminal.processSale(sale);
        }else{

            ReaderActivity.instruction.setText("Please connect device from settings.");

        }





    }


    /**
     * Posts a finished sale to TcaAPI.makeworldnetpayment. For payment type "C", result must be
     * JSON holding inputMethod, uniqueRef, orderId, cardNumber, cardType, code and description,
     * and optionally cardHolderName. For any other type it is never parsed, which is why onResume
     * passes an empty string.
     */
    public static void sendPaymentWorldnet(final String result){

        Log.d("PAYMENT",result);
        final Payment payment = pref.getPayment();


        try {

            // Any dialog still showing is dismissed first so the "Saving Payment..." dialog does
            // not stack on top of it.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            progressDialog = AndroidUtils.showLoadingDialog(context, "Saving Payment...");

            HashMap<String, String> params = new HashMap<>();

            params.put("merchant_id", pref.getMerchantID());
            params.put("user_id", pref.getUserId());
            if (payment.getSignature() != null) {
                params.put("signature_file", payment.getSignature());
            } else {
                params.put("signature_file", "");
            }
            params.put("user_token", pref.getUserToken());

            // When tip, tax or nca is turned off, the field is sent as "0.0". A tax-exempt sale
            // sends empty tax_data "[]" but still sends the payment's own tax value.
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

            params.put("amount", "" + payment.getPaymentAmount());
            // amount is the payment's own amount, while total is subtotal plus tip; for example
            // 40.00 and 6.00 send "46.0".
            params.put("total", "" + (payment.getSubtotal()+payment.getTip()));
            if (payment.getPaymentType().equals("C")) {


                // If a required key is missing, getString throws a JSONException. The outer catch
                // then resets worldnetFlag and shows a toast, and nothing is posted.
                JSONObject jsonObject = new JSONObject(result);

                // cardHolderName is optional; without it the server gets an empty user_name.
                try {
                    params.put("user_name", jsonObject.getString("cardHolderName"));
                }catch (Exception e){
                    params.put("user_name","");
                }

                // Any inputMethod other than the three matched values is recorded as "Swiped".
                if(jsonObject.getString("inputMethod").equals("INPUT_METHOD_ICC")){
                    params.put("payment_method","Inserted");
                }else if(jsonObject.getString("inputMethod").equals("INPUT_METHOD_CONTACTLESS_ICC")){
                    params.put("payment_method","Tapped");
                } else if(jsonObject.getString("inputMethod").equals("INPUT_METHOD_KEYED")){
                    params.put("payment_method","Keyed");
                } else{
                    params.put("payment_method","Swiped");
                }

                params.put("payment_reference", jsonObject.getString("uniqueRef"));
                params.put("txn_id", jsonObject.getString("orderId"));
                // Keeps the last four characters, for example a number ending in 1234 sends
                // "1234"; a value shorter than four characters makes substring throw into the
                // outer catch.
                params.put("card_number", jsonObject.getString("cardNumber").substring(jsonObject.getString("cardNumber").length()-4));
                params.put("card_type", jsonObject.getString("cardType"));

                // Only code "A" is saved as status "S"; any other code is still posted, with
                // status "F".
                if(jsonObject.getString("code").equals("A")){
                    params.put("status", "S");
                }else{
                    params.put("status", "F");
                }



            } else {

                // Non-card tenders send empty card fields and are always marked "S".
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


            // With parentId 0 (a plain sale or the first split part), the product list is built
            // from the cart and stored. Later split parts send that stored list, so every part
            // carries the same products.
            if (pref.getParentId() == 0) {
                params.put("product_details", AndroidUtils.processProductOrder(payment.getInventories()));
                pref.setSplitInventories(AndroidUtils.processProductOrder(payment.getInventories()));
            } else {
                params.put("product_details", pref.getSplitInventories());
            }

            params.put("payment_batchid", "");


            // The parent id is sent only once a split has one, which ties each later part to the
            // first.
            if (pref.getParentId() != 0) {
                params.put("payment_parent_id", "" + pref.getParentId());
                Log.d("payment_parent_id", "" + pref.getParentId());
            }



            // "0" means there is no saved order, so the key is omitted.
            if(!payment.getSavedOrderID().equals("0")){
                params.put("saved_order_id",payment.getSavedOrderID());
            }


            // Only the keys are logged; the values include the user token
            Log.d("PARAMS", params.keySet().toString());


            NetworkUtils.sendVolleyPostRequest(TcaAPI.makeworldnetpayment, new NetworkUtils.VolleyCallbackString() {
                @Override
                public void onSuccess(String callback) {

                    Log.d("RESULT", callback);


                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();

                    }

                    // Reset before parsing, so even a malformed answer lets the tap handler or
                    // onResume start a new sale.
                    worldnetFlag = 0;
                    try {


                        JSONObject jsonObject = new JSONObject(callback);
                        String status = jsonObject.getString("status");
                        // "1" means saved and "0" shows the server's message. Any other status
                        // only dismisses the dialog.
                        if (status.equals("1")) {


                            payment.setPaymentID(jsonObject.getString("payment_id"));

                            // Non-card tenders count as approved. For card sales, code and
                            // description are read again from the terminal JSON, because the
                            // server's answer does not carry them.
                            String code = "A";
                            String description = "";

                            if(payment.getPaymentType().equals("C")) {
                                JSONObject jsonObjectResponse = new JSONObject(result);
                                code = jsonObjectResponse.getString("code");
                                description = jsonObjectResponse.getString("description");

                            }

                            // During a split, the server's parent_id becomes the parent for the
                            // following parts.
                            if (pref.getSplitCheck()) {
                                pref.setParentId(Integer.parseInt(jsonObject.getString("parent_id")));
                            }
                            payment.setPaymentReference(jsonObject.getString("custom_ref"));
                            payment.setTip(payment.getTip());




                            // Only approved split parts are counted. The part is appended to the
                            // stored JSON array, the checkout count goes up, and its amount is
                            // subtracted from the amount due. pref.getSplitTransaction must
                            // therefore hold a JSON array while a split is active.
                            if (pref.getSplitCheck() && code.equals("A")) {
                                Gson gson = new Gson();
                                Payment[] paymentArray = gson.fromJson(pref.getSplitTransaction(), Payment[].class);


                                ArrayList<Payment> transactions = new ArrayList<>(Arrays.asList(paymentArray));
                                transactions.add(payment);
                                pref.setCheckoutCount(pref.getCheckoutCount() + 1);

                                // Convert the ArrayList to a JSON string
                                String json = new Gson().toJson(transactions);
                               Log.d("JSON",json);
                                pref.setSplitTransaction(json);

                                pref.setSplitDueAmount(pref.getSplitDueAmount() - payment.getPaymentAmount());
                                // When the amount due reaches zero or below, every split field is
                                // cleared. For example, 30.00 due minus a 20.00 part leaves 10.00,
                                // and a 10.00 part then clears the split.
                                if (!(pref.getSplitDueAmount() > 0)) {
                                    pref.setSplitCheck(false);
                                    pref.setSplitDueAmount(0.0f);
                                    pref.setSplitTotalAmount(0.0f);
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
                            pref.setPayment(payment);
                            // The print controller is built before the decline check, so it exists
                            // for declined sales too.
                            makePrintController(context, payment, jsonObject, params.get("card_type"), params.get("user_name"));



                            // A decline keeps the user on this screen with the reason.
                            // worldnetFlag is already 0, so a tap or resume can try again.
                            if(!code.equals("A")){


                                AndroidUtils.showAlertDialog(context,"Transaction Declined.\n\nReason: "+description);

                            }else {

                                // Types "K", "G" and "Q" go straight to ReceiptActivity. Other
                                // types go there only when signing and tip-on-sign are both
                                // enabled, and to PostSignatureActivity in every other case.
                                if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {
                                    Intent intent = new Intent(context, ReceiptActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    if (pref.getSignEnabled()) {
                                        if (pref.getTipOnSignEnabled()) {
                                            Intent intent = new Intent(context, ReceiptActivity.class);
                                            context.startActivity(intent);
                                        } else {
                                            Intent intent = new Intent(context, PostSignatureActivity.class);
                                            context.startActivity(intent);
                                        }
                                    } else {
                                        Intent intent = new Intent(context, PostSignatureActivity.class);
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        } else if (status.equals("0")) {

                            AndroidUtils.showAlertDialog(context,jsonObject.getString("message"));

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidUtils.showToast(context, "Something went wrong! Please try again!");

                    }

                }

                @Override
                public void onError(String error) {
                    // The error toast is shown inside the isShowing check. Unlike the POSLink
                    // path, a failed request is not stored locally.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();

                        AndroidUtils.showToast(context, error);

                    }
                    worldnetFlag = 0;

                }

            }, context, params);


        }catch (Exception e){
            // Covers JSON parse failures and bad card numbers before the request is sent; the flag
            // is reset so a new sale can start.
            e.printStackTrace();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            worldnetFlag = 0;
            AndroidUtils.showToast(context, "Something went wrong! Please try again!");
        }

    }
    /**
     * Posts to TcaAPI.sendpayment for gateway "M", and is also the non-card save that onResume
     * uses for that gateway. Card data comes from fields already stored on the Payment held in
     * pref.
     */
    public static void sendPayment(){

        progressDialog = AndroidUtils.showLoadingDialog(context, "Processing Payment...");
        final Payment payment = pref.getPayment();

        final HashMap<String, String> params = new HashMap<>();
        params.put("merchant_id", pref.getMerchantID());
        params.put("user_id", pref.getUserId());
        if(payment.getSignature() != null) {
            params.put("signature_file", payment.getSignature());
        }else{
            params.put("signature_file","");
        }
        params.put("user_token", pref.getUserToken());

        if(pref.getTipEnabled()){

            params.put("tip",""+payment.getTip());
        }else{

            params.put("tip","0.0");
        }
        if(pref.getTaxEnabled()){

            if(payment.getTaxExempt()){
                params.put("tax_data","[]");
                params.put("tax","" + payment.getTax());
            }else {
                params.put("tax_data", pref.getTaxJSONData());
                params.put("tax","" + payment.getTax());
            }
        }else{
            params.put("tax_data", "[]");
            params.put("tax", "0.0");
        }

        if(pref.getNCAEnabled()){

            params.put("nca","" + payment.getNca());
        }else{

            params.put("nca","0.0");
        }

        params.put("payment_checkout_type", payment.getPaymentType());
        params.put("amount", "" + payment.getPaymentAmount());
        params.put("total", "" + (payment.getSubtotal()+payment.getTip()));
        // For "C", payment_type is the Payment's own type code and user_name is the card name.
        // Every other tender sends payment_type "C" and no user_name.
        if(payment.getPaymentType().equals("C")) {
            params.put("payment_type", payment.getType());
            params.put("user_name", payment.getCardName());
        }else{
            params.put("payment_type", "C");


        }



        if (pref.getParentId() == 0) {
            params.put("product_details", AndroidUtils.processProductOrder(payment.getInventories()));
            pref.setSplitInventories(AndroidUtils.processProductOrder(payment.getInventories()));
        } else {
            params.put("product_details", pref.getSplitInventories());
        }



        if(payment.getPaymentType().equals("C")) {

            // Type "I" sends the EMV blob with its KSN. Type "N" sends typed card details with
            // spaces removed from the number, so "1234 5678" becomes "12345678". Type "M" sends
            // both tracks with one KSN for each. Any other type adds no card fields.
            if (payment.getType().equals("I")) {

                params.put("emvData", payment.getEmvData());
                params.put("emvDataKsn", payment.getEmvDataKsn());
                params.put("card_number", payment.getCardNumber());




            }else if (payment.getType().equals("N")) {

                params.put("card_number", payment.getCardNumber().replaceAll(" ",""));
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



        // Only the keys are logged; the values hold card data and the user token
        Log.d("PARAMS", params.keySet().toString());

        // Parent id and saved order follow the same rules as in sendPaymentWorldnet.
        if (pref.getParentId() != 0) {
            params.put("payment_parent_id", "" + pref.getParentId());
            Log.d("payment_parent_id", "" + pref.getParentId());
        }

        if(!payment.getSavedOrderID().equals("0")){
            params.put("saved_order_id",payment.getSavedOrderID());
        }

        NetworkUtils.sendVolleyPostRequest(TcaAPI.sendpayment, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String callback) {

                Log.d("RESULT", callback);


                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();

                }
                try{


                    JSONObject jsonObject = new JSONObject(callback);
                    String status = jsonObject.getString("status");
                    if (status.equals("1")) {


                        payment.setPaymentID(jsonObject.getString("payment_id"));

                        // The same parent id bookkeeping as sendPaymentWorldnet, except that there
                        // is no approval code to check here.
                        if (pref.getSplitCheck()) {
                            pref.setParentId(Integer.parseInt(jsonObject.getString("parent_id")));
                        }

                        payment.setTip(payment.getTip());
                        payment.setPaymentReference(jsonObject.getString("custom_ref"));

                        pref.setPayment(payment);
                        // The receipt is built from the saved Payment before the split fields
                        // below are changed.
                        makePrintController(context, payment, jsonObject, payment.getCardType(), payment.getCardName());

                        // Each saved part is appended to the stored array, reduces the amount due
                        // and clears the current split checkout type. When nothing is left due,
                        // the split counters and flags are reset.
                        if (pref.getSplitCheck()) {
                            Gson gson = new Gson();
                            Payment[] paymentArray = gson.fromJson(pref.getSplitTransaction(), Payment[].class);


                            ArrayList<Payment> transactions = new ArrayList<>(Arrays.asList(paymentArray));
                            transactions.add(payment);
                            pref.setCheckoutCount(pref.getCheckoutCount() + 1);

                            // Convert the ArrayList to a JSON string
                            String json = new Gson().toJson(transactions);
                            Log.d("JSON",json);
                            pref.setSplitTransaction(json);

                            pref.setSplitDueAmount(pref.getSplitDueAmount() - payment.getPaymentAmount());
                            pref.setCurrentSplitCheckoutType("");
                            if (!(pref.getSplitDueAmount() > 0)) {
                                pref.setSplitCheck(false);
                                pref.setSplitDueAmount(0.0f);
                                pref.setSplitTotalAmount(0.0f);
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
                        // Uses the same routing as sendPaymentWorldnet, and this activity stays on
                        // the back stack.
                        if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {

                            Intent intent = new Intent(context, ReceiptActivity.class);
                            context.startActivity(intent);
                        }else {
                            if (pref.getSignEnabled()) {
                                if (pref.getTipOnSignEnabled()) {
                                    Intent intent = new Intent(context, ReceiptActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(context, PostSignatureActivity.class);
                                    context.startActivity(intent);
                                }
                            } else {
                                Intent intent = new Intent(context, PostSignatureActivity.class);
                                context.startActivity(intent);
                            }
                        }

                    } else if (status.equals("0")) {


                        AndroidUtils.showAlertDialog(context, jsonObject.getString("message"));



                    }
                } catch (Exception e) {
                    e.printStackTrace();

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
     * Binds the views that the rest of the class uses. On devices that are not "PAX" it shows
     * key-in, but onCreate's gateway check runs later and can hide it again.
     */
    private void findViews() {
        startTransaction = (RelativeLayout)findViewById(R.id.startTransaction);
        instruction = (TextView)findViewById(R.id.instruction);
        snapshot = (ImageView)findViewById(R.id.snapshot);
        btnKeyincard = (Button)findViewById(R.id.btn_keyincard);
        readerLogo = (ImageView)findViewById(R.id.readerLogo);

        if(!AndroidUtils.getDeviceManufacturer().equals("PAX")){
            btnKeyincard.setVisibility(View.VISIBLE);
        }
    }



    @Override
    public void onResume() {
        super.onResume();

        DeviceService.currentActivity = "R";
        if (pref.getPayment().getPaymentType().equals("C") || pref.getPayment().getPaymentType().equals("D") ||pref.getPayment().getPaymentType().equals("E")) {
            if(!AndroidUtils.getDeviceManufacturer().equals("PAX")) {
                // No reader connected: the prompt tells the user to connect one, and nothing else
                // starts.
                if (DeviceService.connectedDevice == 0) {
                    instruction.setText("Please connect device from settings.");
                } else {
                    if (pref.getPaymentGateway().equals("M")) {
                        // A card check starts only when both DeviceService.checkCardFlag and
                        // DeviceService.dialogFlag are 0.
                        if (DeviceService.checkCardFlag == 0) {

                            if (DeviceService.dialogFlag == 0) {
                                DeviceService.startCheckCard();
                            }
                        }
                    } else {

                        // worldnetFlag keeps a resume from starting a second CoreSale while one is
                        // outstanding.
                        if (worldnetFlag == 0) {

                            doTransaction();
                        }
                    }
                }
            }
        }else{
            // The flag is set before sending, so a resume during the request does not post the
            // same payment twice.
            if(!AndroidUtils.getDeviceManufacturer().equals("PAX") && !nonCardPaymentSent) {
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
     * Color.parseColor throws IllegalArgumentException on text it cannot parse, so the stored
     * colors must be in a form it accepts, such as "#RRGGBB".
     */
    public void setColors(){
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));


        btnKeyincard.setBackgroundColor(Color.parseColor(pref.getComponentColor()));


    }

    /**
     * Runs one POSLink SALE; isDup adds a force flag for a terminal that reported a duplicate.
     * ProcessTrans blocks until the terminal answers or the 60000 ms timeout passes, so it runs on
     * a new thread, and the result comes back through the Handler created here on the UI thread.
     */
    public void loadThread(final boolean isDup) {



        progressDialog = AndroidUtils.showLoadingDialog(context, "Processing Payment...");
        handler = new Handler();
        runnable = new Runnable() {
            public void run() {
                CommSetting commSetting = new CommSetting();
                // E500, E800 and E700 models talk over USB with the proxy enabled; all other
                // models use AIDL.
                if (AndroidUtils.getDeviceModel().equals("E500") || AndroidUtils.getDeviceModel().equals("E800") || AndroidUtils.getDeviceModel().equals("E700")) {
                    commSetting.setType("USB");
                    commSetting.setTimeOut("60000");
                    commSetting.setEnableProxy(true);

                    commSetting.setEnableProxy(true);
                } else {
                    commSetting.setType("AIDL");
                    commSetting.setTimeOut("60000");
                }

                // POSLinkAndroid.init must run before createPoslink so the link is built with
                // these settings.
                POSLinkAndroid.init(getApplicationContext(), commSetting);
                PosLink link = POSLinkCreator.createPoslink(getApplicationContext());
                ProcessTransResult rslt = new ProcessTransResult();


                PaymentRequest paymentRequest = new PaymentRequest();
                pResponse = new PaymentResponse();

                link.SetCommSetting(commSetting);

                // Only "C", "D" and "E" set a tender type; onCreate calls this method only for
                // those three.
                if (pref.getPayment().getPaymentType().equals("C")) {

                    paymentRequest.TenderType = paymentRequest.ParseTenderType("CREDIT");
                }else if(pref.getPayment().getPaymentType().equals("D")) {

                    paymentRequest.TenderType = paymentRequest.ParseTenderType("DEBIT");
                }else if(pref.getPayment().getPaymentType().equals("E")) {

                    paymentRequest.TenderType = paymentRequest.ParseTenderType("EBT_CASHBENEFIT");
                }

                paymentRequest.TransType = paymentRequest.ParseTransType("SALE");

                // Amounts are nudged up slightly before rounding, then sent in cents
                float totalAmount = pref.getPayment().getPaymentAmount()+pref.getPayment().getTax()+pref.getPayment().getNca();
                float ch = pref.getPayment().getNca();
                float tip = pref.getPayment().getTip();
                // The charge is paymentAmount + tax + nca, and the tip is sent separately. For
                // example, 10.00 + 0.80 + 0.30 = 11.10; after the nudge and "##.###" it is 11.1,
                // and times 100 formatted with "##" it becomes 1110, sent as "1110".
                float round_up_amount_tagItemIds_one = totalAmount + 0.000004f;
                float ch1 = ch+ 0.000004f;


                Log.d("TOTAL AMOUNT",""+round_up_amount_tagItemIds_one+" "+pref.getPayment().getPaymentAmount()+" "+pref.getPayment().getTax()+" "+pref.getPayment().getTip());


                Log.d("SURCHARGE",""+ch1);

                // Locale.US keeps "." as the decimal separator; a locale that writes "," would
                // make Float.parseFloat throw.
                DecimalFormat df = new DecimalFormat("##.###", DecimalFormatSymbols.getInstance(Locale.US));
                float roundDown2 = Float.parseFloat(df.format(round_up_amount_tagItemIds_one));
                float chRoundDown2 = Float.parseFloat(df.format(ch1));
                float tipRoundDown2 = Float.parseFloat(df.format(tip+ 0.000004f));

                Log.d("AFTER ROUND DOWN",""+roundDown2+" "+chRoundDown2);



                // With no fraction digits, DecimalFormat rounds half-even, so a product such as
                // 1109.9999 comes out as "1110" before the int cast.
                DecimalFormat df1 = new DecimalFormat("##");
                float roundDown3 = Float.parseFloat(df1.format(roundDown2 * 100));
                float chRoundDown3 = Float.parseFloat(df1.format(chRoundDown2 * 100));
                float tipRoundDown3 = Float.parseFloat(df1.format(tipRoundDown2 * 100));

                Log.d("AFTER ROUND DOWN",""+roundDown3+" "+chRoundDown3);

                String FormateddouString = String.valueOf((int) roundDown3);
                String ch1Str = String.valueOf((int) chRoundDown3);
                String tipStr = String.valueOf((int) tipRoundDown3);

                Log.d("FINAL AMOUNT",ch1Str+" "+FormateddouString);

                // A zero surcharge is set only for credit; debit and EBT leave SurchargeAmt unset.
                if (pref.getPayment().getPaymentType().equals("C")) {
                    paymentRequest.SurchargeAmt = String.valueOf(0);
                }

              paymentRequest.TipAmt = tipStr;

                paymentRequest.Amount = FormateddouString;
                paymentRequest.ECRRefNum = "1";

                // Set only after the user chose Continue on a "DUP TRANSACTION" result, so that
                // the terminal accepts the repeat.
                if(isDup){
                    paymentRequest.ExtData = "<Force>T</Force>";
                }

                link.PaymentRequest = paymentRequest;

                rslt = link.ProcessTrans();
                pResponse = link.PaymentResponse;

                final String result = rslt.Code + " " + rslt.Msg;
                // When the link itself reports ERROR, no PaymentResponse is examined, and the code
                // and message go to errorPAXTransaction.
                if (!rslt.Code.toString().equals("ERROR")) {



                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // "OK" saves the sale, "ABORTED" offers a retry, and any other text or
                            // a null response goes to failedTransaction.
                            if(pResponse != null){
                                if (pResponse.ResultTxt.equals("OK")) {
                                    // A completed sale clears the force flag so that the next sale
                                    // is not forced.
                                    dupTxnFlag = false;
                                    sendPaymentPax(pResponse);
                            }else if(pResponse.ResultTxt.equals("ABORTED")){


                                abortedTransaction(pResponse);

                            }else{


                                failedTransaction(pResponse);


                            }
                            }else{
                                failedTransaction(pResponse);
                            }
                        }
                    });
                } else {


                    handler.post(new Runnable() {
                        @Override
                        public void run() {


                            errorPAXTransaction(result);


                        }
                    });
                }
            }
        };
        new Thread(runnable).start();
    }


    /**
     * Expects progressDialog to have been set by loadThread. "Yes" retries with dupTxnFlag
     * unchanged; "No" returns to MainActivity.
     */
    public void errorPAXTransaction(String result){

        progressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(ReaderActivity.context, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage("Error occurred: " + result + " !! Please try again !!");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                loadThread(dupTxnFlag);


            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // CLEAR_TASK empties the task, so back cannot return to this payment screen.
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("PIN",false);

                startActivity(intent);

                finish();

            }
        });


        builder.show();
    }

    /**
     * response may be null only for non-card tenders. Card types need its ExtData, RefNum,
     * CardType and BogusAccountNum, and loadThread passes it only after an "OK" result.
     */
    public void sendPaymentPax(PaymentResponse response) {

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        progressDialog = AndroidUtils.showLoadingDialog(context, "Saving Payment...");
        final Payment payment = pref.getPayment();

        final HashMap<String, String> params = new HashMap<>();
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
        // Always sends mode "P", where the other save paths read the mode from pref.
        params.put("payment_mode", "P");

        if (pref.getNCAEnabled()) {

            params.put("nca", "" + payment.getNca());
        } else {

            params.put("nca", "0.0");
        }

        params.put("amount", "" + payment.getPaymentAmount());
        // Uses the Payment's stored total, while the other save paths send subtotal plus tip.
        params.put("total", "" + payment.getTotal());

        if (pref.getParentId() != 0) {
            params.put("payment_parent_id", "" + pref.getParentId());
            Log.d("payment_parent_id", "" + pref.getParentId());
        }


        params.put("sn", Build.SERIAL);


        String paymentStatus = "";

        if (payment.getPaymentType().equals("C") || payment.getPaymentType().equals("D") ||payment.getPaymentType().equals("E")) {



            // ExtData is a run of sibling elements, so it is wrapped in one root element to make
            // it parse as a single XML document.
            String str = "<data>" + response.ExtData + "</data>";

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references in the terminal's text are not expanded while parsing.
            factory.setExpandEntityReferences(false);


            try {
                DocumentBuilder builder = factory.newDocumentBuilder();
                // If PLEntryMode is missing, item(0) is null and getTextContent throws. The outer
                // catch then leaves payment_method empty, sends no user_name and keeps batchNum at
                // its earlier value.
                Document doc = builder.parse(new InputSource(new StringReader(str)));


                // Get the element by tag name directly
                String pLEntryMode = doc.getElementsByTagName("PLEntryMode").item(0).getTextContent();

                // BatchNum is optional; when it is absent the batch is sent empty.
                try{
                    batchNum = doc.getElementsByTagName("BatchNum").item(0).getTextContent();

                }catch (Exception e){
                    e.printStackTrace();

                    batchNum = "";
                }


                // PLNameOnCard is optional and is sent trimmed, so padding from the terminal is
                // removed.
                try{
                    user_name = doc.getElementsByTagName("PLNameOnCard").item(0).getTextContent();

                }catch (Exception e){
                    e.printStackTrace();

                    user_name = "";
                }


                params.put("user_name",user_name.trim());

                // Entry modes "0" and "3" map to Keyed, "1" and "5" to Swiped, "2" to Tapped and
                // "4" to Inserted. Any other value leaves payment_method empty.
                if(pLEntryMode.equals("0")){
                    paymentStatus = "Keyed";
                }else if(pLEntryMode.equals("1")){
                    paymentStatus = "Swiped";
                }else if(pLEntryMode.equals("2")){
                    paymentStatus = "Tapped";
                }else if(pLEntryMode.equals("3")){
                    paymentStatus = "Keyed";
                }else if(pLEntryMode.equals("4")){
                    paymentStatus = "Inserted";
                }else if(pLEntryMode.equals("5")){
                    paymentStatus = "Swiped";
                }
                


            } catch (Exception e) {
                e.printStackTrace();
            }

            CardType = response.CardType;
            BogusAcctNum = response.BogusAccountNum;
            // The terminal's RefNum serves as both the payment reference and the transaction id.
            params.put("payment_reference", response.RefNum);
            params.put("txn_id", response.RefNum);
            params.put("payment_batchid", batchNum);
            params.put("card_number", response.BogusAccountNum);
            params.put("card_type", response.CardType);
            params.put("payment_method", paymentStatus);


            Log.d("PARAMS", response.toString());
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


        // Maps the device model to a one-letter terminal code: A920 gives "A", E500 "E", A80 "8",
        // E800 and E700 "I", and every other model "M".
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

        // "N" is sent only when tip adjustment is enabled and the tip is exactly zero; every other
        // case, including adjustment turned off, sends "Y".
        if(pref.getTipAdjustEnabled() && payment.getTip() == 0.0f){
            params.put("tip_adjustment_enabled", "N");
        }else{
            params.put("tip_adjustment_enabled", "Y");

        }



        // Always "S": card sales reach here only after an "OK" result, and non-card tenders come
        // straight from onCreate.
        params.put("status", "S");
        if(!payment.getSavedOrderID().equals("0")){
            params.put("saved_order_id",payment.getSavedOrderID());
        }


        NetworkUtils.sendVolleyPostRequest(TcaAPI.makepaymentpax, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String callback) {

                Log.d("RESULT", callback);


                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }


                try {
                    JSONObject jsonObject = new JSONObject(callback);
                    String status = jsonObject.getString("status");
                    if (status.equals("1")) {

                        payment.setPaymentID(jsonObject.getString("payment_id"));
                        if (pref.getSplitCheck()) {
                            pref.setParentId(Integer.parseInt(jsonObject.getString("parent_id")));
                        }
                        payment.setPaymentReference(jsonObject.getString("custom_ref"));
                        payment.setTip(payment.getTip());
                        pref.setPayment(payment);

                        getLayoutInflater().inflate(R.layout.print_receipt, null);

                        // The receipt shows the save time in the device's default time zone, for
                        // example "Monday 03/04/2024 02:15 PM" style text.
                        SimpleDateFormat sdf = new SimpleDateFormat("EEEE MM/dd/yyyy hh:mm a");
                        sdf.setTimeZone(TimeZone.getDefault());
                        String currentDateandTime = sdf.format(new Date());
                        String taxExempt = "";
                        if (payment.getTaxExempt()) {
                            taxExempt = "Y";
                        } else {
                            taxExempt = "N";
                        }

                        // Unlike makePrintController, this receipt includes the masked account
                        // number, the batch and the name on card captured from the terminal.
                        printController = new PrintController(context, payment.getTip(), pref.getTax(), payment.getSubtotal() +payment.getTip(), payment.getPaymentAmount(), payment.getNca(), "Transaction #: " + jsonObject.getString("custom_ref"), currentDateandTime, jsonObject.getString("signature"), payment.getInventories(), CardType, BogusAcctNum, batchNum, payment.getSignatureFlag(), payment.getPaymentType(), taxExempt, user_name,payment.getKeypadPrice());
                        printController.printFrom = "R";

                        // Same split bookkeeping as the other save paths: append, count, subtract
                        // the amount due, and clear everything once nothing is left.
                        if (pref.getSplitCheck()) {
                            Gson gson = new Gson();
                            Payment[] paymentArray = gson.fromJson(pref.getSplitTransaction(), Payment[].class);


                            ArrayList<Payment> transactions = new ArrayList<>(Arrays.asList(paymentArray));
                            transactions.add(payment);
                            pref.setCheckoutCount(pref.getCheckoutCount() + 1);

                            // Convert the ArrayList to a JSON string
                            String json = new Gson().toJson(transactions);
                            Log.d("JSON",json);
                            pref.setSplitTransaction(json);

                            pref.setSplitDueAmount(pref.getSplitDueAmount() - payment.getPaymentAmount());
                            pref.setCurrentSplitCheckoutType("");
                            if (!(pref.getSplitDueAmount() > 0)) {
                                pref.setSplitCheck(false);
                                pref.setSplitDueAmount(0.0f);
                                pref.setSplitTotalAmount(0.0f);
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


                        // Unlike the static save paths, this one opens the drawer, may print, and
                        // finishes the activity through loadNextPage.
                        loadNextPage();


                    } else if (status.equals("0")) {


                        // A status of "0" keeps the user here with the server's message, and no
                        // local copy is stored.
                        AndroidUtils.showAlertDialog(context, jsonObject.getString("message"));


                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    AndroidUtils.showToast(context, "Something went wrong! Please try again!");

                }

            }

            @Override
            public void onError(String error) {
                // The sale went through but the server did not record it: it is kept for
                // UnsavedTransactionActivity and BackgroundSyncTxn, keyed by a local payment_id. The
                // sync sends every column, so a sale with no saved order keeps an empty one.
                params.put("payment_id", "" + System.currentTimeMillis());
                params.putIfAbsent("saved_order_id", "");
                new DatabaseHelper(context).addTransaction(params);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();

                    AndroidUtils.showToast(context, error);

                }


            }

        }, context, params);
    }

    /**
     * Uses the same routing rule as the static save methods, but also finishes this activity.
     */
    public void loadNextPageNormal() {
        final Payment payment = pref.getPayment();
        if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {
            Intent intent = new Intent(context, ReceiptActivity.class);
            context.startActivity(intent);
            finish();
        } else {
            if (pref.getSignEnabled()) {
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
        }

    }
    public void loadNextPage() {

        // The drawer is opened before routing, so it opens whichever screen comes next.
        openDrawer();
        final Payment payment = pref.getPayment();

        // Types "K", "G" and "Q" choose a screen from the two receipt settings alone; the
        // signature settings are not consulted for them.
        if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {





            // With both receipts off, the stored Payment is replaced with an empty one and the
            // user returns to MainActivity in a fresh task.
            if (!pref.getReceiptEnabled() && !pref.getCustomerReceiptEnabled()) {
                Payment payment1 = new Payment();
                pref.setPayment(payment1);
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("PIN",false);

                startActivity(intent);

                finish();
            } else if (pref.getReceiptEnabled() && !pref.getCustomerReceiptEnabled()) {

                // Merchant copy only: on "PAX" devices the saved signature is fetched at 300 by
                // 200 and printed with it. A failed load, or an exception thrown while building
                // the request, prints without the image.
                if(AndroidUtils.getDeviceManufacturer().equals("PAX")) {
                    try{
                        Glide.with(context).load(TcaAPI.signatureBaseUrl + ReaderActivity.printController.signaturepath).asBitmap().into(new SimpleTarget<Bitmap>(300, 200) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                                Log.d("SIGNATURE","FOUND IMAGE");

                                ReaderActivity.printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", bitmap);
                            }
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                Log.d("SIGNATURE","NOT FOUND IMAGE");
                                ReaderActivity.printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", null);

                            }

                        });
                    }catch (Exception e){
                        e.printStackTrace();
                        ReaderActivity.printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", null);

                    }

                }

                // The Payment is cleared only after the print request has been started, because
                // the print callbacks use printController rather than pref.
                Payment payment1 = new Payment();
                pref.setPayment(payment1);
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("PIN",false);

                startActivity(intent);

                finish();

            } else {
                // Whenever the customer receipt is enabled, ReceiptActivity handles printing and
                // delivery.
                Intent intent = new Intent(context, ReceiptActivity.class);
                context.startActivity(intent);
                finish();
            }

        } else {
            Log.d("SIGN",""+pref.getSignEnabled());
            // Signing with tip-on-sign and signing turned off both use the receipt rules above;
            // signing without tip-on-sign goes to PostSignatureActivity.
            if (pref.getSignEnabled()) {
                if (pref.getTipOnSignEnabled()) {
                    if (!pref.getReceiptEnabled() && !pref.getCustomerReceiptEnabled()) {
                        Payment payment1 = new Payment();
                        pref.setPayment(payment1);
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("PIN",false);

                        startActivity(intent);

                        finish();
                    } else if (pref.getReceiptEnabled() && !pref.getCustomerReceiptEnabled()) {


                        if(AndroidUtils.getDeviceManufacturer().equals("PAX")) {


                            try{
                                Glide.with(context).load(TcaAPI.signatureBaseUrl + ReaderActivity.printController.signaturepath).asBitmap().into(new SimpleTarget<Bitmap>(300, 200) {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                                        Log.d("SIGNATURE","FOUND IMAGE");

                                        ReaderActivity.printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", bitmap);
                                    }
                                    @Override
                                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                        Log.d("SIGNATURE","NOT FOUND IMAGE");
                                        ReaderActivity.printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", null);

                                    }

                                });
                            }catch (Exception e){
                                e.printStackTrace();
                                ReaderActivity.printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", null);

                            }

                        }

                        Payment payment1 = new Payment();
                        pref.setPayment(payment1);
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("PIN",false);

                        startActivity(intent);

                        finish();

                    } else {
                        Intent intent = new Intent(context, ReceiptActivity.class);
                        context.startActivity(intent);
                        finish();
                    }
                } else {
                    // Signing is enabled but tip-on-sign is not, so the signature is captured
                    // before any receipt.
                    Intent intent = new Intent(context, PostSignatureActivity.class);
                    context.startActivity(intent);
                    finish();
                }
            } else {
                // No signing: the same three receipt cases as the "K", "G" and "Q" branch.
                if (!pref.getReceiptEnabled() && !pref.getCustomerReceiptEnabled()) {
                    Payment payment1 = new Payment();
                    pref.setPayment(payment1);
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("PIN",false);

                    startActivity(intent);

                    finish();
                } else if (pref.getReceiptEnabled() && !pref.getCustomerReceiptEnabled()) {


                    if(AndroidUtils.getDeviceManufacturer().equals("PAX")) {

                        try{
                            Glide.with(context).load(TcaAPI.signatureBaseUrl + ReaderActivity.printController.signaturepath).asBitmap().into(new SimpleTarget<Bitmap>(300, 200) {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                                    Log.d("SIGNATURE","FOUND IMAGE");

                                    ReaderActivity.printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", bitmap);
                                }
                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    Log.d("SIGNATURE","NOT FOUND IMAGE");
                                    ReaderActivity.printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", null);

                                }

                            });
                        }catch (Exception e){
                            e.printStackTrace();
                            ReaderActivity.printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", null);

                        }


                    }

                    Payment payment1 = new Payment();
                    pref.setPayment(payment1);
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("PIN",false);

                    startActivity(intent);

                    finish();

                } else {
                    Intent intent = new Intent(context, ReceiptActivity.class);
                    context.startActivity(intent);
                    finish();
                }

            }
        }

    }

    /**
     * Opens the cash drawer only on E500, E800 and E700 devices and only for types "K", "G" and
     * "Q". The call runs on a new thread so the UI thread does not wait on the drawer.
     */
    public void openDrawer() {
        if (AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800") || AndroidUtils.getDeviceName().equals("PAX E700")) {

            if (pref.getPayment().getPaymentType().equals("K") || pref.getPayment().getPaymentType().equals("G") || pref.getPayment().getPaymentType().equals("Q")) {


                handler = new Handler();
                runnable = new Runnable() {
                    public void run() {


                        POSLinkCashDrawer.getInstance(context).open();

                    }
                };
                new Thread(runnable).start();



            }
        }

    }

    /**
     * The response is not read. "Yes" retries with dupTxnFlag unchanged, and "No" returns to
     * MainActivity in a fresh task.
     */
    public void abortedTransaction(PaymentResponse response) {
        progressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(ReaderActivity.context, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(context.getResources().getString(R.string.app_name));
        builder.setMessage("Transaction Aborted !! Please try again !!");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                loadThread(dupTxnFlag);


            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("PIN",false);

                startActivity(intent);

                finish();

            }
        });


        builder.show();
    }

    public void failedTransaction(PaymentResponse response) {
        progressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(ReaderActivity.context, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(context.getResources().getString(R.string.app_name));

        if (response != null) {
            // "DUP TRANSACTION" asks for confirmation; any other text is shown as the terminal
            // gave it, followed by a retry prompt.
            if (response.ResultTxt.equals("DUP TRANSACTION")) {
                builder.setMessage("You are processing duplicate transaction. Do you want to continue?");

            } else {
                builder.setMessage(response.ResultTxt + ". Please try again !!");

            }
        } else {
            // A null response comes from ProcessTrans returning no PaymentResponse.
            builder.setMessage("Transaction has failed. Do you want to try again?");

        }
        if (response != null) {
            if (response.ResultTxt.equals("DUP TRANSACTION")) {
                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Continuing sets the force flag, so the next request carries the Force
                        // element and loadThread can push the repeat through.
                        dupTxnFlag = true;
                        loadThread(dupTxnFlag);


                    }
                });
            } else {
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        loadThread(dupTxnFlag);


                    }
                });
            }
        } else {
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    loadThread(dupTxnFlag);


                }
            });
        }
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Giving up clears the force flag, so the next sale starts unforced.
                dupTxnFlag = false;
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("PIN",false);

                startActivity(intent);

                finish();

            }
        });


        builder.show();
    }


    @Override
    public void onBackPressed() {


        // On devices that are not "PAX", the reader operation is cancelled before leaving, and
        // worldnetFlag is reset for the non-"M" gateways. On "PAX" devices nothing is cancelled
        // here.
        if(!AndroidUtils.getDeviceManufacturer().equals("PAX")) {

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow behaves like back, so it cancels the reader in the same
            // way.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
