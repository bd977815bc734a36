/*
 * Shows and edits the user's signature settings: whether a signature is required, an optional
 * amount threshold with its value, and whether the signature screen is horizontal or vertical.
 * onCreate builds the views and starts fetchUserSettings, which posts the user id and token,
 * copies every returned user and merchant setting into MyPreference, and then calls loadPage.
 * loadPage fills the widgets from those preferences, attaches the listeners and reveals the body.
 * Each edit writes straight to MyPreference and sets textFlag. Leaving the screen with textFlag
 * set posts the signature fields through updateSignature instead of closing, and the screen closes
 * only after the server reports success.
 */
package com.app.tca.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignatureSettingsActivity extends AppCompatActivity {

    private ConstraintLayout body;
    private LinearLayout settingContainer;
    private SwitchButton signatureToggle, thresholdToggle;
    private RelativeLayout thresholdAmountLayout;
    private EditText thresholdAmount;
    private MyPreference pref;
    /**
     * Holds whichever loading dialog is current, the fetch one or the save one, so each network
     * callback dismisses the dialog its own request opened.
     */
    KProgressHUD progressDialog;
    private ArrayAdapter<String> windowAdapter;
    /**
     * Position 0 holds "Horizontal" and position 1 holds "Vertical"; the spinner listener and
     * loadPage map these positions to the stored window codes "H" and "V".
     */
    List<String> spinnerList = new ArrayList<>();
    private AppCompatSpinner signatureScreenSpinner;


    /**
     * Refers to this activity, so the anonymous listeners and network callbacks can use it to open
     * dialogs, start LoginActivity and cast to Activity for hideKeyboard.
     */
    private Context context = this;

    /**
     * Dirty flag: 0 means nothing has been edited since load or the last successful save, and 1
     * means at least one setting changed. onBackPressed reads it to decide between saving and
     * closing.
     */
    private int textFlag=0;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape and phones to portrait, so the layout is never rebuilt
        // by rotation while a request is in flight.
        if (AndroidUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Registers this activity in the static DeviceService fields before the layout is set; the
        // empty currentActivity marks a screen with no special name there.
        DeviceService.context = this;
        setContentView(R.layout.activity_signature_settings);
        DeviceService.currentActivity = "";
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);
        pref = new MyPreference(this);

       // The list is filled before findViews builds the adapter on it, so the spinner offers both
       // entries as soon as it is attached.
       spinnerList.add("Horizontal");
       spinnerList.add("Vertical");

        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo)).setText("SIGNATURE");
        // Views must be found before setColors paints body and before fetchUserSettings, whose
        // callbacks call loadPage on these fields.
        findViews();
        setColors();

        fetchUserSettings();
    }

    /**
     * Binds the widgets, hides body and settingContainer until loadPage has filled them, and wires
     * the screen-orientation spinner to the preferences.
     */
    private void findViews() {
        body = findViewById(R.id.body);
        settingContainer = findViewById(R.id.settingContainer);
        signatureToggle = findViewById(R.id.signature_toggle);
        thresholdToggle = findViewById(R.id.threshold_toggle);
        thresholdAmountLayout = findViewById(R.id.thresholdAmountLayout);
        thresholdAmount = findViewById(R.id.threshold_amount);
        signatureScreenSpinner = findViewById(R.id.signatureScreenSpinner);

        body.setVisibility(View.GONE);
        settingContainer.setVisibility(View.GONE);

        windowAdapter = new ArrayAdapter<>(signatureScreenSpinner.getContext(), R.layout.dropdown_item, spinnerList);
        windowAdapter.setDropDownViewResource(R.layout.dropdown_items);
        signatureScreenSpinner.setAdapter(windowAdapter);

        signatureScreenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores two kinds of selection event. Events before loadPage has shown the body
                // are skipped, which covers the first selection fired when the adapter is
                // attached. Events whose position already matches the stored window are also
                // skipped: with "V" stored, loadPage selects position 1, and since (1 == 0) is
                // false and "V".equals("H") is false, both sides agree and the method returns.
                // Only a real change by the user marks the screen dirty.
                if (body.getVisibility() != View.VISIBLE || (position == 0) == pref.getSignWindow().equals("H")) {
                    return;
                }
                textFlag=1;
                if(position == 0){
                    pref.setSignWindow("H");
                    Log.d("SPINNER", "S");
                }else{
                    pref.setSignWindow("V");
                    Log.d("SPINNER", "I");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Fetches the complete settings record, not only the signature fields, and caches each field
     * in MyPreference. Every outcome ends in loadPage: success, a non-success status, a parse
     * error and a network error all reach it, so the screen always shows, at worst with previously
     * cached values.
     */
    public void fetchUserSettings() {

        progressDialog = AndroidUtils.showLoadingDialog(context, "Fetching Signature Settings...");

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", pref.getUserId());
        params.put("user_token", pref.getUserToken());


        NetworkUtils.sendVolleyPostRequest(TcaAPI.fetchusersettings, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Log.d("RESULT", result);

                try {

                    JSONObject mainObject = new JSONObject(result);
                    // Status "1" carries the settings. Status "0" with auth "F" sends the user to
                    // LoginActivity with session "1" and finishes this screen; loadPage still runs
                    // afterwards.
                    if (mainObject.getString("status").equals("1")) {

                        // user_settings is read as a string and parsed again as its own
                        // JSONObject. Any key missing below throws a JSONException, and a bad
                        // number makes Float.parseFloat throw; either way the outer catch stops
                        // the copying part-way, and the preferences already written stay written.
                        String s1 = mainObject.getString("user_settings");
                        JSONObject j = new JSONObject(s1);

                            pref.setUserPin(j.getString("user_pin"));
                            pref.setUserType(j.getString("user_type"));

                            if (j.getString("user_tax_enabled").equals("Y")) {
                                pref.setTaxEnabled(true);
                            } else {
                                pref.setTaxEnabled(false);
                            }
                            if (j.getString("user_tablet_portrait_enabled").equals("Y")) {
                                pref.setUserPortraitEnabled(true);
                            } else {
                                pref.setUserPortraitEnabled(false);
                            }
                            // The custom-tip and tip-on-sign flags are only read when tips are
                            // enabled. Otherwise all three tip preferences are forced to false,
                            // whatever the server sends for the nested keys.
                            if (j.getString("user_tip_enabled").equals("Y")) {
                                pref.setTipEnabled(true);
                                if (j.getString("user_custom_tip_enabled").equals("Y")) {
                                    pref.setCustomTipEnabled(true);
                                } else {
                                    pref.setCustomTipEnabled(false);
                                }
                                if (j.getString("user_tip_on_sign_enabled").equals("Y")) {
                                    pref.setTipOnSignEnabled(true);
                                } else {
                                    pref.setTipOnSignEnabled(false);
                                }
                            } else {
                                pref.setTipEnabled(false);
                                pref.setCustomTipEnabled(false);
                                pref.setTipOnSignEnabled(false);
                            }

                            if (j.getString("user_tip_adjustment_enabled").equals("Y")) {
                                pref.setTipAdjustEnabled(true);
                            } else {
                                pref.setTipAdjustEnabled(false);
                            }


                            if (j.getString("merchant_tip_nca_enabled").equals("Y")) {
                                pref.setNCAOnTipEnabled(true);
                            } else {
                                pref.setNCAOnTipEnabled(false);
                            }

                            if (j.getString("merchant_rsai_enabled").equals("Y")) {
                                pref.setRSAIEnabled(true);
                            } else {
                                pref.setRSAIEnabled(false);
                            }

                            Log.d("SIGN WINDOW",j.getString("user_sign_window"));

                            // The stored window code is compared with "H" in loadPage and in the
                            // spinner guard. Any other value is treated as vertical.
                            pref.setSignWindow(j.getString("user_sign_window"));

                            pref.setDefaultTip1(Float.parseFloat(j.getString("user_default_tip1")));
                            pref.setDefaultTip2(Float.parseFloat(j.getString("user_default_tip2")));
                            pref.setDefaultTip3(Float.parseFloat(j.getString("user_default_tip3")));

                            pref.setCustomTip1(Float.parseFloat(j.getString("user_custom_tip1")));
                            pref.setCustomTip2(Float.parseFloat(j.getString("user_custom_tip2")));
                            pref.setCustomTip3(Float.parseFloat(j.getString("user_custom_tip3")));

                            // Counts the enabled checkout methods. Each enabled method also
                            // overwrites the default, so the default ends up as the last enabled
                            // one in the order C, D, K, Q, G, E. For example, with credit and cash
                            // enabled the default is "K" and the count is 2. With none enabled,
                            // the default keeps its earlier cached value.
                            int checkoutFlag = 0;

                            if (j.getString("merchant_checkout_credit").equals("Y")) {
                                pref.setCheckoutCredit(true);
                                pref.setDefaultCheckout("C");
                                checkoutFlag = checkoutFlag + 1;
                            } else {
                                pref.setCheckoutCredit(false);
                            }
                            if (j.getString("merchant_checkout_debit").equals("Y")) {
                                pref.setCheckoutDebit(true);
                                pref.setDefaultCheckout("D");
                                checkoutFlag = checkoutFlag + 1;
                            } else {
                                pref.setCheckoutDebit(false);
                            }
                            if (j.getString("merchant_checkout_cash").equals("Y")) {
                                pref.setCheckoutCash(true);
                                pref.setDefaultCheckout("K");
                                checkoutFlag = checkoutFlag + 1;
                            } else {
                                pref.setCheckoutCash(false);
                            }
                            if (j.getString("merchant_checkout_check").equals("Y")) {
                                pref.setCheckoutCheck(true);

                                pref.setDefaultCheckout("Q");
                                checkoutFlag = checkoutFlag + 1;
                            } else {
                                pref.setCheckoutCheck(false);
                            }
                            if (j.getString("merchant_checkout_gift").equals("Y")) {
                                pref.setCheckoutGift(true);
                                pref.setDefaultCheckout("G");
                                checkoutFlag = checkoutFlag + 1;
                            } else {
                                pref.setCheckoutGift(false);
                            }
                            if (j.getString("merchant_checkout_ebt").equals("Y")) {
                                pref.setCheckoutEbt(true);
                                pref.setDefaultCheckout("E");
                                checkoutFlag = checkoutFlag + 1;
                            } else {
                                pref.setCheckoutEbt(false);
                            }
                            // Single-checkout mode holds only when exactly one method is enabled;
                            // both zero and several methods give false.
                            if (checkoutFlag != 1) {
                                pref.setSingleCheckout(false);
                            } else {
                                pref.setSingleCheckout(true);
                            }
                            if (j.getString("user_sign_enabled").equals("Y")) {
                                pref.setSignEnabled(true);
                            } else {
                                pref.setSignEnabled(false);
                            }
                            if (j.getString("user_sign_threshold_enabled").equals("Y")) {
                                pref.setSignatureThresholdEnabled(true);
                            } else {
                                pref.setSignatureThresholdEnabled(false);
                            }
                            // The threshold value is stored even when the threshold is disabled,
                            // so loadPage can show it in the amount field either way.
                            pref.setSignatureThreshold(Float.parseFloat(j.getString("user_sign_threshold_value")));


                            if (j.getString("user_summary_enabled").equals("Y")) {
                                pref.setSummaryEnabled(true);
                            } else {
                                pref.setSummaryEnabled(false);
                            }
                            if (j.getString("user_nca_enabled").equals("Y")) {
                                pref.setNCAEnabled(true);
                            } else {
                                pref.setNCAEnabled(false);
                            }
                            if (j.getString("user_disclosure_enabled").equals("Y")) {
                                pref.setDisclosureEnabled(true);
                            } else {
                                pref.setDisclosureEnabled(false);
                            }
                            if (j.getString("user_inventory_enabled").equals("Y")) {
                                pref.setMerchantInventory(true);
                            } else {
                                pref.setMerchantInventory(false);
                            }

                            pref.setDefaultHomePage(j.getString("user_default_homepage"));

                            if (j.getString("user_pin_enabled").equals("Y")) {
                                pref.setPinEnabled(true);
                            } else {
                                pref.setPinEnabled(false);
                            }

                            if (j.getString("user_receipt_enabled").equals("Y")) {
                                pref.setReceiptEnabled(true);
                            } else {
                                pref.setReceiptEnabled(false);
                            }

                            if (j.getString("user_customer_receipt_enabled").equals("Y")) {
                                pref.setCustomerReceiptEnabled(true);
                            } else {
                                pref.setCustomerReceiptEnabled(false);
                            }
                            if (j.getString("user_text_receipt_enabled").equals("Y")) {
                                pref.setTextReceiptEnabled(true);
                            } else {
                                pref.setTextReceiptEnabled(false);
                            }
                            if (j.getString("user_email_receipt_enabled").equals("Y")) {
                                pref.setEmailReceiptEnabled(true);
                            } else {
                                pref.setEmailReceiptEnabled(false);
                            }
                            if (j.getString("user_print_receipt_enabled").equals("Y")) {
                                pref.setPrintReceiptEnabled(true);
                            } else {
                                pref.setPrintReceiptEnabled(false);
                            }
                            if (j.getString("user_product_receipt_enabled").equals("Y")) {
                                pref.setProductReceiptEnabled(true);
                            } else {
                                pref.setProductReceiptEnabled(false);
                            }
                            if (j.getString("user_sign_receipt_enabled").equals("Y")) {
                                pref.setSignReceiptEnabled(true);
                            } else {
                                pref.setSignReceiptEnabled(false);
                            }

                            // The five header lines and the five footer lines are stored under the
                            // slot keys "1" to "5", in order.
                            pref.setReceiptHeader(j.getString("user_receipt_header1"), "1");
                            pref.setReceiptHeader(j.getString("user_receipt_header2"), "2");
                            pref.setReceiptHeader(j.getString("user_receipt_header3"), "3");
                            pref.setReceiptHeader(j.getString("user_receipt_header4"), "4");
                            pref.setReceiptHeader(j.getString("user_receipt_header5"), "5");

                            pref.setReceiptFooter(j.getString("user_receipt_footer1"), "1");
                            pref.setReceiptFooter(j.getString("user_receipt_footer2"), "2");
                            pref.setReceiptFooter(j.getString("user_receipt_footer3"), "3");
                            pref.setReceiptFooter(j.getString("user_receipt_footer4"), "4");
                            pref.setReceiptFooter(j.getString("user_receipt_footer5"), "5");

                            pref.setNca(Float.parseFloat(j.getString("merchant_nca")));
                            pref.setServiceFeeName(j.getString("user_nca_name"));
                            if (j.getString("user_nca_amount_enabled").equals("Y")) {
                                pref.setNCAAmountEnabled(true);
                            } else {
                                pref.setNCAAmountEnabled(false);
                            }

                            // The batch close time is the empty string when auto-close is "N".
                            // Otherwise a literal "null" or an empty time from the server falls
                            // back to "17:30:00", and any other value is stored as sent.
                            if (j.getString("merchant_batch_auto_close_enabled").equals("N")) {
                                pref.setBatchCloseTime("");
                            } else {
                                if (j.getString("merchant_batch_close_time").equals("null") || j.getString("merchant_batch_close_time").equals("") ) {
                                    pref.setBatchCloseTime("17:30:00");
                                }else {
                                    Log.d("BATCH TIME",j.getString("merchant_batch_close_time"));
                                    pref.setBatchCloseTime(j.getString("merchant_batch_close_time"));
                                }
                            }

                            if(AndroidUtils.getDeviceManufacturer().equals("PAX")){
                                 new AndroidUtils().setBatchCloseAlarm(context);
                            }

                            //Tax Calculation
                            HashMap<String, String> taxHashMap = new HashMap<>();
                            // Builds a name-to-value map of the user's taxes. When two entries
                            // share a tax_name, the later one wins. An empty array stores an empty
                            // map.
                            JSONArray taxArray = j.getJSONArray("user_tax");
                            for (int i = 0; i < taxArray.length(); i++) {
                                JSONObject taxObject = (JSONObject) taxArray.get(i);
                                taxHashMap.put(taxObject.getString("tax_name"), taxObject.getString("tax_value"));
                            }
                            pref.setTax(taxHashMap);

                            new AndroidUtils().setBatchCloseAlarm(context);

                    } else if (mainObject.getString("status").equals("0")) {
                        if (mainObject.has("auth")) {
                            if (mainObject.getString("auth").equals("F")) {
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("session", "1");
                                startActivity(intent);
                                finish();
                            }
                        }
                    }

                    // Runs even after the login redirect above, because it sits outside the status
                    // checks; the catch below does the same when parsing fails.
                    loadPage();
                } catch (Exception e) {
                    loadPage();
                    e.printStackTrace();
                }


            }

            @Override
            public void onError(String error) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                loadPage();
                Log.d("ERROR", error);

            }
        }, this, params);


    }

    /**
     * Fills the widgets from MyPreference and attaches the edit listeners afterwards. Because of
     * that order, the setText and setChecked calls made during the load do not set textFlag.
     */
    public void loadPage() {
        // Locale.US keeps a dot as the decimal mark, so the watcher's Float.parseFloat can read
        // the field back. For example, 25.5 is shown as "25.50"; a comma locale would give
        // "25,50", which parseFloat rejects.
        thresholdAmount.setText(String.format(Locale.US, "%.2f",pref.getSignatureThreshold()));

        signatureToggle.setChecked(pref.getSignEnabled());

        // With signatures off, the threshold switch is shown unchecked, but the stored threshold
        // preference is left as it is.
        if (pref.getSignEnabled()) {
            if (pref.getSignatureThresholdEnabled()) {
                pref.setSignatureThresholdEnabled(true);
                thresholdToggle.setChecked(true);
            } else {
                pref.setSignatureThresholdEnabled(false);
                thresholdToggle.setChecked(false);
            }
        } else {
            thresholdToggle.setChecked(false);
        }

        // On the keyboard's Done action, drops focus and hides the keyboard. Returning false lets
        // the editor's default handling of the action still run.
        thresholdAmount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    thresholdAmount.clearFocus();
                    hideKeyboard((Activity) context);
                }
                return false;
            }
        });

        // Tapping anywhere on the threshold row enables and focuses the field and puts the cursor
        // at the end: for "25.00" the selection goes to index 5. It then opens the keyboard.
        thresholdAmountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thresholdAmount.setEnabled(true);
                thresholdAmount.requestFocus();
                thresholdAmount.setSelection(thresholdAmount.getText().length());
                openKeyboard();
            }
        });

        // Writes the threshold setting at once and shows or hides the amount row. The server only
        // hears of the change when the user goes back.
        thresholdToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Log.d("TEST", "" + isChecked);
                textFlag=1;
                pref.setSignatureThresholdEnabled(isChecked);
                if(isChecked){
                    thresholdAmountLayout.setVisibility(View.VISIBLE);
                } else {
                    thresholdAmountLayout.setVisibility(View.GONE);
                }
            }
        });

        // Writes the signature setting and shows or hides the whole settings container. Turning it
        // off keeps the threshold preference unchanged.
        signatureToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Log.d("TEST", "" + isChecked);
                textFlag=1;
                pref.setSignEnabled(isChecked);
                if(isChecked){
                    settingContainer.setVisibility(View.VISIBLE);

                } else {
                    settingContainer.setVisibility(View.GONE);
                }
            }
        });


        thresholdAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // An empty field stores 0.0. Text that does not parse, such as "." or "1.2.3", stores
            // 0.0 and replaces the text with "0.0". That replacement fires this watcher again,
            // which then parses "0.0" without error.
            @Override
            public void afterTextChanged(Editable s) {
                textFlag=1;
                if (s.toString().equals("")) {
                    pref.setSignatureThreshold(0.0f);
                } else {
                    try {
                        pref.setSignatureThreshold(Float.parseFloat(s.toString()));
                    } catch (Exception e) {
                        pref.setSignatureThreshold(0.0f);
                        thresholdAmount.setText("0.0");
                        e.printStackTrace();
                    }
                }
            }
        });


        // The body is revealed only after the listeners are attached. The spinner guard depends on
        // this visibility to tell the load's own selection apart from the user's.
        body.setVisibility(View.VISIBLE);

        if(pref.getSignEnabled()){
            settingContainer.setVisibility(View.VISIBLE);
            if(pref.getSignatureThresholdEnabled()){
                thresholdAmountLayout.setVisibility(View.VISIBLE);
            } else {
                thresholdAmountLayout.setVisibility(View.GONE);
            }
        } else {
            settingContainer.setVisibility(View.GONE);
        }

        // Selecting here makes the spinner fire onItemSelected. The guard there sees that the
        // position matches the stored code and does not mark the screen dirty.
        if(pref.getSignWindow().equals("H")){
            signatureScreenSpinner.setSelection(0);
        } else {
            signatureScreenSpinner.setSelection(1);
        }

    }

    /**
     * Posts the signature fields with the user id and token: the sign flag and threshold flag as
     * "Y" or "N", the threshold as String.valueOf of the float (25.5 becomes "25.5"), and the
     * window code. On status "1" it clears textFlag and calls onBackPressed again, which now
     * closes the screen.
     */
    public void updateSignature(){

        progressDialog = AndroidUtils.showLoadingDialog(context, "Saving...");

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", pref.getUserId());
        params.put("user_token", pref.getUserToken());

        if(pref.getSignEnabled()){
            params.put("sign_enable", "Y");
        } else {
            params.put("sign_enable", "N");
        }

        if(pref.getSignatureThresholdEnabled()){
            params.put("sign_threshold_enable", "Y");
        } else {
            params.put("sign_threshold_enable", "N");
        }
        params.put("sign_threshold_value", String.valueOf(pref.getSignatureThreshold()));
        params.put("user_sign_window", pref.getSignWindow());

        NetworkUtils.sendVolleyPostRequest(TcaAPI.updatesignature, new NetworkUtils.VolleyCallbackString() {

            @Override
            public void onSuccess(String result) {
                Log.d("RESULT", result);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try{
                    JSONObject mainObject = new JSONObject(result);
                    String status = mainObject.getString("status");
                    if (status.equals("1")) {
                        textFlag=0;
                        onBackPressed();
                    } else if (status.equals("0")) {
                        // A status "0" response without an "auth" key throws here, so the catch
                        // shows the generic toast instead of the alert. With auth "F",
                        // LoginActivity is started and this screen finished before the alert is
                        // shown.
                        if (mainObject.getString("auth").equals("F")) {
                            Intent mIntent = new Intent(context, LoginActivity.class);
                            mIntent.putExtra("session", "1");
                            startActivity(mIntent);
                            finish();
                        }
                        AndroidUtils.showAlertDialog(context, "Sigmature settings could not be saved");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    AndroidUtils.showToast(context,"Something went wrong! Please try again!");
                }

            }
            // On a network error, textFlag stays 1, so the next back press tries the save again
            // instead of closing.
            @Override
            public void onError(String error) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    AndroidUtils.showToast(context,error);
                }
            }
        }, this, params);

    }

    /**
     * Toggles the soft keyboard with SHOW_FORCED, so it appears even though the field was focused
     * from code and not by a touch on the field itself.
     */
    public void openKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Back, and the toolbar's home button through onOptionsItemSelected, closes the screen only
     * when nothing is unsaved. Otherwise it starts the save, and the successful save calls back in
     * here with textFlag reset to 0.
     */
    @Override
    public void onBackPressed() {
        hideKeyboard(this);
        if(textFlag==1){
            updateSignature();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Static so it can be passed any activity. Both the Done action and onBackPressed call it
     * before focus moves away.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Paints the action bar and the body with the stored colour strings. Color.parseColor throws
     * IllegalArgumentException if a stored string is not a valid colour, which would stop
     * onCreate.
     */
    public void setColors() {

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        body.setBackgroundColor(Color.parseColor(pref.getSidebarColor()));

    }


    /**
     * The home-as-up arrow goes through onBackPressed, so it saves pending changes the same way
     * the system back button does.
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
