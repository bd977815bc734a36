/*
 * Shows the order summary before card reading. It loads the saved Payment from preferences, lists
 * its cart items with their chosen modifiers, and shows a breakdown of the payment amount, an
 * optional keypad amount, per-rate taxes, a service fee and a tip, summed into the displayed
 * total. onCreate must call findViews before setColors, since setColors colours btnConfirm. The
 * two adapters bind rows from the activity's own cartList and taxList fields. The confirm button,
 * or Enter in the amount field, opens ReaderActivity.
 */
package com.app.tca.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.models.Inventory;
import com.app.tca.models.Payment;
import com.app.tca.models.Tax;
import com.app.tca.services.DeviceService;
import com.tooltip.Tooltip;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SummaryActivity extends AppCompatActivity {
    private RecyclerView cartRecyclerView;
    private LinearLayoutManager linearLayoutManager;
    private OrderItemAdapter orderItemAdapter;
    public LinearLayout keypadAmountLayout;
    public TextView keypadAmount;
    private TextView paymentAmount;
    private RelativeLayout taxLayout;
    private RecyclerView taxRecyclerView;
    private RelativeLayout ncaLayout;
    private TextView ncaLabel;
    private TextView paymentNca;
    private TextView tipAmount;
    private RelativeLayout tipLayout;
    private TextView paymentTotal;
    private EditText paymentAmountEditText;
    private Button btnConfirm;
    private ImageView btnTooltip;
    private TaxAdapter taxAdapter;
    private View taxLine;
    private View ncaLine;
    private View tipLine;
    private LinearLayoutManager mLayoutManager;
    /**
     * Anonymous listeners in findViews use this field to build Intents and resolve colours, since
     * their own this is the listener.
     */
    Context context = this;
    private RelativeLayout productLayout;
    MyPreference pref;
    /**
     * Placeholder only; onCreate replaces it with the Payment stored in preferences before
     * anything reads it.
     */
    Payment payment = new Payment();
    private List<Inventory> cartList = new ArrayList<>();
    /**
     * Filled in onCreate and handed to TaxAdapter, which binds from this same list, so the rows
     * show whatever it holds when the list is drawn.
     */
    List<Tax> taxList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets are locked to landscape and phones to portrait; the lock is set before the
        // layout is inflated.
        if(AndroidUtils.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // These are static fields, so each activity that assigns them overwrites the value left by
        // the one before.
        DeviceService.context = this;
        setContentView(R.layout.activity_summary);
        pref = new MyPreference(this);
        DeviceService.currentActivity = "";
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);
        View view = getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar) view.findViewById(R.id.toolbar);
        TextView tv = (TextView)view.findViewById(R.id.actionBarLogo);
        tv.setText("SUMMARY");
        // findViews must run before setColors and before any of the view fields below are used, or
        // they are still null.
        findViews();
        setColors();
        payment = pref.getPayment();
        cartList = payment.getInventories();
        // With an empty cart no adapter is attached and productLayout keeps the visibility set in
        // the layout file.
        if (cartList.size() > 0) {
            productLayout.setVisibility(View.VISIBLE);
            linearLayoutManager = new LinearLayoutManager(this);
            cartRecyclerView.setHasFixedSize(true);
            cartRecyclerView.setLayoutManager(linearLayoutManager);
            orderItemAdapter = new OrderItemAdapter(this, cartList);
            cartRecyclerView.setAdapter(orderItemAdapter);
        }
        // The float is turned into a string with +"" because formattedNumber takes text.
        paymentAmount.setText("$" + AndroidUtils.formattedNumber(payment.getPaymentAmount()+""));
        if(payment.getKeypadPrice() > 0) {
            keypadAmountLayout.setVisibility(View.VISIBLE);
            keypadAmount.setText("$" + AndroidUtils.formattedNumber(payment.getKeypadPrice()+""));
        }
        // Running total. The payment amount is the base, and each enabled extra is added below.
        // For example, 20 + 1.65 tax + 0.80 fee + 3 tip gives 25.45, subject to float rounding.
        float total = payment.getPaymentAmount();

        // The tax rows appear only when tax is enabled and the payment is not tax exempt. The
        // total adds payment.getTax(); the per-rate amounts worked out below are used only for
        // display.
        if(pref.getTaxEnabled()) {
            if (payment.getTaxExempt() == false) {
                taxLine.setVisibility(View.GONE);
                taxLayout.setVisibility(View.VISIBLE);
                total = total + payment.getTax();
                taxList.clear();
                // Copies each label and percentage from the tax map into a Tax object, then
                // removes that entry from the returned map through the iterator. The percentage
                // string must parse as a double, or parseDouble throws.
                for (Iterator<Map.Entry<String, String>> it = pref.getTax().entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();
                    Tax newEntry = new Tax();
                    newEntry.setTaxLabel(entry.getKey() + "");
                    newEntry.setTaxValue(Double.parseDouble(entry.getValue() + ""));
                    newEntry.setTaxValueCalculate(0.0);
                    it.remove();
                    taxList.add(newEntry);

                }


                // Per-rate amount = payment amount × rate / 100, rounded to two places. For
                // example, 20.00 at 8.25 gives 1.65. US symbols keep the decimal separator a
                // period, so parseFloat and parseDouble can read the formatted text in any device
                // locale. "##.##" drops trailing zeros, so 1.50 becomes 1.5 before display.
                for (int i = 0; i < taxList.size(); i++) {
                    double taxP =  (taxList.get(i).getTaxValue());
                    double payAmount = payment.getPaymentAmount();
                    float costTaxValue = Float.parseFloat(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US)).format((float)(payAmount * taxP)/100));
                    taxList.get(i).setTaxValueCalculate(Double.parseDouble(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US)).format(costTaxValue)));
                }


            } else {
                taxLine.setVisibility(View.GONE);
                taxLayout.setVisibility(View.GONE);
            }
            // The adapter is attached even for exempt payments. In that case taxList stays empty
            // and taxLayout is already hidden.
            taxRecyclerView = (RecyclerView) findViewById(R.id.tax_recycler_view);
            taxAdapter = new TaxAdapter(this, taxList);
            mLayoutManager = new LinearLayoutManager(this);
            taxRecyclerView.setNestedScrollingEnabled(false);
            taxRecyclerView.setLayoutManager(mLayoutManager);
            taxRecyclerView.setItemAnimator(new DefaultItemAnimator());
            taxRecyclerView.setAdapter(taxAdapter);
            taxAdapter.notifyDataSetChanged();
        } else {
            // With tax disabled, no adapter is ever set on taxRecyclerView; it is just hidden.
            taxRecyclerView.setVisibility(View.GONE);
            taxLine.setVisibility(View.GONE);

        }
        // With the fee enabled, its label comes from the configured service fee name, and its
        // amount joins the total.
        if(pref.getNCAEnabled()) {
            total = total + payment.getNca();
            ncaLabel.setText(pref.getServiceFeeName());
            paymentNca.setText("$" + AndroidUtils.formattedNumber(payment.getNca() + ""));
        } else {
            ncaLayout.setVisibility(View.GONE);
            ncaLine.setVisibility(View.GONE);
        }
        // The tip is added to the total only when tips are enabled; otherwise its row and divider
        // are hidden.
        if(pref.getTipEnabled()) {
            total = total + payment.getTip();
            tipAmount.setText("$" + AndroidUtils.formattedNumber(payment.getTip() + ""));
        } else {
            tipLayout.setVisibility(View.GONE);
            tipLine.setVisibility(View.GONE);
        }

        Log.d("TOTAL ", ""+payment.getTotal() + payment.getTip());

        paymentTotal.setText("$" + AndroidUtils.formattedNumber(total+""));
    }

    /**
     * Looks up every view used by onCreate and the adapters, and wires up the three input
     * handlers.
     */
    private void findViews() {
        keypadAmount = (TextView) findViewById(R.id.keypadAmount);
        keypadAmountLayout = (LinearLayout) findViewById(R.id.keypadAmountLayout);
        paymentAmount = (TextView) findViewById(R.id.paymentAmount);
        taxLayout  = (RelativeLayout) findViewById(R.id.taxLayout);
        taxRecyclerView = (RecyclerView) findViewById(R.id.tax_recycler_view);
        taxLine = (View) findViewById(R.id.taxLine);
        ncaLayout = (RelativeLayout) findViewById(R.id.ncaLayout);
        tipLayout = (RelativeLayout) findViewById(R.id.tipLayout);
        btnTooltip = (ImageView) findViewById(R.id.btn_tooltip);
        ncaLabel = (TextView) findViewById(R.id.ncaLabel);
        paymentNca = (TextView) findViewById(R.id.paymentNca);
        ncaLine = (View) findViewById(R.id.ncaLine);
        tipAmount = (TextView) findViewById(R.id.tipAmount);
        tipLine = (View) findViewById(R.id.tipLine);
        paymentTotal = (TextView) findViewById(R.id.paymentTotal);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        productLayout = (RelativeLayout) findViewById(R.id.productLayout);
        cartRecyclerView = (RecyclerView) findViewById(R.id.order_items);

        paymentAmountEditText = (EditText) findViewById(R.id.paymentAmountEditText);
        // Reacts only on ACTION_DOWN, so one Enter press opens ReaderActivity once rather than
        // once per down and up event.
        paymentAmountEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    event.getUnicodeChar();
                    switch(keyCode)
                    {
                        case KeyEvent.KEYCODE_ENTER:
                            Log.d("CODE", keyCode+" 4 67 "+event.getKeyCode());
                            Intent activity = new Intent(context, ReaderActivity.class);
                            startActivity(activity);
                            break;

                    }

                }
                // Returning false leaves the key event unconsumed, so the EditText still handles
                // it normally.
                return false;

            }
        });

        btnTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String payLabel = "";
                // The tooltip shows the fee as a fixed amount when amount mode is on, otherwise as
                // a percentage. For example, a fee of 3.5 reads "$3.5" or "3.5%".
                if (pref.getNCAAmountEnabled())
                    payLabel = "$" + pref.getNca();
                else
                    payLabel = pref.getNca() + "%";
                Tooltip.Builder tt = new Tooltip.Builder(btnTooltip)

                        .setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
                        .setTextColor(ContextCompat.getColor(context, R.color.white))
                        .setCancelable(true)
                        .setTextSize(18f)
                        .setDismissOnClick(true)
                        .setPadding(20f)
                        .setTextGravity(Gravity.CENTER)
                        .setCornerRadius(30f)
                        .setText("The business has a cash discount incentive of\n\n" + payLabel + "\n\nAll goods and services are priced for cash payment.\nPurchase made with a credit card will recieve a small non-profit adjustment, which will be displayed on your reciept.");
                tt.show();
            }
        });
        // Opens the same ReaderActivity as pressing Enter in the amount field.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent activity = new Intent(context, ReaderActivity.class);
                startActivity(activity);
            }
        });
    }

    /**
     * Color.parseColor throws IllegalArgumentException if the stored colour strings are not in a
     * format it accepts, such as "#RRGGBB".
     */
    public void setColors() {
        getSupportActionBar().setBackgroundDrawable( new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        btnConfirm.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item is the back arrow enabled in onCreate; it behaves like the system back
        // button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holder for a cart row. It reuses list_summary_item, so taxLabel shows the product name and
     * taxValue its line price.
     */
    public class OrderItemHolders extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView taxLabel;
        private TextView taxValue;
        TextView productQuantity;


        private LinearLayout modifierContainer;
        public OrderItemHolders(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            taxLabel = (TextView)itemView.findViewById(R.id.taxLabel);
            taxValue = (TextView)itemView.findViewById(R.id.taxValue);
            productQuantity = (TextView)itemView.findViewById(R.id.productQuantity);
            modifierContainer = (LinearLayout)itemView.findViewById(R.id.modifierContainer);
        }

        @Override
        public void onClick(View v) {
        }

    }

    /**
     * Binds tax rows from the outer taxList rather than itemList; onCreate passes that same list
     * in, so both refer to one list.
     */
    public class TaxAdapter extends RecyclerView.Adapter<TaxHolder> {
        private Context context;
        private List<Tax> itemList;
        public String type;
        public TaxAdapter(Context context, List<Tax> newList) {
            itemList = newList;
            this.context = context;
        }

        @Override
        public TaxHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_summary_item, parent, false);
            return new TaxHolder(view, itemList);
        }

        public void onBindViewHolder(final TaxHolder holder, final int position) {
            // The label joins the name and the rate, for example "State (8.25%)".
            holder.taxLabel.setText(taxList.get(position).getTaxLabel() + " ("+taxList.get(position).getTaxValue()+"%)");
            // Rounds the stored amount to two places again, with US symbols so the period parses,
            // before formatting it as dollars.
            Float number =   Float.parseFloat(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US)).format(taxList.get(position).getTaxValueCalculate()));
            holder.taxValue.setText("$"+ AndroidUtils.formattedNumber(String.valueOf(number)));

        }

        public int getItemCount() {
            return taxList.size();
        }

    }

    /**
     * Holds the label and amount views of one tax row.
     */
    public class TaxHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView taxLabel;
        private TextView taxValue;

        public TaxHolder(View itemView, List<Tax> taxList) {
            super(itemView);
            itemView.setOnClickListener(this);
            taxLabel = (TextView)itemView.findViewById(R.id.taxLabel);
            taxValue = (TextView)itemView.findViewById(R.id.taxValue);
        }


        public void bind(Context context, List<Tax> list) {

        }

        @Override
        public void onClick(View v) {

        }
    }


    /**
     * Binds cart rows from the outer cartList, the same list onCreate passes in as itemList.
     */
    public class OrderItemAdapter extends RecyclerView.Adapter<OrderItemHolders> {
        private Context context;
        private List<Inventory> itemList;

        public OrderItemAdapter(Context context, List<Inventory> newList) {
            itemList = newList;
            this.context = context;

        }

        @Override
        public OrderItemHolders onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_summary_item, null);
            OrderItemHolders rcv = new OrderItemHolders(view);
            return rcv;
        }

        public void onBindViewHolder(final OrderItemHolders holder, final int position) {
            holder.taxLabel.setText(cartList.get(position).getInventoryName());
            // A quantity is shown only above one, as "x3"; single items show no quantity.
            if (cartList.get(position).getInventoryQuantity() > 1)
                holder.productQuantity.setText("x" + cartList.get(position).getInventoryQuantity());
            else
                holder.productQuantity.setText("");
            // Line price = product total price × quantity. For example, 4.50 × 3 gives 13.50.
            double localValue = (double) cartList.get(position).getProductTotalPrice() * cartList.get(position).getInventoryQuantity();
            holder.taxValue.setText("$"+ AndroidUtils.formattedNumber(String.valueOf(localValue)));
            // Holders are recycled, so modifier rows from a previously bound item must be cleared
            // before adding this item's rows.
            holder.modifierContainer.removeAllViews();
            // Builds one text row per modifier from its options. Selected options are listed by
            // name, with the price in brackets when it is above zero. getOptionSelected() and
            // getOptionDefault() must not be null, or equals throws.
            for (int i = 0; i < cartList.get(position).getModifiers().size(); i++) {
                LayoutInflater modifierInflater = LayoutInflater.from(holder.modifierContainer.getContext());
                ViewGroup container = holder.modifierContainer;
                View view = modifierInflater.inflate(R.layout.list_order_item_modifiers, container, false);
                TextView productOptionName = view.findViewById(R.id.modifierList);
                String selectedOptions = "";
                boolean isSelected = false;
                int isCounter = 0;
                for (int j = 0; j < cartList.get(position).getModifiers().get(i).getOptions().size(); j++) {
                    if (cartList.get(position).getModifiers().get(i).getOptions().get(j).getOptionSelected().equals("Y")) {
                        isSelected = true;
                        // isCounter counts the options already written, so a comma goes before
                        // every option except the first.
                        if (isCounter != 0) {
                            selectedOptions = selectedOptions + ", " + cartList.get(position).getModifiers().get(i).getOptions().get(j).getOptionName() + " ";
                        } else {
                            selectedOptions = selectedOptions + cartList.get(position).getModifiers().get(i).getOptions().get(j).getOptionName() + " ";
                        }
                        isCounter++;

                        if (cartList.get(position).getModifiers().get(i).getOptions().get(j).getOptionPrice() > 0)
                            selectedOptions = selectedOptions + "($" + AndroidUtils.formattedNumber(cartList.get(position).getModifiers().get(i).getOptions().get(j).getOptionPrice()+"")+ ")";
                    } else if (cartList.get(position).getModifiers().get(i).getOptions().get(j).getOptionDefault().equals("Y")) {
                        // A default option that was deselected is listed as "No <option>"
                        isSelected = true;
                        if (isCounter != 0) {
                            selectedOptions = selectedOptions + ", No " + cartList.get(position).getModifiers().get(i).getOptions().get(j).getOptionName();
                        } else {
                            selectedOptions = selectedOptions + "No " + cartList.get(position).getModifiers().get(i).getOptions().get(j).getOptionName();
                        }
                        isCounter++;
                    }
                }
                // The modifier row is added only if some option was written. For example, options
                // Regular (default, not selected) and Large (selected, price 0) give "Size: No
                // Regular, Large ".
                if (isSelected == true) {
                    selectedOptions = cartList.get(position).getModifiers().get(i).getModifierName() + ": " + selectedOptions;
                    Spannable WordtoSpan = new SpannableString(selectedOptions);
                    // The first span enlarges the modifier name and its colon (name length + 1
                    // characters) by 1.2×. The second span colours the rest, from just after the
                    // colon to the end, in the component colour.
                    WordtoSpan.setSpan(new RelativeSizeSpan(1.2f), 0, (int) cartList.get(position).getModifiers().get(i).getModifierName().length() + 1, 0);
                    WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor(pref.getComponentColor())),cartList.get(position).getModifiers().get(i).getModifierName().length() + 1, selectedOptions.length(), 0);
                    productOptionName.setText(WordtoSpan);
                    holder.modifierContainer.addView(view);
                }
            }
        }

        public int getItemCount() {
            return this.itemList.size();
        }

    }
}
