package com.app.tca.fragments;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.app.tca.activities.AddTipActivity;
import com.app.tca.activities.DisclosureActivity;
import com.app.tca.activities.LoginActivity;
import com.app.tca.activities.ReaderActivity;
import com.app.tca.activities.SignatureActivity;
import com.app.tca.activities.SummaryActivity;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.helpers.PrintController;
import com.app.tca.models.Inventory;
import com.app.tca.models.Payment;
import com.app.tca.services.DeviceService;
import com.app.tca.services.SecondaryScreenService;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.kaopiz.kprogresshud.KProgressHUD;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This fragment collects the sale amount from the cart and keypad, refreshes merchant settings,
 * and routes to the right checkout screen.
 */
public class MenuFragment extends Fragment implements View.OnClickListener, ProductDetailsFragment.OnChangeListener, PrintController.PrintCompleteListener {
    /**
     * The list is static, so it is shared by every instance of this fragment. loadNextPage
     * attaches this same list to the payment.
     */
    public static ArrayList<Inventory> cartList;
    Context context;
    AppCompatActivity currentActivity;
    MyPreference pref;
    KProgressHUD progressDialog;

    private EditText paymentAmountEditText,cashAmount;
    private TextView paymentAmount,paymentCashAmount;
    String amount = "";
    /**
     * The payment amount is the sum of this cart total and amount_val_keypad.
     */
    double amount_val = 0;
    double amount_val_keypad = 0;
    String amountc = "";
    double amount_valc = 0;
    Payment payment;
    int salePadUse=0;
    private boolean taxExempt=false;
    private boolean applyNCA=true;
    /**
     * This is handed to the payment as text. Example: 0 becomes "0".
     */
    int savedOrderID = 0;

    public void loadNextPage()
    {
        // Tax and NCA are recomputed before the payment is stored, so the values logged and saved
        // match the current cart and keypad amount.
        calculateTaxAndNCA();
        Log.d("SUBTOTAL",payment.getTax() + " " + payment.getNca() + " " + payment.getSubtotal());
        // The secondary screen service is stopped before leaving, and only on a PAX E800 while it
        // is running.
        if(AndroidUtils.getDeviceName().equals("PAX E800") && AndroidUtils.isMyServiceRunning(currentActivity, SecondaryScreenService.class)) {
            Intent service = new Intent(currentActivity, SecondaryScreenService.class);
            currentActivity.stopService(service);
        }
        // Only when split check is off is the checkout count reset and the amount rebuilt from the
        // cart and keypad. With split check on, the payment keeps the amount already set on it.
        // Example: amount_val 12.50 and amount_val_keypad 3.25 give 15.75, stored as a float.
        if (!pref.getSplitCheck()) {
            pref.setCheckoutCount(0);
            payment.setPaymentAmount((float) (amount_val + amount_val_keypad));
            payment.setKeypadPrice((float) amount_val_keypad);
        }
        payment.setInventories(cartList);
        if (taxExempt)
            payment.setTaxExempt(true);
        else
            payment.setTaxExempt(false);
        payment.setSavedOrderID(""+savedOrderID);
        // The tip is reset to 0 on every call, so a tip left on this payment from an earlier pass
        // is dropped.
        payment.setTip(0);
        // The payment is stored only after every field above is set. Fields set later in this
        // method would not be reflected here.
        pref.setPayment(payment);
        // With disclosure on and NCA applied, the disclosure screen is shown first no matter how
        // tips or signing are set. Otherwise routing is the same as in the branch with disclosure
        // off.
        if (pref.getDisclosureEnabled()) {
            if (applyNCA)
                startActivity(new Intent(context, DisclosureActivity.class));
            else {
                if (pref.getTipEnabled()) {
                    if (pref.getSignEnabled()) {
                        // Tip on sign sends card payments to the signature screen. Without it,
                        // they go to a separate tip screen.
                        if (pref.getTipOnSignEnabled()) {
                            // Types "K", "G" and "Q" always skip the signature and tip screens.
                            // fetchUserSettings maps them to the cash, gift and check checkout
                            // options. The payment type must be non-null here, or equals throws.
                            if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {
                                if (pref.getSummaryEnabled()) {
                                    startActivity(new Intent(context, SummaryActivity.class));
                                } else {
                                    startActivity(new Intent(context, ReaderActivity.class));
                                }
                            }
                            else {
                                startActivity(new Intent(context, SignatureActivity.class));
                            }
                        } else {
                            if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {
                                if (pref.getSummaryEnabled()) {
                                    startActivity(new Intent(context, SummaryActivity.class));
                                } else {
                                    startActivity(new Intent(context, ReaderActivity.class));
                                }
                            }
                            else {
                                startActivity(new Intent(context, AddTipActivity.class));
                            }
                        }
                    } else {
                        if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {
                            if (pref.getSummaryEnabled()) {
                                startActivity(new Intent(context, SummaryActivity.class));
                            } else {
                                startActivity(new Intent(context, ReaderActivity.class));
                            }
                        }
                        else {
                            startActivity(new Intent(context, AddTipActivity.class));
                        }
                    }
                } else {
                    if (pref.getSummaryEnabled()) {
                        startActivity(new Intent(context, SummaryActivity.class));
                    } else {
                        startActivity(new Intent(context, ReaderActivity.class));
                    }
                }
            }
        }
        else
        {
            if (pref.getTipEnabled()) {
                if (pref.getSignEnabled()) {
                    if (pref.getTipOnSignEnabled()) {
                        if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {
                            if (pref.getSummaryEnabled()) {
                                startActivity(new Intent(context, SummaryActivity.class));
                            } else {
                                startActivity(new Intent(context, ReaderActivity.class));
                            }
                        }
                        else {
                            startActivity(new Intent(context, SignatureActivity.class));
                        }
                    } else {
                        if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {
                            if (pref.getSummaryEnabled()) {
                                startActivity(new Intent(context, SummaryActivity.class));
                            } else {
                                startActivity(new Intent(context, ReaderActivity.class));
                            }
                        }
                        else {
                            startActivity(new Intent(context, AddTipActivity.class));
                        }
                    }
                } else {
                    if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {
                        if (pref.getSummaryEnabled()) {
                            startActivity(new Intent(context, SummaryActivity.class));
                        } else {
                            startActivity(new Intent(context, ReaderActivity.class));
                        }
                    }
                    else {
                        startActivity(new Intent(context, AddTipActivity.class));
                    }
                }
            } else {
                if (pref.getSummaryEnabled()) {
                    startActivity(new Intent(context, SummaryActivity.class));
                } else {
                    startActivity(new Intent(context, ReaderActivity.class));
                }
            }
        }
    }

