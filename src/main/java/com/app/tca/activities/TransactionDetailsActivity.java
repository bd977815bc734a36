/*
 * Shows one past payment as an on-screen receipt and lets the user void, refund, tip-adjust,
 * print, email or text it. onCreate reads the payment_id extra and calls loadTransactionDetails,
 * which posts to the payment details web service, fills the header views and inventoryList, which
 * ProductAdapter displays, and builds the static printController that every print path uses. A
 * void or refund of a card payment goes to a PAX terminal on a worker thread (loadThread,
 * refundThread), and an accepted result is then recorded on the server by voidTransaction; cash,
 * check and gift card payments go straight to the server through voidCashTransaction. A tip
 * adjustment runs on the terminal in loadAdjustTip, then adjustTip saves the new tip and reloads
 * the details. Fields such as payment_status, transactionType, payment_reference and
 * paymentBatchStatus are written by the details load and read by these later actions, so each
 * action assumes a successful load came first.
 */
package com.app.tca.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.EndlessScrollView;
import com.app.tca.helpers.MyPreference;
import com.app.tca.helpers.PrintController;
import com.app.tca.helpers.PrinterSettingManager;
import com.app.tca.models.Inventory;
import com.app.tca.models.Modifier;
import com.app.tca.models.Option;
import com.app.tca.models.PrinterSettings;
import com.app.tca.models.Tax;
import com.app.tca.services.DeviceService;
import com.app.tca.services.SecondaryScreenService;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.pax.poslink.CommSetting;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.poslink.POSLinkCreator;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Keeps the loaded payment in fields that the dialogs and worker threads read later; most are
 * written only inside the success callback of loadTransactionDetails.
 */
public class TransactionDetailsActivity extends AppCompatActivity {
    /**
     * Five optional receipt header lines, filled in findViews from the receipt header preferences
     * keyed "1" to "5".
     */
    TextView[] headers;
    private ProductAdapter productAdapter;
    private String payment_id;
    /**
     * Path of the void signature image taken from payment_void_signature; when payment_status is
     * not "S", the print button appends it to TcaAPI.signatureBaseUrl to fetch the bitmap it
     * prints.
     */
    public String voidSignature;
    private LinearLayoutManager mLayoutManager;
    private int location;
    private boolean search;
    private int parent;
    private TextView checkoutType;
    private TextView paymentDateTime;
    private TextView paymentReference;
    private TextView batch;
    private TextView paymentAmount;
    private TextView paymentTip;
    private TextView paymentTotal;
    /**
     * One of the checkout codes C, D, E, K, G, Q or O, set during the details load. The terminal
     * threads map only C, D and E to a tender type; for any other code the request's TenderType is
     * left as the PaymentRequest default.
     */
    private String transactionType;
    private RecyclerView inventoryRecyclerView;
    /**
     * Rows shown on screen: product rows first, then summary rows (Quick Sale, Sub-Total, taxes,
     * fee, Tip, Total). The adapter holds this same list object, so the list is cleared and
     * refilled in place and never replaced.
     */
    public ArrayList<Inventory> inventoryList = new ArrayList<>();
    /**
     * Holds only the product rows, without any summary row; this is the list handed to
     * PrintController for the printed receipt.
     */
    public ArrayList<Inventory> receiptInventoryList = new ArrayList<>();
    private EndlessScrollView myScrollView;
    /**
     * Static, and assigned only inside a successful details load. The print button and the
     * automatic print after a void both dereference it, so a load must have succeeded before
     * either runs.
     */
    public static PrintController printController;
    private Button btnVoidTransaction, btnSendReceipt, btnAdjustTip;
    Button btn_print;
    MyPreference pref;
    /**
     * Starts empty, is set from the server's payment_status on load, and becomes "V" or "R" after
     * a successful void or refund here; onBackPressed returns it to the caller.
     */
    String payment_status = "";
    /**
     * Raw payment_checkout_type from the last load. While it is still empty, the void confirm
     * button does not match K, Q or G and so takes the card path.
     */
    String paymentCheckoutType = "";
    private ViewGroup taxContainer;
    Context context = this;
    private RelativeLayout ncaLayout, tipLayout;
    private TextView serviceFeeName;
    private TextView paymentCardType, paymentUsername;
    private ImageView snapshot, signature;
    /**
     * Text shown in voidInformation and passed to every print call as the void note. It is set
     * only when the loaded status is not "S" or after a void or refund in this session, and
     * otherwise stays empty.
     */
    String voidinfo = "";
    private TextView voidInformation;
    private ArrayList<Tax> taxList = new ArrayList<>();
    private View tipLine, ncaLine;
    private String cardNumber;
    private TextView paymentNca;
    private String total;
    /**
     * payment_total and payment_tip are returned to the caller by onBackPressed; both stay null if
     * no details load has succeeded.
     */
    private String payment_total;
    private String payment_tip;
    /**
     * Shared dialog slots. dialog holds whichever of the void, adjust tip, receipt, email or text
     * dialogs opened last, and dialog1 holds the amount prompt from e500Refund, which refundThread
     * cancels. Callbacks dismiss whatever the field holds when they run.
     */
    Dialog dialog, dialog1;
    /**
     * Replaced on every terminal call. The Handler is created on the calling thread, which is the
     * UI thread for every caller here, so the Runnable posted to it after ProcessTrans runs on the
     * UI thread.
     */
    Handler handler;
    Runnable runnable;
    /**
     * Written on the worker thread once the terminal answers, and read by the Runnable posted back
     * to the UI thread.
     */
    PaymentResponse pResponse;
    /**
     * One shared slot: each new loading dialog overwrites it, so a callback dismisses only the
     * dialog stored last.
     */
    KProgressHUD progressDialog;
    /**
     * Set only when payment_gateway_type is "P"; otherwise it stays null, and the PAX branch of
     * the void confirm button then matches neither "C" nor "O" and does nothing.
     */
    private String paymentBatchStatus;
    private String payment_reference;
    LinearLayout body;
    /**
     * Tip entered in showAdjustTipDialog, in dollars; loadAdjustTip rewrites it in place to whole
     * cents on its worker thread before sending it.
     */
    float adjustTipValue = 0;
    /**
     * Assigned when the void dialog opens. voidTransaction and voidCashTransaction read its
     * bitmap, so both rely on showVoidDialog having run first.
     */
    SignaturePad signaturePad;
    /**
     * Cardholder name copied from payment_card_name and passed to PrintController.
     */
    private String user_name="";

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape and phones to portrait before the content view is set.
        if (AndroidUtils.isTablet(this)) {
            // tablet
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // mobile
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Stores this activity in DeviceService's static context field and blanks
        // DeviceService.currentActivity while this screen is open.
        DeviceService.context = TransactionDetailsActivity.this;

        setContentView(com.app.tca.R.layout.activity_transaction_details);

        // pref must exist before findViews and setColors, because both read header texts, the user
        // type and colours from it.
        pref = new MyPreference(TransactionDetailsActivity.this);
        DeviceService.currentActivity = "";

        // Set custom action bar
        getSupportActionBar().setCustomView(com.app.tca.R.layout.actionbar_layout);
        // The custom action bar layout replaces the default title, and the home button shows the
        // back icon; onOptionsItemSelected routes that button to onBackPressed.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(com.app.tca.R.mipmap.back);
        getSupportActionBar().setElevation(0);

        // The custom bar's logo TextView is reused as the screen title.
        TextView text = (TextView) getSupportActionBar().getCustomView().findViewById(com.app.tca.R.id.actionBarLogo);
        text.setText("RECEIPT");

        // findViews must run before setColors, since setColors paints the three buttons that
        // findViews looks up.
        findViews();
        setColors();

        // Without extras the ints and booleans keep their defaults and payment_id stays null, so
        // the details request is sent with a null payment_id.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            this.location = bundle.getInt("location");
            this.payment_id = bundle.getString("payment_id");
            this.search = bundle.getBoolean("search");
            this.parent = bundle.getInt("parent");
            this.cardNumber = bundle.getString("card_number");
        }

        // The adapter wraps inventoryList itself, which is why loadTransactionDetails refills that
        // list in place and then calls notifyDataSetChanged.
        productAdapter = new ProductAdapter(this, inventoryList);
        mLayoutManager = new LinearLayoutManager(this);
        inventoryRecyclerView.setLayoutManager(mLayoutManager);
        inventoryRecyclerView.setAdapter(productAdapter);
        // With nested scrolling off, the list moves with the surrounding EndlessScrollView instead
        // of scrolling on its own; a zero change duration makes refreshed rows redraw without a
        // cross-fade.
        inventoryRecyclerView.setNestedScrollingEnabled(false);
        inventoryRecyclerView.getItemAnimator().setChangeDuration(0);

