/*
 * Runs the sign-in screen for staff users. It fixes the screen orientation by device class, shows
 * a form tinted with the reseller's branding, asks for runtime permissions and, on one device
 * model, for the overlay permission that lets SecondaryScreenService start. On a successful login
 * it copies the server's user, merchant, tip, checkout, receipt, tax and gateway settings into
 * MyPreference, then opens the PIN setup, PIN entry or main screen and finishes itself. It also
 * writes static fields on DeviceService and SecondaryScreenService, so those objects see this
 * activity's context and the customer-facing text.
 */
package com.app.tca.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.services.DeviceService;
import com.app.tca.services.SecondaryScreenService;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.bugsnag.android.Bugsnag;
import com.bumptech.glide.Glide;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Keeps a reference to the activity so the anonymous listeners and callbacks below can use it,
     * because inside them `this` means the listener.
     */
    Context context = this;

    /**
     * Set in verifyLogin just before the request is sent, and read by both network callbacks to
     * close the spinner.
     */
    KProgressHUD dialog;
    
    private ImageView resellerLogo;
    private TextView resellerInfo;
    private EditText userUsername, userPassword;
    private Button btnLogin, btnForgot, btnCrash;

    /**
     * Created in loadContent before findViews runs, because findViews reads the reseller colour,
     * name and image from it. The login callback also writes every account setting through it.
     */
    MyPreference pref;

    /**
     * Passed with each overlay-settings intent and matched in onActivityResult, so the return from
     * that settings screen can be told apart from other results.
     */
    public final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        loadContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets must be in landscape and other devices in portrait. If the current orientation
        // is wrong, the code only requests the right one and skips loadContent. The content then
        // loads after the change, either in a new onCreate that passes this check or through
        // onConfigurationChanged.
        if (AndroidUtils.isTabletLogin(this)) {
            if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) {
                loadContent();
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT) {
                loadContent();
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    public void loadContent() {
        // Points the static DeviceService fields at this activity and blanks the current-activity
        // marker. This is redone on every reload so the service never holds a previous instance.
        DeviceService.context = this;
        DeviceService.currentActivity = "";

        // Must come before findViews, or the findViewById lookups would return null.
        setContentView(R.layout.activity_login);

        pref = new MyPreference(this);

        findViews();
        // Runs on every loadContent, so a rotation or configuration change asks again for any
        // permission that is still missing.
        checkPermission();

        // Resets the customer-facing screen to a plain "WELCOME" on the one model that has it.
        // This happens only while the service is running and its merchantName view exists.
        if (AndroidUtils.getDeviceName().equals("PAX E800") && AndroidUtils.isMyServiceRunning(context, SecondaryScreenService.class) &&
                SecondaryScreenService.merchantName != null) {
            SecondaryScreenService.merchantName.setText("");
            SecondaryScreenService.merchantWelcome.setText("WELCOME");
        }
    }

    private void findViews() {
        resellerLogo = findViewById(R.id.reseller_logo);
        resellerInfo = findViewById(R.id.reseller_info);
        userUsername = findViewById(R.id.user_username);
        userPassword = findViewById(R.id.user_password);
        btnLogin = findViewById(R.id.btn_login);
        btnForgot = findViewById(R.id.btn_forgot);
        btnCrash = findViewById(R.id.btn_crash);

        // Color.parseColor accepts only strings such as "#RRGGBB" or "#AARRGGBB". Any other stored
        // value makes it throw, so building the screen depends on a well-formed reseller colour.
        // The same colour is used for all three buttons.
        btnLogin.setBackgroundColor(Color.parseColor(pref.getResellerPrimaryColor()));
        btnForgot.setBackgroundColor(Color.parseColor(pref.getResellerPrimaryColor()));
        btnCrash.setBackgroundColor(Color.parseColor(pref.getResellerPrimaryColor()));

        // The branding comes from values stored in preferences before this screen opens, so it
        // works without a network call.
        resellerInfo.setText("Log in with your " + pref.getResellerName() + " Account");
        // The logo URL is the shared reseller image base plus the stored file name, and Glide
        // loads it into the header image.
        Glide.with(this)
                .load(TcaAPI.resellerImageBaseUrl + pref.getResellerImage())
                .into(resellerLogo);

        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyLogin();
            }
        });
    }

    /**
     * Checks the username first and the password second. Only the first empty field gets the error
     * and the focus, so an empty username hides a missing password until it is fixed. A value made
     * only of spaces is not empty and passes.
     */
    private boolean toVerify() {
        boolean flag = false;

        if (userUsername.getText().toString().isEmpty()) {
            userUsername.setError("Valid username is required.");
            userUsername.requestFocus();
        } else if (userPassword.getText().toString().isEmpty()) {
            userPassword.setError("Password is required.");
            userPassword.requestFocus();
        } else {
            flag = true;
        }

        return flag;
    }

    private void verifyLogin() {
        if (toVerify()) {
            // Shown before the request starts and dismissed in both callbacks. Because the field
            // is set before the request, the callbacks never read a dialog from an earlier
            // attempt.
            dialog = AndroidUtils.showLoadingDialog(this, "Logging in...");

            //Login request parameters...
            HashMap<String, String> data = new HashMap<>();
            // Sent as form parameters under these exact keys, with the raw text and no trimming.
            data.put("user_username", userUsername.getText().toString());
            data.put("user_password", userPassword.getText().toString());

            // The Volley helper receives the login URL, this callback, the activity and the
            // parameter map. Both callbacks run later, after the request finishes.
            NetworkUtils.sendVolleyPostRequest(TcaAPI.login, new NetworkUtils.VolleyCallbackString() {
                @Override
                public void onSuccess(String result) {
                    // Closed before parsing, so the spinner also goes away when parsing fails and
                    // the catch block shows its toast.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    try {
                        JSONObject json = new JSONObject(result);
                        // The status is read as a string: "1" means success and "0" means bad
                        // credentials. Any other value only closes the dialog, with no message and
                        // no navigation.
                        String status = json.getString("status");

                        if (status.equals("1")) {
                            // Read as a string and parsed again. Android's getString turns a
                            // nested object into its JSON text, so this works whether the server
                            // sends user_data as an object or as encoded JSON.
                            String userData = json.getString("user_data");
                            // This local name hides the outer request map `data` for the rest of
                            // the success branch. Every `data` below means the server's user
                            // object.
                            JSONObject data = new JSONObject(userData);

                            //Saving user info to preferences...
                            pref.setUserUsername(userUsername.getText().toString());
                            // getString throws JSONException when a key is missing. The catch
                            // block then shows a toast, and the settings already written in this
                            // branch stay written.
                            pref.setUserName(data.getString("user_name"));
                            pref.setUserType(data.getString("user_type"));

                            // Each flag is on only for the exact string "Y". "N", "y", "null" or
                            // an empty value all turn it off.
                            if (data.getString("user_tax_enabled").equals("Y")) {
                                pref.setTaxEnabled(true);
                            } else {
                                pref.setTaxEnabled(false);
                            }

                            if (data.getString("user_tablet_portrait_enabled").equals("Y")) {
                                pref.setUserPortraitEnabled(true);
                            } else {
                                pref.setUserPortraitEnabled(false);
                            }

                            // Custom-tip and tip-on-sign are read only when tips are on. When tips
                            // are off, all three are forced off, so a sub-flag can never be on
                            // while tips are disabled.
                            if (data.getString("user_tip_enabled").equals("Y")) {
                                pref.setTipEnabled(true);

                                if (data.getString("user_custom_tip_enabled").equals("Y")) {
                                    pref.setCustomTipEnabled(true);
                                } else {
                                    pref.setCustomTipEnabled(false);
                                }

                                if (data.getString("user_tip_on_sign_enabled").equals("Y")) {
                                    pref.setTipOnSignEnabled(true);
                                } else {
                                    pref.setTipOnSignEnabled(false);
                                }
                            } else {
                                pref.setTipEnabled(false);
                                pref.setCustomTipEnabled(false);
                                pref.setTipOnSignEnabled(false);
                            }

                            if (data.getString("user_tip_adjustment_enabled").equals("Y")) {
                                pref.setTipAdjustEnabled(true);
                            } else {
                                pref.setTipAdjustEnabled(false);
                            }

                            if (data.getString("merchant_tip_nca_enabled").equals("Y")) {
                                pref.setNCAOnTipEnabled(true);
                            } else {
                                pref.setNCAOnTipEnabled(false);
                            }

                            // Float.parseFloat throws NumberFormatException on text such as "null"
                            // or "". That goes to the generic catch, so every tip percentage must
                            // be numeric text, e.g. "15" becomes 15.0f.
                            pref.setDefaultTip1(Float.parseFloat(data.getString("user_default_tip1")));
                            pref.setDefaultTip2(Float.parseFloat(data.getString("user_default_tip2")));
                            pref.setDefaultTip3(Float.parseFloat(data.getString("user_default_tip3")));
                            pref.setCustomTip1(Float.parseFloat(data.getString("user_custom_tip1")));
                            pref.setCustomTip2(Float.parseFloat(data.getString("user_custom_tip2")));
                            pref.setCustomTip3(Float.parseFloat(data.getString("user_custom_tip3")));

                            // Counts the enabled payment methods. Each one found also overwrites
                            // the default, so the default ends up as the last enabled method in
                            // the order C, D, K, Q, G, E. For example, if credit and cash are
                            // enabled, the count is 2 and the default is "K". If none is enabled,
                            // the default is not written and keeps its earlier value.
                            int checkoutType = 0;
                            if (data.getString("merchant_checkout_credit").equals("Y")) {
                                pref.setCheckoutCredit(true);
                                checkoutType++;
                                pref.setDefaultCheckout("C");
                            } else {
                                pref.setCheckoutCredit(false);
                            }

                            if (data.getString("merchant_checkout_debit").equals("Y")) {
                                pref.setCheckoutDebit(true);
                                checkoutType++;
                                pref.setDefaultCheckout("D");
                            } else {
                                pref.setCheckoutDebit(false);
                            }

                            if (data.getString("merchant_checkout_cash").equals("Y")) {
                                pref.setCheckoutCash(true);
                                checkoutType++;
                                pref.setDefaultCheckout("K");
                            } else {
                                pref.setCheckoutCash(false);
                            }

                            if (data.getString("merchant_checkout_check").equals("Y")) {
                                pref.setCheckoutCheck(true);
                                checkoutType++;
                                pref.setDefaultCheckout("Q");
                            } else {
                                pref.setCheckoutCheck(false);
                            }

                            if (data.getString("merchant_checkout_gift").equals("Y")) {
                                pref.setCheckoutGift(true);
                                checkoutType++;
                                pref.setDefaultCheckout("G");
                            } else {
                                pref.setCheckoutGift(false);
                            }

                            if (data.getString("merchant_checkout_ebt").equals("Y")) {
                                pref.setCheckoutEbt(true);
                                checkoutType++;
                                pref.setDefaultCheckout("E");
                            } else {
                                pref.setCheckoutEbt(false);
                            }

                            // Single-checkout mode is on only when exactly one method is enabled.
                            // Zero methods and two or more both leave it off.
                            if (checkoutType != 1) {
                                pref.setSingleCheckout(false);
                            } else {
                                pref.setSingleCheckout(true);
                            }

                            if (data.getString("user_summary_enabled").equals("Y")) {
                                pref.setSummaryEnabled(true);
                            } else {
                                pref.setSummaryEnabled(false);
                            }

                            // NCA bypass is read only when NCA is enabled, and is forced off
                            // otherwise, like the tip sub-flags above.
                            if (data.getString("user_nca_enabled").equals("Y")) {
                                pref.setNCAEnabled(true);
                                if (data.getString("merchant_bypass_nca_enabled").equals("Y")) {
                                    pref.setBypassNCAEnabled(true);
                                } else {
                                    pref.setBypassNCAEnabled(false);
                                }
                            } else {
                                pref.setNCAEnabled(false);
                                pref.setBypassNCAEnabled(false);
                            }

                            if (data.getString("merchant_rsai_enabled").equals("Y")) {
                                pref.setRSAIEnabled(true);
                            } else {
                                pref.setRSAIEnabled(false);
                            }

                            if (data.getString("user_disclosure_enabled").equals("Y")) {
                                pref.setDisclosureEnabled(true);
                            } else {
                                pref.setDisclosureEnabled(false);
                            }

                            if (data.getString("user_inventory_enabled").equals("Y")) {
                                pref.setMerchantInventory(true);
                            } else {
                                pref.setMerchantInventory(false);
                            }

                            if (data.getString("user_product_receipt_enabled").equals("Y")) {
                                pref.setProductReceiptEnabled(true);
                            } else {
                                pref.setProductReceiptEnabled(false);
                            }

                            // Stored as the raw server string. The screen that reads it decides
                            // what each value means.
                            pref.setDefaultHomePage(data.getString("user_default_homepage"));

                            if (data.getString("user_sign_enabled").equals("Y")) {
                                pref.setSignEnabled(true);
                            } else {
                                pref.setSignEnabled(false);
                            }
                            // Saves this app's own package name beside the account settings, so
                            // later readers of the preferences can use it.
                            pref.setPackageName(getApplicationContext().getPackageName());

                            if (data.getString("user_sign_threshold_enabled").equals("Y")) {
                                pref.setSignatureThresholdEnabled(true);
                            } else {
                                pref.setSignatureThresholdEnabled(false);
                            }
                            // The threshold amount is parsed and saved even when the threshold
                            // flag is off, so turning it on later already has a number. A
                            // non-numeric value fails the whole login through the catch.
                            pref.setSignatureThreshold(Float.parseFloat(data.getString("user_sign_threshold_value")));

                            if (data.getString("user_pin_enabled").equals("Y")) {
                                pref.setPinEnabled(true);
                            } else {
                                pref.setPinEnabled(false);
                            }

                            if (data.getString("user_receipt_enabled").equals("Y")) {
                                pref.setReceiptEnabled(true);
                            } else {
                                pref.setReceiptEnabled(false);
                            }
                            if (data.getString("user_customer_receipt_enabled").equals("Y")) {
                                pref.setCustomerReceiptEnabled(true);
                            } else {
                                pref.setCustomerReceiptEnabled(false);
                            }
                            if (data.getString("user_text_receipt_enabled").equals("Y")) {
                                pref.setTextReceiptEnabled(true);
                            } else {
                                pref.setTextReceiptEnabled(false);
                            }
                            if (data.getString("user_email_receipt_enabled").equals("Y")) {
                                pref.setEmailReceiptEnabled(true);
                            } else {
                                pref.setEmailReceiptEnabled(false);
                            }

                            if (data.getString("user_print_receipt_enabled").equals("Y")) {
                                pref.setPrintReceiptEnabled(true);
                            } else {
                                pref.setPrintReceiptEnabled(false);
                            }

                            if (data.getString("user_sign_receipt_enabled").equals("Y")) {
                                pref.setSignReceiptEnabled(true);
                            } else {
                                pref.setSignReceiptEnabled(false);
                            }
                            // Saved as raw text, with no parsing or range check here.
                            pref.setSignWindow(data.getString("user_sign_window"));

                            // Five header lines and five footer lines are stored under slot keys
                            // "1" to "5". The server must send all ten keys, even when they are
                            // blank.
                            pref.setReceiptHeader(data.getString("user_receipt_header1"), "1");
                            pref.setReceiptHeader(data.getString("user_receipt_header2"), "2");
                            pref.setReceiptHeader(data.getString("user_receipt_header3"), "3");
                            pref.setReceiptHeader(data.getString("user_receipt_header4"), "4");
                            pref.setReceiptHeader(data.getString("user_receipt_header5"), "5");

                            pref.setReceiptFooter(data.getString("user_receipt_footer1"), "1");
                            pref.setReceiptFooter(data.getString("user_receipt_footer2"), "2");
                            pref.setReceiptFooter(data.getString("user_receipt_footer3"), "3");
                            pref.setReceiptFooter(data.getString("user_receipt_footer4"), "4");
                            pref.setReceiptFooter(data.getString("user_receipt_footer5"), "5");

                            // The display name for the non-cash fee is stored under the
                            // service-fee setting.
                            pref.setServiceFeeName(data.getString("user_nca_name"));

                            if (data.getString("user_nca_amount_enabled").equals("Y")) {
                                pref.setNCAAmountEnabled(true);
                            } else {
                                pref.setNCAAmountEnabled(false);
                            }

                            /*
                                Merchant Data...
                             */
                            pref.setMerchantName(data.getString("merchant_name"));
                            pref.setMerchantID(data.getString("merchant_id"));
                            pref.setMID(data.getString("merchant_mid"));
                            // The three merchant theme colours are stored as received. Other
                            // screens may later pass them to Color.parseColor, like the reseller
                            // colour above.
                            pref.setComponentColor(data.getString("merchant_color_component"));
                            pref.setSidebarColor(data.getString("merchant_color_sidebar"));
                            pref.setTopbarColor(data.getString("merchant_color_topbar"));

                            // Only when the merchant image is the plain "logo.png" and the gateway
                            // code is anything other than "P" is the app's own "tcalogo.png"
                            // stored. In every other case the server's image name is kept.
                            if (data.getString("merchant_image").equals("logo.png") && !data.getString("merchant_payment_gateway").equals("P")) {
                                pref.setLogo("tcalogo.png");
                            } else {
                                pref.setLogo(data.getString("merchant_image"));
                            }

                            Log.d("BATCH TIME", data.getString("merchant_batch_close_time") + " dfas");
                            // Any value other than "N" counts as enabled. When enabled, a missing
                            // time sent as "null" or "" falls back to "17:30:00"; otherwise the
                            // server's time is stored as given. When disabled, the stored time is
                            // "", which marks auto-close as off.
                            if (!data.getString("merchant_batch_auto_close_enabled").equals("N")) {
                                if (data.getString("merchant_batch_close_time").equals("null") ||
                                        data.getString("merchant_batch_close_time").equals("")) {
                                    pref.setBatchCloseTime("17:30:00");
                                } else {
                                    Log.d("BATCH TIME", data.getString("merchant_batch_close_time"));
                                    pref.setBatchCloseTime(data.getString("merchant_batch_close_time"));
                                }
                            } else {
                                pref.setBatchCloseTime("");
                            }

                            // The batch-close alarm is scheduled only when the manufacturer string
                            // matches this value. It runs after the close time above is saved, so
                            // the alarm reads the new value.
                            if (AndroidUtils.getDeviceManufacturer().equals("PAX")) {
                                new AndroidUtils().setBatchCloseAlarm(context);
                            }

                            /*
                            Support Data...
                             */
                            pref.setSupportPhone(data.getString("reseller_phone"));
                            pref.setSupportEmail(data.getString("reseller_email"));

                            //Payment Gateway...
                            pref.setPaymentGateway(data.getString("merchant_payment_gateway"));
                            pref.setPaymentGatewayID(data.getString("merchant_worldnet_id"));
                            pref.setPaymentGatewaySecretPass(data.getString("merchant_worldnet_secretpass"));
                            pref.setPaymentGatewayMode(data.getString("merchant_payment_mode"));

                            //Some required data...
                            pref.setUserToken(data.getString("user_token"));

                            pref.setNca(Float.parseFloat(data.getString("merchant_nca")));
                            // The preset tip starts as the first default percentage. Index 1 marks
                            // that first slot, so the two values agree.
                            pref.setDefaultTipValue(Float.parseFloat(data.getString("user_default_tip1")));
                            pref.setDefaultTipIndex(1);

                            // Builds a map from tax name to tax value from the user_tax array. An
                            // empty array stores an empty map. If two entries share a name, the
                            // later value replaces the earlier one.
                            HashMap<String, String> tax = new HashMap<>();

                            JSONArray jsonArray = data.getJSONArray("user_tax");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // This cast expects each array element to be a JSON object. Any
                                // other element type throws, and the catch block handles it.
                                JSONObject items = (JSONObject) jsonArray.get(i);
                                tax.put(items.getString("tax_name"), items.getString("tax_value"));
                            }

                            pref.setTax(tax);

                            // The way to read the serial depends on the Android version. Below O,
                            // Build.SERIAL is read directly. From O up to but not including Q,
                            // Build.getSerial() needs READ_PHONE_STATE and throws
                            // SecurityException without it, so an empty serial is stored unless
                            // that permission is granted. From Q on, an empty serial is always
                            // stored.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                Log.d("SERIAL", Build.SERIAL);
                                pref.setDeviceSerial(Build.SERIAL);
                            }
                            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                //Check permission...
                                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                    pref.setDeviceSerial("");
                                } else {
                                    pref.setDeviceSerial(Build.getSerial());
                                    Log.d("SERIAL", Build.getSerial());
                                }
                            }
                            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                pref.setDeviceSerial("");
                            }

                            // Puts the merchant's name, just saved above, on the customer-facing
                            // screen. The same conditions as in loadContent apply.
                            if (AndroidUtils.getDeviceName().equals("PAX E800") && AndroidUtils.isMyServiceRunning(context, SecondaryScreenService.class) &&
                                    SecondaryScreenService.merchantName != null) {
                                SecondaryScreenService.merchantName.setText(pref.getMerchantName());
                                SecondaryScreenService.merchantWelcome.setText("WELCOME TO");
                            }

                            //Add some data for Bugsnag...
                            Bugsnag.clearMetadata("account");
                            Bugsnag.addMetadata("account", "Merchant", pref.getMerchantID() + " - " + pref.getMerchantName());
                            Bugsnag.addMetadata("account", "User", data.getString("user_id") + " - " + pref.getUserUsername());
                            // Uses the serial stored just above, which may be empty on newer
                            // Android versions or without phone-state permission.
                            Bugsnag.addMetadata("account", "Device", pref.getDeviceSerial());

                            // Picks the next screen. With PINs on and no PIN yet ("" or "null"),
                            // the user id goes only in the intent to SetPinActivity, with type
                            // "login", and is not saved here. With an existing PIN, the id and PIN
                            // are saved and PinActivity opens. With PINs off, only the id is saved
                            // and MainActivity opens. In every case finish() removes login from
                            // the back stack.
                            if (pref.getPinEnabled()) {
                                if (data.getString("user_pin").equals("") || data.getString("user_pin").equals("null")) {
                                    Intent intent = new Intent(context, SetPinActivity.class);
                                    intent.putExtra("type", "login");
                                    intent.putExtra("user_id", data.getString("user_id"));
                                    startActivity(intent);
                                    finish();
                                } else {
                                    pref.setUserId(data.getString("user_id"));
                                    pref.setUserPin(data.getString("user_pin"));

                                    Intent intent = new Intent(context, PinActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            } else {
                                pref.setUserId(data.getString("user_id"));

                                Intent intent = new Intent(context, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        } else if (status.equals("0")) {
                            AndroidUtils.showAlertDialog(context, "Invalid username or password.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                    }
                }

                @Override
                public void onError(String result) {
                    // The error text is shown only while the spinner is still up. If the dialog
                    // has already closed, the failure passes silently.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        AndroidUtils.showToast(context, result);
                    }
                }
            }, this, data);
        }
    }

    /**
     * Returns false at the first permission that is not granted. A null context, a null array or
     * an empty array all return true, so the caller skips the request.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * requestCode is not checked. Any permission result sent to this activity goes through the
     * same handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        boolean isGranted = true;
        // An empty result array happens when the request is interrupted, and then nothing is shown
        // or started.
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                Log.d("PERMISSION", permissions[i] + " " + grantResults[i]);

                // Zero is PackageManager.PERMISSION_GRANTED. The first denied entry shows one
                // alert and stops the loop, so later entries are neither logged nor checked.
                if (grantResults[i] != 0) {
                    isGranted = false;
                    AndroidUtils.showAlertDialog(context, "Please give all the permissions to work application correctly.");
                    break;
                }
            }

            // Only when every permission was granted does the flow go on to the overlay step, and
            // only on the one device model that has the second screen.
            if (isGranted) {
                if (AndroidUtils.getDeviceName().equals("PAX E800")) {
                    drawPermission();
                }
            }
        }
    }

    /**
     * Three cases lead to the secondary-screen service. On API 23 and later without overlay
     * access, a Yes/No dialog is shown, and Yes opens the system overlay-settings page for this
     * package. If overlay access is already granted, the service starts directly unless it is
     * already running. Below API 23 the settings page opens with no dialog.
     */
    public void drawPermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.canDrawOverlays(context)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
                    alertBuilder.setTitle(context.getResources().getString(R.string.app_name));
                    alertBuilder.setMessage("If you have PAX E800 and to use customer facing screen, you have to give this permission.");
                    alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        // "No" only closes the dialog, so the customer screen stays off until the
                        // next permission check.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                } else {
                    if (!AndroidUtils.isMyServiceRunning(context, SecondaryScreenService.class)) {
                        startService(new Intent(context, SecondaryScreenService.class));
                    }
                }
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
            }
        } else {
            if (!AndroidUtils.isMyServiceRunning(context, SecondaryScreenService.class)) {
                startService(new Intent(context, SecondaryScreenService.class));
            }
        }
    }

    /**
     * resultCode is ignored. The overlay state is read again from Settings, so a grant made on the
     * settings page starts the service and a refusal leaves it off.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            if (Settings.canDrawOverlays(this)) {
                if (!AndroidUtils.isMyServiceRunning(context, SecondaryScreenService.class)) {
                    startService(new Intent(context, SecondaryScreenService.class));
                }
            }
        }
    }

    /**
     * Asks for all nine permissions in one request with code 1, which the result handler does not
     * check. If all are already granted, no request is made and the code goes straight to the
     * overlay step on the device model that has the customer screen.
     */
    public void checkPermission() {
        String[] permissions = new String[] {
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA
        };
        if (!hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {
            if (AndroidUtils.getDeviceName().equals("PAX E800")) {
                drawPermission();
            }
        }
    }
}
