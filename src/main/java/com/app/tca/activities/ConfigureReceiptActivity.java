/*
 * Fetches the user's settings from the server, copies every value into MyPreference, and shows the
 * ten receipt header and footer lines in editable fields. Leaving the screen with back or the up
 * arrow first posts those lines to the server, and the screen closes only after the save succeeds.
 * The flow runs onCreate, findViews, setColors, fetchUserSettings, its callback, then loadPage; on
 * the way out it runs onBackPressed, updateReceiptSetting, the success callback setting textFlag,
 * then onBackPressed again. The state both paths share is pref, the progress dialog, textFlag and
 * unloadedLines.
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
import android.widget.EditText;
import android.widget.LinearLayout;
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

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts one editor screen. The layout stays hidden until a fetch answer or error arrives, so the
 * fields are never shown before they are filled.
 */
public class ConfigureReceiptActivity extends AppCompatActivity {

    /**
     * Both network calls store their loading dialog here, so each callback dismisses whichever
     * dialog was opened last.
     */
    KProgressHUD progressDialog;

    /**
     * Kept as a field so the anonymous Volley callbacks can pass the activity to toasts, dialogs
     * and intents.
     */
    private Context context = this;

    private LinearLayout settingContainer;
    private ConstraintLayout body;
    private EditText receiptHeader1, receiptHeader2, receiptHeader3, receiptHeader4, receiptHeader5;
    private EditText receiptFooter1, receiptFooter2, receiptFooter3, receiptFooter4, receiptFooter5;

    /**
     * Stays 0 until a save succeeds. While it is 0, onBackPressed may start a save instead of
     * closing.
     */
    private int textFlag = 0;

    /**
     * The lines shown after a failed fetch. While they are unchanged, back closes without saving
     * them over the server's lines.
     */
    private String unloadedLines = null;

    /**
     * Holds the stored session, colours and receipt lines. The fetch writes into it and loadPage
     * reads the lines back from it.
     */
    private MyPreference pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape and everything else to portrait, before the layout is
        // inflated.
        if (AndroidUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Publishes this activity to DeviceService through static fields, so that service sees
        // this screen as current.
        DeviceService.context = this;
        setContentView(R.layout.activity_configure_receipt);

        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        DeviceService.currentActivity = "";
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);

        pref = new MyPreference(this);

        TextView label = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        label.setText("RECEIPT CONFIG");

        // findViews must run before setColors and the fetch, because both use body and the
        // EditText fields it assigns.
        findViews();
        setColors();

