package com.app.tca.fragments;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import com.google.android.material.tabs.TabLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends Fragment implements View.OnClickListener, ProductDetailsFragment.OnChangeListener, PrintController.PrintCompleteListener {
    /**
     * Static, so every instance of this fragment shares one cart. Its contents outlive the
     * fragment.
     */
    public static ArrayList<Inventory> cartList;
    public Menu menu;
    RelativeLayout ncaContainer;
    Button btn_checkout;
    EndlessScrollView endlessScrollView;
    LinearLayout menuOverlay;
    LinearLayout rightSalepad;
    LinearLayout rightMenu;
    TextView ncaValue;
    RelativeLayout cartInfo;
    AppCompatActivity currentActivity;
    Context context;
    private OrderItemAdapter orderItemAdapter;
    private TextView orderQuantity;
    private TextView orderPrice;
    private EditText paymentAmountEditText;
    private TextView paymentCashAmount;
    private SplitAdapter splitAdapter;
    private RecyclerView splitRecyclerView;
    private TaxAdapter taxAdapter;
    private RecyclerView taxRecyclerView;
    private ArrayList<Inventory> itemList;
    private LinearLayout cartLayout;
    private TabLayout tabLayout;
    Payment payment;
    MyPreference pref;

    int salepadFlag;
    double amount_val = 0.00;
    double amount_val_keypad = 0.00;
    String amountc = "";
    double amount_valc = 0.00;
    int inventoryUse = 0;

    private LinearLayout splitLayout;
    private int cashChargeSalePadLayout = 0;
    int splitLayoutFlag = 0;
    private int changeGiveLayout = 0;

    List<Payment> splitPayment = new ArrayList<>();

    ArrayList<Tax> taxList = new ArrayList<>();
    private boolean taxExempt = false;
    RelativeLayout cashChargeSalePad;
    private boolean applyNCA = true;
    private boolean bypassNCA = false;
    String from = "";

    // Appends a digit to the cash amount, which is kept in cents.
    private void appendC(int value) {
        amountc = amountc + value;
        // Example: digits 1, 2, 5 give amountc "125", which shows as $1.25.
        String formattedAmount = String.format("%.2f", (Double.parseDouble(amountc) / 100));
        paymentCashAmount.setText("$" + AndroidUtils.formattedNumber(formattedAmount));
        // Stored rounded to two decimals so the value matches what was displayed.
        amount_valc = Double.parseDouble(String.format("%.2f", (Double.parseDouble(amountc) / 100)));
    }

    /**
     * Sums price times quantity over the cart into amount_val, replacing any earlier value. An
     * empty cart gives 0.
     */
    public void calculateCartAmount() {
        // This only hides the empty-cart info. Nothing here shows it again when the cart empties.
        if (cartList.size() > 0) {
            cartInfo.setVisibility(View.GONE);
        }
        double total = 0;
        for (int i = 0; i < cartList.size(); i++) {
            total = total + cartList.get(i).getProductTotalPrice() * cartList.get(i).getInventoryQuantity();
        }
        amount_val = total;
        // Tablets and the PAX E500/E800 skip the summary text, because the phone cart bar is not
        // used there.
        if (!AndroidUtils.isTablet(context) && !AndroidUtils.getDeviceName().equals("PAX E500") && !AndroidUtils.getDeviceName().equals("PAX E800")) {
            Log.d("CART", cartList.size() + " Items Added");
            orderQuantity.setText(cartList.size() + " Items Added");
            orderPrice.setText("$" + AndroidUtils.formattedNumber(String.valueOf(total)));
        }
    }

    /**
     * Rebuilds tax, NCA and totals on payment, and refreshes the tax rows, the NCA line and the
     * checkout button. Callers must update amount_val and amount_val_keypad first, because the
     * non-split branch reads them.
     */
    public void calculateTaxAndNCA() {
        float nca = 0.0f;

        // In split mode the charge is one split share. Otherwise it is the cart plus the keypad
        // amount.
        if (pref.getSplitCheck() == true) {
            if (pref.getSingleCheckout() == true) {
                // NCA applies only to checkout type "C", and only when not bypassed. The split
                // flow reads its bypass from preferences rather than from the bypassNCA field.
                if (pref.getDefaultCheckout().equals("C")) {
                    if (pref.getSplitNCABypass() == true) {
                        applyNCA = false;
                    } else {
                        applyNCA = true;
                    }
                } else {
                    applyNCA = false;
                }
            } else {
                // The selected tab's tag must be set, because its string is the checkout type.
                if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString().equals("C")) {
                    if (pref.getSplitNCABypass() == true) {
                        applyNCA = false;
                    } else {
                        applyNCA = true;
                    }
                } else {
                    applyNCA = false;
                }
            }

            float splitAmount = 0.0f;

            // Type "T" divides the split total evenly, so getSplitCount() must be non-zero. Any
            // other type uses a fixed amount per split.
            if (pref.getSplitType().equals("T")) {
                splitAmount = pref.getSplitTotalAmount() / pref.getSplitCount();
            } else {
                splitAmount = pref.getSplitByAmount();
            }

            float tax = 0.0f;

            if (!taxExempt) {
                taxRecyclerView.setVisibility(View.VISIBLE);
                for (int i = 0; i < taxList.size(); i++) {

                    // Each tax is rounded to two decimals before summing, so the total tax is the
                    // sum of the rounded lines. Example: 12.34 at 5% is 0.617, shown and added as
                    // 0.62.
                    DecimalFormat df = new DecimalFormat("##.##");
                    float totalTax = Float.parseFloat(df.format((float) (splitAmount * taxList.get(i).getTaxValue()) / 100));
                    tax = tax + totalTax;
                    taxList.get(i).setTaxValueCalculate(Float.parseFloat(df.format(totalTax)));
                }
                payment.setTax(tax);
                taxAdapter.notifyDataSetChanged();
            } else {
                // A tax-exempt sale still writes 0 to payment, so an earlier tax value does not
                // carry over.
                payment.setTax(tax);
                taxRecyclerView.setVisibility(View.GONE);
            }

            if (applyNCA) {
                ncaContainer.setVisibility(View.VISIBLE);
                // NCA is either a flat amount from preferences or a percentage of amount plus tax.
                // Example: 3% of (10.00 + 0.62) is 0.3186, rounded to 0.32.
                if (pref.getNCAAmountEnabled()) {
                    float amount = pref.getNca();
                    DecimalFormat df = new DecimalFormat("##.##");
                    nca = Float.parseFloat(df.format(amount));
                } else {
                    float amount = (float) (pref.getNca() * (splitAmount + tax)) / 100;
                    DecimalFormat df = new DecimalFormat("##.##");
                    nca = Float.parseFloat(df.format(amount));
                }
                ncaValue.setText("$" + AndroidUtils.formattedNumber(String.valueOf(nca)));
                payment.setNca(nca);
            } else {
                ncaContainer.setVisibility(View.GONE);
                // nca is still 0 here, so this clears any earlier NCA on payment.
                payment.setNca(nca);
            }
            double total = splitAmount + nca + tax;

            payment.setSubtotal((float) total);
            payment.setTotal((float) total);
            // Zero or a negative total shows a plain "Checkout" label.
            if (total > 0.0) {
                btn_checkout.setText("Checkout $" + AndroidUtils.formattedNumber(String.valueOf(total)));
            } else {
                btn_checkout.setText("Checkout");
            }
            // These overwrite the total set above. In split mode payment ends with total and
            // payment amount equal to the bare split share, while subtotal and the button keep
            // share + NCA + tax.
            payment.setPaymentAmount((float) splitAmount);
            payment.setTotal((float) splitAmount);

        } else {
            if (pref.getSingleCheckout() == true) {
                if (pref.getDefaultCheckout().equals("C")) {
                    if (bypassNCA == true) {
                        applyNCA = false;
                    } else {
                        applyNCA = true;
                    }
                } else {
                    applyNCA = false;
                }
            } else {
                if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString().equals("C")) {
                    if (bypassNCA == true) {
                        applyNCA = false;
                    } else {
                        applyNCA = true;
                    }
                } else {
                    applyNCA = false;
                }
            }
            float tax = 0.0f;
            if (!taxExempt) {
                taxRecyclerView.setVisibility(View.VISIBLE);
                for (int i = 0; i < taxList.size(); i++) {
                    // Tax is taken on the cart total plus the keypad amount together.
                    float amount = (float) ((amount_val + amount_val_keypad) * taxList.get(i).getTaxValue()) / 100;
                    DecimalFormat df = new DecimalFormat("##.##");
                    float totalTax = Float.parseFloat(df.format(amount));
                    tax = tax + totalTax;
                    taxList.get(i).setTaxValueCalculate(Float.parseFloat(df.format(totalTax)));
                }
                payment.setTax(tax);
                taxAdapter.notifyDataSetChanged();
            } else {
                payment.setTax(tax);
                taxRecyclerView.setVisibility(View.GONE);
            }
            Log.d("APPLYNCA", applyNCA + "");

            if (applyNCA) {
                ncaContainer.setVisibility(View.VISIBLE);
                if (pref.getNCAAmountEnabled()) {
                    float amount = pref.getNca();
                    DecimalFormat df = new DecimalFormat("##.##");
                    nca = Float.parseFloat(df.format(amount));
                } else {
                    // The NCA percentage uses the same base plus the rounded tax, as in the split
                    // branch.
                    float amount = pref.getNca() * ((float) (amount_val + amount_val_keypad) + tax) / 100;
                    DecimalFormat df = new DecimalFormat("##.##");
                    nca = Float.parseFloat(df.format(amount));
                }
                ncaValue.setText("$" + AndroidUtils.formattedNumber(String.valueOf(nca)));
                payment.setNca(nca);
            } else {
                ncaContainer.setVisibility(View.GONE);
                payment.setNca(nca);
            }
            double total = (amount_val + amount_val_keypad) + nca + tax;
            payment.setSubtotal((float) total);
            payment.setTotal((float) total);
            if (total > 0) {
                btn_checkout.setText("Checkout $" + AndroidUtils.formattedNumber(String.valueOf(total)));
            } else {
                btn_checkout.setText("Checkout");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("CLICK", "MENU");
        // Menu actions are handled only for merchants with inventory. Anything else goes to the
        // superclass.
        if (pref.getMerchantInventory()) {
            int itemId = item.getItemId();
            if (itemId == R.id.action_close) {
                // Close unwinds the innermost open layer first: the change-given screen, then the
                // cash/charge sale pad, then the split flow.
                if (changeGiveLayout == 1) {
                    btnCashGiven();
                } else if (cashChargeSalePadLayout == 1) {
                    cashChargeSalePadLayout = 0;
                    cashChargeSalePad.setVisibility(View.GONE);
                    // Closing the sale pad restores the sale header outside split mode. Inside
                    // split mode it returns to the split header, with the sale pad and home
                    // buttons hidden.
                    if (splitLayoutFlag == 0) {
                        currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.drawer);
                        currentActivity.getSupportActionBar().setHomeButtonEnabled(true);
                        MenuItem keypad = menu.findItem(R.id.action_salepad);
                        MainActivity.heading.setPadding(0, 0, 0, 0);
                        keypad.setVisible(true);
                        menu.findItem(R.id.action_close).setVisible(false);

                        if (salepadFlag == 0) {
                            keypad.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.salepad));
                            MainActivity.heading.setText("Sale - Inventories");
                            if (AndroidUtils.isTablet(context))
                                menuOverlay.setVisibility(View.GONE);
                        } else {
                            keypad.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.inventories));
                            MainActivity.heading.setText("Sale - Keypad");
                        }
                    } else {
                        currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.empty);
                        currentActivity.getSupportActionBar().setHomeButtonEnabled(false);
                        MenuItem keypad = menu.findItem(R.id.action_salepad);
                        MainActivity.heading.setPadding(40, 0, 0, 0);
                        keypad.setVisible(false);
                        menu.findItem(R.id.action_close).setVisible(true);
                        MainActivity.heading.setText("Split");

                    }
                } else if (splitLayoutFlag == 1) {
                    // Leaving the split flow discards every remaining split, so the user must
                    // confirm first.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
                    alertDialog.setTitle(context.getResources().getString(R.string.app_name));
                    alertDialog.setMessage("Do you want to exit the transaction process ? This will remove all the remaining transactions.");
                    alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            splitLayoutFlag = 0;
                            // Split state lives in preferences. All of it must be cleared before
                            // calculateTaxAndNCA runs, so that the call takes the non-split
                            // branch.
                            pref.setSplitCheck(false);
                            pref.setSplitDueAmount(0.0f);
                            pref.setSplitTotalAmount(0.0f);
                            pref.setCheckoutCount(0);
                            pref.setSplitCount(0);
                            pref.setParentId(0);
                            pref.setSplitInventories("");
                            pref.setCurrentSplitCheckoutType("");
                            pref.setSplitTaxExempt(false);
                            pref.setSplitNCABypass(false);
                            pref.setSplitTransaction("");
                            splitPayment.clear();
                            splitAdapter.notifyDataSetChanged();
                            // The split list is emptied in the adapter's backing list and in the
                            // view, then hidden.
                            splitRecyclerView.removeAllViews();
                            splitRecyclerView.setVisibility(View.GONE);
                            taxExempt = false;
                            bypassNCA = false;
                            if (pref.getNCAEnabled()) {
                                applyNCA = true;
                            } else {
                                applyNCA = false;
                            }
                            // This recomputes applyNCA from the checkout type, so the value set
                            // just above does not survive the call.
                            calculateTaxAndNCA();
                            splitLayout.setVisibility(View.GONE);
                            endlessScrollView.setVisibility(View.VISIBLE);

                            if (AndroidUtils.isTablet(currentActivity)) {
                                menuOverlay.setVisibility(View.GONE);
                            } else {
                                cartLayout.setVisibility(View.VISIBLE);
                            }


                            currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.drawer);
                            currentActivity.getSupportActionBar().setHomeButtonEnabled(true);
                            MenuItem keypad = menu.findItem(R.id.action_salepad);
                            MainActivity.heading.setPadding(0, 0, 0, 0);
                            keypad.setVisible(true);
                            menu.findItem(R.id.action_close).setVisible(false);
                            // Returns to whichever sale view (keypad or inventories) was active
                            // before the split.
                            if (salepadFlag != 0) {
                                rightSalepad.setVisibility(View.VISIBLE);
                                rightMenu.setVisibility(View.GONE);
                                if (!AndroidUtils.isTablet(currentActivity))
                                    cartLayout.setVisibility(View.GONE);
                                keypad.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.inventories));
                                MainActivity.heading.setText("Sale - Keypad");
                            } else {
                                rightSalepad.setVisibility(View.GONE);
                                rightMenu.setVisibility(View.VISIBLE);
                                if (AndroidUtils.isTablet(context))
                                    menuOverlay.setVisibility(View.GONE);
                                keypad.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.salepad));
                                MainActivity.heading.setText("Sale - Inventories");

                            }
                        }
                    });

                    alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }
                // Close is consumed even when no layer was open.
                return true;
            }

            if (itemId == R.id.action_salepad) {
                // salepadFlag 0 shows the inventory menu and 1 shows the keypad. Each press
                // toggles between them and swaps the icon to the other view.
                if (salepadFlag != 0) {
                    rightSalepad.setVisibility(View.GONE);
                    menuOverlay.setVisibility(View.GONE);
                    rightMenu.setVisibility(View.VISIBLE);
                    salepadFlag = 0;
                    MainActivity.heading.setText("Sale - Inventory");

                    if (!AndroidUtils.isTablet(context) && !AndroidUtils.getDeviceName().equals("PAX E500") && !AndroidUtils.getDeviceName().equals("PAX E800"))
                        cartLayout.setVisibility(View.VISIBLE);
                    item.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.salepad));
                } else {
                    if (!AndroidUtils.isTablet(context) && !AndroidUtils.getDeviceName().equals("PAX E500") && !AndroidUtils.getDeviceName().equals("PAX E800"))
                        cartLayout.setVisibility(View.GONE);
                    rightSalepad.setVisibility(View.VISIBLE);
                    menuOverlay.setVisibility(View.VISIBLE);
                    rightMenu.setVisibility(View.GONE);
                    salepadFlag = 1;
                    MainActivity.heading.setText("Sale - Keypad");
                    item.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.inventories));

                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void callback() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request and result codes are ignored. Every result refreshes the cart and totals.
        onActivityResult();
    }


    public void onActivityResult() {
        Log.d("ONACTIVITYRESULT", "ONACTIVITYRESULT");
        // Marks that the cart was filled from inventory.
        inventoryUse = 1;
        paymentAmountEditText.requestFocus();
        // The cart amount must be computed before tax and NCA, because those read amount_val.
        calculateCartAmount();
        calculateTaxAndNCA();
        orderItemAdapter.notifyDataSetChanged();
        if (cartList.size() > 0) {
            cartInfo.setVisibility(View.GONE);
        }

    }

    public class TaxHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView taxLabel;
        private TextView taxValue;

        public TaxHolder(View itemView, List<Tax> current) {
            super(itemView);
            itemView.setOnClickListener(this);
            taxLabel = (TextView) itemView.findViewById(R.id.taxLabel);
            taxValue = (TextView) itemView.findViewById(R.id.taxValue);

        }

        @Override
        public void onClick(View v) {

        }

        public void bind(Context current, List<Tax> list) {

        }
    }

    public class TaxAdapter extends RecyclerView.Adapter<TaxHolder> {

        private List<Tax> itemList;
        private Context context;
        public String type;

        public TaxAdapter(Context context, List<Tax> itemList) {
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public TaxHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_tax_item, parent, false);
            return new TaxHolder(view, itemList);
        }

        @Override
        public void onBindViewHolder(TaxHolder holder, final int listPosition) {
            // Rows read the fragment's taxList while the count comes from itemList, so the adapter
            // must be built on that same list.
            holder.taxLabel.setText(taxList.get(listPosition).getTaxLabel() + " (" + taxList.get(listPosition).getTaxValue() + "%)");
            // setTaxValueCalculate already holds a two-decimal value. Re-rounding here only
            // affects display.
            Float taxValue = Float.parseFloat(new DecimalFormat("##.##").format(taxList.get(listPosition).getTaxValueCalculate()));
            holder.taxValue.setText("$" + AndroidUtils.formattedNumber(String.valueOf(taxValue)));
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }
    }

    public class SplitHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView splitRef, splitMode, splitAmount, splitAuthCode;

        public SplitHolder(View itemView, List<Payment> current) {
            super(itemView);
            itemView.setOnClickListener(this);
            splitMode = (TextView) itemView.findViewById(R.id.splitMode);
            splitAmount = (TextView) itemView.findViewById(R.id.splitAmount);
            splitRef = (TextView) itemView.findViewById(R.id.splitRef);
        }

        @Override
        public void onClick(View v) {

        }

        public void bind(Context current, List<Payment> list) {

        }
    }

    public class SplitAdapter extends RecyclerView.Adapter<SplitHolder> {

        private List<Payment> itemList;
        private Context context;
        public String type;

        public SplitAdapter(Context context, List<Payment> itemList) {
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public SplitHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_split_transactions, parent, false);
            return new SplitHolder(view, itemList);
        }

        @Override
        public void onBindViewHolder(SplitHolder holder, final int listPosition) {
            // Maps the one-letter payment type to its label. Any other code leaves splitMode
            // unchanged, which on a recycled row keeps the previous row's label.
            if (itemList.get(listPosition).getPaymentType().equals("C")) {
                holder.splitMode.setText("CREDIT");
            } else if (itemList.get(listPosition).getPaymentType().equals("D")) {
                holder.splitMode.setText("DEBIT");
            } else if (itemList.get(listPosition).getPaymentType().equals("K")) {
                holder.splitMode.setText("CASH");
            } else if (itemList.get(listPosition).getPaymentType().equals("Q")) {
                holder.splitMode.setText("CHECK");
            } else if (itemList.get(listPosition).getPaymentType().equals("G")) {
                holder.splitMode.setText("GIFT");
            } else if (itemList.get(listPosition).getPaymentType().equals("E")) {
                holder.splitMode.setText("EBT");
            }
            // Shows getTotal(), which in split mode is the share without tax or NCA.
            holder.splitAmount.setText("$" + AndroidUtils.formattedNumber(String.valueOf(itemList.get(listPosition).getTotal())));
            holder.splitRef.setText(itemList.get(listPosition).getPaymentReference());
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }
    }
}