    public void fetchUserSettings()
    {
        // The dialog is dismissed on both success and error before anything else runs.
        progressDialog = AndroidUtils.showLoadingDialog(context,"Processing...");
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("user_id", pref.getUserId());
        postParams.put("user_token", pref.getUserToken());

        NetworkUtils.sendVolleyPostRequest(TcaAPI.fetchusersettings, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                if(progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
                Log.d("RESULT",result);
                try {
                    JSONObject response = new JSONObject(result);
                    // Settings are applied only when status is exactly "1".
                    if(response.getString("status").equals("1"))
                    {
                        String userInfo = response.getString("user_settings");
                        JSONObject user = new JSONObject(userInfo);
                        pref.setUserPin(user.getString("user_pin"));
                        pref.setUserType(user.getString("user_type"));
                        if(user.getString("user_tax_enabled").equals("Y"))
                        {
                            pref.setTaxEnabled(true);
                        }
                        else
                        {
                            pref.setTaxEnabled(false);
                        }
                        if(user.getString("user_tablet_portrait_enabled").equals("Y"))
                        {
                            pref.setUserPortraitEnabled(true);
                        }
                        else
                        {
                            pref.setUserPortraitEnabled(false);
                        }
                        // When tips are off, custom tip and tip on sign are forced off, whatever
                        // the server sends for them.
                        if(user.getString("user_tip_enabled").equals("Y"))
                        {
                            pref.setTipEnabled(true);
                            if(user.getString("user_custom_tip_enabled").equals("Y"))
                            {
                                pref.setCustomTipEnabled(true);
                            }
                            else
                            {
                                pref.setCustomTipEnabled(false);
                            }
                            if(user.getString("user_tip_on_sign_enabled").equals("Y"))
                            {
                                pref.setTipOnSignEnabled(true);
                            }
                            else
                            {
                                pref.setTipOnSignEnabled(false);
                            }
                        }
                        else
                        {
                            pref.setTipEnabled(false);
                            pref.setCustomTipEnabled(false);
                            pref.setTipOnSignEnabled(false);
                        }
                        if(user.getString("merchant_rsai_enabled").equals("Y"))
                        {
                            pref.setRSAIEnabled(true);
                        }
                        else
                        {
                            pref.setRSAIEnabled(false);
                        }
                        if(user.getString("merchant_tip_nca_enabled").equals("Y"))
                        {
                            pref.setNCAOnTipEnabled(true);
                        }
                        else
                        {
                            pref.setNCAOnTipEnabled(false);
                        }
                        if(user.getString("user_tip_adjustment_enabled").equals("Y"))
                        {
                            pref.setTipAdjustEnabled(true);
                        }
                        else
                        {
                            pref.setTipAdjustEnabled(false);
                        }
                        pref.setSignWindow(user.getString("user_sign_window"));
                        // Default and custom tip values must be numeric text. Float.parseFloat
                        // throws on anything else, including "null".
                        pref.setDefaultTip1(Float.parseFloat(user.getString("user_default_tip1")));
                        pref.setDefaultTip2(Float.parseFloat(user.getString("user_default_tip2")));
                        pref.setDefaultTip3(Float.parseFloat(user.getString("user_default_tip3")));
                        pref.setCustomTip1(Float.parseFloat(user.getString("user_custom_tip1")));
                        pref.setCustomTip2(Float.parseFloat(user.getString("user_custom_tip2")));
                        pref.setCustomTip3(Float.parseFloat(user.getString("user_custom_tip3")));
                        if(user.getString("user_sign_enabled").equals("Y"))
                        {
                            pref.setSignEnabled(true);
                        }
                        else
                        {
                            pref.setSignEnabled(false);
                        }
                        // Each enabled method overwrites the default checkout, so the last enabled
                        // one in the order credit, debit, cash, check, gift, EBT wins. Example:
                        // credit and cash enabled gives default "K" and a count of 2. With none
                        // enabled, the earlier default is left unchanged.
                        int checkCount=0;
                        if(user.getString("merchant_checkout_credit").equals("Y"))
                        {
                            pref.setCheckoutCredit(true);
                            pref.setDefaultCheckout("C");
                            checkCount++;
                        }
                        else
                        {
                            pref.setCheckoutCredit(false);
                        }
                        if(user.getString("merchant_checkout_debit").equals("Y"))
                        {
                            pref.setCheckoutDebit(true);
                            pref.setDefaultCheckout("D");
                            checkCount++;
                        }
                        else
                        {
                            pref.setCheckoutDebit(false);
                        }
                        if(user.getString("merchant_checkout_cash").equals("Y"))
                        {
                            pref.setCheckoutCash(true);
                            pref.setDefaultCheckout("K");
                            checkCount++;
                        }
                        else
                        {
                            pref.setCheckoutCash(false);
                        }
                        if(user.getString("merchant_checkout_check").equals("Y"))
                        {
                            pref.setCheckoutCheck(true);
                            pref.setDefaultCheckout("Q");
                            checkCount++;
                        }
                        else
                        {
                            pref.setCheckoutCheck(false);
                        }
                        if(user.getString("merchant_checkout_gift").equals("Y"))
                        {
                            pref.setCheckoutGift(true);
                            pref.setDefaultCheckout("G");
                            checkCount++;
                        }
                        else
                        {
                            pref.setCheckoutGift(false);
                        }
                        if(user.getString("merchant_checkout_ebt").equals("Y"))
                        {
                            pref.setCheckoutEbt(true);
                            pref.setDefaultCheckout("E");
                            checkCount++;
                        }
                        else
                        {
                            pref.setCheckoutEbt(false);
                        }
                        // Single checkout is set only when exactly one method is enabled. Both
                        // zero and several methods clear it.
                        if(checkCount!=1)
                        {
                            pref.setSingleCheckout(false);
                        }
                        else
                        {
                            pref.setSingleCheckout(true);
                        }
                        if(user.getString("user_sign_threshold_enabled").equals("Y"))
                        {
                            pref.setSignatureThresholdEnabled(true);
                        }
                        else
                        {
                            pref.setSignatureThresholdEnabled(false);
                        }
                        pref.setSignatureThreshold(Float.parseFloat(user.getString("user_sign_threshold_value")));
                        if(user.getString("user_summary_enabled").equals("Y"))
                        {
                            pref.setSummaryEnabled(true);
                        }
                        else
                        {
                            pref.setSummaryEnabled(false);
                        }
                        if(user.getString("user_nca_enabled").equals("Y"))
                        {
                            pref.setNCAEnabled(true);
                        }
                        else
                        {
                            pref.setNCAEnabled(false);
                        }
                        if(user.getString("user_disclosure_enabled").equals("Y"))
                        {
                            pref.setDisclosureEnabled(true);
                        }
                        else
                        {
                            pref.setDisclosureEnabled(false);
                        }
                        if(user.getString("user_inventory_enabled").equals("Y"))
                        {
                            pref.setMerchantInventory(true);
                        }
                        else
                        {
                            pref.setMerchantInventory(false);
                        }
                        pref.setDefaultHomePage(user.getString("user_default_homepage"));
                        if(user.getString("user_pin_enabled").equals("Y"))
                        {
                            pref.setPinEnabled(true);
                        }
                        else {
                            pref.setPinEnabled(false);
                        }
                        if(user.getString("user_receipt_enabled").equals("Y"))
                        {
                            pref.setReceiptEnabled(true);
                        }
                        else
                        {
                            pref.setReceiptEnabled(false);
                        }
                        if(user.getString("user_customer_receipt_enabled").equals("Y"))
                        {
                            pref.setCustomerReceiptEnabled(true);
                        }
                        else
                        {
                            pref.setCustomerReceiptEnabled(false);
                        }
                        if(user.getString("user_text_receipt_enabled").equals("Y"))
                        {
                            pref.setTextReceiptEnabled(true);
                        }
                        else
                        {
                            pref.setTextReceiptEnabled(false);
                        }
                        if(user.getString("user_email_receipt_enabled").equals("Y"))
                        {
                            pref.setEmailReceiptEnabled(true);
                        }
                        else
                        {
                            pref.setEmailReceiptEnabled(false);
                        }
                        if(user.getString("user_print_receipt_enabled").equals("Y"))
                        {
                            pref.setPrintReceiptEnabled(true);
                        }
                        else
                        {
                            pref.setPrintReceiptEnabled(false);
                        }
                        if(user.getString("user_sign_receipt_enabled").equals("Y"))
                        {
                            pref.setSignReceiptEnabled(true);
                        }
                        else
                        {
                            pref.setSignReceiptEnabled(false);
                        }
                        if(user.getString("user_product_receipt_enabled").equals("Y"))
                        {
                            pref.setProductReceiptEnabled(true);
                        }
                        else
                        {
                            pref.setProductReceiptEnabled(false);
                        }
                        pref.setReceiptHeader(user.getString("user_receipt_header1"),"1");
                        pref.setReceiptHeader(user.getString("user_receipt_header2"),"2");
                        pref.setReceiptHeader(user.getString("user_receipt_header3"),"3");
                        pref.setReceiptHeader(user.getString("user_receipt_header4"),"4");
                        pref.setReceiptHeader(user.getString("user_receipt_header5"),"5");
                        pref.setReceiptFooter(user.getString("user_receipt_footer1"),"1");
                        pref.setReceiptFooter(user.getString("user_receipt_footer2"),"2");
                        pref.setReceiptFooter(user.getString("user_receipt_footer3"),"3");
                        pref.setReceiptFooter(user.getString("user_receipt_footer4"),"4");
                        pref.setReceiptFooter(user.getString("user_receipt_footer5"),"5");
                        pref.setNca(Float.parseFloat(user.getString("merchant_nca")));
                        pref.setServiceFeeName(user.getString("user_nca_name"));
                        if(user.getString("user_nca_amount_enabled").equals("Y"))
                        {
                            pref.setNCAAmountEnabled(true);
                        }
                        else
                        {
                            pref.setNCAAmountEnabled(false);
                        }
                        // Any value other than "N" turns auto close on. The literal text "null" or
                        // an empty time falls back to "17:30:00". An empty close time is stored
                        // when auto close is off.
                        if(!user.getString("merchant_batch_auto_close_enabled").equals("N"))
                        {
                            if(user.getString("merchant_batch_close_time").equals("null") || user.getString("merchant_batch_close_time").equals(""))
                            {
                                pref.setBatchCloseTime("17:30:00");
                            }
                            else {
                                Log.d("BATCH TIME", user.getString("merchant_batch_close_time"));
                                pref.setBatchCloseTime(user.getString("merchant_batch_close_time"));
                            }
                        }
                        else
                        {
                            pref.setBatchCloseTime("");
                        }
                        // The alarm is set only on PAX devices, and only after the new close time
                        // has been stored.
                        if (AndroidUtils.getDeviceManufacturer().equals("PAX"))
                            new AndroidUtils().setBatchCloseAlarm(context);
                        HashMap<String,String> hMap = new HashMap<>();
                        // Taxes are keyed by tax_name, so a repeated name keeps only its last
                        // value. The raw JSON array is saved alongside the map.
                        JSONArray tax = user.getJSONArray("user_tax");
                        for(int i=0;i<tax.length();i++)
                        {
                            JSONObject taxObj = (JSONObject)tax.get(i);
                            hMap.put(taxObj.getString("tax_name"),taxObj.getString("tax_value"));
                        }
                        pref.setTaxJSONData(user.getString("user_tax"));
                        pref.setTax(hMap);
                        // Navigation waits until every flag above is saved, because the routing in
                        // loadNextPage reads the tip, sign, summary and disclosure flags from
                        // pref.
                        loadNextPage();
                    }
                    else if(response.getString("status").equals("0") && response.has("auth"))
                    {
                        if(response.getString("auth").equals("F"))
                        {
                            pref.clearSession();
                            // DeviceService is stopped only on devices other than PAX before
                            // returning to login.
                            if(!AndroidUtils.getDeviceManufacturer().equals("PAX")) {
                                Intent stopIntent = new Intent(currentActivity, DeviceService.class);
                                currentActivity.stopService(stopIntent);
                            }
                            Intent login = new Intent(context,LoginActivity.class);
                            // The "session" extra set to "1" goes with the login screen opened
                            // after the session is cleared.
                            login.putExtra("session","1");
                            startActivity(login);
                            currentActivity.finish();
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Any missing key, or a value that Float.parseFloat rejects, ends parsing
                    // here. Settings written before that point stay saved, the rest keep their old
                    // values, and loadNextPage is not called. The dialog is already dismissed by
                    // then.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(String result) {
                if(progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
                // After a network error the flow still moves on, using whatever settings were
                // saved earlier.
                loadNextPage();
                Log.d("ERROR",result);
            }
        },currentActivity,postParams);
    }

    /**
     * This clears only the cash entry, with no tax recompute and no change to the payment.
     */
    public void clearButtonPressC()
    {
        amountc = "";
        amount_valc = 0;
        paymentCashAmount.setText("$0.00");
        cashAmount.setText("");
    }

    /**
     * The payment amount is zeroed along with the keypad value, then tax is recomputed. amount_val
     * from the cart is left as it is.
     */
    public void clearButtonPress()
    {
        amount = "";
        amount_val_keypad = 0;
        paymentAmount.setText("$0.00");
        paymentAmountEditText.setText("");
        payment.setPaymentAmount(0);
        calculateTaxAndNCA();
    }

    /**
     * This drops the last digit. Example: "125" becomes "12", which is 0.12. Tax is recomputed
     * even when the string was already empty.
     */
    public void backButtonPress()
    {
        if(amount.length()>0)
        {
            amount = amount.substring(0, amount.length() - 1);
            if (amount.length() == 0) {
                paymentAmount.setText("$" + String.format("%.2f", 0.00));
                amount_val_keypad = Double.parseDouble(String.format("%.2f", 0.00));
            } else {
                String value = String.format("%.2f", Double.parseDouble(amount) / 100);
                paymentAmount.setText("$" + AndroidUtils.formattedNumber(value));
                amount_val_keypad = Double.parseDouble(String.format("%.2f", Double.parseDouble(amount) / 100));
            }
        }
        calculateTaxAndNCA();
    }

    /**
     * This is the cash counterpart of backButtonPress. It does not recompute tax or touch the
     * payment.
     */
    public void backButtonPressC()
    {
        if(amountc.length()>0)
        {
            amountc = amountc.substring(0, amountc.length() - 1);
            if (amountc.length() == 0) {
                paymentCashAmount.setText("$" + String.format("%.2f", 0.00));
                amount_valc = Double.parseDouble(String.format("%.2f", 0.00));
            } else {
                String value = String.format("%.2f", Double.parseDouble(amountc) / 100);
                paymentCashAmount.setText("$" + AndroidUtils.formattedNumber(value));
                amount_valc = Double.parseDouble(String.format("%.2f", Double.parseDouble(amountc) / 100));
            }
        }
    }

    /**
     * Digits build a cents string that is divided by 100. Example: keys 1, 2, 5 give "125", shown
     * as $1.25. The cap counts the displayed text, including the "$" and any formatting, not just
     * the digits.
     */
    private void append(int number) {
        if(paymentAmount.getText().toString().length() < 10) {
            amount = amount + number;
            Log.d("AMOUNT", amount);
            String value = String.format("%.2f", Double.parseDouble(amount) / 100);
            paymentAmount.setText("$" + AndroidUtils.formattedNumber(value));
            // The value is rounded to two decimals through format and parse, so amount_val_keypad
            // matches the display.
            amount_val_keypad = Double.parseDouble(String.format("%.2f", Double.parseDouble(amount) / 100));
            calculateTaxAndNCA();
            // This marks that the sale pad has been used once any digit is accepted.
            salePadUse=1;
        }
    }
}
