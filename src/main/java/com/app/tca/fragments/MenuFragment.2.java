package com.app.tca.fragments;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.app.tca.R;
import com.app.tca.activities.MainActivity;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.EndlessScrollView;
import com.app.tca.helpers.MyPreference;
import com.app.tca.helpers.PrintController;
import com.app.tca.models.Category;
import com.app.tca.models.Inventory;
import com.app.tca.models.Payment;
import com.app.tca.models.Tax;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.pax.poslink.LogSetting;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Main sales screen: category tabs, item grid, cart, tax and split lists, and two number pads (one
 * for the payment amount, one for cash given). It receives its own clicks, product-detail changes
 * and print completion.
 */
public class MenuFragment extends Fragment implements View.OnClickListener, ProductDetailsFragment.OnChangeListener, PrintController.PrintCompleteListener {


    EndlessScrollView endlessScrollView;

    private CategoryAdapter categoryAdapter;
    private RecyclerView categoryRecyclerView;

    private ItemAdapter itemAdapter;
    private RecyclerView itemRecyclerView;

    private OrderItemAdapter orderItemAdapter;
    private RecyclerView orderItemsRecyclerView;

    private RecyclerView taxRecyclerView;
    private RecyclerView splitRecyclerView;

    private ArrayList<Category> categoryList;
    private ArrayList<Inventory> itemList;
    public static ArrayList<Inventory> cartList;
    private TaxAdapter taxAdapter;
    private SplitAdapter splitAdapter;
    ArrayList<Tax> taxList = new ArrayList<>();
    private LinearLayoutManager linearLayoutManager, mLayoutManager;
    private GridLayoutManager gridLayoutManager;

    private TextView orderQuantity, orderPrice, changeAmount;
    private LinearLayout bottomLayout;

    List<Payment> splitPayment = new ArrayList<>();
    private Button btnClear, btnCcheckout;
    private ImageButton btnBack, btnCback;

    private View partition;

    TextView ncaLabel, ncaValue;
    private TextView paymentAmount,paymentCashAmount;
    /**
     * Kept in step with splitText by index. Index 0 is the "Select Any" placeholder with value 0,
     * which the spinner listener ignores. Position 2 selects a split into 3.
     */
    Integer[] split = {0,2, 3, 4, 5};
    String[] splitText = {"Select Any","2", "3", "4", "5"};
    Button btn_checkout;
    private Button btn_clear;
    Context context;
    private TextView splitTotalAmount, dueAmount, splitDetails;
    public TextView emptyMessage;
    private Button btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9;
    private Button btnCashgiven, btnC0, btnC1, btnC2, btnC3, btnC4, btnC5, btnC6, btnC7, btnC8, btnC9, btnCclear;

    private EditText paymentAmountEditText,cashAmount, splitByAmount;

    private Spinner splitSpinner;

    private RelativeLayout splitByAmountLayout,splitByCountLayout;

    private FrameLayout frameLayout;

    private LinearLayout marginLayout;

    RelativeLayout normalMenu,cashChargeSalePad;

    private TabLayout tabLayout;

    FrameLayout cart;

    RelativeLayout cartInfo;

    private AppBarLayout appBarLayout;

    View fragmentView;

    RelativeLayout ncaContainer;

    private LinearLayout cartLayout, splitLayout;

    LinearLayout menuOverlay;

    LinearLayout rightMenu, rightSalepad;

    AppCompatActivity currentActivity;

    private RelativeLayout confirmCashGiven;

    RelativeLayout btnCart;

    Payment payment;

    private ImageView btn_down,btn_down1;
    private int changeGiveLayout = 0;

    MyPreference pref;

    String from = "";

    SwipeRefreshLayout swipeRefreshLayout;

    private ImageView snapshot;

    boolean splitByAmountFlag = false;
    boolean shouldExecuteOnResume;

