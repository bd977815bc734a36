/*
 * Shows and edits the merchant's tip options. On open it posts the user id and token to the
 * settings endpoint and copies every returned setting into MyPreference; loadPage then fills the
 * switches and the three custom tip fields from those preferences and reveals the screen. Each
 * switch change or text edit writes straight to MyPreference and sets textFlag to 1. Leaving by
 * the back key or the action bar arrow goes through onBackPressed. When textFlag is 1, that posts
 * the tip values to the update endpoint, and the screen closes only after the server returns
 * status 1.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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

public class TipSettingsActivity extends AppCompatActivity {

    /**
     * settingContainer holds the tip options and is visible only while tips are enabled;
     * customContainer holds the three custom tip fields and is visible only while custom tips are
     * enabled.
     */
    private LinearLayout settingContainer, customContainer;
    private SwitchButton tipToggle, customTipToggle, tipSignToggle;
    private RelativeLayout tipValueLayout1, tipValueLayout2, tipValueLayout3;
    private EditText tipValue1, tipValue2, tipValue3;
    private ScrollView body;
    private MyPreference pref;
    /**
     * Kept so the anonymous listeners and network callbacks, where this means the callback object,
     * can reach the activity; the editor listeners cast it back to Activity for hideKeyboard.
     */
    private Context context = this;
    /**
     * Change marker: 0 means nothing changed since the page was loaded or last saved, 1 means a
     * switch or tip field changed; onBackPressed reads it to choose between saving and closing.
     */
    private int textFlag = 0;
    /**
     * Holds whichever loading dialog was shown last; the fetch and the save each replace it and
     * dismiss it in their callbacks.
     */
    KProgressHUD progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is requested before setContentView; tablets are fixed to landscape and every
        // other device to portrait.
        if (AndroidUtils.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Stores this activity in DeviceService's static context field and sets its
        // currentActivity field to an empty string.
        DeviceService.context = this;
        setContentView(R.layout.activity_tip_settings);
        DeviceService.currentActivity = "";

        // The action bar uses a custom layout whose actionBarLogo TextView carries the title, with
        // the back indicator shown; every call here dereferences getSupportActionBar directly.
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);

        // pref must exist before setColors, which reads the colour strings from it, and before
        // fetchUserSettings, which reads the credentials.
        pref = new MyPreference(this);

        TextView title = getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        title.setText("TIPS");

        // Order matters: findViews binds body before setColors paints it, and fetchUserSettings
        // runs last because its callbacks call loadPage, which uses every bound view.
        findViews();
        setColors();

        fetchUserSettings();
    }

    /**
     * Binds every view used later and hides body and settingContainer, so nothing shows until
     * loadPage has applied the stored settings.
     */
    private void findViews() {
        body = findViewById(R.id.body);
        settingContainer = findViewById(R.id.settingContainer);
        tipToggle = findViewById(R.id.tipToggle);
        tipValueLayout1 = findViewById(R.id.tipValueLayout1);
        tipValue1 = findViewById(R.id.tipValue1);
        tipValueLayout2 = findViewById(R.id.tipValueLayout2);
        tipValue2 = findViewById(R.id.tipValue2);
        tipValueLayout3 = findViewById(R.id.tipValueLayout3);
        tipValue3 = findViewById(R.id.tipValue3);
        customTipToggle = findViewById(R.id.customTipToggle);
        customContainer = findViewById(R.id.customContainer);
        tipSignToggle = findViewById(R.id.tipSignToggle);

        body.setVisibility(View.GONE);
        settingContainer.setVisibility(View.GONE);
    }

    /**
     * Color.parseColor throws IllegalArgumentException when a stored colour string is not in a
     * form it recognises, which would abort onCreate.
     */
    public void setColors() {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        body.setBackgroundColor(Color.parseColor(pref.getSidebarColor()));
    }

    /**
     * Shows a loading dialog and posts the credentials; the success path, a failed JSON parse and
     * the network error path all end in loadPage, so the screen is revealed in each case.
     */
    public void fetchUserSettings() {
        progressDialog = AndroidUtils.showLoadingDialog(context, "Fetching Tip Settings...");
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", pref.getUserId());
        params.put("user_token", pref.getUserToken());
        NetworkUtils.sendVolleyPostRequest(TcaAPI.fetchusersettings, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                // The dialog is dismissed before parsing, so a parse failure below still leaves no
                // dialog on screen.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Log.d("RESULT", result);
                try {
                    // user_settings is read as a string and parsed again as its own JSON object.
                    // getString throws on any absent key, which jumps to the catch; settings
                    // already written before that key stay stored.
                    JSONObject mainObj = new JSONObject(result);
                    if (mainObj.getString("status").equals("1")) {
                        JSONObject object = new JSONObject(mainObj.getString("user_settings"));
                        pref.setUserPin(object.getString("user_pin"));
                        pref.setUserType(object.getString("user_type"));
                        // Every flag follows the same rule: only the exact string "Y" yields true,
                        // so "y", "N", "" or "null" all store false.
                        if (object.getString("user_tax_enabled").equals("Y")) {
                            pref.setTaxEnabled(true);
                        } else {
                            pref.setTaxEnabled(false);
                        }
                        if (object.getString("user_tablet_portrait_enabled").equals("Y"))
                            pref.setUserPortraitEnabled(true);
                        else
                            pref.setUserPortraitEnabled(false);
                        // The custom tip and tip-on-sign flags are read only when tips are
                        // enabled; with tips off both are forced to false whatever the server
                        // sent, so loadPage shows all three switches off.
                        if (object.getString("user_tip_enabled").equals("Y")) {
                            pref.setTipEnabled(true);
                            if (object.getString("user_custom_tip_enabled").equals("Y"))
                                pref.setCustomTipEnabled(true);
                            else
                                pref.setCustomTipEnabled(false);
                            if (object.getString("user_tip_on_sign_enabled").equals("Y"))
                                pref.setTipOnSignEnabled(true);
                            else
                                pref.setTipOnSignEnabled(false);
                        } else {
                            pref.setTipEnabled(false);
                            pref.setCustomTipEnabled(false);
                            pref.setTipOnSignEnabled(false);
                        }
                        if (object.getString("merchant_rsai_enabled").equals("Y"))
                            pref.setRSAIEnabled(true);
                        else
                            pref.setRSAIEnabled(false);
                        if (object.getString("user_tip_adjustment_enabled").equals("Y"))
                            pref.setTipAdjustEnabled(true);
                        else
                            pref.setTipAdjustEnabled(false);
                        if (object.getString("merchant_tip_nca_enabled").equals("Y"))
                            pref.setNCAOnTipEnabled(true);
                        else
                            pref.setNCAOnTipEnabled(false);
                        pref.setSignWindow(object.getString("user_sign_window"));
                        Log.d("TIPSIGN", object.getString("user_tip_on_sign_enabled"));
                        // Float.parseFloat throws NumberFormatException on a non-numeric value
                        // such as "null", and the catch then skips every setting below this point.
                        pref.setDefaultTip1(Float.parseFloat(object.getString("user_default_tip1")));
                        pref.setDefaultTip2(Float.parseFloat(object.getString("user_default_tip2")));
                        pref.setDefaultTip3(Float.parseFloat(object.getString("user_default_tip3")));
                        pref.setCustomTip1(Float.parseFloat(object.getString("user_custom_tip1")));
                        pref.setCustomTip2(Float.parseFloat(object.getString("user_custom_tip2")));
                        pref.setCustomTip3(Float.parseFloat(object.getString("user_custom_tip3")));

                        // Number of enabled checkout types; the last enabled one becomes the default
                        int flag = 0;
                        // The six types are checked in a fixed order, and each enabled one
                        // overwrites the default. With credit and cash enabled and the rest off,
                        // flag ends at 2 and the default is "K", because cash is checked after
                        // credit. With only debit enabled, flag is 1 and the default is "D".
                        if (object.getString("merchant_checkout_credit").equals("Y")) {
                            flag++;
                            pref.setCheckoutCredit(true);
                            pref.setDefaultCheckout("C");
                        } else
                            pref.setCheckoutCredit(false);
                        if (object.getString("merchant_checkout_debit").equals("Y")) {
                            flag++;
                            pref.setCheckoutDebit(true);
                            pref.setDefaultCheckout("D");
                        } else
                            pref.setCheckoutDebit(false);
                        if (object.getString("merchant_checkout_cash").equals("Y")) {
                            flag++;
                            pref.setCheckoutCash(true);
                            pref.setDefaultCheckout("K");
                        } else
                            pref.setCheckoutCash(false);
                        if (object.getString("merchant_checkout_check").equals("Y")) {
                            flag++;
                            pref.setCheckoutCheck(true);
                            pref.setDefaultCheckout("Q");
                        } else
                            pref.setCheckoutCheck(false);
                        if (object.getString("merchant_checkout_gift").equals("Y")) {
                            flag++;
                            pref.setCheckoutGift(true);
                            pref.setDefaultCheckout("G");
                        } else
                            pref.setCheckoutGift(false);
                        if (object.getString("merchant_checkout_ebt").equals("Y")) {
                            flag++;
                            pref.setCheckoutEbt(true);
                            pref.setDefaultCheckout("E");
                        }else
                            pref.setCheckoutEbt(false);

                        // Exactly one enabled type sets single checkout. With zero enabled types
                        // it is false, and setDefaultCheckout is never called, so the previously
                        // stored default stays.
                        if (flag != 1) {
                            pref.setSingleCheckout(false);
                        } else {
                            pref.setSingleCheckout(true);
                        }

                        if (object.getString("user_sign_enabled").equals("Y"))
                            pref.setSignEnabled(true);
                        else
                            pref.setSignEnabled(false);
                        if (object.getString("user_sign_threshold_enabled").equals("Y")) {
                            pref.setSignatureThresholdEnabled(true);
                        } else
                            pref.setSignatureThresholdEnabled(false);
                        // The threshold value is parsed even when the threshold switch is off, so
                        // a non-numeric value still stops the rest of the parse.
                        pref.setSignatureThreshold(Float.parseFloat(object.getString("user_sign_threshold_value")));
                        if (object.getString("user_summary_enabled").equals("Y"))
                            pref.setSummaryEnabled(true);
                        else
                            pref.setSummaryEnabled(false);
                        if (object.getString("user_nca_enabled").equals("Y"))
                            pref.setNCAEnabled(true);
                        else
                            pref.setNCAEnabled(false);
                        if (object.getString("user_disclosure_enabled").equals("Y"))
                            pref.setDisclosureEnabled(true);
                        else
                            pref.setDisclosureEnabled(false);

                        if (object.getString("user_inventory_enabled").equals("Y"))
                            pref.setMerchantInventory(true);
                        else
                            pref.setMerchantInventory(false);

                        pref.setDefaultHomePage(object.getString("user_default_homepage"));

                        if (object.getString("user_pin_enabled").equals("Y"))
                            pref.setPinEnabled(true);
                        else
                            pref.setPinEnabled(false);

                        if (object.getString("user_receipt_enabled").equals("Y"))
                            pref.setReceiptEnabled(true);
                        else
                            pref.setReceiptEnabled(false);

                        if (object.getString("user_customer_receipt_enabled").equals("Y"))
                            pref.setCustomerReceiptEnabled(true);
                        else
                            pref.setCustomerReceiptEnabled(false);

                        if (object.getString("user_text_receipt_enabled").equals("Y"))
                            pref.setTextReceiptEnabled(true);
                        else
                            pref.setTextReceiptEnabled(false);

                        if (object.getString("user_email_receipt_enabled").equals("Y"))
                            pref.setEmailReceiptEnabled(true);
                        else
                            pref.setEmailReceiptEnabled(false);

                        if (object.getString("user_print_receipt_enabled").equals("Y"))
                            pref.setPrintReceiptEnabled(true);
                        else
                            pref.setPrintReceiptEnabled(false);

                        if (object.getString("user_sign_receipt_enabled").equals("Y"))
                            pref.setSignReceiptEnabled(true);
                        else
                            pref.setSignReceiptEnabled(false);


                        if (object.getString("user_product_receipt_enabled").equals("Y"))
                            pref.setProductReceiptEnabled(true);
                        else
                            pref.setProductReceiptEnabled(false);

                        // Header and footer lines are stored under the slot labels "1" to "5",
                        // passed as the second argument.
                        pref.setReceiptHeader(object.getString("user_receipt_header1"), "1");
                        pref.setReceiptHeader(object.getString("user_receipt_header2"), "2");
                        pref.setReceiptHeader(object.getString("user_receipt_header3"), "3");
                        pref.setReceiptHeader(object.getString("user_receipt_header4"), "4");
                        pref.setReceiptHeader(object.getString("user_receipt_header5"), "5");

                        pref.setReceiptFooter(object.getString("user_receipt_footer1"), "1");
                        pref.setReceiptFooter(object.getString("user_receipt_footer2"), "2");
                        pref.setReceiptFooter(object.getString("user_receipt_footer3"), "3");
                        pref.setReceiptFooter(object.getString("user_receipt_footer4"), "4");
                        pref.setReceiptFooter(object.getString("user_receipt_footer5"), "5");

                        pref.setNca(Float.parseFloat(object.getString("merchant_nca")));
                        pref.setServiceFeeName(object.getString("user_nca_name"));

                        if(object.getString("user_nca_amount_enabled").equals("Y"))
                            pref.setNCAAmountEnabled(true);
                        else
                            pref.setNCAAmountEnabled(false);

                        // Any value other than exactly "N" counts as auto close on. A close time
                        // of the literal text "null" or an empty string then falls back to
                        // "17:30:00"; otherwise the server time is stored unchanged. With auto
                        // close off, an empty string is stored.
                        if (!object.getString("merchant_batch_auto_close_enabled").equals("N"))
                        {
                            if (object.getString("merchant_batch_close_time").equals("null") || object.getString("merchant_batch_close_time").equals(""))
                                pref.setBatchCloseTime("17:30:00");
                            else {
                                Log.d("BATCH TIME", object.getString("merchant_batch_close_time"));
                                pref.setBatchCloseTime(object.getString("merchant_batch_close_time"));
                            }
                        }
                        else
                            pref.setBatchCloseTime("");
                        // The alarm is scheduled here only when the manufacturer reads exactly
                        // "PAX", and unconditionally once more after the tax list is stored.
                        if(AndroidUtils.getDeviceManufacturer().equals("PAX"))
                            new AndroidUtils().setBatchCloseAlarm(context);
                        // Each user_tax entry maps tax_name to tax_value. A repeated name keeps
                        // the later entry's value, and an empty array stores an empty map.
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONArray array = object.getJSONArray("user_tax");
                        for (int i = 0; i < array.length(); i++) {
                            // An entry that is not a JSON object fails the cast and ends in the
                            // generic catch.
                            JSONObject taxObj = (JSONObject) array.get(i);
                            map.put(taxObj.getString("tax_name"), taxObj.getString("tax_value"));
                        }
                        pref.setTax(map);
                        new AndroidUtils().setBatchCloseAlarm(context);
                    } else if (mainObj.getString("status").equals("0")) {
                        // Only status "0" together with auth "F" starts LoginActivity with session
                        // "1" and finishes this screen; loadPage below still runs for every
                        // status.
                        if (mainObj.has("auth")) {
                            if (mainObj.getString("auth").equals("F")) {
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("session", "1");
                                startActivity(intent);
                                finish();
                            }
                        }
                    }

                    loadPage();
                } catch (Exception e) {
                    // Any parse or cast failure still shows the page from the preferences as they
                    // stand after the partial update.
                    loadPage();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                // The network error path writes no preferences and shows the page from the values
                // stored earlier.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                loadPage();
                Log.d("ERROR", error);
            }

        }, this, params);
    }

    /**
     * The setText and setChecked calls here run before any watcher or listener is attached, so
     * loading the initial values does not set textFlag and does not trigger a save on back.
     */
    public void loadPage() {
        tipValue1.setText(pref.getCustomTip1() + "");
        tipValue2.setText(pref.getCustomTip2() + "");
        tipValue3.setText(pref.getCustomTip3() + "");
        // Pressing Done clears focus from the field and hides the keyboard; returning false leaves
        // the action to the default editor handling as well.
        tipValue1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    tipValue1.clearFocus();
                    hideKeyboard((Activity) context);
                }
                return false;
            }
        });
        tipValue2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    tipValue2.clearFocus();
                    hideKeyboard((Activity) context);
                }
                return false;
            }
        });
        tipValue3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    tipValue3.clearFocus();
                    hideKeyboard((Activity) context);
                }
                return false;
            }
        });
        tipToggle.setChecked(pref.getTipEnabled());
        customTipToggle.setChecked(pref.getCustomTipEnabled());
        Log.d("TIPSIGN", pref.getTipOnSignEnabled() + "");
        tipSignToggle.setChecked(pref.getTipOnSignEnabled());
        // Each switch listener writes its value to MyPreference at once and marks textFlag, so the
        // local preference changes even if the later save fails.
        tipSignToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean b) {
                textFlag = 1;
                pref.setTipOnSignEnabled(b);
            }
        });
        // Turning tips off only hides settingContainer; the custom tip and tip-on-sign preferences
        // keep their values, and updateTips sends them as they stand.
        tipToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean b) {
                textFlag = 1;
                pref.setTipEnabled(b);
                if (b) {
                    settingContainer.setVisibility(View.VISIBLE);
                } else {
                    settingContainer.setVisibility(View.GONE);
                }
            }
        });
        customTipToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean b) {
                textFlag = 1;
                pref.setCustomTipEnabled(b);
                if (b) {
                    customContainer.setVisibility(View.VISIBLE);
                } else {
                    customContainer.setVisibility(View.GONE);
                }
            }
        });
        // Tapping the row around a field enables the field, focuses it, moves the caret to the end
        // of its text and forces the keyboard open.
        tipValueLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipValue1.setEnabled(true);
                tipValue1.requestFocus();
                tipValue1.setSelection(tipValue1.getText().length());
                openKeyboard();
            }
        });

        tipValue1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change marks the screen as changed, including the setText below. An
                // empty field stores 0. Text such as "." or "1.2.3" throws, stores 0 and rewrites
                // the field to "0.0", which calls this method again; that pass parses to 0 without
                // error.
                textFlag = 1;
                if (s.toString().equals("")) {
                    pref.setCustomTip1(0);
                } else {
                    try {
                        pref.setCustomTip1(Float.parseFloat(s.toString()));
                    } catch (Exception e) {
                        pref.setCustomTip1(0);
                        tipValue1.setText("0.0");
                        e.printStackTrace();
                    }
                }
            }
        });

        tipValueLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipValue2.setEnabled(true);
                tipValue2.requestFocus();
                tipValue2.setSelection(tipValue2.getText().length());
                openKeyboard();
            }
        });

        tipValue2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the first field, applied to the second custom tip.
                textFlag = 1;
                if (s.toString().equals("")) {
                    pref.setCustomTip2(0);
                } else {
                    try {
                        pref.setCustomTip2(Float.parseFloat(s.toString()));
                    } catch (Exception e) {
                        pref.setCustomTip2(0);
                        tipValue2.setText("0.0");
                        e.printStackTrace();
                    }
                }
            }
        });

        tipValueLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipValue3.setEnabled(true);
                tipValue3.requestFocus();
                tipValue3.setSelection(tipValue3.getText().length());
                openKeyboard();
            }
        });

        tipValue3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the first field, applied to the third custom tip.
                textFlag = 1;
                if (s.toString().equals("")) {
                    pref.setCustomTip3(0);
                } else {
                    try {
                        pref.setCustomTip3(Float.parseFloat(s.toString()));
                    } catch (Exception e) {
                        pref.setCustomTip3(0);
                        tipValue3.setText("0.0");
                        e.printStackTrace();
                    }
                }
            }
        });

        // body is revealed only here; the two containers follow the stored tip and custom tip
        // flags.
        body.setVisibility(View.VISIBLE);
        if (pref.getTipEnabled()) {
            settingContainer.setVisibility(View.VISIBLE);
        } else {
            settingContainer.setVisibility(View.GONE);
        }
        if (pref.getCustomTipEnabled()) {
            customContainer.setVisibility(View.VISIBLE);
        } else {
            customContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the save request entirely from MyPreference rather than from the views, so it relies
     * on the listeners having already written each change; every boolean is sent as "Y" or "N".
     */
    public void updateTips() {
        progressDialog = AndroidUtils.showLoadingDialog(context, "Saving...");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", pref.getUserId());
        params.put("user_token", pref.getUserToken());
        if (pref.getTipEnabled()) {
            params.put("tip_enable", "Y");
        } else {
            params.put("tip_enable", "N");
        }

        // There is no control for tip adjustment on this screen; the value sent is the one
        // fetchUserSettings stored.
        if (pref.getTipAdjustEnabled()) {
            params.put("tip_adjustment_enable", "Y");
        } else {
            params.put("tip_adjustment_enable", "N");
        }

        if (pref.getCustomTipEnabled()) {
            params.put("tip_custom_enable", "Y");
        } else {
            params.put("tip_custom_enable", "N");
        }

        // Tip values are sent as String.valueOf of the stored amounts, so an emptied field goes
        // out as the 0 its watcher stored.
        params.put("user_tip_1", String.valueOf(pref.getCustomTip1()));
        params.put("user_tip_2", String.valueOf(pref.getCustomTip2()));
        params.put("user_tip_3", String.valueOf(pref.getCustomTip3()));

        if (pref.getTipOnSignEnabled()) {
            params.put("user_tip_sign_enabled", "Y");
        } else
            params.put("user_tip_sign_enabled", "N");

        NetworkUtils.sendVolleyPostRequest(TcaAPI.updatetip, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                Log.d("RESULT", result);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject object = new JSONObject(result);
                    String status = object.getString("status");
                    // textFlag is reset before onBackPressed, so that call takes the super path
                    // and closes the screen instead of starting another save. A status other than
                    // "1" or "0" only dismisses the dialog.
                    if (status.equals("1")) {
                        textFlag = 0;
                        onBackPressed();
                    } else if (status.equals("0")) {
                        // getString throws when a status "0" response has no auth key, so that
                        // case reaches the catch and shows the toast instead of the alert. With
                        // auth "F", showAlertDialog is still called after finish.
                        if (object.getString("auth").equals("F")) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("session", "1");
                            startActivity(intent);
                            finish();
                        }
                        AndroidUtils.showAlertDialog(context, "Tip settings could not be saved");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                }
            }

            @Override
            public void onError(String error) {
                // The error toast appears only if the dialog was still showing. The screen stays
                // open with textFlag still 1, so the next back press tries to save again.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    AndroidUtils.showToast(context, error);
                }
            }
        }, this, params);
    }

    /**
     * toggleSoftInput switches the keyboard's current state, using SHOW_FORCED as the show flag.
     */
    public void openKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden first. When textFlag is 1, the press starts a save and the screen
        // stays open until the server answers with status 1; otherwise it closes normally.
        hideKeyboard(this);
        if (textFlag == 1) {
            updateTips();
        } else
            super.onBackPressed();
    }

    /**
     * Static, so any activity can call it; it hides the keyboard using the window token of the
     * focused view, or of a detached View when nothing has focus.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar arrow is routed through onBackPressed, so it saves pending changes the
        // same way the back key does.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
