/*
 * Shows the tip and signature screen for the payment kept in MyPreference, then saves the updated
 * payment back there and opens the summary or reader screen. loadContent builds the screen and
 * findViews sets it up. The fields tipAmount, signatureFlag, amount and amount_val are shared by
 * all the listeners and carry the choice between them. Continue goes through buttonContinue. For
 * two terminal models it first runs loadThread, a background request to the USB terminal; on "OK"
 * that chains to getSignature, which loads the signature and calls gotoNextPage. gotoNextPage may
 * recompute the NCA, rounds and stores the tip, checks the signature rule through toVerify and
 * starts the next activity.
 */
package com.app.tca.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.models.Payment;
import com.app.tca.services.DeviceService;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.POSLinkAndroid;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.poslink.POSLinkCreator;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Also acts as the click listener for the tip keypad, so the digit, back and clear buttons all
 * reach onClick, which tells them apart by view identity.
 */
public class SignatureActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Every button is looked up in findViews, but listeners are attached only in the phone
     * vertical sign layout; btnClearTip is assigned only in that layout and stays null otherwise.
     */
    private Button btnContinue, btnClear, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn0, btnClearTip, btnAddTip;
    private ImageButton btnBack;
    /**
     * Assigned only on phones in vertical sign mode, and null elsewhere. Showing one and hiding
     * the other switches between the keypad view and the signature view.
     */
    private RelativeLayout tipLayout, signLayout;
    private TextView tipText, paymentTotal, textAmount, instruction;
    private EditText paymentAmountEditText;
    private RadioButton notip, tip1, tip2, tip3, tipCustom;
    private SegmentedGroup tipGroup;
    private SignaturePad signaturePad;
    /**
     * 0 means unsigned and 1 means signed. It is set by the pad's listener, the Clear button and a
     * successful terminal signature fetch, and read by buttonContinue, toVerify and gotoNextPage.
     */
    private int signatureFlag = 0;
    private View divider;
    Payment payment;
    MyPreference pref;
    Context context = this;
    /**
     * Tip in dollars. It starts as the stored payment's tip and is replaced by a preset
     * percentage, the custom tip dialog or the keypad amount.
     */
    private float tipAmount = 0;
    float tipValue1, tipValue2, tipValue3;
    /**
     * Child index of tipGroup to re-check when the custom tip dialog is cancelled: 0 for no tip, 1
     * to 3 for the presets, and 5 once a custom dialog value has been accepted.
     */
    private int currentTipIndex;
    /**
     * Digits typed on the keypad, read as cents; amount_val holds the same value in dollars, so
     * "1250" gives 12.50.
     */
    private String amount = "";
    private double amount_val;
    KProgressHUD progressDialog;
    Handler handler;
    Runnable runnable;
    /**
     * Written on the worker thread and read in the runnable posted back to the UI thread. Each
     * request replaces it.
     */
    ManageResponse mResponse;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilding through loadContent inflates a fresh layout and reloads the payment from
        // preferences. Any tip chosen but not yet saved by gotoNextPage goes back to the stored
        // tip.
        super.onConfigurationChanged(newConfig);
        loadContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = new MyPreference(this);
        // Tablets, and phones whose sign window setting is "H", always show this screen in
        // landscape. When not yet landscape, only the orientation is requested here. The content
        // is loaded once the new landscape configuration arrives, either through a new onCreate or
        // through onConfigurationChanged.
        if (AndroidUtils.isTablet(context)){

            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                loadContent();
            }
            else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        else if(pref.getSignWindow().equals("H")){

            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                loadContent();
            }
            else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        else{
            loadContent();
        }

    }

    /**
     * Must run before any view field or payment is used. The payment is read before findViews,
     * because findViews needs it, and findViews runs before setColors, which colours the views it
     * found.
     */
    public void loadContent() {
        DeviceService.context = this;
        setContentView(R.layout.activity_signature);
        pref = new MyPreference(this);
        DeviceService.currentActivity = "";
        // The action bar is hidden in the same cases that force landscape. Otherwise a custom bar
        // with a back arrow is shown, and onOptionsItemSelected handles that arrow.
        if (AndroidUtils.isTablet(context)){

            getSupportActionBar().hide();
        }
        else if(pref.getSignWindow().equals("H")){

            getSupportActionBar().hide();
        }
        else{
            getSupportActionBar().setCustomView(R.layout.actionbar_layout);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
            getSupportActionBar().setElevation(0);
            Toolbar parent = (Toolbar) getSupportActionBar().getCustomView().findViewById(R.id.toolbar);
            TextView toolbarTitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
            // The title is "SIGNATURE" when the tip is picked on the signing screen and "TIPS"
            // otherwise.
            if (pref.getTipOnSignEnabled()) {

                toolbarTitle.setText("SIGNATURE");
            }
            else {

                toolbarTitle.setText("TIPS");
            }
        }
        // Starting from the stored tip means that coming back to this screen keeps the tip already
        // saved with the payment.
        payment = pref.getPayment();
        tipAmount = payment.getTip();
        findViews();
        setColors();

        Log.d("TIP", tipAmount+" ");

        // Hardware keys edit the custom tip amount
        paymentAmountEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only key-down events are handled, so each press counts once. Delete drops the
                // last keypad digit, Enter acts as Continue, back, power, volume and function keys
                // do nothing, and digit characters are appended.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // getUnicodeChar returns 0 for keys with no character, and Character.isDigit
                    // rejects that, so only real digit keys reach append.
                    char pressedKey = (char) event.getUnicodeChar();
                    Log.d("CODE", keyCode + " 4 67 " + event.getKeyCode());
                    if (keyCode == KeyEvent.KEYCODE_DEL) {

                        backButtonPress();
                    }
                    else if(keyCode == KeyEvent.KEYCODE_ENTER){
                        buttonContinue();
                    }
                    else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_POWER ||
                            event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_FUNCTION) {

                    }
                    else if (Character.isDigit(pressedKey)) {
                        // The pressed character becomes its numeric value, so '7' appends 7 to the
                        // cents string.
                        append(Integer.parseInt(String.valueOf(pressedKey)));
                    }
                }
                // Returning false leaves the event unconsumed, so the EditText and the system
                // still handle the key after it.
                return false;
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                buttonContinue();
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the pad also fires its onClear listener, which sets the flag to 0 as
                // well. Setting it here keeps the flag right even without that callback.
                signaturePad.clear();
                signatureFlag = 0;
            }
        });

        // Focus goes to the EditText so that hardware key presses reach the key listener above.
        // onResume requests focus again for the same reason.
        if (paymentAmountEditText != null) {
            paymentAmountEditText.requestFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (paymentAmountEditText != null) {
            paymentAmountEditText.requestFocus();
        }
    }

    /**
     * Starts the first terminal request on a new thread. The Handler is created on the calling
     * thread, which is the UI thread when called from buttonContinue, so the posted result runs
     * there and may touch views.
     */
    public void loadThread(){

        handler = new Handler();
        runnable = new Runnable() {
            public void run() {

                // USB connection settings with a proxy enabled. POSLinkAndroid is initialised on
                // every request, before the PosLink object is created.
                CommSetting mCommSetting = new CommSetting();
                mCommSetting.setType("USB");
                mCommSetting.setTimeOut("60000");
                mCommSetting.setEnableProxy(true);
                POSLinkAndroid.init(getApplicationContext(), mCommSetting);

                PosLink poslink = POSLinkCreator.createPoslink(getApplicationContext());
                ProcessTransResult ptr = new ProcessTransResult();
                ManageRequest mRequest = new ManageRequest();
                mResponse = new ManageResponse();

                poslink.SetCommSetting(mCommSetting);
                mRequest.TransType = 10;
                mRequest.EDCType = mRequest.ParseEDCType("CREDIT");
                mRequest.TimeOut = "200";
                // Directory under external storage where the terminal's signature file is saved.
                // getSignature sends the same path, so it finds the file this step produced.
                mRequest.SigSavePath = new File(Environment
                        .getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/Files").getPath();
                poslink.ManageRequest = mRequest;
                // ProcessTrans returns its result directly and blocks until the terminal answers,
                // so it must not run on the UI thread.
                ptr = poslink.ProcessTrans();
                System.out.println("Process Result: " + ptr.Code + " - " + ptr.Msg);
                // The response the library fills in replaces the empty placeholder created above.
                mResponse = poslink.ManageResponse;

                Log.d("RESPONSE", mResponse.toString() + " " + mResponse.SigFileName + " " + mResponse.ResultTxt);

                // Dismisses the "Waiting for Signature..." dialog that buttonContinue showed
                // before starting this thread.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // "OK" shows a new loading dialog and moves on to fetch the signature.
                        // "TIMEOUT" goes to abortedTransaction, and any other text to
                        // failedTransaction; each leaves the user on this screen.
                        if (mResponse.ResultTxt.equals("OK")) {
                            progressDialog = AndroidUtils.showLoadingDialog(context, "Saving Signature...");
                            getSignature();
                        } else {
                            if (mResponse.ResultTxt.equals("TIMEOUT")) {
                                abortedTransaction(mResponse);
                            } else {
                                failedTransaction(mResponse);
                            }
                        }
                    }
                });
            }
        };

        Thread t = new Thread(runnable);
        t.start();

    }

    /**
     * This runs the second terminal request on its own thread. On "OK" it turns the saved
     * signature file into a bitmap, shows it on the pad, marks the payment as signed and moves on.
     * If the conversion throws IOException, the screen stays where it is and an alert is shown to
     * the user.
     */
    public void getSignature(){

        // Called from the UI thread inside loadThread's posted runnable, so this new Handler again
        // posts its result to the UI thread. It replaces the handler and runnable fields from the
        // first request.
        handler = new Handler();
        runnable = new Runnable() {
            public void run() {

                CommSetting mCommSetting = new CommSetting();
                mCommSetting.setType("USB");
                mCommSetting.setTimeOut("60000");
                mCommSetting.setEnableProxy(true);
                POSLinkAndroid.init(getApplicationContext(), mCommSetting);

                PosLink poslink = POSLinkCreator.createPoslink(getApplicationContext());
                ProcessTransResult ptr = new ProcessTransResult();
                ManageRequest mRequest = new ManageRequest();
                mResponse = new ManageResponse();

                poslink.SetCommSetting(mCommSetting);
                // Sends the same save path as loadThread, so the terminal returns the signature
                // file saved under that directory and names it in SigFileName.
                mRequest.TransType = 5;
                mRequest.SigSavePath = new File(Environment
                        .getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/Files").getPath();
                poslink.ManageRequest = mRequest;
                ptr = poslink.ProcessTrans();
                System.out.println("Process Result: " + ptr.Code + " - " + ptr.Msg);
                mResponse = poslink.ManageResponse;

                Log.d("RESPONSE", mResponse.toString() + " " + mResponse.SigFileName + " " + mResponse.ResultTxt);

                // Dismisses the "Saving Signature..." dialog that loadThread's result handler
                // opened before calling this method.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (mResponse.ResultTxt.equals("OK")) {
                            try {
                                // Converts the signature file named in the response into a bitmap.
                                // The pad then shows the terminal's signature, so gotoNextPage
                                // encodes that image into the payment.
                                Bitmap bitmap = AndroidUtils.ConvertSigToPic(mResponse.SigFileName, "bmp", mResponse.SigFileName);
                                signaturePad.setSignatureBitmap(bitmap);
                                // Marking the payment as signed lets toVerify pass inside
                                // gotoNextPage and stores the signature flag as true.
                                signatureFlag = 1;
                                gotoNextPage();
                            } catch (IOException e) {
                                e.printStackTrace();
                                AndroidUtils.showAlertDialog(context, "Please try again !! Error: " + e.getMessage());
                            }
                            Log.d("SIGNATURE", "SUPER");
                        } else {
                            if (mResponse.ResultTxt.equals("TIMEOUT")) {
                                abortedTransaction(mResponse);
                            } else {
                                failedTransaction(mResponse);
                            }
                        }
                    }
                });
            }
        };

        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Shows the terminal's result text in an alert and changes no state, so the user can press
     * Continue and try again.
     */
    public void abortedTransaction(ManageResponse response) {

        AndroidUtils.showAlertDialog(context, "Please try again !! Error: " + response.ResultTxt);
    }

    public void failedTransaction(ManageResponse response) {

        AndroidUtils.showAlertDialog(context, "Please try again !! Error: " + response.ResultTxt);
    }

    /**
     * The terminal signature is captured only when all of these hold: tip on sign is on, the
     * device is a tablet, signing is on, tip adjust is off, the tip is non-zero, the threshold is
     * off or met, no signature exists yet, and the device is one of the two listed terminal
     * models. Every other path calls gotoNextPage directly, where toVerify can still stop the
     * flow.
     */
    public void buttonContinue(){

        if (pref.getTipOnSignEnabled()) {

            if (AndroidUtils.isTablet(context)) {

                if (pref.getSignEnabled()) {

                    // Tip adjust or a zero tip skips signature capture entirely.
                    if (pref.getTipAdjustEnabled() || tipAmount == 0) {
                        gotoNextPage();
                    }
                    else if (pref.getSignatureThresholdEnabled()) {
                        // The comparison is inclusive. With subtotal 40 and threshold 50, a tip of
                        // 8 gives 48 and skips capture, while a tip of 10 gives 50 and needs a
                        // signature.
                        if (payment.getSubtotal() + tipAmount >= pref.getSignatureThreshold()) {
                            if (signatureFlag == 0) {

                                // PAX terminals capture the signature on the device itself
                                if(AndroidUtils.getDeviceName().equals("PAX E500") ||
                                        AndroidUtils.getDeviceName().equals("PAX E800")){

                                    progressDialog = AndroidUtils.showLoadingDialog(context, "Waiting for Signature...");
                                    loadThread();
                                }
                                else {
                                    // Other devices skip terminal capture. If a signature is
                                    // required, toVerify then asks for one on the on-screen pad.
                                    gotoNextPage();
                                }

                            }
                            else {
                                gotoNextPage();
                            }
                        }
                        else {
                            gotoNextPage();
                        }
                    }
                    else {
                        if (signatureFlag == 0) {

                            if(AndroidUtils.getDeviceName().equals("PAX E500") ||
                                    AndroidUtils.getDeviceName().equals("PAX E800")){

                                progressDialog = AndroidUtils.showLoadingDialog(context, "Waiting for Signature...");
                                loadThread();
                            }
                            else {
                                gotoNextPage();
                            }

                        } else {
                            gotoNextPage();
                        }
                    }
                }
                else {
                    gotoNextPage();
                }
            }
            else {
                gotoNextPage();
            }
        }
        else {
            gotoNextPage();
        }
    }

    public void gotoNextPage(){

        // For payment type "C", with the NCA flags set as listed and a non-zero tip, the NCA is
        // recomputed on amount plus tax plus tip. For example, amount 100, tax 8, tip 12 and an
        // NCA of 3 give 120 * 3 / 100 = 3.6.
        if(payment.getPaymentType().equals("C") && pref.getNCAEnabled() && !pref.getSplitNCABypass() && pref.getNCAOnTipEnabled()
                && !pref.getNCAAmountEnabled() && tipAmount != 0){

            float nca = ((payment.getPaymentAmount() + payment.getTax() + tipAmount)*pref.getNca()/100);
            // DecimalFormat "##.##" with US symbols rounds to at most two decimals, using
            // half-even by default, and drops trailing zeros. So 3.456 becomes "3.46" and 3.60
            // becomes "3.6", which is then parsed back to a float.
            String roundedValue = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US)).format(nca);
            payment.setNca(Float.parseFloat(roundedValue));
            // The subtotal is rebuilt as amount plus tax plus NCA, for example 100 + 8 + 3.6 =
            // 111.6. The total further down adds the tip on top of it.
            payment.setSubtotal(payment.getPaymentAmount() + payment.getTax() + payment.getNca());
        }

        if (pref.getTipOnSignEnabled()) {

            // If toVerify returns false it has already shown "Please sign here." and nothing is
            // saved, so the user stays on this screen.
            if (toVerify()) {

                // The tip is stored rounded to at most two decimals, using the same format as the
                // NCA.
                String roundedValue = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US)).format(tipAmount);
                payment.setTip(Float.parseFloat(roundedValue));
                if(signatureFlag == 0) {

                    payment.setSignatureFlag(false);
                }
                else{
                    payment.setSignatureFlag(true);
                }
                payment.setSignature(AndroidUtils.base64convert(signaturePad.getTransparentSignatureBitmap()));
                Log.d("PAYMENT AMOUNT", payment.getPaymentAmount() + " " + payment.getSignatureFlag());
                float total = payment.getSubtotal() + tipAmount;
                payment.setTotal(total);
                Log.d("TOTAL", payment.getTotal()+"");
                // The payment is saved to preferences before the next screen starts; preferences
                // are also where loadContent reads the payment from.
                pref.setPayment(payment);
                // The summary screen is opened when it is enabled; otherwise the flow goes
                // straight to the reader screen.
                if (pref.getSummaryEnabled()) {
                    Intent i = new Intent(context, SummaryActivity.class);
                    startActivity(i);
                }
                else {
                    Intent i = new Intent(context, ReaderActivity.class);
                    startActivity(i);
                }
            }
        }
        else {
            // Without tip on sign, no signature check is made and no signature data is written.
            // Only the rounded tip and the new total are saved before moving on.
            String roundedValue = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US)).format(tipAmount);
            payment.setTip(Float.parseFloat(roundedValue));
            float total = payment.getSubtotal() + tipAmount;
            payment.setTotal(total);
            pref.setPayment(payment);
            if (pref.getSummaryEnabled()) {
                Intent i = new Intent(context, SummaryActivity.class);
                startActivity(i);
            }
            else {
                Intent i = new Intent(context, ReaderActivity.class);
                startActivity(i);
            }
        }
    }

    /**
     * Returns false, after showing "Please sign here.", only when a signature is required and the
     * pad is unsigned. A signature is required when tip on sign is on, signing is on, tip adjust
     * is off, the tip is non-zero, and either the threshold is off or subtotal plus tip reaches
     * it. These conditions match the ones buttonContinue uses before asking the terminal for a
     * signature.
     */
    private boolean toVerify(){

        if(pref.getTipOnSignEnabled() && !pref.getTipAdjustEnabled() && pref.getSignEnabled() && !pref.getTipAdjustEnabled()
                && tipAmount != 0) {

            if (pref.getSignatureThresholdEnabled()) {

                if (payment.getSubtotal() + tipAmount >= pref.getSignatureThreshold()) {

                    if(signatureFlag == 0) {
                        AndroidUtils.showAlertDialog(context, "Please sign here.");
                        return false;
                    } else {
                        return true;
                    }
                }
                else{
                    return true;
                }
            }
            else{
                if(signatureFlag == 0){
                    AndroidUtils.showAlertDialog(context,"Please sign here.");
                    return false;
                }
                else{
                    return true;
                }
            }
        }
        else{
            return true;
        }
    }

    public void backButtonPress(){

        // An empty keypad string is left as is, so pressing back with nothing typed changes
        // nothing.
        if (amount.length() > 0) {
            String temp = amount;
            amount = temp.substring(0, temp.length() - 1);
            // When the last digit is removed, the display and the value both return to zero.
            if (amount.length() == 0) {
                textAmount.setText("$" + String.format(Locale.US, "%.2f", 0.0));
                amount_val = Double.parseDouble(String.format(Locale.US, "%.2f", 0.0));
            }
            else {
                // The remaining digits are read as cents. For example, "1250" becomes "125", which
                // shows $1.25.
                String dollarAmount = String.format(Locale.US, "%.2f", Double
                        .parseDouble(amount) / 100);
                textAmount.setText("$" + AndroidUtils.formattedNumber(dollarAmount));
                // amount_val is parsed from the same two-decimal string that is displayed, so the
                // stored value matches what the user sees.
                amount_val = Double.parseDouble(String.format(Locale.US, "%.2f", Double
                        .parseDouble(amount) / 100));
            }
        }
    }

    /**
     * Resets the keypad string, its dollar value, the display and the EditText together, so the
     * next digit starts a new amount.
     */
    public void clearButtonPress() {

        amount = "";
        amount_val = 0;
        textAmount.setText("$0.00");
        paymentAmountEditText.setText("");
    }




    /**
     * Needs pref and payment to be set first. The tip controls and the pad are shown or hidden by
     * payment type, tip and sign settings, device and sign window.
     */
    private void findViews() {

        tipGroup = (SegmentedGroup) findViewById(R.id.tipGroup);
        notip = (RadioButton) findViewById(R.id.notip);
        tip1 = (RadioButton) findViewById(R.id.tip1);
        tip2 = (RadioButton) findViewById(R.id.tip2);
        tip3 = (RadioButton) findViewById(R.id.tip3);
        tipCustom = (RadioButton) findViewById(R.id.tipCustom);
        paymentAmountEditText = (EditText) findViewById(R.id.paymentAmountEditText);
        tipText = (TextView) findViewById(R.id.tipText);
        paymentTotal = (TextView) findViewById(R.id.paymentTotal);
        signaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        divider = (View) findViewById(R.id.divider);
        instruction = (TextView) findViewById(R.id.instruction);
        btnClear = (Button)  findViewById(R.id.btn_clear);
        btnContinue = (Button)  findViewById(R.id.btn_continue);
        textAmount = (TextView) findViewById(R.id.textAmount);

        btn1 = (Button) findViewById(R.id.btn_1);
        btn2 = (Button) findViewById(R.id.btn_2);
        btn3 = (Button) findViewById(R.id.btn_3);
        btn4 = (Button) findViewById(R.id.btn_4);
        btn5 = (Button) findViewById(R.id.btn_5);
        btn6 = (Button) findViewById(R.id.btn_6);
        btn7 = (Button) findViewById(R.id.btn_7);
        btn8 = (Button) findViewById(R.id.btn_8);
        btn9 = (Button) findViewById(R.id.btn_9);
        btn0 = (Button) findViewById(R.id.btn_0);
        btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnAddTip = (Button) findViewById(R.id.btnAddTip);

        // The tip keypad layout only exists on phones in vertical sign mode
        if(AndroidUtils.isTablet(context) || AndroidUtils.getDeviceName().equals("PAX E500") ||
                AndroidUtils.getDeviceName().equals("PAX E800") || pref.getSignWindow().equals("H")){

        }
        else{
            // Only in this branch are btnClearTip, tipLayout and signLayout looked up and given
            // listeners; elsewhere they remain null.
            btnClearTip = (Button) findViewById(R.id.btnClearTip);
            // This empty listener is replaced further down, when btnClearTip is given this
            // activity as its listener, so clear presses reach onClick.
            btnClearTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            tipLayout = (RelativeLayout) findViewById(R.id.tipLayout);
            signLayout = (RelativeLayout) findViewById(R.id.signLayout);

            btnAddTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A keypad tip must be above zero. It becomes tipAmount and the total label is
                    // updated. With tip on sign the layout swaps back to the pad; without it, the
                    // flow moves on at once.
                    if(amount_val > 0) {

                        tipText.setText("Subtotal + Tip");
                        tipAmount = (float) amount_val;
                        paymentTotal.setText("$"+AndroidUtils.formattedNumber(String.format(Locale.US, "%.2f", (payment.getSubtotal() + tipAmount))));
                        Log.d("TIP", tipAmount+"");
                        if (pref.getTipOnSignEnabled()) {

                            tipLayout.setVisibility(View.GONE);
                            signLayout.setVisibility(View.VISIBLE);
                        }
                        else{
                            gotoNextPage();
                        }
                    }
                    else{
                        AndroidUtils.showAlertDialog(context, "Tip must be greater than zero.");
                    }
                }
            });


            // The digits, back and clear keys all go to onClick, which maps each button to append,
            // backButtonPress or clearButtonPress.
            btn1.setOnClickListener(this);
            btn2.setOnClickListener(this);
            btn3.setOnClickListener(this);
            btn4.setOnClickListener(this);
            btn5.setOnClickListener(this);
            btn6.setOnClickListener(this);
            btn7.setOnClickListener(this);
            btn8.setOnClickListener(this);
            btn9.setOnClickListener(this);
            btn0.setOnClickListener(this);
            btnClearTip.setOnClickListener(this);
            btnBack.setOnClickListener(this);
        }





        // Payment types "K", "Q" and "G" never offer a tip; their label shows "Total" and the tip
        // group is hidden.
        if(!payment.getPaymentType().equals("K") && !payment.getPaymentType().equals("Q") && !payment.getPaymentType().equals("G")) {

            if(pref.getTipEnabled()){

                // With tip on sign, the tip group is shown. The three presets stay visible with
                // their percentage labels only when custom tips are enabled; otherwise they are
                // hidden further down.
                if(pref.getTipOnSignEnabled()) {

                    tipGroup.setVisibility(View.VISIBLE);
                    tipText.setText("Subtotal");

                    if(pref.getCustomTipEnabled()){

                        tipValue1 = pref.getCustomTip1();
                        tipValue2 = pref.getCustomTip2();
                        tipValue3 = pref.getCustomTip3();
                        tip1.setText(String.format("%.2f", pref.getCustomTip1())+"%");
                        tip2.setText(String.format("%.2f", pref.getCustomTip2())+"%");
                        tip3.setText(String.format("%.2f", pref.getCustomTip3())+"%");
                        // These setChecked calls happen before the group's change listener is
                        // registered at the end of this method. Because of that, they neither
                        // recompute the tip nor trigger gotoNextPage.
                        RadioButton selectedTipButton = (RadioButton) tipGroup.getChildAt(0);
                        selectedTipButton.setChecked(true);
                    }
                    else{

                        tipValue1 = pref.getCustomTip1();
                        tipValue2 = pref.getCustomTip2();
                        tipValue3 = pref.getCustomTip3();
                        tip1.setText(String.format("%.2f", pref.getDefaultTip1())+"%");
                        tip2.setText(String.format("%.2f", pref.getDefaultTip1())+"%");
                        tip3.setText(String.format("%.2f", pref.getDefaultTip1())+"%");

                        if(AndroidUtils.isTablet(context) || pref.getSignWindow().equals("H")) {

                            RadioButton selectedTipButton = (RadioButton) tipGroup.getChildAt(0);
                            selectedTipButton.setChecked(true);
                        }
                        else{
                            // Phones in vertical mode check the fifth child (index 4) and open on
                            // the keypad layout instead of the pad.
                            RadioButton selectedTipButton = (RadioButton) tipGroup.getChildAt(4);
                            selectedTipButton.setChecked(true);
                            signLayout.setVisibility(View.GONE);
                            tipLayout.setVisibility(View.VISIBLE);
                        }
                        tip1.setVisibility(View.GONE);
                        tip2.setVisibility(View.GONE);
                        tip3.setVisibility(View.GONE);
                    }
                }
                else{

                    // Without tip on sign, the presets are always hidden. Tablets and horizontal
                    // phones hide the whole group, while vertical phones show it together with the
                    // keypad layout.
                    tip1.setVisibility(View.GONE);
                    tip2.setVisibility(View.GONE);
                    tip3.setVisibility(View.GONE);

                    if(pref.getCustomTipEnabled()){

                        if(AndroidUtils.isTablet(context)){

                            RadioButton selectedTipButton = (RadioButton) tipGroup.getChildAt(0);
                            selectedTipButton.setChecked(true);
                            tipGroup.setVisibility(View.GONE);
                        }
                        else {
                            if (pref.getSignWindow().equals("V")) {

                                RadioButton selectedTipButton = (RadioButton) tipGroup.getChildAt(4);
                                selectedTipButton.setChecked(true);
                                signLayout.setVisibility(View.GONE);
                                tipLayout.setVisibility(View.VISIBLE);
                                tipGroup.setVisibility(View.VISIBLE);
                            } else {

                                RadioButton selectedTipButton = (RadioButton) tipGroup.getChildAt(0);
                                selectedTipButton.setChecked(true);
                                tipGroup.setVisibility(View.GONE);
                            }
                        }
                    }
                    else{
                        if(AndroidUtils.isTablet(context)){

                            RadioButton selectedTipButton = (RadioButton) tipGroup.getChildAt(0);
                            selectedTipButton.setChecked(true);
                            tipGroup.setVisibility(View.GONE);
                        }
                        else {
                            if (pref.getSignWindow().equals("V")) {

                                RadioButton selectedTipButton = (RadioButton) tipGroup.getChildAt(4);
                                selectedTipButton.setChecked(true);
                                signLayout.setVisibility(View.GONE);
                                tipLayout.setVisibility(View.VISIBLE);
                                tipGroup.setVisibility(View.VISIBLE);
                            } else {

                                RadioButton selectedTipButton = (RadioButton) tipGroup.getChildAt(0);
                                selectedTipButton.setChecked(true);
                                tipGroup.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                // The label reflects the tip loaded from the stored payment.
                if(tipAmount > 0){
                    tipText.setText("Subtotal + Tip");
                }
                else{
                    tipText.setText("Total");
                }
            }
            else{
                tipText.setText("Total");
                tipGroup.setVisibility(View.GONE);
            }
        }
        else{
            tipText.setText("Total");
            tipGroup.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the pad's space in the layout while hiding it when
        // signing is off.
        if(!pref.getSignEnabled()){
            signaturePad.setVisibility(View.INVISIBLE);
            divider.setVisibility(View.INVISIBLE);
            instruction.setVisibility(View.INVISIBLE);
        }

        // Keeps signatureFlag in step with the pad: drawing sets it to 1 and clearing resets it to
        // 0.
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {

                signatureFlag = 1;
            }

            @Override
            public void onClear() {

                signatureFlag = 0;
            }
        });

        Log.d("TIP1", tipAmount+"");
        // The first total shown is subtotal plus the stored tip. For example, 40 + 0 shows $40.00.
        paymentTotal.setText("$"+AndroidUtils.formattedNumber(String.format(Locale.US, "%.2f", (payment.getSubtotal() + tipAmount))));
        tipGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                // On phones in vertical mode with tip on sign, any new choice returns to the
                // signature layout and resets the keypad display.
                if(!AndroidUtils.isTablet(context) && !AndroidUtils.getDeviceName().equals("PAX E500") &&
                        !AndroidUtils.getDeviceName().equals("PAX E800") && !pref.getSignWindow().equals("H")) {
                    if (pref.getTipOnSignEnabled()) {
                        signLayout.setVisibility(View.VISIBLE);
                        tipLayout.setVisibility(View.GONE);
                        textAmount.setText("$0.00");
                    }
                }
                // "No tip" keeps the user on this screen when tip on sign is on. Otherwise it
                // saves a zero tip and moves to the next screen at once.
                if(checkedId == R.id.notip) {
                    if (pref.getTipOnSignEnabled()) {
                        currentTipIndex = 0;
                        tipAmount = 0;
                        Log.d("TIP", "TIP");
                        paymentTotal.setText("$" + AndroidUtils.formattedNumber(String.format(Locale.US, "%.2f", (payment.getSubtotal() + tipAmount))));
                        tipText.setText("Subtotal");
                    }
                    else {
                        tipAmount = 0;
                        gotoNextPage();
                    }
                }
                else if (checkedId == R.id.tip1) {
                    currentTipIndex = 1;
                    // Presets are percentages of the subtotal. For example, a subtotal of 40 at 18
                    // gives a tip of 7.2 and a total of $47.20.
                    tipAmount = payment.getSubtotal() * tipValue1 / 100;
                    paymentTotal.setText("$"+AndroidUtils.formattedNumber(String.format(Locale.US, "%.2f", (payment.getSubtotal() + tipAmount))));
                    tipText.setText("Subtotal + Tip");
                }
                else if (checkedId == R.id.tip2) {
                    currentTipIndex = 2;
                    tipAmount = payment.getSubtotal() * tipValue2 / 100;
                    paymentTotal.setText("$"+AndroidUtils.formattedNumber(String.format(Locale.US, "%.2f", (payment.getSubtotal() + tipAmount))));
                    tipText.setText("Subtotal + Tip");
                }
                else if (checkedId == R.id.tip3) {
                    currentTipIndex = 3;
                    tipAmount = payment.getSubtotal() * tipValue3 / 100;
                    paymentTotal.setText("$"+AndroidUtils.formattedNumber(String.format(Locale.US, "%.2f", (payment.getSubtotal() + tipAmount))));
                    tipText.setText("Subtotal + Tip");
                }
                else if(checkedId == R.id.tipCustom) {
                    if(AndroidUtils.isTablet(context)) {
                        openCustomTipDialog();
                    }
                    else {
                        if(pref.getSignWindow().equals("H")){
                            openCustomTipDialog();
                        }
                        else {
                            amount = "";
                            amount_val = 0;
                            signLayout.setVisibility(View.GONE);
                            tipLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

    }

    private void openCustomTipDialog() {

        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.dialog_custom_tip, null);
        // The OK and Cancel buttons get null listeners here so that the handlers attached in
        // onShow can decide when the dialog closes.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(promptsView)
                .setCancelable(false)
                .setTitle("")
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.customTipValue);

        // Buttons are wired after show so the dialog stays open on invalid input
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // getButton returns the buttons only once the dialog is showing, which is why they
                // are wired inside the show listener.
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                Button button1 = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Cancel re-checks the previous option by its index. This fires the group
                        // listener again, which recomputes the tip for that option.
                        RadioButton selectedTipButton = (RadioButton) tipGroup.getChildAt(currentTipIndex);
                        selectedTipButton.setChecked(true);
                        dialog.dismiss();
                    }
                });
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(TextUtils.isEmpty(userInput.getText().toString())){
                            userInput.setError("Please enter tip value.");
                        }
                        else {

                            // The entered value is a dollar amount, not a percentage. It replaces
                            // tipAmount directly.
                            tipAmount = Float.parseFloat(userInput.getText().toString());
                            paymentTotal.setText("$" + AndroidUtils.formattedNumber(String.format(Locale.US, "%.2f", (payment.getSubtotal() + tipAmount))));
                            currentTipIndex = 5;
                            // A zero custom tip is accepted here and labelled "Total", unlike the
                            // keypad, which rejects zero.
                            if (tipAmount > 0) {
                                tipText.setText("Subtotal + Tip");
                            }
                            else {
                                tipText.setText("Total");
                            }
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    private void append(int i) {

        // The length limit counts the displayed text, including "$" and any separators added by
        // formattedNumber. Digits are ignored once the text reaches 15 characters.
        if (textAmount.getText().toString().length() < 15) {
            amount = amount + i;
            // New digits are appended as cents. For example, "125" followed by 0 becomes "1250",
            // which shows $12.50 and sets amount_val to 12.5.
            String dollarAmount = String.format(Locale.US, "%.2f", Double.parseDouble(amount) / 100);
            textAmount.setText("$"+AndroidUtils.formattedNumber(dollarAmount));
            amount_val = Double.parseDouble(String.format(Locale.US, "%.2f", Double
                    .parseDouble(amount) / 100));
        }
    }

    @Override
    public void onClick(View v) {
        // The buttons are matched by reference against the fields set in findViews.
        if(v == btn1){
            append(1);
        }
        else if(v == btn2){
            append(2);
        }
        else if(v == btn3){
            append(3);
        }
        else if(v == btn4){
            append(4);
        }
        else if(v == btn5){
            append(5);
        }
        else if(v == btn6){
            append(6);
        }
        else if(v == btn7){
            append(7);
        }
        else if(v == btn8){
            append(8);
        }
        else if(v == btn9){
            append(9);
        }
        else if(v == btn0){
            append(0);
        }
        else if(v == btnBack){
            backButtonPress();
        }
        else if(v == btnClearTip){
            clearButtonPress();
        }
    }

    public void setColors(){

        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse, so
        // the stored colour preferences must be valid colour strings.
        btnContinue.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        tipGroup.setTintColor(Color.parseColor(pref.getComponentColor()),Color.parseColor("#FFFFFF"));
        // The keypad is coloured only under the same condition that findViews uses to wire it.
        // Outside that condition btnClearTip is null.
        if(AndroidUtils.isTablet(context) || AndroidUtils.getDeviceName().equals("PAX E500") ||
                AndroidUtils.getDeviceName().equals("PAX E800") || pref.getSignWindow().equals("H")){

        }
        else {
            btnAddTip.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
            btn0.setTextColor(Color.parseColor(pref.getComponentColor()));
            btn1.setTextColor(Color.parseColor(pref.getComponentColor()));
            btn2.setTextColor(Color.parseColor(pref.getComponentColor()));
            btn3.setTextColor(Color.parseColor(pref.getComponentColor()));
            btn4.setTextColor(Color.parseColor(pref.getComponentColor()));
            btn5.setTextColor(Color.parseColor(pref.getComponentColor()));
            btn6.setTextColor(Color.parseColor(pref.getComponentColor()));
            btn7.setTextColor(Color.parseColor(pref.getComponentColor()));
            btn8.setTextColor(Color.parseColor(pref.getComponentColor()));
            btn9.setTextColor(Color.parseColor(pref.getComponentColor()));
            btnClearTip.setTextColor(Color.parseColor(pref.getComponentColor()));
            textAmount.setTextColor(Color.parseColor(pref.getComponentColor()));
        }
        // The top bar colour is applied even when the action bar was hidden in loadContent.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back arrow in the custom action bar behaves like the system back button.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