    /**
     * Insets every side by space. Two neighbouring items are therefore 2 * space apart, while the
     * outer edges get only space.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;


        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
            outRect.top = space;

        }
    }
    /**
     * Only the left side is inset, so the first category is indented as well and the last one gets
     * no trailing gap.
     */
    public class CategorySpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public CategorySpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            outRect.left = space;


        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the POSLink log mode and level on every view creation.
        AndroidUtils.showToast(currentActivity,"Log Mode:"+LogSetting.isLoggable()+" Log Level:"+LogSetting.getLevel());
        pref = new MyPreference(currentActivity);
        Log.d("SIGN", ""+pref.getSignEnabled());
        categoryRecyclerView = fragmentView.findViewById(R.id.category_items);
        menuOverlay = fragmentView.findViewById(R.id.menuOverlay);
        rightMenu = fragmentView.findViewById(R.id.rightMenu);
        rightSalepad = fragmentView.findViewById(R.id.rightSalepad);
        appBarLayout = fragmentView.findViewById(R.id.appbar);
        tabLayout = fragmentView.findViewById(R.id.tabs);
        ncaContainer = fragmentView.findViewById(R.id.ncaContainer);
        cartLayout = fragmentView.findViewById(R.id.cartLayout);
        btnCart = fragmentView.findViewById(R.id.btnCart);
        btn_down = fragmentView.findViewById(R.id.btn_down);
        btn_down1 = fragmentView.findViewById(R.id.btn_down1);
        ncaLabel = (TextView) fragmentView.findViewById(R.id.ncaLabel);
        ncaValue = (TextView) fragmentView.findViewById(R.id.ncaValue);
        paymentAmountEditText = fragmentView.findViewById(R.id.paymentAmountEditText);
        btn_checkout = fragmentView.findViewById(R.id.btn_checkout);
        btn_clear = fragmentView.findViewById(R.id.btn_clear);
        paymentAmount = (TextView) fragmentView.findViewById(R.id.paymentAmount);
        btn1 = fragmentView.findViewById(R.id.btn_1);
        btn2 = fragmentView.findViewById(R.id.btn_2);
        btn3 = fragmentView.findViewById(R.id.btn_3);
        btn4 = fragmentView.findViewById(R.id.btn_4);
        btn5 = fragmentView.findViewById(R.id.btn_5);
        btn6 = fragmentView.findViewById(R.id.btn_6);
        btn7 = fragmentView.findViewById(R.id.btn_7);
        btn8 = fragmentView.findViewById(R.id.btn_8);
        btn9 = fragmentView.findViewById(R.id.btn_9);
        btnCcheckout = fragmentView.findViewById(R.id.btn_ccheckout);
        snapshot = fragmentView.findViewById(R.id.snapshot);

