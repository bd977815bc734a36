/*
 * Shows a screen of receipt on/off switches, keeps their state in MyPreference and saves it to the
 * server. onCreate sets orientation and the action bar, keeps the body hidden, then calls
 * fetchUserSettings, which posts the user id and token and copies the whole returned settings
 * object into preferences. Whatever that reply is, loadPage then sets the switches from
 * preferences and wires listeners that write each change back to preferences at once and raise
 * textFlag. Leaving through back or the up arrow with textFlag at 1, or tapping configureReceipt,
 * calls updateReceiptSetting, which posts the seven receipt flags as Y or N.
 */
package com.app.tca.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.services.DeviceService;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.suke.widget.SwitchButton;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receipt state lives in MyPreference, not in this activity; the activity itself keeps only view
 * references, the current loading dialog and the textFlag marker.
 */
public class ReceiptSettingsActivity extends AppCompatActivity {
    private ConstraintLayout body;
    /**
     * The seven switches map one to one onto seven receipt booleans in MyPreference and onto the
     * seven "_enable" request parameters sent by updateReceiptSetting.
     */
    private SwitchButton merchantReceiptToggle, customertReceiptToggle, textReceiptToggle;
    private SwitchButton emailReceiptToggle, printReceiptToggle, signatureReceiptToggle;
    private SwitchButton productReceiptToggle;
    private LinearLayout settingContainer;
    private RelativeLayout configureReceipt;
    /**
     * Set when the object is built, so the anonymous callbacks below can reach the activity for
     * dialogs, toasts and intents.
     */
    private Context context = this;
    private MyPreference pref;
    /**
     * Replaced by each request, so a callback dismisses whichever dialog was shown last, not
     * necessarily the one its own request opened.
     */
    KProgressHUD progressDialog;
    private LinearLayout enablePaxReceipt;
    /**
     * 0 while no switch has changed since the page loaded or since the last successful save, 1
     * after any switch change; onBackPressed reads it to decide between saving and leaving.
     */
    private int textFlag = 0;
    private RelativeLayout printReceiptContainer;
    /**
     * receiptContainer stays visible while either merchant or customer receipts are on;
     * customerReceiptContainer follows the customer receipt flag alone.
     */
    LinearLayout receiptContainer,customerReceiptContainer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape and all other devices to portrait.
        if (AndroidUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Publishes this activity through DeviceService's static fields, which are shared across
        // the app, and clears currentActivity to an empty string.
        DeviceService.context = this;
        setContentView(R.layout.activity_receipt_settings);
        // The custom action bar view has to be set here, before the findViewById on getCustomView
        // further down, or that lookup has no view to search.
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        DeviceService.currentActivity = "";
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);
        pref = new MyPreference(this);

        TextView actionbarLabel = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        actionbarLabel.setText("RECEIPTS");

        // findViews must run before setColors, which paints body, and before fetchUserSettings,
        // whose callback fills the switches it looks up.
        findViews();
        setColors();