        // false suppresses the tip adjustment success alert; adjustTip reloads with true after a
        // new tip is saved.
        loadTransactionDetails(false);
    }

    public void setColors() {
        // Color.parseColor throws IllegalArgumentException on text it cannot read, so the stored
        // top bar and component colours must be colour strings it accepts, such as #RRGGBB.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
                Color.parseColor(pref.getTopbarColor())
        ));
        btnSendReceipt.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnVoidTransaction.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnAdjustTip.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
    }

    /**
     * The method is used to initialize all views like setting listeners
     */
    private void findViews () {
        // The five header TextViews are kept in an array so the loop below can match index i to
        // preference key i + 1.
        headers = new TextView[5];
        headers[0] = findViewById(com.app.tca.R.id.header1);
        headers[1] = findViewById(com.app.tca.R.id.header2);
        headers[2] = findViewById(com.app.tca.R.id.header3);
        headers[3] = findViewById(com.app.tca.R.id.header4);
        headers[4] = findViewById(com.app.tca.R.id.header5);

        checkoutType = findViewById(com.app.tca.R.id.method);
        paymentDateTime = findViewById(com.app.tca.R.id.paymentDateTime);
        paymentReference = findViewById(com.app.tca.R.id.paymentReference);
        batch = findViewById(com.app.tca.R.id.batch);
        signature = findViewById(com.app.tca.R.id.signature);

        btnSendReceipt = findViewById(com.app.tca.R.id.btn_send_receipt);
        btnVoidTransaction = findViewById(com.app.tca.R.id.btn_void_transaction);
        btnAdjustTip = findViewById(com.app.tca.R.id.btn_adjust_tip);
        myScrollView = findViewById(com.app.tca.R.id.my_scroll_view);
        inventoryRecyclerView = findViewById(com.app.tca.R.id.inventory_recycler_view);

        paymentAmount = findViewById(com.app.tca.R.id.paymentAmount);

        taxContainer = (LinearLayout) findViewById(com.app.tca.R.id.taxContainer);

        ncaLayout = findViewById(com.app.tca.R.id.ncaLayout);
        serviceFeeName = findViewById(com.app.tca.R.id.service_fee_name);
        paymentCardType = findViewById(com.app.tca.R.id.paymentCardType);
        paymentUsername = findViewById(com.app.tca.R.id.paymentUsername);
        paymentNca = findViewById(com.app.tca.R.id.paymentNca);
        ncaLine = findViewById(com.app.tca.R.id.ncaLine);

        tipLayout = findViewById(com.app.tca.R.id.tipLayout);
        paymentTip = findViewById(com.app.tca.R.id.paymentTip);
        tipLine = findViewById(com.app.tca.R.id.tipLine);

        paymentTotal = findViewById(com.app.tca.R.id.paymentTotal);

        snapshot = findViewById(com.app.tca.R.id.snapshot);
        voidInformation = findViewById(com.app.tca.R.id.voidInformation);

        body = findViewById(com.app.tca.R.id.body);
        // The receipt body stays hidden until a details response has been parsed; onSuccess in
        // loadTransactionDetails makes it visible.
        body.setVisibility(View.GONE);

        // Only user type "M" keeps the void button; loadTransactionDetails also re-shows it only
        // for that type.
        if (!pref.getUserType().equals("M")) {
            btnVoidTransaction.setVisibility(View.GONE);
        }

        // Header i + 1 is hidden when its preference is empty or the literal text "null";
        // otherwise its text is shown. Example: with only header "2" set, headers[1] shows it and
        // the other four are gone.
        for (int i = 0; i < 5; i++) {
            if (pref.getReceiptHeader("" + (i + 1)).equals("") || pref.getReceiptHeader("" + (i + 1)).equals("null")) {
                headers[i].setVisibility(View.GONE);
            } else {
                headers[i].setVisibility(View.VISIBLE);
                headers[i].setText(pref.getReceiptHeader("" + (i + 1)));
            }
        }

        // The three action buttons only open dialogs; the actual work starts from those dialogs'
        // confirm buttons.
        btnVoidTransaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                showVoidDialog();
            }
        });

        btnAdjustTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                showAdjustTipDialog();
            }
        });

        btnSendReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                showDialogReceipt();
            }
        });
    }

    public void showVoidDialog() {
        // The void dialog captures a signature first; the confirm button picks the server-only,
        // terminal-refund or terminal-void path from the checkout type, device and batch status.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        dialog.setContentView(com.app.tca.R.layout.dialog_void_signature);
        Button btnConfirm = (Button) dialog.findViewById(com.app.tca.R.id.btnConfirm);
        Button btnClear = (Button) dialog.findViewById(com.app.tca.R.id.btnClear);

        // On the PAX E800 the secondary screen service is stopped while the void flow runs;
        // onBackPressed starts it again when the user leaves.
        if (AndroidUtils.getDeviceName().equals("PAX E800")) {
            if (AndroidUtils.isMyServiceRunning(context, SecondaryScreenService.class)) {
                stopService(new Intent(context, SecondaryScreenService.class));
            }
        }

        signaturePad = (SignaturePad) dialog.findViewById(com.app.tca.R.id.signature_pad);

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank pad is rejected with an alert and the dialog stays open, because every
                // void path sends this signature to the server.
                if (!signaturePad.isEmpty()) {
                    // Cash, check and gift card payments (K, Q, G) skip the terminal and ask for
                    // an amount before posting the refund to the server.
                    if (paymentCheckoutType.equals("K") || paymentCheckoutType.equals("Q") || paymentCheckoutType.equals("G")) {
                        voidCashTransaction();
                    } else {
                        if(AndroidUtils.getDeviceManufacturer().equals("PAX")) {
                            // Closed batch: refund on the terminal; open batch: void on the terminal
                            if ("C".equals(paymentBatchStatus)) {
                                // These three models first ask for an amount in e500Refund, which
                                // then calls refundThread; other PAX models call refundThread with
                                // an empty amount, and it sends no Amount field for them.
                                if (AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800") || AndroidUtils.getDeviceName().equals("PAX E700")) {
                                    e500Refund();
                                    return;
                                } else {
                                    refundThread("");
                                    return;
                                }

                            } else if ("O".equals(paymentBatchStatus)) {
                                // An open batch is voided on the terminal; a batch status other
                                // than "C" or "O" matches neither branch, so nothing happens and
                                // the dialog stays open.
                                loadThread();
                            }
                        } else {
                            // Non-PAX devices post straight to the server with an empty
                            // refund_type; voidTransaction treats anything other than "V" as a
                            // refund.
                            voidTransaction("");
                        }
                    }
                } else {
                    AndroidUtils.showAlertDialog(context, "Please sign here.");
                }
            }
        });

        dialog.show();
    }

    public void loadThread() {
        // Sends a VOID for payment_reference to the PAX terminal on a new thread, then on the UI
        // thread records an accepted void on the server through voidTransaction("V"). It needs
        // transactionType and payment_reference from a completed details load.
        progressDialog = AndroidUtils.showLoadingDialog(context, "Voiding Transaction...");

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                CommSetting commSetting = new CommSetting();

                // E500, E800 and E700 reach the terminal over USB with the proxy enabled; every
                // other model uses AIDL. The timeout string is passed to POSLink unchanged.
                if (AndroidUtils.getDeviceModel().equals("E500") || AndroidUtils.getDeviceModel().equals("E800")
                        || AndroidUtils.getDeviceModel().equals("E700")) {
                    commSetting.setType("USB");
                    commSetting.setEnableProxy(true);
                } else {
                    commSetting.setType("AIDL");
                }
                commSetting.setTimeOut("60000");

                // POSLinkAndroid.init runs before createPoslink, and the same CommSetting is set
                // on the link so both use one transport.
                com.pax.poslink.POSLinkAndroid.init(getApplicationContext(), commSetting);
                PosLink link = POSLinkCreator.createPoslink(getApplicationContext());
                ProcessTransResult transResult = new ProcessTransResult();
                PaymentRequest paymentRequest = new PaymentRequest();

                // This placeholder is overwritten with link.PaymentResponse once ProcessTrans
                // returns.
                pResponse = new PaymentResponse();

                link.SetCommSetting(commSetting);

                // C, D and E map to CREDIT, DEBIT and EBT_CASHBENEFIT; other codes leave
                // TenderType unset.
                if (transactionType.equals("C")) {
                    paymentRequest.TenderType = paymentRequest.ParseTenderType("CREDIT");
                } else if (transactionType.equals("D")) {
                    paymentRequest.TenderType = paymentRequest.ParseTenderType("DEBIT");
                } else if (transactionType.equals("E")) {
                    paymentRequest.TenderType = paymentRequest.ParseTenderType("EBT_CASHBENEFIT");
                }

                paymentRequest.TransType = paymentRequest.ParseTransType("VOID");
                // The original terminal reference identifies the sale to void; ECRRefNum is a
                // fixed "1" on every request in this activity.
                paymentRequest.OrigRefNum = payment_reference;
                paymentRequest.ECRRefNum = "1";
                link.PaymentRequest = paymentRequest;
                // ProcessTrans is a synchronous call whose result is read on the next line, which
                // is why the whole exchange runs on a worker thread and not on the UI thread.
                link.ProcessTrans();

                pResponse = link.PaymentResponse;

                // Work after the terminal call touches views and dialogs, so it is posted back
                // through the Handler created on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if(progressDialog.isShowing()) progressDialog.dismiss();

                        // A null response shows nothing to the user; the loading dialog is still
                        // dismissed above.
                        if (pResponse != null) {
                            Log.d("RESPONSE", pResponse.ResultTxt.toString());
                            // OK, Approved Offline in any letter case, HAS VOIDED and ALREADY
                            // VOIDED all count as voided, so each records the void on the server;
                            // ABORTED and every other result show the result text in an alert.
                            if (pResponse.ResultTxt.equals("OK") || pResponse.ResultTxt.equalsIgnoreCase("Approved Offline")) {
                                voidTransaction("V");
                            } else if (pResponse.ResultTxt.equals("ABORTED")) {
                                AndroidUtils.showAlertDialog(context, "Transaction failed to refund. Error: " + pResponse.ResultTxt);
                            } else if(pResponse.ResultTxt.equals("HAS VOIDED") || pResponse.ResultTxt.equals("ALREADY VOIDED")){
                                voidTransaction("V");
                            } else {
                                AndroidUtils.showAlertDialog(context, "Transaction failed to refund. Error: " + pResponse.ResultTxt);
                            }
                        }
                    }
                });
            }
        };

        Thread mythread = new Thread(runnable);
        mythread.start();
    }

    public void refundThread(final String amount) {
        // Sends a RETURN for payment_reference to the PAX terminal on a new thread; an OK result
        // is then recorded on the server through voidTransaction("R").
        progressDialog = AndroidUtils.showLoadingDialog(context, "Refunding Transaction...");

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                CommSetting commSetting = new CommSetting();

                if (AndroidUtils.getDeviceModel().equals("E500") || AndroidUtils.getDeviceModel().equals("E800")
                        || AndroidUtils.getDeviceModel().equals("E700")) {
                    commSetting.setType("USB");
                    commSetting.setEnableProxy(true);
                } else {
                    commSetting.setType("AIDL");
                }
                commSetting.setTimeOut("60000");

                com.pax.poslink.POSLinkAndroid.init(getApplicationContext(), commSetting);
                PosLink link = POSLinkCreator.createPoslink(getApplicationContext());
                ProcessTransResult transResult = new ProcessTransResult();
                PaymentRequest paymentRequest = new PaymentRequest();

                pResponse = new PaymentResponse();

                link.SetCommSetting(commSetting);

                if (transactionType.equals("C")) {
                    paymentRequest.TenderType = paymentRequest.ParseTenderType("CREDIT");
                } else if (transactionType.equals("D")) {
                    paymentRequest.TenderType = paymentRequest.ParseTenderType("DEBIT");
                } else if (transactionType.equals("E")) {
                    paymentRequest.TenderType = paymentRequest.ParseTenderType("EBT_CASHBENEFIT");
                }

                paymentRequest.TransType = paymentRequest.ParseTransType("RETURN");
                paymentRequest.OrigRefNum = payment_reference;
                paymentRequest.ECRRefNum = "1";

                // Only E500, E800 and E700 send an amount, and e500Refund has already checked that
                // its text parses as a float, so parseFloat here does not see the empty string
                // that other models pass in.
                if(AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800")
                        || AndroidUtils.getDeviceName().equals("PAX E700")) {
                    // Closes the amount prompt now that its value has been taken.
                    if(dialog1 != null) dialog1.cancel();
                    Float float1 = Float.parseFloat(amount);
                    // amount is sent in cents
                    int f1 = (int) (float1 * 100);

                    Log.d("AMOUNT ", float1 + " " + String.valueOf(f1));
                    paymentRequest.Amount = String.valueOf(f1);
                }

                // Other models send the RETURN without an Amount field.
                link.PaymentRequest = paymentRequest;
                link.ProcessTrans();

                pResponse = link.PaymentResponse;

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if(progressDialog.isShowing()) progressDialog.dismiss();

                        if (pResponse != null) {
                            Log.d("RESPONSE", pResponse.ResultTxt.toString());
                            // Only OK records the refund on the server; ABORTED stays silent, and
                            // any other text is shown in an alert.
                            if (pResponse.ResultTxt.equals("OK")) {
                                voidTransaction("R");
                            } else if (pResponse.ResultTxt.equals("ABORTED")) {
                                // aborted on the terminal; nothing to report
                            } else {
                                AndroidUtils.showAlertDialog(context, "Transaction failed to refund. Error: " + pResponse.ResultTxt);
                            }
                        }
                    }
                });
            }
        };

        Thread mythread = new Thread(runnable);
        mythread.start();
    }

    public void loadAdjustTip() {
        // Sends an ADJUST for payment_reference with the entered tip to the PAX terminal on a new
        // thread; an OK response goes to adjustTip, which saves the new tip on the server.
        progressDialog = AndroidUtils.showLoadingDialog(context, "Adjusting Tip...");

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {

                CommSetting commSetting = new CommSetting();

                if (AndroidUtils.getDeviceModel().equals("E500") || AndroidUtils.getDeviceModel().equals("E800")
                        || AndroidUtils.getDeviceModel().equals("E700")) {
                    commSetting.setType("USB");
                    commSetting.setEnableProxy(true);
                } else {
                    commSetting.setType("AIDL");
                }
                commSetting.setTimeOut("60000");

                com.pax.poslink.POSLinkAndroid.init(getApplicationContext(), commSetting);
                PosLink link = POSLinkCreator.createPoslink(getApplicationContext());
                ProcessTransResult transResult = new ProcessTransResult();
                PaymentRequest paymentRequest = new PaymentRequest();

                pResponse = new PaymentResponse();

                link.SetCommSetting(commSetting);

                if (transactionType.equals("C")) {
                    paymentRequest.TenderType = paymentRequest.ParseTenderType("CREDIT");
                } else if (transactionType.equals("D")) {
                    paymentRequest.TenderType = paymentRequest.ParseTenderType("DEBIT");
                } else if (transactionType.equals("E")) {
                    paymentRequest.TenderType = paymentRequest.ParseTenderType("EBT_CASHBENEFIT");
                }

                paymentRequest.TransType = paymentRequest.ParseTransType("ADJUST");
                // Rounds the entered dollars to three decimals before scaling to cents. The small
                // offset nudges a float sitting just below a rounding boundary upward. Example:
                // 3.75 becomes 3.750004, formats as "3.75" and parses back as 3.75.
                adjustTipValue = adjustTipValue + 0.000004f;
                // DecimalFormat rounds HALF_EVEN by default and formats with US symbols.
                // Float.parseFloat then reads that text back.
                adjustTipValue = Float.parseFloat(new DecimalFormat("##.###", new DecimalFormatSymbols(Locale.US)).format(adjustTipValue));
                // Dollars to cents: 3.75 becomes 375.0.
                adjustTipValue = adjustTipValue * 100;
                // This DecimalFormat uses the device's default locale symbols. The "##" pattern
                // has no fraction digits, so the cents are rounded half-even to a whole number,
                // e.g. 375.0 formats as "375".
                adjustTipValue = Float.parseFloat(new DecimalFormat("##").format(adjustTipValue));
                // The terminal gets the tip as whole cents in a string, e.g. "375".
                paymentRequest.Amount = String.valueOf((int) adjustTipValue);
                Log.d("ADJUSTTIP", String.valueOf((int) adjustTipValue) + " ");
                paymentRequest.OrigRefNum = payment_reference;
                paymentRequest.ECRRefNum = "1";
                link.PaymentRequest = paymentRequest;
                link.ProcessTrans();

                pResponse = link.PaymentResponse;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The loading dialog is dismissed only when a response came back; a null
                        // response leaves it open and shows a generic error alert.
                        if (pResponse != null) {
                            Log.d("RESPONSE", pResponse.toString());
                            if(progressDialog.isShowing()) progressDialog.dismiss();
                            if (pResponse.ResultTxt.equals("OK")) {
                                    // A terminal OK is not final until adjustTip saves the tip on
                                    // the server.
                                    adjustTip(pResponse);
                            } else if (pResponse.ResultTxt.equals("ABORTED")) {
                                // aborted on the terminal; nothing to report
                            } else {
                                AndroidUtils.showAlertDialog(context, "Transaction failed to adjust tip. Error: " + pResponse.ResultTxt);
                            }
                        } else {
                            AndroidUtils.showAlertDialog(context, "Some error occurred. Please try again !!");
                        }
                    }
                });
            }
        };

        Thread mythread = new Thread(runnable);
        mythread.start();
    }

    private void showAdjustTipDialog() {
        // Prompts for a new tip in dollars; valid input starts loadAdjustTip with adjustTipValue
        // set.
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(com.app.tca.R.layout.dialog_adjust_tip, null);

        // The buttons get null listeners and are rewired in onShow, because an AlertDialog button
        // listener closes the dialog on click. Replacing the View listener keeps the dialog open
        // when input is rejected.
        dialog = new AlertDialog.Builder(context)
                .setView(promptsView)
                .setTitle("")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null) //Set to null. We override the onclick
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        final EditText userInput = (EditText) promptsView.findViewById(com.app.tca.R.id.adjustTip);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // getButton returns the buttons only after the dialog is shown, which is why the
                // wiring happens in OnShowListener.
                Button btnOk = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnNegative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty field, or text that Float.parseFloat cannot read, is rejected.
                        if (!userInput.getText().toString().isEmpty()) {
                            try {
                                adjustTipValue = Float.parseFloat(userInput.getText().toString());
                            } catch (NumberFormatException e) {
                                userInput.setError("Please enter valid tip amount.");
                                return;
                            }
                            // The dialog stays open during the terminal call; adjustTip dismisses
                            // it once the server answers.
                            loadAdjustTip();
                        }
                        else {
                            userInput.setError("Please enter valid tip amount.");
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    public void adjustTip(final PaymentResponse pResponse) {

        progressDialog = AndroidUtils.showLoadingDialog(context, "Saving Transactions...");
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("user_id", pref.getUserId());
        params.put("user_token", pref.getUserToken());
        params.put("payment_id", payment_id);
        params.put("timezone", TimeZone.getDefault().getID());

        // Wrapping ExtData in one root element lets a sequence of sibling tags parse as a single
        // XML document.
        String xmlExtData = "<data>" + pResponse.ExtData + "</data>";

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
        Document doc;
        float NEW_TIP = 0f;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(new InputSource(new StringReader(xmlExtData)));
            Log.d("NEW TIP 1",doc.getElementsByTagName("TipAmount").item(0).getTextContent());
            // TipAmount is reported in cents
            NEW_TIP = Float.parseFloat(doc.getElementsByTagName("TipAmount").item(0).getTextContent()) / 100.0f;
            Log.d("NEW TIP 2", NEW_TIP + "");

        } catch(Exception e) {
            // Any failure here, including a missing TipAmount tag, leaves NEW_TIP at 0, so "0.0"
            // is posted as the tip.
            e.printStackTrace();
        }

        // The float is sent in Java's default text form, e.g. 3.5 is sent as "3.5".
        params.put("payment_tip", NEW_TIP + "");

        NetworkUtils.sendVolleyPostRequest(TcaAPI.adjusttip, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {

                Log.d("RESULT", result);

                if(progressDialog.isShowing()) progressDialog.dismiss();

                if(dialog != null && dialog.isShowing())dialog.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    // Status "1" hides the adjust button and reloads; status "0" with auth "F"
                    // sends the user back to login with session "1", and status "0" without auth
                    // shows the server message.
                    if (status.equals("1")) {

                        btnAdjustTip.setVisibility(View.GONE);

                        // Passing true makes the reload show the new tip and total in an alert.
                        loadTransactionDetails(true);
                    } else if (status.equals("0")) {
                        if(jsonObject.has("auth")) {
                            String auth = jsonObject.getString("auth");
                            if (auth.equals("F")) {
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("session", "1");
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            AndroidUtils.showAlertDialog(context, jsonObject.getString("message"));
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                }
            }

            @Override
            public void onError(String error) {
                // The error toast appears only if the loading dialog was still showing, so a
                // callback that arrives after it was closed is silent.
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    AndroidUtils.showToast(context, error);
                }
                if(dialog != null && dialog.isShowing())dialog.dismiss();
            }
        }, this, params);
    }

    public void showDialogReceipt() {
        // custom dialog
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Display display = getWindowManager().getDefaultDisplay();
        // The dialog is sized to the display width minus 30 pixels, with wrap-content height, on a
        // transparent background.
        int width = display.getWidth();

        dialog.setContentView(com.app.tca.R.layout.dialog_receipt);
        dialog.getWindow().setLayout(width - 30, LinearLayout.LayoutParams.WRAP_CONTENT);

        dialog.setContentView(com.app.tca.R.layout.dialog_receipt);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        GridLayoutManager mLayoutManager = new GridLayoutManager(context, 3);
        ImageView closeDialog = dialog.findViewById(com.app.tca.R.id.iv_close_dialog);
        Button btnEmailReceipt = (Button) dialog.findViewById(com.app.tca.R.id.btn_email);
        Button btnTextReceipt = (Button) dialog.findViewById(com.app.tca.R.id.btn_text);
        btn_print = (Button) dialog.findViewById(com.app.tca.R.id.btn_print);

        btnEmailReceipt.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnTextReceipt.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btn_print.setBackgroundColor(Color.parseColor(pref.getComponentColor()));

        // PAX devices always show the print button; other devices check the saved Star printer
        // first.
        if (AndroidUtils.getDeviceManufacturer().equals("PAX")) {
            btn_print.setVisibility(View.VISIBLE);
        } else {
            PrinterSettingManager printerSettingManager = new PrinterSettingManager(context);
            // Only settings slot 0 is checked; with no saved settings the print button is hidden
            // at once.
            PrinterSettings settings = printerSettingManager.getPrinterSettings(0);
            if (settings != null) {
                // show the print button only while the Star printer is online
                new Thread(new Runnable() {
                    public void run() {
                        StarIOPort port = null;

                        try {
                            port = StarIOPort.getPort(settings.getPortName(), settings.getPortSettings(), 10000, context);

                            StarPrinterStatus status = port.retreiveStatus();
                            if (!status.offline) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btn_print.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btn_print.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } catch (StarIOPortException e) {
                            e.printStackTrace();
                        } finally {
                            // The port is released in finally so a failed status read does not
                            // keep it open.
                            try {
                                Log.d("PRINTER", "RELEASE");
                                StarIOPort.releasePort(port);
                            } catch (StarIOPortException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            } else {
                btn_print.setVisibility(View.GONE);
            }
        }

        // The text receipt button follows the text-receipt preference.
        if (pref.getTextReceiptEnabled()) {
            btnTextReceipt.setVisibility(View.VISIBLE);
        } else {
            btnTextReceipt.setVisibility(View.GONE);
        }

        // Email and text both close this dialog before opening their own prompt, which then takes
        // over the dialog field.
        btnEmailReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                openEmailDialog();
            }
        });

        // if button is clicked, close the custom dialog
        btnTextReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                openTextDialog();
            }
        });

        btn_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Printing needs printController from a successful details load.
                Log.d("STATUS", payment_status);
                progressDialog = AndroidUtils.showLoadingDialog(context, "Printing Receipt...");

                // For a voided or refunded payment the print uses the void signature and print
                // source "V"; for status "S" it keeps the signature path and source that
                // printController already holds.
                if (!payment_status.equals("S")) {

                    printController.signaturepath = voidSignature;
                    printController.printSource = "V";
                }

                try {
                    Log.d("TEST", "TEST 1" + printController.signaturepath);
                    // The signature is fetched as a 300 by 200 bitmap. The receipt is printed with
                    // it when it loads, without it when loading fails, and also without it if
                    // starting the load throws.
                    Glide.with(context).load(TcaAPI.signatureBaseUrl + printController.signaturepath).asBitmap().into(new SimpleTarget<Bitmap>(300, 200) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                            Log.d("SIGNATURE", "FOUND IMAGE");
                            printController.print(context, snapshot, progressDialog, "CUSTOMER COPY", voidinfo, resource);
                        }

                        @Override
                        public void onLoadFailed(Exception exception, Drawable errorDrawable) {
                            Log.d("SIGNATURE", "NOT FOUND IMAGE");
                            printController.print(context, snapshot, progressDialog, "CUSTOMER COPY", voidinfo, null);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    printController.print(context, snapshot, progressDialog, "CUSTOMER COPY", voidinfo, null);
                }
            }
        });

        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {

            }
        });

        dialog.show();
    }

    public void e500Refund() {
        // Asks for the refund amount on E500, E800 and E700 devices, then hands the checked text
        // to refundThread, which sends it to the terminal in cents.
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(com.app.tca.R.layout.dialog_refund_cash, null);

        dialog1 = new AlertDialog.Builder(context)
                .setView(promptsView)
                .setTitle("")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null) //Set to null. We override the onclick
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // The refund layout's input field has the id emailAddress but holds the amount here.
        final EditText userInput = (EditText) promptsView.findViewById(com.app.tca.R.id.emailAddress);

        dialog1.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button btnOk = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnNegative = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog1.dismiss();
                    }
                });

                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The text must be non-empty and readable as a float before it is
                        // passed to refundThread, which parses it on its worker thread.
                        if (!userInput.getText().toString().isEmpty()) {
                            try {
                                Float.parseFloat(userInput.getText().toString());
                            } catch (NumberFormatException e) {
                                userInput.setError("Please valid amount.");
                                return;
                            }
                            // The raw text is passed on; refundThread converts it to cents and
                            // cancels this dialog from its worker thread.
                            refundThread(userInput.getText().toString());
                        }
                        else {
                            userInput.setError("Please valid amount.");
                        }
                    }
                });
            }
        });

        dialog1.show();
    }

    public void voidCashTransaction() {
        // Refunds a cash, check or gift card payment on the server only, with no terminal call,
        // after an amount prompt.
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(com.app.tca.R.layout.dialog_refund_cash, null);

        // This local dialog1 hides the field of the same name, so this method's callbacks dismiss
        // this prompt and not an e500Refund prompt.
        Dialog dialog1 = new AlertDialog.Builder(context)
                .setView(promptsView)
                .setTitle("")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null) //Set to null. We override the onclick
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        final EditText userInput = (EditText) promptsView.findViewById(com.app.tca.R.id.emailAddress);

        dialog1.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button btnOk = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnNegative = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog1.dismiss();
                    }
                });

                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The amount is checked only for being non-empty and is not added to the
                        // request; the server receives refund_type "R" and the signature bitmap.
                        if (!userInput.getText().toString().isEmpty()) {

                            progressDialog = AndroidUtils.showLoadingDialog(context, "Refunding Transaction...");
                            HashMap<String, String> params = new HashMap<String, String>();

                            params.put("user_id", pref.getUserId());
                            params.put("merchant_id", pref.getMerchantID());
                            params.put("user_token", pref.getUserToken());
                            params.put("payment_id", payment_id);
                            params.put("timezone", TimeZone.getDefault().getID());
                            params.put("refund_type", "R");
                            // The signature is sent as Base64 of the pad's transparent bitmap, so
                            // signaturePad must already be set by showVoidDialog.
                            params.put("signature_data", AndroidUtils.base64convert(signaturePad.getTransparentSignatureBitmap()));

                            NetworkUtils.sendVolleyPostRequest(TcaAPI.voidtransaction, new NetworkUtils.VolleyCallbackString() {
                                @Override
                                public void onSuccess(String result) {

                                    Log.d("RESULT", result);

                                    if(progressDialog.isShowing()) progressDialog.dismiss();

                                    if(dialog != null && dialog.isShowing())dialog.dismiss();

                                    if(dialog1 != null && dialog1.isShowing())dialog1.dismiss();

                                    try {
                                        JSONObject jsonObject = new JSONObject(result);
                                        String status = jsonObject.getString("status");
                                        // On success the void and tip buttons are hidden, the
                                        // refund time is shown and payment_status becomes "R", the
                                        // same way voidTransaction handles a refund.
                                        if (status.equals("1")) {

                                            AndroidUtils.showAlertDialog(context, jsonObject.getString("message"));

                                            btnVoidTransaction.setVisibility(View.GONE);
                                            btnAdjustTip.setVisibility(View.GONE);
                                            voidInformation.setVisibility(View.VISIBLE);

                                            Date date = new Date();
                                            // The refund time is the device's current time in the
                                            // format weekday MM/dd/yyyy hh:mm AM/PM.
                                            SimpleDateFormat sdf = new SimpleDateFormat("EEEE MM/dd/yyyy hh:mm a");
                                            String formattedDate = sdf.format(date);

                                            voidinfo = "Transaction refunded on\n" + formattedDate;

                                            voidInformation.setText(voidinfo);

                                            payment_status = "R";

                                            // PAX devices other than the A60 print a customer copy
                                            // right away, using the signature path the server
                                            // returns.
                                            if (AndroidUtils.getDeviceManufacturer().equals("PAX") && !AndroidUtils.getDeviceModel().equals("A60")) {

                                                progressDialog = AndroidUtils.showLoadingDialog(context, "Printing Receipt...");

                                                printController.signaturepath = jsonObject.getString("signature");
                                                printController.printSource = "V";

                                                try {
                                                    Glide.with(context).load(TcaAPI.signatureBaseUrl + printController.signaturepath).asBitmap().into(new SimpleTarget<Bitmap>(300, 200) {

                                                        @Override
                                                        public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                                            Log.d("SIGNATURE", "FOUND IMAGE");
                                                            printController.print(context, snapshot, progressDialog, "CUSTOMER COPY", voidinfo, resource);
                                                        }


                                                        @Override
                                                        public void onLoadFailed(Exception exception, Drawable errorDrawable) {
                                                            Log.d("SIGNATURE", "NOT FOUND IMAGE");
                                                            printController.print(context, snapshot, progressDialog, "CUSTOMER COPY", voidinfo, null);
                                                        }
                                                    });

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    printController.print(context, snapshot, progressDialog, "CUSTOMER COPY", voidinfo, null);
                                                }
                                            }

                                        } else if (status.equals("0")) {
                                            if(jsonObject.has("auth")) {
                                                String auth = jsonObject.getString("auth");
                                                if (auth.equals("F")) {
                                                    Intent intent = new Intent(context, LoginActivity.class);
                                                    intent.putExtra("session", "1");
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            } else {
                                                AndroidUtils.showAlertDialog(context, jsonObject.getString("message"));
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    if(progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                        AndroidUtils.showToast(context, error);
                                    }
                                    if(dialog != null && dialog.isShowing())dialog.dismiss();
                                    if(dialog1 != null && dialog1.isShowing())dialog1.dismiss();
                                }
                            }, context, params);
                        }
                        else {
                            userInput.setError("Please valid amount.");
                        }
                    }
                });
            }
        });

        dialog1.show();
    }

    public void voidTransaction(final String refundtype) {

        if (refundtype.equals("V")) {
            // The loading text follows refundtype: "V" shows voiding, any other value shows
            // refunding.
            progressDialog = AndroidUtils.showLoadingDialog(context, "Voiding Transaction...");
        } else {
            progressDialog = AndroidUtils.showLoadingDialog(context, "Refunding Transaction...");
        }

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("user_id", pref.getUserId());
        params.put("merchant_id", pref.getMerchantID());
        params.put("user_token", pref.getUserToken());
        params.put("payment_id", payment_id);
        params.put("timezone", TimeZone.getDefault().getID());
        params.put("refund_type", refundtype);
        // signaturePad must already be set by showVoidDialog; every caller reaches this method
        // from that dialog's confirm button.
        params.put("signature_data", AndroidUtils.base64convert(signaturePad.getTransparentSignatureBitmap()));

        NetworkUtils.sendVolleyPostRequest(TcaAPI.voidtransaction, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {

                Log.d("RESULT", result);

                if(progressDialog.isShowing()) progressDialog.dismiss();

                // Closing dialog here also closes the void signature dialog that started this
                // flow.
                if(dialog != null && dialog.isShowing())dialog.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    if (status.equals("1")) {

                        AndroidUtils.showAlertDialog(context, jsonObject.getString("message"));

                        // A completed void or refund removes the void and tip actions and shows
                        // the void note.
                        btnVoidTransaction.setVisibility(View.GONE);
                        btnAdjustTip.setVisibility(View.GONE);
                        voidInformation.setVisibility(View.VISIBLE);

                        Date date = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("EEEE MM/dd/yyyy hh:mm a");
                        String formattedDate = sdf.format(date);

                        // "V" sets payment_status to "V" with a voided note; anything else sets
                        // "R" with a refunded note. The same note goes to the printed copy.
                        if (refundtype.equals("V")) {
                            payment_status = "V";
                            voidinfo = "Transaction voided on\n" + formattedDate;
                            voidInformation.setText(voidinfo);
                        } else {
                            voidinfo = "Transaction refunded on\n" + formattedDate;
                            voidInformation.setText(voidinfo);
                            payment_status = "R";
                        }

                        if (AndroidUtils.getDeviceManufacturer().equals("PAX") && !AndroidUtils.getDeviceModel().equals("A60")) {

                            progressDialog = AndroidUtils.showLoadingDialog(context, "Printing Receipt...");

                            // The server's response supplies the signature path printed on the
                            // void or refund copy.
                            printController.signaturepath = jsonObject.getString("signature");
                            printController.printSource = "V";

                            try {
                                Glide.with(context).load(TcaAPI.signatureBaseUrl + printController.signaturepath).asBitmap().into(new SimpleTarget<Bitmap>(300, 200) {

                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                        Log.d("SIGNATURE", "FOUND IMAGE");
                                        printController.print(context, snapshot, progressDialog, "CUSTOMER COPY", voidinfo, resource);
                                    }

                                    @Override
                                    public void onLoadFailed(Exception exception, Drawable errorDrawable) {
                                        Log.d("SIGNATURE", "NOT FOUND IMAGE");
                                        printController.print(context, snapshot, progressDialog, "CUSTOMER COPY", voidinfo, null);
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                                printController.print(context, snapshot, progressDialog, "CUSTOMER COPY", voidinfo, null);
                            }
                        }
                    } else if (status.equals("0")) {
                        if(jsonObject.has("auth")) {
                            String auth = jsonObject.getString("auth");
                            if (auth.equals("F")) {
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("session", "1");
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            AndroidUtils.showAlertDialog(context, jsonObject.getString("message"));
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                }
            }

            @Override
            public void onError(String error) {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    AndroidUtils.showToast(context, error);
                }
                if(dialog != null && dialog.isShowing())dialog.dismiss();
            }
        }, TransactionDetailsActivity.this, params);
    }

    private void openTextDialog() {
        // Prompts for a phone number and sends an SMS receipt through sendReceipt with type "S".
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(com.app.tca.R.layout.dialog_text_receipt, null);

        dialog = new AlertDialog.Builder(context)
                .setView(promptsView)
                .setTitle("")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null) //Set to null. We override the onclick
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        final EditText userInput = (EditText) promptsView.findViewById(com.app.tca.R.id.phoneNumber);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button btnOk = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnNegative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Exactly ten digits with nothing else passes, e.g. "0123456789"; spaces,
                        // dashes or a leading + are rejected and the dialog stays open.
                        if (!userInput.getText().toString().matches("^[0-9]{10}$")) {
                            userInput.setError("Please enter valid phone number.");
                        }
                        else {
                            sendReceipt(userInput.getText().toString(), "S");
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    private void sendReceipt(String sendTo, String receiptType) {
        // Posts the receipt request for this payment_id. Type "S" sends to a phone number with +1
        // added in front; any other type, "E" here, sends to the address as typed.
        Log.d("RECEIPT", "TRUE");
        progressDialog = AndroidUtils.showLoadingDialog(context, "Sending Receipt...");

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("user_id", pref.getUserId());
        params.put("user_token", pref.getUserToken());
        params.put("timezone", TimeZone.getDefault().getID());
        params.put("receipt_type", receiptType);
        params.put("merchant_id", pref.getMerchantID());

        if (receiptType.equals("S")) {
            // Example: "0123456789" is sent as "+10123456789".
            params.put("send_to", "+1" + sendTo);
        } else {
            params.put("send_to", sendTo);
        }

        params.put("payment_id", payment_id);

        NetworkUtils.sendVolleyPostRequest(TcaAPI.sendreceipt, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                Log.d("RESULT", result);
                if(progressDialog.isShowing()) progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    if (status.equals("1")) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("Receipt");
                        alert.setMessage("Receipt sent successfully.");
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick (DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                        // Closes the email or text prompt held in dialog before showing the
                        // success alert.
                        dialog.dismiss();

                        alert.show();
                    } else if (status.equals("0")) {
                        // With auth "F" the login screen opens and this activity finishes, but the
                        // server message alert below is still shown.
                        if(jsonObject.has("auth")) {
                            String auth = jsonObject.getString("auth");
                            if (auth.equals("F")) {
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("session", "1");
                                startActivity(intent);
                                finish();
                            }
                        }
                        AndroidUtils.showAlertDialog(context, jsonObject.getString("message"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                }
            }

            @Override
            public void onError(String error) {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    AndroidUtils.showToast(context, error);
                }
            }
        }, context, params);
    }

    private void openEmailDialog() {
        // Prompts for an email address; AndroidUtils.isValidEmail decides whether it is accepted,
        // and valid input goes to sendReceipt with type "E".
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(com.app.tca.R.layout.dialog_email_receipt, null);

        dialog = new AlertDialog.Builder(context)
                .setView(promptsView)
                .setTitle("")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null) //Set to null. We override the onclick
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        final EditText userInput = (EditText) promptsView.findViewById(com.app.tca.R.id.emailAddress);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button btnOk = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnNegative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!AndroidUtils.isValidEmail(userInput.getText().toString())) {
                            userInput.setError("Please valid email address.");
                        } else {
                            sendReceipt(userInput.getText().toString(), "E");
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Loads the details of this payment from the web service and fills the receipt
     */
    public void loadTransactionDetails (final boolean flag) {
        // Both lists are emptied first so that a reload, such as the one after a tip adjustment,
        // rebuilds the rows instead of appending to the old ones.
        inventoryList.clear();
        receiptInventoryList.clear();
        progressDialog = AndroidUtils.showLoadingDialog(this, "Fetching Details...");

        HashMap<String, String> params = new HashMap<String, String>();

        TimeZone tz = TimeZone.getDefault();

        Log.d("PAYMENTID", "A " + pref.getMerchantID() + " B");

        // user_id and user_token identify the session; a reply of status "0" with auth "F" means
        // the session is rejected and leads back to login.
        params.put("user_id", pref.getUserId());
        params.put("user_token", pref.getUserToken());
        params.put("payment_id", payment_id);
        params.put("merchant_id", pref.getMerchantID());
        params.put("timezone", tz.getID());

        NetworkUtils.sendVolleyPostRequest(TcaAPI.paymentdetails, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess (String result) {

                // The loading dialog is closed before parsing, so a parse failure below ends with
                // only the toast.
                if(progressDialog.isShowing()) progressDialog.dismiss();

                Log.d("RESULT", result);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");

                    if (status.equals("1")) {
                        // payment_data arrives as a string that holds JSON, so it is parsed a
                        // second time.
                        JSONObject paymentData = new JSONObject(jsonObject.getString("payment_data"));

                        Log.d("PAYMENT STATUS", paymentData.getString("payment_status"));

                        // Any status other than "S" shows the void note. "V" and "R" pick the
                        // voided or refunded wording; any other value keeps the previous voidinfo
                        // text.
                        if (!paymentData.getString("payment_status").equals("S")) {
                            voidInformation.setVisibility(View.VISIBLE);

                            if (paymentData.getString("payment_status").equals("V")) {
                                voidinfo = "Transaction voided on\n";
                            } else if (paymentData.getString("payment_status").equals("R")) {
                                voidinfo = "Transaction refunded on\n";
                            }

                            // The void time is appended only when payment_void_datetime is neither
                            // empty nor the literal "null"; a ParseException leaves the note
                            // without a time.
                            if (!paymentData.getString("payment_void_datetime").equals("null") && !paymentData.getString("payment_void_datetime").equals("")) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                try {
                                    Date date = sdf.parse(paymentData.getString("payment_void_datetime"));
                                    SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE MM/dd/yyyy hh:mm a");
                                    String formattedDate = sdf2.format(date);
                                    voidinfo = voidinfo + formattedDate;
                                    voidInformation.setText(voidinfo);

                                } catch (ParseException ex) {
                                    ex.printStackTrace();
                                }

                            }
                        }

                        user_name = paymentData.getString("payment_card_name");

                        String x = paymentData.getString("payment_datetime");

                        // Server times use yyyy-MM-dd HH:mm:ss and are shown as weekday MM/dd/yyyy
                        // hh:mm AM/PM, read and written in the device's default time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        try {
                            Date date = sdf.parse(x);
                            SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE MM/dd/yyyy hh:mm a");
                            String formattedDate = sdf2.format(date);
                            paymentDateTime.setText(formattedDate);

                        } catch (ParseException ex) {
                            ex.printStackTrace();
                        }

                        voidSignature = paymentData.getString("payment_void_signature");

                        // Each checkout code sets the method label and transactionType. K, G, Q
                        // and O also hide the void button. A code outside the seven leaves
                        // transactionType at its previous value (null on the first load), and the
                        // later transactionType.equals call then throws into the catch below,
                        // which shows the toast.
                        if (paymentData.getString("payment_checkout_type").equals("C")) {
                            checkoutType.setText("Method: Credit Card");
                            transactionType = "C";
                            signature.setVisibility(View.VISIBLE);
                        } else if (paymentData.getString("payment_checkout_type").equals("D")) {
                            checkoutType.setText("Method: Debit Card");
                            transactionType = "D";
                            signature.setVisibility(View.GONE);
                        } else if (paymentData.getString("payment_checkout_type").equals("E")) {
                            checkoutType.setText("Method: EBT");
                            transactionType = "E";
                            signature.setVisibility(View.GONE);
                        } else if (paymentData.getString("payment_checkout_type").equals("K")) {
                            checkoutType.setText("Method: Cash");
                            transactionType = "K";
                            btnVoidTransaction.setVisibility(View.GONE);
                            signature.setVisibility(View.GONE);
                        } else if (paymentData.getString("payment_checkout_type").equals("G")) {
                            btnVoidTransaction.setVisibility(View.GONE);
                            transactionType = "G";
                            checkoutType.setText("Method: Gift Card");
                        } else if (paymentData.getString("payment_checkout_type").equals("Q")) {
                            btnVoidTransaction.setVisibility(View.GONE);
                            transactionType = "Q";
                            signature.setVisibility(View.GONE);
                            checkoutType.setText("Method: Check");
                        } else if (paymentData.getString("payment_checkout_type").equals("O")) {
                            transactionType = "O";
                            btnVoidTransaction.setVisibility(View.GONE);
                            btnSendReceipt.setVisibility(View.GONE);
                            signature.setVisibility(View.GONE);
                        }

                        // The cardholder line appears only when payment_card_name is not empty.
                        if (paymentData.getString("payment_card_name").equals("")) {
                            paymentUsername.setVisibility(View.GONE);
                        } else {
                            paymentUsername.setVisibility(View.VISIBLE);
                            paymentUsername.setText("Cardholder Name: \n" + paymentData.getString("payment_card_name"));
                        }

                        // The account line is hidden only when both the card type and the card
                        // number are empty.
                        if (paymentData.getString("payment_card_type").equals("") && paymentData.getString("payment_card_number").equals("")) {
                            paymentCardType.setVisibility(View.GONE);
                        } else {
                            paymentCardType.setVisibility(View.VISIBLE);
                            paymentCardType.setText("Account: " + paymentData.getString("payment_card_type") + " " + paymentData.getString("payment_card_number"));
                        }

                        // Coupon payments (O) show payment_reference as the coupon number; the
                        // others show payment_custom_reference instead.
                        if (transactionType.equals("O")) {
                            paymentReference.setText("Coupon #:" + paymentData.getString("payment_reference"));
                        } else {
                            paymentReference.setText("Transaction #:" + paymentData.getString("payment_custom_reference"));
                        }

                        // The plain payment_reference is kept for the terminal void, refund and
                        // adjust requests.
                        payment_reference = paymentData.getString("payment_reference");

                        if (!paymentData.getString("payment_batch_id").equals("")) {
                            batch.setText("Batch #:" + paymentData.getString("payment_batch_id"));
                        } else {
                            batch.setVisibility(View.GONE);
                        }

                        Inventory inventory1 = new Inventory();

                        // Product rows are built only when payment_order_details_flag is "Y";
                        // otherwise the receipt shows only the summary rows.
                        if (paymentData.getString("payment_order_details_flag").equals("Y")) {
                            JSONArray productData = paymentData.getJSONArray("product_data");
                            JSONArray modifierData = paymentData.getJSONArray("modifier_data");

                            for (int i = 0; i < productData.length(); i++) {
                                JSONObject prodJSONObj = (JSONObject) productData.get(i);
                                Inventory inventory = new Inventory();

                                inventory.setInventoryID(prodJSONObj.getString("product_id"));
                                inventory.setInventoryName(prodJSONObj.getString("product_name"));
                                inventory.setInventoryPrice(prodJSONObj.getString("product_price"));
                                // The per-unit price is product_price divided by quantity.
                                // Example: price 10.00 with quantity 4 gives 2.5. A quantity of 0
                                // yields Infinity or NaN in double arithmetic, not an exception.
                                double productPrice = Double.parseDouble(prodJSONObj.getString("product_price"));
                                double productQuantity = Integer.parseInt(prodJSONObj.getString("product_quantity"));
                                inventory.setProductTotalPrice(productPrice / productQuantity);
                                inventory.setOrderId(prodJSONObj.getString("order_id"));
                                inventory.setInventoryQuantity(Integer.parseInt(prodJSONObj.getString("product_quantity")));
                                List<Modifier> modifierList = new ArrayList<Modifier>();
                                // First pass over modifier_data: collect each distinct modifier_id
                                // once for this row's order_id, keeping first-seen order. Example:
                                // rows Size, Size, Extras give two modifiers, Size and Extras.
                                for (int k = 0; k < modifierData.length(); k++) {
                                    JSONObject modiJSONObj = (JSONObject) modifierData.get(k);
                                    if (modiJSONObj.getString("order_id").equals(inventory.getOrderId())) {
                                        boolean found = false;
                                        for (int j = 0; j < modifierList.size(); j++) {
                                            Log.d("MODIFIER", modiJSONObj.getString("modifier_name") + " " + modifierList.get(j).getModifierName());
                                            if (modiJSONObj.getString("modifier_id").equals(modifierList.get(j).getModifierId())) {
                                                found = true;
                                            }
                                        }

                                        if (!found) {
                                            Log.d("MODIFIER NAME", modiJSONObj.getString("modifier_name"));
                                            Modifier modifier = new Modifier();
                                            modifier.setModifierId(modiJSONObj.getString("modifier_id"));
                                            modifier.setModifierName(modiJSONObj.getString("modifier_name"));
                                            modifierList.add(modifier);
                                        }
                                    }
                                }

                                // Second pass: each collected modifier receives every option row
                                // that matches both its order_id and its modifier_id, in row
                                // order.
                                for (int j1 = 0; j1 < modifierList.size(); j1++) {

                                    List<Option> modifierOptionList = new ArrayList<Option>();

                                    // The second pass attaches every option row whose order_id
                                    // and modifier_id match, in the order the rows arrive.
                                    for (int k = 0; k < modifierData.length(); k++) {
                                        JSONObject modiOptJSONObj = (JSONObject) modifierData.get(k);

                                        if (modiOptJSONObj.getString("order_id").equals(inventory.getOrderId()) && modiOptJSONObj.getString("modifier_id").equals(modifierList.get(j1).getModifierId())) {
                                            Option option = new Option();

                                            option.setOptionId(modiOptJSONObj.getString("modifier_option_id"));
                                            option.setOptionName(modiOptJSONObj.getString("modifier_option_name"));
                                            option.setOptionPrice(Double.parseDouble(modiOptJSONObj.getString("modifier_option_price")));
                                            option.setOptionDefault(modiOptJSONObj.getString("modifier_option_default"));
                                            option.setOptionSelected(modiOptJSONObj.getString("modifier_option_selected"));

                                            modifierOptionList.add(option);
                                        }
                                    }

                                    modifierList.get(j1).setOptions(modifierOptionList);
                                }

                                inventory.setModifiers(modifierList);

                                // The same Inventory object goes into both lists, so the screen
                                // and the printed receipt share the product rows.
                                receiptInventoryList.add(inventory);
                                inventoryList.add(inventory);
                            }
                        }

                        // A positive keypad_price adds a Quick Sale row after the products;
                        // quantity 0 keeps its quantity label blank.
                        if (Float.parseFloat(paymentData.getString("keypad_price")) > 0) {
                            Inventory inventory2 = new Inventory();
                            inventory2.setInventoryName("Quick Sale");
                            inventory2.setInventories(new ArrayList<Inventory>());
                            inventory2.setInventoryQuantity(0);
                            inventory2.setInventoryPrice(paymentData.getString("keypad_price"));
                            inventoryList.add(inventory2);
                        }

                        // Sub-Total shows payment_amount as the server sends it. The tax rows
                        // below are also computed from payment_amount.
                        Inventory inventory3 = new Inventory();
                        inventory3.setInventoryName("Sub-Total");
                        inventory3.setInventories(new ArrayList<Inventory>());
                        inventory3.setInventoryQuantity(0);
                        inventory3.setInventoryPrice(paymentData.getString("payment_amount"));
                        inventoryList.add(inventory3);

                        // tax, tip and nca decide which optional summary rows appear;
                        // Double.parseDouble throws on non-numeric text, and the catch below turns
                        // that into the toast.
                        Double tax = Double.parseDouble(paymentData.getString("payment_tax"));
                        Double tip = Double.parseDouble(paymentData.getString("payment_tip"));
                        Double nca = Double.parseDouble(paymentData.getString("payment_nca"));

                        HashMap<String, String> taxDataList = new HashMap<>();
                        // The tax breakdown is read only when payment_tax is non-zero; each tax in
                        // payment_tax_data becomes its own row.
                        if(tax != 0) {
                            JSONArray taxes = new JSONArray(paymentData.getString("payment_tax_data"));

                            for (int i = 0; i < taxes.length(); i++) {
                                JSONObject taxJSONObj = (JSONObject) taxes.get(i);
                                Inventory inventory = new Inventory();

                                double totalForTax = Double.parseDouble(paymentData.getString("payment_amount"));
                                // Each tax amount is payment_amount times the rate over 100,
                                // recomputed on the device and not read from the server. Example:
                                // amount 20 and tax_value "8.25" give about 1.65.
                                double taxValue = totalForTax * Float.parseFloat(taxJSONObj.getString("tax_value")) / 100;

                                inventory.setInventories(new ArrayList<Inventory>());
                                // The label shows the rate in float text form, so "8" appears as
                                // "(8.0%)".
                                inventory.setInventoryName(taxJSONObj.getString("tax_name") + " (" + Float.parseFloat(taxJSONObj.getString("tax_value")) + "%)");
                                inventory.setInventoryQuantity(0);
                                inventory.setInventoryPrice(String.valueOf(taxValue));
                                inventoryList.add(inventory);

                                // Taxes are keyed by name for PrintController; two taxes with the
                                // same name keep only the later rate.
                                taxDataList.put(taxJSONObj.getString("tax_name"), taxJSONObj.getString("tax_value"));
                            }
                        }

                        // The fee row uses the service fee name preference unless that is empty or
                        // "null", in which case the fixed two-line label is used.
                        if (nca != 0) {
                            Inventory inventory4 = new Inventory();
                            if (!pref.getServiceFeeName().equals("") && !pref.getServiceFeeName().equals("null")) {
                                inventory4.setInventoryName(pref.getServiceFeeName());
                            } else {
                                inventory4.setInventoryName("Non Cash\nAdjustment");
                            }
                            inventory4.setInventories(new ArrayList<Inventory>());
                            inventory4.setInventoryQuantity(0);
                            inventory4.setInventoryPrice(paymentData.getString("payment_nca"));
                            inventoryList.add(inventory4);
                        }

                        // The Tip row appears only for a non-zero payment_tip, just before Total.
                        if (tip != 0) {
                            Inventory inventory4 = new Inventory();
                            inventory4.setInventoryName("Tip");
                            inventory4.setInventories(new ArrayList<Inventory>());
                            inventory4.setInventoryQuantity(0);
                            inventory4.setInventoryPrice(paymentData.getString("payment_tip"));
                            inventoryList.add(inventory4);
                        }

                        // Total is always the last row and shows payment_total as sent, not a sum
                        // of the rows above.
                        Inventory inventory5 = new Inventory();
                        inventory5.setInventoryName("Total");
                        inventory5.setInventories(new ArrayList<Inventory>());
                        inventory5.setInventoryQuantity(0);
                        inventory5.setInventoryPrice(paymentData.getString("payment_total"));
                        inventoryList.add(inventory5);

                        // The adapter shares inventoryList, so one notify refreshes every row
                        // built above.
                        productAdapter.notifyDataSetChanged();

                        String paymentSignature = "";
                        // Only credit payments (C) can show a signature, and only when signed
                        // receipts are enabled and payment_signature is not empty; every other
                        // case hides it.
                        if (paymentData.getString("payment_checkout_type").equals("C")) {
                            paymentSignature = paymentData.getString("payment_signature");

                            if (pref.getSignReceiptEnabled()) {
                                if (paymentSignature.equals("")) {
                                    signature.setVisibility(View.GONE);
                                } else {
                                    Glide.with(context).load(TcaAPI.signatureBaseUrl + paymentSignature).into(signature);
                                }
                            } else {
                                signature.setVisibility(View.GONE);
                            }
                        } else {
                            signature.setVisibility(View.GONE);
                        }

                        // payment_status is stored here, after the void note above has already
                        // been decided from the same value.
                        payment_status = paymentData.getString("payment_status");

                        // Built after paymentReference and paymentDateTime have been filled,
                        // because their current texts are copied into the printed receipt. Money
                        // fields are parsed as floats, so a non-numeric value throws into the
                        // catch below.
                        printController = new PrintController(context, Float.parseFloat(paymentData.getString("payment_tip")), taxDataList, Float.parseFloat(paymentData.getString("payment_total")), Float.parseFloat(paymentData.getString("payment_amount")), Float.parseFloat(paymentData.getString("payment_nca")), paymentReference.getText().toString(), paymentDateTime.getText().toString(), paymentSignature, receiptInventoryList, paymentData.getString("payment_card_type"), paymentData.getString("payment_card_number"), paymentData.getString("payment_batch_id"), true, paymentData.getString("payment_checkout_type"), null, user_name, Float.parseFloat(paymentData.getString("keypad_price")));

                        paymentCheckoutType = paymentData.getString("payment_checkout_type");

                        // Only status "S" can keep the void button, and only for user type "M" on
                        // a non-coupon payment; any other status hides it.
                        if (paymentData.getString("payment_status").equals("S")) {
                            if (transactionType.equals("O")) {
                                btnVoidTransaction.setVisibility(View.GONE);
                            } else {
                                if (pref.getUserType().equals("M")) {
                                    btnVoidTransaction.setVisibility(View.VISIBLE);
                                }
                            }
                            // With gateway "P", a closed batch (C) is offered as a refund.
                            // Otherwise tip adjust appears when it is enabled, the payment is
                            // unadjusted ("N"), the batch is "O" and the checkout is C. Cash,
                            // check and gift payments are labelled refund and the rest void.
                            if (paymentData.getString("payment_gateway_type").equals("P")) {
                                paymentBatchStatus = paymentData.getString("payment_batch_status");
                                if (paymentData.getString("payment_batch_status").equals("C")) {
                                    btnVoidTransaction.setText("REFUND TRANSACTION");
                                } else {
                                    Log.d("TIP ADJUST", paymentData.getString("payment_settled_status") + " " + paymentData.getString("payment_adjusted_status") + " " + (paymentData.getString("payment_adjusted_status").equals("N")) + " " + pref.getTipAdjustEnabled());
                                    if (pref.getTipAdjustEnabled() && paymentData.getString("payment_adjusted_status").equals("N") && paymentData.getString("payment_batch_status").equals("O")) {
                                        btnAdjustTip.setVisibility(View.VISIBLE);
                                    }

                                    // Non-credit payments never keep the adjust tip button, even
                                    // if the condition above showed it.
                                    if (!paymentData.getString("payment_checkout_type").equals("C")) {
                                        btnAdjustTip.setVisibility(View.GONE);
                                    }

                                    if (paymentCheckoutType.equals("K") || paymentCheckoutType.equals("Q") || paymentCheckoutType.equals("G")) {
                                        btnVoidTransaction.setText("REFUND TRANSACTION");
                                    } else {
                                        btnVoidTransaction.setText("VOID TRANSACTION");
                                    }
                                }
                            } else {
                                // A gateway type other than "P" is always labelled as a refund,
                                // and paymentBatchStatus stays unset.
                                btnVoidTransaction.setText("REFUND TRANSACTION");
                            }
                        } else {
                            btnVoidTransaction.setVisibility(View.GONE);
                        }

                        // flag is true only for the reload after a saved tip adjustment; the tip
                        // shown comes from this response.
                        if(flag) {
                            AndroidUtils.showAlertDialog(context, "Tip Adjustment Successful.\n\nTip: $" + AndroidUtils.formattedNumber(String.valueOf(tip)) + "\n\nTotal: $" + AndroidUtils.formattedNumber(paymentData.getString("payment_total")));
                        }

                        // These are kept for onBackPressed so the caller sees the latest total and
                        // tip.
                        payment_total = paymentData.getString("payment_total");
                        payment_tip = String.valueOf(tip);

                    } else if (status.equals("0")) {
                        // Status "0" with auth "F" sends the user to login with session "1" and
                        // finishes; any other status "0" falls through with no message.
                        if(jsonObject.has("auth")) {
                            String auth = jsonObject.getString("auth");
                            if (auth.equals("F")) {
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("session", "1");
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                    // The body is shown for any status that parsed, including "0", so an error
                    // reply still reveals the empty receipt.
                    body.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // Any JSON, number or null failure above stops parsing at that point, leaving
                    // rows built so far, and shows a generic toast.
                    e.printStackTrace();
                    AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                }

            }

            @Override
            public void onError (String error) {
                // On a network error the void button is hidden, since no payment state was loaded.
                if(progressDialog.isShowing()) progressDialog.dismiss();
                btnVoidTransaction.setVisibility(View.GONE);
                AndroidUtils.showToast(context, error);
            }
        }, this, params);
    }

    @Override
    public void onBackPressed() {

        // Restarts the PAX E800 secondary screen service that showVoidDialog may have stopped.
        if (AndroidUtils.getDeviceName().equals("PAX E800")) {
            if (!AndroidUtils.isMyServiceRunning(context, SecondaryScreenService.class)) {
                startService(new Intent(context, SecondaryScreenService.class));
            }
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        // The caller receives its own location, parent and search values back with the latest
        // payment status, total and tip, and RESULT_FIRST_USER as the result code.
        intent.putExtra("parent", parent);
        intent.putExtra("location", location);
        intent.putExtra("search", search);
        intent.putExtra("payment_id", payment_id);
        intent.putExtra("payment_status", payment_status);
        intent.putExtra("payment_total", payment_total);
        intent.putExtra("payment_tip", payment_tip);

        setResult(Activity.RESULT_FIRST_USER, intent);
        finish();
    }

    public boolean onOptionsItemSelected (MenuItem item) {

        switch (item.getItemId()) {
            // The action bar's home button behaves like back, so the same result is returned.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows inventoryList rows: name, price, a quantity only above 1, and one line per modifier
     * that has chosen or removed options.
     */
    public class ProductAdapter extends RecyclerView.Adapter<ProductHolder> {
        private List<Inventory> itemList;
        private Context context;
        public String type;

        public ProductAdapter(Context context, List<Inventory> itemList) {
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public ProductHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(com.app.tca.R.layout.list_product_details_item, parent, false);
            return new ProductHolder(layoutView, itemList);
        }

        @Override
        public void onBindViewHolder(ProductHolder holder, final int position) {
            holder.productName.setText(itemList.get(position).getInventoryName());


            // Every row's price must be numeric text; product and summary rows hold server strings
            // and tax rows hold String.valueOf of a double.
            double x = Double.parseDouble(itemList.get(position).getInventoryPrice());
            holder.productAmount.setText("$" + AndroidUtils.formattedNumber(String.valueOf(x)));
            holder.bind(context, itemList);

            // Summary rows use quantity 0 and single items 1, so both show no quantity; 3 shows
            // "x3".
            if (itemList.get(position).getInventoryQuantity() > 1) {
                holder.productQuantity.setText("x" + itemList.get(position).getInventoryQuantity());
            } else {
                holder.productQuantity.setText("");
            }

            // Holders are recycled, so modifier views left by the previous row are removed first.
            holder.modifierContainer.removeAllViews();

            // bind modifier type items
            Log.d("MODIFIER SIZE", itemList.get(position).getModifiers().size() + "");
            for (int i = 0; i < itemList.get(position).getModifiers().size(); i++) {
                View modifierView = LayoutInflater.from(holder.modifierContainer.getContext()).inflate(com.app.tca.R.layout.list_order_item_modifiers, holder.modifierContainer, false);
                TextView modifierList = modifierView.findViewById(com.app.tca.R.id.modifierList);
                String value = "";
                int count = 0;
                boolean hasOptions = false;
                // Selected options ("Y") print their name, with "($" and the formatted price ")"
                // when the price is above 0; unselected options marked default print "No " and
                // their name. Example: Large selected at 1.00 and Cheese default but unselected
                // give "Large ($…), No Cheese".
                for (int j = 0 ; j < itemList.get(position).getModifiers().get(i).getOptions().size(); j++) {
                    if (itemList.get(position).getModifiers().get(i).getOptions().get(j).getOptionSelected().equals("Y")) {
                        if (count != 0) {
                            value += ", " + itemList.get(position).getModifiers().get(i).getOptions().get(j).getOptionName() + " ";
                        } else {
                            value += itemList.get(position).getModifiers().get(i).getOptions().get(j).getOptionName() + " ";
                        }
                        count++;

                        if (itemList.get(position).getModifiers().get(i).getOptions().get(j).getOptionPrice() > 0) {
                            value += "($" + AndroidUtils.formattedNumber(String.valueOf(itemList.get(position).getModifiers().get(i).getOptions().get(j).getOptionPrice())) + ")";
                        }
                        hasOptions = true;
                    } else if (itemList.get(position).getModifiers().get(i).getOptions().get(j).getOptionDefault().equals("Y")) {
                        if (count != 0) {
                            value += ", " + "No " + itemList.get(position).getModifiers().get(i).getOptions().get(j).getOptionName();
                        } else {
                            value += "No " + itemList.get(position).getModifiers().get(i).getOptions().get(j).getOptionName();
                        }
                        count++;

                        hasOptions = true;
                    }
                }

                // A modifier with no selected or removed options adds no line. The name plus the
                // colon is drawn at 1.2 times size, and the text after the colon takes the
                // component colour.
                if (hasOptions) {
                    // bind modifier options
                    String simpleModifierOption = itemList.get(position).getModifiers().get(i).getModifierName() + ": " + value;
                    SpannableString ss = new SpannableString(simpleModifierOption);
                    RelativeSizeSpan rs = new RelativeSizeSpan(1.2f);
                    ss.setSpan(rs, 0, itemList.get(position).getModifiers().get(i).getModifierName().length() + 1, 0);
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor(pref.getComponentColor())), itemList.get(position).getModifiers().get(i).getModifierName().length() + 1, simpleModifierOption.length(), 0);
                    modifierList.setText(ss);
                    holder.modifierContainer.addView(modifierList);

                }
            }
        }


        @Override
        public int getItemCount() {
            // The count is read from the shared inventoryList, so it changes as soon as
            // loadTransactionDetails clears or refills that list.
            return itemList.size();
        }

    }

    /**
     * Holds one row's name, amount and quantity views and the container that receives its modifier
     * lines.
     */
    public class ProductHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView productName, productAmount, productQuantity;
        LinearLayout modifierContainer;

        public ProductHolder(View listItems, List<Inventory> itemList) {
            super(listItems);
            // The row is registered as its own click listener through onClick below.
            listItems.setOnClickListener(this);
            this.productName = (TextView) listItems.findViewById(com.app.tca.R.id.item_caption);
            this.productAmount = (TextView) listItems.findViewById(com.app.tca.R.id.item_amount);
            this.productQuantity = (TextView) listItems.findViewById(com.app.tca.R.id.item_quantity);
            this.modifierContainer = (LinearLayout) listItems.findViewById(com.app.tca.R.id.modifierContainer);
        }

        public void onClick (View view) {

        }

        public void bind (final Context context, final List<Inventory> itemList) {

        }


    }
}