        // This button has its own listener, so onClick(this) does not handle it.
        btnCcheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CHECKOUT", "CHECKOUT");
                btnCheckoutC();
            }
        });


        cashChargeSalePad = fragmentView.findViewById(R.id.cashChargeSalePad);
        normalMenu = fragmentView.findViewById(R.id.normalMenu);
        cashAmount = fragmentView.findViewById(R.id.cashAmount);
        paymentCashAmount = (TextView) fragmentView.findViewById(R.id.paymentCashAmount);
        btnC1 = fragmentView.findViewById(R.id.btn_c1);
        btnC2 = fragmentView.findViewById(R.id.btn_c2);
        btnC3 = fragmentView.findViewById(R.id.btn_c3);
        btnC4 = fragmentView.findViewById(R.id.btn_c4);
        btnC5 = fragmentView.findViewById(R.id.btn_c5);
        btnC6 = fragmentView.findViewById(R.id.btn_c6);
        btnC7 = fragmentView.findViewById(R.id.btn_c7);
        btnC8 = fragmentView.findViewById(R.id.btn_c8);
        btnC9 = fragmentView.findViewById(R.id.btn_c9);
        btnCclear = fragmentView.findViewById(R.id.btn_cclear);
        btnC0 = fragmentView.findViewById(R.id.btn_c0);
        btnCback = fragmentView.findViewById(R.id.btn_cback);

        confirmCashGiven = fragmentView.findViewById(R.id.confirmCashGiven);
        changeAmount = (TextView) fragmentView.findViewById(R.id.changeAmount);
        btnCashgiven = fragmentView.findViewById(R.id.btn_cashgiven);

        splitByAmountLayout = fragmentView.findViewById(R.id.splitByAmountLayout);
        splitByCountLayout = fragmentView.findViewById(R.id.splitByCountLayout);

        btnC1.setOnClickListener(this);
        btnC2.setOnClickListener(this);
        btnC3.setOnClickListener(this);
        btnC4.setOnClickListener(this);
        btnC5.setOnClickListener(this);
        btnC6.setOnClickListener(this);
        btnC7.setOnClickListener(this);
        btnC8.setOnClickListener(this);
        btnC9.setOnClickListener(this);
        btnCclear.setOnClickListener(this);
        btnC0.setOnClickListener(this);
        btnCback.setOnClickListener(this);

        // Same view id as btn_clear above; both fields hold the same button. Only this one is
        // given the click listener.
        btnClear = fragmentView.findViewById(R.id.btn_clear);
        btn0 = fragmentView.findViewById(R.id.btn_0);
        btnBack = fragmentView.findViewById(R.id.btn_back);
        endlessScrollView = fragmentView.findViewById(R.id.endlessScrollView);
        frameLayout = fragmentView.findViewById(R.id.frameLayout);
        marginLayout = fragmentView.findViewById(R.id.marginLayout);
        swipeRefreshLayout = fragmentView.findViewById(R.id.swipeRefreshLayout);

        cart = fragmentView.findViewById(R.id.cart);

        cartInfo = fragmentView.findViewById(R.id.cartInfo);
        splitLayout = fragmentView.findViewById(R.id.splitLayout);
        splitTotalAmount = (TextView) fragmentView.findViewById(R.id.splitTotalAmount);
        dueAmount = (TextView) fragmentView.findViewById(R.id.dueAmount);
        splitSpinner = fragmentView.findViewById(R.id.splitSpinner);
        splitByAmount = fragmentView.findViewById(R.id.splitByAmount);
        splitDetails = fragmentView.findViewById(R.id.splitDetails);
        splitRecyclerView = fragmentView.findViewById(R.id.splitTransactions);

        // Layout variants: orderQuantity, orderPrice and bottomLayout exist only on phones other
        // than PAX E500/E800. On tablets and those two models these fields stay null.
        if (!AndroidUtils.isTablet(context)) {

            if (AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800")) {
                partition = fragmentView.findViewById(R.id.partition);

            } else {
                orderQuantity = fragmentView.findViewById(R.id.orderQuantity);
                orderPrice = fragmentView.findViewById(R.id.orderPrice);
                bottomLayout = fragmentView.findViewById(R.id.bottomLayout);

                // Color.parseColor throws on a malformed string. The error is only logged and the
                // text keeps its layout colour.
                try {
                    orderQuantity.setTextColor(Color.parseColor(pref.getComponentColor()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                partition = fragmentView.findViewById(R.id.partition);
            }
        } else {
            partition = fragmentView.findViewById(R.id.partition);
        }


        emptyMessage = fragmentView.findViewById(R.id.emptyMessage);
        emptyMessage.setVisibility(View.GONE);

        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btn5.setOnClickListener(this);
        btn6.setOnClickListener(this);
        btn7.setOnClickListener(this);
        btn8.setOnClickListener(this);
        btn9.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        btn0.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btn_checkout.setOnClickListener(this);

        categoryList = new ArrayList<>();
        itemList = new ArrayList<>();
        // cartList is static, so this replaces the list seen by every other user of
        // MenuFragment.cartList. Each view creation starts with an empty cart, and the adapter
        // below is bound to this new instance.
        cartList = new ArrayList<>();

        LinearLayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(currentActivity, LinearLayoutManager.HORIZONTAL, false);
        categoryAdapter = new CategoryAdapter(currentActivity, categoryList);
        categoryRecyclerView.setLayoutManager(horizontalLayoutManagaer);
        categoryRecyclerView.setItemAnimator(new DefaultItemAnimator());
        categoryRecyclerView.setAdapter(categoryAdapter);
        categoryRecyclerView.addItemDecoration(new CategorySpacesItemDecoration(20));

        btn_down1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cartPopup(btn_down1, "S");
            }
        });
        btn_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cartPopup(btn_down, "I");

            }
        });
        // The item grid has 4 columns on tablets and 3 otherwise.
        if (AndroidUtils.isTablet(context)) {
            gridLayoutManager
                    = new GridLayoutManager(currentActivity, 4);
        } else {
            gridLayoutManager
                    = new GridLayoutManager(currentActivity, 3);
        }

        itemRecyclerView = fragmentView.findViewById(R.id.itemRecyclerView);
        itemRecyclerView.setHasFixedSize(true);
        itemRecyclerView.setLayoutManager(gridLayoutManager);
        int spacingInPixels = (int) getResources().getDimension(R.dimen.item_spacing);
        itemRecyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));

        itemAdapter = new ItemAdapter(currentActivity, itemList);
        itemRecyclerView.setAdapter(itemAdapter);

        linearLayoutManager
                = new LinearLayoutManager(currentActivity);

        orderItemsRecyclerView = fragmentView.findViewById(R.id.order_items);
        orderItemsRecyclerView.setHasFixedSize(true);
        orderItemsRecyclerView.setLayoutManager(linearLayoutManager);

        orderItemAdapter = new OrderItemAdapter(currentActivity, cartList);
        orderItemsRecyclerView.setAdapter(orderItemAdapter);


        menuOverlay.setVisibility(View.GONE);

        btn_down.setColorFilter(Color.parseColor(pref.getComponentColor()), PorterDuff.Mode.SRC_ATOP);
        btn_down1.setColorFilter(Color.parseColor(pref.getComponentColor()), PorterDuff.Mode.SRC_ATOP);


        // Same device test as the phone branch above. The collapse call and the cart toggle apply
        // only to those phones.
        if (!AndroidUtils.isTablet(context) && !AndroidUtils.getDeviceName().equals("PAX E500") && !AndroidUtils.getDeviceName().equals("PAX E800")) {
            collapse(cart, 0, 0);
            btnCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openCloseCart();
                }
            });
        }


        taxRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.tax_recycler_view);
        taxAdapter = new TaxAdapter(currentActivity, taxList);
        mLayoutManager = new LinearLayoutManager(currentActivity);
        taxRecyclerView.setNestedScrollingEnabled(false);
        taxRecyclerView.setLayoutManager(mLayoutManager);
        taxRecyclerView.setItemAnimator(new DefaultItemAnimator());
        taxRecyclerView.setAdapter(taxAdapter);


        // Only ACTION_DOWN is acted on, so one press is not handled twice. 67 is KEYCODE_DEL and
        // 66 is KEYCODE_ENTER.
        paymentAmountEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    char c = (char) event.getUnicodeChar();
                    Log.d("CODE", keyCode + " 4 67 " + event.getKeyCode());


                    if (keyCode == 67) {
                        backButtonPress();
                    } else if (keyCode == 66) {
                        btnCheckout();
                    } else if (event.getKeyCode() == 4 || event.getKeyCode() == 26 || event.getKeyCode() == 25 || event.getKeyCode() == 24 || event.getKeyCode() == 119) {
                        // Back, power, volume and function keys are ignored
                    } else {
                        try {
                            // getUnicodeChar gives 0 for non-printing keys and letters for others.
                            // Anything that is not a single digit makes parseInt throw, so only
                            // 0-9 reach append.
                            int number = Integer.parseInt(String.valueOf(c));
                            append(number);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return false; // the view still handles the key
            }
        });

        cashAmount.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    char c = (char) event.getUnicodeChar();
                    Log.d("CODE", keyCode + " 4 67 " + event.getKeyCode());


                    // Same key handling as the payment amount field, except that Enter goes to
                    // btnCheckoutC and Delete does nothing here.
                    if (keyCode == 67) {
                        // Delete is not handled for the cash amount
                    } else if (keyCode == 66) {
                        btnCheckoutC();
                    } else if (event.getKeyCode() == 4 || event.getKeyCode() == 26 || event.getKeyCode() == 25 || event.getKeyCode() == 24 || event.getKeyCode() == 119) {
                        // Back, power, volume and function keys are ignored
                    } else {
                        try {
                            // Only single digits reach appendC; any other character fails parseInt
                            // and is dropped.
                            int number = Integer.parseInt(String.valueOf(c));
                            appendC(number);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return false; // the view still handles the key
            }
        });

        // A new payment starts as type "C".
        payment = new Payment();
        payment.setPaymentType("C");

        // Categories load here only when shouldExecuteOnResume is false and the merchant has
        // inventory enabled.
        if (!shouldExecuteOnResume) {
            if (pref.getMerchantInventory()) {
                loadCategories();
            }
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once rather than after loading. Both lists are cleared
                // before reloading so entries are not added twice.
                swipeRefreshLayout.setRefreshing(false);
                categoryList.clear();
                itemList.clear();
                loadCategories();
            }

        });
        // A saved split is restored from preferences, which must hold a JSON array of Payment. In
        // that case the adapter gets its own list, and splitPayment is not displayed.
        if (pref.getSplitCheck()) {

            Gson gson = new Gson();
            String jsonArray = pref.getSplitTransaction();
            Log.d("JSON", jsonArray);
            Payment[] splitArray = gson.fromJson(jsonArray, Payment[].class);
            ArrayList<Payment> splitList = new ArrayList<>(Arrays.asList(splitArray));
            splitAdapter = new SplitAdapter(currentActivity, splitList);
        } else {
            splitAdapter = new SplitAdapter(currentActivity, splitPayment);
        }

        // A fresh manager is needed because a LayoutManager can be attached to only one
        // RecyclerView, and the tax list already uses the previous one.
        mLayoutManager = new LinearLayoutManager(currentActivity);
        splitRecyclerView.setNestedScrollingEnabled(false);
        splitRecyclerView.setLayoutManager(mLayoutManager);
        splitRecyclerView.setItemAnimator(new DefaultItemAnimator());
        splitRecyclerView.setAdapter(splitAdapter);

        splitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the placeholder and changes nothing. Selecting a count switches to
                // split type "T" and clears the amount field. That fires onTextChanged with empty
                // text, which is skipped, so the amount mode is not re-entered.
                if (position != 0) {
                    pref.setSplitCount(split[position]);
                    pref.setSplitCheck(true);
                    pref.setSplitType("T");
                    splitByAmountFlag = true;
                    splitByAmount.setText("");
                    calculateTaxAndNCA();
                    Log.d("SPLIT", split[position] + "");

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });


        splitByAmount.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {


            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Empty text is ignored. This keeps the clear done by the spinner from turning the
                // split back into an amount split.
                if (s.length() != 0) {

                    try {
                        Log.d("TEXT", "CHANGE");
                        // If parsing fails (for example on "."), nothing is saved and
                        // splitByAmountFlag is cleared. Split settings saved earlier stay as they
                        // were.
                        pref.setSplitByAmount(Float.parseFloat(s.toString()));
                        pref.setSplitCheck(true);
                        // Resets the spinner to its placeholder, which its listener ignores, so
                        // the two inputs do not keep switching each other.
                        splitSpinner.setSelection(0);
                        pref.setSplitType("A");
                        calculateTaxAndNCA();
                        splitByAmountFlag = true;
                    } catch (Exception e) {
                        splitByAmountFlag = false;
                        e.printStackTrace();
                    }

                }
            }
        });
        setColors();
        setupTabIcons();


        btnCashgiven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCashGiven();
            }
        });

        // Coming back with from = "R" and a positive saved change amount opens the cash-due panel
        // instead of the normal menu. changeGiveLayout = 1 marks that state, and the up button is
        // hidden so the panel cannot be left that way.
        Bundle extras = currentActivity.getIntent().getExtras();
        if (extras != null) {
            from = extras.getString("from", "");
            if (from.equals("R")) {
                if (pref.getChangeAmount() > 0) {

                    confirmCashGiven.setVisibility(View.VISIBLE);
                    changeGiveLayout = 1;
                    if (AndroidUtils.isTablet(context))
                        menuOverlay.setVisibility(View.VISIBLE);
                    currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.empty);
                    currentActivity.getSupportActionBar().setHomeButtonEnabled(false);
                    MainActivity.heading.setPadding(40, 0, 0, 0);
                    // The change amount is shown with a leading "$" after AndroidUtils formatting.
                    changeAmount.setText("$" + AndroidUtils.formattedNumber(String.valueOf(pref.getChangeAmount())));
                    MainActivity.heading.setText("CASH DUE");
                }

            }


        }


        // The adapter is attached after the listener is set. The first selection the spinner
        // reports is position 0, which the listener ignores.
        ArrayList<String> spinList = new ArrayList<>(Arrays.asList(splitText));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(currentActivity, android.R.layout.simple_spinner_dropdown_item, spinList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        splitSpinner.setAdapter(dataAdapter);
    }

    
}
