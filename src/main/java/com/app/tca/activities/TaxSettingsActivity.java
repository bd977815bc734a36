/*
 * Shows and edits the merchant's tax settings: an on/off switch plus an editable list of tax label
 * and percentage rows. On open it posts the stored user id and token to the settings endpoint and
 * copies the returned settings into MyPreference. Only after that, through loadPage, does it build
 * the rows from the stored tax map and reveal the page. TaxAdapter and TaxHolder edit the same
 * taxList object the activity holds, and any edit, added row, deleted row or switch change sets
 * textFlag to 1. Leaving by back or the up arrow then validates and uploads the list instead of
 * closing, and a successful save clears textFlag and leaves through onBackPressed again.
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.EndlessScrollView;
import com.app.tca.helpers.MyPreference;
import com.app.tca.models.Tax;
import com.app.tca.services.DeviceService;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.suke.widget.SwitchButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for the tax switch and tax rows; it keeps unsaved edits in memory and decides on back
 * whether to save or close.
 */
public class TaxSettingsActivity extends AppCompatActivity {

    /**
     * Root layout, kept GONE until loadPage runs and painted with the stored sidebar color by
     * setColors.
     */
    private ConstraintLayout body;
    private EndlessScrollView myScrollView;
    /**
     * Holds the tax rows and the add button; visible only while taxes are enabled, toggled by the
     * switch listener and by loadPage.
     */
    private LinearLayout settingContainer;

    private SwitchButton taxToggle;

    private RecyclerView taxRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Built in onCreate over taxList itself, so rows added or removed here are what the adapter
     * counts and binds.
     */
    private TaxAdapter taxAdapter;

    private RelativeLayout addTaxBtn;

    /**
     * Read and written by both network callbacks; the tax switch, the tax map and the other
     * settings live here between visits.
     */
    MyPreference pref;
    /**
     * Single list shared by the activity, the adapter and every holder; holders write edits
     * straight into its Tax objects by adapter position.
     */
    ArrayList<Tax> taxList = new ArrayList<>();

    /**
     * Set at construction to the activity, so anonymous callbacks can reach it where this would
     * mean the callback object.
     */
    private Context context = this;
    /**
     * One field is reused by the fetch and the save request; each callback dismisses whichever
     * dialog was shown last.
     */
    KProgressHUD progressDialog;

    /**
     * Dirty marker, 0 when nothing has changed and 1 after any edit; onBackPressed saves when it
     * is 1 and closes when it is 0.
     */
    int textFlag = 0;

    /**
     * Label to value-string map rebuilt by generateTaxData on every save attempt and written to
     * preferences only when the server reports success.
     */
    HashMap<String, String> taxDetails = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the orientation before inflating the layout, landscape on tablets and portrait
        // otherwise.
        super.onCreate(savedInstanceState);

        // Adjust depending of device
        if(AndroidUtils.isTablet(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Publishes this activity as the shared context in DeviceService before any other setup.
        DeviceService.context = this;

        setContentView(R.layout.activity_tax_settings);
        DeviceService.currentActivity = "";

        // Replaces the action bar title with a custom layout whose text view is set to "TAXES"
        // below, and shows the back arrow that onOptionsItemSelected routes to onBackPressed.
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);

        // Must exist before setColors and the fetch, since both read stored values through it.
        pref = new MyPreference(this);

        TextView actionBarLogo = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        actionBarLogo.setText("TAXES");

        // Views must be looked up before setColors and the adapter setup, which use them.
        findViews();
        setColors();

        // Set recycler adapter
        taxAdapter = new TaxAdapter(this, taxList);
        mLayoutManager = new LinearLayoutManager(this);
        // Turns off the list's own nested scrolling so it does not scroll separately from the
        // page.
        taxRecyclerView.setNestedScrollingEnabled(false);
        taxRecyclerView.setLayoutManager(mLayoutManager);
        taxRecyclerView.setItemAnimator(new DefaultItemAnimator());
        taxRecyclerView.setAdapter(taxAdapter);

        // Both containers stay hidden until loadPage runs, whether the fetch succeeds, fails or
        // returns unparseable data.
        body.setVisibility(View.GONE);
        settingContainer.setVisibility(View.GONE);

        // Fetch settings
        fetchUserSettings();

    }