        fetchUserSettings();
    }

    private void findViews() {

        body = findViewById(R.id.body);
        settingContainer = findViewById(R.id.settingContainer);
        enablePaxReceipt = findViewById(R.id.enablePaxReceipt);
        merchantReceiptToggle = findViewById(R.id.merchantReceiptToggle);
        customertReceiptToggle = findViewById(R.id.customertReceiptToggle);
        textReceiptToggle = findViewById(R.id.textReceiptToggle);
        emailReceiptToggle = findViewById(R.id.emailReceiptToggle);
        printReceiptToggle = findViewById(R.id.printReceiptToggle);
        signatureReceiptToggle = findViewById(R.id.signatureReceiptToggle);
        productReceiptToggle = findViewById(R.id.productReceiptToggle);
        configureReceipt = findViewById(R.id.configureReceipt);
        receiptContainer=findViewById(R.id.receiptContainer);
        customerReceiptContainer=findViewById(R.id.customerReceiptContainer);
        printReceiptContainer=findViewById(R.id.printReceiptContainer);

        // Kept hidden until loadPage has set every switch, so the user never sees or touches the
        // layout's default values.
        body.setVisibility(View.GONE);

        // Saves with flag "M", so a successful save opens ConfigureReceiptActivity instead of
        // going back.
        configureReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateReceiptSetting("M");
            }
        });
    }

    public void setColors() {
        // Color.parseColor throws IllegalArgumentException when the stored colour text is not a
        // form it accepts, such as "#RRGGBB".
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        body.setBackgroundColor(Color.parseColor(pref.getSidebarColor()));
    }

    /**
     * Loads all user settings from the server into preferences, not just receipt ones, and always
     * finishes by calling loadPage, whether the call succeeds, fails or cannot be parsed.
     */
    public void fetchUserSettings() {

        progressDialog = AndroidUtils.showLoadingDialog(context, "Fetching Receipt Settings...");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", pref.getUserId());
        params.put("user_token", pref.getUserToken());
        NetworkUtils.sendVolleyPostRequest(TcaAPI.fetchusersettings, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                // Dismissed before parsing, so a parse failure below cannot leave the spinner on
                // screen.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Log.d("RESULT", result);
                try {
                    JSONObject mainObject = new JSONObject(result);
                    String status = mainObject.getString("status");
                    // "1" means success; "0" is a failure that may carry an auth field; any other
                    // status skips straight to loadPage with the preferences unchanged.
                    if (status.equals("1")) {

                        String otherData = mainObject.getString("user_settings");

                        JSONObject otherObject = new JSONObject(otherData);
                        // Each getString below throws JSONException when its key is missing, and
                        // the catch then calls loadPage, so settings stored before the failing key
                        // take new values while later ones keep their old values.
                        pref.setUserPin(otherObject.getString("user_pin"));
                        pref.setUserType(otherObject.getString("user_type"));

                        // Only the exact text "Y" turns a flag on; "N", "y", an empty string or
                        // any other value turns it off.
                        if (otherObject.getString("user_tax_enabled").equals("Y")) {
                            pref.setTaxEnabled(true);
                        } else {
                            pref.setTaxEnabled(false);
                        }

                        if (otherObject.getString("user_tablet_portrait_enabled").equals("Y")) {
                            pref.setUserPortraitEnabled(true);
                        } else {
                            pref.setUserPortraitEnabled(false);
                        }

                        // When tips are off, custom tips and tip on signature are forced off
                        // whatever the server sent for them.
                        if (otherObject.getString("user_tip_enabled").equals("Y")) {
                            pref.setTipEnabled(true);

                            if (otherObject.getString("user_custom_tip_enabled").equals("Y")) {
                                pref.setCustomTipEnabled(true);
                            } else {
                                pref.setCustomTipEnabled(false);
                            }

                            if (otherObject.getString("user_tip_on_sign_enabled").equals("Y")) {
                                pref.setTipOnSignEnabled(true);
                            } else {
                                pref.setTipOnSignEnabled(false);
                            }
                        } else {
                            pref.setTipEnabled(false);
                            pref.setCustomTipEnabled(false);
                            pref.setTipOnSignEnabled(false);
                        }

                        if (otherObject.getString("user_tip_adjustment_enabled").equals("Y")) {
                            pref.setTipAdjustEnabled(true);
                        } else {
                            pref.setTipAdjustEnabled(false);
                        }

                        if (otherObject.getString("merchant_rsai_enabled").equals("Y")) {
                            pref.setRSAIEnabled(true);
                        } else {
                            pref.setRSAIEnabled(false);
                        }

                        if (otherObject.getString("merchant_tip_nca_enabled").equals("Y")) {
                            pref.setNCAOnTipEnabled(true);
                        } else {
                            pref.setNCAOnTipEnabled(false);
                        }
                        pref.setSignWindow(otherObject.getString("user_sign_window"));
                        // Float.parseFloat throws NumberFormatException on text such as "" or
                        // "abc", which also ends in the catch and loadPage.
                        pref.setDefaultTip1(Float.parseFloat(otherObject.getString("user_default_tip1")));
                        pref.setDefaultTip2(Float.parseFloat(otherObject.getString("user_default_tip2")));
                        pref.setDefaultTip3(Float.parseFloat(otherObject.getString("user_default_tip3")));

                        pref.setCustomTip1(Float.parseFloat(otherObject.getString("user_custom_tip1")));
                        pref.setCustomTip2(Float.parseFloat(otherObject.getString("user_custom_tip2")));
                        pref.setCustomTip3(Float.parseFloat(otherObject.getString("user_custom_tip3")));

                        // checkoutFlag counts the enabled payment methods, and each enabled method
                        // overwrites the default checkout, so the last one enabled in this order
                        // wins. For example, with credit and cash on, the default becomes "K" and
                        // checkoutFlag is 2. With none on, the default checkout is left as it was.
                        int checkoutFlag = 0;
                        if (otherObject.getString("merchant_checkout_credit").equals("Y")) {
                            pref.setCheckoutCredit(true);
                            pref.setDefaultCheckout("C");
                            checkoutFlag = checkoutFlag + 1;
                        } else {
                            pref.setCheckoutCredit(false);
                        }

                        if (otherObject.getString("merchant_checkout_debit").equals("Y")) {
                            pref.setCheckoutDebit(true);
                            pref.setDefaultCheckout("D");
                            checkoutFlag = checkoutFlag + 1;
                        } else {
                            pref.setCheckoutDebit(false);
                        }

                        if (otherObject.getString("merchant_checkout_cash").equals("Y")) {
                            pref.setCheckoutCash(true);
                            pref.setDefaultCheckout("K");
                            checkoutFlag = checkoutFlag + 1;
                        } else {
                            pref.setCheckoutCash(false);
                        }

                        if (otherObject.getString("merchant_checkout_check").equals("Y")) {
                            pref.setCheckoutCheck(true);
                            pref.setDefaultCheckout("Q");
                            checkoutFlag = checkoutFlag + 1;
                        } else {
                            pref.setCheckoutCheck(false);
                        }

                        if (otherObject.getString("merchant_checkout_gift").equals("Y")) {
                            pref.setCheckoutGift(true);
                            pref.setDefaultCheckout("G");
                            checkoutFlag = checkoutFlag + 1;
                        } else {
                            pref.setCheckoutGift(false);
                        }

                        if (otherObject.getString("merchant_checkout_ebt").equals("Y")) {
                            pref.setCheckoutEbt(true);
                            pref.setDefaultCheckout("E");
                            checkoutFlag = checkoutFlag + 1;
                        } else {
                            pref.setCheckoutEbt(false);
                        }

                        // Single checkout is true only when exactly one method is enabled; 0 and 2
                        // or more both give false.
                        if (checkoutFlag != 1) {
                            pref.setSingleCheckout(false);
                        } else {
                            pref.setSingleCheckout(true);
                        }

                        if (otherObject.getString("user_sign_enabled").equals("Y")) {
                            pref.setSignEnabled(true);
                        } else {
                            pref.setSignEnabled(false);
                        }
                        if (otherObject.getString("user_sign_threshold_enabled").equals("Y")) {
                            pref.setSignatureThresholdEnabled(true);
                        } else {
                            pref.setSignatureThresholdEnabled(false);
                        }

                        pref.setSignatureThreshold(Float.parseFloat(otherObject.getString("user_sign_threshold_value")));

                        if (otherObject.getString("user_summary_enabled").equals("Y")) {
                            pref.setSummaryEnabled(true);
                        } else {
                            pref.setSummaryEnabled(false);
                        }

                        if (otherObject.getString("user_nca_enabled").equals("Y")) {
                            pref.setNCAEnabled(true);
                        } else {
                            pref.setNCAEnabled(false);
                        }

                        if (otherObject.getString("user_disclosure_enabled").equals("Y")) {
                            pref.setDisclosureEnabled(true);
                        } else {
                            pref.setDisclosureEnabled(false);
                        }

                        if (otherObject.getString("user_inventory_enabled").equals("Y")) {
                            pref.setMerchantInventory(true);
                        } else {
                            pref.setMerchantInventory(false);
                        }

                        pref.setDefaultHomePage(otherObject.getString("user_default_homepage"));

                        if (otherObject.getString("user_pin_enabled").equals("Y")) {
                            pref.setPinEnabled(true);
                        } else {
                            pref.setPinEnabled(false);
                        }
                        if (otherObject.getString("user_receipt_enabled").equals("Y")) {
                            pref.setReceiptEnabled(true);
                        } else {
                            pref.setReceiptEnabled(false);
                        }

                        if (otherObject.getString("user_customer_receipt_enabled").equals("Y")) {
                            pref.setCustomerReceiptEnabled(true);
                        } else {
                            pref.setCustomerReceiptEnabled(false);
                        }

                        if (otherObject.getString("user_text_receipt_enabled").equals("Y")) {
                            pref.setTextReceiptEnabled(true);
                        } else {
                            pref.setTextReceiptEnabled(false);
                        }

                        if (otherObject.getString("user_email_receipt_enabled").equals("Y")) {
                            pref.setEmailReceiptEnabled(true);
                        } else {
                            pref.setEmailReceiptEnabled(false);
                        }

                        if (otherObject.getString("user_print_receipt_enabled").equals("Y")) {
                            pref.setPrintReceiptEnabled(true);
                        } else {
                            pref.setPrintReceiptEnabled(false);
                        }

                        if (otherObject.getString("user_sign_receipt_enabled").equals("Y")) {
                            pref.setSignReceiptEnabled(true);
                        } else {
                            pref.setSignReceiptEnabled(false);
                        }

                        if (otherObject.getString("user_product_receipt_enabled").equals("Y")) {
                            pref.setProductReceiptEnabled(true);
                        } else {
                            pref.setProductReceiptEnabled(false);
                        }

                        pref.setReceiptHeader(otherObject.getString("user_receipt_header1"), "1");
                        pref.setReceiptHeader(otherObject.getString("user_receipt_header2"), "2");
                        pref.setReceiptHeader(otherObject.getString("user_receipt_header3"), "3");
                        pref.setReceiptHeader(otherObject.getString("user_receipt_header4"), "4");
                        pref.setReceiptHeader(otherObject.getString("user_receipt_header5"), "5");

                        pref.setReceiptFooter(otherObject.getString("user_receipt_footer1"), "1");
                        pref.setReceiptFooter(otherObject.getString("user_receipt_footer2"), "2");
                        pref.setReceiptFooter(otherObject.getString("user_receipt_footer3"), "3");
                        pref.setReceiptFooter(otherObject.getString("user_receipt_footer4"), "4");
                        pref.setReceiptFooter(otherObject.getString("user_receipt_footer5"), "5");

                        pref.setNca(Float.parseFloat(otherObject.getString("merchant_nca")));
                        pref.setServiceFeeName(otherObject.getString("user_nca_name"));
                        if (otherObject.getString("user_nca_amount_enabled").equals("Y")) {
                            pref.setNCAAmountEnabled(true);
                        } else {
                            pref.setNCAAmountEnabled(false);
                        }

                        // "N" stores an empty close time. Any other value uses the server time,
                        // and the text "null" or an empty string falls back to "17:30:00".
                        if (otherObject.getString("merchant_batch_auto_close_enabled").equals("N")) {
                            pref.setBatchCloseTime("");
                        } else {

                            if (otherObject.getString("merchant_batch_close_time").equals("null") || otherObject.getString("merchant_batch_close_time").equals("")) {
                                pref.setBatchCloseTime("17:30:00");
                            } else {
                                Log.d("BATCH TIME", otherObject.getString("merchant_batch_close_time"));
                                pref.setBatchCloseTime(otherObject.getString("merchant_batch_close_time"));
                            }
                        }


                        // On devices reporting the manufacturer "PAX" the alarm is set here from
                        // the newly stored close time.
                        if (AndroidUtils.getDeviceManufacturer().equals("PAX")) {
                            AndroidUtils batchClose = new AndroidUtils();
                            batchClose.setBatchCloseAlarm(context);
                        }

                        // Builds a tax name to value map; a repeated tax_name keeps the last
                        // value, and the HashMap keeps no order.
                        HashMap<String, String> taxData = new HashMap<>();
                        JSONArray taxArr = otherObject.getJSONArray("user_tax");
                        for (int i = 0; i < taxArr.length(); i++) {
                            JSONObject tax = (JSONObject) taxArr.get(i);
                            taxData.put(tax.getString("tax_name"), tax.getString("tax_value"));
                        }
                        pref.setTax(taxData);
                        // Runs for every device, after the tax map is stored, so on PAX devices
                        // setBatchCloseAlarm runs a second time.
                        AndroidUtils batchClose = new AndroidUtils();
                        batchClose.setBatchCloseAlarm(context);

                    } else if (status.equals("0")) {

                        // auth "F" sends the user to LoginActivity with session "1" and finishes
                        // this screen; loadPage below still runs on the finishing activity.
                        if (mainObject.has("auth")) {
                            String auth = mainObject.getString("auth");
                            if (auth.equals("F")) {
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("session", "1");
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                    // loadPage is also reached from the catch and from onError, so the page always
                    // appears, filled from whatever preferences now hold.
                    loadPage();

                } catch (Exception e) {
                    loadPage();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                loadPage();
                Log.d("ERROR", result);
            }
        }, ReceiptSettingsActivity.this, params);
    }

    /**
     * Switch states are set before their listeners are attached, so filling them from preferences
     * does not raise textFlag or run the visibility logic.
     */
    public void loadPage() {
        settingContainer.setVisibility(View.VISIBLE);
        // The PAX receipt section and the print receipt row appear only when the device reports
        // the manufacturer "PAX"; everywhere else they are removed from the layout.
        if (AndroidUtils.getDeviceManufacturer().equals("PAX")) {
            enablePaxReceipt.setVisibility(View.VISIBLE);
            printReceiptContainer.setVisibility(View.VISIBLE);
        } else {
            printReceiptContainer.setVisibility(View.GONE);
            enablePaxReceipt.setVisibility(View.GONE);
        }

        merchantReceiptToggle.setChecked(pref.getReceiptEnabled());
        merchantReceiptToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Writes to preferences straight away, before any save, so the stored value can
                // differ from the server until updateReceiptSetting succeeds.
                textFlag = 1;
                pref.setReceiptEnabled(isChecked);

                // receiptContainer hides only when both merchant and customer receipts are off.
                // For example, turning merchant off while customer is on keeps it visible.
                if(!isChecked){
                    if(!pref.getCustomerReceiptEnabled()) {
                        receiptContainer.setVisibility(View.GONE);
                    }
                    else{
                        receiptContainer.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    receiptContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        customertReceiptToggle.setChecked(pref.getCustomerReceiptEnabled());
        customertReceiptToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                textFlag = 1;
                pref.setCustomerReceiptEnabled(isChecked);

                // Turning customer receipts off always hides its own container, but hides
                // receiptContainer only when merchant receipts are also off; turning it on shows
                // both.
                if(!isChecked){
                    if(!pref.getReceiptEnabled()) {
                        receiptContainer.setVisibility(View.GONE);
                    }
                    customerReceiptContainer.setVisibility(View.GONE);
                }
                else{
                    receiptContainer.setVisibility(View.VISIBLE);
                    customerReceiptContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        // The remaining switches only store their value and raise textFlag; they change no
        // visibility.
        textReceiptToggle.setChecked(pref.getTextReceiptEnabled());
        textReceiptToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                textFlag = 1;
                pref.setTextReceiptEnabled(isChecked);
            }
        });


        emailReceiptToggle.setChecked(pref.getEmailReceiptEnabled());
        emailReceiptToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                textFlag = 1;
                pref.setEmailReceiptEnabled(isChecked);
            }
        });

        printReceiptToggle.setChecked(pref.getPrintReceiptEnabled());
        printReceiptToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                textFlag = 1;
                pref.setPrintReceiptEnabled(isChecked);
            }
        });

        signatureReceiptToggle.setChecked(pref.getSignReceiptEnabled());
        signatureReceiptToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                textFlag = 1;
                pref.setSignReceiptEnabled(isChecked);
            }
        });

        productReceiptToggle.setChecked(pref.getProductReceiptEnabled());
        productReceiptToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                textFlag = 1;
                pref.setProductReceiptEnabled(isChecked);
            }
        });

        // Repeats the listeners' visibility rules for the first view: the customer container
        // follows its flag, and receiptContainer is hidden only when both flags are off.
        if(pref.getCustomerReceiptEnabled()){
            customerReceiptContainer.setVisibility(View.VISIBLE);
        }
        else{
            customerReceiptContainer.setVisibility(View.GONE);
            if(!pref.getReceiptEnabled())
                receiptContainer.setVisibility(View.GONE);
        }
        // The body is shown only once the switches, listeners and visibility are in place.
        body.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the seven receipt flags, read from preferences, which the listeners keep in step with
     * the switches. After a successful save, flag "M" opens ConfigureReceiptActivity and any other
     * flag calls onBackPressed.
     */
    public void updateReceiptSetting(final String flag) {

        progressDialog = AndroidUtils.showLoadingDialog(context, "Saving...");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", pref.getUserId());
        params.put("user_token", pref.getUserToken());

        // Each flag goes out as "Y" when true and "N" when false, for example customer receipts
        // off gives customer_receipt_enable=N.
        if (pref.getReceiptEnabled())
            params.put("merchant_receipt_enable", "Y");
        else
            params.put("merchant_receipt_enable", "N");

        if (pref.getCustomerReceiptEnabled())
            params.put("customer_receipt_enable", "Y");
        else
            params.put("customer_receipt_enable", "N");

        if (pref.getTextReceiptEnabled())
            params.put("text_receipt_enable", "Y");
        else
            params.put("text_receipt_enable", "N");

        if (pref.getPrintReceiptEnabled())
            params.put("print_receipt_enable", "Y");
        else
            params.put("print_receipt_enable", "N");

        if (pref.getEmailReceiptEnabled())
            params.put("email_receipt_enable", "Y");
        else
            params.put("email_receipt_enable", "N");

        if (pref.getSignReceiptEnabled())
            params.put("signature_receipt_enable", "Y");
        else
            params.put("signature_receipt_enable", "N");

        if (pref.getProductReceiptEnabled())
            params.put("product_receipt_enable", "Y");
        else
            params.put("product_receipt_enable", "N");

        NetworkUtils.sendVolleyPostRequest(TcaAPI.updatereceipt, new NetworkUtils.VolleyCallbackString() {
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

                        // Clearing textFlag before calling onBackPressed makes that call reach
                        // super.onBackPressed and close the screen instead of starting another
                        // save.
                        textFlag=0;
                        // With "M" the activity stays in the back stack under
                        // ConfigureReceiptActivity, and textFlag is already 0 for when the user
                        // returns.
                        if(flag.equals("M")){
                            Intent i = new Intent(context, ConfigureReceiptActivity.class);
                            startActivity(i);
                        }
                        else
                            onBackPressed();

                    } else if (status.equals("0")) {

                        // Unlike the fetch, auth is read without has(), so a status "0" reply with
                        // no auth field throws JSONException and ends in the toast instead of the
                        // alert.
                        String auth = object.getString("auth");
                        if (auth.equals("F")) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("session", "1");
                            startActivity(intent);
                            finish();
                        }
                        // This alert is raised even after the login redirect above, on an activity
                        // already finishing.
                        AndroidUtils.showAlertDialog(context, "Receipt settings could not be saved");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                }
            }

            @Override
            public void onError(String result) {

                // The error toast appears only if the dialog was still showing; textFlag stays 1,
                // so the next back press tries the save again.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    AndroidUtils.showToast(context, result);
                }
            }
        }, ReceiptSettingsActivity.this, params);

    }

    /**
     * toggleSoftInput shows the soft keyboard when it is hidden and hides it when it is shown, so
     * the result depends on the keyboard's current state.
     */
    public void openKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Pending changes turn a back press into a save; the screen closes only when that save
     * succeeds and calls back in here with textFlag at 0, and a failed save keeps the user on the
     * screen.
     */
    @Override
    public void onBackPressed() {
        hideKeyboard(this);
        if (textFlag == 1) {
            updateReceiptSetting("S");
        } else
            super.onBackPressed();
    }

    /**
     * hideSoftInputFromWindow needs a window token from some view.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, a new View stands in; it is not attached to a window, so its token
        // is null and the call may not hide the keyboard, but it avoids a NullPointerException on
        // view.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar up arrow goes through onBackPressed, so it also saves pending switch
        // changes before leaving.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
