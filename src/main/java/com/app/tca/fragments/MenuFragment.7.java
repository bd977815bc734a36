package com.app.tca.fragments;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.app.tca.R;
import com.app.tca.activities.MainActivity;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.EndlessScrollView;
import com.app.tca.helpers.MyPreference;
import com.app.tca.helpers.PrintController;
import com.app.tca.models.Inventory;
import com.app.tca.models.Payment;
import com.app.tca.models.Tax;
import com.app.tca.services.BackgroundSyncTxn;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MenuFragment extends Fragment implements View.OnClickListener, ProductDetailsFragment.OnChangeListener, PrintController.PrintCompleteListener {

    public static ArrayList<Inventory> cartList;

    double amount_val = 0;
    double amount_val_keypad = 0;
    private Button btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn0;
    Button btn_checkout;
    private ImageButton btnBack, btnCback;
    private Button btnC1, btnC2, btnC3, btnC4, btnC5, btnC6, btnC7, btnC8, btnC9, btnC0;
    private Button btn_clear, btnCclear;
    private EditText paymentAmountEditText;
    private TextView paymentCashAmount;
    String amountc = "";
    double amount_valc = 0;
    Context context;
    /**
     * Set to 1 while the cash charge pad is shown, and back to 0 when it closes.
     */
    private int cashChargeSalePadLayout = 0;
    Payment payment;
    private OrderItemAdapter orderItemAdapter;
    int splitLayoutFlag = 0; //0->NORMAL 1->SPLIT
    ArrayList<Tax> taxList = new ArrayList<>();
    private boolean taxExempt = false;
    private boolean applyNCA = true;
    private boolean bypassNCA = false;
    private RecyclerView taxRecyclerView;
    MyPreference pref;
    RelativeLayout ncaContainer;
    AppCompatActivity currentActivity;
    RelativeLayout cartInfo;
    RelativeLayout cashChargeSalePad;
    EndlessScrollView endlessScrollView;
    public Menu menu;
    LinearLayout menuOverlay;
    TextView ncaLabel;
    LinearLayout rightMenu;
    LinearLayout rightSalepad;
    int salepadFlag;
    boolean shouldExecuteOnResume;
    private EditText splitByAmount;
    private Spinner splitSpinner;
    private TabLayout tabLayout;
    private TaxAdapter taxAdapter;

    /**
     * Split counts offered by splitSpinner, by position. Position 0 holds 0, meaning no split
     * chosen.
     */
    Integer split[] = {0, 2, 3, 4, 5};
    boolean splitByAmountFlag = false;


    @Override
    public void onResume() {
        super.onResume();
        // bypassNCA is refreshed from preferences only during a split check. Otherwise it keeps
        // its current value.
        if(pref.getSplitCheck()) {
            bypassNCA = pref.getSplitNCABypass();
        }

        // Single checkout always forces the default type. Otherwise a saved split type wins. With
        // no saved type, the payment type is left unchanged.
        if (pref.getSingleCheckout()) {
            pref.setCurrentSplitCheckoutType(pref.getDefaultCheckout());
            payment.setPaymentType(pref.getDefaultCheckout());
        } else {
            if (!pref.getCurrentSplitCheckoutType().equals("")) {
                payment.setPaymentType(pref.getCurrentSplitCheckoutType());
            } else {
                Log.d("TAB", "" + tabLayout.getSelectedTabPosition());
            }
        }

        if (pref.getTaxEnabled()) {
            taxExempt = false;
        } else {
            taxExempt = true;

        }
        // NCA applies only when it is enabled, the effective checkout type is "C" (or no split
        // type is saved yet), and it is not bypassed.
        if (pref.getNCAEnabled()) {
            if (pref.getSingleCheckout()) {
                if (pref.getDefaultCheckout().equals("C")) {
                    if (bypassNCA) {
                        applyNCA = false;
                    } else {
                        applyNCA = true;
                    }
                } else {
                    applyNCA = false;
                }
            } else {
                if (!pref.getCurrentSplitCheckoutType().equals("")) {
                    if (pref.getCurrentSplitCheckoutType().equals("C")) {
                        if (bypassNCA) {
                            applyNCA = false;
                        } else {
                            applyNCA = true;
                        }
                    } else {
                        applyNCA = false;
                    }
                } else {
                    if (bypassNCA) {
                        applyNCA = false;
                    } else {
                        applyNCA = true;
                    }
                }
            }
        } else {
            applyNCA = false;
        }

        Log.d("RESUME", amount_val + " ");
        paymentAmountEditText.requestFocus();
        // The cart total is recalculated only when salepadFlag is 0, the inventory view.
        if (salepadFlag == 0) {
            calculateCartAmount();
        }
        orderItemAdapter.notifyDataSetChanged();

        // The options menu is rebuilt once per change, because the flag is cleared right after.
        if (pref.getDefaultHomePageChanged()) {
            currentActivity.invalidateOptionsMenu();
            pref.setDefaultHomePageChanged(false);
        }

        // The scroll area is hidden when neither NCA nor tax rows apply. In the split layout its
        // visibility is left as it is.
        if (!applyNCA && taxExempt) {
            endlessScrollView.setVisibility(View.GONE);
        } else {
            if (splitLayoutFlag == 0) { //IF NOT SPLIT LAYOUT
                endlessScrollView.setVisibility(View.VISIBLE);
            }
        }

        if (applyNCA) {
            ncaContainer.setVisibility(View.VISIBLE);
            String serviceFeeName;
            // A stored literal "null" or an empty name falls back to the default label.
            if (!pref.getServiceFeeName().equals("null") && !pref.getServiceFeeName().equals("")) {
                serviceFeeName = pref.getServiceFeeName();
            } else {
                serviceFeeName = "Non-Cash Adj.";
            }

            // The label shows a flat fee or a percentage, for example "Non-Cash Adj. (3.5%)".
            if (pref.getNCAAmountEnabled()) {
                ncaLabel.setText(serviceFeeName + " ($" + pref.getNca() + ")");
            } else {
                ncaLabel.setText(serviceFeeName + " (" + pref.getNca() + "%)");
            }

        } else {
            ncaContainer.setVisibility(View.GONE);
        }

        if (!taxExempt) {
            taxRecyclerView.setVisibility(View.VISIBLE);
            // Clearing first stops repeated resumes from adding duplicate tax rows.
            taxList.clear();
            for (Iterator<Map.Entry<String, String>> it = pref.getTax().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> entry = it.next();

                Tax tax = new Tax();
                tax.setTaxLabel(entry.getKey() + "");
                tax.setTaxValue(Double.parseDouble(entry.getValue() + ""));
                // Tax is rate times the combined cart and keypad amount over 100. For example,
                // 8.25 on 20.00 gives 1.65. A zero amount gives 0.
                if (amount_val + amount_val_keypad != 0) {
                    tax.setTaxValueCalculate((float) Double.parseDouble(entry.getValue() + "") * (amount_val + amount_val_keypad) / 100D);
                } else {
                    tax.setTaxValueCalculate(0);
                }

                // Each entry is removed from the map that getTax returned once it has been copied
                // into taxList.
                it.remove();
                taxList.add(tax);

            }
            // Runs after taxList is rebuilt so the totals use the current rates.
            calculateTaxAndNCA();
            taxAdapter.notifyDataSetChanged();
        } else {
            taxRecyclerView.setVisibility(View.GONE);
        }


        // The cart info panel is only hidden here, never shown again.
        if (cartList.size() > 0) {
            cartInfo.setVisibility(View.GONE);
        }

        if (AndroidUtils.isTablet(context)) {
            if (pref.getMerchantInventory()) {
                // With inventory enabled, home page "I" shows the right menu. Every other case
                // shows the sale pad with its overlay.
                if (pref.getDefaultHomePage().equals("I")) {
                    rightSalepad.setVisibility(View.GONE);
                    menuOverlay.setVisibility(View.GONE);
                    rightMenu.setVisibility(View.VISIBLE);
                } else {
                    rightSalepad.setVisibility(View.VISIBLE);
                    menuOverlay.setVisibility(View.VISIBLE);
                    rightMenu.setVisibility(View.GONE);
                }
            } else {
                rightSalepad.setVisibility(View.VISIBLE);
                menuOverlay.setVisibility(View.VISIBLE);
                rightMenu.setVisibility(View.GONE);
            }
        }
        // Categories reload only when shouldExecuteOnResume is set and inventory is enabled.
        if (shouldExecuteOnResume) {
            if (pref.getMerchantInventory()) {
                loadCategories();
            }
        }

        // The sync service is started only if it is not already running, so repeated resumes do
        // not start it again.
        if (!AndroidUtils.isMyServiceRunning(context, BackgroundSyncTxn.class)) {
            Intent intent = new Intent(currentActivity, BackgroundSyncTxn.class);
            currentActivity.startService(intent);
        }
        Log.d("RESUME1", amount_val + " ");
    }


    @Override
    public void onClick(View v) {
        Log.d("CLICK", v.getId() + "");
        if (v == btn1) {
            append(1);
        } else if (v == btn2) {
            append(2);
        } else if (v == btn3) {
            append(3);
        } else if (v == btn4) {
            append(4);
        } else if (v == btn5) {
            append(5);
        } else if (v == btn6) {
            append(6);
        } else if (v == btn7) {
            append(7);
        } else if (v == btn8) {
            append(8);
        } else if (v == btn9) {
            append(9);
        } else if (v == btn0) {
            append(0);
        } else if (v == btnBack) {
            backButtonPress();
        } else if (v == btn_checkout) {
            btnCheckout();
        } else if (v == btn_clear) {
            clearButtonPress();
        }

        // The cash-pad buttons are checked in a separate chain. Every listened view is a distinct
        // button, so a click matches at most one branch overall.
        if (v == btnC1) {
            appendC(1);
        } else if (v == btnC2) {
            appendC(2);
        } else if (v == btnC3) {
            appendC(3);
        } else if (v == btnC4) {
            appendC(4);
        } else if (v == btnC5) {
            appendC(5);
        } else if (v == btnC6) {
            appendC(6);
        } else if (v == btnC7) {
            appendC(7);
        } else if (v == btnC8) {
            appendC(8);
        } else if (v == btnC9) {
            appendC(9);
        } else if (v == btnCclear) {
            clearButtonPressC();
        } else if (v == btnC0) {
            appendC(0);
        } else if (v == btnCback) {
            backButtonPressC();
        }
    }

    /**
     * Validates the amount and split settings, then either opens the cash charge pad or goes
     * straight to fetchUserSettings.
     */
    public void btnCheckout() {
        Log.d("AMOUNT", amount_val + payment.getPaymentType());
        // The cash pad entry is reset on every checkout attempt, so no tendered amount carries
        // over.
        paymentCashAmount.setText("$0.00");
        amount_valc = 0;
        amountc = "";
        // A checkout count of zero marks the first checkout of a sale. Only then are the split
        // type and the NCA bypass chosen and saved. Later checkouts reuse the saved split type.
        if (pref.getCheckoutCount() == 0) {
            // onResume reads this back while a split check is active, so the bypass stays the same
            // across split payments.
            pref.setSplitNCABypass(bypassNCA);
            // The split layout checks the stored split total. The normal layout checks the cart
            // total plus the keypad total. Zero or less is rejected.
            if ((splitLayoutFlag == 1 ? pref.getSplitTotalAmount() : (float) (amount_val + amount_val_keypad)) > 0) {
                if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("Q") || payment.getPaymentType().equals("G")) {
                    // Cash, check and gift payments go through the cash charge pad first
                    cashChargeSalePad.setVisibility(View.VISIBLE);
                    cashChargeSalePadLayout = 1;
                    if (AndroidUtils.isTablet(context)) {
                        menuOverlay.setVisibility(View.VISIBLE);
                    }
                    currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.empty);
                    currentActivity.getSupportActionBar().setHomeButtonEnabled(false);
                    MenuItem item = menu.findItem(R.id.action_salepad);
                    MainActivity.heading.setPadding(40, 0, 0, 0);
                    item.setVisible(false);
                    menu.findItem(R.id.action_close).setVisible(true);
                    if (payment.getPaymentType().equals("K")) {
                        MainActivity.heading.setText("CASH CHARGE");
                        Log.d("CHARGE", "CASH");
                    } else if (payment.getPaymentType().equals("Q")) {
                        MainActivity.heading.setText("CHECK CHARGE");
                        Log.d("CHARGE", "CHECK");
                    } else if (payment.getPaymentType().equals("G")) {
                        MainActivity.heading.setText("GIFT CHARGE");
                        Log.d("CHARGE", "GIFT");
                    }
                    Log.d("CHARGE", "INVALIDATE");
                    // On the cash pad path the split choice is only recorded here.
                    // fetchUserSettings waits until btnCheckoutC accepts the tendered amount.
                    if (splitLayoutFlag == 1) {
                        if (!(splitByAmount.getText().toString().equals(""))) {
                            if (splitByAmountFlag) {
                                if (Float.parseFloat(splitByAmount.getText().toString()) > pref.getSplitDueAmount()) {
                                    AndroidUtils.showAlertDialog(currentActivity, "Amount must not be greater than due amount.");
                                } else {
                                    pref.setSplitType("A");
                                    pref.setSplitCheck(true);
                                    pref.setSplitByAmount(Float.parseFloat(splitByAmount.getText().toString()));
                                }
                            } else {
                                AndroidUtils.showAlertDialog(currentActivity, "Please enter valid amount.");
                            }
                        } else {
                            // Position 0 of split holds 0, which means no split count was picked.
                            if (split[splitSpinner.getSelectedItemPosition()] != 0) {
                                pref.setSplitType("T");
                                pref.setSplitCheck(true);
                            } else {
                                AndroidUtils.showAlertDialog(currentActivity, "Please select split type.");
                            }
                        }
                    }
                } else {
                    // On this path fetchUserSettings runs only once the split choice passes
                    // validation.
                    if (splitLayoutFlag == 1) {
                        if (!(splitByAmount.getText().toString().equals(""))) {
                            if (splitByAmountFlag) {
                                if (Float.parseFloat(splitByAmount.getText().toString()) > pref.getSplitDueAmount()) {
                                    AndroidUtils.showAlertDialog(currentActivity, "Amount must not be greater than due amount.");
                                } else {
                                    pref.setSplitType("A");
                                    pref.setSplitCheck(true);
                                    pref.setSplitByAmount(Float.parseFloat(splitByAmount.getText().toString()));
                                    fetchUserSettings();
                                }
                            } else {
                                AndroidUtils.showAlertDialog(currentActivity, "Please enter valid amount.");
                            }
                        } else {
                            if (split[splitSpinner.getSelectedItemPosition()] != 0) {
                                pref.setSplitType("T");
                                pref.setSplitCheck(true);
                                fetchUserSettings();
                            } else {
                                AndroidUtils.showAlertDialog(currentActivity, "Please select split type.");
                            }
                        }
                    } else {

                        fetchUserSettings();

                    }
                }
            } else {
                AndroidUtils.showAlertDialog(currentActivity, "Please enter valid amount.");
            }
        } else {

            // Later checkouts only revalidate the amount for split type "A", against the amount
            // still due.
            if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("Q") || payment.getPaymentType().equals("G")) {
                cashChargeSalePad.setVisibility(View.VISIBLE);
                cashChargeSalePadLayout = 1;
                if (AndroidUtils.isTablet(context)) {
                    menuOverlay.setVisibility(View.VISIBLE);
                }
                currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.empty);
                currentActivity.getSupportActionBar().setHomeButtonEnabled(false);
                MenuItem item = menu.findItem(R.id.action_salepad);
                MainActivity.heading.setPadding(40, 0, 0, 0);
                item.setVisible(false);
                menu.findItem(R.id.action_close).setVisible(true);
                if (payment.getPaymentType().equals("K")) {
                    MainActivity.heading.setText("CASH CHARGE");
                    Log.d("CHARGE", "CASH");
                } else if (payment.getPaymentType().equals("Q")) {
                    MainActivity.heading.setText("CHECK CHARGE");
                    Log.d("CHARGE", "CHECK");
                } else if (payment.getPaymentType().equals("G")) {
                    MainActivity.heading.setText("GIFT CHARGE");
                    Log.d("CHARGE", "GIFT");
                }
                Log.d("CHARGE", "INVALIDATE");
                if (pref.getSplitType().equals("A")) {
                    if (splitByAmountFlag) {
                        if (Float.parseFloat(splitByAmount.getText().toString()) > pref.getSplitDueAmount()) {
                            AndroidUtils.showAlertDialog(currentActivity, "Amount must not be greater than due amount.");
                        } else {
                            pref.setSplitByAmount(Float.parseFloat(splitByAmount.getText().toString()));
                        }
                    } else {
                        AndroidUtils.showAlertDialog(currentActivity, "Please enter valid amount.");
                    }
                }
            } else {
                if (pref.getSplitType().equals("A")) {
                    if (splitByAmountFlag) {
                        if (splitByAmount.getText().toString().isEmpty()) {
                            AndroidUtils.showAlertDialog(currentActivity, "Please enter due amount.");
                        } else if (Float.parseFloat(splitByAmount.getText().toString()) > pref.getSplitDueAmount()) {
                            AndroidUtils.showAlertDialog(currentActivity, "Amount must not be greater than due amount.");
                        } else {
                            pref.setSplitByAmount(Float.parseFloat(splitByAmount.getText().toString()));
                            fetchUserSettings();
                        }
                    } else {
                        AndroidUtils.showAlertDialog(currentActivity, "Please enter valid amount.");
                    }
                } else {
                    fetchUserSettings();
                }
            }
        }
    }

    /**
     * Completes a cash, check or gift charge from the pad: checks the tendered amount, restores
     * the action bar, records change, and continues the checkout.
     */
    public void btnCheckoutC() {
        Log.d("AMOUNTC", amount_valc + "");
        // Tendered cash must cover the subtotal. amount_valc is cast to float so both sides of the
        // comparison are floats.
        if ((float) amount_valc >= payment.getSubtotal()) {
            cashChargeSalePadLayout = 0;
            cashChargeSalePad.setVisibility(View.GONE);

            // Outside the split layout the drawer and sale menu come back. In the split layout the
            // bar stays in its closed "Split" state.
            if (splitLayoutFlag == 0) { //IF NOT SPLIT LAYOUT
                currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.drawer);
                currentActivity.getSupportActionBar().setHomeButtonEnabled(true);

                MenuItem item = menu.findItem(R.id.action_salepad);
                MainActivity.heading.setPadding(0, 0, 0, 0);
                item.setVisible(true);
                menu.findItem(R.id.action_close).setVisible(false);

                if (salepadFlag == 0) {
                    item.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.salepad));
                    MainActivity.heading.setText("Sale - Inventories");
                } else {
                    item.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.inventories));
                    MainActivity.heading.setText("Sale - Keypad");
                }
            } else {
                currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.empty);
                currentActivity.getSupportActionBar().setHomeButtonEnabled(false);

                MenuItem item = menu.findItem(R.id.action_salepad);
                MainActivity.heading.setPadding(40, 0, 0, 0);
                item.setVisible(false);
                menu.findItem(R.id.action_close).setVisible(true);
                MainActivity.heading.setText("Split");
            }

            List<Float> cashCharge = payment.getCashCharge();
            // Change is the tendered amount minus the subtotal. For example, 50.00 tendered on a
            // 42.30 subtotal gives 7.70. One change value is appended per completed cash-pad
            // checkout.
            float change = (float) (amount_valc - payment.getSubtotal());
            cashCharge.add(change);
            payment.setCashCharge(cashCharge);
            // Both tendered and change amounts are stored before fetchUserSettings runs.
            pref.setChangeGivenAmount((float) amount_valc);
            pref.setChangeAmount(change);
            fetchUserSettings();

        } else {
            AndroidUtils.showAlertDialog(currentActivity, "Amount should not be less than total.");
        }

    }

}
