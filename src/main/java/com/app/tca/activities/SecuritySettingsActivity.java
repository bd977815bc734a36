/*
 * Shows a security screen where the signed-in user can change their password, turn PIN entry on or
 * off, and open the PIN reset flow. On create it sets up the action bar, finds the views with the
 * body hidden, and applies the stored colors. It then posts to the user-settings endpoint, copies
 * the whole settings response into MyPreference, and calls loadPage to show the body and bind the
 * PIN toggle. Changing the toggle saves the preference at once and sets textFlag, so the next back
 * press sends the update and only leaves once the server answers status 1. Any response with
 * status "0" and auth "F" sends the user to LoginActivity with a "session" extra.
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
import android.widget.Button;
import android.widget.EditText;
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
 * The three network calls share one progressDialog field and the MyPreference instance, and
 * textFlag links the PIN toggle to the back-press handling.
 */
public class SecuritySettingsActivity extends AppCompatActivity {

    //Views Variable field declared
    private ConstraintLayout body;
    /**
     * Created in onCreate before setColors and fetchUserSettings, which both read from it.
     */
    private MyPreference pref;

    private EditText enterOldPassword;
    private EditText enterNewPassword;
    private Button btnSave;
    private LinearLayout settingContainer;
    /**
     * Reassigned by each request, so a callback dismisses whichever dialog was shown most
     * recently.
     */
    KProgressHUD progressDialog;

    private SwitchButton pinToggle;
    private RelativeLayout resetPinToggle;
    /**
     * Set to the activity itself, so every dialog, toast and Intent built in the callbacks uses
     * this activity.
     */
    Context context = this;
    // 1 when the PIN toggle was changed and has to be saved on back
    int textFlag =0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets are locked to landscape and phones to portrait before the layout is inflated.
        if (AndroidUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A shared static in DeviceService is pointed at this screen.
        DeviceService.context = SecuritySettingsActivity.this;

        setContentView(R.layout.activity_security_settings);

        //-------- Custom Action Bar Declaration Start ---------

        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        // Cleared to empty, so DeviceService does not treat this screen as one of its named
        // activities.
        DeviceService.currentActivity = "";
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);

        // Preferences must exist before the title, the colors and the fetch below read user id,
        // token and colors.
        pref = new MyPreference(this);

        TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        title.setText("SECURITY");

        //-------- Custom Action Bar Declaration End ---------//

