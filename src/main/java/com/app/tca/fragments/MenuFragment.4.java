package com.app.tca.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.app.tca.R;
import com.app.tca.activities.LoginActivity;
import com.app.tca.activities.MainActivity;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.EndlessScrollView;
import com.app.tca.helpers.MyPreference;
import com.app.tca.helpers.PrintController;
import com.app.tca.models.Inventory;
import com.app.tca.models.Modifier;
import com.app.tca.models.Option;
import com.app.tca.models.Order;
import com.app.tca.models.Payment;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sale screen fragment that holds the cart, loads and resumes saved orders, prints receipts and
 * opens the split-bill view.
 */
public class MenuFragment extends Fragment implements View.OnClickListener, ProductDetailsFragment.OnChangeListener, PrintController.PrintCompleteListener {


    EndlessScrollView endlessScrollView;
    ArrayAdapter savedOrderAdapter;
    MyPreference pref;
    Context context;
    AppCompatActivity currentActivity;
    Payment payment;
    KProgressHUD progressDialog;
    public Menu menu;

    /**
     * Static, so the cart is shared by all instances of this fragment and outlives any one of
     * them.
     */
    public static ArrayList<Inventory> cartList;

    private LinearLayout splitLayout;
    private RelativeLayout splitByAmountLayout, splitByCountLayout;
    private OrderItemAdapter orderItemAdapter;
    String amount = "";
    double amount_val = 0, amount_val_keypad = 0;
    int splitLayoutFlag = 0;
    private String currentReferenceNumber = "";
    List<Payment> splitPayment = new ArrayList<>();
    private TextView splitTotalAmount, dueAmount, paymentAmount;
    private EditText splitByAmount;
    private Spinner splitSpinner;
    private LinearLayout cartLayout;
    private boolean taxExempt = false;
    private boolean bypassNCA = false;
    private ImageView snapshot;

    boolean splitByAmountFlag = false;
    boolean suspendFlag = false;
    List<String> saveOrderSpinnerList = new ArrayList<>();
    List<Order> savedOrderList = new ArrayList<>();
    LinearLayout rightSalepad, menuOverlay, rightMenu;
    int savedOrderID = 0;

