/*
 * Collects a customer signature for the payment stored in preferences, then sends the user to the
 * next screen. onCreate may force landscape before building the UI with loadContent, and a
 * configuration change rebuilds it. The continue button or Enter key runs buttonContinue, which
 * either goes straight to gotoNextPage or, on PAX E500/E800 devices, chains loadThread then
 * getSignature to capture a signature on the terminal and draw it on the pad. gotoNextPage either
 * routes on directly when there is no signature or uploads it with saveSignature, whose success
 * callback routes the same way. These steps share signatureFlag, payment, progressDialog, handler,
 * runnable and mResponse.
 */
package com.app.tca.activities;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.models.Payment;
import com.app.tca.services.DeviceService;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.POSLinkAndroid;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.peripheries.POSLinkCashDrawer;
import com.pax.poslink.poslink.POSLinkCreator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class PostSignatureActivity extends AppCompatActivity {

    /**
     * Preference wrapper; it is created in onCreate and again in loadContent, so it is never null
     * once loadContent has run.
     */
    MyPreference pref;
    /**
     * Kept so anonymous listeners and callbacks can pass the activity where a plain this would
     * mean the inner class.
     */
    Context context = this;

    private EditText paymentAmountEditText;
    private SignaturePad signaturePad;
    private View divider;
    private TextView instruction;
    private Button btnClear;
    private Button btnContinue;
    private RelativeLayout signLayout;

    /**
     * 0 means the pad holds no signature and 1 means it does. The pad listener, the clear button
     * and getSignature set it; buttonContinue, toVerify and gotoNextPage read it.
     */
    private int signatureFlag = 0;
    /**
     * Loaded from preferences in loadContent and read by the threshold checks in buttonContinue
     * and toVerify.
     */
    Payment payment;

    /**
     * Public view handed to the print controller along with the receipt data.
     */
    public ImageView snapshot;

    /**
     * One dialog reference shared by every loading step; each step overwrites it, and dismissal
     * first checks isShowing.
     */
    KProgressHUD progressDialog;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflates the layout and rebinds all views and listeners, because setContentView
        // replaces every view found earlier.
        loadContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        pref = new MyPreference(this);




        // Tablets always sign in landscape, and phones do so only when the sign window preference
        // is "H". If the device is not yet in landscape, landscape is only requested here. The
        // content then loads when the rotated configuration arrives, either through
        // onConfigurationChanged or through a new onCreate already in landscape.
        if(AndroidUtils.isTablet(context)){
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                loadContent();
            } else {
                setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
            }
        }else{
            if(pref.getSignWindow().equals("H")){
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    loadContent();
                } else {
                    setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
                }
            }else{
                loadContent();
            }
        }


    }

    public void loadContent(){

        // Publishes this activity in the static DeviceService fields and clears currentActivity
        // before the layout is built.
        DeviceService.context = this;
        setContentView(R.layout.activity_post_signature);

        pref = new MyPreference(this);

        DeviceService.currentActivity = "";



        // In landscape sign mode the action bar is hidden. Otherwise a custom bar is shown whose
        // title reads TIPS when tip-on-sign is enabled and SIGNATURE when it is not.
        if(AndroidUtils.isTablet(context)){

            getSupportActionBar().hide();

        }else{
            if(pref.getSignWindow().equals("H")){
                getSupportActionBar().hide();
            }else{

                getSupportActionBar().setCustomView(R.layout.actionbar_layout);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
                getSupportActionBar().setElevation(0F);

                Toolbar parent =(Toolbar) getSupportActionBar().getCustomView().findViewById(R.id.toolbar);

                TextView actionBarLogo = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);

                if(pref.getTipOnSignEnabled()){
                    actionBarLogo.setText("         TIPS");
                }else{
                    actionBarLogo.setText("      SIGNATURE");
                }


            }
        }


        // Must be loaded before any button can run buttonContinue or toVerify, which both
        // dereference it.
        payment = pref.getPayment();


        // findViews has to run before setColors and the listeners below, since they use the fields
        // it assigns.
        findViews();
        setColors();

        paymentAmountEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only on ACTION_DOWN makes each key press act once rather than once on
                // down and again on up. Returning false lets the EditText still handle the key
                // itself.
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    int c = event.getUnicodeChar();
                    Log.d("CODE", keyCode + " 4 "+ KeyEvent.KEYCODE_DEL +" "+ event.getKeyCode());

                    // Delete calls backButtonPress and Enter behaves like the continue button, so
                    // a hardware keypad can drive the screen.
                    if(keyCode == KeyEvent.KEYCODE_DEL){
                        backButtonPress();
                    }else if(keyCode == KeyEvent.KEYCODE_ENTER){
                        buttonContinue();
                    }
                }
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
                // Resets the flag here as well as in the pad's onClear listener, so a cleared pad
                // always counts as unsigned.
                signaturePad.clear();
                signatureFlag = 0;
            }
        });

        // Focus is kept on this field so hardware key events reach the listener above; onResume
        // requests it again after returning to the screen.
        if(paymentAmountEditText != null){
            paymentAmountEditText.requestFocus();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if(paymentAmountEditText != null){
            paymentAmountEditText.requestFocus();
        }
    }


    @Override
    public void onBackPressed() {
        //preventing from default action
    }





    public void backButtonPress(){

    }


    /**
     * Shared by loadThread, getSignature and openDrawer, and each overwrites them. The Handler is
     * built on the calling UI thread, so results posted to it run back on that thread. mResponse
     * is written on a worker thread and then read in the posted runnable.
     */
    Handler handler;
    Runnable runnable;
    ManageResponse mResponse;


    /**
     * First terminal step: on a new thread, connects over USB with a 60000 timeout and sends
     * manage request type 10 with the CREDIT EDC type and a request timeout of "200". Signature
     * files are saved under the app's folder in external storage. The blocking ProcessTrans call
     * is why it runs off the UI thread.
     */
    public void loadThread(){

        handler = new Handler();
        runnable = new Runnable() {
            public void run()
            {

                CommSetting commSetting = new CommSetting();
                commSetting.setType("USB");
                commSetting.setTimeOut("60000");
                commSetting.setEnableProxy(true);

                POSLinkAndroid.init(getApplicationContext(), commSetting);
                PosLink poslink = POSLinkCreator.createPoslink(getApplicationContext());

                ProcessTransResult ptresult = new ProcessTransResult();
                final ManageRequest manageRequest = new ManageRequest();
                mResponse = new ManageResponse();
                poslink.SetCommSetting(commSetting);
                manageRequest.TransType = 10;
                manageRequest.EDCType = manageRequest.ParseEDCType("CREDIT");
                manageRequest.TimeOut = "200";
                manageRequest.SigSavePath = new File(Environment.getExternalStorageDirectory() +"/Android/data/" + context.getPackageName() + "/Files").getPath();


                poslink.ManageRequest = manageRequest;
                final ProcessTransResult result = poslink.ProcessTrans();
                System.out.println("Process Result: " + result.Code + " - " + result.Msg);
                // Replaces the empty response created above with the one filled in by
                // ProcessTrans.
                mResponse = poslink.ManageResponse;
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // Handled on the handler's thread. OK shows a new dialog and starts getSignature,
                // TIMEOUT goes to abortedTransaction, and any other result goes to
                // failedTransaction.
                handler.post(new Runnable() {
                    public void run() {

                        if (mResponse.ResultTxt.equals("OK")) {

                            progressDialog = AndroidUtils.showLoadingDialog(context, "Saving Signature...");

                            getSignature();

                        }else if (mResponse.ResultTxt.equals("TIMEOUT")) {
                            abortedTransaction(mResponse);
                        }else {
                            failedTransaction(mResponse);

                        }

                    }
                });
            }
        };


        new Thread(runnable).start();


    }

    /**
     * Second terminal step, reached only after loadThread succeeds. It sends manage request type 5
     * with the same save path, and on OK converts the returned signature file to a bitmap. That
     * bitmap is drawn on the pad and the flag is set to 1, so gotoNextPage takes its upload
     * branch. If conversion throws IOException, only the stack trace is printed and the screen
     * stays put, with the dialog already dismissed.
     */
    public void getSignature(){
        handler = new Handler();
        runnable = new Runnable() {
            public void run()
            {

                CommSetting commSetting = new CommSetting();
                commSetting.setType("USB");
                commSetting.setTimeOut("60000");
                commSetting.setEnableProxy(true);

                POSLinkAndroid.init(getApplicationContext(), commSetting);
                PosLink poslink = POSLinkCreator.createPoslink(getApplicationContext());

                ProcessTransResult ptresult = new ProcessTransResult();
                final ManageRequest manageRequest = new ManageRequest();
                mResponse = new ManageResponse();
                poslink.SetCommSetting(commSetting);
                manageRequest.TransType = 5;
                manageRequest.SigSavePath = new File(Environment.getExternalStorageDirectory() +"/Android/data/" + context.getPackageName() + "/Files").getPath();

                poslink.ManageRequest = manageRequest;
                final ProcessTransResult result = poslink.ProcessTrans();
                System.out.println("Process Result: " + result.Code + " - " + result.Msg);
                mResponse = poslink.ManageResponse;

                Log.d("RESPONSE", mResponse.toString() +" "+ mResponse.SigFileName +" "+ mResponse.ResultTxt);

                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }


                handler.post(new Runnable() {
                    public void run() {
                        if (mResponse.ResultTxt.equals("OK")) {

                            try {
                                Bitmap bm = AndroidUtils.ConvertSigToPic(mResponse.SigFileName, "bmp", mResponse.SigFileName);

                                signaturePad.setSignatureBitmap(bm);

                                signatureFlag =1;
                                gotoNextPage();

                            }catch(IOException ex) {
                                ex.printStackTrace();
                            }

                            Log.d("SIGNATURE", "SUPER");

                        }else if (mResponse.ResultTxt.equals("TIMEOUT")) {
                            abortedTransaction(mResponse);
                        }else {
                            failedTransaction(mResponse);

                        }
                    }
                });
            }
        };


        new Thread(runnable).start();
    }


    /**
     * Shows the terminal's result text so the cashier can retry; failedTransaction shows the same
     * message for non-timeout results.
     */
    public void abortedTransaction(ManageResponse mResponse){
        AndroidUtils.showAlertDialog(context, "Please try again !! Error: " + mResponse.ResultTxt);
    }

    public void failedTransaction(ManageResponse mResponse){
        AndroidUtils.showAlertDialog(context, "Please try again !! Error: " + mResponse.ResultTxt);
    }



    /**
     * Decides whether to capture a signature on the terminal. Phones, signing disabled, tip adjust
     * enabled or a zero tip go straight to gotoNextPage. Otherwise, with the threshold enabled,
     * subtotal 40 plus tip 5 against a threshold of 50 gives 45 < 50 and skips signing. Against a
     * threshold of 30, an unsigned PAX E500/E800 starts loadThread, while other devices fall
     * through to gotoNextPage. There toVerify asks for a signature on the pad.
     */
    public void buttonContinue(){

        if(AndroidUtils.isTablet(context)){
            if(pref.getSignEnabled()){
                if(pref.getTipAdjustEnabled() || payment.getTip() == 0){
                    gotoNextPage();
                }else{


                    if(pref.getSignatureThresholdEnabled()){
                        if(payment.getSubtotal() + payment.getTip() >= pref.getSignatureThreshold()){

                            if(signatureFlag == 0){

                                if(AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800")){
                                    progressDialog = AndroidUtils.showLoadingDialog(context, "Waiting for Signature...");
                                    loadThread();
                                }else{
                                    gotoNextPage();
                                }


                            }else{
                                gotoNextPage();
                            }


                        }else{
                            gotoNextPage();
                        }
                    }else{

                        if(signatureFlag == 0){

                            if(AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800")){
                                progressDialog = AndroidUtils.showLoadingDialog(context, "Waiting for Signature...");
                                loadThread();
                            }else{
                                gotoNextPage();
                            }

                        }else{
                            gotoNextPage();
                        }

                    }




                }
            }else{
                gotoNextPage();
            }
        }else{
            gotoNextPage();
        }


    }


    /**
     * Nothing happens unless toVerify passes. Without a signature the payment is marked unsigned
     * and one of three routes follows from the receipt preferences. With a signature, the
     * transparent pad bitmap is base64-encoded and uploaded, and routing waits for the upload
     * result.
     */
    public void gotoNextPage(){
        if(toVerify()){
            if(signatureFlag == 0){
                payment.setSignatureFlag(false);

                // No receipts at all: opens the drawer, replaces the stored payment with an empty
                // one for the next sale, and restarts MainActivity. Clearing the task means the
                // signature screen cannot be returned to.
                if(!pref.getReceiptEnabled() && !pref.getCustomerReceiptEnabled()){
                    openDrawer();

                    Payment tmpPayment = new Payment();
                    pref.setPayment(tmpPayment);
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("PIN", false);
                    startActivity(intent);
                    finish();
                }else if(pref.getReceiptEnabled() && !pref.getCustomerReceiptEnabled()){
                    if (AndroidUtils.getDeviceManufacturer().equals("PAX")) {
                        try {
                            // Glide loads the image asynchronously into a 300x200 target, so the
                            // navigation below runs before printing. Printing still happens on
                            // success with the bitmap, on load failure without it, or without it
                            // if building the request throws.
                            Glide.with(context).load(TcaAPI.signatureBaseUrl+ReaderActivity.printController.signaturepath).asBitmap().into(new SimpleTarget<Bitmap>(300, 200) {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    Log.d("SIGNATURE", "FOUND IMAGE");
                                    ReaderActivity.printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", resource);
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    Log.d("SIGNATURE", "NOT FOUND IMAGE");
                                    ReaderActivity.printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", null);
                                }
                            });
                        }catch(Exception e){
                            e.printStackTrace();

                            ReaderActivity.printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", null);
                        }

                    }

                    Payment tmpPayment = new Payment();
                    pref.setPayment(tmpPayment);
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("PIN", false);
                    startActivity(intent);
                    finish();
                }else{

                    Intent intent = new Intent(context, ReceiptActivity.class);
                    context.startActivity(intent);
                    finish();
                }

            }else{
                payment.setSignatureFlag(true);
                saveSignature(AndroidUtils.base64convert(signaturePad.getTransparentSignatureBitmap()));
            }
        }
    }

    /**
     * Opens the cash drawer only on PAX E500/E800 devices and only for payment types K, G and Q.
     * The open call runs on its own thread so it does not block the UI.
     */
    public void openDrawer(){

        if(AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800")) {

            if (pref.getPayment().getPaymentType().equals("K") || (pref.getPayment().getPaymentType().equals("G")) || (pref.getPayment().getPaymentType().equals("Q"))) {

                handler = new Handler();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        POSLinkCashDrawer poslinkCashDrawer = POSLinkCashDrawer.getInstance(context);
                        poslinkCashDrawer.open();

                    }
                };
                new Thread(runnable).start();
            }
        }


    }

    /**
     * Posts payment_id, user_id, signature_file and user_token to the upload endpoint, sending an
     * empty signature_file when the encoded signature is null. Status "1" continues with the same
     * three routes as gotoNextPage, and status "0" shows the server's message. Any other status
     * only dismisses the dialog and stays on this screen.
     */
    public void saveSignature(final String signature){

        progressDialog = AndroidUtils.showLoadingDialog(context, "Processing Signature...");
        // This local copy, read fresh from preferences, shadows the field for the rest of the
        // method.
        Payment payment = pref.getPayment();

        HashMap<String, String> keyValuePairs = new HashMap<String, String>();
        Log.d("SIGNATURE", ""+ signature);

        keyValuePairs.put("payment_id",payment.getPaymentID());
        keyValuePairs.put("user_id",pref.getUserId());

        if(signature != null){
            keyValuePairs.put("signature_file",signature);
        }else{
            keyValuePairs.put("signature_file","");
        }

        keyValuePairs.put("user_token",pref.getUserToken());

        NetworkUtils.sendVolleyPostRequest(TcaAPI.uploadsignature, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String res) {
                Log.d("RESULT", res);
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(res);

                    String status = json.getString("status");


                    if(status.equals("1")){


                        if (AndroidUtils.getDeviceManufacturer().equals("PAX")) {

                            // Stored so the Glide load below, and later printing, can fetch the
                            // image at signatureBaseUrl plus this path.
                            ReaderActivity.printController.signaturepath = json.getString("signature");
                        }



                        if(!pref.getReceiptEnabled() && !pref.getCustomerReceiptEnabled()){
                            openDrawer();

                            Payment tmpPayment = new Payment();
                            pref.setPayment(tmpPayment);
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("PIN", false);
                            startActivity(intent);
                            finish();
                        }else if(pref.getReceiptEnabled() && !pref.getCustomerReceiptEnabled()){

                            if (AndroidUtils.getDeviceManufacturer().equals("PAX")) {
                                try {
                                    Glide.with(context).load(TcaAPI.signatureBaseUrl+ReaderActivity.printController.signaturepath).asBitmap().into(new SimpleTarget<Bitmap>(300, 200) {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            Log.d("SIGNATURE", "FOUND IMAGE");
                                            ReaderActivity.printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", resource);
                                        }

                                        @Override
                                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                            Log.d("SIGNATURE", "NOT FOUND IMAGE");
                                            ReaderActivity.printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", null);
                                        }
                                    });
                                }catch(Exception e){
                                    e.printStackTrace();

                                    ReaderActivity.printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", null);
                                }

                            }

                            Payment tmpPayment = new Payment();
                            pref.setPayment(tmpPayment);
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("PIN", false);
                            startActivity(intent);
                            finish();
                        }else{

                            Intent intent = new Intent(context, ReceiptActivity.class);
                            context.startActivity(intent);
                            finish();
                        }
                    } else if (status.equals("0")) {
                        AndroidUtils.showAlertDialog(context, json.getString("message"));
                    }

                } catch (Exception e){
                    e.printStackTrace();
                    AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                }
            }

            @Override
            public void onError(String error) {
                // The error toast appears only if the dialog was still showing when the error
                // arrived.
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                    AndroidUtils.showToast(context,error);
                }
            }
        }, context, keyValuePairs);

    }




    /**
     * Returns false, after asking the user to sign, only when tip adjust is off, signing is on,
     * the pad is unsigned, and the threshold is either off or reached. For example, with a
     * threshold of 25, subtotal 20 plus tip 3 gives 23 < 25 and returns true even without a
     * signature.
     */
    private boolean toVerify()
    {
        if (!pref.getTipAdjustEnabled() && pref.getSignEnabled()){
            if(pref.getSignatureThresholdEnabled()){
                if(payment.getSubtotal() + payment.getTip() >= pref.getSignatureThreshold()){
                    if (signatureFlag == 0) {
                        AndroidUtils.showAlertDialog(context, "Please sign here.");
                        return false;
                    }else{
                        return true;

                    }
                }else{
                    return true;
                }
            }else{
                if (signatureFlag == 0) {
                    AndroidUtils.showAlertDialog(context, "Please sign here.");
                    return false;
                }
            }
        }

        return true;
    }

    /*    Inisialisasi komponen editext,button, label, dll    */
    private void findViews()
    {

        paymentAmountEditText = (EditText)findViewById(R.id.paymentAmountEditText);
        snapshot = findViewById(R.id.snapshot);
        signaturePad = (SignaturePad)findViewById(R.id.signature_pad);
        divider = findViewById(R.id.divider);
        instruction = (TextView)findViewById(R.id.instruction);
        btnClear = (Button)findViewById(R.id.btn_clear);
        btnContinue = (Button)findViewById(R.id.btn_continue);
        signLayout = findViewById(R.id.signLayout);


        // Keeps signatureFlag in step with the pad: a finished stroke sets 1 and clearing sets 0,
        // while starting a stroke changes nothing.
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
    }

    public void setColors(){
        // Both colors come from preference strings, and Color.parseColor throws
        // IllegalArgumentException for any string it cannot parse. The action bar background is
        // set even when the bar is hidden.
        btnContinue.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Routes the home item to the empty onBackPressed, so neither the home item nor the back
        // key leaves this screen.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