        findViews();
        // Needs body, so it has to run after findViews.
        setColors();
        // The body stays hidden until this request finishes and loadPage runs, whether it succeeds
        // or fails.
        fetchUserSettings();



    }
    /**
     * Downloads the full user settings and caches every field in MyPreference, not just the PIN
     * flag. That cache is what loadPage then uses to set the toggle.
     */
    public void fetchUserSettings(){

        progressDialog = AndroidUtils.showLoadingDialog(context,"Fetching Security Settings...");


        HashMap<String,String> data = new HashMap<String,String>();
        // The id and token saved at login identify the session; a rejected token comes back as
        // status "0" with auth "F".
        data.put("user_id",pref.getUserId());
        data.put("user_token",pref.getUserToken());

        NetworkUtils.sendVolleyPostRequest(TcaAPI.fetchusersettings, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                // Checked because the dialog may already have been dismissed.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject Jobject = new JSONObject(result);


                    if(Jobject.getString("status").equals("1")) {
                        // user_settings is read as a string and parsed a second time as its own
                        // JSON object.
                        String settings = Jobject.getString("user_settings");
                        JSONObject user_settings = new JSONObject(settings);
                        pref.setUserPin(user_settings.getString("user_pin"));
                        pref.setUserType(user_settings.getString("user_type"));

                        // Each flag is true only for the exact string "Y"; "N", "y", "null" or any
                        // other value stores false.
                        if(user_settings.getString("user_tax_enabled").equals("Y"))
                            pref.setTaxEnabled(true);
                        else
                            pref.setTaxEnabled(false);


                        if(user_settings.getString("user_tablet_portrait_enabled").equals("Y"))
                            pref.setUserPortraitEnabled(true);
                        else
                            pref.setUserPortraitEnabled(false);

                        if(user_settings.getString("user_tip_adjustment_enabled").equals("Y"))
                            pref.setTipAdjustEnabled(true);
                        else
                            pref.setTipAdjustEnabled(false);

                        if(user_settings.getString("merchant_tip_nca_enabled").equals("Y"))
                            pref.setNCAOnTipEnabled(true);
                        else
                            pref.setNCAOnTipEnabled(false);

                        if(user_settings.getString("merchant_rsai_enabled").equals("Y"))
                            pref.setRSAIEnabled(true);
                        else
                            pref.setRSAIEnabled(false);


                        pref.setSignWindow(user_settings.getString("user_sign_window"));

                        // Float.parseFloat throws on an empty or non-numeric value; the catch
                        // below then calls loadPage, and preferences written before that point
                        // stay changed.
                        pref.setDefaultTip1(Float.parseFloat(user_settings.getString("user_default_tip1")));
                        pref.setDefaultTip2(Float.parseFloat(user_settings.getString("user_default_tip2")));
                        pref.setDefaultTip3(Float.parseFloat(user_settings.getString("user_default_tip3")));
                        pref.setCustomTip1(Float.parseFloat(user_settings.getString("user_custom_tip1")));
                        pref.setCustomTip2(Float.parseFloat(user_settings.getString("user_custom_tip2")));
                        pref.setCustomTip3(Float.parseFloat(user_settings.getString("user_custom_tip3")));

                        // Counts the enabled checkout methods so the single-checkout flag can be
                        // derived afterwards.
                        int checkout_count = 0;

                        // Each enabled method overwrites the default checkout, so the last enabled
                        // one in the order C, D, K, Q, G, E wins. With credit and cash enabled,
                        // the default ends as "K" and the count is 2. If none are enabled, the
                        // previous default is left as it was.
                        if(user_settings.getString("merchant_checkout_credit").equals("Y")){
                            pref.setCheckoutCredit(true);
                            pref.setDefaultCheckout("C");
                            checkout_count++;
                        }
                        else
                            pref.setCheckoutCredit(false);

                        if(user_settings.getString("merchant_checkout_debit").equals("Y")){
                            pref.setCheckoutDebit(true);
                            pref.setDefaultCheckout("D");
                            checkout_count++;
                        }
                        else
                            pref.setCheckoutDebit(false);

                        if(user_settings.getString("merchant_checkout_cash").equals("Y")){
                            pref.setCheckoutCash(true);
                            pref.setDefaultCheckout("K");
                            checkout_count++;
                        }
                        else
                            pref.setCheckoutCash(false);

                        if(user_settings.getString("merchant_checkout_check").equals("Y")){
                            pref.setCheckoutCheck(true);
                            pref.setDefaultCheckout("Q");
                            checkout_count++;
                        }
                        else
                            pref.setCheckoutCheck(false);

                        if(user_settings.getString("merchant_checkout_gift").equals("Y")){
                            pref.setCheckoutGift(true);
                            pref.setDefaultCheckout("G");
                            checkout_count++;
                        }
                        else
                            pref.setCheckoutGift(false);

                        if(user_settings.getString("merchant_checkout_ebt").equals("Y")){
                            pref.setCheckoutEbt(true);
                            pref.setDefaultCheckout("E");
                            checkout_count++;
                        }
                        else
                            pref.setCheckoutEbt(false);


                        // Single checkout is true only when exactly one method is enabled; zero
                        // methods also gives false.
                        if(checkout_count != 1)
                            pref.setSingleCheckout(false);
                        else
                            pref.setSingleCheckout(true);

                        if(user_settings.getString("user_sign_enabled").equals("Y"))
                            pref.setSignEnabled(true);
                        else
                            pref.setSignEnabled(false);


                        if(user_settings.getString("user_sign_threshold_enabled").equals("Y"))
                            pref.setSignatureThresholdEnabled(true);
                        else
                            pref.setSignatureThresholdEnabled(false);

                        // The threshold is stored even when the threshold flag above is off.
                        pref.setSignatureThreshold(Float.parseFloat(user_settings.getString("user_sign_threshold_value")));



                        if(user_settings.getString("user_summary_enabled").equals("Y"))
                            pref.setSummaryEnabled(true);
                        else
                            pref.setSummaryEnabled(false);

                        if(user_settings.getString("user_nca_enabled").equals("Y"))
                            pref.setNCAEnabled(true);
                        else
                            pref.setNCAEnabled(false);

                        if(user_settings.getString("user_disclosure_enabled").equals("Y"))
                            pref.setDisclosureEnabled(true);
                        else
                            pref.setDisclosureEnabled(false);

                        if(user_settings.getString("user_inventory_enabled").equals("Y"))
                            pref.setMerchantInventory(true);
                        else
                            pref.setMerchantInventory(false);



                        pref.setDefaultHomePage(user_settings.getString("user_default_homepage"));

                        if(user_settings.getString("user_pin_enabled").equals("Y"))
                            pref.setPinEnabled(true);
                        else
                            pref.setPinEnabled(false);


                        if(user_settings.getString("user_receipt_enabled").equals("Y"))
                            pref.setReceiptEnabled(true);
                        else
                            pref.setReceiptEnabled(false);

                        if(user_settings.getString("user_customer_receipt_enabled").equals("Y"))
                            pref.setCustomerReceiptEnabled(true);
                        else
                            pref.setCustomerReceiptEnabled(false);

                        if(user_settings.getString("user_text_receipt_enabled").equals("Y"))
                            pref.setTextReceiptEnabled(true);
                        else
                            pref.setTextReceiptEnabled(false);

                        if(user_settings.getString("user_email_receipt_enabled").equals("Y"))
                            pref.setEmailReceiptEnabled(true);
                        else
                            pref.setEmailReceiptEnabled(false);

                        if(user_settings.getString("user_print_receipt_enabled").equals("Y"))
                            pref.setPrintReceiptEnabled(true);
                        else
                            pref.setPrintReceiptEnabled(false);

                        if(user_settings.getString("user_sign_receipt_enabled").equals("Y"))
                            pref.setSignReceiptEnabled(true);
                        else
                            pref.setSignReceiptEnabled(false);

                        if(user_settings.getString("user_product_receipt_enabled").equals("Y"))
                            pref.setProductReceiptEnabled(true);
                        else
                            pref.setProductReceiptEnabled(false);

                        // The second argument picks one of five header slots; the footers below
                        // use the same slot scheme.
                        pref.setReceiptHeader(user_settings.getString("user_receipt_header1"),"1");
                        pref.setReceiptHeader(user_settings.getString("user_receipt_header2"),"2");
                        pref.setReceiptHeader(user_settings.getString("user_receipt_header3"),"3");
                        pref.setReceiptHeader(user_settings.getString("user_receipt_header4"),"4");
                        pref.setReceiptHeader(user_settings.getString("user_receipt_header5"),"5");

                        pref.setReceiptFooter(user_settings.getString("user_receipt_footer1"),"1");
                        pref.setReceiptFooter(user_settings.getString("user_receipt_footer2"),"2");
                        pref.setReceiptFooter(user_settings.getString("user_receipt_footer3"),"3");
                        pref.setReceiptFooter(user_settings.getString("user_receipt_footer4"),"4");
                        pref.setReceiptFooter(user_settings.getString("user_receipt_footer5"),"5");

                        pref.setNca(Float.parseFloat(user_settings.getString("merchant_nca")));

                        pref.setServiceFeeName(user_settings.getString("user_nca_name"));

                        if(user_settings.getString("user_nca_amount_enabled").equals("Y")) {
                            pref.setNCAAmountEnabled(true);
                        }
                        else {
                            pref.setNCAAmountEnabled(false);
                        }

                        // Auto close off stores an empty time. When it is on, the literal text
                        // "null" or an empty value falls back to 17:30:00; otherwise the server's
                        // time string is stored unchanged.
                        if(user_settings.getString("merchant_batch_auto_close_enabled").equals("N") ) {
                            pref.setBatchCloseTime("");
                        }
                        else{

                            if(user_settings.getString("merchant_batch_close_time").equals("null") || user_settings.getString("merchant_batch_close_time").equals(""))
                            {
                                pref.setBatchCloseTime("17:30:00");
                            }
                            else {
                                Log.d("BATCH TIME",user_settings.getString("merchant_batch_close_time"));
                                pref.setBatchCloseTime(user_settings.getString("merchant_batch_close_time"));
                            }
                        }
                        // The alarm is scheduled here only on PAX hardware. The call after the tax
                        // loop schedules it again on every device, so PAX runs it twice.
                        if(AndroidUtils.getDeviceManufacturer().equals("PAX"))
                            new AndroidUtils().setBatchCloseAlarm(context);
                        // Taxes are keyed by tax_name; if two entries share a name, the later
                        // value wins. The whole map replaces the stored one.
                        HashMap<String,String> taxes = new HashMap<String, String>();
                        JSONArray taxesList = user_settings.getJSONArray("user_tax");
                        for(int i=0;i<taxesList.length();i++)
                        {
                            JSONObject taxData = (JSONObject) taxesList.get(i);
                            taxes.put(taxData.getString("tax_name"),taxData.getString("tax_value"));
                        }

                        pref.setTax(taxes);


                        new AndroidUtils().setBatchCloseAlarm(context);

                    }
                    else if(Jobject.getString("status").equals("0")){
                        // Without an "auth" key, a status "0" response does nothing here and
                        // simply falls through to loadPage.
                        if(Jobject.has("auth")) {
                            if (Jobject.getString("auth").equals("F")) {
                                Intent i = new Intent(context, LoginActivity.class);
                                i.putExtra("session", "1");
                                startActivity(i);
                                finish();
                            }
                        }
                    }

                    // Runs on every parsed response, including after LoginActivity was started and
                    // this screen finished.
                    loadPage();
                }catch (Exception e){
                    // A missing key or bad number still shows the page, using whatever values the
                    // preferences already hold.
                    loadPage();
                    e.printStackTrace();
                }




            }

            // On a network failure the page is still shown, using the cached preferences.
            @Override
            public void onError(String result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                loadPage();
                Log.d("ERROR",result);
            }
        },SecuritySettingsActivity.this,data);

    }
    /**
     * Binds the views and their click handlers. It hides the body so nothing is visible before the
     * settings fetch completes.
     */
    private void findViews() {

        body = (ConstraintLayout) findViewById(R.id.body);
        settingContainer = (LinearLayout)findViewById(R.id.settingContainer);
        pinToggle = (SwitchButton) findViewById(R.id.pinToggle);
        resetPinToggle = (RelativeLayout)findViewById(R.id.resetPinToggle);
        enterOldPassword = (EditText)findViewById(R.id.enterOldPassword);
        enterNewPassword = (EditText)findViewById(R.id.enterNewPassword);
        btnSave = (Button) findViewById(R.id.btn_save);

        // The save button starts only the password change; the PIN toggle is saved on back press.
        btnSave.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View view) {
                                        changePassword();
                                       }
                                   });
        // Opens SetPinActivity in "reset" mode with the current user's id; this screen stays on
        // the back stack.
        resetPinToggle.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {
                                                  Intent i = new Intent(context,SetPinActivity.class);
                                                  i.putExtra("type","reset");
                                                  i.putExtra("user_id",pref.getUserId());
                                                  startActivity(i);
                                              }
                                          });
        body.setVisibility(View.GONE);
    }

    /**
     * Sends the old and new passwords only if both fields pass toVerify. The field values go to
     * the server exactly as typed, without trimming.
     */
    public void changePassword(){
        if(toVerify()) {
            // The message shown while the request runs; the same field is reused by the other
            // requests.
            progressDialog = AndroidUtils.showLoadingDialog(context,"Changing Password...");

            HashMap<String,String> data = new HashMap<String,String>();
            data.put("user_id",pref.getUserId());
            data.put("user_token",pref.getUserToken());
            data.put("user_old_password", enterOldPassword.getText().toString());
            data.put("user_new_password", enterNewPassword.getText().toString());

            NetworkUtils.sendVolleyPostRequest(TcaAPI.changepassword, new NetworkUtils.VolleyCallbackString() {
                @Override
                public void onSuccess(String result) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Log.d("RESULT",result);
                    try {
                        JSONObject Jobject = new JSONObject(result);

                        // On success both fields are cleared, so pressing save again fails local
                        // validation.
                        if(Jobject.getString("status").equals("1")) {
                            AndroidUtils.showAlertDialog(context,"Password changed successfully.");
                            enterOldPassword.setText("");
                            enterNewPassword.setText("");

                        }
                        else if(Jobject.getString("status").equals("0")) {
                            // A status "0" response with auth "F" means the session has expired.
                            // Any other "0" shows the server's message text, for example a wrong
                            // old password.
                            if (Jobject.has("auth")) {
                                if (Jobject.getString("auth").equals("F")) {
                                    Intent i = new Intent(context, LoginActivity.class);
                                    i.putExtra("session", "1");
                                    startActivity(i);
                                    finish();
                                }
                            }
                            else {
                                AndroidUtils.showAlertDialog(context,Jobject.getString("message"));
                            }
                        }


                    }catch (Exception e){
                        // A reply that is not valid JSON, or lacks status, re-runs loadPage rather
                        // than showing an error.
                        loadPage();
                        e.printStackTrace();
                    }




                }

                // Network errors only close the dialog and log the message; the user gets no
                // alert.
                @Override
                public void onError(String result) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Log.d("ERROR",result);
                }
            },SecuritySettingsActivity.this,data);
        }
    }

    /**
     * Only the first empty field gets an error and focus, checking the old password before the new
     * one. A value of spaces only is not empty and passes.
     */
    private boolean toVerify() {
        if (enterOldPassword.getText().toString().isEmpty()) {
            enterOldPassword.setError("Please enter old password.");
            enterOldPassword.requestFocus();
            return false;
        } else if (enterNewPassword.getText().toString().isEmpty()) {
            enterNewPassword.setError("Please enter new password.");
            enterNewPassword.requestFocus();
            return false;
        } else {
            return true;
        }
    }
    /**
     * Shows the settings container and body, and syncs the toggle with the cached PIN flag. It is
     * called after the fetch and again when a password reply cannot be parsed.
     */
    public void loadPage(){
        settingContainer.setVisibility(View.VISIBLE);

        // The checked state is set before the listener is attached, so on the first call the
        // restored value does not mark the screen as changed.
        pinToggle.setChecked(pref.getPinEnabled());

        pinToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Marks a pending save for onBackPressed. The preference changes at once, before
                // the server has confirmed it.
                textFlag = 1;
                pref.setPinEnabled(isChecked);
            }
        });


        body.setVisibility(View.VISIBLE);
    }

    /**
     * Color.parseColor throws IllegalArgumentException if the stored color string is not in a form
     * it accepts, so onCreate would fail here.
     */
    public void setColors(){
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        body.setBackgroundColor(Color.parseColor(pref.getSidebarColor()));
    }
    /**
     * Sends the current PIN flag to the server. It is only called from onBackPressed while
     * textFlag is 1.
     */
    public void updateSecuritySettings(){
        progressDialog = AndroidUtils.showLoadingDialog(context,"Saving...");

        HashMap<String,String> data = new HashMap<String,String>();
        data.put("user_id",pref.getUserId());
        data.put("user_token",pref.getUserToken());
        // Derived from the preference, which the toggle has already updated, so it matches the
        // switch position.
        if(pref.getPinEnabled())
            data.put("pin_enable", "Y");
        else
            data.put("pin_enable", "N");


        NetworkUtils.sendVolleyPostRequest(TcaAPI.updatesecuritysetting, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                Log.d("RESULT",result);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try{
                    JSONObject response = new JSONObject(result);
                    String status = response.getString("status");
                    // textFlag is reset before calling onBackPressed, so that call reaches super
                    // and closes the screen instead of sending the update again.
                    if(status.equals("1")){
                        textFlag = 0;
                        onBackPressed();
                    }
                    else if(status.equals("0")){
                        // getString throws when the "auth" key is absent; the catch below then
                        // shows the generic toast.
                        if(response.getString("auth").equals("F")){
                            Intent i = new Intent(context,LoginActivity.class);
                            i.putExtra("session","1");
                            startActivity(i);
                            finish();
                        }
                        // Shown for every status "0" reply, including right after the login screen
                        // has been started.
                        AndroidUtils.showAlertDialog(context,"Receipt settings could not be saved");
                    }

                }
                catch (Exception e){
                    // Parse failures keep the user on this screen with textFlag still 1, so the
                    // next back press retries the save.
                    e.printStackTrace();
                    AndroidUtils.showToast(context,"Something went wrong! Please try again!");
                }
            }

            // The error text is shown only if the dialog was still up. After a failure textFlag
            // stays 1, so back press keeps retrying.
            @Override
            public void onError(String result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    AndroidUtils.showToast(context,result);

                }
            }
        },SecuritySettingsActivity.this,data);
    }

    /**
     * With an unsaved toggle change, leaving waits for the server; otherwise the screen closes
     * normally.
     */
    @Override public void onBackPressed() {
        if(textFlag == 1) {
            updateSecuritySettings();
        }
        else{
            super.onBackPressed();
        }
    }
    /**
     * The action bar's up arrow goes through the same save-before-leave check as the hardware back
     * button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
