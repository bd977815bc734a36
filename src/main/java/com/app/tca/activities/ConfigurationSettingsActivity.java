/*
 * Loads the signed-in user's settings from the server into local preferences, then shows a screen
 * of switches and a home-page spinner bound to those preferences, and posts the edited values back
 * when the user leaves. onCreate builds the action bar and spinner and calls fetchUserSettings.
 * Its callbacks copy the server fields into MyPreference and, on success, error or parse failure,
 * call loadPage, which fills the widgets from preferences. Every widget change writes its
 * preference at once and sets textFlag. onBackPressed (also reached from the up arrow) saves
 * through updateConfigurationSetting while textFlag is 1, and only closes the screen once a save
 * has cleared it.
 */
package com.app.tca.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.services.DeviceService;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.suke.widget.SwitchButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationSettingsActivity extends AppCompatActivity {
    /**
     * Initialised to the activity itself; used wherever a Context is needed, including inside the
     * anonymous network callbacks.
     */
    private Context context = this;
    private ConstraintLayout body;
    private LinearLayout settingContainer, enablePaxReceipt;
    private SwitchButton disclosureToggle, summaryToggle, inventoryToggle, crashToggle, portraitToggle, wifiToggle;
    private RelativeLayout configureReceipt;
    private MyPreference pref;
    private AppCompatSpinner defaultPageSpinner;
    private ArrayAdapter<String> homepageAdapter;
    /**
     * Spinner items in fixed order: position 0 ("Keypad") stands for the home-page code "S", and
     * position 1 ("Inventory") for every other code, written back as "I".
     */
    List<String> spinnerList = new ArrayList<>();
    KProgressHUD progressDialog;
    /**
     * Dirty marker shared by all listeners and the back handler: 0 means nothing to save, 1 means
     * a setting changed since the last successful save.
     */
    int textFlag = 0;
    /**
     * Home-page code as stored locally when the screen opened, read before the fetch overwrites
     * it; compared after saving to decide whether the home page changed.
     */
    String defaultHome = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape and phones to portrait; the portrait preference edited
        // on this screen is not consulted here.
        if (AndroidUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Publishes this activity through DeviceService's static fields, replacing whatever
        // activity was stored there before.
        DeviceService.context = this;
        setContentView(R.layout.activity_configuration_settings);

        // The custom action-bar view must be set here, before the lookup of actionBarLogo below
        // reads getCustomView().
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        DeviceService.currentActivity = "";


        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);

        pref = new MyPreference(this);
        // Captured before fetchUserSettings runs, so defaultHome reflects the local value, not the
        // server's.
        defaultHome = pref.getDefaultHomePage();

        // Filled before findViews wraps this list in the spinner adapter.
        spinnerList.add("Keypad");
        spinnerList.add("Inventory");

        TextView appname = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        appname.setText("CONFIGURATION");

        // Order matters: findViews assigns body and the other widgets that setColors and the later
        // callbacks use, and the fetch runs last.
        findViews();
        setColors();
        fetchUserSettings();

    }

    private void findViews(){
        body = (ConstraintLayout) findViewById(R.id.body);
        settingContainer = (LinearLayout) findViewById(R.id.settingContainer);
        enablePaxReceipt = (LinearLayout) findViewById(R.id.enablePaxReceipt);
        disclosureToggle = (SwitchButton) findViewById(R.id.disclosureToggle);
        portraitToggle = (SwitchButton) findViewById(R.id.portraitToggle);
        summaryToggle = (SwitchButton) findViewById(R.id.summaryToggle);
        inventoryToggle = (SwitchButton) findViewById(R.id.inventoryToggle);
        crashToggle = (SwitchButton) findViewById(R.id.crashToggle);
        wifiToggle = (SwitchButton) findViewById(R.id.wifiToggle);
        configureReceipt = (RelativeLayout) findViewById(R.id.configureReceipt);
        defaultPageSpinner = (AppCompatSpinner) findViewById(R.id.defaultPageSpinner);
        // The adapter shows spinnerList with separate layouts for the closed view and the dropdown
        // rows.
        homepageAdapter = new ArrayAdapter<>(defaultPageSpinner.getContext(), R.layout.dropdown_item, spinnerList);
        homepageAdapter.setDropDownViewResource(R.layout.dropdown_items);
        defaultPageSpinner.setAdapter(homepageAdapter);
        // The body stays hidden until loadPage has filled every widget, so stale values are never
        // shown.
        body.setVisibility(View.GONE);
    }

    public void setColors(){
        // Color.parseColor throws IllegalArgumentException if the stored colour string is not in a
        // format it accepts.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        body.setBackgroundColor(Color.parseColor(pref.getSidebarColor()));
    }

    public void fetchUserSettings(){
           // The dialog is kept in a field that both network requests reuse; each callback
           // dismisses it only while it is still showing.
           progressDialog = AndroidUtils.showLoadingDialog(context, "Fetching Configuration Settings...");
            HashMap<String, String> map = new HashMap<>();
            map.put("user_id", pref.getUserId());
            map.put("user_token", pref.getUserToken());

            NetworkUtils.sendVolleyPostRequest(TcaAPI.fetchusersettings, new NetworkUtils.VolleyCallbackString() {
                @Override
                public void onSuccess(String result) {

                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();

                    }
                    try {
                        JSONObject json = new JSONObject(result);

                        // Only status "1" copies settings. Any key missing from user_settings
                        // makes getString throw, which skips to the catch; preferences written
                        // before that key keep their new values.
                        if(json.getString("status").equals("1")){
                            String userSettings = json.getString("user_settings");
                            JSONObject settings = new JSONObject(userSettings);
                            pref.setUserPin(settings.getString("user_pin"));
                            pref.setUserType(settings.getString("user_type"));

                            // Every flag below follows the same rule: only the exact string "Y"
                            // means true; "N", lower-case "y" or any other value stores false.
                            if(settings.getString("user_tax_enabled").equals("Y")){
                                pref.setTaxEnabled(true);
                            }else{
                                pref.setTaxEnabled(false);
                            }

                            if(settings.getString("user_tablet_portrait_enabled").equals("Y")){
                                pref.setUserPortraitEnabled(true);
                            }else{
                                pref.setUserPortraitEnabled(false);
                            }

                            // The custom-tip and tip-on-sign keys are read only when tips are
                            // enabled; otherwise both are forced to false without being looked up.
                            if(settings.getString("user_tip_enabled").equals("Y")){
                                pref.setTipEnabled(true);
                                if(settings.getString("user_custom_tip_enabled").equals("Y")){
                                    pref.setCustomTipEnabled(true);
                                }else{
                                    pref.setCustomTipEnabled(false);
                                }

                                if(settings.getString("user_tip_on_sign_enabled").equals("Y")){
                                    pref.setTipOnSignEnabled(true);
                                }else{
                                    pref.setTipOnSignEnabled(false);
                                }
                            }else{
                                pref.setTipEnabled(false);
                                pref.setCustomTipEnabled(false);
                                pref.setTipOnSignEnabled(false);
                            }

                            if(settings.getString("user_tip_adjustment_enabled").equals("Y")){
                                pref.setTipAdjustEnabled(true);
                            }else{
                                pref.setTipAdjustEnabled(false);
                            }

                            // merchant level checkbox.
                            if(settings.getString("merchant_tip_nca_enabled").equals("Y")){
                                pref.setNCAOnTipEnabled(true);
                            }else{
                                pref.setNCAOnTipEnabled(false);
                            }

                            pref.setSignWindow(settings.getString("user_sign_window"));
                            // Tip amounts arrive as strings and are parsed to float, e.g. "15"
                            // becomes 15.0; a non-numeric value throws NumberFormatException,
                            // caught below.
                            pref.setDefaultTip1((float) Float.parseFloat(settings.getString("user_default_tip1")));
                            pref.setDefaultTip2((float) Float.parseFloat(settings.getString("user_default_tip2")));
                            pref.setDefaultTip3((float) Float.parseFloat(settings.getString("user_default_tip3")));
                            pref.setCustomTip1((float) Float.parseFloat(settings.getString("user_custom_tip1")));
                            pref.setCustomTip2((float) Float.parseFloat(settings.getString("user_custom_tip2")));
                            pref.setCustomTip3((float) Float.parseFloat(settings.getString("user_custom_tip3")));

                            // Counts the enabled checkout methods. Each enabled method also
                            // overwrites the default checkout, so the last enabled one in the
                            // order C, D, K, Q, G, E wins: with credit and cash enabled the
                            // default is "K" and the count is 2. With none enabled the default
                            // checkout is left as it was.
                            int singleCheckout = 0;
                            if(settings.getString("merchant_checkout_credit").equals("Y")){
                                pref.setCheckoutCredit(true);
                                pref.setDefaultCheckout("C");
                                singleCheckout++;
                            }else{
                                pref.setCheckoutCredit(false);
                            }

                            if(settings.getString("merchant_checkout_debit").equals("Y")){
                                pref.setCheckoutDebit(true);
                                pref.setDefaultCheckout("D");
                                singleCheckout++;
                            }else{
                                pref.setCheckoutDebit(false);
                            }

                            if(settings.getString("merchant_checkout_cash").equals("Y")){
                                pref.setCheckoutCash(true);
                                pref.setDefaultCheckout("K");
                                singleCheckout++;
                            }else{
                                pref.setCheckoutCash(false);
                            }

                            if(settings.getString("merchant_checkout_check").equals("Y")){
                                pref.setCheckoutCheck(true);
                                pref.setDefaultCheckout("Q");
                                singleCheckout++;
                            }else{
                                pref.setCheckoutCheck(false);
                            }

                            if(settings.getString("merchant_checkout_gift").equals("Y")){
                                pref.setCheckoutGift(true);
                                pref.setDefaultCheckout("G");
                                singleCheckout++;
                            }else{
                                pref.setCheckoutGift(false);
                            }

                            if(settings.getString("merchant_checkout_ebt").equals("Y")){
                                pref.setCheckoutEbt(true);
                                pref.setDefaultCheckout("E");
                                singleCheckout++;
                            }else{
                                pref.setCheckoutEbt(false);
                            }

                            // Single-checkout mode is set only when exactly one method is enabled;
                            // zero or several give false.
                            if(singleCheckout != 1){
                                pref.setSingleCheckout(false);
                            }else{
                                pref.setSingleCheckout(true);
                            }

                            if(settings.getString("user_sign_enabled").equals("Y")){
                                pref.setSignEnabled(true);
                            }else{
                                pref.setSignEnabled(false);
                            }

                            if(settings.getString("user_sign_threshold_enabled").equals("Y")){
                                pref.setSignatureThresholdEnabled(true);
                            }else{
                                pref.setSignatureThresholdEnabled(false);
                            }

                            // Unlike the tip amounts, this threshold is parsed without an explicit
                            // cast; the result is the same float.
                            pref.setSignatureThreshold(Float.parseFloat(settings.getString("user_sign_threshold_value")));

                            if(settings.getString("user_summary_enabled").equals("Y")){
                                pref.setSummaryEnabled(true);
                            }else{
                                pref.setSummaryEnabled(false);
                            }

                            if(settings.getString("user_nca_enabled").equals("Y")){
                                pref.setNCAEnabled(true);
                            }else{
                                pref.setNCAEnabled(false);
                            }

                            if(settings.getString("user_disclosure_enabled").equals("Y")){
                                pref.setDisclosureEnabled(true);
                            }else{
                                pref.setDisclosureEnabled(false);
                            }

                            if(settings.getString("user_inventory_enabled").equals("Y")){
                                pref.setMerchantInventory(true);
                            }else{
                                pref.setMerchantInventory(false);
                            }

                            // Overwrites the home-page code with the server's value; loadPage
                            // later selects the spinner from this.
                            pref.setDefaultHomePage(settings.getString("user_default_homepage"));

                            if(settings.getString("user_pin_enabled").equals("Y")){
                                pref.setPinEnabled(true);
                            }else{
                                pref.setPinEnabled(false);
                            }

                            if(settings.getString("user_receipt_enabled").equals("Y")){
                                pref.setReceiptEnabled(true);
                            }else{
                                pref.setReceiptEnabled(false);
                            }

                            if(settings.getString("user_customer_receipt_enabled").equals("Y")){
                                pref.setCustomerReceiptEnabled(true);
                            }else{
                                pref.setCustomerReceiptEnabled(false);
                            }

                            if(settings.getString("user_text_receipt_enabled").equals("Y")){
                                pref.setTextReceiptEnabled(true);
                            }else{
                                pref.setTextReceiptEnabled(false);
                            }

                            if(settings.getString("user_email_receipt_enabled").equals("Y")){
                                pref.setEmailReceiptEnabled(true);
                            }else{
                                pref.setEmailReceiptEnabled(false);
                            }

                            if(settings.getString("user_print_receipt_enabled").equals("Y")){
                                pref.setPrintReceiptEnabled(true);
                            }else{
                                pref.setPrintReceiptEnabled(false);
                            }

                            if(settings.getString("user_sign_receipt_enabled").equals("Y")){
                                pref.setSignReceiptEnabled(true);
                            }else{
                                pref.setSignReceiptEnabled(false);
                            }

                            if(settings.getString("user_product_receipt_enabled").equals("Y")){
                                pref.setProductReceiptEnabled(true);
                            }else{
                                pref.setProductReceiptEnabled(false);
                            }

                            // The second argument selects the line slot, "1" to "5", for headers
                            // and footers alike.
                            pref.setReceiptHeader(settings.getString("user_receipt_header1"), "1");
                            pref.setReceiptHeader(settings.getString("user_receipt_header2"), "2");
                            pref.setReceiptHeader(settings.getString("user_receipt_header3"), "3");
                            pref.setReceiptHeader(settings.getString("user_receipt_header4"), "4");
                            pref.setReceiptHeader(settings.getString("user_receipt_header5"), "5");

                            pref.setReceiptFooter(settings.getString("user_receipt_footer1"), "1");
                            pref.setReceiptFooter(settings.getString("user_receipt_footer2"), "2");
                            pref.setReceiptFooter(settings.getString("user_receipt_footer3"), "3");
                            pref.setReceiptFooter(settings.getString("user_receipt_footer4"), "4");
                            pref.setReceiptFooter(settings.getString("user_receipt_footer5"), "5");

                            // merchant_nca must be numeric; otherwise parsing throws and the
                            // remaining settings are not stored.
                            pref.setNca((float) Float.parseFloat(settings.getString("merchant_nca")));
                            pref.setServiceFeeName(settings.getString("user_nca_name"));

                            if(settings.getString("user_nca_amount_enabled").equals("Y")){
                                pref.setNCAAmountEnabled(true);
                            }else{
                                pref.setNCAAmountEnabled(false);
                            }

                            // Any value other than exactly "N" counts as auto-close on. An empty
                            // time or the literal string "null" falls back to "17:30:00";
                            // auto-close off stores an empty time.
                            if(!settings.getString("merchant_batch_auto_close_enabled").equals("N")){
                                if(settings.getString("merchant_batch_close_time").equals("null") || settings.getString("merchant_batch_close_time").equals("")) {
                                    pref.setBatchCloseTime("17:30:00");
                                }else{
                                    Log.d("BATCH TIME", settings.getString("merchant_batch_close_time"));
                                    pref.setBatchCloseTime(settings.getString("merchant_batch_close_time"));
                                }
                            }else{
                                pref.setBatchCloseTime("");
                            }

                            // On devices whose manufacturer string is exactly "PAX" the
                            // batch-close alarm is scheduled here, after the close time has been
                            // stored.
                            if(AndroidUtils.getDeviceManufacturer().equals("PAX")){
                                AndroidUtils androidUtils = new AndroidUtils();
                                androidUtils.setBatchCloseAlarm(context);
                            }

                            HashMap<String, String> taxMap = new HashMap<>();

                            // Builds a tax-name to tax-value map; a repeated name keeps the last
                            // value, and an empty array stores an empty map.
                            JSONArray jsonTaxArray = settings.getJSONArray("user_tax");
                            for (int i = 0; i < jsonTaxArray.length(); i++) {
                                JSONObject jsonObject = (JSONObject) jsonTaxArray.get(i);
                                taxMap.put(jsonObject.getString("tax_name"), jsonObject.getString("tax_value"));
                            }


                            pref.setTax(taxMap);

                            // Runs on every device after the tax map is stored, whatever the
                            // manufacturer check above decided.
                            AndroidUtils androidUtils = new AndroidUtils();
                            androidUtils.setBatchCloseAlarm(context);

                        }else if(json.getString("status").equals("0") && json.has("auth") && json.getString("auth").equals("F")){
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("session", "1");
                            startActivity(intent);
                            finish();
                        }

                        // Reached for status "1", for any other status, and after the auth
                        // redirect; the widgets are filled from whatever preferences now hold.
                        loadPage();
                    } catch (Exception e) {
                        // Parse or number errors still show the page, using cached and partly
                        // updated preferences.
                        loadPage();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();

                    }
                    loadPage();
                    Log.d("ERROR", error);
                }
            }, ConfigurationSettingsActivity.this, map);
    }

    /**
     * Runs once per fetch, from the success, error or exception path. Each switch is set from its
     * preference before its listener is attached, so these initial setChecked calls neither mark
     * the screen dirty nor rewrite preferences.
     */
    public void loadPage(){
        settingContainer.setVisibility(View.VISIBLE);
        disclosureToggle.setChecked(pref.getDisclosureEnabled());
        disclosureToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Each listener writes its preference immediately, so a change is kept locally
                // even if the later save to the server fails.
                textFlag = 1;
                pref.setDisclosureEnabled(isChecked);
            }
        });

        summaryToggle.setChecked(pref.getSummaryEnabled());
        summaryToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                textFlag = 1;
                pref.setSummaryEnabled(isChecked);
            }
        });

        inventoryToggle.setChecked(pref.getMerchantInventory());
        // The portrait switch is set here but gets its listener further down; that attachment must
        // also stay after this setChecked.
        portraitToggle.setChecked(pref.getUserPortraitEnabled());
        inventoryToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                textFlag = 1;
                pref.setMerchantInventory(isChecked);
            }
        });

        // The crash and wifi switches only change local preferences; updateConfigurationSetting
        // sends neither value.
        crashToggle.setChecked(pref.getCrashEnabled());
        crashToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                textFlag = 1;
                pref.setCrashEnabled(isChecked);
            }
        });

        wifiToggle.setChecked(pref.getWifiEnabled());
        wifiToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                textFlag = 1;
                pref.setWifiEnabled(isChecked);
            }
        });

        portraitToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                textFlag = 1;
                pref.setUserPortraitEnabled(isChecked);
            }
        });


        // setSelection below also fires this callback. Because the chosen position is compared
        // with the position of the current code, that programmatic selection leaves textFlag at 0.
        defaultPageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the stored code to a position ("S" to 0, anything else to 1). Example:
                // stored "I" gives 1; picking "Keypad" (0) differs, so textFlag becomes 1 and "S"
                // is stored.
                if(position != (pref.getDefaultHomePage().equals("S") ? 0 : 1)){
                    textFlag = 1;
                }
                if(position == 0){
                    pref.setDefaultHomePage("S");
                    Log.d("SPINNER", "S");
                }else{
                    pref.setDefaultHomePage("I");
                    Log.d("SPINNER", "I");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Selects the spinner from the preference after the listener is attached; any code other
        // than "S" shows "Inventory".
        if(pref.getDefaultHomePage().equals("S")){
            defaultPageSpinner.setSelection(0);
        }else{
            defaultPageSpinner.setSelection(1);
        }

        // Only now does the body appear, with every widget filled and listening.
        body.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the user id and token with four Y/N flags and the raw home-page code, all read from
     * preferences that the listeners have already updated.
     */
    public void updateConfigurationSetting() {
        progressDialog = AndroidUtils.showLoadingDialog(context, "Saving...");
        HashMap<String, String> map = new HashMap<>();
        map.put("user_id", pref.getUserId());
        map.put("user_token", pref.getUserToken());

        // Booleans go out as "Y" or "N", the same encoding the fetch reads back.
        if (pref.getDisclosureEnabled()) {
            map.put("disclosure_enable", "Y");
        } else {
            map.put("disclosure_enable", "N");
        }

        if (pref.getSummaryEnabled()) {
            map.put("summary_enable", "Y");
        } else {
            map.put("summary_enable", "N");
        }

        if(pref.getMerchantInventory()) {
            map.put("inventory_enable","Y");
        }else{
            map.put("inventory_enable","N");
        }

        if(pref.getUserPortraitEnabled()) {
            map.put("user_portrait_enabled","Y");
        }else{
            map.put("user_portrait_enabled","N");
        }

        Log.d("SPINNER", pref.getDefaultHomePage());
        // Sent as the stored code ("S" or "I"), not as the spinner label.
        map.put("default_homepage" , pref.getDefaultHomePage());

        NetworkUtils.sendVolleyPostRequest(TcaAPI.updateconfigsetting, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                Log.d("RESULT", result);
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();

                }

                try {

                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    // On success textFlag is cleared before onBackPressed runs, so that call
                    // closes the screen instead of starting another save.
                    if(status.equals("1")){
                        textFlag = 0;
                        // True only when the saved code differs from the value captured in
                        // onCreate; a home page changed on the server since then also counts as
                        // changed.
                        if(defaultHome.equals(pref.getDefaultHomePage())){
                            pref.setDefaultHomePageChanged(false);
                        }else{
                            pref.setDefaultHomePageChanged(true);
                        }
                        onBackPressed();

                    }else if(status.equals("0")){

                        // getString throws if the response has no auth key, which lands in the
                        // catch and shows the generic toast instead of the alert.
                        if(jsonObject.getString("auth").equals("F")){
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("session", "1");
                            startActivity(intent);
                            finish();
                            return;
                        }

                        // Shown only when the session was not rejected.
                        AndroidUtils.showAlertDialog(context, "Receipt settings could not be saved");
                    }

                } catch (Exception e) {
                    // textFlag stays 1 here and in every failure path, so the next back press
                    // tries the save again.
                    e.printStackTrace();
                    AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                }
            }

            @Override
            public void onError(String error) {
                // The error toast is shown only if the dialog was still showing; textFlag stays 1,
                // so the screen cannot be left by back until a save succeeds.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    AndroidUtils.showToast(context, error);
                }
            }
        }, ConfigurationSettingsActivity.this, map);
    }

    @Override
    public void onBackPressed(){
        if(textFlag == 1){
            updateConfigurationSetting();
        }else{
            super.onBackPressed();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The action-bar up arrow uses the same save-before-leaving path as the system back
            // button.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