    /**
     * Loads saved orders for the current user and merchant into the spinner lists. The device time
     * zone is sent with the request.
     */
    public void fetchSavedOrder() {
        progressDialog = AndroidUtils.showLoadingDialog(currentActivity, "Fetching Orders...");
        HashMap<String, String> param = new HashMap<>();
        param.put("user_id", pref.getUserId());
        param.put("user_token", pref.getUserToken());
        param.put("timezone", TimeZone.getDefault().getID());
        param.put("merchant_id", pref.getMerchantID());

        NetworkUtils.sendVolleyPostRequest(TcaAPI.fetchorder, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ae) {
                    ae.printStackTrace();
                }
                Log.d("RESULT", result);
                try {
                    JSONObject resultObject = new JSONObject(result);
                    // The lists change only on status "1"; any other response leaves the previous
                    // entries in place.
                    if (resultObject.getString("status").equals("1")) {

                        // Cleared and notified before parsing, so entries from an earlier fetch
                        // never remain. A parse exception later leaves the lists partly filled and
                        // is only logged.
                        savedOrderList.clear();
                        saveOrderSpinnerList.clear();
                        savedOrderAdapter.notifyDataSetChanged();
                        JSONArray resultArray = resultObject.getJSONArray("orders");
                        // Placeholder at position 0, so spinner position n maps to savedOrderList
                        // index n - 1.
                        saveOrderSpinnerList.add("Orders");

                        if (resultArray.length() > 0) {
                            for (int i = 0; i < resultArray.length(); i++) {
                                JSONObject innerObject = (JSONObject) resultArray.get(i);
                                Order order = new Order();
                                order.setOrderID(innerObject.getString("saved_id"));
                                order.setOrderNumber(innerObject.getString("saved_number"));
                                order.setOrderInfo(innerObject.getString("saved_info"));
                                // The listed price includes the keypad amount. For example, a
                                // saved 20.00 plus keypad 5.00 shows $25.00, while the keypad
                                // price is also kept on its own.
                                order.setOrderPrice(Double.parseDouble(innerObject.getString("saved_price")) + Double.parseDouble(innerObject.getString("keypad_price")));
                                order.setKeypadPrice(Double.parseDouble(innerObject.getString("keypad_price")));
                                order.setOrderDateTime(innerObject.getString("saved_datetime"));
                                savedOrderList.add(order);
                                saveOrderSpinnerList.add("#" + order.getOrderNumber() + " - " + order.getOrderDateTime() + " - $" + AndroidUtils.formattedNumber(order.getOrderPrice() + ""));
                            }
                            savedOrderAdapter.notifyDataSetChanged();
                        }

                    } else if (resultObject.getString("status").equals("0") && resultObject.has("auth")) {
                        // session expired: send the user back to login
                        if (resultObject.getString("auth").equals("F")) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("session", "1");
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AndroidUtils.showToast(context, result);
            }
        }, currentActivity, param);
    }

    /**
     * Rebuilds each product of a saved order, with its modifiers and options, from the order's
     * JSON info. A JSON error stops the loop, and products added before it stay in the cart.
     */
    public void processSavedOrder(Order order) {
        try {
            Log.d("result", "" + (int) (order.getKeypadPrice() * 100));
            JSONArray jsonArray = new JSONObject(order.getOrderInfo()).getJSONArray("products");
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject object = (JSONObject) jsonArray.get(i);

                Inventory inventory = new Inventory();
                inventory.setInventoryID(object.getString("product_id"));
                inventory.setInventoryName(object.getString("product_name"));
                inventory.setInventoryImage(object.getString("product_image"));
                inventory.setInventoryPrice(object.getString("product_price"));
                inventory.setResumedProduct(true);
                double product_price = Double.parseDouble(object.getString("product_price"));
                int product_quantity = Integer.parseInt(object.getString("product_quantity"));
                // stored price is the line total; keep the unit price
                double val = product_price / product_quantity;
                // A stored 9.00 with quantity 3 gives 3.00. A zero quantity yields Infinity or NaN
                // through double division rather than throwing.
                inventory.setProductTotalPrice(val);

                inventory.setInventoryQuantity(Integer.parseInt(object.getString("product_quantity")));

                JSONArray modifierArray = object.getJSONArray("modifiers");
                List<Modifier> modifiers = new ArrayList<>();
                for (int j = 0; j < modifierArray.length(); j++) {
                    JSONObject modifierObject = (JSONObject) modifierArray.get(j);
                    Modifier modifier = new Modifier();
                    modifier.setModifierId(modifierObject.getString("modifier_id"));
                    modifier.setModifierName(modifierObject.getString("modifier_name"));
                    JSONArray optionArray = modifierObject.getJSONArray("modifier_options");
                    List<Option> options = new ArrayList<>();
                    for (int k = 0; k < optionArray.length(); k++) {
                        JSONObject optionObject = (JSONObject) optionArray.get(k);
                        Option option = new Option();
                        option.setOptionId(optionObject.getString("modifier_option_id"));
                        option.setOptionName(optionObject.getString("modifier_option_name"));
                        option.setOptionPrice(Double.parseDouble(optionObject.getString("modifier_option_price")));
                        option.setOptionDefault(optionObject.getString("modifier_option_default"));
                        option.setOptionSelected(optionObject.getString("modifier_option_selected"));
                        options.add(option);
                    }
                    modifier.setOptions(options);
                    modifiers.add(modifier);
                }
                inventory.setModifiers(modifiers);
                // Appends to the shared cart, so items already in it stay.
                cartList.add(inventory);
                // This runs once per product with the same result. With an empty product list, the
                // keypad amount, its display and the totals are never updated.
                if (order.getKeypadPrice() > 0) {
                    // The keypad amount is kept as a cents string, so 12.50 becomes "1250". The
                    // int cast drops any fraction of a cent.
                    amount = "" + (int) (order.getKeypadPrice() * 100);
                    paymentAmount.setText("$" + AndroidUtils.formattedNumber(order.getKeypadPrice() + ""));
                    amount_val_keypad = order.getKeypadPrice();
                } else {
                    amount = "";
                    amount_val_keypad = 0;
                    paymentAmount.setText("$0.00");
                }
                orderItemAdapter.notifyDataSetChanged();

                calculateCartAmount();
                calculateTaxAndNCA();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the cart, resets the cart total, reference number and saved-order id, then
     * recomputes. The keypad amount and its display are not reset here.
     */
    public void clearCart() {
        cartList.clear();
        orderItemAdapter.notifyDataSetChanged();
        amount_val = 0;
        currentReferenceNumber = "";
        savedOrderID = 0;
        calculateCartAmount();
        calculateTaxAndNCA();

    }

    /**
     * Prints a receipt for the current cart, using the payment's subtotal and NCA, the tax from
     * preferences and the cart plus keypad total.
     */
    public void printTicket(String paymentNonce) {
        getLayoutInflater().inflate(R.layout.print_receipt, null);

        Log.d("PRINT", cartList.size() + " .");

        // The label is written back into the field, so it stays prefixed until clearCart resets it
        // to empty.
        if (!currentReferenceNumber.equals("")) {
            currentReferenceNumber = "Transaction #: " + currentReferenceNumber;
        }
        // A separate list, so later changes to cartList, such as clearCart, don't alter what the
        // printer holds. The Inventory objects themselves are shared.
        List<Inventory> inventoryList = new ArrayList<>();
        for (int i = 0; i < cartList.size(); i++) {
            inventoryList.add(cartList.get(i));
        }
        PrintController printController = new PrintController(context, 0.0f, pref.getTax(), payment.getSubtotal(), (float) (amount_val + amount_val_keypad), payment.getNca(), currentReferenceNumber, "", "", inventoryList, "", "", "", false, "", taxExempt ? "Y" : "N", "", (float) amount_val_keypad);
        // Only a suspended order gets the completion callback. The flag is reset so that only this
        // one print reports back.
        if (suspendFlag) {
            printController.printCompleteListener = this;
            suspendFlag = false;
        }
        printController.printFrom = "H";
        try {
            // Every path prints: with the signature bitmap when it loads, and with null when
            // loading fails or Glide throws.
            Glide
                    .with(context)
                    .load(TcaAPI.signatureBaseUrl + printController.signaturepath)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(300, 200) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            Log.d("SIGNATURE", "FOUND IMAGE");
                            printController.print(currentActivity, snapshot, progressDialog, "", "", resource);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            Log.d("SIGNATURE", "NOT FOUND IMAGE");
                            printController.print(currentActivity, snapshot, progressDialog, "", "", null);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            printController.print(currentActivity, snapshot, progressDialog, "", "", null);
        }
    }

    /**
     * Switches to the split-bill screen, hiding the menu, salepad and scroll view, and shows the
     * split total and due amount.
     */
    public void openSplitBill() {
        splitLayoutFlag = 1;

        // Before any checkout, the tax-exempt and NCA-bypass choices are saved for the split. Once
        // a checkout has happened, taxExempt is read back from preferences instead.
        if (pref.getCheckoutCount() == 0) {
            pref.setSplitTaxExempt(taxExempt);
            pref.setSplitNCABypass(bypassNCA);
            splitByAmountFlag = true;
            splitByAmount.setText("");
            splitSpinner.setSelection(0);
            splitByAmountLayout.setVisibility(View.VISIBLE);
            splitByCountLayout.setVisibility(View.VISIBLE);

        } else {
            taxExempt = pref.getSplitTaxExempt();
        }

        if (AndroidUtils.isTablet(currentActivity)) {
            menuOverlay.setVisibility(View.VISIBLE);
        }

        rightMenu.setVisibility(View.GONE);
        rightSalepad.setVisibility(View.GONE);
        splitLayout.setVisibility(View.VISIBLE);
        if (!AndroidUtils.isTablet(currentActivity)) {
            cartLayout.setVisibility(View.GONE);
        }

        endlessScrollView.setVisibility(View.GONE);


        // With a zero cart total, the stored split totals are shown. Otherwise total and due both
        // start at the full cart total, and that due amount is persisted.
        if ((amount_val + amount_val_keypad) == 0) {
            splitTotalAmount.setText("$" + AndroidUtils.formattedNumber(String.valueOf(pref.getSplitTotalAmount())));
            dueAmount.setText("$" + AndroidUtils.formattedNumber(String.valueOf(pref.getSplitDueAmount())));
        } else {
            splitTotalAmount.setText("$" + AndroidUtils.formattedNumber(String.valueOf(amount_val + amount_val_keypad)));
            dueAmount.setText("$" + AndroidUtils.formattedNumber(String.valueOf(amount_val + amount_val_keypad)));
            pref.setSplitDueAmount((float) (amount_val + amount_val_keypad));
        }

        // The up button is disabled and given an empty indicator while splitting.
        currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.empty);

        currentActivity.getSupportActionBar().setHomeButtonEnabled(false);

        MenuItem item = menu.findItem(R.id.action_salepad);
        MainActivity.heading.setPadding(40, 0, 0, 0);
        item.setVisible(false);
        menu.findItem(R.id.action_close).setVisible(true);
        if (AndroidUtils.isTablet(context)) {
            menuOverlay.setVisibility(View.VISIBLE);
        }

        // After a checkout, split type "A" keeps only the by-amount layout; any other type hides
        // both layouts.
        if (pref.getCheckoutCount() > 0) {

            if (pref.getSplitType().equals("A")) {
                splitByCountLayout.setVisibility(View.GONE);

            } else {
                splitByCountLayout.setVisibility(View.GONE);
                splitByAmountLayout.setVisibility(View.GONE);
            }

        } else {
            // Before any checkout, the current split payment list is stored as JSON.
            Gson gson = new Gson();
            String jsonInString = gson.toJson(splitPayment);
            Log.d("JSON", jsonInString);
            pref.setSplitTransaction(jsonInString);
        }

        MainActivity.heading.setText("Split");

    }

}