        // The screen content stays hidden until this request's callback calls loadPage.
        fetchUserSettings();
    }

    /**
     * Binds every view field. It hides body here, and loadPage is the only shown code that makes
     * it visible again.
     */
    private void findViews(){

        body = (ConstraintLayout) findViewById(R.id.body);
        settingContainer = (LinearLayout) findViewById(R.id.settingContainer);
        receiptHeader1 = (EditText) findViewById(R.id.receipt_header_1);
        receiptHeader2 = (EditText) findViewById(R.id.receipt_header_2);
        receiptHeader3 = (EditText) findViewById(R.id.receipt_header_3);
        receiptHeader4 = (EditText) findViewById(R.id.receipt_header_4);
        receiptHeader5 = (EditText) findViewById(R.id.receipt_header_5);
        receiptFooter1 = (EditText) findViewById(R.id.receipt_footer_1);
        receiptFooter2 = (EditText) findViewById(R.id.receipt_footer_2);
        receiptFooter3 = (EditText) findViewById(R.id.receipt_footer_3);
        receiptFooter4 = (EditText) findViewById(R.id.receipt_footer_4);
        receiptFooter5 = (EditText) findViewById(R.id.receipt_footer_5);

        body.setVisibility(View.GONE);
    }

    /**
     * Colours the action bar and body from stored colour strings. Color.parseColor throws
     * IllegalArgumentException if a stored string is not a valid colour.
     */
    public void setColors(){

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        body.setBackgroundColor(Color.parseColor(pref.getSidebarColor()));
    }

    /**
     * Posts the stored user id and token, then copies the whole settings object into preferences,
     * not only the receipt lines. Each outcome ends in loadPage, which fills the fields from
     * preferences.
     */
    public void fetchUserSettings(){

        //show progress dialog
        progressDialog = AndroidUtils.showLoadingDialog(context, "Fetching Receipt Configuration...");

        HashMap<String, String> postDataParamMap = new HashMap<>();

        postDataParamMap.put("user_id", pref.getUserId());
        postDataParamMap.put("user_token", pref.getUserToken());

        // The request takes the endpoint, this callback, the activity and the form parameters.
        // Both callbacks update the UI, so they must not be left running after the views are gone.
        NetworkUtils.sendVolleyPostRequest(TcaAPI.fetchusersettings, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {

                // Dismisses only a dialog that is still open, so an already closed dialog is not
                // touched.
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                Log.d("RESULT", result);

                try {

                    JSONObject object = new JSONObject(result);
                    String status = object.getString("status");

                    // Only status "1" carries settings. Status "0" is checked for an expired
                    // session, and any other status skips both and shows whatever the preferences
                    // already hold.
                    if(status.equals("1")){

                        String resultSettings = object.getString("user_settings");
                        JSONObject jsonObject = new JSONObject(resultSettings);

                        pref.setUserPin(jsonObject.getString("user_pin"));
                        pref.setUserType(jsonObject.getString("user_type"));

                        // Each flag follows the same rule: exactly "Y" stores true and any other
                        // string stores false. A key missing from the object makes getString
                        // throw, which jumps to the catch block.
                        if(jsonObject.getString("user_tax_enabled").equals("Y")){
                            pref.setTaxEnabled(true);
                        }else{
                            pref.setTaxEnabled(false);
                        }

                        if(jsonObject.getString("user_tablet_portrait_enabled").equals("Y")){
                            pref.setUserPortraitEnabled(true);
                        }else{
                            pref.setUserPortraitEnabled(false);
                        }

                        // The custom-tip and tip-on-sign flags are only read while tips are
                        // enabled. Otherwise all three are forced to false, whatever the server
                        // sent for the two sub-flags.
                        if(jsonObject.getString("user_tip_enabled").equals("Y")){

                            pref.setTipEnabled(true);

                            if(jsonObject.getString("user_custom_tip_enabled").equals("Y")){
                                pref.setCustomTipEnabled(true);
                            }else{
                                pref.setCustomTipEnabled(false);
                            }

                            if(jsonObject.getString("user_tip_on_sign_enabled").equals("Y")){
                                pref.setTipOnSignEnabled(true);
                            }else{
                                pref.setTipOnSignEnabled(false);
                            }

                        }else{
                            pref.setTipEnabled(false);
                            pref.setCustomTipEnabled(false);
                            pref.setTipOnSignEnabled(false);
                        }

                        if(jsonObject.getString("user_tip_adjustment_enabled").equals("Y")){
                            pref.setTipAdjustEnabled(true);
                        }else{
                            pref.setTipAdjustEnabled(false);
                        }

                        if(jsonObject.getString("merchant_rsai_enabled").equals("Y")){
                            pref.setRSAIEnabled(true);
                        }else{
                            pref.setRSAIEnabled(false);
                        }

                        if(jsonObject.getString("merchant_tip_nca_enabled").equals("Y")){
                            pref.setNCAOnTipEnabled(true);
                        }else{
                            pref.setNCAOnTipEnabled(false);
                        }

                        pref.setSignWindow(jsonObject.getString("user_sign_window"));

                        // Float.parseFloat throws NumberFormatException on text such as "" or
                        // "abc". That lands in the catch block, and every preference written above
                        // stays saved.
                        pref.setDefaultTip1(Float.parseFloat(jsonObject.getString("user_default_tip1")));
                        pref.setDefaultTip2(Float.parseFloat(jsonObject.getString("user_default_tip2")));
                        pref.setDefaultTip3(Float.parseFloat(jsonObject.getString("user_default_tip3")));

                        pref.setCustomTip1(Float.parseFloat(jsonObject.getString("user_custom_tip1")));
                        pref.setCustomTip2(Float.parseFloat(jsonObject.getString("user_custom_tip2")));
                        pref.setCustomTip3(Float.parseFloat(jsonObject.getString("user_custom_tip3")));

                        // k counts the enabled checkout modes. Each enabled mode overwrites the
                        // default checkout, so the last enabled one in the order C, D, K, Q, G, E
                        // wins. For example, with credit and cash on, k ends at 2 and the default
                        // is "K".
                        int k = 0; //initialize variable to count number of checkout modes, for setting single checkout flag
                        if(jsonObject.getString("merchant_checkout_credit").equals("Y")){
                            pref.setCheckoutCredit(true);
                            k = 1;
                            pref.setDefaultCheckout("C");
                        }else{
                            pref.setCheckoutCredit(false);
                        }

                        if(jsonObject.getString("merchant_checkout_debit").equals("Y")){
                            pref.setCheckoutDebit(true);
                            k++;
                            pref.setDefaultCheckout("D");
                        }else{
                            pref.setCheckoutDebit(false);
                        }

                        if(jsonObject.getString("merchant_checkout_cash").equals("Y")){
                            pref.setCheckoutCash(true);
                            k++;
                            pref.setDefaultCheckout("K");
                        }else{
                            pref.setCheckoutCash(false);
                        }

                        if(jsonObject.getString("merchant_checkout_check").equals("Y")){
                            pref.setCheckoutCheck(true);
                            k++;
                            pref.setDefaultCheckout("Q");
                        }else{
                            pref.setCheckoutCheck(false);
                        }

                        if(jsonObject.getString("merchant_checkout_gift").equals("Y")){
                            pref.setCheckoutGift(true);
                            k++;
                            pref.setDefaultCheckout("G");
                        }else{
                            pref.setCheckoutGift(false);
                        }

                        if(jsonObject.getString("merchant_checkout_ebt").equals("Y")){
                            pref.setCheckoutEbt(true);
                            k++;
                            pref.setDefaultCheckout("E");
                        }else{
                            pref.setCheckoutEbt(false);
                        }

                        // A single checkout is flagged only when exactly one mode is on. With only
                        // debit enabled, k is 1, the flag is true and the default is "D". With
                        // none enabled, k is 0, the flag is false and the default checkout keeps
                        // its earlier value.
                        if(k != 1){
                            pref.setSingleCheckout(false);
                        }else{
                            pref.setSingleCheckout(true);
                        }

                        if(jsonObject.getString("user_sign_enabled").equals("Y")){
                            pref.setSignEnabled(true);
                        }else{
                            pref.setSignEnabled(false);
                        }

                        if(jsonObject.getString("user_sign_threshold_enabled").equals("Y")){
                            pref.setSignatureThresholdEnabled(true);
                        }else{
                            pref.setSignatureThresholdEnabled(false);
                        }

                        pref.setSignatureThreshold(Float.parseFloat(jsonObject.getString("user_sign_threshold_value")));

                        if(jsonObject.getString("user_summary_enabled").equals("Y")){
                            pref.setSummaryEnabled(true);
                        }else{
                            pref.setSummaryEnabled(false);
                        }

                        if(jsonObject.getString("user_nca_enabled").equals("Y")){
                            pref.setNCAEnabled(true);
                        }else{
                            pref.setNCAEnabled(false);
                        }

                        if(jsonObject.getString("user_disclosure_enabled").equals("Y")){
                            pref.setDisclosureEnabled(true);
                        }else{
                            pref.setDisclosureEnabled(false);
                        }

                        if(jsonObject.getString("user_inventory_enabled").equals("Y")){
                            pref.setMerchantInventory(true);
                        }else{
                            pref.setMerchantInventory(false);
                        }

                        pref.setDefaultHomePage(jsonObject.getString("user_default_homepage"));

                        if(jsonObject.getString("user_pin_enabled").equals("Y")){
                            pref.setPinEnabled(true);
                        }else{
                            pref.setPinEnabled(false);
                        }

                        if(jsonObject.getString("user_receipt_enabled").equals("Y")){
                            pref.setReceiptEnabled(true);
                        }else{
                            pref.setReceiptEnabled(false);
                        }

                        if(jsonObject.getString("user_customer_receipt_enabled").equals("Y")){
                            pref.setCustomerReceiptEnabled(true);
                        }else{
                            pref.setCustomerReceiptEnabled(false);
                        }

                        if(jsonObject.getString("user_text_receipt_enabled").equals("Y")){
                            pref.setTextReceiptEnabled(true);
                        }else{
                            pref.setTextReceiptEnabled(false);
                        }

                        if(jsonObject.getString("user_email_receipt_enabled").equals("Y")){
                            pref.setEmailReceiptEnabled(true);
                        }else{
                            pref.setEmailReceiptEnabled(false);
                        }

                        if(jsonObject.getString("user_print_receipt_enabled").equals("Y")){
                            pref.setPrintReceiptEnabled(true);
                        }else{
                            pref.setPrintReceiptEnabled(false);
                        }

                        if(jsonObject.getString("user_sign_receipt_enabled").equals("Y")){
                            pref.setSignReceiptEnabled(true);
                        }else{
                            pref.setSignReceiptEnabled(false);
                        }

                        if(jsonObject.getString("user_product_receipt_enabled").equals("Y")){
                            pref.setProductReceiptEnabled(true);
                        }else{
                            pref.setProductReceiptEnabled(false);
                        }

                        // These server lines are the values loadPage later puts into the ten
                        // fields. The second argument picks the slot, "1" to "5".
                        pref.setReceiptHeader(jsonObject.getString("user_receipt_header1"), "1");
                        pref.setReceiptHeader(jsonObject.getString("user_receipt_header2"), "2");
                        pref.setReceiptHeader(jsonObject.getString("user_receipt_header3"), "3");
                        pref.setReceiptHeader(jsonObject.getString("user_receipt_header4"), "4");
                        pref.setReceiptHeader(jsonObject.getString("user_receipt_header5"), "5");

                        pref.setReceiptFooter(jsonObject.getString("user_receipt_footer1"), "1");
                        pref.setReceiptFooter(jsonObject.getString("user_receipt_footer2"), "2");
                        pref.setReceiptFooter(jsonObject.getString("user_receipt_footer3"), "3");
                        pref.setReceiptFooter(jsonObject.getString("user_receipt_footer4"), "4");
                        pref.setReceiptFooter(jsonObject.getString("user_receipt_footer5"), "5");

                        pref.setNca(Float.parseFloat(jsonObject.getString("merchant_nca")));
                        pref.setServiceFeeName(jsonObject.getString("user_nca_name"));

                        if(jsonObject.getString("user_nca_amount_enabled").equals("Y")){
                            pref.setNCAAmountEnabled(true);
                        }else{
                            pref.setNCAAmountEnabled(false);
                        }

                        // Any value other than "N" counts as auto-close on. A time that is blank
                        // or the text "null" falls back to the fixed close time below.
                        if(!jsonObject.getString("merchant_batch_auto_close_enabled").equals("N")){

                            if(!jsonObject.getString("merchant_batch_close_time").equals("null") && !jsonObject.getString("merchant_batch_close_time").equals("")) {
                                Log.d("BATCH TIME",jsonObject.getString("merchant_batch_close_time"));
                                pref.setBatchCloseTime(jsonObject.getString("merchant_batch_close_time"));
                            }
                            else{
                                pref.setBatchCloseTime("17:30:00");
                            }
                        }
                        else{
                            // An empty close time is stored when auto-close is off.
                            pref.setBatchCloseTime("");
                        }

                        if(AndroidUtils.getDeviceManufacturer().equals("PAX")){
                            AndroidUtils paxUtils = new AndroidUtils();
                            paxUtils.setBatchCloseAlarm(context);
                        }

                        HashMap<String, String> taxDetails = new HashMap<>();

                        // Tax rates are stored as a name-to-value map. A repeated tax_name keeps
                        // the last value, and an empty array stores an empty map.
                        JSONArray taxArray = jsonObject.getJSONArray("user_tax");

                        for(int i = 0; i < taxArray.length(); i++){

                            JSONObject taxObject = (JSONObject) taxArray.get(i);
                            taxDetails.put(taxObject.getString("tax_name"), taxObject.getString("tax_value"));
                        }

                        pref.setTax(taxDetails);

                        AndroidUtils paxUtils = new AndroidUtils();
                        paxUtils.setBatchCloseAlarm(context);

                    }
                    else if(status.equals("0")){

                        // auth "F" sends the user to LoginActivity with session "1" and finishes
                        // this screen. loadPage below still runs on the finishing activity.
                        if(object.has("auth")) {

                            if (object.getString("auth").equals("F")) {

                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("session", "1");
                                startActivity(intent);
                                finish();
                            }
                        }
                    }

                    // Reached after status "1", "0" or any other status. After a success
                    // unloadedLines stays null, so leaving the screen will always try a save.
                    loadPage();

                } catch (Exception e) {
                    // Any parse failure, including a missing key, bad number or non-JSON body, is
                    // treated like a network error. The page still opens with the stored lines.
                    AndroidUtils.showToast(context, "Receipt configuration could not be loaded");
                    loadPage();
                    // Must run after loadPage so the snapshot holds the text now shown. Back then
                    // closes without saving as long as those lines are left unchanged.
                    unloadedLines = receiptLines();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String result) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                AndroidUtils.showToast(context, "Receipt configuration could not be loaded");
                loadPage();
                // Same snapshot as in the catch block, taken after loadPage has filled the fields
                // from the stored lines.
                unloadedLines = receiptLines();
                Log.d("ERROR", result);
            }
        }, this, postDataParamMap);

    }

    /**
     * Shows the settings area and fills the ten fields from preferences, whatever they currently
     * hold. Making body visible last keeps the empty form from showing before it is filled.
     */
    public void loadPage(){

        settingContainer.setVisibility(View.VISIBLE);

        receiptHeader1.setText(pref.getReceiptHeader("1"));
        receiptHeader2.setText(pref.getReceiptHeader("2"));
        receiptHeader3.setText(pref.getReceiptHeader("3"));
        receiptHeader4.setText(pref.getReceiptHeader("4"));
        receiptHeader5.setText(pref.getReceiptHeader("5"));

        receiptFooter1.setText(pref.getReceiptFooter("1"));
        receiptFooter2.setText(pref.getReceiptFooter("2"));
        receiptFooter3.setText(pref.getReceiptFooter("3"));
        receiptFooter4.setText(pref.getReceiptFooter("4"));
        receiptFooter5.setText(pref.getReceiptFooter("5"));

        body.setVisibility(View.VISIBLE);
    }

    /**
     * Joins the five headers, then the five footers, each followed by a newline, into one string
     * used to compare the shown text. With all fields empty the result is ten newline characters.
     */
    private String receiptLines(){
        String lines = "";
        // The fixed order matters: the snapshot and the later check must build the string the same
        // way, or equal text would look changed.
        for (EditText line : new EditText[]{receiptHeader1, receiptHeader2, receiptHeader3, receiptHeader4, receiptHeader5, receiptFooter1, receiptFooter2, receiptFooter3, receiptFooter4, receiptFooter5}) {
            lines += line.getText() + "\n";
        }
        return lines;
    }

    /**
     * toggleSoftInput switches the keyboard's state, so calling this while the keyboard is already
     * up hides it.
     */
    public void openKeyboard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Posts the ten lines exactly as typed, empty ones included, under header1 to header5 and
     * footer1 to footer5. Only a status "1" answer lets the screen close.
     */
    public void updateReceiptSetting(){

        //show progress dialog
        progressDialog = AndroidUtils.showLoadingDialog(context, "Saving...");

        HashMap<String, String> postDataParamMap = new HashMap<>();

        postDataParamMap.put("user_id", pref.getUserId());
        postDataParamMap.put("user_token", pref.getUserToken());
        postDataParamMap.put("header1", receiptHeader1.getText().toString());
        postDataParamMap.put("header2", receiptHeader2.getText().toString());
        postDataParamMap.put("header3", receiptHeader3.getText().toString());
        postDataParamMap.put("header4", receiptHeader4.getText().toString());
        postDataParamMap.put("header5", receiptHeader5.getText().toString());
        postDataParamMap.put("footer1", receiptFooter1.getText().toString());
        postDataParamMap.put("footer2", receiptFooter2.getText().toString());
        postDataParamMap.put("footer3", receiptFooter3.getText().toString());
        postDataParamMap.put("footer4", receiptFooter4.getText().toString());
        postDataParamMap.put("footer5", receiptFooter5.getText().toString());

        // Each outcome of this request dismisses the dialog opened above before it acts, so the
        // save UI stays consistent.
        NetworkUtils.sendVolleyPostRequest(TcaAPI.updatereceiptformat, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {

                Log.d("RESULT", result);

                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                try {
                    JSONObject resultObject = new JSONObject(result);
                    String statusStr = resultObject.getString("status");

                    if(statusStr.equals("1")){

                        // Setting the flag before calling onBackPressed makes that call take the
                        // super branch and close the screen, instead of starting another save.
                        textFlag = 1;
                        onBackPressed();
                    }
                    else if(statusStr.equals("0")){

                        // Unlike the fetch, this reads auth without checking has. A status "0"
                        // reply with no auth key throws and ends in the generic toast from the
                        // catch block.
                        if(resultObject.getString("auth").equals("F")) {

                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("session", "1");
                            startActivity(intent);
                            finish();
                            return;
                        }
                        // For any other auth value the screen stays open with the edited lines, so
                        // the user can press back again to retry.
                        AndroidUtils.showAlertDialog(context, "Receipt configuration could not be saved");
                    }
                } catch (Exception e) {
                    // Covers a reply body that is not JSON or has no status. The screen stays
                    // open, and back will try again because textFlag is still 0.
                    e.printStackTrace();
                    AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                }
            }

            // The message is shown only when the dialog was still open, and the screen stays open
            // either way.
            @Override
            public void onError(String result) {

                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                    AndroidUtils.showToast(context, result);
                }
            }
        }, this, postDataParamMap);

    }

    /**
     * Leaving the screen saves first. The real back action runs only once textFlag is 1, which is
     * set by a successful save, or when lines that failed to load are left unchanged.
     */
    @Override
    public void onBackPressed() {

        // The keyboard is hidden before any save dialog or navigation starts.
        hideKeyboard(this);

        // After a successful fetch unloadedLines is null, so equals is false and back always saves
        // first. After a failed load, unchanged text matches the snapshot and the screen closes
        // without saving. If one character is edited, the strings differ and a save runs.
        if(textFlag == 0 && !receiptLines().equals(unloadedLines)){
            updateReceiptSetting();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Hides the soft keyboard for any activity. It takes the window token from the focused view,
     * or from a new view when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // Flag 0 asks the input method to hide the keyboard without extra conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Only the action bar's home arrow is handled here; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed, so it follows the same save-before-leave
            // rule as the system back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