    /**
     * Binds the views and wires the add button, which appends a blank row and marks the screen
     * dirty.
     */
    private void findViews(){
        body = (ConstraintLayout) findViewById(R.id.body);
        myScrollView = (EndlessScrollView) findViewById(R.id.my_scroll_view);
        settingContainer = (LinearLayout) findViewById(R.id.settingContainer);

        taxToggle = findViewById(R.id.taxToggle);

        taxRecyclerView = (RecyclerView) findViewById(R.id.tax_recycler_view);

        addTaxBtn = findViewById(R.id.addTaxBtn);
        addTaxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new row starts with an empty label and 0.0, which toVerify rejects and
                // generateTaxData skips until the user fills in both fields.
                Tax tax = new Tax();
                tax.setTaxLabel("");
                tax.setTaxValue(0.0);
                taxList.add(tax);
                textFlag = 1;
                // Rebinds every row, so the new blank row shows as "Tax Label n" with text 0.0.
                taxAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Color.parseColor throws IllegalArgumentException when a stored color string cannot be
     * parsed, which would stop onCreate.
     */
    public void setColors(){
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));

        body.setBackgroundColor(Color.parseColor(pref.getSidebarColor()));
    }

    /**
     * Posts the user id and token, then copies every returned setting into preferences before
     * loadPage builds the screen from them. loadPage runs on success, on any parse error and on a
     * network error, so the screen always opens with whatever is stored.
     */
    public void fetchUserSettings(){
        progressDialog = AndroidUtils.showLoadingDialog(context, "Fetching Tax Settings...");


        final HashMap<String, String> postParam= new HashMap<String, String>();
        postParam.put("user_id", pref.getUserId());
        postParam.put("user_token", pref.getUserToken());

        // The callback runs after onCreate has returned; until then body and settingContainer stay
        // GONE.
        NetworkUtils.sendVolleyPostRequest(TcaAPI.fetchusersettings, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String response) {

                // The dialog is dismissed before parsing, so a parse failure does not leave it on
                // screen.
                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                try{

                    JSONObject resultJSON = new JSONObject(response);

                    // Status "1" carries the settings; status "0" may carry an auth flag; any
                    // other status skips both and goes straight to loadPage.
                    if(resultJSON.getString("status").equals("1")){

                        // user_settings is read as a string and parsed a second time into its own
                        // JSONObject.
                        String userSettings = resultJSON.getString("user_settings");
                        JSONObject userJson = new JSONObject(userSettings);

                        // Each getString throws JSONException when its key is absent, and the
                        // catch below jumps to loadPage. Settings written before the failing key
                        // stay stored, and the later ones keep their old values.
                        pref.setUserPin(userJson.getString("user_pin"));

                        pref.setUserType(userJson.getString("user_type"));

                        // Existing user_settings

                        // user_tax_enabled
                        if(userJson.getString("user_tax_enabled").equals("Y"))
                            pref.setTaxEnabled(true);
                        else
                            pref.setTaxEnabled(false);

                        // user_tablet_portrait_enabled
                        if(userJson.getString("user_tablet_portrait_enabled").equals("Y"))
                            pref.setUserPortraitEnabled(true);
                        else
                            pref.setUserPortraitEnabled(false);

                        // When tips are off, custom tips and tip-on-sign are forced off without
                        // reading their keys, so those two keys only need to be present when tips
                        // are on.
                        if(userJson.getString("user_tip_enabled").equals("Y")){
                            pref.setTipEnabled(true);
                            // user_custom_tip_enabled
                            if(userJson.getString("user_custom_tip_enabled").equals("Y"))
                                pref.setCustomTipEnabled(true);
                            else
                                pref.setCustomTipEnabled(false);

                            if(userJson.getString("user_tip_on_sign_enabled").equals("Y"))
                                pref.setTipOnSignEnabled(true);
                            else
                                pref.setTipOnSignEnabled(false);


                        }
                        else{
                            pref.setTipEnabled(false);
                            pref.setCustomTipEnabled(false);
                            pref.setTipOnSignEnabled(false);
                        }

                        // user_tip_adjustment_enabled
                        if(userJson.getString("user_tip_adjustment_enabled").equals("Y"))
                            pref.setTipAdjustEnabled(true);
                        else
                            pref.setTipAdjustEnabled(false);

                        // merchant_tip_nca_enabled
                        if(userJson.getString("merchant_tip_nca_enabled").equals("Y"))
                            pref.setNCAOnTipEnabled(true);
                        else
                            pref.setNCAOnTipEnabled(false);

                        // merchant_rsai_enabled
                        if(userJson.getString("merchant_rsai_enabled").equals("Y"))
                            pref.setRSAIEnabled(true);
                        else
                            pref.setRSAIEnabled(false);

                        // Stored as the raw string without parsing.
                        pref.setSignWindow(userJson.getString("user_sign_window"));

                        // Float.parseFloat throws NumberFormatException for non-numeric text such
                        // as "null", which also ends in the catch below with the remaining
                        // settings left unchanged.
                        pref.setDefaultTip1(Float.parseFloat(userJson.getString("user_default_tip1")));
                        pref.setDefaultTip2(Float.parseFloat(userJson.getString("user_default_tip2")));
                        pref.setDefaultTip3(Float.parseFloat(userJson.getString("user_default_tip3")));

                        pref.setCustomTip1(Float.parseFloat(userJson.getString("user_custom_tip1")));
                        pref.setCustomTip2(Float.parseFloat(userJson.getString("user_custom_tip2")));
                        pref.setCustomTip3(Float.parseFloat(userJson.getString("user_custom_tip3")));

                        // Counts the enabled checkout methods. Each enabled method also overwrites
                        // the default checkout code, so the last enabled one in the order credit,
                        // debit, cash, check, gift, ebt wins. With credit and cash enabled, for
                        // example, the default ends as "K" and the count is 2.
                        int singleCheckout = 0;

                        // merchant_checkout_credit
                        if(userJson.getString("merchant_checkout_credit").equals("Y")) {
                            pref.setCheckoutCredit(true);
                            pref.setDefaultCheckout("C");
                            singleCheckout++;
                        }else
                            pref.setCheckoutCredit(false);

                        // merchant_checkout_debit
                        if(userJson.getString("merchant_checkout_debit").equals("Y")) {
                            pref.setCheckoutDebit(true);
                            pref.setDefaultCheckout("D");
                            singleCheckout++;
                        }else
                            pref.setCheckoutDebit(false);

                        // merchant_checkout_cash
                        if(userJson.getString("merchant_checkout_cash").equals("Y")) {
                            pref.setCheckoutCash(true);
                            pref.setDefaultCheckout("K");
                            singleCheckout++;
                        }else
                            pref.setCheckoutCash(false);

                        // merchant_checkout_check
                        if(userJson.getString("merchant_checkout_check").equals("Y")) {
                            pref.setCheckoutCheck(true);
                            pref.setDefaultCheckout("Q");
                            singleCheckout++;
                        }else
                            pref.setCheckoutCheck(false);

                        // merchant_checkout_gift
                        if(userJson.getString("merchant_checkout_gift").equals("Y")) {
                            pref.setCheckoutGift(true);
                            pref.setDefaultCheckout("G");
                            singleCheckout++;
                        }else
                            pref.setCheckoutGift(false);

                        // merchant_checkout_ebt
                        if(userJson.getString("merchant_checkout_ebt").equals("Y")) {
                            pref.setCheckoutEbt(true);
                            pref.setDefaultCheckout("E");
                            singleCheckout++;
                        }else
                            pref.setCheckoutEbt(false);

                        // Single checkout holds only when exactly one method is enabled; zero
                        // methods or two or more store false.
                        if(singleCheckout == 1)
                            pref.setSingleCheckout(true);
                        else
                            pref.setSingleCheckout(false);

                        // user_sign_enabled
                        if(userJson.getString("user_sign_enabled").equals("Y"))
                            pref.setSignEnabled(true);
                        else
                            pref.setSignEnabled(false);

                        // user_sign_threshold_enabled
                        if(userJson.getString("user_sign_threshold_enabled").equals("Y"))
                            pref.setSignatureThresholdEnabled(true);
                        else
                            pref.setSignatureThresholdEnabled(false);

                        // user_sign_threshold_value
                        pref.setSignatureThreshold(Float.parseFloat(userJson.getString("user_sign_threshold_value")));

                        // user_summary_enabled
                        if(userJson.getString("user_summary_enabled").equals("Y"))
                            pref.setSummaryEnabled(true);
                        else
                            pref.setSummaryEnabled(false);

                        // user_nca_enabled
                        if(userJson.getString("user_nca_enabled").equals("Y"))
                            pref.setNCAEnabled(true);
                        else
                            pref.setNCAEnabled(false);

                        // user_disclosure_enabled
                        if(userJson.getString("user_disclosure_enabled").equals("Y"))
                            pref.setDisclosureEnabled(true);
                        else
                            pref.setDisclosureEnabled(false);

                        // user_inventory_enabled
                        if(userJson.getString("user_inventory_enabled").equals("Y"))
                            pref.setMerchantInventory(true);
                        else
                            pref.setMerchantInventory(false);

                        // user_default_homepage
                        pref.setDefaultHomePage(userJson.getString("user_default_homepage"));

                        // user_pin_enabled
                        if(userJson.getString("user_pin_enabled").equals("Y"))
                            pref.setPinEnabled(true);
                        else
                            pref.setPinEnabled(false);

                        // user_receipt_enabled
                        if(userJson.getString("user_receipt_enabled").equals("Y"))
                            pref.setReceiptEnabled(true);
                        else
                            pref.setReceiptEnabled(false);

                        // user_customer_receipt_enabled
                        if(userJson.getString("user_customer_receipt_enabled").equals("Y"))
                            pref.setCustomerReceiptEnabled(true);
                        else
                            pref.setCustomerReceiptEnabled(false);

                        // user_text_receipt_enabled
                        if(userJson.getString("user_text_receipt_enabled").equals("Y"))
                            pref.setTextReceiptEnabled(true);
                        else
                            pref.setTextReceiptEnabled(false);

                        // user_email_receipt_enabled
                        if(userJson.getString("user_email_receipt_enabled").equals("Y"))
                            pref.setEmailReceiptEnabled(true);
                        else
                            pref.setEmailReceiptEnabled(false);

                        // user_print_receipt_enabled
                        if(userJson.getString("user_print_receipt_enabled").equals("Y"))
                            pref.setPrintReceiptEnabled(true);
                        else
                            pref.setPrintReceiptEnabled(false);

                        // user_product_receipt_enabled
                        if(userJson.getString("user_product_receipt_enabled").equals("Y"))
                            pref.setProductReceiptEnabled(true);
                        else
                            pref.setProductReceiptEnabled(false);

                        // user_sign_receipt_enabled
                        if(userJson.getString("user_sign_receipt_enabled").equals("Y"))
                            pref.setSignReceiptEnabled(true);
                        else
                            pref.setSignReceiptEnabled(false);

                        // user_receipt_header1
                        pref.setReceiptHeader(userJson.getString("user_receipt_header1"), "1");
                        // user_receipt_header2
                        pref.setReceiptHeader(userJson.getString("user_receipt_header2"), "2");
                        // user_receipt_header3
                        pref.setReceiptHeader(userJson.getString("user_receipt_header3"), "3");
                        // user_receipt_header4
                        pref.setReceiptHeader(userJson.getString("user_receipt_header4"), "4");
                        // user_receipt_header5
                        pref.setReceiptHeader(userJson.getString("user_receipt_header5"), "5");


                        // user_receipt_footer1
                        pref.setReceiptFooter(userJson.getString("user_receipt_footer1"), "1");
                        // user_receipt_footer2
                        pref.setReceiptFooter(userJson.getString("user_receipt_footer2"), "2");
                        // user_receipt_footer3
                        pref.setReceiptFooter(userJson.getString("user_receipt_footer3"), "3");
                        // user_receipt_footer4
                        pref.setReceiptFooter(userJson.getString("user_receipt_footer4"), "4");
                        // user_receipt_footer5
                        pref.setReceiptFooter(userJson.getString("user_receipt_footer5"), "5");

                        // merchant_nca
                        pref.setNca(Float.parseFloat(userJson.getString("merchant_nca")));
                        // The service fee name comes from user_nca_name and is stored as given.
                        pref.setServiceFeeName(userJson.getString("user_nca_name"));
                        // user_nca_amount_enabled
                        if(userJson.getString("user_nca_amount_enabled").equals("Y"))
                            pref.setNCAAmountEnabled(true);
                        else
                            pref.setNCAAmountEnabled(false);

                        // "N" turns auto close off by storing an empty time. Any other value keeps
                        // it on, and a JSON null, which getString returns as the text "null", or
                        // an empty time falls back to 17:30:00.
                        if(userJson.getString("merchant_batch_auto_close_enabled").equals("N")){
                            pref.setBatchCloseTime("");
                        }else {
                            if(userJson.getString("merchant_batch_close_time").equals("null") || userJson.getString("merchant_batch_close_time").equals("")  ){
                                pref.setBatchCloseTime("17:30:00");
                            }else{
                                Log.d("BATCH TIME", userJson.getString("merchant_batch_close_time"));
                                pref.setBatchCloseTime(userJson.getString("merchant_batch_close_time"));
                            }
                        }

                        // Scheduling the batch close alarm here depends on the device manufacturer
                        // string matching the one tested.
                        if(AndroidUtils.getDeviceManufacturer().equals("PAX")){
                            AndroidUtils utils = new AndroidUtils();
                            utils.setBatchCloseAlarm(context);
                        }


                        // Rebuilds the tax map from the user_tax array as name to value text. A
                        // repeated tax_name keeps only its last value, so [{"A","5"},{"A","7"}]
                        // stores A as "7".
                        HashMap<String, String> taxMap = new HashMap<String, String>();
                        JSONArray userTaxArray = userJson.getJSONArray("user_tax");
                        for(int i = 0; i < userTaxArray.length(); i++) {
                            JSONObject taxObject = (JSONObject) userTaxArray.get(i);
                            taxMap.put(taxObject.getString("tax_name"), taxObject.getString("tax_value"));
                        }
                        // This map is what loadPage reads next to build the rows.
                        pref.setTax(taxMap);

                        // Schedules the batch close alarm through a fresh AndroidUtils instance
                        // after the tax map is stored, whatever the device.
                        AndroidUtils utils = new AndroidUtils();
                        utils.setBatchCloseAlarm(context);

                    }else if(resultJSON.getString("status").equals("0")){
                        // has() guards the lookup, so a status "0" reply without an auth field
                        // simply falls through to loadPage.
                        if(resultJSON.has("auth")) {
                            if (resultJSON.getString("auth").equals("F")) {

                                // A rejected session opens the login screen with a session extra
                                // of "1" and finishes this screen.
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("session", "1");
                                startActivity(intent);
                                finish();

                            }
                        }

                    }

                    // Runs after any reply that parsed, whatever its status.
                    loadPage();

                }catch (Exception e){
                    // Any parse or conversion failure still shows the page from whatever
                    // preferences hold.
                    loadPage();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String result) {
                // On a network error the page is still built from the previously stored settings,
                // so the user can edit offline data.
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                loadPage();
                Log.d("ERROR", result);
            }
        },this, postParam);

    }

    /**
     * Builds the screen from preferences: sets the switch, turns each stored tax entry into a row,
     * and reveals the body. Each call appends to taxList, which the fetch callbacks call once per
     * request.
     */
    public void loadPage(){

        HashMap<String, String> taxMap = pref.getTax();

        // Set before the listener is attached, so the initial state does not fire the listener and
        // does not mark the screen dirty.
        taxToggle.setChecked(pref.getTaxEnabled());
        taxToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // A switch change alone makes back attempt a save, and the new state is written to
                // preferences at once, before any upload.
                textFlag = 1;
                pref.setTaxEnabled(isChecked);
                if(isChecked)
                    settingContainer.setVisibility(View.VISIBLE);
                else
                    settingContainer.setVisibility(View.GONE);
            }
        });

        // Converts each stored entry into a Tax and removes it from the map returned by getTax.
        // Row order follows that map's iteration order.
        for (Iterator<Map.Entry<String, String>> it = taxMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            Tax data = new Tax();
            data.setTaxLabel(entry.getKey()+"");
            // Stored values are text, for example "6.5", parsed back to 6.5; a value that does not
            // parse throws NumberFormatException out of loadPage.
            data.setTaxValue(Double.parseDouble(entry.getValue()+""));
            it.remove();

            taxList.add(data);
        }

        // One full rebind after all rows are added instead of one notification per row.
        taxAdapter.notifyDataSetChanged();

        body.setVisibility(View.VISIBLE);
        // When taxes are disabled the rows stay hidden, since onCreate already set them GONE.
        if(pref.getTaxEnabled())
            settingContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Checks the rows only when taxes are enabled; when disabled it returns true without looking
     * at the list. When enabled it needs at least one row, and every row needs a non-empty label
     * and a non-zero value. For [("State", 6.5), ("", 2.0)] the loop stops at the second row,
     * shows the fill-up alert and returns false.
     */
    public boolean toVerify(){

        boolean valid = true;
        boolean failedVerification = false;

        if(pref.getTaxEnabled()){
            // Check that taxList are not empty

            if(taxList.size() > 0){
                for(int i = 0; i < taxList.size(); i++){
                    // A value of exactly 0 counts as missing, and so does a row whose text failed
                    // to parse, since the holder stores 0.0 for it.
                    if(taxList.get(i).getTaxLabel().equals("") || taxList.get(i).getTaxValue() == 0){
                        failedVerification = true;
                        break;
                    }
                }

                if(failedVerification){
                    valid = false;
                    AndroidUtils.showAlertDialog(context, "Please fill up all tax label and values.");
                    return valid;
                }
            }else {
                // An enabled switch with no rows fails with its own message, so the user cannot
                // save taxes as on with nothing to apply.
                AndroidUtils.showAlertDialog(context, "Please fill up atleast one tax label and value.");
                valid = false;
            }

        }

        return valid;
    }

    /**
     * Builds the upload body {"tax":[{"tax_name":...,"tax_value":...}]} from rows that have both a
     * label and a non-zero value, and rebuilds taxDetails from the same rows. Duplicate labels
     * stay as separate array entries, but taxDetails keeps the last one. For ("VAT", 5.0) and
     * ("VAT", 7.0) the array has two objects while taxDetails holds VAT as "7.0".
     */
    public String generateTaxData(){
        JSONObject taxData = new JSONObject();
        JSONArray taxArray = new JSONArray();
        // Replaced rather than cleared, so only rows from the latest save attempt reach
        // preferences when that save succeeds.
        taxDetails = new HashMap<>();

        try{

            for(int i = 0; i< taxList.size(); i++){
                JSONObject obj = new JSONObject();
                // When taxes are disabled toVerify passes any rows, so incomplete ones are dropped
                // here instead of being sent.
                if(taxList.get(i).getTaxLabel().equals("") || taxList.get(i).getTaxValue() == 0){
                    // Do nothing, don't include if no tax label or value
                }else{
                    obj.put("tax_name",taxList.get(i).getTaxLabel());
                    // The value goes out as a JSON number, while taxDetails keeps its text form,
                    // for example 6.5 becomes "6.5".
                    obj.put("tax_value",taxList.get(i).getTaxValue());
                    taxArray.put(obj);
                    taxDetails.put(taxList.get(i).getTaxLabel(), taxList.get(i).getTaxValue()+"");
                }

            }

            taxData.put("tax",taxArray);

        }catch (Exception e){
            e.printStackTrace();
        }

        Log.d("TAX DATA", taxData.toString());

        return taxData.toString();

    }

    /**
     * Saves only after toVerify passes; a failed check has already shown its alert and leaves
     * textFlag at 1, so the user stays on the screen. The request carries the id, the token, the
     * switch state as "Y" or "N" and the tax JSON as one string.
     */
    public void updateTaxSettings(){

        if(toVerify()) {

            progressDialog = AndroidUtils.showLoadingDialog(context, "Saving...");

            final HashMap<String, String> postParam = new HashMap<String, String>();
            postParam.put("user_id", pref.getUserId());
            postParam.put("user_token", pref.getUserToken());

            // Reads the switch state from preferences, which the toggle listener has already
            // updated.
            if(pref.getTaxEnabled())
                postParam.put("tax_enable", "Y");
            else
                postParam.put("tax_enable", "N");

            // Called after toVerify, and it also refreshes taxDetails, which the success branch
            // then stores.
            postParam.put("user_tax", generateTaxData());

            NetworkUtils.sendVolleyPostRequest(TcaAPI.updatetaxsetting, new NetworkUtils.VolleyCallbackString() {
                @Override
                public void onSuccess(String result) {
                    Log.d("RESULT", result);
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();

                    try{

                        JSONObject resultJSON = new JSONObject(result);
                        String status = resultJSON.getString("status");

                        // Status "1" clears the dirty marker before calling onBackPressed, so that
                        // second call closes the screen instead of saving again.
                        if(status.equals("1")){

                            textFlag = 0;

                            // Only rows that were actually sent reach preferences, replacing the
                            // map read by loadPage.
                            pref.setTax(taxDetails);

                            onBackPressed();

                        }else if(status.equals("0")){
                            // Unlike the fetch callback, a status "0" reply without an auth field
                            // throws JSONException here and ends in the toast below.
                            String auth = resultJSON.getString("auth");
                            if(auth.equals("F")){

                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("session", "1");
                                startActivity(intent);
                                finish();
                            }
                            AndroidUtils.showAlertDialog(context, "Sigmature settings could not be saved");
                        }

                    }catch (Exception e){
                        // Any parse failure shows a generic toast and leaves textFlag at 1, so the
                        // next back press tries the save again.
                        e.printStackTrace();
                        AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                    }
                }

                @Override
                public void onError(String result) {
                    // The error toast appears only while the saving dialog is still showing.
                    if(progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        AndroidUtils.showToast(context, result);
                    }
                }
            },this, postParam);
        }

    }

    /**
     * toggleSoftInput flips the keyboard state; SHOW_FORCED asks for it to stay up until it is
     * hidden explicitly.
     */
    public void openKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onBackPressed() {
        hideKeyboard(this);
        if(textFlag == 1)
            updateTaxSettings();
        else
            super.onBackPressed();
    }

    /**
     * Static so holders can call it with the activity; it works from whichever view has focus, and
     * a throwaway view is created when none does.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // A flags value of 0 hides the keyboard with no restriction.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // --------------------------------------------- Tax Adapter ---------------------------------------------

    public class TaxAdapter extends RecyclerView.Adapter<TaxHolder> {

        public String type;
        private List<Tax> itemList;
        private Context context;

        /**
         * The list passed in is the activity's taxList, so itemList and taxList name one object.
         */
        public TaxAdapter(Context context, List<Tax> itemList) {
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public TaxHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_taxes_card, parent, false);
            // The list passed to the holder is unused there; holders write through the activity's
            // taxList instead.
            TaxHolder rcv = new TaxHolder(layoutView, itemList);
            return rcv;
        }

        @Override
        public void onBindViewHolder(final TaxHolder holder, int position) {
            // Captions are numbered from 1, so position 0 shows "Tax Label 1". Both captions use
            // the "Tax Label" text, the second with " %" added.
            holder.taxLabel.setText("Tax Label "+(position+1));
            holder.taxValue.setText("Tax Label "+ (position+1)+" %");
            holder.taxLabelTextBox.setText(taxList.get(position).getTaxLabel());
            // The value text is the double's string form, so a new row shows "0.0" and 6.5 shows
            // "6.5". The watchers ignore this setText unless the box has focus.
            holder.taxValueTextBox.setText(taxList.get(position).getTaxValue()+"");
        }

        @Override
        public int getItemCount() {
            // Reads the same list as onBindViewHolder, so count and bound rows stay in step.
            return this.itemList.size();
        }

    }

    /**
     * One row's views and listeners. Edits go straight into taxList at getAdapterPosition(), and
     * deletes remove from it; each path sets textFlag to 1.
     */
    public class TaxHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView taxLabel;
        private EditText taxLabelTextBox;

        private TextView taxValue;
        private EditText taxValueTextBox;
        private ImageView btnDelete;

        private RelativeLayout taxValueLayout;
        private RelativeLayout taxLabelLayout;



        /**
         * Listeners are attached once per holder and find their row through getAdapterPosition()
         * when they fire, so a recycled holder writes to whatever row it currently shows.
         */
        public TaxHolder(View v, final List<Tax> settings) {
            super(v);
            v.setOnClickListener(this);
            taxValueLayout =  v.findViewById(R.id.taxValueLayout);
            taxLabelLayout =  v.findViewById(R.id.taxLabelLayout);
            taxLabel = (TextView) v.findViewById(R.id.taxLabel);
            taxLabelTextBox = (EditText) v.findViewById(R.id.taxLabelTextBox);
            taxValue = (TextView) v.findViewById(R.id.taxValue);
            btnDelete = (ImageView) v.findViewById(R.id.btnDelete);
            taxValueTextBox = (EditText) v.findViewById(R.id.taxValueTextBox);

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the row's entry from the shared list, then tells the adapter which
                    // position went away, and marks the screen as changed.
                    int position = getAdapterPosition();
                    // getAdapterPosition() returns NO_POSITION while the row has no position in
                    // the adapter, and remove(-1) on the list would throw.
                    if(position == RecyclerView.NO_POSITION)
                        return;
                    taxList.remove(position);
                    // notifyItemRemoved animates only that row, and later rows keep their old "Tax
                    // Label n" captions until they are rebound.
                    taxAdapter.notifyItemRemoved(position);
                    textFlag = 1;
                }
            });


            taxLabelTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action is handled: it drops focus, so later setText calls no
                    // longer reach the watcher, and hides the keyboard. Other actions return false
                    // and keep their default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        taxLabelTextBox.clearFocus();
                        // context here is the activity's own context field, so the cast to
                        // Activity holds.
                        hideKeyboard((Activity) context);
                        return true;
                    }
                    return false;
                }
            });

            taxLabelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping anywhere on the label area enables the box, focuses it, moves the
                    // cursor to the end and opens the keyboard.
                    taxLabelTextBox.setEnabled(true);
                    taxLabelTextBox.requestFocus();
                    taxLabelTextBox.setSelection(taxLabelTextBox.getText().length());
                    openKeyboard();
                }
            });

            taxLabelTextBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                // Writes each edit straight into the Tax at this row's adapter position and marks
                // the screen as changed. Empty text stores an empty label. Text set while binding
                // an unfocused row is ignored.
                @Override
                public void afterTextChanged(Editable editable) {
                    // Focus is what tells a user edit apart from text set by onBindViewHolder.
                    if(!taxLabelTextBox.hasFocus())
                        return;
                    textFlag = 1;
                    if(editable.toString().equals("")){
                        taxList.get(getAdapterPosition()).setTaxLabel("");
                    }else{
                        try{
                            // Stores the text as typed, without trimming, so a label of only
                            // spaces is not "" and passes toVerify.
                            taxList.get(getAdapterPosition()).setTaxLabel(editable.toString());
                        }catch (Exception e){
                            taxList.get(getAdapterPosition()).setTaxLabel("");
                            e.printStackTrace();
                        }
                    }
                }
            });

            taxValueTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Same Done handling as the label box.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        taxValueTextBox.clearFocus();
                        hideKeyboard((Activity) context);
                        return true;
                    }
                    return false;
                }
            });

            taxValueLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same tap-to-edit behavior as the label area, for the value box.
                    taxValueTextBox.setEnabled(true);
                    taxValueTextBox.requestFocus();
                    taxValueTextBox.setSelection(taxValueTextBox.getText().length());
                    openKeyboard();
                }
            });

            taxValueTextBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                // Empty text stores 0.0, and text that Double.parseDouble rejects also stores 0.0.
                // For example, "6.5" stores 6.5, while "abc" stores 0.0, which toVerify rejects
                // and generateTaxData drops. Text set while binding an unfocused row is ignored.
                @Override
                public void afterTextChanged(Editable editable) {
                    // As with the label box, only focused edits are written back.
                    if(!taxValueTextBox.hasFocus())
                        return;
                    textFlag = 1;
                    if(editable.toString().equals("")) {
                        // An empty box stores 0.0, so a cleared value fails toVerify and is
                        // dropped by generateTaxData.
                        taxList.get(getAdapterPosition()).setTaxValue(0.0);
                    } else {
                        try{
                            taxList.get(getAdapterPosition()).setTaxValue(Double.parseDouble(editable.toString()));
                        }catch (Exception e){
                            taxList.get(getAdapterPosition()).setTaxValue(0.0);
                            e.printStackTrace();
                        }
                    }
                }
            });

        }

        @Override
        public void onClick(View v) {
        }

        /**
         * Empty and not called by the adapter; binding happens in onBindViewHolder.
         */
        public void bind(Context context, final List<Tax> listData) {

        }

    }
}
