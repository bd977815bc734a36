/*
 * Runs the screen shown after a payment: it decides which receipt options (print, email, text) to
 * offer and, on PAX devices, either prints a merchant copy straight away or tries the cash drawer.
 * findView picks the print path by manufacturer. On other devices a background thread probes the
 * Star printer stored at settings index 0 and shows the print button only if it reports online; on
 * PAX devices preferences decide. Printing loads the signature image with Glide and hands it, or
 * null when loading fails, to ReaderActivity.printController. Email and text receipts go through a
 * validating dialog and then sendReceipt posts them to the server. Back, the thanks button and a
 * successful send all end in goToMain, which clears the stored payment and restarts MainActivity
 * in a fresh task.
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
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.helpers.PrinterSettingManager;
import com.app.tca.models.Payment;
import com.app.tca.models.PrinterSettings;
import com.app.tca.services.DeviceService;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.pax.poslink.peripheries.POSLinkCashDrawer;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class ReceiptActivity extends AppCompatActivity {

    Context context = this;
    LinearLayout printContainer;

    /**
     * Static HUD handed to printController.print and used by sendReceipt; each print or send
     * replaces it with a new one.
     */
    public static KProgressHUD progressDialog;
    LinearLayout btnEmail, btnPhone;
    ImageView snapshot;
    private LinearLayout btnThanks;
    private MyPreference pref;
    /**
     * Read from preferences once in onCreate. sendReceipt takes its payment ID from this copy, so
     * it reflects the payment stored when the screen opened.
     */
    Payment payment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceService.context = this;

        //Lock in landscape for tablets only
        if (AndroidUtils.isTablet(context)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_receipt);
        // Sets DeviceService.currentActivity to empty while this screen is in front; no onResume
        // here sets it again.
        DeviceService.currentActivity = "";
        pref = new MyPreference(this);

        // Tablets hide the action bar entirely. Phones get the custom bar without an Up arrow, so
        // the screen is left through its buttons or Back.
        if (AndroidUtils.isTablet(context)) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().setCustomView(R.layout.actionbar_layout);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
            getSupportActionBar().setElevation(0);

            Toolbar parent = (Toolbar) getSupportActionBar().getCustomView().findViewById(R.id.toolbar);

            TextView headerTitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
            headerTitle.setText("       THANK YOU");
        }

        payment = pref.getPayment();

        findView();
        // Must run after findView, because setColors paints the views that findView looks up; in
        // the other order btnEmail would still be null.
        setColors();
    }

    public void findView() {
        btnThanks = (LinearLayout) findViewById(R.id.btnThanks);
        snapshot = (ImageView) findViewById(R.id.snapshot);
        btnPhone = (LinearLayout) findViewById(R.id.btn_phone);
        btnEmail = (LinearLayout) findViewById(R.id.btn_email);
        printContainer = (LinearLayout) findViewById(R.id.printContainer);

        if (!AndroidUtils.getDeviceManufacturer().equals("PAX")) {
            PrinterSettingManager printerSettingManager = new PrinterSettingManager(context);
            // Only the printer settings at index 0 are checked. If none are stored, the print
            // button is hidden at once without touching a port.
            final PrinterSettings printerSettings = printerSettingManager.getPrinterSettings(0);

            if (printerSettings != null) {
                // The port is opened off the main thread because getPort may wait up to its 10000
                // ms timeout. Visibility changes are posted back with runOnUiThread because views
                // may only be changed on the UI thread.
                Thread loadingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        StarIOPort port = null;
                        try {
                            port = StarIOPort.getPort(printerSettings.getPortName(), printerSettings.getPortSettings(), 10000, context);

                            StarPrinterStatus printerStatus = port.retreiveStatus();
                            if (!printerStatus.offline) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        printContainer.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        printContainer.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } catch (StarIOPortException e) {
                            // When the port cannot be opened or queried, the print button keeps
                            // whatever visibility it already had.
                            e.printStackTrace();
                        } finally {
                            try {
                                Log.d("PRINTER", "RELEASE");
                                // Runs in finally so the port is released both after a status read
                                // and after an exception.
                                StarIOPort.releasePort(port);
                            } catch (StarIOPortException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
                loadingThread.start();
            } else {
                printContainer.setVisibility(View.GONE);
            }
        } else {

            // With receipts enabled and a model other than "A60", the merchant copy prints
            // immediately. Otherwise openDrawer runs instead, so the drawer is only tried when no
            // merchant copy was auto-printed.
            if (pref.getReceiptEnabled() && !AndroidUtils.getDeviceModel().equals("A60")) {
                progressDialog = AndroidUtils.showLoadingDialog(context, "Printing Merchant Receipt...");
                try {

                    // The URL is TcaAPI.signatureBaseUrl plus printController.signaturepath,
                    // decoded to a 300x200 bitmap. Both callbacks print, so the receipt goes out
                    // with the signature or without it. The catch covers exceptions thrown while
                    // the request is set up.
                    Glide.with(context)
                            .load(TcaAPI.signatureBaseUrl + ReaderActivity.printController.signaturepath)
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>(300, 200) {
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
                } catch (Exception e) {
                    e.printStackTrace();
                    ReaderActivity.printController.print(context, snapshot, progressDialog, "MERCHANT COPY", "", null);
                }

            } else {
                openDrawer();
            }

            // On PAX devices the customer print button depends only on this preference, not on a
            // printer status check.
            if (pref.getPrintReceiptEnabled()) {
                printContainer.setVisibility(View.VISIBLE);
            } else {
                printContainer.setVisibility(View.GONE);
            }
        }

        if (pref.getEmailReceiptEnabled()) {
            btnEmail.setVisibility(View.VISIBLE);
        } else {
            btnEmail.setVisibility(View.GONE);
        }

        if (pref.getTextReceiptEnabled()) {
            btnPhone.setVisibility(View.VISIBLE);
        } else {
            btnPhone.setVisibility(View.GONE);
        }

        btnThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToMain();
            }
        });

        // Same flow as the merchant copy, but labelled "CUSTOMER COPY". Each tap prints another
        // copy and replaces progressDialog.
        printContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog = AndroidUtils.showLoadingDialog(context, "Printing Receipt...");

                try {
                    Glide.with(context)
                            .load(TcaAPI.signatureBaseUrl + ReaderActivity.printController.signaturepath)
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>(300, 200) {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                                    Log.d("SIGNATURE", "FOUND IMAGE");
                                    ReaderActivity.printController.print(context, snapshot, progressDialog, "CUSTOMER COPY", "", resource);
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {

                                    Log.d("SIGNATURE", "NOT FOUND IMAGE");
                                    ReaderActivity.printController.print(context, snapshot, progressDialog, "CUSTOMER COPY", "", null);
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                    ReaderActivity.printController.print(context, snapshot, progressDialog, "CUSTOMER COPY", "", null);
                }

            }
        });

        btnPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTextDialog();
            }
        });

        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEmailDialog();
            }
        });
    }

    public void openDrawer() {
        // Opens the drawer only for device names "PAX E500" or "PAX E800" together with payment
        // type "K", "G" or "Q". For example, E800 with "G" opens it, while E500 with any other
        // type does nothing. The open call runs on a new thread.
        if ((AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800"))
                && (pref.getPayment().getPaymentType().equals("K") || pref.getPayment().getPaymentType().equals("G") || pref.getPayment().getPaymentType().equals("Q"))) {
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    POSLinkCashDrawer.getInstance(context).open();
                }
            };

            new Thread(runnable).start();//start new thread
        }
    }

    Handler handler;
    Runnable runnable;

    private void goToMain() {
        // Storing a fresh empty Payment replaces the finished one in preferences before leaving,
        // so later screens do not see it.
        Payment payment = new Payment();
        pref.setPayment(payment);
        Intent i = new Intent(context, MainActivity.class);
        i.putExtra("from", "R");
        // NEW_TASK with CLEAR_TASK removes the existing activities so MainActivity starts as the
        // only one. It receives "from" = "R" and "PIN" = false, and finish closes this screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        i.putExtra("PIN", false);
        startActivity(i);
        finish();
    }

    /**
     * Posts credentials, the device time zone ID, the receipt type ("S" text, "E" email), the
     * merchant ID, the destination and the payment ID to TcaAPI.sendreceipt through NetworkUtils.
     */
    private void sendReceipt(String sendto, String type) {
        Log.d("RECEIPT", "TRUE");
        progressDialog = AndroidUtils.showLoadingDialog(context, "Sending Receipt...");

        HashMap<String, String> formData = new HashMap<>();

        formData.put("user_id", pref.getUserId());
        formData.put("user_token", pref.getUserToken());

        TimeZone tz = TimeZone.getDefault();
        formData.put("timezone", tz.getID());
        formData.put("receipt_type", type);

        formData.put("merchant_id", pref.getMerchantID());

        if (type.equals("S")) {
            // Text receipts get "+1" prefixed; after the ten-digit check, 5551234567 is sent as
            // +15551234567. Email addresses are sent as typed.
            formData.put("send_to", "+1" + sendto);
        } else {
            formData.put("send_to", sendto);
        }

        formData.put("payment_id", payment.getPaymentID());

        NetworkUtils.sendVolleyPostRequest(TcaAPI.sendreceipt, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                Log.d("RESULT", result);

                // The HUD is dismissed before parsing so it closes whatever the response holds.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {

                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");

                    // Status "1" shows a success dialog whose OK goes to goToMain. Status "0"
                    // shows the server's message and first, if auth is "F", opens LoginActivity
                    // with session "1" and finishes this screen. Any other status does nothing. A
                    // missing key or malformed JSON lands in the catch and shows a toast.
                    if (status.equals("1")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Receipt");
                        builder.setMessage("Receipt sent successfully.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                goToMain();
                            }
                        });
                        builder.show();
                    } else if (status.equals("0")) {
                        if (jsonObject.has("auth")) {
                            if (jsonObject.getString("auth").equals("F")) {
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("session", "1");
                                startActivity(intent);
                                finish();
                            }
                        }
                        AndroidUtils.showAlertDialog(context, jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                }
            }

            @Override
            public void onError(String message) {

                // The error text is toasted only inside this check, that is, when the HUD was
                // still showing.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    AndroidUtils.showToast(context, message);
                }
            }
        }, ReceiptActivity.this, formData);
    }

    @Override
    public void onBackPressed() {
        // Back never returns to the payment screens; it always resets and restarts MainActivity.
        goToMain();
    }

    private void openTextDialog() {
        LayoutInflater factory = LayoutInflater.from(context);

        final View textEntryView = factory.inflate(R.layout.dialog_text_receipt, null);

        // The buttons start with null listeners and are replaced in onShow, so OK no longer closes
        // the dialog by itself and invalid input keeps it open with an error. setCancelable(false)
        // leaves Cancel as the only way out.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(textEntryView).setTitle("").setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).create();

        final EditText userInput = (EditText) textEntryView.findViewById(R.id.phoneNumber);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                // The dialog's buttons exist only once it has been shown, which is why they are
                // fetched in OnShowListener.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button b1 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                b1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();
                    }
                });

                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Requires exactly ten digits and nothing else: "5551234567" passes, while
                        // "555-123-4567" or an eleven-digit number shows the error.
                        if (!userInput.getText().toString().matches("^[0-9]{10}$")) {
                            userInput.setError("Please enter valid phone number.");
                        } else {
                            sendReceipt(userInput.getText().toString(), "S");
                        }
                    }
                });

            }
        });

        dialog.show();
    }

    private void openEmailDialog() {
        LayoutInflater factory = LayoutInflater.from(context);

        final View textEntryView = factory.inflate(R.layout.dialog_email_receipt, null);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(textEntryView).setTitle("").setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).create();

        final EditText userInput = (EditText) textEntryView.findViewById(R.id.emailAddress);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button b1 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                b1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();
                    }
                });

                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Validity is decided by AndroidUtils.isValidEmail; a valid address is
                        // sent unchanged with type "E".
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
     * Uses views looked up in findView, so it must run after it; each stored colour string must be
     * parsable by Color.parseColor.
     */
    public void setColors() {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        btnEmail.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnPhone.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        printContainer.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
    }
}
